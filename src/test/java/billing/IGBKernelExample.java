package billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.PaymentServer;

/**
 * README example (not part of the test suite): the game's side of the store. Initialises the
 * kernel against the billing stand-in, opens the IGBKernel activity for an item code, prints the
 * result code. Run: mvn -B test -Dtest=IGBKernelExample -Ditem=1
 */
@RunWith(RobolectricTestRunner.class)
public class IGBKernelExample {
	@Test public void run() throws Exception {
		PaymentServer server = PaymentServer.start();
		server.pointHosts();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Only printed; the example goes on even when init fails.
		System.out.println("initIGBKernel -> " + IGBKernel.initIGBKernel("568", game));
		// The item code comes from -Ditem and defaults to "1".
		Intent store = new Intent(game, IGBKernel.class).putExtra(IGBKernel.IGBModel_ItemID, System.getProperty("item", "1"));
		IGBKernel kernel = Robolectric.buildActivity(IGBKernel.class, store).setup().get();
		// The kernel can finish during setup, for example without init or for item code "0", with
		// its result code already set.
		if (!kernel.isFinishing()) {
			System.out.println("store open, loading " + shadowOf(IGBKernel.webView).getLastLoadedUrl());
			kernel.onBackPressed(); // the player leaves without paying
		}
		System.out.println("IGBKernel result code -> " + shadowOf(kernel).getResultCode());
		server.stop();
	}
}
