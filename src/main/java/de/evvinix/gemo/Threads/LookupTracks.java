/*
 * Loads the tracks for a station on a background thread and fills one of FahrtMelden's two track
 * pickers with them. The abfahrt flag chooses between the departure set (gleisVon,
 * adapterGleisVon) and the arrival set (gleisNach, adapterGleisNach). The constructor starts the
 * thread. The success callback switches to FahrtMelden's UI thread before touching the adapters,
 * and connection failures show a toast on that screen.
 */
package de.evvinix.gemo.Threads;

import android.content.Context;
import android.widget.Toast;

import de.evvinix.gemo.API.Client;
import de.evvinix.gemo.API.ClientPromise;
import de.evvinix.gemo.FahrtMelden;
import de.evvinix.gemo.R;
import de.evvinix.gemo.services.Verbindung;

import java.io.IOException;
import java.net.UnknownHostException;

public class LookupTracks extends Thread {
        /**
         * Inputs kept for the thread: the station whose tracks are requested, which picker to
         * fill, and the context used to reach the client.
         */
        int station_id; boolean abfahrt; Context context;

        public LookupTracks(int station_id, boolean abfahrt, Context context) {
            this.station_id = station_id; this.abfahrt = abfahrt; this.context = context;
            start();
        }

        public void run() {
            boolean notConnected = false;
            try {
                Client client = Verbindung.getClient(context);
                if(client != null) {
                    // Only the request is sent here; the track list is consumed by the callback
                    // once the promise succeeds.
                    final ClientPromise<String[]> cp = client.lookupTracks(station_id);

                    cp.setOnSucceded(new Runnable() {
                        @Override
                        public void run() {
                            // If FahrtMelden is closed, the result is discarded, since its static
                            // adapters are changed only through that screen's UI thread.
                            if(FahrtMelden.context != null) {
                                FahrtMelden.context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String[] gleise = cp.get();

                                        // A failed promise or a null array only logs, leaving both
                                        // pickers and their selections unchanged.
                                        if(cp.hasSucceded() && gleise != null) {
                                            if(abfahrt) {

                                                // The first track becomes the preselected value; for
                                                // example, the answer ["1","2","3"] sets gleisVon to
                                                // "1" and lists all three.
                                                if(gleise.length > 0) {
                                                    FahrtMelden.gleisVon = gleise[0];

                                                    FahrtMelden.adapterGleisVon.clear();

                                                    for (String s : gleise) {
                                                        FahrtMelden.adapterGleisVon.add(s);
                                                    }
                                                } else {

                                                    // With no tracks, a single space is both the
                                                    // selection and the only entry, so the picker never
                                                    // ends up empty and gleisVon still holds a value.
                                                    FahrtMelden.gleisVon = " ";

                                                    FahrtMelden.adapterGleisVon.clear();

                                                    FahrtMelden.adapterGleisVon.add(" ");
                                                }

                                            } else {

                                                // The arrival side follows the same rules: the first
                                                // track is preselected, and an empty answer becomes
                                                // a single space.
                                                if(gleise.length > 0) {
                                                    FahrtMelden.gleisNach = gleise[0];
                                                    FahrtMelden.adapterGleisNach.clear();

                                                    for (String s : gleise) {
                                                        FahrtMelden.adapterGleisNach.add(s);
                                                    }
                                                } else {
                                                    FahrtMelden.gleisNach = " ";

                                                    FahrtMelden.adapterGleisNach.clear();

                                                    FahrtMelden.adapterGleisNach.add(" ");
                                                }
                                            }
                                        } else {
                                            // Errorhandling
                                            System.out.println("LookupTracks: Etwas seltsames ist passiert!");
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
                System.out.println("LookupTracks: " + e.toString());
                notConnected = true;
            } catch (IOException e) {
                System.out.println("LookupTracks: " + e.toString());
                notConnected = true;
            } catch (Exception e) {
                System.out.println("LookupTracks: " + e.toString());
                notConnected = true;
            }
            // Shown for a null client or any exception raised before the callback is registered;
            // it runs on FahrtMelden's UI thread and is skipped if that screen is gone.
            if(notConnected) {
                if(FahrtMelden.context != null) {
                    FahrtMelden.context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CharSequence text = FahrtMelden.context.getString(R.string.bestehtKeineVerbindung);
                            Toast.makeText(FahrtMelden.context, text, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
