/*
 * Base activity that sets up a full-screen, always-on window, lets the subclass build its views
 * through initViews, then watches the home key, screen broadcasts and call state until onDestroy
 * unregisters them. The resumed flag, set in onResume and cleared in onPause, decides what a
 * home-key or screen-off event does: exit through exitApp while in the foreground, otherwise only
 * close both Bluetooth GATT clients. saveBrightnessState keeps the user's brightness in the
 * "TorroDor" preferences before forcing full brightness, and restoreBrightness, also run by
 * exitApp, puts it back.
 */
package com.torrodor.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import com.torrodor.application.BluetoothHub;
import com.torrodor.camera.BrightnessHelper;

public abstract class CustomActivity extends Activity
{
    protected abstract void initViews();

    @Override
    protected final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Window features must be requested before any content view is set, so this comes before
        // initViews, where a subclass may set its layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//去除状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常量
        initViews();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // ACTION_CLOSE_SYSTEM_DIALOGS is sent for several reasons; homeKeyReceiver acts only on
        // the home-key one.
        registerReceiver(homeKeyReceiver, filter);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, intentFilter);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The call-state listener only passes events to its superclass; onDestroy stops it with
        // LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

	/**
	 * Saves the current brightness under "Lightness" and the auto mode under "AutoBrightness"
	 * before changing either, then raises brightness to 255 and switches auto mode off.
	 */
	protected final void saveBrightnessState()
    {
        PrefsHelper.putPreference(this, "TorroDor", "Lightness", Integer.valueOf(BrightnessHelper.getScreenBrightness(this)));
        PrefsHelper.putPreference(this, "TorroDor", "AutoBrightness", Boolean.valueOf(BrightnessHelper.isAutoBrightness(this)));
        if (BrightnessHelper.getScreenBrightness(this) < 255) {
            BrightnessHelper.setScreenBrightness(this, 255);
        }
        if (BrightnessHelper.isAutoBrightness(this)) {
            BrightnessHelper.stopAutoBrightness(this);
        }
    }

	/**
	 * Undoes saveBrightnessState from the stored values; if none were ever saved, the fallbacks
	 * give brightness 255 with auto mode on.
	 */
	protected final void restoreBrightness()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("TorroDor", MODE_PRIVATE);
        BrightnessHelper.setScreenBrightness(this, sharedPreferences.getInt("Lightness", 255));
        if (sharedPreferences.getBoolean("AutoBrightness", true)) {
            BrightnessHelper.startAutoBrightness(this);
        } else {
            BrightnessHelper.stopAutoBrightness(this);
        }
    }

    protected final void releaseResources()
    {
    	// Both BluetoothHub clients have their GATT closed; this runs instead of exitApp when a
    	// home-key or screen-off event arrives while the activity is not resumed.
    	BluetoothHub.getInstance().getFirstClient(this).closeGatt();
    	BluetoothHub.getInstance().getSecondClient(this).closeGatt();
    }

    /**
     * On the exit-to-home path the order is beforeExit, restoreBrightness, launch the home screen,
     * finish, then end the process; otherwise brightness is restored and only this activity
     * finishes.
     */
    public final void exitApp()
    {
        if(HomeKeyPolicy.shouldExitToHome(this)){
        	beforeExit();
        }
        restoreBrightness();
        if (!HomeKeyPolicy.shouldExitToHome(this)) {
        	finish();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // System.exit ends the whole process right after finish, so onDestroy and other
            // pending callbacks may not run.
            System.exit(0);
        }
    }

    /**
     * True only between onResume and onPause.
     */
    private boolean resumed = false;

    protected final boolean isInForeground(){
    	return resumed;
    }

    /**
     * Subclass hook, run by exitApp only on the exit-to-home path and before brightness is
     * restored.
     */
    protected void beforeExit(){
    }

    protected void onResume() {
    	resumed = true;
    	super.onResume();
    }

    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    protected void onDestroy()
    {
        // Each registration is undone and its field set to null, so a later pass skips it.
        super.onDestroy();
        if (homeKeyReceiver != null)
        {
            unregisterReceiver(homeKeyReceiver);
            homeKeyReceiver = null;
        }
        if (screenReceiver != null)
        {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if (phoneStateListener != null)
        {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }
    }

    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reasonKey = "reason";
				String stringExtra = intent.getStringExtra(reasonKey);
                // A missing reason extra or any reason other than "homekey" is ignored.
                if (stringExtra != null)
                {
                    String homeKeyValue = "homekey";
					if (stringExtra.equals(homeKeyValue))
                    {
                        // In the foreground the app exits; in the background only the Bluetooth
                        // connections are closed and the activity stays alive.
                        if(isInForeground()){
                            exitApp();
                        }else{
                            releaseResources();
                        }
                    }
                }
            }
        }
    };

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // The superclass result is discarded. The camera and back keys are always reported as
        // handled, while the volume keys and all other keys return false and are left to the system.
        super.onKeyDown(keyCode, keyEvent);
        if (keyCode == KeyEvent.KEYCODE_CAMERA){
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return false;
        }else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            return false;
        }
        
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int ori = getResources().getConfiguration().orientation;
	    if(ori != Configuration.ORIENTATION_LANDSCAPE){
	        ori = getResources().getConfiguration().orientation;
	    }
	}

	private PhoneStateListener phoneStateListener = new PhoneStateListener(){
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	private BroadcastReceiver screenReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Screen-off follows the same rule as the home key; screen-on triggers no action.
			if(action.equals(Intent.ACTION_SCREEN_OFF)){
				if(isInForeground()){
					exitApp();
				}else
					releaseResources();
			}else if(action.equals(Intent.ACTION_SCREEN_ON)){
			}
		}
	
	};
}
