package com.ixronix.surefirealarmlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Debug builds: the minute broadcast arrives only while the device is awake, so each arrival
 * counts a minute on, and a longer gap since the last one counts the missing minutes as off.
 */
public class DebugCPUTimeReceiver extends BroadcastReceiver
{
	static long lastReceived = 0;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		long now = System.currentTimeMillis();
		AlarmService.debugCPUMinutesOn++;
		if (lastReceived > 0 && now - lastReceived > 60000)
			AlarmService.debugCPUMinutesOff += (int) ((now - lastReceived) / 60000) - 1;
		lastReceived = now;
	}
}
