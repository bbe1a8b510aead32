/*
 * Backs the chat overview list with the chats table, one row per chat, using Menue.context for the
 * database and strings. getItemId maps a list position to a chat _id, and getItem loads that chat
 * with its formatted date and time. getView then builds the title and a preview of the chat's
 * latest message from nachrichten. The row count is cached in anzahl and recounted only after
 * notifyDataSetChanged, while items are read fresh on each call. The add methods insert into chats
 * and leave the notification to the caller.
 */
package de.evvinix.gemo.Adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evvinix.gemo.Menue;
import de.evvinix.gemo.R;
import de.evvinix.gemo.database.ChatPacket;
import de.evvinix.gemo.database.NachrichtPacket;
import de.evvinix.gemo.database.Save;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Lists every row of the chats table; like ChatAdapter it queries on each call, but the count only
 * as of its last notifyDataSetChanged().
 */
public class ChatListeAdapter extends BaseAdapter
{

    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    // Anzahl seit dem letzten notifyDataSetChanged(): die Chats werden auf anderen Threads
    // geschrieben, die Liste darf erst mit der Benachrichtigung davon erfahren. -1 = neu zählen
    private int anzahl = -1;

    @Override
    public int getCount()
    {
        if (anzahl >= 0)
        {
            return anzahl;
        }
        SQLiteDatabase db = Save.getDB(Menue.context);

        Cursor cursor = db.rawQuery("Select count(_id) as anzahl FROM chats;", null);
        cursor.moveToFirst();
        anzahl = cursor.getInt(cursor.getColumnIndexOrThrow("anzahl"));
        cursor.close();

        return anzahl;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The reset must come before super.notifyDataSetChanged(), because the list reads getCount
        // during that notification and would otherwise get the stale count.
        anzahl = -1;
        super.notifyDataSetChanged();
    }

    /**
     * The argument is compared with the chat's _id, not a list position. The added datum and zeit
     * columns format dateStemp, read as Unix seconds, in device local time.
     */
    @Override
    public ChatPacket getItem(int position)
    {
        SQLiteDatabase db = Save.getDB(Menue.context);
        Cursor cursor = db.rawQuery("SELECT *, strftime('%d.%m.%Y', dateStemp, 'unixepoch', 'localtime') " +
                "AS datum, strftime('%H:%M', dateStemp, 'unixepoch', 'localtime') " +
                "AS zeit FROM chats WHERE _id = " + position + ";", null);
        cursor.moveToFirst();
        ChatPacket chatPacket = new ChatPacket(cursor);
        cursor.close();

        return chatPacket;
    }

    /**
     * Walks the _id column of chats and steps to position; with no ORDER BY given, the mapping
     * follows the order in which SQLite returns the rows.
     */
    @Override
    public long getItemId(int position)
    {
        SQLiteDatabase db = Save.getDB(Menue.context);
        Cursor cursor = db.rawQuery("SELECT _id FROM chats;", null);
        cursor.moveToPosition(position);
        long posLong = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        cursor.close();

        return posLong;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The _id found here serves both to load the chat and as the chatId when looking up its
        // latest message below.
        int itemId = (int) getItemId(position);
        ChatPacket chatMessage = getItem(itemId);
        LayoutInflater vi = (LayoutInflater) Menue.context.getSystemService(Menue.context.LAYOUT_INFLATER_SERVICE);
        DatenHalter holder;

        if (convertView == null)
        {
            convertView = vi.inflate(R.layout.custom_chatlist_viw, null);
            holder = createDatenHalter(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (DatenHalter) convertView.getTag();
        }
        // The title joins the station name, the aufGleis string, the platform, the notiAmDatum
        // string, the date, the notiUmUhr string and the time, separated by spaces.
        String titel = chatMessage.station.name + " " + Menue.context.getString(R.string.aufGleis) + " " + chatMessage.gleis + " " + Menue.context.getString(R.string.notiAmDatum) + " " + chatMessage.datum + " " + Menue.context.getString(R.string.notiUmUhr) + " " + chatMessage.zeit;

        holder.lbInfo.setText(titel);

        // Only chats whose connection was found get the available background and a message
        // preview. Others show the KeinerGemeldet text on the closed background.
        if (chatMessage.verbindung.found)
        {
            holder.llChatListItem.setBackgroundResource(R.drawable.custem_chatVerfuegbar);
            SQLiteDatabase db = Save.getDB(Menue.context);

            // last message of this chat as preview
            Cursor letzte = db.rawQuery("Select *, strftime('%d.%m.%Y', created, 'unixepoch', 'localtime') " +
                    "AS datum, strftime('%H:%M', created, 'unixepoch', 'localtime') " +
                    "AS zeit FROM nachrichten WHERE chatId = " + itemId + " ORDER BY created DESC Limit 1;", null);
            letzte.moveToFirst();

            // With no message yet, or a latest message with empty content, the row shows the
            // Anschreiben text.
            if(letzte.getCount() == 0)
            {
                holder.lbNachricht.setText(Menue.context.getString(R.string.Anschreiben));
            }
            else
            {
                NachrichtPacket letzeNahricht = new NachrichtPacket(letzte);

                if("".equals(letzeNahricht.inhalt))
                {
                    holder.lbNachricht.setText(Menue.context.getString(R.string.Anschreiben));
                }
                else
                {
                    // The sender label uses the partner's stored name when it is neither null nor
                    // empty. Otherwise it falls back to lbPartnerBrauchtHilfe when isHelping is
                    // true and lbPartnerHelfer when it is not.
                    String bentzername = "";

                    if (chatMessage.bentzernameS != null)
                    {
                        if (!chatMessage.bentzernameS.isEmpty())
                        {
                            bentzername = chatMessage.bentzernameS;
                        }
                        else
                        {
                            if (chatMessage.isHelping)
                            {
                                bentzername = Menue.context.getString(R.string.lbPartnerBrauchtHilfe);
                            }
                            else
                            {
                                bentzername = Menue.context.getString(R.string.lbPartnerHelfer);
                            }
                        }
                    }
                    else
                    {
                        if (chatMessage.isHelping)
                        {
                            bentzername = Menue.context.getString(R.string.lbPartnerBrauchtHilfe);
                        }
                        else
                        {
                            bentzername = Menue.context.getString(R.string.lbPartnerHelfer);
                        }
                    }

                    // Text longer than 20 characters is cut to its first 20 plus "...": a
                    // 26-character message shows 20 characters and the ellipsis, while one of
                    // exactly 20 shows whole. Type 1 is prefixed "Du: ", type 2 gets the sender
                    // label, and any other type shows the Anschreiben text instead.
                    if(letzeNahricht.inhalt.length() > 20)
                    {
                        if(letzeNahricht.type == 1)
                        {
                            holder.lbNachricht.setText("Du: " + letzeNahricht.inhalt.substring(0,20) + "...");
                        }
                        else if(letzeNahricht.type == 2)
                        {
                            if(chatMessage.isHelping)
                            {
                                holder.lbNachricht.setText(bentzername + ": " + letzeNahricht.inhalt.substring(0,20) + "...");
                            }
                            else
                            {
                                holder.lbNachricht.setText(bentzername + ": " + letzeNahricht.inhalt.substring(0,20) + "...");
                            }
                        }
                        else
                        {
                            holder.lbNachricht.setText(Menue.context.getString(R.string.Anschreiben));
                        }
                    }
                    else
                    {
                        if(letzeNahricht.type == 1)
                        {
                            holder.lbNachricht.setText("Du: " + letzeNahricht.inhalt);
                        }
                        else if(letzeNahricht.type == 2)
                        {
                            if(chatMessage.isHelping)
                            {
                                holder.lbNachricht.setText(bentzername + ": " + letzeNahricht.inhalt);
                            }
                            else
                            {
                                holder.lbNachricht.setText(bentzername + ": " + letzeNahricht.inhalt);
                            }
                        }
                        else
                        {
                            holder.lbNachricht.setText(Menue.context.getString(R.string.Anschreiben));
                        }
                    }
                }
            }
            // Closed here for every found chat, after the preview branch has read it.
            letzte.close();
        }
        else
        {
            holder.lbNachricht.setText(Menue.context.getString(R.string.KeinerGemeldet));
            holder.llChatListItem.setBackgroundResource(R.drawable.custem_chatGechlossen);
        }

        return convertView;
    }

    /**
     * Inserts one chat row as given, under a lock on the database object from Save.getDB. The
     * cached count is not touched until notifyDataSetChanged.
     */
    public void add(ContentValues packet)
    {
        SQLiteDatabase dbInChat = Save.getDB(Menue.context);
        synchronized (dbInChat)
        {
            dbInChat.insert("chats", null, packet);
        }
    }

    /**
     * Each entry is a separate insert with its own lock and no transaction; an empty list does
     * nothing.
     */
    public void add(List<ContentValues> packet)
    {
        for (ContentValues cv : packet)
        {
            SQLiteDatabase dbInChat = Save.getDB(Menue.context);

            synchronized (dbInChat)
            {
                dbInChat.insert("chats", null, cv);
            }
        }
    }

    /**
     * Caches the row's preview text, title text and background layout for reuse through the row
     * tag.
     */
    private static class DatenHalter
    {
        public TextView lbNachricht;
        public TextView lbInfo;
        public LinearLayout llChatListItem;
    }

    private DatenHalter createDatenHalter(View view)
    {
        DatenHalter tmpDatenHalter = new DatenHalter();

        tmpDatenHalter.lbNachricht = (TextView) view.findViewById(R.id.lbNachricht);
        tmpDatenHalter.lbInfo = (TextView) view.findViewById(R.id.lbInfo);
        tmpDatenHalter.llChatListItem = (LinearLayout) view.findViewById(R.id.llChatListItem);

        return tmpDatenHalter;
    }

}
