/*
 * Holds a USM user's name, protocols and master keys. The keys are derived once from the passwords
 * at construction, and each key request localizes them to an engine ID.
 */
package com.normevan.snmp;

import com.normevan.snmp.usm.Authenticator;
import com.normevan.snmp.usm.Encrypter;

import java.io.Serializable;
import java.util.Arrays;

/** A user of the User-based Security Model (RFC 3414) with its protocols and keys. */
public class UsmUser implements Serializable
{
	public static final int securityModel = 3;
	private String name;
	private Authenticator authenticator;
	private Encrypter encrypter;
	private byte[] authKey, privKey;

	public UsmUser(String name, Authenticator authenticator, String authPassword,
		Encrypter encrypter, String privPassword)
	{
		this.name = name;
		this.authenticator = authenticator;
		this.encrypter = encrypter;
		// Without an authentication protocol neither key is made, since the privacy key comes from
		// the same digest; a user without privacy keeps privKey null.
		if (authenticator != null)
		{
			authKey = authenticator.passwordToKey(authPassword);
			if (encrypter != null)
			{
				privKey = authenticator.passwordToKey(privPassword);
			}
		}
	}

	public int getSecurityModel() { return securityModel; }

	public String getUserName() { return name; }

	public Authenticator getAuthenticationProtocol() { return authenticator; }

	public Encrypter getPrivacyProtocol() { return encrypter; }

	public byte[] getAuthenticationKey(byte[] engineID)
	{
		// Localized on each call from the master key and the given engine ID, so one user serves
		// any engine.
		return authKey == null ? null : authenticator.localizeKey(authKey, engineID);
	}

	public byte[] getPrivacyKey(byte[] engineID)
	{
		// Keeps 16 octets of the localized key, whether MD5 gives 16 or SHA-1 gives 20.
		return privKey == null ? null
			: Arrays.copyOf(authenticator.localizeKey(privKey, engineID), 16);
	}
}
