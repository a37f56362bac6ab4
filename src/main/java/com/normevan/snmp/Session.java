/*
 * Acts as one local SNMP engine, turning PDUs into messages for a target and back from a
 * transport. It keeps users by name, known engines by ID with their boots and time, and the USM
 * error counters. send takes the v3 path for a SecureTarget and the community path otherwise.
 * receive stores a received request's msgID in its responding target, so the Response sent through
 * that target reuses it. Discovery and time-window failures are answered with a Report from the
 * local engine.
 */
package com.normevan.snmp;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The local SNMP engine with its users, the engines it knows and the USM counters. */
public class Session implements Serializable
{
	/**
	 * Each Report counter is raised before its value is sent, so the first Report of each kind
	 * carries 1.
	 */
	public int usmStatsUnsupportedSecLevels, usmStatsNotInTimeWindows, usmStatsUnknownUserNames,
		usmStatsUnknownEngineIDs, usmStatsWrongDigests, usmStatsDecryptionErrors;
	private Engine localEngine;
	/**
	 * Keyed by a fresh Engine per ID, so lookups compare ID bytes; the value is the Engine whose
	 * boots and time are kept.
	 */
	private Map<Engine, Engine> engines = new HashMap<Engine, Engine>();
	private Map<String, UsmUser> users = new HashMap<String, UsmUser>();
	/**
	 * Counts requests sent, so the first request gets msgID 1.
	 */
	private int msgID;

	public Session(byte[] localEngineID, int boots)
	{
		localEngine = new Engine(localEngineID);
		// A new Engine starts at boots 0, so any boots above 0 is taken here, with time 0.
		localEngine.set(boots, 0);
		// The local engine is entered under its own ID, so a lookup of that ID sees its boots and
		// time.
		insertAuthoritativeEngine(localEngineID, localEngine);
	}

	public void addUser(UsmUser user)
	{
		users.put(user.getUserName(), user);
	}

	public void send(PDU pdu, Target target, Transport transport) throws IOException
	{
		Message message = new Message();
		if (target instanceof SecureTarget)
		{
			SecureTarget secure = (SecureTarget) target;
			UsmUser user = secure.getUsmUser();
			message.setSession(this);
			message.setUsmUser(user);
			message.setAuthoritativeEngineID(secure.getAuthoritativeEngineID());
			// Responses and Reports echo the msgID that receive or sendReport put in the target.
			message.setMsgID(PDU.isRequestType(pdu.getType()) ? ++msgID : secure.getMsgID());
			// 65507 is the largest UDP payload over IPv4: 65535 less 20 for the IP header and 8
			// for UDP.
			message.setMsgMaxSize(65507);
			// a Report is never encrypted
			message.setMsgFlags((byte) ((user.getAuthenticationProtocol() == null ? 0 : 1)
				| (user.getPrivacyProtocol() == null || pdu.getType() == (byte) 0xA8 ? 0 : 2)));
			message.encodeV3(pdu);
		}
		else
		{
			message.encode(pdu, target);
		}
		transport.send(target.getAddress(), message.getData(), message.getDataLength());
	}

	/** Takes one message; null when it was dropped or already answered. */
	public PDU receive(Transport transport) throws IOException
	{
		Message message = transport.receive();
		message.setSession(this);
		// Version 3 goes to the USM decoder; any other version takes the community path.
		PDU pdu = message.getVersion() == 3 ? message.decodeV3()
			: message.decode(new Integer32(), new OctetString());
		if (pdu != null && pdu.getRespondingTarget() instanceof SecureTarget)
		{
			((SecureTarget) pdu.getRespondingTarget()).setMsgID(message.getMsgID());
		}
		return pdu;
	}

	UsmUser findPrincipal(byte[] name, byte[] engineID)
	{
		// Users are found by name alone.
		return users.get(new String(name));
	}

	Engine getLocalEngine() { return localEngine; }

	Engine findAuthoritativeEngine(byte[] engineID)
	{
		return engines.get(new Engine(engineID));
	}

	void insertAuthoritativeEngine(byte[] engineID, Engine engine)
	{
		engines.put(new Engine(engineID), engine);
	}

	void sendEngineDiscoveryResponse(PDU request, Message message, Address address,
		Transport transport, byte[] userName) throws IOException
	{
		// The Report goes under a user with the request's name and no protocols, so it is sent
		// without authentication or privacy.
		sendReport(request, message, "1.3.6.1.6.3.15.1.1.4.0", ++usmStatsUnknownEngineIDs,
			new UsmUser(new String(userName), null, null, null, null), address, transport);
	}

	void sendEngineSynchronizationResponse(PDU request, Message message, Address address,
		Transport transport, byte[] userName) throws IOException
	{
		// Unlike discovery, this Report goes under the request's own user, so it is authenticated.
		sendReport(request, message, "1.3.6.1.6.3.15.1.1.2.0", ++usmStatsNotInTimeWindows,
			message.getUsmUser(), address, transport);
	}

	/** Answers a request with a Report of one counter, from the local engine. */
	private void sendReport(PDU request, Message message, String oid, int counter,
		UsmUser user, Address address, Transport transport) throws IOException
	{
		PDU report = new PDU((byte) 0xA8);
		report.setRequestID(request.getRequestID());
		report.append(new VariableBinding(new OID(oid), new Integer32(counter, (byte) 0x41)));
		// The local engine is the authoritative one, and the Report reuses the request's msgID so
		// the peer can pair the two.
		SecureTarget target = new SecureTarget(address, localEngine.getEngineID(), user);
		target.setMsgID(message.getMsgID());
		send(report, target, transport);
	}
}
