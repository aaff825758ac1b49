/*
 * Shows a medium-rectangle AdMob ad in the activity's layout for free builds, next to a row of
 * theme digit images showing the current time. The caller assigns activity, calls initAd after the
 * layout exists, then showAd when the ad should appear, and forwards lifecycle events to adResume,
 * adPause and adDestroy. adState moves from notShown to loaded when an ad arrives while hidden,
 * and to shown once showAd runs. The load listener and showAd share adState and adView. setLayout
 * scales the digit rows to the screen width.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class AlarmAdHelper {

	/**
	 * notShown means no fetched ad is held; loaded means an ad arrived and was paused while
	 * hidden; shown means showAd has revealed the container.
	 */
	enum AdStateT {notShown,loaded,shown};


	/**
	 * Must be assigned before initAd, showAd or setLayout; the constructor leaves it null, and
	 * every view lookup and window call goes through it.
	 */
	Activity activity;
	
	
	// ad stuff
	 
	 RelativeLayout squareAd;
	 private LinearLayout lDigitsAd;	
	 private LinearLayout lAmPmAd;
	 private LinearLayout lAd;	
	 private ImageView ivHr2ad;
	 private ImageView ivHr1ad;
	 private ImageView ivMin2ad;
	 private ImageView ivMin1ad;
	 private ImageView ivAMad;
	 private ImageView ivPMad;
	 private TextView alarmAdOff;
	 AdStateT adState = AdStateT.notShown;
	 /**
	  * The listener in initAd reads the captured parameter of the same name, not this field.
	  */
	 boolean showAdASAP=false;
	 boolean canPressBack;
	 private AdView adView;   // this is set to null in adDestroy
	
	 public AlarmAdHelper()
	 {
		 Settings.dout("XXX new helper");
		 
	 }
	 
	public void adResume()
	{
			// Only a shown ad is resumed; a loaded but hidden ad stays paused until showAd resumes
			// it.
			if(adView!=null && adState==AdStateT.shown)
			{
				adView.resume();
				Settings.dout("admob resumed");
			}
	}

	public void adPause()
	{	
		if(adView!=null)
		{
			adView.pause();
		}

	}

	public void adDestroy()
	{	
		if(adView!=null)
		{
			adView.destroy();
			adView=null;
		}
		adState = AdStateT.notShown;
	}
	
	  public void initAd(final boolean showAdASAP)
	  {
			adState = AdStateT.notShown;

			this.showAdASAP=showAdASAP;
			 squareAd = (RelativeLayout)activity.findViewById(R.id.square_ad_container);
			
			// Other build types create no views and no ad, so adView stays null: setLayout then
			// does nothing and showAd leaves adState at notShown.
			if(Settings.build==Settings.BuildT.free || Settings.build==Settings.BuildT.freeDebug)
			{
				lDigitsAd = (LinearLayout)activity.findViewById(R.id.layoutDigitsAd);
				lAmPmAd=(LinearLayout)activity.findViewById(R.id.amPmLayoutAd);
				lAd=(LinearLayout)activity.findViewById(R.id.alarm_ad_banner);
				ivHr2ad=(ImageView)activity.findViewById(R.id.imageViewHr2Ad);
				ivHr1ad=(ImageView)activity.findViewById(R.id.imageViewHr1Ad);
				ivMin2ad=(ImageView)activity.findViewById(R.id.imageViewMin2Ad);
				ivMin1ad=(ImageView)activity.findViewById(R.id.imageViewMin1Ad);
				ivAMad=(ImageView)activity.findViewById(R.id.imageViewAMAd);
				ivPMad=(ImageView)activity.findViewById(R.id.imageViewPMAd);
				
					alarmAdOff=(TextView)activity.findViewById(R.id.alarm_ad_off);
	
					adView = new AdView(activity);
					
					adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
	
					adView.setAdUnitId(Settings.adUnitIDbanner);
					lAd.addView(adView);
					AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
					// Each configured test device ID is added before the request is built.
					for(int i=0;i<Settings.adTestDeviceIDs.length;i++)
					{
						adRequestBuilder = adRequestBuilder.addTestDevice(Settings.adTestDeviceIDs[i]);
					}
					AdRequest adRequest = adRequestBuilder.build();
					
					adView.setAdListener(new AdListener() {
					    @Override
					    public void onAdLoaded() {
					        // Code to be executed when an ad finishes loading. 
							Settings.dout("admob ready to load");	
							if(adView!=null)
							{
								// With showAdASAP set, a fresh ad goes straight to showAd, which
								// finds notShown and marks it shown.
								if(showAdASAP)
								{
									showAd();
								}
								else
								{
									// The guard keeps a shown ad from dropping back to loaded when
									// the view reloads; otherwise the hidden ad is paused until
									// showAd resumes it.
									if(adState!=AdStateT.shown)
									{
										adState=AdStateT.loaded;
										adView.pause();					
										Settings.dout("admob paused after load");	
									}
								}
							}
					    }

					    @Override
					    public void onAdFailedToLoad(int errorCode) {
						    	// An ad already shown stays shown, as after a load.
						    	if(adState!=AdStateT.shown)
						    		adState=AdStateT.notShown;
								Settings.dout("ad failed "+errorCode+" from "+adState.toString());	
						    
					    }
					});

					// Loading is asynchronous, so the listener may fire after initAd returns or
					// after adDestroy, hence its adView null check.
					adView.loadAd(adRequest);
					
					alarmAdOff.setVisibility(View.VISIBLE);
					alarmAdOff.setOnClickListener(new View.OnClickListener() {       
					    public void onClick(View v) { 
							Uri marketUri = Uri.parse("market://details?id=com.ixronix.surefirealarmplus");       
							Intent i=new Intent(Intent.ACTION_VIEW, marketUri); 

						 activity.startActivity(i);
					  }
					});
					
					// The container is revealed here without changing adState, so the later
					// onAdLoaded still goes through showAd.
					if(showAdASAP)
					{
						squareAd.setVisibility(View.VISIBLE);
						setDigitsToNow();
					}
			}
	  }

	  public void showAd()
	  {
		   // release the wake locks and let the screen turn off
		   AlarmMaster.wakeLockOff();
		   AlarmMaster.screenWakeLockOff();
		   activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);	
		   
		   
		   canPressBack=true;
			Settings.dout("XXX can press back");		
			// Both notShown and loaded end in shown when adView exists; only loaded resumes the
			// view paused in onAdLoaded.
			switch(adState)
			{
				case notShown:
					Settings.dout("ERROR: ad shown but nothing loading");	
					if(adView!=null)
					{
						adState=AdStateT.shown;
						
						squareAd.setVisibility(View.VISIBLE);

						setDigitsToNow();
		
						
					}
					else
					{
						adState = AdStateT.notShown;
					}
					break;
				case loaded:
					Settings.dout("admob shown");
					if(adView!=null)
					{
						adState=AdStateT.shown;
						
						adView.resume();
						squareAd.setVisibility(View.VISIBLE);

						setDigitsToNow();
	
					}
					else
					{
						adState = AdStateT.notShown;
					}

					break;
				case shown:
					Settings.dout("admob ad already showing");
					break;
				}

	  }
	  void setDigitsToNow()
	  {	
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.setTimeInMillis(System.currentTimeMillis());	
	        int hr;
	        int min;
	        int amPm;		
			// 0 for morning and 1 for afternoon, the encoding setDigits expects.
			amPm=(calendar.get(Calendar.AM_PM)==Calendar.AM?0:1);
	        hr=calendar.get(Calendar.HOUR);
	        // Calendar.HOUR runs 0 to 11, so noon and midnight read 0 and show as 12; 12:05 PM
	        // gives hr 12, min 5, amPm 1.
	        if(hr==0)hr=12;
	        min=calendar.get(Calendar.MINUTE);
	        setDigits(hr,min,amPm);


	  }
	  
	  void setDigits(int hr, int min, int amPm)
	  {

			// A single-digit hour blanks the tens image: hr 7 gives hr/10 of 0, while hr 12 shows
			// 1 and 2. Minutes always show two digits, so 5 appears as 0 and 5.
			if(hr/10==0)
			{
				// The digit tables are indexed by digit, then by the current theme's ordinal.
				ivHr2ad.setImageResource(Settings.themeAlarmDigitOff[Settings.currTheme.ordinal()]);
			}
			else
			{
				ivHr2ad.setImageResource(Settings.themeAlarmDigits[hr/10][Settings.currTheme.ordinal()]);
			}
			ivHr1ad.setImageResource(Settings.themeAlarmDigits[hr%10][Settings.currTheme.ordinal()]);
			ivMin2ad.setImageResource(Settings.themeAlarmDigits[min/10][Settings.currTheme.ordinal()]);
			ivMin1ad.setImageResource(Settings.themeAlarmDigits[min%10][Settings.currTheme.ordinal()]);
			if(amPm==0)
			{
				ivAMad.setImageResource(Settings.themeAlarmAmOn[Settings.currTheme.ordinal()]);
				ivPMad.setImageResource(Settings.themeAlarmPmOff[Settings.currTheme.ordinal()]);
			}
			else
			{
				ivAMad.setImageResource(Settings.themeAlarmAmOff[Settings.currTheme.ordinal()]);
				ivPMad.setImageResource(Settings.themeAlarmPmOn[Settings.currTheme.ordinal()]);
			}
	  }

		/**
		 * Resizes the digit and AM/PM rows in proportion to display width, against a reference of
		 * 480 px in portrait or 800 px in landscape at density 1.5; it acts only after initAd has
		 * created adView.
		 */
		public void setLayout()
		{
			if(adView!=null)
			{
				boolean isLandscape;
				float BASE_DENSITY=1.5f;
				float BASE_WIDTH=0;
				int width;
				int height;
				Display display = activity.getWindowManager().getDefaultDisplay(); 
				width = display.getWidth();
				height= display.getHeight();
	
	
				// A square display counts as landscape.
				if(height>width)
				{
					// portrait
					isLandscape=false;
					BASE_WIDTH=480;
				}
				else
				{
					// landscape
					isLandscape=true;
					BASE_WIDTH=800;
				}
	
	
				// Portrait width 720 gives 720*1.5/480 = 2.25, so the digits row is 168 px and the
				// AM/PM row 90 px; landscape width 1280 gives 2.4, so the rows are 144 px and 96
				// px.
				float sizeMult=(width*BASE_DENSITY)/BASE_WIDTH;
				if(!isLandscape)
				{
					lDigitsAd.getLayoutParams().height=(int)(75*sizeMult);
					lAmPmAd.getLayoutParams().height=(int)(40*sizeMult);
				}
				else
				{
					lDigitsAd.getLayoutParams().height=(int)(60*sizeMult);
					lAmPmAd.getLayoutParams().height=(int)(40*sizeMult);
				}
			}
		}
}
