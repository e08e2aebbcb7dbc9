/*
 * Runs AdaSocket against a loopback echo server started afresh for each test, which answers each
 * frame (a 4-byte big-endian length and its bytes) with the same frame. One test drives a
 * session's streams by hand. The other uses one-shot connect, whose null result leaves Error_IO
 * both for a reply over the size limit and for a refused connection.
 */
package adapter;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdaSocketTest {
	private StubGameServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, read back through getPort.
		server = new StubGameServer(0);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	@Test
	public void aSessionCarriesFramesBothWaysAndCloses() throws Exception {
		AdaSocket socket = new AdaSocket("127.0.0.1", server.getPort());
		DataOutputStream out = socket.getOutputStream();
		// The length prefix matches the server's readInt framing.
		out.writeInt(5);
		out.write("login".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		DataInputStream in = socket.getInputStream();
		byte[] reply = new byte[in.readInt()];
		in.readFully(reply);
		assertEquals("login", new String(reply, StandardCharsets.US_ASCII));
		socket.close();
		// After close, both streams read as null.
		assertNull(socket.getOutputStream());
		assertNull(socket.getInputStream());
	}

	@Test
	public void connectReturnsTheReplyOrNullWithErrorIO() throws Exception {
		byte[] request = "ping".getBytes(StandardCharsets.US_ASCII);
		// A limit of 4 admits the 4-byte echo.
		assertArrayEquals(request, AdaSocket.connect("127.0.0.1", server.getPort(), 4, request));
		// connect closes its socket once the reply is read.
		assertTrue(server.awaitEndedSession(5000));
		// The reply is longer than maxReceiveSize.
		assertNull(AdaSocket.connect("127.0.0.1", server.getPort(), 3, request));
		assertEquals(AdaSocket.Error_IO, AdaSocket.getErrorCode());
		int port;
		// Binding and then closing a server socket yields a port with no listener, so the connect
		// below is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		assertNull(AdaSocket.connect("localhost", port, 4, request));
		assertEquals(AdaSocket.Error_IO, AdaSocket.getErrorCode());
	}
}
