package adapter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game's server (not rebuilt here): a loopback TCP server that answers each
 * framed request (4-byte big-endian length, then the bytes) with the same frame, an echo.
 */
public class StubGameServer implements Closeable {
	private final ServerSocket server;
	private final Semaphore endedSessions = new Semaphore(0);

	/** Listens on 127.0.0.1 at the port given, or at any free one for 0. */
	public StubGameServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		start(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					start(() -> serve(socket));
				}
			} catch (IOException closed) {
			}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Waits up to the given time for a client to end one more session by closing its socket. */
	public boolean awaitEndedSession(long millis) throws InterruptedException {
		return endedSessions.tryAcquire(millis, TimeUnit.MILLISECONDS);
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				out.writeInt(request.length);
				out.write(request);
				out.flush();
			}
		} catch (IOException endOfSession) {
		}
		endedSessions.release();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
