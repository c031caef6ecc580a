/*
 * Performs one outbound request on a thread of its own, in one of three modes fixed at
 * construction: an HTTP GET or POST whose body is kept in lastDownloadData, a connect attempt
 * through GameState, or an SMS send. The caller sets postData and requestProperties before the
 * thread starts. run reports the outcome in the volatile state field and, unless async is set,
 * passes 1 or 0 to the listening UIVM.
 */
package pip;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import com.tordetix.android.GameActivity;
import ms.SMSAutoSender;

import pip.io.UWAPSegment;
import pip.ui.UIVM;

public class DownLoadPackage implements Runnable {

	public static final int THREAD_HTTP = 0;
	
	public static final int THREAD_UWAP = 1;
	
	public static final int THREAD_SMS = 2;
	
	public static final int DOWNLOAD_STATE_ERROR = 0;
	
	public static final int DOWNLOAD_STATE_RUNNING = 1;
	
	public static final int DOWNLOAD_STATE_OK = 2;
	
	private String requestURL;
	
	private int threadMode;
	
	public UIVM listenVM;
	
	private boolean async;
	
	/**
	 * Starts as RUNNING in the constructor and is set once by run, to OK or ERROR; volatile so
	 * another thread polling it sees the change.
	 */
	public volatile int state;
	
	public Hashtable requestProperties;
	
	public byte[] postData;
	
	public byte[] lastDownloadData;
	
	/**
	 * requestURL is read according to threadMode: an HTTP address, a connect target, or for SMS a
	 * number and a message joined by a newline.
	 */
	public DownLoadPackage(String requestURL, int threadMode, UIVM listenVM, boolean async){
		this.requestURL = requestURL;
		this.threadMode = threadMode;
		this.listenVM = listenVM;
		this.async = async;
		state = DOWNLOAD_STATE_RUNNING;
	}

	public void run() {
		boolean result = false;
		try{
			if(threadMode == THREAD_HTTP){
				HttpConnection connection = null;
				DataInputStream in = null;
				OutputStream out = null;
				try{
					// A leading "p" is stripped and asks getConnection for its alternate mode via
					// the true flag.
					if(requestURL.startsWith("p")){
						connection = UWAPSegment.getConnection(requestURL.substring(1), true);
					}else{
						connection = UWAPSegment.getConnection(requestURL, false);
					}
					if(postData != null){
						connection.setRequestMethod(HttpConnection.POST);
					}else{
						connection.setRequestMethod(HttpConnection.GET);
					}
					// Headers are set before any body is written, because an HttpConnection
					// accepts request properties only before its output stream is opened.
					if(requestProperties != null){
						Enumeration keys = requestProperties.keys();
						String key;
						String value;
						while(keys.hasMoreElements()){
							key = (String)keys.nextElement();
							value = (String)requestProperties.get(key);
							connection.setRequestProperty(key, value);
						}
					}
					if(postData != null){
						out = connection.openOutputStream();
						out.write(postData);
						out.close();
					}
					// Only 200 and 302 are accepted; any other code throws and is caught below as
					// an error, leaving lastDownloadData unchanged.
					int code = connection.getResponseCode();
					switch(code){
					case HttpConnection.HTTP_OK:
					case HttpConnection.HTTP_MOVED_TEMP:
						break;
					default:
						throw new IOException();
					}
					in = connection.openDataInputStream();
					lastDownloadData = World.getBytesFromInput(in);
					in.close();
				}finally{
					if(connection != null){
						try{
							connection.close();
						}catch(IOException exp){}
					}
				}
			}else if(threadMode == THREAD_UWAP){
				GameState.tryConnect(requestURL);
			}else if(threadMode == THREAD_SMS){
				// "123\nhi" gives number "123" and message "hi". With no newline, j is -1 and
				// substring throws, which ends as ERROR.
				int j = requestURL.indexOf('\n');
				String number = requestURL.substring(0, j);
				String message = requestURL.substring(j + 1);
				new SMSAutoSender().perform(GameActivity.DEFAULT_ACTIVITY, number, message, null);
			}
			state = DOWNLOAD_STATE_OK;
			result = true;
		}catch(Throwable exp){
			state = DOWNLOAD_STATE_ERROR;
		}
		// Async callers get no callback and must watch state instead.
		if(listenVM != null && !async){
			listenVM.continueProcess(result ? 1 : 0);
		}
	}

}
