/*
 * Builds what the app reads from outside before anything starts: the "media" content provider, a
 * radio server and an accelerometer, with an optional ringing alarm state. It then resolves the
 * activity class and intent extras from system properties, starts the activity through
 * AppHost.start and may tap one view by its resource name. The visible view tree of the activity
 * and of each showing dialog is printed with ids and texts, and all of them are drawn into a
 * single PNG. When asked, widget() then places the clock widget, runs its redraw service and
 * writes a fixed-size PNG of it.
 */
package com.ixronix.surefirealarmlib.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import com.ixronix.surefirealarmlib.AlarmMaster;
import com.ixronix.surefirealarmlib.AppHost;
import com.ixronix.surefirealarmlib.ClockWidget;
import com.ixronix.surefirealarmlib.ClockWidgetService;
import com.ixronix.surefirealarmlib.R;
import standins.MediaStoreProvider;
import standins.RadioServer;

/**
 * Starts the app under Robolectric as Android starts it (the manifest's Application, then the
 * activity), prints what the screen shows and writes a PNG of it. Not a test: surefire only runs
 * it when named, e.g.
 *   mvn -q test -Dtest=Launch [-Dlaunch.activity=SleepActivity] [-Dlaunch.extras=SCALE=2] [-Dlaunch.png=target/screens/x.png]
 * -Dlaunch.click=buttonSetFile taps the first view with that id;
 * -Dlaunch.ringing=true opens the alarm screens as AlarmReceiver does when an alarm rings;
 * -Dlaunch.widget=true also places the clock widget and writes target/screens/ClockWidget.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // The stand-ins for what lives outside this machine: the media store and the radio stations.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The radio server is stopped at the end of launch, after the screenshots.
        RadioServer radio = RadioServer.start("");
        AppHost.restart();
        // a phone's accelerometer, for shaking
        shadowOf(AppHost.app().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        if (Boolean.getBoolean("launch.ringing")) {
            // Static state set before the activity starts, so the screens read it as when an alarm
            // rings.
            AlarmMaster.alarmActivityShouldBeRunning = true;
            AlarmMaster.currAlarmState = AlarmMaster.AlarmState.alarmRinging;
        }
        String name = System.getProperty("launch.activity", "IntroActivity");
        // A bare simple name is looked up in the app's package; a name holding a dot is taken as
        // already fully qualified.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                name.contains(".") ? name : "com.ixronix.surefirealarmlib." + name);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Extras are comma-separated key=value pairs, split at the first "=": "SCALE=2" becomes
        // the int 2, "true" or "false" becomes a boolean, and any other value stays a string.
        // Empty entries, as in an empty property, are skipped.
        for (String extra : System.getProperty("launch.extras", "").split(",")) {
            if (extra.isEmpty()) continue;
            String[] kv = extra.split("=", 2);
            if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv[1].matches("true|false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        Activity activity = AppHost.start(cls, intent.setClass(AppHost.app(), cls));
        View decor = activity.getWindow().getDecorView();
        String click = System.getProperty("launch.click", "");
        if (!click.isEmpty()) {
            // The id name is turned into a resource id in the app's package, and the looper is
            // idled after the tap so its effects appear in the dump.
            decor.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName())).performClick();
            AppHost.idle();
        }
        System.out.println("== " + cls.getSimpleName());
        dump(decor, "");
        // Only dialogs still showing are dumped, since earlier ones may have been dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("== dialog");
            dump(d.getWindow().getDecorView(), "");
        }
        // The bitmap takes the decor's laid-out size; each showing dialog is then drawn over the
        // screen on the same canvas.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.getWindow().getDecorView().draw(new Canvas(shot));
        }
        File out = new File(System.getProperty("launch.png", "target/screens/" + cls.getSimpleName() + ".png"));
        // Creates the output's parent folders, so a custom launch.png path in a new folder still
        // works.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot " + out.getAbsolutePath());
        if (Boolean.getBoolean("launch.widget")) widget();
        radio.stop();
    }

    private static void widget() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(AppHost.app());
        int id = shadowOf(widgets).createWidget(ClockWidget.class, R.layout.widget_layout_orange);
        Intent draw;
        // Runs every recorded redraw intent for the widget, skipping other services, until the
        // queue is empty.
        while ((draw = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            if (draw.getComponent().getClassName().equals(ClockWidgetService.class.getName())) {
                Robolectric.buildService(ClockWidgetService.class, draw).create().startCommand(0, 1);
            }
        }
        View view = shadowOf(widgets).getViewFor(id);
        // The widget view is not attached to any window, so it is measured and laid out at 1000 by
        // 440 by hand before it can be drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 440);
        Bitmap shot = Bitmap.createBitmap(1000, 440, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        try (FileOutputStream fos = new FileOutputStream("target/screens/ClockWidget.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot target/screens/ClockWidget.png");
    }

    private static void dump(View v, String indent) {
        // Views that are not VISIBLE are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Ids not defined in the resources throw when their name is looked up; such views
                // are printed without an id.
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
