/*
 * Defines a binding value that reports its BER tag and reads and writes itself, so VariableBinding
 * can pick a class from the tag and then hand it the stream.
 */
package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A value of an SNMP variable binding. */
public interface Variable
{
	byte getSyntax();

	/** Reads the length and content: the tag is already read. */
	void BERdecode(InputStream in) throws IOException;

	/** Writes the tag, length and content. */
	void BERencode(OutputStream out) throws IOException;
}
