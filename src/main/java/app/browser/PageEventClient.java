/*
 * Tracks page-load events for the owner. onPageStarted sets the shared static sessionStarted flag,
 * and doUpdateVisitedHistory sets sessionReady. onPageFinished refreshes the navigation buttons
 * and dismisses the progress dialog only once both flags are set. Every clicked URL loads in the
 * same view.
 */
package app.browser;

import android.graphics.Bitmap;
import android.webkit.WebView;

final class PageEventClient extends MWebViewClient {

    private OpenWeb owner;

    //constructor
    PageEventClient(OpenWeb owner) {
        this.owner = owner;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (owner.traceMode) System.out.println("doUpdateVisitedHistory");
        OpenWeb.sessionReady = true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        owner.updateNavButtons();
        try {
            if (OpenWeb.sessionReady&&OpenWeb.sessionStarted&&owner.progressDialog != null)
                owner.progressDialog.dismiss();
            if (owner.traceMode) System.out.println("onPageFinished");
        } catch (Exception x) {
            System.out.println("call  myProgress.dismiss() error ");
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (owner.traceMode) System.out.println("onPageStarted");
        OpenWeb.sessionStarted = true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (view != null) {
            view.loadUrl(url);
        }
        // Returning true tells WebView that the app handled the URL itself, and the loadUrl call
        // above keeps navigation inside this view.
        return true;
    }
}
