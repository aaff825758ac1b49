/*
 * Plays alarm, pre-alarm and sleep audio from a long-lived Android service, choosing built-in
 * sampled sounds, MediaStore tracks or internet radio stations according to the shared settings.
 * Each start method sets the static currState and scaleNum, calls readSettings to copy that mode's
 * choices into fields, then calls getAudioFile, which picks and saves a list position and calls
 * initMediaPlayer. The prepared callback, onPrepared, applies the level through setVolume and
 * starts playback; onCompletion moves through song lists or stops, and stop tears down players,
 * timers and vibration. Timer tasks post Runnables to one Handler, which onStartCommand creates
 * along with the timers and audio manager, so it must run before any start method.
 */
package com.ixronix.surefirealarmlib;

import static com.ixronix.surefirealarmlib.AudioPicker.*;
import static com.ixronix.surefirealarmlib.Settings.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ixronix.surefirealarmlib.Radio.RadioPrepared;
import com.ixronix.surefirealarmlib.Radio.RadioReturn;
import com.ixronix.surefirealarmlib.Radio.StationError;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the MediaPlayer error, prepared and completion listeners itself, so every player it
 * creates reports back into onError, onPrepared and onCompletion on this same instance.
 */
public class AlarmService extends Service implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	/**
	 * Callbacks for the sleep screen, stored statically by sleepStart. setFileName receives the
	 * stored sleep audio name each time getAudioFile loads a track in sleep mode, and stop is
	 * called when sleep playback ends by its timer, by a permanent loss of audio focus, or because
	 * a pre-alarm or alarm takes over.
	 */
	interface SleepCalls{
		void setFileName(String fileName);
		void stop();
	}
	
	/**
	 * Static hook told that an alarm has ended, either when a play-once alarm completes or when
	 * its off timer fires; it may be null and is checked before each call.
	 */
	interface AlarmFinishedCalls{
		void finished();
	}
	/**
	 * Fallback radio callback that initMediaPlayer uses when the caller passes none, as happens
	 * for timer-started alarms and for onCompletion; only a cancel caused by an error does
	 * anything, and it plays the backup tone.
	 */
	class AlarmServiceRadioReturn implements RadioReturn{

		@Override
		public void started() {}
		@Override
		public void canceled(boolean isFromError) {
			if(isFromError){
				playErrorTone();
			}
		}
		@Override
		public void finished(StationError stationError) {}
		
	}
	/**
	 * Handed to the station loader; when the stream is ready it runs the same volume setup that
	 * onPrepared runs for local files, including audio focus and raising the alarm stream, and
	 * fades in only if allowVolumeFadeIn is still true.
	 */
	class AlarmServiceRadioPrepared implements RadioPrepared{
		@Override
		public void prepared() {
			setVolume(true, allowVolumeFadeIn);
		}
	}

	/**
	 * Assigned from IntroActivity.settings in onStartCommand; readSettings, getAudioFile,
	 * initMediaPlayer and playErrorTone all read it, so nothing may play before that first start
	 * command.
	 */
	public static Settings settings;
	public static SleepCalls sleepCalls;
	public static AlarmFinishedCalls alarmFinishedCalls;
	
	/**
	 * Static so it outlives one instance: onStartCommand sets up only while it is false, onDestroy
	 * clears it so a new instance sets up again, and updateNotification does nothing while it is
	 * false.
	 */
	static boolean hasBeenStarted = false;
	
	/**
	 * Clients in the same process bind and call LocalBinder.getService to reach this instance and
	 * call its public start and stop methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		AlarmService getService() {
			return AlarmService.this;
		}
	}
	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}
	/**
	 * The cursor is closed here because getAudioFile leaves its last query open in musiccursor.
	 * Passing true to stop also removes any pending timed alarm start, so no alarm is started
	 * after the service is gone.
	 */
	public void onDestroy() {
		if(musiccursor != null){
			musiccursor.close();
		}
		stop("AlarmService.onDestroy", true);
		// a new instance of the service sets itself up again
		hasBeenStarted = false;
	}

	/**
	 * Alarm numbers at or above this are test plays: their scale is the alarm number minus this
	 * value, so 102 plays scale 2, and no per-alarm settings are read for them.
	 */
	static final int ALARM_NUM_TEST = 100; 
	static final long SWITCH_TIME_ADJUSTMENT = 30; // milliseconds subtracted from the sample length when switching media players in bug mode
	/**
	 * Both negative durations make initMediaPlayer skip its off timer, so such audio ends only
	 * through onCompletion, stop or another start; onCompletion treats only ALERT_DURATION_ONCE as
	 * the end of an alarm.
	 */
	static final int ALERT_DURATION_LOOPING = -1;  // duration for alarms that are set to loop
	static final int ALERT_DURATION_ONCE = -2;  // duration for alarms that are only set to play once (music)
	
	public static int debugCPUMinutesOn = 0;
	public static int debugCPUMinutesOff = 0;
	static AlarmManager debugAm;
	static PendingIntent debugCPUSender;
	/**
	 * Two-player mode is used only when this is true and the audio is a looping built-in resource,
	 * as computed in initMediaPlayer.
	 */
	static boolean isBugPresent = false;
	/**
	 * Set by volumeKeyPressed and cleared whenever setVolume does its stream setup for a new
	 * start.
	 */
	static boolean volumeButtonPressed = false;

	/**
	 * Set by scheduleNotification, which replaces the pending midnight refresh each time it runs.
	 */
	static AlarmManager am;
	static PendingIntent amSender;
	static NotificationManager notificationManager;
	/**
	 * Shared by notificationOn, updateNotification and onStartCommand; updateNotification rebuilds
	 * it in place, and startForeground uses it with the same id 1 that notify and cancel use.
	 */
	static Notification notification;

	boolean isBugMode = false; 	// force 1 media player to start just after other ends.  only used on resource
								// files that are looping.  deals with audio fade in bug.
	boolean mp1Started = false; // true while the first media player is the one playing.  used in
								// bug mode only
	boolean mp2Started = false; // true while the second media player is the one playing.  used in
								// bug mode only
	boolean isFirstLoop = false; // is this the first loop or are we looping back to the first mp
	long sampleDuration = 0; // how long in MILLISECONDS is the media sample
	static final int NO_FADE_IN = -1; // is the audio fading in or full volume.  "full volume" equals "no fade in".
	static final int VOLUME_SYSTEM = -1; // is this to be controlled by the system volume?
	float refinedAlarmVolume = 1; // the volume of the alarm that has been refined by the actual alarm volume (silent, low, medium...)
	float loweredAlarmVolume = 1; // the volume of the alarm that has been lowered by when a second alarm goes off
	boolean isDucked = false; // true when audiofocus has been lost and volume should be lowered
	boolean allowVolumeFadeIn = true; // if true, allow the volume to fade in (if the user has also set it in settings).  if false, fade in is being turned off because the next track is being started in the mediaPlayer.onCompletion
	
	MediaPlayer mediaPlayer;
	MediaPlayer mediaPlayer2; // only used in BUG MODE
	AssetFileDescriptor afd;
	AssetFileDescriptor afd2;
	Radio radio;
	Timer alarmStartTimer;
	TimerTask alarmStartTimerTask;
	Timer mpSwitchTimer;
	TimerTask mpSwitchTimerTask;
	Timer offTimer;
	TimerTask offTimerTask;
	Timer fadeTimer;
	TimerTask fadeTimerTask;
	Cursor musiccursor;
	AudioManager audioManager;
	int systemAlarmVolume = VOLUME_SYSTEM; // when we swap out the volume for the alarm, what to swap back on finish
	/**
	 * Start time in wall-clock milliseconds for the current play; the fade-in, the sleep fade-out
	 * and the alarm off timer all measure elapsed time from it, so loading another track within
	 * one start keeps the same schedule.
	 */
	long alarmStartedTime = 0;
	int preAlarmStoppedSeekPos = -1; // if the prealarm is stopped, this is where in the mp it stopped at
	int preAlarmStoppedIndex = -1; // if the prealarm is stopped, this is the last used index, which should just be one it played
	/**
	 * Set by continuePreAlarm when a saved position exists for a non-looping track, and cleared by
	 * onPrepared once it has sought there, so the seek happens on only one prepare.
	 */
	boolean preAlarmContinueMode = false;
	
	android.os.Vibrator vibrator;
	Timer vibratorOffTimer;
	TimerTask vibratorOffTimerTask;
	/**
	 * Created in onStartCommand. Timer tasks run on the timer's own thread, so they post Runnables
	 * here instead of touching players directly; each Runnable is kept in a field so a later call
	 * can remove it before it runs.
	 */
	Handler handler;
	Runnable mpSwitchRunnable;
	Runnable alarmStartRunnable;
	Runnable backupAlarmRunnable;
	Runnable offRunnable;
	Runnable vibratorRunnable;
	Runnable fadeRunnable;
	
	
	static enum GetAudioMode {alarm, preAlarm, sleep, stopped};
	/**
	 * Static and shared with callers; stop sets it to stopped, and the start methods compare
	 * against it to decide whether a repeated start is ignored.
	 */
	static GetAudioMode currState = GetAudioMode.stopped;

	/**
	 * Reset to -1 by stop; startAlarm ignores a request for the same number only while the state
	 * is alarm.
	 */
	int playingAlarmNum = VOLUME_SYSTEM; // a quick way to track which alarm is playing

	String alarmFile = null;
	SortTypeT alarmAudioType = null;
	String alarmAudioCatagory = null;
	/**
	 * Position within the chosen list or sampled table; -1 makes getAudioFile choose a fresh
	 * position, and after each choice the value is saved back to the settings for the current
	 * mode.
	 */
	int alarmLastIndex = 0;
	
	/**
	 * Seconds of play before the off timer stops an alarm, or one of the two negative duration
	 * values.
	 */
	int alertDurationSec = -1;
	boolean alertAutoLoop = false;
	boolean isSongList = false; // is this effectively a list of songs (genre, artist, etc...)
	/**
	 * Zero-based index into settings.scaleSettings; per-alarm settings store the scale one-based,
	 * which is why the start methods subtract one.
	 */
	int scaleNum;

	/**
	 * 100 means setVolume raises the alarm stream to its maximum and the audible level comes from
	 * refinedAlarmVolume on the player; VOLUME_SYSTEM leaves the stream as the user set it.
	 */
	int alarmVolume = -1;
	int fadeInSeconds = -1;
	/**
	 * Pattern for Vibrator.vibrate, repeated from index 0, alternating wait and vibrate times in
	 * milliseconds; null means no vibration.
	 */
	long[] vibratorPattern = null;

	/**
	 * Alarm-state audio ignores every loss, so an alarm keeps sounding over other apps, while
	 * pre-alarm and sleep audio stop on a permanent loss and are lowered on a transient one.
	 */
	AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener(){
		public void onAudioFocusChange(int focusChange){
			Settings.doutsub("audiofocus changed to " + focusChange);
			switch(focusChange){
			case AudioManager.AUDIOFOCUS_LOSS:
				// if we are top alarm priority, then we ignore other apps
				if(currState != GetAudioMode.alarm){
					// Read before stop, because stop resets currState to stopped.
					boolean wasSleeping = currState == GetAudioMode.sleep;
					stop("AlarmService.onAudioFocusChangeListener", false);
					if(wasSleeping){
						sleepCalls.stop();
					}
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// if we are top alarm priority, then we ignore other apps
				if(currState != GetAudioMode.alarm){
					// Ducking only changes the player level; with both arguments false setVolume
					// neither touches the stream nor starts a fade, and the ducked level takes
					// precedence over the normal and fading ones.
					isDucked = true;
					setVolume(false, false);   
				}
				break;
			// A regain clears ducking in any state and restores the refined and lowered level
			// without restarting a fade.
			case AudioManager.AUDIOFOCUS_GAIN:
				isDucked = false;
				setVolume(false, false); 
				break;
			}
		}
	};
	
	/**
	 * Copies the settings for the current mode into fields, so currState, scaleNum and, for
	 * alarms, playingAlarmNum must be set before it runs. It re-enables fade-in, which
	 * onCompletion turns off while moving to the next song, and an enum choice not listed in a
	 * switch leaves that field as the previous start left it.
	 */
	private void readSettings(){
		allowVolumeFadeIn = true;
		switch(currState){
		case sleep:
			alarmFile = settings.generalSettings.getPairValue(general[GeneralT.sleepFile.ordinal()]);
			alarmAudioType = SortTypeT.values()[Integer.valueOf(settings.generalSettings.getPairIndex(general[GeneralT.sleepAudioType.ordinal()]))];
			alarmAudioCatagory = settings.generalSettings.getPairValue(general[GeneralT.sleepAudioCatagory.ordinal()]);
			alarmLastIndex = Integer.valueOf(settings.generalSettings.getPairValue(general[GeneralT.sleepLastIndex.ordinal()]));
			// An empty file name means a category such as a genre or artist was picked instead of
			// one file; getAudioFile then picks from the list and onCompletion moves on to the
			// next song.
			if(alarmFile=="")
				isSongList = true;
			else
				isSongList = false;
			
			// Stored in minutes, so 30 gives 1800 seconds; in sleep mode initMediaPlayer sets no
			// off timer, and the end comes from sleepSetTimeEnd instead.
			alertDurationSec = Integer.valueOf(settings.generalSettings.getPairValue(general[GeneralT.sleepTime.ordinal()]))*60;

			if(alarmAudioType == SortTypeT.alarms || alarmAudioType == SortTypeT.ambients){
				alertAutoLoop = true;
			} else
				alertAutoLoop = false;
				
			
			alarmVolume = VOLUME_SYSTEM; // sleep time is set to system volume
			fadeInSeconds = NO_FADE_IN; // there should be no fade in for sleep time
			break;
		case preAlarm:
			alarmFile = settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.preAlarmFile.ordinal()]);
			alarmAudioType = SortTypeT.values()[Integer.valueOf(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.preAlarmAudioType.ordinal()]))];
			alarmAudioCatagory = (settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.preAlarmAudioCatagory.ordinal()]));
			alarmLastIndex = Integer.valueOf((settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.preAlarmLastIndex.ordinal()])));
			if(alarmFile=="")
				isSongList = true;
			else
				isSongList = false;

			// Pre-alarm sound runs until the real alarm replaces it, so sampled sounds loop and
			// song lists run without an end time; only a single song is marked to play once and
			// end.
			if(alarmAudioType == SortTypeT.alarms || alarmAudioType == SortTypeT.ambients){
				alertDurationSec = ALERT_DURATION_LOOPING;  // we should be playing this until the real alert goes off
				alertAutoLoop = true;
			} else {
				// we watch the time elapsed instead for songlist
				alertAutoLoop = false;
				if(isSongList){
					alertDurationSec = ALERT_DURATION_LOOPING;
				} else{
					alertDurationSec = ALERT_DURATION_ONCE;  // songs only END
				}
			} 
			
			// With a chosen level the alarm stream is raised to its maximum and the player is
			// scaled instead, so low plays at 0.05 of the maximum stream; a value not listed here,
			// such as noPreAlarm, leaves both fields unchanged.
			PreAlarmVolumeT alarmPreVolumeEnum = PreAlarmVolumeT.values()[Integer.valueOf(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.preAlarmVolume.ordinal()]))];
			switch (alarmPreVolumeEnum){
			case system: alarmVolume=VOLUME_SYSTEM; refinedAlarmVolume=1; break;
			case veryLow: alarmVolume=100; refinedAlarmVolume=.02f; break;
			case low: alarmVolume=100; refinedAlarmVolume=.05f; break;
			case medium: alarmVolume=100; refinedAlarmVolume=.18f; break;
			case full: alarmVolume=100; refinedAlarmVolume=.6f; break; 
			}
			
			// Pre-alarm fades range from none to five minutes; continuePreAlarm later overrides
			// this with 5 seconds.
			PreAlarmFadeInT preAlarmFadeIn = PreAlarmFadeInT.values()[Integer.valueOf(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.preAlarmFade.ordinal()]))];
			switch (preAlarmFadeIn){
			case instant: fadeInSeconds=NO_FADE_IN; break;
			case sec30: fadeInSeconds=30; break;
			case min1: fadeInSeconds=60; break;
			case min5: fadeInSeconds=300; break;
			}  	
			break;
		case alarm:
			boolean isCustomAlarm;
			// Test plays have no entry in alarmSettings, so they always use the scale's own audio.
			if(playingAlarmNum < ALARM_NUM_TEST){
				isCustomAlarm = (settings.alarmSettings[playingAlarmNum].getPairIndex(alarms[AlarmsT.customAudioOn.ordinal()]) == OnOffT.on.ordinal());
			} else{
				isCustomAlarm = false;
			} 
			if(isCustomAlarm){
				alarmFile = settings.alarmSettings[playingAlarmNum].getPairValue(alarms[AlarmsT.customFile.ordinal()]);
				alarmAudioType = SortTypeT.values()[Integer.valueOf(settings.alarmSettings[playingAlarmNum].getPairIndex(alarms[AlarmsT.customAudioType.ordinal()]))];
				alarmAudioCatagory = (settings.alarmSettings[playingAlarmNum].getPairValue(alarms[AlarmsT.customAudioCatagory.ordinal()]));
				alarmLastIndex = Integer.valueOf((settings.alarmSettings[playingAlarmNum].getPairValue(alarms[AlarmsT.customLastIndex.ordinal()])));
			} else{
				alarmFile = settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.alarmFile.ordinal()]);
				alarmAudioType = SortTypeT.values()[Integer.valueOf(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.alarmAudioType.ordinal()]))];
				alarmAudioCatagory = (settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.alarmAudioCatagory.ordinal()]));
				alarmLastIndex = Integer.valueOf((settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.alarmLastIndex.ordinal()])));
			}
			if(alarmFile=="")
				isSongList = true;
			else
				isSongList = false;
			
			// Any choice other than the three timed ones means play once.
			AlertDurationT alertDuration = AlertDurationT.values()[settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.alarmDuration.ordinal()])];
			switch (alertDuration){
			case min10: alertDurationSec=600; break;
			case min30: alertDurationSec=1800; break;
			case hr2: alertDurationSec=7200; break;
			default: alertDurationSec=ALERT_DURATION_ONCE; break;
			}

			// Sampled sounds cannot end on their own, so a play-once choice becomes looping: an
			// alarm-type sample with that choice loops until stop or another start.
			if(alarmAudioType == SortTypeT.alarms || alarmAudioType == SortTypeT.ambients){
				alertAutoLoop = true;
				if(alertDurationSec == ALERT_DURATION_ONCE){
					alertDurationSec = ALERT_DURATION_LOOPING;  // sampled alerts loop instead of playing once
				}
			} else{
				alertAutoLoop = false;
			} 

			// Silent keeps the stream raised but sets the player level to 0, and startAlarm then
			// skips loading audio altogether.
			AlertVolumeT alarmVolumeEnum = AlertVolumeT.values()[settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.alarmVolume.ordinal()])];
			switch (alarmVolumeEnum){
			case system: alarmVolume=VOLUME_SYSTEM; refinedAlarmVolume=1; break;
			case silent: alarmVolume=100; refinedAlarmVolume=0; break; // we take audiofocus and we mute
			case veryLow: alarmVolume=100; refinedAlarmVolume=.04f; break;
			case low: alarmVolume=100; refinedAlarmVolume=.12f; break;
			case medium: alarmVolume=100; refinedAlarmVolume=.32f; break;
			case full: alarmVolume=100; refinedAlarmVolume=1; break; 
			}
			
			AlertFadeInT alertFadeIn = AlertFadeInT.values()[Integer.valueOf(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.alarmFade.ordinal()]))];
			switch (alertFadeIn){
			case instant: fadeInSeconds=NO_FADE_IN; break;
			case sec5: fadeInSeconds=5; break;
			case sec30: fadeInSeconds=30; break;
			case min1: fadeInSeconds=60; break;
			}

			// With {1000, 1000} the device waits one second and vibrates one second, repeating
			// until stopVibrator cancels it.
			AlertVibrateTypeT alertVibrateType = AlertVibrateTypeT.values()[Integer.valueOf(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.alarmVibePulse.ordinal()]))];
			switch (alertVibrateType){
			case vibrateOff: vibratorPattern = null; break;
			case longPulse: vibratorPattern = new long[] {1000, 1000}; break;
			case shortPulse: vibratorPattern = new long[] {150, 300}; break;
			case full: vibratorPattern = new long[] {100, 1400}; break; 
			case varied: vibratorPattern = new long[] {500, 1000, 500, 300}; break; 
			}
			break;
		}
	}

	
	
	/**
	 * Draws an index from 0 to maxIndex - 1 that differs from currIndex and, on free builds, is
	 * not paid-only for sampled types. After the first rejection indexOK stays false, so the loop
	 * runs all five passes, re-checking the current pick each time and drawing again only when it
	 * fails; the last pick is returned even if it still fails. A maxIndex of 0 yields 0.
	 */
	private int getRandomIndex(int currIndex, int maxIndex){
		int oldAlarmLastIndex = currIndex;
		int returnIndex = (int) (Math.random()*maxIndex);
		boolean indexOK = true;
		int numTries = 0;

		do{
			if(returnIndex == oldAlarmLastIndex){
				returnIndex = (int) (Math.random()*maxIndex);
				indexOK = false;
				System.out.println("same as last!");
			}
			switch(build){
			case free:
			case freeDebug:
				switch(alarmAudioType){
				case alarms:
					if(alarmPaidOnly[returnIndex]){
						returnIndex = (int) (Math.random()*maxIndex);
						indexOK = false;
						System.out.println("paid alarm only!");
					}
					break;
				case ambients:
					if(ambientPaidOnly[returnIndex]){
						returnIndex = (int) (Math.random()*maxIndex);
						indexOK = false;
						System.out.println("paid ambient only!");
					}
					break;
				}				
				break;
			}
			numTries++;
		} while(!indexOK && numTries < 5);

		if(returnIndex < 0) returnIndex = 0;
		return returnIndex;
	}

	/**
	 * Steps one past currIndex and wraps, so currIndex 4 with maxIndex 5 gives 0. On free builds
	 * each pass skips one paid-only sampled entry, so at most five are skipped and the index
	 * reached after the fifth skip is not checked again.
	 */
	private int getNextIndex(int currIndex, int maxIndex){
		int returnIndex = currIndex + 1;
		if(returnIndex >= maxIndex) returnIndex = 0;

		boolean indexOK = true;
		int numTries = 0;

		do{
			switch(build){
			case free:
			case freeDebug:
				switch(alarmAudioType){
				case alarms:
					if(alarmPaidOnly[returnIndex]){
						returnIndex++;
						if(returnIndex >= maxIndex) returnIndex = 0;
						indexOK = false;
						System.out.println("paid alarm only!");
					}
					break;
				case ambients:
					if(ambientPaidOnly[returnIndex]){
						returnIndex++;
						if(returnIndex >= maxIndex) returnIndex = 0;
						indexOK = false;
						System.out.println("paid ambient only!");
					}
					break;
				}				
				break;
			}
			numTries++;
		} while(!indexOK && numTries < 5);

		if(returnIndex < 0) returnIndex = 0;
		return returnIndex;
	}

	/**
	 * Picks the audio for the mode and starts loading it. A set file name is used as it is;
	 * otherwise the position comes from a MediaStore query or the sampled tables, advanced or
	 * randomized when asked or when the stored position is -1. The position is saved to settings,
	 * initMediaPlayer is called, and the result is the sample title for built-in sounds, or the
	 * file path or station index otherwise, null when a query fails.
	 */
	private String getAudioFile(final GetAudioMode mode, final boolean incrementAlarmLastIndex, final boolean isRandomized, final Activity activity, final RadioReturn radioReturn){
		String returnString = null;
		int maxFiles = 0;
		if(alarmFile == ""){  // no single file set, so pick one from the selected list
			// musiccursor holds the previous query; it is closed before being replaced.
			if(musiccursor != null) musiccursor.close();
			Uri search = null;
			String[] proj = null;
			String sort = null;
			String where = null;
			int index = 0;
			String projID = null;
			String projName = null;
			String projFile = null;

			String filterCatagory = null;
			String newWhereID = null;

			// pull out the appropriate ID from the service MediaStore cursor if we are a genre or playlist
			// so that we can move the seeker to the appropriate id in the specific sub-cursor
			switch (alarmAudioType){
			case genres:
				search = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
				projID = MediaStore.Audio.Genres._ID;
				projName = MediaStore.Audio.Genres.NAME;
				break;
			case playlists:
				search = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
				projID = MediaStore.Audio.Playlists._ID;
				projName = MediaStore.Audio.Playlists.NAME;
				break;
			default:
				break;
			}

			// Genres and playlists are looked up by name first: the _ID of the first row matching
			// alarmAudioCatagory selects the member list queried below. Any failure leaves
			// newWhereID null, and the file result is then null.
			switch (alarmAudioType){
			case genres:
			case playlists:
				proj = new String[] {projID, projName};
				where = "("+projName+" == ?)";
				sort = projName;
				musiccursor =  getContentResolver().query(search, proj, where, new String[]{String.valueOf(alarmAudioCatagory)}, sort);
				try{
					index = musiccursor.getColumnIndexOrThrow(projID);
					musiccursor.moveToPosition(0);
					newWhereID = musiccursor.getString(index);
				}  	catch (Exception e)	{
					newWhereID = null;
				}
				break;
			default: break;
			}						

			// depending on the catagory, filter the track list by the selected catagory
			switch (alarmAudioType){
			case artists: filterCatagory = MediaStore.Audio.Media.ARTIST; break;
			case albums: filterCatagory = MediaStore.Audio.Media.ALBUM; break;
			case genres:
				if(newWhereID != null)
					search = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(newWhereID));
				break;
			case playlists:
				if(newWhereID != null)
					search = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(newWhereID));
				break;
			default: break;
			}

			// cycle through the mediastore to produce the appropriate file name
			switch (alarmAudioType){
			case main:
			case all_songs:
			case artists:
			case albums:
				// query mediastore for data
				search = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				projID = MediaStore.Audio.Media._ID;
				projName = MediaStore.Audio.Media.DISPLAY_NAME;
				projFile = MediaStore.Audio.Media.DATA;
				proj = new String[] {projID, projName, projFile};
				
				try{
					sort = projName;
					// All-songs and main list every track with a display name; artists and albums
					// add an equality filter on the matching column bound to alarmAudioCatagory.
					// Any query or column failure in this block is swallowed and the result stays
					// null.
					if(alarmAudioType == SortTypeT.all_songs || alarmAudioType == SortTypeT.main){
						where = "(("+projName+" NOTNULL) AND ("+projName+" != '' ))";
						musiccursor =  getContentResolver().query(search, proj, where, null, sort);
					} else{
						where = "(("+projName+" NOTNULL) AND ("+projName+" != '' ) AND ("+filterCatagory+"=?))";
						musiccursor =  getContentResolver().query(search, proj, where, new String[]{alarmAudioCatagory}, sort);
					}
					if(isRandomized){
						doutsub("randomized playback");
					} 
					index = musiccursor.getColumnIndexOrThrow(projFile);
					// if incrementAlarmLastIndex, then we've been asked to move on to the next file (previous file completed)
					// or if alarmLastIndex is invalid
					if(incrementAlarmLastIndex || alarmLastIndex == -1){
						if(isRandomized){
							alarmLastIndex = getRandomIndex(alarmLastIndex, musiccursor.getCount());
						} else{
							alarmLastIndex = getNextIndex(alarmLastIndex, musiccursor.getCount());
						}
					} 
					// A stored position past the end, such as 12 after the list shrank to 10
					// tracks, leaves the cursor after the last row, so playback wraps to the first
					// track and the saved position becomes 0.
					musiccursor.moveToPosition(alarmLastIndex);
					if(musiccursor.isAfterLast()){
						musiccursor.moveToPosition(0);
						alarmLastIndex = 0;
					} 
	 				returnString = (musiccursor.getString(index));
				}  	catch (Exception e)	{}
				break;
			case genres:
			case playlists:
				// query mediastore for data including ID field
				projID = MediaStore.Audio.Media._ID;
				projName = MediaStore.Audio.Media.DISPLAY_NAME;
				projFile = MediaStore.Audio.Media.DATA;
				proj = new String[] {projID, projName, projFile};
				sort = projName;
				where = "(("+projName+" NOTNULL) AND ("+projName+" != '' ))";
				
				if(newWhereID != null){
					try{
						// The name lookup cursor is closed before the member query reuses the
						// field.
						musiccursor.close();
						musiccursor =  getContentResolver().query(search, proj, where, null, sort);
						index = musiccursor.getColumnIndexOrThrow(projFile);
						if(incrementAlarmLastIndex || alarmLastIndex == -1){
							if(isRandomized){
								alarmLastIndex = getRandomIndex(alarmLastIndex, musiccursor.getCount());
							} else{
								alarmLastIndex = getNextIndex(alarmLastIndex, musiccursor.getCount());
							}
						} 
						musiccursor.moveToPosition(alarmLastIndex);
						if(musiccursor.isAfterLast()){
							musiccursor.moveToPosition(0);
							alarmLastIndex = 0;
						} 
						returnString = (musiccursor.getString(index));
					}  	catch (Exception e)	{
						returnString = null;
					}
				} else{
					returnString = null;
				}
				break;
			case alarms:
			case ambients:
				// For sampled sounds the position itself is the result; it is turned into a
				// resource, length and title below, after being saved.
				if(alarmAudioType == SortTypeT.alarms){
					maxFiles = alarmFiles.length;
				}else{
					maxFiles = ambientFiles.length;
				}
				if(incrementAlarmLastIndex || alarmLastIndex == -1){
					if(isRandomized){
						alarmLastIndex = getRandomIndex(alarmLastIndex, maxFiles);
					} else{
						alarmLastIndex = getNextIndex(alarmLastIndex, maxFiles);
					}
				} 
				if(alarmLastIndex >= maxFiles){
					alarmLastIndex = 0;
				} 
				returnString = String.valueOf(alarmLastIndex);
				break;
			}
		} else{
			returnString = alarmFile;
		}
		// Clamped so a negative position is never saved.
		if(alarmLastIndex < 0) alarmLastIndex = 0;
		doutsub("alarmlastindex changed to " + alarmLastIndex);

		// Saving per mode lets the next start of that mode continue from, or move past, the last
		// track.
		switch(mode){
		case alarm:
			// A custom tone list keeps its position with the alarm, where readSettings reads it.
			if(playingAlarmNum < ALARM_NUM_TEST && settings.alarmSettings[playingAlarmNum].getPairIndex(alarms[AlarmsT.customAudioOn.ordinal()]) == OnOffT.on.ordinal())
				settings.alarmSettings[playingAlarmNum].setPair(alarms[AlarmsT.customLastIndex.ordinal()], String.valueOf(alarmLastIndex));
			else
			settings.scaleSettings[scaleNum].setPair(scales[ScalesT.alarmLastIndex.ordinal()], String.valueOf(alarmLastIndex));
			break;
		case preAlarm:
			settings.scaleSettings[scaleNum].setPair(scales[ScalesT.preAlarmLastIndex.ordinal()], String.valueOf(alarmLastIndex));
			break;
		case sleep:
			settings.generalSettings.setPair(general[GeneralT.sleepLastIndex.ordinal()], String.valueOf(alarmLastIndex));
			break; 
		}
		doutsub("calling initMediaPlayer for " + alarmAudioType.name());
		// The type decides the source: sampled types pass a raw resource, radio passes the station
		// index parsed from the result, and every other type passes the path as a file name.
		switch (alarmAudioType){
		case alarms:
			initMediaPlayer(true, false, null, alarmFiles[Integer.valueOf(returnString)], activity, radioReturn);
			// Only the two-player switch timer in onPrepared uses this length.
			sampleDuration = alarmLengths[Integer.valueOf(returnString)];  
			returnString = alarmTitles[Integer.valueOf(returnString)];
			break;
		case ambients:
			initMediaPlayer(true, false, null, ambientFiles[Integer.valueOf(returnString)], activity, radioReturn);
			sampleDuration = ambientLengths[Integer.valueOf(returnString)];  
			returnString = ambientTitles[Integer.valueOf(returnString)];
			break;
		case radio:
			initMediaPlayer(false, true, null, Integer.valueOf(returnString), activity, radioReturn);
				break;
		default:
			initMediaPlayer(false, false, returnString, 0, activity, radioReturn);
		}
		// The sleep screen is given the stored display name rather than the file path.
		if(currState == GetAudioMode.sleep){
			sleepCalls.setFileName(settings.generalSettings.getPairValue(general[GeneralT.sleepAudioName.ordinal()]));
		}
		return returnString;
	}

	/**
	 * Stops sound, vibration and timers and resets the playing state. Focus loss and the sleep end
	 * pass false, so a timed alarm start set by startPreAlarm or startSnooze still fires; true
	 * also removes that pending start.
	 */
	public void stop(String calledBy, boolean cancelAlarmBackOnTimer){
		doutsub("AlarmService: stop() called by " + calledBy + ", cancelBackOn:" + cancelAlarmBackOnTimer);
		stopAlarm("AlarmService.stop");
		currState = GetAudioMode.stopped;
		playingAlarmNum = VOLUME_SYSTEM;
		preAlarmContinueMode = false;
		
		if(cancelAlarmBackOnTimer){
			doutsub("alarm backup timer canceled");
			if(alarmStartRunnable != null)
				handler.removeCallbacks(alarmStartRunnable);
		}
	}

	/**
	 * Ignored while sleep or an alarm is already playing; a running pre-alarm is replaced, since
	 * initMediaPlayer releases the current players. currState is set before readSettings because
	 * readSettings switches on it.
	 */
	public void sleepStart(long playTimeEnd, SleepCalls sleepCallsP, boolean ignoreIsRandomized, final Activity activity, final RadioReturn radioReturn){
		doutsub("startSleep called", -1L);
		preAlarmContinueMode = false;

		if(currState == GetAudioMode.sleep || currState == GetAudioMode.alarm) return;

		currState = GetAudioMode.sleep;
		sleepCalls = sleepCallsP;
		loweredAlarmVolume = 1;
		refinedAlarmVolume = 1;
		alarmStartedTime = System.currentTimeMillis();
		readSettings();
		
		// With randomize on, a new random track is chosen; otherwise, or when ignoreIsRandomized
		// is true, the saved position is played again without advancing.
		if(settings.generalSettings.getPairValue(general[GeneralT.sleepRandomize.ordinal()]).equals(sleepRandomize[SleepRandomizeT.on.ordinal()]) && !ignoreIsRandomized){
			getAudioFile(currState, true, true, activity, radioReturn);
		} else{
			getAudioFile(currState, false, false, activity, radioReturn);
		}
		// playTimeEnd is a wall-clock time in milliseconds.
		sleepSetTimeEnd(playTimeEnd);
	}

	/**
	 * Sets when sleep playback stops and fades it out, and can be called again to move the end:
	 * the old tasks are cancelled and new ones made, since a cancelled TimerTask cannot be
	 * scheduled again. The level stays unchanged until three quarters of the time has passed, then
	 * falls linearly to 0 at the end.
	 */
	public void sleepSetTimeEnd(final long playTimeEnd){
		doutsub("sleepSetTimeEnd called", -1L);
		final float fadeTime = 0.75f; // fraction of the play time after which the volume starts fading out
		
		if(offTimerTask != null){ offTimerTask.cancel(); }
		offTimerTask = new TimerTask(){
			public void run(){
				// we set off runnable so we can remove the event if we cancel later
				TimerLog.add(TimerLog.AS_OT);
				if(offRunnable != null){  handler.removeCallbacks(offRunnable); }
				offRunnable = new Runnable() { 
			        public void run() { 
						TimerLog.add(TimerLog.AS_OR);
						doutsub("sleep stop being called by timer");
						// The state check makes this a no-op when a stop or an alarm has already
						// ended sleep playback.
						if(currState == GetAudioMode.sleep){
							stop("AlarmService.sleepSetTimeEnd", false);
							sleepCalls.stop();
						}
			        } 
			    }; 
				handler.post(offRunnable);
			}
		};
		// playTimeEnd must lie in the future, since Timer.schedule throws IllegalArgumentException
		// for a negative delay.
		offTimer.schedule(offTimerTask, playTimeEnd-System.currentTimeMillis()); 
		doutsub("Should End at:", playTimeEnd);

		if(fadeTimerTask != null){ fadeTimerTask.cancel(); }
		fadeTimerTask = new TimerTask(){
			public void run(){
				TimerLog.add(TimerLog.AS_FT);
				// we set off runnable so we can remove the event if we cancel later
				if(fadeRunnable != null){  handler.removeCallbacks(fadeRunnable); }
				fadeRunnable = new Runnable() { 
			        public void run() { 
						TimerLog.add(TimerLog.AS_FR);
						if(mediaPlayer != null){
							float newVolume;
							long duration = System.currentTimeMillis() - alarmStartedTime;
							long totalTime = playTimeEnd - alarmStartedTime;
							float percent = (float)duration/(float)totalTime; 
							// Compares whole percentages: with a 40 minute total, at 35 minutes
							// 100 * 35 / 40 is 87, above 75, and the level is 1 - (0.875 - 0.75) /
							// 0.25, which is 0.5, times the refined and lowered levels.
							if(100L*duration/totalTime > (long)(fadeTime*100)){
								newVolume = 1- (percent - fadeTime)/(1f-fadeTime);
								if(newVolume < 0) newVolume = 0;
								if(newVolume > 1) newVolume = 1;
								mediaPlayer.setVolume(refinedAlarmVolume*newVolume*loweredAlarmVolume, 
										refinedAlarmVolume*newVolume*loweredAlarmVolume);
							}
						}
			        } 
			    }; 
				handler.post(fadeRunnable);
			}
		};
		fadeTimer.scheduleAtFixedRate(fadeTimerTask, 1000, 1000);
	}
	
	/**
	 * Always advances past the current track, at random when the sleep randomize setting is on.
	 */
	public void sleepSkipSong(Activity activity, RadioReturn radioReturn){
		doutsub("sleepSkipSong called", -1L);
		preAlarmContinueMode = false;
		
		readSettings();
		if(settings.generalSettings.getPairValue(general[GeneralT.sleepRandomize.ordinal()]).equals(sleepRandomize[SleepRandomizeT.on.ordinal()])){
			getAudioFile(currState, true, true, activity, radioReturn);
		} else{
			getAudioFile(currState, true, false, activity, radioReturn);
		}
	}
	
	/**
	 * Resumes the pre-alarm after an alarm has taken over, at a lower level than before. alarmNum
	 * indexes alarmSettings directly, with no branch for test numbers. If the scale's pre-alarm is
	 * off, everything is stopped instead.
	 */
	public void continuePreAlarm(int alarmNum, final Activity activity, final RadioReturn radioReturn){
		doutsub("continuePreAlarm called", -1L);
		
		if(currState == GetAudioMode.preAlarm) return;
		scaleNum = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.scaleNum.ordinal()]))-1;

		PreAlarmVolumeT preAlarmVol = PreAlarmVolumeT.values()[Integer.valueOf(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.preAlarmVolume.ordinal()]))];
		switch (preAlarmVol){
		case noPreAlarm: doutsub("CANCELED continue prealarm due to prealarm being off");
			stop("AlarmService.continuePreAlarm", false);
			return;
		default: break;
		}
		stopVibrator();

		alarmStartedTime = System.currentTimeMillis();
		currState = GetAudioMode.preAlarm;
		doutsub("CONTINUING scale #" + scaleNum);
		doutsub("CONTINUING currState:" + currState.name());
		
		readSettings();
		// Louder pre-alarms are cut more: full at 0.6 times 0.4 plays at 0.24, while medium at
		// 0.18 times 0.6 plays at 0.108.
		if(refinedAlarmVolume > .4f){
			loweredAlarmVolume = .4f;
		} else{
			loweredAlarmVolume = .6f;
		}
		doutsub("preAlarmStoppedIndex=" + preAlarmStoppedIndex + ", preAlarmStoppedSeekPos=" + preAlarmStoppedSeekPos);
		// startAlarm saved the pre-alarm's track and position, so the same track is loaded again;
		// fade-in is forced to 5 seconds regardless of the setting.
		if(preAlarmStoppedIndex != -1) alarmLastIndex = preAlarmStoppedIndex;
		fadeInSeconds = 5;
		// Only non-looping tracks seek back; a looping sample simply restarts.
		if(preAlarmStoppedSeekPos != -1 && !alertAutoLoop){
			preAlarmContinueMode = true;
			doutsub("seeking...");
		}

		getAudioFile(currState, false, false, activity, radioReturn);
	}

	/**
	 * Drops or restores the current level, louder settings being cut more: 0.6 with 0.08 gives
	 * 0.048, while 0.18 with 0.15 gives 0.027. The vibrator is stopped either way.
	 */
	public void lowerVolume(boolean isLowered){
		doutsub("lowerVolume called, set to" + isLowered, -1L);

		if(isLowered){
			if(refinedAlarmVolume > .4f){
				loweredAlarmVolume = .08f;
			} else{
				loweredAlarmVolume = .15f;
			}
		} else{
			loweredAlarmVolume = 1;
		}
		if(mediaPlayer != null)
			setVolume(false, false);
		stopVibrator();
	}

	/**
	 * Starts a pre-alarm and, when timeTillNextAlarmStart is not -1, schedules the real alarm that
	 * many milliseconds later. A repeated call while a pre-alarm plays is ignored, and any saved
	 * pre-alarm position is cleared since this is a fresh start. A random track is always chosen.
	 */
	public void startPreAlarm(int alarmNum, long timeTillNextAlarmStart, final Activity activity, final RadioReturn radioReturn){
		preAlarmContinueMode = false;
		doutsub("startPreAlarm #" + alarmNum, -1L);
		
		if(currState == GetAudioMode.preAlarm) return;
		
		preAlarmStoppedSeekPos = -1;
		preAlarmStoppedIndex = -1;
		loweredAlarmVolume = 1;
		if(currState == GetAudioMode.sleep)
			sleepCalls.stop();
		alarmStartedTime = System.currentTimeMillis();
		if(alarmNum >= ALARM_NUM_TEST){
			scaleNum = alarmNum - ALARM_NUM_TEST;
		} else{
			scaleNum = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.scaleNum.ordinal()]))-1;
		}
		if(timeTillNextAlarmStart > -1) startNextAlarmTimer(alarmNum, timeTillNextAlarmStart, radioReturn);
		currState = GetAudioMode.preAlarm;
		doutsub("scale #" + scaleNum);
		doutsub("currState:" + currState.name());
		
		readSettings();

		getAudioFile(currState, true, true, activity, radioReturn);
	}

	/**
	 * Plays nothing now; it only schedules the alarm to start again after the delay.
	 */
	public void startSnooze(int alarmNum, long timeTillNextAlarmStart, final RadioReturn radioReturn){
		preAlarmContinueMode = false;
		startNextAlarmTimer(alarmNum, timeTillNextAlarmStart, radioReturn);
	}

	/**
	 * Replaces any pending timed start. If onStartCommand has not yet created the handler, nothing
	 * is scheduled. The alarm started from here gets a null activity, so a radio station shows no
	 * loading dialog.
	 */
	private void startNextAlarmTimer(final int alarmNum, long timeTillNextAlarmStart, final RadioReturn radioReturn){
		doutsub("set alarm backup timer to ", System.currentTimeMillis() + timeTillNextAlarmStart);
		if(alarmStartRunnable != null)
			handler.removeCallbacks(alarmStartRunnable);
		alarmStartRunnable = new Runnable() { 
	        public void run() { 
				TimerLog.add(TimerLog.AS_NA2);
				doutsub("start alarm backup", -1L);
				startAlarm(alarmNum, null, radioReturn);
	        } 
	    }; 
		if(handler != null)
			handler.postDelayed(alarmStartRunnable, timeTillNextAlarmStart);
	}

	/**
	 * Starts an alarm, replacing pre-alarm, sleep or a different alarm; the same number already
	 * ringing is ignored. The pre-alarm's track and position are saved first for continuePreAlarm.
	 * A silent alarm loads no audio but still reports started and still vibrates.
	 */
	public void startAlarm(int alarmNum, final Activity activity, final RadioReturn radioReturn){
		preAlarmContinueMode = false;
		if(currState == GetAudioMode.alarm){
			if(alarmNum == playingAlarmNum){
				return; // already playing this alarm number
			}
		}
		doutsub("startAlarm #" + alarmNum, -1L);
		
		if(currState == GetAudioMode.preAlarm){
			if (mediaPlayer != null) preAlarmStoppedSeekPos = mediaPlayer.getCurrentPosition(); 
			preAlarmStoppedIndex = alarmLastIndex;
		} else{
			preAlarmStoppedSeekPos = -1;
			preAlarmStoppedIndex = -1;
		}
		loweredAlarmVolume = 1;
		if(currState == GetAudioMode.sleep)
			sleepCalls.stop();
		playingAlarmNum = alarmNum;

		alarmStartedTime = System.currentTimeMillis();
		if(playingAlarmNum >= ALARM_NUM_TEST){
			scaleNum = playingAlarmNum - ALARM_NUM_TEST;
		} else {
			scaleNum = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.scaleNum.ordinal()]))-1;
		}
		currState = GetAudioMode.alarm;
		doutsub("scale #" + scaleNum);
		doutsub("currState:" + currState.name());

		readSettings();
		if(refinedAlarmVolume == 0){
			doutsub("silent alarm");
			if(radioReturn != null){
				radioReturn.started();
			}
		} else{
			getAudioFile(currState, true, true, activity, radioReturn);
		}
		
		// Vibration runs only in normal audio mode, not during a call, and a timer stops it after
		// 60 seconds; the old stop task is cancelled first so it cannot cut the new run short.
		if(vibratorPattern != null){
			if(audioManager.getMode() == AudioManager.MODE_NORMAL){
				if(vibrator == null) vibrator = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		        if(vibratorOffTimerTask != null) vibratorOffTimerTask.cancel();
		        if(vibratorOffTimer == null) vibratorOffTimer = new Timer();
		        vibrator.vibrate(vibratorPattern, 0);
				vibratorOffTimerTask = new TimerTask(){ 
					public void run(){ 
						TimerLog.add(TimerLog.AS_SV);
						stopVibrator();
					}
				};
				vibratorOffTimer.schedule(vibratorOffTimerTask, 60000);
			}
		}
	}

	/**
	 * Returns START_STICKY on every call, so the system recreates the service after killing it,
	 * and the new instance runs setup again because onDestroy cleared hasBeenStarted.
	 */
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Setup runs only on the first start command since the service was created. Later
		// commands keep the existing timers, handler, and settings.
		if(hasBeenStarted) return Service.START_STICKY;

		IntroActivity.initializeApp(getApplicationContext(), false, false, true);
		settings = IntroActivity.settings;
		doutsub("alarm service initiated");
		// Set before notificationOn below, because updateNotification posts nothing while it is
		// false.
		hasBeenStarted = true;
		currState = GetAudioMode.stopped;

		audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		fadeTimer = new Timer();
		offTimer = new Timer();
		alarmStartTimer = new Timer();
		handler = new Handler();

		if(settings.generalSettings.getPairIndex(general[GeneralT.showIcon.ordinal()]) == ShowIconT.yes.ordinal()){
			notificationOn(getApplicationContext());
		} else{
			notificationOff(getApplicationContext());
		}
		// Runs in the foreground only when a notification object exists, using the same id 1 as
		// notify and cancel.
		if(notification != null) startForeground(1, notification);

		// Debug builds send a broadcast every minute, starting one minute from now.
		if(build == BuildT.freeDebug || build == BuildT.plusDebug){
			final Intent digestIntent = new Intent(getApplicationContext(), DebugCPUTimeReceiver.class);
			debugCPUSender = PendingIntent.getBroadcast(getApplicationContext(), 2, digestIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			debugAm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			debugAm.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000*60, 1000*60, debugCPUSender);
		}

		return Service.START_STICKY;
	}

	public static void scheduleNotification(final Context context){
		// schedule a notification refresh just after midnight
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 15); // give 15 seconds after midnight
		// Adding one day after setting the time always targets the next midnight, so a call at
		// 22:40 fires at 00:00:15 the next day, and a call at 00:00:05 fires a full day later
		// rather than 10 seconds later.
		calendar.add(Calendar.DATE, 1); // tomorrow
		final Intent intent = new Intent(context, NotificationUpdateReceiver.class);
		// FLAG_CANCEL_CURRENT with request code 1 replaces any refresh scheduled earlier.
		amSender = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, calendar.getTimeInMillis(), amSender);
	}

	/**
	 * Creates the low-importance status channel, builds the ongoing notification, posts it through
	 * updateNotification and schedules the midnight refresh; the channel id here must match the
	 * one updateNotification sets.
	 */
	public static void notificationOn(final Context context){
		// push notification
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(new NotificationChannel("status", "SureFire Alarm Clock", NotificationManager.IMPORTANCE_LOW));
		notification = new Notification(R.drawable.status_icon, "SureFire Alarm Clock Started", System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		updateNotification(context);
		scheduleNotification(context);
	}

	/**
	 * Removes notification id 1 and clears notificationManager, which makes updateNotification do
	 * nothing until notificationOn runs again.
	 */
	public static void notificationOff(final Context context){
		if(notificationManager != null){
			notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			notificationManager.cancel(1);
			notificationManager = null;
		}
	}

	/**
	 * Chooses the second line from sleep playback, the next alarm time or the master switch state,
	 * and points a tap at the sleep screen or the intro screen. The notification is rebuilt from
	 * the existing one through recoverBuilder, stamped with the current time and reposted under id
	 * 1.
	 */
	public static void updateNotification(final Context context){
		if(!hasBeenStarted) return;
		if(notificationManager == null) return; // hasn't been started yet

		final String line1 = "SureFire Alarm Clock";
		String line2;
		final Intent notificationIntent;

		if(SleepActivity.isPlaying){
			line2 = "Sleep Music is Playing";
			notificationIntent = new Intent(context, SleepActivity.class);
		} else{
			if(AlarmMaster.nextFutureNotPreAlarmTime > -1 && AlarmMaster.masterSwitchOn == true){
				line2 = "Rings " + AlarmMaster.alarmTime(AlarmMaster.nextFutureNotPreAlarmTime, false, false);
			} else{
				if(AlarmMaster.masterSwitchOn == true){
					line2 = "No Alarms Set";
				} else{
					line2 = "MASTER SWITCH OFF!";
				}
			}
			notificationIntent = new Intent(context, IntroActivity.class);
		}
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification = Notification.Builder.recoverBuilder(context, notification).setChannelId("status")
				.setContentTitle(line1).setContentText(line2).setContentIntent(contentIntent).build();
		notification.when = System.currentTimeMillis();
		notificationManager.notify(1, notification);
	}

	/**
	 * Releases the current players, then loads one source: a raw resource by id, a radio station
	 * by index, or a file path. Resources and files are prepared at once, while the station is
	 * handed to the Radio loader with mediaPlayer. Alarm and pre-alarm use the alarm stream and
	 * sleep uses the music stream. Outside sleep, a timed alarm also gets an off timer measured
	 * from alarmStartedTime.
	 */
	public void initMediaPlayer(boolean isResource, boolean isInternetRadio, String fileName, int fileID, final Activity activity, RadioReturn radioReturn){
		stopAlarmSound();

		// handle the case where a call is in progress
		if(audioManager.getMode() != AudioManager.MODE_NORMAL){
			doutsub("In a call!");

			AlertOnCallT onCall = AlertOnCallT.values()[Integer.valueOf(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.alarmOnCall.ordinal()]))];
			switch (onCall){
			case full:
				doutsub("Full alarm when on call (but no vibrator)");
				break;
			case quiet:
				doutsub("Playing quiet tone");
				if(currState == GetAudioMode.alarm){
					try{
						if (mediaPlayer != null){
					        mediaPlayer.release();
						}
				        mediaPlayer = new MediaPlayer();
						// The on-call tone replaces the current player and loops; isBugMode is
						// cleared below so onPrepared starts it as a single player.
						final AssetFileDescriptor afd = getResources().openRawResourceFd(alarmOnCall);
				        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				        afd.close();
				        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				        mediaPlayer.setLooping(true);
						mediaPlayer.setOnErrorListener(this);
				        mediaPlayer.setOnPreparedListener(this);
				        mediaPlayer.prepare();
					} catch(Exception eError){
						doutsub("Failed to play onCall alert sound! " + eError.getLocalizedMessage());
					}
					isBugMode = false;
				}
				return;
			case displayOnly:
				doutsub("Display only - silent when on call");
				return;
			}
		}

		try{
			mediaPlayer = new MediaPlayer();
			mediaPlayer2 = new MediaPlayer();
			// Both players are created even outside two-player mode; stopAlarmSound releases
			// mediaPlayer2 either way.
			isBugMode = isBugPresent && alertAutoLoop && isResource;

			if(isResource){
				if(isBugMode){
					afd = getResources().openRawResourceFd(fileID);
					// Each player gets its own descriptor for the same resource; the descriptors
					// are closed once the data sources are set.
					afd2 = getResources().openRawResourceFd(fileID);
			        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mediaPlayer2.setDataSource(afd2.getFileDescriptor(), afd2.getStartOffset(), afd2.getLength());
					afd.close();
					afd2.close();
				} else{
					final AssetFileDescriptor afd = getResources().openRawResourceFd(fileID);
			        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			        afd.close();
				}
		        doutsub("AlarmService: playing resource " + fileID);
				// started is reported as soon as the data source is set, before preparing.
				if(radioReturn != null)	radioReturn.started();
			} else if(isInternetRadio){
				radio = new Radio();
				doutsub("AlarmService: playing station " + Radio.radioStations[fileID].stationName);
				radio.setContext(activity);
				if(activity != null){
					doutsub("Should show radio loading dialog");
				} else{
					doutsub("NO radio loading dialog");
				}
				if(radioReturn == null){
					radioReturn = new AlarmServiceRadioReturn();
				}
				// For alarms a backup Runnable plays the error tone after the configured wait, so
				// 10 minutes posts it 600000 ms later; stopAlarmSound removes it. Sleep and
				// pre-alarm get no backup.
				if(backupAlarmRunnable != null)
					handler.removeCallbacks(backupAlarmRunnable);
				backupAlarmRunnable = null;
				if(currState != GetAudioMode.sleep && currState != GetAudioMode.preAlarm){
					backupAlarmRunnable = new Runnable() { 
				        public void run() { 
							TimerLog.add(TimerLog.AS_BA);
							doutsub("start internet radio alarm backup", -1L);
							playErrorTone();
				        } 
				    }; 
				}
				int onMin = 0;   
				BackupWaitMinutesT waitMinutes = BackupWaitMinutesT.values()[settings.generalSettings.getPairIndex(general[GeneralT.backupWaitMinutes.ordinal()])];
				switch (waitMinutes)
				{
				case min5: onMin = 5; break;
				case min10: onMin = 10; break;
				case min30: onMin = 30; break;
				}
				if(backupAlarmRunnable != null)
					handler.postDelayed(backupAlarmRunnable, onMin * 60 * 1000);
				// The loader is given mediaPlayer, so prepare is skipped below for radio, and
				// AlarmServiceRadioPrepared applies the volume when the station is ready.
				radio.new LoadStation().execute(radio.new LoadStationData(radioReturn, mediaPlayer, Radio.radioStations[fileID], activity, new AlarmServiceRadioPrepared()));
			} else{
		        mediaPlayer.setDataSource(fileName);
		        doutsub("AlarmService: playing file " + fileName);
				if(radioReturn != null)	radioReturn.started();
			}

			// The alarm stream is used for alarm and pre-alarm so the stream raise in setVolume
			// applies to them; sleep plays on the music stream.
			if(isBugMode){
				if(currState == GetAudioMode.alarm || currState == GetAudioMode.preAlarm){
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mediaPlayer2.setAudioStreamType(AudioManager.STREAM_ALARM);
				} else{
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				mediaPlayer.prepare();
		        mediaPlayer2.prepare();
			} else{
				if(currState == GetAudioMode.alarm || currState == GetAudioMode.preAlarm){
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				} else{
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				// Only single-player mode uses built-in looping; in two-player mode the switch
				// timer started in onPrepared restarts each player instead.
				mediaPlayer.setLooping(alertAutoLoop);
				if(!isInternetRadio)
					mediaPlayer.prepare();
			}
		} catch(Exception e){
			// Any load failure shows a message and falls back to the looping backup tone, with no
			// off timer set.
			doutsub("ERROR PLAYING FILE: REVERTING TO DEFAULT!!! " + e.getLocalizedMessage());
			Toast.makeText(getApplicationContext(), "Error playing file.  Make Sure SD card is inserted", Toast.LENGTH_LONG).show();
			playErrorTone();

			return;
		}

		// Two-player mode gets no completion listener, and the radio player gets no prepared or
		// error listener here.
		if(isBugMode){
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer2.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer2.setOnPreparedListener(this);
			mp1Started = false;
			mp2Started = false;
			isFirstLoop = true;
		} else{
			mediaPlayer.setOnCompletionListener(this);  
			if(!isInternetRadio){
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnErrorListener(this);
			}
		}
		// set off timer
		if(currState != GetAudioMode.sleep){
			// Play-once and looping durations get no off timer. They end through onCompletion,
			// stop(), or the next alarm starting; an earlier alarm's timer is cancelled first.
			if(offTimerTask != null){ offTimerTask.cancel(); }
			if(alertDurationSec == ALERT_DURATION_ONCE || alertDurationSec == ALERT_DURATION_LOOPING)
				return;
			
			offTimerTask = new TimerTask(){
				public void run(){
					TimerLog.add(TimerLog.AS_OT2);
					if(offRunnable != null){  handler.removeCallbacks(offRunnable); }
					offRunnable = new Runnable() { 
				        public void run() { 
							TimerLog.add(TimerLog.AS_OR2);
							// The state is checked before stop, because stop sets currState to
							// stopped.
							if(currState == GetAudioMode.alarm && alarmFinishedCalls != null){ 
								alarmFinishedCalls.finished(); 
							}
							stop("AlarmService.initMediaPlayer:offRunnable", true);
				        } 
				    }; 
					handler.post(offRunnable);
				}
			};
			// Measured from alarmStartedTime so loading the next song keeps the original end: a
			// 600 second alarm reloaded 2 seconds after it started is stopped 598000 ms later, and
			// an end already past stops at once.
			long scheduleDelay = alarmStartedTime - System.currentTimeMillis() + alertDurationSec * 1000;
			if(scheduleDelay < 0) scheduleDelay = 0;
			doutsub("To Stop at:", System.currentTimeMillis() + scheduleDelay);
			offTimer.schedule(offTimerTask, scheduleDelay); 
		}
	}

	/**
	 * Sets the player level. With setStreamVolume true, as on each prepare of mediaPlayer, it also
	 * takes audio focus for alarm and pre-alarm and, unless the level follows the system, saves
	 * the alarm stream volume and raises it to maximum, which releaseVolume later restores. Levels
	 * go by precedence: in a call 0.175, ducked 0.125, then fading in, else refined times lowered.
	 */
	public void setVolume(boolean setStreamVolume, boolean doVolumeFadeIn){
		if(setStreamVolume){
			// set it to -1 now that we are starting up though
			systemAlarmVolume = VOLUME_SYSTEM;
			volumeButtonPressed = false;

			// check if we are top or lower priority.  we store the current volume to swap back when we finish
			if(currState == GetAudioMode.alarm || currState == GetAudioMode.preAlarm){
				audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN);
				if(alarmVolume != VOLUME_SYSTEM){
					// storing the system volume
					int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
					if(systemAlarmVolume == VOLUME_SYSTEM){
						systemAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
					}
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0);
					doutsub("alarmstream volume: set to maxVol");
				}
			}  
			volumeButtonPressed = false;
		}

		doutsub("refinedAlarmVolume=" + refinedAlarmVolume + ", loweredAlarmVolume=" + loweredAlarmVolume);
		if(audioManager.getMode() != AudioManager.MODE_NORMAL){
			mediaPlayer.setVolume((float)(.7f*.25), (float)(.7f*.25));
			if(isBugMode) mediaPlayer2.setVolume(.7f*.25f, .7f*.25f);
			doutsub("in call - volume set to fairly low");
		} else if(isDucked){
			mediaPlayer.setVolume((float)(.5f*.25), (float)(.5f*.25));
			if(isBugMode) mediaPlayer2.setVolume(.5f*.25f, .5f*.25f);
			doutsub("audiofocus lost - volume set to low");
		} else if(fadeInSeconds != NO_FADE_IN && doVolumeFadeIn){
			doutsub("volume set to 0, should fade up");
			float newVolume;
			long duration = System.currentTimeMillis() - alarmStartedTime;
			newVolume = duration/(float)(fadeInSeconds*1000);
			if(duration > fadeInSeconds*1000) newVolume = 1;
			mediaPlayer.setVolume(refinedAlarmVolume*newVolume*loweredAlarmVolume, refinedAlarmVolume*newVolume*loweredAlarmVolume);
			if(isBugMode) mediaPlayer2.setVolume(refinedAlarmVolume*newVolume*loweredAlarmVolume, refinedAlarmVolume*newVolume*loweredAlarmVolume);
			if(fadeTimerTask != null){ fadeTimerTask.cancel(); } 
			fadeTimerTask = new TimerTask(){
				public void run(){
					// we set off runnable so we can remove the event if we cancel later
					TimerLog.add(TimerLog.AS_FT2);
					if(fadeRunnable != null){  handler.removeCallbacks(fadeRunnable); }
					fadeRunnable = new Runnable() { 
				        public void run() { 
							TimerLog.add(TimerLog.AS_FR2);
							if(mediaPlayer != null){
								float newVolume;
								long duration = System.currentTimeMillis() - alarmStartedTime;
								newVolume = duration/(float)(fadeInSeconds*1000);
								if(duration > fadeInSeconds*1000){
									doutsub("volume has faded up to 1");
									fadeTimerTask.cancel(); 
									newVolume = 1;
								}
								mediaPlayer.setVolume(refinedAlarmVolume*newVolume*loweredAlarmVolume, refinedAlarmVolume*newVolume*loweredAlarmVolume);
								if(isBugMode) mediaPlayer2.setVolume(refinedAlarmVolume*newVolume*loweredAlarmVolume, refinedAlarmVolume*newVolume*loweredAlarmVolume);
							}
				        } 
				    }; 
					handler.post(fadeRunnable);
				}
			};
			fadeTimer.scheduleAtFixedRate(fadeTimerTask, 100, 100);
		} else{
			mediaPlayer.setVolume(refinedAlarmVolume*loweredAlarmVolume, refinedAlarmVolume*loweredAlarmVolume);
			if(isBugMode) mediaPlayer2.setVolume(refinedAlarmVolume*loweredAlarmVolume, refinedAlarmVolume*loweredAlarmVolume);
			doutsub("volume set to 1");
		}
	}

	/**
	 * Returns true when a volume key is consumed. While an alarm rings the keys are eaten with no
	 * change; otherwise each press steps the alarm stream by one within 0 and its maximum, so up
	 * at the maximum stays there, and the key the code marks as mute sets 0.
	 */
	public boolean volumeKeyPressed(int keyCode){
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == 91){  
			volumeButtonPressed = true;
			if(currState == GetAudioMode.alarm){
				return true;
			} else{
				// adjust the alarm stream ourselves and eat the volume button press
				int newVol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
				if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){  // VOL_DOWN
					newVol--;
					if(newVol < 0) newVol = 0;
				}
				if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){   // VOL_UP
					newVol++;
					int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
					if(newVol > maxVol) newVol = maxVol;
				}
				if(keyCode == 91){     // MUTE
					newVol = 0;
				} 
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVol, 0);
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Restores the alarm stream volume saved by setVolume and clears the saved value, so a second
	 * call changes nothing.
	 */
	public void releaseVolume(){
		if(systemAlarmVolume != VOLUME_SYSTEM){
			if(audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_ALARM, systemAlarmVolume, 0); 
			systemAlarmVolume = VOLUME_SYSTEM;
		}
	}

	/**
	 * Cancels the fade, off and vibrator-off tasks before stopping sound and vibration, so none of
	 * them fires on a stopped player; a pending timed alarm start is left in place.
	 */
	private void stopAlarm(String calledBy){
		doutsub("AlarmService: stopAlarm() called by " + calledBy, -1L);
		if(fadeTimerTask != null)
			fadeTimerTask.cancel();
		if(offTimerTask != null)
			offTimerTask.cancel();
		if(vibratorOffTimerTask != null)
			vibratorOffTimerTask.cancel();
	
		stopAlarmSound();
		stopVibrator();
	}

	/**
	 * Releases both players, cancels the radio load and its backup Runnable, gives up audio focus
	 * and restores the alarm stream; it runs before every new load, so each start begins with no
	 * players.
	 */
	private synchronized void stopAlarmSound(){
		doutsub("AlarmService: stopAlarmSound()");
		// The switch timer is cancelled before the players are released, and a switch already
		// running holds the same lock, so it cannot start a released player.
		if(mpSwitchTimerTask != null)
			mpSwitchTimerTask.cancel();
		if(backupAlarmRunnable != null)
			handler.removeCallbacks(backupAlarmRunnable);
		if(radio != null){
			radio.setCanceled(true);
			radio = null;
		}
		if(audioManager != null){
			audioManager.abandonAudioFocus(onAudioFocusChangeListener);
		}

		if(mediaPlayer != null){
			doutsub("stopping media player ID#" + mediaPlayer.hashCode());
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(mediaPlayer2 != null){
			if (mediaPlayer2.isPlaying())
				mediaPlayer2.stop();
			mediaPlayer2.release();
			mediaPlayer2 = null;
		}
		releaseVolume();
	}

	/**
	 * Cancels vibration by posting to the handler, so the call works from the vibrator-off timer's
	 * thread; a pending cancel is replaced, and a handler is created if none exists yet.
	 */
	void stopVibrator(){
		if(vibratorRunnable != null)
			handler.removeCallbacks(vibratorRunnable);
		vibratorRunnable = new Runnable() { 
	        public void run() { 
                TimerLog.add(TimerLog.AS_SV2);
                if(vibrator != null)
				    vibrator.cancel();
	        } 
	    }; 
	    if(handler == null) handler = new Handler();
		handler.post(vibratorRunnable);
	}

	/**
	 * Returning true tells MediaPlayer the error was handled, so onCompletion is not called for
	 * it. Sound and timers stop, but playingAlarmNum and any pending timed alarm start stay as
	 * they are.
	 */
	@Override
	// stop playback if there is an error
	public boolean onError(MediaPlayer mp, int what, int extra) {
		currState = GetAudioMode.stopped;
		Toast.makeText(getApplicationContext(), "Error playing file.  Make Sure SD card is inserted", Toast.LENGTH_LONG).show();
		stopAlarm("AlarmService.onError");
		return true;
	}

	@Override
	// start media player when we are ready to start playback
	public void onPrepared(MediaPlayer mp) {
		// The volume is applied before start(), so the first audible output is already at the
		// faded or lowered level.
		// In two-player mode both players report here; only mediaPlayer's saves and raises the
		// alarm stream, so the user's level is not lost to the second call.
		setVolume(mp == mediaPlayer, allowVolumeFadeIn); 

		// In two-player mode only the first prepare of mediaPlayer starts playback and the switch
		// timer. With a 5000 ms sample the timer first fires at 4970 ms and then every 4970 ms,
		// starting whichever player is idle just before the other ends.
		if(isBugMode){
			if(isFirstLoop && mediaPlayer == mp){
				isFirstLoop = false;
				doutsub("starting media player in BUG MODE ID#" + mediaPlayer.hashCode());
				if(mediaPlayer != null){
					try{
						mediaPlayer.start();
					} catch(IllegalStateException eMedia){}
				}
				mp1Started = true;
				mp2Started = false;
				if(mpSwitchTimer == null) mpSwitchTimer = new Timer();
				if(mpSwitchTimerTask != null){ mpSwitchTimerTask.cancel(); }
				mpSwitchTimerTask = new TimerTask(){
					public void run(){ synchronized(AlarmService.this){
						TimerLog.add(TimerLog.AS_ST);
						if(mp1Started){
							if(mediaPlayer2 != null){
								try{
									mediaPlayer2.start();
								} catch(IllegalStateException eMedia){}
							}
							mp1Started = false;
							mp2Started = true;
						} else if(mp2Started){
							if(mediaPlayer != null){
								try{
									mediaPlayer.start();
								} catch(IllegalStateException eMedia){}
							}
							mp1Started = true;
							mp2Started = false;
						}
					}}
				};
				if(mediaPlayer != null)
					mpSwitchTimer.schedule(mpSwitchTimerTask, sampleDuration-SWITCH_TIME_ADJUSTMENT, sampleDuration-SWITCH_TIME_ADJUSTMENT);
			}
		} else{
			// seek to continue alarm or prealarm if appropriate
			if(preAlarmContinueMode && preAlarmStoppedSeekPos != -1){
				// Seeks once to where startAlarm interrupted the pre-alarm, then clears the mode
				// so later prepares start from the beginning.
				mediaPlayer.seekTo(preAlarmStoppedSeekPos);
				preAlarmContinueMode = false;
			}
			mediaPlayer.start();
			doutsub("starting media player ID#" + mediaPlayer.hashCode());
		}
	}

	/**
	 * Decides what follows the end of a track: a play-once alarm stops and reports finished, a
	 * song list loads the next track, and anything else, such as a single song in pre-alarm or
	 * sleep, stops. Looping players are ignored. Song lists advance at random except in sleep with
	 * randomize off, and the null activity and callback mean a radio station uses the fallback
	 * callback.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if(mp != null && mp.isLooping()) return;
		// media has played through, so start next file
		doutsub("AlarmService.onCompletion...");
		if(alertDurationSec == ALERT_DURATION_ONCE && !alertAutoLoop && currState == GetAudioMode.alarm){
			doutsub("alarm ended on onComplete");
			// stop runs before finished here, so the listener sees a stopped service.
			stop("AlarmService.onCompletion1", false);
			if(alarmFinishedCalls != null){
				doutsub("...calling alarmFinishedCalls.finished");
				alarmFinishedCalls.finished();
			}
		} else if(isSongList == true){
			// Turning fade-in off makes onPrepared set the next song straight to the plain level;
			// readSettings turns it back on at the next start.
			allowVolumeFadeIn = false;
			doutsub("starting the next song...");
			if(currState == GetAudioMode.sleep){
				if(settings.generalSettings.getPairValue(general[GeneralT.sleepRandomize.ordinal()]).equals(sleepRandomize[SleepRandomizeT.on.ordinal()])){
					getAudioFile(currState, true, true, null, null);
				} else{
					getAudioFile(currState, true, false, null, null);
				}
			} else{
				getAudioFile(currState, true, true, null, null);
			}
		}
		else{
			doutsub("alarm ended on onComplete");
			stop("AlarmService.onCompletion2", false);
		}
	}

	/**
	 * Plays the backup sound chosen in the general settings, looping on the alarm stream raised to
	 * maximum. stopAlarmSound runs first, so any saved stream volume is restored before the raise,
	 * and isBugMode is cleared so onPrepared starts this as a single player.
	 */
	void playErrorTone(){
		stopAlarmSound();
		doutsub("playing error tone");
		int resourceNum = Integer.valueOf(settings.generalSettings.getPairValue(general[GeneralT.backupFile.ordinal()]));
		int resourceActual = 0;
		// An ambient backup type reads the ambient table; any other type uses the alarm table.
		SortTypeT backupType = SortTypeT.values()[settings.generalSettings.getPairIndex(general[GeneralT.backupAudioType.ordinal()])];
		switch(backupType){
		case ambients:
			resourceActual = ambientFiles[resourceNum];
			break;
		default:
			resourceActual = alarmFiles[resourceNum];
			break;
		}
		final AssetFileDescriptor afdError = getResources().openRawResourceFd(resourceActual);
		try{
			if (mediaPlayer != null){
		        mediaPlayer.release();
			}
	        mediaPlayer = new MediaPlayer();
	        mediaPlayer.setDataSource(afdError.getFileDescriptor(), afdError.getStartOffset(), afdError.getLength());
	        afdError.close();
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
	        mediaPlayer.setLooping(true);
	        if(audioManager != null){
				int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0);
	        }
			mediaPlayer.setOnErrorListener(this);
	        mediaPlayer.setOnPreparedListener(this);
	        mediaPlayer.prepare();
			isBugMode = false;
		} catch(Exception eError){
			doutsub("CRAP, DEFAULT FAILED TOO!!! " + eError.getLocalizedMessage());
		}
	}

}
