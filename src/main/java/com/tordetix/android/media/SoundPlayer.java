/*
 * Wraps an Android MediaPlayer that plays one audio file and records each instance passed to play
 * in the shared static list playerMrg, so pause, stop, resume and the MIDI-only stop can act on
 * all of them at once. A name starting with "/" is opened directly; any other name goes through
 * getFile, which copies a bundled resource into GameActivity.baseDir the first time. play starts
 * asynchronous preparation, onPrepared then starts playback, and close stops, releases and
 * unregisters the player. Volume is applied to the device music stream and scaled down by distance
 * from the role position.
 */
package com.tordetix.android.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tordetix.android.GameActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class SoundPlayer implements
			MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
		
		public MediaPlayer mediaPlayer;  
	    /**
	     * Holds players from play until close; every change and bulk loop in this class locks the
	     * vector itself, so a loop never sees a half-finished add or remove.
	     */
	    public static Vector<SoundPlayer> playerMrg = new Vector<SoundPlayer>();
	    public static boolean phoneCalling = false;
	    public static boolean screenChangeOff = false;
		/**
		 * Static, so setIsPlaying on any instance sets the one flag shared by all players.
		 */
		public static boolean isPlaying = false;
	    File file;
	    /**
	     * Sound-source position last passed to setVolume.
	     */
	    public int x,y;
	    public SoundPlayer(String fileName){  
	    	System.out.println("--New SoundPlayerfileName="+fileName);
	    	File file;
	    	// If getFile returns null, new FileInputStream throws NullPointerException, the catch
	    	// below logs it and mediaPlayer stays null, which pause, stop and resume check for.
	    	if(fileName.startsWith("/")){
	    		file = new File(fileName);
	    	}else{
	    		file = getFile(fileName);
	    	}
	    	this.file = file;
	    	try{
		        FileInputStream fis = new FileInputStream(file);
		    	mediaPlayer = new MediaPlayer();  
		    	mediaPlayer.setDataSource(fis.getFD());
		    	// MediaPlayer keeps its own copy of the descriptor, so the stream can be closed.
		    	fis.close();
		        // Uses the music stream, the same stream whose volume setVolume and getVolume
		        // change.
		        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
	    		mediaPlayer.setOnBufferingUpdateListener(this);  
	            mediaPlayer.setOnCompletionListener(this);  
	            mediaPlayer.setOnErrorListener(this);  
	            // Registering this prepared listener is what makes play start sound, since
	            // prepareAsync returns before preparation ends.
	            mediaPlayer.setOnPreparedListener(this); 
	    	} catch (Exception e) {  
	    		System.out.println("--New "+e);
	    	}
	    }
	    /**
	     * MediaPlayer throws IllegalStateException if prepareAsync is called outside the
	     * initialized or stopped state; a second call also adds this instance to playerMrg again,
	     * as Vector keeps duplicates.
	     */
	    public void play(boolean isLooping) throws IllegalArgumentException, IllegalStateException, IOException {  
	    	synchronized(playerMrg)
	    	{
	    		mediaPlayer.setLooping(isLooping);
	    		mediaPlayer.prepareAsync(); //prepare  
	    		System.out.println("----------playerStart-------------");
	    		playerMrg.add(this);
	    	}  
	    }  
	    
	    public static void pauseAll(){
	    	synchronized(playerMrg)
	    	{
	    		int count = playerMrg.size();
	    		for (int i = 0; i < count; i++) {
	    			playerMrg.elementAt(i).pause();
	    		}
	    		System.out.println("----------playerPause-------------:::" + count);
	    	}
	    }
	    public static void stopAll(){
	    	synchronized(playerMrg)
	    	{
	    		int count = playerMrg.size();
	    		for (int i = 0; i < count; i++) {
	    			playerMrg.elementAt(i).stop();
	    		}
	    		System.out.println("----------playerStop all-------------:::" + count);
	    	}
	    }
	    public static void stopAllMidi(){
	    	synchronized(playerMrg)
	    	{
	    		int count = playerMrg.size();
	    		for (int i = 0; i < count; i++) {
	    			// Matches any name ending in "mid", such as "theme.mid"; players of other
	    			// files keep playing.
	    			if(playerMrg.elementAt(i).file.getName().endsWith("mid")){
	    				playerMrg.elementAt(i).stop();
	    			}
	    		}
	    		System.out.println("----------playerStop all midi-------------:::" + count);
	    	}
	    }
	    public static void resumeAll(){
	    	synchronized(playerMrg)
	    	{
	    		int count = playerMrg.size();
	    		for (int i = 0; i < count; i++) {
	    			playerMrg.elementAt(i).resume();
	    		}
	    	}
	    }
	    /**
	     * Returns baseDir/fileName, extracting classpath resource "/"+fileName on first use; an
	     * existing file is returned unchecked, and null comes back when the resource is absent or
	     * the copy fails.
	     */
	    public File getFile(String fileName) {
	   		File f = new File(GameActivity.baseDir,fileName);
	   		InputStream is = null;
			FileOutputStream fos = null;
			BufferedOutputStream bos =null;
			if (!f.exists()) {
				try{
	   				is = (this.getClass()).getResourceAsStream("/" + fileName);
	   				if (is==null) {
	   					return null;
	   				}
	   				// Creating the file first means a failed copy leaves something that the catch
	   				// deletes.
	   				f.createNewFile();
	   				// Bytes are written through the default activity's private file output under
	   				// the same name.
	   				fos = MIDlet.DEFAULT_ACTIVITY.openFileOutput(fileName, Context.MODE_PRIVATE);
	   				bos = new BufferedOutputStream(fos);
	   				byte[] buf = new byte[8192];
					int    numread = 0;   
	   				// read returns -1 at end of stream, which ends the loop.
	   				while((numread = is.read(buf)) > 0)
					{      	     
						bos.write(buf, 0, numread);
						bos.flush();
					}
	   			} catch (Exception e) {
	   				e.printStackTrace();
	   				// A partial copy is removed, so a later run copies the file again.
	   				f.delete();
	   				f = null;
	   			} finally {
	   				try{
	   					// Closing bos flushes it and closes fos, so closing fos again afterwards
	   					// has no further effect.
	   					if (bos != null) bos.close();
	   					if (fos != null) fos.close();
	   					if (is != null ) is.close();
	   				} catch(Exception e) {
	   					e.printStackTrace();
	   				}
	   			}
	   		}
	   		return f;
	   	}
	    public void pause() {
	    	if (mediaPlayer != null) {
	    		mediaPlayer.pause();
	       }
	    }
	    
	    public void stop() {
	    	if (mediaPlayer != null){
	    		mediaPlayer.stop();
	    	}	
	    }  
	    public void resume(){
	       	if (mediaPlayer != null) {
	       		mediaPlayer.start();
	        }
	    }  
	    /**
	     * Unlike pause, stop and resume, these delegates do not check mediaPlayer for null.
	     */
	    public boolean isLooping(){
	    	return mediaPlayer.isLooping();
	    }
	    public boolean isPlaying(){
	    	return mediaPlayer.isPlaying();
	    }
	    public void reset(){
	    	mediaPlayer.reset();
	    }
	    
	    public void seekTo(int msec){
	    	mediaPlayer.seekTo(msec);
	    }
	    public int getCurrentPosition(){
	    	return mediaPlayer.getCurrentPosition();
	    }
	    public int getDuration(){
	    	return mediaPlayer.getDuration();
	    }
	    /* 0-100*/
	    public void setVolume(int volume,int x,int y){
	    	this.x = x;
	    	this.y = y;
    		// volume drops by half the distance between the role and the sound source
    		int rx = GameActivity.DEFAULT_ACTIVITY.getRoleX()-x;
    	    int ry = GameActivity.DEFAULT_ACTIVITY.getRoleY()-y;
    		int distance = (int) Math.sqrt(rx*rx+ry*ry);
    		// Example: role at (130,40), source at (100,0): rx=30, ry=40, distance 50, tmpVol 25;
    		// volume 80 gives 55, and with maxVolume 15 the target is 15*55/100 = 8 after integer
    		// division.
    		int tmpVol = (distance >> 1);
    		
    		int targetVol = GameActivity.maxVolume * ( volume-tmpVol ) / (100) ;	
    		// Sets the shared music stream, so it affects every player, and flag 0 shows no volume
    		// UI.
    		GameActivity.audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, targetVol, 0);
	    }
	    public int getVolume(){
	    	int index = GameActivity.audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	        // Inverse of setVolume's scaling: index 8 of maxVolume 15 gives 53.
	        return index*100/GameActivity.maxVolume ;
	    }
	    public void setIsPlaying(boolean _isPlaying){
	    	isPlaying = _isPlaying;
	    }
	    public void close(){  
	    	synchronized(playerMrg)
	    	{
		    	// Stop, release, then unregister; after release this instance cannot play again.
		    	mediaPlayer.stop();
		    	mediaPlayer.release();  
		        playerMrg.remove(this);
	    	}
	    	System.out.println("----------playerClose-------------");
	    }  
	    @Override  
	    public void onBufferingUpdate(MediaPlayer mp, int percent) {  
	    }  
	    @Override  
	    public void onCompletion(MediaPlayer mp) { 
	    }  
	    
	    @Override  
	    public void onPrepared(MediaPlayer player) {  
	    	// Starts the field's player, the same object that reported preparation.
	    	mediaPlayer.start();
	    }  
	    @Override  
	    public boolean onError(MediaPlayer mp, int what, int extra) {  
	        // Returning false makes MediaPlayer call onCompletion next, which does nothing here.
	        return false;  
	    } 
	}
