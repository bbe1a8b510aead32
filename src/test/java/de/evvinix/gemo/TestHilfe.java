package de.evvinix.gemo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.evvinix.gemo.API.Client;
import de.evvinix.gemo.API.ClientIsNotReady;
import de.evvinix.gemo.API.ClientNormal;
import de.evvinix.gemo.API.ClientSSL;
import de.evvinix.gemo.Receivers.AutoStart;
import de.evvinix.gemo.database.Identity;
import de.evvinix.gemo.database.Save;
import de.evvinix.gemo.services.PollNachrichten;
import de.evvinix.gemo.services.Verbindung;
import stubs.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps the app's classes, and so their static fields, from one test to the next;
 * Android starts every process with them empty. zuruecksetzen() gives each test that start.
 */
public class TestHilfe {

    public static void zuruecksetzen() throws Exception {
        // what the app's threads handed to the UI thread runs first, with the state they expect
        ShadowLooper.idleMainLooper();
        // Android ends the process with its threads; here they would run on and make a client
        // for the next start, so they end first
        if (PollNachrichten.scheduleTaskExecutor != null) {
            // shutdownNow interrupts the running poll. If the executor has not ended after 5 s,
            // the reset goes on anyway.
            PollNachrichten.scheduleTaskExecutor.shutdownNow();
            PollNachrichten.scheduleTaskExecutor.awaitTermination(5, TimeUnit.SECONDS);
        }
        warteAufDieThreadsDerApp();
        // Clears the cursors recorded so far, so that offeneCursor() counts only those of the next
        // test.
        ShadowCloseGuard.reset();
        // These names must match the app's static fields exactly. After a rename, every reset
        // throws NoSuchFieldException.
        setze(Save.class, "db", null);
        setze(Identity.class, "bentzername", null);
        setze(Identity.class, "profilbildPfad", null);
        setze(Identity.class, "willbenutzen", false);
        setze(Identity.class, "privateKey", null);
        setze(Identity.class, "publicKey", null);
        setze(Identity.class, "changed", true);
        Field client = Verbindung.class.getDeclaredField("client");
        client.setAccessible(true);
        if (client.get(null) != null) {
            // The reader thread is read before close(), so that it can still be joined after
            // close() has ended it.
            Field leser = client.get(null).getClass().getDeclaredField("reader");
            leser.setAccessible(true);
            Thread reader = (Thread) leser.get(client.get(null));
            ((Client) client.get(null)).close();
            if (reader != null) {
                reader.join(5000);
            }
            // Request threads that were waiting on the closed client end now too.
            warteAufDieThreadsDerApp();
        }
        client.set(null, null);
        setze(Verbindung.class, "normalIsUsed", false);
        setze(ClientSSL.class, "status", 0);
        setze(ClientNormal.class, "status", 0);
        Menue.context = null;
        Menue.isInForeground = false;
        Chat.context = null;
        Chat.isInForeground = false;
        Chat.chatId = 0;
        PollNachrichten.context = null;
        AutoStart.intervallState = 20;
        FahrtMelden.context = null;
        StationWaehlen.context = null;
    }

    /** The app's request threads (de.evvinix.gemo.Threads) end soon after their request is sent. */
    private static void warteAufDieThreadsDerApp() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose class lies in that package are matched; a plain Thread running a
            // lambda is not. Each gets at most 5 s, and one still running after that is left
            // alone.
            if (thread.getClass().getName().startsWith("de.evvinix.gemo.Threads.")) {
                thread.join(5000);
            }
        }
    }

    /** The app's database cursors that are still open: CloseGuard tracks each one until close(). */
    public static int offeneCursor() {
        int offen = 0;
        for (Throwable cursor : ShadowCloseGuard.getErrors()) {
            // Each open cursor's CloseGuard record names AbstractCursor.close. valueOf turns a
            // null message into "null", so it is skipped rather than throwing.
            if (String.valueOf(cursor.getMessage()).contains("AbstractCursor.close")) {
                offen++;
            }
        }
        return offen;
    }

    /** A user who is through the onboarding, stored as Willkommen, HierBleiben and LosGehts store it. */
    public static void nutzerAnlegen(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The key pair comes first, as in the onboarding order.
        schluesselAnlegen();
        Identity.setHierBleiben(app);
        Identity.setBentzername(name, app);
    }

    /** Only the key pair, as Willkommen stores it. */
    public static void schluesselAnlegen() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // Generating a 2048-bit RSA pair takes noticeable time on every call.
        keyGen.initialize(2048);
        KeyPair paar = keyGen.genKeyPair();
        Identity.setWillkommen(paar.getPublic(), paar.getPrivate(), RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the app's threads have done what the condition waits for. */
    public static void warte(BooleanSupplier bedingung) throws InterruptedException {
        // Gives up after 15 s. The condition is checked before the first sleep, so one that
        // already holds returns at once.
        long ende = System.currentTimeMillis() + 15000;
        while (!bedingung.getAsBoolean()) {
            if (System.currentTimeMillis() > ende) {
                throw new AssertionError("Zeit abgelaufen");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts Verbindung as Android does once the app runs, and waits until its client is connected. */
    public static Client verbinde() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(Verbindung.class).create().startCommand(0, 1);
        long ende = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < ende) {
            try {
                // ClientIsNotReady is retried every 20 ms for up to 15 s.
                Client client = Verbindung.getClient(app);
                if (client.isClientAn()) {
                    return client;
                }
            } catch (ClientIsNotReady e) {
                // the client is still connecting
            }
            Thread.sleep(20);
        }
        throw new AssertionError("keine Verbindung zum Stand-in");
    }

    /** A user who is through the onboarding, with the stand-in running and the app connected to it. */
    public static StandInServer nutzerMitServer() throws Exception {
        zuruecksetzen();
        nutzerAnlegen("Anna");
        StandInServer server = StandInServer.starte(true);
        verbinde();
        return server;
    }

    /** Runs the services that the app started, as Android does; Robolectric only records them. */
    public static void diensteAusfuehren() {
        Application app = RuntimeEnvironment.getApplication();
        // Each recorded intent is taken off the list, so each service runs once. Any service other
        // than PollNachrichten is started as Verbindung.
        for (Intent dienst; (dienst = shadowOf(app).getNextStartedService()) != null; ) {
            if (dienst.getComponent().getClassName().equals(PollNachrichten.class.getName())) {
                Robolectric.buildService(PollNachrichten.class, dienst).create().startCommand(0, 1);
            } else {
                Robolectric.buildService(Verbindung.class, dienst).create().startCommand(0, 1);
            }
        }
    }

    /** A second traveller: a plain client of the app's API talking to the same stand-in. */
    public static ClientNormal partner() throws Exception {
        ClientNormal partner = new ClientNormal();
        // Waits up to 15 s for the new client to connect.
        warte(partner::isClientAn);
        return partner;
    }

    /** FahrtMelden's default departure, the next full hour, in seconds. */
    public static long abfahrt() {
        Calendar zeit = Calendar.getInstance();
        // Example: at 14:37 this gives 15:00:00. At 23:20, add() carries into the next day and
        // gives 00:00.
        zeit.add(Calendar.HOUR_OF_DAY, 1);
        zeit.set(Calendar.MINUTE, 0);
        zeit.set(Calendar.SECOND, 0);
        zeit.set(Calendar.MILLISECOND, 0);
        return zeit.getTimeInMillis() / 1000;
    }

    private static void setze(Class<?> klasse, String name, Object wert) throws Exception {
        Field feld = klasse.getDeclaredField(name);
        feld.setAccessible(true);
        // The null receiver works for static fields only. A boolean or int field gets the boxed
        // value unboxed.
        feld.set(null, wert);
    }
}
