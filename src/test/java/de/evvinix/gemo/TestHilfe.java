package de.evvinix.gemo;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import de.evvinix.gemo.API.ClientNormal;
import de.evvinix.gemo.API.ClientSSL;
import de.evvinix.gemo.database.Identity;
import de.evvinix.gemo.database.Save;
import de.evvinix.gemo.services.PollNachrichten;
import de.evvinix.gemo.services.Verbindung;

/**
 * Robolectric keeps the app's classes, and so their static fields, from one test to the next;
 * Android starts every process with them empty. zuruecksetzen() gives each test that start.
 */
public class TestHilfe {

    public static void zuruecksetzen() throws Exception {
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
            ((de.evvinix.gemo.API.Client) client.get(null)).close();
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
        FahrtMelden.context = null;
        StationWaehlen.context = null;
    }

    /** Ein Nutzer, der die Einführung hinter sich hat, so wie Willkommen, HierBleiben und LosGehts ihn speichern. */
    public static void nutzerAnlegen(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        schluesselAnlegen();
        Identity.setHierBleiben(app);
        Identity.setBentzername(name, app);
    }

    /** Nur das Schlüsselpaar, wie Willkommen es speichert. */
    public static void schluesselAnlegen() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(1024);
        KeyPair paar = keyGen.genKeyPair();
        Identity.setWillkommen(paar.getPublic(), paar.getPrivate(), RuntimeEnvironment.getApplication());
    }

    private static void setze(Class<?> klasse, String name, Object wert) throws Exception {
        Field feld = klasse.getDeclaredField(name);
        feld.setAccessible(true);
        feld.set(null, wert);
    }
}
