package com.ixronix.surefirealarmlib;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

//Service to update the information on the widget when something changes.
public class ClockWidgetService extends Service {
	/**
	 * Time caches are overwritten at the end of every onStart with the digits last drawn; -1 means
	 * no update has run yet.
	 */
	static int cacheHr1 = -1, cacheHr2 = -1, cacheMin1 = -1, cacheMin2 = -1, cacheAmPm = -1;
	static String[] cacheAlarmText = new String[3];
	static int[] cacheAlarmNum = new int[3];
	static int[] cacheAlarmIsOn = new int[Settings.MAX_ALARMS_POSSIBLE];
	static int cacheMaxAlarms = -1, cacheNumFutureAlarms = -1;
	Settings settings;
	
	@Override
	public void onStart(Intent intent, int startID) {
		// Each alarm adds at most three entries (the next occurrence plus two repeats), so three
		// slots per possible alarm are enough.
		int[] alarmIsOn = new int[Settings.MAX_ALARMS_POSSIBLE], futureAlarm = new int[Settings.MAX_ALARMS_POSSIBLE*3];
		int numFutureAlarms = 0;
		long[] futureAlarmTime = new long[Settings.MAX_ALARMS_POSSIBLE*3];
		long now = System.currentTimeMillis();
		int hr1 = -1, hr2 = -1, min1 = -1, min2 = -1, amPm = -1, i;

		//Initialize the app and get the settings.
		IntroActivity.initializeApp(getApplicationContext(), true, true, false);
		settings = IntroActivity.settings;
		
		//Collect the upcoming times of the alarms that are turned on.
		for(i = 0; i < settings.maxAlarms; i++) {
			//Grab the alarm status from the settings.
			if(settings.alarmSettings[i].getPairIndex(Settings.alarms[Settings.AlarmsT.onOff.ordinal()]) == Settings.OnOffT.on.ordinal())
				alarmIsOn[i] = 1;
			else
				alarmIsOn[i] = 0;
				
			//If the alarm is turned on and still in the future
			if(alarmIsOn[i] == 1 && AlarmMaster.cachedAlarmTime[i] > now) {
				//Add the next occurrence of the alarm.
				futureAlarm[numFutureAlarms] = i;
				futureAlarmTime[numFutureAlarms] = AlarmMaster.cachedAlarmTime[i];
				numFutureAlarms++;
				
				Settings.AlarmTypeT alarmType = Settings.AlarmTypeT.values()[settings.alarmSettings[i].getPairIndex(
						Settings.alarms[Settings.AlarmsT.alarmType.ordinal()])];
				
				//Repeating alarms also add the following two occurrences.
				switch(alarmType) {
				// A one-time alarm contributes only the entry already added.
				case oneTime:
					break;
				case daily:
					futureAlarm[numFutureAlarms] = i;
					// 86400000 ms is one day and 172800000 ms is two days, so the entries fall at
					// the next time, +1 day and +2 days.
					futureAlarmTime[numFutureAlarms] = AlarmMaster.cachedAlarmTime[i] + 86400000L;
					numFutureAlarms++;
					
					futureAlarm[numFutureAlarms] = i;
					futureAlarmTime[numFutureAlarms] = AlarmMaster.cachedAlarmTime[i] + 172800000L;
					numFutureAlarms++;
					
					break;
				case weekly:
					futureAlarm[numFutureAlarms] = i;
					// 604800000 ms is 7 days and 1209600000 ms is 14 days, so the entries fall one
					// and two weeks after the next occurrence.
					futureAlarmTime[numFutureAlarms] = AlarmMaster.cachedAlarmTime[i] + 604800000L;
					numFutureAlarms++;
					
					futureAlarm[numFutureAlarms] = i;
					futureAlarmTime[numFutureAlarms] = AlarmMaster.cachedAlarmTime[i] + 1209600000L;
					numFutureAlarms++;
					break;
				}
			}
		}

		//Get the instance of the widget to update.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		
		//Update all widget instances.
		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		
		// The starting intent must carry EXTRA_APPWIDGET_IDS, or this loop has nothing to iterate.
		// Every listed widget gets the same content.
		for(int widgetID: allWidgetIds) {
			//Set up the remote widget view.
			RemoteViews remoteViews = null;
			
			//Use the layout for the current theme.
			switch(Settings.currTheme) {
			// Only these four themes set remoteViews; any other theme leaves it null and the next
			// call fails.
			case orange:
				remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_orange);
				break;
			case blue:
				remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_blue);
				break;
			case black:
				remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_black);
				break;
			case pink:
				remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_pink);
				break;
			}
			
			//Set the colon to be visible always.  If one needed to be invisible periodically, it would have to be toggled here.
			remoteViews.setViewVisibility(R.id.ivWidgetColon, View.VISIBLE);
			
			//Show the upcoming alarms, or blank the alarm text and icons if there are none.
			if(numFutureAlarms > 0 && AlarmMaster.masterSwitchOn) {
				remoteViews.setViewVisibility(R.id.ivAlarm1Icon, View.VISIBLE);
					
				//Use a bubble sort to place the future alarms in time order.
				bubbleSort(futureAlarmTime, futureAlarm, numFutureAlarms);
					
				//Check if there are more than display maximum.
				if(numFutureAlarms > 3)
					numFutureAlarms = 3;
				
				// numFutureAlarms is capped at 3 and the cap stays in place for later widgets.
				// That is harmless, because the arrays are already sorted and sorting them again
				// changes nothing.
				for(i = 0; i < numFutureAlarms; i++) {
					int ivAlarmStyle = 0, tvAlarmTime = 0;
					String alarmTimeText = "";
					
					switch(i)	{
					case 0:
						ivAlarmStyle = R.id.ivAlarm1Icon;
						tvAlarmTime = R.id.tvAlarm1Text;
						break;
					case 1:
						ivAlarmStyle = R.id.ivAlarm2Icon;
						tvAlarmTime = R.id.tvAlarm2Text;
						break;
					case 2:
						ivAlarmStyle = R.id.ivAlarm3Icon;
						tvAlarmTime = R.id.tvAlarm3Text;
						break;
					}
					
					// The icon row comes from the current theme, and the column from the alarm's
					// scaleNum pair index.
					remoteViews.setImageViewResource(ivAlarmStyle, Settings.themeWidgetIcons[Settings.currTheme.ordinal()][settings.alarmSettings[futureAlarm[i]].getPairIndex(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()])]);
					
					//Get the text of time from the alarm manufacturer class.
					alarmTimeText = AlarmMaster.timeTillAlarm(futureAlarmTime[i], false);
					remoteViews.setTextViewText(tvAlarmTime, alarmTimeText);
				}
					
				//If there are less than 2 future alarms, blank the second alarm icon and text, otherwise set the icon visible.
				if(numFutureAlarms < 2) {
					remoteViews.setTextViewText(R.id.tvAlarm2Text, "");
					remoteViews.setViewVisibility(R.id.ivAlarm2Icon, View.GONE);
				} else
					remoteViews.setViewVisibility(R.id.ivAlarm2Icon, View.VISIBLE);
				
				//If there are less than 3 future alarms, blank the third alarm icon and text, otherwise set the icon visible.
				if(numFutureAlarms < 3) {
					remoteViews.setTextViewText(R.id.tvAlarm3Text, "");
					remoteViews.setViewVisibility(R.id.ivAlarm3Icon, View.GONE);
				} else
					remoteViews.setViewVisibility(R.id.ivAlarm3Icon, View.VISIBLE);
			} else {
				remoteViews.setTextViewText(R.id.tvAlarm1Text, "");
				remoteViews.setViewVisibility(R.id.ivAlarm1Icon, View.GONE);
				remoteViews.setTextViewText(R.id.tvAlarm2Text, "");
				remoteViews.setViewVisibility(R.id.ivAlarm2Icon, View.GONE);
				remoteViews.setTextViewText(R.id.tvAlarm3Text, "");
				remoteViews.setViewVisibility(R.id.ivAlarm3Icon, View.GONE);
			}
			
			//Set the internal alarms on/off images.
			int[] powerIndicators = {
				R.id.ivAlarmPowerIndicator1,
				R.id.ivAlarmPowerIndicator2,
				R.id.ivAlarmPowerIndicator3,
				R.id.ivAlarmPowerIndicator4,
				R.id.ivAlarmPowerIndicator5,
				R.id.ivAlarmPowerIndicator6,
				R.id.ivAlarmPowerIndicator7,
				R.id.ivAlarmPowerIndicator8,
				R.id.ivAlarmPowerIndicator9,
				R.id.ivAlarmPowerIndicator10,
				R.id.ivAlarmPowerIndicator11,
				R.id.ivAlarmPowerIndicator12,
				R.id.ivAlarmPowerIndicator13,
				R.id.ivAlarmPowerIndicator14,
				R.id.ivAlarmPowerIndicator15,
				R.id.ivAlarmPowerIndicator16,
				R.id.ivAlarmPowerIndicator17,
				R.id.ivAlarmPowerIndicator18,
				R.id.ivAlarmPowerIndicator19,
				R.id.ivAlarmPowerIndicator20};
			
			// powerIndicators has 20 entries, so MAX_ALARMS_POSSIBLE must not exceed 20. Unused
			// slots are INVISIBLE rather than GONE, so they still hold their space in the layout.
			for(i = 0; i < Settings.MAX_ALARMS_POSSIBLE; i++) {
				if(i < Settings.maxAlarms) {
					remoteViews.setViewVisibility(powerIndicators[i], View.VISIBLE);

					if(alarmIsOn[i] == 1 && AlarmMaster.masterSwitchOn)
						remoteViews.setImageViewResource(powerIndicators[i], Settings.themeWidgetPower[Settings.currTheme.ordinal()][1]);
					else
						remoteViews.setImageViewResource(powerIndicators[i], Settings.themeWidgetPower[Settings.currTheme.ordinal()][0]);
				} else
					remoteViews.setViewVisibility(powerIndicators[i], View.INVISIBLE);
			}
			
			//Get now (NOW) and turn that into hr:min:sec format - get the actual time.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			
			//Get AM or PM and set image.
			if(calendar.get(Calendar.AM_PM) == Calendar.PM)
				amPm = 1;
			else
				amPm = 0;
				
			//Get hours, convert from 24 hour to 12 (and midnight to 12 as well).
			int hr = calendar.get(Calendar.HOUR);
			// Calendar.HOUR runs 0-11, so midnight and noon both read 0 and are shown as 12. For
			// example, 13:45 gives 1.
			if(hr == 0)
				hr = 12;
			
			//Get minutes.
			int min = calendar.get(Calendar.MINUTE);
			
			//Get hr1 (right), hr2 (left), min1 (right), and min2 (left) - the position of the digits on the clock.
			hr1 = hr % 10;
			// For example, 12:07 gives hr2=1, hr1=2, min2=0, min1=7. Only a leading hour zero is
			// blanked, so 9:05 shows as " 9:05".
			hr2 = hr/10;
			min1 = min % 10;
			min2 = min/10;
			
			//Set the images for the digits.
			//If the 10's HR is 0, just show a blank.
			if(hr2 == 0) {
				remoteViews.setImageViewResource(R.id.ivWidgetHr2, Settings.themeWidgetDigitOff[Settings.currTheme.ordinal()]);
			} else 
				remoteViews.setImageViewResource(R.id.ivWidgetHr2, Settings.themeWidgetDigits[hr2][Settings.currTheme.ordinal()]);
			remoteViews.setImageViewResource(R.id.ivWidgetHr1, Settings.themeWidgetDigits[hr1][Settings.currTheme.ordinal()]);
			remoteViews.setImageViewResource(R.id.ivWidgetMin2, Settings.themeWidgetDigits[min2][Settings.currTheme.ordinal()]);
			remoteViews.setImageViewResource(R.id.ivWidgetMin1, Settings.themeWidgetDigits[min1][Settings.currTheme.ordinal()]);
		
			//Set the AM or PM image.
			if(amPm == 0) {
				remoteViews.setImageViewResource(R.id.ivWidgetAm, Settings.themeWidgetAmOn[Settings.currTheme.ordinal()]);
				remoteViews.setImageViewResource(R.id.ivWidgetPm, Settings.themeWidgetPmOff[Settings.currTheme.ordinal()]);
			} else {
				remoteViews.setImageViewResource(R.id.ivWidgetAm, Settings.themeWidgetAmOff[Settings.currTheme.ordinal()]);
				remoteViews.setImageViewResource(R.id.ivWidgetPm, Settings.themeWidgetPmOn[Settings.currTheme.ordinal()]);
			}
			
			//Open the intro activity when the widget is touched.
			Intent clockIntent = new Intent(getApplicationContext(), IntroActivity.class);
			// Request code 0 with the same intent, so every widget shares one PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, clockIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.ivWidgetFront, pendingIntent);
			
			//Update the widget.
			appWidgetManager.updateAppWidget(widgetID, remoteViews);
		}

		//Cache the time.
		cacheHr2 = hr2;
		// The caches hold the values from the last widget drawn; with no widget IDs they are set
		// to -1.
		cacheHr1 = hr1;
		cacheMin2 = min2;
		cacheMin1 = min1;
		cacheAmPm = amPm;
		
		//Stop this service now that it is done updating the widget.
		stopSelf();
		
		super.onStart(intent, startID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started, and it stops itself after one
		// update.
		return null;
	}

	//Sort the arrays.
	private void bubbleSort(long[] sortArrayTime, int[] sortArrayAlarmNum, int arrayLength) {
		int out, in;
		
		// Sorts by time in ascending order and moves alarm indexes in step, so futureAlarm[k]
		// stays paired with futureAlarmTime[k]. The strict > keeps equal times in their original
		// order.
		for(out = arrayLength - 1; out > 0; out--)
			for(in = 0; in < out; in++)
				if(sortArrayTime[in] > sortArrayTime[in+1])
					swap(sortArrayTime, sortArrayAlarmNum, in, in+1);
	}	
		
	//Swap two values in an array.
	private void swap(long[] sortArrayTime, int[] sortArrayAlarmNum, int one, int two) {
		long tempTime;
		int tempAlarmNum;
		
		// Both arrays swap the same positions, which keeps each time with its alarm index.
		tempTime = sortArrayTime[one];
		tempAlarmNum = sortArrayAlarmNum[one];
		sortArrayTime[one] = sortArrayTime[two];
		sortArrayAlarmNum[one] = sortArrayAlarmNum[two];
		sortArrayTime[two] = tempTime;
		sortArrayAlarmNum[two] = tempAlarmNum;
	}
}
