/*
 * Robolectric tests for the Alarms screen and what it keeps. Each test starts IntroActivity afresh
 * and keeps the licence dialog that opens with it. The tests act on row views built by the
 * adapter's getView and on dialogs taken as the latest shown. They check toasts, the top bar text
 * and the stored settings. Tests that check what is kept call restart() and start IntroActivity
 * again.
 */
package com.ixronix.surefirealarmlib;

import static com.ixronix.surefirealarmlib.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the Alarms screen's rows, time and kind, the master switch and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsScreenTest extends AppHost {
    IntroActivity a;

    @Before
    public void fresh() {
        a = start(IntroActivity.class);
        // The latest alert dialog right after start is the licence dialog; openDate uses it to
        // tell a confirm dialog apart.
        licence = ShadowAlertDialog.getLatestAlertDialog();
    }

    View rowView(int i, int id) {
        // Builds a fresh view for row i from the adapter and finds a child in it; a click runs
        // that row's listeners.
        return a.adapter.getView(i, null, list(a)).findViewById(id);
    }

    String topBar() {
        return ((TextView) a.findViewById(R.id.textViewNextAlarm)).getText().toString();
    }

    void addAlarm() {
        // Position maxAlarms, the row after the last alarm, holds Add Alarm.
        rowView(Settings.maxAlarms, R.id.textViewAddAlarm).performClick();
        idle();
    }

    static void press(View button) {
        long t = SystemClock.uptimeMillis();
        // Sends a touch down and, after idle, a touch up at (1,1) inside the button instead of
        // performClick; the time and quick-minute buttons are pressed this way.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    String alarm(int i, Settings.AlarmsT key) {
        return IntroActivity.settings.alarmSettings[i].getPairValue(Settings.alarms[key.ordinal()]);
    }

    @Test
    public void startShowsRowsTopBarAndTabsBehindTheUnlicensedDialogAndQuitFinishes() {
        assertTrue(texts(a.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
                "MASTER", "No Alarms Set", "Add Alarm", "Remove Alarm", "Sleep", "Alarms", "Styles", "General")));
        assertTrue(licence.isShowing());
        assertEquals("Application not licensed", shadowOf(licence).getTitle().toString());
        // Quitting the licence dialog finishes the screen and leaves IntroActivity.settings null.
        licence.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertNull(IntroActivity.settings);
    }

    @Test
    public void buyOpensTheStorePageAndFinishes() {
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("http://market.android.com/details?id=com.ixronix.surefirealarmplus", store.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstRunHelpShowsOnce() {
        assertTrue(texts(IntroActivity.helpDialog.dialog.getWindow().getDecorView()).get(0).startsWith("Welcome!"));
        restart();
        // Clears the recorded dialogs so the help dialog from the first start can't count.
        ShadowDialog.reset();
        start(IntroActivity.class);
        assertNull(IntroActivity.helpDialog.dialog);
    }

    @Test
    public void alarmRowsAreAddedRenamedSwitchedStyledRemovedAndKeptAcrossARestart() {
        addAlarm();
        addAlarm();
        assertEquals(2, Settings.maxAlarms);
        // rename the second alarm
        rowView(1, R.id.textViewAlarmName).performClick();
        Dialog nameDialog = latestDialog();
        ((EditText) nameDialog.findViewById(R.id.editTextName)).setText("Work");
        nameDialog.dismiss();
        idle();
        // The row shows its position plus one before the name.
        assertEquals("2. Work", ((TextView) rowView(1, R.id.textViewAlarmName)).getText().toString());
        // switch it on, then style 4 (from the default 3)
        rowView(1, R.id.imageViewPower).performClick();
        assertEquals("Alarm On", ShadowToast.getTextOfLatestToast());
        assertTrue(topBar().startsWith("Next Alarm: "));
        rowView(1, R.id.imageViewScale).performClick();
        assertEquals("Alarm set to Style 4", ShadowToast.getTextOfLatestToast());
        assertEquals("4", ((TextView) rowView(1, R.id.textViewScale)).getText().toString());
        // remove the first: the second moves up
        rowView(2, R.id.textViewRemoveAlarm).performClick();
        ListView choices = (ListView) a.adapter.removeDialog.findViewById(R.id.listViewRemove);
        shadowOf(choices).performItemClick(0);
        idle();
        assertEquals(1, Settings.maxAlarms);

        restart();
        a = start(IntroActivity.class);
        assertEquals(1, Settings.maxAlarms);
        // After the removal and a restart, the kept alarm is first, numbered 1, and is still on
        // and style 4.
        assertEquals("1. Work", ((TextView) rowView(0, R.id.textViewAlarmName)).getText().toString());
        assertEquals(Settings.onOff[Settings.OnOffT.on.ordinal()], alarm(0, Settings.AlarmsT.onOff));
        assertEquals("4", alarm(0, Settings.AlarmsT.scaleNum));
        rowView(0, R.id.imageViewPower).performClick();
        assertEquals("Alarm Off", ShadowToast.getTextOfLatestToast());
        assertEquals("No Alarms Set", topBar());
    }

    @Test
    public void timeAndEachKindShowOnTheRowAndTopBar() {
        addAlarm();
        // time: 7:00 AM -> 8:01 PM
        rowView(0, R.id.textViewTime).performClick();
        Dialog time = latestDialog();
        // From the default 7:00 AM, one hour up, one minute up and the AM/PM switch give 8:01 PM,
        // hour 20.
        press(time.findViewById(R.id.buttonHourUp));
        press(time.findViewById(R.id.buttonMinuteUp));
        time.findViewById(R.id.buttonAmPmUp).performClick();
        time.dismiss();
        idle();
        assertEquals("Alarm Time Set to 8:01PM", ShadowToast.getTextOfLatestToast());
        assertEquals("8", alarm(0, Settings.AlarmsT.hour));
        assertEquals("01", alarm(0, Settings.AlarmsT.minute));
        assertEquals(20, hourOf(AlarmMaster.nextFutureNotPreAlarmTime));
        assertEquals("8:01PM", ((TextView) rowView(0, R.id.textViewTime)).getText().toString().trim());
        String first = topBar();
        // a second time: 6:01 PM
        rowView(0, R.id.textViewTime).performClick();
        time = latestDialog();
        // Two hours down from 8:01 PM give 6:01 PM, hour 18, and a different top bar.
        press(time.findViewById(R.id.buttonHourDown));
        press(time.findViewById(R.id.buttonHourDown));
        time.dismiss();
        idle();
        assertEquals(18, hourOf(AlarmMaster.nextFutureNotPreAlarmTime));
        assertEquals("6:01PM", ((TextView) rowView(0, R.id.textViewTime)).getText().toString().trim());
        assertNotEquals(first, topBar());
        String daily = topBar();

        // quick: 0 days 0 hours 10 minutes, plus one minute
        Dialog date = openDate();
        date.findViewById(R.id.buttonQuickAlarm).performClick();
        // The quick alarm starts at 10 minutes; one Up press makes 11. The value is also stored
        // under a general setting.
        press(date.findViewById(R.id.buttonQuickMinutesUp));
        date.dismiss();
        idle();
        assertEquals("11", alarm(0, Settings.AlarmsT.quickMinutes));
        assertEquals("11", IntroActivity.settings.generalSettings.getPairValue("Quick Alarm Minutes Previous 0"));
        // Whole minutes to the ring truncate down, so seconds already gone can make 11 read as 10.
        long inMinutes = (AlarmMaster.nextFutureNotPreAlarmTime - System.currentTimeMillis()) / 60000;
        assertTrue("quick alarm in " + inMinutes, inMinutes >= 10 && inMinutes <= 11);
        assertTrue(topBar().contains("Minutes"));

        // one time: next month's date
        date = openDate();
        date.findViewById(R.id.buttonOnce).performClick();
        press(date.findViewById(R.id.buttonMonthUp));
        date.dismiss();
        idle();
        assertEquals(Settings.alarmType[Settings.AlarmTypeT.oneTime.ordinal()], alarm(0, Settings.AlarmsT.alarmType));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(AlarmMaster.nextFutureNotPreAlarmTime);
        // Calendar months count from 0, the stored month from 1.
        assertEquals(Integer.parseInt(alarm(0, Settings.AlarmsT.month)), c.get(Calendar.MONTH) + 1);

        // weekly: only today's weekday off means the next ring is not today
        date = openDate();
        date.findViewById(R.id.buttonWeekly).performClick();
        String days = alarm(0, Settings.AlarmsT.days);
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives 0 to 6 in the order of dayIds.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        int[] dayIds = {R.id.buttonSun, R.id.buttonMon, R.id.buttonTue, R.id.buttonWed, R.id.buttonThu, R.id.buttonFri, R.id.buttonSat};
        // Clicks each day whose state differs from the wanted one, every day on except today,
        // where 'X' in days marks a day on. If today is Wednesday, d=3, day 3 is clicked only if
        // it is on, and the others only if they are off.
        for (int d = 0; d < 7; d++) if ((days.charAt(d) == 'X') != (d != today)) date.findViewById(dayIds[d]).performClick();
        date.dismiss();
        idle();
        c.setTimeInMillis(AlarmMaster.nextFutureNotPreAlarmTime);
        assertNotEquals(today, c.get(Calendar.DAY_OF_WEEK) - 1);

        // back to daily
        date = openDate();
        date.findViewById(R.id.buttonDaily).performClick();
        date.dismiss();
        idle();
        // Back to daily, the top bar matches the earlier daily text.
        assertEquals(daily, topBar());
    }

    Dialog openDate() {
        rowView(0, R.id.textViewDate).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing a kind may first show a confirm dialog; it is accepted only when it is showing
        // and isn't the licence dialog.
        if (confirm != null && confirm.isShowing() && confirm != licence) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        return latestDialog();
    }

    AlertDialog licence;

    static int hourOf(long t) {
        // Hour of t in 24-hour form.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void masterSwitchStopsArmingSaysSoAndIsKept() {
        addAlarm();
        rowView(0, R.id.imageViewPower).performClick();
        assertNotNull(shadowOf(a.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm());
        a.findViewById(R.id.imageViewMaster).performClick();
        assertEquals("MASTER SWITCH OFF!", topBar());
        // With the master switch off, no alarm is armed, even with one on.
        assertNull(shadowOf(a.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm());
        restart();
        a = start(IntroActivity.class);
        assertFalse(AlarmMaster.masterSwitchOn);
        assertEquals("MASTER SWITCH OFF!", topBar());
        a.findViewById(R.id.imageViewMasterText).performClick();
        // Tapping the master text switches it back on and re-arms the alarm.
        assertTrue(topBar().startsWith("Next Alarm: "));
        assertNotNull(shadowOf(a.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void tabsOpenTheirScreensAndTheCurrentTabIsShownSelected() {
        // The current tab is the one drawn with a background.
        assertNotNull(a.findViewById(R.id.imageViewAlarms).getBackground());
        assertNull(a.findViewById(R.id.imageViewLevels).getBackground());
        int[] tabs = {R.id.imageViewSleep, R.id.imageViewLevels, R.id.imageViewGeneral};
        Class<?>[] screens = {SleepActivity.class, LevelListActivity.class, GeneralSettingsActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            a.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.findViewById(R.id.imageViewAlarms).performClick();
        // The Alarms tab on the Alarms screen starts nothing, while on the Styles screen it opens
        // the Alarms screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        LevelListActivity styles = start(LevelListActivity.class);
        styles.findViewById(R.id.imageViewAlarms).performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(styles).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuToastShowsOnceAndAMissedOneTimeAlarmWarnsAtStart() {
        AlarmMaster.mainMenuToastOverride = "Hello";
        a.mainMenu.introToast();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        a.mainMenu.introToast();
        // The override toast is shown once: a second call adds none.
        assertEquals(1, ShadowToast.shownToastCount());

        addAlarm();
        Settings.AlarmSettings s = IntroActivity.settings.alarmSettings[0];
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -1);
        s.setPair(Settings.alarms[Settings.AlarmsT.alarmType.ordinal()], Settings.alarmType[Settings.AlarmTypeT.oneTime.ordinal()]);
        s.setPair(Settings.alarms[Settings.AlarmsT.month.ordinal()], String.valueOf(past.get(Calendar.MONTH) + 1));
        s.setPair(Settings.alarms[Settings.AlarmsT.day.ordinal()], String.valueOf(past.get(Calendar.DAY_OF_MONTH)));
        s.setPair(Settings.alarms[Settings.AlarmsT.hour.ordinal()], String.valueOf(past.get(Calendar.HOUR) == 0 ? 12 : past.get(Calendar.HOUR)));
        s.setPair(Settings.alarms[Settings.AlarmsT.amPm.ordinal()], Settings.amPm[past.get(Calendar.AM_PM)]);
        // The set and disable times both lie an hour before the one-time ring, which is itself an
        // hour past. At the next start it is reported missed, as alarm #1 for index 0.
        s.setPair(Settings.alarms[Settings.AlarmsT.setTime.ordinal()], String.valueOf(past.getTimeInMillis() - 3600000));
        s.setPair(Settings.alarms[Settings.AlarmsT.lastDisableTime.ordinal()], String.valueOf(past.getTimeInMillis() - 3600000));
        s.setPair(Settings.alarms[Settings.AlarmsT.onOff.ordinal()], Settings.onOff[Settings.OnOffT.on.ordinal()]);
        restart();
        start(IntroActivity.class);
        assertEquals("Warning: missed alarm #1!", ShadowToast.getTextOfLatestToast());
    }
}
