/*
 * Fetches station suggestions for typed text on a background thread and puts them into
 * StationWaehlen's suggestion adapter. The constructor starts the thread itself. When the request
 * succeeds, the callback switches to StationWaehlen's UI thread and replaces the adapter contents.
 * If no client is available or the request throws, a no-connection toast is shown on that screen
 * instead.
 */
package de.evvinix.gemo.Threads;

import android.content.Context;
import android.widget.Toast;

import de.evvinix.gemo.API.AutocompleteResponse;
import de.evvinix.gemo.API.Client;
import de.evvinix.gemo.API.ClientPromise;
import de.evvinix.gemo.R;
import de.evvinix.gemo.StationWaehlen;
import de.evvinix.gemo.services.Verbindung;

import java.io.IOException;
import java.net.UnknownHostException;

public class Autocomplete extends Thread {
        final String text;
        Context context;

        public Autocomplete(String text, Context context) {
            this.text = text;
            this.context = context;
            start();
        }

        /**
         * A null client and every caught exception lead to the same toast, and exceptions are only
         * logged to stdout.
         */
        public void run() {
            boolean notConnected = false;
            try {
                Client client = Verbindung.getClient(context);
                if(client != null) {
                    // Only the request is sent here; the suggestions are consumed in the callback
                    // once the promise succeeds.
                    final ClientPromise<AutocompleteResponse[]> cp = client.autocomplete(text);

                    cp.setOnSucceded(new Runnable() {
                        @Override
                        public void run() {
                            // The suggestions are dropped when StationWaehlen is not open, since
                            // its adapter is only changed through that screen's UI thread.
                            if(StationWaehlen.context != null) {
                                StationWaehlen.context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        AutocompleteResponse[] presentedStations = cp.get();

                                        // Old suggestions are cleared first, so an empty array
                                        // leaves the list empty, while a null or failed result
                                        // keeps the previous suggestions.
                                        if(cp.hasSucceded() && presentedStations != null) {
                                            StationWaehlen.aaStation.clear();
                                            for (AutocompleteResponse ar : presentedStations) {
                                                StationWaehlen.aaStation.add(ar);
                                            }
                                        } else {
                                            // Errorhandling
                                            System.out.println("Autocomplete: No Stations found!");
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    notConnected = true;
                }
            } catch (UnknownHostException e) {
                System.out.println("Autocomplete: " + e.toString());
                notConnected = true;
            } catch (IOException e) {
                System.out.println("Autocomplete: " + e.toString());
                notConnected = true;
            } catch (Exception e) {
                System.out.println("Autocomplete: " + e.toString());
                notConnected = true;
            }

            if(notConnected) {
                // The toast is posted to the UI thread because this code still runs on the worker
                // thread; it is skipped if the screen is gone.
                if(StationWaehlen.context != null) {
                    StationWaehlen.context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CharSequence text = StationWaehlen.context.getString(R.string.bestehtKeineVerbindung);
                            Toast.makeText(StationWaehlen.context, text, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
