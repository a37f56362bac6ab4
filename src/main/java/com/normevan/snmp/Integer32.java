/*
 * Holds a 32-bit integer under one of four tags, encodes it through BER, and prints INTEGER signed
 * and the three other tags unsigned.
 */
package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** INTEGER, or Counter32 (0x41), Gauge32 (0x42) and TimeTicks (0x43). */
public class Integer32 implements Variable
{
	private int value;
	private byte syntax;

	public Integer32()
	{
		this(0);
	}

	public Integer32(int value)
	{
		this(value, (byte) 2);
	}

	public Integer32(int value, byte syntax)
	{
		this.value = value;
		this.syntax = syntax;
	}

	public int getValue() { return value; }

	public byte getSyntax() { return syntax; }

	public void BERdecode(InputStream in) throws IOException
	{
		value = BER.decodeInteger32(in);
	}

	public void BERencode(OutputStream out) throws IOException
	{
		BER.encodeInteger32(out, value, syntax);
	}

	public String toString()
	{
		// Counter32 -1 prints as 4294967295.
		return syntax == 2 ? Integer.toString(value) : Long.toString(value & 0xFFFFFFFFL);
	}
}
