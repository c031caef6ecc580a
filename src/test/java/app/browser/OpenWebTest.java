/*
 * Drives the OpenWeb activity under Robolectric and checks what its WebView shadow recorded. Each
 * test builds the activity from an Intent carrying the start URL, then calls the page's JavaScript
 * bridge, taps the control layout's children or sends key events. One PaymentServer is started,
 * and pointHosts called, before any activity of the class is built.
 */
package app.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import standin.PaymentServer;

/** The in-app browser used for web payment; its toolbar icons come from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenWebTest {
	static PaymentServer server;
	OpenWeb web;
	ShadowWebView page;

	@BeforeClass public static void startServer() throws Exception {
		server = PaymentServer.start();
		server.pointHosts();
	}
	@AfterClass public static void stopServer() { server.stop(); }

	@Before public void open() {
		Intent i = new Intent().putExtra(OpenWeb.UrlAddress, "http://pay.test/step");
		web = Robolectric.buildActivity(OpenWeb.class, i).setup().get();
		// Taken after setup() so the activity has already created its webView and started loading
		// the URL.
		page = shadowOf(web.webView);
	}

	/** The page history a browser would keep after following one link. */
	void visitNextPage() {
		// Leaves the shadow with two history entries, the second current, so there is a page to go
		// back to and the back and forward calls have something to act on.
		page.pushEntryToHistory("http://pay.test/step");
		page.pushEntryToHistory("http://pay.test/next");
	}

	@Test public void opensTheUrlAndThePagesFinishAppClosesIt() {
		assertEquals("http://pay.test/step", page.getLastLoadedUrl());
		((OpenWeb.toJSObject) page.getJavascriptInterface("clientAPP")).finishAPP();
		// The assertions below hold only after the main looper is idled, so finishAPP's effects
		// reach them through posted main-thread work.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.wasClearHistoryCalled());
		assertTrue(web.isFinishing());
	}

	@Test public void backForwardReloadAndClearDataButtons() {
		visitNextPage();
		// Going by the assertions, children 0 to 3 of mCtrLayout are close, back, forward and
		// reload.
		web.mCtrLayout.getChildAt(1).performClick();
		assertEquals(1, page.getGoBackInvocations());
		web.mCtrLayout.getChildAt(2).performClick();
		assertEquals(1, page.getGoForwardInvocations());
		// A baseline is read because loading during setup may already have counted; only the
		// increase of one from the tap is checked.
		int reloads = page.getReloadInvocations();
		web.mCtrLayout.getChildAt(3).performClick();
		assertEquals(reloads + 1, page.getReloadInvocations());
		web.mCtrLayout.getChildAt(0).performClick();
		assertTrue(web.isFinishing());
	}

	@Test public void onlyTheBackKeyGoesBack() {
		visitNextPage();
		// A non-back key must leave the goBack count at 0; only KEYCODE_BACK below raises it to 1.
		web.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, page.getGoBackInvocations());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, page.getGoBackInvocations());
	}
}
