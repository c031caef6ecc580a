/*
 * Steps the owner's WebView back one history entry on click, or shows a toast when there is no
 * earlier page.
 */
package app.browser;

import android.view.View;
import android.widget.Toast;

final class BackButtonListener implements View.OnClickListener {

    private OpenWeb owner;

    //constructor
    BackButtonListener(OpenWeb owner) {
        this.owner = owner;
    }


    @Override
    public final void onClick(View v) {
        if (owner.webView.canGoBack()) {
            owner.webView.goBack();
            Toast.makeText(owner, "Back", Toast.LENGTH_SHORT).show();
        } else Toast.makeText(owner, "No Previous Page", Toast.LENGTH_SHORT).show();
        // Runs on both branches, so the navigation buttons match the history after the attempt.
        owner.updateNavButtons();
    }
}
