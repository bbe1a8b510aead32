package de.evvinix.gemo;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import de.evvinix.gemo.API.AutocompleteResponse;
import de.evvinix.gemo.API.Client;
import de.evvinix.gemo.API.ClientIsNotReady;
import de.evvinix.gemo.API.ClientNormal;
import de.evvinix.gemo.API.ClientPromise;
import de.evvinix.gemo.API.ClientSSL;
import de.evvinix.gemo.API.socketIsClosed;
import de.evvinix.gemo.Exception.NoInternetConnection;
import de.evvinix.gemo.services.Verbindung;
import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Verbindung hands out ClientSSL, ClientNormal when TLS can't connect, nothing without a network. */
@RunWith(RobolectricTestRunner.class)
public class VerbindungTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestHilfe.zuruecksetzen();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestHilfe.zuruecksetzen();
        server.stoppe();
    }

    @Test
    public void tlsMitDemBeigelegtenZertifikat() throws Exception {
        server = StandInServer.starte(true);
        Client client = TestHilfe.verbinde();
        assertTrue(client instanceof ClientSSL);
        assertTrue(client.isClientSicher());
        assertEquals(Boolean.TRUE, client.ping().await(5000));

        AutocompleteResponse[] stationen = client.autocomplete("bonn").await(5000);
        assertEquals("Bonn Hbf", stationen[0].name);
        assertEquals(8000044, stationen[0].id);
        assertEquals(0.5f, stationen[0].probability, 0.01f);

        // A one-letter query fails without waiting: the promise is already finished and failed
        // when the call returns.
        ClientPromise<AutocompleteResponse[]> kurz = client.autocomplete("B");
        assertTrue(kurz.isFinished());
        assertTrue(kurz.hasFailed());
    }

    @Test
    public void tlsNurMitEinemZertifikatDasDenServerNennt() throws Exception {
        ClientSSL client = new ClientSSL();
        TestHilfe.warte(client::isClientUnverbindbar);
        // the stand-in's certificate names app-server.example, not the address it is reached by here
        Field adresse = ClientSSL.class.getDeclaredField("serverAdrr");
        adresse.setAccessible(true);
        adresse.set(client, "127.0.0.1");
        server = StandInServer.starte(true);
        try {
            client.reconnect();
        } catch (ClientIsNotReady erwartet) {
            // the reader thread connects
        }
        // Waiting for either outcome lets a wrongly accepted certificate fail the assertion
        // instead of the timeout.
        TestHilfe.warte(() -> client.isClientAn() || client.isClientUnverbindbar());
        assertTrue(client.isClientUnverbindbar());
    }

    @Test
    public void eineAnfrageAufEinerEbenGeschlossenenVerbindungMeldetEinenIOFehler() throws Exception {
        server = StandInServer.starte(true);
        // the server drops the connection, and the reader thread closes it, right after the
        // request's reconnect() found it open
        ClientSSL client = new ClientSSL() {
            @Override
            public void reconnect() throws IOException, ClientIsNotReady, socketIsClosed {
                super.reconnect();
                close();
            }
        };
        TestHilfe.warte(client::isClientAn);
        try {
            // The failure shows up as an IOException thrown by the call itself, not as a failed
            // promise.
            client.lookupTracks(8000044);
            fail();
        } catch (IOException erwartet) {
            // what the request threads report as "no connection"
        }
    }

    @Test
    public void ohneTlsDieUnsichereVerbindung() throws Exception {
        // Without TLS only the plain port listens, so Verbindung falls back to ClientNormal.
        server = StandInServer.starte(false);
        Client client = TestHilfe.verbinde();
        assertTrue(client instanceof ClientNormal);
        assertFalse(client.isClientSicher());
        String[] gleise = client.lookupTracks(8000044).await(5000);
        assertEquals(5, gleise.length);
        assertEquals("1", gleise[0]);

        // the server refuses an unknown station: the promise fails instead of decoding
        ClientPromise<String[]> unbekannt = client.lookupTracks(4711);
        // await gives null for the refused request rather than throwing.
        assertNull(unbekannt.await(5000));
        assertTrue(unbekannt.hasFailed());
        // A refused request leaves the connection usable: the next lookup on it succeeds.
        assertEquals(5, client.lookupTracks(8000044).await(5000).length);
    }

    @Test
    public void gleichzeitigeAnfragenBekommenDenselbenClient() throws Exception {
        server = StandInServer.starte(true);
        // after a cold start the request threads of several chats ask for a client at once
        for (int versuch = 0; versuch < 20; versuch++) {
            TestHilfe.zuruecksetzen();
            // The latch releases all four threads together so that their getClient calls overlap.
            CountDownLatch los = new CountDownLatch(1);
            // A set counts distinct clients. Threads that get the same client leave one entry,
            // while two different clients fail the assertion. Threads that get ClientIsNotReady
            // add nothing, so zero entries also pass.
            Set<Client> clients = Collections.synchronizedSet(new HashSet<Client>());
            List<Thread> anfragen = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                Thread anfrage = new Thread(() -> {
                    try {
                        los.await();
                        clients.add(Verbindung.getClient(app));
                    } catch (ClientIsNotReady e) {
                        // the client that another request made is still connecting
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
                anfrage.start();
                anfragen.add(anfrage);
            }
            los.countDown();
            for (Thread anfrage : anfragen) {
                anfrage.join();
            }
            assertTrue("Versuch " + versuch + ": " + clients.size() + " Clients", clients.size() <= 1);
        }
    }

    @Test
    public void ohneNetzKeinClient() throws Exception {
        server = StandInServer.starte(true);
        Client client = TestHilfe.verbinde();
        // With no active network getClient must refuse; the catch also checks that the client
        // already running was switched off.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            Verbindung.getClient(app);
            fail();
        } catch (NoInternetConnection erwartet) {
            assertTrue(client.isClientAus());
        }
    }
}
