/*
 * Sends one message to the server in a thread that starts itself on construction. When the promise
 * succeeds with an identifier, a message whose text starts with M is stored as a sent row in
 * nachrichten, the open Chat and Menue screens are refreshed, the chat's next tick is set to now,
 * and AutoStart is restarted. Other messages, such as B username messages, are sent but not
 * stored. If no client is available, or if sending throws before the callback is registered, a
 * toast is shown in the Chat screen when one is held.
 */
package de.evvinix.gemo.Threads;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.widget.Toast;

import de.evvinix.gemo.API.Client;
import de.evvinix.gemo.API.ClientPromise;
import de.evvinix.gemo.API.MessageIdentifier;
import de.evvinix.gemo.API.MessageSend;
import de.evvinix.gemo.Chat;
import de.evvinix.gemo.Menue;
import de.evvinix.gemo.R;
import de.evvinix.gemo.Receivers.AutoStart;
import de.evvinix.gemo.database.Save;
import de.evvinix.gemo.services.Verbindung;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

/**
 * SendMsg.java: Sendet eine Nachricht an den Server.
 */
public class SendMsg extends Thread {
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    MessageSend send;
    int chatId;
    Context context;

    /**
     * The thread is started after all three fields are set; chatId is used only for the local row
     * and the schedule update.
     */
    public SendMsg(MessageSend send, int chatId, Context context) {
        this.send = send;
        this.chatId = chatId;
        this.context = context;
        this.start();
    }

    @Override
    public void run() {
        boolean notConnected = false;
        try {
                Client client = Verbindung.getClient(context);
                if (client != null) {
                    // run() continues right after registering the callback, so the notConnected
                    // check at the end sees only failures up to this point, not how the send turns
                    // out.
                    final ClientPromise<MessageIdentifier> cp = client.sendMsg(send);
                    cp.setOnSucceded(new Runnable() {
                        @Override
                        public void run() {
                            // The identifier the server assigned is copied into send, because the
                            // row's ident column is built from it.
                            MessageIdentifier indentifier = cp.get();
                            if (cp.hasSucceded() && indentifier != null) {
                                // Nachricht gesendet
                                send.ident = indentifier;
                                String content = new String(send.content, UTF8_CHARSET);
                                // Only M messages are stored; username messages starting with B
                                // leave the database and screens untouched.
                                if (content.startsWith("M")) {
                                    // created is set locally, in seconds, because the server
                                    // returns only the identifier.
                                    send.created = System.currentTimeMillis() / 1000;
                                    // Führe einen Insert aus:
                                    ContentValues values = new ContentValues();
                                    try {
                                        // The tag is dropped, so MHallo is stored as Hallo;
                                        // nachrichtType 1 marks the row as sent.
                                        values.put("content", content.substring(1).getBytes("UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    values.put("nachrichtType", 1); // -> Gesendete Nachricht
                                    values.put("created", send.created);
                                    values.put("ident", Base64.encodeToString(send.ident.hash, Base64.URL_SAFE));
                                    values.put("chatId", chatId);
                                    SQLiteDatabase dbInsNach = Save.getDB(context);
                                    synchronized (dbInsNach) {
                                        dbInsNach.insert("nachrichten", null, values);
                                    }
                                    // Aktualisiert die ChatView
                                    if (Chat.context != null && Chat.chatId == chatId) {
                                        // Aktualisiere die Liste der Nachrichten
                                        Chat.context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Chat.adapter.notifyDataSetChanged();
                                                // Scrollt zum Ende der Liste
                                                Chat.lvNachrichten.setSelection(Chat.lvNachrichten.getCount() - 1);
                                            }
                                        });
                                    }
                                    if (Menue.context != null) {
                                        // Aktualisiere GUI
                                        Menue.context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Menue.clAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                    // Lege fest, dass der nächste Tick sofort fällig ist
                                    ContentValues valuesInter = new ContentValues();
                                    // Setting intervallStatus to 1 and nextTick to the current
                                    // time in seconds makes the chat due at once.
                                    valuesInter.put("intervallStatus", 1);
                                    valuesInter.put("nextTick", System.currentTimeMillis() / 1000);
                                    String selection = "_id = " + chatId;
                                    SQLiteDatabase dbSetInter = Save.getDB(context.getApplicationContext());
                                    synchronized (dbSetInter) {
                                        dbSetInter.update("chats", valuesInter, selection, null);
                                    }
                                    // Starte das SucheService neu, damit dieser den Interval aktualisiert
                                    AutoStart.restart(context.getApplicationContext());
                                }
                            } else {
                                System.out.println("SendMsg: Etwas seltsames ist passiert!");
                            }
                        }
                    });
                } else {
                    notConnected = true;
                }
            } catch(UnknownHostException e){
                System.out.println("SendMsg: " + e.toString());
                notConnected = true;
            } catch(IOException e){
                System.out.println("SendMsg: " + e.toString());
                notConnected = true;
            } catch(Exception e){
                System.out.println("SendMsg: " + e.toString());
                notConnected = true;
            }
         // A toast can be shown only while a Chat screen is held, and it has to be built on that
         // screen's UI thread.
         if(notConnected && Chat.context != null){
             Chat.context.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     CharSequence text = Chat.context.getString(R.string.bestehtKeineVerbindung);
                     Toast.makeText(Chat.context, text, Toast.LENGTH_LONG).show();
                 }
             });
         }
    }
}
