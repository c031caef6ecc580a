package ms;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.PaymentServer;

/** QueryTransaction asks the SMS portal (stand-in) whether the transaction went through. */
@RunWith(RobolectricTestRunner.class)
public class SMSAutoSenderTest {
	@Test public void queryTransactionAsksThePortal() throws Exception {
		PaymentServer server = PaymentServer.start();
		try {
			server.pointHosts();
			assertFalse(SMSAutoSender.QueryTransaction());
			server.setPaid("gid568");
			assertTrue(SMSAutoSender.QueryTransaction());
		} finally {
			server.stop();
		}
	}
}
