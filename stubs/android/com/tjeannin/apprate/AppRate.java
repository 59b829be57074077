// Stand-in for the AppRate library (not served by Maven Central): a small replacement of our own,
// written from its one caller. It counts launches in its own preferences, shows the given dialog
// from the n-th launch on (not after a crash if so told), opens the store page on "yes" and stops
// asking on "yes" or "no"; the neutral button starts the count over. The listener hears every click.
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate implements Thread.UncaughtExceptionHandler {
	private static final String LAUNCHES = "launches", DONT_ASK = "dont_ask", CRASHED = "crashed";
	private final Activity activity;
	private final SharedPreferences prefs;
	private AlertDialog.Builder builder;
	private DialogInterface.OnClickListener listener;
	private int minLaunches;
	private boolean showIfCrashed = true;
	private Thread.UncaughtExceptionHandler previous;

	public AppRate(Activity activity) {
		this.activity = activity;
		prefs = activity.getSharedPreferences("apprate_prefs", 0);
	}

	public AppRate setCustomDialog(AlertDialog.Builder builder) {
		this.builder = builder;
		return this;
	}

	public AppRate setOnClickListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(int launches) {
		minLaunches = launches;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean show) {
		showIfCrashed = show;
		return this;
	}

	public void init() {
		if (!showIfCrashed) {
			// One wrapper at a time: a later launch replaces the earlier one.
			previous = Thread.getDefaultUncaughtExceptionHandler();
			if (previous instanceof AppRate)
				previous = ((AppRate) previous).previous;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		if (prefs.getBoolean(DONT_ASK, false))
			return;
		int launches = prefs.getInt(LAUNCHES, 0) + 1;
		prefs.edit().putInt(LAUNCHES, launches).commit();
		if (launches < minLaunches || (!showIfCrashed && prefs.getBoolean(CRASHED, false)))
			return;
		final AlertDialog dialog = builder.create();
		dialog.show();
		for (final int which : new int[] { DialogInterface.BUTTON_POSITIVE,
				DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL })
			dialog.getButton(which).setOnClickListener(v -> {
				dialog.dismiss();
				clicked(dialog, which);
			});
	}

	private void clicked(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = prefs.edit();
		if (which == DialogInterface.BUTTON_POSITIVE)
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + activity.getPackageName())));
		if (which == DialogInterface.BUTTON_NEUTRAL)
			editor.putInt(LAUNCHES, 0);
		else
			editor.putBoolean(DONT_ASK, true);
		editor.commit();
		if (listener != null)
			listener.onClick(dialog, which);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		prefs.edit().putBoolean(CRASHED, true).commit();
		if (previous != null)
			previous.uncaughtException(thread, error);
	}
}
