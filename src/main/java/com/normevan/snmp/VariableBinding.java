/*
 * Pairs an OID with a value and writes them as a BER SEQUENCE.
 */
package com.normevan.snmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An OID with its value. */
public class VariableBinding
{
	private OID oid;
	private Variable value;

	public VariableBinding()
	{
		this(new OID());
	}

	public VariableBinding(OID oid)
	{
		// A NULL value (tag 5) with no octets, as a request binding carries; it prints as nothing.
		this(oid, new OctetString(new byte[0], (byte) 5));
	}

	public VariableBinding(OID oid, Variable value)
	{
		this.oid = oid;
		this.value = value;
	}

	public OID getOid() { return oid; }

	public Variable getValue() { return value; }

	public void BERdecode(InputStream in) throws IOException
	{
		// The SEQUENCE length is read but not used, so the two inner items decide how much is
		// consumed.
		BER.decodeSequence(in);
		if (BER.decodeSyntax(in) != 6)
		{
			throw new IOException("invalid syntax for the OID of a variable binding");
		}
		oid = new OID();
		oid.BERdecode(in);
		byte syntax = BER.decodeSyntax(in);
		// INTEGER and the three unsigned application tags become Integer32, OBJECT IDENTIFIER
		// becomes an OID, and any other tag becomes an OctetString that keeps the tag.
		if (syntax == 2 || syntax >= 0x41 && syntax <= 0x43)
		{
			value = new Integer32(0, syntax);
		}
		else if (syntax == 6)
		{
			value = new OID();
		}
		else
		{
			value = new OctetString(null, syntax);
		}
		value.BERdecode(in);
	}

	public void BERencode(OutputStream out) throws IOException
	{
		// Buffered because the SEQUENCE header needs the content length first.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		oid.BERencode(content);
		value.BERencode(content);
		BER.encodeSequence(out, content.size(), 0x30);
		content.writeTo(out);
	}

	public String toString()
	{
		return oid + " = " + value;
	}
}
