/*
 * Shows a WebView next to a strip of four image buttons for home, back, forward and reload, with
 * the strip as a bottom row in portrait and a side column in landscape. onCreate reads the trace
 * flag and start URL from the intent extras and builds the views. It starts a thread that
 * downloads the button icons, lays everything out and loads the URL. The icons array is shared
 * between that thread and the UI thread. A nested bridge object lets page scripts ask the
 * activity, through its Handler, to run an exit task.
 */
package app.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

public class OpenWeb extends Activity {
	public static final String TraceModel = "traceModel";
	public static final String UrlAddress = "UrlAddress";
	public static Activity application;
	WebView webView;
	static boolean sessionReady;
	static boolean sessionStarted;
	public LinearLayout mViewLayout;
	public LinearLayout mCtrLayout;
	public int displayWidth;
	public int displayHeight;
	boolean traceMode;
	private String url;
	/**
	 * Index 0 is home and 5 is reload; for back and forward, updateNavButtons uses 1 and 3 when
	 * history allows the move and 2 and 4 when it does not. Entries stay null until the loader
	 * thread fills them.
	 */
	private  Bitmap[] icons = new Bitmap[6];
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView reloadButton;
	private ImageView homeButton;
	private LayoutParams buttonParams;
	private LayoutParams webViewParams;
	private LayoutParams ctrlParams;
	private DisplayMetrics metrics;
	private toJSObject jsBridge;
	ProgressDialog progressDialog;
	Handler handler = new Handler();

	/**
	 * Re-reads the display size and builds params for the orientation. In portrait the WebView
	 * takes 9 of 10 weight parts of the height and the button row 1. In landscape the WebView
	 * takes 8 of 10 parts of the width and the button column 2. Each button has weight 1, so the
	 * four share the strip equally, and a size of 0 on the weighted axis lets the weights alone
	 * divide the space.
	 */
	private void applyOrientation(boolean init, int orientation) {
		metrics = new DisplayMetrics();
		OpenWeb.this.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		webViewParams = null;
		ctrlParams = null;
		buttonParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		buttonParams.weight = 1;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mCtrLayout.setOrientation(LinearLayout.HORIZONTAL);
			mViewLayout.setOrientation(LinearLayout.VERTICAL);
			webViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 0);
			webViewParams.weight = 9;
			ctrlParams = new LayoutParams(LayoutParams.FILL_PARENT, 0);
			ctrlParams.weight = 1;
		} else {
			mCtrLayout.setOrientation(LinearLayout.VERTICAL);
			mViewLayout.setOrientation(LinearLayout.HORIZONTAL);
			webViewParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
			webViewParams.weight = 8;
			ctrlParams = new LayoutParams(0, LayoutParams.FILL_PARENT);
			ctrlParams.weight = 2;
		}
		// rebuild layout after the first setup
		if (init == false) {
			mCtrLayout.removeAllViews();
			mViewLayout.removeAllViews();
			mCtrLayout.addView(homeButton, buttonParams);
			mCtrLayout.addView(backButton, buttonParams);
			mCtrLayout.addView(forwardButton, buttonParams);
			mCtrLayout.addView(reloadButton, buttonParams);
			mViewLayout.addView(webView, webViewParams);
			mViewLayout.addView(mCtrLayout, ctrlParams);
		}

	}

	final void updateNavButtons() {
		if (webView != null) {
			if (webView.canGoBack()) {
				backButton.setImageBitmap(icons[1]);
			} else {
				backButton.setImageBitmap(icons[2]);
			}
			if (webView.canGoForward()) {
				forwardButton.setImageBitmap(icons[3]);
			} else {
				forwardButton.setImageBitmap(icons[4]);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientation(false, this.getResources().getConfiguration().orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		application = OpenWeb.this;
		OpenWeb.sessionReady = false;
		OpenWeb.sessionStarted = false;
		mViewLayout = new LinearLayout(this);
		jsBridge = new toJSObject(this);

		mCtrLayout = new LinearLayout(this);
		setContentView(mViewLayout);

		OpenWeb.sessionReady = false;
		OpenWeb.sessionStarted = false;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("初始化中...");
			progressDialog.show();
		}

		// Assumes the intent carries extras; with none, getExtras returns null and this line
		// throws.
		traceMode = getIntent().getExtras().getBoolean(TraceModel);
		url = getIntent().getExtras().getString(UrlAddress);
		// **** new Web
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setSupportZoom(true);
		webView.setWebViewClient(new PageEventClient(this));

		// get icon, on a thread of its own: the UI thread may not use the network
		new Thread() {
			public void run() {
				// One try covers all six downloads, so an exception skips the rest and leaves
				// their entries null; the message prints only in trace mode.
				try {
					icons[0] = Utilities.getURLBitmap("http://"+Utilities.host("icons.example")+"/apps_webview/webicon_home.png");
					icons[1] = Utilities.getURLBitmap("http://"+Utilities.host("icons.example")+"/apps_webview/webicon_goback_0.png");
					icons[2] = Utilities.getURLBitmap("http://"+Utilities.host("icons.example")+"/apps_webview/webicon_goback_1.png");
					icons[3] = Utilities.getURLBitmap("http://"+Utilities.host("icons.example")+"/apps_webview/webicon_goford_0.png");
					icons[4] = Utilities.getURLBitmap("http://"+Utilities.host("icons.example")+"/apps_webview/webicon_goford_1.png");
					icons[5] = Utilities.getURLBitmap("http://"+Utilities.host("icons.example")+"/apps_webview/webicon_reload.png");
				} catch (Exception e) {
					if (traceMode)
						System.out.println("load icon ex=" + e.toString());
				}
				// Views may only be touched on the UI thread. onCreate runs on that same thread,
				// so this runnable cannot execute until onCreate has returned and the buttons
				// below already exist by then.
				runOnUiThread(new Runnable() {
					public void run() {
						homeButton.setImageBitmap(icons[0]);
						backButton.setImageBitmap(icons[1]);
						forwardButton.setImageBitmap(icons[3]);
						reloadButton.setImageBitmap(icons[5]);
					}
				});
			}
		}.start();
		// **** home
		homeButton = new ImageView(this);
		homeButton.setScaleType(ScaleType.FIT_XY);
		homeButton.setImageBitmap(icons[0]);
		homeButton.setOnClickListener(new ClearDataListener(OpenWeb.this));
		// **** back
		backButton = new ImageView(this);
		backButton.setScaleType(ScaleType.FIT_XY);
		backButton.setImageBitmap(icons[1]);
		backButton.setOnClickListener(new BackButtonListener(OpenWeb.this));
		// **** forward
		forwardButton = new ImageView(this);
		forwardButton.setScaleType(ScaleType.FIT_XY);
		forwardButton.setImageBitmap(icons[3]);
		forwardButton
				.setOnClickListener(new ForwardButtonListener(OpenWeb.this));
		// **** reload
		reloadButton = new ImageView(this);
		reloadButton.setImageBitmap(icons[5]);
		reloadButton.setScaleType(ScaleType.FIT_XY);
		reloadButton.setOnClickListener(new ReloadButtonListener(OpenWeb.this));

		// With true it only prepares the params that the addView calls below rely on, so it must
		// come before them.
		applyOrientation(true,
				this.getResources().getConfiguration().orientation);
		mCtrLayout.addView(homeButton, buttonParams);
		mCtrLayout.addView(backButton, buttonParams);
		mCtrLayout.addView(forwardButton, buttonParams);
		mCtrLayout.addView(reloadButton, buttonParams);
		mViewLayout.addView(webView, webViewParams);
		mViewLayout.addView(mCtrLayout, ctrlParams);
		// Registered before loadUrl so the first page can already call the bridge under the name
		// clientAPP.
		webView.addJavascriptInterface(jsBridge, "clientAPP");
		webView.loadUrl(url);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps back in the WebView history and consumes the key; any other key, or back with
		// no history, refreshes the nav icons and falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		updateNavButtons();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the activity comes to the foreground; onResume also follows onCreate,
		// so the first page load is reloaded once.
		webView.reload();
	}

	/**
	 * Its annotated method is called from a WebView background thread. finishAPP posts the exit
	 * task to the owner's Handler, which was created with the activity on the UI thread, so the
	 * task runs there.
	 */
	public static class toJSObject {
		final OpenWeb owner;

		public toJSObject(OpenWeb app) {
			owner = app;
		}

		@JavascriptInterface
		public void finishAPP() {
			Runnable r = new ClearDataAndExit(this);
			owner.handler.post(r);
		}
	}
}
