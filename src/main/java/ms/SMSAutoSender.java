/*
 * Sends one text message through the default SmsManager on a worker thread. perform stores the
 * destination, body and caller's receiver, starts run on a new thread and joins it. run registers
 * that receiver for the send-status broadcast, submits the message and leaves a code in sendResult
 * for perform to read. QueryTransaction fetches an HTTP response and treats a leading '0' as
 * success.
 */
package ms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.Hashtable;

import app.browser.Utilities;

public class SMSAutoSender  implements Runnable
{
	private  BroadcastReceiver registeredReceiver;
	private String destAddress;
	private String messageBody;
	/**
	 * Result code written by run: 0 before the thread finishes, 1 when sendTextMessage returned
	 * without throwing, 2 when any exception was caught.
	 */
	private int sendResult;
	private Activity activity;
    public static boolean readJadSuport = true; 
	/**
	 * Static, so run registers whichever receiver the most recent perform call stored.
	 */
	private static BroadcastReceiver sendReceiver;

    public static boolean QueryTransaction()
    {
        boolean bSuccess = false;

        // The first comma-separated token of the string is requested, with 0 and 1 passed
        // straight to executeHttpRequest.
        String strHttpResponse = Utilities.executeHttpRequest(
            Utilities.stringTokenize("http://"+Utilities.host("sms-portal.example")+"/portal/istyle/wg/sendwp.asp?gid=568", ',')[0], 0, 1);

        if (strHttpResponse != null)
            bSuccess = strHttpResponse.charAt(0) == '0' ? true : false;

        return bSuccess;
    }
    public static final String RATE = "rate-";
    public static Hashtable rateTable;
    public  SMSAutoSender ()
    {
    }
    
    public  boolean perform(Activity  activity,String asmsAddress,String asmsBody,BroadcastReceiver receiver)
    {
        // perform runs on the caller's thread and starts run() on a new thread, then waits for it
        // before sendResult is read.
        System.out.println("do sms perform asmsAddress=" + asmsAddress + "_asmsBody=" + asmsBody ); 
        sendReceiver=receiver;
    	boolean Result = false;
        destAddress = asmsAddress;
        messageBody = asmsBody;
        this.activity=activity;
        sendResult=0;
   	 	Thread t = new Thread(this);
    	t.start();
   //要求SMS Service長度至少要大於等1 
        if (destAddress.length()>=1)
        {
            try { t.join(); } catch (InterruptedException e) {}

        if (sendResult==2)
        { 
            // After a failed send the caller is held for five seconds before false is returned.
            Utilities.sleep(5000);
        } 
        // 傳送成功表示
        if (sendResult==1)
        {
        	Result = true;
        } 
        
        }
        return Result;
      }
    @Override
	public void run() {
		
    	//  IMPORTANT: To send the SMS, we will use the default SmsManager for the device.

    	SmsManager smsManager = SmsManager.getDefault(); 

    	try 

    	{

    	Intent iSend = new Intent("SMS_SEND_ACTION");
    	Intent iDelivery = new Intent("SMS_DELIVER_ACTION");
    	PendingIntent piSend = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, iSend, PendingIntent.FLAG_IMMUTABLE);
    	PendingIntent piDelivery = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, iDelivery, PendingIntent.FLAG_IMMUTABLE);
    	IntentFilter ifSendMMs = new IntentFilter("SMS_SEND_ACTION");
    	//Register smsReceiver when sendSMS() is called
    	registeredReceiver = sendReceiver;
    	// The receiver gets the send-status broadcast that piSend fires; no receiver is registered
    	// here for the delivery action.
    	activity.registerReceiver(registeredReceiver, ifSendMMs, Context.RECEIVER_NOT_EXPORTED);
    	smsManager.sendTextMessage(destAddress, null, messageBody, piSend, piDelivery);
    	// This marks only that the request was handed off; the actual send outcome arrives later
    	// at the registered receiver.
    	sendResult=1; //表示送出成功

    	} catch(Exception e) 

    	{

    		Log.i("SMS send fail", "exception = " + e.toString());

    	sendResult=2;

    	}
       
		
	}
    
   
}
