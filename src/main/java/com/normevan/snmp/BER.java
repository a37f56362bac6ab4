/*
 * Reads and writes BER tag-length-value items on streams. Decoders take the tag, then the length,
 * then the content, in that order. Encoders write the header first, so callers must know the
 * content length beforehand and buffer the content when they don't.
 */
package com.normevan.snmp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Basic Encoding Rules of ASN.1 as SNMP uses them. */
public class BER
{
	public static int decodeSequence(InputStream in) throws IOException
	{
		if (decodeSyntax(in) != 0x30)
		{
			throw new IOException("SEQUENCE expected");
		}
		return decodeLength(in);
	}

	public static byte decodeSyntax(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
		{
			throw new IOException("unexpected end of BER data");
		}
		return (byte) b;
	}

	/**
	 * Short form below 0x80; otherwise the low seven bits count the length octets that follow,
	 * big-endian: 0x82 0x01 0x2C gives 300.
	 */
	public static int decodeLength(InputStream in) throws IOException
	{
		int length = decodeSyntax(in) & 0xFF;
		if (length >= 0x80)
		{
			int n = length & 0x7F;
			length = 0;
			while (n-- > 0)
			{
				length = length << 8 | decodeSyntax(in) & 0xFF;
			}
		}
		return length;
	}

	public static int decodeInteger32(InputStream in) throws IOException
	{
		byte[] octets = decodeOctets(in);
		// The first octet is sign-extended and the rest are unsigned; no content gives 0, and a
		// fifth octet shifts the top one out, so 00 FF FF FF FF gives -1.
		int value = octets.length > 0 ? octets[0] : 0;
		for (int i = 1; i < octets.length; i++)
		{
			value = value << 8 | octets[i] & 0xFF;
		}
		return value;
	}

	public static byte[] decodeOctets(InputStream in) throws IOException
	{
		byte[] octets = new byte[decodeLength(in)];
		new DataInputStream(in).readFully(octets);
		return octets;
	}

	public static void encodeHeader(OutputStream out, int length, int type)
		throws IOException
	{
		out.write(type);
		// A length of 200 takes n = 1 and, being over 0x7F, is written as 0x81 0xC8; a length of 5
		// is the single octet 0x05.
		int n = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
		if (length > 0x7F)
		{
			out.write(0x80 | n);
		}
		while (n-- > 0)
		{
			out.write(length >> 8 * n);
		}
	}

	public static void encodeSequence(OutputStream out, int length, int type)
		throws IOException
	{
		encodeHeader(out, length, type);
	}

	public static void encodeInteger32(OutputStream out, int value, int type)
		throws IOException
	{
		// the application types Counter32, Gauge32 and TimeTicks are unsigned
		long v = type >= 0x41 && type <= 0x43 ? value & 0xFFFFFFFFL : value;
		int n = 1;
		// Grows n until the value fits in n octets as two's complement: 127 takes 7F, 128 takes 00
		// 80, and an unsigned 0xFFFFFFFF takes five octets, 00 FF FF FF FF.
		while (n < 5 && v >> 8 * n - 1 != 0 && v >> 8 * n - 1 != -1)
		{
			n++;
		}
		encodeHeader(out, n, type);
		while (n-- > 0)
		{
			out.write((int) (v >> 8 * n));
		}
	}

	public static void encodeOctets(OutputStream out, byte[] octets, int length, int type)
		throws IOException
	{
		encodeHeader(out, length, type);
		if (length > 0)
		{
			out.write(octets, 0, length);
		}
	}
}
