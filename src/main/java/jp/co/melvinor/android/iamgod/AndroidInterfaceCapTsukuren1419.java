/*
 * Connects a Unity activity to Android audio services and reports to the Unity object
 * "SoundEnvInterface" through UnitySendMessage. It sends headset plug and unplug events, volume
 * key presses and the choice made in a three-button dialog. onCreate gets the AudioManager,
 * registers a HEADSET_PLUG receiver and sets isHeadPhonePluggedOut from the device; onResume
 * re-reads the device, and the receiver updates the flag between resumes. Every audio method uses
 * mAudioManager, which is set only in onCreate.
 */
package jp.co.melvinor.android.iamgod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidInterfaceCapTsukuren1419 extends UnityPlayerActivity {
	
	/**
	 * True when no wired headset is connected; onCreate, initHeadPhonePluggedOut and the receiver
	 * write it.
	 */
	private boolean isHeadPhonePluggedOut =false;
	/**
	 * Set to this activity at the start of onCreate, before the superclass runs.
	 */
	private static AndroidInterfaceCapTsukuren1419 mInstans =null;
	private AudioManager mAudioManager;
	public BroadcastReceiver mReceiver;
	/**
	 * Millisecond time of the last headset broadcast, first set when the object is constructed;
	 * the receiver compares against it to drop close events.
	 */
	private long  oldTime=System.currentTimeMillis();  //イヤホンがタイミングずれる
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    { 
        mInstans = this;
        
        super.onCreate(savedInstanceState);
        
        mAudioManager = (AudioManager)super.getSystemService(Context.AUDIO_SERVICE);
        
        this.initializeBroadCastReceiver();
        
        // The first value is read from the device, so the flag has a value before any broadcast
        // arrives.
        if(mAudioManager.isWiredHeadsetOn()==true){
        	isHeadPhonePluggedOut =false;
        }else{
        	isHeadPhonePluggedOut =true;
        }
    }
	
	@Override
    protected void onResume() {
        super.onResume ();
        // Re-read the device on every resume: the receiver drops events within 50 ms of the last one.
        this.initHeadPhonePluggedOut();
    }
    
	@Override
    protected void onDestroy() {
        // The receiver registered in onCreate is released with the activity.
        super.unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    
    public void setAudioFocus(){
    	// The same null listener is later passed to abandonAudioFocus; the returned grant result
    	// is not checked.
    	mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    
    public void restoreAudioFocus(){
    	mAudioManager.abandonAudioFocus(null);
    }
	/**
	 * Public, so it can also be called outside onResume; it sets the flag to the inverse of
	 * isWiredHeadsetOn.
	 */
	public void initHeadPhonePluggedOut(){
		if(mAudioManager.isWiredHeadsetOn()==true){
        	isHeadPhonePluggedOut =false;
        }else{
        	isHeadPhonePluggedOut =true;
        }
	}
	private void initializeBroadCastReceiver(){
	        mReceiver = new BroadcastReceiver() {
	                
	            @Override
	            public void onReceive(Context context, Intent intent) {
				
				long now = System.currentTimeMillis();
				// A dropped event still moves oldTime forward, so events spaced under 50 ms apart
				// keep being dropped. With oldTime 2000, events at 2040 and 2080 are both ignored,
				// since each gap is 40.
				if(now-oldTime<50){
					//診断のズレ
					oldTime=now;
				}else{
					oldTime=now;
	            	// The event's state is 0 when the headset is pulled out and 1 when it is plugged in.
	            	boolean pluggedOut = intent.getIntExtra("state", 0) == 0;
	            	// With window focus, set the flag from the event and tell Unity the new state.
	            	if(UnityPlayer.currentActivity.hasWindowFocus()== true && pluggedOut == true){
						
						// A missing "state" extra defaults to 0 and is treated as a plug-out.
						// Focus is checked on UnityPlayer.currentActivity, not on this activity.
						isHeadPhonePluggedOut = true;
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedOut", "");
					//イヤホンを差したとき
					}else if(UnityPlayer.currentActivity.hasWindowFocus()== true && pluggedOut == false ){
							
						// Any nonzero state value is handled as plugged in.
						isHeadPhonePluggedOut = false;
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedIn", "");	
							
					}else{
						// Without focus the flag still follows the event, but Unity is not told.
						isHeadPhonePluggedOut = pluggedOut;
					}
				}
	            }

	        };
	        IntentFilter filter = new IntentFilter();
	        //* ヘッドフォンのみでいい判定 *//
	        filter.addAction("android.intent.action.HEADSET_PLUG");
	        // Only HEADSET_PLUG intents reach onReceive. The receiver stays registered on this
	        // activity until onDestroy.
	        super.registerReceiver(mReceiver, filter);
	    }
    
    public void SetMuteOFF() {
    	mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
    }
    
    /// <summary>
    /// オーバーライド
    /// </summary>
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_DOWN:		// ボリュームダウンボタンが押された。
		case KeyEvent.KEYCODE_VOLUME_UP:		// ボリュームアップボタンが押された。
			int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Volume up raises the music volume by one step and volume down lowers it by one,
			// to no less than 0.
			int step = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? -1 : 1;

			// Only an up step can exceed the maximum. With a maximum of 7 and a volume of 7,
			// pressing up gives 8 > 7, so nowVolIndex becomes 6 and the volume is set to 7.
			// Pressing down at 0 gives max(-1, 0) = 0.
			if( (nowVolIndex + step) > maxVolIndex ){
				nowVolIndex = maxVolIndex - step;
			}

			// ボリューム変更
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					Math.max(nowVolIndex + step, 0),
					0 );
			// Sent after setStreamVolume with flags 0, which requests no system volume panel; the
			// argument is empty.
			UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnVolumeButtonPressed", "");
			// The key is still handed to the superclass and its result returned, rather than being
			// consumed here.
			return super.onKeyDown(keyCode, event);
		default:
			// 標準処理
			return super.onKeyDown(keyCode, event);
			
		}
	}
    
    /**
     * Safe to call off the UI thread because the dialog is built inside runOnUiThread on Unity's
     * current activity. The buttons report to SetResult as follows: yes sends "0", no sends "1"
     * and nextNo sends "2", since each listener gets its own button's constant.
     */
    public void GeneratePop(final String title,final String mess,final String yes, final String no,final String nextNo ) {
    	
		final Activity activity = UnityPlayer.currentActivity;
		
	       activity.runOnUiThread( new Runnable() {

	           @Override
	           public void run() {
	               // "はい", "いいえ", "title", "message" へ x 返す。
	               //            x ＝ 0 1 2
	               DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       String d;
	                       
	                       // The three listeners share this mapping; BUTTON_NEGATIVE, from the
	                       // nextNo button, falls to the else branch.
	                       if (id == DialogInterface.BUTTON_POSITIVE) {
	                           d = "0";
	                       } else if (id == DialogInterface.BUTTON_NEUTRAL) {
	                           d = "1";
	                       } else {
	                           d = "2";
	                       }
	                       UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", d);
	                   }
	               };
	               
	               DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       
	                       String d;
	                       
	                       if (id == DialogInterface.BUTTON_POSITIVE) {
	                           d = "0";
	                       } else if (id == DialogInterface.BUTTON_NEUTRAL) {
	                           d = "1";
	                       } else {
	                           d = "2";
	                       }
	                       UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", d);
	                   }
	               };
	               
	               DialogInterface.OnClickListener nextButtonListener = new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       String d;
	                       
	                       //            x ＝ 0 1 2
	                       if (id == DialogInterface.BUTTON_POSITIVE) {
	                           d = "0";
	                       } else if (id == DialogInterface.BUTTON_NEUTRAL) {
	                           d = "1";
	                       } else {
	                           d = "2";
	                       }
	                       UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", d);
	                   }
	               };
	               
	               // show() returns a dialog that is already displayed, and the two cancel
	               // settings after it then block outside touches and the back key. The only way
	               // to close it is a button, and each button sends a SetResult message.
	               AlertDialog dialog = new AlertDialog.Builder(activity)
	                                       .setTitle(title)
	                                       .setMessage(mess)
	                                       .setPositiveButton(yes, positiveButtonListener)
	                                       .setNeutralButton(no, negativeButtonListener)
	                                       .setNegativeButton(nextNo, nextButtonListener)
	                                       .show();
	               
	               // ダイアログ外タッチやキャンセルで閉じないようにする
	               dialog.setCanceledOnTouchOutside( false );
	               dialog.setCancelable( false );
	               
	           }

	       });
       
    }
}
