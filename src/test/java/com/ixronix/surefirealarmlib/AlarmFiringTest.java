/*
 * Robolectric tests that take an alarm from the Alarms screen through ringing and each way of
 * ending it. makeAlarm adds a row and switches it on, which arms AlarmManager. timeComes rewrites
 * the alarm's stored time to the current minute. fire sends the pending broadcast that
 * AlarmManager holds and starts the AlarmActivity it asks for. Settings are changed by writing
 * name/value pairs straight into IntroActivity.settings, so each must be written before the code
 * that reads it runs. The tests check the static state in AlarmMaster and AlarmService and the
 * playing service object, and the calls must run in the order makeAlarm, timeComes, fire, since
 * fire sends whatever makeAlarm armed.
 */
package com.ixronix.surefirealarmlib;

import static com.ixronix.surefirealarmlib.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.media.AudioManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarm rings, pre-alarm, snooze, disable, challenge, the notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFiringTest extends AppHost {
    /**
     * The Alarms screen, opened afresh before each test; makeAlarm works through its adapter.
     */
    IntroActivity intro;

    @Before
    public void fresh() {
        intro = start(IntroActivity.class);
    }

    /**
     * Returns the live settings object of alarm i, the same one the service and screens read, so a
     * write here takes effect without saving.
     */
    Settings.AlarmSettings alarm(int i) {
        return IntroActivity.settings.alarmSettings[i];
    }

    /**
     * Writes one alarm setting, naming it by the key's position in Settings.alarms; for example
     * AlarmsT.hour selects Settings.alarms[AlarmsT.hour.ordinal()].
     */
    static void set(SettingsGroup g, Settings.AlarmsT key, String value) {
        g.setPair(Settings.alarms[key.ordinal()], value);
    }

    /**
     * Writes one style setting; scale is a 0-based index into scaleSettings, and these tests pair
     * index 2 with alarms made as style 3.
     */
    static void setScale(int scale, Settings.ScalesT key, String value) {
        IntroActivity.settings.scaleSettings[scale].setPair(Settings.scales[key.ordinal()], value);
    }

    /**
     * An alarm made on the Alarms screen with style `style`, set for the next minute and switched
     * on, which arms AlarmManager one second after it. Then its time comes: the clock here can't
     * be moved, so the alarm's minute is moved back to now instead.
     */
    int makeAlarm(int style) {
        ListView list = list(intro);
        // The row after the last alarm, at position maxAlarms, carries Add Alarm; clicking it
        // raises maxAlarms by one. Starting from no alarms, row 0 is clicked and the new alarm
        // gets index 0.
        intro.adapter.getView(Settings.maxAlarms, null, list).findViewById(R.id.textViewAddAlarm).performClick();
        int n = Settings.maxAlarms - 1;
        set(alarm(n), Settings.AlarmsT.scaleNum, String.valueOf(style));
        // The time is one minute ahead so that switching the alarm on arms a trigger in the
        // future.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        setTime(n, at);
        intro.adapter.getView(n, null, list).findViewById(R.id.imageViewPower).performClick();
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The trigger is the alarm's minute plus one second: at still holds the current seconds,
        // so they are set to 1. Dividing both sides by 1000 drops the milliseconds left in at.
        at.set(Calendar.SECOND, 1);
        assertEquals(at.getTimeInMillis() / 1000, next.triggerAtTime / 1000);
        return n;
    }

    /**
     * Writes the time in 12-hour form. Calendar.HOUR is 0 at 12 o'clock, so 0 is written as 12,
     * and the minute is padded to two digits. For 00:07 this gives hour "12", minute "07" and
     * Settings.amPm[0].
     */
    void setTime(int n, Calendar at) {
        set(alarm(n), Settings.AlarmsT.hour, String.valueOf(at.get(Calendar.HOUR) == 0 ? 12 : at.get(Calendar.HOUR)));
        set(alarm(n), Settings.AlarmsT.minute, String.format("%02d", at.get(Calendar.MINUTE)));
        set(alarm(n), Settings.AlarmsT.amPm, Settings.amPm[at.get(Calendar.AM_PM)]);
    }

    /**
     * The clock can't be moved, so the alarm's stored minute is moved to now.
     */
    void timeComes(int n) {
        Calendar now = Calendar.getInstance();
        setTime(n, now);
        // The last disable time is put 20 minutes back, before this ring's minute.
        now.add(Calendar.MINUTE, -20);
        set(alarm(n), Settings.AlarmsT.lastDisableTime, String.valueOf(now.getTimeInMillis()));
    }

    /** AlarmManager sends the armed broadcast: AlarmReceiver opens the alarm screen. */
    AlarmActivity fire() throws Exception {
        // Sends the PendingIntent of the next scheduled alarm by hand, as AlarmManager would at
        // the trigger time.
        shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        idle();
        // The receiver only asks for AlarmActivity to start; the test then starts it with that
        // same intent so its extras reach the screen.
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        return start(AlarmActivity.class, screen);
    }

    @Test
    public void atItsTimeTheAlarmOpensTheScreenAndPlaysTheStyle() throws Exception {
        int n = makeAlarm(3);
        timeComes(n);
        AlarmActivity screen = fire();
        assertFalse(screen.isFinishing());
        assertEquals(AlarmMaster.AlarmState.alarmRinging, AlarmMaster.currAlarmState);
        assertEquals(n, service.playingAlarmNum);
        assertTrue(service.mediaPlayer.isPlaying());
        AudioManager audio = app().getSystemService(AudioManager.class);
        // The style's ring raises the alarm stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(app().getSystemService(android.os.Vibrator.class)).isVibrating());
    }

    @Test
    public void eachAlarmPlaysAtItsOwnStylesVolumeAlsoFromARecreatedService() {
        // Style index 0 is set to silent and index 1 to the system volume; ALARM_NUM_TEST and
        // ALARM_NUM_TEST + 1 play those two styles. The silent style leaves mediaPlayer null.
        setScale(0, Settings.ScalesT.alarmVolume, Settings.alertVolume[Settings.AlertVolumeT.silent.ordinal()]);
        setScale(1, Settings.ScalesT.alarmVolume, Settings.alertVolume[Settings.AlertVolumeT.system.ordinal()]);
        service.startAlarm(AlarmService.ALARM_NUM_TEST, null, null);
        idle();
        assertNull(service.mediaPlayer);
        service.startAlarm(AlarmService.ALARM_NUM_TEST + 1, null, null);
        idle();
        assertTrue(service.mediaPlayer.isPlaying());
        // Android ends the service and makes a new one in the same process
        service.onDestroy();
        // A new service is built and sent a start command, then the second test alarm must play
        // again, so the style volume is read by the new object too.
        service = Robolectric.buildService(AlarmService.class).create().get();
        service.onStartCommand(new Intent(app(), AlarmService.class), 0, 2);
        service.startAlarm(AlarmService.ALARM_NUM_TEST + 1, null, null);
        idle();
        assertTrue(service.mediaPlayer.isPlaying());
    }

    @Test
    public void theLoopingFixPlaysTwoPlayersAndPutsTheUsersAlarmVolumeBack() {
        // The looping fix is written to general settings before restart() and the new
        // IntroActivity, so it is in force when startAlarm runs and isBugMode is checked.
        IntroActivity.settings.generalSettings.setPair(Settings.general[Settings.GeneralT.loopingFix.ordinal()], Settings.loopingFix[Settings.LoopingFixT.on.ordinal()]);
        restart();
        start(IntroActivity.class);
        AudioManager audio = app().getSystemService(AudioManager.class);
        // The user's alarm volume is set to 3 first, so the test can tell it apart from the
        // maximum used while ringing.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        service.startAlarm(AlarmService.ALARM_NUM_TEST, null, null);
        idle();
        assertTrue(service.isBugMode);
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Ending the alarm must put the stream back to the user's 3, not leave it at the maximum.
        service.stop("test", true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    /**
     * Trigger time, in milliseconds, of the next alarm AlarmManager holds.
     */
    long armedAt() {
        return shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void aPreAlarmPlaysItsToneAtItsOffsetThenTheAlarmRings() throws Exception {
        // style 5 has a pre-alarm 5 minutes ahead
        int n = makeAlarm(5);
        // makeAlarm armed the next minute; the alarm's time is now moved 5 minutes ahead without
        // re-arming. For an alarm at 10:05 with its style's 5-minute pre-alarm, the trigger sent
        // at 10:00 is the pre-alarm's.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 5);
        setTime(n, at);
        set(alarm(n), Settings.AlarmsT.lastDisableTime, String.valueOf(System.currentTimeMillis() - 60000));
        AlarmActivity screen = fire();
        assertEquals(AlarmMaster.AlarmState.preAlarmRinging, AlarmMaster.currAlarmState);
        assertEquals(AlarmService.GetAudioMode.preAlarm, AlarmService.currState);
        assertTrue(service.mediaPlayer.isPlaying());
        // the alarm itself is armed for its own time
        at.set(Calendar.SECOND, 1);
        // After the pre-alarm, the alarm is armed for its own minute plus one second.
        assertEquals(at.getTimeInMillis() / 1000, armedAt() / 1000);
        // The pre-alarm screen is closed before the alarm's own time comes, and fire sends that
        // second trigger.
        screen.finish();
        timeComes(n);
        fire();
        assertEquals(AlarmMaster.AlarmState.alarmRinging, AlarmMaster.currAlarmState);
        assertEquals(AlarmService.GetAudioMode.alarm, AlarmService.currState);
    }

    @Test
    public void snoozeStopsTheToneShowsTheOffScreenAndRingsAgainShorterUntilTheLimit() throws Exception {
        int n = makeAlarm(3);
        // Style index 2 gets a 10-minute snooze, progressive high and a limit of 2.
        setScale(2, Settings.ScalesT.snoozeDuration, Settings.snoozeDuration[Settings.SnoozeDurationT.min10.ordinal()]);
        setScale(2, Settings.ScalesT.snoozeProgressive, Settings.snoozeProgressive[Settings.SnoozeProgressiveT.high.ordinal()]);
        setScale(2, Settings.ScalesT.snoozeLimit, Settings.snoozeLimit[Settings.SnoozeLimitT.limit2.ordinal()]);
        // Long.MAX_VALUE lets the first snooze pass the "shorter" check at any length.
        long previous = Long.MAX_VALUE;
        for (int snooze = 1; snooze <= 2; snooze++) {
            timeComes(n);
            set(alarm(n), Settings.AlarmsT.lastSnoozeUsed, String.valueOf(snooze - 1));
            AlarmActivity ringing = fire();
            assertTrue(service.mediaPlayer.isPlaying());
            ringing.findViewById(R.id.imageViewSnooze).performClick();
            // The snooze length is the armed trigger minus now. It may be up to 10 minutes plus
            // the one extra second, and each snooze must be shorter than the one before.
            long length = armedAt() - System.currentTimeMillis();
            assertTrue("snooze " + snooze + " lasts " + length, length <= 10 * 60000 + 1000 && length < previous);
            previous = length;
            // Snoozing starts AlarmOffActivity; once it is open, the audio mode must have left
            // alarm.
            Intent off = shadowOf(ringing).getNextStartedActivity();
            assertEquals(AlarmOffActivity.class.getName(), off.getComponent().getClassName());
            start(AlarmOffActivity.class, off);
            assertNotEquals(AlarmService.GetAudioMode.alarm, AlarmService.currState);
        }
        // the limit is reached: snooze is no longer offered
        timeComes(n);
        AlarmActivity last = fire();
        // After two snoozes the third ring offers none.
        assertEquals(0, last.helper.snoozesLeft);
    }

    @Test
    public void aStyleThatSnoozesOnShakeSnoozesWhenThePhoneIsShaken() throws Exception {
        SensorManager sensors = app().getSystemService(SensorManager.class);
        // The accelerometer is added before fire(), so it exists when the ringing screen opens.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        setScale(2, Settings.ScalesT.snoozeType, Settings.snoozeType[Settings.SnoozeTypeT.shake.ordinal()]);
        int n = makeAlarm(3);
        timeComes(n);
        AlarmActivity ringing = fire();
        assertTrue(ringing.helper.isSensingShake);
        Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Eight readings alternate between 0 and 9 on every axis with timestamps 0 to 7. They must
        // count as one shake snooze, leaving lastSnoozeUsed at "1".
        for (int i = 0; i < 8; i++) {
            float v = (i % 2 == 0) ? 0f : 9f;
            ringing.helper.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {v, v, v}).setTimestamp(i).build());
        }
        assertEquals("1", alarm(n).getPairValue(Settings.alarms[Settings.AlarmsT.lastSnoozeUsed.ordinal()]));
        assertEquals(AlarmOffActivity.class.getName(), shadowOf(ringing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTimedAlarmStopsWhenItsTimeRunsOutAndItsOffScreenLetsTheDisplaySleep() throws Exception {
        // With keepOn, the ringing window must carry FLAG_KEEP_SCREEN_ON.
        setScale(2, Settings.ScalesT.alertDisplay, Settings.alertDisplay[Settings.AlertDisplayT.keepOn.ordinal()]);
        int n = makeAlarm(3);
        timeComes(n);
        AlarmActivity ringing = fire();
        assertNotEquals(0, ringing.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Running offTimerTask directly plays the alarm's time running out without waiting for its
        // delay.
        service.offTimerTask.run();
        idle();
        assertFalse(service.mediaPlayer != null && service.mediaPlayer.isPlaying());
        Intent offIntent = shadowOf(ringing).getNextStartedActivity();
        // The off screen is asked to let the display sleep, so its window has no keep-on flag.
        assertTrue(offIntent.getBooleanExtra("ALWAYS_ALLOW_SCREEN_OFF", false));
        AlarmOffActivity off = start(AlarmOffActivity.class, offIntent);
        assertTrue(off.helper.alwaysAllowScreenOff);
        assertEquals(0, off.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // a looping alarm that takes over from a timed one is not ended by the first one's timer
        service.startAlarm(AlarmService.ALARM_NUM_TEST + 2, null, null);
        java.util.TimerTask first = service.offTimerTask;
        setScale(0, Settings.ScalesT.alarmDuration, Settings.alertDuration[Settings.AlertDurationT.once.ordinal()]);
        service.startAlarm(AlarmService.ALARM_NUM_TEST, null, null);
        // TimerTask.cancel() returns true when it stops a pending run. False shows the first task
        // was already cancelled or not scheduled when the second alarm started.
        assertFalse("the first alarm's off timer is still pending", first.cancel());
    }

    @Test
    public void slidingToDisableStopsTheAlarmAndGoesToTheAlarmsScreen() throws Exception {
        // With the challenge off, sliding must end the alarm at once.
        setScale(2, Settings.ScalesT.challengeEnabled, Settings.challengeEnabled[Settings.ChallengeEnabledT.off.ordinal()]);
        int n = makeAlarm(3);
        timeComes(n);
        AlarmActivity screen = fire();
        slide(screen);
        assertTrue(screen.isFinishing());
        assertFalse(AlarmMaster.alarmActivityShouldBeRunning);
        assertFalse(service.mediaPlayer != null && service.mediaPlayer.isPlaying());
        assertEquals(IntroActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The disable time is stored as now, checked with a 5-second margin.
        assertTrue(Long.parseLong(alarm(n).getPairValue(Settings.alarms[Settings.AlarmsT.lastDisableTime.ordinal()])) > System.currentTimeMillis() - 5000);
    }

    /** A finger drags the knob itself to the right. */
    static void slide(android.app.Activity screen) {
        View knob = screen.findViewById(R.id.imageViewDisable);
        int[] at = new int[2];
        knob.getLocationInWindow(at);
        // The knob's centre in window coordinates, since the events go to the decor view, which
        // takes window coordinates.
        float x = at[0] + knob.getWidth() / 2f, y = at[1] + knob.getHeight() / 2f;
        View window = screen.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One move 5000 pixels to the right then up there, all with the same event time t, makes
        // the drag cover the whole slide.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + 5000, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 5000, y, 0));
        idle();
    }

    /** With a challenge on, sliding opens it; the alarm stops only when it is solved. */
    ChallengeActivity challenge(Settings.ChallengeTypeT type) throws Exception {
        // The challenge is switched on for style index 2, which makeAlarm(3) uses, with the
        // shortest length so one solve ends it.
        setScale(2, Settings.ScalesT.challengeEnabled, Settings.challengeEnabled[Settings.ChallengeEnabledT.on.ordinal()]);
        setScale(2, Settings.ScalesT.challengeType, Settings.challengeType[type.ordinal()]);
        setScale(2, Settings.ScalesT.challengeLength, Settings.challengeLength[Settings.ChallengeLengthT.len1.ordinal()]);
        int n = makeAlarm(3);
        timeComes(n);
        AlarmActivity screen = fire();
        slide(screen);
        Intent c = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChallengeActivity.class.getName(), c.getComponent().getClassName());
        // The alarm keeps playing while the challenge is open.
        assertTrue(service.mediaPlayer.isPlaying());
        return start(ChallengeActivity.class, c);
    }

    static void solveMath(ChallengeActivity c, int answer) {
        // Each digit is reached by that many presses of its Up button, counting from zero. For 347
        // that is 3 hundreds, 4 tens and 7 ones presses, then Solve.
        int[][] ids = {{R.id.imageViewChallengeMathButtonHundredsUp, answer / 100}, {R.id.imageViewChallengeMathButtonTensUp, answer / 10 % 10},
                {R.id.imageViewChallengeMathButtonOnesUp, answer % 10}};
        for (int[] d : ids) for (int i = 0; i < d[1]; i++) c.findViewById(d[0]).performClick();
        c.findViewById(R.id.buttonMathSolve).performClick();
        idle();
    }

    @Test
    public void theAdditionChallengeMustBeSolvedToStopTheAlarm() throws Exception {
        ChallengeActivity c = challenge(Settings.ChallengeTypeT.addition);
        // The equation text is cut down to digits and '+' and split on '+'. A text such as "12 +
        // 34 =" gives 12 and 34.
        String[] sum = ((TextView) c.findViewById(R.id.textViewEquation)).getText().toString().replaceAll("[^0-9+]", "").split("\\+");
        int answer = Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]);
        // One more than the sum, wrapped to the three-digit dial, is always wrong; a sum of 999
        // gives 0.
        solveMath(c, (answer + 1) % 1000);
        assertFalse(c.isFinishing());
        assertTrue(service.mediaPlayer.isPlaying());
        // After the wait that follows a wrong answer, the sum is read again before solving.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String[] next = ((TextView) c.findViewById(R.id.textViewEquation)).getText().toString().replaceAll("[^0-9+]", "").split("\\+");
        solveMath(c, Integer.parseInt(next[0]) + Integer.parseInt(next[1]));
        assertTrue(c.isFinishing());
        assertFalse(AlarmMaster.alarmActivityShouldBeRunning);
        assertFalse(service.mediaPlayer != null && service.mediaPlayer.isPlaying());
        // A solved challenge leaves this text for the Alarms screen's toast.
        assertEquals("Challenge Complete!", AlarmMaster.mainMenuToastOverride);
    }

    @Test
    public void aChallengeLeftAloneBringsTheAlarmBack() throws Exception {
        ChallengeActivity c = challenge(Settings.ChallengeTypeT.equation);
        // After 31 seconds untouched, the challenge closes and reopens the ringing screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(c.isFinishing());
        assertEquals(AlarmActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AlarmMaster.alarmActivityShouldBeRunning);
    }

    /** A style's challenge test (ISTEST) runs the same answer checks. */
    ChallengeActivity tryChallenge(Settings.ChallengeTypeT type) {
        // ISTEST with TESTSCALE 0 opens the challenge straight away for style index 0, with no
        // alarm ringing.
        return tryChallenge(type, Settings.ChallengeLengthT.len1);
    }

    ChallengeActivity tryChallenge(Settings.ChallengeTypeT type, Settings.ChallengeLengthT length) {
        setScale(0, Settings.ScalesT.challengeType, Settings.challengeType[type.ordinal()]);
        setScale(0, Settings.ScalesT.challengeLength, Settings.challengeLength[length.ordinal()]);
        Intent i = new Intent(app(), ChallengeActivity.class).putExtra("ISTEST", true).putExtra("TESTSCALE", 0);
        return start(ChallengeActivity.class, i);
    }

    @Test
    public void theEquationChallengeTakesOnlyItsAnswer() {
        ChallengeActivity c = tryChallenge(Settings.ChallengeTypeT.equation);
        // The wrong answer wraps to 100 for this dial.
        solveMath(c, (c.answer + 1) % 100);
        assertFalse(c.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // a pause during the wait after a wrong answer ends the wait
        solveMath(c, (c.answer + 1) % 100);
        // The pause and resume fall inside the wait after the second wrong answer, and the correct
        // answer must then be taken at once.
        pauseAndResume(c);
        solveMath(c, c.answer);
        assertTrue(c.isFinishing());
    }

    @Test
    public void theMemoryChallengeTakesTheFlashedCardsInOrder() {
        ChallengeActivity c = tryChallenge(Settings.ChallengeTypeT.memory, Settings.ChallengeLengthT.len2);
        // every card shows before the first flash
        for (int i = 0; i < c.maxRows * c.maxRows; i++) assertNotNull(c.ivCard[i / c.maxRows][i % c.maxRows].getDrawable());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(c.acceptingInput);
        int rows = c.maxRows;
        // Copies of the first flashed sequence are kept before the wrong tap.
        int[] xs = c.flashSequencePlayedX.clone(), ys = c.flashSequencePlayedY.clone();
        // a wrong first card restarts the sequence
        int wrong = (ys[0] * rows + xs[0] + 1) % (rows * rows);
        c.ivCard[wrong / rows][wrong % rows].performClick();
        assertFalse(c.acceptingInput);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        xs = c.flashSequencePlayedX;
        ys = c.flashSequencePlayedY;
        // The replayed sequence is tapped in order, each card as [y][x].
        for (int i = 0; i < xs.length; i++) c.ivCard[ys[i]][xs[i]].performClick();
        // the round is done: taps wait for the next sequence
        assertFalse(c.isFinishing());
        assertFalse(c.acceptingInput);
        // a pause before it has played (a flash's animation runs the clock past any pause between), then back:
        // it plays and takes taps again
        pauseAndResume(c);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(c.acceptingInput);
        xs = c.flashSequencePlayedX;
        ys = c.flashSequencePlayedY;
        for (int i = 0; i < xs.length; i++) c.ivCard[ys[i]][xs[i]].performClick();
        // With len2 the second correct round ends the challenge.
        assertTrue(c.isFinishing());
    }

    static void pauseAndResume(android.app.Activity a) {
        // Finds the controller that started a among started and drives it through pause and then
        // resume.
        for (org.robolectric.android.controller.ActivityController<?> c : started) if (c.get() == a) c.pause().resume();
    }

    @Test
    public void theReflexChallengeTakesATapOnlyOnceTheIconShows() {
        ChallengeActivity c = tryChallenge(Settings.ChallengeTypeT.reflex);
        // A tap before the icon shows counts as too early.
        c.findViewById(R.id.reflexLayout).performClick();
        assertTrue(((TextView) c.findViewById(R.id.textViewReflexInstructions)).getText().toString().startsWith("You jumped the gun!"));
        // a pause before the next try: the try starts on return
        pauseAndResume(c);
        ImageView icon = c.findViewById(R.id.imageViewReflexMain);
        // Waits at most 100 steps of 100 ms, 10 seconds of looper time, for the icon to appear.
        for (int i = 0; i < 100 && icon.getVisibility() != View.VISIBLE; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        icon.performClick();
        assertTrue(c.isFinishing());
    }

    @Test
    public void theShakeChallengeFillsItsBarWithShakes() throws Exception {
        SensorManager sensors = app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ChallengeActivity c = tryChallenge(Settings.ChallengeTypeT.shake);
        assertFalse(c.isFinishing());
        Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Up to 60 readings alternate between +30 and -30 on every axis. Each is followed by a
        // real 2 ms sleep and 200 ms of looper time, until the challenge finishes.
        for (int i = 0; i < 60 && !c.isFinishing(); i++) {
            float v = (i % 2 == 0) ? 30f : -30f;
            c.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {v, v, v}).setTimestamp(i).build());
            Thread.sleep(2);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(c.isFinishing());
    }

    @Test
    public void theNotificationShowsTheNextAlarmWhenTheIconIsOnAndIsRefreshedAfterMidnight() throws Exception {
        // The icon setting is written before restart() and the new screen so the notification is
        // shown from the start.
        IntroActivity.settings.generalSettings.setPair(Settings.general[Settings.GeneralT.showIcon.ordinal()], Settings.showIcon[Settings.ShowIconT.yes.ordinal()]);
        restart();
        intro = start(IntroActivity.class);
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Notification id 1 carries the next-alarm text.
        assertEquals("No Alarms Set", shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
        makeAlarm(3);
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("SureFire Alarm Clock", shadowOf(shown).getContentTitle().toString());
        assertTrue(shadowOf(shown).getContentText().toString().matches("Rings (Today|Tomorrow) @ .*"));
        // midnight: the refresh broadcast is armed for 00:00:15 and posts the text again
        ShadowAlarmManager.ScheduledAlarm midnight = null;
        // Keeps the last scheduled entry of type RTC, the midnight refresh.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (a.type == AlarmManager.RTC) midnight = a;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(midnight.triggerAtTime);
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, c.get(Calendar.SECOND));
        String text = shadowOf(shown).getContentText().toString();
        // The notification is cancelled first, so finding it after the broadcast proves the
        // refresh posted it again with the same text.
        nm.cancel(1);
        midnight.operation.send();
        idle();
        assertEquals(text, shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
    }
}
