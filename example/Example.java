/*
 * Runs an agent and a manager in one process over loopback UDP. The agent's thread loops on
 * receive until it gets a PDU, then answers one GetRequest, echoing its request ID, context and
 * first OID with a fixed string. The manager sends an empty request under a nameless user with no
 * protocols and an empty engine ID. It reads the agent's engine ID from the Report, then sends an
 * authenticated, encrypted GetRequest under the shared user and prints the binding it gets back.
 */
import com.normevan.snmp.*;
import com.normevan.snmp.usm.Authenticator;
import com.normevan.snmp.usm.Encrypter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;

/** An agent and a manager: discovery, then an authPriv GetRequest for sysDescr. */
public class Example
{
	public static void main(String[] args) throws IOException
	{
		final UsmUser alice =
			new UsmUser("alice", Authenticator.MD5, "alicepass1", Encrypter.DES, "alicepass2");
		final Session agent = new Session("example-agent".getBytes(), 1);
		// Both sessions hold the same user, so both localize its keys to the agent's engine ID.
		agent.addUser(alice);
		final Transport agentPort = new Transport(0);
		new Thread()
		{
			public void run()
			{
				try
				{
					// the first request is the discovery, which the agent answers itself
					PDU request;
					while ((request = agent.receive(agentPort)) == null)
					{
					}
					PDU response = new PDU((byte) 0xA2);
					response.setRequestID(request.getRequestID());
					// a manager matches the reply's context to its request's
					response.setContextEngineID(request.getContextEngineID());
					response.setContextName(request.getContextName());
					response.append(new VariableBinding(request.getVariableBindingList()[0].getOid(),
						new OctetString("Example agent")));
					// The responding target is the SecureTarget that receive filled with the
					// request's msgID, so the Response reuses that msgID.
					agent.send(response, request.getRespondingTarget(), agentPort);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}.start();

		Session manager = new Session("example-manager".getBytes(), 1);
		manager.addUser(alice);
		Transport port = new Transport(0);
		Address agentAddress = new Address(InetAddress.getLoopbackAddress(), agentPort.getPort());
		manager.send(new PDU((byte) 0xA0), new SecureTarget(agentAddress, new byte[0],
			new UsmUser("", null, null, null, null)), port);
		byte[] engineID = manager.receive(port).getEngineID();
		// Signum 1 reads the octets as a positive number, so the hex never starts with a minus
		// sign.
		System.out.println("Discovered engine ID: " + new BigInteger(1, engineID).toString(16));

		PDU get = new PDU((byte) 0xA0);
		get.setRequestID(1);
		get.append(new VariableBinding(new OID("1.3.6.1.2.1.1.1.0")));
		manager.send(get, new SecureTarget(agentAddress, engineID, alice), port);
		System.out.println(manager.receive(port).getVariableBindingList()[0]);
		port.close();
	}
}
