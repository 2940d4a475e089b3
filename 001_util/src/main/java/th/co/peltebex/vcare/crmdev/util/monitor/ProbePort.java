/*
 * Tests whether a TCP connection to a host and port can be opened within a timeout, and reports
 * the result as readable text instead of throwing. The host name is resolved first, then a plain
 * Socket connects and is closed right after success. Each kind of failure maps to its own
 * "Connection fail." message.
 */
package th.co.peltebex.vcare.crmdev.util.monitor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ProbePort {
	
	/**
	 * timeout is in milliseconds as Socket.connect takes it, and 0 means wait without limit.
	 */
	public String probe(String hostName, int port, int timeout) {
		String statusText = null;
		InetAddress inetAddress = null;
		
		try {
			// Name resolution happens before any socket exists, so an unresolvable name goes to
			// the UnknownHostException branch.
			inetAddress = InetAddress.getByName(hostName);
			SocketAddress socketAddress = new InetSocketAddress(inetAddress, port);
			
			Socket socket = new Socket();
			socket.connect(socketAddress, timeout);
			
			statusText = new StringBuilder("Connection success.")
					.append(" Host Name: ").append(inetAddress.getHostName())
					.append(", Port: ").append(port).toString();
			
			socket.close();
			socket = null;
		}
		catch (UnknownHostException hostEx) {
			statusText = new StringBuilder("Connection fail.")
					.append(" Unknown host: ").append(hostName).toString();
		}
		catch (SocketTimeoutException timeoutEx) {
			// This catch must come before IOException because SocketTimeoutException is a subclass
			// of it. The output looks like "Connection fail. Socket Timeout: 3000".
			statusText = new StringBuilder("Connection fail.")
					.append(" Socket Timeout: ").append(timeout).toString();
		}
		catch (IOException ioEx) {
			// Covers other I/O failures during connect, such as a refused connection.
			statusText = new StringBuilder("Connection fail.")
					.append(" Host Name: ").append(inetAddress.getHostName())
					.append(", Port: ").append(port).toString();
		}
		catch (Throwable t) {
			// Catches anything else; for example a port outside 0 to 65535 makes InetSocketAddress
			// throw IllegalArgumentException, and its message is appended.
			statusText = new StringBuilder("Connection fail.")
					.append(" ").append(t.getMessage()).toString();
		}
		
		return statusText;
	}
}
