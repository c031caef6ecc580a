/*
 * Picks the connection type by checking the URL's scheme prefixes in order, and fails with an
 * IOException for any other scheme.
 */
package javax.microedition.io;

import com.tordetix.android.io.AndroidSocketConnection;
import com.tordetix.android.io.AndroidURLConnection;

import java.io.IOException;

/**
 * Opens a connection by URL: "http://" and "https://" give an AndroidURLConnection,
 * "socket://host:port" an AndroidSocketConnection.
 */
public class Connector {

	private static final String SOCKET = "socket://";

	public static Connection open(String name) throws IOException {
		if (name.startsWith("http://") || name.startsWith("https://")) {
			return new AndroidURLConnection(name);
		}
		if (name.startsWith(SOCKET)) {
			String hostPort = name.substring(SOCKET.length());
			int colon = hostPort.lastIndexOf(':');
			return new AndroidSocketConnection(hostPort.substring(0, colon),
					Integer.parseInt(hostPort.substring(colon + 1)));
		}
		throw new IOException("unsupported connection " + name);
	}
}
