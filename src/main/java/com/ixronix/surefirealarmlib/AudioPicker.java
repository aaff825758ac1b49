/*
 * Shows a themed dialog where the user browses and previews alarm tones, ambient sounds, internet
 * radio stations and device music, then writes the choice into a Settings group. The constructor
 * builds a category menu that fits the ReturnType and calls query. query sets sortMode, title,
 * count, parentSortMode and, for device music, a MediaStore cursor. MusicAdapter draws count rows
 * from that shared state, and row 0 of every list except the main menu leads back to
 * parentSortMode. A tap either runs another query, starts a preview through playClicked, or stores
 * the pick through the item listener or chooseAllListener. Leaving always passes through mpStop,
 * which cancels timer tasks and releases both players, and dismissDialog reports the outcome to
 * the AudioPickerReturn callback.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Suppresses deprecation warnings for calls such as Activity.managedQuery, which query uses for
 * MediaStore lookups.
 */
@SuppressWarnings("deprecation")
public class AudioPicker {
	/**
	 * Browsing modes of the list. The ordinal of each constant indexes sortType, so both need the
	 * same order and length (14 entries each).
	 */
	public enum SortTypeT {
		main,
		all_songs,
		artists,
		albums,
		genres,
		playlists,
		one_artist,
		one_album,
		one_genre,
		one_playlist,
		alarms,
		ambients,
		radio,
		remove_custom,
	}
	/**
	 * Chooses the settings group and keys a pick is written to, and which categories the main menu
	 * offers.
	 */
	public enum ReturnType {
		alarm,
		preAlarm,
		sleep,
		customAlarm,
		backupAlarm,
	}
	/**
	 * Called by dismissDialog; newSongPicked is true when a selection was stored and false when
	 * the user backed out of the main menu.
	 */
	interface AudioPickerReturn {
		void run(ReturnType returnType, boolean newSongPicked);
	}
	/**
	 * Static so the dismiss listener can close the radio help dialog that query opened; one
	 * reference is shared by every picker instance.
	 */
	static HelpDialog helpDialog;
	/**
	 * Labels written as the audio type setting, indexed by SortTypeT ordinal; for example alarms
	 * (ordinal 10) maps to "Alarms" and artists (ordinal 2) to "Artists".
	 */
	public static final String[] sortType = new String[] {
		"Main",
		"All Songs",
		"Artists",
		"Albums",
		"Genres",
		"Playlists",
		"One Artist",
		"One Album",
		"One Genre",
		"One Playlist",
		"Alarms",
		"Ambients",
		"Internet Radio",
		"Remove Custom",
	};
	public static int alarmOnCall = R.raw.alarm_clean_beep;
	/**
	 * Raw resources of the alarm library. This array, alarmPaidOnly, alarmTitles and alarmLengths
	 * are parallel: list row n shows and plays entry n - 1, so all four need the same order and
	 * length (28).
	 */
	public static Integer[] alarmFiles = new Integer[] {
			R.raw.alarm_standard_alarm_clock,
			R.raw.alarm_melodic_ring,		
			R.raw.alarm_melodic_ring_2,		
			R.raw.alarm_air_horn,
			R.raw.alarm_british_police,
			R.raw.alarm_child_laughing,		
			R.raw.alarm_clean_beep,			
			R.raw.alarm_fire_bell,
			R.raw.alarm_future_alarm_clock,
			R.raw.alarm_gentex_commander,
			R.raw.alarm_movie_suspense,		
			R.raw.alarm_public_announcement,
			R.raw.alarm_rooster_crow,
			R.raw.alarm_school_fire_alarm,
			R.raw.alarm_ship_bell,			
			R.raw.alarm_shotgun,
			R.raw.alarm_siren,
			R.raw.alarm_tornado_siren,		
			R.raw.alarm_war,
			R.raw.alarm_alien_scream,
			R.raw.alarm_one_million_alarm_clocks,
			R.raw.alarm_happy_melody,
			R.raw.alarm_heavy_metal,
			R.raw.alarm_beepy_tone,
			R.raw.alarm_amazing_symphony,
			R.raw.alarm_atari_bleeps,
			R.raw.alarm_robot_music,		
			R.raw.alarm_heavy_metal_2,		
	};
	/**
	 * In free builds a true entry shows the ad icon, and tapping it opens AdDialog instead of
	 * storing the tone.
	 */
	public static boolean[] alarmPaidOnly = new boolean[] {
			false,
			false,		
			true,		
			false,
			false,
			true,		
			false,			
			false,
			false,
			false,
			false,		
			false,
			false,
			false,
			false,		
			true,
			false,
			false,		
			false,
			true,
			true,
			true,
			true,
			true,
			true,
			true,
			true,		
			true,		
	};
	/**
	 * Shown as row text and stored as the audio name when a tone is picked.
	 */
	public static String[] alarmTitles = new String[] {
		"Standard Alarm Clock",            //0
		"Melodic Ring",                    //1
		"Melodic Ring 2",                  //2
		"Air Horn",                        //3
		"British Police",                  //4
		"Child Laughing",                  //5
		"Clean Beep",                      //6
		"Fire Bell",                       //7
		"Future Alarm Clock",              //8
		"Gentex Commander",                //9
		"Movie Suspense",                  //10
		"Public Announcement",             //11
		"Rooster Crow",                    //12
		"School Fire Alarm",               //13
		"Ship Bell",                       //14
		"Shotgun",                         //15
		"Siren",                           //16
		"Tornado Siren",                   //17
		"War",                             //18
		"Alien Scream",                    //19
		"One Million Alarm Clocks",        //20
		"Happy Melody",                    //21
		"Heavy Metal",                     //22
		"Beepy Tone",                      //23
		"Amazing Symphony",                //24
		"Atari Bleeps",                    //25
		"Robot Music",                     //26
		"Heavy Metal 2",                   //27
	};
	/**
	 * Read by playClicked as sampleDuration and used as a timer period in milliseconds. In
	 * two-player mode the other player starts every length minus 30 ms, so Standard Alarm Clock
	 * (501) restarts every 471 ms.
	 */
	public static long[] alarmLengths = new long[] {
			501,  						  //0  "Standard Alarm Clock",       
			2577, 						  //1  "Melodic Ring",               
			3472, 						  //2  "Melodic Ring 2",             
			2617, 						  //3  "Air Horn",                   
			2993, 						  //4  "British Police",             
			12084,						  //5  "Child Laughing",             
			573,  						  //6  "Clean Beep",                 
			2883, 						  //7  "Fire Bell",                  
			1010, 						  //8  "Future Alarm Clock",         
			4025, 						  //9  "Gentex Commander",           
			3335, 						  //10 "Movie Suspense",             
			1626, 						  //11 "Public Announcement",        
			2732, 						  //12 "Rooster Crow",               
			4024, 						  //13 "School Fire Alarm",          
			3714, 						  //14 "Ship Bell",                  
			1718, 						  //15 "Shotgun",                    
			997,  						  //16 "Siren",                      
			11430,						  //17 "Tornado Siren",              
			5022, 						  //18 "War",                        
			2667, 						  //19 "Alien Scream",               
			29074,						  //20 "One Million Alarm Clocks",   
			10105,						  //21 "Happy Melody",               
			7385, 						  //22 "Heavy Metal",                
			2230, 						  //23 "Beepy Tone",                 
			38687,						  //24 "Amazing Symphony",           
			2351, 						  //25 "Atari Bleeps",               
			14237,						  //26 "Robot Music",                
			10658,						  //27 "Heavy Metal 2",              
	};	
	/**
	 * Raw resources of the ambient library, parallel to ambientPaidOnly, ambientTitles and
	 * ambientLengths with 20 entries each; row n maps to entry n - 1.
	 */
	public static Integer[] ambientFiles = new Integer[] {
			R.raw.ambient_babbling_brook,
			R.raw.ambient_fireplace,
			R.raw.ambient_fan,
			R.raw.ambient_wind_chimes,
			R.raw.ambient_bird_song,
			R.raw.ambient_birds_and_water,
			R.raw.ambient_flock_of_geese,
			R.raw.ambient_forest_ambience,
			R.raw.ambient_frogs,
			R.raw.ambient_gone_fishing,
			R.raw.ambient_heartbeat,
			R.raw.ambient_pounding_rain,
			R.raw.ambient_rain_falling_in_the_gutter,
			R.raw.ambient_rainforest_ambience,
			R.raw.ambient_rainsticks,
			R.raw.ambient_sunny_day,
			R.raw.ambient_the_beach,
			R.raw.ambient_train_idling,
			R.raw.ambient_train_running,
			R.raw.ambient_white_noise,
					
	};
	/**
	 * Same free-build gating as alarmPaidOnly, applied to ambient rows.
	 */
	public static boolean[] ambientPaidOnly = new boolean[] {
			false,
			false,
			true,
			true,
			false,
			false,
			false,
			false,
			false,
			false,
			false,
			false,
			false,
			false,
			false,
			false,
			true,
			false,
			false,
			false,		
	};
	public static String[] ambientTitles = new String[] {
		"Babbling Brook",           //0
		"Fireplace",                //1
		"Fan",                      //2
		"Wind Chimes",              //3
		"Bird Song",                //4
		"Birds and Water",          //5
		"Flock of Geese",           //6
		"Forest Ambience",          //7
		"Frogs",                    //8
		"Gone Fishing",             //9
		"Heartbeat",                //10
		"Pounding Rain",            //11
		"Rain Falling in the Gutter",//12
		"Rainforest Ambience",      //13
		"Rainsticks",					//14
		"Sunny Day",                //15
		"The Beach",					//16
		"Train Idling",				//17
		"Train Running",				//18
		"White Noise",				//19
	};
	/**
	 * Millisecond lengths for two-player previews of ambient sounds; Fan (10169) gets a new start
	 * every 10139 ms.
	 */
	public static long[] ambientLengths = new long[] {
			4449,                 //0                "Babbling Brook",     
			20158,                //1                "Fireplace",          
			10169,                //2                "Fan",                
			10811,                //3                "Wind Chimes",        
			9339,                 //4                "Bird Song",          
			8321,                 //5                "Birds and Water",    
			8206,                 //6                "Flock of Geese",     
			17585,                //7                "Forest Ambience",    
			10902,                //8                "Frogs",              
			11318,                //9                "Gone Fishing",       
			12690,                //10               "Heartbeat",          
			18274,                //11               "Pounding Rain",      
			8741,                 //12               "Rain Falling in the Gutter",
			15792,                //13               "Rainforest Ambience",
			11014,                //14               "Rainsticks",			
			12033,                //15               "Sunny Day",          
			16348,                //16               "The Beach",			
			2809,                //17               "Train Idling",	
			4612,                //18               "Train Running",		
			3000,                //19               "White Noise",		
	};
	/**
	 * Created once by playClicked and reused for later previews; mpStop cancels only the task, not
	 * the timer.
	 */
	Timer mpSwitchTimer;
	TimerTask mpSwitchTimerTask;
	Timer testForBugTimer;
	TimerTask testForBugTimerTask;
	/**
	 * Cursor of the current MediaStore list. List row n reads cursor row n - 1, because row 0 is
	 * the back row.
	 */
	Cursor musiccursor;
	/**
	 * Two players let the alternating preview mode overlap restarts. mpStop releases both and sets
	 * them to null, and playClicked creates new ones.
	 */
	MediaPlayer mediaPlayer, mediaPlayer2;
	Radio radio;
	MusicAdapter musicAdapter;
	ListView musiclist;
	/**
	 * playingSongPosition is the list row being previewed (-1 for none) and decides where the stop
	 * icon is drawn. pickedPosition is the zero-based item index handed to chooseAllListener, and
	 * it stays -1 until onItemClick sets it.
	 */
	int playingSongPosition = -1, pickedPosition = -1;
	ProgressBar progressBar;
	/**
	 * count is the number of list rows; it includes the back row in every mode except main.
	 */
	int count, currRadioGenre = 0;
	Button btnChooseAll;
	SortTypeT sortMode;
	/**
	 * The mode that row 0 and the back key return to.
	 */
	SortTypeT parentSortMode = null; //PLEASE GIVE A PARENT SORT MODE TO ALL NEW SORTMODES
	/**
	 * projName, projID and projFile hold the MediaStore column names of the current cursor.
	 * projFile is reassigned only by the song-level modes, which are the only modes that read it.
	 */
	String parentText = null, projName = null, projID = null, projFile = null, title;
	RingtoneManager ringtoneManager;
	Dialog dialog;
	Settings settings;
	int scaleNum, alarmNum;
	Activity context;
	ReturnType returnType;
	AudioPickerReturn audioPickerReturn;
	/**
	 * Parallel arrays filled by the constructor: mainMenuTypes[i] is the mode opened by menu row
	 * i, mainMenu[i] is its label, and mainMenuIcons[i] is its icon per theme ordinal (null for a
	 * row without an icon).
	 */
	SortTypeT[] mainMenuTypes = null;
	String[] mainMenu = null;
	Integer[][] mainMenuIcons = null;

	/**
	 * Builds the dialog, fills the main menu for inReturnType and opens the list in startType.
	 * btnChooseAll and musicAdapter must exist before query runs, because query changes the
	 * button's visibility and notifies the adapter.
	 */
	AudioPicker(
			Activity inContext, 
			Settings inSettings, 
			int inScaleNum, 
			int inAlarmNum, 
			AudioPickerReturn inAudioPickerReturn, 
			SortTypeT startType, 
			ReturnType inReturnType) {
		settings = inSettings;
		scaleNum = inScaleNum;
		alarmNum = inAlarmNum;
		context = inContext;
		returnType = inReturnType;
		audioPickerReturn = inAudioPickerReturn;
		// The dialog style is picked by the current theme's ordinal.
		dialog = new Dialog(context, Settings.themeIDDialog[Settings.currTheme.ordinal()]);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.level_settings_audio_picker);
		dialog.setCanceledOnTouchOutside(true);
		btnChooseAll = (Button) dialog.findViewById(R.id.buttonChooseAll);

		// Free builds only relabel radio as a preview here; the rows themselves are gated in
		// getView and onItemClick.
		boolean isFree = false;
		if (Settings.build == Settings.BuildT.free || Settings.build == Settings.BuildT.freeDebug)
			isFree = true;
		// Each case fills the three menu arrays with equal lengths. customAlarm adds a leading
		// remove_custom row with no icon, backupAlarm offers only the two built-in libraries, and
		// preAlarm and sleep leave out the alarm library.
		switch (returnType) {
		case customAlarm:
			mainMenuTypes = new SortTypeT[] {
				SortTypeT.remove_custom, SortTypeT.alarms, SortTypeT.ambients, SortTypeT.radio, 
				SortTypeT.all_songs, SortTypeT.artists, SortTypeT.albums,
				SortTypeT.genres, SortTypeT.playlists, 
			};
			if (isFree)
					mainMenu = new String[] { "USE THE STYLE'S TONE (NO CUSTOM TONE)", 
							"Alarms Library", "Ambient Sounds Library", "Internet Radio (PREVIEW!)",
							"SD Card - All Songs", "SD Card - Artists", "SD Card - Albums",
							"SD Card - Genres", "SD Card - Playlists", 
										};
			else	mainMenu = new String[] { "USE THE STYLE'S TONE (NO CUSTOM TONE)", 
							"Alarms Library", "Ambient Sounds Library", "Internet Radio",
							"SD Card - All Songs", "SD Card - Artists", "SD Card - Albums",
							"SD Card - Genres", "SD Card - Playlists", 
										};
			mainMenuIcons = new Integer[][] { null,
					Settings.pickerAlarm, Settings.pickerAmbient, Settings.pickerRadio,
					Settings.pickerFiles, Settings.pickerFiles, Settings.pickerFiles,
					Settings.pickerFiles, Settings.pickerFiles, };
			break;
		case backupAlarm:
			mainMenuTypes = new SortTypeT[] {
					SortTypeT.alarms, SortTypeT.ambients, 
			};
			mainMenu = new String[] { "Alarms Library", "Ambient Sounds Library", 
										};
			mainMenuIcons = new Integer[][] {
					Settings.pickerAlarm, Settings.pickerAmbient, 
			};
			break;
		case alarm:
		// alarm shares the default menu: every category, without the remove row.
		default:
			mainMenuTypes = new SortTypeT[] {
				SortTypeT.alarms, SortTypeT.ambients, SortTypeT.radio, 
				SortTypeT.all_songs, SortTypeT.artists, SortTypeT.albums,
				SortTypeT.genres, SortTypeT.playlists, 
			};
			if (isFree)
					mainMenu = new String[] {
							"Alarms Library", "Ambient Sounds Library", "Internet Radio (PREVIEW!)",
							"SD Card - All Songs", "SD Card - Artists", "SD Card - Albums",
							"SD Card - Genres", "SD Card - Playlists", 
										};
			else	mainMenu = new String[] {
							"Alarms Library", "Ambient Sounds Library", "Internet Radio",
							"SD Card - All Songs", "SD Card - Artists", "SD Card - Albums",
							"SD Card - Genres", "SD Card - Playlists", 
										};
			mainMenuIcons = new Integer[][] {
					Settings.pickerAlarm, Settings.pickerAmbient, Settings.pickerRadio,
					Settings.pickerFiles, Settings.pickerFiles, Settings.pickerFiles,
					Settings.pickerFiles, Settings.pickerFiles, };
			break;
		case preAlarm:
		case sleep:
			mainMenuTypes = new SortTypeT[] {
				SortTypeT.ambients, SortTypeT.radio, 
				SortTypeT.all_songs, SortTypeT.artists, SortTypeT.albums,
				SortTypeT.genres, SortTypeT.playlists, 
			};
			if (isFree)
					mainMenu = new String[] {
							"Ambient Sounds Library", "Internet Radio (PREVIEW!)",
							"SD Card - All Songs", "SD Card - Artists", "SD Card - Albums",
							"SD Card - Genres", "SD Card - Playlists", 
										};
			else	mainMenu = new String[] {
							"Ambient Sounds Library", "Internet Radio",
							"SD Card - All Songs", "SD Card - Artists", "SD Card - Albums",
							"SD Card - Genres", "SD Card - Playlists", 
										};
			mainMenuIcons = new Integer[][] {
					Settings.pickerAmbient, Settings.pickerRadio,
					Settings.pickerFiles, Settings.pickerFiles, Settings.pickerFiles,
					Settings.pickerFiles, Settings.pickerFiles, };
			break;
		}
		musiclist = (ListView) dialog.findViewById(R.id.listAudio);
		progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
		musicAdapter = new MusicAdapter(context);
		// Loads the starting list before the adapter is attached, so the first layout already sees
		// the right count.
		query(startType, null, null);
		musiclist.setAdapter(musicAdapter);
		musiclist.setOnItemClickListener(musicgridlistener);
		// Placeholders until the first preview; playClicked releases them through mpStop and
		// creates fresh ones.
		mediaPlayer  = new MediaPlayer();
		mediaPlayer2 = new MediaPlayer();
		btnChooseAll.setOnClickListener(chooseAllListener);
		dialog.setOnKeyListener(keyListener);
		// Every dismissal, including a touch outside the dialog, stops playback and closes any
		// open radio help dialog.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Settings.doutsub("Audiopicker dismissed");
				mpStop();
				if (helpDialog != null)
					if (helpDialog.dialog != null) {
						helpDialog.dialog.dismiss();
						helpDialog.dialog = null;
						}
				}
		});
		dialog.show();
	}
    /**
     * Stops all preview playback. It marks any radio load canceled, cancels both timer tasks, then
     * stops and releases both players and leaves them null. It is synchronized like the switch
     * timer task, so a task run that takes the lock afterwards finds null players and returns.
     * Because of the null checks, a second call does nothing further.
     */
    synchronized void mpStop () {
		Settings.doutsub("AudioPicker.mpStop()");
		if (radio != null)
			radio.setCanceled(true);
		if (mpSwitchTimerTask != null)
			mpSwitchTimerTask.cancel();
		if (testForBugTimerTask != null)
			testForBugTimerTask.cancel();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (mediaPlayer2 != null) {
			if (mediaPlayer2.isPlaying())
				mediaPlayer2.stop();
			mediaPlayer2.release();
			mediaPlayer2 = null;
		}
	}
	/**
	 * A row plays only in a list of playable items and only past row 0, which is the back row; the
	 * main menu and the browse lists never play.
	 */
	boolean positionCanPlay (int position) {
		boolean ret = false;
		if ((sortMode == SortTypeT.all_songs || sortMode == SortTypeT.one_artist
			||  sortMode == SortTypeT.one_album|| sortMode == SortTypeT.one_genre
			||  sortMode == SortTypeT.one_playlist || sortMode == SortTypeT.alarms
			||  sortMode == SortTypeT.ambients || sortMode == SortTypeT.radio)
				&& position > 0)
			ret = true;
		return ret;
	}
	/**
	 * Returns the row label. Main menu rows use mainMenu by index, row 0 uses the back text,
	 * library and radio rows use the static arrays at position - 1, and all other rows use the
	 * projName column of cursor row position - 1.
	 */
	String positionString (int position) {
		String ret;
		if (sortMode == SortTypeT.main)
			ret = mainMenu[position];
		else if (position == 0) 
			ret = parentText;
		else if (sortMode == SortTypeT.radio)
			ret = Radio.radioStations[position - 1].genre;
		else if (sortMode == SortTypeT.alarms)
			ret = alarmTitles[position - 1];
		else if (sortMode == SortTypeT.ambients)
			ret = ambientTitles[position - 1];
		else {
			// moveToPosition changes shared cursor state; playClicked and onItemClick move the
			// cursor again themselves before reading.
			int songCol = musiccursor.getColumnIndexOrThrow(projName);
			musiccursor.moveToPosition(position - 1);
			ret = musiccursor.getString(songCol);
		}
		return ret;
	}
	
//////////////////////////////        QUERY        ///////////////////////////////////		
@SuppressWarnings("deprecation")
void query (
		SortTypeT newSort,
		String newWhereVal, 
		String newWhereID) {
	// Switches the list to newSort. newWhereVal is the artist, album, genre or playlist name; it
	// becomes the title and, for artists and albums, the filter value. newWhereID is the numeric
	// genre or playlist id and goes through Long.parseLong, so a non-numeric id throws
	// NumberFormatException. Each mode sets title, parentSortMode, parentText and count, and
	// device-music modes replace musiccursor.
	String where, sort;
	String[] proj;
	Uri search = null;
	// Set first, because the adapter, the listeners and the rest of this method all branch on
	// sortMode.
	sortMode = newSort;
	// Radio rows come from the static station table, plus one for the back row. A new help dialog
	// is built on each entry, and the static reference keeps the latest one.
	if (sortMode == SortTypeT.radio) {
		if (radio == null)
			radio = new Radio();
		count = Radio.radioStations.length + 1;
		title = "Internet Radio";
		parentSortMode = SortTypeT.main;
		parentText = "Back to All Catagories";
		// The radio help dialog opens the first time radio mode is entered. It is kept in a field
		// so the dismiss listener can close it.
		helpDialog = new HelpDialog(context);
		helpDialog.show(HelpDialog.HelpTypeT.internetRadio, null);
	}
	// remove_custom is not a list. It switches the custom tone off for alarm alarmNum and closes
	// the picker as a successful pick.
	if (sortMode == SortTypeT.remove_custom) {
		settings.alarmSettings[alarmNum].setPair(
				Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()],
				Settings.onOff [Settings.OnOffT.off.ordinal()]);
		dismissDialog(true);
	}
	else {
		if (sortMode == SortTypeT.alarms) {
			title = "Alarm Tones";
			parentSortMode = SortTypeT.main;
			parentText = "Back to All Catagories";
			count = alarmTitles.length + 1;
		}
		if (sortMode == SortTypeT.ambients) {
			title = "Ambient Noise";
			parentSortMode = SortTypeT.main;
			parentText = "Back to All Catagories";
			count = ambientTitles.length + 1;
		}
		// Main has no back row, so count equals the number of menu entries. The choose-all button
		// is hidden here, in radio mode and for backupAlarm, and shown in every other list.
		if (sortMode == SortTypeT.main) {
			title = "Pick A Catagory";
			count = mainMenu.length;
			parentSortMode = SortTypeT.main;
			btnChooseAll.setVisibility(View.GONE);
		}
		else if (sortMode == SortTypeT.radio)
			btnChooseAll.setVisibility(View.GONE);
		else if (returnType == ReturnType.backupAlarm)
			btnChooseAll.setVisibility(View.GONE);
		else 
			btnChooseAll.setVisibility(View.VISIBLE);
		if (sortMode == SortTypeT.artists) {
			title = "Pick an Artist";
			search = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
			projID = MediaStore.Audio.Artists._ID;
			projName = MediaStore.Audio.Artists.ARTIST;
		}
		if (sortMode == SortTypeT.albums) {
			title = "Pick an Album";
			search = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			projID = MediaStore.Audio.Albums._ID;
			projName = MediaStore.Audio.Albums.ALBUM;
		}
		if (sortMode == SortTypeT.genres) {
			title = "Pick a Music Genre";
			search = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
			projID = MediaStore.Audio.Genres._ID;
			projName = MediaStore.Audio.Genres.NAME;
		}
		if (sortMode == SortTypeT.playlists) {
			title = "Pick a Playlist";
			search = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			projID = MediaStore.Audio.Playlists._ID;
			projName = MediaStore.Audio.Playlists.NAME;
		}
		// Browse lists query the id and name columns and skip rows whose name is null or empty,
		// sorted by name. A null cursor leaves only the back row (count 1).
		if (sortMode == SortTypeT.artists || sortMode == SortTypeT.albums
			|| sortMode == SortTypeT.genres || sortMode == SortTypeT.playlists) {
			parentSortMode = SortTypeT.main;
			parentText = "Back to All Catagories";
			proj = new String[] {projID, projName};
			where = "((" + projName + " NOTNULL) AND (" + projName + " != '' ))";
			sort = projName; 
			musiccursor = context.managedQuery(search, proj, where, null, sort); 
			if (musiccursor == null)
				count = 1;
			else
				count = musiccursor.getCount() + 1;
		}
		// Column compared with the selection argument in one_artist and one_album; it stays null
		// for all_songs, which has no filter.
		String filterCatagory = null;
		if (sortMode == SortTypeT.all_songs) {
			title = "All Songs";
			parentSortMode = SortTypeT.main;
			parentText = "Back to All Catagories";
		}
		if (sortMode == SortTypeT.one_artist) {
			title = newWhereVal;
			parentSortMode = SortTypeT.artists;
			parentText = "Back to All Artists";
			filterCatagory = MediaStore.Audio.Media.ARTIST;
		}
		if (sortMode == SortTypeT.one_album) {
			title = newWhereVal;
			parentSortMode = SortTypeT.albums;
			parentText = "Back to All Albums";
			filterCatagory = MediaStore.Audio.Media.ALBUM;
		}
				
		// Song lists also project the DATA column, which playClicked and onItemClick read as the
		// file path.
		if (sortMode == SortTypeT.all_songs || sortMode == SortTypeT.one_artist
			|| sortMode == SortTypeT.one_album) {
			search = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			projID = MediaStore.Audio.Media._ID;
			projName = MediaStore.Audio.Media.DISPLAY_NAME;
			projFile = MediaStore.Audio.Media.DATA;
			proj = new String[] {projID, projName, projFile};
			sort = projName;
			if (sortMode == SortTypeT.all_songs) {
				where = "((" + projName + " NOTNULL) AND (" + projName + " != '' ))";
				musiccursor = context.managedQuery(search, proj, where, null, sort); 
			}
			else {
				where = "((" + projName + " NOTNULL) AND (" + projName + " != '' ) AND (" + filterCatagory + "=?))"; 
				// The name is bound as a selection argument rather than spliced into the where
				// text, so an artist or album name containing quotes is matched as a literal
				// value.
				String[] arg = { newWhereVal };
				musiccursor = context.managedQuery(search, proj, where, arg, sort); 
			}
			if (musiccursor == null)
				count = 1;
			else
				count = musiccursor.getCount() + 1;
		}
		// Genre and playlist members come from a content URI built for the id, not from a where
		// filter, so newWhereID must hold that id.
		if (sortMode == SortTypeT.one_genre) {
			parentSortMode = SortTypeT.genres;
			parentText = "Back to All Genres";
			search = MediaStore.Audio.Genres.Members.getContentUri("external", 
					Long.parseLong(newWhereID));
		}
		if (sortMode == SortTypeT.one_playlist) {
			parentSortMode = SortTypeT.playlists;
			parentText = "Back to All Playlists";
			search = MediaStore.Audio.Playlists.Members.getContentUri("external", 
					Long.parseLong(newWhereID));
		}
		if (sortMode == SortTypeT.one_genre || sortMode == SortTypeT.one_playlist) {
			title = newWhereVal;
			projID = MediaStore.Audio.Media._ID;
			projName = MediaStore.Audio.Media.DISPLAY_NAME;
			projFile = MediaStore.Audio.Media.DATA;
			proj = new String[] {projID, projName, projFile};
			sort = projName;
			where = "((" + projName + " NOTNULL) AND (" + projName + " != '' ))";
			musiccursor = context.managedQuery(search, proj, where, null, sort); 
			if (musiccursor == null)
				count = 1;
			else
				count = musiccursor.getCount() + 1;
		}
		// Redraws the rows from the new count and cursor, then shows the mode's title.
		musicAdapter.notifyDataSetChanged();
		TextView tvTitle = (TextView) dialog.findViewById(R.id.textViewAll);
		tvTitle.setText(title);
	}
}

//////////////////////////////    MUSICAdapter     ///////////////////////////////////		
public class MusicAdapter extends BaseAdapter {
	/**
	 * isBugMode records whether the current preview uses two alternating players; mp1Started and
	 * mp2Started record which player was started last.
	 */
	boolean isBugMode = false, mp1Started = false, mp2Started = false;
	long sampleDuration = 0;
    private Context context;
	public MusicAdapter(Context c) { context = c; }
    /**
     * The row count is the outer count field that query sets.
     */
    public int getCount() { return count; }
    /**
     * Items are just their row index; all row data is fetched by position from the outer state.
     */
    public Object getItem(int position) { return position; }
    public long getItemId(int position) { return position; }

	/**
	 * Inflates a new row on each call and picks the layout by mode. Playable rows get a play or
	 * stop icon wired to playClicked, main menu rows get a category icon or none, and every other
	 * row is plain text.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView tv;
		String titleText = positionString(position);
		View levelView;
		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (positionCanPlay(position)) {
			switch (sortMode) {
			case radio:
				// Radio rows use their own layout, which adds the station name in parentheses
				// under the genre label.
				levelView = inflater.inflate(R.layout.level_settings_audio_radio, parent, false);
				TextView tvRadioFile = (TextView) levelView.findViewById(R.id.textRadioFile);
				tvRadioFile.setText("(" + Radio.radioStations[position - 1].stationName + ")");
				break;
			default:
				levelView = inflater.inflate(R.layout.level_settings_audio_file, parent, false);
				break;
			}
			tv = (TextView) levelView.findViewById(R.id.text1);
			ImageView ivPlaySmall = (ImageView) levelView.findViewById(R.id.imageViewPlaySmall);
			// The row being previewed shows the theme's stop icon. Tapping it again calls
			// playClicked with the same position, which stops playback.
			if (playingSongPosition == position)
				ivPlaySmall.setImageResource(Settings.themeStop[Settings.currTheme.ordinal()]);
			else {
				boolean isFree = false;
				if (Settings.build == Settings.BuildT.free || Settings.build == Settings.BuildT.freeDebug)
					isFree = true;
				switch (sortMode) {
				case alarms:
					// In free builds, paid-only library rows and every radio row show the ad icon
					// instead of play.
					if (alarmPaidOnly[position - 1] && isFree)
						ivPlaySmall.setImageResource(R.drawable.play_small_ad);
					else
						ivPlaySmall.setImageResource(Settings.themePlay[Settings.currTheme.ordinal()]);
					break;
				case ambients:
					if (ambientPaidOnly[position - 1] && isFree)
						ivPlaySmall.setImageResource(R.drawable.play_small_ad);
					else
						ivPlaySmall.setImageResource(Settings.themePlay[Settings.currTheme.ordinal()]);
					break;
				case radio:
					if (isFree)
						ivPlaySmall.setImageResource(R.drawable.play_small_ad);
					else
						ivPlaySmall.setImageResource(Settings.themePlay[Settings.currTheme.ordinal()]);
					break;
				default:
					ivPlaySmall.setImageResource(Settings.themePlay[Settings.currTheme.ordinal()]);
					break;
				}
			}
			ivPlaySmall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {	playClicked(position); }
			});
		}
		else {
			if (sortMode == SortTypeT.main) {
				// A row with a null icon, such as the remove row of customAlarm, uses the plain
				// menu layout.
				if (mainMenuIcons[position] == null) {
					levelView = inflater.inflate(R.layout.level_settings_audio_menu, parent, false);
					tv = (TextView) levelView.findViewById(R.id.menu1);
				}
				else {
					levelView = inflater.inflate(R.layout.level_settings_audio_file, parent, false);
					tv = (TextView) levelView.findViewById(R.id.text1);
					ImageView ivPlaySmall = (ImageView) levelView.findViewById(R.id.imageViewPlaySmall);
					ivPlaySmall.setImageResource(mainMenuIcons[position][Settings.currTheme.ordinal()]);
				}
			}
			else {
				levelView = inflater.inflate(R.layout.level_settings_audio_menu, parent, false);
				tv = (TextView) levelView.findViewById(R.id.menu1);
			}
		}
		tv.setText(titleText);
		return levelView;
	}
/**
 * Toggles a preview of row position. It first resolves what to play: a raw resource and its length
 * for the libraries, or a file path from the DATA column for songs; radio needs nothing at this
 * point. It then stops the current preview. If this row was already playing it only clears
 * playingSongPosition; otherwise it starts the new source and records the row. Last, it redraws
 * the list so the icons follow.
 */
void playClicked(int position) {
	int columnIndex;
	String fileName = null;
	int fileID = 0;
	if (sortMode == SortTypeT.alarms) {
			fileID = alarmFiles[position - 1];
			sampleDuration = alarmLengths[position - 1];
	}
	else if (sortMode == SortTypeT.ambients) {
			fileID = ambientFiles[position - 1];
			sampleDuration = ambientLengths[position - 1];
	}
	else if (sortMode != SortTypeT.radio) {
		columnIndex = musiccursor.getColumnIndexOrThrow(projFile);
		musiccursor.moveToPosition(position - 1);
		fileName = musiccursor.getString(columnIndex);
	}
	// Stopping before the comparison means a tap on the playing row ends playback, and a tap on
	// another row switches to it.
	mpStop();
	if (playingSongPosition == position)
		playingSongPosition = -1;
	else {
		playingSongPosition = position;
		try {
			if (sortMode == SortTypeT.alarms || sortMode == SortTypeT.ambients) {
				isBugMode = AlarmService.isBugPresent;
				// With isBugMode set, looping is replaced by two players started in turn. The
				// first starts now, and the timer starts the other every sampleDuration - 30 ms,
				// so each start slightly overlaps the end of the previous one. For Clean Beep (573
				// ms) a new start comes every 543 ms.
				if (isBugMode) {
					// Alternate two players instead of looping one
					mediaPlayer = MediaPlayer.create(context, fileID);
					mediaPlayer2 = MediaPlayer.create(context, fileID);
					mediaPlayer.setVolume(0.5f, 0.5f);
					mediaPlayer2.setVolume(0.5f, 0.5f);
					mediaPlayer.start();
					mp1Started = true;
					mp2Started = false;
					// The timer thread is made once and kept; each preview schedules a fresh task
					// on it.
					if (mpSwitchTimer == null) mpSwitchTimer = new Timer();
					mpSwitchTimerTask = new TimerTask() {
						@Override
						public void run() { synchronized (AudioPicker.this) {
							TimerLog.add(TimerLog.AP_ST);
							// mpStop holds the same lock and leaves no players behind.
							if (mediaPlayer == null || mediaPlayer2 == null)
								return;
							// The flags flip on each run so the players take turns: mp1Started
							// true means the second player starts next.
							if (mp1Started) {
								mediaPlayer2.start();
								mp1Started = false;
								mp2Started = true;
								}
							else if (mp2Started) {
								mediaPlayer.start();
								mp1Started = true;
								mp2Started = false;
								}
							}}
					};
					mpSwitchTimer.schedule(mpSwitchTimerTask, sampleDuration - 30, sampleDuration - 30);
				}
				else {
					// Otherwise a single looping player plays the preview.
					mediaPlayer = MediaPlayer.create(context, fileID);		
					mediaPlayer.setLooping(true);
					mediaPlayer.setVolume(0.5f, 0.5f);
					mediaPlayer.start();
				}
			}
			else {
				// Songs and radio never use the two-player mode.
				isBugMode = false;
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setVolume(0.5f, 0.5f);
				// For radio, the fresh player and the chosen station go to a LoadStation task, and
				// its outcome comes back through AudioPickerRadioReturn.
				if (sortMode == SortTypeT.radio) {
					if (radio == null)
						radio = new Radio();
					radio.setContext(context);
					radio.new LoadStation().execute(
							radio.new LoadStationData(
									new AudioPickerRadioReturn(), 
									mediaPlayer, Radio.radioStations[position - 1],
									(Activity) context, null
									)
							);
				}
				else {
					// The file is prepared synchronously from its path before it starts, looping.
					mediaPlayer.setDataSource(fileName);
					mediaPlayer.setLooping(true);
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
			}
		} 
		catch (Exception e) {
			// Any failure shows a toast; playingSongPosition keeps the new row, so the stop icon
			// appears and the next tap on that row clears it.
			Toast.makeText(context, "Error playing file.  Make Sure SD card is inserted", Toast.LENGTH_LONG).show();
		} 
	}
	musicAdapter.notifyDataSetChanged();
	}
}
//////////////////////////////    RADIO RETURN CLASS      ///////////////////////////////////		
class AudioPickerRadioReturn implements Radio.RadioReturn {
	/**
	 * Starting and finishing a station need no change to the picker.
	 */
	@Override public void started() { }
	@Override public void finished(Radio.StationError stationError) {
		context.runOnUiThread(new Runnable() {
			@Override public void run() { }
		});
	}
	/**
	 * Runs on the UI thread. When the cancel came from an error it shows a notice, then calls
	 * playClicked with the recorded row, which stops playback, resets playingSongPosition to -1
	 * and redraws the icons.
	 */
	@Override public void canceled(final boolean isFromError) {
		context.runOnUiThread(new Runnable() {
			@Override public void run() {
				if (isFromError)
					new AlertDialog.Builder(context)
						.setMessage("Radio station not responding.  If this continues, you can notify the developer" +
								" by pressing \"Report a Bug!\" in the \"Settings\" menu.")
						.setPositiveButton("OK", null)
						.show();
				musicAdapter.playClicked(playingSongPosition);
			}
		});
	}
}

//////////////////////////////    ONITEMCLICK     ///////////////////////////////////		
private OnItemClickListener musicgridlistener = new OnItemClickListener() {
// Handles a row tap according to sortMode. Row 0 returns to the parent list, main menu rows open
// their mode, browse rows drill into one artist, album, genre or playlist, and item rows are
// stored in the settings group of returnType. For sleep, library and song items are passed to
// chooseAllListener, so the whole list is stored together with the tapped index.
@Override
public void onItemClick(AdapterView main, View v, int position, long id) {
	SettingsGroup returnSettings = null;
	String[] returnStrings = null;
	// Chooses the settings group and key table. alarm and preAlarm share the scale group at
	// scaleNum, while sleep and backupAlarm share the general group.
	switch (returnType) {
	case alarm:
	case preAlarm:
		returnSettings =  settings.scaleSettings[scaleNum];
		returnStrings = Settings.scales;
		break;
	case sleep:
		returnSettings =  settings.generalSettings;
		returnStrings = Settings.general;
		break;
	case customAlarm:
		returnSettings =  settings.alarmSettings[alarmNum];
		returnStrings = Settings.alarms;
		break;
	case backupAlarm:
		returnSettings =  settings.generalSettings;
		returnStrings = Settings.general;
		break;
	}
	// Key indices into returnStrings; they stay 0 in browse modes, where nothing is written.
	int alarmFile = 0, alarmAudioName = 0, alarmAudioType = 0, alarmAudioCatagory = 0; 
	if (
		sortMode == SortTypeT.all_songs || 
		sortMode == SortTypeT.one_artist ||
		sortMode == SortTypeT.one_album ||
		sortMode == SortTypeT.one_genre || 
		sortMode == SortTypeT.one_playlist || 
		sortMode == SortTypeT.alarms ||
		sortMode == SortTypeT.ambients ||
		sortMode == SortTypeT.radio
			) {
		if (returnType == ReturnType.preAlarm) {
			alarmFile = Settings.ScalesT.preAlarmFile.ordinal();
			alarmAudioName = Settings.ScalesT.preAlarmAudioName.ordinal();
			alarmAudioType = Settings.ScalesT.preAlarmAudioType.ordinal();
			alarmAudioCatagory = Settings.ScalesT.preAlarmAudioCatagory.ordinal();
		}
		if (returnType == ReturnType.alarm) {
			alarmFile = Settings.ScalesT.alarmFile.ordinal();
			alarmAudioName = Settings.ScalesT.alarmAudioName.ordinal();
			alarmAudioType = Settings.ScalesT.alarmAudioType.ordinal();
			alarmAudioCatagory = Settings.ScalesT.alarmAudioCatagory.ordinal();
		}
		if (returnType == ReturnType.sleep) {
			alarmFile = Settings.GeneralT.sleepFile.ordinal();
			alarmAudioName = Settings.GeneralT.sleepAudioName.ordinal();
			alarmAudioType = Settings.GeneralT.sleepAudioType.ordinal();
			alarmAudioCatagory = Settings.GeneralT.sleepAudioCatagory.ordinal();
		}
		// A custom pick also switches customAudioOn on for alarm alarmNum.
		if (returnType == ReturnType.customAlarm) {
			alarmFile = Settings.AlarmsT.customFile.ordinal();
			alarmAudioName = Settings.AlarmsT.customAudioName.ordinal();
			alarmAudioType = Settings.AlarmsT.customAudioType.ordinal();
			alarmAudioCatagory = Settings.AlarmsT.customAudioCatagory.ordinal();
			settings.alarmSettings[alarmNum].setPair(
					Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()],
					Settings.onOff [Settings.OnOffT.on.ordinal()]);
			}
		if (returnType == ReturnType.backupAlarm) {
			alarmFile = Settings.GeneralT.backupFile.ordinal();
			alarmAudioName = Settings.GeneralT.backupAudioName.ordinal();
			alarmAudioType = Settings.GeneralT.backupAudioType.ordinal();
			alarmAudioCatagory = -1; //backup alarm doesn't have alarm catagory
			}
		}

	// Library and radio picks store position - 1 as the file value rather than a path. For
	// example, alarm row 3 stores "2" as the file, "Alarms" as the type, "Alarm Tones" as the
	// category and "Melodic Ring 2" as the name.
	if (sortMode == SortTypeT.alarms || sortMode == SortTypeT.ambients || sortMode == SortTypeT.radio) {
		if (position == 0)  {
			mpStop();
			// Row 0 is the back row and never plays, so this value draws no stop icon.
			playingSongPosition = 0;
			query(parentSortMode, null, null);
		}
		else {
			boolean isFree = false;
			if (Settings.build == Settings.BuildT.free || Settings.build == Settings.BuildT.freeDebug)
				isFree = true;
			// Free builds send paid-only tones and every radio station to AdDialog and close the
			// picker without storing anything.
			if ((sortMode == SortTypeT.alarms && alarmPaidOnly[position - 1] && isFree) ||
				(sortMode == SortTypeT.ambients && ambientPaidOnly[position - 1] && isFree) ||
				(sortMode == SortTypeT.radio && isFree))  {
				dialog.dismiss();
				new AdDialog(context);
			}
			else if (returnType == ReturnType.sleep && sortMode != SortTypeT.radio) {
				pickedPosition = position - 1;
				chooseAllListener.onClick(v);
			}
			else {
				returnSettings.setPair(returnStrings[alarmFile], 
						String.valueOf(position - 1));
				returnSettings.setPair(returnStrings[alarmAudioType], 
						sortType[sortMode.ordinal()]);
				if (alarmAudioCatagory != -1)
					returnSettings.setPair(returnStrings[alarmAudioCatagory], title);
				switch (sortMode) {
				case alarms:	returnSettings.setPair(returnStrings[alarmAudioName], 
						alarmTitles[position - 1]); break;
				case ambients: 	returnSettings.setPair(returnStrings[alarmAudioName], 
						ambientTitles[position - 1]); break;
				case radio:	returnSettings.setPair(returnStrings[alarmAudioName], 
						Radio.radioStations[position - 1].stationName); break;
				}
				if (sortMode == SortTypeT.radio && Settings.build != Settings.BuildT.plusDebug) {

				}
				dismissDialog(true);
			}
		}
	}
	else if (sortMode == SortTypeT.main) 
		query(mainMenuTypes[position], null, null);
	else if (position == 0) {
		mpStop();
		playingSongPosition = 0;
		query(parentSortMode, null, null);
	}
	else {
		int columnIndex;
		// The cursor is moved once here and read by every branch below.
		if (musiccursor != null)
			musiccursor.moveToPosition(position - 1);
		// Song picks store the DATA path as the file and the parent mode's label as the type; a
		// song in one_album is stored with type "Albums", and a song in all_songs with "Main".
		if (sortMode == SortTypeT.all_songs
			||  sortMode == SortTypeT.one_artist
			||	sortMode == SortTypeT.one_album
			|| 	sortMode == SortTypeT.one_genre
			||	sortMode == SortTypeT.one_playlist) {
			columnIndex = musiccursor.getColumnIndexOrThrow(projFile);
			int columnIndexSong = musiccursor.getColumnIndexOrThrow(projName);
			if (returnType == ReturnType.sleep) {
				pickedPosition = position - 1;
				chooseAllListener.onClick(v);
			}
			else {
				returnSettings.setPair(returnStrings[alarmFile], 
						musiccursor.getString(columnIndex));
				returnSettings.setPair(returnStrings[alarmAudioName], 
						musiccursor.getString(columnIndexSong));
				returnSettings.setPair(returnStrings[alarmAudioType], 
						sortType[parentSortMode.ordinal()]);
				if (alarmAudioCatagory != -1)
					returnSettings.setPair(returnStrings[alarmAudioCatagory], title);
				dismissDialog(true);
			}
		}
		// Artist and album drill-downs pass only the name, which becomes the filter value; genres
		// and playlists also pass the id for their members URI.
		if (sortMode == SortTypeT.artists) {
			columnIndex = musiccursor.getColumnIndexOrThrow(projName);
			query(SortTypeT.one_artist, musiccursor.getString(columnIndex), null);
		}
		if (sortMode == SortTypeT.albums) {
			columnIndex = musiccursor.getColumnIndexOrThrow(projName);
			query(SortTypeT.one_album, musiccursor.getString(columnIndex), null);
		}
		if (sortMode == SortTypeT.genres) {
			int columnIndexID = musiccursor.getColumnIndexOrThrow(projID);
			int columnIndex2 = musiccursor.getColumnIndexOrThrow(projName);
			query(SortTypeT.one_genre, musiccursor.getString(columnIndex2),
					musiccursor.getString(columnIndexID));
		}
		if (sortMode == SortTypeT.playlists) {
			columnIndex = musiccursor.getColumnIndexOrThrow(projID);
			int columnIndex2 = musiccursor.getColumnIndexOrThrow(projName);
			query(SortTypeT.one_playlist, musiccursor.getString(columnIndex2),
					musiccursor.getString(columnIndex));
		}
	}
}
};

//////////////////////////////    CHOOSEALL LISTENER      ///////////////////////////////////		
private OnClickListener chooseAllListener = new OnClickListener() {
	// Stores a whole list instead of one item. The file is set to an empty string, the name
	// describes the list, the type and category tell where it came from, and the last index is
	// pickedPosition. For example, pressing the button in one_genre titled Jazz stores the name
	// "Genre: Jazz", the type "Genres" and the category "Jazz".
	@Override
	public void onClick(View v) {
		SettingsGroup returnSettings = null;
		String[] returnStrings = null;
		String newName = null;
		int alarmFile = 0, alarmAudioName = 0, alarmAudioType = 0, alarmAudioCatagory = 0,
			alarmLastIndex = 0; 
		if (returnType == ReturnType.preAlarm) {
			alarmFile = Settings.ScalesT.preAlarmFile.ordinal();
			alarmAudioName = Settings.ScalesT.preAlarmAudioName.ordinal();
			alarmAudioType = Settings.ScalesT.preAlarmAudioType.ordinal();
			alarmAudioCatagory = Settings.ScalesT.preAlarmAudioCatagory.ordinal();
			alarmLastIndex = Settings.ScalesT.preAlarmLastIndex.ordinal();
		}
		if (returnType == ReturnType.alarm) {
			alarmFile = Settings.ScalesT.alarmFile.ordinal();
			alarmAudioName = Settings.ScalesT.alarmAudioName.ordinal();
			alarmAudioType = Settings.ScalesT.alarmAudioType.ordinal();
			alarmAudioCatagory = Settings.ScalesT.alarmAudioCatagory.ordinal();
			alarmLastIndex = Settings.ScalesT.alarmLastIndex.ordinal();
		}
		if (returnType == ReturnType.sleep) {
			alarmFile = Settings.GeneralT.sleepFile.ordinal();
			alarmAudioName = Settings.GeneralT.sleepAudioName.ordinal();
			alarmAudioType = Settings.GeneralT.sleepAudioType.ordinal();
			alarmAudioCatagory = Settings.GeneralT.sleepAudioCatagory.ordinal();
			alarmLastIndex = Settings.GeneralT.sleepLastIndex.ordinal();
		}
		if (returnType == ReturnType.customAlarm) {
			alarmFile = Settings.AlarmsT.customFile.ordinal();
			alarmAudioName = Settings.AlarmsT.customAudioName.ordinal();
			alarmAudioType = Settings.AlarmsT.customAudioType.ordinal();
			alarmAudioCatagory = Settings.AlarmsT.customAudioCatagory.ordinal();
			alarmLastIndex = Settings.AlarmsT.customLastIndex.ordinal();
			settings.alarmSettings[alarmNum].setPair(
					Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()],
					Settings.onOff [Settings.OnOffT.on.ordinal()]);
		}
		
		// The main menu and the browse lists are named All Songs.
		if (sortMode == SortTypeT.main || sortMode == SortTypeT.all_songs 
			|| sortMode == SortTypeT.artists || sortMode == SortTypeT.albums
			|| sortMode == SortTypeT.genres
			|| sortMode == SortTypeT.playlists)
			newName = "All Songs";
		if  (sortMode == SortTypeT.one_artist ||
			 sortMode == SortTypeT.one_album ||
			 sortMode == SortTypeT.one_genre || 
			 sortMode == SortTypeT.one_playlist) {
			if  (sortMode == SortTypeT.one_artist)
				newName = "Artist: " + title;
			if  (sortMode == SortTypeT.one_album)
				newName = "Album: " + title;
			if  (sortMode == SortTypeT.one_genre)
				newName = "Genre: " + title;
			if  (sortMode == SortTypeT.one_playlist)
				newName = "Playlist: " + title;
			}
		if (sortMode == SortTypeT.alarms)
			newName = "All Alarm Tones";
		if (sortMode == SortTypeT.ambients)
			newName = "All Ambient Sounds";

		// There is no backupAlarm case: query hides the button for that return type, and
		// onItemClick delegates here only for sleep.
		switch (returnType) {
		case alarm:
		case preAlarm:
			returnSettings =  settings.scaleSettings[scaleNum];
			returnStrings = Settings.scales;
			break;
		case sleep:
			returnSettings =  settings.generalSettings;
			returnStrings = Settings.general;
			break;
		case customAlarm:
			returnSettings =  settings.alarmSettings[alarmNum];
			returnStrings = Settings.alarms;
			break;
		}
		returnSettings.setPair(returnStrings[alarmFile], "");
		returnSettings.setPair(returnStrings[alarmAudioName], newName);
		// Library lists record their own mode as the type; song lists record their parent, so
		// all_songs stores "Main" and one_artist stores "Artists".
		if (sortMode != SortTypeT.alarms && sortMode != SortTypeT.ambients)
			returnSettings.setPair(returnStrings[alarmAudioType], sortType[parentSortMode.ordinal()]);
		else
			returnSettings.setPair(returnStrings[alarmAudioType], sortType[sortMode.ordinal()]);
		returnSettings.setPair(returnStrings[alarmAudioCatagory], title);
		returnSettings.setPair(returnStrings[alarmLastIndex], String.valueOf(pickedPosition));
		dismissDialog(true);
		}
};
//////////////////////////////    ONKEY LISTENER =      ///////////////////////////////////		
private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
	// The back key acts on release. It stops any preview, then closes the picker without a pick
	// from the main menu or returns to parentSortMode from any other list. Only that release is
	// consumed; other keys and the press event go on to the dialog.
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			Settings.doutsub("Audiopicker back key");
			mpStop();
			playingSongPosition = -1;
			if (sortMode == SortTypeT.main)
				dismissDialog(false);
			else
				query(parentSortMode, null, null);
			ret = true;
		}
		return ret;
		}
	};
/**
 * Single exit for both finished and abandoned picks. It stops playback and reports newSongPicked
 * to the callback before dismissing; the dismiss listener then runs mpStop again, which finds
 * nothing left to stop.
 */
private void dismissDialog(boolean newSongPicked) {
	Settings.doutsub("AudioPicker.dismissDialog()");
	mpStop();
	if (audioPickerReturn != null)
		audioPickerReturn.run(returnType, newSongPicked);
	dialog.dismiss();
}
////////////////////////////////////////////////////////////////////////////////////////
}//End of main
