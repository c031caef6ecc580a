package billing;

// JAVASCRIPT呼叫JAVA的函數集合
public class IGBKernel$toJSObject {
	final IGBKernel kernel;

	public IGBKernel$toJSObject(IGBKernel reference) {
		kernel	= reference;
	}
	public void setSyncTsiResult(String value) {
		IGBKernel.handler.post(new SyncResultRunnable(this,value));
	}
	
}
