package pip;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import pip.io.UWAPSegment;
import pip.io.UWAPSocketConnection;

/**
 * The server's end of the game link in a test: a socket on 127.0.0.1 to which GameState.connection
 * (a UWAPSocketConnection, as tryConnect makes it) is joined. push sends packets, next reads requests.
 */
public class LocalPeer {

	/** The peer joined last, until closed (GameHost.endGame closes it). */
	static LocalPeer joined;

	private final ServerSocket server;

	private final Socket socket;

	private final DataInputStream in;

	private final DataOutputStream out;

	public LocalPeer() throws Exception {
		// Port 0 lets the system pick a free port; the backlog is 1 and the socket listens on
		// loopback only.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The client end is made before accept, which waits for it; start follows once both ends
		// exist.
		GameState.connection = new UWAPSocketConnection("socket://127.0.0.1:" + server.getLocalPort());
		socket = server.accept();
		// Reads give up after 10 s, so next fails instead of hanging on a request that never
		// comes.
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		GameState.connection.start();
		joined = this;
	}

	/**
	 * Sends packet type with the request serial it answers (0 for a push); fields are written by
	 * their classes: String, Short, Integer, Byte, Boolean, byte[], short[], int[].
	 */
	public void push(int type, int serial, Object... fields) throws IOException {
		UWAPSegment s = new UWAPSegment((short) type);
		s.serial = serial;
		for (Object o : fields) {
			if (o instanceof String)
				s.writeString((String) o);
			else if (o instanceof Short)
				s.writeShort((Short) o);
			else if (o instanceof Integer)
				s.writeInt((Integer) o);
			else if (o instanceof Byte)
				s.writeByte((Byte) o);
			else if (o instanceof Boolean)
				s.writeBoolean((Boolean) o);
			else if (o instanceof byte[])
				s.writeBytes((byte[]) o);
			else if (o instanceof short[])
				s.writeShorts((short[]) o);
			else {
				// Any other type must be int[] or this cast fails; an array is written as its
				// length, then its values: {4, 5} gives 2, 4, 5.
				int[] v = (int[]) o;
				s.writeInt(v.length);
				for (int i = 0; i < v.length; i++)
					s.writeInt(v[i]);
			}
		}
		// The segment is completed before it is written to the socket.
		s.flush();
		s.write(out);
		out.flush();
	}

	/** The client's next request of this type; requests of other types are passed over. */
	public UWAPSegment next(int type) throws IOException {
		// Other requests are read and dropped; the loop ends only on a match or on a read failing.
		while (true) {
			UWAPSegment s = UWAPSegment.read(in);
			if (s.type == type)
				return s;
		}
	}

	/** Drops the link on both ends. */
	public void close() throws IOException {
		// The client's end is closed first, then the accepted socket and the listener.
		if (GameState.connection != null)
			GameState.connection.close();
		GameState.connection = null;
		socket.close();
		server.close();
		joined = null;
	}
}
