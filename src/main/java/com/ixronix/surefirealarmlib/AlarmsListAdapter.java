/*
 * Backs the main alarm list. Each row below index Settings.maxAlarms shows one alarm from
 * settings.alarmSettings, and the row at that index holds the add and remove controls. Taps on a
 * row open dialogs or an audio picker that write into the shared Settings object. After a change,
 * the code reschedules through AlarmMaster, refreshes the top bar and shows a toast through
 * mainMenu. The date and time dialogs share one Handler and a set of hold-to-repeat fields, so a
 * held button steps its value faster over time. In free builds, showNag can take over a tap and
 * show a rating prompt or an ad instead.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronix.surefirealarmlib.AudioPicker.ReturnType;
import com.ixronix.surefirealarmlib.AudioPicker.SortTypeT;
import com.ixronix.surefirealarmlib.Settings.AlarmTypeT;
import com.ixronix.surefirealarmlib.Settings.AlarmsT;
import com.ixronix.surefirealarmlib.Settings.AmPmT;
import com.ixronix.surefirealarmlib.Settings.BuildT;
import com.ixronix.surefirealarmlib.Settings.GeneralT;
import com.ixronix.surefirealarmlib.Settings.HasShownT;
import com.ixronix.surefirealarmlib.Settings.OnOffT;
import com.ixronix.surefirealarmlib.Settings.ScalesT;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The backing list of strings only sets the row count. getView reads every row's content from
 * settings by position, so adding an alarm only appends a placeholder item.
 */
public class AlarmsListAdapter extends ArrayAdapter<String> {
	static final int ENLARGED_FOR_TIME = 2000;
	
	View tabContents = null;

	Settings settings;
	Animation newAlarmAnimation;
	
	/**
	 * Created on the thread that builds the adapter. Hold repeats, the style-tap follow-up and
	 * setEnlargedOff are all posted here, so they run one at a time on that thread and can share
	 * the fields below.
	 */
	final Handler handler = new Handler();
	
	int serial = 0;
	
	/**
	 * Set to -1 when no fade is pending. Otherwise it holds the list position whose next getView
	 * starts the fade-in that leads into the date dialog.
	 */
	int newAlarmAdded = -1;
	
	/**
	 * State shared by every press-and-hold button in the time, quick-alarm and once dialogs.
	 * buttonTimerCount counts the steps taken in the current hold and picks the next delay.
	 * runButtonRunnable is cleared on release or dismiss, so a queued step does nothing and does
	 * not post itself again. buttonTimeDown is the press time, used to hold back the second step.
	 */
	long buttonTimerCount = 0;
	boolean runButtonRunnable = false;
	long buttonTimeDown = 0;
	
	/**
	 * Captured once from the first alarm row bound; -1 means it has not been read yet.
	 */
	int alarmLayoutDefaultHeight = -1;
	
	static int originalBackSize = 0;
	static int originalItemSize = 0;
	
	/**
	 * Kept as a field so the item click listener inside the remove dialog can dismiss it.
	 */
	Dialog removeDialog = null;
	
	AudioPicker audioPicker = null;
	
	/**
	 * Zero-based slot of the last recent-length button used. quickAlarmSetPrevious sets it and
	 * nothing here resets it. setDateDialog's dismiss handler reads it to decide how many saved
	 * slots to shift.
	 */
	int previousButtonThatWasHit = 0;
	
	Context context;
	
	/**
	 * The pending delayed follow-up for style taps. Each tap replaces it, so a burst of taps runs
	 * it only once.
	 */
	Runnable scaleRunnable;
	
	MainMenu mainMenu;
	Typeface tf;
	
	/**
	 * Per-row holder stored as the row view's tag. isPadding tells an add/remove row from an alarm
	 * row, so getView can refuse to reuse the wrong kind. position is rewritten on every bind,
	 * because the shared click listeners read it from the tag of the tapped child view.
	 */
	public static class AlarmV { 
		public int position;
		
		public boolean isEnlarged;
		
		public boolean isPadding;
		
		public TextView tvAlarmName;
		TextView tvTime;
		TextView tvDate;
		TextView tvDateDisabled;
		ImageView ivPower;
		ImageView scaleButton;
		ImageView ivBack;
		ImageView ivStar;
		TextView tvScale;
		TextView tvNewAlarm;
		TextView tvRemoveAlarm;
		TextView tvSong;
		LinearLayout lSong;
		
		RelativeLayout layout;
		
		Timer enlargedOffTimer;
		TimerTask enlargedOffTimerTask;
	}
	
	/**
	 * AlarmNames only sizes the list. The typeface is loaded from assets once here and applied to
	 * the time and style text of every alarm row. setSettings must be called before the first
	 * getView, which reads settings for every alarm row.
	 */
	public AlarmsListAdapter(Context context, ArrayList<String> AlarmNames, MainMenu mainMenu) {
	    super(context, R.layout.alarms_alarm, AlarmNames);
	    this.context = context;
	    this.mainMenu = mainMenu;
	    tf = Typeface.createFromAsset(context.getAssets(),  "fonts/quartz.ttf");
	}
	
	public void setSettings(Settings settings) {
		this.settings = settings;
	}
	
	/**
	 * Looks up every child of an alarm row once, so later binds skip findViewById. The caller
	 * stores the holder as the row's tag.
	 */
	private AlarmV getNewView(View convertView) {
		AlarmV alarmV = new AlarmV();
		alarmV.isEnlarged = false;
		alarmV.isPadding = false;
		alarmV.layout = (RelativeLayout) convertView.findViewById(R.id.AlarmLayout);
		alarmV.tvAlarmName = (TextView) convertView.findViewById(R.id.textViewAlarmName);
		alarmV.tvTime = (TextView) convertView.findViewById(R.id.textViewTime);
		alarmV.ivPower = (ImageView) convertView.findViewById(R.id.imageViewPower);
    	alarmV.tvDate = (TextView) convertView.findViewById(R.id.textViewDate);
    	alarmV.tvDateDisabled = (TextView) convertView.findViewById(R.id.textViewDateDisabled);
    	alarmV.scaleButton = (ImageView) convertView.findViewById(R.id.imageViewScale);
    	alarmV.tvScale = (TextView) convertView.findViewById(R.id.textViewScale);
    	alarmV.ivBack = (ImageView) convertView.findViewById(R.id.imageViewBack);
    	alarmV.ivStar = (ImageView) convertView.findViewById(R.id.imageViewStar);
    	alarmV.tvSong = (TextView) convertView.findViewById(R.id.textViewAlarmSong);
    	alarmV.lSong = (LinearLayout) convertView.findViewById(R.id.layoutAlarmSong);
    	alarmV.tvScale.setTypeface(tf);
    	alarmV.tvTime.setTypeface(tf);
    	
    	return alarmV;
	}
	
	/**
	 * An add/remove row needs only its two text controls. Every other holder field stays null, so
	 * code must check isPadding before using them.
	 */
	private AlarmV getNewPaddingView(View convertView) {
		AlarmV alarmV = new AlarmV();
		alarmV.isPadding = true;
		alarmV.tvNewAlarm = (TextView) convertView.findViewById(R.id.textViewAddAlarm);
    	alarmV.tvRemoveAlarm = (TextView) convertView.findViewById(R.id.textViewRemoveAlarm);
    	
    	return alarmV;
	}
	
	/**
	 * Binds either the add/remove row, at index Settings.maxAlarms, or an alarm row. A recycled
	 * view is reused only when its holder kind matches the position. Otherwise a fresh view is
	 * inflated, because the two layouts have different children.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlarmV alarmV;
		if (convertView == null) {
			if (position == Settings.maxAlarms) {
				convertView = inflater.inflate(R.layout.alarms_alarm_padding, parent, false);
				alarmV = getNewPaddingView(convertView);
			} else {
				convertView = inflater.inflate(R.layout.alarms_alarm, parent, false);
				alarmV = getNewView(convertView);
			}
			
		} else {
			alarmV = (AlarmV) convertView.getTag();
			
			// A recycled row of the other kind is dropped. For example, after an alarm is removed,
			// the view that showed the last alarm can be handed back for the position the
			// add/remove row now occupies.
			if (position == Settings.maxAlarms) {
				if (alarmV.isPadding == false) {
					convertView = inflater.inflate(R.layout.alarms_alarm_padding, parent, false);
					alarmV = getNewPaddingView(convertView);
				} 
			} else {
				if (alarmV.isPadding == true) {
					convertView = inflater.inflate(R.layout.alarms_alarm, parent, false);
					alarmV = getNewView(convertView);
				}
			}
		}
		// Set on every bind, because a newly inflated view has no tag yet.
		convertView.setTag(alarmV);

		if (alarmV.isPadding == true) {
			alarmV.tvNewAlarm.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View v) {
					// Below the limit, AlarmMaster.newAlarm adds the alarm to settings and a
					// placeholder item grows the row count by one. newAlarmAdded records this
					// row's position, so the next bind of that position fades the new row in.
					if (Settings.maxAlarms < Settings.MAX_ALARMS_POSSIBLE) {
						AlarmMaster.newAlarm(context, settings);
						add("dummy");
						mainMenu.updateTopBar();
						newAlarmAdded = position;
					} else {
						// At the limit, free builds offer a link to another package's store page;
						// other builds only show a message.
						if (Settings.build == BuildT.free || Settings.build == BuildT.freeDebug) {
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										Uri marketUri = Uri.parse("market://details?id=" + "com.ixronix.surefirealarmplus");
										Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
										context.startActivity(i);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									}
								}
							};
	
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage("Maximum Alarms Reached!  Add up to " + String.valueOf(Settings.MAX_ALARMS_POSSIBLE) + " with SureFire Plus.")
							.setPositiveButton("Download SureFire Plus", dialogClickListener)
							.setNegativeButton("No Thanks", dialogClickListener).show();
						} else {
							new AlertDialog.Builder(context).setMessage("Maximum Alarms Reached!").setPositiveButton("Okay", null).show();
						}
					}
				}
		    });
			
			alarmV.tvRemoveAlarm.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View v) {
					// Does nothing when there are no alarms. It also skips the dialog while the
					// hosting activity is finishing, because a dialog cannot be shown on a window
					// that is going away.
					if (Settings.maxAlarms != 0 && ((Activity) context).isFinishing() == false) {
						removeDialog = new Dialog(context, Settings.themeIDDialog[Settings.currTheme.ordinal()]);
						removeDialog.setContentView(R.layout.remove_alarm);
						removeDialog.setTitle("Select alarm to remove");
						removeDialog.getWindow().setFormat(PixelFormat.RGBA_8888);
						
						removeDialog.setCanceledOnTouchOutside(true);
						
						ListView lvAlarms = (ListView) removeDialog.findViewById(R.id.listViewRemove);
		
						// Names are numbered from 1 to match the row labels, so the third alarm
						// appears as "3. " plus its name. The list position of a tapped name is
						// therefore the alarm's index.
						String[] alarmNames = new String[Settings.maxAlarms];
						
						for (int i=0; i<Settings.maxAlarms; i++) {
							alarmNames[i] = String.valueOf(i+1) + ". " + settings.alarmSettings[i].getPairValue(Settings.alarms[AlarmsT.name.ordinal()]);
						}
						
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.level_settings_audio_menu, alarmNames);
						
						lvAlarms.setAdapter(adapter);
						lvAlarms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {     
								// maxAlarms is checked again because it may have changed since the
								// dialog opened. The alarm is deleted from settings first, then
								// one item is dropped from the adapter so the row count follows.
								if (Settings.maxAlarms > 0) {
									AlarmMaster.deleteAlarm(context, settings, position);
									remove(getItem(position));
									notifyDataSetChanged();
									mainMenu.updateTopBar();
								}
								// The dialog closes on every tap, even when nothing was deleted.
								removeDialog.dismiss();
							}
						});
						
						removeDialog.show();
					}
				}
		    });
			
		} else {
			alarmV.position = position;
			
			// Only the first alarm row bound sets it.
			if (alarmLayoutDefaultHeight == -1) {
				alarmLayoutDefaultHeight = alarmV.layout.getLayoutParams().height;
			}
			// Fills the time view and both date views for the alarm's type. A quick alarm gets a
			// blank time and its countdown length in the date view.
			setDateText(position, alarmV.tvTime, alarmV.tvDate, alarmV.tvDateDisabled);
			
			alarmV.tvAlarmName.setText(String.valueOf(position+1) + ". " + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.name.ordinal()]));
			
			enlargeListItem(convertView, false, false);
	
			setViewScale(alarmV.scaleButton, position);
			
			setCustomSongText(alarmV);
			
			// Picks one of four icons. An alarm that is off gets the off icon. An alarm that is on
			// shows the master-off drawable while AlarmMaster.masterSwitchOn is false. With the
			// master switch on, it shows the skipped icon when lastDisableTime is in the future,
			// and the plain on icon otherwise.
			if (settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.onOff.ordinal()]) == Settings.onOff[OnOffT.on.ordinal()]) {
				if (AlarmMaster.masterSwitchOn) {
					if (Long.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.lastDisableTime.ordinal()])) > System.currentTimeMillis()) {
						alarmV.ivPower.setImageResource(Settings.smallPowerSkipped[Settings.currTheme.ordinal()]);
					} else {
						alarmV.ivPower.setImageResource(Settings.smallPowerOn[Settings.currTheme.ordinal()]);
					}
				} else {
					alarmV.ivPower.setImageResource(R.drawable.alarms_power_master_off);
				}
				
			} else {
				alarmV.ivPower.setImageResource(Settings.smallPowerOff[Settings.currTheme.ordinal()]);
			}
			
			// set listeners
			alarmV.tvAlarmName.setOnClickListener(setNameListener);
			// A long press on any of the six row parts opens the style settings for this alarm's
			// style. The click listeners are shared objects that find the row through the AlarmV
			// tag set on each part, which is why each part's tag is the holder and not the row
			// view.
			alarmV.tvAlarmName.setOnLongClickListener(new View.OnLongClickListener() {
				  @Override
				  public boolean onLongClick(View v) {
					directToScaleSettings(position);
				    return true;
				  }
			});
			alarmV.tvAlarmName.setTag(alarmV);
			alarmV.tvTime.setOnClickListener(setTimeListener);
			alarmV.tvTime.setOnLongClickListener(new View.OnLongClickListener() {
				  @Override
				  public boolean onLongClick(View v) {
					directToScaleSettings(position);
				    return true;
				  }
			});
			alarmV.tvTime.setTag(alarmV);
			alarmV.tvDate.setOnClickListener(setDateListener);
			alarmV.tvDate.setOnLongClickListener(new View.OnLongClickListener() {
				  @Override
				  public boolean onLongClick(View v) {
					directToScaleSettings(position);
				    return true;
				  }
			});
			alarmV.tvDate.setTag(alarmV);
			alarmV.scaleButton.setOnClickListener(scaleListener);
			alarmV.scaleButton.setOnLongClickListener(new View.OnLongClickListener() {
				  @Override
				  public boolean onLongClick(View v) {
					directToScaleSettings(position);
				    return true;
				  }
			});
			alarmV.scaleButton.setTag(alarmV);
			alarmV.ivPower.setOnClickListener(powerListener);
			alarmV.ivPower.setOnLongClickListener(new View.OnLongClickListener() {
				  @Override
				  public boolean onLongClick(View v) {
					directToScaleSettings(position);
				    return true;
				  }
			});
			alarmV.ivPower.setTag(alarmV);
			alarmV.lSong.setOnClickListener(songListener);
			alarmV.lSong.setOnLongClickListener(new View.OnLongClickListener() {
				  @Override
				  public boolean onLongClick(View v) {
					directToScaleSettings(position);
				    return true;
				  }
			});
			alarmV.lSong.setTag(alarmV);
		}
    	
		// The fade runs only on the bind of the position recorded by the add button.
		// onAnimationStart clears the marker so later binds of the same row do not replay it. When
		// the 750 ms fade ends, the date dialog opens for the new alarm, followed by a help dialog
		// given the two new-alarm help types.
		if (position == newAlarmAdded) {
			newAlarmAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
			newAlarmAnimation.setDuration(750);
			newAlarmAnimation.setAnimationListener(new Animation.AnimationListener()  {
			    public void onAnimationEnd(Animation animation)  {
			    	setDateDialog(position);
			    	IntroActivity.helpDialog = new HelpDialog((Activity) context);
					IntroActivity.helpDialog.show(HelpDialog.HelpTypeT.newAlarm1, HelpDialog.HelpTypeT.newAlarm2);
			    }
			    public void onAnimationRepeat(Animation animation)  {
			    }
			    public void onAnimationStart(Animation animation)  {
			    	newAlarmAdded = -1;
			    }
			});
			convertView.startAnimation(newAlarmAnimation);
		}
    	
    	return convertView;
	}
	
	/**
	 * Shows the star and the stored custom audio name when custom audio is on. Otherwise it hides
	 * the star and shows the audio name of the alarm's style. scaleNum is stored 1-based, so style
	 * 3 reads scaleSettings[2].
	 */
	void setCustomSongText(AlarmV alarmV) {
		int position = alarmV.position;
		if (settings.alarmSettings[position].getPairIndex(Settings.alarms[AlarmsT.customAudioOn.ordinal()]) == OnOffT.on.ordinal()) {
			alarmV.ivStar.setVisibility(View.VISIBLE);
			alarmV.tvSong.setText(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.customAudioName.ordinal()]));
		} else {
			alarmV.ivStar.setVisibility(View.GONE);
			int scale = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.scaleNum.ordinal()])) - 1;
			alarmV.tvSong.setText(settings.scaleSettings[scale].getPairValue(Settings.scales[ScalesT.alarmAudioName.ordinal()]));
		}
	}
	
	/**
	 * Hands the call to the handler, so the view work runs on the handler's thread even when this
	 * is called from another thread.
	 */
	void setEnlargedOff(final View v) {
		handler.post(new Runnable() {
			public void run() {
				TimerLog.add(TimerLog.ALA_EO);
				enlargeListItem(v, true, false);
			}
		});
	}

	protected void enlargeListItem(View v, boolean isAnimated, boolean isEnlarged) {

	}
	
	/**
	 * Button kinds for the quick-alarm tab. Each button's tag holds one of these names and the
	 * touch listener turns it back with valueOf, so the tags must match the constant names. The
	 * constants are in the same order as the quickBtn array in setTabPage, which labels buttons
	 * from previous1's ordinal onward. The three previous constants must therefore stay last and
	 * in order.
	 */
	enum quickBtnEnum {
		daysUp, daysDown, hoursUp, hoursDown, minutesUp, minutesDown,  previous1, previous2, previous3;
	}
	
	/**
	 * Month and day steps for the once tab, read back from button tags in the same way.
	 */
	enum onceBtnEnum {
		monthUp, monthDown, dayUp, dayDown;
	}
	
	/**
	 * Steps for the time dialog's hour and minute buttons, read back from button tags.
	 */
	enum timeBtnEnum {
		hourUp, hourDown, minuteUp, minuteDown;
	}
	
	/**
	 * Opens the style settings screen on the style this alarm uses. The extra is zero-based, so an
	 * alarm stored with scaleNum "2" sends 1. The context must be an Activity, since it is cast to
	 * apply the fade transition.
	 */
	public void directToScaleSettings(int position) {
		int scale = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.scaleNum.ordinal()])) - 1;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, LevelSettingsListActivity.class);
		intent.putExtra("SCALE", scale);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * Moves the alarm to the next enabled style at once, then waits 300 ms before rescheduling,
	 * refreshing the top bar and song text, and showing a help dialog. Each tap cancels the
	 * pending follow-up and posts a new one. Tapping through four styles quickly therefore
	 * reschedules only once, 300 ms after the last tap.
	 */
	View.OnClickListener scaleListener = new View.OnClickListener()
    {
		public void onClick(final View v) {
			if (showNag() == false) {
				final AlarmV alarmV = (AlarmV) v.getTag();
				final int position = alarmV.position;
				onScaleListItemClick(this, position, v);
	    		
	    		if (scaleRunnable != null) {
	    			handler.removeCallbacks(scaleRunnable);
	    		}
	    		
	    		scaleRunnable = new Runnable() {
	    			public void run() {
	    				TimerLog.add(TimerLog.ALA_SR);
	    				AlarmMaster.scheduleNextAlarm(context, settings);
	    				mainMenu.updateTopBar();
	    				setCustomSongText(alarmV);
	    				IntroActivity.helpDialog = new HelpDialog((Activity) context);
		    			IntroActivity.helpDialog.show(HelpDialog.HelpTypeT.styleSet, null);
	    			}
	    		};
	    		
	    		handler.postDelayed(scaleRunnable, 300);
			}
		}
    };

	/**
	 * Moves scaleNum to the next style whose character in the levelsEnabled string is 'X',
	 * wrapping after five styles. It then saves the style, redraws the icon with a short pulse and
	 * shows a toast. For example, at style 2 (index 1), with only the first and third characters
	 * 'X', the loop tests index 2 and stores style 3. If only the current style is enabled, the
	 * loop wraps back to it. The loop ends only if at least one of the first five characters is
	 * 'X'.
	 */
	protected void onScaleListItemClick(final View.OnClickListener onClickListener, final int position, final Object scaleView) {
		int newScaleNum = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.scaleNum.ordinal()])) - 1;
		String scalesOn = settings.generalSettings.getPairValue(Settings.general[GeneralT.levelsEnabled.ordinal()]);
		boolean scaleHasChanged = false;
		do {
			newScaleNum++;
			if (newScaleNum == 5) {
				newScaleNum = 0;
			}
			if (scalesOn.charAt(newScaleNum) == 'X') {
				scaleHasChanged = true;
			}
		} while (scaleHasChanged == false);
		
		settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.scaleNum.ordinal()], Settings.scaleNum[newScaleNum]);
		
		Settings.dsection("alarmslistadapter");
    	Settings.dout("alarm #" + position + " scale set by user");
    	Settings.dout("scale:" + newScaleNum);

		setViewScale(scaleView, position);
		
		// The pulse grows the icon to 120% around its centre for 100 ms. Integer division makes
		// the pivot a whole pixel, so a 45-pixel width gives 22.
		float pivotX = ((ImageView) scaleView).getWidth()/2;
		float pivotY = ((ImageView) scaleView).getHeight()/2;

		ScaleAnimation animationScale = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, pivotX, pivotY);
		animationScale.setDuration(100);
		((ImageView) scaleView).startAnimation(animationScale);
		// The toast uses the 1-based style number. AlarmMaster's override text and length are set
		// before mainMenu.introToast() is called, the same order every toast in this class
		// follows.
		AlarmMaster.mainMenuToastOverride = "Alarm set to Style " + Integer.toString(newScaleNum+1);
		AlarmMaster.mainMenuToastOverrideLength = Toast.LENGTH_SHORT;
		mainMenu.introToast();
	}
	
	/**
	 * Sets the style icon for the current theme and writes the 1-based style number into the
	 * sibling textViewScale. scaleView must be an ImageView whose parent contains textViewScale,
	 * as in an alarm row.
	 */
	public void setViewScale(Object scaleView, int position) {
		int scaleIconNum;
		scaleIconNum = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.scaleNum.ordinal()])) - 1;
		
		((ImageView) scaleView).setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][scaleIconNum]);
		
		TextView tv = (TextView) ((View) ((View) scaleView).getParent()).findViewById(R.id.textViewScale);
		tv.setText(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.scaleNum.ordinal()]));
	}
	
	/**
	 * Sets the row's text for the alarm type. A one-time alarm shows Today, Tomorrow or a short
	 * date; a daily alarm shows "Daily"; a weekly alarm shows two aligned day strings; a quick
	 * alarm shows the countdown length with a blank time. Every type except quick also gets its
	 * clock time at the end.
	 */
	public void setDateText(int position, TextView tvTime, TextView tvDate, TextView tvDateDisabled) {
		int alarmType = settings.alarmSettings[position].getPairIndex(Settings.alarms[AlarmsT.alarmType.ordinal()]);
		
		if (alarmType == AlarmTypeT.oneTime.ordinal()) {
			int addYears = 0;
			long alarmTime = -1;
			int amPm;
			
			if (settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.amPm.ordinal()]).equals(Settings.amPm[AmPmT.am.ordinal()])) {
				amPm = 0;
			} else {
				amPm = 1;
			}
			
			// Starts from -1 so at least one call happens. Each pass asks for the same month, day
			// and time one year later, until the result is not before now. For example, a March 1
			// alarm checked on March 2 resolves to next year's March 1.
			while (alarmTime < System.currentTimeMillis()) {
				alarmTime = AlarmMaster.getAlarmTimeOnce(addYears, 
						Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.month.ordinal()])),
						Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.day.ordinal()])),
						Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.hour.ordinal()])),
						Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.minute.ordinal()])),
						amPm);
				addYears++;
			}
			
			Calendar calendar = Calendar.getInstance();
			Calendar nowCalendar = Calendar.getInstance();
			SimpleDateFormat calDate = new SimpleDateFormat("MMM d", Locale.US);
			
			nowCalendar.setTimeInMillis(System.currentTimeMillis());
			
			calendar.setTimeInMillis(alarmTime);
			String dateVal = "";
			
			// Both day-of-year and year must match. The tomorrow check moves nowCalendar forward
			// one day with add, which rolls the year, so on December 31 an alarm on January 1 of
			// next year reads Tomorrow. Other dates use US month abbreviations, as in "Mar 5".
			if (calendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR) && calendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
				dateVal = "Today";
			} else {
				nowCalendar.add(Calendar.DATE, 1);
				if (calendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR) && calendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
					dateVal = "Tomorrow";
				} else {
					dateVal = calDate.format(calendar.getTime());
				}
			}
			tvDate.setText(dateVal);
			tvDateDisabled.setText("");
		}
		
		if (alarmType == AlarmTypeT.daily.ordinal()) {
			tvDate.setText("Daily");
			tvDateDisabled.setText("");
		}
		
		// Builds two seven-character strings in which each day's letter appears in one string and
		// a space holds its place in the other. The two views can then overlay to show each letter
		// in its enabled or disabled style. Monday to Friday gives " MTWTF " and "S     S".
		if (alarmType == AlarmTypeT.weekly.ordinal()) {
			String dateText = "";
			String dateDisabledText = ""; 
			
			String[] daysOfWeek = new String[7]; 
			daysOfWeek[0] = "S"; 
			daysOfWeek[1] = "M"; 
			daysOfWeek[2] = "T"; 
			daysOfWeek[3] = "W"; 
			daysOfWeek[4] = "T"; 
			daysOfWeek[5] = "F"; 
			daysOfWeek[6] = "S";
			
			for (int i=0; i<7; i++) {
				if (settings.alarmSettings[position].getDay(i)) {
					dateText += daysOfWeek[i];
					dateDisabledText += " ";
				} else {
					dateText += " ";
					dateDisabledText += daysOfWeek[i];
				}
			}
			
			tvDate.setText(dateText);
			tvDateDisabled.setText(dateDisabledText);
		}
		
		// Uses the largest non-zero unit. Days get tenths from the hours through oneDecimalFloat
		// and leave out the minutes, so 2 days 12 hours gives "2.5 Days"; the singular "Day" needs
		// exactly 1 day and 0 hours. Hours get zero-padded minutes, so 1 hour 5 minutes gives
		// "1:05 Hours" and 1 hour 0 minutes gives "1 Hour". Minutes are always plural, even "1
		// Minutes".
		if (alarmType == AlarmTypeT.quick.ordinal()) {
			tvTime.setText(" ");
			tvDateDisabled.setText("");
			int daysInt = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickDays.ordinal()]));
			int hoursInt = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickHours.ordinal()]));
			int minutesInt = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickMinutes.ordinal()]));
			
			String quickType = "";
			String quickNum = "";
			
			if (daysInt > 0) {
				if (daysInt == 1 && hoursInt == 0) {
					quickType = " Day";
				} else {
					quickType = " Days";
				}
				quickNum = String.valueOf(daysInt);
				if (hoursInt > 0) {
					quickNum += oneDecimalFloat((float) hoursInt/24);
				}
			} else {
				if (hoursInt > 0) {
					if (hoursInt == 1 && minutesInt == 0) {
						quickType = " Hour";
					} else {
						quickType = " Hours";
					}
					quickNum = String.valueOf(hoursInt);
					if (minutesInt > 0) {
						if (minutesInt < 10) {
							quickNum += ":0" + String.valueOf(minutesInt); 
						} else {
							quickNum += ":" + String.valueOf(minutesInt);
						}
					}
				} else {
					quickType = " Minutes";
					quickNum = String.valueOf(minutesInt);
				}
			}
			
			tvDate.setText(quickNum + quickType);
		} else {
			// Joins the stored hour and minute with a colon, then adds the am/pm text with no
			// space and three trailing spaces. For example, hour "7" and minute "05" start the
			// text with "7:05".
			tvTime.setText(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.hour.ordinal()]) + ":" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.minute.ordinal()]) + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.amPm.ordinal()]) + "   ");
		}
	}
	
	/**
	 * Turns the alarm on or off. Turning it on also sets lastDisableTime to now and lastSnoozeUsed
	 * to "0", so any future skip time is cleared before the icon is chosen the same way as in
	 * getView. In both cases the next alarm is rescheduled, the top bar refreshed and a toast
	 * shown.
	 */
	View.OnClickListener powerListener = new View.OnClickListener()
    {
		public void onClick(View v) {
			if (showNag() == false) {
				AlarmV alarmV = (AlarmV) v.getTag();
				int position = alarmV.position;
				
				Settings.dsection("alarmlistadapter");
				Settings.dout("power button pressed");
				
				if (settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.onOff.ordinal()]) == Settings.onOff[OnOffT.on.ordinal()]) {
					Settings.dout("ALARM #" + position + " POWER OFF");
					settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.onOff.ordinal()], Settings.onOff[OnOffT.off.ordinal()]);
					alarmV.ivPower.setImageResource(Settings.smallPowerOff[Settings.currTheme.ordinal()]);
					AlarmMaster.mainMenuToastOverride = "Alarm Off";
					AlarmMaster.mainMenuToastOverrideLength = Toast.LENGTH_SHORT;
				} else {
					Settings.dout("ALARM #" + position + " POWER ON");
					settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
					settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
					settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.onOff.ordinal()], Settings.onOff[OnOffT.on.ordinal()]);
					
					if (AlarmMaster.masterSwitchOn) {
						if (Long.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.lastDisableTime.ordinal()])) > System.currentTimeMillis()) {
							alarmV.ivPower.setImageResource(Settings.smallPowerSkipped[Settings.currTheme.ordinal()]);
						} else {
							alarmV.ivPower.setImageResource(Settings.smallPowerOn[Settings.currTheme.ordinal()]);
						}
						
					} else {
						alarmV.ivPower.setImageResource(R.drawable.alarms_power_master_off);
					}
					AlarmMaster.mainMenuToastOverride = "Alarm On";
					AlarmMaster.mainMenuToastOverrideLength = Toast.LENGTH_SHORT;
				}
				AlarmMaster.scheduleNextAlarm(context, settings);
		    	mainMenu.updateTopBar();
				enlargeListItem(v, true, false);
				mainMenu.introToast();
			}
		}
    };
    
    /**
     * Callback given to AudioPicker by songListener. When a new song was chosen, it redraws the
     * list so setCustomSongText shows the song, then shows a confirming toast.
     */
    class AudioPickerReturnClass implements AudioPicker.AudioPickerReturn { 
    	public void run(ReturnType returnType, boolean newSongPicked) {
    		TimerLog.add(TimerLog.ALA_PR);
    		Settings.dout("returned to AlarmsListAdapter from AudioPicker");
    		
    		if (newSongPicked == true) {
    			AlarmsListAdapter.this.notifyDataSetChanged();
    			AlarmMaster.mainMenuToastOverride = "Custom Audio Tone Set";
    			AlarmMaster.mainMenuToastOverrideLength = Toast.LENGTH_SHORT;
    			mainMenu.introToast();
    		}
    	}
    }
	
	/**
	 * Opens an AudioPicker for this alarm with the customAlarm return type and an
	 * AudioPickerReturnClass callback, then shows the custom-song help dialog. The picker is kept
	 * in the audioPicker field.
	 */
	View.OnClickListener songListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (showNag() == false) {
				AlarmV alarmV = (AlarmV) v.getTag();
				int position = alarmV.position;
				Settings.dsection("alarmlistadapter");
				Settings.dout("song button pressed");
				
				enlargeListItem(v, true, false);
				audioPicker = new AudioPicker((Activity) context, settings, 0, position, new AudioPickerReturnClass(), SortTypeT.main, ReturnType.customAlarm);
				
				IntroActivity.helpDialog = new HelpDialog((Activity) context);
    			IntroActivity.helpDialog.show(HelpDialog.HelpTypeT.customSongSet, null);
			}
		}
	};
	
	/**
	 * Opens a name editor filled with the current name. The name is saved in the dismiss handler,
	 * so every way of closing the dialog saves what was typed, including a touch outside. The list
	 * is then redrawn to show the new name.
	 */
	View.OnClickListener setNameListener = new View.OnClickListener()
    {
		public void onClick(final View v) {
			if (showNag() == false) {
				AlarmV alarmV = (AlarmV) v.getTag();
				final int position = alarmV.position;
				
				Dialog dialog = new Dialog(context);
				dialog.setContentView(R.layout.set_name);
				dialog.setTitle("Set the Alarm Name");
				dialog.setCanceledOnTouchOutside(true);
	
				final EditText etName = (EditText) dialog.findViewById(R.id.editTextName);
				etName.setText(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.name.ordinal()]));
	
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						enlargeListItem(v, true, false);
						settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.name.ordinal()], etName.getText().toString());
						notifyDataSetChanged();
						AlarmMaster.mainMenuToastOverride = "Alarm Name Set";
						AlarmMaster.mainMenuToastOverrideLength = Toast.LENGTH_SHORT;
						mainMenu.introToast();
					}
				});
	
				dialog.show();

			}
		}
    };
	
	/**
	 * A quick alarm has no clock time, so a tap on its time area goes to the date listener instead
	 * of the time dialog.
	 */
	View.OnClickListener setTimeListener = new View.OnClickListener()
    {
		public void onClick(View v) {
			if (showNag() == false) {
				AlarmV alarmV = (AlarmV) v.getTag();
				final int position = alarmV.position;
				
				if (settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.alarmType.ordinal()]).equals(Settings.alarmType[AlarmTypeT.quick.ordinal()])) {
					setDateListener.onClick(v);
				} else {
					setTimeDialog(position);
				}
			}
		}
    };
    
    /**
     * For an alarm that is on and of quick type, a confirmation comes first. As its message says,
     * editing restarts the countdown from now; setTabPage and the dismiss handler both write
     * lastDisableTime. An alarm that is off, or of any other type, opens the dialog directly.
     */
    View.OnClickListener setDateListener = new View.OnClickListener()
    {
		public void onClick(View v) {
			if (showNag() == false) {
				AlarmV alarmV = (AlarmV) v.getTag();
				final int position = alarmV.position;
				
				if (settings.alarmSettings[position].getPairIndex(Settings.alarms[AlarmsT.onOff.ordinal()]) == OnOffT.on.ordinal()) {
					AlarmTypeT type = AlarmTypeT.values()[settings.alarmSettings[position].getPairIndex(Settings.alarms[AlarmsT.alarmType.ordinal()])];
					
					switch (type) {
						case quick:
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										setDateDialog(position);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									}
								}
							};
							
							new AlertDialog.Builder(context).setMessage("Editing a \"Quick-Alarm\" will re-set the timer to count down from right now, instead of when the alarm was originally set.  Continue?").setPositiveButton("Edit Alarm", dialogClickListener).setNegativeButton("Cancel", dialogClickListener).show();
							break;
						default:
							setDateDialog(position);
							break;
					}
				} else {
					setDateDialog(position);
				}
			}
		}
    };
    
    /**
     * Opens the hour, minute and am/pm editor for one alarm. Hour and minute buttons repeat while
     * held and write each step into settings without a commit; commit is called on release.
     * Closing the dialog in any way turns the alarm on, reschedules it and shows the set time.
     */
    void setTimeDialog(final int position) {
		boolean isLandscape;
    	
    	Display display = ((Activity) context).getWindowManager().getDefaultDisplay(); 
    	int width = display.getWidth(); 
    	int height = display.getHeight();
    	
    	// Equal width and height count as landscape. In landscape the dialog has no title bar.
    	if (height > width) {
    		isLandscape = false;
    	} else {
    		isLandscape = true;
    	}
    	
		final Dialog dialog = new Dialog(context, Settings.themeIDDialog[Settings.currTheme.ordinal()]);
		if (isLandscape) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.setContentView(R.layout.set_time);
		dialog.setTitle("Choose the Alarm Time"); 
		dialog.getWindow().setFormat(PixelFormat.RGBA_8888);
		dialog.setCanceledOnTouchOutside(true);
		
		// Start pulling current settings.
		String originalHour = settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.hour.ordinal()]);
		String originalMinute = settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.minute.ordinal()]);
		String originalAmPm = settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.amPm.ordinal()]);
		
		final TextView tvHour = (TextView) dialog.findViewById(R.id.textViewHour);
		final TextView tvMinute = (TextView) dialog.findViewById(R.id.textViewMinute);
		final TextView tvAmPm = (TextView) dialog.findViewById(R.id.textViewAmPm);
		
		tvHour.setText(originalHour);				
		tvMinute.setText(originalMinute);
		tvAmPm.setText(originalAmPm);
		
		// Each button's tag is its enum name, which the shared touch listener turns back into the
		// kind of step.
		Button bHourUp = (Button) dialog.findViewById(R.id.buttonHourUp);
		bHourUp.setTag(timeBtnEnum.hourUp.name());
		Button bHourDown = (Button) dialog.findViewById(R.id.buttonHourDown);
		bHourDown.setTag(timeBtnEnum.hourDown.name());
		Button bMinuteUp = (Button) dialog.findViewById(R.id.buttonMinuteUp);
		bMinuteUp.setTag(timeBtnEnum.minuteUp.name());
		Button bMinuteDown = (Button) dialog.findViewById(R.id.buttonMinuteDown);
		bMinuteDown.setTag(timeBtnEnum.minuteDown.name());
		
		Button[] timeBtn = {bHourUp, bHourDown, bMinuteUp, bMinuteDown};
		
		for (int i=0; i<timeBtn.length; i++) {
			timeBtn[i].setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Runnable timeRunnable = null;
					
					// The half of the button touched at press is fixed for the whole hold. For
					// minuteUp, the top half steps by 1 and the bottom half jumps to the next
					// multiple of 5. For minuteDown, the bottom half steps by 1 and the top half
					// drops to the previous multiple of 5.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						final boolean isTopHalf;
						if (event.getY() < v.getHeight()/2) {
							isTopHalf = true;
						} else {
							isTopHalf = false;
						}
						final timeBtnEnum btnType = timeBtnEnum.valueOf((String) v.getTag());
						buttonTimerCount = 0;
						runButtonRunnable = true;
						
						timeRunnable = new Runnable() {
							public void run() {
								TimerLog.add(TimerLog.ALA_TR);
								boolean doRun = false;
								// The first pass always runs. Later passes run only if
								// runButtonRunnable is still set and the hold has lasted over 450
								// ms. A pass that does not run does not post itself again, which
								// is how a release ends the repeat. Delays are 500 ms after the
								// first step, 200 ms for the next three and 100 ms after that, so
								// steps land near 0, 500, 700, 900, 1100, 1200 and 1300 ms.
								if (runButtonRunnable == true) {
									if (buttonTimerCount > 0) {
										if (System.currentTimeMillis() - buttonTimeDown > 450) {
											doRun = true;
										}
									} else {
										doRun = true;
									}
								}
								if (doRun == true) {
									// Removing pending copies first keeps only one pass queued for
									// the hold.
									handler.removeCallbacks(this);
									if (buttonTimerCount == 0) {
										handler.postDelayed(this, 500);
									} else if (buttonTimerCount < 4) {
										handler.postDelayed(this, 200);
									} else {
										handler.postDelayed(this, 100);
									}
									buttonTimerCount++;
									
									String hourName = Settings.alarms[AlarmsT.hour.ordinal()];
									String minuteName = Settings.alarms[AlarmsT.minute.ordinal()];
									String amPmName = Settings.alarms[AlarmsT.amPm.ordinal()];
									int oldHour = Integer.valueOf(settings.alarmSettings[position].getPairValue(hourName));
									int newHour = oldHour;
									int newMinute = Integer.valueOf(settings.alarmSettings[position].getPairValue(minuteName));
									int newAmPm = settings.alarmSettings[position].getPairIndex(amPmName);
									
									switch (btnType) {
										case hourUp:
											newHour++;
											break;
										case hourDown:
											newHour--;
											break;
										case minuteUp:
											if (isTopHalf == true) {
												newMinute++;
											} else {
												// Rounds up to the next multiple of 5: 7 gives 10,
												// 10 gives 15, and 57 gives 60, which the check
												// below turns into 0 with the hour moved on.
												newMinute = ((newMinute / 5) + 1) * 5;
											}
											if (newMinute > 59) {
												newMinute = 0;
												newHour++;
											}
											break;
										case minuteDown:
											if (isTopHalf == false) {
												newMinute--;
												if (newMinute < 0 ) {
													newMinute = 59;
													newHour--;
												}
												
											} else {
												// At 0 it wraps to 55 of the previous hour.
												// Otherwise it drops to the multiple of 5 strictly
												// below, so 7 gives 5 and 5 gives 0.
												if (newMinute == 0) {
													newMinute = 55;
													newHour--;
												} else {
													newMinute = ((newMinute - 1) / 5) * 5;
												}
											}
											break;
									}
									
									// Hours stay in 1 to 12: 13 becomes 1 and 0 becomes 12.
									if (newHour > 12) {
										newHour = newHour - 12;
									}
									
									if (newHour < 1) {
										newHour = newHour + 12;
									}
									
									// Am/pm flips only when the hour crosses between 11 and 12 in
									// either direction, as on a 12-hour clock. For example,
									// minuteUp from 11:59 gives 12:00 in the other half of the
									// day. newAmPm is the index into Settings.amPm, 0 or 1.
									if ((oldHour == 11 && newHour == 12) || (oldHour == 12 && newHour == 11)) {
										if (newAmPm == 0) {
											newAmPm = 1;
										} else {
											newAmPm = 0;
										}
									}
									
									settings.alarmSettings[position].setPairNoCommit(hourName, Integer.toString(newHour));
									tvHour.setText(Integer.toString(newHour));
									
									// Minutes are stored and shown as two digits, so 5 becomes
									// "05". Integer.valueOf reads the value back on the next step.
									if (newMinute < 10) {
										settings.alarmSettings[position].setPairNoCommit(minuteName, "0" + Integer.toString(newMinute));
										tvMinute.setText("0" + Integer.toString(newMinute));
									} else {
										settings.alarmSettings[position].setPairNoCommit(minuteName, Integer.toString(newMinute));
										tvMinute.setText(Integer.toString(newMinute));
									}
									
									settings.alarmSettings[position].setPairNoCommit(amPmName, Settings.amPm[newAmPm]);
									tvAmPm.setText(settings.alarmSettings[position].getPairValue(amPmName));
								}
							}
						};
							
						// post queues the first pass instead of running it, so buttonTimeDown
						// already holds the press time when any pass reads it.
						handler.removeCallbacks(timeRunnable);
						buttonTimeDown = 0;
						handler.post(timeRunnable);
						buttonTimeDown = System.currentTimeMillis();
						serial++;
					}
					
					// Release clears the shared flags, which stops the repeat at its next pass. It
					// then calls commit on generalSettings after the uncommitted writes made
					// during the hold.
					if(event.getAction() == MotionEvent.ACTION_UP) {
						buttonTimerCount = 0;
						runButtonRunnable = false;
						
						if (timeRunnable != null) {
							handler.removeCallbacks(timeRunnable);
						}
						
						settings.generalSettings.commit();
					}
					
					return true;
				}
			});
		}
		
		// Both am/pm buttons switch between the two values with setPair and refresh the label;
		// they behave the same.
		Button bAmPmDown = (Button) dialog.findViewById(R.id.buttonAmPmDown);
		bAmPmDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String settingsName = Settings.alarms[AlarmsT.amPm.ordinal()];
				if (settings.alarmSettings[position].getPairValue(settingsName) == Settings.amPm[AmPmT.am.ordinal()]) {
					settings.alarmSettings[position].setPair(settingsName, Settings.amPm[AmPmT.pm.ordinal()]);
				} else {
					settings.alarmSettings[position].setPair(settingsName, Settings.amPm[AmPmT.am.ordinal()]);
				}
				tvAmPm.setText(settings.alarmSettings[position].getPairValue(settingsName));
			}
		});
		
		Button bAmPmUp = (Button) dialog.findViewById(R.id.buttonAmPmUp);
		bAmPmUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String settingsName = Settings.alarms[AlarmsT.amPm.ordinal()];
				if (settings.alarmSettings[position].getPairValue(settingsName) == Settings.amPm[AmPmT.am.ordinal()]) {
					settings.alarmSettings[position].setPair(settingsName, Settings.amPm[AmPmT.pm.ordinal()]);
				} else {
					settings.alarmSettings[position].setPair(settingsName, Settings.amPm[AmPmT.am.ordinal()]);
				}
				tvAmPm.setText(settings.alarmSettings[position].getPairValue(settingsName));
			}
		});
		
		// Every way of closing keeps the edited time, including a touch outside. The handler turns
		// the alarm on, sets lastDisableTime to now and lastSnoozeUsed to "0", reschedules and
		// redraws the list. It also clears the hold flags so no queued step keeps editing. The
		// toast shows the new time, as in "Alarm Time Set to 7:05" followed by the am/pm text.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
				settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
				settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.onOff.ordinal()], Settings.onOff[OnOffT.on.ordinal()]);
				
				Settings.dsection("alarmslistadapter");
				Settings.dout("time for alarm #" + position + " set by user");
				Settings.dout("lastSnoozeUsed set to 0");
				Settings.dout("lastDisableTime set to ", -1L);
				Settings.dout("hour:" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.hour.ordinal()]));
				Settings.dout("minute:" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.minute.ordinal()]));
				Settings.dout("amPm:" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.amPm.ordinal()]));
				
				AlarmMaster.scheduleNextAlarm(context, settings);
		    	mainMenu.updateTopBar();
				notifyDataSetChanged();
				buttonTimerCount = 0;
				runButtonRunnable = false;
				AlarmMaster.mainMenuToastOverride = "Alarm Time Set to " + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.hour.ordinal()]) + ":" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.minute.ordinal()]) + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.amPm.ordinal()]);
				AlarmMaster.mainMenuToastOverrideLength = Toast.LENGTH_SHORT;
				mainMenu.introToast();
			}
		});
		
		dialog.show();
	}
    
    /**
     * Opens the tabbed type-and-date editor. A quick-alarm layout is inflated into the tab
     * container as a starting view, and setTabPage then swaps in the layout for the alarm's stored
     * type. Each tab button stores its type and calls setTabPage again. The dismiss handler turns
     * the alarm on, updates the recent quick lengths and reschedules.
     */
    void setDateDialog(final int position) {
		final Dialog dialog = new Dialog(context, Settings.themeIDDialog[Settings.currTheme.ordinal()]);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFormat(PixelFormat.RGBA_8888);
		dialog.setContentView(R.layout.set_date);
		dialog.setCanceledOnTouchOutside(true);

		final LinearLayout llTabContainer = (LinearLayout) dialog.findViewById(R.id.tabContainer);
					
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// tabContents must hold whatever view is in the container, because setTabPage removes it
		// before inflating the next tab.
		tabContents = inflater.inflate(R.layout.set_date_quick_alarm, null);
		llTabContainer.addView(tabContents);
		
		final Button btnQuickAlarm = (Button) dialog.findViewById(R.id.buttonQuickAlarm);
		final Button btnOnce = (Button) dialog.findViewById(R.id.buttonOnce);
		final Button btnDaily = (Button) dialog.findViewById(R.id.buttonDaily);
		final Button btnWeekly = (Button) dialog.findViewById(R.id.buttonWeekly);
		final TextView tvNext = (TextView) dialog.findViewById(R.id.textViewNext);
		
		
		setTabPage(position, dialog, inflater, llTabContainer, btnQuickAlarm, btnOnce, btnDaily, btnWeekly, tvNext);
			
		// here we'll set click listeners for each of the tab buttons
		btnQuickAlarm.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View buttonV) {
	        	settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.alarmType.ordinal()], Settings.alarmType[AlarmTypeT.quick.ordinal()]);
	        	setTabPage(position, dialog, inflater, llTabContainer, btnQuickAlarm, btnOnce, btnDaily, btnWeekly, tvNext);
	        }
	    });
		
		btnOnce.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View buttonV) {
	        	settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.alarmType.ordinal()], Settings.alarmType[AlarmTypeT.oneTime.ordinal()]);
	        	setTabPage(position, dialog, inflater, llTabContainer, btnQuickAlarm, btnOnce, btnDaily, btnWeekly, tvNext);
	        }
	    });
		
		btnDaily.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View buttonV) {
	        	settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.alarmType.ordinal()], Settings.alarmType[AlarmTypeT.daily.ordinal()]);
	        	setTabPage(position, dialog, inflater, llTabContainer, btnQuickAlarm, btnOnce, btnDaily, btnWeekly, tvNext);
	        }
	    });
		
		btnWeekly.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View buttonV) {
	        	settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.alarmType.ordinal()], Settings.alarmType[AlarmTypeT.weekly.ordinal()]);
	        	setTabPage(position, dialog, inflater, llTabContainer, btnQuickAlarm, btnOnce, btnDaily, btnWeekly, tvNext);
	        }
	    });
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Clearing the hold flags first stops any queued step from editing after the
				// dialog is gone.
				buttonTimerCount = 0;
				runButtonRunnable = false;
				
				// For a quick alarm, the countdown start is reset to now and the chosen length is
				// kept in a recent list in generalSettings. The list uses keys made from the alarm
				// field name, " Previous " and a slot number; slot 0 is the newest.
				if (settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.alarmType.ordinal()]).equals(Settings.alarmType[AlarmTypeT.quick.ordinal()])) {
					settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
					
					int newQuickDays = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickDays.ordinal()]));
					int newQuickHours = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickHours.ordinal()]));
					int newQuickMinutes = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickMinutes.ordinal()]));
					
					String pairNameDays = Settings.alarms[AlarmsT.quickDays.ordinal()] + " Previous ";
					String pairNameHours = Settings.alarms[AlarmsT.quickHours.ordinal()] + " Previous ";
					String pairNameMinutes = Settings.alarms[AlarmsT.quickMinutes.ordinal()] + " Previous ";
					
					boolean isNewQuickTime = true;
					
					int startFrom;
					int goTo;
					
					// A length already in any saved slot is not added again, and a match needs
					// days, hours and minutes all equal. Picking a recent-length button therefore
					// leaves the history unchanged.
					for (int i = 0; i < Settings.MAX_QUICK_ALARMS_SAVED; i++) {
						if (Integer.valueOf(settings.generalSettings.getPairValue(pairNameDays + String.valueOf(i))) == newQuickDays) {
							if (Integer.valueOf(settings.generalSettings.getPairValue(pairNameHours + String.valueOf(i))) == newQuickHours) {
								if (Integer.valueOf(settings.generalSettings.getPairValue(pairNameMinutes + String.valueOf(i))) == newQuickMinutes) {
									isNewQuickTime = false;
								}
							}
						}
					}
					
					// A new length moves slot 1 into slot 2 and slot 0 into slot 1, then goes into
					// slot 0. For example, history [2h, 30m, 1d] plus a new 45m gives [45m, 2h,
					// 30m]. When previousButtonThatWasHit is 1, only slot 0 moves into slot 1 and
					// slot 2 keeps its value, so the same input gives [45m, 2h, 1d].
					if (isNewQuickTime == true) {
						startFrom = 2;
						goTo = 1;
						
						if (previousButtonThatWasHit == 1) {
							startFrom = 1;
							goTo = 1;
						}
						
						for (int i = startFrom; i >= goTo; i--) {
							settings.generalSettings.setPair(pairNameDays + String.valueOf(i), settings.generalSettings.getPairValue(pairNameDays + String.valueOf(i - 1)));
							settings.generalSettings.setPair(pairNameHours + String.valueOf(i), settings.generalSettings.getPairValue(pairNameHours + String.valueOf(i - 1)));
							settings.generalSettings.setPair(pairNameMinutes + String.valueOf(i), settings.generalSettings.getPairValue(pairNameMinutes + String.valueOf(i - 1)));
						}
						
						settings.generalSettings.setPair(pairNameDays + "0", String.valueOf(newQuickDays));
						settings.generalSettings.setPair(pairNameHours + "0", String.valueOf(newQuickHours));
						settings.generalSettings.setPair(pairNameMinutes + "0", String.valueOf(newQuickMinutes));
					}
				}
				
				// Closing the dialog always turns the alarm on, whatever tab was used.
				settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.onOff.ordinal()], Settings.onOff[OnOffT.on.ordinal()]);
				
				Settings.dsection("alarmslistadapter");
				Settings.dout("date for alarm #" + position + " set by user");
				Settings.dout("lastSnoozeUsed set to 0");
				Settings.dout("lastDisableTime set to ", -1L);
				if (settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.alarmType.ordinal()]).equals(Settings.alarmType[AlarmTypeT.quick.ordinal()])) {
					Settings.dout("quickDays:" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickDays.ordinal()]));
					Settings.dout("quickHours:" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickHours.ordinal()]));
					Settings.dout("quickMinutes:" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickMinutes.ordinal()]));
				} else if (settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.alarmType.ordinal()]).equals(Settings.alarmType[AlarmTypeT.daily.ordinal()])) {
					Settings.dout("alarm rings daily");
				} else if (settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.alarmType.ordinal()]).equals(Settings.alarmType[AlarmTypeT.weekly.ordinal()])) {
					Settings.dout("days:" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.days.ordinal()]));
				} else if (settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.alarmType.ordinal()]).equals(Settings.alarmType[AlarmTypeT.oneTime.ordinal()])) {
					Settings.dout("date:" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.day.ordinal()]));
					Settings.dout("month:" + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.month.ordinal()]));
				}
				
				AlarmMaster.scheduleNextAlarm(context, settings);
		    	mainMenu.updateTopBar();
				notifyDataSetChanged();
				// The toast names the stored type value.
				AlarmMaster.mainMenuToastOverride = "Alarm set to " + settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.alarmType.ordinal()]);
				AlarmMaster.mainMenuToastOverrideLength = Toast.LENGTH_SHORT;
				mainMenu.introToast();
			}
		});

		dialog.show();
	}
    
    /**
     * Highlights the tab for the alarm's stored type and swaps in its layout. It then resets
     * lastDisableTime and lastSnoozeUsed, shows the next ring time and wires that tab's controls.
     * The button and layout arrays are indexed by the alarmType index, so their order (quick,
     * once, daily, weekly) must match that index order. Controls are looked up on the dialog after
     * the swap, so they come from the new tab.
     */
    private void setTabPage(final int position, final Dialog dialog, final LayoutInflater inflater, final LinearLayout llTabContainer, Button btnQuickAlarm, Button btnOnce, Button btnDaily, Button btnWeekly, final TextView tvNext) {
    	final int tabNum = settings.alarmSettings[position].getPairIndex(Settings.alarms[AlarmsT.alarmType.ordinal()]);
		final Button[] allButtons = {btnQuickAlarm, btnOnce, btnDaily, btnWeekly};
		final Integer[] layouts = {R.layout.set_date_quick_alarm, R.layout.set_date_once, R.layout.set_date_daily, R.layout.set_date_weekly};
		
		for (int i = 0; i < allButtons.length; i++) {
			if (i == tabNum) {
				allButtons[i].setBackgroundResource(Settings.tabSelected[Settings.currTheme.ordinal()]);
				allButtons[i].setTextColor(context.getResources().getColor(Settings.themeTabSelectedColor[Settings.currTheme.ordinal()]));
			} else {
				allButtons[i].setBackgroundResource(android.R.color.transparent);
				allButtons[i].setTextColor(context.getResources().getColor(Settings.themeTabUnselectedColor[Settings.currTheme.ordinal()]));
			}
		}
		
		llTabContainer.removeView(tabContents);
		tabContents = inflater.inflate(layouts[tabNum], null);
		llTabContainer.addView(tabContents);
		
		// These resets run every time a tab is shown, including when the dialog first opens.
		settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
		settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
    	
		tvNext.setText(AlarmMaster.getAlarmNumTime(position));

		// set up custom tabs here
		buttonTimerCount = 0;
		
		// On the quick tab, nine buttons share one touch listener. The six step buttons repeat
		// while held, and the three recent-length buttons act once.
		if (tabNum == AlarmTypeT.quick.ordinal()) {
			final TextView tvDays = (TextView) dialog.findViewById(R.id.textViewDays);
			final TextView tvHours = (TextView) dialog.findViewById(R.id.textViewHours);
			final TextView tvMinutes = (TextView) dialog.findViewById(R.id.textViewMinutes);
			
			Button bDaysUp = (Button) dialog.findViewById(R.id.buttonQuickDaysUp);
			bDaysUp.setTag(quickBtnEnum.daysUp.name());
			Button bDaysDown = (Button) dialog.findViewById(R.id.buttonQuickDaysDown);
			bDaysDown.setTag(quickBtnEnum.daysDown.name());
			Button bHoursUp = (Button) dialog.findViewById(R.id.buttonQuickHoursUp);
			bHoursUp.setTag(quickBtnEnum.hoursUp.name());
			Button bHoursDown = (Button) dialog.findViewById(R.id.buttonQuickHoursDown);
			bHoursDown.setTag(quickBtnEnum.hoursDown.name());
			Button bMinutesUp = (Button) dialog.findViewById(R.id.buttonQuickMinutesUp);
			bMinutesUp.setTag(quickBtnEnum.minutesUp.name());
			Button bMinutesDown = (Button) dialog.findViewById(R.id.buttonQuickMinutesDown);
			bMinutesDown.setTag(quickBtnEnum.minutesDown.name());
			Button bPrevious1 = (Button) dialog.findViewById(R.id.buttonPrevious1);
			bPrevious1.setTag(quickBtnEnum.previous1.name());
			Button bPrevious2 = (Button) dialog.findViewById(R.id.buttonPrevious2);
			bPrevious2.setTag(quickBtnEnum.previous2.name());
			Button bPrevious3 = (Button) dialog.findViewById(R.id.buttonPrevious3);
			bPrevious3.setTag(quickBtnEnum.previous3.name());
			
			Button[] quickBtn = {bDaysUp, bDaysDown, bHoursUp, bHoursDown, bMinutesUp, bMinutesDown, bPrevious1, bPrevious2, bPrevious3};
			
			// label the three "previous" buttons with the recently used durations
			for (int i = 0; i < Settings.MAX_QUICK_ALARMS_SAVED; i++) {
				String pairNameDays = Settings.alarms[AlarmsT.quickDays.ordinal()] + " Previous " + String.valueOf(i);
				String pairNameHours = Settings.alarms[AlarmsT.quickHours.ordinal()] + " Previous " + String.valueOf(i);
				String pairNameMinutes = Settings.alarms[AlarmsT.quickMinutes.ordinal()] + " Previous " + String.valueOf(i);
				
				int daysInt = Integer.valueOf(settings.generalSettings.getPairValue(pairNameDays));
				int hoursInt = Integer.valueOf(settings.generalSettings.getPairValue(pairNameHours));
				int minutesInt = Integer.valueOf(settings.generalSettings.getPairValue(pairNameMinutes));
				
				String quickType = "";
				String quickNum = "";
				
				// Uses the same wording as setDateText but with short units. For example, 1 hour 5
				// minutes gives "1:05 Hrs.", 45 minutes gives "45 Min." and 3 days 6 hours gives
				// "3.2 Days". Slot i labels the button at previous1's ordinal plus i, so slot 0
				// goes on the first recent button.
				if (daysInt > 0) {
					if (daysInt == 1 && hoursInt == 0) {
						quickType = " Day";
					} else {
						quickType = " Days";
					}
					quickNum = String.valueOf(daysInt);
					if (hoursInt > 0) {
						quickNum += oneDecimalFloat((float) hoursInt/24);
					}
				} else {
					if (hoursInt > 0) {
						if (hoursInt == 1 && minutesInt == 0) {
							quickType = " Hr.";
						} else {
							quickType = " Hrs.";
						}
						quickNum = String.valueOf(hoursInt);
						if (minutesInt > 0) {
							if (minutesInt < 10) {
								quickNum += ":0" + String.valueOf(minutesInt); 
							} else {
								quickNum += ":" + String.valueOf(minutesInt);
							}
						}
					} else {
						quickType = " Min.";
						quickNum = String.valueOf(minutesInt);
					}
				}
				
				quickBtn[quickBtnEnum.previous1.ordinal() + i].setText(quickNum + quickType);
			}
			
			// Parsing and printing the stored values shows them without leading zeros.
			tvDays.setText(String.valueOf(Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickDays.ordinal()]))));
			tvHours.setText(String.valueOf(Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickHours.ordinal()]))));
			tvMinutes.setText(String.valueOf(Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickMinutes.ordinal()]))));
			
			for (int i=0; i<quickBtn.length; i++) {
				quickBtn[i].setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						Runnable quickAlarmRunnable = null;
						
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							final quickBtnEnum btnType = quickBtnEnum.valueOf((String) v.getTag());
							buttonTimerCount = 0;
							runButtonRunnable = true;
							
							quickAlarmRunnable = new Runnable() {
								public void run() {
									TimerLog.add(TimerLog.ALA_QA);
									boolean doRun = false;
									if (runButtonRunnable == true) {
										if (buttonTimerCount > 0) {
											if (System.currentTimeMillis() - buttonTimeDown > 450) {
												doRun = true;
											}
										} else {
											doRun = true;
										}
									}
									if (doRun == true) {
										handler.removeCallbacks(this);
										
										// only the step buttons repeat while held
										switch (btnType) {
											case daysUp:
											case daysDown:
											case hoursUp:
											case hoursDown:
											case minutesUp:
											case minutesDown:
												if (buttonTimerCount == 0) {
													handler.postDelayed(this, 500);
												} else if (buttonTimerCount < 4) {
													handler.postDelayed(this, 200);
												} else {
													handler.postDelayed(this, 100);
												}
												break;
											default:
												break;
										}
										buttonTimerCount++;
										
										int quickDays = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickDays.ordinal()]));
										int quickHours = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickHours.ordinal()]));
										int quickMinutes = Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.quickMinutes.ordinal()]));
										boolean wasPreviousButtonHit = false;
										
										// Each step keeps days in 0 to 31, hours in 0 to 23 and
										// minutes in 0 to 59, carrying into or borrowing from the
										// next unit. No step leaves all three at zero. If a wrap
										// would do so, up buttons land on one of the pressed unit
										// and down buttons on the largest value. For example,
										// daysUp from 31d 0h 0m gives 1d, daysDown from 1d 0h 0m
										// gives 31d, and minutesDown from 0d 0h 1m gives 31d 23h
										// 59m.
										switch (btnType) {
											case daysUp:
												quickDays++;
												if (quickDays > 31) {
													quickDays = 0;
												}
												if (quickDays == 0 && quickHours == 0 && quickMinutes == 0) {
													quickDays = 1;
													quickHours = 0;
													quickMinutes = 0;
												}
												break;
											case daysDown:
												quickDays--;
												if (quickDays < 0) {
													quickDays = 31;
												}
												if (quickDays == 0 && quickHours == 0 && quickMinutes == 0) {
													quickDays = 31;
													quickHours = 0;
													quickMinutes = 0;
												}
												break;
											case hoursUp:
												quickHours++;
												if (quickHours > 23) {
													quickHours = 0;
													quickDays++;
													if (quickDays > 31) {
														quickDays = 0;
													}
												}
												if (quickDays == 0 && quickHours == 0 && quickMinutes == 0) {
													quickDays = 0;
													quickHours = 1;
													quickMinutes = 0;
												}
												break;
											case hoursDown:
												quickHours--;
												if (quickHours < 0) {
													quickHours = 23;
													quickDays--;
													if (quickDays < 0) {
														quickDays = 31;
													}
												}
												if (quickDays == 0 && quickHours == 0 && quickMinutes == 0) {
													quickDays = 31;
													quickHours = 23;
													quickMinutes = 0;
												}
												break;
											case minutesUp:
												quickMinutes++;
												if (quickMinutes > 59) {
													quickMinutes = 0;
													quickHours++;
													if (quickHours > 23) {
														quickHours = 0;
														quickDays++;
														if (quickDays > 31) {
															quickDays = 0;
														}
													}
												}
												if (quickDays == 0 && quickHours == 0 && quickMinutes == 0) {
													quickDays = 0;
													quickHours = 0;
													quickMinutes = 1;
												}
												break;
											case minutesDown:
												quickMinutes--;
												if (quickMinutes < 0) {
													quickMinutes = 59;
													quickHours--;
													if (quickHours < 0) {
														quickHours = 23;
														quickDays--;
														if (quickDays < 0) {
															quickDays = 31;
														}
													}
												}
												if (quickDays == 0 && quickHours == 0 && quickMinutes == 0) {
													quickDays = 31;
													quickHours = 23;
													quickMinutes = 59;
												}
												break;
											// A recent-length button copies its saved slot into
											// the alarm. The dialog is then closed below, which
											// runs the dismiss handler.
											case previous1:
												quickAlarmSetPrevious(position, 1);
												wasPreviousButtonHit = true;
												break;
											case previous2:
												quickAlarmSetPrevious(position, 2);
												wasPreviousButtonHit = true;
												break;
											case previous3:
												quickAlarmSetPrevious(position, 3);
												wasPreviousButtonHit = true;
												break;
										}
										
										settings.alarmSettings[position].setPairNoCommit(Settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
										settings.alarmSettings[position].setPairNoCommit(Settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
										
										// After a recent-length pick, the local values still hold
										// the old length. Skipping their write keeps the copied
										// length in place.
										if (wasPreviousButtonHit == true) {
											dialog.dismiss();
										} else {
											settings.alarmSettings[position].setPairNoCommit(Settings.alarms[AlarmsT.quickDays.ordinal()], String.valueOf(quickDays));
											settings.alarmSettings[position].setPairNoCommit(Settings.alarms[AlarmsT.quickHours.ordinal()], String.valueOf(quickHours));
											settings.alarmSettings[position].setPairNoCommit(Settings.alarms[AlarmsT.quickMinutes.ordinal()], String.valueOf(quickMinutes));
											tvDays.setText(String.valueOf(quickDays));
											tvHours.setText(String.valueOf(quickHours));
											tvMinutes.setText(String.valueOf(quickMinutes));
											tvNext.setText(AlarmMaster.getAlarmNumTime(position));
										}
									}
								}
							};
								
							handler.removeCallbacks(quickAlarmRunnable);
							buttonTimeDown = 0;
							handler.post(quickAlarmRunnable);
							buttonTimeDown = System.currentTimeMillis();
							serial++;
						}
						
						if(event.getAction() == MotionEvent.ACTION_UP) {
							buttonTimerCount = 0;
							runButtonRunnable = false;
							
							if (quickAlarmRunnable != null) {
								handler.removeCallbacks(quickAlarmRunnable);
							}
							
							settings.generalSettings.commit();
						}
						
						return true;
					}
				});
			}
		}
		
		// The once tab shows the stored month and day. It also offers a button for the next time
		// the alarm's clock time comes round, today or tomorrow.
		if (tabNum == AlarmTypeT.oneTime.ordinal()) {
			Button bOnceSetTime = (Button) dialog.findViewById(R.id.ButtonDateOnceSetTime);
			bOnceSetTime.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View buttonV) {
					// Dismissing first runs the date dialog's dismiss handler, which saves the
					// type and turns the alarm on, before the time dialog opens. The daily and
					// weekly tabs follow the same order.
					dialog.dismiss();
					setTimeDialog(position);
				}
		    });
			final TextView tvOneMonth = (TextView) dialog.findViewById(R.id.textViewMonth);	
			final TextView tvOneDate = (TextView) dialog.findViewById(R.id.textViewDate);
			
			final String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
			// month is stored 1-based, so "3" shows "Mar".
			tvOneMonth.setText(months[Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.month.ordinal()]))-1]);			
			tvOneDate.setText(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.day.ordinal()]));
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(AlarmMaster.getAlarmTimeDaily(0,
					Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.hour.ordinal()])),
					Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.minute.ordinal()])),
					settings.alarmSettings[position].getPairIndex(Settings.alarms[AlarmsT.amPm.ordinal()])));
						
			int thisTempMonth = calendar.get(Calendar.MONTH);
			int thisTempDate = calendar.get(Calendar.DATE);
			
			Button bSetToToday = (Button) dialog.findViewById(R.id.ButtonSetToToday);
			
			// If the time from getAlarmTimeDaily is already past, the button offers the next day.
			// For example, if it returns 7:00 on Mar 5 and it is 9:00, the three lines read "Set
			// To", "Mar 6" and "(Tomorrow)". Calendar's add rolls into the next month or year, so
			// Dec 31 becomes Jan 1.
			if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
				calendar.add(Calendar.DATE, 1);
				thisTempMonth = calendar.get(Calendar.MONTH);
				thisTempDate  = calendar.get(Calendar.DATE);
				bSetToToday.setText("Set To\n"+ months[thisTempMonth] + " " + Integer.valueOf(thisTempDate) + "\n(Tomorrow)");
			} else {
				bSetToToday.setText("Set To\n"+ months[thisTempMonth] + " " + Integer.valueOf(thisTempDate) + "\n(Today)");
			}
			
			// The click works out the date again instead of reusing the label's date, so a label
			// drawn before midnight still gives the current answer. month is stored as Calendar's
			// 0-based month plus 1.
			bSetToToday.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(AlarmMaster.getAlarmTimeDaily(0,
							Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.hour.ordinal()])),
							Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.minute.ordinal()])),
							settings.alarmSettings[position].getPairIndex(Settings.alarms[AlarmsT.amPm.ordinal()])));
					
					int thisMonth = calendar.get(Calendar.MONTH);
					int thisDate  = calendar.get(Calendar.DATE);
					
					if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
						calendar.add(Calendar.DATE, 1);
						thisMonth = calendar.get(Calendar.MONTH);
						thisDate  = calendar.get(Calendar.DATE);
					}
					
					tvOneMonth.setText(months[thisMonth]);
					tvOneDate.setText(String.valueOf(thisDate));
					settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.month.ordinal()], String.valueOf(thisMonth+1));
					settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.day.ordinal()], String.valueOf(thisDate));
					
					settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
					settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
			    	
					tvNext.setText(AlarmMaster.getAlarmNumTime(position));
				}
			});
			
			Button bMonthUp = (Button) dialog.findViewById(R.id.buttonMonthUp);
			bMonthUp.setTag(onceBtnEnum.monthUp.name());
			Button bMonthDown = (Button) dialog.findViewById(R.id.buttonMonthDown);
			bMonthDown.setTag(onceBtnEnum.monthDown.name());
			Button bDateUp = (Button) dialog.findViewById(R.id.buttonDateUp);
			bDateUp.setTag(onceBtnEnum.dayUp.name());
			Button bDateDown = (Button) dialog.findViewById(R.id.buttonDateDown);
			bDateDown.setTag(onceBtnEnum.dayDown.name());

			Button[] onceBtn = {bMonthUp, bMonthDown, bDateUp, bDateDown};
			
			for (int i=0; i<onceBtn.length; i++) {
				onceBtn[i].setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						Runnable onceRunnable = null;
						
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							final onceBtnEnum btnType = onceBtnEnum.valueOf((String) v.getTag());
							buttonTimerCount = 0;
							runButtonRunnable = true;
							
							onceRunnable = new Runnable() {
								public void run() {
									TimerLog.add(TimerLog.ALA_ONR);
									boolean doRun = false;
									if (runButtonRunnable == true) {
										if (buttonTimerCount > 0) {
											if (System.currentTimeMillis() - buttonTimeDown > 450) {
												doRun = true;
											}
										} else {
											doRun = true;
										}
									}
									if (doRun == true) {
										handler.removeCallbacks(this);
										if (buttonTimerCount == 0) {
											handler.postDelayed(this, 500);
										} else if (buttonTimerCount < 4) {
											handler.postDelayed(this, 200);
										} else {
											handler.postDelayed(this, 100);
										}
										buttonTimerCount++;
										
										// Each step rebuilds the date from the stored month, day
										// and time, and moves it a year ahead first if it is
										// already past. Calendar.add then applies the step with
										// its own rollover. For example, dayUp on Jan 31 gives Feb
										// 1, dayDown on Mar 1 gives the last day of Feb, and
										// monthUp on Jan 31 clamps to the last day of Feb.
										Calendar calendar = Calendar.getInstance();
										calendar.setTimeInMillis(AlarmMaster.getAlarmTimeOnce(0,
												Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.month.ordinal()])),
												Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.day.ordinal()])),
												Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.hour.ordinal()])),
												Integer.valueOf(settings.alarmSettings[position].getPairValue(Settings.alarms[AlarmsT.minute.ordinal()])),
											settings.alarmSettings[position].getPairIndex(Settings.alarms[AlarmsT.amPm.ordinal()])));
										
										if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
											calendar.add(Calendar.YEAR, 1);
										}
										
										switch (btnType) {
											case monthUp:
												calendar.add(Calendar.MONTH, 1);
												break;
											case monthDown:
												calendar.add(Calendar.MONTH, -1);
												break;
											case dayUp:
												calendar.add(Calendar.DATE, 1);
												break;
											case dayDown:
												calendar.add(Calendar.DATE, -1);
												break;
										}
										
										tvOneMonth.setText(months[calendar.get(Calendar.MONTH)]);
										tvOneDate.setText(Integer.toString(calendar.get(Calendar.DATE)));
										// Storing MONTH plus 1 keeps the 1-based form the rest of
										// the code reads.
										settings.alarmSettings[position].setPairNoCommit(Settings.alarms[AlarmsT.month.ordinal()], String.valueOf(calendar.get(Calendar.MONTH)+1));
										settings.alarmSettings[position].setPairNoCommit(Settings.alarms[AlarmsT.day.ordinal()], String.valueOf(calendar.get(Calendar.DATE)));
										
										settings.alarmSettings[position].setPairNoCommit(Settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
										settings.alarmSettings[position].setPairNoCommit(Settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
								    	
										tvNext.setText(AlarmMaster.getAlarmNumTime(position));
									}
								}
							};
								
							handler.removeCallbacks(onceRunnable);
							buttonTimeDown = 0;
							handler.post(onceRunnable);
							buttonTimeDown = System.currentTimeMillis();
							serial++;
						}
						
						if(event.getAction() == MotionEvent.ACTION_UP) {
							buttonTimerCount = 0;
							runButtonRunnable = false;
							
							if (onceRunnable != null) {
								handler.removeCallbacks(onceRunnable);
							}
							
							settings.generalSettings.commit();
						}
						
						return true;
					}
				});
			}
			
		}
		
		// The daily tab has only a set-time button.
		if (tabNum == AlarmTypeT.daily.ordinal()) {
			Button bDailySetTime = (Button) dialog.findViewById(R.id.ButtonDateDailySetTime);
			bDailySetTime.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View buttonV) {
					dialog.dismiss();
					setTimeDialog(position);
				}
		    });
		}
		
		if (tabNum == AlarmTypeT.weekly.ordinal()) {
			Button bWeeklySetTime = (Button) dialog.findViewById(R.id.ButtonDateWeeklySetTime);
			bWeeklySetTime.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View buttonV) {
					dialog.dismiss();
					setTimeDialog(position);
				}
		    });
			
			// Day buttons run from Sunday to Saturday, matching the indexes getDay and setDay use
			// in setDateText. Each button's tag is its day index, read back on click.
			Integer[] dayButtons = {R.id.buttonSun, R.id.buttonMon, R.id.buttonTue, R.id.buttonWed, R.id.buttonThu, R.id.buttonFri, R.id.buttonSat};
			final Button[] btnDays = new Button[7];
			for (int currDay=0; currDay<7; currDay++) {
				btnDays[currDay] = (Button) dialog.findViewById(dayButtons[currDay]);
				if (settings.alarmSettings[position].getDay(currDay) == true) {
					btnDays[currDay].setBackgroundResource(Settings.themeDaysHilight[Settings.currTheme.ordinal()]);
				} else {
					btnDays[currDay].setBackgroundResource(android.R.color.transparent);
				}
				
				btnDays[currDay].setTag(currDay);
				
				btnDays[currDay].setOnClickListener(new View.OnClickListener()
			    {
					public void onClick(View v) {
						Integer clickedDay = (Integer) v.getTag();
						// Switches the tapped day on or off. If that turns off the last day that
						// was set, it is turned back on, so at least one day stays set. All seven
						// buttons are then repainted from settings.
						settings.alarmSettings[position].setDay(clickedDay, !settings.alarmSettings[position].getDay(clickedDay));
						boolean oneIsOn = false;
						
					     for (int i = 0; i < 7; i++) { 
					        if (settings.alarmSettings[position].getDay(i)) {
					        	oneIsOn = true;
					        }
					     }
					     if (oneIsOn == false) {
					    	 settings.alarmSettings[position].setDay(clickedDay, true);
					     }
					     
					     for (int i = 0; i < 7; i++) { 
					        if (settings.alarmSettings[position].getDay(i)) {
					        	btnDays[i].setBackgroundResource(Settings.themeDaysHilight[Settings.currTheme.ordinal()]);
							} else {
								btnDays[i].setBackgroundResource(android.R.color.transparent);
							}
					     }
					     
					     settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
					     settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
					     
						 tvNext.setText(AlarmMaster.getAlarmNumTime(position));
					}
			    });
			}
		}
    }
    
    /**
     * Returns the tenths digit of a value between 0 and 1 as ".d", rounding down. Each check below
     * overwrites the last, so the smallest threshold above num wins. For example, 12/24 = 0.5
     * gives ".5", 6/24 = 0.25 gives ".2", and 23/24, about 0.96, gives ".9". Values of 1 or more
     * also give ".9", and negative values give ".0".
     */
    String oneDecimalFloat(float num) {
		String returnString = ".9";
		if (num < 0.9f) {
			returnString = ".8";
		}
		if (num < 0.8f) {
			returnString = ".7";
		}
		if (num < 0.7f) {
			returnString = ".6";
		}
		if (num < 0.6f) {
			returnString = ".5";
		}
		if (num < 0.5f) {
			returnString = ".4";
		}
		if (num < 0.4f) {
			returnString = ".3";
		}
		if (num < 0.3f) {
			returnString = ".2";
		}
		if (num < 0.2f) {
			returnString = ".1";
		}
		if (num < 0.1f) {
			returnString = ".0";
		}
		return returnString;
    }
    
    /**
     * Only free builds can return true. They count uses, and once there have been more than three
     * since the last nag and that nag is over three days old, they show a rating prompt or an ad
     * and return true. Callers skip their own action on true, so the tap that triggers a nag does
     * nothing else. Other builds always return false.
     */
    protected boolean showNag() {
    	boolean result;
    	
    	if (Settings.build == BuildT.free || Settings.build == BuildT.freeDebug) {
    		// The stored count is raised by one before the test. A stored 3 becomes 4, which
    		// passes when the last nag is old enough; a stored 2 becomes 3 and is saved back.
    		int usesSinceLastNag = Integer.valueOf(settings.generalSettings.getPairValue(Settings.general[GeneralT.usesSinceLastNag.ordinal()])) + 1;
			long timeOfLastNag = Long.valueOf(settings.generalSettings.getPairValue(Settings.general[GeneralT.timeOfLastNag.ordinal()]));
			
			if (usesSinceLastNag > 3 && timeOfLastNag < System.currentTimeMillis() - 259200000L) { // 259200000 is 3 days
				settings.generalSettings.setPairNoCommit(Settings.general[GeneralT.usesSinceLastNag.ordinal()], String.valueOf(0));
				settings.generalSettings.setPair(Settings.general[GeneralT.timeOfLastNag.ordinal()], String.valueOf(System.currentTimeMillis()));
				
				boolean hasAskedToRate = settings.generalSettings.getPairValue(Settings.general[GeneralT.hasAskedToRate.ordinal()]).equals(Settings.hasShown[HasShownT.yes.ordinal()]);
				long numAlarmDisablesHit = Long.valueOf(settings.generalSettings.getPairValue(Settings.general[GeneralT.numAlarmDisablesHit.ordinal()]));
				
				// The rating prompt appears only if it has not been accepted before and at least
				// 12 alarm disables were counted. Otherwise an AdDialog is created.
				if (hasAskedToRate == false && numAlarmDisablesHit >= 12) {
	                // Yes marks the rating as asked and opens this package's store page. Maybe
	                // Later leaves it unasked but resets the disable count to 0, so 12 more
	                // disables are needed before it is offered again.
	                final DialogInterface.OnClickListener fiveStarListener = new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        switch (which){
	                        case DialogInterface.BUTTON_POSITIVE:
	                        	settings.generalSettings.setPair(Settings.general[GeneralT.hasAskedToRate.ordinal()], Settings.hasShown[HasShownT.yes.ordinal()]);
	                            //Yes button clicked
	                            Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
	                            Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
	                            ((Activity) context).startActivity(i);
	                            break;

	                        case DialogInterface.BUTTON_NEGATIVE:
	                        	settings.generalSettings.setPair(Settings.general[GeneralT.numAlarmDisablesHit.ordinal()], String.valueOf(0));
	                            //No button clicked
	                            break;
	                        }
	                    }
	                };
	                
	                // Both answers mark the rating as asked, so this path is not offered again.
	                // Yes also opens a mail chooser with a fixed recipient and subject.
	                final DialogInterface.OnClickListener fourStarListener = new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        switch (which){
	                        case DialogInterface.BUTTON_POSITIVE:
	                        	settings.generalSettings.setPair(Settings.general[GeneralT.hasAskedToRate.ordinal()], Settings.hasShown[HasShownT.yes.ordinal()]);
	                        	Intent emailIntent = new Intent(Intent.ACTION_SEND);
	                            String[] recipients = {"feedback@mail.example", ""};
	                            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
	                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SureFire Alarm User Feedback");
	                            emailIntent.setType("text/plain");
	                            context.startActivity(Intent.createChooser(emailIntent, "Send mail client :"));
	                            break;

	                        case DialogInterface.BUTTON_NEGATIVE:
	                        	settings.generalSettings.setPair(Settings.general[GeneralT.hasAskedToRate.ordinal()], Settings.hasShown[HasShownT.yes.ordinal()]);
	                            //No button clicked
	                            break;
	                        }
	                    }
	                };
	                
	                // The first answer sends five stars to the store prompt and one to four stars
	                // to the feedback prompt.
	                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        switch (which){
	                        case DialogInterface.BUTTON_POSITIVE:
	                            new AlertDialog.Builder(context).setMessage("Thank you, would you take 10 seconds to tell the world on Google Play?").setPositiveButton("Yes", fiveStarListener).setNegativeButton("Maybe Later", fiveStarListener).show();
	                            break;

	                        case DialogInterface.BUTTON_NEGATIVE:
	                        	new AlertDialog.Builder(context).setMessage("Would you like to send us an email and tell us how we can do better?").setPositiveButton("Yes", fourStarListener).setNegativeButton("No", fourStarListener).show();
	                            break;
	                        }
	                    }
	                };
	                
	                new AlertDialog.Builder(context).setMessage("We hope you love SureFire!  How would you rate it?").setPositiveButton("5 Stars", dialogClickListener).setNegativeButton("1 - 4 Stars", dialogClickListener).show();

				} else {
					
					new AdDialog((Activity) context);
				}
				
				
				result = true;
			} else {
				// Below the threshold, only the raised count is saved.
				settings.generalSettings.setPair(Settings.general[GeneralT.usesSinceLastNag.ordinal()], String.valueOf(usesSinceLastNag));
				result = false;
			}
    	} else {
    		result = false;
    	}
		
    	return result;
    }
	
    /**
     * Copies saved slot previous-1 into the alarm's quick fields, so 1 reads slot 0, the newest.
     * It also records that zero-based slot in previousButtonThatWasHit for the date dialog's
     * dismiss handler.
     */
    private void quickAlarmSetPrevious(int position, int previous) {
		String valueDays = settings.generalSettings.getPairValue(Settings.alarms[AlarmsT.quickDays.ordinal()] + " Previous " + String.valueOf(previous-1));
    	String valueHours = settings.generalSettings.getPairValue(Settings.alarms[AlarmsT.quickHours.ordinal()] + " Previous " + String.valueOf(previous-1));
    	String valueMinutes = settings.generalSettings.getPairValue(Settings.alarms[AlarmsT.quickMinutes.ordinal()] + " Previous " + String.valueOf(previous-1));
    	
    	settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.quickDays.ordinal()], valueDays);
    	settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.quickHours.ordinal()], valueHours);
    	settings.alarmSettings[position].setPair(Settings.alarms[AlarmsT.quickMinutes.ordinal()], valueMinutes);
    	
    	previousButtonThatWasHit = previous-1;
    }
}
