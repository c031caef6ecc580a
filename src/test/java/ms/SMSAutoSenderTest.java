/*
 * Checks that QueryTransaction asks a local payment server over HTTP, once hosts are pointed at
 * it, and reports false before the transaction is marked paid and true after. It also checks that
 * perform sends the SMS text through SmsManager, read back from Robolectric's shadow.
 */
package ms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.PaymentServer;

/** perform sends the SMS; QueryTransaction asks the SMS portal (stand-in) whether the transaction went through. */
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
			// Stopped in finally so a failed assertion does not leave the server's port open for
			// later tests.
			server.stop();
		}
	}

	@Test public void performAnswersWhetherTheSmsWentOut() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// perform must return true and hand exactly P30001 to SmsManager.
		assertTrue(new SMSAutoSender().perform(a, "0936000001", "P30001", null));
		assertEquals("P30001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
