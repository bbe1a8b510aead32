package de.evvinix.gemo.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import de.evvinix.gemo.API.Client;
import de.evvinix.gemo.API.ClientIsNotReady;
import de.evvinix.gemo.API.ClientNormal;
import de.evvinix.gemo.API.ClientSSL;
import de.evvinix.gemo.Exception.NoInternetConnection;
import de.evvinix.gemo.Receivers.AutoStart;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 *
 * Dieser Service erstellt eine Verbindung zum Fetchin und Sendin Server
 *
 *
 */
public class Verbindung extends Service {

    private static Client client;

    private static ScheduledExecutorService scheduleTaskExecutor;
    private static ScheduledFuture scheduleFuture;
    /**
     * This makes the fallback to the plain connection happen once per process. It is never reset
     * here, so later SSL clients get no second fallback.
     */
    private static boolean normalIsUsed = false;

    /**
     * Gibt einen Client zurück
     * @throws ClientIsNotReady Wenn der Client gerade dabei ist nicht bereit ist etwas zu machen
     * @throws NoInternetConnection Wenn es noch leine Internetverbindung gibt
     */
    public static synchronized Client getClient(Context context) throws ClientIsNotReady, NoInternetConnection {
        if (isNwConnected(context)) {
            if(client == null) {
                System.out.println("Verbindung: Client wurde weggeworfen :(");
                client = new ClientSSL();
                // fetch_interval is static and is reset to 1 whenever a new client is built.
                ClientSSL.fetch_interval = 1;
            }
            // Only a client in the An or Aus state is handed out. Every other state ends in
            // ClientIsNotReady.
            if (client.isClientAn() || client.isClientAus()) {
                return client;
            } else if (client.isClientUnverbindbar() && !normalIsUsed) {
                // The flag is set before the plain client is built, so a failing plain client is
                // not rebuilt on every call.
                normalIsUsed = true;
                System.out.println("Verbindung: Es wird eine unsichere verbindung aufgebaut :(");
                client = new ClientNormal();
                ClientNormal.fetch_interval = 1;
                if (client.isClientAn() || client.isClientAus()) {
                    return client;
                }
            }
            throw new ClientIsNotReady("Client is not ready!");
        } else {
            // Without network the client is closed and dropped, so the next connected call starts
            // over with a new SSL client.
            if (client != null) {
                client.close();
                client = null;
            }
            throw new NoInternetConnection("No Internet Connection!");
        }
    }


    /**
     * Starte Verbindung wenn eine da ist
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stoppe Verbindung wenn keine Netzwerkverbindung besteht
        if (isNwConnected(getApplicationContext())) { // Wenn es Internet dann erstelle ein Client
            if(client == null) {
                System.out.println("Verbindung: Client wurde weggeworfen:(");
                client = new ClientSSL();
                ClientSSL.fetch_interval = 1;
            }
        } else if (client != null) {// Wenn es kein Internet gibt
            client.close();
            client = null;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Are you fucking kidding me .... Das ist doch unnötig");

    }


    /**
     * System Methode die guckt ob eine Netzwerk Verbindung besteht
     */

    public static boolean isNwConnected(Context c) {

        if (c != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
            if (nwInfo != null && nwInfo.isConnected()) {
                return true;
            } else {
                // Side effect: every check that finds no network also stops polling. A null
                // context returns false without stopping it.
                AutoStart.stopPolling(c); // stoppe das Polling
            }
        }
        return false;
    }

}
