/*
 * Shows the alarm screen and leaves its work to an AlarmActivityHelper. onCreate reads two
 * optional boolean extras, sets the app up, builds the helper from AlarmMaster's current alarm and
 * state, and registers a callback for AlarmService to call when the alarm finishes. Resume and
 * pause go to the helper, key and back presses follow the helper's back rule or its bound service,
 * and destruction unbinds that service.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;

public class AlarmActivity extends Activity{

	/**
	 * Static, so a value set by one launch stays for later launches in the same process that omit
	 * the extra.
	 */
	static boolean alwaysAllowScreenOff=false;
	AlarmActivityHelper helper;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {       
    	// the theme is applied before super.onCreate
    	setTheme(Settings.themeIDFull[Settings.currTheme.ordinal()]);       
    	getWindow().setFormat(PixelFormat.RGBA_8888);

        super.onCreate(savedInstanceState);       

        
        boolean testAlwaysAllowScreenOff1;
        boolean testAlwaysAllowScreenOff2;
        boolean alarmOff1;
        boolean alarmOff2;
        boolean alarmOff;
        Bundle extras=getIntent().getExtras();
        if(extras==null) extras=new Bundle();
        // Each extra is read with both defaults to tell whether it was supplied.
        testAlwaysAllowScreenOff1=extras.getBoolean("ALWAYS_ALLOW_SCREEN_OFF",false);
        testAlwaysAllowScreenOff2=extras.getBoolean("ALWAYS_ALLOW_SCREEN_OFF",true);
        alarmOff1=extras.getBoolean("ALARM_OFF",false);
        alarmOff2=extras.getBoolean("ALARM_OFF",true);

                
        
        // both defaults agree only when the extra is present
        if(testAlwaysAllowScreenOff1==testAlwaysAllowScreenOff2)
        {
        	alwaysAllowScreenOff=testAlwaysAllowScreenOff1;
        	Settings.doutsub(
        			"alarmOffActivity was called with always allow screen off ="+alwaysAllowScreenOff);
        }
        // Example: with no ALARM_OFF extra the reads give false and true, which differ, so
        // alarmOff is false.
        if(alarmOff1==alarmOff2)
        {
        	alarmOff=alarmOff1;
        }
        else
        {
        	alarmOff=false;
        }
        
		// Sets the app up before the helper reads AlarmMaster.currAlarmState and currAlarm.
		IntroActivity.initializeApp(getApplicationContext(),false,true,true);
		// With ALARM_OFF the helper starts in noRinging and gets the screen-off flag; otherwise it
		// gets the current state and false.
		helper=new AlarmActivityHelper(this, alarmOff?AlarmMaster.AlarmState.noRinging:AlarmMaster.currAlarmState,
				AlarmMaster.currAlarm, alarmOff?alwaysAllowScreenOff:false);
		helper.hasBeenDestroyed=false;

        
        // One static slot that AlarmOffActivity also fills, so the screen created last gets the
        // call.
        AlarmService.alarmFinishedCalls=new AlarmFinishedCallsClass();
       
}
    class AlarmFinishedCallsClass implements AlarmService.AlarmFinishedCalls
    {
		public void finished() {
            // The helper is touched only on the UI thread, whatever thread finished() runs on.
            AlarmActivity.this.runOnUiThread(new Runnable(){public void run() {
            	helper.disableAlarmNoChallenge(false);
            	TimerLog.add(TimerLog.AA_CB);
            }});
		}
    }
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    // AlarmOffActivity writes its own class here, so this records which alarm screen was
	    // resumed last.
	    AlarmMaster.alarmActivityRunning=AlarmActivity.class;  
	    
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		IntroActivity.initializeApp(getApplicationContext(),false,true,true);
		helper.resume();
	}

	@Override
	public void onPause()
	{
	    super.onPause();

		helper.pause();


	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // disable all physical keys
    	if(helper!=null&&helper.getCanPressBack()) 
    	{
    		super.onKeyUp(keyCode, event);
    		return true;
    	}
    	// When back is not allowed, the bound service decides whether the key is used; with no
    	// service bound the key is consumed.
    	if(helper.boundService!=null)
        	return helper.boundService.volumeKeyPressed(keyCode);
    	return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(helper==null)Settings.dout("XXX helper==null");
        // disable all physical keys
    	if(helper!=null&&helper.getCanPressBack())
    	{
    		Settings.dout("XXX 4");
    		super.onKeyDown(keyCode, event);
    		return true;
    	}
    	else if(helper.boundService!=null)
    	{
    		Settings.dout("XXX 5");
        	return helper.boundService.volumeKeyPressed(keyCode);
    	}
    	else
    	{
    		Settings.dout("XXX 6");
    		return true;
    	}
    }
	
    @Override
    public void onBackPressed() {
        // disable all physical keys except home
    	if(helper!=null&&helper.getCanPressBack()) 
    	{
    		super.onBackPressed();
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Marks the helper destroyed before its service binding is released.
    	helper.hasBeenDestroyed=true;
    	Settings.dout("AlarmActivity #"+hashCode()+" onDestroy",-1L);
    	if(helper!=null)helper.doUnbindService();
    }

}
