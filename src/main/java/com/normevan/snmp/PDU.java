/*
 * Carries one PDU's type, request header and bindings. It also holds what a received message adds:
 * the sender's address, a target to answer through, the v3 context, whether it authenticated, and
 * the engine ID. The header codec writes or reads three INTEGERs in order, and TrapPDU replaces
 * both methods. Session uses isRequestType to choose between a fresh msgID and the one a received
 * request left in its target.
 */
package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** An SNMP PDU: its type, header and variable bindings. */
public class PDU
{
	private byte type;
	// for GetBulk: non-repeaters and max-repetitions
	private int requestID, errorStatus, errorIndex;
	private List<VariableBinding> bindings = new ArrayList<VariableBinding>();
	private Address peerAddress;
	private Target respondingTarget;
	/**
	 * Empty unless set, and the Example's reply copies these from the request it answers.
	 */
	private byte[] contextEngineID = new byte[0];
	private byte[] contextName = new byte[0];
	/**
	 * True unless set otherwise, so a PDU built locally counts as authentic.
	 */
	private boolean authentic = true;
	private byte[] engineID;

	public PDU(byte type)
	{
		this.type = type;
	}

	public byte getType() { return type; }

	public static boolean isRequestType(byte type)
	{
		// GetRequest, GetNextRequest, SetRequest, GetBulkRequest and InformRequest; Response
		// (0xA2) and Report (0xA8) are not, so Session echoes their msgID.
		return type == (byte) 0xA0 || type == (byte) 0xA1 || type == (byte) 0xA3
			|| type == (byte) 0xA5 || type == (byte) 0xA6;
	}

	public int getRequestID() { return requestID; }

	public void setRequestID(int requestID) { this.requestID = requestID; }

	public int getErrorStatus() { return errorStatus; }

	public void setErrorStatus(int errorStatus) { this.errorStatus = errorStatus; }

	public int getErrorIndex() { return errorIndex; }

	public void setErrorIndex(int errorIndex) { this.errorIndex = errorIndex; }

	public void BERencodeHeader(OutputStream out) throws IOException
	{
		BER.encodeInteger32(out, requestID, 2);
		BER.encodeInteger32(out, errorStatus, 2);
		BER.encodeInteger32(out, errorIndex, 2);
	}

	public void BERdecodeHeader(InputStream in) throws IOException
	{
		// Each tag is checked before its value is read; a wrong tag throws IOException and leaves
		// any fields already read in place.
		requestID = BER.decodeInteger32(expect(in, 2));
		errorStatus = BER.decodeInteger32(expect(in, 2));
		errorIndex = BER.decodeInteger32(expect(in, 2));
	}

	/** Reads a tag and gives back the stream when it is the one expected. */
	static InputStream expect(InputStream in, int syntax) throws IOException
	{
		if (BER.decodeSyntax(in) != (byte) syntax)
		{
			throw new IOException("invalid syntax in PDU header");
		}
		// Returns the same stream so the check can wrap the decode call that follows.
		return in;
	}

	public void append(VariableBinding vb)
	{
		bindings.add(vb);
	}

	public VariableBinding[] getVariableBindingList()
	{
		// A fresh array on each call, holding the same binding objects.
		return bindings.toArray(new VariableBinding[bindings.size()]);
	}

	public Address getPeerAddress() { return peerAddress; }

	public void setPeerAddress(Address peerAddress) { this.peerAddress = peerAddress; }

	public Target getRespondingTarget() { return respondingTarget; }

	public void setRespondingTarget(Target target) { respondingTarget = target; }

	public byte[] getContextEngineID() { return contextEngineID; }

	public void setContextEngineID(byte[] id) { contextEngineID = id; }

	public byte[] getContextName() { return contextName; }

	public void setContextName(byte[] name) { contextName = name; }

	public boolean isAuthentic() { return authentic; }

	public void setAuthentic(boolean authentic) { this.authentic = authentic; }

	public byte[] getEngineID() { return engineID; }

	public void setEngineID(byte[] engineID) { this.engineID = engineID; }
}
