/*
 * Shows and edits the settings of one alarm style, whose zero-based index comes from the SCALE
 * extra, split into four pages: alarm, pre-alarm, snooze and challenge. The activity binds to
 * AlarmService so the page buttons can start test playback; boundService stays null until the
 * connection callback runs, and until then a test tap does nothing. getSettingNames switches the
 * page by setting currCatagory, the banner, the safety text and the button styles, and returns the
 * setting keys that the adapter lists from the shared settingList. When test playback starts, a
 * radio callback opens a dialog whose Stop button or cancel ends the test through the service.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronix.surefirealarmlib.AlarmService.LocalBinder;
import com.ixronix.surefirealarmlib.Radio.RadioReturn;
import com.ixronix.surefirealarmlib.Radio.StationError;
import com.ixronix.surefirealarmlib.Settings.ChallengeEnabledT;
import com.ixronix.surefirealarmlib.Settings.PreAlarmVolumeT;
import com.ixronix.surefirealarmlib.Settings.ScalesT;

import java.util.ArrayList;
import java.util.Arrays;

public class LevelSettingsListActivity extends Activity {
	
	/**
	 * Assigned in onServiceConnected and cleared in onServiceDisconnected, so callers check it for
	 * null first.
	 */
	public AlarmService boundService;
	private ServiceConnection connection;
	Context context;
	/**
	 * Set as soon as bindService is requested, whether or not the connection has come up yet; it
	 * keeps doUnbindService from unbinding twice.
	 */
	boolean isBound;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView, or the layout
		// would inflate with the default theme.
		setTheme(Settings.themeID[Settings.currTheme.ordinal()]);
		
		super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.level_settings);
        
        context = getApplicationContext();
        
        IntroActivity.initializeApp(getApplicationContext(), false, true, true);
		// Binding is asynchronous, so boundService is still null when the rest of onCreate runs.
		doBindService();
        
		
        Bundle extras = getIntent().getExtras();
        // The banner shows the one-based number, e.g. SCALE 2 gives "Style 3 Alarm".
        scaleNum = extras.getInt("SCALE");
        
        ImageView iv = (ImageView) findViewById(R.id.imageBigScale);
        iv.setImageResource(Settings.themeIconsCropped[Settings.currTheme.ordinal()][scaleNum]);
        
        tvCatagory = (TextView)findViewById(R.id.textViewCatagory);
        tvCatagory.setText("Style " + (scaleNum+1) + " Alarm");
        
        tvSafety = (TextView)findViewById(R.id.textViewSafety);
        
        
        
        // Array positions match the category indexes 0 to 3 used by currCatagory, getSettingNames
        // and its label arrays.
        btnTests[0] = ((Button)findViewById(R.id.buttonTestPreAlarm));
        btnTests[1] = ((Button)findViewById(R.id.buttonTestAlarm));
        btnTests[2] = ((Button)findViewById(R.id.buttonTestSnooze));
        btnTests[3] = ((Button)findViewById(R.id.buttonTestChallenge));
        
        
        settingList = new ArrayList<ScalesT>();
        // Opens on category 0; the adapter holds this same list, so later clear and addAll calls
        // change the rows once notifyDataSetChanged is called.
        settingList.addAll(Arrays.asList(getSettingNames(0, btnTests, tvCatagory, scaleNum)));
        
        final ListView lv = (ListView)findViewById(R.id.scrollSettings);
        adapter = new LevelSettingsListAdapter(this, settingList, lv, IntroActivity.settings, scaleNum);
        lv.setAdapter(adapter);
        
        
        // Each page button works in two steps: the first tap switches to its page, and a tap while
        // that page is already shown runs its test.
        btnTests[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currCatagory == 0)
				{
					if(boundService != null)
					{
						AlarmService.alarmFinishedCalls = null;
						// The test alarm number is the style index offset by ALARM_NUM_TEST, e.g.
						// style 2 is started as 2 + ALARM_NUM_TEST.
						boundService.startAlarm(scaleNum+AlarmService.ALARM_NUM_TEST, LevelSettingsListActivity.this, new LevelSettingsRadioReturn());
					}
				}
				else
					flipPage(0);
			}
        });
        btnTests[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currCatagory == 1)
				{
					if(boundService != null)
					{
						// The pre-alarm test runs only when this style's preAlarmVolume choice is
						// not the noPreAlarm index; otherwise the user is told to turn it on.
						if(IntroActivity.settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[ScalesT.preAlarmVolume.ordinal()]) != PreAlarmVolumeT.noPreAlarm.ordinal())
						{
							AlarmService.alarmFinishedCalls = null;
							boundService.startPreAlarm(scaleNum+AlarmService.ALARM_NUM_TEST, -1L, LevelSettingsListActivity.this, new LevelSettingsRadioReturn());
						}
						else
							new AlertDialog.Builder(LevelSettingsListActivity.this).setMessage("Please turn on pre-alarm to test.").show();
					}
				}
				else
					flipPage(1);
			}
        });
        // Snooze has no test, so every tap reloads the snooze page, even when it is already shown.
        btnTests[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				flipPage(2);
			}
        });
        btnTests[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currCatagory == 3)
				{
					
					// Starts ChallengeActivity in test mode for this style, but only when the
					// challengeEnabled choice is on.
					if(IntroActivity.settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[ScalesT.challengeEnabled.ordinal()]) == ChallengeEnabledT.on.ordinal())
					{
						Settings.doutsub("Challenge being called by levelSettingsListActivity");
						Intent intent = new Intent(context, ChallengeActivity.class);
						intent.putExtra("ISTEST", true);
						intent.putExtra("TESTSCALE", scaleNum);
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				        startActivity(intent);
					}
					else
						new AlertDialog.Builder(LevelSettingsListActivity.this).setMessage("Challenges not enabled!  Enable challenges to test.").setPositiveButton("Okay", null).show();
				}
				else
					flipPage(3);
			}
        });
    }
	
	void doBindService() {
	    connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				boundService = ((LocalBinder) service).getService();
				
				
			}
			public void onServiceDisconnected(ComponentName className) {
				boundService = null;

			}
		};
		// Uses the application context assigned in onCreate, so this must run after that
		// assignment.
		bindService(new Intent(context, AlarmService.class), connection, Context.BIND_AUTO_CREATE);
		isBound = true;
		
	}
	void doUnbindService() {
	    if (isBound) {
	    	unbindService(connection);
	    	isBound = false;
	        
	    }
	}
	
	/**
	 * Clears the rows at once so the old page vanishes, then rebuilds the new page 75 ms later on
	 * the UI thread's handler.
	 */
	void flipPage(final int newPage){
		settingList.clear();
		adapter.notifyDataSetChanged();
		if(handler == null)
			handler = new Handler();
		// Without cancelling, two quick taps would each leave a pending rebuild, and both would
		// append to the cleared list, mixing two pages' rows.
		handler.removeCallbacksAndMessages(null);  //cancel existing runnables
		handler.postDelayed(new Runnable() {
			public void run() {
				TimerLog.add(TimerLog.LS_FP);
				ScalesT[] s = getSettingNames(newPage, btnTests, tvCatagory, scaleNum);
				settingList.addAll(Arrays.asList(s));
				adapter.notifyDataSetChanged();
				
			}}, 75);
	}
	
	public void setSafetyText(int scaleNum){
		// Element 0 is the safety level label and element 1 is the detail text shown in the
		// dialog.
		final String[] safetyText = AlarmMaster.getSafetyText(IntroActivity.settings, scaleNum);
		final View.OnClickListener safetyClickListener = new View.OnClickListener() {
    		@Override
            public void onClick(View v) {
    			AlertDialog.Builder dialog = new AlertDialog.Builder(LevelSettingsListActivity.this);
            	
            	dialog.setMessage(safetyText[1]).setPositiveButton("OK", null).setTitle("Safety Warnings:").show();
            }
      	};
		// At level "High" there are no details to show, so both views lose their click listeners;
		// at any other level both the safety line and the banner open the details dialog.
		if(safetyText[0] == "High")
		{
			tvSafety.setText("Safety: " + safetyText[0]);
			tvSafety.setOnClickListener(null);
	    	tvCatagory.setOnClickListener(null);
		}
		else	
		{
			// "Medium" is shortened to "Med." in the label; other levels are shown as returned.
			if(safetyText[0] == "Medium")
				tvSafety.setText("Safety: Med. (touch for details)");
			else
				tvSafety.setText("Safety: " + safetyText[0] + " (touch for details)");
			tvSafety.setOnClickListener(safetyClickListener);
	    	tvCatagory.setOnClickListener(safetyClickListener);
		}
		
	}
	
	/**
	 * Index of the page now shown, 0 to 3; the click handlers compare it with their own index to
	 * choose between testing and flipping.
	 */
	int currCatagory;
	final int MAX_CATAGORIES = 4;
	LevelSettingsListAdapter adapter = null;
	Button btnTests[] = new Button[MAX_CATAGORIES];
	TextView tvCatagory = null;
	TextView tvSafety = null;
	Handler handler = null;
	ArrayList<ScalesT> settingList = null;
	int scaleNum = 0;
	
	/**
	 * Besides returning the keys, it sets currCatagory, the banner text, the safety text and every
	 * button's label and colours; catagory must be 0 to 3, since bannerText is indexed before any
	 * check.
	 */
	private ScalesT[] getSettingNames(int catagory, Button[] btnTests, TextView tvCatagory, int scaleNum){
		
		
		ScalesT[] settingNames = null;
		
		String[] btnSet = 		{"Test\nAlarm", 	"Test\nPre-Alarm", "Snooze\nSettings", "Test\nChallenge"};
		String[] btnNotSet =    {"Alarm\nSettings", "Pre-Alarm\nSettings", "Snooze\nSettings", "Challenge\nSettings"};
		String[] bannerText = {"Style " + (scaleNum+1) + " Alarm", "Style " +(scaleNum+1) + " Pre-Alarm", "Style " +(scaleNum+1) + " Snooze", "Style " +(scaleNum+1) + " Challenge"};
		
		currCatagory = catagory;
		tvCatagory.setText(bannerText[catagory]);
		
		setSafetyText(scaleNum);
		
		for(int i = 0; i < MAX_CATAGORIES; ++i)
		{
			// The selected button gets its btnSet label, such as "Test\nAlarm", and the selected
			// theme colours; the others get their "Settings" label and the unselected ones.
			if(catagory == i)
			{
				btnTests[i].setText(btnSet[i]);
				btnTests[i].setTextColor(getResources().getColor(Settings.themeButtonSelectedColor[Settings.currTheme.ordinal()]));
				btnTests[i].setBackgroundResource(Settings.themeButtonSelected[Settings.currTheme.ordinal()]);
			}
			else
			{
				btnTests[i].setText(btnNotSet[i]);
				btnTests[i].setTextColor(getResources().getColor(Settings.themeButtonUnselectedColor[Settings.currTheme.ordinal()]));
				btnTests[i].setBackgroundResource(Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
			}
		}
		
		// Each page lists its ScalesT keys in display order; the adapter renders one row for each
		// key.
		if(catagory == 0)
			settingNames = new ScalesT[]{ ScalesT.alarmVolume, ScalesT.alarmAudioName, ScalesT.alarmDuration, ScalesT.alarmFade, ScalesT.alarmVibePulse, ScalesT.alertDisplay, ScalesT.alarmOnCall};
		if(catagory == 1)
			settingNames = new ScalesT[]{ ScalesT.preAlarmVolume, ScalesT.preAlarmAudioName, ScalesT.preAlarmOffset, ScalesT.preAlarmFade};
		if(catagory == 2)
			settingNames = new ScalesT[]{ ScalesT.snoozeType, ScalesT.snoozeDuration, ScalesT.snoozeProgressive, ScalesT.snoozeLimit, ScalesT.snoozePreAlarm};
		if(catagory == 3)
			settingNames = new ScalesT[]{ ScalesT.challengeEnabled, ScalesT.challengeType, ScalesT.challengeDiff, ScalesT.challengeLength};
		
		return settingNames;
	}
	
	
	
	private void testingDialog(boolean isPreAlarm){
		// Both the Stop button and cancelling the dialog, by back press or outside touch, stop the
		// test through the service.
		DialogInterface.OnClickListener stopAlarmTest = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	
    	    	boundService.stop("LevelSettingsListActivity.onCreate:0", true);
    	    }
    	};
    	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
		    	boundService.stop("LevelSettingsListActivity.onCreate:0a", true);
			}
    		
    	};
    	AlertDialog.Builder builder = new AlertDialog.Builder(LevelSettingsListActivity.this);
    	String pre = "";
    	// With isPreAlarm true the message reads "Pre-Alarm should be playing.  If not, check
    	// Pre-Alarm Volume setting."
    	if(isPreAlarm) pre = "Pre-";
    	builder.setMessage( pre+ "Alarm should be playing.  If not, check " + pre + "Alarm Volume setting.")
    	       .setPositiveButton("Stop", stopAlarmTest).setOnCancelListener(onCancelListener).show();
		
	}
	
	@Override
	public void onBackPressed() {
	   super.onBackPressed();
	   // Called after super.onBackPressed so the fade replaces the default closing animation.
	   overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override 
	public void onPause(){
		super.onPause();
		if(adapter != null)
		{
			if(adapter.audioPicker != null)
			{
				if(adapter.audioPicker.dialog != null)
					adapter.audioPicker.dialog.dismiss();
				adapter.audioPicker.dialog = null;
			}
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs initializeApp again on each resume, before the ad is shown in the layout's ad view.
		IntroActivity.initializeApp(getApplicationContext(), false, true, true);
		MainMenu.showAd(this, R.id.textViewLevelListAd, true);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(handler != null)
			handler.removeCallbacksAndMessages(null);
		doUnbindService();
		
	}
	
	/**
	 * Receives test playback events from Radio; canceled stops the test, and started shows the
	 * stop dialog.
	 */
	class LevelSettingsRadioReturn implements RadioReturn{
		@Override
		public void canceled(boolean isFromError) {
			Settings.dout("test: internet radio canceled");
			// An error-caused cancel also shows a message before the test is stopped.
			if(isFromError)
				new AlertDialog.Builder(LevelSettingsListActivity.this).setMessage("Radio station not responding.  If this continues, you can notify the developer by pressing \"Report a bug!\" in the \"Settings\" menu.").setPositiveButton("OK", null).show();
			boundService.stop("LevelSettingsListActivity.LevelSettingsRadioReturn.canceled:0", true);
		}

		@Override
		public void finished(StationError error) {
			
			
		}

		@Override
		public void started() {
			// The dialog is built inside runOnUiThread, and currCatagory 1 selects the pre-alarm
			// wording.
			runOnUiThread(new Runnable() {public void run() {
				testingDialog(currCatagory == 1);
			}});
			
		}
    	
    }
	
	
}
