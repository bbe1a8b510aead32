/*
 * Builds one in-memory chat record from the current row of a chats cursor, reading each column by
 * its name constant from Save.Chats and turning stored integers, blobs and text into fields. The
 * token columns become a ConNodeResponse and the station columns an AutocompleteResponse. The
 * cursor must already sit on a row and must also carry the datum and zeit aliases made by
 * Save.Chats.datumQuery and zeitQuery, since those are not table columns.
 */
package de.evvinix.gemo.database;

import android.database.Cursor;

import de.evvinix.gemo.API.AutocompleteResponse;
import de.evvinix.gemo.API.ConNodeResponse;
import de.evvinix.gemo.API.PrivateToken;
import de.evvinix.gemo.API.PublicToken;

import java.nio.charset.Charset;

public class ChatPacket
{
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public int id;
    public long date;
    public boolean isHelping;
    /**
     * The constructor always overwrites this default with the row's gleis value, so the default
     * never outlives construction.
     */
    public String gleis = "gleis";
    public ConNodeResponse verbindung;
    public boolean abfahrt;
    /**
     * Raw UTF-8 bytes of the name. This field and bentzernameS stay null when the column is NULL.
     */
    public byte[] bentzername;
    public String bentzernameS;
    public byte[] profilbildPfad;
    public String profilbildPfadS;
    public AutocompleteResponse station;
    public int intervall;
    public long nextTick;
    public boolean wurdeInformiertUeberLoschen;
    /**
     * The query formats datum as day.month.year and zeit as hour:minute in local time, and this
     * class only reads them as text.
     */
    public String datum;
    public String zeit;

    public ChatPacket(Cursor tmp_chats_cursor)
    {
        station = new AutocompleteResponse( tmp_chats_cursor.getString( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.stationsName )), tmp_chats_cursor.getInt(tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.stationsId )), tmp_chats_cursor.getFloat( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.stationsProbability )));

        id = tmp_chats_cursor.getInt( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats._ID ) );
        gleis = tmp_chats_cursor.getString(tmp_chats_cursor.getColumnIndexOrThrow(Save.Chats.gleis));


        // A NULL foreign_token means only the own private token is known, so the one-argument
        // ConNodeResponse is built. Otherwise both tokens are passed.
        if( tmp_chats_cursor.getBlob( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.foreign_token )) != null )
        {
            verbindung = new ConNodeResponse(new PrivateToken( tmp_chats_cursor.getBlob( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.private_token ))), new PublicToken( tmp_chats_cursor.getBlob( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.foreign_token ))));
        }
        else
        {
            verbindung = new ConNodeResponse(new PrivateToken( tmp_chats_cursor.getBlob(tmp_chats_cursor.getColumnIndexOrThrow(Save.Chats.private_token))));
        }

        date = tmp_chats_cursor.getLong( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.date ));
        // Flags are stored as integers, and only 1 counts as true, so every other value reads as
        // false.
        isHelping = tmp_chats_cursor.getInt( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.isHelping )) == 1;

        abfahrt = tmp_chats_cursor.getInt(tmp_chats_cursor.getColumnIndexOrThrow(Save.Chats.abfahrt)) == 1;
        if( tmp_chats_cursor.getBlob( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.bentzername )) != null )
        {
            bentzername = tmp_chats_cursor.getBlob(tmp_chats_cursor.getColumnIndexOrThrow(Save.Chats.bentzername));
            bentzernameS = new String(bentzername, UTF8_CHARSET);
        }

        if( tmp_chats_cursor.getBlob( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.profilbildPfad )) != null )
        {
            profilbildPfad = tmp_chats_cursor.getBlob(tmp_chats_cursor.getColumnIndexOrThrow(Save.Chats.profilbildPfad));
            profilbildPfadS = new String(profilbildPfad, UTF8_CHARSET);
        }
        intervall = tmp_chats_cursor.getInt(tmp_chats_cursor.getColumnIndexOrThrow(Save.Chats.intervall));
        nextTick = tmp_chats_cursor.getInt( tmp_chats_cursor.getColumnIndexOrThrow( Save.Chats.nextTick ));
        wurdeInformiertUeberLoschen = tmp_chats_cursor.getInt(tmp_chats_cursor.getColumnIndexOrThrow(Save.Chats.wurdeInformiertUeberLoschen)) == 1;
        // These columns exist only when the query selected the alias expressions. Otherwise
        // getColumnIndexOrThrow throws IllegalArgumentException.
        datum = tmp_chats_cursor.getString(tmp_chats_cursor.getColumnIndexOrThrow(Save.Chats.datum));
        zeit = tmp_chats_cursor.getString(tmp_chats_cursor.getColumnIndexOrThrow(Save.Chats.zeit));
    }
}
