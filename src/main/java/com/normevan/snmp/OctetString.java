/*
 * Holds raw octets under any tag, so tags with no class of their own, such as NULL in a binding,
 * are read and written back unchanged.
 */
package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** OCTET STRING, or any value held as its octets under its own syntax. */
public class OctetString implements Variable
{
	private byte[] value;
	private byte syntax;

	public OctetString()
	{
		this(new byte[0], (byte) 4);
	}

	public OctetString(String value)
	{
		// Conversion to and from String uses the platform's default charset.
		this(value.getBytes(), (byte) 4);
	}

	public OctetString(byte[] value, byte syntax)
	{
		this.value = value;
		this.syntax = syntax;
	}

	public byte[] getValue() { return value; }

	public int length() { return value.length; }

	public byte getSyntax() { return syntax; }

	public void BERdecode(InputStream in) throws IOException
	{
		value = BER.decodeOctets(in);
	}

	public void BERencode(OutputStream out) throws IOException
	{
		BER.encodeOctets(out, value, value.length, syntax);
	}

	public String toString()
	{
		return new String(value);
	}
}
