package com.ixronix.surefirealarmlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Just after midnight: refreshes the "Rings Today/Tomorrow" text of the status notification and
 * arms the next refresh.
 */
public class NotificationUpdateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		AlarmService.updateNotification(context.getApplicationContext());
		AlarmService.scheduleNotification(context.getApplicationContext());
	}
}
