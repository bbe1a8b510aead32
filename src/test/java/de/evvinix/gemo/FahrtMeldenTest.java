/*
 * Robolectric tests of FahrtMelden against a StandInServer. Station choices come back as activity
 * results holding an AutocompleteResponse under STATION_EXTRA, dates are set through the
 * DatePickerDialog, and the tests then press Helfen or HilfeBrauchen and watch Menue's chat list,
 * the chats and nachrichten tables and the notifications. Invalid input must end in a toast with
 * the activity still open and no chat row, while a valid trip finishes FahrtMelden and adds two
 * chats, one per station. A second ClientNormal waiting at the departure station shows that
 * offering help finds it and sends it the user's name.
 */
package de.evvinix.gemo;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.evvinix.gemo.API.AutocompleteResponse;
import de.evvinix.gemo.API.ClientNormal;
import de.evvinix.gemo.API.ConNodeResponse;
import de.evvinix.gemo.API.MessageRecv;
import de.evvinix.gemo.database.Save;
import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FahrtMelden checks the trip and registers it; the server matches partners. */
@RunWith(RobolectricTestRunner.class)
public class FahrtMeldenTest {

    private Application app;
    private StandInServer server;
    private ClientNormal partner;
    private ListView chats;

    @Before
    public void setUp() throws Exception {
        server = TestHilfe.nutzerMitServer();
        app = RuntimeEnvironment.getApplication();
        // Menue's chat list is kept so tests can wait for the rows AddConNode adds.
        chats = (ListView) Robolectric.buildActivity(Menue.class).setup().get().findViewById(R.id.lvChats);
        TestHilfe.diensteAusfuehren();
    }

    @After
    public void tearDown() throws Exception {
        // Only helfenFindetDenWartendenPartner creates a partner; the other tests leave it null.
        if (partner != null) {
            partner.close();
        }
        TestHilfe.zuruecksetzen();
        server.stoppe();
    }

    private static Intent station(String name, int id) {
        // The intent carries an AutocompleteResponse with probability 1, the form in which a
        // picked station comes back.
        return new Intent().putExtra(FahrtMelden.STATION_EXTRA, new AutocompleteResponse(name, id, 1f));
    }

    /** FahrtMelden with both stations picked in StationWaehlen and their tracks loaded. */
    private FahrtMelden fahrtMitStationen() throws Exception {
        FahrtMelden fahrt = Robolectric.buildActivity(FahrtMelden.class).setup().get();
        fahrt.findViewById(R.id.btnStationVon).performClick();
        // receiveResult hands the started intent back with RESULT_OK and a station, as if the user
        // had picked it in the picker.
        shadowOf(fahrt).receiveResult(shadowOf(fahrt).getNextStartedActivity(), FahrtMelden.RESULT_OK, station("Köln Hbf", 8000207));
        fahrt.findViewById(R.id.btnStationNach).performClick();
        shadowOf(fahrt).receiveResult(shadowOf(fahrt).getNextStartedActivity(), FahrtMelden.RESULT_OK, station("Bonn Hbf", 8000044));
        // Picking stations loads their track lists; the wait ends when they hold 11 and 5 entries
        // for the two stations.
        TestHilfe.warte(() -> FahrtMelden.adapterGleisVon.getCount() == 11 && FahrtMelden.adapterGleisNach.getCount() == 5);
        return fahrt;
    }

    private static void datum(FahrtMelden fahrt, int knopf, int tage) {
        fahrt.findViewById(knopf).performClick();
        // The button opened this dialog; it is set to today moved by tage days, confirmed, and the
        // looper idled so the date listener has run before the next check.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tag = Calendar.getInstance();
        tag.add(Calendar.DAY_OF_MONTH, tage);
        dialog.updateDate(tag.get(Calendar.YEAR), tag.get(Calendar.MONTH), tag.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void pruefeAbgelehnt(FahrtMelden fahrt, int text) {
        // A refused trip shows the given text as the latest toast, and the activity does not
        // finish.
        fahrt.findViewById(R.id.btnHelfen).performClick();
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
        assertFalse(fahrt.isFinishing());
    }

    @Test
    public void jedeFehlendeAngabeHatIhrenHinweis() throws Exception {
        FahrtMelden fahrt = Robolectric.buildActivity(FahrtMelden.class).setup().get();
        // Each step repairs the problem just reported and checks the next message: an arrival one
        // day back gives AbfahrtNachAnkunft, moving the departure back too gives
        // AbfahrtInVergangenheit, both dates one day ahead leave the missing departure station,
        // and a picked departure station leaves the missing arrival station.
        datum(fahrt, R.id.btnAnkunftDatum, -1);
        pruefeAbgelehnt(fahrt, R.string.AbfahrtNachAnkunft);
        datum(fahrt, R.id.btnAbfahrtDatum, -1);
        pruefeAbgelehnt(fahrt, R.string.AbfahrtInVergangenheit);
        datum(fahrt, R.id.btnAbfahrtDatum, 1);
        datum(fahrt, R.id.btnAnkunftDatum, 1);
        pruefeAbgelehnt(fahrt, R.string.KeinAbfahrt);
        fahrt.findViewById(R.id.btnStationVon).performClick();
        shadowOf(fahrt).receiveResult(shadowOf(fahrt).getNextStartedActivity(), FahrtMelden.RESULT_OK, station("Köln Hbf", 8000207));
        pruefeAbgelehnt(fahrt, R.string.KeinAnkunft);
        // After a short pause no chat row may exist, so none of the refused clicks registered a
        // trip.
        Thread.sleep(300);
        assertEquals(0, Save.getDB(app).rawQuery("SELECT _id FROM chats", null).getCount());
    }

    @Test
    public void hilfeBrauchenMeldetAbfahrtUndAnkunft() throws Exception {
        FahrtMelden fahrt = fahrtMitStationen();
        // A valid trip finishes FahrtMelden at once; the two chat rows arrive later.
        fahrt.findViewById(R.id.btnHilfeBrauchen).performClick();
        assertTrue(fahrt.isFinishing());
        TestHilfe.warte(() -> chats.getCount() == 2);

        Menue menue = Robolectric.buildActivity(Menue.class).setup().get();
        ListView liste = (ListView) menue.findViewById(R.id.lvChats);
        liste.measure(0, 0);
        liste.layout(0, 0, 1000, 3000);
        List<String> stationen = new ArrayList<>();
        for (int i = 0; i < liste.getChildCount(); i++) {
            String info = ((TextView) liste.getChildAt(i).findViewById(R.id.lbInfo)).getText().toString();
            // The info text starts with station and track before " am " and the date follows, so
            // only that prefix is compared, after sorting because the row order is not asserted.
            stationen.add(info.substring(0, info.indexOf(" am ")));
            assertEquals(app.getString(R.string.KeinerGemeldet),
                    ((TextView) liste.getChildAt(i).findViewById(R.id.lbNachricht)).getText().toString());
        }
        stationen.sort(null);
        assertEquals("[Bonn Hbf auf Gleis 1, Köln Hbf auf Gleis 1]", stationen.toString());

        // Each chat also gets one info message, type 0, whose text starts with notiBietetHilfe and
        // a space.
        Cursor info = Save.getDB(app).rawQuery("SELECT content FROM nachrichten WHERE nachrichtType = 0 ORDER BY chatId", null);
        assertEquals(2, info.getCount());
        while (info.moveToNext()) {
            assertTrue(new String(info.getBlob(0), "UTF-8").startsWith(app.getString(R.string.notiBietetHilfe) + " "));
        }
    }

    @Test
    public void helfenFindetDenWartendenPartner() throws Exception {
        partner = TestHilfe.partner();
        // The partner waits at the departure station's id without offering help, so it is not
        // found yet.
        ConNodeResponse wartet = partner.addConNode(8000207, TestHilfe.abfahrt(), false, "1").await(5000);
        assertFalse(wartet.found);

        fahrtMitStationen().findViewById(R.id.btnHelfen).performClick();
        TestHilfe.warte(() -> chats.getCount() == 2);
        // Exactly one of the two new chats is found, and its foreign token must be the partner's
        // public token.
        Cursor gefunden = Save.getDB(app).rawQuery("SELECT foreign_token FROM chats WHERE found = 1", null);
        assertEquals(1, gefunden.getCount());
        gefunden.moveToFirst();
        // ISO-8859-1 maps each byte to one char, so equal strings mean equal byte arrays.
        assertEquals(new String(wartet.private_token.toPublicToken().token, "ISO-8859-1"), new String(gefunden.getBlob(0), "ISO-8859-1"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // AddConNode shows it after the list's notification
        TestHilfe.warte(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Once the wait ends there must be exactly one notification, titled notiTitel.
        List<Notification> hinweise = shadowOf(manager).getAllNotifications();
        assertEquals(1, hinweise.size());
        assertEquals(app.getString(R.string.notiTitel), shadowOf(hinweise.get(0)).getContentTitle().toString());

        List<String> erhalten = new ArrayList<>();
        TestHilfe.warte(() -> {
            MessageRecv[] neu = empfange(partner, wartet);
            for (MessageRecv m : neu) {
                erhalten.add(new String(m.content));
            }
            return !erhalten.isEmpty();
        });
        // The partner's only message is the user's name with its B prefix.
        assertEquals("[BAnna]", erhalten.toString());
    }

    static MessageRecv[] empfange(ClientNormal client, ConNodeResponse knoten) {
        try {
            // Exceptions are rethrown as AssertionError so warte's lambdas here and in ChatTest
            // can call this method.
            return client.receiveMsgs(knoten.private_token, (byte) 5).await(5000);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
