/*
 * Fetches the pending messages of one chat from the server in a thread that starts itself on
 * construction, and handles them in the promise's success callback. Each message is looked up by
 * its Base64 ident in the nachrichten table. For a new message, the chat may first be marked found
 * and our username sent back; the message is then handled by its first character: "B" stores the
 * peer's name and "M" inserts a received message with a notification. The open Chat and Menue
 * screens, reached through their static fields, are refreshed on their UI threads. Every fetched
 * ident, new or repeated, is then passed to DeleteMsgs, and the chat's next tick is set to now.
 */
package de.evvinix.gemo.Threads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import de.evvinix.gemo.API.Client;
import de.evvinix.gemo.API.ClientPromise;
import de.evvinix.gemo.API.MessageIdentifier;
import de.evvinix.gemo.API.MessageRecv;
import de.evvinix.gemo.API.MessageSend;
import de.evvinix.gemo.Chat;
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
import java.util.ArrayList;

/**
 * ReceiveMsgs.java: Verbindet sich um Nachrichten zu erhalten. Wenn eine neue Verbindung entstanden ist, dann wird
 * eine Benachrichtigung erzeugt
 */
public class ReceiveMsgs extends Thread {
    /**
     * Decodes message bytes both for the dispatch on the first character and for the notification
     * text.
     */
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    Context context;
    ChatPacket chatPacket;

    /**
     * The thread is started as the last step, so both fields are already set when run() reads
     * them; callers only need to create the object.
     */
    public ReceiveMsgs(ChatPacket chatPacket, Context context) {
        this.chatPacket = chatPacket;
        this.context = context;
        this.start();
    }

    @Override
    public void run() {
        boolean notConnected = false;
        try {
            // A null client counts as not connected, and nothing is fetched.
            Client client = Verbindung.getClient(context);
            if (client != null) {
                // Requests the messages addressed to this chat's private token; the byte argument
                // is passed through unchanged. run() returns right after registering the callback,
                // so all the work below happens when the promise succeeds.
                final ClientPromise<MessageRecv[]> cp = client.receiveMsgs(chatPacket.verbindung.private_token, (byte) 5);
                cp.setOnSucceded(new Runnable() {
                    @Override
                    public void run() {
                        MessageRecv[] nachrichten = cp.get();
                        // Both the success flag and a non-null array are required; otherwise only
                        // a log line is written, and nothing is stored, deleted or rescheduled.
                        if (cp.hasSucceded() && nachrichten != null) {
                            // Collects the ident of every fetched message, including repeated
                            // ones, so that all of them are removed from the server after the
                            // loop.
                            ArrayList<MessageIdentifier> nachrichtenLoeschListe = new ArrayList<MessageIdentifier>();
                            for (MessageRecv nachricht : nachrichten) {
                                // Überprüfe, ob die Nachricht neu ist:
                                SQLiteDatabase dbCheck = Save.getDB(context);
                                // The ident hash is encoded with the URL_SAFE flag, the same
                                // encoding used when rows are inserted here and in SendMsg, so the
                                // string comparison matches stored rows; the chat id in the
                                // condition keeps the idents of different chats apart.
                                Cursor c = dbCheck.rawQuery("Select _id FROM nachrichten WHERE ident = '" + Base64.encodeToString(nachricht.ident.hash, Base64.URL_SAFE) + "' AND chatId = " + chatPacket.id + ";", null);
                                // The cursor is only counted.
                                if (c.getCount() == 0) {
                                    // Die Nachricht mit der ident existiert noch nicht
                                    if (!chatPacket.verbindung.found) {
                                        // Wenn wir in einem nicht gefundenen Chat waren:
                                        // 1. Füge die ProduktivToken hinzu und lege fest, dass eine Verbindung besteht
                                        // 2. Erstelle eine Benachrichtigung
                                        // 3. Vermittle dem Gegenüber seinen / unseren Benutzernamen

                                        //***********************************************
                                        //*** 1. Füge die ProduktivToken hinzu        ***
                                        //***********************************************
                                        ContentValues values = new ContentValues();
                                        // Marks the chat as found and stores the sender's token as
                                        // foreign_token, so later messages of this chat skip this
                                        // whole block.
                                        values.put("found", 1);
                                        values.put("foreign_token", nachricht.from.token);
                                        String selection = "_id = " + chatPacket.id;
                                        SQLiteDatabase dbUpChat = Save.getDB(context);
                                        synchronized (dbUpChat) {
                                            dbUpChat.update("chats", values, selection, null);
                                        }
                                        // the rest of the batch finds the chat found
                                        chatPacket.verbindung.found = true;

                                        // A new-chat notification is shown unless this chat is
                                        // both the one held by Chat and in the foreground.
                                        if (Chat.chatId != chatPacket.id || !Chat.isInForeground) {
                                            //***********************************************
                                            //*** 2. Erstelle eine Benachrichtigung        ***
                                            //***********************************************
                                            createNewChatNotification();
                                        }

                                        //***********************************************
                                        //*** 3. Vermittle dem Gegenüber seinen / unseren Benutzernamen
                                        //***********************************************
                                        if (Identity.getBenutzername(context).length() != 0) {
                                            // The leading B tags the text as a username, which the
                                            // receiving side handles in the B branch below; when
                                            // our username is empty, nothing is sent.
                                            String nachrichtBenutzername = "B" + Identity.getBenutzername(context);
                                            // Replies to this message's sender using our private
                                            // token; SendMsg starts itself on construction and
                                            // stores no B messages locally.
                                            MessageSend chatNachricht = new MessageSend(chatPacket.verbindung.private_token, nachricht.from, nachrichtBenutzername);
                                            new SendMsg(chatNachricht, chatPacket.id, context);
                                        }

                                    }
                                    // Skipping empty content also keeps substring(1) below from
                                    // failing; content that starts with a letter other than B or M
                                    // is not stored, but it still refreshes Menue and is deleted.
                                    if (nachricht.content.length > 0) {
                                        final String content = new String(nachricht.content, UTF8_CHARSET);
                                        if (content.startsWith("B")) {
                                            // Füge den Bentzername in die Datenbank hinzu:
                                            ContentValues valuesBenutzername = new ContentValues();
                                            try {
                                                // Drops the one-character tag, so the content BAnna
                                                // stores Anna in bentzername.
                                                valuesBenutzername.put("bentzername", content.substring(1).getBytes("UTF-8"));
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            String selectionBenutzer = "_id = " + chatPacket.id;
                                            SQLiteDatabase dbUpBenutz = Save.getDB(context);
                                            synchronized (dbUpBenutz) {
                                                dbUpBenutz.update("chats", valuesBenutzername, selectionBenutzer, null);
                                            }
                                            // Ändere den Titel
                                            if (Chat.chatId == chatPacket.id && Chat.context != null) {
                                                // The title changes only when this chat is the one
                                                // held by Chat, and setTitle has to run on that
                                                // screen's UI thread.
                                                Chat.context.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Chat.context.setTitle(content.substring(1));
                                                    }
                                                });
                                            }
                                        } else if (content.startsWith("M")) {
                                            // Füge Nachricht hinzu
                                            // Führe einen Insert aus:
                                            ContentValues values = new ContentValues();
                                            try {
                                                // Stores the text without its tag, so MHallo becomes
                                                // Hallo; nachrichtType 2 marks the row as received,
                                                // against 1 for the rows that SendMsg writes.
                                                values.put("content", content.substring(1).getBytes("UTF-8"));
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            values.put("nachrichtType", 2); // Eine empfagene Nachricht
                                            values.put("created", nachricht.created);
                                            // The ident is stored in the same encoding that the
                                            // duplicate check queries, so a later delivery of this
                                            // message is recognised and skipped.
                                            values.put("ident", Base64.encodeToString(nachricht.ident.hash, Base64.URL_SAFE));
                                            values.put("chatId", chatPacket.id);
                                            SQLiteDatabase dbUpNach = Save.getDB(context);
                                            synchronized (dbUpNach) {
                                                dbUpNach.insert("nachrichten", null, values);
                                            }
                                            // Refreshing the list needs Chat.context, but whether
                                            // to notify depends only on whether Chat is in the
                                            // foreground.
                                            if (Chat.chatId == chatPacket.id) {
                                                // Die neue Nachricht ist für den Chat bestimmt, der auf dem Display ist
                                                if (Chat.context != null) {
                                                    // Aktualisiere die Liste der Nachrichten
                                                    Chat.context.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Selecting index count minus one scrolls to the
                                                            // newest row; with 10 rows, that is index 9.
                                                            Chat.adapter.notifyDataSetChanged();
                                                            // Scrollt zum Ende der Liste
                                                            Chat.lvNachrichten.setSelection(Chat.lvNachrichten.getCount()-1);
                                                        }
                                                    });
                                                }
                                                if (!Chat.isInForeground) {
                                                    // Es wird nur eine Benachrichtigung gezeigt, wenn der Chat nicht im Vordergrund ist.
                                                    createNewMessageNotification(nachricht);
                                                }
                                            } else {
                                                // Es wird nur eine Benachrichtigung gezeigt, wenn der Chat nicht auf dem Display ist
                                                createNewMessageNotification(nachricht);
                                            }

                                        }
                                    }
                                    // The chat list is refreshed for every new ident, whatever its
                                    // content.
                                    if (Menue.context != null) {
                                        // Aktualisiere GUI
                                        Menue.context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Menue.clAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                } else {
                                    // A repeated ident is neither stored nor notified, but it is
                                    // still queued for deletion below.
                                    System.out.println("ReciveMsgs: Nachricht erneut empfangen!");
                                }
                                c.close();
                                // Die Nachricht wird zum Löschen vorgemerkt (wurde schon erhalten oder wird jetzt verarbeitet)
                                nachrichtenLoeschListe.add(nachricht.ident);
                            }
                            // Runs only when at least one message arrived, so an empty batch
                            // leaves the chat's schedule unchanged.
                            if (nachrichtenLoeschListe.size() > 0) {
                                // Lege fest, dass die Intervallstation 1 hersteht, dass diese Verbindung
                                // innerhalb der nächsten Sekunde neu hergestellt wird, damit auf
                                // neue Nachrichten reagiert werden kann.
                                ContentValues values = new ContentValues();
                                values.put("intervallStatus", 1);
                                // nextTick is in seconds, so setting it to the current time makes
                                // the chat due at once.
                                values.put("nextTick", System.currentTimeMillis() / 1000);
                                String selection = "_id = " + chatPacket.id;
                                SQLiteDatabase dbUpInter = Save.getDB(context);
                                synchronized (dbUpInter) {
                                    dbUpInter.update("chats", values, selection, null);
                                }
                                // Modifiziere das Suchintervall, weil eine neue Konversation beginnt
                                AutoStart.restart(context);
                                // Löscht die Nachrichten, die schon empfangen wurden
                                MessageIdentifier[] zuLoeschen = new MessageIdentifier[nachrichtenLoeschListe.size()];
                                // toArray fills the presized array and returns it.
                                zuLoeschen = nachrichtenLoeschListe.toArray(zuLoeschen);
                                new DeleteMsgs(zuLoeschen, context);
                            }
                        } else {
                            System.out.println("ReceiveMsgs: Etwas seltsames ist passiert!");
                        }
                    }
                });
            } else {
                notConnected = true;
            }
        } catch (UnknownHostException e) {
            System.out.println("ReceiveMsgs: " + e.toString());
            notConnected = true;
        } catch (IOException e) {
            System.out.println("ReceiveMsgs: " + e.toString());
            notConnected = true;
        } catch (Exception e) {
            System.out.println("ReceiveMsgs: " + e.toString());
            notConnected = true;
        }
    }

    /**
     * Shown only for M messages, so the first character of the content is always the tag; tapping
     * the notification opens Menue with the chat id as an extra.
     */
    private void createNewMessageNotification(final MessageRecv nachricht) {
        Intent intent = new Intent(context, Menue.class);
        intent.putExtra(Menue.CHAT_ID, chatPacket.id);
        // The chat id as request code gives each chat its own PendingIntent; FLAG_CANCEL_CURRENT
        // replaces only the earlier one of the same chat.
        PendingIntent pIntent = PendingIntent.getActivity(context, chatPacket.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Uses the stored peer name when it is non-empty. For a null or empty name, it falls back
        // to a label chosen by isHelping: the label for the person who needs help when true, the
        // helper label when false.
        String benutzername;
        // Es wird versucht, den Benutzernamen zu bekommen und wenn dieser da ist, dann wird dieser angezeigt, ansonsten der Hilfstext
        if (chatPacket.bentzernameS != null) {
            if (!chatPacket.bentzernameS.isEmpty()) {
                benutzername = chatPacket.bentzernameS;
            } else {
                if (chatPacket.isHelping) {
                    // The label comes from this thread's context, which is set even when Menue
                    // was never opened since the app started.
                    benutzername = context.getString(R.string.lbVonHilfsbedueftigenPerson);
                } else {
                    benutzername = context.getString(R.string.lbVonHelfer);
                }
            }
        } else {
            if (chatPacket.isHelping) {
                benutzername = context.getString(R.string.lbVonHilfsbedueftigenPerson);
            } else {
                benutzername = context.getString(R.string.lbVonHelfer);
            }
        }

        // substring(1) strips the M tag, so the text reads the sent label, the name, a colon, a
        // line break and then the message; the same text fills the expanded style.
        Notification noti = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(PollNachrichten.context.getString(R.string.notiNeueNachricht))
                .setContentText(PollNachrichten.context.getString(R.string.notiNeueNachrichtGesendet) + " " + benutzername + ":\n" + new String(nachricht.content, UTF8_CHARSET).substring(1))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(PollNachrichten.context.getString(R.string.notiNeueNachrichtGesendet) + " " + benutzername + ":\n" + new String(nachricht.content, UTF8_CHARSET).substring(1)))
                .setContentIntent(pIntent).build();
        // Auto cancel removes the notification when it is tapped; vibration and sound use the
        // system defaults.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        noti.defaults |= Notification.DEFAULT_VIBRATE;
        noti.defaults |= Notification.DEFAULT_SOUND;
        // The id is the same one createNewChatNotification uses, so a message notification
        // replaces the new-chat notification of the same chat, and the other way round.
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat id allows you to update the notification later on.
        mNotificationManager.notify(chatPacket.id, noti);
    }

    /**
     * Announces a newly found chat, built from chatPacket's station name, gleis, datum and zeit,
     * and opens Menue with the chat id when tapped.
     */
    private void createNewChatNotification() {
        Intent intent = new Intent(context, Menue.class);
        intent.putExtra(Menue.CHAT_ID, chatPacket.id);
        PendingIntent pIntent = PendingIntent.getActivity(context, chatPacket.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Joins each field with its connecting label, with single spaces between them.
        String info = chatPacket.station.name + " " + PollNachrichten.context.getString(R.string.aufGleis) + " " + chatPacket.gleis + " " + PollNachrichten.context.getString(R.string.notiAmDatum) + " " + chatPacket.datum + " " + PollNachrichten.context.getString(R.string.notiUmUhr) + " " + chatPacket.zeit;
        String eckdaten;
        // isHelping picks which of two opening labels comes before info.
        if (chatPacket.isHelping) {
            eckdaten = PollNachrichten.context.getString(R.string.notiBrauchtHilfe) + " " + info;
        } else {
            eckdaten = PollNachrichten.context.getString(R.string.notiBietetHilfe) + " " + info;
        }
        Notification noti = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(PollNachrichten.context.getString(R.string.notiTitel))
                .setContentText(eckdaten)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(eckdaten))
                .setContentIntent(pIntent).build();
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        noti.defaults |= Notification.DEFAULT_VIBRATE;
        noti.defaults |= Notification.DEFAULT_SOUND;
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat id allows you to update the notification later on.
        mNotificationManager.notify(chatPacket.id, noti);
    }
}
