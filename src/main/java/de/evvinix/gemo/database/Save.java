/*
 * Defines the SQLite schema of the app database, with three tables for chats, messages and the
 * user's identity, and hands out one shared writable connection. The nested classes hold the table
 * and column names that the packet and Identity classes use to read rows. They also hold strftime
 * expressions that turn stored epoch seconds into date and time columns.
 */
package de.evvinix.gemo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class Save extends SQLiteOpenHelper
{
    /**
     * SQLiteOpenHelper stores this number in the database file. Opening a file that carries a
     * lower number runs onUpgrade.
     */
    public static final int DATABASE_VERSION = 6;
    public static final String DATABASE_NAME = "GeMo.db";

    /**
     * None of the NOT NULL columns has a default, so every insert must supply each of them,
     * including sicher, sicherGesendet and found, which ChatPacket never reads.
     */
    public static final String CREATE_CHATS_TABELLE = "CREATE TABLE IF NOT EXISTS "+ Chats.tabellenName+" ( "
            + Chats._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + Chats.stationsName + " TEXT NOT NULL, "
            + Chats.stationsId + " INTEGER NOT NULL, "
            + Chats.stationsProbability + " DECIMAL NOT NULL, "
            + Chats.date + " TIMESTAMP NOT NULL, "
            + Chats.isHelping + " INTEGER NOT NULL, "
            + Chats.gleis + " TEXT NOT NULL, "
            + Chats.abfahrt + " INTEGER NOT NULL, "
            + Chats.private_token + " BLOB NULL, "
            + Chats.foreign_token + " BLOB NULL, "
            + Chats.bentzername + " BLOB NULL, "
            + Chats.profilbildPfad + " BLOB NULL, "
            + Chats.intervall + " INTEGER NOT NULL, "
            + Chats.nextTick + " TIMESTAMP NOT NULL, "
            + Chats.wurdeInformiertUeberLoschen + " INTEGER NOT NULL, "
            + Chats.sicher + " INTEGER NOT NULL, "
            + Chats.sicherGesendet + " INTEGER NOT NULL, "
            + Chats.found + " INTEGER NOT NULL"
            +")";

    /**
     * No foreign key constraint ties chatId to the chats table.
     */
    public static final String CREATE_NACHRICHTEN_TABELLE = "CREATE TABLE IF NOT EXISTS "+ Nachrichten.tabellenName+" ( "
            + Nachrichten._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + Nachrichten.chatId + " INTEGER NOT NULL, "
            + Nachrichten.type + " INTEGER NOT NULL, "
            + Nachrichten.content + " BLOB NOT NULL, "
            + Nachrichten.created + " TIMESTAMP NOT NULL, "
            + Nachrichten.ident + " TEXT NULL"
            +")";

    public static final String CREATE_IDENTITY_TABELLE = "CREATE TABLE IF NOT EXISTS "+ Identity.tabellenName +" ( "
            + Identity._ID +  " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + Identity.bentzername + " BLOB NULL, "
            + Identity.profilbildPfad + " BLOB NULL, "
            + Identity.privateKey + " BLOB, "
            + Identity.publicKey + " BLOB, "
            + Identity.willbenutzen + " INTEGER NULL"
            +")";


    private static final String SQL_DELETE_CHATS =
            "DROP TABLE IF EXISTS "+Save.Chats.tabellenName;

    private static final String SQL_DELETE_NACHRICHTEN =
            "DROP TABLE IF EXISTS "+Save.Nachrichten.tabellenName;

    private static final String SQL_DELETE_IDENTITY =
            "DROP TABLE IF EXISTS "+Save.Identity.tabellenName;

    /**
     * Opened once by getDB and then reused by every caller.
     */
    private static SQLiteDatabase db;

    public Save( Context appContext )
    {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_CHATS_TABELLE);
        db.execSQL(CREATE_NACHRICHTEN_TABELLE);
        db.execSQL(CREATE_IDENTITY_TABELLE);
    }
    /**
     * Ignores both version numbers. Any upgrade drops all three tables and recreates them empty
     * through onCreate, so stored chats, messages and keys are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL(SQL_DELETE_CHATS);
        db.execSQL(SQL_DELETE_NACHRICHTEN);
        db.execSQL(SQL_DELETE_IDENTITY);

        onCreate(db);
    }

    /**
     * Opens the database on the first call with the given context and returns the same object
     * afterwards, so contexts passed later are not used.
     */
    public static SQLiteDatabase getDB(Context in)
    {
        if (db == null) // Datenbank beim ersten Zugriff öffnen
        {
            System.out.println("Save: Database war geschlossen");
            db = new Save(in).getWritableDatabase();
        }
        return db;
    }

    public static abstract class Chats implements BaseColumns
    {
        public static final String tabellenName = "chats";

        public static final String stationsName = "stationsName";
        public static final String stationsId = "stationsId";
        public static final String stationsProbability = "stationsProbability";

        public static final String isHelping = "ishelping";
        public static final String gleis = "gleis";

        public static final String private_token = "private_token";
        public static final String foreign_token = "foreign_token";

        /**
         * Column names can differ from field names, for example date maps to "dateStemp" and
         * intervall to "intervallStatus", so queries must use these constants.
         */
        public static final String date = "dateStemp";
        public static final String abfahrt = "abfahrt";
        public static final String bentzername = "bentzername";
        public static final String profilbildPfad = "profilbildPfad";
        public static final String intervall = "intervallStatus";
        public static final String nextTick = "nextTick";
        public static final String wurdeInformiertUeberLoschen = "wurdeInformiertUeberLoschen";
        public static final String sicher = "sicher";
        public static final String sicherGesendet = "sicherGesendet";

        public static final String found = "found";

        public static final String datum = "datum";
        public static final String zeit = "zeit";
        /**
         * Formats date, stored as Unix seconds, as day.month.year in local time under the alias
         * datum. For example, 86400 gives 02.01.1970 in a UTC time zone, and zeitQuery gives 00:00
         * for the same value.
         */
        public static final String datumQuery = "strftime('%d.%m.%Y', "+ Chats.date +", 'unixepoch', 'localtime')"+" AS "+ Chats.datum;
        public static final String zeitQuery = "strftime('%H:%M', "+ Chats.date +", 'unixepoch', 'localtime')"+" AS "+ Chats.zeit;
    }

    public static abstract class Nachrichten implements BaseColumns
    {
        public static final String tabellenName = "nachrichten";

        public static final String chatId = "chatId";
        public static final String type = "nachrichtType";
        public static final String content = "content";
        public static final String created = "created";
        /**
         * These are alias names only, not table columns. They appear in a cursor only when a query
         * selects datumQuery and zeitQuery.
         */
        public static final String datum = "datum";
        public static final String zeit = "zeit";
        public static final String ident = "ident";
        public static final String datumQuery = "strftime('%d.%m.%Y', "+ Nachrichten.created +", 'unixepoch', 'localtime')"+" AS "+ Nachrichten.datum;
        public static final String zeitQuery = "strftime('%H:%M', "+ Nachrichten.created +", 'unixepoch', 'localtime')"+" AS "+ Nachrichten.zeit;
    }

    /**
     * Inside Save this nested class shadows the top-level Identity class of the same package, so
     * other classes reach it as Save.Identity.
     */
    public static abstract class Identity implements BaseColumns
    {
        public static final String tabellenName = "identity";

        public static final String bentzername = "bentzername";
        public static final String profilbildPfad = "profilbildPfad";
        public static final String privateKey = "privateKey";
        public static final String publicKey = "publicKey";
        public static final String willbenutzen = "willbenutzen";
    }
}
