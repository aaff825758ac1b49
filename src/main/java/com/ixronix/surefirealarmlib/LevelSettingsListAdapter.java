/*
 * Builds the rows of one scale's settings list, reading and writing the values in
 * settings.scaleSettings[scaleNum]. A row is either an audio row, showing the chosen name, a type
 * icon and a button that opens an AudioPicker, or a choice row, showing one tappable icon per
 * allowed value with the current one highlighted. Icon taps go through settingClicked, which moves
 * the highlight, stores the value, refreshes the description and the activity's safety text, and
 * may warn or reschedule the next alarm. AudioPickerReturnClass gets the picker's result,
 * refreshes the list and can switch off custom tones on alarms that use this scale. The context is
 * cast to Activity and LevelSettingsListActivity on these paths, so it must be one.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter whose items are the ScalesT settings shown for a single scale, chosen by scaleNum.
 */
public class LevelSettingsListAdapter extends ArrayAdapter<Settings.ScalesT>{
    private Context context;
    /**
     * Settings shown, in row order; each enum's ordinal indexes Settings.scales, allBlack and
     * allStrings.
     */
    private ArrayList<Settings.ScalesT> settingNames;
    ListView listView;
    Settings settings;
    /**
     * Index into settings.scaleSettings of the scale being edited; every read and write in this
     * adapter uses it.
     */
    int scaleNum;
    AudioPicker audioPicker = null; //to support call backs from audio picker
	
	public LevelSettingsListAdapter(Context context, ArrayList<Settings.ScalesT> objects, ListView listView_in, Settings settingsIn, int scaleNumIn) {
	    // The layout id given to the base class goes unused here, since getView inflates its own
	    // layouts and never reuses convertView.
	    super(context, R.layout.levels_level, objects);
	    listView = listView_in;
	    this.context = context;
	    settingNames = objects;
	    settings = settingsIn;
	    scaleNum = scaleNumIn;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Sizes are given in dp and turned into pixels; at density 2.0 the icon is 76 px, the
		// margin 7 px and the wide margin 21 px.
		final int iconSize = (int) (38 * context.getResources().getDisplayMetrics().density);
        final int marginSize = (int) (3.5F * context.getResources().getDisplayMetrics().density);
        final int marginSizeWide = marginSize * 3;
        // Display name of this row's setting, also used as the key for every getPair* and setPair
        // call on the scale.
        final String settingNameString = Settings.scales[settingNames.get(position).ordinal()];
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View levelView;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(marginSize,0,marginSize,0);
        LinearLayout.LayoutParams layoutParamsWide = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsWide.setMargins(marginSizeWide,0,marginSizeWide,0);
        
//for audio settings, fill in the audio picker fragment.        
        if (Settings.allBlack[settingNames.get(position).ordinal()] == null) {
        	levelView = inflater.inflate(R.layout.level_settings_audio, parent, false);
        	final TextView tvLevelTextFile = (TextView) levelView.findViewById(R.id.levelTextFile);
        	tvLevelTextFile.setText(settings.scaleSettings[scaleNum].getPairValue(settingNameString));

//get the sort type for selected file. 
        	String audioTypeSettingName;
        	// The pre-alarm audio row reads the pre-alarm audio type; any other audio row reads
        	// the alarm audio type.
        	if (settingNameString == Settings.scales[Settings.ScalesT.preAlarmAudioName.ordinal()])
        		audioTypeSettingName = Settings.scales[Settings.ScalesT.preAlarmAudioType.ordinal()];
        	else
        		audioTypeSettingName = Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()];
        	// The stored index of the type pair is used directly as a SortTypeT ordinal, so the
        	// two orders must match.
        	AudioPicker.SortTypeT sortType = AudioPicker.SortTypeT.values()[settings.scaleSettings[scaleNum].getPairIndex(audioTypeSettingName)];
        	
//get icon to use consistent with that for audio picker type buttons	        				
            ImageView ivAudioIcon = (ImageView) levelView.findViewById(R.id.imageViewAudioIcon);
    		// Any sort type other than alarms, ambients and radio gets the files icon.
    		switch (sortType) {
    			case alarms:
    				ivAudioIcon.setImageResource(Settings.pickerAlarm[Settings.currTheme.ordinal()]);
    				break;
    			case ambients:
    				ivAudioIcon.setImageResource(Settings.pickerAmbient[Settings.currTheme.ordinal()]);
    				break;
    			case radio:
    				ivAudioIcon.setImageResource(Settings.pickerRadio[Settings.currTheme.ordinal()]);
    				break;
    			default:
    				ivAudioIcon.setImageResource(Settings.pickerFiles[Settings.currTheme.ordinal()]);
    		}
	        				
//add listener to select button to launch audio picker.	        				
			Button bSetFile = (Button) levelView.findViewById(R.id.buttonSetFile);
    		bSetFile.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				// The picker always opens on the main sort type; the ReturnType tells the
    				// callback which setting the pick was for.
    				AudioPicker.SortTypeT sortType = AudioPicker.SortTypeT.main;
    				if (settingNameString == Settings.scales[Settings.ScalesT.preAlarmAudioName.ordinal()])
    					audioPicker = new AudioPicker((Activity)context, settings, scaleNum, 0, new AudioPickerReturnClass(), sortType, AudioPicker.ReturnType.preAlarm);
    				else
    					audioPicker = new AudioPicker((Activity)context, settings, scaleNum, 0, new AudioPickerReturnClass(), sortType, AudioPicker.ReturnType.alarm);
    			}
    		});			
        }
        else { //not an audio setting - fill in item.
        	// Choice row: a title, the current value's text and a strip of icons, one per allowed
        	// value.
        	levelView = inflater.inflate(R.layout.level_settings_item, parent, false);
            LinearLayout llIcons = (LinearLayout)levelView.findViewById(R.id.layoutIcons);
		    final TextView tvLevelText = (TextView) levelView.findViewById(R.id.levelText);
		    final TextView tvLevelTextDesc = (TextView) levelView.findViewById(R.id.levelTextDesc);
		    tvLevelText.setText(settingNameString);
		    tvLevelTextDesc.setText(settings.scaleSettings[scaleNum].getPairValue(settingNameString));
	
		    // One icon per string in Settings.allStrings for this setting; that string is the
		    // value stored when its icon is tapped.
		    int numViews = Settings.allStrings[settingNames.get(position).ordinal()].length;
		    
		    final ImageView[] alarmViews = new ImageView[numViews];
		    for (int i = 0; i < numViews; i++) {
		    	alarmViews[i] = new ImageView(context.getApplicationContext());

                final String currSettingName = Settings.scales[settingNames.get(position).ordinal()];
		    	// Only the icon whose index equals the stored pair index gets the selected image
		    	// and the theme background.
		    	if (i == settings.scaleSettings[scaleNum].getPairIndex(currSettingName)) {
			    	alarmViews[i].setImageResource(settings.scaleSettings[scaleNum].getPairIcon(currSettingName, i, true));
		    		alarmViews[i].setBackgroundResource(Settings.themeSettingsBack[Settings.currTheme.ordinal()]);
		    	}
		    	else
		    		alarmViews[i].setImageResource(settings.scaleSettings[scaleNum].getPairIcon(currSettingName, i, false));

		    	alarmViews[i].setAdjustViewBounds(true);
		    	// Settings with fewer than 5 choices use the triple margin to spread their icons;
		    	// for 3 choices at density 2.0 that is 21 px per side instead of 7.
		    	if (settings.scaleSettings[scaleNum].getPairNumSettings(currSettingName) < 5)
		    		alarmViews[i].setLayoutParams(layoutParamsWide);
		    	else
		    		alarmViews[i].setLayoutParams(layoutParams);
		    	alarmViews[i].setMaxWidth(iconSize);
		    	alarmViews[i].setMaxHeight(iconSize);
		    	// The tag carries all that settingClicked needs: the setting name, this icon's
		    	// value, the row's full icon array and its description view.
		    	alarmViews[i].setTag(
		    			new ButtonTag(settingNameString, Settings.allStrings[settingNames.get(position).ordinal()][i], alarmViews, tvLevelTextDesc));
		    	
	    		alarmViews[i].setOnClickListener(
	    				new View.OnClickListener() {
	    					@Override
	    					public void onClick(View v) {
	    						settingClicked(v);
	    					} 
	    				});

	    		llIcons.addView(alarmViews[i]);
		    }	
        }   		
			
		return levelView;
	}
	
    /**
     * Per-icon data for settingClicked; every icon in a row shares the same alarmViews array and
     * description view.
     */
    class ButtonTag {
    	String currSettingName, currSettingValue;
    	ImageView[] alarmViews;
    	TextView tvLevelTextDesc;
    	
    	ButtonTag(String currSettingName, String currSettingValue, ImageView[] alarmViews, TextView tvLevelTextDesc) {
    		this.currSettingName = currSettingName;
    		this.currSettingValue = currSettingValue;
    		this.alarmViews = alarmViews;
    		this.tvLevelTextDesc = tvLevelTextDesc;
    	}
    }
    
    /**
     * Order matters here: the old highlight is found through the index stored before setPair, and
     * the new icon is drawn after it, so swapping these steps would leave the old icon
     * highlighted.
     */
    void settingClicked(View v) {
    	ButtonTag buttonTag = (ButtonTag)v.getTag();	
    	String currSettingName = buttonTag.currSettingName;
    	String currSettingValue = buttonTag.currSettingValue;
    	ImageView[] alarmViews = buttonTag.alarmViews;
    	TextView tvLevelTextDesc = buttonTag.tvLevelTextDesc;

    	// Unselected image for the currently stored value, taken before the new value is written.
    	alarmViews[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)].setImageResource(settings.scaleSettings[scaleNum].getPairIcon(currSettingName, false));
    	alarmViews[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)].setBackgroundResource(android.R.color.transparent);
    	// Stores the tapped value; later getPairIcon and getPairValue calls now report the new
    	// choice.
    	settings.scaleSettings[scaleNum].setPair(currSettingName, currSettingValue);
    	((ImageView) v).setImageResource(settings.scaleSettings[scaleNum].getPairIcon(currSettingName, true));
    	((ImageView) v).setBackgroundResource(Settings.themeSettingsBack[Settings.currTheme.ordinal()]);
    	// The description shows the stored value as the scale reports it after setPair.
    	tvLevelTextDesc.setText(settings.scaleSettings[scaleNum].getPairValue(currSettingName));

    	((LevelSettingsListActivity)context).setSafetyText(scaleNum);

//pop up warnings for behavior that will appear broken.    	
    	//a duration of "once" has no end for looping audio
    	if (currSettingName == Settings.scales[Settings.ScalesT.alarmDuration.ordinal()] && 
    			currSettingValue == Settings.alertDuration[Settings.AlertDurationT.once.ordinal()]) {
    		// The warning appears only when the alarm audio type is ambients or alarms, the types
    		// the message calls looping.
    		if (settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()]) == AudioPicker.SortTypeT.ambients.ordinal() ||
    				settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()]) == AudioPicker.SortTypeT.alarms.ordinal())
    			new AlertDialog.Builder(context)
    		    .setMessage("Alarm duration is set to \"once\""
    		    					+ ", but alarm tones and ambient tones are looping audio and therefore have no end time."
    		    					+ "  The tone will play continuously.")
    		    .setPositiveButton("OK", null)
    		    .show();
    	}

//changing pre alarm offset forces a re-scheduling of the next alarm.
    	if (currSettingName == Settings.scales[Settings.ScalesT.preAlarmOffset.ordinal()]) {
    		// The pre-alarm offset shifts when the next alarm fires, so it is scheduled again with
    		// the updated settings.
    		AlarmMaster.scheduleNextAlarm(context, settings);
    	}
    }

//Callback for audio picker.    
    class AudioPickerReturnClass implements AudioPicker.AudioPickerReturn {
    	/**
    	 * Called by AudioPicker when it closes; newSongPicked is false if nothing new was chosen.
    	 */
    	@Override
		public void run(AudioPicker.ReturnType returnType, boolean newSongPicked) {
    		TimerLog.add(TimerLog.LS_R);
    		
    		if (newSongPicked == true) { //if song was selected, set new text.
    	    	// Rebuilds the rows so the audio row shows the new name and type icon.
    	    	notifyDataSetChanged();
    			((LevelSettingsListActivity)context).setSafetyText(scaleNum);

//if song was selected, must make sure that this song won't be overriden by custom tone for one of the alarms
    			boolean usesCustom = false;
        		// Alarm slots store their scale as a 1-based number string, so 1 is taken off; a
        		// slot holding "3" matches scaleNum 2.
        		for (int i=0; i<Settings.maxAlarms; i++) {
	    			if (Integer.valueOf(settings.alarmSettings[i].getPairValue(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()]))-1 == scaleNum) {
	    				if (settings.alarmSettings[i].getPairIndex(Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()]) == Settings.OnOffT.on.ordinal())
	    					usesCustom = true;
	    			}
        		}
        		if (usesCustom == true) {
        			// Only the Yes button reaches this listener with a useful result, since No is
        			// given a null listener.
        			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        			    @Override
        			    public void onClick(DialogInterface dialog, int which) {
        			        switch (which){
        			        case DialogInterface.BUTTON_POSITIVE:
        			            //Yes button clicked, so remove the custom song for alarm using this scale. 

        			        	for (int i=0; i<Settings.maxAlarms; i++) {
        	    	    			// Turns custom audio off on every alarm slot that uses this
        	    	    			// scale, not only the ones that had it on.
        	    	    			if (Integer.valueOf(settings.alarmSettings[i].getPairValue(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()]))-1 == scaleNum)
        	    	    				settings.alarmSettings[i].setPair(Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()], Settings.onOff[Settings.OnOffT.off.ordinal()]);
        	    	    		}

        	    				notifyDataSetChanged();
        			            break;

        			        case DialogInterface.BUTTON_NEGATIVE:
        			            //No button clicked, so do nothing
        			            break;
        			        }
        			    }
        			};

        			// Shown when at least one alarm on this scale has custom audio on.
        			new AlertDialog.Builder(context)
        			    .setMessage("One or more alarms are using a custom alarm tone.  Do you want to remove those custom alarm tones so the tone you picked will play instead?")
        			    .setPositiveButton("Yes", dialogClickListener)
        			    .setNegativeButton("No", null)
        			    .show();
        		}
    		}
    		
//pop up warnings for behavior that will appear broken.    	
    	//a duration of "once" has no end for looping audio
        	if (returnType == AudioPicker.ReturnType.alarm) {
	    		// Runs after any alarm-audio return, picked or not, so the once-duration warning
	    		// also shows when the pick was cancelled.
	    		if (settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmDuration.ordinal()]) == Settings.AlertDurationT.once.ordinal()) {
					if (settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()]) == AudioPicker.SortTypeT.ambients.ordinal() ||
							settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()]) == AudioPicker.SortTypeT.alarms.ordinal())
		    			new AlertDialog.Builder(context)
		    		    .setMessage("Alarm duration is set to \"once\""
		    		    		+ ", but alarm tones and ambient tones are looping audio and therefore have no end time."
		    		    		+ "  The tone will play continuously.")
		    		    .setPositiveButton("OK", null)
		    		    .show();
	    		}
        	}			
		}
	}
}
