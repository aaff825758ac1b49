package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;

//Shows all set-able general preferences and allows user interaction with them.
public class GeneralSettingsActivity extends Activity {
	MainMenu mainMenu;
	GeneralSettingsListAdapter adapter;

	//Set up the settings page -- bind the setting names and descriptions (and pictures) to widgets for displaying.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and before any view is inflated, or it does
		// not apply.
		setTheme(Settings.themeID[Settings.currTheme.ordinal()]);
		super.onCreate(savedInstanceState);

		//Initialize the alarm settings if this is a cold start for the app.
		IntroActivity.initializeApp(getApplicationContext(), false, true, true);
		
		//Set up the main menu and get an instance of the Layout inflater.
		mainMenu = new MainMenu(this, IntroActivity.settings, null, 3);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		//Inflate the list that displays the general settings.
		ListView listView = (ListView) inflater.inflate(R.layout.menu_list, null);
			
		//Add the inflated list to the view stub from MainMenu
		mainMenu.lStub.addView(listView);
		
		//Enter the menu items to list.
        Integer[] settingNames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		
		//Bind the array adapter for the helper function to display each list item.
		adapter = new GeneralSettingsListAdapter(GeneralSettingsActivity.this, settingNames, listView, IntroActivity.settings);
		// The adapter draws one row per entry, so the ten indexes 0-9 give ten setting rows.
		listView.setAdapter(adapter);
	}
	
	//After a new value is chosen, interface for that value returns to the main settings menu.
	@Override
	public void onResume() {
		super.onResume();

		//Initialize the alarm settings if this is a cold start for the app.
		IntroActivity.initializeApp(getApplicationContext(), false, true, true);
		
		//Update the menu information.
		if(adapter != null) {
			// adapter is non-null only after onCreate finished. The timer is restarted here
			// because onPause cancels it.
			mainMenu.startTimer();	//Resume the timer in case the user reentered the app.
			
			adapter.notifyDataSetChanged();
		}
		
		//Show the intro toast.
		mainMenu.introToast();

		//Show the ad.
		MainMenu.showAd(GeneralSettingsActivity.this, R.id.textViewMainMenuAd, false);
		mainMenu.onAdResume();
	}

	//Stop the timer and ads while the activity is paused.
	@Override
	public void onPause() {
		super.onPause();
		
		mainMenu.cancelTimer();
		mainMenu.onAdPause();
		
		//Dismiss the audio picker dialog if it is open.
		if(adapter != null && adapter.audioPicker != null) {
			if(adapter.audioPicker.dialog != null)
				adapter.audioPicker.dialog.dismiss();
			
			// The reference is cleared so a later pause does not dismiss a dialog that is already
			// gone.
			adapter.audioPicker.dialog = null;
		}
	}
	
	@Override
    public void onDestroy() {
    	// mainMenu stays null if onCreate did not get as far as creating it.
    	if(mainMenu != null)
    		mainMenu.onAdDestroy();
    	
    	super.onDestroy();
    }
	
	//Fade out when the user hits the back button.
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the fade applies to this activity's exit.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
