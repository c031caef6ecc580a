/*
 * Hosts a MIDlet inside an Android activity. It loads jad.properties, copies its entries into the
 * system properties, creates the class named by MIDlet-Class, and drives it through start, pause
 * and destroy from the activity lifecycle. It also serves as the MIDlet's Toolkit: it runs work on
 * the UI thread, reports screen size, resolves resource ids, inflates views and sets typefaces.
 * Static state (isActive, isVisible, display metrics, audio manager) is written by lifecycle
 * callbacks, a phone-state listener and a screen on/off receiver, which also pause and resume
 * sound through SoundPlayer flags. invoke and invokeAndWait rely on the handler and eventThread
 * that onCreate sets, so they work only after onCreate has run.
 */
package com.tordetix.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordetix.android.lcdui.Toolkit;
import com.tordetix.android.media.SoundPlayer;
import com.tordetix.android.opengl.GLTextureManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public abstract class GameActivity extends Activity implements Toolkit {

	/**
	 * Each constructor call overwrites this, so static callers reach the most recently constructed
	 * activity.
	 */
	public static GameActivity DEFAULT_ACTIVITY;
	private static final String JAD_PROPERTIES = "jad.properties";
	private static final String MIDLET_PROPERTY = "MIDlet-Class";
	public static File baseDir;
	/**
	 * Set through setCurrentDisplay; onKeyDown reads it to decide whether the back key goes to a
	 * Form command or to the subclass.
	 */
	public Displayable curDisplay;
	private static Font DEFAULT_FONT;
	
	private static final String SYSTEM_OUT = "System.out";
	private static final String SYSTEM_ERR = "System.err";
	private Handler handler;
	/**
	 * The thread that ran onCreate; invoke and invokeAndWait compare against it to run work
	 * inline.
	 */
	private Thread eventThread;
	/**
	 * One monitor shared by every invokeAndWait call, both for posting and for the completion
	 * notify.
	 */
	private Object lock = new Object();
	public static int maxVolume;
	public static AudioManager audioMgr;

	/**
	 * Written by the phone listener, the screen receiver, onRestart and onStop;
	 * onConfigurationChanged refreshes display metrics only while it is true.
	 */
	public static boolean isActive;
	/**
	 * Tracks window focus; the screen-on receiver resumes sound only when this is true.
	 */
	public static boolean isVisible;
	protected MIDlet midlet;
	protected View defaultView;
	private Menu menu;
	/**
	 * Filled by initScreen from the default display; they stay 0 until it first runs.
	 */
	public static int displayHeight = 0;
	public static int displayWidth = 0;
	public static int orientation = 0;
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Keeps the Bundle passed to onCreate so onResume and onRestart can read and rewrite its
	 * "HasStart" flag later.
	 */
	private Bundle scicle;
	private static String SCREEN_CHANGED = "screenChanged";
	/**
	 * Set by onConfigurationChanged or restored from the saved Bundle; it decides whether
	 * onDestroy keeps the MIDlet and whether onResume builds one.
	 */
	boolean screenChanged;
	private BroadcastReceiver screenReceiver;

	public GameActivity() {
		DEFAULT_ACTIVITY = this;
	}

	public MIDlet getMIDlet() {
		return this.midlet;
	}


	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void invoke(Runnable runnable) {
		// The work is queued or run inline, and the method returns without waiting for it.
		if (Thread.currentThread() == eventThread) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	@Override
	public void invokeAndWait(Runnable runnable) {
		// On the event thread the task runs inline, because posting it and waiting would block the
		// only thread that could run it.
		if (Thread.currentThread() == eventThread) {
			runnable.run();
		} else {
			// A one-element array lets the anonymous task set a flag that the waiting thread reads
			// under the same lock.
			final boolean[] done = new boolean[1];
			Runnable r = new Runnable() {
				public void run() {
					synchronized (lock) {
						runnable.run();
						done[0] = true;
						lock.notifyAll();
					}
				}
			};
			// The lock is taken before posting, so the posted task cannot enter its synchronized
			// block and notify until wait() has released the lock; a notify sent before the wait
			// is therefore impossible. Callers share the lock, so each waits until its own task is
			// done. An interrupt ends the wait early, and the task may then still be pending.
			synchronized (lock) {
				handler.post(r);
				try {
					while (!done[0])
						lock.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}


	@Override
	protected void onCreate(Bundle icicle) {
		// "HasStart" is written true by every onSaveInstanceState. A recreated activity is a new
		// one in a new process (onDestroy ends the process), so it is set up in full like a first
		// start; the flag is cleared so onResume starts the MIDlet.
		scicle = icicle;
		if (scicle != null) {
			Log.d("onCreate()", "onCreate(), icicle="
					+ scicle.getBoolean("HasStart"));
			if (scicle.getBoolean("HasStart")) {
				scicle.putBoolean("HasStart", false);
			}
		}

		// A pending screen change also refreshes the display metrics.
		if (scicle != null) {
			screenChanged = scicle.getBoolean(SCREEN_CHANGED);
			Log.d("", "icicle: screenChanged=" + screenChanged);
			if (screenChanged) {
				initScreen();
				screenChanged = false;
			}
		}

		// The Bundle passed up may have had "HasStart" cleared just above.
		super.onCreate(scicle);
		DEFAULT_FONT = Font.getDefaultFont();
		baseDir = getBaseContext().getFilesDir();
		
		// Textures are set up only in OpenGL mode; onDestroy clears them under the same condition.
		if(Canvas.openglMode){
			GLTextureManager.init(this);
		}
		
	
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mTelephonyMgr.listen(new TeleListener(), PhoneStateListener.LISTEN_CALL_STATE);

		// The Handler binds to the creating thread, so every posted runnable runs on the thread
		// recorded just below.
		handler = new Handler();
		eventThread = Thread.currentThread();
		audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Music volume is reset to step 4 each time the activity is created, with flags 0 so no
		// volume UI is shown.
		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		// Fullscreen and no-title are requested here; Android requires window features to be
		// requested before any content view is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);   
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
	}

	/**
	 * Maps call states to sound and isActive. OFFHOOK only logs, so an answered call keeps sound
	 * paused until the state returns to IDLE.
	 */
	class TeleListener extends PhoneStateListener
	{
		private static final String TAG = "Telephony";

		@Override
		public void onCallStateChanged(int state, String incomingNumber) 
		{
			super.onCallStateChanged(state, incomingNumber);
			switch (state) 
			{
				case TelephonyManager.CALL_STATE_IDLE:
					Log.e(TAG, "CALL_STATE_IDLE");
					isActive = true;
					SoundPlayer.phoneCalling = false;
					// hadRingingCall is only set once a ringing call has been seen, so an idle event at
					// startup does not resume sound that was never paused.
					if (hadRingingCall) 
					{
						SoundPlayer.resumeAll();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.e(TAG, "CALL_STATE_OFFHOOK");
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.e(TAG, "CALL_STATE_RINGING");
					hadRingingCall = true;
					SoundPlayer.phoneCalling = true;
					SoundPlayer.pauseAll();
					isActive = false;
			}
		}
	}
	/**
	 * Once set it is never cleared, so every later IDLE event resumes all sound.
	 */
	private boolean hadRingingCall;
	@Override
	protected void onResume() 
	{	
		System.gc();
		super.onResume();
		Log.d("onResume()",
				"onResume(), ----------------------------------------------");
		// Bundle values are only read here, not restored, so this branch calls super.onCreate
		// again on every resume while "HasStart" stays true; onCreate and onRestart set it false.
		if (scicle != null && scicle.getBoolean("HasStart")) {
			super.onCreate(scicle);
		} else {
			// The screen on/off receiver is registered on the first resume through this branch;
			// later resumes keep that one.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON); 
			filter.addAction(Intent.ACTION_SCREEN_OFF); 
			// Screen off pauses sound and reports inactive. Screen on reports active but resumes
			// sound only if the window has focus; otherwise onWindowFocusChanged resumes it when
			// focus returns.
			BroadcastReceiver br = new BroadcastReceiver() 
			{ 
				@Override 
				public void onReceive(Context context, Intent intent)
				{                
					String action = intent.getAction(); 
					
					if(action.equals(Intent.ACTION_SCREEN_OFF)){ 
						isActive = false;
						SoundPlayer.screenChangeOff = true;
						SoundPlayer.pauseAll();
						Log.d("", "action.equals(Intent.ACTION_SCREEN_OFF)");
						activeStateChanged(isActive);
					}else if(action.equals(Intent.ACTION_SCREEN_ON)){ 
						isActive = true;
						if (isVisible) 
						{
							SoundPlayer.screenChangeOff = false;
							SoundPlayer.resumeAll();
						}
						Log.d("", "action.equals(Intent.ACTION_SCREEN_ON)");
						activeStateChanged(isActive);
					} 
				} 
			}; 
			// A new receiver object is built on each pass, but only the first one is kept and
			// registered.
			if (screenReceiver == null) {
				screenReceiver = br;
				registerReceiver(br, filter);
			}
			// The first start builds the MIDlet on a background thread, so loading jad.properties
			// and the MIDlet class does not block the UI thread. Later resumes restart the
			// existing MIDlet directly; while the background thread has not yet assigned it there
			// is none to restart, and that thread starts it.
			if (midlet == null && !screenChanged) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						System.gc();
						MIDlet midlet = createMIDlet();
						GameActivity.this.midlet = midlet;
						if (midlet != null) {
							try {
								midlet.doStartApp();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				};
				thread.start();
			} else if (midlet != null) {
				try {
					midlet.doStartApp();
				} catch (Exception ex) {
					ex.printStackTrace();
					// A start failure on this path is rethrown and ends the UI thread, while the
					// background path above only prints it.
					throw new RuntimeException("couldn't start MIDlet");
				}
			}
		}
	}

	/**
	 * Called from onCreate after a saved screen change, from createMIDlet, and from
	 * onConfigurationChanged while active.
	 */
	public void initScreen() {  
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();					
		displayWidth = display.getWidth();
		displayHeight= display.getHeight();
		orientation = display.getOrientation();
	}

	/**
	 * Runs on the background thread started in onResume. It needs jad.properties on the classpath
	 * root, and it fails with a RuntimeException if the file cannot be loaded or the class cannot
	 * be created.
	 */
	private MIDlet createMIDlet() {
		System.gc();
		initScreen();

		MIDlet midlet = null;
		String midletClassName;
		Properties properties = new Properties();
		InputStream ins = null;
		try {
			System.gc();
			// Used heap is total minus free memory, e.g. 8,000,000 total and 3,000,000 free prints
			// 5000000.
			System.out
					.println("------start used1: "
							+ (Runtime.getRuntime().totalMemory() - Runtime
									.getRuntime().freeMemory()));
			ins = getClass().getResourceAsStream("/" + JAD_PROPERTIES);

			System.gc();
			System.out
					.println("------start used2: "
							+ (Runtime.getRuntime().totalMemory() - Runtime
									.getRuntime().freeMemory()));
			// If the resource was not found, ins is null, load throws, and the catch wraps it as
			// "error loading jad.properties".
			properties.load(ins);
		} catch (Exception ex) {
			throw new RuntimeException("error loading " + JAD_PROPERTIES, ex);
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		java.util.Properties sysProps = java.lang.System.getProperties();
		java.util.Enumeration<Object> emu = properties.keys();

		// Every jad entry is copied into the system properties, replacing any existing key of the
		// same name, so System.getProperty inside the MIDlet sees them.
		while (emu.hasMoreElements()) {
			Object key = emu.nextElement();
			Object value = properties.get(key);
			sysProps.put(key, value);
		}
		// Produces a value of the form "Android.<model>-<release>" from the device build fields.
		sysProps.put("microedition.platform", "Android." + Build.MODEL + "-"
				+ Build.VERSION.RELEASE);
		System.out.println("microedition.platform="
				+ sysProps.getProperty("microedition.platform"));

		midletClassName = properties.getProperty(MIDLET_PROPERTY);

		ClassLoader classLoader = getClassLoader();
		// These statics are set before the class is loaded and instantiated, so the MIDlet's
		// static initializers and constructor can already use the activity, toolkit and
		// properties.
		MIDlet.DEFAULT_ACTIVITY = this;
		MIDlet.DEFAULT_TOOLKIT = this;
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = properties;
		try {
			Class<?> midletClass = Class.forName(midletClassName, true, classLoader);
			midlet = (MIDlet) midletClass.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException("unable to load class " + midletClassName
					, ex);
		}

		// A menu that onCreateOptionsMenu received before the MIDlet existed is handed over once,
		// then dropped.
		if (menu != null) {
			midlet.setMenu(menu);
			menu = null;
		}

		Log.v("", "midletClassName=" + midletClassName);
		return midlet;
	}


	public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
		System.out.println("-----GameActivity.onConfigurationChanged()-----------");
		
		Log.d("", "onConfigurationChanged");
		if (this.getResources().getConfiguration().orientation ==  
			Configuration.ORIENTATION_PORTRAIT) {  
			Log.d("", "********this is a portrait");
		} else if (this.getResources().getConfiguration().orientation ==  
			Configuration.ORIENTATION_LANDSCAPE) {  
			  
			Log.d("", "this is a landscape *************");
		}
		
		// Marks the change so onDestroy keeps the MIDlet unless the activity is finishing, and
		// onResume does not build a second one.
		this.screenChanged = true;


		// While inactive the metrics are not refreshed here; onCreate refreshes them when a saved
		// screen change is found.
		if (isActive) {
			initScreen();
		}  
	}
 
	@Override
	protected void onDestroy() {
		try {
			// The MIDlet is destroyed when the activity is finishing, or ends for a reason other than
			// a screen change.
			if(this.midlet!=null&&(isFinishing()||!this.screenChanged)){
				this.midlet.doDestroyApp(true);
				this.midlet=null;
			}
				
		} catch (Exception ex) {
			throw new RuntimeException("unable to destroy", ex);
		}
		// The MIDlet is destroyed before super.onDestroy, and textures are released after it.
		super.onDestroy();
		if(Canvas.openglMode){
			GLTextureManager.clear();
			GLTextureManager.update(null);
		}
		Log.d("onDestroy()", "onDestroy(), screenChanged=" + screenChanged);
		// Ending the process discards every static field, such as DEFAULT_ACTIVITY and the display
		// metrics, so the next launch starts from scratch.
		System.exit(0);
	}
	
	/**
	 * Clearing "HasStart" makes the following onResume take the normal start branch. Sound is
	 * resumed here without checking window focus.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		System.out
				.println("---------wwwqqqnnn____onRestart---------");
		Log.d("onRestart()", "onRestart(), screenChanged=" + screenChanged);
		if (scicle != null) {
			scicle.putBoolean("HasStart", false);
		}

		isActive = true;
			SoundPlayer.screenChangeOff = false;
			SoundPlayer.resumeAll();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("---------wwwqqqnnn____onStart---------");
		Log.d("onStart()", "onStart(), screenChanged=" + screenChanged);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("---------wwwqqqnnn____onStop---------");
		Log.d("onStop()", "onStop(), screenChanged=" + screenChanged);
		try {
			if(this.midlet!=null)
				this.midlet.doPauseApp();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("unable to freeze app", ex);
		}
		
			SoundPlayer.screenChangeOff = true;
			SoundPlayer.pauseAll();
		
		isActive = false;
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		System.out
				.println("---------wwwqqqnnn____onSaveInstanceState---------");
		Log.d("", "onSaveInstanceState(), screenChanged=" + screenChanged);
		// Both flags are read back by onCreate in the recreated activity.
		outState.putBoolean(SCREEN_CHANGED, screenChanged);
		
		outState.putBoolean("HasStart", true);
	}

	@Override
	protected void onPause() {
		System.out.println("---------wwwqqqnnn____onPause---------");
		Log.d("", "onPause(), screenChanged");
		try {

			if(this.midlet!=null){
				this.midlet.doPauseApp();
			}
				
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("unable to freeze app", ex);
		}
		
		if (wakeLock != null) {
			wakeLock.release();
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// If createMIDlet has not finished yet, the menu is parked in the field for it to pass on.
		if (midlet != null) {
			midlet.setMenu(menu);
		} else {
			this.menu = menu;
		}
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Builds a back key-down event and dispatches it on the event thread, waiting until it is
	 * handled, so it takes the same onKeyDown path as a physical key.
	 */
	public void sendBackKeyDown() {
		invokeAndWait(new Runnable(){
			@Override
			public void run() {
				GameActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) 
		{
			// On a Form, back fires only the first command whose label starts or ends with the
			// text in the code. It returns true even when no label matches, so back on a Form
			// never reaches the system.
			if (curDisplay instanceof Form) {
				Form form = (Form) curDisplay;
				Vector v = form.getCommands();
				int count = v.size();
				Command command = null;
				for (int i = 0; i < count; i++) {
					command = (Command) v.elementAt(i);
					String commandName = command.getLabel();
					if (commandName.startsWith("返回") || commandName.endsWith("返回")) {
						CommandListener commandListner = form
								.getCommandListener();
						commandListner.commandAction((Command) v.elementAt(i),
								form);
						break;
					}
				}
				return true;
			} else {
				return onKeyBackDown();
			}
		} 
		else if (KeyEvent.KEYCODE_MENU == keyCode) {
			// The subclass result is ignored here, and the key still falls through to
			// super.onKeyDown.
			onKeyMenuDown();
		} else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			// The game sets the volume itself, so a consumed key is not stepped again by the system.
			return onKeyVolumeDown();
			
		} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return onKeyVolumeUp();
		}
		return super.onKeyDown(keyCode, event);
	}


	public void keyBackDown() {
	}

	protected abstract boolean onKeyMenuDown();

	protected abstract boolean onKeyBackDown();

	protected abstract boolean onKeyVolumeDown();

	protected abstract boolean onKeyVolumeUp();

	/**
	 * Called by the screen receiver with the new isActive value.
	 */
	protected abstract void activeStateChanged(boolean active);
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		// Losing focus only records it; sound is paused elsewhere, and regaining focus resumes it.
		isVisible = hasFocus;
		if (isVisible == false) 
		{
			return ;
		}
		SoundPlayer.screenChangeOff = false;
		SoundPlayer.resumeAll();
	}

	// Resolves a dotted name such as "layout.main" through the nested classes of the layout class.
	@Override
	public int getResourceId(String resourceName) {
	
		// For example, "layout.main" splits into ["layout","main"]. The first segment selects the
		// nested class whose name ends in "$layout", and the last reads the static int field
		// "main". A single segment such as "main" reads the field directly on the layout class.
		String[] splits = resourceName.split("\\.");
		Class c = getLayoutClass();
		int i = 0;
		for (i = 0; i < splits.length; i++) {
			String name = splits[i];
			if (i < (splits.length - 1)) {
				
				Class[] childClasses = c.getDeclaredClasses();
				Class found = null;
				for (int j = 0; j < childClasses.length; j++) {
					Class childClass = childClasses[j];
					// Nested class names take the form Outer$Inner, so matching on "$" plus the
					// segment picks the direct child.
					if (childClass.getName().endsWith("$" + name)) {
						found=childClass;
						break;
					}
				}
				if(found==null){
					throw new RuntimeException("no class " + resourceName +"("+name+")"+ " in " + c.getName());
				}
				c = found;
			} else {
				try {
					// Only public fields are found by getField. A missing field or a non-int value
					// is reported as "no field".
					Field field = c.getField(name);
					return field.getInt(null);
				} catch (Exception e) {
					throw new RuntimeException("no field " + name+ " in " + c.getName());
				}
			}
		}
		// Reached only when the split yields no segments, e.g. for "." or "..", where split drops
		// the trailing empty strings.
		throw new RuntimeException("no resource " + resourceName);
	}

	@Override
	public int getScreenHeight() {
		 // defaultView is not assigned in this class, so a subclass must set it first. Before the
		 // view has been laid out, these sizes are 0.
		 return this.defaultView.getHeight();
	}

	@Override
	public int getScreenWidth() {
		return this.defaultView.getWidth();
	}

	public View getDefaultView() {
		return this.defaultView;
	}

	protected abstract Class getLayoutClass();
	@Override
	public View inflate(int resourceId) {
		// Inflated without a parent and not attached, so the caller decides where the view goes.
		return this.getLayoutInflater().inflate(resourceId,null,false);
	}

	@Override
	public void setDefaultTypeface(TextView textview) {
		// The typeface comes from the default MIDP Font's paint. Font.SIZE_LARGE is passed as the
		// text size, which TextView takes in scaled pixels.
		Paint typeFacePaint = DEFAULT_FONT.getTypefacePaint();
		textview.setTypeface(typeFacePaint.getTypeface());
		textview.setTextSize(Font.SIZE_LARGE);
	}
	
	public void onLowMemory() {
		super.onLowMemory();
		// Finishing leads to onDestroy, which destroys the MIDlet and exits the process.
		finish();
	}
	public abstract int getRoleX();
	public abstract int getRoleY();
	public void restart(){
		// Only finishes the activity, which through onDestroy ends the process; nothing here
		// relaunches it.
		finish();
	}
	public void setCurrentDisplay(Displayable display) {
		this.curDisplay=display;
	}
}
