/*
 * Asks the server on a background thread to delete the given messages, and the constructor starts
 * that thread directly. The outcome is only logged. A false answer, a failed promise or any
 * exception produces console output, and no message is shown to the user.
 */
package de.evvinix.gemo.Threads;

import android.content.Context;

import de.evvinix.gemo.API.Client;
import de.evvinix.gemo.API.ClientPromise;
import de.evvinix.gemo.API.MessageIdentifier;
import de.evvinix.gemo.services.Verbindung;

import java.io.IOException;
import java.net.UnknownHostException;

public class DeleteMsgs extends Thread {
        MessageIdentifier[] zuLoeschen; Context context;

        public DeleteMsgs(MessageIdentifier[] zuLoeschen, Context context) {
            this.zuLoeschen = zuLoeschen;
            this.context = context;
            start();
        }

        public void run() {
            boolean notConnected = false;
            try {
                Client client = Verbindung.getClient(context);
                if(client != null) {
                    // The server's Boolean answer arrives in the callback, and true means the
                    // deletion succeeded, which is not logged.
                    final ClientPromise<Boolean> cp = client.deleteMsgs(zuLoeschen);

                    cp.setOnSucceded(new Runnable() {
                        @Override
                        public void run() {
                            Boolean check =cp.get();
                            // A null answer is handled like a failed request, separately from an
                            // explicit false.
                            if(cp.hasSucceded() && check != null) {
                                 if(!check) {
                                     System.out.println("DeleteMsgs: Nachrichten konnten nicht gelöscht werden");
                                 }
                            } else {
                                // Errorhandling
                                System.out.println("DeleteMsgs: Etwas seltsames ist passiert!");
                            }
                        }
                    });
                } else {
                    notConnected = true;
                }
            } catch (UnknownHostException e) {
                System.out.println("DeleteMsgs: " + e.toString());
                notConnected = true;
            } catch (IOException e) {
                System.out.println("DeleteMsgs: " + e.toString());
                notConnected = true;
            } catch (Exception e) {
                System.out.println("DeleteMsgs: " + e.toString());
                notConnected = true;
            }
        }
    }
