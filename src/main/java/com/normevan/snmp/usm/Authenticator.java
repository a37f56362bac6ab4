/*
 * Provides HMAC-MD5-96 and HMAC-SHA-96 for USM. A password is stretched into a master key and
 * localized to an engine ID. The localized key then signs or checks a whole message, with its
 * 12-octet parameter field zeroed while hashing.
 */
package com.normevan.snmp.usm;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The USM authentication protocols HMAC-MD5-96 and HMAC-SHA-96 (RFC 3414). */
public enum Authenticator
{
	MD5("MD5", "HmacMD5"), SHA("SHA-1", "HmacSHA1");

	private final String digest, hmac;

	Authenticator(String digest, String hmac)
	{
		this.digest = digest;
		this.hmac = hmac;
	}

	/** RFC 3414 A.2.1: the digest of 1,048,576 octets of the repeated password. */
	public byte[] passwordToKey(String password)
	{
		MessageDigest md = digest();
		byte[] pw = password.getBytes();
		byte[] block = new byte[64];
		// 1048576 / 64 gives 16384 blocks; the index wraps over the password, which must not be
		// empty or the modulo divides by zero.
		for (int index = 0; index < 1048576; )
		{
			for (int i = 0; i < 64; i++)
			{
				block[i] = pw[index++ % pw.length];
			}
			md.update(block);
		}
		return md.digest();
	}

	public byte[] localizeKey(byte[] key, byte[] engineID)
	{
		MessageDigest md = digest();
		md.update(key);
		md.update(engineID);
		// Digests the key, then the engine ID, then the key again.
		return md.digest(key);
	}

	/** Writes the digest of the data at mark, where its 12 octets are zero. */
	public void authenticate(byte[] key, byte[] data, int off, int len, int mark)
	{
		// The MAC is computed with the field zeroed and then copied in, so signing and checking
		// hash the same octets.
		System.arraycopy(mac(key, data, off, len, mark), 0, data, mark, 12);
	}

	public boolean isAuthentic(byte[] key, byte[] data, int off, int len, int mark,
		byte[] params)
	{
		// params must be the 12 octets taken from the message to match.
		return MessageDigest.isEqual(mac(key, data, off, len, mark), params);
	}

	/** The first 12 octets of the HMAC of the data with the 12 octets at mark zeroed. */
	private byte[] mac(byte[] key, byte[] data, int off, int len, int mark)
	{
		// Works on a copy so the caller's data keeps its field; mark indexes data, so mark - off
		// is its place in the copy.
		byte[] copy = Arrays.copyOfRange(data, off, off + len);
		Arrays.fill(copy, mark - off, mark - off + 12, (byte) 0);
		try
		{
			Mac mac = Mac.getInstance(hmac);
			mac.init(new SecretKeySpec(key, hmac));
			return Arrays.copyOf(mac.doFinal(copy), 12);
		}
		catch (GeneralSecurityException e)
		{
			// A missing algorithm or a rejected key becomes InternalError rather than a checked
			// exception.
			throw new InternalError(e);
		}
	}

	private MessageDigest digest()
	{
		try
		{
			return MessageDigest.getInstance(digest);
		}
		catch (GeneralSecurityException e)
		{
			throw new InternalError(e);
		}
	}
}
