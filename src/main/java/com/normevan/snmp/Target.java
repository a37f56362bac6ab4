/*
 * Holds a peer address and an SNMP version number; the version starts at 0 and SecureTarget sets
 * it to 3.
 */
package com.normevan.snmp;

/** Where a message goes, and under which SNMP version. */
public class Target
{
	private Address address;
	private int version;

	public Target(Address address)
	{
		this.address = address;
	}

	public Address getAddress() { return address; }

	public int getVersion() { return version; }

	public void setVersion(int version) { this.version = version; }
}
