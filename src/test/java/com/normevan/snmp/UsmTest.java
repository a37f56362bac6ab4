/*
 * Exercises the USM pieces against fixed expected values: turning a password into a key and
 * localizing it to an engine ID, keyed authentication with tamper detection, DES round trips, and
 * the engine's boots/time update and ID-length rules.
 */
package com.normevan.snmp;

import static com.normevan.snmp.usm.Authenticator.MD5;
import static com.normevan.snmp.usm.Authenticator.SHA;
import static com.normevan.snmp.usm.Encrypter.DES;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;
import org.junit.Test;

public class UsmTest
{
	private static String hex(byte[] octets)
	{
		// Zero-pads to two hex digits per byte so leading zero bytes survive; signum 1 keeps bytes
		// with the high bit set positive.
		return String.format("%0" + octets.length * 2 + "x", new BigInteger(1, octets));
	}

	@Test
	public void rfc3414Keys()
	{
		byte[] engineID = new byte[12];
		engineID[11] = 2;
		assertEquals("9fd9e9ce2eefe8ee2b4e8fd37572d4c7", hex(MD5.passwordToKey("maplesyrup")));
		assertEquals("9fb9edb50aa3aa372e0b6e1feee83b5a83e4e190", hex(SHA.passwordToKey("maplesyrup")));
		assertEquals("526f5eed9fcce26f8964c2930787d82b",
			hex(new UsmUser("u", MD5, "maplesyrup", null, null).getAuthenticationKey(engineID)));
		UsmUser user = new UsmUser("u", SHA, "maplesyrup", DES, "maplesyrup");
		assertEquals("6695febc9288e36282235fc7151f128497b38f3f", hex(user.getAuthenticationKey(engineID)));
		// The privacy key equals the first 16 bytes of the SHA authentication key.
		assertEquals("6695febc9288e36282235fc7151f1284", hex(user.getPrivacyKey(engineID)));
	}

	@Test
	public void authenticationAndPrivacy()
	{
		byte[] key = new byte[8];
		byte[] data = "0123456789abcdef0123456789abcdef".getBytes();
		MD5.authenticate(key, data, 0, 32, 4);
		// authenticate writes its 12-byte parameters into data at offset 4, so the test reads them
		// back from there.
		byte[] params = Arrays.copyOfRange(data, 4, 16);
		assertTrue(MD5.isAuthentic(key, data, 0, 32, 4, params));
		data[20]++;
		assertFalse(MD5.isAuthentic(key, data, 0, 32, 4, params));
		byte[] iv = new byte[8];
		byte[] crypted = DES.encrypt(data, 0, 32, key, iv);
		assertFalse(Arrays.equals(data, crypted));
		assertArrayEquals(data, DES.decrypt(crypted, 0, 32, key, iv));
		// A 5-byte length gives null instead of plaintext.
		assertNull(DES.decrypt(crypted, 0, 5, key, iv));
	}

	@Test
	public void engineRules() throws InterruptedException
	{
		Engine engine = new Engine(new byte[5]);
		engine.set(2, 100);
		engine.set(1, 500);
		// Neither a lower boots value nor a lower time at the same boots replaces the stored 2 and
		// 100.
		engine.set(2, 50);
		assertEquals(2, engine.getBoots());
		assertEquals(100, engine.getEstimatedTime());
		engine.set(2, 200);
		Thread.sleep(1100);
		// Estimated time follows wall-clock seconds: 200 plus the one whole second slept gives
		// 201.
		assertEquals(201, engine.getEstimatedTime());
		// IDs of 5 to 32 bytes pass, while 4 and 33 bytes fall outside.
		assertTrue(Engine.isValid(new byte[5]) && Engine.isValid(new byte[32]));
		assertFalse(Engine.isValid(new byte[4]) || Engine.isValid(new byte[33]));
	}
}
