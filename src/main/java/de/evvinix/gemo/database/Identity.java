/*
 * Keeps the user's name, profile picture path, willbenutzen flag and RSA key pair in static
 * fields, mirrored from the first row of the identity table. Every getter and setter first calls
 * reloadIdentity, which rereads that row only while changed is set. Each setter then changes one
 * field and calls updateIdentity. That method writes all fields back, updating the existing row or
 * inserting one, and sets changed so the next access rereads. Because each setter loads before it
 * writes, the fields it leaves alone are written back as last read.
 */
package de.evvinix.gemo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class Identity
{

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private static String bentzername;
    private static String profilbildPfad;
    private static boolean willbenutzen;

    private static PrivateKey privateKey;
    private static PublicKey publicKey;

    /**
     * Starts true so the first access loads from the database. It is cleared after each load and
     * set again after each write.
     */
    private static boolean changed = true;

    public static String getBenutzername( Context in )
    {
        reloadIdentity( in );

        return bentzername;
    }

    public static String getProfilbildPfad( Context in )
    {
        reloadIdentity( in );

        return profilbildPfad;
    }

    public static Boolean getWillbenutzen( Context in )
    {
        reloadIdentity( in );

        return willbenutzen;
    }

    /**
     * True only when both keys have been loaded or set.
     */
    public static Boolean getSplash( Context in )
    {
        reloadIdentity( in );

        if( privateKey == null || publicKey == null )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static PrivateKey getPrivateKey( Context in )
    {
        reloadIdentity( in );

        return privateKey;
    }

    public static PublicKey getPublicKey( Context in )
    {
        reloadIdentity( in );

        return publicKey;
    }

    /**
     * Both keys must be non-null, because updateIdentity encodes them before writing anything.
     */
    public static void setWillkommen( PublicKey myPublicKey, PrivateKey myPrivateKey, Context in )
    {
        reloadIdentity( in );

        publicKey = myPublicKey;
        privateKey = myPrivateKey;

        updateIdentity( in );
    }

    public static void setBentzername(String benuzteName, Context in )
    {
        reloadIdentity( in );

        bentzername = benuzteName;
        updateIdentity( in );
    }

    /**
     * Sets willbenutzen to true. No method here sets it back to false.
     */
    public static void setHierBleiben( Context in )
    {
        reloadIdentity( in );

        willbenutzen = true;
        updateIdentity( in );
    }

    private static void updateIdentity( Context in )
    {
        X509EncodedKeySpec pkX509 = new X509EncodedKeySpec( publicKey.getEncoded() );
        PKCS8EncodedKeySpec skPKCS8 = new PKCS8EncodedKeySpec( privateKey.getEncoded() );

        // Only the first row is read and updated, so a single identity row is assumed.
        Cursor cursor = Save.getDB( in.getApplicationContext() ).rawQuery("Select * FROM identity;", null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
        {
            ContentValues werte = new ContentValues();
            werte.put( Save.Identity.willbenutzen, willbenutzen ? 1 : 0 );
            // A null name is left out of the values. An update then keeps the stored column and an
            // insert leaves it NULL. The same holds for profilbildPfad.
            if( bentzername != null )
            {
                try
                {
                    werte.put( Save.Identity.bentzername, bentzername.getBytes( "UTF-8" ));
                }
                catch( UnsupportedEncodingException e )
                {
                    e.printStackTrace();
                }
            }


            if( profilbildPfad != null )
            {
                try
                {
                    werte.put( Save.Identity.profilbildPfad, profilbildPfad.getBytes( "UTF-8" ) );
                }
                catch( UnsupportedEncodingException e )
                {
                    e.printStackTrace();
                }
            }
            // Keys are stored in X.509 and PKCS#8 encodings, the formats reloadIdentity decodes.
            werte.put(Save.Identity.publicKey, pkX509.getEncoded());
            werte.put(Save.Identity.privateKey, skPKCS8.getEncoded());

            // Selects that first row by its _ID, for example "_id = 1".
            String selection = Save.Identity._ID + " = " + cursor.getInt(cursor.getColumnIndexOrThrow(Save.Identity._ID));

            SQLiteDatabase local = Save.getDB( in.getApplicationContext() );

            // Writes synchronize on the shared database object returned by Save.getDB.
            synchronized( local )
            {
                local.update(Save.Identity.tabellenName, werte, selection, null);
            }
        }
        else
        {
            ContentValues werte = new ContentValues();

            werte.put( Save.Identity.willbenutzen, willbenutzen ? 1 : 0 );

            if( bentzername != null )
            {
                try
                {
                    werte.put( Save.Identity.bentzername, bentzername.getBytes( "UTF-8" ));
                }
                catch( UnsupportedEncodingException e )
                {
                    e.printStackTrace();
                }
            }
            if( profilbildPfad != null )
            {
                try
                {
                    werte.put( Save.Identity.profilbildPfad, profilbildPfad.getBytes( "UTF-8" ));
                }
                catch( UnsupportedEncodingException e )
                {
                    e.printStackTrace();
                }
            }
            werte.put( Save.Identity.publicKey, pkX509.getEncoded() );
            werte.put( Save.Identity.privateKey, skPKCS8.getEncoded() );

            SQLiteDatabase local = Save.getDB( in.getApplicationContext() );

            synchronized( local )
            {
                local.insert( Save.Identity.tabellenName, null, werte );
            }
        }
        cursor.close();
        // Marks the cache stale so the next getter rereads what was just written.
        changed = true;
    }

    private static void reloadIdentity( Context in )
    {
        if( changed )
        {
            Cursor cursor = Save.getDB( in ).rawQuery("Select * FROM identity;", null);

            cursor.moveToFirst();
            // With an empty table the fields keep their current values and a message is printed.
            // changed is still cleared, so the table is not reread until the next write.
            if( cursor.getCount() > 0 )
            {
                try
                {
                    if( cursor.getBlob(cursor.getColumnIndexOrThrow( Save.Identity.bentzername )) != null )
                    {
                        bentzername = new String( cursor.getBlob( cursor.getColumnIndexOrThrow( Save.Identity.bentzername )), UTF8_CHARSET);
                    }
                    if( cursor.getBlob( cursor.getColumnIndexOrThrow( Save.Identity.profilbildPfad )) != null )
                    {
                        profilbildPfad = new String( cursor.getBlob( cursor.getColumnIndexOrThrow( Save.Identity.profilbildPfad )), UTF8_CHARSET);
                    }

                    willbenutzen = cursor.getInt( cursor.getColumnIndexOrThrow( Save.Identity.willbenutzen )) == 1;

                    // Keys are rebuilt with an RSA KeyFactory. If decoding fails, the stack trace
                    // is printed. Fields assigned before the failure keep their new values, and
                    // the rest keep their old ones.
                    KeyFactory fac = KeyFactory.getInstance("RSA");
                    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(cursor.getBlob(cursor.getColumnIndexOrThrow( Save.Identity.privateKey )));
                    privateKey = fac.generatePrivate(spec);

                    X509EncodedKeySpec pspec = new X509EncodedKeySpec(cursor.getBlob(cursor.getColumnIndexOrThrow( Save.Identity.publicKey )));
                    publicKey = fac.generatePublic(pspec);

                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
                catch (InvalidKeySpecException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                System.out.println( "Keine Identität vorhanden." );
            }
            cursor.close();

            changed = false;
        }
    }
}
