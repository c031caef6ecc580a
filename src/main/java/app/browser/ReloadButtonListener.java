/*
 * Reloads the owner's current page on click and shows a short toast, without refreshing the
 * navigation buttons.
 */
package app.browser;

import android.view.View;
import android.widget.Toast;

final class ReloadButtonListener implements View.OnClickListener {

    private OpenWeb owner;

    //constructor
    ReloadButtonListener(OpenWeb owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.webView.reload();
        Toast.makeText(owner, "Reload", Toast.LENGTH_SHORT).show();
    }
}
