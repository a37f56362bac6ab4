/*
 * Swaps the request header for the v1 trap header, so the rest of PDU encoding and decoding works
 * unchanged for tag 0xA4.
 */
package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The SNMPv1 Trap-PDU (0xA4) and its own header. */
public class TrapPDU extends PDU
{
	private OID enterprise = new OID();
	private byte[] agentAddress = new byte[4];
	private int genericTrap, specificTrap, timeStamp;

	public TrapPDU()
	{
		super((byte) 0xA4);
	}

	public OID getEnterprise() { return enterprise; }

	public void setEnterprise(OID enterprise) { this.enterprise = enterprise; }

	public byte[] getAgentAddress() { return agentAddress; }

	public void setAgentAddress(byte[] agentAddress) { this.agentAddress = agentAddress; }

	public int getGenericTrap() { return genericTrap; }

	public void setGenericTrap(int genericTrap) { this.genericTrap = genericTrap; }

	public int getSpecificTrap() { return specificTrap; }

	public void setSpecificTrap(int specificTrap) { this.specificTrap = specificTrap; }

	public int getTimeStamp() { return timeStamp; }

	public void setTimeStamp(int timeStamp) { this.timeStamp = timeStamp; }

	/**
	 * The order is the enterprise OID, the agent address as IpAddress (0x40), the generic and
	 * specific trap as INTEGER, and the time stamp as TimeTicks (0x43); decoding reads the same
	 * order.
	 */
	public void BERencodeHeader(OutputStream out) throws IOException
	{
		enterprise.BERencode(out);
		// Exactly four octets are written whatever the array holds, so it needs at least four.
		BER.encodeOctets(out, agentAddress, 4, 0x40);
		BER.encodeInteger32(out, genericTrap, 2);
		BER.encodeInteger32(out, specificTrap, 2);
		BER.encodeInteger32(out, timeStamp, 0x43);
	}

	public void BERdecodeHeader(InputStream in) throws IOException
	{
		// Tags are checked through expect, since each value's decoder reads only the length and
		// content.
		enterprise.BERdecode(expect(in, 6));
		agentAddress = BER.decodeOctets(expect(in, 0x40));
		genericTrap = BER.decodeInteger32(expect(in, 2));
		specificTrap = BER.decodeInteger32(expect(in, 2));
		// TimeTicks decodes like INTEGER, so a value above 2^31-1 comes back negative.
		timeStamp = BER.decodeInteger32(expect(in, 0x43));
	}
}
