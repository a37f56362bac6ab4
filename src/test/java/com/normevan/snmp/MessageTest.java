/*
 * Round-trips PDUs through Message's community encoding and decoding without a socket. The tests
 * check the type, request ID, bindings, peer address, version and community. They also check the
 * BER form of single values.
 */
package com.normevan.snmp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import org.junit.Test;

public class MessageTest
{
	private Address address = new Address(InetAddress.getLoopbackAddress(), 161);

	/**
	 * Read community public and write community as given. The address is set on the message after
	 * encoding, and the decoded PDU takes its peer address from there, as the assertSame shows.
	 */
	private PDU decode(PDU pdu, int version, String write) throws IOException
	{
		CommunityTarget target = new CommunityTarget(address);
		target.setVersion(version);
		target.setCommunity(new OctetString("public"));
		target.setWriteCommunity(new OctetString(write));
		Message message = new Message();
		message.encode(pdu, target);
		message.setAddress(address);
		assertEquals(version, message.getVersion());
		return message.decode(new Integer32(), new OctetString());
	}

	private String community(PDU pdu)
	{
		return ((CommunityTarget) pdu.getRespondingTarget()).getReadCommunity().toString();
	}

	@Test
	public void getRequestRoundTrip() throws IOException
	{
		PDU pdu = new PDU((byte) 0xA0);
		pdu.setRequestID(42);
		pdu.append(new VariableBinding(new OID("1.3.6.1.2.1.1.1.0")));
		pdu.append(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0")));
		PDU decoded = decode(pdu, 1, "private");
		assertEquals((byte) 0xA0, decoded.getType());
		assertEquals(42, decoded.getRequestID());
		// Request bindings carry NULL, which prints as nothing after the equals sign.
		assertEquals("[1.3.6.1.2.1.1.1.0 = , 1.3.6.1.2.1.1.5.0 = ]",
			Arrays.toString(decoded.getVariableBindingList()));
		assertSame(address, decoded.getPeerAddress());
		assertEquals(1, decoded.getRespondingTarget().getVersion());
		// A GetRequest comes back with the read community.
		assertEquals("public", community(decoded));
	}

	@Test
	public void setRequestCarriesWriteCommunity() throws IOException
	{
		// A SetRequest is sent with the write community, which the decoded target reports as its
		// read community.
		assertEquals("private", community(decode(new PDU((byte) 0xA3), 1, "private")));
	}

	@Test
	public void trapRoundTrip() throws IOException
	{
		TrapPDU trap = new TrapPDU();
		trap.setEnterprise(new OID("1.3.6.1.4.1.9"));
		trap.setAgentAddress(new byte[] { 10, 0, 0, 1 });
		trap.setGenericTrap(6);
		trap.setSpecificTrap(3);
		trap.setTimeStamp(12345);
		// Version 0 takes the v1 trap format, and the decoder returns a TrapPDU for tag 0xA4.
		TrapPDU decoded = (TrapPDU) decode(trap, 0, "public");
		assertEquals("1.3.6.1.4.1.9", decoded.getEnterprise().toString());
		assertArrayEquals(new byte[] { 10, 0, 0, 1 }, decoded.getAgentAddress());
		assertEquals(6, decoded.getGenericTrap());
		assertEquals(3, decoded.getSpecificTrap());
		assertEquals(12345, decoded.getTimeStamp());
	}

	@Test(expected = IOException.class)
	public void version3IsRefused() throws IOException
	{
		// The community decoder rejects a version 3 message with IOException.
		decode(new PDU((byte) 0xA0), 3, "public");
	}

	@Test
	public void valuesKeepTypeAndValue() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Variable counter = new Integer32(-1, (byte) 0x41);
		counter.BERencode(out);
		// Counter32 -1 is unsigned 4294967295, which needs a leading zero octet, hence length 5.
		assertArrayEquals(new byte[] { 0x41, 5, 0, -1, -1, -1, -1 }, out.toByteArray());
		// 200 octets force a long-form length, 0x81 0xC8. The sub-identifier 200 takes two octets
		// and 4294967295 takes the most, five.
		Variable[] values = { new OctetString(new String(new char[200]).replace('\0', 'x')),
			counter, new OID("1.3.6.1.4.1.200.4294967295"), new Integer32(-1) };
		for (Variable value : values)
		{
			out.reset();
			new VariableBinding(new OID("1.3.6"), value).BERencode(out);
			VariableBinding vb = new VariableBinding();
			vb.BERdecode(new ByteArrayInputStream(out.toByteArray()));
			// Comparing both tag and printed text catches a value decoded under the wrong class or
			// sign.
			assertEquals(value.getSyntax(), vb.getValue().getSyntax());
			assertEquals(value.toString(), vb.getValue().toString());
		}
		assertEquals("4294967295", counter.toString());
	}
}
