/*
 * Adapts a java.net.Socket to the MIDP input and output connection interfaces: the constructor
 * connects, the stream methods hand out the socket's own streams, and close ends the socket.
 */
package com.tordetix.android.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * A "socket://host:port" connection: a TCP socket, connected when made, whose two streams are the
 * connection's input and output.
 */
public class AndroidSocketConnection implements InputConnection, OutputConnection {

	private Socket socket;

	public AndroidSocketConnection(String host, int port) throws IOException {
		// Connects at once, so an unknown host or a refused connection surfaces as an IOException
		// from here, and so from Connector.open.
		socket = new Socket(host, port);
	}

	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException {
		socket.close();
	}
}
