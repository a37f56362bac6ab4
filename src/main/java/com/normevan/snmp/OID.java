/*
 * Holds an OBJECT IDENTIFIER as int sub-identifiers, parses and prints dotted text, and converts
 * to and from BER's base-128 form, where the first two sub-identifiers share one value: 40 times
 * the first plus the second.
 */
package com.normevan.snmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** OBJECT IDENTIFIER. */
public class OID implements Variable
{
	private int[] value = new int[0];

	public OID()
	{
	}

	public OID(String dotted)
	{
		String[] parts = dotted.split("\\.");
		value = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			// Parsed as a long and cut to int, so values up to 4294967295 fit and print back
			// unsigned; an empty part throws NumberFormatException.
			value[i] = (int) Long.parseLong(parts[i]);
		}
	}

	public byte getSyntax() { return 6; }

	public void BERdecode(InputStream in) throws IOException
	{
		byte[] octets = BER.decodeOctets(in);
		// Each sub-identifier ends on an octet with the top bit clear, and the first one yields
		// two, so length + 1 slots suffice; trailing octets with the top bit set add nothing.
		int[] ids = new int[octets.length + 1];
		int n = 0;
		long id = 0;
		for (int i = 0; i < octets.length; i++)
		{
			id = id << 7 | octets[i] & 0x7F;
			if (octets[i] >= 0)
			{
				if (n == 0)
				{
					// the first octets hold the first two sub-identifiers
					ids[n++] = (int) Math.min(id / 40, 2);
					id -= 40 * ids[0];
				}
				ids[n++] = (int) id;
				id = 0;
			}
		}
		value = Arrays.copyOf(ids, n);
	}

	public void BERencode(OutputStream out) throws IOException
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// With fewer than two sub-identifiers the loop writes no content.
		for (int i = 1; i < value.length; i++)
		{
			long id = i == 1 ? value[0] * 40L + value[1] : value[i] & 0xFFFFFFFFL;
			for (int shift = 28; shift > 0; shift -= 7)
			{
				if (id >> shift != 0)
				{
					// write keeps only the low 8 bits, so each group is 7 bits plus the
					// continuation bit: 200 becomes 81 48.
					content.write((int) (id >> shift) | 0x80);
				}
			}
			content.write((int) id & 0x7F);
		}
		BER.encodeOctets(out, content.toByteArray(), content.size(), 6);
	}

	public String toString()
	{
		StringBuilder dotted = new StringBuilder();
		for (int i = 0; i < value.length; i++)
		{
			dotted.append(i == 0 ? "" : ".").append(value[i] & 0xFFFFFFFFL);
		}
		return dotted.toString();
	}
}
