/*
 * This activity is the app's main menu, and it starts the rest of the app. On create it launches
 * the splash animation, loads the banner and interstitial ads, and sizes text and margins from the
 * screen. It also copies the saved preferences into the static fields of Biblespeechsolo. While a
 * cancelable progress dialog is shown, CheckLoad reads a settings CSV and a music CSV from the web
 * on a background task, and a polling thread closes the dialog once loading_flag is cleared.
 * Background music is faded in and out by two AsyncTasks that share the mpMain player and the
 * level gain, and AutoFinish fades the music out after 40 seconds. On API 14 and later it picks a
 * text-to-speech engine and asks it for its voices; onActivityResult keeps up to five voices that
 * match the app's language and tries the other installed engines one by one when none match.
 */
package com.quamerex.bibleaudio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.tjeannin.apprate.AppRate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Implements OnInitListener only so that it can be passed to the TextToSpeech constructor; the
 * callback does nothing with the status.
 */
public class Biblespeech extends Activity implements TextToSpeech.OnInitListener {

	private static final String DEBUG_TAG = "Biblespeech.java";

	/**
	 * Cap applied to the fade gain: a level of 1 plays at 0.8 volume on both channels.
	 */
	private static final double MaxVolume = 0.8;

	/**
	 * Created only when api_version is 14 or more; every shutdown call checks the same condition,
	 * because the field stays null on older systems.
	 */
	private TextToSpeech mTts;

	/**
	 * Background music player; null means no track is loaded, and playBackgroundMusic(true)
	 * creates a new one only in that state.
	 */
	MediaPlayer mpMain;

	MediaPlayer player;

	/**
	 * Loaded once in onCreate and shown only by displayInterstitial, and only after the load has
	 * finished.
	 */
	private InterstitialAd interstitial;

	/**
	 * Threshold on a 1 to 99 scale used by displayInterstitial; it is forced to 0 when the web
	 * value cannot be read or the loading dialog is cancelled, and then no interstitial ever
	 * shows.
	 */
	public static int Interstitial_probability;

	private AdView adViewAM;

	/**
	 * Both are filled from string resources each time the listen button is pressed, just before
	 * DynamicList starts.
	 */
	public static String WebList;

	public static String Language;

	/**
	 * The volume and stream fields hold the defaults set in onCreate until MusicFromWeb overwrites
	 * them with CSV row 1 (intro), row 2 (exit) and a random row from 3 to 5 (background).
	 */
	public static int VolumeSplashIntroStream;

	public static int VolumeSplashExitStream;

	public static int VolumeBackgroundStream;

	public static String MusicSplashIntroStream;

	public static String MusicSplashExitStream;

	public static String MusicBackgroundStream;

	/**
	 * Set true when MusicFromWeb returns and false when it throws or the loading dialog is
	 * cancelled.
	 */
	public static boolean flag_stream_success = true;

	/**
	 * Set to false when Settings is opened from this menu; onResume opens DynamicList only when
	 * both this flag and engine_intent_from_settings are true.
	 */
	public static boolean settings_intent_from_cp = false;

	public static boolean engine_intent_from_settings = false;

	/**
	 * Polled every 500 ms by the dialog thread in onCreate. It is cleared by the end of CheckLoad,
	 * by a cancel of the dialog, or by the onResume branch.
	 */
	public static boolean loading_flag = true;

	/**
	 * Request code whose result is parsed for voices; TTS_CHECK_DATA2 results are used only as a
	 * trigger to check the next engine.
	 */
	private final int TTS_CHECK_DATA = 1522;

	private final int TTS_CHECK_DATA2 = 122;

	/**
	 * Set only to true, at the first voice that matches; it picks the found or not-found branch in
	 * onActivityResult.
	 */
	private boolean foundVoice = false;

	/**
	 * Index into listInstalledEngines of the next engine to check. After a check with index j
	 * succeeds, the engine that answered is j - 1; the index is reset to 0 once a voice is found.
	 */
	int j = 0;

	// API version check
	public static int api_version;

	// Tablet and Smartphone graphics parameters
	public static int NUM_OF_THUMBNAILS = 21;

	/**
	 * The margin and font fields are computed once in onCreate from the screen size and read as
	 * static values.
	 */
	public static int TextMarginLeftRight;

	public static int TextMarginTopBottom;

	public static int font_small_dip;

	public static int font_medium_dip;

	public static int font_large_dip;

	public static int font_verysmall_dip;

	private List<String> listOfVoices;

	/**
	 * Lower-case text of the first five matching voices, in the order the engine listed them, with
	 * a Locale built from each.
	 */
	public static String str_locale1, str_locale2, str_locale3, str_locale4,
			str_locale5;

	public static Locale locale1;

	public static Locale locale2;

	public static Locale locale3;

	public static Locale locale4;

	public static Locale locale5;

	/**
	 * Filled by mTts.getEngines() in onCreate and walked by index j when the chosen engine has no
	 * matching voice.
	 */
	private List<TextToSpeech.EngineInfo> listInstalledEngines;

	/**
	 * Icon of the chosen engine's package; it keeps its old value if that package is not found.
	 */
	public static Drawable EngineIcon;

	public static String defEngine = "";

	/**
	 * Fade gain from 0 to 1 shared by both fade tasks. It is reset to 0.1 after a completed
	 * fade-out, so the next fade-in starts quietly.
	 */
	public static float level = 0.1f;

	/**
	 * A non-null fade field means that fade is running. onCreate sets both to null, and the tasks
	 * clear their own field when they finish or are cancelled.
	 */
	FadeOutMusic mtask_fadeout_music = new FadeOutMusic();

	FadeInMusic mtask_fadein_music = new FadeInMusic();

	AutoFinish auto_finish = new AutoFinish();

	/**
	 * An AsyncTask instance can run only once, so auto_finish and checkload are each started once,
	 * in onCreate.
	 */
	CheckLoad checkload = new CheckLoad();

	// Google Analytics
	public static GoogleAnalytics sAnalytics;

	public static Tracker sTracker;

	/**
	 * Creates the tracker lazily on first use and caches it in the static field; sAnalytics must
	 * already be set at that point.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (sTracker == null) {
			sTracker = sAnalytics.newTracker(R.xml.global_tracker);
		}
		return sTracker;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.i(DEBUG_TAG, "GIU30 in onCreate");

		// The splash activity starts before this layout is set, so it appears on top of the menu.
		Intent i = new Intent(Biblespeech.this, SplashAnim.class);
		startActivity(i);

		setContentView(R.layout.main);

		// Removing the margin to include the region utilized by adView
		LinearLayout linearLayout_main = (LinearLayout) findViewById(R.id.MainBooks);
		// The margins set further down change this same params object after it has been attached
		// to the layout.
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		linearLayout_main.setLayoutParams(lparams);

		// Reserve place for AdMob banner
		int marginBottom = 50;
		// A no_pay value of 0 reserves 50 dp for the banner; for example, with a density of 2.0
		// the bottom margin becomes 100 px. Any other number removes the margin, and a value that
		// is not a number throws.
		if (Integer.parseInt(getResources().getString(R.string.no_pay)) == 0) {
			final float density = getBaseContext().getResources()
					.getDisplayMetrics().density;
			marginBottom = (int) (marginBottom * density);
			lparams.setMargins(0, 0, 0, marginBottom);
		} else {
			lparams.setMargins(0, 0, 0, 0);
		}

		// create an interstitial adId
		interstitial = new InterstitialAd(this);

		// set the adId
		interstitial.setAdUnitId(getResources().getString(R.string.AdMobID));

		// The interstitial uses this request; the banner builds its own request from adBuilder.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial
		interstitial.loadAd(adRequest);

		adViewAM = new AdView(this);
		adViewAM.setAdSize(AdSize.SMART_BANNER);
		adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));

		AdRequest.Builder adBuilder = new AdRequest.Builder();

		LinearLayout layoutAM = (LinearLayout) findViewById(R.id.ad_mainAdLayout);
		layoutAM.addView(adViewAM);

		// Load the banner ad
		adViewAM.loadAd(adBuilder.build());

		// Check the size of the display
		Display display = getWindowManager().getDefaultDisplay();

		int DISPLAY_HEIGHT_PX = display.getHeight();
		int DISPLAY_WIDTH_PX = display.getWidth();
		// Width is capped at 720 px so that fonts and margins stop growing on wider screens;
		// height has no cap.
		if (DISPLAY_WIDTH_PX > 720) {
			DISPLAY_WIDTH_PX = 720;
		}

		// With COMPLEX_UNIT_PX, applyDimension returns its input unchanged, so both DIP values
		// equal the pixel sizes.
		int DISPLAY_HEIGHT_DIP = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX, DISPLAY_HEIGHT_PX, getResources()
						.getDisplayMetrics());
		int DISPLAY_WIDTH_DIP = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX, DISPLAY_WIDTH_PX, getResources()
						.getDisplayMetrics());

		// Compute some graphics parameters
		TextMarginLeftRight = DISPLAY_WIDTH_PX / 35;
		// For example, a 720 x 1280 screen gives side margins of 20, top and bottom margins of 51,
		// and font sizes of 24, 27, 36 and 42 (very small, small, medium and large).
		TextMarginTopBottom = DISPLAY_HEIGHT_PX / 25;
		font_verysmall_dip = DISPLAY_WIDTH_DIP / 30;
		font_small_dip = DISPLAY_WIDTH_DIP / 26;
		font_medium_dip = DISPLAY_WIDTH_DIP / 20;
		font_large_dip = DISPLAY_WIDTH_DIP / 17;
		Log.i(DEBUG_TAG, "ALDER DISPLAY_WIDTH_PX   and DISPLAY_HEIGHT_PX: "
				+ DISPLAY_WIDTH_PX + "   " + DISPLAY_HEIGHT_PX);

		Log.i(DEBUG_TAG, "ALDER DISPLAY_WIDTH_DIP  and DISPLAY_HEIGHT_DIP: "
				+ DISPLAY_WIDTH_DIP + "   " + DISPLAY_HEIGHT_DIP);

		Log.i(DEBUG_TAG, "ALDER TextMarginLeftRight and TextMarginTopBottom: "
				+ TextMarginLeftRight + "   " + TextMarginTopBottom);
		Log.i(DEBUG_TAG,
				"ALDER font_small_dip - medium_font_dip - large_font_dip: "
						+ font_small_dip + "   " + font_medium_dip + "  "
						+ font_large_dip);

		// Initialize CSV Value listening
		MusicSplashIntroStream = "";
		MusicSplashExitStream = "";
		MusicBackgroundStream = "";
		// These defaults stay in place whenever the web CSV cannot be read or a row cannot be
		// parsed.
		VolumeSplashIntroStream = 50;
		VolumeSplashExitStream = 50;
		VolumeBackgroundStream = 40;

		// Must run before the music and TTS steps below, because they read the Biblespeechsolo
		// preference fields and Settings_Pref, which are set here.
		LoadSettings();

		// Indeterminate dialog that can be cancelled with back but not by touching outside it; it
		// stays until loading_flag is cleared.
		final ProgressDialog progDialog = ProgressDialog.show(
				Biblespeech.this,
				getResources().getString(R.string.SplashDialogTitle),
				getResources().getString(R.string.DialogMessage), true);

		progDialog.setCancelable(true);
		progDialog.setCanceledOnTouchOutside(false);
		// Cancelling stops the web load, disables interstitials, marks the streams as failed and
		// clears loading_flag so that the polling thread closes the dialog.
		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.i(DEBUG_TAG, "user cancelling authentication");
				checkload.cancel(true);
				// Deactivate Interstitial
				Interstitial_probability = 0;
				flag_stream_success = false;
				loading_flag = false;
			}
		});

		// Checks the flag every 500 ms, so the dialog closes within half a second of loading_flag
		// becoming false.
		Thread checkUpdate = new Thread() {
			public void run() {
				// Wait until the web settings are loaded, then close the dialog
				while (loading_flag) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				progDialog.dismiss();
			}
		};

		checkUpdate.start();

		// Runs on AsyncTask's default serial executor; AutoFinish below uses the thread pool, so
		// its 40-second sleep does not queue behind this load.
		checkload.execute();

		// CheckLoad runs asynchronously, so these lines log the defaults rather than the web
		// values.
		Log.i(DEBUG_TAG, "GIU2: MusicSplashIntroStream = "
				+ MusicSplashIntroStream);
		Log.i(DEBUG_TAG, "GIU4: VolumeSplashIntroStream = "
				+ VolumeSplashIntroStream);
		Log.i(DEBUG_TAG, "GIU2: MusicSplashExitStream = "
				+ MusicSplashExitStream);
		Log.i(DEBUG_TAG, "GIU4: VolumeSplashExitStream = "
				+ VolumeSplashExitStream);
		Log.i(DEBUG_TAG, "GIU2: MusicBackgroundStream = "
				+ MusicBackgroundStream);
		Log.i(DEBUG_TAG, "GIU4: VolumeBackgroundStream = "
				+ VolumeBackgroundStream);

		// Starting from null makes playBackgroundMusic treat the music as stopped, with no fade
		// running.
		mpMain = null;
		mtask_fadeout_music = null;
		mtask_fadein_music = null;

		// The intro preference defaults to 1 in LoadSettings, so music is on unless the user
		// changed it.
		if (Biblespeechsolo.int_Music_Intro_Pref == 1) {
			Biblespeechsolo.MusicBackgroundOn = true;
			;
		} else
			Biblespeechsolo.MusicBackgroundOn = false;

		if (Biblespeechsolo.MusicBackgroundOn)

			// Check if music is set On
			playBackgroundMusic(true);

		// After 40 seconds AutoFinish calls playBackgroundMusic(false). If the music is already
		// stopped, this only runs a fade-out that finds no player.
		auto_finish.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Text To Speech
		// get the api version
		api_version = Build.VERSION.SDK_INT;

		// getEngines needs API 14, so the whole engine selection and voice check is skipped below
		// that level.
		if (api_version >= 14) {
			Log.i(DEBUG_TAG, "GIU11: api_version = " + api_version
					+ " > 14 !! --> activate TTS algorithm");

			mTts = new TextToSpeech(this, this);
			// The containment test below runs on the list's text form, so the saved name only has
			// to appear somewhere in that text, not equal an engine name.
			listInstalledEngines = mTts.getEngines();
			Log.i(DEBUG_TAG, "GIU11: listInstalledEngines " + listInstalledEngines);

			// if the preference name is empty or the engine is not present in the terminal, take the default engine
			if ("".equals(Biblespeechsolo.string_TTS_Engine_Pref)
					|| !listInstalledEngines.toString().contains(Biblespeechsolo.string_TTS_Engine_Pref)){
				// When no engine is saved, or the saved one is not found, the system default
				// engine is used and written back to the preferences.
				defEngine = mTts.getDefaultEngine();
				Biblespeechsolo.string_TTS_Engine_Pref = defEngine;
				// write into preferences
				SharedPreferences.Editor editor = Biblespeechsolo.Settings_Pref.edit();
				editor.putString("TTS_Engine_Pref",
						Biblespeechsolo.string_TTS_Engine_Pref);
				editor.commit();

				Log.i(DEBUG_TAG,
						"GIU11: string_TTS_Engine_Pref=null OR listInstalledEnginesdoesNOT contain string_TTS_Engine_Pref ==> string_TTS_Engine_Pref set to the default ="
								+ Biblespeechsolo.string_TTS_Engine_Pref);

			}

			Log.i(DEBUG_TAG, "GIU30: OnCreate: Biblespeech.Engine = " + Biblespeechsolo.string_TTS_Engine_Pref);

			
			// check the TTS data of the chosen engine
			Intent checkIntent = new Intent(
					TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)
					.setPackage(Biblespeechsolo.string_TTS_Engine_Pref);

			// setPackage sends the check to the chosen engine only; its answer arrives in
			// onActivityResult with TTS_CHECK_DATA.
			try {

				startActivityForResult(checkIntent, TTS_CHECK_DATA);

				// Throws NameNotFoundException when the package is not installed; that is only
				// printed, and EngineIcon keeps its previous value.
				EngineIcon = this.getBaseContext().getPackageManager()
						.getApplicationIcon(Biblespeechsolo.string_TTS_Engine_Pref);


			} catch (PackageManager.NameNotFoundException n) {
				n.printStackTrace();
			}

			catch (ActivityNotFoundException a) {
				// No activity in the engine answers the data check, so the dialog shown here
				// closes this activity when OK is pressed.
				Log.w(DEBUG_TAG, "GIU11: ActivityNotFoundException fired");
				ShowDialogAndExit();
				
			}

		} else {
			Log.i(DEBUG_TAG, "GIU11: api_version = " + api_version
					+ " <14 !! --> skip TTS algorithm!");
			// Without the TTS check, the locale index is fixed at 1.
			SharedPreferences.Editor editor = Biblespeechsolo.Settings_Pref.edit();
			editor.putInt("Locale_Pref", 1);
			editor.commit();

		}

		// get the buttons

		// Sample And Referral
		Button SampleAndReferralButton = (Button) findViewById(R.id.sampleandreferral_button);
		final Intent intent_referral = new Intent(Biblespeech.this,
				SampleAndReferral.class);
		SampleAndReferralButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				startActivity(intent_referral);
			}
		});

		// Exit
		Button Exit = (Button) findViewById(R.id.exit_button);
		final Intent intent_exit = new Intent(Biblespeech.this,
				SplashExit.class);
		Exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Exit fades out the music, stops the 40-second timer, releases the engine when
				// one was created, then hands over to SplashExit and closes this activity.
				playBackgroundMusic(false);

				// cancel asynctask
				auto_finish.cancel(true);

				if (api_version >= 14) {
					mTts.shutdown();
				}

				startActivity(intent_exit);
				finish();

			}
		});

		// Listen to
		ImageButton Play = (ImageButton) findViewById(R.id.listen_button);

		Play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Read again on every press, just before DynamicList starts.
				WebList = getResources().getString(R.string.booklist_csv);
				Language = getResources().getString(R.string.language);

				playBackgroundMusic(false);

				// A cancelled AsyncTask never reaches onPostExecute, so the timer cannot fade the
				// music later; SystemClock.sleep ignores interrupts, so the task thread still
				// sleeps out its 40 seconds.
				auto_finish.cancel(true);

				// Start the Book Library
				Intent intent_list = new Intent(Biblespeech.this,
						DynamicList.class);
				Biblespeech.this.startActivity(intent_list);

			}
		});

		// Delete Files
		Button DeleteFiles = (Button) findViewById(R.id.delete_button);
		final Intent dynamic_delete_intent = new Intent(Biblespeech.this,
				DynamicDelete.class);
		DeleteFiles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

		
				startActivity(dynamic_delete_intent);

			}
		});

		// TTS Engines
		Button Engines = (Button) findViewById(R.id.engines_button);
		final Intent engines_intent = new Intent(Biblespeech.this,
				DynamicTtsEngine.class);
		Engines.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				
				startActivity(engines_intent);

			}
		});
		// Hidden, so its listener only matters if the button is made visible again.
		Engines.setVisibility(View.GONE);

		// Resume Bookmark
		Button Resume = (Button) findViewById(R.id.resume_button);

		final Intent dynamic_resume_intent = new Intent(Biblespeech.this,
				DynamicBookmark.class);
		Resume.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				
				startActivity(dynamic_resume_intent);

			}
		});

		// Help
		Button HelpButton = (Button) findViewById(R.id.help_button);
		final Intent help_intent = new Intent(Biblespeech.this, Help.class);
		HelpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				
				startActivity(help_intent);
			}
		});

		// Setting
		Button Setting = (Button) findViewById(R.id.settings_button_main);
		final Intent settings_intent = new Intent(Biblespeech.this,
				Settings.class);
		Setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Marks that Settings was opened from this menu, which keeps the onResume shortcut
				// to DynamicList from firing.
				settings_intent_from_cp = false;
				
				startActivity(settings_intent);
			}
		});

		// PayPal (hidden)
		Button paypal = (Button) findViewById(R.id.paypal_button_main);
		paypal.setVisibility(View.GONE);

		final Button btnRate = (Button) findViewById(R.id.btnRate);
		btnRate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tries the store app's URI first and falls back to the web store page when no app
				// handles it.
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id="
									+ getApplicationContext()
											.getPackageName())));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ getApplicationContext().getPackageName())));
				}
			}
		});
		btnRate.setVisibility(View.GONE);

		// Asks the user to rate the application
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.appratetitle))
				.setPositiveButton(
						getResources().getString(R.string.apprateyes), null)
				.setNegativeButton(
						getResources().getString(R.string.apprateno), null)
				.setNeutralButton(
						getResources().getString(R.string.appratereminder),
						null);

		// The custom dialog's buttons have null listeners, and the listener given to AppRate is
		// empty; AppRate is set up with a launch count of 4 and told to skip the prompt after a
		// crash.
		new AppRate(this)
				.setCustomDialog(dialogBuilder)
				.setOnClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setMinLaunchesUntilPrompt(4).setShowIfAppHasCrashed(false)
				.init();

	}

	/**
	 * true starts the track and a fade-in; false cancels any fade-in and starts a fade-out unless
	 * one is already running.
	 */
	public void playBackgroundMusic(Boolean TurnOnOff) {
		if (TurnOnOff) {

			// Start Music
			// Check if fadeout is running and cancel it
			if (mtask_fadeout_music != null) {
				mtask_fadeout_music.cancel(true);
				mtask_fadeout_music = null;
			}

			// Creates a player only when none exists, so a repeated call while music plays does
			// not start a second track.
			if (mpMain == null) {

				// create returns a prepared player. The first fade-in step, with level at its 0.1
				// reset value, lowers the volume to 0.15 × 0.8 = 0.12.
				mpMain = MediaPlayer.create(Biblespeech.this,
						R.raw.allelujah35s);
				mpMain.setVolume(1.0F, 1.0F);
				mpMain.start();

				fadeInBackgroundMusic();
				Log.i(DEBUG_TAG, "MARLO: Started");
			}

		} else {

			// Stop Music
			// Check if fadein is running and cancel it
			if (mtask_fadein_music != null) {
				// Cancelling clears the field at once, so the fade-in field no longer marks a
				// running task.
				mtask_fadein_music.cancel(true);
				mtask_fadein_music = null;
			}

			// The fade-out starts from whatever gain the fade-in had reached.
			if (mtask_fadeout_music == null)
				fadeOutBackgroundMusic();

		}

	}

	/**
	 * executeOnExecutor returns the task itself, so the cast stores the running instance in its
	 * field.
	 */
	public void fadeOutBackgroundMusic() {
		// Start fadeout routine

		mtask_fadeout_music = (FadeOutMusic) new FadeOutMusic().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Runs on the thread pool, so it can overlap a fade-out or the AutoFinish timer instead of
	 * queuing behind them.
	 */
	public void fadeInBackgroundMusic() {
		// start fadein routine

		mtask_fadein_music = (FadeInMusic) new FadeInMusic().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Lowers the gain in steps on a worker thread, then releases the player on the UI thread and
	 * resets the gain.
	 */
	public class FadeOutMusic extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// k goes from 2 to 50, which is 49 steps of 100 ms (about 4.9 s). Starting from level
			// 1, the gain ends near 0.9^49 ≈ 0.0057, a volume of about 0.005.
			int k = 1;
			while (true) {
				k++;
				if (k > 50) {
					break;
				}

				if (mpMain != null) {
					level = level * 0.9f;
					Log.i(DEBUG_TAG, "MARLO: Level = " + level * MaxVolume);
					mpMain.setVolume((float) (level * MaxVolume),
							(float) (level * MaxVolume));
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}
			return "dummy";
		}

		@Override
		protected void onPostExecute(String result) {
			// Silences and releases the player; a later playBackgroundMusic(true) then finds
			// mpMain null and creates a new one.
			if (mpMain != null) {
				mpMain.setVolume(0f, 0f);
				mpMain.release();
				mpMain = null;
			}

			if (mtask_fadeout_music != null) {
				mtask_fadeout_music = null;
			}

			// Restores the start gain for the next fade-in; the cancel path does not reset it.
			level = (float) 0.1;

		}

		@Override
		public void onCancelled() {
			// Releases the player the same way as a completed fade-out, but keeps the current
			// gain.
			if (mpMain != null) {
				mpMain.setVolume(0f, 0f);
				mpMain.release();
				mpMain = null;
			}
			if (mtask_fadeout_music != null) {
				mtask_fadeout_music = null;
			}
		}

	}

	/**
	 * Raises the gain step by step until the task ends or is cancelled; isCancelled is checked at
	 * the top of each step.
	 */
	public class FadeInMusic extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			int k = 1;

			while (true) {
				k++;
				// 49 steps of 250 ms, so the task runs about 12 seconds before it clears its
				// field.
				if (k > 50 || isCancelled())
					break;

				if (mpMain != null) {
					// From 0.1 the gain goes 0.15, 0.225, 0.3375, 0.506, 0.759 and reaches the cap
					// of 1 on the sixth step (about 1.5 s); after that the volume stays at 0.8.
					level = (float) (level * 1.5);
					if (level > 1)
						level = 1;
					Log.i(DEBUG_TAG, "MARLO: Level = " + level * MaxVolume);
					mpMain.setVolume((float) (level * MaxVolume),
							(float) (level * MaxVolume));
				}

				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}
			return "dummy";
		}

		@Override
		protected void onPostExecute(String result) {

			// Clearing the field tells playBackgroundMusic(false) that no fade-in needs
			// cancelling.
			if (mtask_fadein_music != null) {
				mtask_fadein_music = null;
			}

		}

		@Override
		public void onCancelled() {

			if (mtask_fadein_music != null) {
				mtask_fadein_music = null;
			}
		}

	}

	// Opens the splash animation activity
	public class RunSplashAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {

			return "dummy";
		}

		/**
		 * Starts the splash animation from the UI thread once the empty background step has
		 * finished.
		 */
		@Override
		protected void onPostExecute(String result) {
			Intent i = new Intent(Biblespeech.this.getBaseContext(),
					SplashAnim.class);
			startActivity(i);

		}

		@Override
		protected void onPreExecute() {

		}

	}

	// Stops the background music after 40 seconds
	public class AutoFinish extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {

			// SystemClock.sleep does not stop on an interrupt, so cancel(true) only prevents
			// onPostExecute from running.
			SystemClock.sleep(40000);

			return "dummy";
		}

		/**
		 * Runs on the UI thread after 40 seconds unless the task was cancelled by the exit, back
		 * or listen paths.
		 */
		@Override
		protected void onPostExecute(String result) {
			// Stopping music if in exceeds 40 seconds of running
			playBackgroundMusic(false);

		}

		@Override
		protected void onPreExecute() {

		}

	}

	// Loads the interstitial probability and the music streams from the web
	public class CheckLoad extends AsyncTask<String, Integer, String> {

		/**
		 * Runs on a worker thread; it makes the two network reads in order and then clears
		 * loading_flag.
		 */
		@Override
		protected String doInBackground(String... params) {

			try {

				// An empty CSV line makes the tokenizer throw NoSuchElementException, and a value
				// that is not a number throws NumberFormatException; each case disables
				// interstitials.
				Interstitial_probability = Integer.parseInt(SettingsFromWeb("Interstitial_probability"));
				Log.i(DEBUG_TAG, "GIU9 Interstitial_probability= " + Interstitial_probability);

			} catch (IOException e) {

				Log.i(DEBUG_TAG,
						"GIU9 File not found or variable not set");

				// Disable Interstitial
				Interstitial_probability = 0;

			} catch (NumberFormatException e) {

				Log.i(DEBUG_TAG,
						"GIU9 NumberFormatException in onCreate Biblespeech.java");

				// Disable Interstitial
				Interstitial_probability = 0;
			}

			catch (NoSuchElementException e) {

				Log.i(DEBUG_TAG,
						"GIU9 NoSuchElementException in onCreate Biblespeech.java");

				// Disable Interstitial
				Interstitial_probability = 0;
			}

			

			try {
				// read web file for music
				Log.i(DEBUG_TAG, "GIU4: Invoking MusicFromWeb()");
				// Only a failure to open the URL or set up the reader reaches the catch below,
				// because MusicFromWeb handles read errors itself.
				MusicFromWeb();

				flag_stream_success = true;

			} catch (IOException e) {

				Log.i(DEBUG_TAG,
						"GIU4: File music_list_csv not found");

				flag_stream_success = false;

			}

			// A cancel from the loading dialog keeps what it set, even when the load ends after it.
			if (isCancelled()) {
				Interstitial_probability = 0;
				flag_stream_success = false;
			}

			// Set last so that the polling thread closes the dialog only after both reads and the
			// cancel check are done.
			loading_flag = false;
			
			return "dummy";
		}

		@Override
		protected void onPostExecute(String result) {

		}

		@Override
		protected void onPreExecute() {

		}

	}

	/**
	 * Same shutdown sequence as the exit button, except that the music is faded only when
	 * MusicBackgroundOn is set.
	 */
	@Override
	public void onBackPressed() {

		if (Biblespeechsolo.MusicBackgroundOn) {
			playBackgroundMusic(false);
		}

		// cancel asyntask
		auto_finish.cancel(true);

		// Start Exit
		Intent intent_back = new Intent(this, SplashExit.class);

		if (api_version >= 14) {
			mTts.shutdown();
		}

		startActivity(intent_back);
		finish();

	}

	@Override
	public void onResume() {
		super.onResume();
		
		Log.i(DEBUG_TAG, "GIU30 in onResume");
		
		// When both flags are set, the web load is stopped and the book list opens directly.
		if (engine_intent_from_settings && settings_intent_from_cp) {
			
			loading_flag = false;
			checkload.cancel(true);
			
			Intent DYN = new Intent(Biblespeech.this, DynamicList.class);
			startActivity(DYN);
			
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also reached on a rotation, which creates another engine connection in onCreate.
		if (api_version >= 14) {
			mTts.shutdown();
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.i(DEBUG_TAG, "GIU30 in onStart");
		
	}

	@Override
	public void onStop(){
		super.onStop();
		Log.i(DEBUG_TAG, "GIU30 in onStop");
		
	}

	// Invoke displayInterstitial() when you are ready to display an interstitial.
	public void displayInterstitial(int probability) {
		// Display the interstitial with probability on setting
		int ran;

		Random randno = new Random();
		// nextInt(99) + 1 gives a number from 1 to 99. A probability of 30 shows the ad for draws
		// of 1 to 29, about 29% of calls; a probability of 100 or more shows it every time once it
		// has loaded.
		ran = randno.nextInt(99) + 1;

		if (interstitial.isLoaded() && (probability > ran)) {
			interstitial.show();
		}
	}

	/**
	 * Downloads the settings CSV on every call and returns the value of the first line whose first
	 * field equals the requested name.
	 */
	public String SettingsFromWeb(String setting) throws IOException {

		String value = "", settingName = "";

		final String CsvUrl = getResources().getString(R.string.settings_csv);

		URL url = new URL(CsvUrl);
		BufferedReader br = new BufferedReader(new InputStreamReader(
				url.openStream(), getResources().getString(
						R.string.charset_name)));

		// read until the end of file is reached
		String line = null;
		while ((line = br.readLine()) != null) {
			int index;

			Log.i(DEBUG_TAG, "CSV line = " + line);

			// Take the name of the setting
			StringTokenizer st1 = new StringTokenizer(line, ",");

			// The name is the text before the first comma.
			settingName = st1.nextToken();

			Log.i(DEBUG_TAG, "setting = " + setting);

			Log.i(DEBUG_TAG, "settingName = " + settingName);

			// The value is taken from two characters after the first comma, which assumes a space
			// follows the comma. For example, "Interstitial_probability, 30" has its comma at
			// index 24 and yields "30".
			index = line.indexOf(",");

			Log.i(DEBUG_TAG, "index = " + index);

			// the value starts two characters after the comma
			value = line.substring(index + 2);

			Log.i(DEBUG_TAG, "value = " + value);

			// if the string matches the setting, value is returned
			if (settingName.equals(setting)) {

				Log.i(DEBUG_TAG, "Found setting!\nSetting: " + setting
						+ "\nValue: " + value);
				br.close();
				return value;

			}

		}

		br.close();
		return value;

	}

	public void MusicFromWeb() throws IOException {

		int line_num;

		// Generate a random number between 3 and 5
		Random rand = new Random();
		// nextInt(3) returns 0 to 2, so the background row is 3, 4 or 5.
		int BackgroundLine = rand.nextInt(3) + 3;
		Log.i(DEBUG_TAG, "GIU4: randomint = " + BackgroundLine);

		final String CsvUrl = getResources().getString(R.string.music_list_csv);

		URL url = new URL(CsvUrl);
		BufferedReader br = new BufferedReader(new InputStreamReader(
				url.openStream(), getResources().getString(
						R.string.charset_name)));

		// read until the end of file is reached
		String line = null;
		line_num = 0;

		try {
			while ((line = br.readLine()) != null) {

				try {

					// Each row needs at least six comma fields: field 4 is the stream source and
					// field 5 the volume. Row 0 is skipped, since no row number matches 0.
					String[] RowData = line.split(",");

					// print all data
					Log.i(DEBUG_TAG, "GIU4: line_num = " + line_num);
					// A row with fewer than six fields throws here, before line_num is
					// incremented, so the next row takes over its number.
					Log.i(DEBUG_TAG, "GIU4: RowData[0] = " + RowData[0]);
					Log.i(DEBUG_TAG, "GIU4: RowData[1] = " + RowData[1]);
					Log.i(DEBUG_TAG, "GIU4: RowData[2] = " + RowData[2]);
					Log.i(DEBUG_TAG, "GIU4: RowData[3] = " + RowData[3]);
					Log.i(DEBUG_TAG, "GIU4: RowData[4] = " + RowData[4]);
					Log.i(DEBUG_TAG, "GIU4: RowData[5] = " + RowData[5]);

					int SplashIntroLine = 1;
					int SplashExitLine = 2;

					if (line_num == SplashIntroLine) {

						// The volume is parsed before the source is assigned, so a bad volume
						// leaves both the volume and the source at their previous values.
						try {
							// check number entered
							VolumeSplashIntroStream = Integer
									.parseInt(RowData[5].trim());

							// localize the streaming music source
							MusicSplashIntroStream = RowData[4].trim();

						} catch (NumberFormatException nfe) {
							Log.d(DEBUG_TAG, "GIU4: Could not parse " + nfe);
						}

					}

					if (line_num == SplashExitLine) {

						try {
							// check number entered
							VolumeSplashExitStream = Integer
									.parseInt(RowData[5].trim());

							// localize the streaming music source
							MusicSplashExitStream = RowData[4].trim();

						} catch (NumberFormatException nfe) {
							Log.d(DEBUG_TAG, "GIU4: Could not parse " + nfe);
						}

					}

					if (line_num == BackgroundLine) {

						try {
							// check number entered
							VolumeBackgroundStream = Integer
									.parseInt(RowData[5].trim());

							// localize the streaming music source
							MusicBackgroundStream = RowData[4].trim();

						} catch (NumberFormatException nfe) {
							Log.d(DEBUG_TAG, "GIU4: Could not parse " + nfe);
						}

					}

					// Counts only rows that had all six fields.
					line_num = line_num + 1;

				} catch (ArrayIndexOutOfBoundsException ex) {
					Log.d(DEBUG_TAG, "GIU4: ArrayIndexOutOfBoundsException "
							+ ex);
				}

			}

		}

		catch (IOException e) {
			// A read error ends the loop but keeps the values already read; it is not passed on,
			// so CheckLoad still reports success.
			Log.d(DEBUG_TAG, "GIU4: IOException fired in MusicFromWeb");
		} finally {

			try {
				br.close();
			} catch (IOException g) {
				Log.d(DEBUG_TAG,
						"GIU4: Exeption fired in MusicFromWeb after closing URL");
			}

		}

	}

	/**
	 * Binds Settings_Pref and copies each saved preference, or its default, into the static fields
	 * of Biblespeechsolo; onCreate relies on these fields right after this call.
	 */
	public void LoadSettings() {

		// Load SHARED PREFERENCES

		Biblespeechsolo.Settings_Pref = getSharedPreferences(Biblespeechsolo.PREFERENCE_FILENAME, MODE_PRIVATE);

		Biblespeechsolo.int_Font_Size_Pref = Biblespeechsolo.Settings_Pref.getInt("Font_Size_Pref", 2);

		Biblespeechsolo.int_Font_Type_Pref = Biblespeechsolo.Settings_Pref.getInt("Font_Type_Pref", 3);

		Biblespeechsolo.int_Font_Color_Pref = Biblespeechsolo.Settings_Pref.getInt("Font_Color_Pref", 1);

		Biblespeechsolo.int_Voice_Pitch_Pref = Biblespeechsolo.Settings_Pref.getInt("Voice_Pitch_Pref", 3);

		Biblespeechsolo.int_Voice_Speed_Pref = Biblespeechsolo.Settings_Pref.getInt("Voice_Speed_Pref", 3);

		Biblespeechsolo.int_Music_Background_Pref = Biblespeechsolo.Settings_Pref.getInt(
				"Music_Background_Pref", 0);
		Log.i(DEBUG_TAG, "GIU2: LoadSettings: Music Background Preference: "
				+ Biblespeechsolo.int_Music_Background_Pref);

		Biblespeechsolo.int_Music_Intro_Pref = Biblespeechsolo.Settings_Pref.getInt("Music_Intro_Pref", 1);
		Log.i(DEBUG_TAG, "GIU2: LoadSettings: Music Intro Preference: "
				+ Biblespeechsolo.int_Music_Intro_Pref);

		// An empty default engine name makes onCreate fall back to the system default engine.
		Biblespeechsolo.string_TTS_Engine_Pref = Biblespeechsolo.Settings_Pref.getString("TTS_Engine_Pref", "");
		Log.i(DEBUG_TAG, "GIU11: LoadSettings: string_TTS_Engine_Pref: "
				+ Biblespeechsolo.string_TTS_Engine_Pref);

		Biblespeechsolo.bool_skip_DefineLocale_Pref = Biblespeechsolo.Settings_Pref.getBoolean(
				"skip_DefineLocale_Pref", false);
		Log.i(DEBUG_TAG, "GIU11: LoadSettings: bool_skip_DefineLocale_Pref: "
				+ Biblespeechsolo.bool_skip_DefineLocale_Pref);

	}

	/**
	 * The engine's init status is ignored; voice support is decided by the data-check results in
	 * onActivityResult.
	 */
	public void onInit(int status) {

	}

	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int k;

		// A result without data matches neither branch, so no further engine is tried.
		if (requestCode == TTS_CHECK_DATA && data != null) {

			// Print in log the list of Available Voices
			listOfVoices = data
					.getStringArrayListExtra("availableVoices");

			Log.i(DEBUG_TAG, "GIU11 Listof available Voices: "
					+ listOfVoices);
			
			k = 0;
			
			// Matches a voice when its lower-case name contains the tts_voice string; k counts
			// every match, but only the first five are stored.
			if (listOfVoices != null) {
								
				// Store the first 5 matching voices as locales
				for (int i = 0; i < listOfVoices.size(); i++) {

					// compare the string with desired locale
					if (listOfVoices.get(i).toLowerCase(Locale.US)
							.contains(getResources().getString(R.string.tts_voice))) {

						foundVoice = true;						
						// k can go above 5 when an engine lists more matching voices, and that
						// full count is used to limit Locale_Pref below.
						k = k + 1;

						if (k == 1) {
							str_locale1 = listOfVoices.get(i).toLowerCase(Locale.US);
							locale1 = new Locale(str_locale1);
						}

						if (k == 2) {
							str_locale2 = listOfVoices.get(i).toLowerCase(Locale.US);
							locale2 = new Locale(str_locale2);
						}

						if (k == 3) {
							str_locale3 = listOfVoices.get(i).toLowerCase(Locale.US);
							locale3 = new Locale(str_locale3);
						}

						if (k == 4) {
							str_locale4 = listOfVoices.get(i).toLowerCase(Locale.US);
							locale4 = new Locale(str_locale4);
						}

						if (k == 5) {
							str_locale5 = listOfVoices.get(i).toLowerCase(Locale.US);
							locale5 = new Locale(str_locale5);
						}

						Log.i(DEBUG_TAG, "GIU11 locale" + k + " found: " + listOfVoices.get(i).toLowerCase(Locale.US));

					}

				}

				

			}
			// check the Language
			if (!foundVoice) { 
				
				// no locale found!!!

				if (j >= 1)
					Log.i(DEBUG_TAG, "GIU11: voice NOT found in "
							+ listInstalledEngines.get(j - 1).name);
				else
					Log.i(DEBUG_TAG, "GIU11: voice NOT found in "
							+ Biblespeechsolo.string_TTS_Engine_Pref);

				// Example with two engines and no match at first: a TTS_CHECK_DATA2 check goes to
				// engine 0, its result sends a TTS_CHECK_DATA check to engine 0 with j set to 1,
				// then engine 1 with j set to 2, and finally, with j equal to the count, the
				// referral dialog opens.
				if (j < listInstalledEngines.size()) {

					Intent checkIntent2 = new Intent(
							TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)
							.setPackage(listInstalledEngines.get(j).name);

					// The TTS_CHECK_DATA2 answer is not parsed; its branch below only sends the
					// real voice check to the same engine.
					startActivityForResult(checkIntent2, TTS_CHECK_DATA2);

				} else {

					// Every installed engine has been checked without a matching voice.
					ShowDialogAndReferral();

				}

			} else {
				// if you are here, one utterance locale has been found
				if (j >= 1) {

					Log.i(DEBUG_TAG, "GIU11: voice found in "
							+ listInstalledEngines.get(j - 1).name);
					
					// Engine j - 1 is the one whose answer was just parsed, so it is saved as the
					// preferred engine.
					Biblespeechsolo.string_TTS_Engine_Pref = listInstalledEngines
							.get(j - 1).name;

					// Write setting and bring back the index j=0
					SharedPreferences.Editor editor = Biblespeechsolo.Settings_Pref.edit();
					editor.putString("TTS_Engine_Pref", Biblespeechsolo.string_TTS_Engine_Pref);
					Log.i(DEBUG_TAG, "GIU11: WriteSettings: TTSengineTowrite: "
							+ Biblespeechsolo.string_TTS_Engine_Pref);
					
					

					// Lower the stored locale index if it exceeds the number of found voices
					if (Biblespeechsolo.Settings_Pref.getInt("Locale_Pref", 0) > k) {
						// Caps the stored voice index at the number of matches; for example, a
						// saved index of 4 with 2 matching voices becomes 2.
						editor.putInt("Locale_Pref", k);
						Log.i(DEBUG_TAG, "GIU11: WriteSettings: LocalePref: " + k);
					}


					editor.commit();

				} else {

					Log.i(DEBUG_TAG, "GIU11: voice found in "
							+ Biblespeechsolo.string_TTS_Engine_Pref);

					SharedPreferences.Editor editor = Biblespeechsolo.Settings_Pref.edit();
					
					// Lower the stored locale index if it exceeds the number of found voices
					if (Biblespeechsolo.Settings_Pref.getInt("Locale_Pref", 0) > k) {
						editor.putInt("Locale_Pref", k);
						Log.i(DEBUG_TAG, "GIU11: WriteSettings: LocalePref: " + k);
					}

					editor.commit();

				}

				// Resets the engine index for any later check sequence.
				j = 0;

			}

		} else if (requestCode == TTS_CHECK_DATA2 && data != null) {

			Log.i(DEBUG_TAG, "GIU11: Enter in ActionResult check_DATA2: j="
					+ j);

			// Sends the voice check to engine j with TTS_CHECK_DATA so that its answer is parsed,
			// then moves j to the next engine.
			if (j < listInstalledEngines.size() ) {

				// retry with the correspondent engine name, not the previous one
				Intent checkIntent3 = new Intent(
						TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)
						.setPackage(listInstalledEngines.get(j).name);

				Log.i(DEBUG_TAG, "GIU11: Retry with Engine: "
						+ listInstalledEngines.get(j).name + " j= " + j);

				startActivityForResult(checkIntent3, TTS_CHECK_DATA);

				j = j + 1;

			}

		}

	}

	/**
	 * Shows the engine-problem dialog; OK closes it and opens SampleAndReferral. Any exception
	 * while building the dialog is only logged.
	 */
	private void ShowDialogAndReferral() {

		try {
			// Build the TTS engine issue dialog
			final Dialog dialog = new Dialog(Biblespeech.this);

			dialog.setContentView(R.layout.dialog);

			dialog.setTitle(getString(R.string.TTS_Engine_Issue) + "\n\n\n\n");

			// Reading PopUp
			Button btt = (Button) dialog.findViewById(R.id.okbtn_enginedialog);

			// set the corresponding text
			TextView selectandorloadtext = (TextView) dialog
					.findViewById(R.id.enginedialog);
			selectandorloadtext.setText(getString(R.string.TTS_Engine_Err_msg)
					+ "\n\n\n\n");

			dialog.show();

			// start sample and referral activity
			final Intent intent_referral = new Intent(Biblespeech.this,SampleAndReferral.class);

			// The listener is attached after show(), and it uses the final dialog and intent
			// captured above.
			btt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					dialog.dismiss();
					startActivity(intent_referral);

				}
			});

		} catch (Exception e) {
			Log.w(DEBUG_TAG, "Exception fired in ShowDialogAndReferral=" + e);
		}

	}

	/**
	 * Same dialog as ShowDialogAndReferral, but OK closes this activity instead of opening another
	 * one.
	 */
	private void ShowDialogAndExit() {

		try {
			// Build the TTS engine issue dialog
			final Dialog dialog = new Dialog(Biblespeech.this);

			dialog.setContentView(R.layout.dialog);

			dialog.setTitle(getString(R.string.TTS_Engine_Issue) + "\n\n\n\n");

			// Reading PopUp
			Button btt = (Button) dialog.findViewById(R.id.okbtn_enginedialog);

			// set the corresponding text
			TextView selectandorloadtext = (TextView) dialog
					.findViewById(R.id.enginedialog);
			selectandorloadtext.setText(getString(R.string.TTS_Engine_Err_msg)
					+ "\n\n\n\n");

			dialog.show();

			btt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					dialog.dismiss();

					Biblespeech.this.finish();

				}
			});

		} catch (Exception e) {
			Log.w(DEBUG_TAG, "Exception fired in ShowDialogAndExit=" + e);
		}

	}

}
