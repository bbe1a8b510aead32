/*
 * Robolectric tests that pair the app's user with a second ClientNormal, the partner, on a
 * StandInServer and follow the messages between them. Each test sets up Menue first so its chat
 * list exists, registers trips through melde or the partner's addConNode, and reads the partner's
 * inbox through partnerEmpfaengt, which deletes what it read so later calls see only new messages.
 * Contents carry a leading letter, B before a name and M before a text; stored messages have type
 * 1 when sent and 2 when received. Restarts are simulated with TestHilfe.zuruecksetzen, after
 * which a boot broadcast or a new Menue must bring the services back.
 */
package de.evvinix.gemo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import de.evvinix.gemo.API.AutocompleteResponse;
import de.evvinix.gemo.API.ClientNormal;
import de.evvinix.gemo.API.ConNodeResponse;
import de.evvinix.gemo.API.MessageIdentifier;
import de.evvinix.gemo.API.MessageRecv;
import de.evvinix.gemo.API.MessageSend;
import de.evvinix.gemo.API.PrivateToken;
import de.evvinix.gemo.Threads.AddConNode;
import de.evvinix.gemo.database.Save;
import de.evvinix.gemo.services.PollNachrichten;
import stubs.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chatting with a partner, polling, and the end of a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Both sides register with this station id, which lets the server pair the user with the
     * partner.
     */
    private static final AutocompleteResponse KOELN = new AutocompleteResponse("Köln Hbf", 8000207, 1f);

    private Application app;
    private StandInServer server;
    private ClientNormal partner;
    private ActivityController<Menue> menue;

    @Before
    public void setUp() throws Exception {
        // The server returned here runs for the whole test and is stopped last in tearDown.
        server = TestHilfe.nutzerMitServer();
        app = RuntimeEnvironment.getApplication();
        // Menue is set up before any registration, so melde can watch its lvChats list grow.
        menue = Robolectric.buildActivity(Menue.class).setup();
        TestHilfe.diensteAusfuehren();
        partner = TestHilfe.partner();
    }

    @After
    public void tearDown() throws Exception {
        // The partner's connection is closed before the server stops, and the shared state is
        // reset in between so nothing started in this test carries into the next.
        partner.close();
        TestHilfe.zuruecksetzen();
        server.stoppe();
    }

    /** Registers the user's trip as FahrtMelden does and waits for the chat row. */
    private int melde(AutocompleteResponse station, boolean hilft) throws Exception {
        ListView liste = (ListView) menue.get().findViewById(R.id.lvChats);
        int vorher = liste.getCount();
        // Constructing AddConNode starts the registration by itself; the method waits until the
        // list shows one more row, lets the services run, and returns the highest _id as the id of
        // the chat just added.
        new AddConNode(station, TestHilfe.abfahrt(), hilft, "1", true, app);
        TestHilfe.warte(() -> liste.getCount() == vorher + 1);
        TestHilfe.diensteAusfuehren();
        try (Cursor c = Save.getDB(app).rawQuery("SELECT max(_id) FROM chats", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** What the partner receives; like the app, it then deletes it on the server. */
    private List<String> partnerEmpfaengt(ConNodeResponse knoten, int anzahl) throws Exception {
        List<String> erhalten = new ArrayList<>();
        // TestHilfe.warte calls this lambda until it returns true; each round fetches the
        // partner's new messages, records their text and deletes them on the server, so the next
        // round does not count them twice.
        TestHilfe.warte(() -> {
            MessageRecv[] neu = FahrtMeldenTest.empfange(partner, knoten);
            MessageIdentifier[] gelesen = new MessageIdentifier[neu.length];
            for (int i = 0; i < neu.length; i++) {
                erhalten.add(new String(neu[i].content));
                gelesen[i] = neu[i].ident;
            }
            try {
                if (neu.length > 0) {
                    partner.deleteMsgs(gelesen).await(5000);
                }
            } catch (Exception e) {
                // Checked exceptions from await cannot leave the lambda, so they become an
                // AssertionError that fails the test.
                throw new AssertionError(e);
            }
            // True once at least anzahl messages have arrived over all rounds together.
            return erhalten.size() >= anzahl;
        });
        return erhalten;
    }

    private static List<String> nachrichten(Chat chat) {
        ListView liste = (ListView) chat.findViewById(R.id.lvNachrichten);
        // Laying out with a 3000-pixel height makes the list create a child view for every row,
        // which getChildAt needs.
        liste.measure(0, 0);
        liste.layout(0, 0, 1000, 3000);
        List<String> texte = new ArrayList<>();
        for (int i = 0; i < liste.getChildCount(); i++) {
            texte.add(((TextView) liste.getChildAt(i).findViewById(R.id.lbNachricht)).getText().toString());
        }
        return texte;
    }

    @Test
    public void sendenImGefundenenChatUndKeineEingabeOhnePartner() throws Exception {
        // The partner waits for help at the station and the user then offers it there, so the
        // partner's first message is the user's name with its B prefix.
        ConNodeResponse wartet = partner.addConNode(KOELN.id, TestHilfe.abfahrt(), false, "1").await(5000);
        int chatId = melde(KOELN, true);
        assertEquals("[BAnna]", partnerEmpfaengt(wartet, 1).toString());

        // Chat gets the chat id through the same extra Menue puts into its intents.
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent().putExtra(Menue.CHAT_ID, chatId)).setup().get();
        assertEquals(app.getString(R.string.lbPartnerBrauchtHilfe), chat.getTitle().toString());
        EditText eingabe = (EditText) chat.findViewById(R.id.tbNachricht);
        // The input is still empty here; the list must hold exactly two entries after the next
        // send, so this click must add none.
        chat.findViewById(R.id.btnSenden).performClick();
        eingabe.setText("Ich stehe am Aufzug");
        chat.findViewById(R.id.btnSenden).performClick();
        assertEquals("", eingabe.getText().toString());
        TestHilfe.warte(() -> Chat.adapter.getCount() == 2);
        // getItemId turns a position into the index getItem takes; the entry at position 1 is the
        // sent text, type 1.
        assertEquals(1, Chat.adapter.getItem((int) Chat.adapter.getItemId(1)).type);
        assertTrue(nachrichten(chat).contains("Ich stehe am Aufzug"));
        // Chat must have closed every cursor it opened while loading and sending.
        assertEquals(0, TestHilfe.offeneCursor());
        Thread.sleep(300);
        assertEquals("[MIch stehe am Aufzug]", partnerEmpfaengt(wartet, 1).toString());

        // A second trip at another station where nobody waits gives a chat without partner, in
        // which the input and the send button stay disabled.
        int offen = melde(new AutocompleteResponse("Bonn Hbf", 8000044, 1f), true);
        Chat ohne = Robolectric.buildActivity(Chat.class, new Intent().putExtra(Menue.CHAT_ID, offen)).setup().get();
        assertFalse(ohne.findViewById(R.id.tbNachricht).isEnabled());
        assertFalse(ohne.findViewById(R.id.btnSenden).isEnabled());
    }

    @Test
    public void nachrichtenKommenNachEinemNeustartDurchDasPollen() throws Exception {
        // The user asks for help first; the partner then offers it at the same station and is
        // found at once.
        int chatId = melde(KOELN, false);
        ConNodeResponse hilft = partner.addConNode(KOELN.id, TestHilfe.abfahrt(), true, "1").await(5000);
        assertTrue(hilft.found);

        // the phone restarts: Android boots the app, which starts its services
        TestHilfe.zuruecksetzen();
        // The partner sends its name while the app is down, so the message waits on the server
        // until the app polls after the boot broadcast.
        partner.sendMsg(new MessageSend(hilft.private_token, hilft.foreign_token, "BBernd")).await(5000);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        TestHilfe.verbinde();
        TestHilfe.diensteAusfuehren();

        // the first message marks the chat found and sends the user's name back
        assertTrue(partnerEmpfaengt(hilft, 1).contains("BAnna"));
        // After the first message the chat row holds found = 1, the partner's public token as
        // foreign token, the partner's name as UTF-8 bytes, and the user's own private token.
        Cursor chatZeile = Save.getDB(app).rawQuery("SELECT found, foreign_token, bentzername, private_token FROM chats WHERE _id = " + chatId, null);
        chatZeile.moveToFirst();
        assertEquals(1, chatZeile.getInt(0));
        assertArrayEquals(hilft.private_token.toPublicToken().token, chatZeile.getBlob(1));
        assertEquals("Bernd", new String(chatZeile.getBlob(2), "UTF-8"));
        PrivateToken eigenes = new PrivateToken(chatZeile.getBlob(3));
        // Wrapping the user's private token in a ConNodeResponse lets empfange read the user's
        // inbox; it must end up empty, so the app deleted the message it handled.
        TestHilfe.warte(() -> FahrtMeldenTest.empfange(partner, new ConNodeResponse(eigenes)).length == 0);

        partner.sendMsg(new MessageSend(hilft.private_token, hilft.foreign_token, "MHallo Anna")).await(5000);
        // A text message must raise a notification titled notiNeueNachricht, be stored once as
        // type 2 and be deleted from the server.
        NotificationManager hinweise = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHilfe.warte(() -> {
            List<String> titel = new ArrayList<>();
            for (Notification n : shadowOf(hinweise).getAllNotifications()) {
                titel.add(shadowOf(n).getContentTitle().toString());
            }
            return titel.contains(app.getString(R.string.notiNeueNachricht));
        });
        assertEquals(1, zaehle("SELECT _id FROM nachrichten WHERE nachrichtType = 2"));
        TestHilfe.warte(() -> FahrtMeldenTest.empfange(partner, new ConNodeResponse(eigenes)).length == 0);

        // A fresh Menue comes first, then the chat, whose title is now the partner's name in place
        // of the help text.
        Robolectric.buildActivity(Menue.class).setup();
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent().putExtra(Menue.CHAT_ID, chatId)).setup().get();
        assertEquals("Bernd", chat.getTitle().toString());
        assertTrue(nachrichten(chat).contains("Hallo Anna"));
        assertEquals(2, Chat.adapter.getItem((int) Chat.adapter.getItemId(1)).type);
        // the list reuses the row of the info message for the received one, with its date and time
        View zeile = Chat.adapter.getView(0, null, null);
        // Row 0's view is passed back as convertView for row 1, as the list does when it recycles
        // rows.
        Chat.adapter.getView(1, zeile, null);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, zeile.findViewById(R.id.lbInfo).getLayoutParams().height);
    }

    @Test
    public void nachrichtenKommenNachDemStartAusDemLauncher() throws Exception {
        // Unlike the boot case, nothing but setting up Menue must start what fetches the waiting
        // message, which then is stored as one received row.
        melde(KOELN, false);
        ConNodeResponse hilft = partner.addConNode(KOELN.id, TestHilfe.abfahrt(), true, "1").await(5000);
        assertTrue(hilft.found);

        // the phone ended the app; the partner writes, then the user opens it: nothing connected before
        TestHilfe.zuruecksetzen();
        partner.sendMsg(new MessageSend(hilft.private_token, hilft.foreign_token, "MHallo Anna")).await(5000);
        Robolectric.buildActivity(Menue.class).setup();
        TestHilfe.diensteAusfuehren();
        TestHilfe.warte(() -> zaehle("SELECT _id FROM nachrichten WHERE nachrichtType = 2") == 1);
    }

    @Test
    public void abgelaufeneChatsWerdenAngekuendigtUndGeloescht() throws Exception {
        long jetzt = System.currentTimeMillis() / 1000;
        // Three overdue chats: Köln found and departed an hour ago, Bonn without partner an hour
        // ago, Essen found and 90000 seconds, that is 25 hours, ago.
        Save.getDB(app).insert("chats", null, MenueTest.chatZeile("Köln Hbf", "1", jetzt - 3600, new byte[32]));
        Save.getDB(app).insert("chats", null, MenueTest.chatZeile("Bonn Hbf", "1", jetzt - 3600, null));
        Save.getDB(app).insert("chats", null, MenueTest.chatZeile("Essen Hbf", "1", jetzt - 90000, new byte[32]));
        // Menue is paused and stopped so that only the service works on the table.
        menue.pause().stop();

        for (int runde = 0; runde < 2; runde++) {
            // Each round waits until some chat's nextTick is due by SQLite's clock in seconds;
            // chatZeile sets it to now, so round one starts at once and round two once the
            // nextTick the service set for the remaining chat has passed.
            TestHilfe.warte(() -> zaehle("SELECT _id FROM chats WHERE nextTick <= CAST(strftime('%s', 'now') AS integer)") > 0);
            // After each run only the Köln chat is left, marked as informed, with exactly one
            // notice reading loeschenInEinTag; the second round checks that a further run adds no
            // second notice.
            Robolectric.buildService(PollNachrichten.class).create().startCommand(0, 1);
            assertEquals(1, zaehle("SELECT _id FROM chats WHERE stationsName = 'Köln Hbf' AND wurdeInformiertUeberLoschen = 1"));
            assertEquals(1, zaehle("SELECT _id FROM chats"));
            // Köln was the first row inserted after the reset, and the query expects its id to be
            // 1.
            Cursor hinweis = Save.getDB(app).rawQuery("SELECT content FROM nachrichten WHERE chatId = 1", null);
            assertEquals(1, hinweis.getCount());
            hinweis.moveToFirst();
            assertEquals(app.getString(R.string.loeschenInEinTag), new String(hinweis.getBlob(0), "UTF-8"));
        }
    }

    private int zaehle(String sql) {
        // try-with-resources closes the cursor after counting, so it never adds to what
        // offeneCursor reports.
        try (Cursor c = Save.getDB(app).rawQuery(sql, null)) {
            return c.getCount();
        }
    }
}
