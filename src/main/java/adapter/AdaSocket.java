/*
 * Wraps TCP sockets in two ways: an instance keeps one connection open and hands out its data
 * streams, while connect does a single request and reply and then closes. connect frames both
 * directions as a 4-byte big-endian length followed by the bytes. Failures return null and set the
 * static errorCode, which is shared and not reset on success.
 */
package adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class AdaSocket {
	public static final int ReceiveBufferSize = 32 * 1024;
	public static final int SendBufferSize = 16 * 1024;
	private Socket socket;
	private DataOutputStream dos;
	private DataInputStream dis;
	public static final int Error_Security = 1;
	public static final int Error_IO = 2;
	private static int errorCode;

	public AdaSocket(String ip, int port) throws SecurityException, IOException {
		socket = new Socket(InetAddress.getByName(ip), port);
		socket.setSendBufferSize(SendBufferSize);
		socket.setReceiveBufferSize(ReceiveBufferSize);
		// Disables Nagle's algorithm so small writes go out at once.
		socket.setTcpNoDelay(true);
		dos = new DataOutputStream(socket.getOutputStream());
		dis = new DataInputStream(socket.getInputStream());
	}
	/**
	 * connect to server
	 * @param sendBuf send data
	 * @return receive data, null on failure, with the cause in getErrorCode().
	 */
	public static byte[] connect(String ip, int port, int maxReceiveSize, byte sendBuf[]){
		Socket socket;
		try{
            socket = new Socket(InetAddress.getByName(ip), port);
            socket.setTcpNoDelay(true);
		}catch(SecurityException e){
			errorCode = Error_Security;
			return null;
		}catch(IOException e){
			errorCode = Error_IO;
			return null;
		}
		try{
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			dos.writeInt(sendBuf.length);
			dos.write(sendBuf);
			dos.flush();
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			int length = dis.readInt();
			// Rejects negative or oversized lengths before allocating; the exception is caught
			// below and reported as Error_IO.
			if(length < 0 || length > maxReceiveSize){
				throw new IOException("Invalid receive size " + length);
			}
			byte receiveBuf[] = new byte[length];
			// Blocks until exactly length bytes arrive, or throws at end of stream.
			dis.readFully(receiveBuf);
			socket.close();
			return receiveBuf;
		}catch (Exception e){
			errorCode = Error_IO;
			try {
				socket.close();
			} catch (IOException e1) {
				errorCode = Error_IO;
				return null;
			}
		}
		return null;
	}
	
	public static int getErrorCode(){
		return errorCode;
	}
	
	/**
	 * Exceptions from close are ignored; the fields are cleared only when close succeeds.
	 */
	public void close(){
		try {
			socket.close();
			socket = null;
			dos = null;
			dis = null;
		} catch (Exception e) {

		}
	}
	
	public DataInputStream getInputStream(){
		return dis;
	}
	
	public DataOutputStream getOutputStream(){
		return dos;
	}
}
