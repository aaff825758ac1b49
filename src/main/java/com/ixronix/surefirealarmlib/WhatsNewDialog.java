package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Shows what is new once after an upgrade: when the last version shown is below this version.
 */
public class WhatsNewDialog
{
	/**
	 * Returns the dialog shown, or null when there is nothing new.
	 */
	public Dialog show(final Activity activity, Settings settings)
	{
		String lastShownKey = Settings.general[Settings.GeneralT.lastWhatsNewVersionShown.ordinal()];
		// The version is stored on every start, so that an upgrade finds the older number.
		int lastShown = Integer.valueOf(settings.generalSettings.getPairValue(lastShownKey));
		settings.generalSettings.setPair(lastShownKey, String.valueOf(Settings.versionCode));
		if (lastShown >= Settings.versionCode) return null;

		final Dialog dialog = new Dialog(activity, Settings.themeIDDialog[Settings.currTheme.ordinal()]);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.whats_new);
		boolean free = Settings.build == Settings.BuildT.free || Settings.build == Settings.BuildT.freeDebug;
		setText(dialog, R.id.textNewAllHeader, R.id.textNewAll, Settings.newInFree);
		setText(dialog, R.id.textNewPlusHeader, R.id.textNewPlus, free ? Settings.newInPlusFromFree : Settings.newInPlus);
		dialog.findViewById(R.id.buttonNewOK).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		View upgrade = dialog.findViewById(R.id.buttonNewUpgrade);
		upgrade.setVisibility(free ? View.VISIBLE : View.GONE);
		upgrade.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Settings.PACKAGE_PLUS)));
				dialog.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}

	// A header and its text are hidden when there is no text for them.
	private void setText(Dialog dialog, int headerId, int textId, String text)
	{
		boolean hasText = text != null && text.length() > 0;
		dialog.findViewById(headerId).setVisibility(hasText ? View.VISIBLE : View.GONE);
		TextView tv = (TextView) dialog.findViewById(textId);
		tv.setVisibility(hasText ? View.VISIBLE : View.GONE);
		tv.setText(text);
	}
}
