/*
 * Robolectric tests of EasyCrypt built from a freshly generated AES key and a transformation
 * string: a string and a 5000-byte stream must come back unchanged, and a missing key or
 * transformation must make encrypt throw NullPointerException.
 */
package de.evvinix.gemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import de.evvinix.gemo.database.EasyCrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

/** EasyCrypt with a given key and transformation. */
@RunWith(RobolectricTestRunner.class)
public class EasyCryptTest {

    @Test
    public void textUndStromKommenUnveraendertZurueck() throws Exception {
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        EasyCrypt crypt = new EasyCrypt(key, "AES/ECB/PKCS5Padding");
        String geheim = crypt.encrypt("Treffpunkt Gleis 3, Aufzug");
        // The ciphertext string must differ from the plain text and still decrypt back to it.
        assertNotEquals("Treffpunkt Gleis 3, Aufzug", geheim);
        assertEquals("Treffpunkt Gleis 3, Aufzug", crypt.decrypt(geheim));

        // 5000 is not a multiple of AES's 16-byte block, so the last block needs padding.
        byte[] daten = new byte[5000];
        for (int i = 0; i < daten.length; i++) daten[i] = (byte) (i * 31);
        ByteArrayOutputStream verschluesselt = new ByteArrayOutputStream();
        OutputStream aus = crypt.encryptOutputStream(verschluesselt);
        aus.write(daten);
        // close writes the final padded block; without it the decrypted stream would end short.
        aus.close();
        InputStream ein = crypt.decryptInputStream(new ByteArrayInputStream(verschluesselt.toByteArray()));
        ByteArrayOutputStream klar = new ByteArrayOutputStream();
        byte[] puffer = new byte[512];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = ein.read(puffer)) > 0; ) klar.write(puffer, 0, n);
        assertArrayEquals(daten, klar.toByteArray());
    }

    @Test
    public void ohneSchluesselOderVerfahrenGehtNichts() throws Exception {
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        for (EasyCrypt crypt : new EasyCrypt[]{new EasyCrypt(null, "AES"), new EasyCrypt(key, null), new EasyCrypt(key, "")}) {
            try {
                crypt.encrypt("x");
                fail();
            } catch (NullPointerException erwartet) {
                // weder Schlüssel noch Verfahren dürfen fehlen
            }
        }
    }
}
