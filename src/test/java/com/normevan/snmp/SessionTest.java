/*
 * Runs two sessions over real loopback sockets, with transports that record the last datagram sent
 * so tests can read v3 header fields off the wire. Each test sends from the manager and lets the
 * agent receive. It then checks what receive returned, which counters rose and what came back. The
 * cases are a v2c exchange, discovery then an encrypted Get, requests dropped for a wrong key or
 * an unknown user, and a Report that gives the manager the agent's boots.
 */
package com.normevan.snmp;

import static org.junit.Assert.*;

import com.normevan.snmp.usm.Authenticator;
import com.normevan.snmp.usm.Encrypter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SessionTest
{
	/** A transport that keeps the last datagram it sent. */
	static class Recorder extends Transport
	{
		byte[] sent;

		Recorder() throws IOException
		{
			super(0);
		}

		public void send(Address address, byte[] data, int length) throws IOException
		{
			// Cut to the sent length so header() parses only this datagram.
			sent = Arrays.copyOf(data, length);
			super.send(address, data, length);
		}
	}

	private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
	private byte[] agentID = "agent-engine".getBytes();
	/**
	 * JUnit builds a new instance for each test, so msgIDs and USM counters start from zero every
	 * time.
	 */
	private Session agent = new Session(agentID, 1);
	private Session manager = new Session("manager-engine".getBytes(), 1);
	private UsmUser alice =
		new UsmUser("alice", Authenticator.MD5, "alicepass1", Encrypter.DES, "alicepass2");
	private Recorder agentPort, managerPort;
	private Address agentAddress;

	@Before
	public void open() throws IOException
	{
		agentPort = new Recorder();
		managerPort = new Recorder();
		agentAddress = new Address(InetAddress.getLoopbackAddress(), agentPort.getPort());
		agent.addUser(alice);
		manager.addUser(alice);
	}

	@After
	public void close()
	{
		agentPort.close();
		managerPort.close();
	}

	private PDU get(boolean withBinding)
	{
		PDU pdu = new PDU((byte) 0xA0);
		pdu.setRequestID(7);
		// Without bindings the request serves as a discovery probe.
		if (withBinding)
		{
			pdu.append(new VariableBinding(new OID(SYS_DESCR)));
		}
		return pdu;
	}

	/** The agent answers the request; gives what the manager receives. */
	private PDU answer(PDU request) throws IOException
	{
		PDU response = new PDU((byte) 0xA2);
		response.setRequestID(request.getRequestID());
		response.append(new VariableBinding(new OID(SYS_DESCR), new OctetString("agent")));
		// The responding target comes from the agent's receive, so a v3 reply echoes the request's
		// msgID and user.
		agent.send(response, request.getRespondingTarget(), agentPort);
		PDU received = manager.receive(managerPort);
		assertEquals((byte) 0xA2, received.getType());
		assertEquals(7, received.getRequestID());
		assertEquals(SYS_DESCR + " = agent", received.getVariableBindingList()[0].toString());
		return received;
	}

	/** The version, msgID, msgMaxSize and msgFlags of a v3 message. */
	private static int[] header(byte[] data) throws IOException
	{
		InputStream in = new ByteArrayInputStream(data);
		int[] header = new int[4];
		// Pass 0 reads the message SEQUENCE and version, pass 1 the header SEQUENCE and msgID,
		// then msgMaxSize and msgFlags follow. The one-octet flags decode as a number, 3 for
		// authPriv.
		for (int i = 0; i < 4; i++)
		{
			if (i < 2)
			{
				BER.decodeSequence(in);
			}
			BER.decodeSyntax(in);
			header[i] = BER.decodeInteger32(in);
		}
		return header;
	}

	private void assertReport(String oid, PDU report) throws IOException
	{
		assertEquals((byte) 0xA8, report.getType());
		assertEquals(7, report.getRequestID());
		// The counter was raised once in this test, so the Report carries 1.
		assertEquals(oid + " = 1", report.getVariableBindingList()[0].toString());
		assertEquals(0x41, report.getVariableBindingList()[0].getValue().getSyntax());
		// A Report reuses the msgID of the request it answers.
		assertEquals(header(managerPort.sent)[1], header(agentPort.sent)[1]);
	}

	@Test(timeout = 5000)
	public void v2cRequestAndReply() throws IOException
	{
		CommunityTarget target = new CommunityTarget(agentAddress);
		// Version 1 is v2c in the message's version field.
		target.setVersion(1);
		target.setCommunity(new OctetString("public"));
		manager.send(get(true), target, managerPort);
		PDU request = agent.receive(agentPort);
		assertEquals(1, request.getVariableBindingList().length);
		answer(request);
	}

	@Test(timeout = 5000)
	public void discoveryThenAuthPriv() throws IOException
	{
		manager.send(get(false), new SecureTarget(agentAddress, new byte[0],
			new UsmUser("", null, null, null, null)), managerPort);
		// The agent answers discovery inside receive and returns nothing to its caller.
		assertNull(agent.receive(agentPort));
		assertEquals(1, agent.usmStatsUnknownEngineIDs);
		PDU report = manager.receive(managerPort);
		assertReport("1.3.6.1.6.3.15.1.1.4.0", report);
		// The Report's engine ID is the agent's, which the manager then addresses.
		assertArrayEquals(agentID, report.getEngineID());

		SecureTarget target = new SecureTarget(agentAddress, report.getEngineID(), alice);
		// the first request goes unanswered, so that the msgIDs of the two sides differ
		manager.send(get(true), target, managerPort);
		// Received so the datagram is not left queued for the agent's next receive.
		agent.receive(agentPort);
		manager.send(get(true), target, managerPort);
		// the encoded OID is not on the wire
		assertFalse(new String(managerPort.sent, "ISO-8859-1").contains("+\6\1\2\1\1\1\0"));
		PDU request = agent.receive(agentPort);
		assertTrue(request.isAuthentic());
		// After decryption the binding still holds the NULL that was sent.
		assertEquals(SYS_DESCR + " = ", request.getVariableBindingList()[0].toString());
		assertTrue(answer(request).isAuthentic());
		// The Response echoes the msgID of the request.
		assertEquals(header(managerPort.sent)[1], header(agentPort.sent)[1]);
	}

	@Test(timeout = 5000)
	public void wrongPasswordAndUnknownUserAreDropped() throws IOException
	{
		manager.send(get(true), new SecureTarget(agentAddress, agentID,
			new UsmUser("alice", Authenticator.MD5, "wrongpass1", null, null)), managerPort);
		// A wrong password gives a different key, so the digest does not match and the request is
		// dropped.
		assertNull(agent.receive(agentPort));
		assertEquals(1, agent.usmStatsWrongDigests);
		manager.send(get(true), new SecureTarget(agentAddress, agentID,
			new UsmUser("bob", Authenticator.SHA, "bobpass12", null, null)), managerPort);
		// The agent has no user of that name, so the request is dropped and counted.
		assertNull(agent.receive(agentPort));
		assertEquals(1, agent.usmStatsUnknownUserNames);
	}

	@Test(timeout = 5000)
	public void timeSynchronization() throws IOException
	{
		SecureTarget target = new SecureTarget(agentAddress, agentID, alice);
		manager.send(get(true), target, managerPort);
		// The manager has no entry for the agent's engine yet, so the agent answers with a
		// time-window Report.
		assertNull(agent.receive(agentPort));
		assertReport("1.3.6.1.6.3.15.1.1.2.0", manager.receive(managerPort));
		// Flags 1: the Report is authenticated under the request's user but not encrypted.
		assertEquals(1, header(agentPort.sent)[3]);
		// The Report gave the manager the agent's boots, which is 1 because the agent session was
		// created with boots 1.
		assertEquals(1, manager.findAuthoritativeEngine(agentID).getBoots());
		manager.send(get(true), target, managerPort);
		// With boots and time known, the same request now gets through.
		assertNotNull(agent.receive(agentPort));
	}
}
