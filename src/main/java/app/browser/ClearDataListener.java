/*
 * Wipes the owner's WebView cache (including disk files), form data, history and find matches on
 * click, then finishes the owner activity.
 */
package app.browser;

import android.view.View;

final class ClearDataListener implements View.OnClickListener {

    private OpenWeb owner;

    //constructor
    ClearDataListener(OpenWeb owner) {
        this.owner = owner;
    }


    @Override
    public final void onClick(View v) {

        //清除缓存
        owner.webView.clearCache(true);
        //清除自动完成填充的表单数据
        owner.webView.clearFormData();
        //清除浏览历史
        owner.webView.clearHistory();
        // Removes find-in-page highlights, which the other clear calls leave in place.
        owner.webView.clearMatches();

        owner.finish();
    }
}
