/*
 * Exercises the IGBKernel store activity against a PaymentServer shared by the class. Each test
 * resets the kernel's static state. Most tests then go through openStore: initIGBKernel loads the
 * item list, the activity starts with an item code and player account, and the test fetches the
 * page the WebView loaded and feeds the JSON inside it to the clientAPP bridge, as the page's
 * script would. pay then taps a row of the pay-method grid and confirms the dialog. The outcome is
 * read from the sent SMS, toasts, started activities or the activity result.
 */
package billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.LinearLayout;

import app.browser.OpenWeb;
import com.paypal.android.MEP.PayPalActivity;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import standin.PaymentServer;

/** The in-game store against the billing stand-in (standin.PaymentServer). */
@RunWith(RobolectricTestRunner.class)
public class IGBKernelTest {
	static PaymentServer server;

	@BeforeClass public static void startServer() throws Exception {
		server = PaymentServer.start();
		server.pointHosts();
	}
	@AfterClass public static void stopServer() { server.stop(); }

	/**
	 * IGBKernel keeps webView, handler and syncDara as statics, and clearKernelMemory drops its
	 * kernel state. Without this, a successful init in one test would carry into the next;
	 * withoutInitTheStoreAnswersNotInit depends on the reset.
	 */
	@Before public void fresh() {
		IGBKernel.webView = null;
		IGBKernel.handler = null;
		IGBKernel.syncDara = null;
		IGBKernel.clearKernelMemory();
	}

	static int init() {
		// initIGBKernel needs a running Activity, so a blank one is built for it; the returned
		// code is what the tests compare.
		return IGBKernel.initIGBKernel("568", Robolectric.buildActivity(Activity.class).setup().get());
	}

	static IGBKernel start(String item) {
		// The account extra later shows up in the loaded URL as qmeacc=player.
		Intent i = new Intent().putExtra(IGBKernel.IGBModel_ItemID, item).putExtra(IGBKernel.IGBModel_QmeAcc, "player");
		return Robolectric.buildActivity(IGBKernel.class, i).setup().get();
	}

	/** Plays the sync page's part: fetches the page the kernel loaded and hands its JSON to the bridge. */
	static IGBKernel openStore() throws Exception {
		assertEquals(IGBKernel.IGBInitSussess, init());
		IGBKernel k = start("1");
		// The WebView shadow runs no script, so the test fetches the loaded URL over plain HTTP to
		// get the page body.
		String page = new String(new URL(shadowOf(IGBKernel.webView).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		IGBKernel.toJSObject bridge = (IGBKernel.toJSObject) shadowOf(IGBKernel.webView).getJavascriptInterface("clientAPP");
		// Takes the text between the first "('" and the first "')", the argument of a call written
		// as f('...'). For "x('{a}')" the start is index("('")+2 and the result is "{a}".
		bridge.setSyncTsiResult(page.substring(page.indexOf("('") + 2, page.indexOf("')")));
		// Idled so the bridge's posted work has built the pay-method grid before the store is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return k;
	}

	static GridView grid() {
		// Relies on the grid being the last child added to rootLayout.
		return (GridView) IGBKernel.rootLayout.getChildAt(IGBKernel.rootLayout.getChildCount() - 1);
	}

	/** Taps pay method row `pos` and confirms. */
	static void pay(int pos) {
		// getView builds a fresh row for the position; clicking it opens a confirm dialog, whose
		// positive button starts that pay method.
		grid().getAdapter().getView(pos, null, grid()).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void initAnswersOneFromServerAndThreeWithoutNetwork() {
		assertEquals(IGBKernel.IGBInitSussess, init());
		// Costs come from the server's item list: entry 0 costs 30 and entry 1 costs 50.
		assertEquals("30", IGBKernel.getMyGameItemList()[0][IGBKernel.IGBItemCost]);
		assertEquals("50", IGBKernel.getMyGameItemList()[1][IGBKernel.IGBItemCost]);
		Context c = org.robolectric.RuntimeEnvironment.getApplication();
		// With no active network, init answers IGBPayFail_NoConnection instead of reaching the
		// server.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(IGBKernel.IGBPayFail_NoConnection, init());
	}

	@Test public void withoutInitTheStoreAnswersNotInit() {
		IGBKernel k = start("1");
		// Without init, the activity finishes at once with IGBKernelNotInit as its result code.
		assertTrue(k.isFinishing());
		assertEquals(IGBKernel.IGBKernelNotInit, shadowOf(k).getResultCode());
	}

	@Test public void itemCodeZeroAnswersItemIdNotSuccess() {
		// Init is not done here either, yet the result is ItemIDNotSuccess, so the item code "0"
		// is rejected before the init check.
		IGBKernel k = start("0");
		assertEquals(IGBKernel.ItemIDNotSuccess, shadowOf(k).getResultCode());
	}

	@Test public void storeListsThePayMethodsOfTheItem() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.033964);
		here.setLongitude(121.564468);
		Context c = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		openStore();
		assertTrue(shadowOf(IGBKernel.webView).getLastLoadedUrl().contains("qmeacc=player"));
		// The location goes into the URL as whole millionths of a degree: 25.033964 becomes
		// 25033964 and 121.564468 becomes 121564468.
		assertTrue(shadowOf(IGBKernel.webView).getLastLoadedUrl().contains("latlng=25033964,121564468"));
		// Four pay methods; the tests below use positions 0 to 3 as SMS, operator billing, web pay
		// and PayPal.
		assertEquals(4, grid().getAdapter().getCount());
		LinearLayout row = (LinearLayout) grid().getAdapter().getView(0, null, grid());
		// The second child of a row holds the label, and its price 30 matches the first list
		// entry's cost.
		assertEquals("簡訊付費:\n價格:30 TWD", ((TextView) row.getChildAt(1)).getText().toString());
	}

	@Test public void mailIdentificationIsOfferedUntilThePlayerOpensTheIdentifyPage() throws Exception {
		String ask = "您尚未認證，請點選此進行認證";
		IGBKernel k = openStore();
		// GameHost.find looks up a view showing the prompt text in the window's decor view;
		// clicking it starts OpenWeb for a result.
		pip.GameHost.find(k.getWindow().getDecorView(), ask).performClick();
		// OpenWeb loads the page
		new URL(shadowOf(k).getNextStartedActivityForResult().intent.getStringExtra(OpenWeb.UrlAddress)).openStream().readAllBytes();
		// Resets the statics so openStore builds a new kernel; after the identify URL has been
		// fetched, the prompt must no longer appear.
		fresh();
		assertNull(pip.GameHost.find(openStore().getWindow().getDecorView(), ask));
	}

	@Test public void smsPaySendsTheSms() throws Exception {
		IGBKernel k = openStore();
		pay(0);
		// The SmsManager shadow keeps the last message's parameters instead of sending it.
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertTrue(sms.getLastSentTextMessageParams().getDestinationAddress().startsWith("0936"));
		assertEquals("P30001", sms.getLastSentTextMessageParams().getText());
		sms.getLastSentTextMessageParams().getSentIntent().send(); // the send result is a broadcast to the store's receiver
		// Idled so the broadcast from the sent intent reaches the store's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(k.getApplication()).hasReceiverForIntent(new Intent("SMS_SEND_ACTION"))); // not left once it answered
	}

	@Test public void operatorBillingEndsUnpaidAndFallsBackToSms() throws Exception {
		IGBKernel k = openStore();
		pay(1);
		// Operator billing leaves the store open and only shows a toast pointing to SMS payment.
		assertFalse(k.isFinishing());
		assertEquals("無法進行OP Billing付款行為!自動導向簡訊付款機制", ShadowToast.getTextOfLatestToast());
	}

	@Test public void webPayOpensTheStepUrlAndIsPaidOnlyWhenTheOrderIs() throws Exception {
		IGBKernel k = openStore();
		pay(2);
		Intent web = shadowOf(k).getNextStartedActivityForResult().intent;
		assertEquals(OpenWeb.class.getName(), web.getComponent().getClassName());
		String step = web.getStringExtra(OpenWeb.UrlAddress);
		assertTrue(step.contains("m=pay_step&orderid="));
		// A cancelled OpenWeb result before the order is paid leaves the store open.
		shadowOf(k).receiveResult(web, Activity.RESULT_CANCELED, null);
		assertFalse(k.isFinishing());
		// The order id is everything after "orderid=" (8 characters), so this relies on it being
		// the URL's last parameter.
		String order = step.substring(step.indexOf("orderid=") + 8);
		server.setPaid(order);
		// The same cancelled result now ends with IGBPaySussessResult, so the outcome follows the
		// order's state on the server, not the result code from OpenWeb.
		shadowOf(k).receiveResult(web, Activity.RESULT_CANCELED, null);
		assertEquals(IGBKernel.IGBPaySussessResult, shadowOf(k).getResultCode());
		assertEquals(order, shadowOf(k).getResultIntent().getStringExtra(IGBKernel.IGBModel_ResultOrderID));
	}

	@Test public void payPalGoesThroughTheStandInAndEndsUnpaid() throws Exception {
		IGBKernel k = openStore();
		pay(3);
		Intent pp = shadowOf(k).getNextStartedActivityForResult().intent;
		assertEquals(PayPalActivity.class.getName(), pp.getComponent().getClassName());
		// PayPalActivity is run from the very intent the store started, and its result code and
		// intent are passed back to the store.
		PayPalActivity a = Robolectric.buildActivity(PayPalActivity.class, pp).setup().get();
		shadowOf(k).receiveResult(pp, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// PayPal ends with RESULT_CANCELED and the store stays open.
		assertFalse(k.isFinishing());
	}
}
