/*
 * Builds one in-memory message record from the current row of a nachrichten cursor. It decodes the
 * content bytes as UTF-8 text and the ident column into a MessageIdentifier. The cursor must also
 * carry the datum and zeit aliases from Save.Nachrichten.datumQuery and zeitQuery.
 */
package de.evvinix.gemo.database;

import android.database.Cursor;
import android.util.Base64;

import de.evvinix.gemo.API.MessageIdentifier;
import de.evvinix.gemo.database.Save.Nachrichten;

import java.nio.charset.Charset;

public class NachrichtPacket
{
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public int id;
    public int chatId;
    public long created;
    public byte[] content;
    public MessageIdentifier ident;
    public int type;
    public String inhalt;
    public String datum;
    public String zeit;

    public NachrichtPacket(Cursor nachrichtenCursor)
    {
        id = nachrichtenCursor.getInt(nachrichtenCursor.getColumnIndexOrThrow(Nachrichten._ID));
        chatId = nachrichtenCursor.getInt(nachrichtenCursor.getColumnIndexOrThrow(Nachrichten.chatId));
        content = nachrichtenCursor.getBlob(nachrichtenCursor.getColumnIndexOrThrow(Nachrichten.content));
        // ident may be NULL. It is stored as URL-safe Base64 text and decoded to bytes only when
        // present, and otherwise stays null.
        if( nachrichtenCursor.getString( nachrichtenCursor.getColumnIndexOrThrow( Nachrichten.ident )) != null )
        {
            ident = new MessageIdentifier( Base64.decode( nachrichtenCursor.getString( nachrichtenCursor.getColumnIndexOrThrow( Nachrichten.ident )), Base64.URL_SAFE ) );
        }
        created = nachrichtenCursor.getLong(nachrichtenCursor.getColumnIndexOrThrow(Nachrichten.created));
        type = nachrichtenCursor.getInt(nachrichtenCursor.getColumnIndexOrThrow(Nachrichten.type));
        // content is NOT NULL in the schema, so inhalt holds the same bytes read as UTF-8.
        inhalt = new String( content, UTF8_CHARSET );
        datum = nachrichtenCursor.getString(nachrichtenCursor.getColumnIndexOrThrow(Nachrichten.datum));
        zeit = nachrichtenCursor.getString(nachrichtenCursor.getColumnIndexOrThrow(Nachrichten.zeit));
    }
}
