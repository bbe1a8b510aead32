/*
 * Backs the chat screen's message list directly with the nachrichten table from Save.getDB,
 * filtered to the chat in the static Chat.chatId, with no rows held in memory. For each list
 * position, getItemId maps it to the message's _id in order of creation time. getItem then loads
 * that row as a NachrichtPacket, and getView fills a recycled row and aligns its bubble by message
 * type. Chat.context and Chat.chatId must be set before the list queries the adapter. The add
 * methods insert rows but leave refreshing the list to the caller via notifyDataSetChanged.
 */
package de.evvinix.gemo.Adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evvinix.gemo.Chat;
import de.evvinix.gemo.R;
import de.evvinix.gemo.database.NachrichtPacket;
import de.evvinix.gemo.database.Save;

import java.nio.charset.Charset;
import java.util.List;

public class ChatAdapter extends BaseAdapter
{

    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Counts the current chat's messages with a fresh query on every call, so the size follows the
     * table even between notifications.
     */
    @Override
    public int getCount()
    {
        SQLiteDatabase db = Save.getDB(Chat.context);

        Cursor cursor = db.rawQuery("Select count(_id) as anzahl FROM nachrichten WHERE chatId = " + Chat.chatId + ";", null);
        cursor.moveToFirst();
        int anzahl = cursor.getInt(cursor.getColumnIndexOrThrow("anzahl"));
        cursor.close();

        return anzahl;
    }

    /**
     * The argument is matched against the row's _id, not a list position; getView passes the id
     * from getItemId. The query adds datum (day.month.year) and zeit (hours:minutes) columns,
     * formatted from the created Unix seconds in device local time.
     */
    @Override
    public NachrichtPacket getItem(int position)
    {
        SQLiteDatabase db = Save.getDB(Chat.context);

        Cursor cursor = db.rawQuery("Select *, " +
                "strftime('%d.%m.%Y', created, 'unixepoch', 'localtime') " +
                "AS datum, strftime('%H:%M', created, 'unixepoch', 'localtime') " +
                "AS zeit FROM nachrichten WHERE chatId = " + Chat.chatId + " AND _id = " + position + ";", null);
        cursor.moveToFirst();
        NachrichtPacket nachrichtPcket = new NachrichtPacket(cursor);
        cursor.close();

        return nachrichtPcket;
    }

    /**
     * Reads every _id of the chat ordered by created, oldest first, and steps the cursor to
     * position, so position 0 is the oldest message. Each call repeats the full query.
     */
    @Override
    public long getItemId(int position)
    {
        SQLiteDatabase db = Save.getDB(Chat.context);

        Cursor cursor = db.rawQuery("Select _id FROM nachrichten WHERE chatId = " + Chat.chatId + " ORDER BY created ASC;", null);
        cursor.moveToPosition(position);
        long nachrichtID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        cursor.close();

        return nachrichtID;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Translates the list position to an _id first, because getItem looks rows up by _id. For
        // example, position 2 becomes the third-oldest message's _id, say 17, and getItem(17)
        // loads it.
        NachrichtPacket chatMessage = getItem((int)getItemId(position));
        LayoutInflater vi = (LayoutInflater) Chat.context.getSystemService(Chat.context.LAYOUT_INFLATER_SERVICE);
        DatenHalter holder;

        if (convertView == null)
        {
            // New rows are inflated without a parent and get their child views cached in a
            // DatenHalter tag. Recycled rows reuse that tag, so each styling value set below must
            // be set for every type to overwrite what the previous message left.
            convertView = vi.inflate(R.layout.custom_chat_view, null);
            holder = createDatenHalter(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (DatenHalter) convertView.getTag();
        }

        holder.lbNachricht.setText(chatMessage.inhalt);

        int art = chatMessage.type;

        // The info line shows date and time joined by a space, taken from the columns getItem
        // computed.
        holder.lbInfo.setText(chatMessage.datum + " " + chatMessage.zeit);
        boxAusrichten(holder, art);

        return convertView;
    }

    /**
     * Inserts one message into nachrichten, storing the ident hash as URL-safe Base64 text. The
     * lock is taken on the database object Save.getDB returns, so inserts that receive the same
     * object run one after another.
     */
    public void add(NachrichtPacket message)
    {
        ContentValues values = new ContentValues();
        values.put("content", message.content);
        values.put("nachrichtType", message.type);
        values.put("created",message.created);
        values.put("ident", Base64.encodeToString(message.ident.hash, Base64.URL_SAFE));
        values.put("chatId", message.chatId);
        SQLiteDatabase dbInsNach = Save.getDB(Chat.context);
        synchronized (dbInsNach)
        {
            dbInsNach.insert("nachrichten", null, values);
        }
    }

    /**
     * Inserts each packet as its own row, with its own lock and no shared transaction. A failure
     * partway therefore leaves the earlier rows stored, and an empty list inserts nothing.
     */
    public void add(List<NachrichtPacket> message)
    {
        for (NachrichtPacket nachrichtPcket : message)
        {
            ContentValues values = new ContentValues();
            values.put("content", nachrichtPcket.content);
            values.put("nachrichtType", nachrichtPcket.type);
            values.put("created", nachrichtPcket.created);
            values.put("ident", Base64.encodeToString(nachrichtPcket.ident.hash, Base64.URL_SAFE));
            values.put("chatId", nachrichtPcket.chatId);
            SQLiteDatabase dbInsNach = Save.getDB(Chat.context);
            synchronized (dbInsNach)
            {
                dbInsNach.insert("nachrichten", null, values);
            }
        }
    }

    /**
     * Styles a row by message type: 0 is a centred info bubble in white text with the info line
     * collapsed to zero height, 1 a right-aligned bubble and 2 a left-aligned bubble, both with
     * dark text. Any other value changes nothing, leaving whatever styling the recycled row had.
     */
    private void boxAusrichten(DatenHalter holder, int art)
    {
        if (art == 0)
        {
            holder.llChatItemContent.setBackgroundResource(R.drawable.info_bubble);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.llChatItem.getLayoutParams();
            // Passing 0 removes a rule. Both side alignments are cleared because a recycled row
            // may still carry one from an earlier message, and RelativeLayout would otherwise
            // combine it with the centring.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            holder.llChatItem.setLayoutParams(lp);

            LinearLayout.LayoutParams lpLinear = (LinearLayout.LayoutParams) holder.lbInfo.getLayoutParams();
            lpLinear.height = 0;
            lpLinear.gravity = Gravity.CENTER;
            holder.lbInfo.setLayoutParams(lpLinear);

            lpLinear = (LinearLayout.LayoutParams) holder.llChatItemContent.getLayoutParams();
            lpLinear.gravity = Gravity.CENTER;
            holder.llChatItemContent.setLayoutParams(lpLinear);


            lpLinear = (LinearLayout.LayoutParams) holder.lbNachricht.getLayoutParams();
            lpLinear.gravity = Gravity.CENTER;
            holder.lbNachricht.setLayoutParams(lpLinear);

            holder.lbNachricht.setTextColor(ContextCompat.getColor(Chat.context, R.color.textColorWeis));
            holder.lbNachricht.postInvalidate();
            holder.lbInfo.setTextColor(ContextCompat.getColor(Chat.context, R.color.textColorWeis));
            holder.lbInfo.postInvalidate();
        }
        else if (art == 1)
        {
            holder.llChatItemContent.setBackgroundResource(R.drawable.rechts_bubble);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.llChatItem.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.llChatItem.setLayoutParams(lp);

            LinearLayout.LayoutParams lpLinear = (LinearLayout.LayoutParams) holder.lbInfo.getLayoutParams();
            // Height is restored to wrap content because a row reused from a type 0 message still
            // has its info line set to zero height.
            lpLinear.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            lpLinear.gravity = Gravity.RIGHT;
            holder.lbInfo.setLayoutParams(lpLinear);

            lpLinear = (LinearLayout.LayoutParams) holder.llChatItemContent.getLayoutParams();
            lpLinear.gravity = Gravity.RIGHT;
            holder.llChatItemContent.setLayoutParams(lpLinear);


            lpLinear = (LinearLayout.LayoutParams) holder.lbNachricht.getLayoutParams();
            lpLinear.gravity = Gravity.RIGHT;
            holder.lbNachricht.setLayoutParams(lpLinear);

            holder.lbNachricht.setTextColor(ContextCompat.getColor(Chat.context, R.color.textColorSchwarz));
            holder.lbNachricht.postInvalidate();
            holder.lbInfo.setTextColor(ContextCompat.getColor(Chat.context, R.color.textColorSchwarzPrim));
            holder.lbInfo.postInvalidate();
        }
        else if (art == 2)
        {
            holder.llChatItemContent.setBackgroundResource(R.drawable.links_bubble);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.llChatItem.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.llChatItem.setLayoutParams(lp);

            LinearLayout.LayoutParams lpLinear = (LinearLayout.LayoutParams) holder.lbNachricht.getLayoutParams();
            lpLinear.gravity = Gravity.LEFT;
            holder.lbNachricht.setLayoutParams(lpLinear);

            lpLinear = (LinearLayout.LayoutParams) holder.lbInfo.getLayoutParams();
            lpLinear.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            lpLinear.gravity = Gravity.LEFT;
            holder.lbInfo.setLayoutParams(lpLinear);


            lpLinear = (LinearLayout.LayoutParams) holder.llChatItemContent.getLayoutParams();
            lpLinear.gravity = Gravity.LEFT;
            holder.llChatItemContent.setLayoutParams(lpLinear);


            holder.lbNachricht.setTextColor(ContextCompat.getColor(Chat.context, R.color.textColorSchwarz));
            holder.lbNachricht.postInvalidate();
            holder.lbInfo.setTextColor(ContextCompat.getColor(Chat.context, R.color.textColorSchwarzPrim));
            holder.lbInfo.postInvalidate();
        }
    }

    /**
     * Caches the four views of a custom_chat_view row so getView need not search for them on every
     * bind.
     */
    private static class DatenHalter
    {
        public TextView lbNachricht;
        public TextView lbInfo;
        public LinearLayout llChatItem;
        public LinearLayout llChatItemContent;
    }

    private DatenHalter createDatenHalter(View view)
    {
        DatenHalter tmpDatenHalter = new DatenHalter();

        tmpDatenHalter.llChatItem = (LinearLayout) view.findViewById(R.id.llChatItem);
        tmpDatenHalter.lbInfo = (TextView) view.findViewById(R.id.lbInfo);
        tmpDatenHalter.llChatItemContent = (LinearLayout) view.findViewById(R.id.llChatItemContent);
        tmpDatenHalter.lbNachricht = (TextView) view.findViewById(R.id.lbNachricht);

        return tmpDatenHalter;
    }

}
