/*
 * Polls the chats stored in the local SQLite database and starts a ReceiveMsgs for each chat it
 * keeps. When neither Menue nor Chat is in the foreground, it loads only the chats whose nextTick
 * is due. For each due chat it raises the interval step, posts a deletion notice or deletes
 * expired chats, and sets AutoStart to the smallest step seen. Otherwise it loads all chats and
 * sets AutoStart back to step 1. The kept chats go into the static chatPackete list, which a
 * fixed-rate task polls again whenever AutoStart's interval is under one minute.
 */
package de.evvinix.gemo.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import de.evvinix.gemo.Chat;
import de.evvinix.gemo.Menue;
import de.evvinix.gemo.R;
import de.evvinix.gemo.Receivers.AutoStart;
import de.evvinix.gemo.Threads.ReceiveMsgs;
import de.evvinix.gemo.database.ChatPacket;
import de.evvinix.gemo.database.Save;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schaut ob etwas da ist
 *
 */
public class PollNachrichten extends Service {


    /**
     * Static and reassigned on every start command; the scheduled runnable reads it to reach the
     * application context.
     */
    public static Context context;
    /**
     * Replaced with a new list on every start; it holds only chats that were not deleted. The
     * fast-poll runnable reads this static field on each run, so it always iterates the latest
     * list.
     */
    private static ArrayList<ChatPacket> chatPackete;
    /**
     * Static so that each start command can shut down the executor created by the previous one.
     */
    public static ScheduledExecutorService scheduleTaskExecutor;
    ScheduledFuture scheduleFuture;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is rejected by throwing, so callers must start this service rather than bind to
        // it.
        throw new UnsupportedOperationException("Are you fucking kidding me .... Das ist doch unnötig");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        this.context = this;
        SQLiteDatabase dbPoll = Save.getDB(context.getApplicationContext());
        // Starts at 20 and drops to the smallest interval among due chats. For example, intervals
        // 5 and 12 give 5; if every interval is 20 or more, it stays 20.
        int nextintervall = 20;


        chatPackete = new ArrayList<ChatPacket>();
        System.out.println("Langsames Pollen");
        // The slow path with backoff and expiry runs only while no chat UI is visible.
        if (!Menue.isInForeground && !Chat.isInForeground) {
            // Wenn es für dieses Chat ein nextTick gibt das jezeit ist oder älter ist
            Cursor c = dbPoll.rawQuery("Select *, strftime('%d.%m.%Y', dateStemp, 'unixepoch', 'localtime') AS datum, strftime('%H:%M', dateStemp, 'unixepoch', 'localtime') AS zeit FROM chats WHERE nextTick <=  CAST(strftime('%s', 'now') AS  integer);", null);
            c.moveToFirst();
            // Packets are collected first so that the cursor is closed before any updates, inserts
            // or deletes touch the chats table.
            ArrayList<ChatPacket> chatPacketeTemp = new ArrayList<ChatPacket>();
            // moveToFirst on an empty cursor leaves getCount at 0, so this guard keeps the
            // do/while from reading a missing row.
            if (c.getCount() > 0) {
                do {
                    ChatPacket chatPacket = new ChatPacket(c);
                    chatPacketeTemp.add(chatPacket);
                } while (c.moveToNext());
            }
            c.close();
            for (ChatPacket chatPacket : chatPacketeTemp) {
                if (nextintervall > chatPacket.intervall) {
                    nextintervall = chatPacket.intervall; // der kleinste intervall wird genommen
                }
                // Intervall einen hochstufen
                if (chatPacket.intervall < 20) {
                    // Stores intervall+1 as the new step, but computes nextTick from the current
                    // step. For example, if AutoStart.getIntervall(3) returned 60000 ms, nextTick
                    // would be the current Unix seconds plus 60.
                    ContentValues values = new ContentValues();
                    values.put("intervallStatus", chatPacket.intervall + 1);
                    values.put("nextTick", ((System.currentTimeMillis() + AutoStart.getIntervall(chatPacket.intervall)) / 1000));
                    String selection = "_id = " + chatPacket.id;

                    SQLiteDatabase dbUpInter = Save.getDB(context.getApplicationContext());
                    // Each write is synchronized on the object returned by Save.getDB, which
                    // serializes it with any other code that locks that same object.
                    synchronized (dbUpInter) {
                        dbUpInter.update("chats", values, selection, null);
                    }
                }
                boolean geloescht = false;
                // Wenn die Zeit reif ist um es zu löschen. und in ein Tag als Nachricht gespeichert wird
                if (chatPacket.date <= (System.currentTimeMillis() / 1000)) {

                    // Connected chats are kept and only get a notice. Chats without a found
                    // connection are deleted as soon as their date passes.
                    if (chatPacket.verbindung.found) {
                        // The flag written below makes the notice get inserted only once per chat.
                        if (chatPacket.wurdeInformiertUeberLoschen == false) {
                            String nachricht = context.getString(R.string.loeschenInEinTag); // schreibe meine Chat Nachricht


                            ContentValues values2 = new ContentValues();
                            try {
                                // If the encoding fails, content stays unset and the message row
                                // is still inserted.
                                values2.put("content", nachricht.getBytes("UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            values2.put("created", System.currentTimeMillis() / 1000); // Unixzeit
                            values2.put("chatId", chatPacket.id);
                            values2.put("nachrichtType", 0); // Text
                            SQLiteDatabase dbInNach = Save.getDB(context);
                            synchronized (dbInNach) {
                                dbInNach.insert("nachrichten", null, values2);
                            }

                            ContentValues values = new ContentValues();
                            values.put("wurdeInformiertUeberLoschen", 1);
                            String selection = "_id = " + chatPacket.id;

                            SQLiteDatabase dbUpInform = Save.getDB(context);
                            synchronized (dbUpInform) {
                                dbUpInform.update("chats", values, selection, null);
                            }
                        }
                    } else {
                        String selection = "_id = " + chatPacket.id;
                        SQLiteDatabase dbDeleteChat = Save.getDB(context.getApplicationContext());
                        synchronized (dbDeleteChat) {
                            dbDeleteChat.delete("chats", selection, null);
                        }
                        geloescht = true;
                    }

                }

                // wenn die Zeit reif ist um es endgültig zu löschen
                if (chatPacket.date + 86400 <= (System.currentTimeMillis() / 1000)) {
                    String selection = "_id = " + chatPacket.id;
                    SQLiteDatabase dbDeleteChat = Save.getDB(context.getApplicationContext());
                    synchronized (dbDeleteChat) {
                        dbDeleteChat.delete("chats", selection, null);
                    }
                    geloescht = true;
                }

                // Only surviving chats are queued for the fast loop and polled right away.
                if (!geloescht) { // wenn es nicht gelöscht wurde
                    chatPackete.add(chatPacket);
                    new ReceiveMsgs(chatPacket, context.getApplicationContext());
                }

            }
            // wenn eine Nachricht in der nächsten Poll gesendet werden könnte
            if (chatPackete.size() > 0) {
                // auf den kleinsten Intervall der Chats setzen
                AutoStart.setIntervall(nextintervall, context.getApplicationContext());
            }

        } else {
            // While a chat UI is in the foreground, every chat is polled, whatever its nextTick.
            Cursor c = dbPoll.rawQuery("Select *, strftime('%d.%m.%Y', dateStemp, 'unixepoch', 'localtime') AS datum, strftime('%H:%M', dateStemp, 'unixepoch', 'localtime') AS zeit FROM chats;", null);
            c.moveToFirst();
            // Erstelle alle Pakete und speichere sie ab
            if (c.getCount() > 0) {
                do {
                    ChatPacket chatPacket = new ChatPacket(c);
                    chatPackete.add(chatPacket);
                } while (c.moveToNext());
            }
            c.close();
            // There is no backoff or expiry here; every loaded chat is polled immediately.
            for (ChatPacket chatPacket : chatPackete) {
                new ReceiveMsgs(chatPacket, context.getApplicationContext());

            }
            // wenn eine Nachricht in der nächsten Poll gesendet werden könnte
            if (chatPackete.size() > 0) {
                // zurück auf schnell wenn es was zum checken gibt
                AutoStart.setIntervall(1, context.getApplicationContext());
            }

        }
        // Cancels the previous fast loop before a new one may be created, so that repeated start
        // commands do not stack runnables.
        if (scheduleFuture != null) {
            scheduleFuture.cancel(true);
        }
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdown();
            Executors.unconfigurableScheduledExecutorService(scheduleTaskExecutor);
        }
        // AutoStart.getIntervall() is in milliseconds, so the fast loop runs only for intervals
        // below 60000.
        if (AutoStart.getIntervall() < 60000) {// 1min
            scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
            // The initial delay is 0, so each kept chat gets a second ReceiveMsgs at once, on top
            // of the one created above. After that, it gets one per interval.
            scheduleFuture = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                                                                          @Override
                                                                          public void run() {
                                                                              System.out.println("Schenlles Pollen");
                                                                              for (ChatPacket chatPacket : chatPackete) {
                                                                                  new ReceiveMsgs(chatPacket, context.getApplicationContext());
                                                                              }
                                                                          }
                                                                      }
                            , 0, AutoStart.getIntervall(), TimeUnit.MILLISECONDS);

        }

        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // does not read the intent, so a null intent on restart is not a problem.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The same teardown as in onStartCommand, so no fast-poll thread outlives the service.
        if (scheduleFuture != null) {
            scheduleFuture.cancel(true);
        }
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdown();
            Executors.unconfigurableScheduledExecutorService(scheduleTaskExecutor);
        }
    }
}
