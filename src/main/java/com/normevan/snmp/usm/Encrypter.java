/*
 * Encrypts and decrypts with DES in CBC mode without padding, and turns any cryptographic failure
 * into null in both directions.
 */
package com.normevan.snmp.usm;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The USM privacy protocol DES-CBC (RFC 3414 8). */
public enum Encrypter
{
	DES;

	public byte[] encrypt(byte[] data, int off, int len, byte[] key, byte[] iv)
	{
		return crypt(Cipher.ENCRYPT_MODE, data, off, len, key, iv);
	}

	/** Gives null when the data can't be decrypted. */
	public byte[] decrypt(byte[] data, int off, int len, byte[] key, byte[] iv)
	{
		return crypt(Cipher.DECRYPT_MODE, data, off, len, key, iv);
	}

	private static byte[] crypt(int mode, byte[] data, int off, int len, byte[] key,
		byte[] iv)
	{
		try
		{
			// With no padding, len must be a multiple of 8 and the IV must be 8 octets; otherwise
			// init or doFinal fails and null comes back.
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
			return cipher.doFinal(data, off, len);
		}
		catch (GeneralSecurityException e)
		{
			return null;
		}
	}
}
