/*
 * Registers a journey at a station with the server on a background thread and, once the server
 * answers, records it locally as a new chat. The constructor stores its arguments and starts the
 * thread, so creating the object is the whole call. run obtains the client from Verbindung and
 * sends the request. The success callback inserts a chats row, reads the chat back through
 * Menue.clAdapter, stores a summary as its first message, refreshes the chat list and restarts
 * polling. When a partner was found, it also posts a notification and sends the user name.
 * Failures before the callback is registered show a no-connection toast in FahrtMelden.
 */
package de.evvinix.gemo.Threads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Toast;

import de.evvinix.gemo.API.AutocompleteResponse;
import de.evvinix.gemo.API.Client;
import de.evvinix.gemo.API.ClientPromise;
import de.evvinix.gemo.API.ConNodeResponse;
import de.evvinix.gemo.API.MessageSend;
import de.evvinix.gemo.FahrtMelden;
import de.evvinix.gemo.Menue;
import de.evvinix.gemo.R;
import de.evvinix.gemo.Receivers.AutoStart;
import de.evvinix.gemo.database.ChatPacket;
import de.evvinix.gemo.database.Identity;
import de.evvinix.gemo.database.Save;
import de.evvinix.gemo.services.PollNachrichten;
import de.evvinix.gemo.services.Verbindung;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

public class AddConNode extends Thread {
        private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
        /**
         * Request parameters kept for the callback, which also writes them into the chats row;
         * context supplies the database, strings and system services.
         */
        AutocompleteResponse station; long date; boolean ishelping; String gleis; boolean abfahrt; Context context;

        public AddConNode(AutocompleteResponse station, long date, boolean ishelping, String gleis, boolean abfahrt, Context context) {
            this.station = station; this.date = date; this.ishelping = ishelping; this.gleis = gleis; this.abfahrt = abfahrt;
            this.context = context; start();
        }

        /**
         * A null client, or any exception while getting the client or starting the request, sets
         * notConnected; the toast at the end is shown only if FahrtMelden is open.
         */
        public void run() {
            boolean notConnected = false;
            try {
                Client client = Verbindung.getClient(context);
                if(client != null) {
                    // The call returns a promise; its result is handled in the callback registered
                    // next, not here.
                    final ClientPromise<ConNodeResponse> cp = client.addConNode(station.id, date, ishelping, gleis);

                    cp.setOnSucceded(new Runnable() {
                        @Override
                        public void run() {
                            ConNodeResponse node = cp.get();

                            // A failed promise or a null result only logs and leaves the database
                            // untouched.
                            if(cp.hasSucceded() && node != null) {
                                    // Füge den Chat jetzt in die Datenbank ein
                                    ContentValues values = new ContentValues();
                                    values.put("abfahrt", (abfahrt ? 1 : 0));
                                    values.put("dateStemp", date);
                                    // foreign_token is written only when the server supplied a
                                    // partner token, but private_token is read without a null
                                    // check.
                                    if (node.foreign_token != null) {
                                        values.put("foreign_token", node.foreign_token.token);
                                    }
                                    values.put("found", (node.found ? 1 : 0)); //if found true else false
                                    values.put("gleis", gleis);
                                    values.put("ishelping", (ishelping ? 1 : 0)); // if ishelping true else false
                                    values.put("private_token", node.private_token.token);
                                    values.put("stationsId", station.id);
                                    values.put("stationsName", station.name);
                                    values.put("stationsProbability", station.probability);
                                    // Each new chat starts at interval step 1 and unconfirmed,
                                    // with its next check due now, in seconds (currentTimeMillis /
                                    // 1000).
                                    values.put("intervallStatus", 1);
                                    values.put("sicher", 0);
                                    values.put("sicherGesendet", 0);
                                    values.put("nextTick", System.currentTimeMillis()/1000);
                                    values.put("wurdeInformiertUeberLoschen", 0);

                                    int chatid = 0;

                                    SQLiteDatabase dbInChat = Save.getDB(context);

                                    // Inserts while holding a lock on the returned database
                                    // object; insert yields the new row id, or -1 on failure,
                                    // which is cast to int and used as the chat id.
                                    synchronized (dbInChat){
                                        chatid = (int) dbInChat.insert("chats", null, values);
                                    }

                                    // The chat is read back from the list adapter by that id, and
                                    // its formatted station, track, date and time feed the summary
                                    // text below.
                                    final ChatPacket chatPacket = Menue.clAdapter.getItem(chatid);

                                    // Füge den Chat jetzt in die Datenbank ein ENDE

                                final String info = chatPacket.station.name + " " + context.getString(R.string.aufGleis) + " " + chatPacket.gleis + " " + context.getString(R.string.notiAmDatum) + " " + chatPacket.datum + " " + context.getString(R.string.notiUmUhr) + " " + chatPacket.zeit;
                                // The prefix resource depends on isHelping; info already joins
                                // station, track, date and time with the localized connector
                                // strings.
                                final String eckdaten;

                                if(chatPacket.isHelping) {
                                    eckdaten = context.getString(R.string.notiBrauchtHilfe) + " " + info;
                                } else {
                                    eckdaten = context.getString(R.string.notiBietetHilfe) + " " + info;
                                }

                                ContentValues chatInfo = new ContentValues();
                                // If the encoding is unsupported, content stays unset and the row
                                // is still inserted.
                                try {
                                    chatInfo.put("content", eckdaten.getBytes("UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                chatInfo.put("created", System.currentTimeMillis() / 1000);
                                // Uses chatPacket.id so that this first message belongs to the
                                // chat just read back.
                                chatInfo.put("chatId", chatPacket.id);
                                chatInfo.put("nachrichtType", 0); // 0 = Textnachricht  1 = Textsicher  2 = Mapnachricht

                                SQLiteDatabase dbInNach = Save.getDB(context);

                                synchronized (dbInNach){
                                    dbInNach.insert("nachrichten", null, chatInfo);
                                }

                                // The list is refreshed only while Menue is open, and its adapter
                                // and the help view are touched only on Menue's UI thread.
                                if (Menue.context != null) {
                                    Menue.context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Menue.clAdapter.notifyDataSetChanged();
                                            // Hides the usage hint now that a chat has been added.
                                            Menue.svHowToUse.setVisibility(View.GONE);

                                            Menue.svHowToUse.postInvalidate();
                                        }
                                    });
                                }

                                    // Polling neu starten
                                    AutoStart.restart(context);

                                    // Sende den Benutzernamen als Smalltalk, falls der Mitfahrer gefunden wurde
                                    if (node.found) {
                                        // push Notification
                                        createNewChatNotification(chatPacket);
                                        // Skipped for an empty user name; the message goes from
                                        // this chat's private token to the partner's foreign
                                        // token.
                                        if(Identity.getBenutzername(context).length() != 0) {
                                            // Präfix "B", um zu erkennen, dass es eine Smalltalknachricht ist
                                            String nachrichtBenutzername = "B" + Identity.getBenutzername(context);

                                            MessageSend chatNachricht = new MessageSend(chatPacket.verbindung.private_token, chatPacket.verbindung.foreign_token, nachrichtBenutzername);

                                            new SendMsg(chatNachricht, chatPacket.id, context);
                                        }
                                    }

                                } else {
                                    System.out.println("AddConNode: Etwas seltsames ist passiert!");
                                }

                        }
                    });

                } else {
                    notConnected = true;
                }
            } catch (UnknownHostException e) {
                System.out.println("AddConNode: " + e.toString());

                notConnected = true;
            } catch (IOException e) {
                System.out.println("AddConNode: " + e.toString());

                notConnected = true;
            } catch (Exception e) {
                System.out.println("AddConNode: " + e.toString());

                notConnected = true;
            }

            // This still runs on the worker thread, so the toast is posted to FahrtMelden's UI
            // thread; nothing is shown if that screen is gone.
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
    /*
            StatusBar Notifications


     */
    private void createNewChatNotification(ChatPacket chatPacket) {


        // Builds a notification that opens Menue with this chat's id as an extra; its text repeats
        // the summary stored as the chat's first message.
        Intent intent = new Intent(context, Menue.class);
        intent.putExtra(Menue.CHAT_ID, chatPacket.id);

        // The connector strings for info come from PollNachrichten.context, and the remaining
        // strings come from context.
        final String info = chatPacket.station.name + " " + PollNachrichten.context.getString(R.string.aufGleis) + " " + chatPacket.gleis + " " + PollNachrichten.context.getString(R.string.notiAmDatum) + " " + chatPacket.datum + " " + PollNachrichten.context.getString(R.string.notiUmUhr) + " " + chatPacket.zeit;
        final String eckdaten;

        if(chatPacket.isHelping) {
            eckdaten = context.getString(R.string.notiBrauchtHilfe) + " " + info;
        } else {
            eckdaten = context.getString(R.string.notiBietetHilfe) + " " + info;
        }


        // With the chat id as request code, FLAG_CANCEL_CURRENT replaces only this chat's earlier
        // pending intent.
        PendingIntent pIntent = PendingIntent.getActivity(context, chatPacket.id, intent,
                                                          PendingIntent.FLAG_CANCEL_CURRENT);

        @SuppressWarnings("deprecation")
        Notification noti = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(context.getString(R.string.notiTitel))
                .setContentText(eckdaten)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(eckdaten))
                .setContentIntent(pIntent).build();

        // hide the notification after its selected
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        // Adds the system default vibration and sound to this notification.
        noti.defaults |= Notification.DEFAULT_VIBRATE;
        noti.defaults |= Notification.DEFAULT_SOUND;
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the notification id is the chat id, a later notification for the same chat
        // replaces this one instead of stacking.
        mNotificationManager.notify(chatPacket.id, noti);

    }

    }
