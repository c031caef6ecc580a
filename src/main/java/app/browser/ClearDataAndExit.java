package app.browser;

/**
 * Runs as a task so the wipe and exit can be posted, then clears WebView data before finishing
 * OpenWeb.application.
 */
final class ClearDataAndExit implements Runnable {

    private OpenWeb.toJSObject target;

    //constructor
    ClearDataAndExit(OpenWeb.toJSObject o) {
        target = o;
    }

    @Override
    public final void run() {
        //清除缓存
        target.owner.webView.clearCache(true);
        //清除自动完成填充的表单数据
        target.owner.webView.clearFormData();
        //清除浏览历史
        target.owner.webView.clearHistory();
        // Clears find-in-page highlights; runs last, after cache, form data and history are gone.
        target.owner.webView.clearMatches();
        OpenWeb.application.finish();
    }
}
