/*
 * Checks DownLoadPackage in its two modes, each run directly on the test thread. In HTTP mode, a
 * local HttpServer on a free loopback port answers 200 only for /ok and 404 otherwise, with the
 * same body; only the 200 ends in the OK state with the body kept. In SMS mode the
 * "number\nmessage" string is split and sent, and the test polls Robolectric's SmsManager shadow
 * because sending happens on another thread.
 */
package pip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.tordetix.android.J2meTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSmsManager;

/** DownLoadPackage's HTTP download and its SMS mode, which hands "number\nmessage" to ms.SMSAutoSender. */
@RunWith(J2meTestRunner.class)
public class DownLoadPackageTest {

	@After
	public void end() throws Exception {
		GameHost.endGame();
	}

	@Test
	public void httpModeKeepsTheBodyOfA200AndFailsOnOtherCodes() throws Exception {
		GameHost.withoutGame();
		// Port 0 lets the system pick a free port, read back below for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "ui_data".getBytes("UTF-8");
			// Both answers carry the body, so the error state comes from the status code alone.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			DownLoadPackage ok = new DownLoadPackage(base + "/ok", DownLoadPackage.THREAD_HTTP, null, false);
			// run is called directly, so the download finishes before the asserts.
			ok.run();
			assertEquals(DownLoadPackage.DOWNLOAD_STATE_OK, ok.state);
			assertEquals("ui_data", new String(ok.lastDownloadData, "UTF-8"));
			DownLoadPackage missing = new DownLoadPackage(base + "/missing", DownLoadPackage.THREAD_HTTP, null, false);
			missing.run();
			assertEquals(DownLoadPackage.DOWNLOAD_STATE_ERROR, missing.state);
		} finally {
			// Zero means the server stops without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void smsModeSendsTheMessageToTheNumber() throws Exception {
		new GameHost();
		// The text before the newline becomes the destination and the rest the message.
		DownLoadPackage request = new DownLoadPackage("10086\n查询余额", DownLoadPackage.THREAD_SMS, null, false);
		request.run();
		assertEquals(DownLoadPackage.DOWNLOAD_STATE_OK, request.state);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Polls for at most 200 × 20 ms, or 4 seconds.
		for (int i = 0; i < 200 && sms.getLastSentTextMessageParams() == null; i++)
			Thread.sleep(20); // SMSAutoSender sends on its own thread
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("查询余额", sent.getText());
	}
}
