package com.ixronix.surefirealarmplus;

import android.app.Application;
import android.content.pm.PackageManager;

import com.ixronix.surefirealarmlib.Settings;

/**
 * The plus app's start: sets what the shared lib leaves to each app, before any activity,
 * service, receiver or widget of the process runs.
 */
public class PlusApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		Settings.build = Settings.BuildT.plus;
		Settings.newInFree = "Five alarm styles, each with its own pre-alarm, snooze and challenge "
				+ "(memory, reflex, shake, addition, equation).\nSleep audio that fades out.\nA home screen clock widget.";
		Settings.newInPlus = "Internet radio for alarms and sleep.\nFour colour themes.\nEvery tone of the alarm and ambient libraries.";
		// The widget has 20 alarm slots.
		Settings.MAX_ALARMS_POSSIBLE = 20;
		try
		{
			Settings.versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Settings.versionCode = 0;
		}
	}
}
