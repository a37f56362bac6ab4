/*
 * Addresses a v3 peer: the authoritative engine ID whose localized keys protect the message, the
 * user, and the msgID to echo when this target answers a received request.
 */
package com.normevan.snmp;

/** An SNMPv3 target: the authoritative engine and the user. */
public class SecureTarget extends Target
{
	private byte[] authoritativeEngineID;
	private UsmUser user;
	// the msgID of the request that this target answers
	private int msgID;

	public SecureTarget(Address address, byte[] engineID, UsmUser user)
	{
		super(address);
		// Every secure target carries version 3.
		setVersion(3);
		authoritativeEngineID = engineID;
		this.user = user;
	}

	public byte[] getAuthoritativeEngineID() { return authoritativeEngineID; }

	public UsmUser getUsmUser() { return user; }

	public int getMsgID() { return msgID; }

	public void setMsgID(int msgID) { this.msgID = msgID; }
}
