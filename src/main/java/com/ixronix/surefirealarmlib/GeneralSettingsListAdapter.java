/*
 * Builds the rows of a general settings screen, one fixed kind of row per list position. It covers
 * theme, enabled styles, status icon, auto start, backup audio, the loopingFix switch, rate or
 * debug info, report, style reset and credits. getView inflates each row fresh, reads the current
 * value from settings.generalSettings, highlights the matching buttons, and attaches listeners
 * that write the new value back and redraw. The helpers setButtons, setThemeButtons,
 * setScaleButtons and setBackupButtons repaint selection from stored state. They share the static
 * button arrays and padding fields, so they work only after getView has filled those rows.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class GeneralSettingsListAdapter extends ArrayAdapter<Integer> {

	/**
	 * Left padding read from the first theme or scale button in getView; the setters reapply it
	 * after each background change, because a background drawable's own padding can replace the
	 * view's padding.
	 */
	static int padding = 0, scalePadding = 0;
	Handler handler = new Handler();
	/**
	 * Shared by every adapter instance; it is true while a report is being assembled, so repeated
	 * Send taps do not start a second report.
	 */
	static boolean isSendingReport = false;
	/**
	 * Static and reallocated by each constructor; getView stores the row's buttons here so that
	 * the setters and later click listeners can reach them after getView returns.
	 */
	static ImageButton[] themeButtons = null;
	static ImageButton[] scaleButtons = null;
	
	/**
	 * Holds the picker opened from the backup row's file button so it is still referenced while
	 * the user chooses.
	 */
	AudioPicker audioPicker;
	
	/**
	 * Declaration order is the list order: getView maps position n to values()[n] and to
	 * settingsLayout[n], so reordering one of these three (enum, layout array, row list) without
	 * the others mismatches rows.
	 */
	enum GenSettingsT {theme, levels, notification, autoStart, backupAudio, loopingFix, rate, debugLog, reset, credits};

	/**
	 * One layout per position. Rows 2-3 and 6-8 share a layout and get their own captions in
	 * getView, and entry 0 is replaced with the ad variant in free builds.
	 */
	Integer[] settingsLayout = { R.layout.general_settings_themes, 
			R.layout.general_settings_levels,
			R.layout.general_settings_small_buttons,
			R.layout.general_settings_small_buttons,
			R.layout.general_settings_backup,
			R.layout.general_settings_bug_fix,
			R.layout.general_settings_reset,
			R.layout.general_settings_reset,
			R.layout.general_settings_reset,
			R.layout.general_settings_credits};
	ListView listView;
	Settings settings;
	Button scaleButton = null;
	Button toneButton = null;
	/**
	 * Kept as fields rather than locals so the anonymous click listeners of the same row can
	 * repaint both buttons of the pair.
	 */
	Button bShowIconYes = null, bShowIconNo = null,
			bAutoStartOn = null, bAutoStartOff = null,
			bLoopingFixOn = null, bLoopingFixOff = null, bLoopingFixLearnMore = null,
			bNotificationOn = null, bNotificationOff = null,
			bRate = null;

	private Context context;
	private Integer[] settingNames;

	/**
	 * The list items are the setting names; the ListView and Settings are kept for use by the row
	 * listeners.
	 */
	public GeneralSettingsListAdapter(Context context, Integer[] settingNames,
			ListView listView, Settings settings) {
		super(context, R.layout.levels_level, settingNames);
		this.listView = listView;
		this.context = context;
		this.settingNames = settingNames;
		this.settings = settings;
		// Sized from Settings.MAX_THEMES and Settings.MAX_SCALES, matching the loops in getView
		// and the setters that index these arrays.
		themeButtons = new ImageButton[Settings.MAX_THEMES];
		scaleButtons = new ImageButton[Settings.MAX_SCALES];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		boolean isFree = false;
		// In either free build the theme row shows the ad layout and its buttons only open the ad
		// dialog instead of changing the theme.
		if (Settings.build == Settings.BuildT.free || Settings.build == Settings.BuildT.freeDebug) {
			isFree = true;
			settingsLayout[0] = R.layout.general_settings_themes_ad;
		}
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		System.out.println(position);
		// convertView is ignored, so every call inflates a new row and attaches new listeners;
		// notifyDataSetChanged therefore rebuilds each visible row from stored settings.
		View levelView = inflater.inflate(settingsLayout[position], parent,
				false);
		

		// The last row gets 25 dp of extra bottom padding converted to pixels, e.g. density 2.0
		// adds 50 px, so it is not flush with the list's end.
		if (position == settingNames.length - 1) {
			levelView.setPadding(levelView.getPaddingLeft(), levelView.getPaddingTop(), 
					levelView.getPaddingRight(), levelView.getPaddingBottom() + (int)(25*context.getResources().getDisplayMetrics().density));
		}

		// Throws if position is past the enum's count, so the list must have no more items than
		// GenSettingsT has values.
		GenSettingsT genSettings = GenSettingsT.values()[position];
		switch (genSettings) {
		case theme:
		{
			
			final Integer[] themeButtonIds;
			final OnClickListener themeClickListener;
			
			if (isFree) {
				themeButtonIds = new Integer[] {R.id.gsaThemeOrange,
											R.id.gsaThemeBlue,
											R.id.gsaThemeBlack,
											R.id.gsaThemePink};
				// Every theme button and the upgrade button share this listener, which only opens
				// the ad dialog.
				themeClickListener = new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new AdDialog((Activity)context);
					}	
				};
				
				ImageButton bGo = (ImageButton)levelView.findViewById(R.id.gsaUpgrade);
				bGo.setOnClickListener(themeClickListener);
			}
			else {
				themeButtonIds = new Integer[] {R.id.gsThemeOrange,
						R.id.gsThemeBlue,
						R.id.gsThemeBlack,
						R.id.gsThemePink};
				themeClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is the button's index set in the loop below, which is also the
					// ThemeT ordinal and the Settings.theme index.
					Integer themeNum = (Integer) v.getTag();
					// Tapping the theme already in use does nothing; otherwise the choice is saved
					// and the screens are rebuilt so they pick up the new theme.
					if (themeNum != Settings.currTheme.ordinal()) {
						settings.generalSettings.setPair(Settings.general[Settings.GeneralT.theme.ordinal()], Settings.theme[themeNum]);
						Settings.currTheme = Settings.ThemeT.values()[themeNum];
						Settings.doutsub("Theme changed to:" + Settings.currTheme.name());
						
						// Activities kept in Settings static fields are finished, as is this one,
						// so none keeps drawing with the old theme.
						if (Settings.introActivity != null)
						{
							Settings.doutsub("IntroActivity finished by GeneralSettingsListAdapter");
							Settings.introActivity.finish();
						}
						if (Settings.sleepActivity != null){
							Settings.sleepActivity.finish();
						}
						if (Settings.levelListActivity != null){
							Settings.levelListActivity.finish();
						}						
						
						((Activity) context).finish();

						// Home screen clock widgets are redrawn directly through
						// ClockWidget.onUpdate, and only when at least one exists.
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context
								.getApplicationContext()); 
						int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
								new ComponentName(context.getApplicationContext(),
										ClockWidget.class));
		
						if(appWidgetIds.length > 0){
							new ClockWidget().onUpdate(context.getApplicationContext(), appWidgetManager, appWidgetIds);
						}
						
						// IntroActivity is started with FLAG_ACTIVITY_CLEAR_TOP and a fade, so the
						// app restarts from its first screen in the new theme.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setClass(context, IntroActivity.class);

						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						((Activity) context).startActivity(i);
						((Activity) context).overridePendingTransition(R.anim.fade_in,R.anim.fade_out);					
						
					}
				}
				
				};
			}
			
			// The stored pair index picks the highlighted theme button once all buttons are found.
			int themeOn = settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.theme.ordinal()]);
			for (int i=0;i<Settings.MAX_THEMES;i++) {
				themeButtons[i] = (ImageButton) levelView.findViewById(themeButtonIds[i]);
				// Only the first button's padding is read; all theme buttons are assumed to share
				// it.
				if (i == 0)
					padding = themeButtons[i].getPaddingLeft();
				themeButtons[i].setTag(i);
			
				themeButtons[i].setOnClickListener(themeClickListener);
			
			}
			setThemeButtons(themeOn);
		break;
		}
			
		case levels:
		{
			Integer[] scaleButtonIds = new Integer[] {R.id.gsScale1,
					R.id.gsScale2, R.id.gsScale3, R.id.gsScale4, R.id.gsScale5};
			
			// One character per style: 'X' means enabled and '.' disabled, e.g. "XX.X." has styles
			// 0, 1 and 3 on.
			String scalesOn = settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()]);
			for (int i=0;i<Settings.MAX_SCALES;i++) {
				scaleButtons[i] = (ImageButton) levelView.findViewById(scaleButtonIds[i]);
				if (i == 0){
					scalePadding = scaleButtons[i].getPaddingLeft();
				}
				
				scaleButtons[i].setTag(i);
			
				scaleButtons[i].setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Integer scaleNum = (Integer) v.getTag();
						// Read again at click time rather than using the row's copy, since other
						// clicks may have changed it since the row was built.
						String scalesOn = settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()]);
						char newChar;
						if (scalesOn.charAt(scaleNum) == '.')
							newChar = 'X';
						else
							newChar = '.';
						
						// Rebuilds the string with only index scaleNum flipped, e.g. "XX.X." with
						// scaleNum 2 becomes "XXXX.".
						if (scaleNum == 0) {
							scalesOn = newChar + scalesOn.substring(scaleNum+1);
						}
						else {
							if (scaleNum == 6) {
								scalesOn = scalesOn.substring(0,scaleNum) + newChar;
							}
							else {
								scalesOn = scalesOn.substring(0,scaleNum) + newChar + scalesOn.substring(scaleNum+1);
							}
						}
						
						//Need at least one level on
						boolean oneIsOn = false;
						for (int i=0;i<Settings.MAX_SCALES;i++) {
							if (scalesOn.charAt(i) == 'X')
								oneIsOn = true;
						}
						// If the toggle would leave no 'X', nothing is saved and no message is
						// shown, so the last enabled style cannot be turned off.
						if (oneIsOn) {
							boolean oneIsUsed = false;
							//You can't turn a scale Off if an alarm is currently using it
							for (int i=0;i<Settings.maxAlarms;i++) {
								Integer currScale = Integer.valueOf(
										settings.alarmSettings[i].getPairValue(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()]));
								// Alarms store their style number starting at 1, so alarm value 3
								// matches scaleNum 2.
								if (currScale-1 == scaleNum) {
									oneIsUsed = true; 
								}
							}
							// The warning appears only when disabling a style some alarm uses;
							// enabling, or disabling an unused style, saves and repaints.
							if (newChar == '.' && oneIsUsed) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage("One or more alarms are currently set to use this style.  Please " +
										"change the alarm(s) to use a different level before turning this off.")
								.setPositiveButton("OK", null).show();
							}
							else {
								settings.generalSettings.setPair(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()], scalesOn);
								setScaleButtons(scalesOn);
								notifyDataSetChanged();
							}
						}
					}
	
				});
			}
			setScaleButtons(scalesOn);
			break;
		}
		case notification:
		
			bNotificationOn = (Button) levelView
					.findViewById(R.id.gsSmallButton1);
			bNotificationOff = (Button) levelView
					.findViewById(R.id.gsSmallButton2);
		
			TextView tNotify = (TextView) levelView.findViewById(R.id.gsSmallText);
			tNotify.setText("Show Icon in Status Bar");
		
			bNotificationOn.setText("Yes");
			bNotificationOff.setText("No");
		
			// The stored pair index is passed as the selected button: 0 highlights the first
			// button, anything else the second.
			setButtons(settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.showIcon.ordinal()]), bNotificationOn,
					bNotificationOff);
		
			bNotificationOn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.showIcon.ordinal()], Settings.showIcon[Settings.ShowIconT.yes.ordinal()]);
					setButtons(Settings.ShowIconT.yes.ordinal(), bNotificationOn, bNotificationOff);
					notifyDataSetChanged();
					// Besides saving, the status bar icon is shown or removed at once through
					// AlarmService.
					AlarmService.notificationOn(context.getApplicationContext());
				}

			});
		
			bNotificationOff.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.showIcon.ordinal()], Settings.showIcon[Settings.ShowIconT.no.ordinal()]);
					setButtons(Settings.ShowIconT.no.ordinal(), bNotificationOn, bNotificationOff);
					notifyDataSetChanged();
					AlarmService.notificationOff(context.getApplicationContext());
				}

			});
		
			break;
		case autoStart:
		
			bAutoStartOn = (Button) levelView.findViewById(R.id.gsSmallButton1);
			bAutoStartOff = (Button) levelView.findViewById(R.id.gsSmallButton2);
		
			TextView tStart = (TextView) levelView.findViewById(R.id.gsSmallText);
			tStart.setText("Start SureFire when Android Starts");
		
			bAutoStartOn.setText("On");
			bAutoStartOff.setText("Off");
		
			setButtons(settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.autoStart.ordinal()]), bAutoStartOn,
					bAutoStartOff);
		
			bAutoStartOn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.autoStart.ordinal()], Settings.autoStart[Settings.AutoStartT.on.ordinal()]);
					setButtons(Settings.AutoStartT.on.ordinal(), bAutoStartOn, bAutoStartOff);
					notifyDataSetChanged();
				}

			});
		
			bAutoStartOff.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.autoStart.ordinal()], Settings.autoStart[Settings.AutoStartT.off.ordinal()]);
					setButtons(Settings.AutoStartT.off.ordinal(), bAutoStartOn, bAutoStartOff);					
					notifyDataSetChanged();
				}
			});
			
			break;
		case backupAudio:
		{
		
			Button 	bSetFile = (Button) levelView.findViewById(R.id.buttonSetFileBackup);
			ImageView ivAudioIcon = (ImageView) levelView.findViewById(R.id.imageViewAudioIconBackup);
			TextView levelTextFile = (TextView) levelView.findViewById(R.id.levelTextFileBackup);
		
			levelTextFile.setText(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.backupAudioName.ordinal()]));
			// The stored sort type picks the icon: the ambient icon for ambients, the alarm icon
			// for every other type.
			AudioPicker.SortTypeT sortType =
				AudioPicker.SortTypeT.values()[settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.backupAudioType.ordinal()])];
			switch (sortType) {
			case ambients:
				ivAudioIcon.setImageResource(Settings.pickerAmbient[Settings.currTheme.ordinal()]);
				break;
			default:
				ivAudioIcon.setImageResource(Settings.pickerAlarm[Settings.currTheme.ordinal()]);
				break;
			}
		
			final ImageView backup1 = (ImageView)levelView.findViewById(R.id.imageViewBackup1);
			final ImageView backup2 = (ImageView)levelView.findViewById(R.id.imageViewBackup2);
			final ImageView backup3 = (ImageView)levelView.findViewById(R.id.imageViewBackup3);
		
			// Highlights the stored wait time; each of the three listeners below saves 5, 10 or 30
			// minutes and repaints the same three views.
			setBackupButtons(new ImageView[] {backup1,backup2,backup3});
			
			backup1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.backupWaitMinutes.ordinal()],
							Settings.backupWaitMinutes[Settings.BackupWaitMinutesT.min5.ordinal()]);
					setBackupButtons(new ImageView[] {backup1,backup2,backup3});
				}
			
			});
		
			backup2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.backupWaitMinutes.ordinal()],
							Settings.backupWaitMinutes[Settings.BackupWaitMinutesT.min10.ordinal()]);
					setBackupButtons(new ImageView[] {backup1,backup2,backup3});
				}
			
			});
		
			backup3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.backupWaitMinutes.ordinal()],
							Settings.backupWaitMinutes[Settings.BackupWaitMinutesT.min30.ordinal()]);
					setBackupButtons(new ImageView[] {backup1,backup2,backup3});
				}
			
			});
		
			bSetFile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker returns through AudioPickerReturnClass, which refreshes the list
					// so this row shows the newly stored name and icon.
					audioPicker = new AudioPicker((Activity)context, settings, 0, 0,
							new AudioPickerReturnClass(), AudioPicker.SortTypeT.main, AudioPicker.ReturnType.backupAlarm);
				}
			});
		break;
		}
		case loopingFix:	
			bLoopingFixOn = (Button) levelView.findViewById(R.id.gsBugOn);
			bLoopingFixOff = (Button) levelView.findViewById(R.id.gsBugOff);
			bLoopingFixLearnMore = (Button) levelView.findViewById(R.id.gsBugMore);
		
			setButtons(settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.loopingFix.ordinal()]), bLoopingFixOn,
					bLoopingFixOff);
		
			bLoopingFixOn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.loopingFix.ordinal()], Settings.loopingFix[Settings.LoopingFixT.on.ordinal()]);
					setButtons(Settings.LoopingFixT.on.ordinal(), bLoopingFixOn, bLoopingFixOff);					
					notifyDataSetChanged();
					// AlarmService.isBugPresent is set alongside the stored value, so the running
					// service follows the choice without rereading settings.
					AlarmService.isBugPresent = true;
				}
			});
			bLoopingFixOff.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.loopingFix.ordinal()], Settings.loopingFix[Settings.LoopingFixT.off.ordinal()]);
					setButtons(Settings.LoopingFixT.off.ordinal(), bLoopingFixOn, bLoopingFixOff);
					notifyDataSetChanged();
					AlarmService.isBugPresent = false;
				}
			});
			bLoopingFixLearnMore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Some versions of Android have a bug which makes audio clips which run in " +
							"a repeating loop (such as ambient sounds) sound strange.  Try turning it \"On\" if ambient or alarm sound seem " +
							"to have a pause where they shouldn't. Note that this is not a 100% perfect fix, so do not turn it on if you have no problems")
							.setPositiveButton("OK", null).show();
				}
			});
			break;
		case rate:
			// Debug builds reuse the rate row to show CPU minute counters and TimerLog; other
			// builds show the store rating button.
			if (Settings.build == Settings.BuildT.freeDebug || Settings.build == Settings.BuildT.plusDebug) {
				TextView tRate = (TextView) levelView.findViewById(R.id.gsResetText);
				tRate.setText("XXX GET TEMPORARY\nDEBUG INFO.");
			
				bRate = (Button) levelView.findViewById(R.id.gsResetOff);
				bRate.setText("GET");
				
				bRate.setOnClickListener(new OnClickListener() {
									
					@Override
					public void onClick(View v) {

						
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("Minutes On: " + String.valueOf(AlarmService.debugCPUMinutesOn) +
								"\nMinutes Off: " + String.valueOf(AlarmService.debugCPUMinutesOff) +
								"\n" + TimerLog.get())
								.setPositiveButton("OK", null).show();
						// Counters and the log are cleared after being shown, so each press
						// reports only what happened since the previous press.
						TimerLog.reset();
						AlarmService.debugCPUMinutesOn = 0;
						AlarmService.debugCPUMinutesOff = 0;
						
					}
				});
				break;
			}
			else {
				TextView tRate = (TextView) levelView.findViewById(R.id.gsResetText);
				tRate.setText("Rate SureFire on\nGoogle Play!");
			
				bRate = (Button) levelView.findViewById(R.id.gsResetOff);
				bRate.setText("Rate");
			
				bRate.setOnClickListener(new OnClickListener() {
									
					@Override
					public void onClick(View v) {
						// A market: URI with this app's package name, handled by an installed
						// store app.
						Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
						Intent i = new Intent(Intent.ACTION_VIEW, marketUri);						
					    ((Activity)context).startActivity(i);
					}
				});
				break;
			}
			
		case debugLog:
		{
			Button sendButton = (Button) levelView.findViewById(R.id.gsResetOff);
			sendButton.setText("Report");
		
			TextView debugText = (TextView) levelView.findViewById(R.id.gsResetText);
			debugText.setText("Report a bug!");
		
			sendButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The dialog uses the current theme's dialog style and cannot be dismissed by
					// touching outside it.
					final Dialog dialog = new Dialog(context,Settings.themeIDDialog[Settings.currTheme.ordinal()]);
					dialog.setContentView(R.layout.general_settings_bug_report);
					dialog.setTitle("Send Bug Report");
					dialog.setCanceledOnTouchOutside(false);
		        
					final EditText etReport = (EditText)dialog.findViewById(R.id.editTextReport);
		        
					Button bSend = (Button) dialog.findViewById(R.id.buttonReportSend);
					final CheckBox cbLog = (CheckBox) dialog.findViewById(R.id.checkBoxReportLog);
					final CheckBox cbSettings = (CheckBox) dialog.findViewById(R.id.checkBoxReportSettings);
					bSend.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Checked at tap time and again inside the Runnable, so taps made
							// while a report is pending do not start another one.
							if (!isSendingReport) {
								final ProgressDialog pDialog = ProgressDialog.show(context, "Generating Report",
										"Please wait...", true);
								// The work is posted 250 ms later on the main thread handler,
								// after this click returns, so the progress dialog can be drawn
								// before the report text is built.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// Nothing is done if the activity is finishing, since the
										// chooser is started from it.
										if (!(isSendingReport) && !((Activity) context).isFinishing()) {
											isSendingReport = true;

											String userSettings = " ";
											String debugLog = " ";

											if (cbLog.isChecked()) {

												// Put the log lines into the
												// debugLog string
												int readDebugLog = Settings.debugLogNext;
												// The log is a ring buffer and debugLogNext is the
												// next write slot. Once it has wrapped, the oldest
												// entries run from debugLogNext to the end, then the
												// rest come from 0, e.g. size 100 and next 30 reads
												// 30-99 then 0-29.
												if (Settings.debugLogHasLooped && Settings.debugLogNext < Settings.DEBUG_LOG_MAX) {
													for (; readDebugLog < Settings.DEBUG_LOG_MAX; readDebugLog++) {
														if (Settings.debugLog[readDebugLog] != null)
															debugLog += Settings.debugLog[readDebugLog] + "\n";
													}
												}

												for (readDebugLog = 0; readDebugLog < Settings.debugLogNext; readDebugLog++) {
													if (Settings.debugLog[readDebugLog] != null)
														debugLog += Settings.debugLog[readDebugLog] + "\n";
												}
											}

											// Each general, per-alarm and per-style pair is
											// written as one "name: value" line, so the whole
											// configuration goes with the report.
											if (cbSettings.isChecked()) {
												int i;
												// Put the user settings into the
												// userSettings string so its
												// easy to email at the same time
												// as the log
												for (i = 0; i < settings.generalSettings.getNumPairs(); i++) {
													userSettings += settings.generalSettings.getPairName(i) + ": "
															+ settings.generalSettings.getPairValue(i) + "\n";
												}
												for (int currAlarm = 0; currAlarm < Settings.maxAlarms; currAlarm++) {
													for (i = 0; i < settings.alarmSettings[currAlarm].getNumPairs(); i++) {
														userSettings += settings.alarmSettings[currAlarm].getPairName(i) + ": "
																+ settings.alarmSettings[currAlarm].getPairValue(i) + "\n";
													}
												}
												for (int currScale = 0; currScale < Settings.MAX_SCALES; currScale++) {
													for (i = 0; i < settings.scaleSettings[currScale].getNumPairs(); i++) {
														userSettings += settings.scaleSettings[currScale].getPairName(i) + ": "
																+ settings.scaleSettings[currScale].getPairValue(i) + "\n";
													}
												}
											}

											// Screen size in pixels, added to the report's system
											// info.
											Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
											int screenWidth = display.getWidth();
											int screenHeight = display.getHeight();

											Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
											String[] recipients = { "bugreports@surefire.example", "" };
											emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
											emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
													"SureFire Alarm Bug Report");
											// The body is the user's text followed by the optional
											// settings and log sections (a single space when
											// unchecked), then device, screen and app version
											// details.
											emailIntent.putExtra(
													android.content.Intent.EXTRA_TEXT,
													etReport.getText() + "\n\nSettings:\n" + userSettings + "\nLog:\n" + debugLog + "\n"
															+ "System Info:" + "\n" + "Version:" + Build.VERSION.INCREMENTAL + "\n"
															+ "Model:" + Build.MANUFACTURER + " " + Build.MODEL + "\n" + "Screen Size:"
															+ screenWidth + " X " + screenHeight + "\n"	+ "Screen Density:" +
															context.getResources().getDisplayMetrics().density + "\n" + "SureFire Version:" + Settings.versionCode);
											emailIntent.setType("text/plain");
											// A chooser is shown so the user picks the mail app;
											// nothing is sent until they confirm there.
											context.startActivity(Intent.createChooser(emailIntent, "Send mail client :"));

											// The guard is cleared only after the report dialog
											// closes, so a new report needs a fresh tap on Report.
											dialog.dismiss();
											isSendingReport = false;
											pDialog.dismiss();
										}
									}
								}, 250);
							}
						}
					});
					
		        
		        
					dialog.show();
				}
			});
			break;
		}
		case reset:
		{
			Button resetButton = (Button) levelView.findViewById(R.id.gsResetOff);
			resetButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					DialogInterface.OnClickListener resetClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// For each style, defaults are set for its index and then read
								// back with readAllFromSystem(true).
								for (int k=0;k<Settings.MAX_SCALES;k++) {
									settings.scaleSettings[k].setDefaultSettings(k);
									settings.scaleSettings[k].readAllFromSystem(true);
								}
								Settings.doutsub("Style Settings Reset!");
								// The next alarm is scheduled again, because alarm timing can
								// depend on the reset style settings.
								AlarmMaster.scheduleNextAlarm(context, settings);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// No button clicked
								break;
							}
						}
					};
					// Only Yes has a listener, so "No" just closes the dialog and changes nothing.
					builder.setMessage("Are you sure you want to reset all alarm style settings to factory defaults?")
							.setPositiveButton("Yes", resetClickListener).setNegativeButton("No", null).show();
					
				}
			});
			break;
		}
		case credits:
		{
			Button creditButton = (Button) levelView.findViewById(R.id.gsCreditView);
			creditButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					
					// Shows a fixed acknowledgement message with a Close button.
					builder.setMessage("Programming and graphics by Jordan Example.  " +
							"Audio tones from soundbible.com, authors include " +
							"Alex Sample, SoundUser01, Chris, Dominique, Pat Placeholder, ToneMaker, " +
							"NOISE-MAKER, RandomUploader, Morgan, Sam Testperson, and AudioFan")
							.setPositiveButton("Close", null).show();
					
				}
			});
			break;
		}
			
		}

		return levelView;
	}
	
	/**
	 * Paints the stored backup wait time: the selected view gets the black image on the theme
	 * background, the others the white image on a transparent background.
	 */
	void setBackupButtons(ImageView[] backupViews) {
		Settings.BackupWaitMinutesT waitMinutes =
			Settings.BackupWaitMinutesT.values()[settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.backupWaitMinutes.ordinal()])];
		int onMin = 0;
		// min5, min10 and min30 map to views 0, 1 and 2; any value not listed keeps 0,
		// highlighting the first view.
		switch (waitMinutes) {
		case min5:
			onMin = 0;
			break;
		case min10:
			onMin = 1;
			break;
		case min30:
			onMin = 2;
			break;
		}
		for (int i=0;i<backupViews.length;i++) {
			if (onMin == i) {
				backupViews[i].setImageResource(Settings.backupWaitMinutesBlack[i]);
				backupViews[i].setBackgroundResource(Settings.themeSettingsBack[Settings.currTheme.ordinal()]);
			}
			else {
				backupViews[i].setImageResource(Settings.backupWaitMinutesWhite[i]);
				backupViews[i].setBackgroundResource(android.R.color.transparent);
			}
		}
	}

	/**
	 * Paints a two-button pair: index 0 selects button0, and any other value selects button1,
	 * using the current theme's selected and unselected backgrounds and text colors.
	 */
	void setButtons(int buttonNumOn, Button button0, Button button1) {
		if (buttonNumOn == 0) {
			button0.setBackgroundResource(Settings.themeButtonSelected[Settings.currTheme.ordinal()]);
			button1.setBackgroundResource(Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
			button0.setTextColor(context.getResources().getColor(
					Settings.themeButtonSelectedColor[Settings.currTheme.ordinal()]));
			button1.setTextColor(context.getResources().getColor(
					Settings.themeButtonUnselectedColor[Settings.currTheme.ordinal()]));
		} else {
			button0.setBackgroundResource(Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
			button1.setBackgroundResource(Settings.themeButtonSelected[Settings.currTheme.ordinal()]);
			button0.setTextColor(context.getResources().getColor(
					Settings.themeButtonUnselectedColor[Settings.currTheme.ordinal()]));
			button1.setTextColor(context.getResources().getColor(
					Settings.themeButtonSelectedColor[Settings.currTheme.ordinal()]));
		}
			
	}

	/**
	 * Needs themeButtons filled by getView; highlights index buttonNum and clears the rest, and a
	 * value outside 0 to MAX_THEMES-1 leaves every button unhighlighted.
	 */
	void setThemeButtons(int buttonNum) {
		
		for (int i=0;i<Settings.MAX_THEMES;i++) {
			if (i == buttonNum) {
				themeButtons[i].setBackgroundResource(Settings.themeButtonSelected[Settings.currTheme.ordinal()]);
				themeButtons[i].setPadding(padding, padding, padding, padding);
			}
			else {
				themeButtons[i].setBackgroundResource(Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
				themeButtons[i].setPadding(padding, padding, padding, padding);
			}
		}

	}
	
	/**
	 * Needs scaleButtons filled by getView and a string of at least MAX_SCALES characters; each
	 * 'X' is highlighted and any other character is not.
	 */
	void setScaleButtons(String scalesOn) {
		for (int i=0;i<Settings.MAX_SCALES;i++) {
			if (scalesOn.charAt(i) == 'X') {
				scaleButtons[i].setBackgroundResource(Settings.themeButtonSelected[Settings.currTheme.ordinal()]);
				scaleButtons[i].setPadding(scalePadding, scalePadding, scalePadding, scalePadding);
			}
			else {
				scaleButtons[i].setBackgroundResource(Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
				scaleButtons[i].setPadding(scalePadding, scalePadding, scalePadding, scalePadding);
			}
		}
	}
	
	/**
	 * Called when the audio picker closes. The list is refreshed only if a new file was chosen,
	 * which rebuilds the backup row from the saved name and type.
	 */
	class AudioPickerReturnClass implements AudioPicker.AudioPickerReturn {
		@Override
		public void run(AudioPicker.ReturnType returnType, boolean newSongPicked) {
			if (newSongPicked) {
				notifyDataSetChanged();
			}
		}
	}

}
