/*
 * Runs the HTTP connection against a local HttpServer bound to a free loopback port. The /game
 * handler plays the server: it answers each request segment with a type 90 segment that carries
 * the same serial. The shared helpers from UWAPSocketConnectionTest send request 258 and wait for
 * that answer.
 */
package pip.io;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.GameHost;
import pip.GameState;

/** Over HTTP a request goes out in a POST and the frame of the answer reaches GameState.addSegment. */
@RunWith(J2meTestRunner.class)
public class UWAPHttpConnectionTest {

	@Test
	public void answerInTheResponseBodyArrivesWithTheRequestSerial() throws Exception {
		GameHost.withoutGame();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/game", exchange -> {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			in.readInt(); // the connection id
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Reads segments until the body is used up, so each batched request gets its own
			// answer; for request 258 the answer is 30 + 12 = 42.
			while (in.available() > 0) {
				UWAPSegment req = UWAPSegment.read(in);
				UWAPSegment answer = new UWAPSegment((short) 90);
				answer.serial = req.serial;
				answer.writeInt(req.readShort() + req.readShort());
				answer.flush();
				answer.write(new DataOutputStream(body));
			}
			// A length of -1 tells HttpServer that no body follows, which is the case when no
			// segment was read.
			exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
			exchange.getResponseBody().write(body.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			GameState.connection = new UWAPHttpConnection("http://127.0.0.1:" + server.getAddress().getPort() + "/game");
			GameState.connection.start();
			UWAPSocketConnectionTest.assertAnswerArrives(UWAPSocketConnectionTest.sendRequest258());
		} finally {
			// endGame runs even when the test fails, so the connection doesn't outlive the test.
			GameHost.endGame();
			server.stop(0);
		}
	}
}
