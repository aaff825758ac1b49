/*
 * Each test builds a new Settings on the app and opens the "PrefsFile" shared preferences beside
 * it, then checks what a group writes there and what a fresh Settings reads back. Groups store
 * text under "group name.pair name"; values read back are the constants themselves, unstored pairs
 * read their defaults without writing them, staged values wait for a commit, and a style reset
 * writes its defaults.
 */
package com.ixronix.surefirealarmlib;

import static com.ixronix.surefirealarmlib.AppHost.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings layer's rules: stored keys and text, choices and icons, staging, reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGroupTest extends AppHost {
    Settings settings;
    SharedPreferences prefs;

    @Before
    public void fresh() {
        settings = new Settings(app());
        prefs = app().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored key name of a style pair, not its value, unlike the inherited
     * two-argument helper.
     */
    static String scale(Settings.ScalesT k) {
        return Settings.scales[k.ordinal()];
    }

    @Test
    public void valuesAreStoredAsTextUnderGroupDotNameAndReadBackAsTheSameObjects() {
        String onOff = Settings.alarms[Settings.AlarmsT.onOff.ordinal()];
        settings.alarmSettings[2].setPair(onOff, Settings.onOff[Settings.OnOffT.on.ordinal()]);
        settings.generalSettings.setPair(Settings.general[Settings.GeneralT.sleepFile.ordinal()], "");
        // Alarm group 2's key is "Alarm Settings 2." plus the pair's name, and the value is kept
        // as its text.
        assertEquals("On", prefs.getString("Alarm Settings 2." + onOff, null));
        Settings again = new Settings(app());
        // the callers compare with ==
        assertSame(Settings.onOff[Settings.OnOffT.on.ordinal()], again.alarmSettings[2].getPairValue(onOff));
        // The empty string also comes back as the same instance.
        assertSame("", again.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepFile.ordinal()]));
        // an unstored pair reads its default, and the default is not written
        assertEquals("Alarm", again.alarmSettings[0].getPairValue(Settings.alarms[Settings.AlarmsT.name.ordinal()]));
        assertFalse(prefs.contains("Alarm Settings 0." + Settings.alarms[Settings.AlarmsT.name.ordinal()]));
    }

    @Test
    public void choicesGiveTheirIndexCountAndBlackOrWhiteIcons() {
        SettingsGroup s = settings.scaleSettings[0];
        String volume = scale(Settings.ScalesT.alarmVolume);
        s.setPair(volume, Settings.alertVolume[Settings.AlertVolumeT.full.ordinal()]);
        // A choice's index is its position in the choice array, and the count is that array's
        // length.
        assertEquals(Settings.AlertVolumeT.full.ordinal(), s.getPairIndex(volume));
        assertEquals(Settings.alertVolume.length, s.getPairNumSettings(volume));
        // The boolean picks the black icon when true and the white one when false.
        assertEquals((int) Settings.alertVolumeBlack[Settings.AlertVolumeT.full.ordinal()], s.getPairIcon(volume, true));
        assertEquals((int) Settings.alertVolumeWhite[Settings.AlertVolumeT.full.ordinal()], s.getPairIcon(volume, false));
        // The overload with an index gives the icon of that choice, here choice 0, whatever is
        // stored.
        assertEquals((int) Settings.alertVolumeWhite[0], s.getPairIcon(volume, 0, false));
        assertEquals(volume, s.getPairName(Settings.ScalesT.alarmVolume.ordinal()));
        assertEquals(Settings.scales.length, s.getNumPairs());
        // Pairs can also be read by their position in the scales array.
        assertEquals("Full", s.getPairValue(Settings.ScalesT.alarmVolume.ordinal()));
    }

    @Test
    public void stagedValuesAreSeenAtOnceAndStoredOnlyOnCommit() {
        String hour = Settings.alarms[Settings.AlarmsT.hour.ordinal()];
        // The staged value is read back at once, though nothing is in the preferences yet.
        settings.alarmSettings[0].setPairNoCommit(hour, "9");
        assertEquals("9", settings.alarmSettings[0].getPairValue(hour));
        assertFalse(prefs.contains("Alarm Settings 0." + hour));
        // one editor for all groups: the general group's commit stores the alarm's value
        settings.generalSettings.commit();
        assertEquals("9", prefs.getString("Alarm Settings 0." + hour, null));
    }

    @Test
    public void resetStylesStoresTheDefaultsAndTheyStay() {
        String volume = scale(Settings.ScalesT.alarmVolume);
        // The default is read before the change so it can be compared after the reset.
        String standard = settings.scaleSettings[1].getPairValue(volume);
        settings.scaleSettings[1].setPair(volume, Settings.alertVolume[Settings.AlertVolumeT.silent.ordinal()]);
        // Style 1's defaults are set, then the group rereads from storage, so the value must come
        // from what was written.
        settings.scaleSettings[1].setDefaultSettings(1);
        settings.scaleSettings[1].readAllFromSystem(true);
        assertEquals(standard, settings.scaleSettings[1].getPairValue(volume));
        // A new Settings reads the default too, so the reset stored it.
        assertEquals(standard, new Settings(app()).scaleSettings[1].getPairValue(volume));
    }
}
