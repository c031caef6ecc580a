package pip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.tordetix.android.J2meTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSmsManager;

/** The SMS mode of DownLoadPackage hands "number\nmessage" to ms.SMSAutoSender, which sends it. */
@RunWith(J2meTestRunner.class)
public class DownLoadPackageTest {

	@After
	public void end() throws Exception {
		GameHost.endGame();
	}

	@Test
	public void smsModeSendsTheMessageToTheNumber() throws Exception {
		new GameHost();
		DownLoadPackage request = new DownLoadPackage("10086\n查询余额", DownLoadPackage.THREAD_SMS, null, false);
		request.run();
		assertEquals(DownLoadPackage.DOWNLOAD_STATE_OK, request.state);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		for (int i = 0; i < 200 && sms.getLastSentTextMessageParams() == null; i++)
			Thread.sleep(20); // SMSAutoSender sends on its own thread
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("查询余额", sent.getText());
	}
}
