/*
 * Drives an alarm screen for a hosting activity. It sets the screen's mode from the alarm state,
 * binds to AlarmService and, once connected, starts the matching sound and sets up the snooze and
 * disable controls. Snooze comes from a click or from an accelerometer shake, and disable comes
 * from a horizontal slide that either ends the alarm or opens ChallengeActivity. Alarm data is
 * read and written as string pairs on the shared settings, and AlarmMaster.scheduleNextAlarm runs
 * after changes. The host calls resume and pause; a six-second Timer posts clock and next-alarm
 * refreshes through a Handler.
 */
package com.ixronix.surefirealarmlib;

import static com.ixronix.surefirealarmlib.Settings.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronix.surefirealarmlib.AlarmMaster.AlarmState;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the accelerometer listener, so every sensor registration and unregistration
 * uses this instance.
 */
public class AlarmActivityHelper implements SensorEventListener {
    /**
     * Holds the settings reference that was current when this helper was built; every later read
     * and write goes through it.
     */
    Settings settings = IntroActivity.settings;
	Activity activity;
	
	LinearLayout lDigits;
	LinearLayout lAmPm;
	RelativeLayout mainLayout;
	FrameLayout fLayout;
	TextView tvNext1;
	TextView tvNext2;

	Button bSnooze, bDisable;
	
	/**
	 * Computed by setLayout and reused by startAlarmSound to restore or halve the snooze button,
	 * so setLayout must run first.
	 */
	int bSnoozeHeight;

	String alarmName;
	int alarmNum;
	/**
	 * Zero-based index into scaleSettings; setState derives it from the alarm's one-based stored
	 * style number.
	 */
	int scaleNum;
	boolean isLandscape;
    private ServiceConnection connection;
	/**
	 * hasBeenDestroyed is checked when the service connects, so a late connection does not start
	 * sound.
	 */
	boolean isBound, hasBeenDestroyed;
	public AlarmService boundService;
	AlarmState alarmState;
    long disableDownTime = 0;
	long DISABLE_DOWN_TIME_MIN = 1000;
	int snoozesLeft;
	int numberOfNonLongPresses = 0;
	
	boolean isSensingShake = false;
	int sensesCount = 0;
	/**
	 * Per-axis extremes of acceleration, collected since onSensorChanged last reset them from a
	 * single reading.
	 */
	float minX, maxX, minY, maxY, minZ, maxZ;
	SensorManager sensorManager;
	Sensor accelerometer;
	boolean hasFlipped = false;
	/**
	 * Raw screen X at ACTION_DOWN; each drag distance on the slider is measured from it.
	 */
	int slideOriginalX = 0;

    /**
     * Stored in snoozesLeft as a marker for unlimited snoozes; startAlarmSound tests for it by
     * equality.
     */
    final int UNLIMITED_SNOOZE = 100;
	boolean alwaysAllowScreenOff;
	/**
	 * Copied from AlarmMaster.timeToDisableAlarm in setState and used when a repeating alarm is
	 * disabled.
	 */
	long alarmDisableTime;
	
	// updateTimer is used to update the digits and next alarm info
	TimerTask updateTimerTask;
	/**
	 * updateTimerOff cancels this timer and sets it to null, and updateTimerOn creates a new one,
	 * because a cancelled Timer cannot schedule again.
	 */
	Timer updateTimer = new Timer();

	Handler handler = new Handler();
	
	/**
	 * Cleared after the first slide that reaches the end, so later ACTION_MOVE events in the same
	 * drag do not disable again.
	 */
	boolean allowSlideToStop = true;

	/**
	 * No ad is shown over the alarm screen in this build, so back stays with the screen.
	 */
	boolean getCanPressBack() {
		return false;
	}

	AlarmActivityHelper(Activity activity, 
						AlarmState alarmState, 
						int alarmNum, 
						boolean alwaysAllowScreenOff) {
		this.activity = activity;

        // Logged before setState, so the log line does not depend on the alarm state.
        dsection("AlarmActivityHelper #" + activity.hashCode() + " onCreate");

        this.alwaysAllowScreenOff = alwaysAllowScreenOff;
        if (alwaysAllowScreenOff) doutsub("Always allow screen to turn off = on");

        // Runs before the guard below so that alarmState, alarmName and scaleNum are set even when
        // the activity is finished at once.
        this.setState(alarmState, alarmNum);

        // When AlarmMaster says no alarm screen should be showing, the activity is finished and no
        // views are looked up.
        if (!AlarmMaster.alarmActivityShouldBeRunning) {
            activity.finish();
            dout("ERROR: alarm activity tried to run when it should not have!");
        } else {
            AlarmService.notificationOn(activity.getApplicationContext());

	        // The view lookups below need this layout to be set first; otherwise findViewById has
	        // nothing to search.
	        activity.setContentView(R.layout.clock);
	
	        bSnooze		= (Button)activity.findViewById(R.id.imageViewSnooze);
	        bDisable	= (Button)activity.findViewById(R.id.imageViewDisable);
	        lDigits		= (LinearLayout)activity.findViewById(R.id.layoutDigits);
	        lAmPm		= (LinearLayout)activity.findViewById(R.id.amPmLayout);
	        mainLayout  = (RelativeLayout)activity.findViewById(R.id.RelativeLayoutClock);
	        fLayout     = (FrameLayout)activity.findViewById(R.id.frameClock);
	        tvNext1		= (TextView)activity.findViewById(R.id.textViewNext1);
	        tvNext2    	= (TextView)activity.findViewById(R.id.textViewNext2);

	        numberOfNonLongPresses = 0;
        }
	}
	void setState(AlarmState alarmState, int alarmNum) {
        this.alarmState = alarmState;

        // an unknown state is treated as noRinging; startAlarmSound sets the state again
        if (this.alarmState == null) this.alarmState = AlarmState.noRinging;

        this.alarmNum = alarmNum;
        // The stored style number is one-based, so a stored "3" becomes index 2; a non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        scaleNum = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.scaleNum.ordinal()])) - 1;
		alarmDisableTime = AlarmMaster.timeToDisableAlarm[alarmNum];

		// alarmName is used only in log messages in this class, so the state groups only change
		// the text that gets logged.
		switch (this.alarmState) {
		case noRinging:
			alarmName = "AlarmOffActivity";
			break;
		case preAlarmRinging:
		case preAlarmSilent:
			alarmName = "PreAlarmActivity";
			break;
		case alarmRinging:
		case alarmSilent:
			alarmName = "AlarmActivity";
			break;
		}
        dout("State:" + this.alarmState.name() + ", Alarm:" + alarmNum + ", Style:" + scaleNum);
	}

	/**
	 * Ends the alarm without a challenge. Resetting lastSnoozeUsed to "0" gives the next ring a
	 * full snooze allowance, because getSnoozesLeft subtracts that count. With doExit true, the
	 * screen closes through exitAlarmActivity. With doExit false, the next alarm is scheduled and
	 * AlarmOffActivity opens with the screen-off override on.
	 */
	public void disableAlarmNoChallenge(boolean doExit) {
		
		int alarmType = settings.alarmSettings[alarmNum].getPairIndex(alarms[AlarmsT.alarmType.ordinal()]);
		settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");

		// One-time and quick alarms are switched off; every other type stays on and only gets a
		// new last-disable time.
		if (alarmType == AlarmTypeT.oneTime.ordinal() || 
			alarmType == AlarmTypeT.quick.ordinal()) {
			settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.onOff.ordinal()], onOff[OnOffT.off.ordinal()]);
			settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
		} else {
		
			// Example: if alarmDisableTime is 1,000,000 and the clock reads 990,000, the stored
			// time becomes 1,001,000 rather than 990,000.
			if (alarmDisableTime >= System.currentTimeMillis()) {
				// the disable time is still ahead, so record a time just past it
				settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(alarmDisableTime + 1000));
			} else {
				settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
			}

		}
		if (doExit) {
            /*
            Update statistics for user
             */
            long numAlarmDisablesHit = Long.valueOf(settings.generalSettings.getPairValue(general[GeneralT.numAlarmDisablesHit.ordinal()]));
            settings.generalSettings.setPair(general[GeneralT.numAlarmDisablesHit.ordinal()], String.valueOf(numAlarmDisablesHit + 1));

            exitAlarmActivity();
        } else {
			AlarmMaster.scheduleNextAlarm(activity, settings);
			callAlarmOffActivity(true);
		}

	}
	
	/**
	 * Counts the disable and hands over to ChallengeActivity with ISTEST false. Alarm settings are
	 * not changed here and the service is not stopped.
	 */
	private void disableAlarmChallenge() {
		dout("starting challenge...");

		/*
		Update statistics for user
		 */
		long numAlarmDisablesHit = Long.valueOf(settings.generalSettings.getPairValue(general[GeneralT.numAlarmDisablesHit.ordinal()]));
		settings.generalSettings.setPair(general[GeneralT.numAlarmDisablesHit.ordinal()], String.valueOf(numAlarmDisablesHit + 1));

		activity.finish();
		Intent intent = new Intent(activity, ChallengeActivity.class);
		intent.putExtra("ISTEST", false);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.startActivity(intent);
	}

    /**
     * Silences a pre-alarm. It stores the current time in AlarmMaster.dontDoPreAlarmIfBefore for
     * this alarm before rescheduling, then opens AlarmOffActivity with the screen-off override
     * off.
     */
    OnClickListener snoozePreAlarmRinging = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dout("snooze clicked (pre alarm)");

			AlarmMaster.dontDoPreAlarmIfBefore[alarmNum] = System.currentTimeMillis();
			
			AlarmMaster.scheduleNextAlarm(activity, settings);
			callAlarmOffActivity(false);
		}
	};

	/**
	 * Snoozes a ringing alarm. It increments lastSnoozeUsed, which lowers the next getSnoozesLeft
	 * result, and stamps lastDisableTime with now. It then reschedules and asks the service for a
	 * snooze lasting the chosen minutes plus five seconds. For example, min5 gives 5*60000+5000 =
	 * 305000 ms, and a duration not listed in the switch leaves snoozeMin at 0, which gives 5000
	 * ms.
	 */
	OnClickListener snoozeAlarmRinging = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int lastSnoozeUsed = Integer.valueOf(settings.alarmSettings[alarmNum]
					.getPairValue(alarms[AlarmsT.lastSnoozeUsed.ordinal()])
					) + 1;
			settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastSnoozeUsed.ordinal()], String.valueOf(lastSnoozeUsed));
			settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
			dout("snooze clicked, lastSnoozeUsed:" + lastSnoozeUsed);


			AlarmMaster.scheduleNextAlarm(activity, settings);
			SnoozeDurationT snoozeDuration =
					SnoozeDurationT.values()[settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.snoozeDuration.ordinal()])];
			int snoozeMin = 0;
			switch (snoozeDuration) {
			case min1:
				snoozeMin = 1;
				break;
			case min3:
				snoozeMin = 3;
				break;
			case min5:
				snoozeMin = 5;
				break;
			case min10:
				snoozeMin = 10;
				break;
			case min15:
				snoozeMin = 15;
				break;
			case min30:
				snoozeMin = 30;
				break;
			}
			
			// Without a bound service the settings are still written and the screen still
			// switches, but no snooze timer is started here.
			if (boundService != null) {
				boundService.startSnooze(alarmNum, (60 * snoozeMin * 1000 + 5000), null);
			}
			
			callAlarmOffActivity(false);
		}
	};
	/**
	 * Clears AlarmMaster.alarmActivityShouldBeRunning first, so any alarm screen that is created
	 * or resumed afterwards finishes itself. Then it stops the service, finishes, releases the
	 * wake lock, reschedules, removes the notification icon if showIcon is set to no, and returns
	 * to IntroActivity.
	 */
	void exitAlarmActivity() {
		AlarmMaster.alarmActivityShouldBeRunning = false;
		dout("exiting activity");

		if (boundService != null) {
			boundService.stop("AlarmActivityHelper.exitAlarmActivity", true);
		}

		activity.finish();
		AlarmMaster.wakeLockOff();

		AlarmMaster.scheduleNextAlarm(activity, settings);
		
		// check to see if the icon needs to be turned off
		if (IntroActivity.settings.generalSettings.getPairIndex(general[GeneralT.showIcon.ordinal()]) == 
			ShowIconT.no.ordinal()) {
			AlarmService.notificationOff(activity.getApplicationContext());
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(activity, IntroActivity.class);
		activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		activity.startActivity(intent);

	}

	/**
	 * Opens AlarmOffActivity in a new task, with ALARM_OFF set and the given screen-off override.
	 * The current activity is not finished here.
	 */
	void callAlarmOffActivity(boolean overrideToAllowScreenOff) {
		Intent alarmIntent = new Intent(Intent.ACTION_VIEW);
		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alarmIntent.setClass(activity, AlarmOffActivity.class);
		alarmIntent.putExtra("ALWAYS_ALLOW_SCREEN_OFF", overrideToAllowScreenOff);
		alarmIntent.putExtra("ALARM_OFF", true);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		dout("AlarmOffActivity being called by " + alarmName
            + ", override=" + overrideToAllowScreenOff);
		activity.startActivity(alarmIntent);
	}

	/**
	 * The first line always shows the one-based alarm number and name. The second line shows the
	 * time left until the next alarm, or, when an alarm is ringing, also the next one-based style.
	 * If AlarmMaster.nextFutureNotPreAlarmTime is -1 or the master switch is off, it shows that no
	 * alarm is set.
	 */
	void setNextAlarmText() {
		if (alarmState == AlarmState.noRinging) {
			if (AlarmMaster.nextFutureNotPreAlarmTime > -1 && AlarmMaster.masterSwitchOn) {
				tvNext1.setText(alarmNum + 1 + ". " + settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.name.ordinal()]));
				tvNext2.setText("(Alarm rings again in " + AlarmMaster.timeTillNextAlarm() + ")");
			} else {
				tvNext1.setText(alarmNum + 1 + ". " + settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.name.ordinal()]));
				tvNext2.setText("No More Alarms Set To Ring");
			}
		} else {
			if (AlarmMaster.nextFutureNotPreAlarmTime > -1 && AlarmMaster.masterSwitchOn) {
				tvNext1.setText(alarmNum + 1 + ". " + settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.name.ordinal()]));
				tvNext2.setText("(Next is Style " + Integer.toString(AlarmMaster.nextFutureNotPreAlarmScale + 1) + ", in " + AlarmMaster.timeTillNextAlarm() + ")");
			} else {
				tvNext1.setText(alarmNum + 1 + ". " + settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.name.ordinal()]));
				tvNext2.setText("No More Alarms Set To Ring");
			}
		}
	}

	/**
	 * Calendar.HOUR runs 0 to 11, so 0 is shown as 12; for example, 12:05 PM becomes hour 12,
	 * minute 5, amPm 1.
	 */
	void setDigitsToNow() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		int amPm = 0;
		if (calendar.get(Calendar.AM_PM) == 1) amPm = 1;
		int hour = calendar.get(Calendar.HOUR);
        if (hour == 0) hour = 12;

		setDigits(hour,
				calendar.get(Calendar.MINUTE),
				amPm);
	}
	
	/**
	 * Theme image arrays are indexed [digit][theme]. An hour below 10 gets the blank tens image,
	 * so 9:05 shows blank, 9, 0, 5, while minutes always keep their leading zero.
	 */
	void setDigits(int hr, int min, int amPm) {
		ImageView ivHr2		= (ImageView)activity.findViewById(R.id.imageViewHr2);
		ImageView ivHr1		= (ImageView)activity.findViewById(R.id.imageViewHr1);
		ImageView ivMin2	= (ImageView)activity.findViewById(R.id.imageViewMin2);
		ImageView ivMin1	= (ImageView)activity.findViewById(R.id.imageViewMin1);	

		if (hr / 10 == 0) {
			ivHr2.setImageResource(themeAlarmDigitOff[currTheme.ordinal()]);
		} else {
			ivHr2.setImageResource(themeAlarmDigits[hr / 10][currTheme.ordinal()]);
		}				
		ivHr1.setImageResource(themeAlarmDigits[hr % 10][currTheme.ordinal()]);
		ivMin2.setImageResource(themeAlarmDigits[min / 10][currTheme.ordinal()]);
		ivMin1.setImageResource(themeAlarmDigits[min % 10][currTheme.ordinal()]);

		ImageView ivAM		= (ImageView)activity.findViewById(R.id.imageViewAM);
		ImageView ivPM		= (ImageView)activity.findViewById(R.id.imageViewPM);
		if (amPm == 0) {
			ivAM.setImageResource(themeAlarmAmOn[currTheme.ordinal()]);
			ivPM.setImageResource(themeAlarmPmOff[currTheme.ordinal()]);
		} else {
			ivAM.setImageResource(themeAlarmAmOff[currTheme.ordinal()]);
			ivPM.setImageResource(themeAlarmPmOn[currTheme.ordinal()]);
		}		
	}
	/**
	 * Unregisters any earlier registration before registering again, so this listener is never
	 * attached twice. It resets the sample count and the flip flag so a new shake is measured from
	 * scratch, and shows a Toast when there is no sensor service or no accelerometer.
	 */
	public void senseShakeOn() {
		/*
		 initialize the min/max shake accelerometer checks
		 */
		sensesCount = 0;
		hasFlipped = false;

		if (sensorManager != null) sensorManager.unregisterListener(this);
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = null;
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer != null) {
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

				dout("sensorManager registered for AlarmActivity");
				isSensingShake = true;
			} else {
				// no accelerometer
				dout("ERROR: No Accelerometer on device!");
				Toast.makeText(activity.getApplicationContext(), "ERROR: No Accelerometer on device!", Toast.LENGTH_LONG).show();
				isSensingShake = false;
			}
		} else {
			// no sensors at all
			dout("ERROR: No sensor on device!");
			Toast.makeText(activity.getApplicationContext(), "ERROR: No sensor on device!", Toast.LENGTH_LONG).show();
			isSensingShake = false;
		}
	}
	/**
	 * Does nothing when sensorManager is already null, so a repeated call or a call before
	 * senseShakeOn has no effect.
	 */
	public void senseShakeOff() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			dout("sensorManager unregistered for " + alarmName + " #" + this.hashCode());
			sensorManager = null;
			isSensingShake = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not using
	}
    /**
     * The first four samples (sensesCount 0 to 3) each reset the extremes to the current reading.
     * From the fifth sample on, the extremes widen. Once any axis spans more than GRAVITY_EARTH/2
     * (about 4.9 m/s²), the alarm is snoozed; for example, x readings from -2 to 3.5 span 5.5 and
     * trigger it.
     */
    @Override
	public void onSensorChanged(SensorEvent event) {
    	// checks whether the device was shaken enough to snooze the alarm:
    	// a change of more than half of gravity on any axis counts as a shake
		float x, y, z;

		// hasFlipped stops processing of readings that may still arrive after the trigger, so one
		// shake snoozes only once.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && !hasFlipped) {
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];
			if (sensesCount > 3) {
				if (x > maxX) maxX = x;
				if (y > maxY) maxY = y;
				if (z > maxZ) maxZ = z;
				if (x < minX) minX = x;
				if (y < minY) minY = y;
				if (z < minZ) minZ = z;
				
				if (
						(maxX - minX > SensorManager.GRAVITY_EARTH / 2)
						|| (maxY - minY > SensorManager.GRAVITY_EARTH / 2)
						|| (maxZ - minZ > SensorManager.GRAVITY_EARTH / 2)
				   ) {
					// Set before unregistering and snoozing, so a reading handled in between
					// cannot trigger a second snooze.
					hasFlipped = true;
					senseShakeOff();

					dout("Snooze pre-alarm from flip for activity #" + this.hashCode(), -1);

					// Both pre-alarm states take the pre-alarm silence path; every other state,
					// noRinging included, takes the alarm snooze path.
					switch (alarmState) {
					case preAlarmRinging:
					case preAlarmSilent:
						snoozePreAlarmRinging.onClick(null);
						break;
					default:
						snoozeAlarmRinging.onClick(null);
						break;
					}
				}

			} else {
				// the first few samples only reset the min/max values
				maxX = x;
				maxY = y;
				maxZ = z;
				minX = x;
				minY = y;
				minZ = z;
				sensesCount++;
			}
		}
	}

	/**
	 * Scales the controls to the screen width. Height greater than width means portrait with a
	 * base width of 480; otherwise, a square screen included, landscape with 800. Example: a
	 * 720-wide portrait screen gives sizeMult 720*1.5/480 = 2.25, a snooze width of 675, a height
	 * of int(675/2.710145) = 249 and a disable width of int(249*1.5289855) = 380.
	 */
	public void setLayout() {
		final float SNOOZE_ASPECT = 2.710145f;
		final float DISABLE_ASPECT = 1.5289855f;
		final float BASE_DENSITY = 1.5f;
		final float BASE_WIDTH;
		final float SNOOZE_WIDTH_PORTRAIT = 300f;
		final float SNOOZE_WIDTH_LANDSCAPE = 280;
		final float SNOOZE_TEXT_SIZE_PORTRAIT = 16f;
		final float SNOOZE_TEXT_SIZE_LANDSCAPE = 14f;

		Display display = activity.getWindowManager().getDefaultDisplay();
		int width  = display.getWidth();
		int height = display.getHeight();
		int bSnoozeWidth;
		float sizeMult;

		if (height > width) {
			isLandscape = false;
			BASE_WIDTH = 480;
		} else {
			isLandscape = true;
			BASE_WIDTH = 800;
		}

		sizeMult = width * BASE_DENSITY / BASE_WIDTH;
		dout("sizeMult=" + sizeMult);

		if (!isLandscape) {
			dout("portrait mode button setup");

			bSnoozeWidth = (int)(SNOOZE_WIDTH_PORTRAIT * sizeMult);
			bSnoozeHeight = (int)(bSnoozeWidth / SNOOZE_ASPECT);

			bSnooze.getLayoutParams().width		= bSnoozeWidth;
			bSnooze.getLayoutParams().height	= bSnoozeHeight;

			// The slider frame gets the snooze button's size, so its width sets the track length
			// that the touch listener measures against.
			fLayout.getLayoutParams().width		= bSnoozeWidth;
			fLayout.getLayoutParams().height	= bSnoozeHeight;

			bSnooze.setTextSize(TypedValue.COMPLEX_UNIT_PX, SNOOZE_TEXT_SIZE_PORTRAIT * sizeMult);
			bSnooze.setPadding(0, 0, 0, (int)(themeClockFontPadding[currTheme.ordinal()] * sizeMult));

			bDisable.getLayoutParams().height	= bSnoozeHeight;
			bDisable.getLayoutParams().width	= (int)((float)bSnoozeHeight * DISABLE_ASPECT);

			bDisable.setTextSize(TypedValue.COMPLEX_UNIT_PX, SNOOZE_TEXT_SIZE_PORTRAIT * sizeMult);
			bDisable.setPadding(0, 0, 0, (int)(themeClockFontPadding[currTheme.ordinal()] * sizeMult));

			lDigits.getLayoutParams().height	= (int)(75f * sizeMult);
			lAmPm.getLayoutParams().height		= (int)(40f * sizeMult);
		} else {
			dout("landscape mode button setup");
			
			bSnoozeWidth = (int)(SNOOZE_WIDTH_LANDSCAPE * sizeMult);
			bSnoozeHeight = (int)(bSnoozeWidth / SNOOZE_ASPECT);

			bSnooze.getLayoutParams().width		= bSnoozeWidth;
			bSnooze.getLayoutParams().height	= bSnoozeHeight;

			fLayout.getLayoutParams().width		= bSnoozeWidth;
			fLayout.getLayoutParams().height	= bSnoozeHeight;

			bSnooze.setTextSize(TypedValue.COMPLEX_UNIT_PX, SNOOZE_TEXT_SIZE_LANDSCAPE * sizeMult);
			bSnooze.setPadding(0, 0, 0, (int)(themeClockFontPadding[currTheme.ordinal()] * sizeMult));

			bDisable.getLayoutParams().height	= bSnoozeHeight;
			bDisable.getLayoutParams().width	= (int)((float)bSnoozeHeight * DISABLE_ASPECT);

			bDisable.setTextSize(TypedValue.COMPLEX_UNIT_PX, SNOOZE_TEXT_SIZE_LANDSCAPE * sizeMult);
			bDisable.setPadding(0, 0, 0, (int)(themeClockFontPadding[currTheme.ordinal()] * sizeMult));

			lDigits.getLayoutParams().height	= (int)(110f * sizeMult);
			lAmPm.getLayoutParams().height		= (int)(40f * sizeMult);
		}
	}

	/**
	 * Handles slider touches. On ACTION_DOWN it records the origin. On ACTION_MOVE it shifts the
	 * frame by left padding, and once the drag reaches nine tenths of the free track it disables
	 * the alarm. On ACTION_UP or ACTION_CANCEL it either nudges the slider or snaps the frame
	 * back. Every event is consumed while bDisable exists.
	 */
	OnTouchListener buttonTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean returnVal = false;

				if (bDisable == null) {
					dwrite("bDisable listener - bDisable is null!");
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						slideOriginalX = (int)event.getRawX();
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						int childW, W, paddingL;
						int X = (int)event.getRawX();

						childW = bDisable.getWidth();
						W = fLayout.getWidth();

						paddingL = X - slideOriginalX;

						// Integer maths: with a frame width of 675 and a child width of 380, the
						// threshold is 295*9/10 = 265 px of drag.
						if (paddingL >= (W - childW) * 9 / 10) {
							// stop alarm or start challenge
							if (allowSlideToStop) {
								// A scale with the challenge enabled goes through
								// ChallengeActivity; otherwise the alarm is disabled and the
								// screen exits directly.
								if (settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.challengeEnabled.ordinal()]).
										equals(challengeEnabled[ChallengeEnabledT.on.ordinal()])) {
									// on challenge
									disableAlarmChallenge();
								} else {
									disableAlarmNoChallenge(true);
								}
								allowSlideToStop = false;
							}
							returnVal = true;
						} else {
							fLayout.setPadding(paddingL, 0, 0, 0);
						}
					}

					if (event.getAction() == MotionEvent.ACTION_UP ||
							event.getAction() == MotionEvent.ACTION_CANCEL) {
						// A frame that barely moved gets a 25 px nudge that plays forward and back
						// once, 150 ms each way, as a hint; otherwise it returns to the start.
						if (fLayout.getPaddingLeft() < 5) {
							TranslateAnimation ani = new TranslateAnimation(0, 25, 0, 0);
							ani.setDuration(150);
							ani.setRepeatMode(Animation.REVERSE);
							ani.setRepeatCount(1);
							bDisable.startAnimation(ani);
						} else {
							fLayout.setPadding(0, 0, 0, 0);
						}
					}
					returnVal = true;

				}
				return returnVal;
			}
		};
		
	/**
	 * Timer tasks run on the Timer's own thread, so the view changes are posted to the handler
	 * instead of being made there.
	 */
	void updateView() {
		handler.post(new Runnable() {
			public void run() {
				setDigitsToNow();
				setNextAlarmText();
				TimerLog.add(TimerLog.AAH_U);
			}
		});
	}
	
	void updateTimerOn() {
		// Cancels any earlier task so that only one refresh schedule is running.
		if (updateTimerTask != null) updateTimerTask.cancel();
		
		updateTimerTask = new TimerTask() {
			public void run() {
				updateView();
				TimerLog.add(TimerLog.AAH_UV);

			}
		};
		
		if (updateTimer == null) updateTimer = new Timer();
		// The first refresh runs at once, then every 6000 ms until updateTimerOff.
		updateTimer.schedule(updateTimerTask, 0, 1000 * 6);
	}

	/**
	 * Cancels and purges the Timer and sets it to null; updateTimerOn creates a new one when it is
	 * next called.
	 */
	void updateTimerOff() {
		if (updateTimerTask != null) 	updateTimerTask.cancel();
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;
		}
	}

	/**
	 * Relies on scaleNum and alarmNum from setState. A disabled snooze gives 0 and an unlimited
	 * one gives the UNLIMITED_SNOOZE marker. Otherwise the result is the limit minus the snoozes
	 * used; for example, a limit of "3" with "1" used leaves 2.
	 */
	void getSnoozesLeft() {
		int snoozeType = settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.snoozeType.ordinal()]);
		if (snoozeType == SnoozeTypeT.disabled.ordinal()) {
			snoozesLeft = 0;
		} else {
			// not disabled
			if (settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.snoozeLimit.ordinal()]) == SnoozeLimitT.unlimited.ordinal()) {
				snoozesLeft = UNLIMITED_SNOOZE;
			} else {
				// limited snoozes
				snoozesLeft = Integer.valueOf(settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.snoozeLimit.ordinal()]));
				snoozesLeft -= Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.lastSnoozeUsed.ordinal()]));
			}
		}
	}
	
	void doBindService() {
	 // Establish a connection with the service, in place of any earlier one.  
		doUnbindService();
        connection = new AlarmServiceConnection();
		// BIND_AUTO_CREATE creates AlarmService if it is not running. The sound starts later, from
		// onServiceConnected.
		activity.bindService(new Intent(activity, AlarmService.class), connection, Context.BIND_AUTO_CREATE);  
		isBound = true;
	}
	void doUnbindService() {
	    // Detach our existing connection.  
		if (isBound) {
	        // Uses the connection stored by the last doBindService; isBound keeps this from
	        // running without a bind.
	        activity.unbindService(connection);
			isBound = false;
		}
	}

	class AlarmServiceConnection implements ServiceConnection {
	    /**
	     * Gets the service object through the local binder. startAlarmSound is posted to the UI
	     * thread because it changes views and window flags.
	     */
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // the connection with the service has been established;
	        // get the service object and start the alarm sound on the UI thread
	        boundService = ((AlarmService.LocalBinder)service).getService();  
	        activity.runOnUiThread(new Runnable() { 
		           @Override 
		           public void run() { 
		        	   if (!hasBeenDestroyed) {
		        		   startAlarmSound();
		        	   }
		        	   TimerLog.add(TimerLog.AAH_OSC);
		        	 } // public void run() 
		           } ); // new Runnable() 
	    }  

	    // called when the connection with the service has been unexpectedly lost
	    public void onServiceDisconnected(ComponentName className) {  
	        // With boundService null, snooze skips startSnooze and the next resume binds again.
	        boundService = null;  
	    }  
	}
	/**
	 * Restarts the screen for the current alarm state. It drops any old shake sensing, takes the
	 * state and alarm from AlarmMaster, counts the snoozes left, and sets window flags so the
	 * screen shows over the lock screen and turns on. Each state then starts its sound through
	 * boundService, which must be non-null here, and sets button images, texts and listeners.
	 * Finally it wires the slider and starts the refresh timer.
	 */
	void startAlarmSound() {
		senseShakeOff();

		// check and correct alarm state
		setState(AlarmMaster.currAlarmState, AlarmMaster.currAlarm);

		getSnoozesLeft();
		dout("snoozesLeft:" + snoozesLeft);

		String snoozeText = "", disableText = "";
		OnClickListener snoozeListener = null;

		Window win = activity.getWindow();
		int windowManagerFlags;
		windowManagerFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							 | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		win.addFlags(windowManagerFlags);

		// Keep Screen On option
		if (settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.alertDisplay.ordinal()]) == AlertDisplayT.keepOn.ordinal()
            && !alwaysAllowScreenOff) {
			dout("WINDOW CAN *NOT* TURN OFF");
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			dout("WINDOW *CAN* TURN OFF");
			win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		dout("processing alarmState:" + alarmState.name());
		boolean isShakeOn;
		if (settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.snoozeType.ordinal()]) == SnoozeTypeT.shake.ordinal()) {
			isShakeOn = true;
		} else {
			isShakeOn = false;
		}

		switch (alarmState) {
		// The snooze listener stays null here, so setOnClickListener below removes any earlier
		// snooze handler.
		case noRinging:
			// while in snooze with Snooze PreAlarm on, keep the pre alarm going until the alarm hits
			int disableType = settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.challengeEnabled.ordinal()]);
			if (disableType == ChallengeEnabledT.on.ordinal()) {
				disableText = "(Challenge)";
			}

			bSnooze.setVisibility(View.INVISIBLE);
			// In portrait the hidden snooze button keeps half its height, which still takes space
			// in the layout; in landscape it keeps its full size.
			if (!isLandscape) {
				bSnooze.getLayoutParams().height = bSnoozeHeight / 2;
			}

			bDisable.setBackgroundResource(themeAlarmDisable[currTheme.ordinal()]);

			if (AlarmMaster.isInSnooze[alarmNum]) {
				if (settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.snoozePreAlarm.ordinal()]).equals(
						snoozePreAlarm[SnoozePreAlarmT.on.ordinal()])) {
					boundService.continuePreAlarm(alarmNum, null, null);
				} else {
					boundService.stop("AlarmActivity.startAlarmSound:1", false);
				}
			} else {
				boundService.stop("AlarmActivity.startAlarmSound:2", false);
			}
			break;
		case preAlarmRinging:
		case preAlarmSilent:
			dout("starting AlarmService.startPreAlarm");
			PreAlarmOffsetT preAlarmOffset = PreAlarmOffsetT.values()[settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.preAlarmOffset.ordinal()])];
			int preAlarmMin = 0;
			switch (preAlarmOffset) {
			case min1:
				preAlarmMin = 1;
				break;
			case min5:
				preAlarmMin = 5;
				break;
			case min10:
				preAlarmMin = 10;
				break;
			case min15:
				preAlarmMin = 15;
				break;
			case min30:
				preAlarmMin = 30;
				break;
			}
			// The pre-alarm runs for its offset plus five seconds; for example, min10 gives
			// 10*60000+5000 = 605000 ms, and an offset not listed in the switch gives 5000 ms.
			boundService.startPreAlarm(alarmNum, (60 * preAlarmMin * 1000 + 5000), null, null);

			snoozeListener = snoozePreAlarmRinging;

			bDisable.setBackgroundResource(themeAlarmSkip[currTheme.ordinal()]);
			bSnooze.setBackgroundResource(themeAlarmSilent[currTheme.ordinal()]);

			bSnooze.setVisibility(View.VISIBLE);
			bSnooze.getLayoutParams().height = bSnoozeHeight;

			if (isShakeOn) { 
				senseShakeOn();
				snoozeText = "Shake to Silence";
			}
			break;
		case alarmRinging:
		case alarmSilent:
			dout("alarmState=Alarmringing " + scales[ScalesT.alarmVolume.ordinal()] + " " + scaleNum);

			dout("starting AlarmService.startAlarm");
			boundService.startAlarm(alarmNum, null, null);
			
			int disableType2 = settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.challengeEnabled.ordinal()]);
			if (disableType2 == ChallengeEnabledT.on.ordinal()) {
				disableText = "(Challenge)";
			}

			bDisable.setBackgroundResource(themeAlarmDisable[currTheme.ordinal()]);
			bSnooze.setBackgroundResource( themeAlarmSnooze[currTheme.ordinal()]);

			snoozeListener = snoozeAlarmRinging;
			// Shake sensing starts only when snoozes remain; with none left, the snooze button is
			// hidden the same way as in noRinging.
			if (snoozesLeft == 0) {
				bSnooze.setVisibility(View.INVISIBLE);
				if (!isLandscape) {
					bSnooze.getLayoutParams().height = bSnoozeHeight / 2;
				}
			} else {
				bSnooze.setVisibility(View.VISIBLE);
				bSnooze.getLayoutParams().height = bSnoozeHeight;
				if (snoozesLeft == UNLIMITED_SNOOZE) {
					if (isShakeOn) {
						snoozeText = "Shake to Snooze";
					} else {
						snoozeText = "Unlimited Snoozes Left";
					}
				} else if (snoozesLeft == 1) {
					if (isShakeOn) {
						snoozeText = "Shake to Snooze (1 Left)";
					} else {
						snoozeText = "Last Snooze";
					}
				} else {
					if (isShakeOn) {
						snoozeText = "Shake to Snooze (" + Integer.toString(snoozesLeft) + " Left)";
					} else {
						snoozeText = Integer.toString(snoozesLeft) + " Snoozes Left";
					}
				}
				if (isShakeOn) { 
					senseShakeOn();
				}
			}
			break;
		}

		bSnooze.setText(snoozeText);
		bSnooze.setOnClickListener(snoozeListener);

		bDisable.setText(disableText);
		// the slider uses a touch listener so dragging can be followed

		ImageView iv = (ImageView)activity.findViewById(R.id.imageViewSlider);
		iv.setOnTouchListener(buttonTouchListener);

		updateTimerOn();
	}

	/**
	 * Stops the refresh timer and shake sensing, and drops pending handler posts so no refresh
	 * runs after pause. The service binding is kept.
	 */
	void pause() {
		dout(alarmName + " #" + activity.hashCode() + " onPause", -1);
		updateTimerOff();
		senseShakeOff();
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Runs the same guard as the constructor, then takes the wake lock. setLayout must come before
	 * startAlarmSound, because it sets isLandscape and bSnoozeHeight. When a service is already
	 * bound the sound restarts directly; otherwise binding starts it from onServiceConnected.
	 */
	void resume() {
    	if (!AlarmMaster.alarmActivityShouldBeRunning) {
    		activity.finish();
    		dout("ERROR: alarm activity tried to run when it should not have!");
    	} else {
    		dout(alarmName + " #" + activity.hashCode() + " onResume", -1);

            AlarmMaster.wakeLockOn(activity);

        	// if height is greater than width, then we are in portrait mode
    		setLayout();
    		
    		if (boundService != null) {
    			startAlarmSound();
    		} else {
    			doBindService();
    		}
    	}
	}
}
