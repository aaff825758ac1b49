/*
 * Computes, displays and schedules alarm times for numbered alarm slots whose values live in a
 * Settings object. scheduleNextAlarm is the core. For each enabled slot it finds whether a ring,
 * snooze or pre-alarm time has fallen due since the slot's last disable time, and it finds the
 * slot's next future time. It then picks one due alarm to act on, marks the other due slots as
 * handled, books a single AlarmManager broadcast, and refreshes the clock widget and the
 * notification. The static fields hold that pass's results, plus per-slot arrays created on its
 * first call and reused after. The getAlarmTime helpers turn stored fields into epoch
 * milliseconds. The display, safety-rating, expire, create and delete methods read or edit the
 * same Settings slots, and create and delete reschedule afterwards.
 */
package com.ixronix.surefirealarmlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Toast;

import com.ixronix.surefirealarmlib.Settings.AlarmTypeT;
import com.ixronix.surefirealarmlib.Settings.AlarmsT;
import com.ixronix.surefirealarmlib.Settings.AmPmT;
import com.ixronix.surefirealarmlib.Settings.GeneralT;
import com.ixronix.surefirealarmlib.Settings.OnOffT;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every member is static, so the scheduling results are shared by all callers in the process, and
 * each scheduleNextAlarm call overwrites them.
 */
public class AlarmMaster {

	/**
	 * These labels are the three possible ratings put in slot 0 of the array that getSafetyText
	 * returns.
	 */
	public static final String SAFETY_LOW = "Low";
	public static final String SAFETY_MEDIUM = "Medium";
	public static final String SAFETY_HIGH = "High";

	/**
	 * These per-slot arrays are indexed by alarm number and sized to MAX_ALARMS_POSSIBLE. They
	 * stay null until scheduleNextAlarm first runs, so any code reading them before that must
	 * expect null.
	 */
	public static boolean[] isInSnooze = null;
	public static long[] cachedAlarmTime = null;
	/**
	 * A slot's pre-alarm whose time is at or before this value is not rung. scheduleNextAlarm only
	 * reads this array, and it flags such a pre-alarm as skipped instead.
	 */
	public static long[] dontDoPreAlarmIfBefore = null;
	/**
	 * This holds the slot's upcoming real alarm time when its pre-alarm was due or skipped, and -1
	 * otherwise. The disable loop uses it to push a repeating slot's disable time just past that
	 * real alarm.
	 */
	public static long[] timeToDisableAlarm = null;
	/**
	 * These are kept from the last booking so that a later pass with nothing to schedule can
	 * cancel the pending broadcast.
	 */
	static AlarmManager am;
	static PendingIntent amSender;
	/**
	 * This is the single shared wake lock; null means none is held.
	 */
	public static PowerManager.WakeLock wakeLock;

	/**
	 * scheduleNextAlarm assigns only noRinging, alarmRinging and preAlarmRinging, and it stores
	 * the state it chose in currAlarmState.
	 */
	public enum AlarmState {
		preAlarmRinging, alarmRinging, noRinging, preAlarmSilent, alarmSilent
	}

	/**
	 * This is the slot chosen by the last scheduling pass. It is left unchanged when that pass
	 * chooses none, so read it together with currAlarmState.
	 */
	public static int currAlarm = 0;
	public static AlarmState currAlarmState = AlarmState.noRinging;
	/**
	 * A value of -1 means no future time was found. nextFutureAlarmTime counts both pre-alarm and
	 * real alarm times, while the NotPre fields count real alarm times only. Only the two time
	 * fields are reset each pass, so the scale and number fields are meaningful only while the
	 * matching time is not -1.
	 */
	public static long nextFutureAlarmTime = -1;
	public static long nextFutureNotPreAlarmTime = -1;
	public static int nextFutureAlarmScale = -1;
	public static int nextFutureNotPreAlarmScale = -1;
	public static int nextFutureNotPreAlarmNum = -1;
	public static boolean alarmActivityShouldBeRunning = false;
	public static Class<?> alarmActivityRunning;

	public static String mainMenuToastOverride = null;
	public static int mainMenuToastOverrideLength = Toast.LENGTH_LONG;
	
	/**
	 * When this is false, scheduleNextAlarm still computes states and edits settings but cancels
	 * the wake-up broadcast instead of booking it.
	 */
	public static boolean masterSwitchOn = true;

	/**
	 * A lock is acquired only when none is held, so repeated calls do not stack and one
	 * wakeLockOff releases it. The lock has no timeout and stays held until wakeLockOff.
	 */
	public static void wakeLockOn(Context context) {
		Settings.doutsub("wakelock aquired");
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "SureFire Alarm");
			wakeLock.acquire();
		}
	}

	/**
	 * Beyond logging, this does nothing when no lock is held. Clearing the field lets the next
	 * wakeLockOn create a fresh lock.
	 */
	public static void wakeLockOff() {
		Settings.doutsub("wakelock released");
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Finds one slot's next occurrence at or after now, using the shared IntroActivity.settings,
	 * and returns it in the parenthesised long form of alarmTime. Unlike scheduleNextAlarm, it
	 * ignores the slot's last disable time and snooze count, so a quick alarm is shown counted
	 * from now. Stored numbers are parsed with Integer.valueOf, which throws on non-numeric text.
	 */
	public static String getAlarmNumTime(int alarmNum) {
		String currTimeString;
		long currTime = 0;
		long now = System.currentTimeMillis();
		Settings settings = IntroActivity.settings;
		int ii, amPm = 0;

		String currAlarmType = settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.alarmType.ordinal()]);

		// amPm is 0 for the AM choice and 1 for anything else. The getAlarmTime helpers use it
		// together with the special handling of hour 12.
		if (settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.amPm.ordinal()]).equals(settings.amPm[Settings.AmPmT.am.ordinal()])) {
			amPm = 0;
		} else {
			amPm = 1;
		}

		if (currAlarmType.equals(settings.alarmType[Settings.AlarmTypeT.quick.ordinal()])) {
			// quick
			currTime = getAlarmTimeQuick(now,
					Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.quickDays.ordinal()])),
					Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.quickHours.ordinal()])),
					Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.quickMinutes.ordinal()])));
		}
		if (currAlarmType.equals(settings.alarmType[Settings.AlarmTypeT.oneTime.ordinal()])) {
			// once
			ii = 0;
			// currTime starts at 0, so the loop runs at least once. Each pass tries one more year
			// ahead (0, 1, ...) until the date is at or after now, which covers a month and day
			// already passed this year.
			while (currTime < now) {
				currTime = getAlarmTimeOnce(ii, 
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.month.ordinal()])),
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.day.ordinal()])),
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.hour.ordinal()])),
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.minute.ordinal()])),
						amPm);
				ii++;
			}
		}
		if (currAlarmType.equals(settings.alarmType[Settings.AlarmTypeT.daily.ordinal()])) {
			// daily
			ii = 0;
			// Tries today first, then each following day, until the time is at or after now. For
			// example, a 7:00 AM alarm checked at 9:00 AM lands on tomorrow at 7:00.
			while (currTime < now) {
				currTime = getAlarmTimeDaily(ii, 
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.hour.ordinal()])),
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.minute.ordinal()])),
						amPm);
				ii++;
			}
		}
		if (currAlarmType.equals(settings.alarmType[Settings.AlarmTypeT.weekly.ordinal()])) {
			// weekly
			String daysBuff = settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.days.ordinal()]);
			int hourBuff = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.hour.ordinal()]));
			int minuteBuff = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[Settings.AlarmsT.minute.ordinal()]));

			Calendar daysCal = Calendar.getInstance();
			daysCal.setTimeInMillis(now);
			int strI = 0;
			long tempTime = 0;
			// Walks forward one day at a time from today, and strI always equals the number of
			// days moved, which is the offset getAlarmTimeDaily needs. Example: today is Wednesday
			// at 9:00 with only Wednesday and Friday marked, alarm at 7:00 AM. Today's 7:00 is
			// past, Thursday is unmarked and keeps the old tempTime, and Friday's 7:00 is ahead,
			// so the loop stops there.
			while (tempTime < now) {
				int currDay = daysCal.get(Calendar.DAY_OF_WEEK) - 1;
				// daysBuff is indexed by DAY_OF_WEEK minus 1, so index 0 is Sunday and index 6 is
				// Saturday. Only an 'X' at that index makes the day count.
				if (daysBuff.charAt(currDay) == 'X')
					tempTime = getAlarmTimeDaily(strI, hourBuff, minuteBuff, amPm);
				daysCal.add(Calendar.DAY_OF_MONTH, 1);
				strI++;
			}
			currTime = tempTime;
		}
		currTimeString = alarmTime(currTime, false, true);
		return (currTimeString);
	}

	public static String nextAlarmTime() {
		return alarmTime(nextFutureNotPreAlarmTime, false, true);
	}

	public static String nextAlarmTimeShort() {
		return alarmTime(nextFutureNotPreAlarmTime, true, false);
	}

	/**
	 * A time of -1 or lower gives an empty string, or "()" when parentheses are requested. The
	 * short form is only the clock time. The long form prefixes Today, Tomorrow, or a
	 * month-and-day date, all formatted in US English.
	 */
	public static String alarmTime(long setAlarmTime, boolean isShort, boolean hasParantheses) {
		String returnVal = "";

		if (setAlarmTime > -1) {
			SimpleDateFormat calDate = new SimpleDateFormat("MMM d", Locale.US);
			SimpleDateFormat calTime = new SimpleDateFormat("hh:mm aa", Locale.US);
			Calendar calendar = Calendar.getInstance();
			Calendar nowCalendar = Calendar.getInstance();
			calendar.setTimeInMillis(setAlarmTime);
			nowCalendar.setTimeInMillis(System.currentTimeMillis());

			if (isShort) {
				returnVal = calTime.format(calendar.getTime());
			} else {
				if ((calendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR)) && calendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
					returnVal = "Today @ " + calTime.format(calendar.getTime());
				} else {
					// Adding a day to the now calendar, instead of adding 1 to DAY_OF_YEAR, keeps
					// the YEAR test correct across New Year. With now on Dec 31, a Jan 1 alarm
					// matches because both calendars then read day 1 of the next year.
					nowCalendar.add(Calendar.DAY_OF_MONTH, 1);
					if ((calendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR))
							&& calendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
						returnVal = "Tomorrow @ " + calTime.format(calendar.getTime());
					} else {
						returnVal = calDate.format(calendar.getTime()) + " @ " + calTime.format(calendar.getTime());
					}
				}
			}
		}
		if (hasParantheses)
			returnVal = "(" + returnVal + ")";

		return (returnVal);
	}

	public static String timeTillNextAlarm() {
		return timeTillAlarm(nextFutureNotPreAlarmTime, true);
	}

	/**
	 * Returns the time left as a single number with units, or an empty string when the time is -1.
	 * showLong picks both the wording of the units and whether one decimal may be shown.
	 */
	public static String timeTillAlarm(long setAlarmTime, boolean showLong) {
		String returnVal = "";
		double timeTill;
		int msInMinute=60*1000;
		int msInHour=60*msInMinute;
		int msInDay=24*msInHour;
		int msLimitMinutes=59*msInMinute;
		int msLimitHours=23*msInHour;
		String units, format;

		if (setAlarmTime > -1) {
			double timeTillInMillis = (setAlarmTime - System.currentTimeMillis());
			// Below 59 minutes the value is given in minutes, below 23 hours in hours, and
			// otherwise in days. So 59 minutes shows as about 1.0 hours, and 23 hours shows as
			// about 1.0 days. A time already past is negative and lands in the minutes branch.
			if(timeTillInMillis<msLimitMinutes) {
				timeTill=(timeTillInMillis/msInMinute);
				if(showLong)
					units = " Minutes";
				else
					units = " Min.";
			}
			else if(timeTillInMillis<msLimitHours) {
				timeTill=(timeTillInMillis/msInHour);
				if(showLong)
					units = " Hours";
				else
					units = " Hrs.";
			}
			else {
				timeTill=(timeTillInMillis/msInDay);
				if(showLong)
					units = " Days";
				else
					units = " Days";
			}
			
			// The short form always rounds to a whole number, while the long form keeps one
			// decimal below 10. Example: 90 minutes is 5,400,000 ms, which is above the 3,540,000
			// ms minute limit, giving 1.5 hours. That prints as "1.5 Hours" in long form and "2
			// Hrs." in short form.
			if(timeTill>=10 || !(showLong))
				format = "%.0f"; // no decimals
			else
				format = "%.1f"; // one decimal
			
			// Values under 0.05, including any past time, print as a plain "0" rather than 0.0 or
			// a negative number.
			if(timeTill<.05)
				returnVal = "0" + units;
			else
				returnVal = String.format(format, timeTill) + units;
		}
		return (returnVal);
	}

	/**
	 * Adds the days, hours and minutes to setTime through Calendar, so month ends and clock
	 * changes are handled by the calendar. Callers pass now for display, or the slot's last
	 * disable time when deciding expiry and scheduling.
	 */
	public static long getAlarmTimeQuick(long setTime, int quickDays, int quickHours, int quickMinutes) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(setTime);
		calendar.add(Calendar.DAY_OF_YEAR, quickDays);
		calendar.add(Calendar.HOUR, quickHours);
		calendar.add(Calendar.MINUTE, quickMinutes);
		return (calendar.getTimeInMillis());
	}

	/**
	 * Builds the given 1-based month and day, at the given 12-hour time with seconds zeroed, in
	 * the current year shifted by years_to_add. A negative years_to_add gives a past year's date,
	 * which the callers use to find an occurrence that may already have passed.
	 */
	public static long getAlarmTimeOnce(int years_to_add, int month, int day, int hours, int minutes, int amPm) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.YEAR, years_to_add);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);

		// Undo a day change caused by setting the hour and AM/PM
		int date = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.HOUR is the 0 to 11 field, so setting it to 12 rolls forward 12 hours, and the
		// AM_PM flip below cancels that. For 12 AM, AM_PM is set to PM, which lands on midnight
		// after the chosen day, and the date check then moves back one day to 00:00. For 12 PM, AM
		// plus 12 gives noon.
		calendar.set(Calendar.HOUR, hours);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		if (hours < 12)
			calendar.set(Calendar.AM_PM, amPm);
		else {
			if (amPm == 0)
				calendar.set(Calendar.AM_PM, 1);
			else
				calendar.set(Calendar.AM_PM, 0);
		}

		// Only the 12 AM case changes the date, so at most one day is ever removed here.
		if (date != calendar.get(Calendar.DAY_OF_MONTH))
			calendar.add(Calendar.DAY_OF_MONTH, -1);

		return (calendar.getTimeInMillis());
	}

	
	/**
	 * Returns today's date at the given 12-hour time, with the same hour-12 handling as
	 * getAlarmTimeOnce, then shifted by days_to_add. The shift may be negative, and the weekly
	 * scan in scheduleNextAlarm starts at -6.
	 */
	public static long getAlarmTimeDaily(int days_to_add, int hours, int minutes, int amPm) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		// Undo a day change caused by setting the hour and AM/PM
		int date = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.HOUR, hours);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		if (hours < 12)
			calendar.set(Calendar.AM_PM, amPm);
		else {
			if (amPm == 0)
				calendar.set(Calendar.AM_PM, 1);
			else
				calendar.set(Calendar.AM_PM, 0);
		}
		if (date != calendar.get(Calendar.DAY_OF_MONTH))
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		// The shift is applied after the date check, so the check compares against today rather
		// than against the shifted day.
		calendar.add(Calendar.DAY_OF_MONTH, days_to_add);

		return (calendar.getTimeInMillis());
	}

	/**
	 * A null accumulator is treated as empty, so the reasons string stays null until the first
	 * reason is added.
	 */
	private static String addToSafetyText(String all, String add) {
		if (all == null)
			return (add);
		else
			return (all + add);
	}

	/**
	 * Rates one scale's settings and returns a two-element array: the rating, then the reasons
	 * text, which is null when no setting raised a concern. Each setting is read by its stored
	 * index into the enum's values(), so stored index order must match enum declaration order. Any
	 * Low flag makes the rating Low; otherwise any Medium flag makes it Medium; otherwise it is
	 * High.
	 */
	public static String[] getSafetyText(Settings settings, int scaleNum) {
		String[] safetyString = new String[2];
		
		boolean safetyMedium = false, safetyLow = false;

		// getPairIndex returns the index of the stored choice, which is used directly as the enum
		// ordinal. An index outside the enum's range would throw.
		Settings.AlertVolumeT alarmVolume = Settings.AlertVolumeT.values()[settings.scaleSettings[scaleNum]
		                                                                  .getPairIndex(Settings.scales[Settings.ScalesT.alarmVolume.ordinal()])];
		switch (alarmVolume) {
		case system:
			safetyMedium=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Alarm volume uses system default - other apps may change this volume.\n");
			break;
		case silent:
			safetyLow=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Alarm volume is silent.\n");
			break;
		case veryLow:
			safetyLow=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Alarm volume is set to extra low.\n");
			break;
		case low:
			safetyLow=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Alarm volume is set to low.\n");
			break;
		default:
			break;
		}

		AudioPicker.SortTypeT alarmAudioType = AudioPicker.SortTypeT.values()[settings.scaleSettings[scaleNum]
		                                                                      .getPairIndex(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()])];
		// alarm tones, radio and removed custom audio are not flagged
		switch (alarmAudioType) {
		case main:
		case all_songs:
		case artists:
		case albums:
		case genres:
		case playlists:
		case one_artist:
		case one_album:
		case one_genre:
		case one_playlist:
			safetyLow=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Alarm uses a file from the SD card - the SD card may be removed, or a file may be corrupted.\n");
			break;
		case ambients:
			safetyMedium=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Alarm uses an ambient tone - ambient tones are not as loud or jarring as alarm tones.\n");
			break;
		default:
			break;
		}

		Settings.AlertDurationT alarmDuration = Settings.AlertDurationT.values()[settings.scaleSettings[scaleNum]
		                                                                        .getPairIndex(Settings.scales[Settings.ScalesT.alarmDuration.ordinal()])];
		switch (alarmDuration) {
		case min10:
			safetyMedium=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Alarm duration is set to last only 10 minutes - you may not wake up within 10 minutes.\n");
			break;
		case once:
			safetyLow=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Alarm will play a song only once - the chosen music file may be incredibly short.\n");
			break;
		default:
			break;
		}

		Settings.AlertFadeInT alarmFade = Settings.AlertFadeInT.values()[settings.scaleSettings[scaleNum]
		                                                                .getPairIndex(Settings.scales[Settings.ScalesT.alarmFade.ordinal()])];
		switch (alarmFade) {
		case sec30:
		case min1:
			safetyMedium=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Alarm fades in slowly, which is less likely to wake you up.\n");
			break;
		default:
			break;
		}

		Settings.AlertOnCallT onCall = Settings.AlertOnCallT.values()[settings.scaleSettings[scaleNum]
		                                                              .getPairIndex(Settings.scales[Settings.ScalesT.alarmOnCall.ordinal()])];
		switch (onCall) {
		case displayOnly:
			safetyLow=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Alarm will be silent if it rings during a phone call.\n");
			break;
		default:
			break;
		}

		// shortSnooze is set for snoozes of 15 minutes or less. It only decides whether the
		// snooze-limit text below is added, not the rating.
		boolean shortSnooze = false;
		Settings.SnoozeDurationT snoozeDuration = Settings.SnoozeDurationT.values()[settings.scaleSettings[scaleNum]
		                                                                          .getPairIndex(Settings.scales[Settings.ScalesT.snoozeDuration.ordinal()])];
		switch (snoozeDuration) {
		case min30:
			safetyLow=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Snooze length is very long - just a couple of snoozes will make you late.\n");
			break;
		case min15:
		case min10:
		case min5:
		case min3:
		case min1:
			shortSnooze=true;
			break;
		default:
			break;
		}

		Settings.SnoozeLimitT snoozeLimit = Settings.SnoozeLimitT.values()[settings.scaleSettings[scaleNum]
		                                                                   .getPairIndex(Settings.scales[Settings.ScalesT.snoozeLimit.ordinal()])];
		switch (snoozeLimit) {
		case unlimited:
			safetyLow=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Snoozes are unlimited.\n");
			break;
		// Either limit sets Medium; the text is added only with a snooze longer than 15 minutes.
		case limit4:
		case limit3:
			safetyMedium=true;
			if(!shortSnooze)
				safetyString[1]=addToSafetyText(safetyString[1], "Long snooze durations combined with a high snooze limit make total snooze length allowed very long.\n");
			break;
		default:
			break;
		}

		Settings.SnoozeTypeT snoozeType = Settings.SnoozeTypeT.values()[settings.scaleSettings[scaleNum]
		                                                                .getPairIndex(Settings.scales[Settings.ScalesT.snoozeType.ordinal()])];
		switch (snoozeType) {
		case shake:
			safetyMedium=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Shake to Snooze is enabled - this can snooze the alarm by an accidental push or shake.\n");
			break;
		default:
			break;
		}

		Settings.ChallengeEnabledT challengeEnabled = Settings.ChallengeEnabledT.values()[settings.scaleSettings[scaleNum]
		                                                                                  .getPairIndex(Settings.scales[Settings.ScalesT.challengeEnabled.ordinal()])];

		// The difficulty is read only when the challenge is on. The on case then falls into
		// default, which adds nothing.
		switch (challengeEnabled) {
		case off:
			safetyMedium=true;
			safetyString[1]=addToSafetyText(safetyString[1], "Wake challenges are disabled - you may disable your alarm without fully waking up.\n");
			break;
		case on:
			Settings.ChallengeDiffT challengeDiff = Settings.ChallengeDiffT
			.values()[settings.scaleSettings[scaleNum]
			          .getPairIndex(Settings.scales[Settings.ScalesT.challengeDiff
			                                        .ordinal()])];
			switch (challengeDiff) {
			case xeasy:
				safetyMedium=true;
				safetyString[1]=addToSafetyText(safetyString[1], "Wake challenge is set to the easiest difficulty level - you may disable your alarm without fully waking up.\n");
				break;
				default:
					break;
			}
		default:
			break;
		}
		
		// Low outranks Medium. For example, a silent volume together with shake-to-snooze rates
		// Low, and the reasons text holds both lines in the order the checks ran.
		if(safetyLow)
			safetyString[0]=SAFETY_LOW;
		else if(safetyMedium)
			safetyString[0]=SAFETY_MEDIUM;
		else
			safetyString[0]=SAFETY_HIGH;
		
		return(safetyString);
	}

	/**
	 * Turns off enabled quick and one-time alarms whose time has passed, stamping lastDisableTime
	 * with now and clearing the snooze count. Daily and weekly alarms are never turned off here.
	 * Returns the highest slot turned off, or -1 if none. Settings is changed without
	 * rescheduling.
	 */
	public static int disableOldAlarms(Settings settings) {
		int disabledAlarm = -1;

		for (int ii = 0; ii < settings.maxAlarms; ii++) {
			// check if alarm is enabled
			if (settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.onOff.ordinal()]).equals(settings.onOff[OnOffT.on.ordinal()])) {
				// check time
				String alarmType = settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.alarmType.ordinal()]);
				boolean turnOffAlarm = false;
				
				// quick
				if (alarmType.equals(settings.alarmType[AlarmTypeT.quick.ordinal()])) {
					// A quick alarm counts from its last disable time, so it expires once that
					// time plus the stored offset is at or before now.
					long quickTime = getAlarmTimeQuick(
							Long.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.lastDisableTime.ordinal()])),
							Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.quickDays.ordinal()])),
							Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.quickHours.ordinal()])),
							Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.quickMinutes.ordinal()])));
					if (quickTime <= System.currentTimeMillis())
						turnOffAlarm = true;
				}
				

				if (alarmType.equals(settings.alarmType[AlarmTypeT.oneTime.ordinal()])) {
					int amPm = 0;
					if (settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.amPm.ordinal()]).equals(
							settings.amPm[AmPmT.am.ordinal()])) {
						amPm = 0;
					} else {
						amPm = 1;
					}

					long onceTime = getAlarmTimeOnce(0, 
							Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.month.ordinal()])),
							Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.day.ordinal()])),
							Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
							Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
							amPm);
					// If this year's date is still ahead, the occurrence that could already have
					// passed is last year's, so that one is checked instead.
					if(onceTime > System.currentTimeMillis())
						onceTime = getAlarmTimeOnce(-1, 
								Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.month.ordinal()])),
								Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.day.ordinal()])),
								Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
								Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
								amPm);
					
					long disabledTime = Long.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.lastDisableTime.ordinal()]));
					// The occurrence must also be later than the last disable time. A one-time
					// alarm already handled after that date stays on here.
					if ((onceTime <= System.currentTimeMillis()) && onceTime>disabledTime)
						turnOffAlarm = true;
				}

				if (turnOffAlarm) {
					settings.alarmSettings[ii].setPair(settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
					settings.alarmSettings[ii].setPair(settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
					settings.alarmSettings[ii].setPair(settings.alarms[AlarmsT.onOff.ordinal()], settings.onOff[OnOffT.off.ordinal()]);
					disabledAlarm = ii;
				}
			}
		}

		return(disabledAlarm);
	}

	/**
	 * Removes slot alarmNum by copying every later slot's pairs one slot down. The former last
	 * slot keeps its values but falls outside maxAlarms. Returns true only when there were no
	 * alarms, in which case nothing changes. Otherwise the new count is written to the general
	 * settings and alarms are rescheduled.
	 */
	public static boolean deleteAlarm(Context context, Settings settings, int alarmNum) {
		boolean deleted = false;

		if (settings.maxAlarms == 0) {
			deleted = true;
		} else {
			settings.maxAlarms--;
			// Example with 3 alarms, deleting slot 0: the count becomes 2, slot 1 is copied into
			// slot 0, and slot 2 into slot 1. Deleting the last remaining alarm copies nothing.
			if(settings.maxAlarms>0)
				for (int ii=alarmNum; ii<settings.maxAlarms; ii++)
					for (int kj=0; kj<settings.alarmSettings[0].getNumPairs(); kj++)
						settings.alarmSettings[ii].setPair(settings.alarmSettings[ii+1].getPairName(kj), settings.alarmSettings[ii+1].getPairValue(kj));


			// The count is kept both in maxAlarms and as text in the general settings.
			settings.generalSettings.setPair(settings.general[GeneralT.numMaxAlarms.ordinal()], Integer.toString(settings.maxAlarms));
			scheduleNextAlarm(context, settings);
		}

		return (deleted);
	}

	/**
	 * Appends a slot that copies every pair of the current last slot, then resets its disable
	 * time, snooze count, name, on/off, setTime and custom-audio flag, so it starts switched off.
	 * Returns true when the count is already at MAX_ALARMS_POSSIBLE and nothing is added, and
	 * false after adding.
	 */
	public static boolean newAlarm(Context context, Settings settings) {
		boolean created = true;

		if (settings.maxAlarms == settings.MAX_ALARMS_POSSIBLE) {

		} else {

			settings.maxAlarms++;
			// With no earlier slot to copy, the new slot 0 keeps whatever values it already holds,
			// apart from the fields reset below.
			if(settings.maxAlarms>1)
				for (int kj=0; kj<settings.alarmSettings[0].getNumPairs(); kj++)
					settings.alarmSettings[settings.maxAlarms-1].setPair(settings.alarmSettings[settings.maxAlarms-2].getPairName(kj), settings.alarmSettings[settings.maxAlarms-2].getPairValue(kj));

			// ensure everything is zeroed out
			settings.alarmSettings[settings.maxAlarms-1].setPair(settings.alarms[AlarmsT.lastDisableTime.ordinal()], "0");
			settings.alarmSettings[settings.maxAlarms-1].setPair(settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
			settings.alarmSettings[settings.maxAlarms-1].setPair(settings.alarms[AlarmsT.name.ordinal()], "Alarm");
			settings.alarmSettings[settings.maxAlarms-1].setPair(settings.alarms[AlarmsT.onOff.ordinal()], settings.onOff[OnOffT.off.ordinal()]);
			settings.alarmSettings[settings.maxAlarms-1].setPair(settings.alarms[AlarmsT.setTime.ordinal()], "0");
			settings.alarmSettings[settings.maxAlarms-1].setPair(settings.alarms[AlarmsT.customAudioOn.ordinal()], settings.onOff[OnOffT.off.ordinal()]);

			settings.generalSettings.setPair(settings.general[GeneralT.numMaxAlarms.ordinal()], Integer.toString(settings.maxAlarms));

			scheduleNextAlarm(context, settings);
			created = false;
		}
		return (created);
	}

	/**
	 * Recomputes every enabled slot in two steps. First it finds the latest ring, snooze or
	 * pre-alarm time in the range from the last disable time (exclusive) up to now, to decide the
	 * slot's state. Then it finds the next future time to book. It writes the shared statics and
	 * may edit Settings (snooze count, disable time, on/off) for slots that are due but not
	 * chosen.
	 */
	public static void scheduleNextAlarm(Context context, Settings settings) {
		// These local arrays cover only the current alarms, while the shared static arrays are
		// sized to the maximum and keep their values between calls.
		long[] alarmTime = new long[settings.maxAlarms];
		long[] preAlarmTime = new long[settings.maxAlarms];
		long[] alarmDisabledTime = new long[settings.maxAlarms];
		AlarmState[] alarmState = new AlarmState[settings.maxAlarms];
		int[] alarmType = new int[settings.maxAlarms];
		int[] alarmScale = new int[settings.maxAlarms];
		long now = System.currentTimeMillis();

		int scaleNum, amPm, currDay, strI, preAlarmInt=0, snoozeInt=0;
		long lastSnoozeMult=0;
		String currAlarmType, snoozeString, daysBuff=null;
		Calendar daysCal = null;
		int hourBuff=0, minuteBuff=0;

		nextFutureAlarmTime = -1;
		nextFutureNotPreAlarmTime = -1;

		// The shared per-slot arrays are created and filled with defaults on the first call only.
		if(dontDoPreAlarmIfBefore==null) {
			// only need to do once no matter how many times alarms set
			dontDoPreAlarmIfBefore = new long[settings.MAX_ALARMS_POSSIBLE];
			isInSnooze = new boolean[settings.MAX_ALARMS_POSSIBLE];
			timeToDisableAlarm = new long[settings.MAX_ALARMS_POSSIBLE];
			cachedAlarmTime = new long[settings.MAX_ALARMS_POSSIBLE];

			for(int ii=0; ii<settings.MAX_ALARMS_POSSIBLE; ii++) {
				dontDoPreAlarmIfBefore[ii] = 0;
				isInSnooze[ii] = false;
				timeToDisableAlarm[ii] = -1;
				cachedAlarmTime[ii] = 0;
			}
		}

		boolean someAlarmIsInSnooze = false;

		Settings.dsection("scheduleNextAlarm()");
		for (int ii = 0; ii < settings.maxAlarms; ii++) {
			alarmState[ii] = AlarmState.noRinging;
			// isInSnooze is cleared for every slot, including disabled ones, and set again below
			// only for an enabled slot with a nonzero snooze count.
			isInSnooze[ii] = false;

			if (settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.onOff.ordinal()]).equals(settings.onOff[OnOffT.on.ordinal()])) {
				alarmDisabledTime[ii] = Long.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.lastDisableTime.ordinal()]));

				// Stored scale numbers are 1-based, so alarmScale and scaleNum both hold the
				// 0-based index into scaleSettings.
				alarmScale[ii] = Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.scaleNum.ordinal()])) - 1;
				int numSnooze = Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()]));
				scaleNum = (Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.scaleNum.ordinal()])) - 1);

				currAlarmType = settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.alarmType.ordinal()]);
				alarmType[ii] = settings.alarmSettings[ii].getPairIndex(settings.alarms[AlarmsT.alarmType.ordinal()]);

				amPm = 0;
				if (settings.alarmSettings[ii].getPairValue(settings.alarms[AlarmsT.amPm.ordinal()]).equals(settings.amPm[AmPmT.am.ordinal()])) {
					amPm = 0;
				} else {
					amPm = 1;
				}

				preAlarmTime[ii] = -1;
				timeToDisableAlarm[ii] = -1;
				boolean preAlarmSkipped = false;

				Settings.dout("*****  alarm #" + ii  + " scale:" + scaleNum);
				Settings.dout("alarm was disabled:", alarmDisabledTime[ii]);

				// numSnooze is the stored count of snoozes used. At 0 the ring time comes from the
				// schedule; otherwise it is the last disable time plus a snooze delay.
				if (numSnooze == 0) {
					// alarm not in snooze
					String preAlarmString = settings.scaleSettings[scaleNum]
					                                               .getPairValue(settings.scales[Settings.ScalesT.preAlarmOffset.ordinal()]);
					// These checks map the offset choice to minutes. The value only matters when
					// pre-alarm volume is not noPreAlarm, as the test below shows.
					if (preAlarmString.equals(settings.preAlarmOffset[Settings.PreAlarmOffsetT.min1
					                                                  .ordinal()]))
						preAlarmInt = 1;
					if (preAlarmString.equals(settings.preAlarmOffset[Settings.PreAlarmOffsetT.min5
					                                                  .ordinal()]))
						preAlarmInt = 5;
					if (preAlarmString.equals(settings.preAlarmOffset[Settings.PreAlarmOffsetT.min10
					                                                  .ordinal()]))
						preAlarmInt = 10;
					if (preAlarmString.equals(settings.preAlarmOffset[Settings.PreAlarmOffsetT.min15
					                                                  .ordinal()]))
						preAlarmInt = 15;
					if (preAlarmString.equals(settings.preAlarmOffset[Settings.PreAlarmOffsetT.min30
					                                                  .ordinal()]))
						preAlarmInt = 30;

					long preAlarmSubtract = 0;
					if (!settings.scaleSettings[scaleNum]
					                                       .getPairValue(settings.scales[Settings.ScalesT.preAlarmVolume
					                                                                     .ordinal()])
					                                                                     .equals(settings.preAlarmVolume[Settings.PreAlarmVolumeT.noPreAlarm
					                                                                                                     .ordinal()]))
					{
						// Example: a 10-minute offset gives 600,000 ms, so a 7:00 alarm gets its
						// pre-alarm at 6:50.
						preAlarmSubtract = preAlarmInt * 60 * 1000;
					} else {
						preAlarmSubtract = 0;
					}

					if (currAlarmType.equals(settings.alarmType[Settings.AlarmTypeT.quick.ordinal()])) {
						// A quick alarm is due its offset after the stored last disable time. It
						// has no repeat, so the advance step below leaves it unchanged.
						alarmTime[ii] = getAlarmTimeQuick(
								alarmDisabledTime[ii],
								Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.quickDays
								                                                                           .ordinal()])),
								                                                                           Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.quickHours
								                                                                                                                                                  .ordinal()])),
								                                                                                                                                                  Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.quickMinutes
								                                                                                                                                                                                                                          .ordinal()])));
						Settings.dout("quick alarm", alarmTime[ii]);
						preAlarmTime[ii] = alarmTime[ii]
						                             - preAlarmSubtract;
						Settings.dout("pre alarm",preAlarmTime[ii]);
					}
					if (currAlarmType.equals(settings.alarmType[Settings.AlarmTypeT.oneTime.ordinal()])) {
						alarmTime[ii] = getAlarmTimeOnce(0, 
								Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.month
								                                                                        .ordinal()])),
								                                                                        Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.day
								                                                                                                                                                .ordinal()])),
								                                                                                                                                                Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.hour
								                                                                                                                                                                                                                        .ordinal()])),
								                                                                                                                                                                                                                        Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.minute
								                                                                                                                                                                                                                                                                                               .ordinal()])),
								                                                                                                                                                                                                                                                                                               amPm);
						preAlarmTime[ii] = alarmTime[ii]
						                             - preAlarmSubtract;
						// This pass looks for an occurrence that may be due now. So when this
						// year's date is still ahead, it switches to last year's. The pre-alarm
						// moves to last year's only if that is after the disable time; otherwise
						// it keeps this year's value.
						if(alarmTime[ii] > now) {
							alarmTime[ii] = getAlarmTimeOnce( -1, 
									Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.month
									                                                                        .ordinal()])),
									                                                                        Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.day
									                                                                                                                                                .ordinal()])),
									                                                                                                                                                Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.hour
									                                                                                                                                                                                                                        .ordinal()])),
									                                                                                                                                                                                                                        Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.minute
									                                                                                                                                                                                                                                                                                               .ordinal()])),
									                                                                                                                                                                                                                                                                                               amPm);
							if ((alarmTime[ii] -preAlarmSubtract) > alarmDisabledTime[ii])
								preAlarmTime[ii] = alarmTime[ii]
								                             - preAlarmSubtract;
						}
						Settings.dout("alarm once", alarmTime[ii]);
						Settings.dout("pre alarm",preAlarmTime[ii]);
					}
					if (currAlarmType.equals(settings.alarmType[Settings.AlarmTypeT.daily.ordinal()])) {
						// Only today's time is computed here. Whether it is past or ahead is
						// settled by the state test and the advance step below.
						alarmTime[ii] = getAlarmTimeDaily( 0, 
								Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.hour
								                                                                        .ordinal()])),
								                                                                        Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.minute
								                                                                                                                                                .ordinal()])),
								                                                                                                                                                amPm);
						Settings.dout("alarm daily", alarmTime[ii]);
						preAlarmTime[ii] = alarmTime[ii]
						                             - preAlarmSubtract;
						Settings.dout("pre alarm",preAlarmTime[ii]);
					}
					if (currAlarmType.equals(settings.alarmType[Settings.AlarmTypeT.weekly.ordinal()])) {
						daysCal = Calendar.getInstance();
						daysCal.setTimeInMillis(now);
						// The scan starts six days back so the latest marked day within the past
						// week is seen. Each marked day whose time falls after the disable time
						// and at or before now becomes alarmTime, with later days overwriting
						// earlier ones, and pre-alarms are kept the same way. The scan stops at
						// the first marked time at or after now.
						daysCal.add(Calendar.DAY_OF_MONTH, -6);
						// days, hour, minute
						daysBuff = settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.days
						                                                                                    .ordinal()]);
						hourBuff = Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.hour
						                                                                                                  .ordinal()]));
						minuteBuff = Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.minute
						                                                                                                    .ordinal()]));

						// back up to start looking over some of the past
						alarmTime[ii] = -1;
						strI = -6;
						long tempTime = 0;
						// Example: now is Wednesday 08:00, only Monday is marked, the alarm is at
						// 07:00 AM, and the disable time is Monday 07:30 two days ago. Offsets -6
						// to 0 run from last Thursday to today. Monday's 07:00 at offset -2 is
						// before the disable time, so alarmTime stays -1. The loop then runs on to
						// next Monday at offset 5, whose 07:00 ends it.
						do {
							currDay = daysCal.get(Calendar.DAY_OF_WEEK) - 1;
							if (daysBuff.charAt(currDay) == 'X') {
								tempTime = getAlarmTimeDaily(strI, hourBuff, minuteBuff, amPm);
								if(tempTime>alarmDisabledTime[ii])
									if(tempTime<=now)
										alarmTime[ii] = tempTime;
								if((tempTime -preAlarmSubtract)
										> alarmDisabledTime[ii])
									if((tempTime -preAlarmSubtract)<=now)
										preAlarmTime[ii] = tempTime -preAlarmSubtract;
							}
							daysCal.add(Calendar.DAY_OF_MONTH, 1);
							strI++;
						} while (tempTime < now);

						Settings.dout("time numerical:"+ alarmTime[ii]);
						Settings.dout("alarm weekly",alarmTime[ii]);
						Settings.dout("alarm weekly pre-alarm",preAlarmTime[ii]);
					}
				} else {
					// in snooze
					someAlarmIsInSnooze = true;
					// A snoozing slot only sets these flags. Its pre-alarm stays -1, and it is not
					// advanced to a future occurrence.
					isInSnooze[ii] = true;

					long snoozeMult = 60 * 1000;

					// Add calculated snooze times
					snoozeString = settings.scaleSettings[scaleNum]
					                                               .getPairValue(settings.scales[Settings.ScalesT.snoozeDuration.ordinal()]);
					if (snoozeString.equals(settings.snoozeDuration[Settings.SnoozeDurationT.min1.ordinal()]))
						snoozeInt=1;
					if (snoozeString.equals(settings.snoozeDuration[Settings.SnoozeDurationT.min3.ordinal()]))
						snoozeInt=3;
					if (snoozeString.equals(settings.snoozeDuration[Settings.SnoozeDurationT.min5.ordinal()]))
						snoozeInt=5;
					if (snoozeString.equals(settings.snoozeDuration[Settings.SnoozeDurationT.min10.ordinal()]))
						snoozeInt=10;
					if (snoozeString.equals(settings.snoozeDuration[Settings.SnoozeDurationT.min15.ordinal()]))
						snoozeInt=15;
					if (snoozeString.equals(settings.snoozeDuration[Settings.SnoozeDurationT.min30.ordinal()]))
						snoozeInt=30;

					// With progressive snooze off, every snooze uses the full minute multiplier of
					// 60,000 ms.
					if(settings.scaleSettings[scaleNum].getPairValue(settings.scales[Settings.ScalesT.snoozeProgressive.ordinal()]).
							equals(settings.snoozeProgressive[Settings.SnoozeProgressiveT.off.ordinal()])) {
						// static time snooze
						lastSnoozeMult = snoozeMult;
					} else {
						// progressive snooze
						for (int iSnooze=1; iSnooze<numSnooze+1; iSnooze++) {
							// lastSnoozeMult takes the multiplier before each cut, so snooze 1
							// uses the full minute. Each later snooze halves it at high and cuts
							// it to 75% otherwise. Integer division keeps it whole.
							lastSnoozeMult = snoozeMult;
							if(settings.scaleSettings[scaleNum].getPairValue(settings.scales[Settings.ScalesT.snoozeProgressive.ordinal()]).
									equals(settings.snoozeProgressive[Settings.SnoozeProgressiveT.high.ordinal()]))
								snoozeMult = (50 * snoozeMult)/100;
							else
								snoozeMult = (75 * snoozeMult)/100;
						}
					}

					// Example: a 10-minute snooze with high progressive on the second snooze
					// leaves lastSnoozeMult at 30,000 ms. That gives 300,000 ms, so the alarm is
					// due 5 minutes after the last disable time. The other progressive setting
					// gives 45,000 ms, which is 7.5 minutes.
					alarmTime[ii] = alarmDisabledTime[ii]
					                                  + (snoozeInt * lastSnoozeMult);
					Settings.dout("snooze #" + numSnooze,alarmTime[ii]);

				}

				// Test to see if it's time to do something with an alarm
				if (alarmTime[ii] <= now && alarmTime[ii] > alarmDisabledTime[ii]) {
					// Due means after the last disable time and at or before now. When this method
					// handles a slot, it sets the disable time to now or later, so the same
					// occurrence is not due again.
					alarmState[ii] = AlarmState.alarmRinging;
				} else {
					// highly unlikely that even an alarm would be set at the
					// exact same time, but
					// just in case it does it will equal an alarm even even
					// preAlarmTime. In
					// this case we don't want the alarm to get skipped.
					if (preAlarmTime[ii] <= now && preAlarmTime[ii] > alarmDisabledTime[ii]) {
						// A real alarm that is due wins over a pre-alarm in the same pass. A
						// pre-alarm at or before dontDoPreAlarmIfBefore is not rung; it is flagged
						// as skipped, which only sets its timeToDisableAlarm entry below.
						if(dontDoPreAlarmIfBefore[ii]<preAlarmTime[ii])
							alarmState[ii] = AlarmState.preAlarmRinging;
						else {
							preAlarmSkipped=true;
							Settings.dout("skipped b/c dontdoprealarmifbefore=",dontDoPreAlarmIfBefore[ii]);
						}
					}
				}

				Settings.dout("alarm state for #" + ii + ": " + alarmState[ii].name());

				if (numSnooze == 0) {
					// alarm not in snooze
					int ii_plus = 0;
					// This is the advance step. A one-time alarm tries this year onward until its
					// date is at or after now.
					if (currAlarmType.equals(Settings.alarmType[Settings.AlarmTypeT.oneTime.ordinal()])) {
						while (alarmTime[ii] < now) {
							alarmTime[ii] = getAlarmTimeOnce(ii_plus, 
									Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.month
									                                                                        .ordinal()])),
									                                                                        Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.day
									                                                                                                                                                .ordinal()])),
									                                                                                                                                                Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.hour
									                                                                                                                                                                                                                        .ordinal()])),
									                                                                                                                                                                                                                        Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.minute
									                                                                                                                                                                                                                                                                                               .ordinal()])),
									                                                                                                                                                                                                                                                                                               amPm);
							ii_plus++;
						}
						Settings.dout("future alarm once", alarmTime[ii]);
					}
					if (currAlarmType.equals(Settings.alarmType[Settings.AlarmTypeT.daily.ordinal()])) {
						// A daily alarm advances until it is at or after the last disable time,
						// not now. So a due daily alarm keeps today's past time and is not booked;
						// only after it is handled does this move it to tomorrow.
						while (alarmTime[ii] < alarmDisabledTime[ii]) {
							alarmTime[ii] = getAlarmTimeDaily(ii_plus, 
									Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.hour
									                                                                        .ordinal()])),
									                                                                        Integer.valueOf(settings.alarmSettings[ii].getPairValue(settings.alarms[Settings.AlarmsT.minute
									                                                                                                                                                .ordinal()])),
									                                                                                                                                                amPm);
							ii_plus++;
						}
						Settings.dout("future alarm daily", alarmTime[ii]);
					}
					if (currAlarmType.equals(Settings.alarmType[Settings.AlarmTypeT.weekly.ordinal()])) {
						// Re-scans from today, at offset 0, for the first marked day whose time is
						// at or after the last disable time. As with daily, an occurrence that is
						// due today stays in the past.
						daysCal.setTimeInMillis(now);
						strI = 0;
						long tempTime = 0;
						while (tempTime < alarmDisabledTime[ii]) {
							currDay = daysCal.get(Calendar.DAY_OF_WEEK) - 1;
							if (daysBuff.charAt(currDay) == 'X') {
								tempTime = getAlarmTimeDaily(strI, hourBuff, minuteBuff, amPm);
							}
							daysCal.add(Calendar.DAY_OF_MONTH, 1);
							strI++;
						}
						alarmTime[ii] = tempTime;
						Settings.dout("future alarm weekly", alarmTime[ii]);
					}

					// Turn off pre-alarm if we advanced past it
					preAlarmTime[ii] = -1;
					// The pre-alarm is rebuilt from the advanced time, so a pre-alarm already used
					// in this pass is not offered again as a future wake-up. It stays -1 when
					// pre-alarms are off.
					if ((numSnooze == 0)
							&& (!settings.scaleSettings[scaleNum]
							                                 .getPairValue(settings.scales[Settings.ScalesT.preAlarmVolume
							                                                               .ordinal()])
							                                                            .equals(settings.preAlarmVolume[Settings.PreAlarmVolumeT.noPreAlarm
							                                                                                            .ordinal()])))
						preAlarmTime[ii] = alarmTime[ii] - (preAlarmInt * 60 * 1000);
				}

				// Cache the computed alarm time
				cachedAlarmTime[ii] = alarmTime[ii];

				// Test to see if alarm is ringing/scheduled
				if ((nextFutureNotPreAlarmTime == -1)
						|| alarmTime[ii] < nextFutureNotPreAlarmTime) {
					// Only times strictly after now count as future. nextFutureAlarmTime may
					// already hold an earlier pre-alarm, so it is replaced only when this real
					// alarm time is earlier still.
					if ((alarmTime[ii] > now)) {
						if ((nextFutureAlarmTime == -1)
								|| alarmTime[ii] < nextFutureAlarmTime) {
							nextFutureAlarmTime = alarmTime[ii];
							nextFutureAlarmScale = alarmScale[ii];
						}
						nextFutureNotPreAlarmTime = alarmTime[ii];
						nextFutureNotPreAlarmScale = alarmScale[ii];
						nextFutureNotPreAlarmNum = ii;
					}
				}
				// A pre-alarm of -1, meaning none, never passes the test against now, so it cannot
				// become the next wake-up.
				if ((nextFutureAlarmTime == -1)
						|| preAlarmTime[ii] < nextFutureAlarmTime) {
					if ((preAlarmTime[ii] > now)) {
						nextFutureAlarmTime = preAlarmTime[ii];
						nextFutureAlarmScale = alarmScale[ii];
					}
				}

				// For a due or skipped pre-alarm, the slot's upcoming real alarm is remembered, so
				// that handling the pre-alarm can also move the disable time past that alarm.
				if (alarmState[ii] == AlarmState.preAlarmRinging || preAlarmSkipped) {
					timeToDisableAlarm[ii] = alarmTime[ii];
				}
			}
		}

		// Decide which alarm should be active (if there is one!)
		int potentialAlarm = -1;
		int highScaleFound = -1;
		AlarmState newAlarmState = AlarmState.noRinging;

		// Decide which alarm has highest scale and should be taken care of
		for (int ii = 0; ii < settings.maxAlarms; ii++) {
			// Among due real alarms the highest scale wins, and the >= test gives a tie to the
			// later slot. For example, slots 0 and 2 both due with scale 1 picks slot 2.
			if (alarmState[ii] == AlarmState.alarmRinging) {
				if (alarmScale[ii] >= highScaleFound) {
					newAlarmState = AlarmState.alarmRinging;
					potentialAlarm = ii;
					highScaleFound = alarmScale[ii];
				}
			}
		}
		if(newAlarmState == AlarmState.noRinging) {
			// While any slot is snoozing, no pre-alarm is chosen. Those pre-ringing slots are then
			// unchosen and are handled by the disable loop below.
			if (someAlarmIsInSnooze) {
				// take no action - one is already in snooze, no more need be
				// worried about at this time
				
			} else {
				for (int ii = 0; ii < settings.maxAlarms; ii++) {
					if (alarmState[ii] == AlarmState.preAlarmRinging) {
						if (alarmScale[ii] >= highScaleFound) {
							newAlarmState = AlarmState.preAlarmRinging;
							potentialAlarm = ii;
							highScaleFound = alarmScale[ii];
						}
					}
				}
			}
		}
		currAlarmState = newAlarmState;
		// When nothing is chosen, currAlarm keeps its old value, and currAlarmState is noRinging.
		if(potentialAlarm>-1)
			currAlarm = potentialAlarm;

		Settings.dout("OUT: next time (scl#" + nextFutureAlarmScale + ")", nextFutureAlarmTime);
		Settings.dout("OUT: next nopret (scl#" + nextFutureNotPreAlarmScale + ")", nextFutureNotPreAlarmTime);
		Settings.dout("OUT: state:" + currAlarmState.name() + ", alarm:" + currAlarm);

		// For every alarm not being dealt with, disable it if the time has come
		// If the alarm is once/quick it must be turned off - otherwise set the
		// new disable past the time passed
		for (int ii = 0; ii < settings.maxAlarms; ii++) {
			// Every slot that is due but not chosen is treated as handled. potentialAlarm is -1
			// when nothing was chosen, so in that case every due slot is handled here.
			if (alarmState[ii] != AlarmState.noRinging && 
					ii != potentialAlarm) {
				Settings.dout("disabled alarm " + ii + " which is ringing but not selected to be the one");
				// Time has come - reset/disable
				settings.alarmSettings[ii].setPair(settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");

				// alarmType holds the stored index, compared against AlarmTypeT ordinals. For a
				// repeating slot whose pre-alarm was due, the disable time goes one second past
				// its upcoming alarm, so that alarm is skipped too; a 6:50 pre-alarm for a 7:00
				// alarm sets it to 7:00 plus one second. A due real alarm has timeToDisableAlarm
				// of -1 and takes now.
				if ((alarmType[ii] != Settings.AlarmTypeT.oneTime.ordinal()) &&
						(alarmType[ii] != Settings.AlarmTypeT.quick.ordinal())) {
					// reoccurring - set future disable
					if(timeToDisableAlarm[ii] >= System.currentTimeMillis()) {
						// alarm time still ahead - disable until just past it
						settings.alarmSettings[ii].setPair(settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(timeToDisableAlarm[ii]+1000));
					} else {
						settings.alarmSettings[ii].setPair(settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
					}
				} else {
					// one-time - turn off
					settings.alarmSettings[ii].setPair(settings.alarms[AlarmsT.onOff.ordinal()], settings.onOff[OnOffT.off.ordinal()]);
					settings.alarmSettings[ii].setPair(settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
				}
			}
		}

		// One broadcast covers all alarms. It is booked one second after the earliest future time,
		// real or pre-alarm, and FLAG_CANCEL_CURRENT with request code 0 replaces the earlier
		// booking. The extra second means a pass run when it fires finds that time at or before
		// now, and so due.
		if (nextFutureAlarmTime!= -1 && masterSwitchOn) {
			// call AlarmReceiver at a certain time
			Intent intent = new Intent(context, AlarmReceiver.class);
			amSender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, nextFutureAlarmTime + 1000, amSender);
			Settings.dout("OUT: broadcast set to",nextFutureAlarmTime + 1000);
		} else {
			// Cancelling goes only through the am and amSender kept from an earlier booking in
			// this process; if none was made, no cancel call is made.
			if(am!=null)
				am.cancel(amSender);
			Settings.dout("OUT: alarm broadcast canceled");
		}
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context
				.getApplicationContext());
		int[] appWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context
						.getApplicationContext(), ClockWidget.class));
		// call any updates to the widget as well
		if (appWidgetIds.length > 0) {
			// Widgets are refreshed only when at least one ClockWidget is placed, while the
			// notification update below runs on every pass.
			new ClockWidget().onUpdate(context.getApplicationContext(),
					appWidgetManager, appWidgetIds);
		}
		// and the status notification's next alarm text
		AlarmService.updateNotification(context.getApplicationContext());
	}
}
