/*
 * Reads a book text file aloud one line at a time with TextToSpeech, shows each line, can loop
 * background music, and offers chapter skip, chapter-and-verse jump, text search, bookmark files
 * and ads. onCreate loads preferences, parses the resource word lists and the chapter index, wires
 * the controls and creates the engine. The engine's onInit starts the first SpeakLineAsync. Each
 * SpeakLineAsync reads the line at currentline, hands it to the handler for display, speaks a
 * cleaned copy, waits for onUtteranceCompleted and then starts the next task. Controls steer this
 * chain by moving currentline and stopping speech, and many fields are static and shared with
 * background tasks.
 */
package com.quamerex.bibleaudio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.telmerix.mylibraries.Panel;
import com.telmerix.mylibraries.SaundProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The activity is its own TextToSpeech init listener, which starts reading, and its own
 * utterance-completed listener, which gives the per-line signal the reading chain waits on.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
@SuppressLint({ "NewApi", "DefaultLocale" })
public class Biblespeechsolo extends Activity implements OnInitListener,
		OnUtteranceCompletedListener {
	// Name of the SharedPreferences file that LoadSettings reads every preference from.
	public static final String PREFERENCE_FILENAME = "FontPrefs";
	public static SharedPreferences Settings_Pref;
	// LoadSettings fills these from the preferences file. Each int selects one numbered option in
	// an if chain, and a value outside that chain's range falls to the chain's default branch, or
	// changes nothing where there is none.
	public static int int_Font_Size_Pref;
	public static int int_Font_Type_Pref;
	public static int int_Font_Color_Pref;
	public static int int_Locale_Pref;
	public static int int_Voice_Pitch_Pref;
	public static int int_Voice_Speed_Pref;
	public static int int_Music_Background_Pref;
	public static int int_Music_Intro_Pref = 1;
	public static String string_TTS_Engine_Pref = "";
	public static boolean bool_skip_DefineLocale_Pref;
	// Both counts are measured in DefineMusicBackground calls, which is about one per spoken line.
	// CallDefineMusicBackground counts calls within the current on or off phase, and being static
	// it carries over into a new instance of the activity.
	private static final int TimeMusicOff = 4;
	private static final int TimeMusicOn = 16;
	public static boolean MusicBackgroundOn = true;
	public static int CallDefineMusicBackground;

	// The speed preference (1 to 5) picks one of these rates and the pitch preference picks one of
	// the pitches below, so the default value 3 gives the normal 1.0 for both.
	private static final double SpeechRate1 = 0.65;
	private static final double SpeechRate2 = 0.85;
	private static final double SpeechRate3 = 1.00;
	private static final double SpeechRate4 = 1.04;
	private static final double SpeechRate5 = 1.08;
	private static final double Pitch1 = 0.60;
	private static final double Pitch2 = 0.90;
	private static final double Pitch3 = 1.00;
	private static final double Pitch4 = 1.07;
	private static final double Pitch5 = 1.18;
	// Passed to every speak call, it carries the utterance ID, and the engine reports completion
	// to onUtteranceCompleted only for utterances that have an ID.
	public static HashMap<String, String> myHashAlarm;
	public static String Libro = "22642-8.txt";
	// onCreate copies these static values into the instance fields below. FindGotoString writes
	// ChapterLine and ChapterTitle back, so an activity started by RestartBiblespeechsoloIntent
	// opens at the jumped-to place.
	public static String IndexFileName;
	public static String BookFileName;
	public static String Language;
	public static String Author;
	public static String Title;
	public static int ChapterLine;
	public static int ChapterSubLine;
	public static String ChapterTitle;
	public static String ChapterSubTitle;
	public static int LastBookLine;
	// Text stages of the current line: line is the raw text read, line2str the same text, line2
	// the text shown with search highlights, linex the lowercased copy being cleaned, and liney
	// the final text given to the engine, which Play also speaks again.
	public static String line;

	public static CharSequence line2;
	public static String line2str;
	public static String linex;
	public static String liney;

	private Button mPlayButton;
	private Button mPauseButton;
	private Button mAgainButton;
	private Button mFwdButton;
	private Button mRewButton;
	private Button mGotoButton;
	// Each SpeakLineAsync opens a new reader into this shared field, and the shutdown methods
	// close it. file is the book path used by every reader here.
	public static BufferedReader bufRdr;
	public static File file;
	String indexfilename;
	String bookfilename;
	String language;
	String authorbook;
	String titlebook;
	int chapterline;
	String chaptertitle;
	String chaptersub;
	int lastbookline;
	private SaundProgressBar mProgress;
	private TextToSpeech mTts;
	private Button mSaveButton;
	private Button mSearchButton;
	private Button mSettingsButton;
	TextView cv;
	// Set while PrepareMusic is running, so SpeakLineAsync leaves music control to PrepareMusic's
	// own first call.
	boolean initial;
	// 1-based number of the next book line to read. The line now being spoken is currentline - 1.
	int currentline;
	// Set by onUtteranceCompleted and polled by SpeakLineAsync, which does not start the next line
	// until it is true.
	boolean speak_completed;
	boolean pausepressed;
	int linebeforestop;
	private long lastTime;
	private long currentTime;
	Message msg;
	// Counts lines that finished within 500 ms of the previous one. Every button except Settings
	// resets it to 0, and at 10 the reading chain stops and a dialog is shown.
	int toofast;
	Calendar c;
	private InterstitialAd interstitial;
	Handler handler;
	LinearLayout layout;
	// Time in ten-second units since the epoch, written as the last field of the last-bookmark
	// line.
	private int lastbookmark_savedTime;
	MediaPlayer player_background = new MediaPlayer();
	// MaxVolume is the music level last applied, and FadeOutMusic fades down from it.
	// VolumeBackground1 to 4 are the levels for music preferences 1 to 4, and PrepareMusic sets
	// them.
	private float MaxVolume;
	private float VolumeBackground1;
	private float VolumeBackground2;
	private float VolumeBackground3;
	private float VolumeBackground4;
	private AdView adViewAM_1;
	// Size of the chapter array that readCSVFileCE fills. Unfilled slots keep ChapterElement's
	// default values.
	final int MAX_CHAPTERS = 200;
	// Number of index rows readCSVFileCE has seen. It is incremented once per row and bounds every
	// loop over newChapters.
	int chaptercount;
	int enteredChapter;
	int enteredVerse;
	// Selectors passed to ChapterForLineNew as casenum.
	final int SEEK_CASE = 0;
	final int FWD_CASE = 1;
	final int REW_CASE = 2;
	final int NORM_CASE = 3;
	boolean endpressed = false;
	boolean progresschangedpressed = false;
	// Play and Pause toggle this pair so that exactly one of them is true. Pause is usable at
	// start, and each button then only acts when its flag is set.
	boolean freetopressplay = false;
	boolean freetopresspause = true;
	// True while a FadeOutMusic task runs, so that DefineMusicBackground does not start a second
	// one.
	boolean fadeoutmusic_ongoing = false;
	FadeOutMusic mtask_fadeout_music = new FadeOutMusic();
	PrepareMusic prepareMusic = new PrepareMusic();
	// While true, SpeakLineAsync stops waiting for the current line and does not start the next
	// one. onInit clears it, and every exit path sets it.
	boolean kill_sleep = true;

	Matcher matcher;
	// One bundle is reused for every message sent to the handler.
	Bundle b = new Bundle();
	boolean first = true;
	boolean enteredChapterValid = false;
	String gotoChapter;
	String gotoString;
	int gotoChapter_int;
	int gotoString_int;
	// newSearch is true when the search text differs from the last search, ignoring case.
	// searchString keeps the last search text and also drives highlighting.
	boolean newSearch;
	String searchStringCurrent;
	String searchString = "";
	Spinner chapter_spinner;
	Spinner verse_spinner;
	int change_search;
	int changedline;
	Panel panel;
	Typeface imprisha_font;
	Typeface scriptbl_font;
	Typeface segoeuib_font;
	String nomefile;
	int requestCodeForSettings = 1;
	int currentChapter;

	// Lists parsed from comma-separated resource strings in onCreate and used by SpeakLineAsync to
	// clean each line for speech. The two charset lists are paired by index.
	ArrayList<String> excludedWordList = new ArrayList<String>();
	ArrayList<String> excludedWordListRed = new ArrayList<String>();
	ArrayList<String> pausedWordList = new ArrayList<String>();
	ArrayList<String> replacedCharsetList = new ArrayList<String>();
	ArrayList<String> replacingCharsetList = new ArrayList<String>();
	ArrayList<String> ChaptersList = new ArrayList<String>();
	ArrayList<String> VersesList = new ArrayList<String>();

	// Stored by each DefineMusicBackground call. When true, the paths that stop the player also
	// release it.
	private static boolean shutdownplayer;
	// Chapter index rows read by readCSVFileCE, ordered as in the index file and read by
	// ChapterForLineNew.
	ChapterElement[] newChapters;

	private static final String DEBUG_TAG = "Biblespeechsolo.java";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(DEBUG_TAG,
				"GIU30 in onConfigurationChanged");
	}

	@Override
	public void onBackPressed() {
		Log.i(DEBUG_TAG,
				"GIU30 in onBackPressed");
		// While the top panel is open, Back only hides its content and the activity stays.
		if(panel.isOpen())
			panel.getContent().setVisibility(View.GONE);
		else {
		// The interstitial may show first. The last bookmark is written next, while currentline
		// still holds the reading position. Then speech and music stop, and kill_sleep ends any
		// waiting SpeakLineAsync without chaining another.
		displayInterstitial(Biblespeech.Interstitial_probability);

		// remove previous Bookmarkfile and write current bookmark to a new
		// file
		LastBookmarkCSVFile();
		ShutdownTtsMusic();
		kill_sleep = true;
		finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.i(DEBUG_TAG,
				"GIU30 in onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_to_speech);
		LinearLayout text_layout = (LinearLayout) findViewById(R.id.text_layout);
		text_layout.setPadding(Biblespeech.TextMarginLeftRight,
				Biblespeech.TextMarginTopBottom, Biblespeech.TextMarginLeftRight,
				Biblespeech.TextMarginTopBottom);

		// Must run before the music check and the font choices below, because both read the static
		// preferences it fills.
		LoadSettings();
		Log.i(DEBUG_TAG,
				"GIU20: int_Music_Background_Pref "
						+ int_Music_Background_Pref);
		
		// A preference of 0 means no music. PrepareMusic runs on the thread pool so that its
		// blocking prepare and fade-in do not queue behind tasks started with execute(), which
		// share one serial executor.
		if (int_Music_Background_Pref > 0) {
			prepareMusic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 	else {
			try{
				// With music off, the player created with the field is released here.
				if (player_background != null) {
					Log.i(DEBUG_TAG,
							"GIU20: in player_background != null");
					player_background.setLooping(false);
					player_background.pause();
					player_background.release();
				} 	
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			fadeoutmusic_ongoing=false;
		}

		panel=new Panel(this, null);
        panel = (Panel) findViewById(R.id.topPanel);
        
		// Stays null until fadeOutBackgroundMusic starts a fade.
		mtask_fadeout_music = null;

		mProgress = (SaundProgressBar) findViewById(R.id.progress_bar3);
		Drawable d2 = getResources().getDrawable(R.drawable.progress_indicator);
		// The indicator's bounds are its natural size plus 5 pixels of width.
		d2.setBounds(new Rect(0, 0, d2.getIntrinsicWidth() + 5, d2
				.getIntrinsicHeight()));
		mProgress.setProgressIndicator(d2);

		ImageView backgroundimg = (ImageView) findViewById(R.id.ParchmentImage);
		backgroundimg.setScaleType(ScaleType.FIT_XY);

		TextView speechText = (TextView) findViewById(R.id.speech_text);
		cv = (TextView) findViewById(R.id.chapter_text);
		// Size preference 1, 2 or 3 picks small, medium or large, and any other value gives
		// medium. The handler repeats these same choices whenever it shows a new line.
		if (int_Font_Size_Pref == 1)
				speechText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						Biblespeech.font_small_dip);
		else if (int_Font_Size_Pref == 2)
				speechText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						Biblespeech.font_medium_dip);
		else if (int_Font_Size_Pref == 3)
				speechText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						Biblespeech.font_large_dip);
		else
				speechText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						Biblespeech.font_medium_dip);
		imprisha_font = Typeface.createFromAsset(getAssets(),
				"fonts/IMPRISHA.TTF");
		scriptbl_font = Typeface.createFromAsset(getAssets(),
				"fonts/SCRIPTBL.TTF");
		segoeuib_font = Typeface.createFromAsset(getAssets(),
				"fonts/SEGOEUIB.TTF");

		// The chapter header always uses this face, whatever the type preference is.
		cv.setTypeface(imprisha_font);
		if (int_Font_Type_Pref == 1)
				speechText.setTypeface(imprisha_font);
		else if (int_Font_Type_Pref == 2)
				speechText.setTypeface(scriptbl_font);
		else if (int_Font_Type_Pref == 3)
				speechText.setTypeface(segoeuib_font);
		else
				speechText.setTypeface(segoeuib_font);
		
		// Color preference 1 to 3 picks one of three colors, and any other value gives the first.
		if (int_Font_Color_Pref == 1)
				speechText.setTextColor(Color.parseColor("#000000"));
		else if (int_Font_Color_Pref == 2)
				speechText.setTextColor(Color.parseColor("#b22222"));
		else if (int_Font_Color_Pref == 3)
				speechText.setTextColor(Color.parseColor("#0000ff"));
		else
				speechText.setTextColor(Color.parseColor("#000000"));
		
		// Create the interstitial.
		interstitial = new InterstitialAd(this);
		// The interstitial starts loading now, and displayInterstitial shows it only once isLoaded
		// is true.
		interstitial.setAdUnitId(getResources().getString(R.string.AdMobID));

		// Create ad request.
		AdRequest adRequest_i = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest_i);

		adViewAM_1 = new AdView(this);
		adViewAM_1.setAdSize(AdSize.SMART_BANNER);
		adViewAM_1.setAdUnitId(getResources().getString(R.string.AdMobID));

		AdRequest.Builder adRequest_sb = new AdRequest.Builder();

		chapter_spinner = (Spinner) findViewById(R.id.chapter_spinner);
		verse_spinner = (Spinner) findViewById(R.id.verse_spinner);

		LinearLayout AM_1 = (LinearLayout) findViewById(R.id.ad_text_to_speechAdLayout);
		AM_1.addView(adViewAM_1);

		adViewAM_1.loadAd(adRequest_sb.build());

		chapterline = 0;
		// The utterance ID must be in the map before the first speak call, or no completion is
		// reported and SpeakLineAsync waits forever.
		myHashAlarm = new HashMap<String, String>();

		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				"line_read");

		// The bookmark writers and the reading code use these instance copies and do not read the
		// static values.
		indexfilename = IndexFileName;
		bookfilename = BookFileName;
		language = Language;
		authorbook = Author;
		titlebook = Title;
		
		chapterline = ChapterLine;
		chaptertitle = ChapterTitle;
		chaptersub = ChapterSubTitle;
		lastbookline = LastBookLine;
		
		currentChapter = 0;
		setTitle(titlebook);
		
		// Comma-separated resource lists; only items followed by a comma are taken
		String excluded_words = getResources().getString(
				R.string.excluded_words);
		String excluded_words_red = getResources()
				.getString(R.string.excluded_words_red);
		String temp = "";
		// For example "and,the," gives [and, the], while "and,,the," also adds an empty string
		// between them.
		for (int i = 0; i < excluded_words.length(); i++) {
			if (excluded_words.charAt(i) != ',') {
				temp = temp + excluded_words.charAt(i);
			} else {
				excludedWordList.add(temp);
				temp = "";
			}
		}
		temp = "";
		for (int i = 0; i < excluded_words_red.length(); i++) {
			if (excluded_words_red.charAt(i) != ',') {
				temp = temp + excluded_words_red.charAt(i);
			} else {
				excludedWordListRed.add(temp);
				temp = "";
			}
		}
		String paused_words = getResources().getString(R.string.paused_words);
		temp = "";
		for (int i = 0; i < paused_words.length(); i++) {
			if (paused_words.charAt(i) != ',') {
				temp = temp + paused_words.charAt(i);
			} else {
				pausedWordList.add(temp);
				temp = "";
			}
		}

		// replacedCharsetList.get(i) is replaced by replacingCharsetList.get(i) in SpeakLineAsync,
		// so the replacing list needs at least as many items as the replaced one.
		String replaced_chars = getResources().getString(R.string.replaced_chars);
		temp = "";
		for (int i = 0; i < replaced_chars.length(); i++) {
			if (replaced_chars.charAt(i) != ',') {
				temp = temp + replaced_chars.charAt(i);
			} else {
				replacedCharsetList.add(temp);
				temp = "";
			}
		}
		String replacing_chars = getResources().getString(
				R.string.replacing_chars);
		temp = "";
		for (int i = 0; i < replacing_chars.length(); i++) {
			if (replacing_chars.charAt(i) != ',') {
				temp = temp + replacing_chars.charAt(i);
			} else {
				replacingCharsetList.add(temp);
				temp = "";
			}
		}
		for (int i = 0; i < excludedWordList.size(); i++) {
			Log.i(DEBUG_TAG,
					("DARIO_REPL: excludedWordList[" + i + "]: " + excludedWordList
							.get(i)));
		}
		for (int i = 0; i < excludedWordListRed.size(); i++) {
			Log.i(DEBUG_TAG,
					("DARIO_REPL: excludedWordListRed[" + i + "]: "
							+ excludedWordListRed.get(i)));
		}
		for (int i = 0; i < pausedWordList.size(); i++) {
			Log.i(DEBUG_TAG,
					("DARIO_REPL: pausedWordList[" + i + "]: " + pausedWordList
							.get(i)));
		}
		for (int i = 0; i < replacedCharsetList.size(); i++) {
			Log.i(DEBUG_TAG,
					("DARIO_REPL: replacedCharsetList[" + i + "]: " + replacedCharsetList
							.get(i)));
		}
		for (int i = 0; i < replacingCharsetList.size(); i++) {
			Log.i(DEBUG_TAG,
					("DARIO_REPL: replacingCharsetList[" + i + "]: " + replacingCharsetList
							.get(i)));
		}
		
		// Must run before the chapter list is built and before any ChapterForLineNew call, since
		// it fills newChapters and sets chaptercount.
		newChapters = readCSVFileCE();
		for (int i = 0; i < chaptercount; i++)
			newChapters[i].DisplayChapterElement();
		// From API 14 the engine named in the TTS_Engine_Pref preference is requested. onInit is
		// called later, once the engine is ready.
		if (Biblespeech.api_version >= 14)
			mTts = new TextToSpeech(this, this, string_TTS_Engine_Pref);
		else
			mTts = new TextToSpeech(this, this);
		Log.i(DEBUG_TAG, "DARIO_ENGINE Engine: " + string_TTS_Engine_Pref);
		if (mTts==null)
			speechText.setText(getResources().getString(R.string.TTS_Engine_Err_msg));
		// Book path is the prefix resource followed by the book file name. Every reader in this
		// class opens this same file.
		nomefile = getResources().getString(R.string.prefix_nome_file)
				+ bookfilename;
		file = new File(nomefile);

		EditText search_evb = (EditText) findViewById(R.id.search);
		final InputMethodManager inputManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		float width = metrics.widthPixels;
		// The search box gets two thirds of the screen width, converted to dp and capped at 268
		// dp. For example 1440 px at 480 dpi gives 960 px, which is 320 dp, capped to 268 dp, so
		// the box is 804 px wide and 40 dp tall.
		float scaled_width = width / (float)1.5;
		float width_dp = convertPixelsToDp(scaled_width, this);
		int width_int = (int)width_dp;
		int max_search_width=268;
		
		Log.i(DEBUG_TAG,
				("DARIO_WIDTH: width in pixels = " + width));
		Log.i(DEBUG_TAG,
				("DARIO_WIDTH: width scaled = " + scaled_width));
		Log.i(DEBUG_TAG,
				("DARIO_WIDTH: width in dpi = " + width_dp));
		Log.i(DEBUG_TAG,
				("DARIO_WIDTH: width integer =  " + width_int));
		if(width_int <= max_search_width )
			max_search_width = width_int;
		search_evb.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(max_search_width, this),(int) convertDpToPixel(40, this)));
		
		mAgainButton = (Button) findViewById(R.id.end_button);
		// This button saves only the last-bookmark file and exits. Save also writes the named
		// bookmark first.
		mAgainButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toofast = 0;

				// remove previous Bookmarkfile and write current bookmark to a
				// file
				LastBookmarkCSVFile();
				ShutdownTtsMusic();
				kill_sleep = true;
				finish();
			}
		});
		mFwdButton = (Button) findViewById(R.id.fwd_button);
		mFwdButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toofast = 0;

				c = Calendar.getInstance();

				// PressedAsync disables the navigation buttons for about 800 ms so that repeated
				// taps cannot stack jumps.
				PressedAsync mtask_pressed = new PressedAsync();
				mtask_pressed.execute();

				// Find next chapter in file.
				ChapterForLineNew(currentline,FWD_CASE);
				// Progress is a whole percentage: currentline 250 of lastbookline 1000 gives 25.
				if (lastbookline > 0)
						mProgress.setProgress(currentline * 100 / lastbookline);

				mTts.stop();
			}
		});
		mRewButton = (Button) findViewById(R.id.rew_button);
		mRewButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toofast = 0;

				c = Calendar.getInstance();

				PressedAsync mtask_pressed = new PressedAsync();
				mtask_pressed.execute();

				// Find previous chapter in file.
				ChapterForLineNew(currentline,REW_CASE);
				if (lastbookline > 0)
						mProgress.setProgress(currentline * 100 / lastbookline);

				mTts.stop();
			}
		});

		mPlayButton = (Button) findViewById(R.id.play_button);

		mPlayButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toofast = 0;

				// Resuming speaks liney again with the same utterance ID. With pausepressed now
				// false, its completion sets speak_completed, and the SpeakLineAsync that was
				// waiting through the pause continues to the next line.
				if (freetopressplay) {
					freetopresspause = true;
					freetopressplay = false;
					pausepressed = false;

					mRewButton.setBackgroundResource(R.drawable.rew_sel);
					mFwdButton.setBackgroundResource(R.drawable.fwd_sel);
					mPauseButton.setBackgroundResource(R.drawable.pause_sel);
					mPlayButton.setBackgroundResource(R.drawable.b_play_grey);
					mGotoButton.setBackgroundResource(R.drawable.play_sel);
					mSearchButton.setBackgroundResource(R.drawable.play_sel);
					mGotoButton.setEnabled(true);
					chapter_spinner.setEnabled(true);
					verse_spinner.setEnabled(true);
					mSearchButton.setEnabled(true);
					search_evb.setEnabled(true);
					
					mTts.speak(liney, TextToSpeech.QUEUE_FLUSH,
							myHashAlarm);
				}
			}
		});
		mPauseButton = (Button) findViewById(R.id.pause_button);
		mPauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toofast = 0;

				// pausepressed makes onUtteranceCompleted ignore any completion caused by
				// stopping, so the reading task keeps waiting until Play.
				// DefineMusicBackground(true, false) switches the music off at once and resets its
				// phase count.
				if (freetopresspause) {
					freetopresspause = false;
					freetopressplay = true;
					pausepressed = true;
					
					mRewButton.setBackgroundResource(R.drawable.b_rew_grey);
					mFwdButton.setBackgroundResource(R.drawable.b_fwd_grey);
					mPauseButton.setBackgroundResource(R.drawable.b_pause_grey);
					mPlayButton.setBackgroundResource(R.drawable.play_sel);
					mGotoButton.setBackgroundResource(R.drawable.play_sel);
					mSearchButton.setBackgroundResource(R.drawable.b_play_grey);
					mGotoButton.setEnabled(true);
					chapter_spinner.setEnabled(true);
					verse_spinner.setEnabled(true);
					mSearchButton.setEnabled(false);
					search_evb.setEnabled(false);

					mTts.stop();
					DefineMusicBackground(true, false);
				}
			}
		});

		mSaveButton = (Button) findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toofast = 0;

				// store current bookmark to a file
				BookmarkCSVFile();
				// remove previous Bookmarkfile and write current bookmark to a
				// file
				LastBookmarkCSVFile();
				ShutdownTtsMusic();
				kill_sleep = true;
				finish();
			}
		});

		mSettingsButton = (Button) findViewById(R.id.settings_button_text);
		Intent settings_intent = new Intent(this, Settings.class);
		mSettingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// These shared flags tell onResume and displayInterstitial that Settings was
				// opened from this screen.
				Biblespeech.engine_intent_from_settings = false;
				Biblespeech.settings_intent_from_cp = true;
				settings_intent.putExtra("Value1", "This value one for ActivityTwo ");
				settings_intent.putExtra("Value2", "This value two ActivityTwo");
				startActivityForResult(settings_intent, requestCodeForSettings);

			}
		});

		
		final TextView colon = (TextView) findViewById(R.id.colon);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
				ChaptersList);
		
		final ArrayAdapter<String> adapter_verses = new ArrayAdapter<String>(this, R.layout.spinner_item,
				VersesList);

		adapter.setDropDownViewResource(R.layout.special_spinner_dropdown);
		adapter_verses.setDropDownViewResource(R.layout.special_spinner_dropdown);


		mGotoButton = (Button) findViewById(R.id.goto_button);

		// Only index titles that contain the chapter word are listed, and the code then takes
		// spinner position p as chapter number p + 1.
		ChaptersList.clear();
		for (int i=0; i < chaptercount; i++){
			if(newChapters[i].GetTitle().contains(getResources().getString(
					R.string.chapter_text)))
				ChaptersList.add(newChapters[i].GetTitle());
		}
		
		// A title with no digit leaves both indices at 0, so its first character is parsed. When
		// that is not a digit, the NumberFormatException branch hides the chapter and verse
		// controls.
		if (chapterline!=0) {
			// The chapter number spans from the first digit of the title to the next digit after it
			int first_digit_index = 0, last_digit_index = 0;
			try {
			for (int i = 0; i < chaptertitle.length(); i++) {
				if (Character.isDigit(chaptertitle.charAt(i))) {			
					first_digit_index=i;
					last_digit_index=i;
					i=chaptertitle.length();
				}
				
			}
			// For example, "Chapter 12" yields indices 8 and 9 and parses "12", while "Chapter 5"
			// keeps both at 8 and parses "5". The span ends at the last digit, so "Chapter 123"
			// parses as 123. In "Chapter 1 part 2" the span reaches the later digit and fails to
			// parse.
			for (int i = 1 + first_digit_index; i < chaptertitle.length(); i++) {
				if (Character.isDigit(chaptertitle.charAt(i))) {			
					last_digit_index=i;
				}
				
			}
			
			
			currentChapter = Integer.parseInt(chaptertitle.substring(first_digit_index, last_digit_index+1));
			Log.i(DEBUG_TAG,
					"DARIO_CH_VS currentChapter = " + currentChapter);

		} catch (StringIndexOutOfBoundsException e) {}
		catch (NumberFormatException e) {
			chapter_spinner.setVisibility(View.GONE);
			verse_spinner.setVisibility(View.GONE);
			colon.setVisibility(View.GONE);
			mGotoButton.setVisibility(View.GONE);
		}
		
		} else {
			currentChapter = 1;
			Log.i(DEBUG_TAG, "DARIO_CH_VS: line: " + line);
		}
		// Spinner positions are 0-based, so chapter 3 selects position 2.
		int selected_chapter=currentChapter - 1;
		Log.i(DEBUG_TAG,
				"DARIO_CH_VS: selection = " + selected_chapter);
		
		// Fills VersesList for the starting chapter before its adapter is attached.
		FindVersesString(currentChapter);
		
		chapter_spinner.setAdapter(adapter);
		verse_spinner.setAdapter(adapter_verses);
		chapter_spinner.setSelection(selected_chapter);
		chapter_spinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						int selected_chapter = position+1;
						Log.i(DEBUG_TAG,
								"DARIO_SEARCH: selected_chapter (inside onItemSelected) = " +selected_chapter);
						// Re-setting the adapter makes the verse spinner show the list that
						// FindVersesString just refilled, and the verse selection returns to the
						// first entry.
						FindVersesString(selected_chapter);
						verse_spinner.setAdapter(adapter_verses);
						verse_spinner.setSelection(0);

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		verse_spinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		mGotoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				try {
					
					// If a spinner has no selection, trim throws, the exception is logged, and the
					// goto values from the previous press are used.
					gotoChapter = (String) chapter_spinner.getSelectedItem();
					
					gotoChapter = gotoChapter.trim();			
					gotoChapter_int = chapter_spinner
							.getSelectedItemPosition() + 1;
					gotoString = (String) verse_spinner.getSelectedItem();
					
					gotoString = gotoString.trim();
					gotoString_int = verse_spinner
							.getSelectedItemPosition()+1;
				} catch (Exception e) {
					Log.d(DEBUG_TAG, "DARIO: Exception ee");
				}

				PressedAsync mtask_pressed = new PressedAsync();
				mtask_pressed.execute();

				try {
					FindGotoString(gotoChapter, gotoString,
							gotoChapter_int, gotoString_int);
				} catch (Exception e) {
					Log.w(DEBUG_TAG,
							"GIU20:In onclick GoTo - Exception Fired is:" + e);
					String verse_not_found = getResources().getString(
							R.string.verse_not_found);
					Toast toast = Toast.makeText(getBaseContext(),
							verse_not_found, Toast.LENGTH_LONG);

					toast.setGravity(Gravity.CENTER, 0, -200);
					toast.show();
				}

				if (lastbookline > 0)
						mProgress.setProgress(currentline * 100 / lastbookline);
				// While reading, stopping speech lets the chain continue from the new currentline.
				// While paused no task will move on, so the activity restarts from the ChapterLine
				// that FindGotoString stored.
				if (!pausepressed)
						mTts.stop();
				else
					RestartBiblespeechsoloIntent();

				panel.setOpen(false, true);

			}

		});

		if (getString(R.string.Ch_Vs_visibility).contains("OFF")) {
			chapter_spinner.setVisibility(View.GONE);
			verse_spinner.setVisibility(View.GONE);
			colon.setVisibility(View.GONE);
			mGotoButton.setVisibility(View.GONE);
		}

		mSearchButton = (Button) findViewById(R.id.search_button);

		mSearchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// The keyboard is hidden before the search runs so the result is not covered.
				inputManager.hideSoftInputFromWindow(search_evb.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				searchStringCurrent = search_evb.getText().toString();
				if (searchStringCurrent.equalsIgnoreCase(searchString)) {
					newSearch = false;
				} else {
					searchString = searchStringCurrent;
					newSearch = true;
				}

				PressedAsync mtask_pressed = new PressedAsync();
				mtask_pressed.execute();

				try {
					FindSearchString(searchString,newSearch);
				} catch (Exception e) {
					Log.w(DEBUG_TAG,
							"GIU20:In onclick Search - Exception Fired is:" + e);
					String string_not_found = getResources().getString(
							R.string.string_not_found);
					Toast toast = Toast.makeText(getBaseContext(),
							string_not_found, Toast.LENGTH_LONG);

					toast.setGravity(Gravity.CENTER, 0, -200);
					toast.show();
				}
				if (lastbookline > 0)
						mProgress.setProgress(currentline * 100 / lastbookline);
				mTts.stop();

				panel.setOpen(false, true);

			}

		});

		if (getString(R.string.searchtext_visibility).contains("OFF")) {
			search_evb.setVisibility(View.GONE);
			mSearchButton.setVisibility(View.GONE);
		}

		// The handler is created on the main thread, so handleMessage updates views there even
		// though SpeakLineAsync posts from a background thread. It reloads settings on every
		// message, so changes made in Settings show from the next line on.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LoadSettings();
				if (int_Font_Size_Pref == 1)
						speechText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								Biblespeech.font_small_dip);
				else if (int_Font_Size_Pref == 2)
						speechText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								Biblespeech.font_medium_dip);
				else if (int_Font_Size_Pref == 3)
						speechText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								Biblespeech.font_large_dip);
				else
						speechText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								Biblespeech.font_medium_dip);
				if (int_Font_Type_Pref == 1)
						speechText.setTypeface(imprisha_font);
				else if (int_Font_Type_Pref == 2)
						speechText.setTypeface(scriptbl_font);
				else if (int_Font_Type_Pref == 3)
						speechText.setTypeface(segoeuib_font);
				else
						speechText.setTypeface(segoeuib_font);
				if (int_Font_Color_Pref == 1)
						speechText.setTextColor(Color.parseColor("#000000"));
				else if (int_Font_Color_Pref == 2)
						speechText.setTextColor(Color.parseColor("#b22222"));
				else if (int_Font_Color_Pref == 3)
						speechText.setTextColor(Color.parseColor("#0000ff"));
				else
						speechText.setTextColor(Color.parseColor("#000000"));
				speechText.setText(line2);
			}
		};
		// Must be set before onInit starts the first SpeakLineAsync, which reads from this
		// position.
		currentline = chapterline;
		Log.i(DEBUG_TAG, "DARIO: completed onCreate");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    if(requestCode == requestCodeForSettings) {
		        // Leaving Settings cancelled reapplies fonts and colors through the handler.
		        if(resultCode == Activity.RESULT_CANCELED){

		        	msg= handler.obtainMessage();
					b.putInt("total", currentline);
					msg.setData(b);
					
					handler.sendMessage(msg);
		        }
		    }
		}
	
	@Override
	public void onResume() {
		super.onResume();

		Log.i(DEBUG_TAG,
				"GIU30 in onResume - engine_intent_from_settings="
						+ Biblespeech.engine_intent_from_settings + " settings_intent_from_cp= "+Biblespeech.settings_intent_from_cp);
		
		// Both flags set means Settings was opened from here and reported an engine change. The
		// bookmark is saved and the activity closes.
		if (Biblespeech.engine_intent_from_settings && Biblespeech.settings_intent_from_cp) {
			LastBookmarkCSVFile();
			ShutdownTtsMusic();
			kill_sleep = true;
			finish();
		}

		// If the flags are still in the state the Settings button left them, Settings is opened
		// again with the panel open.
		if (!Biblespeech.engine_intent_from_settings && Biblespeech.settings_intent_from_cp) {
			Intent intent = new Intent(this, Settings.class);
			panel.setOpen(true, false);
			intent.putExtra("Value1", "This value one for ActivityTwo ");
			intent.putExtra("Value2", "This value two ActivityTwo");
			startActivityForResult(intent,this.requestCodeForSettings);
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with reportActivityStop in onStop so analytics sees this screen's visible time.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		Log.i(DEBUG_TAG, "GIU30 in onStart");
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.i(DEBUG_TAG, "GIU30 in onStop");
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onDestroy() {
		Log.i(DEBUG_TAG,
				"GIU30 in onDestroy");
		super.onDestroy();
		// Stops the engine and closes the shared reader but leaves the music. The player is
		// released here only if the last DefineMusicBackground call asked for shutdown, and errors
		// from a player that is already released are caught.
		ShutdownTts();
		try{
			if (player_background != null) {
				player_background.setLooping(false);
				player_background.pause();
				if (shutdownplayer)
					player_background.release();
			}
			if (mtask_fadeout_music != null) 
					mtask_fadeout_music=null;	
		}
		catch(Exception e){e.printStackTrace();}
		
		fadeoutmusic_ongoing=false;
		
		Log.i(DEBUG_TAG,
				"GIU9: onDestroy - displayInterstitial");
		
	}

	@Override
	public void onInit(int status) {
		Log.i(DEBUG_TAG,
				"GIU30 in onInit");
		// On failure nothing starts reading. On success this is the single place that starts the
		// SpeakLineAsync chain, after clearing kill_sleep and registering the completion listener.
		if (status == TextToSpeech.SUCCESS) {
			if (!bool_skip_DefineLocale_Pref)
					DefineLocale();
			mAgainButton.setEnabled(true);
			speak_completed = false;
			kill_sleep = false;

			pausepressed = false;
			if (lastbookline > 0){
				mProgress.setProgress(currentline * 100 / lastbookline);}

			mTts.setOnUtteranceCompletedListener(this);
			SpeakLineAsync new_mSpeakAsync = new SpeakLineAsync();
			new_mSpeakAsync.execute();
			Log.i(DEBUG_TAG, "DARIO: completed onInit");
		}

	}

	@Override
	public void onUtteranceCompleted(String uttId) {
		Log.v(DEBUG_TAG,
				"GIU12 In Onutterancecompleted for uttId: " + uttId
						+ " currentline" + currentline);
		// The engine calls this from one of its own threads, and SpeakLineAsync polls the flag it
		// sets. A completion during a pause is ignored so that reading does not move on.
		if (!pausepressed)
				speak_completed = true;
		c = Calendar.getInstance();

	}

	public void JumpToLine(int destinationline, BufferedReader bufRdr) {
		// this function does not update currentline variable

		int indice = 0;
		while (indice < destinationline - 1) {
			try {
				line = bufRdr.readLine();
				indice++;
			} catch (Exception e) {
				break;
			}
		}
	}

	public void DefineVoicePitch() {

		// Pitch preference 1 to 5 maps to Pitch1 to Pitch5. Any other value leaves the engine's
		// pitch unchanged.
		if (int_Voice_Pitch_Pref == 1)
				mTts.setPitch((float) Pitch1);
		else if (int_Voice_Pitch_Pref == 2)
				mTts.setPitch((float) Pitch2);
		else if (int_Voice_Pitch_Pref == 3)
				mTts.setPitch((float) Pitch3);
		else if (int_Voice_Pitch_Pref == 4)
				mTts.setPitch((float) Pitch4);
		else if (int_Voice_Pitch_Pref == 5)
				mTts.setPitch((float) Pitch5);
	}

	public void DefineVoiceSpeed() {

		// Speed preference 1 to 5 maps to SpeechRate1 to SpeechRate5. Any other value leaves the
		// engine's rate unchanged.
		if (int_Voice_Speed_Pref == 1)
				mTts.setSpeechRate((float) SpeechRate1);
		else if (int_Voice_Speed_Pref == 2)
				mTts.setSpeechRate((float) SpeechRate2);
		else if (int_Voice_Speed_Pref == 3)
				mTts.setSpeechRate((float) SpeechRate3);
		else if (int_Voice_Speed_Pref == 4)
				mTts.setSpeechRate((float) SpeechRate4);
		else if (int_Voice_Speed_Pref == 5)
				mTts.setSpeechRate((float) SpeechRate5);
	}

	public void DefineLocale() {
		// Locale preference 0, the LoadSettings default, falls to the else branch and gets
		// locale1.
		if (int_Locale_Pref == 1)
			mTts.setLanguage(Biblespeech.locale1);
		else if (int_Locale_Pref == 2)
			mTts.setLanguage(Biblespeech.locale2);
		else if (int_Locale_Pref == 3)
			mTts.setLanguage(Biblespeech.locale3);
		else if (int_Locale_Pref == 4)
			mTts.setLanguage(Biblespeech.locale4);
		else if (int_Locale_Pref == 5)
			mTts.setLanguage(Biblespeech.locale5);
		else
			mTts.setLanguage(Biblespeech.locale1);

		Log.i(DEBUG_TAG,
				"GIU11: DefineLocale: int_Locale_Pref= "
						+ int_Locale_Pref);
	}

	public void DefineMusicBackground(boolean forced_pause, boolean shutdown) {
		Log.i(DEBUG_TAG,
				"GIU2: Entered in DefineMusicBackground("+forced_pause+","+shutdown+")");
		// Music stays on for TimeMusicOn calls, then off for TimeMusicOff calls
		if (MusicBackgroundOn) {
			// Traced from counter 0 with music on: calls 1 to 15 keep it on, call 16 resets the
			// counter and turns it off, calls 17 to 19 count 1 to 3, and call 20 turns it back on.
			if ((++CallDefineMusicBackground) % TimeMusicOn == 0) {
				CallDefineMusicBackground = 0;
				MusicBackgroundOn = false;
			}
		} else if ((++CallDefineMusicBackground) % TimeMusicOff == 0) {
			CallDefineMusicBackground = 0;
			MusicBackgroundOn = true;
		}
		// After a forced pause the counter restarts at 0 in the off phase, so the fourth later
		// call turns music back on.
		if (forced_pause) {
			CallDefineMusicBackground = 0;
			MusicBackgroundOn = false;
		}
		shutdownplayer=shutdown;
		Log.i(DEBUG_TAG,
				"GIU2 CallDefineMusicBackground = "
						+ CallDefineMusicBackground + "  MusicBackgroundOn = "
						+ MusicBackgroundOn + " shutdownplayer = "
						+ shutdownplayer + " int_Music_Background_Pref"+int_Music_Background_Pref);
		float step_volume = 0;
		try {
		// Music plays only with a nonzero preference, no shutdown, and the on phase. Preference 1
		// to 4 picks VolumeBackground1 to 4, and any other value does nothing here.
		if ((int_Music_Background_Pref != 0) && (!shutdownplayer) &&  (MusicBackgroundOn)  ) {
			if (int_Music_Background_Pref == 1) {
				if (!player_background.isLooping()) {
					player_background.setLooping(true);
					player_background.start();
					// Fade-in runs 11 steps (0/10 to 10/10 of the level) with 300 ms sleeps, which
					// blocks the calling thread for about 3.3 s. It only happens when the player
					// was not already looping, and every such call runs in a background task.
					for (; step_volume <= 10; ++step_volume) {
						player_background.setVolume(step_volume
								* VolumeBackground1 / 10, step_volume
								* VolumeBackground1 / 10);
						SystemClock.sleep(300);
					}
				} else
					if (MaxVolume!=VolumeBackground1)
						player_background.setVolume(VolumeBackground1,
							VolumeBackground1);

				MaxVolume = VolumeBackground1;

			} else if (int_Music_Background_Pref == 2) {
				if (!player_background.isLooping()) {
					player_background.setLooping(true);
					player_background.start();
					for (; step_volume <= 10; ++step_volume) {
						player_background.setVolume(step_volume
								* VolumeBackground2 / 10, step_volume
								* VolumeBackground2 / 10);
						SystemClock.sleep(300);
					}
				} else
					if (MaxVolume!=VolumeBackground2)
						player_background.setVolume(VolumeBackground2,
							VolumeBackground2);

				MaxVolume = VolumeBackground2;

			} else if (int_Music_Background_Pref == 3) {
				if (!player_background.isLooping()) {
					player_background.setLooping(true);
					player_background.start();
					for (; step_volume <= 10; ++step_volume) {
						player_background.setVolume(step_volume
								* VolumeBackground3 / 10, step_volume
								* VolumeBackground3 / 10);
						SystemClock.sleep(300);
					}
				} else
					if (MaxVolume!=VolumeBackground3)
						player_background.setVolume(VolumeBackground3,
							VolumeBackground3);

				MaxVolume = VolumeBackground3;

			} else if (int_Music_Background_Pref == 4) {
				if (!player_background.isLooping()) {
					player_background.setLooping(true);
					player_background.start();
					for (; step_volume <= 10; ++step_volume) {
						player_background.setVolume(step_volume
								* VolumeBackground4 / 10, step_volume
								* VolumeBackground4 / 10);
						SystemClock.sleep(300);
					}
				} else
					if (MaxVolume!=VolumeBackground4)
					player_background.setVolume(VolumeBackground4,
							VolumeBackground4);

				MaxVolume = VolumeBackground4;

			}
		} else if (player_background.isLooping()) {
				if (player_background != null) {
					player_background.setLooping(false);
					player_background.pause();
					if (shutdownplayer)
						player_background.release();	
				}	
				Log.i(DEBUG_TAG,
						"GIU2 invoke fadeOutBackgroundMusic() in DefineMusicBackground; fadeoutmusic_ongoing = "+ fadeoutmusic_ongoing);
				if (!fadeoutmusic_ongoing)
					fadeOutBackgroundMusic();
		}
		Log.i(DEBUG_TAG, "GIU5: MaxVolume = " + MaxVolume);
		
		
		} catch (Exception e) { }
	}

	public void fadeOutBackgroundMusic() {
		// Runs on the thread pool, so its 110 ms sleeps do not wait behind the serial executor
		// used by the reading tasks.
		mtask_fadeout_music = (FadeOutMusic) new FadeOutMusic().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void ShutdownTtsMusic() {
		
		// Ends the session fully. It stops and shuts down the engine, closes the shared reader and
		// logs the failure if the reader is null or already closed, then passes shutdown=true so
		// that stopping the music also releases the player.
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		try {
			bufRdr.close();
		} catch (Exception e) {
			System.out.println("Exception Fired is:" + e);
			Log.w(DEBUG_TAG,
					"GIU11 In method ShutdownTtsMusic - Exception Fired is:" + e);
		}
		
		DefineMusicBackground(false, true);
		
	}

	// Same as ShutdownTtsMusic without the music call. onDestroy uses it and handles the player
	// itself.
	private void ShutdownTts() {
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}

		try {
			bufRdr.close();
		} catch (Exception e) {
			System.out.println("Exception Fired is:" + e);
			Log.w(DEBUG_TAG,
					"GIU11 In method ShutdownTts - Exception Fired is:" + e);
		}
	}

	public static String removeCharAt(String s, int pos) {
		// pos must be from 0 to s.length() - 1. For example removeCharAt("a-b", 1) returns "ab".
		return s.substring(0, pos) + s.substring(pos + 1);

	}

	public CharSequence highlightWords(String textToHighlight) {

		  SpannableStringBuilder spanStr2 = new SpannableStringBuilder(textToHighlight);
          try {
             // searchString is used as a regular expression, and both sides are lowercased to
             // match case-insensitively, so "lo.e" marks "Love". A pattern that does not compile
             // returns the text without highlights.
             matcher = Pattern.compile(searchString.toLowerCase()).
                   matcher(textToHighlight.toLowerCase());
          }
          catch (PatternSyntaxException e){
        	  return textToHighlight;
          }
          while (matcher.find()) {
             int start = matcher.start();
             int end = matcher.end();
             spanStr2.setSpan(new BackgroundColorSpan(0xFF888888),
                   start, end, 0);
          }
          return spanStr2;
    
	}

	// Reads Index_ plus the book file name, skipping the header row. Each row is title line
	// number, title, sub line number and subtitle, so "120,Chapter 3,121,Intro" stores 120 and
	// "Chapter 3". Any read or parse error returns the rows stored so far.
	public ChapterElement[] readCSVFileCE() {
		ChapterElement[] chapterelements = new ChapterElement[MAX_CHAPTERS];
		int i = 0;

		for (int index = 0; index < MAX_CHAPTERS; index++) {
			chapterelements[index]=new ChapterElement();
		}

		try {

			String my_filename = getResources().getString(
					R.string.prefix_nome_file)
					+ "Index_" + bookfilename;
			File file = new File(my_filename);

			// open the file for reading
			BufferedReader buffreader = new BufferedReader(new FileReader(file));
			// skip the header line
			String csvline = buffreader.readLine();

			csvline = buffreader.readLine();
			while (csvline != null) {
				// Counted before the row is parsed, so a row that fails to parse is still counted.
				chaptercount++;
				StringTokenizer st = new StringTokenizer(csvline, ",");

				int linetitlenum = Integer.parseInt(st.nextToken().trim());
				String temp_title = st.nextToken();

				chapterelements[i].SetTitleChapterElement(linetitlenum, temp_title);
				
				int linesubnum = Integer.parseInt(st.nextToken().trim());
				String temp_sub= st.nextToken();
				chapterelements[i].SetSubChapterElement(linesubnum, temp_sub);
				csvline = buffreader.readLine();
				i++;
			}
			buffreader.close();
		} catch (Exception e) {
			return chapterelements;
		}

		return (chapterelements);

	}

	void ChapterForLineNew(int nowline, int casenum) {
		int i; 
		
		if (casenum == FWD_CASE) {
			// Takes the first entry up to index chaptercount-2 whose title line is at or after
			// nowline. With titles at 10, 50, 90, 130, 170 and nowline 51, currentline becomes 90.
			// If the entry found is at chaptercount-2, for example 130 for nowline 100, the
			// position is set and the activity finishes.
			for (i = 0; i < (chaptercount-1); i++) {
				if (nowline <= newChapters[i].GetLineNumTitle()) {
					currentline = newChapters[i].GetLineNumTitle();
					chapterline = currentline;	
					chaptertitle = newChapters[i].GetTitle();
					chaptersub = newChapters[i].GetSubTitle();
					if (i == (chaptercount-2) )
						finish();
					else
						i=chaptercount-1;
				}
			}
		} else if (casenum == REW_CASE) {
			// Takes the first entry from index 2 on whose title line is at or after nowline, and
			// moves two entries back. With titles at 10, 50, 90, 130, 170 and nowline 95, entry
			// 130 matches and reading moves to 50. If no entry matches, nothing changes.
			for (i = 2; i < chaptercount; i++) {
				if (nowline <= newChapters[i].GetLineNumTitle()) {
					currentline = newChapters[i - 2].GetLineNumTitle();
					chapterline = currentline;
					chaptertitle = newChapters[i - 2].GetTitle();
					chaptersub = newChapters[i - 2].GetSubTitle();
					i=chaptercount;
				}
			}
		} else if (casenum == NORM_CASE) {
			Log.i(DEBUG_TAG, "DARIO_CHAPTER nowline = " + nowline);
			// Sets only chaptertitle: it uses the entry before the first one whose title line is
			// greater than nowline, or entry 0 when that first one is entry 0. With nowline 95 and
			// titles 10, 50, 90, 130, the title of 90 is used. If no visited entry is greater,
			// chaptertitle keeps its value.
			for (i = 0; i < (chaptercount-1); i++) {
				if (nowline < newChapters[i].GetLineNumTitle()) {
					try {
						if (i > 0)
							chaptertitle = newChapters[i -1].GetTitle();
						else
							chaptertitle = newChapters[0].GetTitle();
					} catch (ArrayIndexOutOfBoundsException e) {
						Log.w(DEBUG_TAG, "DARIO_CHAPTER ArrayIndexOutOfBoundsException = " + e);
					}
					i=chaptercount-1;
					Log.i(DEBUG_TAG, "DARIO_CHAPTER currentline = " + currentline);
					Log.i(DEBUG_TAG,
							"DARIO_CHAPTER chaptertitle = " + chaptertitle);
				}
			}

		}

	}

	// Returns the index of occurrence n + 1 of c, counting from one, or -1 if there are not that
	// many. nthOccurrence("12 In the", ' ', 1) gives 5, the second space.
	public int nthOccurrence (String str, char c, int n) {
	    int pos = str.indexOf(c, 0);
	    while (n-- > 0 && pos != -1)
	        pos = str.indexOf(c, pos+1);
	    return pos;
	}
	
	void FindVersesString(int selected_chapter) {
		// Its own reader and line: the reading task uses the shared ones at the same time.
		BufferedReader bufRdr;
		String line;
		VersesList.clear();
		try {
			bufRdr = new BufferedReader(new FileReader(file));
			line = bufRdr.readLine();
			
			
			boolean chapter_found=false;
				
			Log.i(DEBUG_TAG, "DARIO_SEARCH4: currentChapter = "+selected_chapter);
			Log.i(DEBUG_TAG, "DARIO_SEARCH4: line: "+line);	
			
			// The header looked for is the chapter word, a space, the open parenthesis resource,
			// the number and the close parenthesis resource.
			String my_chapter = getResources().getString(
					R.string.chapter_text)
					+ " ";
			String my_optarentesis = getResources().getString(
					R.string.open_parenthesis_for_chapter);
					my_chapter= my_chapter + my_optarentesis;
			my_chapter=my_chapter + selected_chapter + 
					getResources().getString(R.string.close_parenthesis_for_chapter);
			while (line != null) {
				if (line.contains(my_chapter)) {
					chapter_found=true;
					Log.i(DEBUG_TAG, "DARIO_SEARCH3: line: "+line);
					break;
				}
				
			line = bufRdr.readLine();
			
			}
			if (chapter_found) {
				// Each "<number> " in the chapter's lines counts as one verse
				int verses_counter = 1;
				line = bufRdr.readLine();
				while (!line.contains(getResources().getString(
						R.string.chapter_text))) {
					Log.i(DEBUG_TAG, "DARIO_SEARCH4: line: "+line);	
					Pattern p = Pattern.compile("\\d+ ");
					Matcher m = p.matcher(line);
			        while (m.find()) {
			        	Log.i(DEBUG_TAG, "DARIO_CH_VS: index: " + verses_counter);
			        	VersesList.add(getResources().getString(
								R.string.verse_text)
								+ " " + String.valueOf(verses_counter));
			        	
			        	Log.i(DEBUG_TAG, "DARIO_CH_VS: line: "+line);	
						line = line.substring(nthOccurrence(line, ' ', 1) + 1);
						verses_counter++;
			        	
			        }
					line = bufRdr.readLine();
				}
			}
			bufRdr.close();
		} catch (Exception e) {
			}
	}
	
	
	void FindGotoString(String chapter, String verse, int chapter_int, int verse_int) {
		
		// Same as the old values, in case file not found or not typed
		// properly by user
		int previous_currentline = currentline;
		// Its own reader and line: the reading task uses the shared ones at the same time.
		BufferedReader bufRdr = null;
		String line;
		
		Log.i(DEBUG_TAG, "DARIO_CH_VS: gotoChapter is: "
				+ chapter);
		Log.i(DEBUG_TAG, "DARIO_CH_VS: gotoString is: " + verse);
		Log.i(DEBUG_TAG, "DARIO_CH_VS: gotoChapter_int is: "
				+ chapter_int);
		Log.i(DEBUG_TAG, "DARIO_CH_VS: gotoString_int is: " + verse_int);
		
		int currentline_temp = 0;
		try {
			bufRdr = new BufferedReader(new FileReader(file));
			line = bufRdr.readLine();
			
			// Finds the first line whose trimmed text contains the chapter title. currentline_temp
			// counts the lines read after the first, so a title on 1-based line L leaves it at L -
			// 1.
			while (!line.trim().contains(chapter)) {
				line = bufRdr.readLine();
				Log.i(DEBUG_TAG, "DARIO6: line = " + line);
				currentline_temp++;
			}
			
			Log.i(DEBUG_TAG, "DARIO6: Found gotoChapter!");
			Log.i(DEBUG_TAG, "DARIO6: Number to find: "
					+ verse.replace("Versiculo ", ""));
			
			line = bufRdr.readLine();
				
			if (!verse.equals(getResources().getString(
					R.string.verse_text)
					+ " 1")) {
				while (!line.contains(verse.replace(getResources().getString(
						R.string.verse_text), "").trim())) {
					Log.i(DEBUG_TAG, "DARIO6: line: " + line);
					Log.i(DEBUG_TAG,"DARIO6: not_contains: "+ (!line.contains(verse.replace(getResources().getString(
											R.string.verse_text), "").trim())));
					currentline_temp++;
					Log.i(DEBUG_TAG,"DARIO6: currentline_temp: "+ currentline_temp);
					
					line = bufRdr.readLine();
				}	
				currentline_temp++;

				Log.i(DEBUG_TAG, "DARIO6: line: " + line);
				Log.i(DEBUG_TAG,"DARIO6: not_contains: "+ (!line.contains(verse.replace(getResources().getString(R.string.verse_text),"").trim())));
				
			}
			bufRdr.close();

		} catch (Exception e) {
			Log.w(DEBUG_TAG,
					"GIU20: In FindGotoString - Exception Fired is:" + e);
			String verse_not_found = getResources().getString(
					R.string.verse_not_found);
			Toast toast = Toast.makeText(getBaseContext(), verse_not_found,
					Toast.LENGTH_LONG);

			toast.setGravity(Gravity.CENTER, 0, -200);
			toast.show();
			currentline = previous_currentline - 2;
			if (currentline < 0)
				currentline = 0;
			// The fallback stands; a restart opens there, in the chapter it had.
			ChapterLine = currentline;
			try { bufRdr.close(); } catch (Exception e1) { }
			return;
		}
		currentline = currentline_temp + 1;
		ChapterLine = currentline;
		ChapterTitle = chapter;
		Log.i(DEBUG_TAG, "DARIO6: currentline is: "
				+ currentline);
	}

	void FindSearchString(String stringsearched, boolean newSearch) {
		// Same as the old values, in case file not found or not typed
		// properly by user
		int previous_currentline = currentline;
		int search_start_line;
		// Its own reader and line: the reading task uses the shared ones at the same time.
		BufferedReader bufRdr = null;
		String line;
		
		// A repeated search starts right after the line being read (0-based index currentline - 2,
		// as currentline is the 1-based number of the next line to read), so pressing Search again
		// with the same text moves to the next match. A change in case alone counts as the same search.
		if (newSearch)
			search_start_line = 0;
		else
			search_start_line = currentline - 2;

		try {

			bufRdr = new BufferedReader(new FileReader(file));
			line = bufRdr.readLine();

			int toskip = 0;
			// Reaching end of file makes line null, and the exception leads to the not-found path
			// below.
			while (!line.toLowerCase().contains(stringsearched.toLowerCase())
					|| (toskip <= search_start_line)) {
				toskip++;
				line = bufRdr.readLine();
			}

			bufRdr.close();
			// An empty search matches the first line but is reported as not found. A match whose
			// 0-based index is not below lastbookline also counts as not found.
			if (toskip < lastbookline && !stringsearched.equals("")) {
				currentline = toskip + 1;

			} else {
				String string_not_found = getResources().getString(
						R.string.string_not_found);
				Toast toast = Toast.makeText(getBaseContext(),
						string_not_found, Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER, 0, -200);
				toast.show();
				currentline = previous_currentline - 2;
				if (currentline < 0)
					currentline = 0;
			}

		} catch (Exception e) {
			Log.w(DEBUG_TAG,
					"GIU20: In FindSearchString - Exception Fired is:" + e);
			try { bufRdr.close(); } catch (Exception e1) { }
			String string_not_found = getResources().getString(
					R.string.string_not_found);
			Toast toast = Toast.makeText(getBaseContext(), string_not_found,
					Toast.LENGTH_LONG);

			toast.setGravity(Gravity.CENTER, 0, -200);
			toast.show();

			currentline = previous_currentline - 2;
			if (currentline < 0)
				currentline = 0;
		}

	}

	public void BookmarkCSVFile() {
		String my_filename;

		Log.i(DEBUG_TAG,
				"GIU13: inside BookmarkCSVFile");

		
		// The file is deleted and then opened for append, so it always holds just one line: nine
		// comma-separated fields, with currentline as the sixth.
		my_filename = "Bookmark_" + bookfilename;
		this.deleteFile(my_filename);
		
		String bookmarkline = bookfilename + ", " + indexfilename + ", "
				+ language + ", " + authorbook + ", " + titlebook + ", "
				+ currentline + ", " + chaptertitle + ", " + chaptersub + ", " + lastbookline;
		FileOutputStream fosBookmark = null;
		try {
			fosBookmark = this.openFileOutput(my_filename,
					Context.MODE_APPEND);
			fosBookmark.write(bookmarkline.getBytes());
			fosBookmark.close();
			Log.i(DEBUG_TAG, "GIU13 APPEND File: " + my_filename);
		} catch (Exception e) {
			Log.w(DEBUG_TAG,
					"GIU13 In BookmarkCSVFile threw exception: " + e.getMessage());
		}
	}

	public void LoadSettings() {
		Biblespeechsolo.Settings_Pref = getSharedPreferences(
				Biblespeechsolo.PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		// Defaults when a key is missing: medium size, the third typeface, the first color, locale
		// 0, pitch and speed 3, music off, intro 1, and an empty engine name.
		Biblespeechsolo.int_Font_Size_Pref = Biblespeechsolo.Settings_Pref
				.getInt("Font_Size_Pref", 2);
		Biblespeechsolo.int_Font_Type_Pref = Biblespeechsolo.Settings_Pref
				.getInt("Font_Type_Pref", 3);
		Biblespeechsolo.int_Font_Color_Pref = Biblespeechsolo.Settings_Pref
				.getInt("Font_Color_Pref", 1);
		Biblespeechsolo.int_Locale_Pref = Biblespeechsolo.Settings_Pref.getInt(
				"Locale_Pref", 0);
		Log.i(DEBUG_TAG, "GIU11: LoadSettings: Locale Preference: "+ int_Locale_Pref);
		Biblespeechsolo.int_Voice_Pitch_Pref = Biblespeechsolo.Settings_Pref
				.getInt("Voice_Pitch_Pref", 3);
		Biblespeechsolo.int_Voice_Speed_Pref = Biblespeechsolo.Settings_Pref
				.getInt("Voice_Speed_Pref", 3);
		Biblespeechsolo.int_Music_Background_Pref = Biblespeechsolo.Settings_Pref
				.getInt("Music_Background_Pref", 0);
		Log.i(DEBUG_TAG,
				"GIU4: Biblespeechsolo: Music Background Preference: "
						+ Biblespeechsolo.int_Music_Background_Pref);
		Biblespeechsolo.int_Music_Intro_Pref = Biblespeechsolo.Settings_Pref
				.getInt("Music_Intro_Pref", 1);

		Biblespeechsolo.string_TTS_Engine_Pref = Biblespeechsolo.Settings_Pref
				.getString("TTS_Engine_Pref", "");
		Log.i(DEBUG_TAG, "GIU11: LoadSettings: string_TTS_Engine_Pref: "+ string_TTS_Engine_Pref);
		Biblespeechsolo.bool_skip_DefineLocale_Pref = Biblespeechsolo.Settings_Pref
				.getBoolean("skip_DefineLocale_Pref", false);
		Log.i(DEBUG_TAG, "GIU11: LoadSettings: bool_skip_DefineLocale_Pref: "+ bool_skip_DefineLocale_Pref);

	}

	

	public void displayInterstitial(int Interstitial_probability) {
		// Shows a loaded interstitial with the given percent probability,
		// unless coming from the settings screen
		if ((interstitial.isLoaded())
				&& (!Biblespeech.settings_intent_from_cp)
				&& (Interstitial_probability > new Random().nextInt(99) + 1))
			interstitial.show();
	}

	public void LastBookmarkCSVFile() {
		String my_last_filename;

		my_last_filename = "LastBM_" + bookfilename;
		// Replaced on every exit. It has the same nine fields as the named bookmark plus
		// lastbookmark_savedTime, joined by a comma with no space.
		this.deleteFile(my_last_filename);

		lastbookmark_savedTime = (int) (System.currentTimeMillis() / 10000);

		String Lastbookmarkline = bookfilename + ", " + indexfilename + ", "
				+ language + ", " + authorbook + ", " + titlebook + ", "
				+ currentline + ", " + chaptertitle + ", " + chaptersub + ", "
				+ lastbookline + "," + lastbookmark_savedTime;
		FileOutputStream fosLastBookmark = null;
		try {
			fosLastBookmark = openFileOutput(my_last_filename, Context.MODE_PRIVATE);
			fosLastBookmark.write(Lastbookmarkline.getBytes());
			fosLastBookmark.close();
			Log.i(DEBUG_TAG, "GIU13 override File: " + my_last_filename);
		} catch (Exception e) {
			Log.w(DEBUG_TAG,
					"GIU13 In LastBookmarkCSVFile threw exception: " + e.getMessage());
		}

	}

	// Shown when toofast reaches 10. OK dismisses the dialog and opens SampleAndReferral while
	// this activity stays open.
	private void ShowDialogAndReferral() {
		try {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog);
			dialog.setTitle(this.getString(R.string.TTS_Engine_Issue) + "\n\n\n\n");
			Button ok_button_enginedialog = (Button) dialog.findViewById(R.id.okbtn_enginedialog);
			TextView engine_text = (TextView) dialog.findViewById(R.id.enginedialog);
			engine_text.setText(this.getString(R.string.TTS_Engine_Err_msg) + "\n\n\n\n");
			dialog.show();
			Intent intent_referral = new Intent(this, SampleAndReferral.class);
			ok_button_enginedialog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Biblespeechsolo.this.startActivity(intent_referral);
				}
			});
		} catch (Exception e) {
			Log.w(DEBUG_TAG,
					"Exception fired in ShowDialogAndReferral=" + e);
		}
	}

	// Like ShowDialogAndReferral, but OK shuts the engine down and closes the activity.
	private void ShowDialogAndExit() {
		try {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog);
			dialog.setTitle(this.getString(R.string.TTS_Engine_Issue) + "\n\n\n\n");
			Button ok_button_enginedialog = (Button) dialog.findViewById(R.id.okbtn_enginedialog);
			TextView engine_text = (TextView) dialog.findViewById(R.id.enginedialog);
			engine_text.setText(this.getString(R.string.TTS_Engine_Err_msg) + "\n\n\n\n");
			dialog.show();
			ok_button_enginedialog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Biblespeechsolo.this.mTts.shutdown();
					Biblespeechsolo.this.finish();
				}
			});
		} catch (Exception e) {
			Log.w(DEBUG_TAG,
					"Exception fired in ShowDialogAndExit=" + e);
		}
	}

	public static float convertPixelsToDp(float px, Context context) {
		// densityDpi / 160 is pixels per dp. At 480 dpi, 960 px gives 320 dp, and convertDpToPixel
		// reverses the conversion.
		return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	// kill_sleep ends the current reading chain. The new instance reads its starting position from
	// the static fields, which is why FindGotoString writes ChapterLine before this is called.
	public void RestartBiblespeechsoloIntent() {
		kill_sleep = true;
		finish();
		startActivity(new Intent(getBaseContext(), Biblespeechsolo.class));
	}
	
	// The background step is empty. The task only runs ShowDialogAndExit on the main thread
	// afterwards.
	public class DialogAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			return "dummy";
		}

		@Override
		protected void onPostExecute(String result) {
			ShowDialogAndExit();
		}

	} 
	

	public class PrepareMusic extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			Log.i(DEBUG_TAG,
					"GIU2: onPreexecute of PrepareMusic");
			// The main thread sets this before the background step starts, so a SpeakLineAsync
			// already running skips its own music call.
			initial=true;
			if (Biblespeech.flag_stream_success) {
				// From the stream volume, as a percentage, the four levels are 10, 40, 70 and 100
				// percent of it. A stream volume of 50 gives 0.05, 0.2, 0.35 and 0.5. Without the
				// stream, fixed levels are used.
				VolumeBackground1 = (float) ((Biblespeech.VolumeBackgroundStream * 0.1) / 100.0);
				VolumeBackground2 = (float) ((Biblespeech.VolumeBackgroundStream * 0.4) / 100.0);
				VolumeBackground3 = (float) ((Biblespeech.VolumeBackgroundStream * 0.7) / 100.0);
				VolumeBackground4 = (float) ((Biblespeech.VolumeBackgroundStream * 1.0) / 100.0);
			} else {
				VolumeBackground1 = 0.04f;
				VolumeBackground2 = 0.16f;
				VolumeBackground3 = 0.28f;
				VolumeBackground4 = 0.4f;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				if (Biblespeech.flag_stream_success) {
					
					player_background.setDataSource(
							Biblespeech.MusicBackgroundStream);
					// prepare() blocks until the source is ready, which is why this runs in the
					// background.
					player_background.prepare();
				} else {
					
					player_background.setDataSource(getApplicationContext(),
							Uri.parse("android.resource://"
									+ getResources().getString(
											R.string.package_name)
									+ "/raw/divine"));
					player_background.prepare();
				}
				
			} catch (IllegalArgumentException e) {
				Log.w(DEBUG_TAG,
						"GIU2: Illegal arg exception in Biblespeechsolo");
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.w(DEBUG_TAG,
						"GIU2: Illegal state exception in Biblespeechsolo");
				e.printStackTrace();
			} catch (IOException e) {
				// An IOException or a NullPointerException switches to the bundled raw track and
				// the fixed levels. The illegal-argument and illegal-state cases are only logged.
				Log.w(DEBUG_TAG,
						"GIU2: IO exception in Biblespeechsolo");
				e.printStackTrace();
				VolumeBackground1 = 0.04f;
				VolumeBackground2 = 0.16f;
				VolumeBackground3 = 0.28f;
				VolumeBackground4 = 0.4f;
				try {
					player_background
							.setDataSource(
									getApplicationContext(),
									Uri.parse("android.resource://"
											+ getResources().getString(
													R.string.package_name)
											+ "/raw/divine"));
					player_background.prepare();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
			} 			
			catch (NullPointerException e) {
				Log.w(DEBUG_TAG,
						"GIU2: NullPointerException in Biblespeechsolo.PrepareMusic.DoInBackground");
				e.printStackTrace();
				VolumeBackground1 = 0.04f;
				VolumeBackground2 = 0.16f;
				VolumeBackground3 = 0.28f;
				VolumeBackground4 = 0.4f;
				try {
							player_background
							.setDataSource(
									getApplicationContext(),
									Uri.parse("android.resource://"
											+ getResources().getString(
													R.string.package_name)
											+ "/raw/divine"));
					player_background.prepare();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
			} 

			// The first call fades the music in with 300 ms sleeps, so it runs here, off the main
			// thread.
			DefineMusicBackground(false, false);
			return "dummy";
		}

		@Override
		protected void onPostExecute(String result) {
			// From here on each SpeakLineAsync drives the music phase itself.
			initial=false;
		}

	} 
	
	
	public class SpeakLineAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			
				Log.i(DEBUG_TAG,
						"GIU12: SpeaklineAsync, onPreExecute");
				
				
				// Runs on the main thread before each line. It updates progress, then calls
				// ChapterForLineNew to set the chapter title shown in the header, and a null title
				// or book name is caught.
				if (lastbookline > 0){
						mProgress.setProgress(currentline * 100 / lastbookline);}
				
				ChapterForLineNew(currentline,NORM_CASE);
				Log.i(DEBUG_TAG,
						"DARIO_CHAPTER currentline in onPreExecute: " + currentline);
				try {
				if (getString(R.string.chapter_visibility).contains("ON")) {
						cv.setText(titlebook.toUpperCase() + " - " + chaptertitle.toUpperCase());
				} else {
					cv.setText(titlebook.toUpperCase());
				}
				
				}
				catch (NullPointerException e){
					Log.w(DEBUG_TAG,
							"GIU2: NullPointerException in BiblespeechSolo.SpeakLineAsync.onPreExecute");
					e.printStackTrace();
				}
				
			
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				Log.i(DEBUG_TAG, "GIU12: SpeaklineAsync: entered in doInBackground");
				// Each task reopens the file and reads from the start, so reaching line n takes n
				// reads.
				bufRdr = new BufferedReader(new FileReader(file));
				if (currentline==0)
					currentline++;

				JumpToLine(currentline,bufRdr);
				line2str = "";
				line = bufRdr.readLine();
				
				// skip empty lines
				while (line.equals("")){
					line = bufRdr.readLine();
					currentline++;
				} 
				

				bufRdr.close();
			} catch (Exception e) {
				System.out.println("Exception Fired is:" + e);
				Log.w(DEBUG_TAG,
						"GIU12: In SpeakLineAsync doinbackground - Exception Fired is:" + e);
				finish();
				// Nothing is shown or spoken, and the chain ends.
				kill_sleep = true;
				return "dummy";
			}
			currentline++;
			line2str = line2str + line;

			// Highlighting runs once a search has set searchString.
			if (searchString!="")		
					line2 = highlightWords(line2str);
			else
					line2 = line2str;
			
			// The line is shown through the handler on the main thread before it is spoken.
			msg= handler.obtainMessage();
			b.putInt("total", currentline);
			msg.setData(b);
			
			handler.sendMessage(msg);

			linex = line2str.toLowerCase();
			liney = "";
			
			
			String excluded_chars = getResources().getString(
					R.string.excluded_characters);

			String excluded_chars_red = getResources().getString(
					R.string.excluded_characters_red);
			String paused_chars = getResources().getString(
					R.string.paused_characters);
			Log.i(DEBUG_TAG,
					"GIU5: linex (before processing any replacement:"+linex);
			
			// Replacement pairs are applied in list order to the lowercased line, so a later pair
			// sees the output of earlier ones.
			for (int i=0; i<replacedCharsetList.size(); i++){
				linex = linex.replace(replacedCharsetList.get(i),replacingCharsetList.get(i));
			}
			
			
			Log.i(DEBUG_TAG,
					"GIU5: linex.lenght="+linex.length());
			Log.i(DEBUG_TAG,
					"GIU5: excluded_chars.length()="+excluded_chars.length());
			// Lines containing the chapter word use the _red character and word sets. After a
			// removal, i-- checks the character that slid into place, so "a--b" with '-' excluded
			// becomes "ab".
			if (!(linex.contains(getResources().getString(R.string.chapter_word)))) {
				for (int i = 0; i < linex.length(); i++)
					for (int j = 0; j < excluded_chars.length(); j++)
						if (linex.charAt(i) == excluded_chars.charAt(j)) {
							linex = removeCharAt(linex, i);
							i--;
							j = excluded_chars.length();// break
														// internal for
														// cycle
						}
			} else
				for (int i = 0; i < linex.length(); i++)
					for (int j = 0; j < excluded_chars_red.length(); j++)
						if (linex.charAt(i) == excluded_chars_red.charAt(j)) {
							linex = removeCharAt(linex, i);
							i--;
							j = excluded_chars_red.length();// break
														// internal for
														// cycle
						}
			char temp_char = ' ';
			// Each paused character becomes a space and other characters are kept. If
			// paused_characters held ';', "a;b" would become "a b".
			for (int i = 0; i < linex.length(); i++){
				for (int j = 0; j < paused_chars.length(); j++) {
					if (linex.charAt(i) == paused_chars.charAt(j)){
						temp_char = ' ';
						j = paused_chars.length();
						}
					else { temp_char = linex.charAt(i); }
					
				}
				liney = liney + temp_char;
			}

			if (!(liney.contains(getResources().getString(R.string.chapter_word)))){
				for (int i = 0; i < excludedWordList.size(); i++) {
					liney = liney.replace(excludedWordList.get(i),"");
				}
			} else {			
				
				for (int i = 0; i < excludedWordListRed.size(); i++) {
					liney = liney.replace(excludedWordListRed.get(i),"");
				}
				
			}
			
			// Each paused word becomes a period, which the engine treats as a sentence break.
			for (int i = 0; i < pausedWordList.size(); i++) {
				liney = liney.replace(pausedWordList.get(i),".");
			}
			Log.i(DEBUG_TAG, "GIU5: liney after step5: paused_words = final sent to TTS:  "+ liney);
			// Pitch, speed and locale are applied on every line, so a settings change takes effect
			// on the next one.
			DefineVoicePitch();

			DefineVoiceSpeed();

			
			Log.i(DEBUG_TAG,"GIU2: In SpeaklineAsync doInBackground");
			if (!initial)
				DefineMusicBackground(false, false);
			if (!bool_skip_DefineLocale_Pref)
					DefineLocale();
			// QUEUE_FLUSH drops anything still queued, such as a line Play spoke again.
			mTts.speak(liney, TextToSpeech.QUEUE_FLUSH,
					myHashAlarm);

			
			// Polls every 100 ms until completion is reported, the task is cancelled, or
			// kill_sleep is set. While paused, this keeps waiting.
			while ((!(speak_completed)) & (!isCancelled())& !kill_sleep) {
				SystemClock.sleep(100);
			}
			Log.i(DEBUG_TAG, "GIU12: SpeaklineAsync, doInBackground:speak_completed = "
							+ speak_completed + " isCancelled = " + isCancelled()+" kill_sleep = "+kill_sleep);
			return "dummy";
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(DEBUG_TAG, "GIU12: SpeaklineAsync, in onPostExecute");
			if (currentline <= lastbookline & !isCancelled() & !kill_sleep) {
				speak_completed = false;
				currentTime = SystemClock.elapsedRealtime();
				Log.i(DEBUG_TAG,
						"GIU10: lastTime = " + lastTime);

				Log.i(DEBUG_TAG,
						"GIU10: currentTime = " + currentTime);
				// Lines finishing too quickly hint at a broken TTS engine
				if (currentTime - lastTime < 500) {
					toofast = toofast + 1;
					Log.i(DEBUG_TAG, "GIU10: toofast = " + toofast);
				}

				if (toofast < 10) {
					SpeakLineAsync new_mSpeakAsync = new SpeakLineAsync();
					new_mSpeakAsync.execute();
					lastTime = currentTime;
				}
				else
					ShowDialogAndReferral();
			}
			
		}

		@Override
		public void onCancelled() {
			Log.i(DEBUG_TAG,
					"GIU12: SpeaklineAsync, onCancelled");			
			super.onCancelled();
			// Cleared so the next task waits for its own completion.
			speak_completed = false;
		}

	}

	public class PressedAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			// Navigation buttons are disabled for 800 ms and then all four are enabled again,
			// whatever state they had before.
			mFwdButton.setEnabled(false);
			mRewButton.setEnabled(false);
			mGotoButton.setEnabled(false);
			mSearchButton.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {

			SystemClock.sleep(800);

			return "dummy";
		}

		@Override
		protected void onPostExecute(String result) {
			mFwdButton.setEnabled(true);
			mRewButton.setEnabled(true);
			mGotoButton.setEnabled(true);
			mSearchButton.setEnabled(true);
		}

	}

	public class FadeOutMusic extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			fadeoutmusic_ongoing=true;
		}

		@Override
		protected String doInBackground(String... params) {
			float volume = (float) 1.0;
			try {
				// 44 steps, each multiplying the volume by 0.9 and sleeping 110 ms, take about 4.8
				// s. The last step sets about 1% of MaxVolume.
				for (int timeplayed = 1; timeplayed < 45; timeplayed++) {
					if (player_background != null) {
						player_background.setVolume(volume*MaxVolume, volume*MaxVolume);
						volume = (float) (volume * 0.90);
					}
					try {
					     Thread.sleep(110);
					} catch(InterruptedException ie) {
					     ie.printStackTrace();
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}

			return "dummy";
		}

		@Override
		protected void onPostExecute(String result) {
			// After the fade the player is paused, released if the last music call asked for
			// shutdown, and the flag is cleared so that a new fade can start.
			try {
				if (player_background != null) {
					player_background.setLooping(false);
					player_background.pause();
					if (shutdownplayer)
						player_background.release();}
				if (mtask_fadeout_music != null) {mtask_fadeout_music=null;}}
				catch (Exception e){ e.printStackTrace(); }
			fadeoutmusic_ongoing=false;
		}

		@Override
		public void onCancelled() {
			// Cancelling ends in the same state as a finished fade.
			try {
				if (player_background != null) {
					player_background.setLooping(false);
					player_background.pause();
					if (shutdownplayer)
						player_background.release();}
				if (mtask_fadeout_music != null) {mtask_fadeout_music=null;}}
				catch (Exception e){ e.printStackTrace(); }
			fadeoutmusic_ongoing=false;
		}

	}
	
	// One row of the chapter index: the line number and text of a title and of its subtitle. The
	// no-argument constructor's -1 and empty strings mark slots that no row filled.
	class ChapterElement {
		private int linenumtitle;
		private int linenumsub;
		private String title;
		private String subtitle;
		

		public ChapterElement()
			{
				linenumtitle=-1;
				linenumsub=-1;
				title="";
				subtitle = "";
			}

		public ChapterElement(int linenumtitle1, String title1, int linenumsub1, String subtitle1) {
			linenumtitle = linenumtitle1;
			linenumsub = linenumsub1;
			title = title1;
			subtitle = subtitle1;
		}

		public boolean SetTitleChapterElement(int linenumtitle_val,String title_val) {
			linenumtitle=linenumtitle_val;
			// Commas become spaces, so the comma-separated output of ElementToString keeps four
			// fields.
			title=title_val.replaceAll(",", " ");

			return true;
			
		}

		public boolean SetSubChapterElement(int linenumsub_val,String subtitle_val) {
			linenumsub = linenumsub_val;
			subtitle = subtitle_val.replaceAll(",", " ");

			return true;
			
		}

		public int GetLineNumTitle() {
			return linenumtitle;
		}
		
		public int GetLineNumSub() {
			return linenumsub;
		}

		public String GetTitle() {
			return title;
		}

		public String GetSubTitle() {
			return subtitle;
		}


		/**
		 * Formats the row as "title line, title, sub line, subtitle" followed by a newline, for
		 * example "120, Chapter 3, 121, Intro".
		 */
		public String ElementToString() {
			String ReturnedString;

			ReturnedString = new Integer(GetLineNumTitle()).toString()+", "+GetTitle()+", ";
			ReturnedString = ReturnedString + new Integer(GetLineNumSub()).toString()+", "+GetSubTitle()+"\n";
			
			return(ReturnedString);

		}

		public void DisplayChapterElement() {
		}
	
	}


}
