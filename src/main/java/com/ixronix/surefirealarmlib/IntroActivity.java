/*
 * Runs the app's main screen. A shared static initializer loads Settings once per process, hands
 * it to AlarmService and AlarmMaster, schedules the next alarm and starts the alarm service, and
 * the activity builds a list of alarm rows inside a MainMenu frame. Each lifecycle entry calls the
 * initializer again, which does nothing until settings is set back to null, as the unlicensed
 * dialog's buttons do. For builds that are neither free nor debug, onResume sets up a
 * LicenseChecker whose callback either marks the license valid or posts a dialog to the UI thread
 * through mHandler. onPause dismisses the dialogs this screen or its adapter may hold.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends Activity
{
	/**
	 * Shared by every screen; null means initializeApp has work to do, and initializeApp is the
	 * only place here that assigns a new instance.
	 */
	public static Settings settings = null;
	static Context context;
    public static Intent alarmServiceIntent;
    public static ComponentName alarmService;
	static HelpDialog helpDialog = null;
	
	MainMenu mainMenu;
	AlarmsListAdapter adapter;
	Dialog whatsNew = null;
	
	/**
	 * Runs its body only while settings is null and returns true only on that run, so later calls
	 * from onCreate, onResume and other activities return false without doing anything. The flags
	 * choose whether missed alarms are disabled, whether AlarmService is started and whether the
	 * bad-starts counter is bumped. Stored choices are read as indexes into enum values(), so an
	 * index out of range throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean initializeApp(final Context conti, boolean upgradeOldAlarm, boolean startAlarmService, boolean dontAutostartAlarmActivity)
	{
		boolean retval = false;
		if(settings == null)
		{
	    	// The key depends on the build flavour and must be set here, before onResume builds
	    	// the LicenseChecker from it.
	    	switch(Settings.build)
	    	{
	    	case free:
	    	case freeDebug:
	    		BASE64_PUBLIC_KEY = "REPLACE_WITH_FREE_LICENSE_KEY";
	    		break;
	    	default:
	    		BASE64_PUBLIC_KEY = "REPLACE_WITH_PLUS_LICENSE_KEY";
	    		break;
	    	}

			settings = new Settings(conti);
			
			//set settings for AlarmService thread
			AlarmService.settings = settings;
			
		    //restore app settings
			Settings.currTheme = Settings.ThemeT.values()[settings.generalSettings.getPairIndex(Settings.general[(Settings.GeneralT.theme).ordinal()])];
			Settings.MasterSwitchIsOnT o = Settings.MasterSwitchIsOnT.values()[settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.masterSwitchIsOn.ordinal()])];
			switch(o)
			{
			case yes:
				AlarmMaster.masterSwitchOn = true;
				break;
			case no:
				AlarmMaster.masterSwitchOn = false;
				break;
			}
			// Integer.valueOf throws NumberFormatException if the stored value is not a decimal
			// integer.
			Settings.maxAlarms = Integer.valueOf(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.numMaxAlarms.ordinal()]));
			
			Settings.doutsub("******* first start ******* " + upgradeOldAlarm + "," + startAlarmService, -1L);
			
	    	//determine if tablet device
			if(((conti.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((conti.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))
			{
				// Large and extra-large screen layouts both count as tablets; small, normal and
				// undefined sizes do not.
				Settings.isTablet = true;
			}
			else
			{
				Settings.isTablet = false;
			}
			
			//disable missed alarms and warn about them
			if(upgradeOldAlarm)
			{
				// A result of -1 or less gives no warning; a zero-based index is shown one-based,
				// so index 2 reads "missed alarm #3".
				int i = AlarmMaster.disableOldAlarms(settings);
				if(i > -1)
				{
					AlarmMaster.mainMenuToastOverride = "Warning: missed alarm #" + (i + 1) + "!";
					AlarmMaster.mainMenuToastOverrideLength = 1;
				}
			}
			// Runs on every first initialization whatever the flags, after the missed-alarm pass.
			AlarmMaster.scheduleNextAlarm(conti, settings);
			
			//startup the AlarmService thread
			if(startAlarmService)
			{
				alarmServiceIntent = new Intent(conti, AlarmService.class);
				alarmService = conti.startService(alarmServiceIntent);
			}
			
			//set global looping bug warning
			Settings.LoopingFixT o1 = Settings.LoopingFixT.values()[settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.loopingFix.ordinal()])];
			AlarmService.isBugPresent = (o1 == Settings.LoopingFixT.on) ? true : false;
		    
			//increment a starts counter
			int numStarts = Integer.valueOf(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.numStarts.ordinal()]));
			// The counter is stored as a string, so a stored "4" is written back as "5".
			settings.generalSettings.setPair(Settings.general[Settings.GeneralT.numStarts.ordinal()], String.valueOf(numStarts + 1));
			
			//increment a bad starts counter
			if(dontAutostartAlarmActivity)
			{
				// onCreate here passes false, while onResume and LevelListActivity pass true;
				// since the body runs once per null settings, whichever caller arrives first
				// decides whether this counter moves.
				int numBadStarts = Integer.valueOf(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.numBadStarts.ordinal()]));
				settings.generalSettings.setPair(Settings.general[Settings.GeneralT.numBadStarts.ordinal()], String.valueOf(numBadStarts + 1));
			}
			
			//provide unique device ID if not set yet
			if(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.identifier.ordinal()]).equals("Not Set"))
			{
				// The identifier is written only while the stored value is the literal "Not Set":
				// an abbreviated month, day and year in US format, then " ID#" and a rounded
				// random number from 0 to 1000000.
				SimpleDateFormat f = new SimpleDateFormat("MMM d yyyy", Locale.US);
		        Calendar stamp = Calendar.getInstance();  
		        stamp.setTimeInMillis(System.currentTimeMillis());
		        String s2 = f.format(stamp.getTime());
		        s2 += " ID#" + String.valueOf(Math.round(Math.random() * 1000000));
		        settings.generalSettings.setPair(Settings.general[Settings.GeneralT.identifier.ordinal()], s2);
			}
			
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Uses the NameNotFoundException from getPackageInfo as the sign that the package is missing;
	 * a normal return means it is installed.
	 */
	private boolean packageExists(String targetPackage)
	{
	    PackageManager pm = getPackageManager();
	    try {
	    	pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA); //throws NameNotFoundException if the package is not installed
	    } 
	    catch(PackageManager.NameNotFoundException e) { return false; }
	    
	    return true;
	}
	    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// initializeApp must run before setTheme because it restores Settings.currTheme, and the
    	// theme is applied before super.onCreate so the views created afterwards use it.
    	Settings.introActivity = this;
    	context = getApplicationContext();
    	initializeApp(context, true, true, false);		//first initialization
    	setTheme(Settings.themeID[Settings.currTheme.ordinal()]);
    	
    	super.onCreate(savedInstanceState);
    	Settings.doutsub("IntroActivity #" + this.hashCode() + " onCreate", -1L);

		// MainMenu supplies the frame and its lStub container; AlarmsChange lets it refresh this
		// list when the master switch changes.
		mainMenu = new MainMenu(this, settings, new AlarmsChange(), 1);
		
		LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	ListView listView = (ListView)layoutInflator.inflate(R.layout.menu_list, null);
    	mainMenu.lStub.addView(listView);
    	// Only the count matters: with maxAlarms 5 there are six rows, positions 0 to 4 are alarms
    	// and position 5 is an extra row that both click listeners skip.
    	String[] dummy = new String[Settings.maxAlarms + 1];
    	for(int i = 0; i < Settings.maxAlarms + 1; i++) dummy[i] = "dummy";
    	ArrayList<String> dumStrings = new ArrayList<String>();
    	dumStrings.addAll(Arrays.asList(dummy));
    	adapter = new AlarmsListAdapter(this, dumStrings, mainMenu);
    	adapter.setSettings(settings);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    		{
    			if(position < Settings.maxAlarms)
    			{
	        		// Tapping toggles the row's enlarged state and schedules a task that turns it
	        		// off after ENLARGED_FOR_TIME; the timer and task live on the row's tag.
	        		final AlarmsListAdapter.AlarmV alarmView = (AlarmsListAdapter.AlarmV) view.getTag();
	        		adapter.enlargeListItem(view, true, !alarmView.isEnlarged);
	        		alarmView.enlargedOffTimerTask = new TimerTask()
	        		{
	        			@Override
	        			public void run()
	        			{
	        				TimerLog.add(TimerLog.IA_EO);
	        				// Runs on the Timer's own thread, not the UI thread.
	        				adapter.setEnlargedOff(view);
	        			}
	        		};
	        		// A row's timer (and its thread) is made only once the row is tapped.
	        		if(alarmView.enlargedOffTimer == null) alarmView.enlargedOffTimer = new Timer();
	        		alarmView.enlargedOffTimer.schedule(alarmView.enlargedOffTimerTask, AlarmsListAdapter.ENLARGED_FOR_TIME);
    			}
    		}
    	});
    	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    	{
    		@Override
    		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    		{
		    	// Returning true consumes the long press, so no normal click follows it.
		    	if(position < Settings.maxAlarms) adapter.directToScaleSettings(position);
		    	return true;
    		}
    	});	
    	listView.setAdapter(adapter);

    	// Runs once, guarded by a static flag, and only for builds that are neither free nor
    	// debug.
    	if(!Settings.hasCheckedForFreeVersion)
    	{
	    	boolean free = (Settings.build == Settings.BuildT.free || Settings.build == Settings.BuildT.freeDebug) ? true : false;
	    	boolean trial = (Settings.build == Settings.BuildT.freeDebug || Settings.build == Settings.BuildT.plusDebug) ? true : false;
	    	
	    	if(free || trial) {}
	    	else
	    	{
	    		Settings.doutsub("Checking for free version...");
		    	if(packageExists("com.ixronix.surefirealarm"))
		    	{
		    		Settings.doutsub("Asking to uninstall free version...");
		    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		    		{
		    			@Override
		    			public void onClick(DialogInterface dialog, int which)
		    			{
		            		// ACTION_DELETE with a package: URI asks the system to uninstall that
		            		// package; the user still confirms in the system screen.
		            		Intent intent = new Intent(Intent.ACTION_DELETE);
		            		intent.setData(Uri.parse("package:com.ixronix.surefirealarm"));
		            		startActivity(intent);
		            }
		        };
		        new AlertDialog.Builder(this).setMessage("In order for SureFire Plus to work properly, the free version must be uninstalled.  Please allow the free app to be removed.").setPositiveButton("OK", dialogClickListener).show();
		    	}
	    	}
	    	// Set even when no dialog was shown, so later onCreate calls skip the check.
	    	Settings.hasCheckedForFreeVersion = true;
    	}
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	initializeApp(getApplicationContext(), false, true, true);
    	
    	Settings.introActivity = this;
    	Settings.doutsub("IntroActivity #" + this.hashCode() + " onResume", -1L);

    	// While AlarmMaster reports an alarm that should be running, every resume of this screen
    	// launches AlarmActivity again.
    	if(AlarmMaster.alarmActivityShouldBeRunning)
    	{
    		Intent alarmIntent = new Intent(Intent.ACTION_VIEW);
    		alarmIntent.setClass(context, AlarmActivity.class);
    		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		Settings.dout("AlarmActivity being called by IntroActivity");
    		startActivity(alarmIntent);
    	}
		
    	if(mainMenu != null) mainMenu.onAdResume();
		
    	// The timer start and list refresh are skipped if onCreate never built the adapter.
    	if(adapter != null)
    	{
    		mainMenu.startTimer();
    		adapter.notifyDataSetChanged();
    	}
    	
    	boolean free = (Settings.build == Settings.BuildT.free || Settings.build == Settings.BuildT.freeDebug) ? true : false;
    	boolean trial = (Settings.build == Settings.BuildT.freeDebug || Settings.build == Settings.BuildT.plusDebug) ? true : false;
    	
    	// The length is set to 1 on every resume, but the text is replaced only for debug builds,
    	// so an earlier override such as the missed-alarm warning is kept.
    	if(trial) AlarmMaster.mainMenuToastOverride = "*** DEBUG VERSION! ***";
    	AlarmMaster.mainMenuToastOverrideLength = 1;
		mainMenu.introToast();
		
		//Update ad display
		MainMenu.showAd(this, R.id.textViewMainMenuAd, false);
    	
	    // mHandler is created here on the UI thread so that licensing results, which may arrive on
	    // another thread, can be posted back to it.
	    if(!hasCheckedLicense && !trial && !free)
	    {
	        mHandler = new Handler();
	        String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
	        mChecker = new LicenseChecker(
	        this, new ServerManagedPolicy(this,
	                new AESObfuscator(SALT, getPackageName(), deviceId)),
	                BASE64_PUBLIC_KEY );  // Your public licensing key.
	    	doCheck();
	    }
	    
	    // Free and debug builds skip the server and are treated as licensed.
	    if(trial || free)
	    {
	    	isLicenseOK = true;
	    	hasCheckedLicense = true;
	    }
	    
		//'whats new' message
		WhatsNewDialog whatsNewDialog = new WhatsNewDialog();
		// The returned dialog is kept so that onPause can dismiss it; null means there is nothing
		// to dismiss.
		whatsNew = whatsNewDialog.show(this, settings);
		
		//show first time help message
		helpDialog = new HelpDialog(this);
		helpDialog.show(HelpDialog.HelpTypeT.initial, null);
    }
    
    @Override 
    public void onPause()
    {
    	Settings.introActivity = this;
    	
    	super.onPause();
    	Settings.doutsub("IntroActivity #" + this.hashCode() + " onPause", -1L);
    	
	    mainMenu.cancelTimer();
    	if(mainMenu != null) mainMenu.onAdPause();
    	
    	// Each dialog is dismissed and its reference cleared on pause so that none outlives the
    	// window that showed it.
    	if(whatsNew != null)
    	{
    		whatsNew.dismiss();
    		whatsNew = null;
    	}
    	
    	if(helpDialog != null)
    	{
    		if(helpDialog.dialog != null)
    		{
	    		helpDialog.dialog.dismiss();
	    		helpDialog.dialog = null;
    		}
    	}
    	
    	if(adapter != null)
    	{
	    	if(adapter.removeDialog != null)
	    	{
	    		adapter.removeDialog.dismiss();
	    		adapter.removeDialog = null;
	    	}
	    	
	    	if(adapter.audioPicker != null)
	    	{
	    		if(adapter.audioPicker.dialog != null) adapter.audioPicker.dialog.dismiss();
	    		adapter.audioPicker.dialog = null;
	    	}
    	}
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	Settings.doutsub("IntroActivity #" + this.hashCode() + " onDestroy", -1L);
    	Settings.introActivity = null;
    	// mChecker is null unless onResume started a license check; its onDestroy releases the
    	// checker's connection to the licensing service.
    	if(mChecker != null) mChecker.onDestroy();
    	
    	if(mainMenu != null) mainMenu.onAdDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    	
    	// Applies the fade pair to the transition started by leaving this screen.
    	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    
    //licensing stuff
    
    private static String
    BASE64_PUBLIC_KEY = "REPLACE_WITH_PLUS_LICENSE_KEY";

    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    public static boolean isLicenseOK = false, hasCheckedLicense = false;
    
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker = null;
    // A handler on the UI thread.
    private Handler mHandler;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 1 builds the retry dialog and any other id builds the buy dialog, matching
        // displayDialog, which passes 1 for retry and 0 otherwise.
        boolean bRetry = id == 1;
        final boolean retryFinal = bRetry;
        return new AlertDialog.Builder(this)
            .setTitle(R.string.unlicensed_dialog_title)
            .setMessage(bRetry ? R.string.unlicensed_dialog_retry_body :
                R.string.unlicensed_dialog_body)
            .setCancelable(false)
            .setPositiveButton(bRetry ? R.string.retry_button :
                R.string.buy_button, new DialogInterface.OnClickListener() {
            boolean mRetry = retryFinal;
            public void onClick(DialogInterface dialog, int which) {
                // Retry runs the same checker again. Buy opens the store page for this package,
                // then clears settings and finishes so that the next start initializes from
                // scratch.
                if ( mRetry ) {
                    doCheck();
                } else {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("http://market.android.com/details?id=" +
                    	getPackageName()));
                    startActivity(marketIntent);
                    settings = null;
                    finish();
                }
            }
        })
   .setNegativeButton(R.string.quit_button,
           new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	   
            	   // Quitting also nulls settings, so initializeApp reloads everything on the next
            	   // screen.
            	   settings = null;
                   finish();
               }
           })
   .create();
    }
    
    private void doCheck() {
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    private void displayDialog(final boolean showRetry)
	{
        // showDialog must run on the UI thread, so the call is posted through mHandler, which
        // onResume created there.
        mHandler.post(new Runnable()
        {
            public void run() {
				TimerLog.add(TimerLog.IA_DD);

                showDialog(showRetry ? 1 : 0);
            }
        });
    }
    
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {
        /**
         * Any allow result, RETRY included, marks the license valid; the switch only logs which
         * one arrived.
         */
        public void allow(int policyReason) {
			TimerLog.add(TimerLog.IA_A);
			
            if (isFinishing()) {
                    // Don't update UI if Activity is finishing.
                    return;
            }
			
			switch(policyReason)
			{
			case Policy.LICENSED: Settings.doutsub("Liscense: LICENSED"); break;
			case Policy.NOT_LICENSED: Settings.doutsub("Liscense: NOT LICENSED"); break;
			case Policy.RETRY: Settings.doutsub("Liscense: RETRY"); break;
			}
			
			isLicenseOK = true;
			hasCheckedLicense = true;
        }
        
        public void dontAllow(int policyReason) {
			TimerLog.add(TimerLog.IA_D);
			
            if (isFinishing()) {
                    // Don't update UI if Activity is finishing.
                    return;
            }
			
			switch(policyReason)
			{
			case Policy.LICENSED: Settings.doutsub("Not Allowed, Liscense: LICENSED"); break;
			case Policy.NOT_LICENSED: Settings.doutsub("Not Allowed, Liscense: NOT LICENSED"); break;
			case Policy.RETRY: Settings.doutsub("Not Allowed, Liscense: RETRY"); break;
			}
			
            // Should not allow access. The app informs the user with a
            // dialog that takes the user to Market.
            // If the reason for the lack of license is that the service is
            // unavailable or there is another problem, we display a
            // retry button on the dialog and a different message.
            displayDialog(policyReason == Policy.RETRY);
        }

        /**
         * A setup or call error always gets the retry dialog.
         */
        public void applicationError(int errorCode) {
			TimerLog.add(TimerLog.IA_E);
			
            if (isFinishing()) {
                    // Don't update UI if Activity is finishing.
                    return;
            }
			
            // The license checker library was set up or called incorrectly.
            Settings.doutsub("LISCENSING ERROR #" + errorCode);
            displayDialog(true);
        }
    }
    
	//classes
    class AlarmsChange implements MainMenu.MainMenuChange
	{
		/**
		 * Turning the master switch on or off redraws every alarm row.
		 */
		@Override
		public void masterPower(boolean isOn)
		{
			adapter.notifyDataSetChanged();
		}
	}
}
