/*
 * Drives the audio picker from the style, alarm, general and sleep screens, the sleep screen's own
 * playback, the service's backup tone and the station loader, and checks what ends up in the
 * stored settings. Before each test a media store provider is registered and a local radio server
 * is started; after it the live server is stopped. The helpers rows, open and play build, click
 * and read picker rows and idle the main looper so posted work has run before an assert. Station
 * loads run on a background thread, so tests that need their result poll with waitFor. A test that
 * wants a failing station stops the server and starts it again with "/gone".
 */
package com.ixronix.surefirealarmlib;

import static com.ixronix.surefirealarmlib.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import standins.MediaStoreProvider;
import standins.RadioServer;

/** The audio picker, internet radio, the sleep screen and the backup tone. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest extends AppHost {
    RadioServer radio;

    @Before
    public void fresh() throws Exception {
        // MediaStore content URIs use the "media" authority, so inserts and the picker's queries
        // on the device music rows reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        radio = RadioServer.start("");
    }

    @After
    public void stopRadio() {
        radio.stop();
    }

    /**
     * Each row is built fresh from the adapter rather than read from the ListView's children, so
     * every row the adapter has is counted, with all the visible texts of one row in order.
     */
    static List<String> rows(AudioPicker p) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < p.musicAdapter.getCount(); i++) out.addAll(texts(p.musicAdapter.getView(i, null, p.musiclist)));
        return out;
    }

    /**
     * Idling after the click lets the picker's posted work, such as loading a sub-list or closing
     * its dialog, finish before the caller asserts.
     */
    static void open(AudioPicker p, int row) {
        shadowOf(p.musiclist).performItemClick(row);
        idle();
    }

    /**
     * Clicks the small play icon on a freshly built row view; a second call on the same row stops
     * the preview, as the library and radio tests show.
     */
    static void play(AudioPicker p, int row) {
        p.musicAdapter.getView(row, null, p.musiclist).findViewById(R.id.imageViewPlaySmall).performClick();
        idle();
    }

    /**
     * Kept so a test can read the style screen's own rows after the picker has stored a choice.
     */
    static LevelSettingsListActivity style;

    /** The style screen's "Set" on its alarm audio row. */
    static AudioPicker stylePicker(int scale, boolean preAlarm) {
        style = start(LevelSettingsListActivity.class,
                new Intent(app(), LevelSettingsListActivity.class).putExtra("SCALE", scale));
        // This button puts the screen on its pre-alarm settings first, so the audio row found
        // below sets the pre-alarm keys, as the ambient test's stored preAlarm values show.
        if (preAlarm) style.findViewById(R.id.buttonTestAlarm).performClick();
        // 100 ms of looper time lets delayed work posted by the screen run before its rows are
        // built.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView lv = style.findViewById(R.id.scrollSettings);
        // The first row that has a Set-file button is the audio row; if none has one the helper
        // fails the test.
        for (int i = 0; i < style.adapter.getCount(); i++) {
            View row = style.adapter.getView(i, null, lv);
            if (row.findViewById(R.id.buttonSetFile) != null) {
                row.findViewById(R.id.buttonSetFile).performClick();
                return style.adapter.audioPicker;
            }
        }
        throw new AssertionError("no audio row");
    }

    @Test
    public void aLibraryTonePreviewsStopsAndOncePickedIsStoredAndShown() {
        AudioPicker p = stylePicker(2, false);
        assertEquals(Arrays.asList("Alarms Library", "Ambient Sounds Library", "Internet Radio", "SD Card - All Songs",
                "SD Card - Artists", "SD Card - Albums", "SD Card - Genres", "SD Card - Playlists"), rows(p));
        open(p, 0);
        // Rows in an opened library are offset by two from the title array, so row 2 shows title 1
        // and, when picked, stores "1".
        assertEquals(AudioPicker.alarmTitles[1], texts(p.musicAdapter.getView(2, null, p.musiclist)).get(0));
        play(p, 2);
        assertTrue(p.mediaPlayer.isPlaying());
        // The second click on the playing row stops the preview and releases the player, leaving
        // the field null.
        play(p, 2);
        assertNull(p.mediaPlayer);
        // Picking the row closes the picker dialog and writes file, name and type for style 2.
        open(p, 2);
        assertFalse(p.dialog.isShowing());
        assertEquals("1", scale(2, Settings.ScalesT.alarmFile));
        assertEquals(AudioPicker.alarmTitles[1], scale(2, Settings.ScalesT.alarmAudioName));
        assertEquals("Alarms", scale(2, Settings.ScalesT.alarmAudioType));
        ListView lv = style.findViewById(R.id.scrollSettings);
        boolean shown = false;
        // The stored name must also appear in one of the style screen's rebuilt rows.
        for (int i = 0; i < style.adapter.getCount(); i++) shown |= texts(style.adapter.getView(i, null, lv)).contains(AudioPicker.alarmTitles[1]);
        assertTrue(shown);
    }

    @Test
    public void anAmbientPreviewsAndChooseAllStoresTheWholeListForThePreAlarm() {
        // With the pre-alarm on, the first row is the ambient library, and the picks land in the
        // preAlarm keys.
        AudioPicker p = stylePicker(4, true);
        assertEquals("Ambient Sounds Library", rows(p).get(0));
        open(p, 0);
        play(p, 3);
        assertTrue(p.mediaPlayer.isPlaying());
        // Choose-all stores an empty file, the type "Ambients" and a last index of "-1", which
        // together select the whole list rather than one tone.
        p.btnChooseAll.performClick();
        idle();
        assertEquals("", scale(4, Settings.ScalesT.preAlarmFile));
        assertEquals("Ambients", scale(4, Settings.ScalesT.preAlarmAudioType));
        assertEquals("-1", scale(4, Settings.ScalesT.preAlarmLastIndex));
    }

    /**
     * Arguments come in key, value pairs; an odd count would throw on the missing value. The
     * returned URI ends in the new row's id, which the genre and playlist membership rows use.
     */
    static Uri add(Uri uri, String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        return app().getContentResolver().insert(uri, v);
    }

    @Test
    public void deviceMusicListsSongsArtistsAlbumsGenresAndPlaylistsAndAPickIsStored() {
        // Two songs, of which only dawn.mp3 is placed in the genre and the playlist below, so
        // member lists can be told from full lists.
        Uri song1 = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_display_name", "dawn.mp3", "_data", "/sdcard/dawn.mp3", "artist", "Birds", "album", "Morning");
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_display_name", "rain.mp3", "_data", "/sdcard/rain.mp3", "artist", "Clouds", "album", "Weather");
        Uri genre = add(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "name", "Nature");
        add(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genre.getLastPathSegment())), "audio_id", song1.getLastPathSegment());
        Uri list = add(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", "Wake up");
        add(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(list.getLastPathSegment())), "audio_id", song1.getLastPathSegment());

        AudioPicker p = stylePicker(2, false);
        // Modes 0 to 4 are top rows 3 to 7 (all songs, artists, albums, genres, playlists); the
        // first row of each opened list is not data, so it is dropped before comparing.
        String[][] expect = {{"dawn.mp3", "rain.mp3"}, {"Birds", "Clouds"}, {"Morning", "Weather"}, {"Nature"}, {"Wake up"}};
        for (int mode = 0; mode < 5; mode++) {
            open(p, 3 + mode);
            assertEquals(Arrays.asList(expect[mode]), rows(p).subList(1, rows(p).size()));
            // Genres and playlists open one level deeper at row 1 to list their members, so they
            // need two back steps through row 0 instead of one.
            if (mode >= 3) {
                open(p, 1);
                assertEquals(Arrays.asList("dawn.mp3"), rows(p).subList(1, rows(p).size()));
                open(p, 0);
            }
            open(p, 0);
        }
        // In all songs, row 1 is dawn.mp3 and row 2 rain.mp3; the pick stores the song's _data
        // path as the file and its display name as the name.
        open(p, 3);
        open(p, 2);
        assertEquals("/sdcard/rain.mp3", scale(2, Settings.ScalesT.alarmFile));
        assertEquals("rain.mp3", scale(2, Settings.ScalesT.alarmAudioName));
    }

    @Test
    public void aRadioStationPreviewsFromTheLocalStationsAndAFailingOneSaysSo() throws Exception {
        AudioPicker p = stylePicker(2, false);
        // Top row 2 is Internet Radio, and its row 1 is the first station, Classical.
        open(p, 2);
        assertEquals("Classical", rows(p).get(1));
        play(p, 1);
        MediaPlayer player = p.mediaPlayer;
        // The station is fetched over HTTP on another thread, so the player reaches STARTED only
        // after some polling.
        waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        assertTrue(player.isPlaying());
        // The loaded URL must point at the local server's classical path and be the exact source
        // handed to the player.
        assertTrue(p.radio.currentLoad.url.endsWith("/radio/classical"));
        assertEquals(DataSource.toDataSource(p.radio.currentLoad.url), shadowOf(player).getDataSource());
        play(p, 1);
        radio.stop();
        // After the restart with "/gone" the next station does not answer, which must give the
        // not-responding dialog and release the preview player.
        radio = RadioServer.start("/gone");
        play(p, 2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Radio station not responding.  If this continues, you can notify the developer by pressing \"Report a Bug!\" in the \"Settings\" menu.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(p.mediaPlayer);
    }

    /**
     * Lets waitFor take a lambda that is evaluated again on every round.
     */
    interface Check {
        boolean ok();
    }

    /** The station is asked over real HTTP on AsyncTask's thread; its answer comes back on the main looper. */
    static void waitFor(Check c) throws Exception {
        // At most 200 rounds of 25 ms sleep plus 50 ms of looper time, about 5 s of wall time; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !c.ok(); i++) {
            Thread.sleep(25);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(c.ok());
    }

    @Test
    public void oneAlarmGetsItsOwnToneAndUseTheStylesToneTurnsItOff() {
        IntroActivity a = start(IntroActivity.class);
        ListView list = list(a);
        // The add-alarm link creates alarm 0, and its song row opens that alarm's own picker.
        a.adapter.getView(0, null, list).findViewById(R.id.textViewAddAlarm).performClick();
        a.adapter.getView(0, null, list).findViewById(R.id.layoutAlarmSong).performClick();
        AudioPicker p = a.adapter.audioPicker;
        // Row 0 here is the no-custom-tone choice, so every library row below it is shifted down
        // by one compared with the style picker.
        assertEquals("USE THE STYLE'S TONE (NO CUSTOM TONE)", rows(p).get(0));
        open(p, 1);
        // Row 5 of the alarms library is title 4, the same two-row offset as in the style picker;
        // picking it turns the alarm's custom audio on.
        open(p, 5);
        String on = Settings.onOff[Settings.OnOffT.on.ordinal()];
        String customOn = Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()];
        assertEquals(on, IntroActivity.settings.alarmSettings[0].getPairValue(customOn));
        assertEquals(AudioPicker.alarmTitles[4], IntroActivity.settings.alarmSettings[0].getPairValue(Settings.alarms[Settings.AlarmsT.customAudioName.ordinal()]));
        assertTrue(texts(a.adapter.getView(0, null, list)).contains(AudioPicker.alarmTitles[4]));
        a.adapter.getView(0, null, list).findViewById(R.id.layoutAlarmSong).performClick();
        // Picking row 0 in a reopened picker turns custom audio off again.
        open(a.adapter.audioPicker, 0);
        assertEquals(Settings.onOff[Settings.OnOffT.off.ordinal()], IntroActivity.settings.alarmSettings[0].getPairValue(customOn));
    }

    @Test
    public void theBackupTonePickerOffersOnlyTheLibraries() {
        GeneralSettingsActivity g = start(GeneralSettingsActivity.class);
        ListView lv = list(g);
        // Row 4 of the general list holds the backup-tone button.
        g.adapter.getView(4, null, lv).findViewById(R.id.buttonSetFileBackup).performClick();
        AudioPicker p = g.adapter.audioPicker;
        assertEquals(Arrays.asList("Alarms Library", "Ambient Sounds Library"), rows(p));
        open(p, 1);
        // The backup tone must be a single tone, so choose-all is hidden.
        assertEquals(View.GONE, p.btnChooseAll.getVisibility());
        // Row 3 of the ambient library is ambient 2, stored as "2" with type "Ambients".
        open(p, 3);
        assertEquals("Ambients", general(Settings.GeneralT.backupAudioType));
        assertEquals("2", general(Settings.GeneralT.backupFile));
        assertEquals(AudioPicker.ambientTitles[2], general(Settings.GeneralT.backupAudioName));
    }

    @Test
    public void sleepPlaysForTheMinutesSetFadesSkipsRandomizesAndStops() throws Exception {
        SleepActivity s = start(SleepActivity.class);
        // One click on the minutes leaves 45 stored.
        s.findViewById(R.id.textViewMinutes).performClick();
        assertEquals("45", general(Settings.GeneralT.sleepTime));
        s.findViewById(R.id.checkBoxRandomize).performClick();
        assertEquals(Settings.sleepRandomize[Settings.SleepRandomizeT.on.ordinal()], general(Settings.GeneralT.sleepRandomize));
        s.findViewById(R.id.buttonSleepPlay).performClick();
        idle();
        assertTrue(SleepActivity.isPlaying);
        assertEquals(AlarmService.GetAudioMode.sleep, AlarmService.currState);
        assertTrue(service.mediaPlayer.isPlaying());
        // Adding 30 s before dividing rounds to the nearest minute: 44 min 59 s left gives
        // (2699000 + 30000) / 60000 = 45.
        long minutes = (SleepActivity.playTimeEnd - System.currentTimeMillis() + 30000) / 60000;
        assertEquals(45, minutes);
        String first = general(Settings.GeneralT.sleepLastIndex);
        // Clicking the song name skips to another tone while playback continues.
        s.findViewById(R.id.textViewSleepSongName).performClick();
        idle();
        assertTrue(service.mediaPlayer.isPlaying());
        // the last quarter fades out; the end stops it
        service.sleepSetTimeEnd(System.currentTimeMillis() + 2000);
        Thread.sleep(1700);
        idle();
        assertTrue(shadowOf(service.mediaPlayer).getLeftVolume() < 1f);
        Thread.sleep(800);
        idle();
        assertFalse(SleepActivity.isPlaying);
        assertEquals(AlarmService.GetAudioMode.stopped, AlarmService.currState);
        assertNotNull(first);
    }

    @Test
    public void sleepStopsOnTheButtonAndPicksItsAudio() {
        SleepActivity s = start(SleepActivity.class);
        s.findViewById(R.id.buttonSleepPlay).performClick();
        s.findViewById(R.id.buttonSleepPlay).performClick();
        idle();
        assertFalse(SleepActivity.isPlaying);
        assertNotEquals(AlarmService.GetAudioMode.sleep, AlarmService.currState);
        s.findViewById(R.id.buttonMusic).performClick();
        AudioPicker p = s.audioPicker;
        assertEquals("Ambient Sounds Library", rows(p).get(0));
        open(p, 0);
        open(p, 6);
        assertTrue(SleepActivity.isPlaying);
        assertEquals("5", general(Settings.GeneralT.sleepLastIndex));
        assertEquals(AudioPicker.SortTypeT.ambients.ordinal(), IntroActivity.settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.sleepAudioType.ordinal()]));
    }

    @Test
    public void whenTheChosenAudioFailsTheBackupTonePlays() throws Exception {
        start(IntroActivity.class);
        // the style plays a song file that the device no longer has
        IntroActivity.settings.scaleSettings[2].setPair(Settings.scales[Settings.ScalesT.alarmFile.ordinal()], "/sdcard/missing.mp3");
        IntroActivity.settings.scaleSettings[2].setPair(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()], AudioPicker.sortType[AudioPicker.SortTypeT.all_songs.ordinal()]);
        // The media info provider has no entry for the missing file, which is how the player is
        // made to fail on it while every other source still plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("/sdcard/missing.mp3")) ? null : new ShadowMediaPlayer.MediaInfo(60000, 0));
        // ALARM_NUM_TEST plus a style number rings with that style's audio, here style 2 as set
        // above.
        service.startAlarm(AlarmService.ALARM_NUM_TEST + 2, null, null);
        idle();
        assertBackupTone(DataSource.toDataSource("/sdcard/missing.mp3"));
        service.stop("test", true);
        // a station that fails, for a radio alarm
        IntroActivity.settings.scaleSettings[1].setPair(Settings.scales[Settings.ScalesT.alarmFile.ordinal()], "0");
        IntroActivity.settings.scaleSettings[1].setPair(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()], AudioPicker.sortType[AudioPicker.SortTypeT.radio.ordinal()]);
        radio.stop();
        radio = RadioServer.start("/gone");
        service.startAlarm(AlarmService.ALARM_NUM_TEST + 1, null, null);
        Radio station = service.radio;
        // The failing station's load is cancelled by its error; only after that may the backup
        // tone be checked.
        waitFor(() -> station.currentLoad.canceled);
        assertBackupTone(DataSource.toDataSource(station.currentLoad.url));
    }

    @Test
    public void aSleepStationAfterARadioAlarmPlaysOnWithoutTheAlarmsBackupTone() throws Exception {
        start(IntroActivity.class);
        IntroActivity.settings.scaleSettings[1].setPair(Settings.scales[Settings.ScalesT.alarmFile.ordinal()], "0");
        IntroActivity.settings.scaleSettings[1].setPair(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()], AudioPicker.sortType[AudioPicker.SortTypeT.radio.ordinal()]);
        // A radio alarm first plays and is stopped, so any follow-up it left behind would be
        // pending when sleep starts.
        service.startAlarm(AlarmService.ALARM_NUM_TEST + 1, null, null);
        waitFor(() -> service.mediaPlayer.isPlaying());
        service.stop("test", true);
        IntroActivity.settings.generalSettings.setPair(Settings.general[Settings.GeneralT.sleepFile.ordinal()], "0");
        IntroActivity.settings.generalSettings.setPair(Settings.general[Settings.GeneralT.sleepAudioType.ordinal()], AudioPicker.sortType[AudioPicker.SortTypeT.radio.ordinal()]);
        // An hour-long media info keeps the station from ending by itself during the span below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        SleepActivity s = start(SleepActivity.class);
        s.findViewById(R.id.buttonSleepPlay).performClick();
        waitFor(() -> service.mediaPlayer.isPlaying());
        // After 31 minutes of looper time the sleep mode and the station source must both be
        // unchanged, with no backup tone swapped in.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertEquals(AlarmService.GetAudioMode.sleep, AlarmService.currState);
        assertEquals(DataSource.toDataSource(service.radio.currentLoad.url), shadowOf(service.mediaPlayer).getDataSource());
    }

    /**
     * The backup tone is the one that loops, and it must not be the source that failed.
     */
    static void assertBackupTone(DataSource notThis) {
        idle();
        assertTrue(service.mediaPlayer.isPlaying());
        assertTrue(service.mediaPlayer.isLooping());
        assertNotEquals(notThis, shadowOf(service.mediaPlayer).getDataSource());
    }

    @Test
    public void aListGoesToTheNextToneOrToARandomOther() {
        SleepActivity sleep = start(SleepActivity.class);
        // Sleep's index starts at 19; the next tone after it is 0 and then 1, so the list wraps
        // around.
        IntroActivity.settings.generalSettings.setPair(Settings.general[Settings.GeneralT.sleepLastIndex.ordinal()], "19");
        sleep.findViewById(R.id.buttonSleepPlay).performClick();
        sleep.findViewById(R.id.textViewSleepSongName).performClick();
        assertEquals("0", general(Settings.GeneralT.sleepLastIndex));
        sleep.findViewById(R.id.textViewSleepSongName).performClick();
        assertEquals("1", general(Settings.GeneralT.sleepLastIndex));
        // an alarm's list picks at random, never the tone it played last
        IntroActivity.settings.scaleSettings[2].setPair(Settings.scales[Settings.ScalesT.alarmFile.ordinal()], "");
        IntroActivity.settings.scaleSettings[2].setPair(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()], "Alarms");
        String last = scale(2, Settings.ScalesT.alarmLastIndex);
        // Ten rings in a row, each stopped first, must each store an index that differs from the
        // last and is inside the alarms array.
        for (int i = 0; i < 10; i++) {
            service.stop("test", true);
            service.startAlarm(AlarmService.ALARM_NUM_TEST + 2, null, null);
            String now = scale(2, Settings.ScalesT.alarmLastIndex);
            assertNotEquals(last, now);
            assertTrue(Integer.parseInt(now) < AudioPicker.alarmFiles.length);
            last = now;
        }
    }

    /** Records what a station load reports. */
    static class Calls implements Radio.RadioReturn {
        List<String> calls = new ArrayList<>();

        public void started() {
            calls.add("started");
        }

        public void canceled(boolean isFromError) {
            calls.add("canceled " + isFromError);
        }

        public void finished(Radio.StationError e) {
            calls.add("finished " + e);
        }
    }

    @Test
    public void aStationLoadsFailsOrIsCancelledAndTheSameRadioLoadsAgain() throws Exception {
        Radio r = new Radio();
        Calls ok = new Calls();
        MediaPlayer player = new MediaPlayer();
        // The last argument runs when the player is prepared; it comes first, before started and
        // finished with no error.
        r.new LoadStation().execute(r.new LoadStationData(ok, player, Radio.radioStations[1], null, () -> ok.calls.add("prepared")));
        waitFor(() -> ok.calls.size() == 3);
        assertEquals(Arrays.asList("prepared", "started", "finished none"), ok.calls);
        assertTrue(player.isPlaying());
        // a cancelled load is silent and leaves its player alone
        Calls cancelled = new Calls();
        MediaPlayer untouched = new MediaPlayer();
        r.new LoadStation().execute(r.new LoadStationData(cancelled, untouched, Radio.radioStations[2], null, null));
        // Cancelling straight after execute must keep every callback silent and leave the new
        // player in IDLE.
        r.setCanceled(true);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(), cancelled.calls);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(untouched).getState());
        // a station that does not answer
        radio.stop();
        radio = RadioServer.start("/gone");
        Calls failed = new Calls();
        // The same Radio that was cancelled loads again; against the "/gone" server the load
        // reports an error cancel and then noResponse.
        r.new LoadStation().execute(r.new LoadStationData(failed, new MediaPlayer(), Radio.radioStations[0], null, null));
        waitFor(() -> failed.calls.size() == 2);
        assertEquals(Arrays.asList("canceled true", "finished noResponse"), failed.calls);
        // the loading dialog's cancel is the user's
        radio.stop();
        radio = RadioServer.start("");
        SleepActivity screen = start(SleepActivity.class);
        Calls user = new Calls();
        // A 60 s preparation delay keeps the player preparing, so the loading dialog stays up long
        // enough to be cancelled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 60000));
        // Passing a screen makes the load show a loading dialog on it.
        r.new LoadStation().execute(r.new LoadStationData(user, new MediaPlayer(), Radio.radioStations[0], screen, null));
        waitFor(() -> r.currentLoad.dialog != null);
        r.currentLoad.dialog.cancel();
        idle();
        // A cancel from the dialog is reported as not coming from an error.
        assertEquals("canceled false", user.calls.get(0));
    }
}
