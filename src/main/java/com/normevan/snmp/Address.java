/*
 * Pairs an IP address with a UDP port: Transport sends to one and stamps each received datagram's
 * sender as one, and neither field changes once built.
 */
package com.normevan.snmp;

import java.io.Serializable;
import java.net.InetAddress;

/** A UDP endpoint. */
public class Address implements Serializable
{
	private InetAddress inetAddress;
	private int port;

	public Address(InetAddress inetAddress, int port)
	{
		this.inetAddress = inetAddress;
		this.port = port;
	}

	public InetAddress getInetAddress() { return inetAddress; }

	public int getPort() { return port; }
}
