/*
 * Tracks one SNMP engine's ID, boots and time, with the time advancing by the wall clock since it
 * was last set. Identity, and so every lookup in Session's engine map, goes by the ID bytes alone.
 */
package com.normevan.snmp;

import java.io.Serializable;
import java.util.Arrays;

/** An SNMP engine: its ID, boots and time. */
public class Engine implements Serializable
{
	private byte[] engineID;
	private int boots, time;
	private long timeSetAt = System.currentTimeMillis();

	public Engine(byte[] engineID)
	{
		this.engineID = engineID;
	}

	public byte[] getEngineID() { return engineID; }

	public int getBoots() { return boots; }

	public int getEstimatedTime()
	{
		// A time of 100 read 2.5 s after it was set gives 102, as the elapsed milliseconds are cut
		// to whole seconds.
		return time + (int) ((System.currentTimeMillis() - timeSetAt) / 1000);
	}

	/** Takes newer boots, or the same boots with a later time (RFC 3414 3.2.7b). */
	public void set(int boots, int time)
	{
		// With boots 1 and time 500, set(1, 400) is ignored and set(2, 0) is taken.
		if (boots > this.boots || boots == this.boots && time > this.time)
		{
			this.boots = boots;
			this.time = time;
			timeSetAt = System.currentTimeMillis();
		}
	}

	public static boolean isValid(byte[] id)
	{
		return id.length >= 5 && id.length <= 32;
	}

	public boolean equals(Object o)
	{
		return o instanceof Engine && Arrays.equals(engineID, ((Engine) o).engineID);
	}

	public int hashCode()
	{
		return Arrays.hashCode(engineID);
	}
}
