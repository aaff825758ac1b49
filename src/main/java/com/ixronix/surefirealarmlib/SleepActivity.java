/*
 * Runs a sleep-timer screen: it shows the current time as themed digit images, the time until the
 * next alarm, the chosen sleep audio and the minutes left, and it lets the user start or stop
 * timed playback. At creation it binds to AlarmService. Play, stop, skip and timer requests go
 * through the bound instance. The service reports back through SleepCallsClass and
 * SleepRadioReturn, and both hop onto the UI thread before touching views. A Timer fires every six
 * seconds and posts a refresh to the main-thread Handler. Playback state is static and is also
 * written to the instance bundle, so a recreated screen picks it up again.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SleepActivity extends Activity
{
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	static final String STATE_IS_PLAYING = "isPlaying";
	static final String STATE_CURRENT_SONG = "currentSong";
	static final String STATE_PLAY_TIME_START = "playTimeStart";
	static final String STATE_PLAY_TIME_END = "playTimeEnd";
	
	/**
	 * Static so the state outlives any single instance of this screen. Only playListener,
	 * SleepCallsClass.stop and SleepRadioReturn.canceled write it.
	 */
	public static boolean isPlaying = false;
	static String currentSong = null;
	/**
	 * Wall-clock milliseconds; playTimeEnd is playTimeStart plus the sleepTime setting converted
	 * from minutes.
	 */
	static long playTimeStart, playTimeEnd;
	
	/**
	 * Set when the picker returns a new pick, so the next sleepStart is told to ignore
	 * randomizing. It is cleared right after that call, so it applies once.
	 */
	boolean ignoreIsRandomized = false;
	
	/**
	 * -1 means not yet captured. The first focus gain records the layout padding, so later
	 * rescaling multiplies the original value rather than an already scaled one.
	 */
	int bMinutesOriginalPadding =-1, bPlayOriginalPadding = -1;
	/**
	 * The TimerTask runs on the Timer's own thread, which is why updateView goes through handler.
	 */
	Timer updateTimer = new Timer();
	TimerTask updateTimerTask;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there.
	 */
	Handler handler = new Handler();
	
	boolean isLandscape;
	
	LinearLayout lDigits, lAmPm;
	TextView tvNext, tvSong, tvMinutes, tvMinutesRemaining;
	Button bMusic, bPlay;
	RelativeLayout mainLayout, rlSleep;
	CheckBox cbRandomize;
	
	AudioPicker audioPicker = null;
	
	Context context;
	
	/**
	 * Null until onServiceConnected and again after a disconnect; every caller checks for null
	 * before using it.
	 */
	public AlarmService boundService;
	boolean isBound;
	private ServiceConnection connection;
	
	/**
	 * isBound is set as soon as the bind is requested, not when the connection arrives;
	 * doUnbindService relies on it.
	 */
	void doBindService()
	{
		connection = new AlarmServiceConnection();
		
		bindService(new Intent(context, AlarmService.class), connection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	/**
	 * The guard stops a second unbind on a connection that was already released.
	 */
	void doUnbindService()
	{
		if(isBound)
		{
			// Detach our existing connection.
			unbindService(connection);
			isBound = false;
		}
	}
	
	class AlarmServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the localBinder with an
			// explicit interface that we can use to interact with the service.
			boundService = ((AlarmService.LocalBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			boundService = null;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		Settings.sleepActivity = this;
		
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		setTheme(Settings.themeIDFull[Settings.currTheme.ordinal()]);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.sleep);
    	
    	IntroActivity.initializeApp(getApplicationContext(),false,true,true);
    	
    	context = this;
    	
    	// Binding completes asynchronously, so boundService can still be null during the first
    	// taps; the listeners skip their work in that case.
    	doBindService();
    	
    	bPlay			= (Button) findViewById(R.id.buttonSleepPlay);
    	bMusic			= (Button) findViewById(R.id.buttonMusic);
    	lDigits			= (LinearLayout) findViewById(R.id.layoutSleepDigits);
    	lAmPm			= (LinearLayout) findViewById(R.id.amPmSleepLayout);
    	mainLayout		= (RelativeLayout) findViewById(R.id.RelativeLayoutSleep);
    	tvNext			= (TextView) findViewById(R.id.textViewNext);
    	tvSong			= (TextView) findViewById(R.id.textViewSleepSongName);
    	tvMinutes	= (TextView) findViewById(R.id.textViewMinutes);
    	tvMinutesRemaining	= (TextView) findViewById(R.id.textViewMinutesRemaining);
    	cbRandomize		= (CheckBox) findViewById(R.id.checkBoxRandomize);
    	
    	tvSong.setOnClickListener(nextListener);
    	tvMinutes.setOnClickListener(minutesListener);
    	tvMinutesRemaining.setOnClickListener(minutesListener);
    	bPlay.setOnClickListener(playListener);	
    	bMusic.setOnClickListener(musicListener);
    	cbRandomize.setOnCheckedChangeListener(randomizeListener);
    	
    	// The listener is attached before this, so a setChecked that changes the state fires
    	// randomizeListener, which writes the same value back.
    	if ( IntroActivity.settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepRandomize.ordinal()]).equals(Settings.sleepRandomize[Settings.SleepRandomizeT.on.ordinal()]))
    	{
    		cbRandomize.setChecked(true);
    	}
    	else
    	{
    		cbRandomize.setChecked(false);    		
    	}
    	
    	if (savedInstanceState != null)
    	{
    		isPlaying 		= savedInstanceState.getBoolean(STATE_IS_PLAYING);
    		currentSong		= savedInstanceState.getString(STATE_CURRENT_SONG);
    		playTimeStart	= savedInstanceState.getLong(STATE_PLAY_TIME_START);
    		playTimeEnd		= savedInstanceState.getLong(STATE_PLAY_TIME_END);
    		
    		// After recreation during playback, the service's callback object is replaced with one
    		// tied to this instance, so stop and file-name updates reach the live screen.
    		if (isPlaying)
    			AlarmService.sleepCalls = new SleepCallsClass();
    	}
    	
    	// View refresh fires every six seconds (6000ms)
    	updateTimerTask = new TimerTask()
    	{
    		@Override
            public void run()
    		{
    			TimerLog.add(TimerLog.S_UV);
    			updateView();
    		}
    	};
    	// A delay of 0 gives an immediate first refresh, then one every 6000 ms.
    	updateTimer.schedule(updateTimerTask, 0, 6000);	    	
	}

	/**
	 * Can be called from the timer thread. It posts the work so the digits, alarm text, song line
	 * and minutes are all set on the main thread, in that order.
	 */
	void updateView()
	{
		handler.post(new Runnable(){
			@Override
			public void run()
			{
				TimerLog.add(TimerLog.S_UV2);
				setDigitsToNow();
				setNextAlarmText();
				updateSong();
				updateSleepTime();				
			}
		});
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putBoolean(STATE_IS_PLAYING, isPlaying);
		savedInstanceState.putString(STATE_CURRENT_SONG, currentSong);
		savedInstanceState.putLong(STATE_PLAY_TIME_START, playTimeStart);
		savedInstanceState.putLong(STATE_PLAY_TIME_END, playTimeEnd);
		super.onSaveInstanceState(savedInstanceState);
	}	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Called after super.onBackPressed so the fade animations replace the default exit
		// transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		IntroActivity.initializeApp(getApplicationContext(),false,true,true);
	}	
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Closes any open picker dialog so it doesn't outlive the paused screen. The field is
		// nulled to mark it closed.
		if (audioPicker != null && audioPicker.dialog != null)
		{
			audioPicker.dialog.dismiss();
			audioPicker.dialog = null;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The task is cancelled and the timer purged before the static reference and wake lock are
		// released, so no new refreshes are scheduled for this dead screen.
		updateTimerTask.cancel();
		updateTimer.purge();
		updateTimer = null;
		Settings.doutsub("sleep destroyed");
		doUnbindService();
		AlarmMaster.wakeLockOff();
		
		Settings.sleepActivity = null;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		final float BASE_WIDTH;
		float sizeMult, lesserSizeMult;
		int paddingLarge, paddingSmall;
	
		if (hasFocus)
		{
			// Taller than wide is treated as portrait with a 360 base width; otherwise landscape
			// with 640. Example: a portrait width of 720 gives sizeMult 2.0.
			if (mainLayout.getHeight() > mainLayout.getWidth())
			{
				isLandscape = false;
				BASE_WIDTH = 360;
				sizeMult = (float) mainLayout.getWidth()/BASE_WIDTH;
			}
			else
			{
				isLandscape = true;
				BASE_WIDTH = 640;
				sizeMult = (float) mainLayout.getWidth()/BASE_WIDTH;
			}
            
            // Damps the growth. With sizeMult 2.0, lesserSizeMult becomes 1.6 and sizeMult becomes
            // 1.875, so a 20 px play label becomes 37.5 px.
            lesserSizeMult = 1+(sizeMult - 1)*0.6f;
			sizeMult = 1+(sizeMult - 1)*0.875f;
            
			// The small-padding baseline is taken from bMusic despite the field name; it feeds
			// paddingSmall.
			if (bMinutesOriginalPadding == -1) bMinutesOriginalPadding = bMusic.getPaddingLeft();
			if (bPlayOriginalPadding == -1) bPlayOriginalPadding = bPlay.getPaddingLeft();
			
            paddingSmall = (int)(bMinutesOriginalPadding*lesserSizeMult);
			paddingLarge = (int)(bPlayOriginalPadding*sizeMult);
			
			bPlay.setPadding(paddingLarge,paddingLarge,paddingLarge,paddingLarge);
			// bMusic gets two thirds of paddingSmall horizontally and one third vertically.
			// Example: a baseline of 10 at 1.6 gives 16, so 10 sides and 5 top and bottom.
			bMusic.setPadding(paddingSmall*2/3,paddingSmall/3,paddingSmall*2/3,paddingSmall/3);
			
			tvNext.setPadding(paddingSmall/2, 0, paddingSmall/2, 0);
			tvSong.setPadding(paddingSmall/2, tvSong.getPaddingTop(), paddingSmall/2, tvSong.getPaddingBottom());
			// Only the left padding of tvMinutes is rescaled; the other three sides are kept.
			tvMinutes.setPadding(paddingSmall/2, tvMinutes.getPaddingTop(), tvMinutes.getPaddingRight(), tvMinutes.getPaddingBottom());
			
			bPlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20*sizeMult);
			bMusic.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*sizeMult);
			cbRandomize.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*sizeMult);			
            
			if (isLandscape)
			{
				// Heights are written straight into the existing layout params, scaled like the
				// text.
				lDigits.getLayoutParams().height = (int)(100*sizeMult);
				lAmPm.getLayoutParams().height = (int)(35*sizeMult);
			}
			else
			{
				lDigits.getLayoutParams().height = (int)(85*sizeMult);
				lAmPm.getLayoutParams().height = (int)(35*sizeMult);
			}
            
			// Refreshes the button on every focus gain as well as after play toggles.
			updatePlayButton();
		}
	}
	
	/**
	 * Reads the stored audio type as a SortTypeT index. Ambients are labelled " Ambient" and every
	 * other type " Music". The wake lock is released first and taken again only while playing, so
	 * it is held only during playback. While stopped, the notification is turned off only when the
	 * showIcon setting is no.
	 */
	void updatePlayButton()
	{
		Settings.doutsub("SleepActivity.updatePlayButton()");
		final String alarmTypeString;
		// The stored index must lie within SortTypeT.values() or the array access throws.
		AudioPicker.SortTypeT ast = AudioPicker.SortTypeT.values()[IntroActivity.settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.sleepAudioType.ordinal()])];
		
		switch (ast)
		{
		case ambients:
			alarmTypeString = " Ambient";
			break;
		default:
			alarmTypeString = " Music";
			break;
		}
		
		AlarmMaster.wakeLockOff();
		
		AlarmService.updateNotification(getApplicationContext());
		
		if (isPlaying)
		{
			AlarmMaster.wakeLockOn(context);
			
			bMusic.setVisibility(View.INVISIBLE);
			cbRandomize.setVisibility(View.INVISIBLE);
			
			Drawable img = getResources().getDrawable(Settings.themeStop[Settings.currTheme.ordinal()]);
			img.setBounds( 0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight() );
			bPlay.setCompoundDrawables(img, null, null, null);
			bPlay.setText("Stop" + alarmTypeString);
			
			AlarmService.notificationOn(getApplicationContext());
		}
		else
		{		
			bMusic.setVisibility(View.VISIBLE);
			cbRandomize.setVisibility(View.VISIBLE);
			
			Drawable img = getResources().getDrawable(Settings.themePlay[Settings.currTheme.ordinal()]);
			img.setBounds( 0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight() );
			bPlay.setCompoundDrawables(img, null, null, null);
			bPlay.setText("Play" + alarmTypeString);
			
			if (IntroActivity.settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.showIcon.ordinal()]) == Settings.ShowIconT.no.ordinal())
				AlarmService.notificationOff(getApplicationContext());
		}
	}
	
	
	void updateSleepTime()
	{
		if (isPlaying)
		{
			// Integer division truncates, so +1 rounds up. Example: 90,000 ms left gives 1 + 1 =
			// 2. A small negative remainder such as -30,000 ms truncates to 0 and still shows 1.
			tvMinutes.setText(Long.toString(((playTimeEnd-System.currentTimeMillis())/60/1000)+1));
			tvMinutesRemaining.setText("Min. Remaining");
		}
		else
		{
			// While stopped, shows the configured sleep length instead of a countdown.
			tvMinutes.setText(IntroActivity.settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepTime.ordinal()]));
			tvMinutesRemaining.setText("Min. Sleep Time (touch to change)");
		}
	}
	
	void updateSong()
	{
		if (isPlaying && currentSong != null)
		{
			final AudioPicker.SortTypeT ast = AudioPicker.SortTypeT.values()[IntroActivity.settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.sleepAudioType.ordinal()])];
			// Radio gets no "touch for next" hint because nextListener ignores taps for radio.
			if (ast == AudioPicker.SortTypeT.radio) tvSong.setText("Playing "+currentSong);
			else tvSong.setText("Playing "+currentSong+" (touch for next)");
		}
		else
		{
			tvSong.setText(IntroActivity.settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepAudioName.ordinal()]));
		}
	}
	
	/**
	 * Calendar.HOUR runs 0 to 11, so 0 is shown as 12. Example: 00:05 becomes 12:05 with AM lit,
	 * since pmam stays 0.
	 */
	void setDigitsToNow()
	{
		int pmam, hr, mn;
		
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		pmam=0;
		if (now.get(Calendar.AM_PM) == Calendar.PM) pmam=1;
		hr = now.get(Calendar.HOUR);
		if (hr == 0) hr=12;
		mn = now.get(Calendar.MINUTE);

		setDigits(hr,mn,pmam);		
	}
	
	/**
	 * Expects hr from 1 to 12 and min from 0 to 59, so every index into themeAlarmDigits is a
	 * single digit 0 to 9.
	 */
	void setDigits(int hr, int min, int amPm)
	{
		ImageView ivHr2, ivHr1, ivMin2, ivMin1;
		
		ivHr2  = (ImageView) findViewById(R.id.imageViewSleepHr2);
		ivHr1  = (ImageView) findViewById(R.id.imageViewSleepHr1);
		ivMin2 = (ImageView) findViewById(R.id.imageViewSleepMin2);
		ivMin1 = (ImageView) findViewById(R.id.imageViewSleepMin1);
		
		// A zero tens digit of the hour shows the "off" image rather than a 0. Example: 9 shows as
		// blank then 9.
		if (hr/10 == 0)	ivHr2.setImageResource(Settings.themeAlarmDigitOff[Settings.currTheme.ordinal()]);
		else			ivHr2.setImageResource(Settings.themeAlarmDigits[hr/10][Settings.currTheme.ordinal()]);
		
		ivHr1.setImageResource(Settings.themeAlarmDigits[hr%10][Settings.currTheme.ordinal()]);
		ivMin2.setImageResource(Settings.themeAlarmDigits[min/10][Settings.currTheme.ordinal()]);
		ivMin1.setImageResource(Settings.themeAlarmDigits[min%10][Settings.currTheme.ordinal()]);
			
		ImageView ivAM = (ImageView) findViewById(R.id.imageViewSleepAM);
		ImageView ivPM = (ImageView) findViewById(R.id.imageViewSleepPM);
		
		if (amPm==0)
		{
			ivAM.setImageResource(Settings.themeAlarmAmOn[Settings.currTheme.ordinal()]);
			ivPM.setImageResource(Settings.themeAlarmPmOff[Settings.currTheme.ordinal()]);
		}
		else
		{
			ivAM.setImageResource(Settings.themeAlarmAmOff[Settings.currTheme.ordinal()]);
			ivPM.setImageResource(Settings.themeAlarmPmOn[Settings.currTheme.ordinal()]);
		}		
	}
	
	void setNextAlarmText()
	{
		// Needs both a future non-pre alarm time (anything above -1) and the master switch on.
		if (AlarmMaster.nextFutureNotPreAlarmTime > -1 && AlarmMaster.masterSwitchOn)
			tvNext.setText("Alarm rings in " + AlarmMaster.timeTillNextAlarm());
		else
			tvNext.setText("No Alarms Set To Ring");
	}
	
	/**
	 * Persists the on or off value. Its own setChecked call matches the current state, so it
	 * doesn't fire the listener again.
	 */
	OnCheckedChangeListener randomizeListener = new OnCheckedChangeListener()
	{	
		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked)
		{
			if (isChecked)
			{
				IntroActivity.settings.generalSettings.setPair(Settings.general[Settings.GeneralT.sleepRandomize.ordinal()], Settings.sleepRandomize[Settings.SleepRandomizeT.on.ordinal()]);
				cbRandomize.setChecked(true);
			}
			else
			{
				IntroActivity.settings.generalSettings.setPair(Settings.general[Settings.GeneralT.sleepRandomize.ordinal()], Settings.sleepRandomize[Settings.SleepRandomizeT.off.ordinal()]);
				cbRandomize.setChecked(false);				
			}				
		}
	};
	
	/**
	 * A skip is sent only for non-radio audio, while playing and with the service bound.
	 */
	OnClickListener nextListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			final AudioPicker.SortTypeT ast = AudioPicker.SortTypeT.values()[IntroActivity.settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.sleepAudioType.ordinal()])];
			if (ast != AudioPicker.SortTypeT.radio)
			{
				Settings.dout("Sleep skipping next song...");
				if (isPlaying)
				{
					if (boundService != null)
					{
						boundService.sleepSkipSong(null, new SleepRadioReturn());				
					}
					else Settings.dout("SKIPPED SKIPSLEEPSONG!");
				}
			}
		}
	};
	
	/**
	 * Cycles the stored sleep length through the fixed steps, wrapping after 90. Example: 30 is
	 * found at index 4, so the next value is 45; 90 is at index 7, so the index wraps to 0, giving
	 * 5.
	 */
	OnClickListener minutesListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (!isPlaying)
			{
				int oldMinutes = Integer.valueOf(IntroActivity.settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepTime.ordinal()]));
				
				int x=-1;
				int[] setMinutes = {5,10,15,20,30,45,60,90};
				
				do
				{
					if ((++x) >= setMinutes.length) x=0;
				} while (oldMinutes != setMinutes[x]);
				
				x++;
				if (x>=setMinutes.length) x=0;

				IntroActivity.settings.generalSettings.setPair(Settings.general[Settings.GeneralT.sleepTime.ordinal()], Integer.toString(setMinutes[x]));
				if (isPlaying)
				{
					if (boundService != null)
						boundService.sleepSetTimeEnd(playTimeEnd);
					else Settings.dout("SKIPPED SLEEPSETTIMEEND!");
					
					playTimeStart = System.currentTimeMillis();
					playTimeEnd = playTimeStart + (Long.valueOf(IntroActivity.settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepTime.ordinal()])) * 60L * 1000L);
				}
				// Refreshes the minutes text at once instead of waiting for the next timer tick.
				updateSleepTime();
			}
		}
	};

	/**
	 * Toggles playback only when the service is bound. On start, the end time is now plus the
	 * setting in minutes; the 60L and 1000L keep the arithmetic in long. Example: 30 minutes adds
	 * 1,800,000 ms. The service receives a fresh SleepCallsClass for its callbacks.
	 */
	OnClickListener playListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (boundService != null)
			{
				isPlaying = !isPlaying;
				
				if (isPlaying)
				{
					playTimeStart = System.currentTimeMillis();
					playTimeEnd = playTimeStart + (Long.valueOf(IntroActivity.settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepTime.ordinal()])) * 60L * 1000L);
					
					boundService.sleepStart(playTimeEnd, new SleepCallsClass(), ignoreIsRandomized, SleepActivity.this, new SleepRadioReturn());
					ignoreIsRandomized = false;
				}
				
				else
				{
					boundService.stop("SleepActivity.playListener",true);				
				}
				
				updatePlayButton();
				updateSleepTime();
			}
			else Settings.dout("SKIPPED PLAYLISTENER DUE TO NULL BOUNDSERVICE!");
		}
	};

	/**
	 * The picker is kept in a field so onPause can dismiss its dialog.
	 */
	OnClickListener musicListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			audioPicker = new AudioPicker((Activity) context, IntroActivity.settings,0,0, new AudioPickerReturnClass(), AudioPicker.SortTypeT.main, AudioPicker.ReturnType.sleep);
		}
	};
	
	/**
	 * When a new song is picked, the next start is told to ignore randomizing and playListener is
	 * invoked. bMusic is hidden while playing, so that call normally starts playback.
	 */
	class AudioPickerReturnClass implements AudioPicker.AudioPickerReturn
	{
		@Override public void run(AudioPicker.ReturnType returnType, boolean newSongPicked)
		{
			TimerLog.add(TimerLog.S_R);
			Settings.dout("returned to SleepActivity from AudioPicker");
			if (newSongPicked)
			{
				ignoreIsRandomized=true;
				updateSong();
				playListener.onClick(null);				
			}
		}
	}
	
	/**
	 * Only canceled does any work. It shows an error dialog when the cancel came from an error,
	 * then ends playback through playListener.
	 */
	class SleepRadioReturn implements Radio.RadioReturn
	{
		@Override
		public void started() { }
	
		@Override
		public void finished(Radio.StationError stationError) { }
		
		@Override
		public void canceled(final boolean isFromError)
		{
			runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					if (isFromError)
					{
			    		AlertDialog.Builder builder = new AlertDialog.Builder(SleepActivity.this.context);
			    		builder.setMessage("Radio station not responding.  If this continues, you can notify the developer by pressing \"Report a Bug!\" in the \"Settings\" menu.")
			       		.setPositiveButton("OK",null)
			       		.show();
					}
					
					TimerLog.add(TimerLog.S_R2);
					// Forced to true so the toggle in playListener flips it to false and runs the
					// stop path. That happens only when boundService is non-null.
					isPlaying = true;
					playListener.onClick(null);	
					Settings.doutsub("Sleep Stopped by AlarmService");
				}
			});			
		}		
	}
	
	/**
	 * Both methods wrap their work in runOnUiThread, so the service can call them from any thread.
	 */
	class SleepCallsClass implements AlarmService.SleepCalls
	{
		// this class is implemented to allow direct communication with the SleepActivity from the AlarmService.
		@Override
		public void stop()
		{
			runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					TimerLog.add(TimerLog.S_R2);
					// Only the screen state changes here. No stop request is sent back to the
					// service, since the service itself reported the stop.
					isPlaying = false;
					updatePlayButton();
					updateSleepTime();
					Settings.doutsub("Sleep Stopped by AlarmService");
				}
			});
		}

		@Override
		public void setFileName(final String fileName)
		{
			runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					TimerLog.add(TimerLog.S_R3);
					Settings.doutsub("AlarmService setting file name for SleepActivity");
					currentSong = fileName;
					updateSong();
				}
			});
		}		
	}
}
