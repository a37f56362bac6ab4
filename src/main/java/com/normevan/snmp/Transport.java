/*
 * Wraps one DatagramSocket. send writes a message's octets to an address. receive blocks for one
 * datagram and returns a Message with its data, its sender's address and this transport set.
 */
package com.normevan.snmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/** A UDP socket that sends and receives SNMP messages. */
public class Transport
{
	private DatagramSocket socket;

	/** Port 0 takes any free port. */
	public Transport(int port) throws IOException
	{
		socket = new DatagramSocket(port);
	}

	public int getPort() { return socket.getLocalPort(); }

	public void send(Address address, byte[] data, int length) throws IOException
	{
		socket.send(new DatagramPacket(data, length, address.getInetAddress(), address.getPort()));
	}

	/** Waits for one datagram. */
	public Message receive() throws IOException
	{
		// A new 65535-octet buffer on each call, large enough for any UDP datagram, so a message
		// never shares storage with an earlier one.
		DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
		socket.receive(packet);
		Message message = new Message();
		message.setData(packet.getData(), packet.getLength());
		message.setAddress(new Address(packet.getAddress(), packet.getPort()));
		message.setTransport(this);
		return message;
	}

	public void close()
	{
		socket.close();
	}
}
