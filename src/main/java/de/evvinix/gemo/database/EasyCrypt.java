/*
 * Holds a Key and a transformation name and uses them to encrypt and decrypt strings, passed as
 * Base64 text, and streams. Each call checks both through valid() and builds a fresh Cipher from
 * them. As a result, setKey and setVerfahren take effect on the next call, and no cipher state is
 * shared between calls.
 */
package de.evvinix.gemo.database;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class EasyCrypt
{
	private Key key = null;
	private String verfahren = null;

	public EasyCrypt(Key key, String verfahren) throws Exception
	{
		this.key = key;
		this.verfahren = verfahren;
	}

	public OutputStream encryptOutputStream(OutputStream aus) throws Exception
	{
		valid();
		Cipher ci = Cipher.getInstance(verfahren);
		ci.init(Cipher.ENCRYPT_MODE, key);
		// The returned stream writes its final block only when it is closed.
		return new CipherOutputStream(aus, ci);
	}

	public InputStream decryptInputStream(InputStream is) throws Exception
	{
		valid();
		Cipher ci = Cipher.getInstance(verfahren);
		ci.init(Cipher.DECRYPT_MODE, key);
		return new CipherInputStream(is, ci);
	}
	
	/**
	 * Encrypts the UTF-8 bytes of text in one doFinal and returns them as Base64 with default
	 * flags, which can add line breaks. decrypt undoes these steps in reverse order.
	 */
	public String encrypt(String text) throws Exception
	{
		valid();
		Cipher ci = Cipher.getInstance(verfahren);
		ci.init(Cipher.ENCRYPT_MODE, key);
		byte[] crypt = ci.doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(crypt, Base64.DEFAULT);
	}
	
	public String decrypt(String kette) throws Exception
	{
		valid();
		byte[] crypt = Base64.decode(kette, Base64.DEFAULT);
		Cipher ci = Cipher.getInstance(verfahren);
		ci.init(Cipher.DECRYPT_MODE, key);
		byte[] klar = ci.doFinal(crypt);
		return new String(klar, "UTF-8");
	}
	
	/**
	 * Throws NullPointerException when the transformation is null or empty or the key is null. The
	 * constructor does not check, so bad values only show up at first use.
	 */
	private boolean valid() throws Exception
	{
		if (verfahren == null)
		{
			throw new NullPointerException("Kein Verfahren angegeben!");
		}
		if (key == null)
		{
			throw new NullPointerException("Keinen Key angegeben!");
		}
		if (verfahren.isEmpty())
		{
			throw new NullPointerException("Kein Verfahren angegeben!");
		}
		return true;
	}
	
	public Key getKey()
	{
		return key;
	}
	
	public void setKey(Key key)
	{
		this.key = key;
	}
	
	public String getVerfahren()
	{
		return verfahren;
	}
	
	public void setVerfahren(String verfahren)
	{
		this.verfahren = verfahren;
	}
}
