/*
 * Converts SNMP messages between PDU objects and their BER-encoded bytes, which it keeps in data
 * and dataLength. Outgoing traffic goes through encode for community-based messages or encodeV3
 * for the user-based security model. Both build each layer in a scratch stream and then prefix it
 * with a tag and a length, working outward from the variable bindings. Incoming bytes are loaded
 * with setData, and getVersion then peeks at the version so the caller can pick decode or
 * decodeV3. decodeV3 needs the session, user lookup and transport set first, because it finds
 * users and engines, counts drops in the session's statistics and may answer discovery requests
 * itself.
 */
package com.normevan.snmp;

import com.normevan.snmp.usm.Authenticator;
import com.normevan.snmp.usm.Encrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Encapsulates an SNMP message: encodes a PDU into an SNMP message
 * for writing out to the wire, or decodes a PDU from data read from the wire.
 */
public class Message implements Serializable
{
	/**
	 * Marked transient, so the transport is left out when the message is serialized.
	 */
	private transient Transport transport;
	private Session session;
	private UsmUser user;
	/**
	 * Starts as an empty array, so encodeV3 and the discovery check in decodeV3 work even if no
	 * engine ID was ever set.
	 */
	private byte msgAuthoritativeEngineID[] = new byte[0];
	private byte msgFlags = 0;
	private int msgID;
	private int msgMaxSize;
	/**
	 * Holds the wire bytes: the input after setData, or the output after encode or encodeV3. Only
	 * the first dataLength bytes are read.
	 */
	private byte[] data;
	private int dataLength;
	private Address address;

	/**
	 * version and community are filled in as out-parameters. The returned PDU carries a
	 * CommunityTarget built from the sender's address, so a reply can be routed back with the same
	 * credentials.
	 */
	public PDU decode(Integer32 version, OctetString community)
			throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, dataLength);

		decodeAuthentication(bais, community, version);

		// The check runs only after the community has been decoded, so a message with any other
		// version is read in full and then rejected.
		if (version.getValue() != 0 && version.getValue() != 1)
		{
			throw new IOException("Invalid SNMP version");
		}

		PDU message = decodePDU(bais);
		CommunityTarget target = new CommunityTarget(getAddress());
		target.setVersion(version.getValue());
		target.setCommunity(community);
		message.setRespondingTarget(target);
		return message;
	}

	/**
	 * Reads the outer SEQUENCE header, then an INTEGER (tag 2) and an OCTET STRING (tag 4). Both
	 * values are decoded straight into the objects the caller passed in.
	 */
	private static void decodeAuthentication(InputStream istream,
		OctetString comm, Integer32 version) throws IOException
	{
		BER.decodeSequence(istream);
		if (BER.decodeSyntax(istream) != 2)
		{
			throw new IOException(
				"invalid syntax for version in decodeAuthentication");
		}

		version.BERdecode(istream);

		if (BER.decodeSyntax(istream) != 4)
		{
			throw new IOException(
				"invalid syntax for community in decodeAuthentication");
		}
		comm.BERdecode(istream);
	}

	/**
	 * The stream must be positioned at the PDU tag. A Trap PDU gets its own subclass, and every
	 * other tag becomes a plain PDU of that type.
	 */
	private PDU decodePDU(ByteArrayInputStream bais) throws IOException
	{
		PDU message;
		byte type = BER.decodeSyntax(bais);
		int length = BER.decodeLength(bais);

		// SNMPv1 Trap-PDU tag
		if (type == (byte) 0xA4)
		{
			message = new TrapPDU();
		}
		else
		{
			message = new PDU(type);
		}
		message.BERdecodeHeader(bais);
		message.setPeerAddress(getAddress());

		// The returned length is the byte count of the binding list. The loop then counts it down
		// by the bytes each binding actually consumed.
		length = BER.decodeSequence(bais);
		while (length > 0)
		{
			// preAvail is the remaining list length minus the bytes left in the stream. For
			// example, with length 20 and 50 bytes available, it is -30.
			int preAvail = length - bais.available();

			VariableBinding vb = new VariableBinding();
			vb.BERdecode(bais);

			// Continuing the example: a binding that consumes 8 bytes leaves 42 available, so
			// length becomes -30 + 42 = 12 bytes still to read.
			length = preAvail + bais.available();

			message.append(vb);
		}
		return message;
	}

	/**
	 * Decode the SNMP V3 message and dispatch if it is an engine discovery message.
	 * Returns null if the message is dropped or has already been answered.
	 */
	public PDU decodeV3() throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, dataLength);
		BER.decodeSequence(bais);
		if (BER.decodeSyntax(bais) != 2)
		{
			throw new IOException("invalid syntax for version in decodeV3");
		}
		// The version value is skipped here. The caller has already chosen this method, normally
		// through getVersion.
		BER.decodeInteger32(bais);
		BER.decodeSequence(bais);
		if (BER.decodeSyntax(bais) != 2)
		{
			throw new IOException("invalid syntax in decodeV3: msgId");
		}
		setMsgID(BER.decodeInteger32(bais));
		if (BER.decodeSyntax(bais) != 2)
		{
			throw new IOException("invalid syntax in decodeV3: msgMaxSize");
		}
		setMsgMaxSize(BER.decodeInteger32(bais));
		if (BER.decodeSyntax(bais) != 4)
		{
			throw new IOException("invalid syntax in decodeV3: msgFlags");
		}
		byte[] msgFlagsOctets = BER.decodeOctets(bais);
		if (msgFlagsOctets.length == 0)
		{
			throw new IOException("invalid length in decodeV3: msgFlags");
		}
		setMsgFlags(msgFlagsOctets[0]);
		if (BER.decodeSyntax(bais) != 2)
		{
			throw new IOException("invalid syntax in decodeV3: msgSecurityModel");
		}

		int messageSecurityModel = BER.decodeInteger32(bais);
		// Only the user-based security model is accepted. Anything else is counted and dropped
		// without an exception.
		if (messageSecurityModel != UsmUser.securityModel)
		{
			getSession().usmStatsUnsupportedSecLevels++;
			return null; // drop message
		}
		if (BER.decodeSyntax(bais) != 4)
		{
			throw new IOException("invalid syntax in decodeV3: securityData");
		}

		byte[] securityData = BER.decodeOctets(bais);
		// The security parameters arrive as an OCTET STRING that wraps their own SEQUENCE, so they
		// are parsed from a separate stream.
		ByteArrayInputStream secData = new ByteArrayInputStream(securityData);
		BER.decodeSequence(secData);
		if (BER.decodeSyntax(secData) != 4)
		{
			throw new IOException(
				"invalid syntax for version in decodeV3: msgAuthoritativeEngineID");
		}
		setAuthoritativeEngineID(BER.decodeOctets(secData));
		if (BER.decodeSyntax(secData) != 2)
		{
			throw new IOException(
				"invalid syntax in decodeV3: msgAuthoritativeEngineBoots");
		}
		int msgAuthoritativeEngineBoots = BER.decodeInteger32(secData);
		if (BER.decodeSyntax(secData) != 2)
		{
			throw new IOException(
				"invalid syntax in decodeV3: msgAuthoritativeEngineTime");
		}
		int msgAuthoritativeEngineTime = BER.decodeInteger32(secData);
		if (BER.decodeSyntax(secData) != 4)
		{
			throw new IOException("invalid syntax in decodeV3: msgUser");
		}
		byte msgUserName[] = BER.decodeOctets(secData);
		// The user is looked up by name and authoritative engine ID. It may be null, and that case
		// is handled only when the authentication flag is set.
		setUsmUser(getSession().findPrincipal(
			msgUserName,
			this.getAuthoritativeEngineID()));

		if (BER.decodeSyntax(secData) != 4)
		{
			throw new IOException(
				"invalid syntax in decodeV3: msgAuthenticationParameters");
		}
		byte[] msgAuthenticationParameters = BER.decodeOctets(secData);
		// Gives the absolute offset in data of the authentication parameter bytes. dataLength
		// minus bais.available() is where the security data ends, and subtracting
		// secData.available() and the field's own length steps back to its start. Example: 100 -
		// 40 - 10 - 12 = 38.
		int msgAuthenticationParametersMark =
			dataLength
				- bais.available()
				- secData.available()
				- msgAuthenticationParameters.length;
		if (BER.decodeSyntax(secData) != 4)
		{
			throw new IOException(
				"invalid syntax in decodeV3: msgPrivacyParameters");
		}
		byte[] msgPrivacyParameters = BER.decodeOctets(secData);

		// begin verify authentication
		Authenticator authenticator;
		// Bit 0x01 of msgFlags requests authentication. Privacy (bit 0x02) is checked only inside
		// this branch, so the scoped PDU is decrypted only for authenticated messages.
		if ((this.getMsgFlags() & 0x01) != 0)
		{
			if (this.getUsmUser() == null
				|| (authenticator = getUsmUser().getAuthenticationProtocol())
					== null)
			{
				getSession().usmStatsUnknownUserNames++;
				return null; // drop message
			}
			byte[] authenticationKey =
				getUsmUser().getAuthenticationKey(
					this.getAuthoritativeEngineID());
			if (authenticationKey == null)
			{
				getSession().usmStatsUnknownUserNames++;
				return null; // drop message
			}

			// The digest is checked over the whole received message, with the offset and the
			// received parameter bytes passed so the authenticator can compare them.
			if (!authenticator.isAuthentic(
				authenticationKey,
				data,
				0,
				dataLength,
				msgAuthenticationParametersMark,
				msgAuthenticationParameters))
			{
				getSession().usmStatsWrongDigests++;
				return null; // drop message
			}

			// begin verify privacy
			// If encrypted PDU
			if ((this.getMsgFlags() & 0x02) != 0)
			{
				if (BER.decodeSyntax(bais) != 4)
				{
					throw new IOException("invalid syntax in decodeV3: plaintext");
				}
				byte[] encryptedPDU = BER.decodeOctets(bais);
				// The ciphertext length must be a multiple of 8 bytes. For example, 40 passes and
				// 42 is rejected with an exception rather than a counted drop.
				if ((encryptedPDU.length & 7) != 0)
				{
					throw new IOException(
						"invalid length for crypted PDU in decodeV3");
				}
				Encrypter encrypter = getUsmUser().getPrivacyProtocol();
				if (encrypter == null)
				{
					getSession().usmStatsUnknownUserNames++;
					return null; // drop message
				}
				if (msgPrivacyParameters.length != 8)
				{
					getSession().usmStatsDecryptionErrors++;
					return null; // drop message
				}
				byte[] plaintext =
					encrypter.decrypt(
						encryptedPDU,
						0,
						encryptedPDU.length,
						getEncryptionKey(
							getUsmUser(),
							this.getAuthoritativeEngineID()),
						getInitializationVector(
							msgPrivacyParameters,
							getUsmUser(),
							getAuthoritativeEngineID()));
				if (plaintext == null)
				{
					getSession().usmStatsDecryptionErrors++;
					return null; // drop message
				}
				// From here on the plaintext replaces the outer stream, so the scoped PDU is
				// parsed the same way whether it was encrypted or not.
				bais = new ByteArrayInputStream(plaintext);
			}
		}
		// The scoped PDU is a SEQUENCE holding the context engine ID, the context name and then
		// the PDU itself.
		BER.decodeSequence(bais);
		if (BER.decodeSyntax(bais) != 4)
		{
			throw new IOException("invalid syntax in decodeV3: contextEngineID");
		}
		byte[] contextEngineID = BER.decodeOctets(bais);
		if (BER.decodeSyntax(bais) != 4)
		{
			throw new IOException(
				"invalid syntax in decodeV3: contextEngineName");
		}
		byte[] contextName = BER.decodeOctets(bais);
		PDU message = decodePDU(bais);
		message.setContextEngineID(contextEngineID);
		message.setContextName(contextName);
		if (this.getUsmUser() != null)
		{
			message.setRespondingTarget(
				new SecureTarget(
					this.getAddress(),
					this.getAuthoritativeEngineID(),
					getUsmUser()));
		}

		Engine localEngine = getSession().getLocalEngine();
		// The message is taken as addressed to this engine when its authoritative engine ID equals
		// the session's local engine.
		boolean isForMe =
			(new Engine(this.getAuthoritativeEngineID()).equals(localEngine));
	
		// An unauthenticated request with an empty engine ID and no variable bindings is treated
		// as engine discovery. The session answers it, and the caller gets null.
		if (PDU.isRequestType(message.getType())
				&& (this.getMsgFlags() & 0x01) == 0
				&& getAuthoritativeEngineID().length == 0
				&& message.getVariableBindingList().length == 0)
		{
			getSession().sendEngineDiscoveryResponse(
				message,
				this,
				this.getAddress(),
				this.getTransport(),
				msgUserName);
				
			return null; // discovery response sent; drop this one
		}

		// An authenticated request to the local engine that carries boots and time of 0 gets a
		// synchronization reply instead of being processed.
		if (PDU.isRequestType(message.getType())
				&& isForMe
				&& (this.getMsgFlags() & 0x01) != 0
				&& msgAuthoritativeEngineBoots == 0
				&& msgAuthoritativeEngineTime == 0)
		{
			getSession().sendEngineSynchronizationResponse(
				message,
				this,
				this.getAddress(),
				this.getTransport(),
				msgUserName);
			return null; // sync response sent; drop this one			
		}

		// check the message timeliness against the engine's boots and time
		boolean isAuthentic = true;
		if (isForMe)
		{
			if ((this.getMsgFlags() & 0x01) != 0)
			{
				// Authenticated messages to the local engine are dropped when local boots has
				// reached Integer.MAX_VALUE, when boots differ, or when the times are more than
				// 150 apart in either direction.
				if (localEngine.getBoots() == Integer.MAX_VALUE
					|| localEngine.getBoots() != msgAuthoritativeEngineBoots
					|| Math.abs(
						localEngine.getEstimatedTime() - msgAuthoritativeEngineTime)
						> 150)
				{
					getSession().usmStatsNotInTimeWindows++;
					return null; // drop message
				}
			}
		}
		else
		{
			// For a remote authoritative engine, a valid ID is required. Its engine record is
			// created on first sight and then updated with the received boots and time.
			if (!Engine.isValid(this.getAuthoritativeEngineID()))
			{
				getSession().usmStatsUnknownEngineIDs++;
				return null; // drop message
			}
			Engine authorEngine =
				getSession().findAuthoritativeEngine(
					this.getAuthoritativeEngineID());
			if (authorEngine == null)
			{
				authorEngine = new Engine(this.getAuthoritativeEngineID());
				getSession().insertAuthoritativeEngine(
					this.getAuthoritativeEngineID(),
					authorEngine);
			}
			authorEngine.set(
				msgAuthoritativeEngineBoots,
				msgAuthoritativeEngineTime);
			// This branch does not drop the message. It only marks the PDU as not authentic, which
			// leaves the decision to the PDU's consumer.
			if (authorEngine.getBoots() == Integer.MAX_VALUE
				|| msgAuthoritativeEngineBoots < authorEngine.getBoots()
				|| (msgAuthoritativeEngineBoots == authorEngine.getBoots()
					&& authorEngine.getEstimatedTime()
						- msgAuthoritativeEngineTime
						> 150))
			{
				isAuthentic = false;
			}
		}
		message.setAuthentic(isAuthentic);
		message.setEngineID(this.getAuthoritativeEngineID());
		return message;
	}

	/**
	 * Builds the message from the inside out: the binding list is wrapped in a SEQUENCE, the PDU
	 * header and tag are added, and the version, community and outer SEQUENCE go last. The result
	 * replaces data and dataLength.
	 */
	public void encode(PDU pdu, Target target) throws IOException
	{
		ByteArrayOutputStream baosData = new ByteArrayOutputStream();
		ByteArrayOutputStream baosTmp = new ByteArrayOutputStream();

		/* Encode the variable bindings. */
		VariableBinding[] vbs = pdu.getVariableBindingList();
		for (int i = 0; i < vbs.length; i++)
		{
			vbs[i].BERencode(baosData);
		}

		BER.encodeHeader(baosTmp, baosData.size(), 0x30);
		baosTmp.write(baosData.toByteArray());
		baosData.reset();

		pdu.BERencodeHeader(baosData);
		baosData.write(baosTmp.toByteArray());
		baosTmp.reset();
		BER.encodeHeader(baosTmp, baosData.size(), pdu.getType());
		baosTmp.write(baosData.toByteArray());
		baosData.reset();

		// The target type is checked only after the PDU has been encoded. Any target other than a
		// CommunityTarget raises InternalError.
		if (!(target instanceof CommunityTarget))
		{
			throw new InternalError("Unsupported Target");
		}
		CommunityTarget comm = (CommunityTarget) target;
		OctetString community;
		// SetRequest-PDU uses the write community
		if (pdu.getType() == (byte) 0xA3)
		{
			community = comm.getWriteCommunity();
		}
		else
		{
			community = comm.getReadCommunity();
		}

		encodeAuthentication(
			baosData,
			target.getVersion(),
			community,
			baosTmp.size());
		baosData.write(baosTmp.toByteArray());
		data = baosData.toByteArray();
		dataLength = baosData.size();
	}

	/**
	 * Writes the outer SEQUENCE header and then the version and community. Its length counts
	 * inLength bytes that the caller must append straight afterward.
	 */
	private static
		void encodeAuthentication(ByteArrayOutputStream bos,
			int			version,
			OctetString community,
			int inLength) throws IOException
	{
		ByteArrayOutputStream bosMsg =
			new ByteArrayOutputStream(inLength + community.length() + 5);
		BER.encodeInteger32(bosMsg, version, 2);
		community.BERencode(bosMsg);
		byte[] authHead = bosMsg.toByteArray();
		BER.encodeSequence(
			bos,
			authHead.length + inLength,
			0x30);
		bos.write(authHead);
	}

	/**
	 * Encodes a user-based message. The user, session and msgFlags must be set first. The scoped
	 * PDU and the security parameters are built separately, and the authentication digest is
	 * computed last, over the finished bytes.
	 */
	public void encodeV3(PDU pdu) throws IOException
	{
		ByteArrayOutputStream baosTot = new ByteArrayOutputStream();
		ByteArrayOutputStream baosTmp = new ByteArrayOutputStream();
		ByteArrayOutputStream baosScopedPDU = new ByteArrayOutputStream();
		byte[] salt = null;

		BER.encodeInteger32(baosTot, getMsgID(), 2);
		BER.encodeInteger32(baosTot, getMsgMaxSize(), 2);
		byte flags[] = new byte[1];
		flags[0] = getMsgFlags();
		// Bit 0x04 (reportable) is set on every message, then cleared with mask 0xfb for anything
		// that is not a request type.
		flags[0] |= 0x04; //send reports
		if (!PDU.isRequestType(pdu.getType())) flags[0] &= 0xfb;
		// responses clear the reportable flag
		BER.encodeOctets(baosTot, flags, 1, 4);
		BER.encodeInteger32(
			baosTot,
			getUsmUser().getSecurityModel(),
			2);
		ByteArrayOutputStream baosGlobalData = new ByteArrayOutputStream();
		BER.encodeSequence(baosGlobalData, baosTot.size(), 0x30);
		baosGlobalData.write(baosTot.toByteArray());
		baosTot.reset();
		byte[] contextEngineID = pdu.getContextEngineID();
		BER.encodeOctets(
			baosTot,
			contextEngineID,
			contextEngineID.length,
			4);
		byte[] contextName = pdu.getContextName();
		BER.encodeOctets(
			baosTot,
			contextName,
			contextName.length,
			4);
		baosTmp.reset();
		pdu.BERencodeHeader(baosTmp);
		ByteArrayOutputStream baosTemp = new ByteArrayOutputStream();
		/* Encode the variable bindings. */
		VariableBinding[] vbs = pdu.getVariableBindingList();
		for (int i = 0; i < vbs.length; i++)
		{
			vbs[i].BERencode(baosTemp);
		}
		BER.encodeSequence(baosTmp, baosTemp.size(), 0x30);
		baosTmp.write(baosTemp.toByteArray());
		BER.encodeHeader(baosTot, baosTmp.size(), pdu.getType());
		baosTot.write(baosTmp.toByteArray());

		// the scoped PDU
		BER.encodeSequence(baosScopedPDU, baosTot.size(), 0x30);
		baosScopedPDU.write(baosTot.toByteArray());
		baosTot.reset();
		BER.encodeOctets(
			baosTot,
			getAuthoritativeEngineID(),
			getAuthoritativeEngineID().length,
			4);
		Engine authorEngine;
		int boots;
		int time;
		boots = 0;
		time = 0;
		// Boots and time come from the cached record of the authoritative engine and default to 0
		// when none is known. They are read under the engine's lock so the pair stays consistent.
		if ((authorEngine = getSession().findAuthoritativeEngine(getAuthoritativeEngineID()))
			!= null)
		{
			synchronized (authorEngine)
			{
				boots = authorEngine.getBoots();
				time = authorEngine.getEstimatedTime();
			}
		}
		BER.encodeInteger32(baosTot, boots, 2);
		BER.encodeInteger32(baosTot, time, 2);
		byte[] userName = getUsmUser().getUserName().getBytes();
		BER.encodeOctets(baosTot, userName, userName.length, 4);
		// remember the location for the authentication parameter
		byte[] authenticationParameter = new byte[12];
		int authenticationParameterMark;
		// When authentication is on, a 12-byte zero placeholder is written. The mark records where
		// its bytes start inside the security parameters.
		if ((flags[0] & 1) == 0)
		{
			BER.encodeOctets(baosTot, null, 0, 4);
			authenticationParameterMark = baosTot.size();
		}
		else
		{
			BER.encodeOctets(
				baosTot,
				authenticationParameter,
				authenticationParameter.length,
				4);
			authenticationParameterMark =
				baosTot.size() - authenticationParameter.length;
		}
		if ((flags[0] & 2) == 0)
		{
			BER.encodeOctets(baosTot, null, 0, 4);
		}
		else
		{
			// The salt goes out as the privacy parameters. The same salt is used below to build
			// the initialization vector.
			salt = getSalt();
			BER.encodeOctets(baosTot, salt, salt.length, 4);
		}
		int totalTmp = baosTot.size();
		ByteArrayOutputStream baosSecurityParameters = new ByteArrayOutputStream();
		BER.encodeSequence(baosSecurityParameters, totalTmp, 0x30);
		baosSecurityParameters.write(baosTot.toByteArray());

		// Each of these marks moves the placeholder offset out by one enclosing layer: first the
		// security-parameter SEQUENCE header, then the version, the global data and the OCTET
		// STRING header, and finally the outer SEQUENCE header.
		int securityParametersMark =
			authenticationParameterMark + (baosSecurityParameters.size() - totalTmp);
		totalTmp = baosSecurityParameters.size();
		baosTmp.reset();
		BER.encodeInteger32(baosTmp, 3, 2); // message version
		baosTmp.write(baosGlobalData.toByteArray());
		BER.encodeOctets(
			baosTmp,
			baosSecurityParameters.toByteArray(),
			baosSecurityParameters.toByteArray().length,
			4);
		int messageContentMark = securityParametersMark + (baosTmp.size() - totalTmp);
		if ((flags[0] & 2) != 0)
		{
			Encrypter encrypter = getUsmUser().getPrivacyProtocol();
			// pad to a multiple of 8 bytes before encryption
			int padLength = 8 - (baosScopedPDU.size() & 7) & 7;
			while (padLength-- != 0)
			{
				baosScopedPDU.write(0);
			}
			byte[] tmpBytes = baosScopedPDU.toByteArray();
			byte[] encryptedPDU =
				encrypter.encrypt(
					tmpBytes,
					0,
					tmpBytes.length,
					getEncryptionKey(getUsmUser(), getAuthoritativeEngineID()),
					getInitializationVector(
						salt,
						getUsmUser(),
						getAuthoritativeEngineID()));
			baosScopedPDU.reset();
			// The padded plaintext is replaced by an OCTET STRING holding the ciphertext.
			BER.encodeOctets(baosScopedPDU, encryptedPDU, encryptedPDU.length, 4);
		}
		baosTmp.write(baosScopedPDU.toByteArray());
		totalTmp = baosTmp.size();
		baosTot.reset();
		BER.encodeSequence(baosTot, totalTmp, 0x30);
		baosTot.write(baosTmp.toByteArray());

		// This is now the absolute offset in data of the 12 placeholder bytes, which is passed to
		// the authenticator together with the full message.
		authenticationParameterMark =
			messageContentMark + (baosTot.size() - totalTmp);
		data = baosTot.toByteArray();
		dataLength = data.length;
		if ((flags[0] & 1) != 0)
		{
			Authenticator authenticator = getUsmUser().getAuthenticationProtocol();
			byte[] authenticationKey = getUsmUser().getAuthenticationKey(getAuthoritativeEngineID());
			// With no key for this engine, the message keeps the zero placeholder.
			if (authenticationKey != null)
			{
				authenticator.authenticate(authenticationKey, data, 0, dataLength, authenticationParameterMark);
			}
		}
	}

	public Address getAddress()
	{
		return address;
	}

	byte[] getAuthoritativeEngineID()
	{
		return msgAuthoritativeEngineID;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDataLength()
	{
		return dataLength;
	}

	/**
	 * Returns the first 8 bytes of the user's localized privacy key. The key must be at least 8
	 * bytes long.
	 */
	private static byte[] getEncryptionKey(UsmUser user, byte[] authoritativeEngineID)
	{
		byte[] encryptionKey = user.getPrivacyKey(authoritativeEngineID);
		byte encryption[] = new byte[8];
		System.arraycopy(encryptionKey, 0, encryption, 0, encryption.length);
		return encryption;
	}

	/**
	 * XORs the 8 privacy-parameter bytes with the last 8 bytes of the privacy key. For a 16-byte
	 * key, key bytes 8 to 15 are used, so priv must be at least 8 bytes long.
	 */
	private static byte[] getInitializationVector(byte[] priv,
		UsmUser user, byte[] authoritativeEngineID)
	{
		byte[] localKey = user.getPrivacyKey(authoritativeEngineID);
		byte[] iv = new byte[priv.length];
		int ix1 = localKey.length - 8;
		for (int ix2 = 0; ix2 < 8; ix2++, ix1++)
			iv[ix2] = (byte) (priv[ix2] ^ localKey[ix1]);
		return iv;
	}

	byte getMsgFlags() { return msgFlags; }

	int getMsgID()
	{
		return msgID;
	}

	int getMsgMaxSize()
	{
		return msgMaxSize;
	}

	/**
	 * A shared counter for all messages, started from the clock and masked to a non-negative
	 * value.
	 */
	private static long saltSeed = (69069L * System.currentTimeMillis()) & 0x7fffffffffffffffL;


	/**
	 * Returns the current seed as 8 big-endian bytes and then advances it. On overflow into the
	 * sign bit the seed resets to 0, and the next call bumps it to 1, so 0 is never emitted.
	 */
	private static byte[] getSalt()
	{
		if (saltSeed == 0) saltSeed++;
		byte[] salt = new byte[8];
		salt[0] = (byte) ((saltSeed >> 56) & 0xFF);
		salt[1] = (byte) ((saltSeed >> 48) & 0xFF);
		salt[2] = (byte) ((saltSeed >> 40) & 0xFF);
		salt[3] = (byte) ((saltSeed >> 32) & 0xFF);
		salt[4] = (byte) ((saltSeed >> 24) & 0xFF);
		salt[5] = (byte) ((saltSeed >> 16) & 0xFF);
		salt[6] = (byte) ((saltSeed >> 8) & 0xFF);
		salt[7] = (byte) (saltSeed & 0xFF);

		saltSeed++;
		if ((saltSeed & 0x8000000000000000L) != 0) saltSeed = 0;
		return salt;
	}


	private Session getSession()
	{
		return session;
	}

	Transport getTransport()
	{
		return transport;
	}

	UsmUser getUsmUser()
	{
		return user;
	}

	/**
	 * Returns the SNMP version of the message without full decoding.
	 */
	public int getVersion() throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, dataLength);
		BER.decodeSequence(bais);
		if (BER.decodeSyntax(bais) != 2)
		{
			throw new IOException("invalid syntax for version in getVersion");
		}
		return BER.decodeInteger32(bais);
	}

	public void setAddress(Address address)
	{
		this.address = address;
	}

	void setAuthoritativeEngineID(byte[] msgAuthoritativeEngineID)
	{
		this.msgAuthoritativeEngineID = msgAuthoritativeEngineID;
	}

	/**
	 * Copies the first length bytes of the input, so later changes to the caller's buffer do not
	 * affect this message.
	 */
	public void setData(byte[] data, int length)
	{
		this.dataLength = length;
		this.data = new byte[length];
		System.arraycopy(data, 0, this.data, 0, length);
	}

	void setMsgFlags(byte msgFlags)
	{
		this.msgFlags = msgFlags;
	}

	void setMsgID(int msgID)
	{
		this.msgID = msgID;
	}

	void setMsgMaxSize(int msgMaxSize)
	{
		this.msgMaxSize = msgMaxSize;
	}


	void setSession(Session session)
	{
		this.session = session;
	}

	void setTransport(Transport transport)
	{
		this.transport = transport;
	}

	void setUsmUser(UsmUser user)
	{
		this.user = user;
	}
}
