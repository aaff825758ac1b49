/*
 * Robolectric tests that drive the style list, a style's settings screen, the General screen, the
 * home-screen clock widget and the boot receiver through real clicks. After each click they check
 * the stored settings in the static IntroActivity.settings, the AlarmService state, and the
 * activities and services started, alarms scheduled and dialogs shown. The helpers style, tab,
 * choose and row open a style's screen, switch its tab, tap a choice and build a General row.
 * Persistence is checked by calling restart and then IntroActivity.initializeApp, so the settings
 * are read back from storage.
 */
package com.ixronix.surefirealarmlib;

import static com.ixronix.surefirealarmlib.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The styles list, a style's settings, the General screen, the widget, start on boot. */
@RunWith(RobolectricTestRunner.class)
public class StylesGeneralWidgetTest extends AppHost {
    @Test
    public void theStylesTabListsEnabledStylesWithIconsAndSafetyAndATapOpensOne() {
        IntroActivity.initializeApp(app(), true, true, false);
        // Sets levelsEnabled before the list is built, so the list reads it; each character stands
        // for one style, X for on and a dot for off, as the switch-off test below shows.
        IntroActivity.settings.generalSettings.setPair(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()], "X.XXX");
        LevelListActivity styles = start(LevelListActivity.class);
        ListView lv = list(styles);
        assertEquals(5, lv.getAdapter().getCount());
        // The adapter builds a fresh view for position 2, the third style, so the row's texts and
        // icons can be read without scrolling the list.
        View row = lv.getAdapter().getView(2, null, lv);
        assertEquals("3. Standard Alarm Clock", ((TextView) row.findViewById(R.id.levelText)).getText().toString());
        assertEquals("Safety: Medium", ((TextView) row.findViewById(R.id.levelSafety)).getText().toString());
        assertTrue(((LinearLayout) row.findViewById(R.id.layoutRow1)).getChildCount() > 0);
        // Positions are zero-based style indexes, so tapping the row labelled "3." must pass 2 as
        // SCALE.
        shadowOf(lv).performItemClick(2);
        Intent open = shadowOf(styles).getNextStartedActivity();
        assertEquals(LevelSettingsListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("SCALE", -1));
    }

    /**
     * Opens the settings screen for the zero-based style s; style(4) is the screen headed "Style
     * 5".
     */
    LevelSettingsListActivity style(int s) {
        return start(LevelSettingsListActivity.class, new Intent(app(), LevelSettingsListActivity.class).putExtra("SCALE", s));
    }

    /**
     * The same buttons both select a tab and run its test; idling the main looper for 100 ms lets
     * work posted by the click finish before the list is read.
     */
    static void tab(LevelSettingsListActivity st, int id) {
        st.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the choice `choice` of the first choice row on the current tab; returns that setting's name. */
    static String choose(LevelSettingsListActivity st, int choice) {
        // Rows are built fresh from the adapter in order, and the first row holding a layoutIcons
        // strip is taken as the choice row; choice is a child index in that strip, which the tests
        // match to enum ordinals such as AlertVolumeT.
        ListView lv = st.findViewById(R.id.scrollSettings);
        for (int i = 0; i < st.adapter.getCount(); i++) {
            View row = st.adapter.getView(i, null, lv);
            LinearLayout icons = row.findViewById(R.id.layoutIcons);
            if (icons != null) {
                icons.getChildAt(choice).performClick();
                return ((TextView) row.findViewById(R.id.levelText)).getText().toString();
            }
        }
        throw new AssertionError("no choice row");
    }

    @Test
    public void aStyleChangesAChoiceOnEachTabTestsItsAlarmPreAlarmAndChallengeAndRatesItsSafety() {
        LevelSettingsListActivity st = style(4);
        // Read by index, tabs[t] shows banners[t]: the first button opens the Alarm tab and the
        // second the Pre-Alarm tab, whatever the ids suggest.
        int[] tabs = {R.id.buttonTestPreAlarm, R.id.buttonTestAlarm, R.id.buttonTestSnooze, R.id.buttonTestChallenge};
        String[] banners = {"Style 5 Alarm", "Style 5 Pre-Alarm", "Style 5 Snooze", "Style 5 Challenge"};
        for (int t = 0; t < 4; t++) {
            tab(st, tabs[t]);
            assertEquals(banners[t], ((TextView) st.findViewById(R.id.textViewCatagory)).getText().toString());
            String name = choose(st, 1);
            // Tapping child 1 must store pair index 1 for that setting in style 4, so the icon
            // position and the stored index line up.
            assertEquals(1, IntroActivity.settings.scaleSettings[4].getPairIndex(name));
        }
        // the alarm tab's first choice row is the volume: "Silent" makes the style unsafe
        tab(st, tabs[0]);
        choose(st, Settings.AlertVolumeT.full.ordinal());
        // Reads the safety text with full volume, so the change caused by Silent can be compared
        // against it.
        String safe = ((TextView) st.findViewById(R.id.textViewSafety)).getText().toString();
        choose(st, Settings.AlertVolumeT.silent.ordinal());
        assertNotEquals(safe, ((TextView) st.findViewById(R.id.textViewSafety)).getText().toString());
        assertEquals("Safety: Low (touch for details)", ((TextView) st.findViewById(R.id.textViewSafety)).getText().toString());
        // Puts full volume back so the alarm test below plays the style as it was before.
        choose(st, Settings.AlertVolumeT.full.ordinal());

        // test the alarm, then the pre-alarm: each dialog names what rings
        tab(st, tabs[0]);
        // tab() has already selected the Alarm tab, so this second click on the same button runs
        // the alarm test itself.
        st.findViewById(tabs[0]).performClick();
        idle();
        assertEquals(AlarmService.GetAudioMode.alarm, AlarmService.currState);
        assertTrue(service.mediaPlayer.isPlaying());
        // Stops the service before the pre-alarm test, so currState is next set only by that test.
        service.stop("test", true);
        tab(st, tabs[1]);
        // Gives style 4 a medium pre-alarm volume in the settings before its test is pressed.
        IntroActivity.settings.scaleSettings[4].setPair(Settings.scales[Settings.ScalesT.preAlarmVolume.ordinal()], Settings.preAlarmVolume[Settings.PreAlarmVolumeT.medium.ordinal()]);
        st.findViewById(tabs[1]).performClick();
        idle();
        assertEquals(AlarmService.GetAudioMode.preAlarm, AlarmService.currState);
        service.stop("test", true);
        // a radio pre-alarm's dialog says "Pre-Alarm"
        st.new LevelSettingsRadioReturn().started();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Pre-Alarm should be playing."));

        tab(st, tabs[3]);
        // Turns the challenge on before the test button is pressed, and that press must start
        // ChallengeActivity in test mode for style index 4.
        IntroActivity.settings.scaleSettings[4].setPair(Settings.scales[Settings.ScalesT.challengeEnabled.ordinal()], Settings.challengeEnabled[Settings.ChallengeEnabledT.on.ordinal()]);
        st.findViewById(tabs[3]).performClick();
        Intent c = shadowOf(st).getNextStartedActivity();
        assertEquals(ChallengeActivity.class.getName(), c.getComponent().getClassName());
        assertTrue(c.getBooleanExtra("ISTEST", false));
        assertEquals(4, c.getIntExtra("TESTSCALE", -1));
    }

    @Test
    public void aStylesChoiceIsKeptAcrossARestart() {
        LevelSettingsListActivity st = style(1);
        // Choice 0 of style 2's first choice row; its stored value must come back unchanged, at
        // index 0, after the reload.
        String name = choose(st, 0);
        String chosen = IntroActivity.settings.scaleSettings[1].getPairValue(name);
        restart();
        IntroActivity.initializeApp(app(), false, false, true);
        assertEquals(chosen, IntroActivity.settings.scaleSettings[1].getPairValue(name));
        assertEquals(0, IntroActivity.settings.scaleSettings[1].getPairIndex(name));
    }

    /**
     * Builds a fresh view of the General row at position; clicks act on that view's own listeners.
     */
    View row(GeneralSettingsActivity g, int position) {
        return g.adapter.getView(position, null, list(g));
    }

    @Test
    public void aNewThemeIsStoredAndTheScreensAndTheWidgetFollow() {
        // The widget exists before the theme changes, so the redraw that follows must carry its
        // id.
        int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(ClockWidget.class, R.layout.widget_layout_orange);
        IntroActivity intro = start(IntroActivity.class);
        GeneralSettingsActivity g = start(GeneralSettingsActivity.class);
        row(g, 0).findViewById(R.id.gsThemeBlue).performClick();
        assertEquals(Settings.theme[Settings.ThemeT.blue.ordinal()], general(Settings.GeneralT.theme));
        assertEquals(Settings.ThemeT.blue, Settings.currTheme);
        // A theme change finishes both screens and starts IntroActivity again, so the new theme is
        // applied when the activities are created anew.
        assertTrue(intro.isFinishing());
        assertTrue(g.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        Intent draw = shadowOf(app()).getNextStartedService();
        assertEquals(ClockWidgetService.class.getName(), draw.getComponent().getClassName());
        assertArrayEquals(new int[] {widget}, draw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // Robolectric only records started services, so the recorded redraw intent is run by hand
        // to get the widget's views.
        Robolectric.buildService(ClockWidgetService.class, draw).create().startCommand(0, 1);
        View shown = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget);
        // The redrawn widget's first child must carry exactly this background colour once the blue
        // theme is chosen.
        assertEquals(0xC00055CC, ((android.graphics.drawable.ColorDrawable) ((ViewGroup) shown).getChildAt(0).getBackground()).getColor());
        assertNotNull(shown.findViewById(R.id.ivWidgetHr1));
        IntroActivity again = start(IntroActivity.class);
        assertEquals(R.style.BlueTheme, (int) shadowOf(again).callGetThemeResId());
    }

    @Test
    public void aStyleCanBeSwitchedOffButNotTheLastOneNorOneInUse() {
        IntroActivity intro = start(IntroActivity.class);
        // Adds alarm 1 from the home list; it uses style 3, which makes that style count as in
        // use.
        intro.adapter.getView(0, null, list(intro)).findViewById(R.id.textViewAddAlarm).performClick();
        GeneralSettingsActivity g = start(GeneralSettingsActivity.class);
        // Switching off style 1 clears the first character: "XXXXX" becomes ".XXXX".
        row(g, 1).findViewById(R.id.gsScale1).performClick();
        assertEquals(".XXXX", general(Settings.GeneralT.levelsEnabled));
        // alarm 1 uses style 3
        row(g, 1).findViewById(R.id.gsScale3).performClick();
        assertEquals(".XXXX", general(Settings.GeneralT.levelsEnabled));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("One or more alarms"));
        // Leaves style 4 as the only enabled style, so the next click tries to switch off the last
        // one.
        IntroActivity.settings.generalSettings.setPair(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()], "...X.");
        row(g, 1).findViewById(R.id.gsScale4).performClick();
        assertEquals("...X.", general(Settings.GeneralT.levelsEnabled));
        // Switching a style on still works: "...X." becomes "X..X.".
        row(g, 1).findViewById(R.id.gsScale1).performClick();
        assertEquals("X..X.", general(Settings.GeneralT.levelsEnabled));
    }

    @Test
    public void theStatusIconLoopingFixWaitRateCreditsAndWhatsNew() {
        GeneralSettingsActivity g = start(GeneralSettingsActivity.class);
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Row 2 is the status-icon setting; "yes" posts notification id 1 and the second button
        // removes it again.
        row(g, 2).findViewById(R.id.gsSmallButton1).performClick();
        assertEquals(Settings.showIcon[Settings.ShowIconT.yes.ordinal()], general(Settings.GeneralT.showIcon));
        assertNotNull(shadowOf(nm).getNotification(1));
        row(g, 2).findViewById(R.id.gsSmallButton2).performClick();
        assertNull(shadowOf(nm).getNotification(1));
        row(g, 5).findViewById(R.id.gsBugOn).performClick();
        assertTrue(AlarmService.isBugPresent);
        // Row 4 holds the backup wait choices; the third image stores the 30-minute value.
        row(g, 4).findViewById(R.id.imageViewBackup3).performClick();
        assertEquals(Settings.backupWaitMinutes[Settings.BackupWaitMinutesT.min30.ordinal()], general(Settings.GeneralT.backupWaitMinutes));
        row(g, 6).findViewById(R.id.gsResetOff).performClick();
        Intent rate = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("com.ixronix.surefirealarmplus"));
        row(g, 9).findViewById(R.id.gsCreditView).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Programming and graphics"));

        // Pairs of {row position, view id}, each of which must show some non-empty heading text.
        int[][] headings = {{0, R.id.gsText}, {1, R.id.gsScaleText}, {4, R.id.levelTextBackup}, {5, R.id.gsBugText}, {8, R.id.gsResetText}, {8, R.id.gsResetOff}};
        for (int[] h : headings) assertNotEquals("", ((TextView) row(g, h[0]).findViewById(h[1])).getText().toString());

        // what's new: not on the first start; once after an upgrade, with the app's texts
        assertNull(start(IntroActivity.class).whatsNew);
        close();
        restart();
        // Raising versionCode to 2 and calling the Application's onCreate again mimics an upgrade,
        // which must show the dialog once.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        app().onCreate();
        List<String> shown = texts(start(IntroActivity.class).whatsNew.getWindow().getDecorView());
        assertTrue(shown.contains(Settings.newInFree) && shown.contains(Settings.newInPlus) && Settings.newInPlus.length() > 0);
        close();
        restart();
        // After one more restart the same version must not show it again.
        assertNull(start(IntroActivity.class).whatsNew);
    }

    @Test
    public void theWidgetIsRedrawnEachMinuteUntilTheLastOneIsRemoved() throws Exception {
        // Creating the widget schedules its first redraw tick with AlarmManager.
        int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(ClockWidget.class, R.layout.widget_layout_orange);
        AlarmManager am = app().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm tick = shadowOf(am).peekNextScheduledAlarm();
        // The tick lands on a whole minute and no more than a minute ahead: at 12:00:30 it is
        // 12:01:00, which is 30000 ms away.
        assertEquals(0, tick.triggerAtTime % 60000);
        assertTrue(tick.triggerAtTime - System.currentTimeMillis() <= 60000);
        while (shadowOf(app()).getNextStartedService() != null);
        tick.operation.send();
        idle();
        Intent draw = shadowOf(app()).getNextStartedService();
        assertEquals(ClockWidgetService.class.getName(), draw.getComponent().getClassName());
        assertArrayEquals(new int[] {id}, draw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // ACTION_APPWIDGET_DISABLED is what the widget receives when its last instance goes, and
        // it must cancel the tick.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app(), ClockWidget.class)));
        idle();
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void aBugReportSendsTheLogAndTheSettingsAndResetBringsTheStyleDefaultsBack() {
        GeneralSettingsActivity g = start(GeneralSettingsActivity.class);
        // Row 7's gsResetOff button opens the bug-report dialog; the same id is used again on row
        // 8 for the reset.
        row(g, 7).findViewById(R.id.gsResetOff).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((TextView) report.findViewById(R.id.editTextReport)).setText("It rang late");
        // Each checkbox click adds one part to the report: here the log and the settings.
        report.findViewById(R.id.checkBoxReportLog).performClick();
        report.findViewById(R.id.checkBoxReportSettings).performClick();
        report.findViewById(R.id.buttonReportSend).performClick();
        // One second of main-looper time lets the send step post the chooser before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent chooser = shadowOf(g).getNextStartedActivity();
        // The chooser carries the real send intent in EXTRA_INTENT, and the typed text leads its
        // body.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("It rang late"));
        // The settings part names the current theme, which is the orange one by default.
        assertTrue(text.contains("Theme: Sweet & Sour Orange"));
        assertTrue(text.contains("Log:"));

        // Makes style 1 silent first, so the reset has a visible change to undo.
        IntroActivity.settings.scaleSettings[0].setPair(Settings.scales[Settings.ScalesT.alarmVolume.ordinal()], Settings.alertVolume[Settings.AlertVolumeT.silent.ordinal()]);
        row(g, 8).findViewById(R.id.gsResetOff).performClick();
        // Reset happens only after the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotEquals(Settings.alertVolume[Settings.AlertVolumeT.silent.ordinal()], scale(0, Settings.ScalesT.alarmVolume));
        restart();
        IntroActivity.initializeApp(app(), false, false, true);
        // Reading the settings back from storage proves the defaults were stored as well as set in
        // memory.
        assertNotEquals(Settings.alertVolume[Settings.AlertVolumeT.silent.ordinal()], scale(0, Settings.ScalesT.alarmVolume));
    }

    @Test
    public void afterABootTheNextAlarmIsArmedOnlyWhenStartOnBootIsOn() {
        IntroActivity intro = start(IntroActivity.class);
        intro.adapter.getView(0, null, list(intro)).findViewById(R.id.textViewAddAlarm).performClick();
        // The alarm is switched on, so there is an alarm the boot receiver could arm.
        intro.adapter.getView(0, null, list(intro)).findViewById(R.id.imageViewPower).performClick();
        GeneralSettingsActivity g = start(GeneralSettingsActivity.class);
        for (boolean on : new boolean[] {false, true}) {
            // The first pass sets start-on-boot off with the second button; the second pass sets
            // it on with the first button.
            row(g, 3).findViewById(on ? R.id.gsSmallButton1 : R.id.gsSmallButton2).performClick();
            restart();
            // a reboot clears AlarmManager
            AlarmManager am = app().getSystemService(AlarmManager.class);
            if (shadowOf(am).peekNextScheduledAlarm() != null) am.cancel(shadowOf(am).peekNextScheduledAlarm().operation);
            // The explicit component sends BOOT_COMPLETED straight to BootReceiver.
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app(), BootReceiver.class)));
            idle();
            // An alarm must be scheduled exactly when start-on-boot is on.
            assertEquals(on, shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm() != null);
        }
    }

    @Test
    public void theWidgetShowsTheTimeTheNextAlarmAndItsStyleInTheThemesLayout() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        int id = shadowOf(widgets).createWidget(ClockWidget.class, R.layout.widget_layout_orange);
        IntroActivity intro = start(IntroActivity.class);
        intro.adapter.getView(0, null, list(intro)).findViewById(R.id.textViewAddAlarm).performClick();
        intro.adapter.getView(0, null, list(intro)).findViewById(R.id.imageViewPower).performClick();
        Intent draw = shadowOf(app()).getNextStartedService();
        while (draw != null && !draw.getComponent().getClassName().equals(ClockWidgetService.class.getName())) draw = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(ClockWidgetService.class, draw).create().startCommand(0, 1);
        View shown = shadowOf(widgets).getViewFor(id);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.ivAlarm1Icon).getVisibility());
        // The countdown is a number and a unit, for example "7 Hrs." or "45 Min.".
        assertTrue(((TextView) shown.findViewById(R.id.tvAlarm1Text)).getText().toString().matches("\\d+ (Min\\.|Hrs\\.|Days)"));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.ivAlarmPowerIndicator1).getVisibility());
        // Only one alarm exists, so only the first power indicator is shown.
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.ivAlarmPowerIndicator2).getVisibility());
        assertNotNull(((ImageView) shown.findViewById(R.id.ivWidgetHr1)).getDrawable());
    }
}
