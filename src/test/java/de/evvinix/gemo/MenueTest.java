/*
 * Robolectric tests of Menue's chat list and navigation. chatZeile builds chats rows that tests
 * add through the static Menue.clAdapter or insert into the database directly, after which a new
 * Menue or notifyDataSetChanged must bring them on screen; zeilen lays the list out and reads each
 * row as info text and message text. The tests cover the help text for an empty list, the row
 * texts, that only chats with a partner open Chat with their id, a chat deleted by PollNachrichten
 * while Menue is stopped, opening a chat from an intent extra, and the options menu.
 */
package de.evvinix.gemo;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import de.evvinix.gemo.database.Save;
import de.evvinix.gemo.services.PollNachrichten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menue's chat list, its help text, opening a chat and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenueTest {

    @Before
    public void setUp() throws Exception {
        // The user gets a name, so Menue shows its list instead of forwarding to Willkommen as it
        // does for a new user.
        TestHilfe.zuruecksetzen();
        TestHilfe.nutzerAnlegen("Anna");
    }

    /** A chats row as AddConNode writes it. */
    static ContentValues chatZeile(String station, String gleis, long abfahrt, byte[] foreignToken) {
        // A foreign token makes the row found = 1, none leaves it 0; dateStemp is the departure in
        // epoch seconds, and nextTick is now, so PollNachrichten finds the row due at once.
        ContentValues values = new ContentValues();
        values.put("abfahrt", 1);
        values.put("dateStemp", abfahrt);
        if (foreignToken != null) {
            values.put("foreign_token", foreignToken);
        }
        values.put("found", foreignToken != null ? 1 : 0);
        values.put("gleis", gleis);
        values.put("ishelping", 1);
        values.put("private_token", new byte[32]);
        values.put("stationsId", 7);
        values.put("stationsName", station);
        values.put("stationsProbability", 1f);
        values.put("intervallStatus", 1);
        values.put("sicher", 0);
        values.put("sicherGesendet", 0);
        values.put("nextTick", System.currentTimeMillis() / 1000);
        values.put("wurdeInformiertUeberLoschen", 0);
        return values;
    }

    private static List<String> zeilen(ListView liste) {
        // Measuring and laying out with a 3000-pixel height makes the list create views for all
        // rows before getChildAt reads them.
        liste.measure(0, 0);
        liste.layout(0, 0, 1000, 3000);
        List<String> texte = new ArrayList<>();
        for (int i = 0; i < liste.getChildCount(); i++) {
            View zeile = liste.getChildAt(i);
            texte.add(((TextView) zeile.findViewById(R.id.lbInfo)).getText() + " | "
                    + ((TextView) zeile.findViewById(R.id.lbNachricht)).getText());
        }
        return texte;
    }

    @Test
    public void listeZeigtChatsUndDenHilfetextNurOhneChats() {
        Menue leer = Robolectric.buildActivity(Menue.class).setup().get();
        // Without chats the help scroll view is visible and the list has no rows.
        assertEquals(View.VISIBLE, leer.findViewById(R.id.svHowToUse).getVisibility());
        assertTrue(zeilen((ListView) leer.findViewById(R.id.lvChats)).isEmpty());

        // 1.1.2027 10:00 UTC; Robolectric's zone is UTC
        Menue.clAdapter.add(chatZeile("Köln Hbf", "3", 1798797600L, new byte[32]));
        // This departure is 3600 seconds after the first, so its row shows 11:00 where the first
        // shows 10:00.
        Menue.clAdapter.add(chatZeile("Bonn Hbf", "1a", 1798801200L, null));
        ContentValues nachricht = new ContentValues();
        nachricht.put("chatId", 1);
        // Type 2 marks a received message; for chat 1 it shows after the "Braucht Hilfe:" label,
        // shortened, while the chat without partner shows the KeinerGemeldet text.
        nachricht.put("nachrichtType", 2);
        nachricht.put("content", "Ich warte am Aufzug neben dem Kiosk".getBytes());
        nachricht.put("created", 1798790000L);
        Save.getDB(leer).insert("nachrichten", null, nachricht);

        // A new Menue loads both rows, and the help text is gone.
        Menue menue = Robolectric.buildActivity(Menue.class).setup().get();
        assertEquals(View.GONE, menue.findViewById(R.id.svHowToUse).getVisibility());
        List<String> texte = zeilen((ListView) menue.findViewById(R.id.lvChats));
        assertEquals(2, texte.size());
        assertEquals("Köln Hbf auf Gleis 3 am 01.01.2027 um 10:00 | Braucht Hilfe: Ich warte am Aufzug ...", texte.get(0));
        assertEquals("Bonn Hbf auf Gleis 1a am 01.01.2027 um 11:00 | Noch hat sich niemand gemeldet.", texte.get(1));
        // Loading the list must have closed every cursor it opened.
        assertEquals(0, TestHilfe.offeneCursor());
    }

    @Test
    public void dieListeErfaehrtVonEinemNeuenChatErstMitDerBenachrichtigung() {
        Robolectric.buildActivity(Menue.class).setup();
        Menue.clAdapter.add(chatZeile("Köln Hbf", "3", 1798797600L, null));
        Menue menue = Robolectric.buildActivity(Menue.class).setup().get();
        ListView liste = (ListView) menue.findViewById(R.id.lvChats);
        assertEquals(1, zeilen(liste).size());

        // AddConNode writes the row on the client's reader thread, here between a layout pass's
        // measure and layout, and notifies the list later on the UI thread
        liste.requestLayout();
        liste.measure(0, 0);
        Save.getDB(menue).insert("chats", null, chatZeile("Bonn Hbf", "1a", 1798801200L, null));
        liste.layout(0, 0, 1000, 3000);
        // The inserted row stays hidden until the adapter is told of the change.
        assertEquals(1, zeilen(liste).size());
        Menue.clAdapter.notifyDataSetChanged();
        assertEquals(2, zeilen(liste).size());
    }

    @Test
    public void nurEinGefundenerChatOeffnetSich() {
        Robolectric.buildActivity(Menue.class).setup();
        Menue.clAdapter.add(chatZeile("Köln Hbf", "3", 1798797600L, new byte[32]));
        Menue.clAdapter.add(chatZeile("Bonn Hbf", "1a", 1798801200L, null));
        Menue menue = Robolectric.buildActivity(Menue.class).setup().get();
        ListView liste = (ListView) menue.findViewById(R.id.lvChats);
        // zeilen runs only to lay out the rows so getChildAt returns them; the starts so far are
        // then cleared.
        zeilen(liste);
        shadowOf(menue).clearNextStartedActivities();

        // Position 1 holds the chat without partner, so the click starts nothing; the found chat
        // at position 0 then opens Chat with id 1.
        liste.performItemClick(liste.getChildAt(1), 1, liste.getItemIdAtPosition(1));
        assertNull(shadowOf(menue).getNextStartedActivity());

        liste.performItemClick(liste.getChildAt(0), 0, liste.getItemIdAtPosition(0));
        Intent chat = shadowOf(menue).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra(Menue.CHAT_ID, -1));
    }

    @Test
    public void nachDerRueckkehrFehltEinImHintergrundGeloeschterChat() {
        long jetzt = System.currentTimeMillis() / 1000;
        Robolectric.buildActivity(Menue.class).setup();
        // Bonn departed an hour ago without partner while Köln leaves in an hour with one, so only
        // Bonn is expired.
        Menue.clAdapter.add(chatZeile("Bonn Hbf", "1a", jetzt - 3600, null));
        Menue.clAdapter.add(chatZeile("Köln Hbf", "3", jetzt + 3600, new byte[32]));
        ActivityController<Menue> controller = Robolectric.buildActivity(Menue.class).setup();
        Menue menue = controller.get();
        ListView liste = (ListView) menue.findViewById(R.id.lvChats);
        assertEquals(2, zeilen(liste).size());

        // Home: Menue is stopped, and PollNachrichten's alarm deletes the expired chat
        controller.pause().stop();
        // The service runs once while Menue is stopped and once more after it resumes.
        Robolectric.buildService(PollNachrichten.class).create().startCommand(0, 1);
        controller.restart().resume();
        Robolectric.buildService(PollNachrichten.class).create().startCommand(0, 1);
        assertEquals(0, TestHilfe.offeneCursor());

        List<String> texte = zeilen(liste);
        assertEquals(1, texte.size());
        // Köln was inserted second, so the id its click passes on is 2.
        assertTrue(texte.get(0).startsWith("Köln Hbf"));
        shadowOf(menue).clearNextStartedActivities();
        liste.performItemClick(liste.getChildAt(0), 0, liste.getItemIdAtPosition(0));
        Intent chat = shadowOf(menue).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(2, chat.getIntExtra(Menue.CHAT_ID, -1));
    }

    @Test
    public void eineChatIdAusDerBenachrichtigungOeffnetDiesenChat() {
        Robolectric.buildActivity(Menue.class).setup();
        Menue.clAdapter.add(chatZeile("Köln Hbf", "3", 1798797600L, new byte[32]));
        // Menue started with a chat id starts Chat for that id and stays open itself.
        Intent aufruf = new Intent().putExtra(Menue.CHAT_ID, 1);
        Menue menue = Robolectric.buildActivity(Menue.class, aufruf).setup().get();
        Intent chat = shadowOf(menue).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra(Menue.CHAT_ID, -1));
        assertFalse(menue.isFinishing());
    }

    @Test
    public void dasMenueOeffnetFahrtMeldenUndAbout() {
        Menue menue = Robolectric.buildActivity(Menue.class).setup().get();
        shadowOf(menue).clearNextStartedActivities();
        // Each options item starts its own activity, and About's title must be titAbout.
        shadowOf(menue).clickMenuItem(R.id.abFahrtMelden);
        assertEquals(FahrtMelden.class.getName(),
                shadowOf(menue).getNextStartedActivity().getComponent().getClassName());

        shadowOf(menue).clickMenuItem(R.id.menuAbout);
        Intent about = shadowOf(menue).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        About screen = Robolectric.buildActivity(About.class, about).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.titAbout), screen.getTitle().toString());
    }
}
