/*
 * Fills the list of alarm scales: row 0 is a title row and each later row shows one scale's theme
 * icon, number and audio name (or "Silent"), its safety text, and a strip of its key setting
 * icons. levelNames maps a row position to the scale number used to index settings.scaleSettings.
 * The constructor installs the item click handler, which opens LevelSettingsListActivity for the
 * tapped scale, passing the number in the "SCALE" extra. The context is cast to Activity there, so
 * it must be one.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class LevelsListAdapter extends ArrayAdapter<Integer> {
    private Context context;
    /**
     * Index 0 stands for the title row; each other entry is the scale number shown at that
     * position.
     */
    private Integer[] levelNames;
    ListView listView;
    Settings settings;
    
	public LevelsListAdapter(Context context, Integer[] objects, ListView listView_in, Settings settingsIn) {
	    super(context, R.layout.levels_level, objects);
	    
	    listView = listView_in;
	    // The handler reads this.context only when a row is tapped, after the constructor has
	    // assigned it below.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	        	//ignore clicks on the title row
	        	if (position > 0) {
	        		Intent intent = new Intent(Intent.ACTION_VIEW);
	        		intent.setClass(LevelsListAdapter.this.context, LevelSettingsListActivity.class);
	        		// The scale number, not the row position, is passed, so
	        		// LevelSettingsListActivity edits the matching scale.
	        		intent.putExtra("SCALE", levelNames[position]);
	        		LevelsListAdapter.this.context.startActivity(intent);
					((Activity) LevelsListAdapter.this.context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	        		}
	        }
	    });
	    
	    
	    this.context = context;
	    levelNames = objects;
	    settings = settingsIn;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View levelView;
        
		// Position 0 gets the title layout and no scale data.
		if (position == 0) {
			levelView = inflater.inflate(R.layout.levels_first, parent, false);
		}
		else {
			int scaleNum = levelNames[position];
			// At density 2.0 the icons are at most 60 px and each side margin is 4 px.
			final int iconSize = (int) (30 * context.getResources().getDisplayMetrics().density);
	        final int marginSize = (int) (2 * context.getResources().getDisplayMetrics().density);
	        
			levelView = inflater.inflate(R.layout.levels_level, parent, false);
		    ImageView imageView = (ImageView) levelView.findViewById(R.id.levelIcon);
	        // Theme icons are indexed by theme first, then by scale.
	        imageView.setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][scaleNum]);
	        
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        layoutParams.setMargins(marginSize,0,marginSize,0);
	        
//add padding to last item in list to prevent Safety row from getting covered by bottom navigation buttons.
			if (position == levelNames.length-1) {
				// Adds 25 dp below the last row, 50 px at density 2.0, on top of its existing
				// bottom padding.
				levelView.setPadding(levelView.getPaddingLeft(), levelView.getPaddingTop(), levelView.getPaddingRight(), 
						levelView.getPaddingBottom() + (int)(25*context.getResources().getDisplayMetrics().density));
			}
			
		    final TextView tvLevelText = (TextView) levelView.findViewById(R.id.levelText);
		    final TextView tvLevelSafety = (TextView) levelView.findViewById(R.id.levelSafety);
		    {
		    	// Only the first string AlarmMaster returns is shown.
		    	String[] safetyText = AlarmMaster.getSafetyText(settings, scaleNum);
		        tvLevelSafety.setText("Safety: " + safetyText[0]);
		    }

		    // Scales are shown 1-based, so scale 0 reads "1. Silent" or "1. " plus its audio name.
		    if (settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.alarmVolume.ordinal()]).equals(Settings.alertVolume[Settings.AlertVolumeT.silent.ordinal()]))
		        tvLevelText.setText(String.valueOf(scaleNum+1) + ". Silent");
		    else
		        tvLevelText.setText(String.valueOf(scaleNum+1) + ". " + settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.alarmAudioName.ordinal()]));
				
		    // A single row layout; (numViewsUsed-1)/8 is always 0 because at most 8 icons are
		    // added.
		    LinearLayout[] lls = new LinearLayout[1];
		    lls[0] = (LinearLayout) levelView.findViewById(R.id.layoutRow1);
			
			int numViewsUsed = 0;
		    // Up to 8 icons; numViewsUsed counts the slots filled so far, packing shown icons with
		    // no gaps.
		    final ImageView[] alarmViews = new ImageView[8];
		    {
				// Pre-alarm icons are hidden at the noPreAlarm volume, snooze icons when snooze is
				// disabled, and challenge icons unless challenge is on.
				boolean showPreAlarm = true;
			    if (settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.preAlarmVolume.ordinal()]).
					equals(Settings.preAlarmVolume[Settings.PreAlarmVolumeT.noPreAlarm.ordinal()])) {
			    	showPreAlarm = false;
			    }
				boolean showSnooze = true;
			    if (settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.snoozeType.ordinal()]).
					equals(Settings.snoozeType[Settings.SnoozeTypeT.disabled.ordinal()])) {
			    	showSnooze = false;
			    }
	    		boolean showChallenge = (settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.challengeEnabled.ordinal()]).
					equals(Settings.challengeEnabled[Settings.ChallengeEnabledT.on.ordinal()]));

		    	// Alarm volume and vibe always show; pre-alarm, snooze and challenge each add two
		    	// icons when shown, so a scale with all three off shows 2 icons and one with all
		    	// on shows 8.
		    	for (int i = 0; i < 8; i++) {
			    	// A new view goes into the next free slot each pass; if the case adds nothing,
			    	// the next pass overwrites it and it is dropped.
			    	alarmViews[numViewsUsed] = new ImageView(context);
		            boolean addedView = false;

			    	switch(i) {
			    	case 0:
	                	alarmViews[numViewsUsed].setImageResource(
	                			settings.scaleSettings[scaleNum].getPairIcon(Settings.scales[Settings.ScalesT.alarmVolume.ordinal()], false));
	                	numViewsUsed++;
	                	addedView = true;
		            	break;
			    	case 1:
	                	alarmViews[numViewsUsed].setImageResource(
	                			settings.scaleSettings[scaleNum].getPairIcon(Settings.scales[Settings.ScalesT.alarmVibePulse.ordinal()], false));
	                	numViewsUsed++;
	                	addedView = true;
		            	break;
			    	case 2:
			    		if (showPreAlarm == true) {
		                	alarmViews[numViewsUsed].setImageResource(
		                			settings.scaleSettings[scaleNum].getPairIcon(Settings.scales[Settings.ScalesT.preAlarmVolume.ordinal()], false));
		                	numViewsUsed++;
		                	addedView = true;
			    		}
		            	break;
			    	case 3:
			    		if (showPreAlarm == true) {
		                	alarmViews[numViewsUsed].setImageResource(
		                			settings.scaleSettings[scaleNum].getPairIcon(Settings.scales[Settings.ScalesT.preAlarmOffset.ordinal()], false));
		                	numViewsUsed++;
		                	addedView = true;
			    		}
		            	break;
			    	case 4:
			    		if (showSnooze == true) {
		                	alarmViews[numViewsUsed].setImageResource(
		                			settings.scaleSettings[scaleNum].getPairIcon(Settings.scales[Settings.ScalesT.snoozeDuration.ordinal()], false));
		                	numViewsUsed++;
		                	addedView = true;
			    		}
		            	break;
			    	case 5:
			    		if (showSnooze == true) {
		                	alarmViews[numViewsUsed].setImageResource(
		                			settings.scaleSettings[scaleNum].getPairIcon(Settings.scales[Settings.ScalesT.snoozeLimit.ordinal()], false));
		                	numViewsUsed++;
		                	addedView = true;
			    		}
		            	break;
			    	case 6:
			    		if (showChallenge == true) {
		                	alarmViews[numViewsUsed].setImageResource(
		                			settings.scaleSettings[scaleNum].getPairIcon(Settings.scales[Settings.ScalesT.challengeType.ordinal()], false));
		                	numViewsUsed++;
		                	addedView = true;
			    		}
		            	break;
			    	case 7:
			    		if (showChallenge == true) {
		                	alarmViews[numViewsUsed].setImageResource(
		                			settings.scaleSettings[scaleNum].getPairIcon(Settings.scales[Settings.ScalesT.challengeDiff.ordinal()], false));
		                	numViewsUsed++;
		                	addedView = true;
			    		}
	    		        break;
			    	default:
			    		break;
			    	}
			    	
			    	if (addedView == true) {
		    	    	// numViewsUsed was already advanced, so the view just filled is at
		    	    	// numViewsUsed-1.
		    	    	alarmViews[numViewsUsed-1].setAdjustViewBounds(true);
		    	    	alarmViews[numViewsUsed-1].setLayoutParams(layoutParams);
		    	    	alarmViews[numViewsUsed-1].setMaxWidth(iconSize);
		    	    	alarmViews[numViewsUsed-1].setMaxHeight(iconSize);
		    	    	lls[(numViewsUsed-1) / 8].addView(alarmViews[numViewsUsed-1]);
		    	    }
		    	}
	
			}
		}
		return levelView;
	}
}
