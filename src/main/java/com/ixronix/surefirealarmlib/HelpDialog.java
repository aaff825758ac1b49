package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

//Dialog box for showing help text in an app.
public class HelpDialog {	
	/**
	 * showText, showImage and shownHelpSetting are all indexed by HelpTypeT.ordinal(), so they
	 * must keep the enum's order and length of six.
	 */
	String[] showText = {
		//Intro
		"Welcome!  If you have any automatic task killers, please make SureFire is exempt from auto-kill.",
		
		//New alarm 1
		"Selecting a tab will choose your alarm type.",
		
		//New alarm 2
		"To edit time or alarm type later, touch one of these.",
		
		//Style set
		"Touch here to edit the alarm styles - you can set volume, pre-alarm tone, wake challenge, and much more.",
	
		//Custom Song Set
		"Choose a tone from the list to override the style's alarm tone, or choose \"USE THE STYLE'S TONE\" to cancel.",
	
		//Radio
		"Please note the developer does not control the content of these radio stations.  If errors occur "
		+ "often for a station, please notify the developer by going to \"Settings\" and pressing \"REPORT\".",
	};
	
	/**
	 * A null entry hides the image view for that help.
	 */
	Integer[] showImage = {
			null,
			R.drawable.help_new_alarm_1,
			R.drawable.help_new_alarm_2,
			R.drawable.help_style,
			R.drawable.help_custom_song,
			null
		};
	
	/**
	 * newAlarm1 and newAlarm2 share one flag, so marking either one marks both.
	 */
	int[] shownHelpSetting = {Settings.GeneralT.hasShownInitial.ordinal(),	//Initial
			Settings.GeneralT.hasShownNewAlarm.ordinal(),Settings.GeneralT.hasShownNewAlarm.ordinal(),	//New alarm
			Settings.GeneralT.hasShownStyleSet.ordinal(),	//Style set
			Settings.GeneralT.hasShownCustomSongSet.ordinal(),	//Custom song set
			Settings.GeneralT.hasShownRadioHelp.ordinal()};	//Internet radio help
	
	Activity activity;
	
	Dialog dialog;
	
	HelpDialog(Activity intentActivity) {
		this.activity = intentActivity;
	}
	/**
	 * The flag checked is helpID1's. With a second part, the flag is set only when that part is
	 * shown, so closing the first part without OK leaves it unset and the help appears again.
	 */
	public void show(final HelpTypeT helpID1, final HelpTypeT helpID2) {
		//If settings haven't been initialized yet, just return.
		if(IntroActivity.settings != null) {
			//Grab the value.
			boolean hasShown = IntroActivity.settings.generalSettings.getPairValue(Settings.general[shownHelpSetting[helpID1.ordinal()]])
				.equals(Settings.hasShown[Settings.HasShownT.yes.ordinal()]);
			
			//If this help has not been shown, show it and change the value to prevent continuously showing it.
			if(!hasShown) {
				Settings.doutsub("Starting help dialog");
				//Create the help dialog box.			
				final Dialog dialog=this.dialog=new Dialog(activity, Settings.themeIDDialog[Settings.currTheme.ordinal()]);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setFormat(PixelFormat.RGBA_8888);
				// Touches outside do not close the dialog, so the OK button is the path to the
				// second part.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setContentView(R.layout.help);
				
				//Disable the setting.  Only do this if there is no help pairing, since some helps have 2 parts and that pairing is set after the OK, not here.
				if(helpID2 == null)
					IntroActivity.settings.generalSettings.setPair(String.valueOf(Settings.general[shownHelpSetting[helpID1.ordinal()]]), 
							Settings.hasShown[Settings.HasShownT.yes.ordinal()]);
				
				//Show text.
				TextView tvHelp = (TextView) dialog.findViewById(R.id.textViewHelp);
				tvHelp.setText(showText[helpID1.ordinal()]);
				
				//Show image or hide the view.
				ImageView ivHelp = (ImageView) dialog.findViewById(R.id.imageViewHelp);
				if(showImage[helpID1.ordinal()] != null)
					ivHelp.setImageResource(showImage[helpID1.ordinal()]);
				else
					ivHelp.setVisibility(View.GONE);
				
				//The OK button closes the dialog; it reads "Next" when there is a second part.
				Button bOK = (Button) dialog.findViewById(R.id.buttonHelpOK);
				if(helpID2 != null)
					bOK.setText("Next");
				
				bOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The dialog is dismissed first so only one help dialog is on screen; the
						// second part calls show with no pair, which sets its flag.
						dialog.dismiss();
						
						//If there is a second help file to show, show it now.
						if(helpID2 != null)
							show(helpID2, null);
					}});
				
				//Display the help dialog.
				dialog.show(); 
			}
		}
	}
	
    /**
     * Ordinals index the HelpDialog arrays; reordering or adding values requires matching entries
     * in all three arrays.
     */
    enum HelpTypeT {
    	initial,
		newAlarm1,
		newAlarm2,
		styleSet,
		customSongSet,
		internetRadio
    };
}
