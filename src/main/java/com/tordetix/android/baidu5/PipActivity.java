/*
 * Runs the game inside an Android activity and ties the hardware keys and the device music volume
 * to the static state shared through World and VMUIManager. onCreate turns on OpenGL canvas mode
 * before the base class starts, then shows a splash view, stores the phone number and sets music
 * to half volume. The back key either asks to quit through an MIDP Alert or passes the press to
 * the game by setting bits in World.keyFlag. The volume keys move the music stream one level while
 * keeping Volume in step. Lifecycle callbacks write World.activityState and clear World.mainPlayer
 * when resuming during a battle.
 */
package com.tordetix.android.baidu5;

import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.tordetix.android.GameActivity;
import com.tordetix.android.lcdui.Toolkit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import pip.World;
import pip.ui.VMUIManager;

 public class PipActivity extends GameActivity implements Toolkit{
     
	 static int current;
	 
	 /**
	  * Music volume as a percentage of maxVolume, 0 to 100. Only this activity writes it, in
	  * onCreate and on the volume keys, each time along with the music stream.
	  */
	 public static int Volume ;
	 
	 /**
	  * 重写返回键
	  */
	@Override
	protected boolean onKeyBackDown() {
		//没有界面或处于游戏菜单、战斗界面时弹出退出确认，否则交给当前界面处理
		if (!VMUIManager.hasUI()||VMUIManager.getTopUIName().startsWith("ui_gamemenu")||VMUIManager.getTopUIName().startsWith("ui_battle2")) {
			Alert a = new Alert("提示","确定要退出游戏吗？",null,AlertType.INFO);
			a.setCommandListener(new ExitListener());
			a.addCommand(new Command("确认",6,0));
			a.addCommand(new Command("取消",2,0));
			Display currDisplay = Display.getDisplay(midlet);
			currDisplay.setCurrent(a);
		}else {
			// ORs the bits in rather than assigning, so any key flags already set in World.keyFlag
			// stay set.
			World.keyFlag |= 0x300000L;
		}
        return true;
	}
	
	class ExitListener implements CommandListener{
		@Override
		public void commandAction(Command c, Displayable d) {
			// Matches the command by its label, not its type, so only "确认" closes the activity and
			// any other command does nothing here.
			if("确认".equals(c.getLabel()))
	        {
				finish();
	        }
		}
		
	}
	
	/**
	 * 重写菜单键
	 */
	@Override
	protected boolean onKeyMenuDown() {
		return true;
	}
	
	/**
	 * 重写音量减小键
	 */
	@Override
	protected boolean onKeyVolumeDown() {
		// Lowers the music stream one level and keeps Volume in step. For example, level 3 of
		// maxVolume 15 gives level 2 and (3-1)*100/15 = 13.
		int i = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Clamps at zero, so a press at level 0 leaves both the stream and Volume at 0.
		i--; if(i <= 0) i=0;
		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
		Volume = i*100/maxVolume;
				
		return true;
	}

	/**
	 * 重写音量增加键
	 */
	@Override
	protected boolean onKeyVolumeUp() {
		int i = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Clamps at maxVolume; e.g. with maxVolume 15, a press at level 15 stays at 15 and gives
		// Volume = 100.
		i++; if(i >= maxVolume) i=maxVolume;
		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
		Volume = i*100/maxVolume;
		
		return true;
	}

	@Override
	protected void activeStateChanged(boolean active) {

	}

	@Override
	protected Class getLayoutClass() {
	      return R.class;
	}

     @Override
     protected void onCreate(Bundle savedInstanceState) {
    	 // Both flags are set before super.onCreate so they are already in place while the base
    	 // class starts.
    	 Canvas.openglMode=true;
    	 Canvas.forceOpenGL=true;
    	 
    	 super.onCreate(savedInstanceState);
    	 // Overrides the MIDP font sizes after the base class has started; medium and large are
    	 // both 20.
    	 Font.SIZE_MEDIUM=20;
    	 Font.SIZE_SMALL=14;
    	 Font.SIZE_LARGE=20;
         //设置启动界面
    	 View view=getLayoutInflater().inflate(R.layout.splash, null ,false);
    	 // getLine1Number may return null or an empty string when the SIM or carrier does not
    	 // report a number.
    	 World.phoneNum=((TelephonyManager) DEFAULT_ACTIVITY.getSystemService(DEFAULT_ACTIVITY.TELEPHONY_SERVICE)).getLine1Number();
    	 defaultView=view;
    	 Volume = 50 ;
    	 // Integer division rounds the level down; e.g. maxVolume 15 gives 50*15/100 = 7, while
    	 // Volume still reads 50 rather than 7*100/15 = 46.
    	 audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,Volume*maxVolume/100,0);
         this.setContentView(view);
     }
     
    /**
     * 游戏内桌面快捷方式
     */
 	public void openShortcutDialog() {
		Alert a = new Alert("系统设置","是否在桌面安装快捷方式？",null,AlertType.INFO);
		a.setCommandListener(new CommandListener() {
			@Override
			public void commandAction(Command c, Displayable d) {
				// Either answer writes the shotcut_mark record; only "取消" also sets
				// World.dealShortcut.
				if("确认".equals(c.getLabel()))
		        {
					World.writeShutCut("shotcut_mark", new byte[]{0});
		        }else if("取消".equals(c.getLabel())){
		        	World.dealShortcut=true;
		        	World.writeShutCut("shotcut_mark", new byte[]{0});
		        }
			}
			
		});
		a.addCommand(new Command("确认",6,0));
		a.addCommand(new Command("取消",2,0));
		Display currDisplay = Display.getDisplay(midlet);
		currDisplay.setCurrent(a);
	}
 	
 	public void openMusicDialog() {
		Alert a = new Alert("音效设置","是否开启音乐？",null,AlertType.INFO);
		a.setCommandListener(new CommandListener() {
			@Override
			public void commandAction(Command c, Displayable d) {
				if("确认".equals(c.getLabel()))
		        {
					World.openMusic=true;
		        }else if("取消".equals(c.getLabel())){
		        	World.openMusic=false;
		        }
			}
			
		});
		a.addCommand(new Command("确认",6,0));
		a.addCommand(new Command("取消",2,0));
		Display currDisplay = Display.getDisplay(midlet);
		currDisplay.setCurrent(a);
	}
     
     
	@Override
	public int getRoleX() {
		return 0;
	}

	@Override
	public int getRoleY() {
		return 0;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears the main player only when resuming in the middle of a battle; otherwise World is
		// left as it was.
		if(World.isBattle){
			World.mainPlayer=null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("activityState", "start!!!!!!!!!!!!!!!!!!!!!!!!!");
		// World.activityState is 0 between onStart and onStop and 1 after onStop.
		World.activityState=0;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("activityState", "stop!!!!!!!!!!!!!!!!!!!!!!!!!");
		World.activityState=1;
	}
    
}
