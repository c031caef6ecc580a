/*
 * Runs an in-app purchase screen for one game item and reports the outcome to the calling activity
 * as an integer result code. The static initIGBKernel must succeed first: it downloads the store
 * table into the static rateTable, which onCreate requires. onCreate then builds the layout,
 * records location and carrier, and loads a sync page in a hidden WebView. The page's script calls
 * back through the clientAPP bridge, and the result fills the shared syncDara table. Once an
 * identity is known, the payment methods for the item are queried and listed in a grid; tapping a
 * row confirms and dispatches to SMS, carrier billing, a web page or PayPal. Much state is static
 * and shared across instances; onDestroy clears most of it, and clearKernelMemory clears the store
 * table.
 */
package billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import ms.SMSAutoSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.browser.MWebViewClient;
import app.browser.OpenWeb;
import app.browser.Utilities;

/**
 * A game starts this activity for result with the item code and display options as extras.
 * finishWithCode sets the result and closes it on each failure or success the code detects.
 */
public class IGBKernel extends Activity{ 
	/**
	 * 參數字串
	 */
	public static	String IGBModel_ItemID = "itemCode";						// 商品編號
	/**
	 * The IGBModel_ strings are the extra keys read in onCreate; IGBModel_ResultOrderID is the key
	 * finishWithCode writes back on success.
	 */
	public static	String IGBModel_ItemInfo = "itemInfo";						// 商品資訊
	public static 	String IGBModel_QmeUid = "qmeuid";							// 遊戲註冊的UID
	public static 	String IGBModel_QmeAcc = "qmeacc";							// 遊戲註冊的Acc
	public static 	String IGBModel_QmePwd = "qmepwd";							// 遊戲註冊的Pwd
	public static 	String IGBModel_Tsi = "mytsi";								// 遊戲SNS的TSI
	
	public static 	String IGBModel_TitleBarBackGroundColor = "titlebarbackgroundcolor";	// 標題列背景色
	public static 	String IGBModel_TitleBarWordColor = "titlebarwordcolor";		// 標題列文字色
	public static 	String IGBModel_BackGroundColor = "backgroundcolor";			// 背景色
	public static 	String IGBModel_WordColor = "wordcolor";						// 文字色
	public static 	String IGBModel_IsOpenTraceModel = "isopentrace";			// 遊戲的LOG模式開關
	public static 	String IGBModel_ResultOrderID = "igbresultprderid";			// 回傳用的ORDERID
	/**
	 * Bundel回傳值
	 */
	public static final int 	IGBNoAction 					= 0; //相當於ACTIVITY_RESULT中RESULT_CANCELED
	/**
	 * Positive result codes given to setResult and also returned by initIGBKernel. None of them
	 * equals RESULT_OK (-1); IGBNoAction equals RESULT_CANCELED, which Android reports when the
	 * user leaves without a result being set.
	 */
	public static final int 	IGBInitSussess					= 1;
	public static final int 	IGBPaySussessResult 			= 2;
	public static final int 	IGBPayFail_NoConnection 		= 3;
	public static final int 	IGBPayFail_Missing_Permission 	= 4;
	public static final int 	IGBPayFail_UNKnow 				= 5;
	public static final int 	IGBPayFail_No_DefIGBObject		= 6;
	public static final int 	IGBKernelNotInit				= 7;
	public static final int 	ItemIDNotSuccess				= 8;
	public static final int 	IGBPayTimeout					= 9;
	public static final int 	IGBSeverException				= 10;
	/**
	 * 從IGBItemCode撈回來陣列的欄位命名
	 */
	public static final int IGBItemCost = 0;	// 金額
	/**
	 * Column indices into each row returned by getMyGameItemList. Column 0 is the first comma
	 * field of the item entry, which getStoreType also uses as a rate key.
	 */
	public static final int IGBItemCurrency = 1;// 幣值
	public static final int IGBItemName = 2;	// 商品名
	public static final int IGBItemID = 3;		// 商品編號
	/**
	 * JSON傳參值命名字串
	 */
	protected static final String	UserID    		= "uid";				// 遊戲註冊的UID
	/**
	 * Keys into syncDara; each has the same name as the JSON field copied from the sync reply in
	 * putDataOnSyncDara.
	 */
	protected static final String	Tsi   			= "tsi";
	protected static final String	Msisdn    		= "msisdn";				// 電話號碼
	protected static final String	ItemTag    		= "gitem";				// Item在SNS中的Tag

	/**
	 * Prefix of rate entries in rateTable, so id 0 is stored as "rate-0". SNSDataTagRate holds the
	 * same string.
	 */
	protected static final String	RateTag    		= "rate-";				// 金額在SNS的Tag
	protected static final String	SNSDataTagRate    = "rate-";				// 金額在SNS的Tag
	protected static final String	SNSDataTagItem    = "gameitem";			// 商品在SNS中的Tag
	/**
	 * The four PayType values are compared with the "type" field of each payment item in
	 * doPayClickEvent and with the machine type in checkOrder.
	 */
	protected static final String	PayType_Billing   = "igb";				// 商品可付的付費方式-Billing
	protected static final String	PayType_SMS   	= "sms";			// 商品可付的付費方式-SMS
	protected static final String	PayType_Web   	= "web";			// 商品可付的付費方式-Web
	protected static final String	PayType_Paypal    = "paypal";				// 商品可付的付費方式-PayPal
	/**
	 * Name of the field whose value "1" marks a successful server call in every JSON reply parsed
	 * here.
	 */
	protected static final String	CmdResult   		= "bool";				// PayAPI有無執行成功的Tag
	protected static final String	CmdTurnMSG   		= "return_msg";				// PayAPI回傳訊息的Tag
	protected static final String	OPID   			= "op";				// 商品的OPID
	protected static final String	PayIcon   		= "payicon";				// 付費用的圖示
	/**
	 * The reply stores "0" here when the e-mail is not yet verified; runGetPayDataProcess then
	 * shows the verification button.
	 */
	protected static final String	IDefMsisdn   	= "identified_msisdn";	// SNS是否有已認證的MISDN
	protected static final String	IDefEMail   	= "identified_mail";	// SNS是否有已認證的EMail
	protected static final String	QChest_Sms    = "qchest_sms";
	protected static final String	QChest_MSG   			= "qchest_msg";
	protected static final String	Qid   			= "qme_userid";				// 使用者ID的Tag
	protected static final String	Qname   			= "qme_name";				// 使用者名稱的Tag
	protected static final String	QChest_UserId   			= "qchest_userid";
	protected static final String	PromoInfo   			= "promo";
	protected static final String	ThisPayResult   			= "payresult";
	/**
	 * 私有屬性
	 */
	private LocationManager 	locationManager;			// LM by LBS
	private TelephonyManager 	telephonyManager;
	private Location 			lastLocation= null; 		// 上次LBS位置
	private String 				providerName 	= "";		// 供應商名
	/**
	 * Static so the list built later in runGetPayDataProcess can be added to the layout created in
	 * onCreate.
	 */
	static LinearLayout 		rootLayout;
	private LinearLayout		buttonLayout;				// 放logo圖的layout
	private LinearLayout.LayoutParams  		gridParams;
	private LinearLayout.LayoutParams  		infoParams;
	private TextView 			infoText;

	private Button				authButton;					// 認證按鈕
	/**
	 * 初始化屬性
	 */
	private static String 		payPalAppId = "YOUR_PAYPAL_APP_ID";
	
	/**
	 * A single WebView shared with SyncTsiRunnable. It is created once in onCreate and set to null
	 * in onDestroy, so a new activity normally builds its own.
	 */
	static WebView 				webView;
	/**
	 * Main-thread handler used by the JavaScript bridge to move sync results off the WebView's
	 * calling thread.
	 */
	static Handler 				handler;
	/**
	 * Object exposed to the sync page as clientAPP; it is rebuilt in each onCreate.
	 */
	static toJSObject jsBridge;
	
	static String 				payCurrency;
	
	/**
	 * The current activity instance, used by static helpers such as finishWithCode and sendSms. It
	 * must be set before any of them run.
	 */
	protected static  Activity 	application;
	
	/**
	 * Result of doIGBPay for the current attempt: [0] is the next-step URL, and the order and
	 * transaction ids sit at s_resultOrderIndex and s_resultTXIndex. It is reset to null before
	 * each payment attempt.
	 */
	String[]					pendingPayID;

	/**
	 * Identity data from the last successful sync, keyed by the JSON field names. It is created in
	 * onCreate, replaced in putDataOnSyncDara and set to null in onDestroy.
	 */
	protected static Hashtable	syncDara;
	/**
	 * Location in microdegrees as integer strings. They stay empty when no last-known fix exists,
	 * and are sent in the sync_tsi URL.
	 */
	static String	 			latitude	= "";
	static String	 			longitude	= "";
	/**
	 * Mobile network operator code from TelephonyManager, sent with the sync request and used to
	 * choose isSpecialCarrier.
	 */
	static String	 			carrierCode;

	/**
	 * Count of purchasable items from the last init: one less than the length of the item array.
	 * It is zero before init or after clearKernelMemory.
	 */
	private static int 			itemCount	= 0;
	/**
	 * Numeric form of the item code; zero means the code was missing or not a number.
	 */
	private int 				itemIndex;
	private static String 		itemId;
	private String 				itemInfo;
	private static int 			titleBarBackColor;
	private static int 			titleBarWordColor;
	static int 					backgroundColor;
	static int 					wordColor;
	
	private String 				qmeAccount;
	private String 				qmePassword;
	private String 				qmeUid;
	
	static Bitmap 				cachedBitmap;
	ProgressDialog 				m_ProgressDialog;
	ImageView 					imgView_logo;
	JSONArray 					payItems = null;
	/**
	 * Bitmaps for each entry of payItems, in the same order; the adapter reads icon i for row i.
	 */
	Vector						payIcons = new Vector();
	
	private Bitmap				itemLineBitmap;
	Drawable					itemLineDrawable;
	
	/**
	 * One-shot worker started in onResume. A Thread cannot be started twice, so later resumes only
	 * skip or fail inside the catch.
	 */
	private Thread 				syncThread;
	/**
	 * Receiver passed to SMSAutoSender. It is created only in runGetPayDataProcess, so SMS payment
	 * depends on that having run.
	 */
	private static BroadcastReceiver payResultReceiver;		
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there.
	 */
	Handler 					mainHandler = new MainHandler(this);
	
	/**
	 * Chosen in onCreate from carrierCode and read by SyncThread to decide whether to fetch a TSI
	 * before syncing.
	 */
	boolean						isSpecialCarrier;	// 判別是不是要走特別的CARRIER(比如46689這隻)
	
	/**
	 * When true, progress and payloads are printed to standard output. onCreate overwrites it from
	 * the extras on each launch.
	 */
	public static boolean 		Kernel_trace=false;
	
	/**
	 * Slot indices inside pendingPayID; slot 0 holds the step URL.
	 */
	private int s_resultOrderIndex=1;
	private int s_resultTXIndex=2;

	/**
	 * Request codes for startActivityForResult. Code 0 is used by the verification page, and
	 * onActivityResult branches on all three.
	 */
	int paypalRequestCode		= 1;
	int webRequestCode			= 2;
	/**
	 * Order id of the latest successful doIGBPay. finishWithCode puts it in the result intent when
	 * reporting success.
	 */
	private static String s_resultOrderID;
	
	/**
	 * Store table from initIGBKernel. "rate-<id>" keys map to rate strings; "gitem<id>" keys map
	 * to "value,cy,paytitle". A null table means the kernel is not initialized.
	 */
	protected static	Hashtable		rateTable;
	/**
	 * Value stored under "rate-0". syncTsi cuts its number and message text from it, so it must be
	 * set before any sync.
	 */
	static	String			firstRate;
	/**
	 * initIGBKernel(String paraInputValue,Activity act):
	 * 			SNS在遊戲的MAIN_ACTIVITY中呼叫此function進行SNS的初始化<br>
	 * 			初始化後會將SNS STORE的資訊暫存到RAM中
	 */
	public static int initIGBKernel(String paraInputValue,Activity act){
		int returnCode;
		try{
			// 確認有網路的狀態下
			if (!isNetworkAvailable(act)){
				return IGBPayFail_NoConnection;
			}
			// 取遊戲SNS的參數
			Hashtable		rvTmp = new Hashtable();
			// The caller's app id selects which store table the server returns; a null reply means
			// the request failed and is reported as a timeout.
			String tmpUrl="http://"+Utilities.host("api.payment.example")+"/igb/index.php?c=ver_5_1&m=getsns&appid="+paraInputValue;
			String getSNSResult = Utilities.executeHttpRequest(tmpUrl, 0, 1);
			if(getSNSResult==null) return IGBPayTimeout;
			if(Kernel_trace){
				System.out.println("getSNSResult="+getSNSResult);
			}
			JSONObject	jsObjSns = new JSONObject(getSNSResult);
			// Any reply whose "bool" is not "1" yields a null table and ends as IGBSeverException.
			if(jsObjSns.get(CmdResult).toString().equals("1")){
				/**
				 * 解析從SNS取出的資料
				 */
				JSONArray tagInfo		= jsObjSns.getJSONArray("rvalue");
				// Each rate entry is keyed by prefix plus id, for example id 0 becomes "rate-0".
				for(int k=0;k< tagInfo.length();k++){
					rvTmp.put(RateTag+tagInfo.getJSONObject(k).get("id").toString(), tagInfo.getJSONObject(k).get("value"));
				}
				
				tagInfo	= jsObjSns.getJSONArray(ItemTag);
				// The count is one less than the array length. getMyGameItemList then looks up ids
				// from "001" to that count, so item ids must use the three-digit form produced by
				// padNumber.
				itemCount	= tagInfo.length()-1;
				for(int k=0;k< tagInfo.length();k++){
					// Stores the three fields joined with commas, for example value 3, currency
					// TWD and title Gold become "3,TWD,Gold". Later readers split on the first
					// comma.
					rvTmp.put(ItemTag+tagInfo.getJSONObject(k).get("id").toString(), tagInfo.getJSONObject(k).get("value")+","+tagInfo.getJSONObject(k).get("cy")+","+tagInfo.getJSONObject(k).get("paytitle"));
				}
				
				if(Kernel_trace){
					System.out.println("rateHashtable-->"+rvTmp.toString());
				}
				// 將PAYPAL的KEY暫存到記憶體
				payPalAppId = jsObjSns.getString("ppkey");
				if(Kernel_trace){
					System.out.println("PayPalApplicationID-->"+payPalAppId);
				}
			}else{
				rvTmp	= null;
			}
			rateTable = rvTmp;

			if(rateTable==null){
				returnCode= IGBSeverException;
			} else{
				// Missing "rate-0" leaves firstRate null while still reporting success.
				firstRate= ((String)rateTable.get("rate-0"));// 取第一個金額,作為例行性的讀碼發送
				returnCode = IGBInitSussess;// 初始化成功
			}
		} catch (JSONException error) {
			if(Kernel_trace){
				System.out.println("initIGBKernel error-->"+error.toString());
			}
			returnCode = IGBSeverException;
		}catch (RuntimeException error) {
			if(Kernel_trace){
				System.out.println(" initIGBKernel RuntimeException:"+error.toString()+":");
			}	
			returnCode = IGBPayFail_Missing_Permission;
		}catch (Exception error) {
			if(Kernel_trace){
				System.out.println(" initIGBKernel error-->"+error.toString()+":");
			}	
			returnCode = IGBPayFail_UNKnow;
		}
		return returnCode;
	}
	
	// 清空RAM上的SNSSTORE暫存資料
	public static void clearKernelMemory(){
		// Makes onCreate finish with IGBKernelNotInit until initIGBKernel succeeds again;
		// getMyGameItemList then returns null.
		rateTable= null;
		firstRate= null;
		itemCount= 0;
	}
	// 設定LOG模式
	public static void setKernel_trace(boolean traceMode){
		Kernel_trace= traceMode;
	}
	
	// 讀取JSON並取出圖片與連結網址
	static ContentJSON getJSONOutput(String Url){
		// Only the first line of the response is read, so the JSON must arrive on a single line.
		StringBuilder jsonString = new StringBuilder();
		ContentJSON content = new ContentJSON();
		try {
			URL url = new URL(Url);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
			jsonString.append(bufferedReader.readLine());

			JSONObject jObject = new JSONObject(jsonString.toString());

			// getString throws when any of these keys is missing, so a response lacking AdID,
			// randint, PNG, url or status yields null rather than a partly filled object.
			String tmpCode = jObject.getString("AdID");
			String randint = jObject.getString("randint");
			content.imageUrl = jObject.getString("PNG");
			content.linkUrl = jObject.getString("url");

			String status = jObject.getString("status");
			
		} catch (Exception error) {
			if(Kernel_trace){
				System.out.println(" getJSONOutput Exception -->"+error.toString());
			}
			content=null;
		}
		return content;
	}

	
	/**
	 * Encodes the bitmap as PNG bytes and returns them. It returns null for a null bitmap, and
	 * also when compression throws.
	 */
	public static byte[] getImgByteArray(Bitmap par_Bitmap) {
		ByteArrayOutputStream baos = null;
		byte[] rbyByteArray = null;

		try {
			if (par_Bitmap == null)
				return null;

			baos = new ByteArrayOutputStream();
			par_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

			rbyByteArray = baos.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rbyByteArray;
	}
	
	/**
	 * Builds one row per item from rateTable, numbered from 1. For itemCount 2 it reads gitem001
	 * and gitem002, and row 0 gets id "001". It returns null when itemCount is zero or less.
	 */
	public static String[][] getMyGameItemList(){
		String[][] rv 	= null;
		if(itemCount<=0){
		}else{
			rv 	= new String[itemCount][4];
			for(int k=0;k<rv.length;k++){
				String []strTmp	= Utilities.stringTokenize(((String)rateTable.get(ItemTag+padNumber(k+1,3))), ',');
				rv[k][3]		= padNumber(k+1,3);
				rv[k][0]		= strTmp[0];
				rv[k][1]		= strTmp[1];
				rv[k][2]		= strTmp[2];
			}
		}
		return rv;
	}
	
	/**
	 * Returns the TSI held in syncDara; syncDara exists only between onCreate and onDestroy.
	 */
	public static String getTsi() {
		return (String)syncDara.get(Tsi);
	}
	
	// 工具函數 將數字左補0至三位數
	private static String padNumber(int value, int digits) {
		String rv = "" + value;

		if(rv.length()<3){
			int pad = 3 - rv.length();
			String prefix = "";
			for(int k = 0; k<pad; k++){
				prefix += "0";
			}
			rv = prefix + rv;
		}
		return rv;
	}
	/**
	 * 發送簡訊函數,使用SMSAutoSender發送<br>
	 */
	private static void sendSms(String destPhoneNumber, String smsMessage) {
		// The receiver passed here is the one built by runGetPayDataProcess; PayResultReceiver
		// decides success from the send outcome.
		SMSAutoSender sender = new SMSAutoSender();
		sender.perform(application, destPhoneNumber, smsMessage,payResultReceiver);
	}

	/**
	 * Runs on SyncThread, off the UI thread. It returns the response body as text, or null after
	 * finishing the activity on failure.
	 */
	private static String fetchViboSyncResult(String getRand_url) {
		HttpURLConnection urlConn = null;
		String result=null;
		try {
			URL myurl = new URL("http://"+Utilities.host("172.24.128.36:8080")+getRand_url);
			urlConn = (HttpURLConnection)myurl.openConnection();
			// Only the read is bounded, to five seconds; a timeout lands in the
			// SocketTimeoutException branch and ends with IGBPayTimeout.
			urlConn.setReadTimeout(5 * 1000);
			urlConn.connect();
			String msg = urlConn.getResponseMessage();
			if(Kernel_trace){
				System.out.println("getViboSyncTsi-->result code ="+msg);
			}
			InputStream is = urlConn.getInputStream();
			int bytesRead, offset = 0;
			byte[] contents = new byte[1024*4];
			// Reads one byte per call into a 4096-byte buffer and stops at end of stream or when
			// the buffer is full, so a longer body is cut at 4096 bytes.
			while((bytesRead=is.read(contents, offset, 1))>0)
			{
				offset += bytesRead;
				if (offset==contents.length)
				{
					break;
				}
			}
			byte[] data=new byte[offset];
			System.arraycopy(contents,0,data,0,offset);
			// Decodes only the filled part of the buffer as UTF-8.
			result = new String(contents, 0, offset,"UTF-8");
			if(Kernel_trace){
				System.out.println("ViboResult="+result);
			}
		}catch (SocketTimeoutException error) {
			if(Kernel_trace){
				System.out.println(" getViboSyncTsi Exception -->"+error.toString());
			}
			finishWithCode(IGBPayTimeout);
		}catch (Exception error) {
			if(Kernel_trace){
				System.out.println("----->getViboSyncTsi error = " + error.toString());
			}
			finishWithCode(IGBPayFail_UNKnow);
		}
		return result;
	}
	/**
	 * Sets the result and closes the activity held in application. Only the success code carries
	 * the order id extra, taken from s_resultOrderID.
	 */
	private static void finishWithCode(int theCode)
	{
		Intent aIntent =application.getIntent();
		if(theCode==IGBPaySussessResult)
		{
			Bundle resultOrderIDbundle = new Bundle();
			resultOrderIDbundle.putString(IGBModel_ResultOrderID, s_resultOrderID);
			aIntent.putExtras(resultOrderIDbundle);
		}
		
		application.setResult(theCode, aIntent);
		application.finish();
	}
	private static boolean isNetworkAvailable(Activity xActivity)
    {
        ConnectivityManager cm = (ConnectivityManager) xActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // Roaming or failover connections count as unavailable, so a roaming device is reported as
        // having no connection.
        if (info != null && info.isConnected() &&
                info.isAvailable() && !info.isFailover() && !info.isRoaming())
        {
            return true;
        } else {
            return false;
        }
    }
	/**
	 * Returns 0 for null, empty or non-numeric text. onCreate treats 0 as an invalid item, so
	 * "abc" and "000" are both rejected.
	 */
	private static int parseIntSafe(String codeValue) {
		int  rv=0;
		try{
			rv=(Integer.parseInt(codeValue));
		}catch(Exception error){
			rv=0;
			if(Kernel_trace){
				System.out.println("isChangeToInt error-->"+error.toString());
			}
		}
		return rv;
	}
	/**
	 * 依付費項目的類型進行付費
	 */
	void doPayClickEvent(int position) {
		m_ProgressDialog.show();
		try {
			if (payItems != null) {
				JSONObject payItem = payItems.getJSONObject(position);
				if(Kernel_trace){
					System.out.println("nowJBO.getString(type)="+payItem.getString("type"));
				}
				// Cleared so a result arriving later cannot pick up ids from an earlier attempt.
				pendingPayID = null;
				if (payItem.getString("type").equals(PayType_SMS)) {
					if(Kernel_trace){
						System.out.println("in PayType_SMS");
					}
					// Plain SMS payment sends the configured body to the configured number; the
					// outcome arrives through payResultReceiver.
					sendSms(payItem.getString("snsno"), payItem.getString("smbody"));
				} else if (payItem.getString("type").equals(PayType_Billing)) {
					if(Kernel_trace){
						System.out.println("in PayType_Billing");
					}
					String payId		= payItem.getString("payid");
					String apiUrl		= payItem.getString("api");
					String smsAddress	= payItem.getString("snsno");
					String smsBody		= payItem.getString("smbody");
					if(Kernel_trace){
						System.out.println("doPayBilling in apiurl="+apiUrl+"_address="+smsAddress);
					}
					// The billing server first creates an order; its step URL is then called to
					// charge the carrier account.
					pendingPayID = doIGBPay(payId, apiUrl);
					if(Kernel_trace && pendingPayID != null){
						System.out.println("use billing-->"+pendingPayID[0]);
					}
					if (pendingPayID != null) {
						try {
							// A null or unparsable reply throws inside this try and ends in the
							// catch below, where only a trace line is written.
							String billingResult = Utilities.executeHttpRequest(pendingPayID[0], 0, 1);
							if(Kernel_trace){
								System.out.println("BillingResult="+billingResult);
							}
							if (new JSONObject(billingResult).get("order_paid").toString().equals("1")) {
								finishWithCode(IGBPaySussessResult);
							} else if (smsAddress.length() < 1) {
								Toast.makeText(application,"無法進行OP Billing付款行為!請確認連線狀況",Toast.LENGTH_LONG).show();
							} else if (smsAddress.length() < 2 && smsBody.length() < 2) {
								Toast.makeText(application,"無法進行OP Billing付款行為!請確認連線狀況",Toast.LENGTH_LONG).show();
							} else {
								// Billing失敗時改用簡訊付款
								Toast.makeText(application,"無法進行OP Billing付款行為!自動導向簡訊付款機制",Toast.LENGTH_LONG).show();
								sendSms(smsAddress, smsBody);
							}
						} catch (Exception error) {
							if(Kernel_trace){
								System.out.println("igbpay fail-->"+error.toString());
							}
						}
					} else {
						Toast.makeText(application,"請確認網路連線或洽詢客服人員",Toast.LENGTH_LONG).show();
					}
				} else if (payItem.getString("type").equals(PayType_Web)) {
					if(Kernel_trace){
						System.out.println("in PayType_Web");
					}
					// Web payment opens the step URL in OpenWeb; the order is checked when that
					// activity returns with webRequestCode.
					pendingPayID = doIGBPay(payItem.getString("payid"), payItem.getString("api"));
					if (pendingPayID != null) {
						Intent intent = new Intent();
						intent.setClass(application, OpenWeb.class);
						Bundle bundle = new Bundle();
						bundle.putString("UrlAddress", pendingPayID[0]);
						intent.putExtras(bundle);
						application.startActivityForResult(intent, webRequestCode);
					} else {
						Toast.makeText(application,"請確認網路連線或洽詢客服人員",Toast.LENGTH_LONG).show();
					}
				} else if (payItem.getString("type").equals(PayType_Paypal)) {
					if(Kernel_trace){
						System.out.println("in PayType_Paypal");
					}
					String payId		= payItem.getString("payid");
					String apiUrl		= payItem.getString("api");
					String payPrice		= payItem.getString("price");
					String payCurrencyCode	= payItem.getString("currency");
					String payRecipient	= payItem.getString("recipient");
					String payDescription	= payItem.getString("des");
					String merchantName	= payItem.getString("merchant_name");
					// The values are discarded, but getString throws when a key is absent, so
					// PayPal items must carry USER, PWD, SIGNATURE and tax or the payment aborts.
					payItem.getString("USER");
					payItem.getString("PWD");
					payItem.getString("SIGNATURE");
					payItem.getString("tax");
					String payShipping	= payItem.getString("shipping");
					pendingPayID = doIGBPay(payId, apiUrl);
					// The dialog is dismissed here because the return skips the shared dismiss
					// below.
					if (pendingPayID == null) { m_ProgressDialog.dismiss(); return; }
					PayPalPayment payment = new PayPalPayment();
					// Price and shipping must be whole numbers; a value such as "1.99" throws
					// NumberFormatException, which the outer catch handles by closing the dialog.
					payment.setAmount(Integer.parseInt(payPrice));
					payment.setShipping(Integer.parseInt(payShipping));
					if(Kernel_trace){
						System.out.println("Integer.parseInt(paycurrency)="+payCurrencyCode);
					}
					payment.setCurrency(payCurrencyCode);
					if(Kernel_trace){
						System.out.println("Integer.parseInt(payrecipient)="+payRecipient);
					}
					payment.setRecipient(payRecipient);
					payment.setItemDescription("妳現在要購買的是:\n"+payDescription);
					payment.setMerchantName(merchantName);
					Intent intent = new Intent(application, PayPalActivity.class);
					intent.putExtra("com.paypal.android.PAYPAL_PAYMENT", payment);
					application.startActivityForResult(intent, paypalRequestCode);
				}
				m_ProgressDialog.dismiss();
			}
		} catch (Exception error) {
			m_ProgressDialog.dismiss();
			if(Kernel_trace){
				System.out.println("doPayClickEvent error-->"+error.toString());
			}
		}
	}
	/**
	 * 將同步TSI的結果存入syncDara
	 */
	void putDataOnSyncDara(String value) {
		try {
			if(Kernel_trace){
				System.out.println("putDataOnSyncDara org valu="+value);
			}
			JSONObject jObj = new JSONObject(value);
			if (jObj.get(CmdResult).toString().equals("1")) {
				// Cleared first, so a key missing later in the reply leaves the table partly
				// filled just before the activity finishes with IGBSeverException.
				syncDara.clear();
				syncDara.put(Tsi, jObj.get(Tsi));
				syncDara.put(Msisdn, jObj.get(Msisdn));
				syncDara.put(UserID, jObj.get(UserID));
				syncDara.put(OPID, jObj.get(OPID));
				syncDara.put(Qid, jObj.get(Qid));
				syncDara.put(Qname, jObj.get(Qname));
				syncDara.put(QChest_Sms, jObj.get(QChest_Sms));
				syncDara.put(QChest_MSG, jObj.get(QChest_MSG));
				syncDara.put(QChest_UserId, jObj.get(QChest_UserId));
				syncDara.put(PromoInfo, jObj.get(PromoInfo));
				// Stored as an Integer, unlike the other values, which keep the JSON types.
				syncDara.put(CmdResult, jObj.getInt(CmdResult));
				syncDara.put(CmdTurnMSG, jObj.get(CmdTurnMSG));
				syncDara.put(IDefMsisdn, jObj.get(IDefMsisdn));
				syncDara.put(IDefEMail, jObj.get(IDefEMail));
				if(Kernel_trace){
					Log.d("syncTsi ", "IGBKernel.syncDara value = " + syncDara.toString());
				}
				return;
			}
			Toast.makeText(application,"身份辨識錯誤,請確認網路連線或洽詢客服人員",Toast.LENGTH_LONG).show();
		} catch (JSONException error) {
			System.out.println("putDataOnSyncData error-->"+error.toString());
			finishWithCode(IGBSeverException);
		} catch (Exception error) {
			System.out.println("putDataOnSyncData error-->"+error.toString());
			finishWithCode(IGBPayFail_UNKnow);
		}
	}
	/**
	 * Asks the server whether the order is paid and finishes with success when "order_paid" is
	 * "1". It returns that outcome as a boolean, with false on network or parse failure.
	 */
	protected boolean checkOrder(String machineType/*paypal , web*/,String strTsi,String orderID, String fixedTXID){
		String dataURL = null;
		boolean temp_result=false;
		try {
			if(Kernel_trace){
				System.out.println(" this time checkOrder mpaytype="+machineType);
			}
			if(machineType.equals(PayType_Web)){
				dataURL="http://"+Utilities.host("api.payment.example")+"/igb/?c=ver_5_1&m=check_order&orderid="+orderID;
				dataURL = Utilities.executeHttpRequest(dataURL, 0, 1);
			}
			else if(machineType.equals(PayType_Paypal)){
				// PayPal checks also send the transaction id returned by the PayPal activity.
				dataURL="http://"+Utilities.host("api.payment.example")+"/igb/?c=ver_5_1&m=check_order&orderid="+orderID+"&TRANSACTIONID="+fixedTXID;
				dataURL = Utilities.executeHttpRequest(dataURL, 0, 1);
			}
			else{
				temp_result=true;
			}
			
			if(dataURL==null){
				Toast.makeText(application,"請確認網路連線或洽詢客服人員",Toast.LENGTH_LONG).show();
			}else{
				JSONObject jObj = new JSONObject(dataURL);
				String order_paid_result = jObj.getString("order_paid");
				if(order_paid_result.equals("1")){
					temp_result=new Boolean(true);
					
					finishWithCode(IGBPaySussessResult);
					
					
				}else{
					temp_result=new Boolean(false);
				}
			}
		} catch (Exception error) {
			if(Kernel_trace){
				System.out.println(" checkOrder error-->"+error.toString());
			}
		}
		
		return temp_result;
	}
	/**
	 * Creates an order through the item's api URL. On success it returns the step URL, order id
	 * and transaction id, and records the order id for finishWithCode. It returns null after a
	 * toast when the reply is missing or "bool" is not "1".
	 */
	protected String[] doIGBPay(String OPID,String apiUrl){
		String[] resultUrl=null;
		try {
			// A fixed extra parameter is appended to every order request.
			String aCommand = apiUrl+"&b64closejs=d2luZG93LmNsaWVudEFQUC5maW5pc2hBUFAoKTs%3D";
			String payResult = Utilities.executeHttpRequest(aCommand, 0, 1);
			if(payResult==null){
				Toast.makeText(application,"請確認網路連線或洽詢客服人員",Toast.LENGTH_LONG).show();
			}else{
				
				resultUrl	= new String[3];
				if(Kernel_trace){
					System.out.println("doIGBPay payResult="+payResult);
				}
				JSONObject jObj = new JSONObject(payResult);// Get the response from
                            // server.
				if(jObj.get("bool").toString().equals("1")){
					resultUrl[0] = jObj.getJSONArray("step").getJSONObject(0).getString("api");
					resultUrl[s_resultOrderIndex] = jObj.getString("orderid");					
					resultUrl[s_resultTXIndex] = jObj.getString("txid");

					// Saved statically so the success result can report the order id even when
					// finishWithCode is reached from a static context.
					s_resultOrderID = resultUrl[s_resultOrderIndex];

					if(Kernel_trace){
						System.out.println("resultUrl.igbPayResultApiUrl="+resultUrl[0]);
					}
					if(Kernel_trace){
						System.out.println("resultUrl.igbPayResultOrderID="+resultUrl[s_resultOrderIndex]);
					}
					if(Kernel_trace){
						System.out.println("resultUrl.igbPayResultTXID="+resultUrl[s_resultTXIndex]);
					}
				}else{
					Toast.makeText(application,"請確認網路連線或洽詢客服人員",Toast.LENGTH_LONG).show();
					resultUrl= null;
				}
			}
		} catch (JSONException error) {
			if(Kernel_trace){
				System.out.println("doIGBPay error-->"+error.toString()+"_payid="+OPID+"_apiurl="+apiUrl);
			}
		}
		return resultUrl;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(Kernel_trace){
			System.out.println(">>>>>>>>>>>>>>>>>>>onActivityResult requestCode="+requestCode+"_resultCode="+resultCode);
		}
		// Request code 0 comes from AuthClickListener; result 1 is taken to mean the verification
		// mail was requested, so the button is disabled.
		if (requestCode == 0) {
			if (resultCode == 1) {
				authButton.setText("請至註冊信箱收取認證信");
				authButton.setEnabled(false);
			}
			return;
		}
		if (requestCode == paypalRequestCode) { 
			switch (resultCode) {
			case Activity.RESULT_OK:
				// The payment succeeded
				String transactionId = data .getStringExtra("com.paypal.android.TRANSACTION_ID");
				if(Kernel_trace){
					Log.d("!!!!!log",transactionId);
				}
				checkOrder(PayType_Paypal,(String)syncDara.get(Tsi),pendingPayID[s_resultOrderIndex],transactionId);
				break;
		       case Activity.RESULT_CANCELED:
		 	    if(Kernel_trace){
		 	    	Log.d("!!!!!log ","RESULT_CANCELED");
		 	    }
		 	    new Boolean(false);
		 	    break;
		       // Result code 2 carries an error id and message from the PayPal activity; the user
		       // only sees a generic toast.
		       case 2:
			    String errorID = data .getStringExtra("com.paypal.android.ERROR_ID");
				String errorMessage = data .getStringExtra("com.paypal.android.ERROR_MESSAGE");
				if(Kernel_trace){
					Log.d("!!!!!log ","errorID="+errorID);
				}
				if(Kernel_trace){
					Log.d("!!!!!log ","errorMessage="+errorMessage);
				}
				Toast.makeText(application,"系統錯誤請與開發商聯繫",Toast.LENGTH_LONG).show();
				new Boolean(false);
			    break;
		} 
        }else if (requestCode == webRequestCode)
        {
           // The web flow has no local success signal, so the order is always checked with the
           // server after the page closes.
           if(pendingPayID[s_resultOrderIndex] != null)
            {
               checkOrder(PayType_Web,(String)syncDara.get(Tsi),pendingPayID[s_resultOrderIndex],pendingPayID[s_resultTXIndex]);
            }
        }       
    }
	/**
	 * <p1>
	 * 此方法將從遊戲端呼叫SNS-SDK<br>
	 * 在過程中將會使用JOSN及HTTP向API取得SNSSTORE相關的資料<br>
	 * 包含會用網路取得店舖圖片URL資訊<br><br>
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 取消標題列.
		try {
			if(Kernel_trace){
				System.out.println("Run on IGBKernel onCreate");
			}
			payIcons.removeAllElements();
		
			// 設置佈局
			rootLayout = new LinearLayout(this);
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			setContentView(rootLayout);
			// Set before any finishWithCode call below, since that helper acts on this field.
			application = this;
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			/**
			 * 取出IG的各項參數
			 */
			setKernel_trace(extras.getBoolean(IGBModel_IsOpenTraceModel));
			itemId				= extras.getString(IGBModel_ItemID);
			itemIndex			= parseIntSafe(itemId);
			if(Kernel_trace){
				System.out.println("onCreate-->thisItemID="+itemId);
			}

			if (itemIndex==0) {
				finishWithCode(ItemIDNotSuccess);
				return;
			}
			// 確認有網路的狀態下
			if (!isNetworkAvailable(this)){
				finishWithCode(IGBPayFail_NoConnection);
				return;
			}
			itemInfo			= (extras.getString(IGBModel_ItemInfo) == null? "沒有商品說明":extras.getString(IGBModel_ItemInfo));
			// A colour of 0 is treated as not supplied and replaced by a default, so fully
			// transparent black cannot be chosen.
			titleBarBackColor	= (extras.getInt(IGBModel_TitleBarBackGroundColor) == 0? Color.GRAY:extras.getInt(IGBModel_TitleBarBackGroundColor));
			titleBarWordColor	= (extras.getInt(IGBModel_TitleBarWordColor) == 0? Color.BLACK:extras.getInt(IGBModel_TitleBarWordColor));
			backgroundColor		= (extras.getInt(IGBModel_BackGroundColor) == 0? Color.WHITE:extras.getInt(IGBModel_BackGroundColor));
			wordColor			= (extras.getInt(IGBModel_WordColor) == 0? Color.BLACK:extras.getInt(IGBModel_WordColor));
			qmeAccount			= extras.getString(IGBModel_QmeAcc);
			qmePassword			= extras.getString(IGBModel_QmePwd);
			qmeUid				= extras.getString(IGBModel_QmeUid);
			if(syncDara==null){
				syncDara = new Hashtable();
			}
			// A TSI passed in by the game overrides the one kept from an earlier sync.
			if(extras.getString(IGBModel_Tsi)!=null){
				syncDara.remove(Tsi);
				syncDara.put(Tsi,extras.getString(IGBModel_Tsi));
			}
			
			rootLayout.setBackgroundColor(backgroundColor);
			if(Kernel_trace){
				System.out.println("onCreate-->initwebview");
			}
			// The WebView is only added to the layout when it is newly created.
			if (webView == null) {
            	webView = new WebView(this);
            	webView.getSettings().setJavaScriptEnabled(true);
            	webView.setWebViewClient(new WebClient(this));								
				rootLayout.addView(webView);
			}
			
			if (handler == null) {
				handler = new Handler();
			}						

			if(Kernel_trace){
				System.out.println("onCreate-->layouy init");
			}
			// LOGO圖片及商品資訊佈局設置
			buttonLayout = new LinearLayout(this);
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
			buttonLayout.setGravity(Gravity.CENTER);
			buttonLayout.setBackgroundColor(backgroundColor);
			
			// 商品資訊TITLE設置
			TextView teViewInfo = new TextView(this);
			teViewInfo.setText("商品資訊");
			teViewInfo.setGravity(Gravity.CENTER_HORIZONTAL);
			teViewInfo.setBackgroundColor(titleBarBackColor);
			teViewInfo.setTextColor(titleBarWordColor);

			// 付費方式TITLE設置
			TextView teViewMethod = new TextView(this);
			teViewMethod.setText("付費方式");
			teViewMethod.setTextColor(titleBarWordColor);
			teViewMethod.setGravity(Gravity.CENTER_HORIZONTAL);
			teViewMethod.setBackgroundColor(titleBarBackColor);
			
			// 商品資訊TEXT設置
			infoParams				= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
			infoParams.weight		= 1f;
							
			gridParams				= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			gridParams.weight		= 2f;
			
			if(Kernel_trace){
				System.out.println("onCreate-->Progress init");
			}
			// On a restore the dialog is not created, so m_ProgressDialog stays null.
			if (savedInstanceState == null) { 
				m_ProgressDialog = new ProgressDialog(this);
				m_ProgressDialog.setMessage("初始化中...");
				m_ProgressDialog.show();
			}
			if(Kernel_trace){
				System.out.println("onCreate-->PayPal init");
			}
			// Uses the PayPal key stored by initIGBKernel, so a new key takes effect at the next
			// launch.
			PayPal.initWithAppID(application.getBaseContext(), payPalAppId, 0);
			jsBridge = new toJSObject(this);
			// Created here but started in onResume.
			syncThread= new SyncThread(this);
			// LOGO圖片設置
			imgView_logo = new ImageView(this);

			buttonLayout.addView(imgView_logo);			
			rootLayout.addView(buttonLayout);		
			
			if(itemInfo != null){
				infoText = new TextView(this);
				infoText.append(itemInfo);
				infoText.setTextColor(wordColor);
				ScrollView scrollInfoText = new ScrollView(this);
				scrollInfoText.addView(infoText);
				scrollInfoText.setBackgroundColor(backgroundColor);
				rootLayout.addView(teViewInfo);
				rootLayout.addView(scrollInfoText, infoParams);
			}
			rootLayout.addView(teViewMethod);
			rootLayout.invalidate();
			if(Kernel_trace){
				System.out.println("Layout init over");
			}
				int initStage=0;
				// 取使用者的LBS
				try{
				
					// initIGBKernel must have filled rateTable before this activity is launched.
					if(rateTable==null){
						
						finishWithCode(IGBKernelNotInit);
						return;
					}
					initStage=1;
					locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
					lastLocation = getLastLocation(locationManager);
					if(Kernel_trace){
						Log.d("onStart location", "mLocation01 = " + lastLocation);
					}
					if(lastLocation != null){
						double lat = lastLocation.getLatitude();
						double lon = lastLocation.getLongitude();
						// Converted to integer microdegrees, truncating toward zero: latitude
						// 25.0330 becomes "25033000".
						lat = lat * 1E6;
						lon = lon * 1E6;
						latitude 	= (int)lat+"";
						longitude 	= (int)lon+"";
						if(Kernel_trace){
							System.out.println("LBSAddressX="+latitude);
						}
						if(Kernel_trace){
							System.out.println("LBSAddressY="+longitude);
						}
					}
					// initStage records which lookup failed, only for the trace output; a failure
					// in either lookup does not stop the flow.
					initStage=2;
					// 取使用者的電信業者代碼
					telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					carrierCode		= telephonyManager.getNetworkOperator();

					if(carrierCode.equals("46689")){
						isSpecialCarrier= true;
					}else{
						isSpecialCarrier= false;
					}
				}catch(Exception e) {
					switch (initStage) {
					case 1:
						if(Kernel_trace){
							System.out.println("KernelInit Exception --> get getLBS Error");
						}
						
						break;
					case 2:
						if(Kernel_trace){
							System.out.println("KernelInit Exception --> get getSIM Error");
						}
						break;
					
						
					default:
						break;
					}
					if(Kernel_trace){
						System.out.println("KernelInit-->"+e.toString());
					}
				}
			
			// With an account from the game, the sync sends account, password and uid; otherwise
			// it sends only the stored TSI.
			if(qmeAccount != null){
				syncTsi(qmeAccount,qmePassword,qmeUid,(String)syncDara.get(Tsi));
			}else{
				syncTsi();
			}
	      	
		} catch (ActivityNotFoundException e){
			if(Kernel_trace){
				System.out.println("ActivityNotFoundException"+e.toString());
			}	
			finishWithCode(IGBPayFail_No_DefIGBObject);
		} catch (RuntimeException e) {
			if(Kernel_trace){
				System.out.println("RuntimeException:"+e.toString()+":");
			}	
			finishWithCode(IGBPayFail_Missing_Permission);
		} catch (Exception e) {
			if(Kernel_trace){
				System.out.println(" create IGBKerenl error-->"+e.toString()+":");
			}	
			finishWithCode(IGBPayFail_UNKnow);
		}
	}
	/**
	 * 這個方法當使用者RETURN前需要做資料清理，這個方法將會在這個時刻被呼叫
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(Kernel_trace){
			Log.i("IGBKernel", "onDestroy()");
		}
		// Clears the static state of this run; rateTable and firstRate remain, so the kernel stays
		// initialized for the next launch.
		syncDara=null;
		latitude	= null;
		longitude	= null;
		carrierCode	= null;
		cachedBitmap= null;
		webView		= null;
		handler		= null;
		application	= null;
	}
	/**
	 * 回到前景時啟動同步執行緒
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Starts the worker on the first resume. After it has run, isAlive is false and start
			// throws IllegalThreadStateException, which the catch absorbs.
			if(!syncThread.isAlive()){
				syncThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 取得付費項目並建立付費列表,若EMail尚未認證則顯示認證按鈕
	 */
	protected void runGetPayDataProcess() throws JSONException {
		if (Kernel_trace) {
				System.out.println("syncDara.get(IGBKernel.Tsi)="+syncDara.get(Tsi));
		}
		getStoreType((String)syncDara.get(Tsi),itemIndex);
		GridView grid = new GridView(this);
		rootLayout.addView(grid, gridParams);
		grid.setAdapter(new getPayList(this));
		
		if (!(syncDara==null)) {
			// The button appears only for an account whose user id is longer than one character
			// and whose e-mail flag is "0".
			if ((syncDara.get(Qid).toString()).length() > 1) {
				if(syncDara.get(IDefEMail).toString().equals("0")){
					authButton = new Button(this);
					authButton.setText("您尚未認證，請點選此進行認證");
					authButton.setGravity(Gravity.CENTER);
					Bitmap bm = Utilities.getURLBitmap("http://"+Utilities.host("static.payment.example")+"/apps_webview/button.png");
					Drawable bd = new BitmapDrawable(bm);
					authButton.setBackgroundDrawable(bd);
					authButton.setOnClickListener(new AuthClickListener(this));
					buttonLayout.addView(authButton);
				}

			}
		}
		
		if (m_ProgressDialog != null) {
			m_ProgressDialog.dismiss();
		}
		
		payResultReceiver = new PayResultReceiver(this);
	}



	/**
	 * v carries the row position as its id, set by the adapter, and that id becomes the payItems
	 * index on confirm. With doit true the view disabled by the click is enabled again as the
	 * dialog opens.
	 */
	protected void showConfirm(View v,String msg,boolean doit) { 
		final int pub_Viewid = v.getId();
		if(doit==true){
			v.setEnabled(true);
		 }
		new AlertDialog.Builder(application).setTitle("").setMessage(msg).setPositiveButton("確認",new ConfirmClickListener(IGBKernel.this,pub_Viewid)).setNegativeButton("取消", new CancelClickListener(IGBKernel.this)).show();
	}
	
	protected void syncTsi() {
		syncTsi("","","",(String)syncDara.get(Tsi));
	}
	protected void syncTsi(String thisTsi) {
		syncTsi("","","",thisTsi);
	}
	protected void syncTsi(String account,String password,String uid,String overrideTsi) {
		String smsNumber = firstRate.substring(firstRate.indexOf("/")+2,firstRate.indexOf(",")); 		
		String smsText = firstRate.substring(firstRate.indexOf(",")+1);
		
		String dataURL = "http://"+Utilities.host("api.payment.example")+"/igb/index.php?c=ver_5_1&m=sync_tsi&output=html&qmeacc="+account+"&qmepwd="+password+"&qmeuid="+uid+"&tsi="+overrideTsi+"&smbody="+smsNumber+smsText+"&latlng="+latitude+","+longitude+"&carrier="+carrierCode;								
		if(Kernel_trace){
			// 密碼不寫入LOG
			System.out.println("synctsi go url="+dataURL.replace("&qmepwd="+password, "&qmepwd=***"));
		}
		// The WebView must be used on the UI thread, so loading is handed to runOnUiThread even
		// when called from MainHandler.
		runOnUiThread(new SyncTsiRunnable(IGBKernel.this,dataURL,account,password,overrideTsi));	

	}

	//////////////////////////////////////////以下從這邊開始作為以後圖示的產生位置///////////////////////////////////////////////////////
	protected void getStoreType(String tsi,int itemIndex) throws JSONException{
		// For itemIndex 5 the key is "gitem005"; an unknown index leaves rateTMP null and the
		// substring call throws.
		String rateTMP	= (String)rateTable.get(ItemTag+padNumber(itemIndex,3));
		if(Kernel_trace){
			System.out.println("getStoreType  searchItem-> "+rateTMP);
		}
		String rateSerial	= rateTMP.substring(0,rateTMP.indexOf(","));
		rateTMP				= (String)rateTable.get(RateTag+rateSerial);
		String numberTXT	= rateTMP.substring(rateTMP.indexOf("/")+2,rateTMP.indexOf(","));
		// smbody joins the rate's number, its text and the padded item index, for example
		// "1234ABC005".
		String aCommand 	= "http://"+Utilities.host("api.payment.example")+"/igb/?c=ver_5_1&m=query_smbody&tsi="+tsi+"&smbody="+numberTXT+rateTMP.substring(rateTMP.indexOf(",")+1)+padNumber(itemIndex,3);
		String queryResult 	= Utilities.executeHttpRequest(aCommand, 0, 1);
			if (queryResult == null){
				// finishWithCode closes the activity, but this method still returns normally and
				// the caller goes on building the list.
				finishWithCode(IGBPayTimeout);
			}else{
				if(Kernel_trace){
					System.out.println("queryResult="+queryResult);
				}
				JSONObject jObj = new JSONObject(queryResult);
				if(jObj.get("bool").toString().equals("1")){
						payItems = null;
						payItems = jObj.getJSONArray("billing_item");
						for (int i = 0; i < payItems.length(); i++) {
							// Icons are added without clearing earlier ones, so positions match
							// only while this runs once per activity after the clear in onCreate.
							payIcons.add(Utilities.getURLBitmap(payItems.getJSONObject(i).getString(PayIcon)));
						}			
						itemLineBitmap	= Utilities.getURLBitmap("http://"+Utilities.host("static.payment.example")+"/apps_webview/itemline.png");
						itemLineDrawable= new BitmapDrawable(itemLineBitmap);
						if(jObj.has("tsi")){
							syncDara.remove(Tsi);
							syncDara.put(Tsi,jObj.get(Tsi));
						}

				}else{
					Toast.makeText(application,"請確認網路連線或洽詢客服人員",Toast.LENGTH_LONG).show();
				}
			}
	
	}
	/**
	 * Returns the cached fix of the best enabled provider matching the criteria, without
	 * requesting a new one, or null when none exists or the lookup throws.
	 */
	protected Location getLastLocation(LocationManager xLocationManager) {
		Location rv = null;
		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			providerName = xLocationManager.getBestProvider(criteria, true);
			rv = xLocationManager.getLastKnownLocation(providerName);
		} catch (Exception e) {
			if(Kernel_trace){
				Log.d("Tab_live location error", "" + e.toString());
			}
		}
		return rv;
	}


	/**
	 * 用來呼叫到儲值列表用圖片與產生文字描述的類別<br>
	 */
	public static class getPayList extends BaseAdapter {
		private LinearLayout rowContainer = null;
		final IGBKernel kernel;
		protected getPayList(IGBKernel reference) {
			super();
			kernel	= reference;
		}

		@Override
		public int getCount() {
			// Empty until getStoreType has stored the payment items.
			return kernel.payItems == null ? 0 : kernel.payItems.length();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout thisRowContainer;
			FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL);

			if (convertView == null) {					
				// A new row holds the icon at child 0 and the text at child 1; the update code
				// below relies on that order.
				rowContainer			= new LinearLayout(IGBKernel.application);
				ImageView iconView		= new ImageView(IGBKernel.application);
				iconView.setPadding(5, 0, 0, 0);
				TextView itemTextInfo	= new TextView(IGBKernel.application);			
				rowContainer.addView(iconView,infoParams);
				rowContainer.addView(itemTextInfo,infoParams);
				thisRowContainer	= rowContainer;
			}else{
				thisRowContainer 	= (LinearLayout) convertView;
			}
			
			thisRowContainer.setBackgroundColor(IGBKernel.backgroundColor);
			thisRowContainer.setBackgroundDrawable(kernel.itemLineDrawable);		
			thisRowContainer.setGravity(Gravity.CENTER_VERTICAL);

			if (rowContainer != null) {
				if (kernel.payItems != null) {
					try {
						ImageView iconView 	= (ImageView) thisRowContainer.getChildAt(0);
						iconView.setPadding(10, 0, 0, 0);
						TextView itemTextInfo = (TextView) thisRowContainer.getChildAt(1);
						itemTextInfo.setText(kernel.payItems.getJSONObject(position).getString("title") + ":\n");
						itemTextInfo.append("價格:" + kernel.payItems.getJSONObject(position).getString("price") 
								                   + " " + kernel.payItems.getJSONObject(position).getString("currency"));
						itemTextInfo.setTextColor(IGBKernel.wordColor);

						// The ids carry the position so that showConfirm can hand it to
						// doPayClickEvent.
						iconView.setId(position);
						/*
						 * 若itemInfo有變則在此更改顯示項目 
						 */
						thisRowContainer.setId(position);
						itemTextInfo.setId(position);
						// Assumes payIcons has an entry for every position; a short list throws,
						// and the catch only prints the stack trace.
						iconView.setImageBitmap((Bitmap) kernel.payIcons.get(position));
						iconView.setOnClickListener(new ItemIconClickListener(this,position,iconView));
						thisRowContainer.setOnClickListener(new RowClickListener(this,position,thisRowContainer));
						itemTextInfo.setOnClickListener(new ItemNameClickListener(this,position,itemTextInfo));
					} catch (Exception error) {
						error.printStackTrace();
					}
				}
			}
			return thisRowContainer;
		}
	}

	// JAVASCRIPT呼叫JAVA的函數集合
	public static class toJSObject {
		final IGBKernel kernel;

		public toJSObject(IGBKernel reference) {
			kernel	= reference;
		}
		/**
		 * JavaScript calls arrive off the UI thread, so the result is posted to the main-thread
		 * handler. The annotation is required for the method to be visible to the page on newer
		 * Android versions.
		 */
		@JavascriptInterface
		public void setSyncTsiResult(String value) {
			IGBKernel.handler.post(new SyncResultRunnable(this,value));
		}
		
	}
	// 讀取JSON後存放的圖片與連結網址
	static class ContentJSON {
		String imageUrl;
		String linkUrl;
	}

	// UI執行緒上的訊息處理: 收到SyncThread從電信閘道取得的TSI後重新同步
	static class MainHandler extends Handler {
		final IGBKernel kernel;

		MainHandler(IGBKernel reference) {
			kernel	= reference;
		}
		@Override
		public void handleMessage(Message msg) {
			kernel.syncTsi((String) msg.obj);
		}
	}

	// 同步執行緒: 特別的CARRIER(46689)時向該電信的閘道取TSI, 交給mainHandler
	static class SyncThread extends Thread {
		final IGBKernel kernel;

		SyncThread(IGBKernel reference) {
			kernel	= reference;
		}
		@Override
		public void run() {
			// Only for the special carrier; on other networks the thread ends without any request.
			if (kernel.isSpecialCarrier) {
				String tsi = fetchViboSyncResult("/getRand");
				if (tsi != null) {
					kernel.mainHandler.obtainMessage(0, tsi).sendToTarget();
				}
			}
		}
	}

	// 同步用WebView的WebViewClient: 連結都留在WebView內載入(同MWebViewClient)
	static class WebClient extends MWebViewClient {
		WebClient(IGBKernel reference) {
		}
	}

	// 在UI執行緒載入sync_tsi頁面, 頁面以clientAPP.setSyncTsiResult(json)回傳結果
	static class SyncTsiRunnable implements Runnable {
		private final String dataURL;

		SyncTsiRunnable(IGBKernel reference, String dataURL, String account, String password, String tsi) {
			this.dataURL	= dataURL;
		}
		@Override
		public void run() {
			// Registered before loadUrl because an added interface becomes visible to pages loaded
			// after the call.
			webView.addJavascriptInterface(jsBridge, "clientAPP");
			webView.loadUrl(dataURL);
		}
	}

	// 存入同步結果, 身份辨識成功後建立付費列表(只建一次)
	static class SyncResultRunnable implements Runnable {
		final toJSObject target;
		final String value;

		SyncResultRunnable(toJSObject reference, String value) {
			target		= reference;
			this.value	= value;
		}
		@Override
		public void run() {
			IGBKernel kernel = target.kernel;
			kernel.putDataOnSyncDara(value);
			// Builds the list only once: it skips when the activity is closing, when no user id
			// was stored, or when payItems already exists from an earlier sync.
			if (kernel.isFinishing() || syncDara.get(Qid) == null || kernel.payItems != null) {
				return;
			}
			try {
				kernel.runGetPayDataProcess();
			} catch (JSONException error) {
				finishWithCode(IGBSeverException);
			} catch (RuntimeException error) {
				finishWithCode(IGBPayFail_Missing_Permission);
			}
		}
	}

	// 認證按鈕: 以OpenWeb開啟信箱認證頁, 回來時(requestCode 0)更新按鈕
	static class AuthClickListener implements View.OnClickListener {
		final IGBKernel kernel;

		AuthClickListener(IGBKernel reference) {
			kernel	= reference;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(kernel, OpenWeb.class);
			// Request code 0 routes the return of this page to the verification branch of
			// onActivityResult.
			intent.putExtra(OpenWeb.UrlAddress, "http://"+Utilities.host("api.payment.example")+"/igb/?c=ver_5_1&m=identify_mail&tsi="+syncDara.get(Tsi));
			kernel.startActivityForResult(intent, 0);
		}
	}

	// 簡訊付費送出結果: 送出成功且簡訊平台查得交易成立才算付費成功
	static class PayResultReceiver extends BroadcastReceiver {
		final IGBKernel kernel;

		PayResultReceiver(IGBKernel reference) {
			kernel	= reference;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			context.unregisterReceiver(this); // registered anew with each SMS sent
			// Success needs both a successful send and a confirmed transaction; either failure
			// only shows a toast and keeps the screen open.
			if (getResultCode() == Activity.RESULT_OK && SMSAutoSender.QueryTransaction()) {
				finishWithCode(IGBPaySussessResult);
			} else {
				Toast.makeText(kernel,"請確認網路連線或洽詢客服人員",Toast.LENGTH_LONG).show();
			}
		}
	}

	// 確認: 依所選的付費方式付費
	static class ConfirmClickListener implements DialogInterface.OnClickListener {
		final IGBKernel kernel;
		final int viewId;

		ConfirmClickListener(IGBKernel reference, int viewId) {
			kernel		= reference;
			this.viewId	= viewId;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// viewId is the row position stored as the view id by the adapter.
			kernel.doPayClickEvent(viewId);
		}
	}

	// 取消: 關閉對話框
	static class CancelClickListener implements DialogInterface.OnClickListener {
		CancelClickListener(IGBKernel reference) {
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	// 點選付費列: 顯示該付費方式的確認對話框
	static class RowClickListener implements View.OnClickListener {
		final getPayList adapter;
		final int position;

		/**
		 * The view argument is not kept; the click handler uses the view passed to onClick.
		 */
		RowClickListener(getPayList adapter, int position, View view) {
			this.adapter	= adapter;
			this.position	= position;
		}
		@Override
		public void onClick(View v) {
			// Disabled to stop repeated taps from opening more dialogs; showConfirm enables it
			// again, and so does the JSON error path.
			v.setEnabled(false);
			try {
				JSONObject payItem = adapter.kernel.payItems.getJSONObject(position);
				adapter.kernel.showConfirm(v, "確定以" + payItem.getString("title") + "付費?\n價格:" + payItem.getString("price") + " " + payItem.getString("currency"), true);
			} catch (JSONException error) {
				v.setEnabled(true);
			}
		}
	}

	/**
	 * Same behaviour as a row click, attached to the row's icon.
	 */
	static class ItemIconClickListener extends RowClickListener {
		ItemIconClickListener(getPayList adapter, int position, ImageView view) {
			super(adapter, position, view);
		}
	}

	/**
	 * Same behaviour as a row click, attached to the row's text.
	 */
	static class ItemNameClickListener extends RowClickListener {
		ItemNameClickListener(getPayList adapter, int position, TextView view) {
			super(adapter, position, view);
		}
	}
}
