package com.ixronix.surefirealarmlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android does around the app in a test: each test is a fresh process (the statics the app
 * keeps across screens are cleared), the media store and audio data are there, and the alarm
 * service is started and bound as the platform would. Test classes extend it.
 */
public class AppHost {
    public static AlarmService service;
    static List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void freshProcess() {
        restart();
    }

    @After
    public void closeScreens() {
        close();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh process on the same stored preferences. */
    public static void restart() {
        IntroActivity.settings = null;
        IntroActivity.helpDialog = null;
        Settings.introActivity = null;
        Settings.hasCheckedForFreeVersion = false;
        AlarmService.hasBeenStarted = false;
        AlarmService.notificationManager = null;
        AlarmService.notification = null;
        AlarmService.alarmFinishedCalls = null;
        AlarmService.currState = AlarmService.GetAudioMode.stopped;
        SleepActivity.isPlaying = false;
        AlarmMaster.isInSnooze = null;
        AlarmMaster.cachedAlarmTime = null;
        AlarmMaster.dontDoPreAlarmIfBefore = null;
        AlarmMaster.timeToDisableAlarm = null;
        AlarmMaster.am = null;
        AlarmMaster.wakeLock = null;
        AlarmMaster.currAlarm = 0;
        AlarmMaster.currAlarmState = AlarmMaster.AlarmState.noRinging;
        AlarmMaster.nextFutureAlarmTime = -1;
        AlarmMaster.nextFutureNotPreAlarmTime = -1;
        AlarmMaster.alarmActivityShouldBeRunning = false;
        AlarmMaster.mainMenuToastOverride = null;
        AlarmMaster.masterSwitchOn = true;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AlarmService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AlarmService.class), service.onBind(null));
    }

    /** The platform delivers the start that initializeApp asked for to the service. */
    public static void deliverServiceStart() {
        Intent started = shadowOf(app()).peekNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(AlarmService.class.getName())) {
            shadowOf(app()).getNextStartedService();
            service.onStartCommand(started, 0, 1);
        }
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
        deliverServiceStart();
        c.start().postCreate(null).resume().visible();
        idle();
        started.add(c);
        return c.get();
    }

    /** The end of a test: the screens close and the service stops, so no timer of theirs runs on. */
    public static void close() {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
        started.clear();
        if (AlarmService.hasBeenStarted) service.stop("test end", true);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stored setting of a style, or of the general group. */
    public static String scale(int s, Settings.ScalesT k) {
        return IntroActivity.settings.scaleSettings[s].getPairValue(Settings.scales[k.ordinal()]);
    }

    public static String general(Settings.GeneralT k) {
        return IntroActivity.settings.generalSettings.getPairValue(Settings.general[k.ordinal()]);
    }

    /** The list that a menu screen (Alarms, Styles, General) puts into its frame. */
    public static ListView list(Activity a) {
        return (ListView) ((ViewGroup) a.findViewById(R.id.layoutStub)).getChildAt(0);
    }

    /** The visible texts under a view, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
