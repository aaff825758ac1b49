/*
 * Keeps a fixed station list and an AsyncTask that probes a station, then streams it on the
 * caller's MediaPlayer. The URL is the radio.server system property, or a local default on port
 * 8000, plus the station path. doInBackground only checks for a 2xx answer; onPostExecute, on the
 * UI thread, shows an optional cancelable progress dialog, sets the data source and prepares
 * asynchronously. The canceled flag, set by setCanceled, the dialog's cancel or a failure, stops
 * any later callback from reporting or touching the player.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Internet radio: the station list, and the loader that asks a station, then plays it on the
 * caller's MediaPlayer. The stations' address comes from the radio.server setting.
 */
public class Radio
{
	public enum StationError {none, noResponse, badStream}

	public interface RadioReturn
	{
		void started();
		void canceled(boolean isFromError);
		void finished(StationError stationError);
	}

	public interface RadioPrepared
	{
		void prepared();
	}

	public static class Station
	{
		public final String genre, stationName, path;

		Station(String genre, String stationName, String path)
		{
			this.genre = genre;
			this.stationName = stationName;
			this.path = path;
		}
	}

	public static Station[] radioStations =
		{
		new Station("Classical", "Classical Radio", "/radio/classical"),
		new Station("Jazz", "Jazz Radio", "/radio/jazz"),
		new Station("Rock", "Rock Radio", "/radio/rock"),
		new Station("News", "News Radio", "/radio/news")
		};

	/**
	 * Used for both connecting and reading, ten seconds each.
	 */
	static final int TIMEOUT_MS = 10000;
	Context context;
	/**
	 * Set in LoadStation's constructor, so setCanceled reaches only the most recently constructed
	 * load.
	 */
	LoadStation currentLoad;

	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Cancels the load in progress: none of its callbacks fire and its player is not touched
	 * after this.
	 */
	public void setCanceled(boolean canceled)
	{
		// Before any load has been constructed this does nothing.
		if (currentLoad != null) currentLoad.canceled = canceled;
	}

	public class LoadStationData
	{
		RadioReturn radioReturn;
		MediaPlayer mediaPlayer;
		Station station;
		Activity activity;
		RadioPrepared radioPrepared;

		public LoadStationData(RadioReturn radioReturn, MediaPlayer mediaPlayer, Station station, Activity activity, RadioPrepared radioPrepared)
		{
			this.radioReturn = radioReturn;
			this.mediaPlayer = mediaPlayer;
			this.station = station;
			this.activity = activity;
			this.radioPrepared = radioPrepared;
		}
	}

	public class LoadStation extends AsyncTask<LoadStationData, Void, StationError>
	{
		boolean canceled = false;
		LoadStationData data;
		String url;
		ProgressDialog dialog;

		public LoadStation()
		{
			// Registration happens when the task is built, not when it is executed.
			currentLoad = this;
		}

		@Override
		protected StationError doInBackground(LoadStationData... params)
		{
			data = params[0];
			url = System.getProperty("radio.server", "http://localhost:8000") + data.station.path;
			try
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				// getResponseCode opens the connection; code / 100 == 2 accepts 200 through 299,
				// so 204 gives none and 301 gives noResponse.
				int code = connection.getResponseCode();
				connection.disconnect();
				return code / 100 == 2 ? StationError.none : StationError.noResponse;
			}
			catch (IOException e)
			{
				// Connection failures and timeouts both end here as noResponse.
				return StationError.noResponse;
			}
		}

		@Override
		protected void onPostExecute(StationError error)
		{
			// A load canceled while the probe ran reports nothing and never touches the player.
			if (canceled) return;
			if (error != StationError.none)
			{
				fail(error);
				return;
			}
			// The station answered: a loading dialog, when there is an activity, shows while the
			// player prepares the stream.
			if (data.activity != null && !data.activity.isFinishing())
			{
				dialog = ProgressDialog.show(data.activity, null, "Loading " + data.station.stationName + "...", true, true,
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface d)
							{
								// A user cancel reports canceled(false) then finished with none,
								// and sets canceled so a later onPrepared neither plays nor
								// reports again.
								if (canceled) return;
								canceled = true;
								data.radioReturn.canceled(false);
								data.radioReturn.finished(StationError.none);
							}
						});
			}
			try
			{
				data.mediaPlayer.setDataSource(url);
				data.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared(MediaPlayer mp)
					{
						// Dismissed before the canceled check, so the dialog closes even when the
						// load was canceled.
						dismissDialog();
						if (canceled) return;
						if (data.radioPrepared != null) data.radioPrepared.prepared();
						mp.start();
						data.radioReturn.started();
						data.radioReturn.finished(StationError.none);
					}
				});
				data.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						if (!canceled) fail(StationError.badStream);
						// Returning true marks the error handled, so the player does not go on to
						// its completion listener.
						return true;
					}
				});
				// Returns at once; onPrepared or onError fires later.
				data.mediaPlayer.prepareAsync();
			}
			catch (IOException | RuntimeException e)
			{
				// setDataSource may throw IOException, and a player in the wrong state throws
				// IllegalStateException; both count as badStream.
				fail(StationError.badStream);
			}
		}

		void dismissDialog()
		{
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
		}

		void fail(StationError error)
		{
			dismissDialog();
			// Setting canceled first makes later player callbacks ignore this load; the error is
			// reported as canceled(true) then finished.
			canceled = true;
			data.radioReturn.canceled(true);
			data.radioReturn.finished(error);
		}
	}
}
