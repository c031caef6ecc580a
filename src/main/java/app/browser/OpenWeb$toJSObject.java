package app.browser;

public class OpenWeb$toJSObject {
	final OpenWeb owner;

	public OpenWeb$toJSObject(OpenWeb app) {
		owner = app;
	}

	public void finishAPP() {
		Runnable r = new ClearDataAndExit(this);
		owner.handler.post(r);
	}
}
