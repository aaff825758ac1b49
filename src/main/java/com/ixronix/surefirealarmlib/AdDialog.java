/*
 * Builds a themed dialog with no title bar and shows it at once, offering the plus package. The
 * first button opens the store details page for Settings.PACKAGE_PLUS through a view intent and
 * closes the dialog; the second only closes it.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

/**
 * Offers the upgrade to the plus version; shown as soon as it is made.
 */
public class AdDialog
{
	Dialog dialog;

	public AdDialog(final Activity activity)
	{
		// A finishing activity gets no dialog, so the dialog field stays null.
		if (activity.isFinishing()) return;
		dialog = new Dialog(activity, Settings.themeIDDialog[Settings.currTheme.ordinal()]);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ad);
		dialog.findViewById(R.id.buttonAdPlus).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Settings.PACKAGE_PLUS)));
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.buttonAdLater).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
