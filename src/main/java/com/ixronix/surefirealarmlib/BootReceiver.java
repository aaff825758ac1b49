package com.ixronix.surefirealarmlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After a boot, when "Start On System Boot" is on: sets the app up again, which arms the next
 * alarm (a reboot clears AlarmManager) and starts the alarm service.
 */
public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Context app = context.getApplicationContext();
		// The stored value is read straight from storage, as settings may not exist yet.
		String autoStart = new Settings(app).generalSettings.getPairValue(Settings.general[Settings.GeneralT.autoStart.ordinal()]);
		if (autoStart.equals(Settings.autoStart[Settings.AutoStartT.on.ordinal()]))
			IntroActivity.initializeApp(app, true, true, true);
	}
}
