/*
 * Holds the alarm app's configuration in one class: static limits, build flags, a fixed-size
 * in-memory debug log, and per-theme resource tables that are all indexed by ThemeT ordinal. Each
 * setting that offers choices is described by an enum whose ordinals index a parallel label array.
 * For scale settings the same ordinals also index parallel black and white icon arrays, so these
 * arrays must stay in one order. A Settings instance opens a private SharedPreferences file and
 * builds the stored groups: one AlarmSettings per alarm slot, one ScaleSettings per scale and one
 * GeneralSettings, all sharing one preferences object and one editor. MAX_ALARMS_POSSIBLE and
 * versionCode are read during construction, so both need their real values before a Settings is
 * created.
 */
package com.ixronix.surefirealarmlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Mixes static state, shared by the whole process, with instance state. The instance fields are
 * the three group holders, the preferences handle, its editor and the context. The three group
 * classes are inner classes, so each needs an enclosing Settings instance.
 */
public class Settings {
	// The build can be either plus or free,
	// each with a debug variant
	public static enum BuildT {plus, plusDebug, free, freeDebug}
	/**
	 * Nothing in this class assigns the build variant, so it stays null until it is set.
	 */
	public static BuildT build;
	//
	// Package names of the plus and free versions
	public static final String PACKAGE_PLUS = "com.ixronix.surefirealarmplus";
	public static final String PACKAGE_FREE = "com.ixronix.surefirealarm";
	/**
	 * Starts false and is not changed anywhere in this class; being static, its value lasts as
	 * long as the process does.
	 */
	public static boolean hasCheckedForFreeVersion = false;
	//
	// What's new texts
	public static String newInFree;
	public static String newInPlusFromFree;
	public static String newInPlus;

	/**
	 * Number of scales. It sizes scaleSettings and matches the five columns of themeIcons,
	 * themeIconsCropped and themeWidgetIcons, the five labels in scaleNum and the five characters
	 * of the levelsEnabled default.
	 */
	public static final int MAX_SCALES = 5;
	/**
	 * GeneralSettings reserves three pairs (days, hours, minutes) for each saved quick alarm, so a
	 * value of 3 adds nine pairs after the GeneralT slots.
	 */
	public static final int MAX_QUICK_ALARMS_SAVED = 3;
	/**
	 * Equals the number of ThemeT values and the length of every per-theme table below; changing
	 * one means changing all of them.
	 */
	public static final int MAX_THEMES = 4;
	/**
	 * Default text of the identifier pair in GeneralSettings, so reading back exactly this string
	 * means no identifier has been stored.
	 */
	public static final String IDENTIFIER_NOT_SET = "Not Set";

	// Log defaults
	public static final int DEBUG_LOG_MAX = 500;
	/**
	 * These two constants split the log into blocks of DEBUG_SMALL_LOG_PER_BUFFER entries.
	 * debugSmallLogNext counts those blocks modulo DEBUG_SMALL_BUFFER_MAX; dwrite shows the
	 * arithmetic.
	 */
	public static final int DEBUG_SMALL_BUFFER_MAX = 4;
	public static final int DEBUG_SMALL_LOG_PER_BUFFER = 20;

	// Running activities
	public static IntroActivity introActivity = null;
	/**
	 * Static references start out null and are not set in this class, so any reader has to check
	 * them for null first.
	 */
	public static SleepActivity sleepActivity = null;
    public static LevelListActivity levelListActivity = null;
    
    public static boolean isTablet;
    
    /**
     * GeneralSettings turns this value into the default for the last what's-new version shown. If
     * a Settings is built before this is assigned, that default becomes "0".
     */
    public static int versionCode;

	// This is truly for debugging
	public static int debugLogNext;
	/**
	 * debugLogNext is the slot the next entry will go into. debugLogHasLooped turns true when that
	 * index wraps from DEBUG_LOG_MAX back to 0, meaning every slot of debugLog has been written at
	 * least once; only dnew clears it.
	 */
	public static boolean debugLogHasLooped;

	/**
	 * Index of the current small block, from 0 to DEBUG_SMALL_BUFFER_MAX - 1, or -1 before the
	 * first entry of a pass. dwrite advances it each time an entry lands on a multiple of
	 * DEBUG_SMALL_LOG_PER_BUFFER.
	 */
	public static int debugSmallLogNext;
	/**
	 * Set the first time the block counter wraps. Unlike debugSmallLogNext, it is not reset when
	 * the main log wraps; only dnew clears it.
	 */
	public static boolean debugSmallHasLooped;

	/**
	 * Ring of the most recent DEBUG_LOG_MAX lines. Slots that have not been written yet hold null
	 * until the log has looped once.
	 */
	public static String[] debugLog = new String[DEBUG_LOG_MAX];
	/**
	 * False until the first dnew, which dwrite calls lazily on its first entry, so no explicit
	 * start call is needed.
	 */
	public static boolean debugHasStarted = false;
	public static int maxAlarms;
	/**
	 * When false, dwrite drops every entry, including the echo to the platform log.
	 */
	public static boolean debugLogIsOn = true;

	// The group names for all the settings
	public static String GENERAL_SETTINGS_GROUP_NAME = "General Settings";

	/**
	 * Not final, so it is 0 until assigned. The alarmSettings array initializer and the
	 * constructor loop both read it when a Settings is built, so it has to hold the alarm count
	 * before construction. Changing it later does not resize an existing instance.
	 */
	public static int MAX_ALARMS_POSSIBLE;

	// Currently active theme
	public static ThemeT currTheme = ThemeT.orange;

	// Theme resources, indexed by ThemeT
	public static Integer[] themeID = {R.style.OrangeBlackWhiteTheme, R.style.BlueTheme, R.style.BlackTheme,
			R.style.PinkTheme};
	/**
	 * Like themeID, each per-theme table holds one entry per ThemeT value, in ThemeT order. The
	 * resource for a theme is table[theme.ordinal()]; for example,
	 * themeIDDialog[ThemeT.pink.ordinal()] is index 3, PinkThemeDialog.
	 */
	public static Integer[] themeIDDialog = {R.style.OrangeBlackWhiteThemeDialog, R.style.BlueThemeDialog,
			R.style.BlackThemeDialog, R.style.PinkThemeDialog};
	public static Integer[] themeIDFull = {R.style.OrangeBlackWhiteThemeFull, R.style.BlueThemeFull,
			R.style.BlackThemeFull, R.style.PinkThemeFull};
	public static Integer[] themeMenuSelect = {R.drawable.menu_select, R.drawable.menu_select_blue,
			R.drawable.menu_select_black, R.drawable.menu_select_pink};
	public static Integer[] themeButtonSelected = {R.drawable.btn_selected_9, R.drawable.btn_selected_9_blue,
			R.drawable.btn_selected_black_9, R.drawable.btn_selected_pink_9};
	/**
	 * Some themes share a resource, as orange and blue do for the unselected button here. Every
	 * theme index still needs an entry so that any ordinal can be looked up.
	 */
	public static Integer[] themeButtonUnselected = {R.drawable.btn_unselected_9, R.drawable.btn_unselected_9,
			R.drawable.btn_unselected_black_9, R.drawable.btn_unselected_pink};
	public static Integer[] tabSelected = {R.drawable.hilight_orange, R.drawable.btn_selected_9_blue,
			R.drawable.tab_selected_black, R.drawable.icon_back_pink};
	public static Integer[] themeDaysHilight = {R.drawable.hilight_orange, R.drawable.days_hilight_blue,
			R.drawable.days_hilight_black, R.drawable.days_hilight_pink};
	// Indexed by digit, then by theme
	public static Integer[][] themeAlarmDigits =
		{
		{R.drawable.clock_0, R.drawable.clock_0_blue, R.drawable.clock_0, R.drawable.clock_0_pink},
		{R.drawable.clock_1, R.drawable.clock_1_blue, R.drawable.clock_1, R.drawable.clock_1_pink},
		{R.drawable.clock_2, R.drawable.clock_2_blue, R.drawable.clock_2, R.drawable.clock_2_pink},
		{R.drawable.clock_3, R.drawable.clock_3_blue, R.drawable.clock_3, R.drawable.clock_3_pink},
		{R.drawable.clock_4, R.drawable.clock_4_blue, R.drawable.clock_4, R.drawable.clock_4_pink},
		{R.drawable.clock_5, R.drawable.clock_5_blue, R.drawable.clock_5, R.drawable.clock_5_pink},
		{R.drawable.clock_6, R.drawable.clock_6_blue, R.drawable.clock_6, R.drawable.clock_6_pink},
		{R.drawable.clock_7, R.drawable.clock_7_blue, R.drawable.clock_7, R.drawable.clock_7_pink},
		{R.drawable.clock_8, R.drawable.clock_8_blue, R.drawable.clock_8, R.drawable.clock_8_pink},
		{R.drawable.clock_9, R.drawable.clock_9_blue, R.drawable.clock_9, R.drawable.clock_9_pink}
		};
	/**
	 * The digit table above is one row per digit, then one column per theme. Digit 7 on the blue
	 * theme is themeAlarmDigits[7][1], and the black column reuses the orange drawables.
	 */
	public static Integer[] themeAlarmDigitOff = {R.drawable.clock_off, R.drawable.clock_off_blue, R.drawable.clock_off,
			R.drawable.clock_off_pink};
	public static Integer[] themeAlarmAmOn = {R.drawable.clock_am_on, R.drawable.clock_am_on_blue,
			R.drawable.clock_am_on, R.drawable.clock_am_on_pink};
	public static Integer[] themeAlarmAmOff = {R.drawable.clock_am_off, R.drawable.clock_am_off_blue,
			R.drawable.clock_am_off, R.drawable.clock_am_off_pink};
	public static Integer[] themeAlarmPmOn = {R.drawable.clock_pm_on, R.drawable.clock_pm_on_blue,
			R.drawable.clock_pm_on, R.drawable.clock_pm_on_pink};
	public static Integer[] themeAlarmPmOff = {R.drawable.clock_pm_off, R.drawable.clock_pm_off_blue,
			R.drawable.clock_pm_off, R.drawable.clock_pm_off_pink};
	public static Integer[] themeAlarmDisable = {R.drawable.clock_disable_alarm, R.drawable.clock_disable_alarm_blue,
			R.drawable.clock_disable_alarm_black, R.drawable.clock_disable_alarm_pink};
	public static Integer[] themeAlarmSnooze = {R.drawable.clock_snooze, R.drawable.clock_snooze_blue,
			R.drawable.clock_snooze_black, R.drawable.clock_snooze_pink};
	public static Integer[] themeAlarmSilent = {R.drawable.clock_silent, R.drawable.clock_silent_blue,
			R.drawable.clock_silent_black, R.drawable.clock_silent_pink};
	public static Integer[] themeAlarmSkip = {R.drawable.clock_skip_alarm, R.drawable.clock_skip_alarm_blue,
			R.drawable.clock_skip_alarm_black, R.drawable.clock_skip_alarm_pink};
	public static Integer[] themePlay = {R.drawable.play_small, R.drawable.play_small_blue, R.drawable.play_small_black,
			R.drawable.play_small_pink};
	public static Integer[] themeStop = {R.drawable.stop_small, R.drawable.stop_small_blue, R.drawable.stop_small_black,
			R.drawable.stop_small_pink};
	/**
	 * All four entries are the same drawable, but the table is still indexed by theme like the
	 * others, so the same ordinal lookup works on it.
	 */
	public static Integer[] smallPowerOn = {R.drawable.alarms_power_on, R.drawable.alarms_power_on,
			R.drawable.alarms_power_on, R.drawable.alarms_power_on};
	public static Integer[] smallPowerOff = {R.drawable.alarms_power_off, R.drawable.alarms_power_off_black,
			R.drawable.alarms_power_off_black, R.drawable.alarms_power_off};
	/**
	 * Same shape as smallPowerOn: one drawable repeated for all four themes.
	 */
	public static Integer[] smallPowerSkipped = {R.drawable.alarms_power_skipped, R.drawable.alarms_power_skipped,
			R.drawable.alarms_power_skipped, R.drawable.alarms_power_skipped};
	public static Integer[] themeSettingsBack = {R.drawable.icon_back_orange, R.drawable.icon_back_blue,
			R.drawable.icon_back_black, R.drawable.icon_back_pink};
	// Indexed by theme, then by scale
	public static Integer[][] themeIcons =
		{
		{R.drawable.scale_1_orange, R.drawable.scale_2_orange, R.drawable.scale_3_orange, R.drawable.scale_4_orange,
			R.drawable.scale_5_orange},
		{R.drawable.scale_1_blue, R.drawable.scale_2_blue, R.drawable.scale_3_blue, R.drawable.scale_4_blue,
			R.drawable.scale_5_blue},
		{R.drawable.scale_1_black, R.drawable.scale_2_black, R.drawable.scale_3_black, R.drawable.scale_4_black,
			R.drawable.scale_5_black},
		{R.drawable.scale_1, R.drawable.scale_2, R.drawable.scale_3, R.drawable.scale_4, R.drawable.scale_5}
		};
	/**
	 * Unlike the digit tables, the scale icon tables are one row per theme, then one column per
	 * scale. Scale index 4 on the black theme is themeIconsCropped[2][4], and each row has
	 * MAX_SCALES entries.
	 */
	public static Integer[][] themeIconsCropped =
		{
		{R.drawable.scale_1_cropped_orange, R.drawable.scale_2_cropped_orange, R.drawable.scale_3_cropped_orange,
			R.drawable.scale_4_cropped_orange, R.drawable.scale_5_cropped_orange},
		{R.drawable.scale_1_cropped_blue, R.drawable.scale_2_cropped_blue, R.drawable.scale_3_cropped_blue,
			R.drawable.scale_4_cropped_blue, R.drawable.scale_5_cropped_blue},
		{R.drawable.scale_1_cropped_black, R.drawable.scale_2_cropped_black, R.drawable.scale_3_cropped_black,
			R.drawable.scale_4_cropped_black, R.drawable.scale_5_cropped_black},
		{R.drawable.scale_1_cropped, R.drawable.scale_2_cropped, R.drawable.scale_3_cropped,
			R.drawable.scale_4_cropped, R.drawable.scale_5_cropped}
		};
	/**
	 * The four picker tables use the white art for the orange, blue and black themes and the black
	 * art for pink.
	 */
	public static Integer[] pickerAlarm = {R.drawable.audiopicker_alarm_library_white,
			R.drawable.audiopicker_alarm_library_white, R.drawable.audiopicker_alarm_library_white,
			R.drawable.audiopicker_alarm_library_black};
	public static Integer[] pickerAmbient = {R.drawable.audiopicker_ambient_library_white,
			R.drawable.audiopicker_ambient_library_white, R.drawable.audiopicker_ambient_library_white,
			R.drawable.audiopicker_ambient_library_black};
	public static Integer[] pickerFiles = {R.drawable.audiopicker_files_white, R.drawable.audiopicker_files_white,
			R.drawable.audiopicker_files_white, R.drawable.audiopicker_files_black};
	public static Integer[] pickerRadio = {R.drawable.audiopicker_radio_library_white,
			R.drawable.audiopicker_radio_library_white, R.drawable.audiopicker_radio_library_white,
			R.drawable.audiopicker_radio_library_black};
	/**
	 * Colour resources per theme. The first three selected-button colours come from the platform's
	 * own colour resources; pink uses this app's white.
	 */
	public static Integer[] themeButtonSelectedColor = {android.R.color.black, android.R.color.black,
			android.R.color.black, R.color.white};
	public static Integer[] themeButtonUnselectedColor = {R.color.orange, R.color.blue, R.color.white, R.color.pink};
	public static Integer[] themeListColor = {R.color.orange, R.color.blue, R.color.yellow, R.color.pink};
	public static Integer[] themeHeaderColor = {R.color.white, R.color.white, R.color.white, R.color.white};
	public static Integer[] themeTabSelectedColor = {android.R.color.black, android.R.color.black,
			android.R.color.black, android.R.color.black};
	public static Integer[] themeTabUnselectedColor = {R.color.lightgrey, R.color.lightgrey, R.color.lightgrey,
			R.color.pinkverydark};
	/**
	 * Plain integers per theme rather than resource ids, in the same ThemeT order as the tables
	 * around it.
	 */
	public static Integer[] themeClockFontPadding = {20, 23, 16, 16};
	// Indexed by theme, then off/on
	public static Integer[][] themeWidgetPower =
		{
		{R.drawable.widget_power_off, R.drawable.widget_power_on},
		{R.drawable.widget_power_off_blue, R.drawable.widget_power_on_blue},
		{R.drawable.widget_power_off, R.drawable.widget_power_on},
		{R.drawable.widget_power_off_pink, R.drawable.widget_power_on_pink}
		};
	// Indexed by digit, then by theme
	public static Integer[][] themeWidgetDigits =
		{
		{R.drawable.widget_small_clock_0, R.drawable.widget_small_clock_0_blue, R.drawable.widget_small_clock_0,
			R.drawable.widget_small_clock_0_pink},
		{R.drawable.widget_small_clock_1, R.drawable.widget_small_clock_1_blue, R.drawable.widget_small_clock_1,
			R.drawable.widget_small_clock_1_pink},
		{R.drawable.widget_small_clock_2, R.drawable.widget_small_clock_2_blue, R.drawable.widget_small_clock_2,
			R.drawable.widget_small_clock_2_pink},
		{R.drawable.widget_small_clock_3, R.drawable.widget_small_clock_3_blue, R.drawable.widget_small_clock_3,
			R.drawable.widget_small_clock_3_pink},
		{R.drawable.widget_small_clock_4, R.drawable.widget_small_clock_4_blue, R.drawable.widget_small_clock_4,
			R.drawable.widget_small_clock_4_pink},
		{R.drawable.widget_small_clock_5, R.drawable.widget_small_clock_5_blue, R.drawable.widget_small_clock_5,
			R.drawable.widget_small_clock_5_pink},
		{R.drawable.widget_small_clock_6, R.drawable.widget_small_clock_6_blue, R.drawable.widget_small_clock_6,
			R.drawable.widget_small_clock_6_pink},
		{R.drawable.widget_small_clock_7, R.drawable.widget_small_clock_7_blue, R.drawable.widget_small_clock_7,
			R.drawable.widget_small_clock_7_pink},
		{R.drawable.widget_small_clock_8, R.drawable.widget_small_clock_8_blue, R.drawable.widget_small_clock_8,
			R.drawable.widget_small_clock_8_pink},
		{R.drawable.widget_small_clock_9, R.drawable.widget_small_clock_9_blue, R.drawable.widget_small_clock_9,
			R.drawable.widget_small_clock_9_pink}
		};
	/**
	 * themeWidgetDigits above is indexed digit first, then theme, like themeAlarmDigits.
	 * themeWidgetPower is theme first, then 0 for the off drawable and 1 for the on drawable.
	 */
	public static Integer[] themeWidgetDigitOff = {R.drawable.widget_small_clock_off,
			R.drawable.widget_small_clock_off_blue, R.drawable.widget_small_clock_off,
			R.drawable.widget_small_clock_off_pink};
	public static Integer[] themeWidgetAmOn = {R.drawable.widget_small_clock_am_on,
			R.drawable.widget_small_clock_am_on_blue, R.drawable.widget_small_clock_am_on,
			R.drawable.widget_small_clock_am_on_pink};
	public static Integer[] themeWidgetAmOff = {R.drawable.widget_small_clock_am_off,
			R.drawable.widget_small_clock_am_off_blue, R.drawable.widget_small_clock_am_off,
			R.drawable.widget_small_clock_am_off_pink};
	public static Integer[] themeWidgetPmOn = {R.drawable.widget_small_clock_pm_on,
			R.drawable.widget_small_clock_pm_on_blue, R.drawable.widget_small_clock_pm_on,
			R.drawable.widget_small_clock_pm_on_pink};
	public static Integer[] themeWidgetPmOff = {R.drawable.widget_small_clock_pm_off,
			R.drawable.widget_small_clock_pm_off_blue, R.drawable.widget_small_clock_pm_off,
			R.drawable.widget_small_clock_pm_off_pink};
	// Indexed by theme, then by scale
	public static Integer[][] themeWidgetIcons =
		{
		{R.drawable.widget_small_scale_1_orange, R.drawable.widget_small_scale_2_orange,
			R.drawable.widget_small_scale_3_orange, R.drawable.widget_small_scale_4_orange,
			R.drawable.widget_small_scale_5_orange},
		{R.drawable.widget_small_scale_1_blue, R.drawable.widget_small_scale_2_blue,
			R.drawable.widget_small_scale_3_blue, R.drawable.widget_small_scale_4_blue,
			R.drawable.widget_small_scale_5_blue},
		{R.drawable.widget_small_scale_1_black, R.drawable.widget_small_scale_2_black,
			R.drawable.widget_small_scale_3_black, R.drawable.widget_small_scale_4_black,
			R.drawable.widget_small_scale_5_black},
		{R.drawable.widget_small_scale_1, R.drawable.widget_small_scale_2, R.drawable.widget_small_scale_3,
			R.drawable.widget_small_scale_4, R.drawable.widget_small_scale_5}
		};
	
	// These are all the actual physical loaded settings
	public AlarmSettings [] alarmSettings = new AlarmSettings[MAX_ALARMS_POSSIBLE];
	/**
	 * alarmSettings above is sized from MAX_ALARMS_POSSIBLE at the moment a Settings is created.
	 * scaleSettings always holds MAX_SCALES groups.
	 */
	public ScaleSettings [] scaleSettings = new ScaleSettings[Settings.MAX_SCALES];
	/**
	 * Single group for app-wide values plus the saved quick alarms.
	 */
	public GeneralSettings generalSettings;

	// Other settings
	public SharedPreferences systemSettings;
	/**
	 * One editor, obtained once from systemSettings and passed to every group the constructor
	 * builds, so all groups share it.
	 */
	SharedPreferences.Editor systemEditor;
	Context context;

	/**
	 * Package-private, so only code in this package can create instances. Opens the preferences
	 * file, then builds the groups in a fixed order: alarm slots 0 to MAX_ALARMS_POSSIBLE - 1,
	 * scales 0 to MAX_SCALES - 1, and then the general group.
	 */
	Settings(Context context)
		{
		this.context = context;
		// All groups live in this one preferences file; MODE_PRIVATE limits it to this app.
		systemSettings = context.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
		systemEditor = systemSettings.edit();
		// Each slot gets its own group named after its index; for example, slot 2 becomes "Alarm
		// Settings 2".
		for (int i = 0; i < MAX_ALARMS_POSSIBLE; i++)
			{
			alarmSettings[i] = new AlarmSettings(systemSettings, systemEditor, i);
			}
		// Scale numbers start at 0, and ScaleSettings chooses its defaults from that number.
		for (int i = 0; i < MAX_SCALES; i++)
			{
			scaleSettings[i] = new ScaleSettings(systemSettings, systemEditor, i);
			}
		// Built last. Its constructor reads the stored main-help flag directly from systemSettings
		// to decide the legacy defaults.
		generalSettings = new GeneralSettings(systemSettings, systemEditor);
		}

	//------------------------------------------------------------------ Debug log
	public static synchronized void dnew()
		{
		// Resets the indices for a new pass without clearing debugLog, so old entries stay in
		// their slots until they are overwritten. debugSmallLogNext starts at -1 so that the first
		// entry, at slot 0, moves it to block 0.
		debugLogNext = 0;
		debugSmallLogNext = -1;
		debugLogHasLooped = false;
		debugSmallHasLooped = false;
		debugHasStarted = true;
		}

	/**
	 * Appends one line to the ring and echoes it to the platform log under a fixed tag. All the
	 * log methods are static synchronized and share the class lock, so index updates from
	 * different threads do not interleave. With the defaults, slots 0, 20, 40 and 60 move the
	 * block counter to 0, 1, 2 and 3. Slot 80 would make it 4, so it wraps to 0 and
	 * debugSmallHasLooped becomes true.
	 */
	public static synchronized void dwrite(String out)
		{
		if (debugLogIsOn)
			{
			// The first write after process start sets up the indices through dnew.
			if (!debugHasStarted)
				{
				dnew();
				}
			Log.v("sureFireLog", out);
			// The entry is stored before any index moves, so debugLogNext always names the slot
			// for the next entry.
			debugLog[debugLogNext] = out;
			// Every DEBUG_SMALL_LOG_PER_BUFFER entries start the next small buffer
			if ((debugLogNext / DEBUG_SMALL_LOG_PER_BUFFER) * DEBUG_SMALL_LOG_PER_BUFFER == debugLogNext)
				{
				// The integer-division test above is true only when debugLogNext is a multiple of
				// DEBUG_SMALL_LOG_PER_BUFFER. For example, 40 / 20 * 20 gives 40, which matches,
				// while 41 / 20 * 20 also gives 40, which does not match 41.
				debugSmallLogNext++;
				// Keeps the block counter within 0 to DEBUG_SMALL_BUFFER_MAX - 1.
				if (debugSmallLogNext == DEBUG_SMALL_BUFFER_MAX)
					{
					debugSmallLogNext = 0;
					debugSmallHasLooped = true;
					}
				}
			debugLogNext++;
			// After a full pass of DEBUG_LOG_MAX entries, the main index wraps to 0. Since 500
			// entries make 25 blocks, a count not divisible by 4, resetting the block counter to
			// -1 keeps block 0 lined up with slot 0 on every pass.
			if (debugLogNext == DEBUG_LOG_MAX)
				{
				debugSmallLogNext = -1;
				debugLogNext = 0;
				debugLogHasLooped = true;
				}
			}
		}

	/**
	 * Indents plain lines by six spaces so they sit under dsection headers.
	 */
	public static synchronized void dout(String out)
		{
		dwrite("      " + out);
		}

	// A time of -1 stamps the current time
	public static synchronized void dout(String out, long time)
		{
		// A time of -1 is replaced by the current time and printed in the short form. Any other
		// value is treated as a millisecond epoch time and printed in the long form.
		Calendar cal = Calendar.getInstance();
		long setTime = time;
		SimpleDateFormat calOut;
		if (time == -1L)
			{
			setTime = System.currentTimeMillis();
			// Short form: 12-hour hours, minutes, seconds and milliseconds in parentheses, with no
			// AM/PM marker, so morning and evening look the same.
			calOut = new SimpleDateFormat("(hh:mm:ss.SSS)", Locale.US);
			}
		else
			{
			// Long form adds AM/PM, month, day and a two-digit year. Locale.US fixes the month and
			// AM/PM text whatever the device language.
			calOut = new SimpleDateFormat("(hh:mm:ss.SSS aa MMM d yy)", Locale.US);
			}
		// The Calendar uses the default time zone, so the printed time is local time.
		cal.setTimeInMillis(setTime);
		dwrite("      " + out + " " + calOut.format(cal.getTime()));
		}

	/**
	 * Starts a section with two blank lines and a rule, stamped with the current local time down
	 * to milliseconds, plus AM/PM, month and day. There is no year and there are no parentheses,
	 * unlike dout.
	 */
	public static synchronized void dsection(String out)
		{
		SimpleDateFormat calOut = new SimpleDateFormat("hh:mm:ss.SSS aa MMM d", Locale.US);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		dwrite("\n\n" + out + " ========== " + calOut.format(cal.getTime()));
		}

	/**
	 * Wraps the text in parentheses after four spaces; with dout's own six, sub-lines end up
	 * indented by ten spaces.
	 */
	public static synchronized void doutsub(String out)
		{
		dout("    (" + out + ")");
		}

	/**
	 * Same nesting as the one-argument form; time is passed on unchanged, so -1 still means the
	 * current time.
	 */
	public static synchronized void doutsub(String out, long time)
		{
		dout("    (" + out + ")", time);
		}

	// Setting the string names
	// Keep this order identical to the setup in each Alarm Settings goup for best readability
    //------------------------------------------------------------------ AlarmsT
	public enum AlarmsT 
		{
		// The associated scale (1 - 5)
		scaleNum, 
		// one time, daily, etc
		alarmType, 
		// on, off
		onOff, 
		// month
		month, 
		// day
		day,
		// hour
		hour, 
		// min
		minute, 
		// am, pm
		amPm,
		// quickDays
		quickDays,
		// quickHours
		quickHours,
		// quickMins
		quickMinutes,
		// which days of the week enabled
		days, 
		// Alarm name
		name,
		// Last time it was disabled
		lastDisableTime,
		// Last snooze used, in minutes
		lastSnoozeUsed,
		// What time it was set
		setTime,
		// Custom alarm audio file
		customFile,
		/**
		 * Adding or moving a value here shifts every later ordinal. The alarms label array below
		 * has to change in step, and so do the pairs built in AlarmSettings.
		 */
		customAudioName,
		customAudioType,
		customAudioCatagory,
		customLastIndex,
		customLastSeek,
		// Custom on/off
		customAudioOn,
		// Cached alarm time
		cachedAlarmTime
		};
	/**
	 * Labels in AlarmsT order, used as the name of each AlarmSettings pair. For example,
	 * alarms[AlarmsT.days.ordinal()] is alarms[11], "Days". It has 24 entries, one for each
	 * AlarmsT value.
	 */
	public static final String [] alarms = 
		{
		"Scale", 
		"Alarm Type", 
		"Is On", 
		"Month", 
		"Day",
		"Hour", 
		"Minute", 
		"AM PM",
		"Quick Alarm Days",
		"Quick Alarm Hours",
		"Quick Alarm Minutes",
		"Days", 
		"Alarm Name",
		"Last Disable Time",
		"Last Snooze Used",
		"Set Time",
		"Custom Audio File Pointer",
		"Custom Audio File",
		"Custom Audio Catagory Type",
		"Custom Audio Catagory",
		"Custom Last Query Index",
		"Custom Last Seek Position",
		"Custom Audio On",
		"Cached Alarm Time"
		};
	// The default settings for Alarms are handled in the AlarmSettings class
	// A change to the above will require a change in AlarmSettings

	public class AlarmSettings extends SettingsGroup
		{
		/**
		 * Builds in-memory pairs with defaults for one alarm. A fresh alarm is daily, off, 7:00
		 * AM, on scale index 2 (label "3") and active on the days marked X in ".XXXXX.".
		 */
		AlarmSettings(SharedPreferences systemSettings, SharedPreferences.Editor editor, int alarmNum)
			{
			this.systemSettings = systemSettings;
			this.editor = editor;
			// Setup the group
			this.groupName = "Alarm Settings " + Integer.toString(alarmNum);
			// The cached alarm time has no stored pair
			numPairs = 23;
			// numPairs is 23, one less than AlarmsT, because cachedAlarmTime has no pair. Slots 0
			// to 15 follow AlarmsT order, but 16 to 22 do not: slot 16 holds customAudioCatagory,
			// whose AlarmsT ordinal is 19. getDay and setDay therefore reach their pair by label,
			// not by slot.
			settingsPair = new SettingsPair[numPairs];

			// A choice pair takes a label list and a default index. Here index 2 of scaleNum is
			// "3".
			settingsPair[0] = new SettingsPair(alarms[AlarmsT.scaleNum.ordinal()], scaleNum, 2);
			// Daily is index 2 of quick, oneTime, daily, weekly.
			settingsPair[1] = new SettingsPair(alarms[AlarmsT.alarmType.ordinal()], alarmType, AlarmTypeT.daily.ordinal());
			// OnOffT lists on first, so off is stored as index 1.
			settingsPair[2] = new SettingsPair(alarms[AlarmsT.onOff.ordinal()], onOff, OnOffT.off.ordinal());
			// Month and day are plain string defaults, not indexes into a list.
			settingsPair[3] = new SettingsPair(alarms[AlarmsT.month.ordinal()], "1");
			settingsPair[4] = new SettingsPair(alarms[AlarmsT.day.ordinal()], "1");
			// Hour "7" and minute "00", with amPm at index 0 ("AM") below, give a default time of
			// 7:00 AM.
			settingsPair[5] = new SettingsPair(alarms[AlarmsT.hour.ordinal()], "7");
			settingsPair[6] = new SettingsPair(alarms[AlarmsT.minute.ordinal()], "00");
			settingsPair[7] = new SettingsPair(alarms[AlarmsT.amPm.ordinal()], amPm, AmPmT.am.ordinal());
			// Quick alarm defaults are 0 days, 0 hours and 10 minutes.
			settingsPair[8] = new SettingsPair(alarms[AlarmsT.quickDays.ordinal()], "0");
			settingsPair[9] = new SettingsPair(alarms[AlarmsT.quickHours.ordinal()], "0");
			settingsPair[10] = new SettingsPair(alarms[AlarmsT.quickMinutes.ordinal()], "10");
			// One character per day, X is on
			settingsPair[11] = new SettingsPair(alarms[AlarmsT.days.ordinal()], ".XXXXX.");
			settingsPair[12] = new SettingsPair(alarms[AlarmsT.name.ordinal()], "Alarm");
			// The disable time, last snooze used and set time all start as "0".
			settingsPair[13] = new SettingsPair(alarms[AlarmsT.lastDisableTime.ordinal()], "0");
			settingsPair[14] = new SettingsPair(alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
			settingsPair[15] = new SettingsPair(alarms[AlarmsT.setTime.ordinal()], "0");
			settingsPair[16] = new SettingsPair(alarms[AlarmsT.customAudioCatagory.ordinal()], "");
			// The last query index starts at -1 and the seek position at 0, the same defaults the
			// scale audio fields use.
			settingsPair[17] = new SettingsPair(alarms[AlarmsT.customLastIndex.ordinal()], "-1");
			settingsPair[18] = new SettingsPair(alarms[AlarmsT.customLastSeek.ordinal()], "0");
			// The file pointer "0" and the title alarmTitles[0] refer to the same index, so they
			// have to change together.
			settingsPair[19] = new SettingsPair(alarms[AlarmsT.customFile.ordinal()], "0");
			settingsPair[20] = new SettingsPair(alarms[AlarmsT.customAudioName.ordinal()], AudioPicker.alarmTitles[0]);
			// Uses AudioPicker's sort-type list as its choices, defaulting to the alarms category.
			settingsPair[21] = new SettingsPair(alarms[AlarmsT.customAudioType.ordinal()],
					AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
			// Custom audio is off by default, reusing the onOff list and its index 1.
			settingsPair[22] = new SettingsPair(alarms[AlarmsT.customAudioOn.ordinal()], onOff, OnOffT.off.ordinal());
			}

		/**
		 * Returns true when character dayNum of the days string is "X". For the seven-character
		 * string, dayNum must lie between 0 and 6; outside that range, substring throws
		 * StringIndexOutOfBoundsException. With the default ".XXXXX.", days 1 to 5 are on and days
		 * 0 and 6 are off.
		 */
		public boolean getDay(int dayNum)
			{
			String days = getPairValue(alarms[AlarmsT.days.ordinal()]);
			return days.substring(dayNum, dayNum + 1).equals("X");
			}

		/**
		 * Rebuilds the days string with one character replaced and stores it through setPair under
		 * the same label getDay reads. For example, ".XXXXX." with setDay(3, false) becomes ".XX"
		 * + "." + "XX." = ".XX.XX.".
		 */
		public void setDay(int dayNum, boolean dayOn)
			{
			String days = getPairValue(alarms[AlarmsT.days.ordinal()]);
			String currDay;
			if (dayOn)
				{
				currDay = "X";
				}
			else
				{
				currDay = ".";
				}
			// The ends are handled separately. Day 0 keeps everything after the first character;
			// day 6 keeps only the first six characters, so anything past position 6 is dropped.
			if (dayNum == 0)
				{
				days = currDay + days.substring(dayNum + 1);
				}
			else if (dayNum == 6)
				{
				days = days.substring(0, dayNum) + currDay;
				}
			else
				{
				days = days.substring(0, dayNum) + currDay + days.substring(dayNum + 1);
				}
			setPair(alarms[AlarmsT.days.ordinal()], days);
			}
		}
	
	//------------------------------------------------------------------ ThemeT
	public enum ThemeT 
		{
		/**
		 * These ordinals index every per-theme table above and the theme labels below. The order
		 * orange, blue, black, pink has to match all of them.
		 */
		orange, 
		blue, 
		black, 
		pink
		};
	/**
	 * Display labels in ThemeT order. They are also the choice list of the general theme pair,
	 * whose default is orange at index 0.
	 */
	public static final String [] theme = 
		{
		"Sweet & Sour Orange",
		"Conservative Blue",
		"Pitch Black",
		"Peachy Pink"
		};
	//------------------------------------------------------------------ ScalesT
    public static enum ScalesT 
        {
    	// volume
        alarmVolume, 
        // fileIndex
        alarmFile, 
        // name of the file
        alarmAudioName, 
        // Type of the audio file
        alarmAudioType, 
        /**
         * ScalesT ordinals serve two roles: the slot in each ScaleSettings pair array, and the row
         * of allStrings, allBlack and allWhite. Inserting a value here needs matching changes in
         * scales and in those three tables.
         */
        alarmAudioCatagory, 
        alarmLastIndex, 
        alarmLastSeek, 
        // duration
        alarmDuration, 
        // fader
        alarmFade, 
        // pulsetype
        alarmVibePulse,
        // screen
        alertDisplay,
        alarmOnCall, 
        // volume
        preAlarmVolume, 
        // fileIndex
        preAlarmFile, 
        // How far back
        preAlarmOffset,
        // How long before hits pre-alarm to hit max volume
        preAlarmFade,
        // name of the file
        preAlarmAudioName, 
        // Type of the audio file
        preAlarmAudioType, 
        preAlarmAudioCatagory, 
        preAlarmLastIndex, 
        preAlarmLastSeek, 
        // Snoozable
        snoozeType, 
        snoozeDuration, 
        // Getting shorter and shorter
        snoozeProgressive, 
        // Number of snoozes
        snoozeLimit, 
        // Plays the pre-alarm audio in between snoozes
        snoozePreAlarm, 
        // Need to do a challenge after waking up
        challengeEnabled, 
        // Type of challenge
        challengeType, 
        // How much of a challenge
        challengeDiff, 
        // How long of a chalenge
        challengeLength 
  		};
    /**
     * Labels in ScalesT order. This array's length, 30, sets numPairs in ScaleSettings.
     */
    public static final String [] scales = 
        {
        "Alarm Volume", 
        "Alarm Audio File Pointer", 
        "Alarm Audio File", 
        "Alarm Audio Catagory Type", 
        "Alarm Audio Catagory", 
        "Alarm Last Query Index", 
        "Alarm Last Seek Position", 
        "Alarm Duration", 
        "Alarm Fade-In", 
        "Alarm Vibrate Pulse Type", 
        "Alarm Display",
        "When Alarm Rings During Call",
        "Pre-Alarm Volume", 
        "Pre-Alarm Audio File Pointer", 
        "Pre-Alarm Offset",
        "Pre-Alarm Fade-In",
        "Pre-Alarm Audio File", 
        "Pre-Alarm Audio Catagory Type", 
        "Pre-Alarm Audio Catagory", 
        "Pre-Alarm Last Query Index", 
        "Pre-Alarm Last Seek Position", 
        "Snooze", 
        "Snooze Time", 
        "Progressively Shorter Snoozes", 
        "Snooze Limit", 
        "Pre-Alarm Tone Between Snoozes", 
        "Challenge", 
        "Challenge Type", 
        "Challenge Diffuculty", 
        "Challenge Length" 
        };
 	
 	// Per-scale settings with their defaults
    public class ScaleSettings extends SettingsGroup
        { 
        /**
         * scaleNum selects the defaults and names the group; for example, the fifth scale, number
         * 4, is "Scale Settings 4".
         */
        ScaleSettings(SharedPreferences systemSettings, 
        		SharedPreferences.Editor editor, int scaleNum)
            {
            this.systemSettings = systemSettings;
            this.editor = editor;
            // Setup the group
            this.groupName = "Scale Settings " + Integer.toString(scaleNum);
            // Sized from the label array, so every ScalesT ordinal has a slot.
            numPairs = Settings.scales.length;
            settingsPair = new SettingsPair[numPairs];

            // Fills all 30 slots before the constructor returns.
            setDefaultSettings(scaleNum);
            }
        
        /**
         * Replaces all 30 pair objects with new ones: eleven settings that are the same for every
         * scale, then the nineteen that depend on scaleNum. Scales 0 to 3 have their own cases;
         * scale 4, and any other number, takes the default case. Pairs that choose from this
         * class's lists also get the matching black and white icon lists.
         */
        public void setDefaultSettings(int scaleNum)
            {
            // Shared by every scale
            settingsPair[ScalesT.alarmAudioCatagory.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioCatagory.ordinal()], "");
            // A last query index of -1 and a seek position of 0 are the same for every scale.
            settingsPair[ScalesT.alarmLastIndex.ordinal()] = new SettingsPair(scales[ScalesT.alarmLastIndex.ordinal()], "-1");
            settingsPair[ScalesT.alarmLastSeek.ordinal()] = new SettingsPair(scales[ScalesT.alarmLastSeek.ordinal()], "0");
            // The shared choice defaults are: keep display on, a 5-minute pre-alarm offset, a
            // 1-minute pre-alarm fade, and the pre-alarm tone between snoozes on (index 0).
            settingsPair[ScalesT.alertDisplay.ordinal()] = new SettingsPair(scales[ScalesT.alertDisplay.ordinal()],
                    alertDisplay, AlertDisplayT.keepOn.ordinal(), alertDisplayBlack, alertDisplayWhite);
            settingsPair[ScalesT.preAlarmOffset.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmOffset.ordinal()],
                    preAlarmOffset, PreAlarmOffsetT.min5.ordinal(), preAlarmOffsetBlack, preAlarmOffsetWhite);
            settingsPair[ScalesT.preAlarmFade.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFade.ordinal()],
                    preAlarmFadeIn, PreAlarmFadeInT.min1.ordinal(), preAlarmFadeInBlack, preAlarmFadeInWhite);
            // Pre-alarm audio is typed as ambients for every scale, although each case picks a
            // different pre-alarm file.
            settingsPair[ScalesT.preAlarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioType.ordinal()],
                    AudioPicker.sortType, AudioPicker.SortTypeT.ambients.ordinal());
            settingsPair[ScalesT.preAlarmAudioCatagory.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioCatagory.ordinal()], "");
            settingsPair[ScalesT.preAlarmLastIndex.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmLastIndex.ordinal()], "-1");
            settingsPair[ScalesT.preAlarmLastSeek.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmLastSeek.ordinal()], "0");
            settingsPair[ScalesT.snoozePreAlarm.ordinal()] = new SettingsPair(scales[ScalesT.snoozePreAlarm.ordinal()],
                    snoozePreAlarm, SnoozePreAlarmT.on.ordinal(), snoozePreAlarmBlack, snoozePreAlarmWhite);

            // Each case sets the same nineteen slots, with stepped values. Alarm volume runs low,
            // low, full, full, full across scales 0 to 4, and the snooze limit runs unlimited,
            // unlimited, 3, 2, 2.
            switch (scaleNum)
                { 
                case 0:
                    // Scale 0 uses low volume with ambient audio at ambientTitles[0] and the "No
                    // Pre-Alarm" pre-alarm choice. alarmFile "0" and that title index refer to the
                    // same entry.
                    settingsPair[ScalesT.alarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.alarmVolume.ordinal()], 
                            alertVolume, AlertVolumeT.low.ordinal(), alertVolumeBlack, alertVolumeWhite);
                    settingsPair[ScalesT.alarmFile.ordinal()] = new SettingsPair(scales[ScalesT.alarmFile.ordinal()], "0");
                    settingsPair[ScalesT.alarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioName.ordinal()], AudioPicker.ambientTitles[0]);
                    settingsPair[ScalesT.alarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioType.ordinal()],
                            AudioPicker.sortType, AudioPicker.SortTypeT.ambients.ordinal());
                    settingsPair[ScalesT.alarmDuration.ordinal()] = new SettingsPair(scales[ScalesT.alarmDuration.ordinal()], 
                            alertDuration, AlertDurationT.min10.ordinal(), alertDurationBlack, alertDurationWhite);
                    settingsPair[ScalesT.alarmFade.ordinal()] = new SettingsPair(scales[ScalesT.alarmFade.ordinal()],
                            alertFadeIn, AlertFadeInT.min1.ordinal(), alertFadeInBlack, alertFadeInWhite);
                    settingsPair[ScalesT.alarmVibePulse.ordinal()] = new SettingsPair(scales[ScalesT.alarmVibePulse.ordinal()],
                    		alertVibrateType, AlertVibrateTypeT.vibrateOff.ordinal(), alertVibrateTypeBlack, alertVibrateTypeWhite);
                    settingsPair[ScalesT.alarmOnCall.ordinal()] = new SettingsPair(scales[ScalesT.alarmOnCall.ordinal()], 
                            alertOnCall, AlertOnCallT.displayOnly.ordinal(), alertOnCallBlack, alertOnCallWhite);
                    // Even with "No Pre-Alarm" chosen, preAlarmFile "1" and ambientTitles[1] are
                    // still filled in, so the slot is never null.
                    settingsPair[ScalesT.preAlarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmVolume.ordinal()],
                            preAlarmVolume, PreAlarmVolumeT.noPreAlarm.ordinal(), preAlarmVolumeBlack, preAlarmVolumeWhite);
                    settingsPair[ScalesT.preAlarmFile.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFile.ordinal()], "1");
                    settingsPair[ScalesT.preAlarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioName.ordinal()], AudioPicker.ambientTitles[1]);
                    settingsPair[ScalesT.snoozeType.ordinal()] = new SettingsPair(scales[ScalesT.snoozeType.ordinal()],
                            snoozeType, SnoozeTypeT.enabled.ordinal(), snoozeTypeBlack, snoozeTypeWhite);
                    // Scale 0 has the longest snooze duration of the five scales, 30 minutes, with
                    // no progressive shortening and no limit.
                    settingsPair[ScalesT.snoozeDuration.ordinal()] = new SettingsPair(scales[ScalesT.snoozeDuration.ordinal()],
                            snoozeDuration, SnoozeDurationT.min30.ordinal(), snoozeDurationBlack, snoozeDurationWhite);
                    settingsPair[ScalesT.snoozeProgressive.ordinal()] = new SettingsPair(scales[ScalesT.snoozeProgressive.ordinal()],
                            snoozeProgressive, SnoozeProgressiveT.off.ordinal(), snoozeProgressiveBlack, snoozeProgressiveWhite);
                    settingsPair[ScalesT.snoozeLimit.ordinal()] = new SettingsPair(scales[ScalesT.snoozeLimit.ordinal()],
                            snoozeLimit, SnoozeLimitT.unlimited.ordinal(), snoozeLimitBlack, snoozeLimitWhite);
                    // The challenge is off, but type, difficulty and length still get values
                    // (random, easy, once).
                    settingsPair[ScalesT.challengeEnabled.ordinal()] = new SettingsPair(scales[ScalesT.challengeEnabled.ordinal()],
                            challengeEnabled, ChallengeEnabledT.off.ordinal(), challengeEnabledBlack, challengeEnabledWhite);
                    settingsPair[ScalesT.challengeType.ordinal()] = new SettingsPair(scales[ScalesT.challengeType.ordinal()],
                            challengeType, ChallengeTypeT.random.ordinal(), challengeTypeBlack, challengeTypeWhite);
                    settingsPair[ScalesT.challengeDiff.ordinal()] = new SettingsPair(scales[ScalesT.challengeDiff.ordinal()],
                            challengeDiff, ChallengeDiffT.easy.ordinal(), challengeDiffBlack, challengeDiffWhite);
                    settingsPair[ScalesT.challengeLength.ordinal()] = new SettingsPair(scales[ScalesT.challengeLength.ordinal()],
                            challengeLength, ChallengeLengthT.len1.ordinal(), challengeLengthBlack, challengeLengthWhite);
                    break;

                case 1:
                    settingsPair[ScalesT.alarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.alarmVolume.ordinal()], 
                            alertVolume, AlertVolumeT.low.ordinal(), alertVolumeBlack, alertVolumeWhite);
                    // Scale 1 switches to the alarms list: file "6" and alarmTitles[6] name the
                    // same entry.
                    settingsPair[ScalesT.alarmFile.ordinal()] = new SettingsPair(scales[ScalesT.alarmFile.ordinal()], "6");
                    settingsPair[ScalesT.alarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioName.ordinal()], AudioPicker.alarmTitles[6]);
                    settingsPair[ScalesT.alarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioType.ordinal()],
                            AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
                    settingsPair[ScalesT.alarmDuration.ordinal()] = new SettingsPair(scales[ScalesT.alarmDuration.ordinal()], 
                            alertDuration, AlertDurationT.min30.ordinal(), alertDurationBlack, alertDurationWhite);
                    settingsPair[ScalesT.alarmFade.ordinal()] = new SettingsPair(scales[ScalesT.alarmFade.ordinal()],
                            alertFadeIn, AlertFadeInT.sec5.ordinal(), alertFadeInBlack, alertFadeInWhite);
                    settingsPair[ScalesT.alarmVibePulse.ordinal()] = new SettingsPair(scales[ScalesT.alarmVibePulse.ordinal()],
                    		alertVibrateType, AlertVibrateTypeT.vibrateOff.ordinal(), alertVibrateTypeBlack, alertVibrateTypeWhite);
                    settingsPair[ScalesT.alarmOnCall.ordinal()] = new SettingsPair(scales[ScalesT.alarmOnCall.ordinal()], 
                            alertOnCall, AlertOnCallT.displayOnly.ordinal(), alertOnCallBlack, alertOnCallWhite);
                    // Scale 1 has a very low pre-alarm on ambientTitles[1], a 15-minute snooze
                    // with low progressive shortening, and the memory challenge left off.
                    settingsPair[ScalesT.preAlarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmVolume.ordinal()],
                            preAlarmVolume, PreAlarmVolumeT.veryLow.ordinal(), preAlarmVolumeBlack, preAlarmVolumeWhite);
                    settingsPair[ScalesT.preAlarmFile.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFile.ordinal()], "1");
                    settingsPair[ScalesT.preAlarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioName.ordinal()], AudioPicker.ambientTitles[1]);
                    settingsPair[ScalesT.snoozeType.ordinal()] = new SettingsPair(scales[ScalesT.snoozeType.ordinal()],
                            snoozeType, SnoozeTypeT.enabled.ordinal(), snoozeTypeBlack, snoozeTypeWhite);
                    settingsPair[ScalesT.snoozeDuration.ordinal()] = new SettingsPair(scales[ScalesT.snoozeDuration.ordinal()],
                            snoozeDuration, SnoozeDurationT.min15.ordinal(), snoozeDurationBlack, snoozeDurationWhite);
                    settingsPair[ScalesT.snoozeProgressive.ordinal()] = new SettingsPair(scales[ScalesT.snoozeProgressive.ordinal()],
                            snoozeProgressive, SnoozeProgressiveT.low.ordinal(), snoozeProgressiveBlack, snoozeProgressiveWhite);
                    settingsPair[ScalesT.snoozeLimit.ordinal()] = new SettingsPair(scales[ScalesT.snoozeLimit.ordinal()],
                            snoozeLimit, SnoozeLimitT.unlimited.ordinal(), snoozeLimitBlack, snoozeLimitWhite);
                    settingsPair[ScalesT.challengeEnabled.ordinal()] = new SettingsPair(scales[ScalesT.challengeEnabled.ordinal()],
                    		challengeEnabled, ChallengeEnabledT.off.ordinal(), challengeEnabledBlack, challengeEnabledWhite);
                    settingsPair[ScalesT.challengeType.ordinal()] = new SettingsPair(scales[ScalesT.challengeType.ordinal()],
                    		challengeType, ChallengeTypeT.memory.ordinal(), challengeTypeBlack, challengeTypeWhite);
                    settingsPair[ScalesT.challengeDiff.ordinal()] = new SettingsPair(scales[ScalesT.challengeDiff.ordinal()],
                    		challengeDiff, ChallengeDiffT.easy.ordinal(), challengeDiffBlack, challengeDiffWhite);
                    settingsPair[ScalesT.challengeLength.ordinal()] = new SettingsPair(scales[ScalesT.challengeLength.ordinal()],
                    		challengeLength, ChallengeLengthT.len1.ordinal(), challengeLengthBlack, challengeLengthWhite);
                    break;

                case 2:
                    // Scale 2 uses full volume with no fade, a 2-hour duration, long-pulse
                    // vibration and a quiet beep during calls.
                    settingsPair[ScalesT.alarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.alarmVolume.ordinal()], 
                            alertVolume, AlertVolumeT.full.ordinal(), alertVolumeBlack, alertVolumeWhite);
                    settingsPair[ScalesT.alarmFile.ordinal()] = new SettingsPair(scales[ScalesT.alarmFile.ordinal()], "0");
                    settingsPair[ScalesT.alarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioName.ordinal()], AudioPicker.alarmTitles[0]);
                    settingsPair[ScalesT.alarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioType.ordinal()],
                            AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
                    settingsPair[ScalesT.alarmDuration.ordinal()] = new SettingsPair(scales[ScalesT.alarmDuration.ordinal()], 
                            alertDuration, AlertDurationT.hr2.ordinal(), alertDurationBlack, alertDurationWhite);
                    settingsPair[ScalesT.alarmFade.ordinal()] = new SettingsPair(scales[ScalesT.alarmFade.ordinal()],
                            alertFadeIn, AlertFadeInT.instant.ordinal(), alertFadeInBlack, alertFadeInWhite);
                    settingsPair[ScalesT.alarmVibePulse.ordinal()] = new SettingsPair(scales[ScalesT.alarmVibePulse.ordinal()],
                    		alertVibrateType, AlertVibrateTypeT.longPulse.ordinal(), alertVibrateTypeBlack, alertVibrateTypeWhite);
                    settingsPair[ScalesT.alarmOnCall.ordinal()] = new SettingsPair(scales[ScalesT.alarmOnCall.ordinal()], 
                            alertOnCall, AlertOnCallT.quiet.ordinal(), alertOnCallBlack, alertOnCallWhite);
                    settingsPair[ScalesT.preAlarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmVolume.ordinal()],
                            preAlarmVolume, PreAlarmVolumeT.medium.ordinal(), preAlarmVolumeBlack, preAlarmVolumeWhite);
                    // Pre-alarm file "7" and ambientTitles[7] refer to the same entry, played at
                    // medium volume.
                    settingsPair[ScalesT.preAlarmFile.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFile.ordinal()], "7");
                    settingsPair[ScalesT.preAlarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioName.ordinal()], AudioPicker.ambientTitles[7]);
                    settingsPair[ScalesT.snoozeType.ordinal()] = new SettingsPair(scales[ScalesT.snoozeType.ordinal()],
                            snoozeType, SnoozeTypeT.enabled.ordinal(), snoozeTypeBlack, snoozeTypeWhite);
                    settingsPair[ScalesT.snoozeDuration.ordinal()] = new SettingsPair(scales[ScalesT.snoozeDuration.ordinal()],
                            snoozeDuration, SnoozeDurationT.min10.ordinal(), snoozeDurationBlack, snoozeDurationWhite);
                    settingsPair[ScalesT.snoozeProgressive.ordinal()] = new SettingsPair(scales[ScalesT.snoozeProgressive.ordinal()],
                            snoozeProgressive, SnoozeProgressiveT.low.ordinal(), snoozeProgressiveBlack, snoozeProgressiveWhite);
                    settingsPair[ScalesT.snoozeLimit.ordinal()] = new SettingsPair(scales[ScalesT.snoozeLimit.ordinal()],
                            snoozeLimit, SnoozeLimitT.limit3.ordinal(), snoozeLimitBlack, snoozeLimitWhite);
                    // Scale 2 is the first scale with the challenge on: memory, easy, once. It is
                    // capped at 3 snoozes of 10 minutes each.
                    settingsPair[ScalesT.challengeEnabled.ordinal()] = new SettingsPair(scales[ScalesT.challengeEnabled.ordinal()],
                    		challengeEnabled, ChallengeEnabledT.on.ordinal(), challengeEnabledBlack, challengeEnabledWhite);
                    settingsPair[ScalesT.challengeType.ordinal()] = new SettingsPair(scales[ScalesT.challengeType.ordinal()],
                    		challengeType, ChallengeTypeT.memory.ordinal(), challengeTypeBlack, challengeTypeWhite);
                    settingsPair[ScalesT.challengeDiff.ordinal()] = new SettingsPair(scales[ScalesT.challengeDiff.ordinal()],
                    		challengeDiff, ChallengeDiffT.easy.ordinal(), challengeDiffBlack, challengeDiffWhite);
                    settingsPair[ScalesT.challengeLength.ordinal()] = new SettingsPair(scales[ScalesT.challengeLength.ordinal()],
                    		challengeLength, ChallengeLengthT.len1.ordinal(), challengeLengthBlack, challengeLengthWhite);
                    break;

                case 3:
                    // Scale 3 matches scale 2 for the alarm itself but makes snoozes stricter:
                    // high progressive shortening and a limit of 2.
                    settingsPair[ScalesT.alarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.alarmVolume.ordinal()], 
                            alertVolume, AlertVolumeT.full.ordinal(), alertVolumeBlack, alertVolumeWhite);
                    settingsPair[ScalesT.alarmFile.ordinal()] = new SettingsPair(scales[ScalesT.alarmFile.ordinal()], "0");
                    settingsPair[ScalesT.alarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioName.ordinal()], AudioPicker.alarmTitles[0]);
                    settingsPair[ScalesT.alarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioType.ordinal()],
                            AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
                    settingsPair[ScalesT.alarmDuration.ordinal()] = new SettingsPair(scales[ScalesT.alarmDuration.ordinal()], 
                            alertDuration, AlertDurationT.hr2.ordinal(), alertDurationBlack, alertDurationWhite);
                    settingsPair[ScalesT.alarmFade.ordinal()] = new SettingsPair(scales[ScalesT.alarmFade.ordinal()],
                            alertFadeIn, AlertFadeInT.instant.ordinal(), alertFadeInBlack, alertFadeInWhite);
                    settingsPair[ScalesT.alarmVibePulse.ordinal()] = new SettingsPair(scales[ScalesT.alarmVibePulse.ordinal()],
                    		alertVibrateType, AlertVibrateTypeT.longPulse.ordinal(), alertVibrateTypeBlack, alertVibrateTypeWhite);
                    settingsPair[ScalesT.alarmOnCall.ordinal()] = new SettingsPair(scales[ScalesT.alarmOnCall.ordinal()], 
                            alertOnCall, AlertOnCallT.quiet.ordinal(), alertOnCallBlack, alertOnCallWhite);
                    settingsPair[ScalesT.preAlarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmVolume.ordinal()],
                            preAlarmVolume, PreAlarmVolumeT.medium.ordinal(), preAlarmVolumeBlack, preAlarmVolumeWhite);
                    // Pre-alarm file "9" and ambientTitles[9] refer to the same entry.
                    settingsPair[ScalesT.preAlarmFile.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFile.ordinal()], "9");
                    settingsPair[ScalesT.preAlarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioName.ordinal()], AudioPicker.ambientTitles[9]);
                    settingsPair[ScalesT.snoozeType.ordinal()] = new SettingsPair(scales[ScalesT.snoozeType.ordinal()],
                            snoozeType, SnoozeTypeT.enabled.ordinal(), snoozeTypeBlack, snoozeTypeWhite);
                    settingsPair[ScalesT.snoozeDuration.ordinal()] = new SettingsPair(scales[ScalesT.snoozeDuration.ordinal()],
                            snoozeDuration, SnoozeDurationT.min10.ordinal(), snoozeDurationBlack, snoozeDurationWhite);
                    settingsPair[ScalesT.snoozeProgressive.ordinal()] = new SettingsPair(scales[ScalesT.snoozeProgressive.ordinal()],
                            snoozeProgressive, SnoozeProgressiveT.high.ordinal(), snoozeProgressiveBlack, snoozeProgressiveWhite);
                    settingsPair[ScalesT.snoozeLimit.ordinal()] = new SettingsPair(scales[ScalesT.snoozeLimit.ordinal()],
                            snoozeLimit, SnoozeLimitT.limit2.ordinal(), snoozeLimitBlack, snoozeLimitWhite);
                    settingsPair[ScalesT.challengeEnabled.ordinal()] = new SettingsPair(scales[ScalesT.challengeEnabled.ordinal()],
                    		challengeEnabled, ChallengeEnabledT.on.ordinal(), challengeEnabledBlack, challengeEnabledWhite);
                    // Scale 3's challenge is the reflex game at normal difficulty, three times.
                    settingsPair[ScalesT.challengeType.ordinal()] = new SettingsPair(scales[ScalesT.challengeType.ordinal()],
                    		challengeType, ChallengeTypeT.reflex.ordinal(), challengeTypeBlack, challengeTypeWhite);
                    settingsPair[ScalesT.challengeDiff.ordinal()] = new SettingsPair(scales[ScalesT.challengeDiff.ordinal()],
                    		challengeDiff, ChallengeDiffT.normal.ordinal(), challengeDiffBlack, challengeDiffWhite);
                    settingsPair[ScalesT.challengeLength.ordinal()] = new SettingsPair(scales[ScalesT.challengeLength.ordinal()],
                    		challengeLength, ChallengeLengthT.len3.ordinal(), challengeLengthBlack, challengeLengthWhite);
                    break;

                default:
                    // The default case covers scale 4 and any scaleNum above 3. It uses full
                    // volume on alarmTitles[18] with file "18", short-pulse vibration and the
                    // "System Default Behavior" call choice.
                    settingsPair[ScalesT.alarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.alarmVolume.ordinal()], 
                            alertVolume, AlertVolumeT.full.ordinal(), alertVolumeBlack, alertVolumeWhite);
                    settingsPair[ScalesT.alarmFile.ordinal()] = new SettingsPair(scales[ScalesT.alarmFile.ordinal()], "18");
                    settingsPair[ScalesT.alarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioName.ordinal()], AudioPicker.alarmTitles[18]);
                    settingsPair[ScalesT.alarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioType.ordinal()],
                            AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
                    settingsPair[ScalesT.alarmDuration.ordinal()] = new SettingsPair(scales[ScalesT.alarmDuration.ordinal()], 
                            alertDuration, AlertDurationT.hr2.ordinal(), alertDurationBlack, alertDurationWhite);
                    settingsPair[ScalesT.alarmFade.ordinal()] = new SettingsPair(scales[ScalesT.alarmFade.ordinal()],
                            alertFadeIn, AlertFadeInT.instant.ordinal(), alertFadeInBlack, alertFadeInWhite);
                    settingsPair[ScalesT.alarmVibePulse.ordinal()] = new SettingsPair(scales[ScalesT.alarmVibePulse.ordinal()],
                    		alertVibrateType, AlertVibrateTypeT.shortPulse.ordinal(), alertVibrateTypeBlack, alertVibrateTypeWhite);
                    settingsPair[ScalesT.alarmOnCall.ordinal()] = new SettingsPair(scales[ScalesT.alarmOnCall.ordinal()], 
                            alertOnCall, AlertOnCallT.full.ordinal(), alertOnCallBlack, alertOnCallWhite);
                    settingsPair[ScalesT.preAlarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmVolume.ordinal()],
                            preAlarmVolume, PreAlarmVolumeT.medium.ordinal(), preAlarmVolumeBlack, preAlarmVolumeWhite);
                    // Pre-alarm file "4" and ambientTitles[4] refer to the same entry.
                    settingsPair[ScalesT.preAlarmFile.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFile.ordinal()], "4");
                    settingsPair[ScalesT.preAlarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioName.ordinal()], AudioPicker.ambientTitles[4]);
                    // Snooze is disabled here. Snooze duration, progressive shortening and limit
                    // still get values, so no slot is left null.
                    settingsPair[ScalesT.snoozeType.ordinal()] = new SettingsPair(scales[ScalesT.snoozeType.ordinal()],
                            snoozeType, SnoozeTypeT.disabled.ordinal(), snoozeTypeBlack, snoozeTypeWhite);
                    settingsPair[ScalesT.snoozeDuration.ordinal()] = new SettingsPair(scales[ScalesT.snoozeDuration.ordinal()],
                            snoozeDuration, SnoozeDurationT.min10.ordinal(), snoozeDurationBlack, snoozeDurationWhite);
                    settingsPair[ScalesT.snoozeProgressive.ordinal()] = new SettingsPair(scales[ScalesT.snoozeProgressive.ordinal()],
                            snoozeProgressive, SnoozeProgressiveT.high.ordinal(), snoozeProgressiveBlack, snoozeProgressiveWhite);
                    settingsPair[ScalesT.snoozeLimit.ordinal()] = new SettingsPair(scales[ScalesT.snoozeLimit.ordinal()],
                            snoozeLimit, SnoozeLimitT.limit2.ordinal(), snoozeLimitBlack, snoozeLimitWhite);
                    // The challenge is on: memory at normal difficulty, three times.
                    settingsPair[ScalesT.challengeEnabled.ordinal()] = new SettingsPair(scales[ScalesT.challengeEnabled.ordinal()],
                    		challengeEnabled, ChallengeEnabledT.on.ordinal(), challengeEnabledBlack, challengeEnabledWhite);
                    settingsPair[ScalesT.challengeType.ordinal()] = new SettingsPair(scales[ScalesT.challengeType.ordinal()],
                    		challengeType, ChallengeTypeT.memory.ordinal(), challengeTypeBlack, challengeTypeWhite);
                    settingsPair[ScalesT.challengeDiff.ordinal()] = new SettingsPair(scales[ScalesT.challengeDiff.ordinal()],
                    		challengeDiff, ChallengeDiffT.normal.ordinal(), challengeDiffBlack, challengeDiffWhite);
                    settingsPair[ScalesT.challengeLength.ordinal()] = new SettingsPair(scales[ScalesT.challengeLength.ordinal()],
                    		challengeLength, ChallengeLengthT.len3.ordinal(), challengeLengthBlack, challengeLengthWhite);
                    break;
                }
            }
        }
    
	/**
	 * An ordinal here is the stored choice index and the index into alertVolume, alertVolumeBlack
	 * and alertVolumeWhite. For example, medium is 4, giving "Medium" and the _med icons.
	 */
	public enum AlertVolumeT {system, silent, veryLow, low, medium, full}
    public static final String [] alertVolume = 
		{
		"Use System Alarm Volume", 
		"Silent", 
		"Very Low", 
		"Low", 
		"Medium",
		"Full"
		};
    public static final Integer [] alertVolumeBlack = 
		{
    	R.drawable.icon_black_alarm_volume_system,
    	R.drawable.icon_black_alarm_volume_off,
    	R.drawable.icon_black_alarm_volume_xlo, 
    	R.drawable.icon_black_alarm_volume_lo,
    	R.drawable.icon_black_alarm_volume_med, 
    	R.drawable.icon_black_alarm_volume_hi
		};

    public static final Integer[] alertVolumeWhite =
            {
                    R.drawable.icon_white_alarm_volume_system,
                    R.drawable.icon_white_alarm_volume_off,
                    R.drawable.icon_white_alarm_volume_xlo,
                    R.drawable.icon_white_alarm_volume_lo,
                    R.drawable.icon_white_alarm_volume_med,
                    R.drawable.icon_white_alarm_volume_hi
            };
    
	/**
	 * once is index 3, labelled "Do Not Loop Audio"; the other three are loop lengths.
	 */
	public enum AlertDurationT {min10, min30, hr2, once}; 
    public static final String [] alertDuration = 
        {
        "10 Minutes", 
        "30 Minutes", 
        "2 Hours",
        "Do Not Loop Audio"
        };

    public static final Integer[] alertDurationBlack =
            {
                    R.drawable.icon_black_alarm_duration_10m,
                    R.drawable.icon_black_alarm_duration_30m,
                    R.drawable.icon_black_alarm_duration_2hr,
                    R.drawable.icon_black_alarm_duration_once
            };

    public static final Integer[] alertDurationWhite =
            {
                    R.drawable.icon_white_alarm_duration_10m,
                    R.drawable.icon_white_alarm_duration_30m,
                    R.drawable.icon_white_alarm_duration_2hr,
                    R.drawable.icon_white_alarm_duration_once
            };

	/**
	 * Alarm fade-in choices. The pre-alarm fade enum further down uses different steps, so an
	 * index from one does not carry over to the other.
	 */
	public enum AlertFadeInT {instant, sec5, sec30, min1};
    public static final String [] alertFadeIn = 
        {
        "Full Volume Instantly", 
        "5 Seconds", 
        "30 Seconds", 
        "1 Minute"
        };

    public static final Integer[] alertFadeInBlack =
            {
                    R.drawable.icon_black_alarm_fade_instant,
                    R.drawable.icon_black_alarm_fade_5,
                    R.drawable.icon_black_alarm_fade_30,
                    R.drawable.icon_black_alarm_fade_1min
            };

    public static final Integer[] alertFadeInWhite =
            {
                    R.drawable.icon_white_alarm_fade_instant,
                    R.drawable.icon_white_alarm_fade_5,
                    R.drawable.icon_white_alarm_fade_30,
                    R.drawable.icon_white_alarm_fade_1min
            };

	/**
	 * The five vibration choices, with labels and icons in the same order; scale 4 defaults to
	 * shortPulse, index 2.
	 */
	public enum AlertVibrateTypeT {vibrateOff, longPulse, shortPulse, 
		full, varied}
    public static final String [] alertVibrateType =
        {
        "Vibrate Off", 
        "Long Pulse",
        "Short Pulse",
        "Full Vibrate",
        "Varied Pulse"
        };

    public static final Integer[] alertVibrateTypeBlack =
            {
                    R.drawable.icon_black_alarm_vibrate_off,
                    R.drawable.icon_black_alarm_vibrate_long_pulse,
                    R.drawable.icon_black_alarm_vibrate_short_pulse,
                    R.drawable.icon_black_alarm_vibrate_full,
                    R.drawable.icon_black_alarm_vibrate_varied_pulse};

    public static final Integer[] alertVibrateTypeWhite =
            {
                    R.drawable.icon_white_alarm_vibrate_off,
                    R.drawable.icon_white_alarm_vibrate_long_pulse,
                    R.drawable.icon_white_alarm_vibrate_short_pulse,
                    R.drawable.icon_white_alarm_vibrate_full,
                    R.drawable.icon_white_alarm_vibrate_varied_pulse};

	/**
	 * Two choices; every scale defaults to keepOn, index 0.
	 */
	public enum AlertDisplayT {keepOn, allowSleep};
	public static final String [] alertDisplay = 
        {
        "Keep Display On",
        "Allow Display to Sleep (Battery Saver)"
        };
    public static final Integer [] alertDisplayBlack = 
        {
    	R.drawable.icon_black_alarm_display_always,
    	R.drawable.icon_black_alarm_display_sleep
        };
    public static final Integer [] alertDisplayWhite = 
        {
        R.drawable.icon_white_alarm_display_always,
        R.drawable.icon_white_alarm_display_sleep
        };

	/**
	 * full, quiet and displayOnly carry the labels "System Default Behavior", "Quiet Beep" and
	 * "Display Only", and the icon tables follow the same order.
	 */
	public enum AlertOnCallT {full, quiet, displayOnly};
	public static final String [] alertOnCall = 
		{
        "System Default Behavior",
        "Quiet Beep",
        "Display Only"
		};
	public static final Integer [] alertOnCallBlack = 
		{
        R.drawable.icon_black_alarm_call_system,
        R.drawable.icon_black_alarm_call_full,
        R.drawable.icon_black_alarm_call_display_only
		};
	public static final Integer [] alertOnCallWhite =
            {
                    R.drawable.icon_white_alarm_call_system,
                    R.drawable.icon_white_alarm_call_full,
                    R.drawable.icon_white_alarm_call_display_only};

	/**
	 * Same shape as AlertVolumeT, except index 1 means "No Pre-Alarm" here where AlertVolumeT's
	 * index 1 is "Silent".
	 */
	public enum PreAlarmVolumeT {system, noPreAlarm, veryLow, low, medium, full}
    public static final String [] preAlarmVolume = 
        {
        "Use System Alarm Volume", 
        "No Pre-Alarm", 
        "Very Low", 
        "Low", 
        "Medium" ,
        "Full"
        };
    public static final Integer [] preAlarmVolumeBlack = 
		{
    	R.drawable.icon_black_pre_alarm_volume_system, 
		R.drawable.icon_black_pre_alarm_volume_off,
		R.drawable.icon_black_pre_alarm_volume_xlo, 
		R.drawable.icon_black_pre_alarm_volume_lo,
		R.drawable.icon_black_pre_alarm_volume_med, 
		R.drawable.icon_black_pre_alarm_volume_hi
		};
	
    public static final Integer [] preAlarmVolumeWhite =
        {
    	R.drawable.icon_white_pre_alarm_volume_system, 
		R.drawable.icon_white_pre_alarm_volume_off,
		R.drawable.icon_white_pre_alarm_volume_xlo, 
		R.drawable.icon_white_pre_alarm_volume_lo,
		R.drawable.icon_white_pre_alarm_volume_med, 
		R.drawable.icon_white_pre_alarm_volume_hi
        };

	/**
	 * Pre-alarm offsets from 1 to 30 minutes; every scale defaults to min5, index 1.
	 */
	public enum PreAlarmOffsetT {min1, min5, min10, min15, min30}
    public static final String [] preAlarmOffset = 
        {
        "1 Minute", 
        "5 Minutes", 
        "10 Minutes", 
        "15 Minutes", 
        "30 Minutes"
        };
	public static final Integer[] preAlarmOffsetBlack =
            {
                    R.drawable.icon_black_pre_alarm_duration_1m,
                    R.drawable.icon_black_pre_alarm_duration_5m,
                    R.drawable.icon_black_pre_alarm_duration_10m,
                    R.drawable.icon_black_pre_alarm_duration_15m,
                    R.drawable.icon_black_pre_alarm_duration_30m
            };
	public static final Integer[] preAlarmOffsetWhite =
            {
                    R.drawable.icon_white_pre_alarm_duration_1m,
                    R.drawable.icon_white_pre_alarm_duration_5m,
                    R.drawable.icon_white_pre_alarm_duration_10m,
                    R.drawable.icon_white_pre_alarm_duration_15m,
                    R.drawable.icon_white_pre_alarm_duration_30m
            };

	/**
	 * Steps differ from AlertFadeInT: index 2 here is 1 minute, while in AlertFadeInT it is 30
	 * seconds.
	 */
	public enum PreAlarmFadeInT {instant, sec30, min1, min5}
    public static final String [] preAlarmFadeIn = 
    	{
        "Full Volume Instantly", 
        "30 Seconds", 
        "1 Minute", 
        "5 Minutes"
    	};
    public static final Integer[] preAlarmFadeInBlack =
            {
                    R.drawable.icon_black_pre_alarm_fade_instant,
                    R.drawable.icon_black_pre_alarm_fade_30,
                    R.drawable.icon_black_pre_alarm_fade_1min,
                    R.drawable.icon_black_pre_alarm_fade_5min
            };
    public static final Integer[] preAlarmFadeInWhite =
            {
                    R.drawable.icon_white_pre_alarm_fade_instant,
                    R.drawable.icon_white_pre_alarm_fade_30,
                    R.drawable.icon_white_pre_alarm_fade_1min,
                    R.drawable.icon_white_pre_alarm_fade_5min
            };

	/**
	 * The shake variant sits between enabled and disabled, so disabled is index 2.
	 */
	public enum SnoozeTypeT {enabled, shake, disabled}
    public static final String [] snoozeType = 
        {
        "Enabled", 
        "Enabled with Shake to Snooze", 
        "Disabled"
        };
    public static final Integer [] snoozeTypeBlack = 
        {
    	R.drawable.icon_black_alarm_snooze_on, 
    	R.drawable.icon_black_alarm_snooze_shake, 
    	R.drawable.icon_black_alarm_snooze_off
        };
    public static final Integer [] snoozeTypeWhite =
            { 	R.drawable.icon_white_alarm_snooze_on,
                R.drawable.icon_white_alarm_snooze_shake,
                R.drawable.icon_white_alarm_snooze_off};

	/**
	 * Scale defaults use min30, min15 and min10, that is, indexes 5, 4 and 3.
	 */
	public enum SnoozeDurationT {min1, min3, min5, min10, min15, min30}
    public static final String [] snoozeDuration = 
        {
        "1 Minute", 
        "3 Minutes", 
        "5 Minutes", 
        "10 Minutes", 
        "15 Minutes", 
        "30 Minutes"
        };
	public static final Integer[] snoozeDurationBlack =
            { 	R.drawable.icon_black_snooze_delay_1,
                    R.drawable.icon_black_snooze_delay_3,
                    R.drawable.icon_black_snooze_delay_5,
                    R.drawable.icon_black_snooze_delay_10,
                    R.drawable.icon_black_snooze_delay_15,
                    R.drawable.icon_black_snooze_delay_30
            };
	public static final Integer[] snoozeDurationWhite =
            { 	R.drawable.icon_white_snooze_delay_1,
                    R.drawable.icon_white_snooze_delay_3,
                    R.drawable.icon_white_snooze_delay_5,
                    R.drawable.icon_white_snooze_delay_10,
                    R.drawable.icon_white_snooze_delay_15,
                    R.drawable.icon_white_snooze_delay_30
            };

	/**
	 * Labels give the shortening per step: "Low" is 25% and "High" is 50%.
	 */
	public enum SnoozeProgressiveT {off, low, high}
    public static final String [] snoozeProgressive = 
        {
        "Off", 
        "Low (25% Shorter)", 
        "High (50% Shorter)"
        };
    public static final Integer[] snoozeProgressiveBlack =
            {
                    R.drawable.icon_black_snooze_progressive_off,
                    R.drawable.icon_black_snooze_progressive_lo,
                    R.drawable.icon_black_snooze_progressive_hi
            };
    public static final Integer[] snoozeProgressiveWhite =
            {
                    R.drawable.icon_white_snooze_progressive_off,
                    R.drawable.icon_white_snooze_progressive_lo,
                    R.drawable.icon_white_snooze_progressive_hi
            };

	/**
	 * unlimited is index 0, so the ordinal of limitN equals N; for example, limit3 is 3 and is
	 * labelled "3".
	 */
	public enum SnoozeLimitT {unlimited, limit1, limit2, limit3, limit4}
    public static final String [] snoozeLimit = 
        {
        "Unlimited", 
        "1", 
        "2", 
        "3",
        "4"
        };
	public static final Integer[] snoozeLimitBlack =
            {
                    R.drawable.icon_black_snooze_limit_inf,
                    R.drawable.icon_black_snooze_limit_1,
                    R.drawable.icon_black_snooze_limit_2,
                    R.drawable.icon_black_snooze_limit_3,
                    R.drawable.icon_black_snooze_limit_4
            };
	public static final Integer[] snoozeLimitWhite =
            {
                    R.drawable.icon_white_snooze_limit_inf,
                    R.drawable.icon_white_snooze_limit_1,
                    R.drawable.icon_white_snooze_limit_2,
                    R.drawable.icon_white_snooze_limit_3,
                    R.drawable.icon_white_snooze_limit_4
            };

	/**
	 * on comes first, so the shared scale default "on" is stored as index 0.
	 */
	public enum SnoozePreAlarmT {on, off}
    public static final String [] snoozePreAlarm = 
    {
        "On",
        "Off"
    };
    public static final Integer [] snoozePreAlarmBlack = 
		{
		R.drawable.icon_black_snooze_prealarm_on,
		R.drawable.icon_black_snooze_prealarm_off
		};
	public static final Integer[] snoozePreAlarmWhite =
            {
                    R.drawable.icon_white_snooze_prealarm_on,
                    R.drawable.icon_white_snooze_prealarm_off
            };

	/**
	 * on comes first, so index 0 means on; scales 0 and 1 default to index 1, off.
	 */
	public enum ChallengeEnabledT {on, off}
    public static final String [] challengeEnabled = 
        {
        "On", 
        "Off"
        };
	public static final Integer[] challengeEnabledBlack =
            {
                    R.drawable.icon_black_challenge_on,
                    R.drawable.icon_black_challenge_off
            };
	public static final Integer[] challengeEnabledWhite =
            {
                    R.drawable.icon_white_challenge_on,
                    R.drawable.icon_white_challenge_off
            };

	/**
	 * random is the last choice, index 5; only scale 0 defaults to it.
	 */
	public enum ChallengeTypeT {memory, reflex, shake, addition, equation, random}
    public static final String [] challengeType = 
        {
        "Memory Game", 
        "Reflex Game", 
        "Shake Game", 
        "Addition",
        "Solve Equations",
        "Random"
        };
	public static final Integer[] challengeTypeBlack =
            {
                    R.drawable.icon_black_challenge_type_memory,
                    R.drawable.icon_black_challenge_type_reflex,
                    R.drawable.icon_black_challenge_type_shake,
                    R.drawable.icon_black_challenge_type_addition,
                    R.drawable.icon_black_challenge_type_equation,
                    R.drawable.icon_black_challenge_type_random
            };
	public static final Integer[] challengeTypeWhite =
            {
                    R.drawable.icon_white_challenge_type_memory,
                    R.drawable.icon_white_challenge_type_reflex,
                    R.drawable.icon_white_challenge_type_shake,
                    R.drawable.icon_white_challenge_type_addition,
                    R.drawable.icon_white_challenge_type_equation,
                    R.drawable.icon_white_challenge_type_random
            };

	/**
	 * normal is index 2, labelled "Normal", and its icons are the _med drawables.
	 */
	public enum ChallengeDiffT {xeasy, easy, normal, hard, xhard}
    public static final String [] challengeDiff = 
        {
        "Extra Easy", 
        "Easy", 
        "Normal", 
        "Hard",
        "Extra Hard"
        };
	public static final Integer[] challengeDiffBlack =
            {
                    R.drawable.icon_black_challenge_difficulty_xeasy,
                    R.drawable.icon_black_challenge_difficulty_easy,
                    R.drawable.icon_black_challenge_difficulty_med,
                    R.drawable.icon_black_challenge_difficulty_hard,
                    R.drawable.icon_black_challenge_difficulty_xhard
            };
	public static final Integer[] challengeDiffWhite =
            {
                    R.drawable.icon_white_challenge_difficulty_xeasy,
                    R.drawable.icon_white_challenge_difficulty_easy,
                    R.drawable.icon_white_challenge_difficulty_med,
                    R.drawable.icon_white_challenge_difficulty_hard,
                    R.drawable.icon_white_challenge_difficulty_xhard
            };

	/**
	 * Index 0 to 2 map to "Once", "Twice" and "Three Times".
	 */
	public enum ChallengeLengthT {len1, len2, len3}
    public static final String [] challengeLength = 
        {
        "Once", 
        "Twice", 
        "Three Times"
        };
	public static final Integer[] challengeLengthBlack =
            {
                    R.drawable.icon_black_challenge_length_one,
                    R.drawable.icon_black_challenge_length_two,
                    R.drawable.icon_black_challenge_length_three
            };
	public static final Integer[] challengeLengthWhite =
            {
                    R.drawable.icon_white_challenge_length_one,
                    R.drawable.icon_white_challenge_length_two,
                    R.drawable.icon_white_challenge_length_three
            };

	// These should be in ScalesT order,
	// null where a scale setting has no choice list
	public static String [][] allStrings = 
		{
		alertVolume, 
		null, 
		null, 
		null,
		null,
		null,
		null,
		alertDuration, 
		alertFadeIn, 
		alertVibrateType, 
		alertDisplay, 
		alertOnCall, 
		preAlarmVolume, 
		null, 
		preAlarmOffset, 
		preAlarmFadeIn, 
		null, 
		null, 
		null, 
		null, 
		null, 
		snoozeType, 
		snoozeDuration, 
		snoozeProgressive, 
		snoozeLimit, 
		snoozePreAlarm, 
		challengeEnabled, 
		challengeType, 
		challengeDiff, 
		challengeLength 
		};

	// These should be in ScalesT order
	public static Integer[][] allBlack = 
		{
		alertVolumeBlack, 
		null, 
		null, 
		null,
		null,
		null,
		null,
		alertDurationBlack, 
		alertFadeInBlack, 
		alertVibrateTypeBlack,
		alertDisplayBlack, 
		alertOnCallBlack, 
		preAlarmVolumeBlack, 
		null, 
		preAlarmOffsetBlack, 
		preAlarmFadeInBlack, 
		null, 
		null, 
		null, 
		null, 
		null, 
		snoozeTypeBlack, 
		snoozeDurationBlack, 
		snoozeProgressiveBlack, 
		snoozeLimitBlack, 
		snoozePreAlarmBlack, 
		challengeEnabledBlack, 
		challengeTypeBlack, 
		challengeDiffBlack, 
		challengeLengthBlack 
		};

	/**
	 * allStrings, allBlack and this table each have 30 rows in ScalesT order, so row r holds the
	 * labels or icons for the setting with ordinal r. For example, row 24 is snoozeLimit, and
	 * allStrings[24][3] is "3". Rows 1 to 6, 13 and 16 to 20 are null, so a lookup must check for
	 * null before indexing into a row.
	 */
	public static Integer[][] allWhite =
            {
            alertVolumeWhite,
            null,
            null,
            null,
            null,
            null,
            null,
            alertDurationWhite,
            alertFadeInWhite,
            alertVibrateTypeWhite,
            alertDisplayWhite,
            alertOnCallWhite,
            preAlarmVolumeWhite,
            null,
            preAlarmOffsetWhite,
            preAlarmFadeInWhite,
            null,
            null,
            null,
            null,
            null,
            snoozeTypeWhite,
            snoozeDurationWhite,
            snoozeProgressiveWhite,
            snoozeLimitWhite,
            snoozePreAlarmWhite,
            challengeEnabledWhite,
            challengeTypeWhite,
            challengeDiffWhite,
            challengeLengthWhite
            };

    
	// Setting the string names
	// Keep this order identical to the setup in each Alarm Settings goup for best readability
	public static final String [] scaleNum = {"1", "2", "3", "4", "5"};
	/**
	 * Index into alarmType; AlarmSettings defaults to daily, index 2.
	 */
	public enum AlarmTypeT {quick, oneTime, daily, weekly}
	public static final String [] alarmType = {"Quick Alarm", "One Time", "Daily", "Weekly"};
	/**
	 * Index into amPm; AlarmSettings defaults to am, index 0.
	 */
	public enum AmPmT {am, pm}
    public static final String [] amPm = {"AM", "PM"};

	// All the rest of the settings are saved here, but not broken up in to groups
    //------------------------------------------------------------------ AlarmLongPressT
    public enum AlarmLongPressT {settings, tone}
    /**
     * Labels for AlarmLongPressT; the general default is settings, index 0.
     */
    public static final String[] alarmLongPress =
            {
                    "Pick Settings",
                    "Pick Tone"
            };

    //------------------------------------------------------------------ SleepRandomizeT
    public enum SleepRandomizeT {on, off}
    /**
     * The on/off and yes/no lists from here down all put the positive value first, so "Off" or
     * "No" is stored as index 1.
     */
    public static final String[] sleepRandomize =
            {
                    "On",
                    "Off"
            };

    //------------------------------------------------------------------ ShownMainHelpT
    public enum ShownMainHelpT {yes, no}
    /**
     * Besides labelling the choice, its "Yes" entry is the value GeneralSettings compares the
     * stored main-help flag against to detect a legacy install.
     */
    public static final String[] shownMainHelp =
            {
                    "Yes",
                    "No"
            };

    //------------------------------------------------------------------ ShownSetDateHelpT
    public enum ShownSetDateHelpT {yes, no}
    public static final String[] shownSetDateHelp =
            {
                    "Yes",
                    "No"
            };

    //------------------------------------------------------------------ ShowIconT
    public enum ShowIconT {yes, no}
    public static final String[] showIcon =
            {
                    "Yes",
                    "No"
            };

    //------------------------------------------------------------------ AutoStartT
    public enum AutoStartT {on, off}
    public static final String[] autoStart =
            {
                    "On",
                    "Off"
            };

    //------------------------------------------------------------------ LoopingFixT
    public enum LoopingFixT {on, off}
    public static final String[] loopingFix =
            {
                    "On",
                    "Off"
            };

    //------------------------------------------------------------------ OnOffT
    public enum OnOffT {on, off}
    /**
     * Shared by AlarmSettings for both the alarm's on/off switch and its custom audio switch.
     */
    public static final String[] onOff =
            {
                    "On",
                    "Off"
            };

    //------------------------------------------------------------------ HasShownT
    public enum HasShownT {yes, no}
    /**
     * Choice list for every has-shown flag in GeneralSettings and for hasAskedToRate.
     */
    public static final String[] hasShown =
            {
                    "Yes",
                    "No"
            };

    //------------------------------------------------------------------ MasterSwitchIsOnT
    public enum MasterSwitchIsOnT {yes, no}
    public static final String[] masterSwitchIsOn =
            {
                    "Yes",
                    "No"
            };

    //------------------------------------------------------------------ BackupWaitMinutesT
    public enum BackupWaitMinutesT {min5, min10, min30}
    /**
     * Three wait choices; index 0, 5 minutes, is the general default.
     */
    public static final String[] backupWaitMinutes =
            {
                    "5 Minutes",
                    "10 Minutes",
                    "30 Minutes"
            };

    public static final Integer[] backupWaitMinutesBlack =
            {
                    R.drawable.icon_black_alarm_duration_5m,
                    R.drawable.icon_black_alarm_duration_10m,
                    R.drawable.icon_black_alarm_duration_30m
            };

    public static final Integer[] backupWaitMinutesWhite =
            {
                    R.drawable.icon_white_alarm_duration_5m,
                    R.drawable.icon_white_alarm_duration_10m,
                    R.drawable.icon_white_alarm_duration_30m
            };

	//------------------------------------------------------------------ GeneralT
	public enum GeneralT 
	{
		// Sleep file
		// How to handle the sleep audio
		sleepFile, 
		/**
		 * GeneralT ordinals are the slot of each pair in GeneralSettings and the index into
		 * general, which must list the same 36 labels in order. The count 36 is also written into
		 * numGeneralPairs, so adding a value means changing all three.
		 */
		sleepAudioName, 
		sleepAudioType, 
		sleepAudioCatagory, 
		sleepLastIndex, 
		sleepLastSeek,
		/**
		 * Stores the theme choice as an index into the theme labels, in ThemeT order.
		 */
		theme,
		levelsEnabled,
		// Alarm long press on date and time
		alarmLongPress,
		// How much to wait for sleep time
		sleepTime,
		sleepRandomize,
		// Show help dialog
		shownMainHelp,
		// Show help for setting the date
		shownSetDateHelp,
		// Show icon in notification bar
		showIcon,
		// Start on system boot
		autoStart,
		loopingFix,
		// Total number of starts
		numStarts,
		// Total number of bad starts
		numBadStarts,
		// This device has a semi-unique identifier
		identifier,
		// Number of alarms
		numMaxAlarms,
		// Has shown SD card warning
		hasShownSDWarning,
		// Has shown initial new install help
		hasShownInitial,
		// Has shown help for setting a new alarm after the initial one
		hasShownNewAlarm,
		// Has shown the follow up advanced alarm style help
		hasShownStyleSet,
		// Has shown the radio help
		hasShownRadioHelp,
		// Has shown the custom song set dialog
		hasShownCustomSongSet,
		// The last release notes version shown
		lastWhatsNewVersionShown,
		// Which file the user has selected for backup
		backupFile,
		// The name of the selected backup file (for display purposes)
		backupAudioName,
		// The catagory type of the selected backup file (for display purposes)
		backupAudioType,
		// How long to wait, in minutes, before setting off the backup alarm
		backupWaitMinutes,
		// What is used for the interval timings
		timeOfLastNag,
		// The number of uses in a row since a successfull Nag
		usesSinceLastNag,
		// Master switch state
		masterSwitchIsOn,
		// Number of alarm disables that have been hit
		numAlarmDisablesHit,
		// Has asked to rate the app
		hasAskedToRate,
	};
	/**
	 * Labels in GeneralT order, used as pair names. The first six repeat the text of the scale
	 * alarm-audio labels; for example, index 0, "Alarm Audio File Pointer", names sleepFile. Index
	 * 31, "Days Since Last Nag", names timeOfLastNag.
	 */
	public static final String [] general =
		{
		"Alarm Audio File Pointer",
		"Alarm Audio File",
		"Alarm Audio Catagory Type",
		"Alarm Audio Catagory",
		"Alarm Last Query Index",
		"Alarm Last Seek Position",
		"Theme",
		"Levels Enabled",
		"Alarm Long Press",
		"Sleep Time",
		"Sleep Randomize",
		"Has Shown Main Help",
		"Has Shown SetDate Help",
		"Show Notification Icon",
		"Start On System Boot",
		"Looping Bug Fix",
		"Number of Starts",
		"Number of Bad Starts",
		"Semi-Unique Identifier",
		"Number of Alarms",
		"Has Shown SD Warning",
		"Has Shown Help Initial",
		"Has Shown Help New Alarm",
		"Has Shown Help Style Set",
		"Has Shown Radio Help",
		"Has Shown Custom Song Set",
		"Last Whats New Version Shown",
		"Backup File",
		"Backup Audio Name",
		"Backup Audio Type",
		"Backup Alarm Wait Minutes",
		"Days Since Last Nag",
		"Uses Since Last Nag",
		"Master Switch Is On",
		"Number of Alarm Disables Hit",
		"Has Asked to Rate"
		};

	/**
	 * Inner group for app-wide values: 36 pairs in GeneralT order, followed by three pairs for
	 * each saved quick alarm. Two defaults depend on state outside the pairs. The stored main-help
	 * flag decides the legacy defaults, and versionCode becomes the default for the last
	 * what's-new version.
	 */
	public class GeneralSettings extends SettingsGroup
		{
        GeneralSettings(SharedPreferences systemSettings, SharedPreferences.Editor editor)
			{
			this.systemSettings = systemSettings;
			this.editor = editor;
			// Setup the group
			this.groupName = GENERAL_SETTINGS_GROUP_NAME;

			// Installs that already stored the main help as shown are treated as legacy
			String isLegacyString = systemSettings.getString(GENERAL_SETTINGS_GROUP_NAME + "." 
					+ general[GeneralT.shownMainHelp.ordinal()], "NOT LEGACY");
			// The key is built by hand as group name, a dot and the label, here "General
			// Settings.Has Shown Main Help". When nothing is stored under it, the default "NOT
			// LEGACY" comes back.
			boolean isLegacy = false;
			// The install counts as legacy only when the stored value is exactly "Yes", the label
			// at ShownMainHelpT.yes. A stored "No" or a missing value leaves isLegacy false.
			if (!isLegacyString.equals("NOT LEGACY") && 
					isLegacyString.equals(shownMainHelp[ShownMainHelpT.yes.ordinal()]))
				{
				isLegacy = true;
				}
			
			// The saved quick alarms follow the general pairs
			numGeneralPairs = 36;
			// The 36 GeneralT slots plus MAX_QUICK_ALARMS_SAVED * 3 = 9 quick-alarm slots give 45
			// pairs.
			numPairs = numGeneralPairs + (MAX_QUICK_ALARMS_SAVED * 3);
			settingsPair = new SettingsPair[numPairs];
			
			// The sleep audio file (name is stored in case the files become corrupted)
			settingsPair[GeneralT.sleepFile.ordinal()] = new SettingsPair(general[GeneralT.sleepFile.ordinal()], 
					"");
			// The sleep defaults are the ambient list, the "Ambient Noise" category and a last
			// index of "12", all stored as text.
			settingsPair[GeneralT.sleepAudioName.ordinal()] = new SettingsPair(general[GeneralT.sleepAudioName.ordinal()], 
					"All Ambient Sounds");
			settingsPair[GeneralT.sleepAudioType.ordinal()] = new SettingsPair(general[GeneralT.sleepAudioType.ordinal()], 
					AudioPicker.sortType, AudioPicker.SortTypeT.ambients.ordinal());
			settingsPair[GeneralT.sleepAudioCatagory.ordinal()] = new SettingsPair(general[GeneralT.sleepAudioCatagory.ordinal()], 
					"Ambient Noise");
			// "12" is plain text and is not checked against any list in this class.
			settingsPair[GeneralT.sleepLastIndex.ordinal()] = new SettingsPair(general[GeneralT.sleepLastIndex.ordinal()], 
					"12");
			settingsPair[GeneralT.sleepLastSeek.ordinal()] = new SettingsPair(general[GeneralT.sleepLastSeek.ordinal()], 
					"0");
			// Theme to use
			settingsPair[GeneralT.theme.ordinal()] = new SettingsPair(general[GeneralT.theme.ordinal()],
					theme, ThemeT.orange.ordinal());
			// Five-character default "XXXXX", stored as plain text.
			settingsPair[GeneralT.levelsEnabled.ordinal()] = new SettingsPair(general[GeneralT.levelsEnabled.ordinal()],
					"XXXXX");
			// Alarm long press should open tone picker or setting screen
			settingsPair[GeneralT.alarmLongPress.ordinal()] = new SettingsPair(general[GeneralT.alarmLongPress.ordinal()],
					alarmLongPress, AlarmLongPressT.settings.ordinal());
			// How much to wait for sleep time, in minutes
			settingsPair[GeneralT.sleepTime.ordinal()] = new SettingsPair(general[GeneralT.sleepTime.ordinal()], 
					"30");
			// Whether or not to randomize the sleep
			settingsPair[GeneralT.sleepRandomize.ordinal()] = new SettingsPair(general[GeneralT.sleepRandomize.ordinal()], 
					sleepRandomize, SleepRandomizeT.off.ordinal());
			// Has the main help dialog been shown?
			settingsPair[GeneralT.shownMainHelp.ordinal()] = new SettingsPair(general[GeneralT.shownMainHelp.ordinal()], 
					shownMainHelp, ShownMainHelpT.no.ordinal());
			// Has the set date help dialog been shown?
			settingsPair[GeneralT.shownSetDateHelp.ordinal()] = new SettingsPair(general[GeneralT.shownSetDateHelp.ordinal()], 
					shownSetDateHelp, ShownSetDateHelpT.no.ordinal());
			// Showing the notification icon in the status bar
			settingsPair[GeneralT.showIcon.ordinal()] = new SettingsPair(general[GeneralT.showIcon.ordinal()], 
					showIcon, ShowIconT.no.ordinal());
			// Start on boot defaults to on, index 0.
			settingsPair[GeneralT.autoStart.ordinal()] = new SettingsPair(general[GeneralT.autoStart.ordinal()], 
					autoStart, AutoStartT.on.ordinal());
			// Enable the fix
			settingsPair[GeneralT.loopingFix.ordinal()] = new SettingsPair(general[GeneralT.loopingFix.ordinal()], 
					loopingFix, LoopingFixT.off.ordinal());
			// Track the number of times it started
			settingsPair[GeneralT.numStarts.ordinal()] = new SettingsPair(general[GeneralT.numStarts.ordinal()], 
					"0");
			// Track the number of bad starts
			settingsPair[GeneralT.numBadStarts.ordinal()] = new SettingsPair(general[GeneralT.numBadStarts.ordinal()], 
					"0");
			// Semi-unique identifier
			settingsPair[GeneralT.identifier.ordinal()] = new SettingsPair(general[GeneralT.identifier.ordinal()], 
					IDENTIFIER_NOT_SET);
			
			// Legacy installs start with seven alarms and the help already shown
			int doHasShown;
			// Legacy installs get "7" as the alarm count and the initial, new-alarm, style-set and
			// radio help flags already marked shown. New installs get "0" and leave those flags
			// unshown. The SD warning, custom song set and rate flags default to no in both cases.
			if (isLegacy)
				{
				settingsPair[GeneralT.numMaxAlarms.ordinal()] = new SettingsPair(general[GeneralT.numMaxAlarms.ordinal()], "7");
				// doHasShown carries the legacy decision into the four help flags set below.
				doHasShown = HasShownT.yes.ordinal();
				}
			else
				{
				settingsPair[GeneralT.numMaxAlarms.ordinal()] = new SettingsPair(general[GeneralT.numMaxAlarms.ordinal()], "0");
				doHasShown = HasShownT.no.ordinal();
				}

			// Has the user shown the SD card warning
			settingsPair[GeneralT.hasShownSDWarning.ordinal()] = new SettingsPair(general[GeneralT.hasShownSDWarning.ordinal()], 
					hasShown, HasShownT.no.ordinal());
			// Has the user seen the initial help
			settingsPair[GeneralT.hasShownInitial.ordinal()] = new SettingsPair(general[GeneralT.hasShownInitial.ordinal()], 
					hasShown, doHasShown);
			// Has the user seen the new alarm help
			settingsPair[GeneralT.hasShownNewAlarm.ordinal()] = new SettingsPair(general[GeneralT.hasShownNewAlarm.ordinal()], 
					hasShown, doHasShown);
			// Has the user show the advanced style setting for alarm screen help screen
			settingsPair[GeneralT.hasShownStyleSet.ordinal()] = new SettingsPair(general[GeneralT.hasShownStyleSet.ordinal()], 
					hasShown, doHasShown);
			// Has the user seen the radio help
			settingsPair[GeneralT.hasShownRadioHelp.ordinal()] = new SettingsPair(general[GeneralT.hasShownRadioHelp.ordinal()], 
					hasShown, doHasShown);
			// Has the user seen the custom song set dialog
			settingsPair[GeneralT.hasShownCustomSongSet.ordinal()] = new SettingsPair(general[GeneralT.hasShownCustomSongSet.ordinal()], 
					hasShown, HasShownT.no.ordinal());
			// Has the user seen the last whats new dialog
			settingsPair[GeneralT.lastWhatsNewVersionShown.ordinal()] = new SettingsPair(general[GeneralT.lastWhatsNewVersionShown.ordinal()], 
					String.valueOf(versionCode));
			// Which backup file to turn on the alarm if there was a problem
			settingsPair[GeneralT.backupFile.ordinal()] = new SettingsPair(general[GeneralT.backupFile.ordinal()], 
					"0");
			// Actual backup audio name to turn on the alarm if there was a problem
			settingsPair[GeneralT.backupAudioName.ordinal()] = new SettingsPair(general[GeneralT.backupAudioName.ordinal()], 
					AudioPicker.alarmTitles[0]);
			// The backup alarm defaults to alarmTitles[0] in the alarms category, with backup file
			// "0" naming the same index.
			settingsPair[GeneralT.backupAudioType.ordinal()] = new SettingsPair(general[GeneralT.backupAudioType.ordinal()], 
					AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
			// The number of minutes before the backup alarm goes off
			settingsPair[GeneralT.backupWaitMinutes.ordinal()] = new SettingsPair(general[GeneralT.backupWaitMinutes.ordinal()], 
					backupWaitMinutes, BackupWaitMinutesT.min5.ordinal());
			// This is when this interval started, initially in the far distant past
			settingsPair[GeneralT.timeOfLastNag.ordinal()] = new SettingsPair(general[GeneralT.timeOfLastNag.ordinal()], 
					"0");
			// Both nag fields start at "0"; the time field's "0" is the epoch start.
			settingsPair[GeneralT.usesSinceLastNag.ordinal()] = new SettingsPair(general[GeneralT.usesSinceLastNag.ordinal()], 
					"0");
			// Master switch is on
			settingsPair[GeneralT.masterSwitchIsOn.ordinal()] = new SettingsPair(general[GeneralT.masterSwitchIsOn.ordinal()], 
					masterSwitchIsOn, MasterSwitchIsOnT.yes.ordinal());
			// numAlarmDisablesHit
			settingsPair[GeneralT.numAlarmDisablesHit.ordinal()] = new SettingsPair(general[GeneralT.numAlarmDisablesHit.ordinal()],
					"0");
			// Has asked to rate	
			settingsPair[GeneralT.hasAskedToRate.ordinal()] = new SettingsPair(general[GeneralT.hasAskedToRate.ordinal()],
					hasShown, HasShownT.no.ordinal());
			
			// Appends three pairs per saved quick alarm after the GeneralT slots. For i = 1 the
			// slots are 39, 40 and 41, named "Quick Alarm Days Previous 1", "Quick Alarm Hours
			// Previous 1" and "Quick Alarm Minutes Previous 1".
			for (int i = 0; i < MAX_QUICK_ALARMS_SAVED; i++)
				{
				settingsPair[numGeneralPairs + (i * 3) + 0] = 
						new SettingsPair(alarms[AlarmsT.quickDays.ordinal()] + " Previous " + Integer.toString(i),"0");
				settingsPair[numGeneralPairs + (i * 3) + 1] =
					new SettingsPair(alarms[AlarmsT.quickHours.ordinal()] + " Previous " + Integer.toString(i),"0");
				// Minutes default to (i + 1) * 5, so the three saved quick alarms start at 5, 10
				// and 15 minutes, with zero days and zero hours.
				settingsPair[numGeneralPairs + (i * 3) + 2] =
					new SettingsPair(alarms[AlarmsT.quickMinutes.ordinal()] + " Previous " + Integer.toString(i),
							Integer.toString((i + 1) * 5));
				}
			}
		
		/**
		 * Number of GeneralT slots, and so the index of the first quick-alarm pair. The
		 * constructor sets it to 36 before filling any slot.
		 */
		int numGeneralPairs;
		}
}
