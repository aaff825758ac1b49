package com.ixronix.surefirealarmlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * The home screen clock widget; ClockWidgetService draws it. While any widget is placed, a
 * broadcast at the start of each minute has it drawn again, so its clock stays current.
 */
public class ClockWidget extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Intent intent = new Intent(context, ClockWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);

		Calendar nextMinute = Calendar.getInstance();
		nextMinute.set(Calendar.SECOND, 0);
		nextMinute.set(Calendar.MILLISECOND, 0);
		nextMinute.add(Calendar.MINUTE, 1);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC,
				nextMinute.getTimeInMillis(), minuteBroadcast(context));
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The minute broadcast has no action; it redraws every placed widget.
		if (intent.getAction() == null)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidget.class)));
		}
		else super.onReceive(context, intent);
	}

	// The last widget was removed.
	@Override
	public void onDisabled(Context context)
	{
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(minuteBroadcast(context));
	}

	private static PendingIntent minuteBroadcast(Context context)
	{
		return PendingIntent.getBroadcast(context, 0, new Intent(context, ClockWidget.class), 0);
	}
}
