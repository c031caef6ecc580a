/*
 * Checks two Utilities helpers. executeHttpRequest is sent through the host and port that
 * Utilities.host gives for the portal name after pointHosts, and must return the body "1".
 * getUTF8Bytes must equal Java's own UTF-8 encoding of a mixed CJK and ASCII string.
 */
package app.browser;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.PaymentServer;

/** Utilities' requests (against the SMS portal stand-in) and its text bytes. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	@Test public void aRequestGivenAProxyReadsTheWholeBody() throws Exception {
		PaymentServer server = PaymentServer.start();
		try {
			server.pointHosts();
			// host returns "name:port"; the split parts serve both in the request URL and as the
			// separate host and port arguments.
			String[] host = Utilities.host("sms-portal.example").split(":");
			assertEquals("1", Utilities.executeHttpRequest("http://" + host[0] + ":" + host[1] + "/portal/istyle/wg/sendwp.asp?gid=568",
					0, host[0], host[1], 1));
		} finally {
			// Stopped in finally so the server's port is released even when the assertion fails.
			server.stop();
		}
	}

	@Test public void utf8BytesArePlainUtf8() throws Exception {
		assertArrayEquals("道具001".getBytes("UTF-8"), Utilities.getUTF8Bytes("道具001"));
	}
}
