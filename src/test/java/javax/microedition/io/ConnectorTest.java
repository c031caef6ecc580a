/*
 * Runs Connector.open against real loopback servers, without Robolectric. An HttpServer on a free
 * port records each request's method and body, and a one-shot ServerSocket thread answers one byte
 * with that byte plus one. The HTTP test checks that GET and POST reach the server as such and
 * that the response code and body come back. The socket test checks that bytes flow both ways and
 * that opening a closed port throws IOException.
 */
package javax.microedition.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Connector.open against servers on the loopback interface. */
public class ConnectorTest {

	@Test
	public void httpGetAndPostReachTheServerAsSuch() throws Exception {
		// StringBuffer because the handler appends from the server's own threads.
		final StringBuffer seen = new StringBuffer();
		// Port 0 lets the system pick a free port, read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				seen.append(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8") + ";");
				// The fixed length of 2 matches the "ok" body written next.
				ex.sendResponseHeaders(200, 2);
				ex.getResponseBody().write("ok".getBytes());
				ex.close();
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pkg";
			HttpConnection get = (HttpConnection) Connector.open(url);
			get.setRequestMethod(HttpConnection.GET);
			assertEquals(HttpConnection.HTTP_OK, get.getResponseCode());
			DataInputStream in = get.openDataInputStream();
			assertEquals("ok", new String(in.readAllBytes()));
			get.close();

			HttpConnection post = (HttpConnection) Connector.open(url);
			post.setRequestMethod(HttpConnection.POST);
			OutputStream out = post.openOutputStream();
			out.write("id=7".getBytes());
			// The body is written before getResponseCode is asked for.
			out.close();
			assertEquals(HttpConnection.HTTP_OK, post.getResponseCode());
			post.close();
			// GET sends no body, hence "GET ;" with nothing between the method and the semicolon.
			assertEquals("GET ;POST id=7;", seen.toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void socketConnectionCarriesBytesAndFailsWithoutListener() throws Exception {
		// Backlog of 1, bound to the loopback address only.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = server.getLocalPort();
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					// Reads one byte and writes it back plus one: 41 is sent, so 42 is expected.
					s.getOutputStream().write(s.getInputStream().read() + 1);
					s.close();
				} catch (IOException e) {
				}
			}
		}.start();
		Connection conn = Connector.open("socket://127.0.0.1:" + port);
		((OutputConnection) conn).openDataOutputStream().write(41);
		assertEquals(42, ((InputConnection) conn).openDataInputStream().read());
		conn.close();
		// With the listener closed nothing accepts on the port, so the second open must throw
		// IOException.
		server.close();
		try {
			Connector.open("socket://127.0.0.1:" + port);
			fail();
		} catch (IOException expected) {
		}
	}
}
