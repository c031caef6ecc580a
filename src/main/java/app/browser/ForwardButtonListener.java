/*
 * Steps the owner's WebView forward one history entry on click, or shows a toast when there is no
 * next page.
 */
package app.browser;

import android.view.View;
import android.widget.Toast;

final class ForwardButtonListener implements View.OnClickListener {

    private OpenWeb owner;

    //constructor
    ForwardButtonListener(OpenWeb owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (owner.webView.canGoForward()) {
            owner.webView.goForward();
            Toast.makeText(owner, "Forward", Toast.LENGTH_SHORT).show();
        } else Toast.makeText(owner, "No Next Page", Toast.LENGTH_SHORT).show();
        // Runs on both branches, so the navigation buttons match the history after the attempt.
        owner.updateNavButtons();
    }
}
