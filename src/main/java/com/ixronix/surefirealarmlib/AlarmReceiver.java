package com.ixronix.surefirealarmlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the wakeup that AlarmMaster.scheduleNextAlarm arms, one second after an alarm or
 * pre-alarm is due, and opens the alarm screen when one rings.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Context app = context.getApplicationContext();
		// upgradeOldAlarm stays false: it would switch off the due one-time alarm before it rings.
		IntroActivity.initializeApp(app, false, true, true);
		AlarmMaster.scheduleNextAlarm(app, IntroActivity.settings);
		if (AlarmMaster.masterSwitchOn && AlarmMaster.currAlarmState != AlarmMaster.AlarmState.noRinging)
		{
			AlarmMaster.wakeLockOn(app);
			AlarmMaster.alarmActivityShouldBeRunning = true;
			Intent alarmIntent = new Intent(Intent.ACTION_VIEW);
			alarmIntent.setClass(app, AlarmActivity.class);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Settings.dout("AlarmActivity being called by AlarmReceiver");
			app.startActivity(alarmIntent);
		}
	}
}
