/*
 * Shows the enabled levels inside the shared MainMenu frame. The list view is built once in
 * onCreate, while the adapter is rebuilt on every resume from the levels-enabled string in
 * settings. onCreate and onResume both call IntroActivity.initializeApp, so this screen has
 * settings even when it is the first one started.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;

public class LevelListActivity extends Activity
{
	MainMenu mainMenu;
	ListView listView;
	LevelsListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Settings.levelListActivity = this;
		
    	setTheme(Settings.themeID[Settings.currTheme.ordinal()]);
		super.onCreate(savedInstanceState);

		IntroActivity.initializeApp(getApplicationContext(), false, true, true);
		
		mainMenu = new MainMenu(this, IntroActivity.settings, null, 2);
		
		LayoutInflater layoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	listView = (ListView)layoutInflator.inflate(R.layout.menu_list, null);
    	mainMenu.lStub.addView(listView);
	}
	
	@Override
	public void onResume()
	{
    	IntroActivity.initializeApp(getApplicationContext(), false, true, true);
    	
		Settings.levelListActivity = this;
		super.onResume();
		
		// 'X' at position i marks level i as enabled
		String scalesOn = IntroActivity.settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()]);
		int numEnabled = 0;
		int[] enabledLevels = new int[Settings.MAX_SCALES];
		// The string must hold at least MAX_SCALES characters or charAt throws; with MAX_SCALES 3,
		// "X-X" gives enabledLevels {0, 2} and numEnabled 2.
		for(int i = 0; i < Settings.MAX_SCALES; i++) if(scalesOn.charAt(i) == 'X')
		{
			enabledLevels[numEnabled] = i;
			numEnabled++;
		}

		// Row 0 holds -1 ahead of the level indexes, so "X-X" gives the rows {-1, 0, 2}.
		Integer[] dummy = new Integer[numEnabled + 1];
		dummy[0] = -1;
		for(int i = 0; i < numEnabled; i++) dummy[i + 1] = enabledLevels[i];
		adapter = new LevelsListAdapter(this, dummy, listView, IntroActivity.settings);
		
		listView.setAdapter(adapter);
		mainMenu.startTimer();
		
		mainMenu.onAdResume();
		mainMenu.introToast();
		
		//Update ad display
		MainMenu.showAd(this, R.id.textViewMainMenuAd, false);
	}
	
	@Override
	public void onPause()
	{
		Settings.levelListActivity = this;
		super.onPause();
		
	    mainMenu.cancelTimer();
	    mainMenu.onAdPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Settings.levelListActivity = null;
		Settings.doutsub("LevelListActivity onDestroy");

		if(mainMenu != null) mainMenu.onAdDestroy();
	}
	
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    	
    	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
