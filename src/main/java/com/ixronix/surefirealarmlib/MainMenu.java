/*
 * Puts the shared menu layout into the calling activity, replacing its content view, and hands out
 * lStub for the screen's own list. Each tab except the selected one starts its screen's activity
 * with a fade; the selected tab only gets the theme highlight. The master switch flips
 * AlarmMaster's static flag, stores it, reschedules, then redraws the top bar. startTimer keeps
 * that bar current by redrawing it every minute on the main looper until cancelTimer removes the
 * callback.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The frame of the Alarms, Styles and General screens: the top bar (master switch and next alarm
 * text), the tabs, and lStub, the container each screen puts its list into.
 */
public class MainMenu
{
	public interface MainMenuChange
	{
		void masterPower(boolean isOn);
	}

	public LinearLayout lStub;
	Activity activity;
	Settings settings;
	MainMenuChange change;
	TextView tvNextAlarm;
	ImageView ivMaster;
	/**
	 * Bound to the main looper, so topBarTimer touches the views on the UI thread whichever thread
	 * calls startTimer.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	Runnable topBarTimer = new Runnable()
	{
		public void run()
		{
			updateTopBar();
			// Reposting itself keeps one chain running every 60 seconds until cancelTimer removes
			// it.
			handler.postDelayed(this, 60000);
		}
	};

	/**
	 * selected is the current tab, in tab order: 0 Sleep, 1 Alarms, 2 Styles, 3 General.
	 */
	public MainMenu(final Activity activity, Settings settings, MainMenuChange change, int selected)
	{
		this.activity = activity;
		this.settings = settings;
		this.change = change;
		activity.setContentView(R.layout.main_menu);
		lStub = (LinearLayout) activity.findViewById(R.id.layoutStub);
		tvNextAlarm = (TextView) activity.findViewById(R.id.textViewNextAlarm);
		ivMaster = (ImageView) activity.findViewById(R.id.imageViewMaster);

		// tabs and screens are parallel arrays, indexed in the same order as selected.
		int[] tabs = {R.id.imageViewSleep, R.id.imageViewAlarms, R.id.imageViewLevels, R.id.imageViewGeneral};
		final Class<?>[] screens = {SleepActivity.class, IntroActivity.class, LevelListActivity.class, GeneralSettingsActivity.class};
		for (int i = 0; i < tabs.length; i++)
		{
			View tab = activity.findViewById(tabs[i]);
			if (i == selected)
			{
				tab.setBackgroundResource(Settings.themeMenuSelect[Settings.currTheme.ordinal()]);
				// Skipping the listener means tapping the current tab does nothing.
				continue;
			}
			final Class<?> screen = screens[i];
			tab.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(activity, screen);
					// An existing instance of that screen is brought forward rather than a new one
					// stacked on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			});
		}

		View.OnClickListener masterClick = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				switchMaster();
			}
		};
		ivMaster.setOnClickListener(masterClick);
		activity.findViewById(R.id.imageViewMasterText).setOnClickListener(masterClick);
		updateTopBar();
	}

	void switchMaster()
	{
		// The flag flips first, so the stored choice and scheduleNextAlarm both see the new state;
		// turning it off stores the "no" choice text, then reschedules.
		AlarmMaster.masterSwitchOn = !AlarmMaster.masterSwitchOn;
		Settings.MasterSwitchIsOnT o = AlarmMaster.masterSwitchOn ? Settings.MasterSwitchIsOnT.yes : Settings.MasterSwitchIsOnT.no;
		settings.generalSettings.setPair(Settings.general[Settings.GeneralT.masterSwitchIsOn.ordinal()], Settings.masterSwitchIsOn[o.ordinal()]);
		AlarmMaster.scheduleNextAlarm(activity, settings);
		updateTopBar();
		// With no change listener only the top bar reflects the switch.
		if (change != null) change.masterPower(AlarmMaster.masterSwitchOn);
	}

	public void updateTopBar()
	{
		ivMaster.setImageResource(AlarmMaster.masterSwitchOn ? R.drawable.alarms_master_on : R.drawable.alarms_master_off);
		// Master off wins over any pending alarm; otherwise a next time above -1 means an alarm is
		// set.
		if (!AlarmMaster.masterSwitchOn)
			tvNextAlarm.setText("MASTER SWITCH OFF!");
		else if (AlarmMaster.nextFutureNotPreAlarmTime > -1)
			tvNextAlarm.setText("Next Alarm: " + AlarmMaster.timeTillNextAlarm() + " " + AlarmMaster.nextAlarmTime());
		else
			tvNextAlarm.setText("No Alarms Set");
	}

	/**
	 * Shows the toast that was set for the menu, once.
	 */
	public void introToast()
	{
		if (AlarmMaster.mainMenuToastOverride != null)
		{
			Toast.makeText(activity, AlarmMaster.mainMenuToastOverride, AlarmMaster.mainMenuToastOverrideLength).show();
			// Cleared after showing, so a second call shows nothing until a new text is set.
			AlarmMaster.mainMenuToastOverride = null;
		}
	}

	public void startTimer()
	{
		// Cancelling first stops a repeated startTimer from running two self-reposting chains at
		// once.
		cancelTimer();
		handler.post(topBarTimer);
	}

	public void cancelTimer()
	{
		handler.removeCallbacks(topBarTimer);
	}

	// No ad banner is held by this menu.
	public void onAdResume() {}
	public void onAdPause() {}
	public void onAdDestroy() {}

	/**
	 * Plus builds hide the ad view; free builds show it, and a tap offers the upgrade.
	 */
	public static void showAd(final Activity activity, int viewId, boolean flag)
	{
		View v = activity.findViewById(viewId);
		if (v == null) return;
		// Only free and freeDebug builds show the view; every other build hides it.
		if (Settings.build == Settings.BuildT.free || Settings.build == Settings.BuildT.freeDebug)
		{
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					new AdDialog(activity);
				}
			});
		}
		else
		{
			v.setVisibility(View.GONE);
		}
	}
}
