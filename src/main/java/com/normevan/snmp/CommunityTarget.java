/*
 * Keeps the read and write communities for a v1 or v2c target.
 */
package com.normevan.snmp;

/** An SNMPv1 or v2c target with its read and write communities. */
public class CommunityTarget extends Target
{
	private OctetString readCommunity, writeCommunity;

	public CommunityTarget(Address address)
	{
		super(address);
	}

	public OctetString getReadCommunity() { return readCommunity; }

	public OctetString getWriteCommunity() { return writeCommunity; }

	/**
	 * Sets both communities, so it must come before setWriteCommunity, or it overwrites the write
	 * community.
	 */
	public void setCommunity(OctetString community)
	{
		readCommunity = writeCommunity = community;
	}

	public void setWriteCommunity(OctetString community) { writeCommunity = community; }
}
