/*
 * Robolectric tests that start the main menu as the launcher does, answer its text-to-speech voice
 * checks, tap its dialogs and buttons, and read the statics and preferences it leaves behind. Each
 * test begins with setUp, which prepares the host, waits out serial AsyncTasks queued by earlier
 * tests and resets the app's statics. Tests register stub web answers through serve and create
 * menus through launch; both are recorded in static lists, so tearDown removes every stub context
 * and ends every menu's timer and load task. The helpers started and answerChecks work by draining
 * the shadow activity's queues of started intents.
 */
package com.quamerex.bibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Process;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowProcess;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 1 (main menu), 2 (splash) and 16 (exit), and the rules the main menu rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/**
	 * Paths registered on the shared stub server in this test; tearDown removes each one so a
	 * later test gets the server's file answers again.
	 */
	static final List<String> served = new ArrayList<String>();
	/**
	 * Every menu made by launch, kept so endLaunched can stop its timer and wait for its web load.
	 */
	static final List<Biblespeech> launched = new ArrayList<Biblespeech>();
	// one dot: its label is the text after it
	static final String SECOND = "org.second", SILENCE = "http://127.0.0.1:18080/music/silence.wav";

	@Before
	public void setUp() throws Exception {
		hostAndTasks();
		// A value no load writes, so a later assert on this field sees what this test's load
		// stored.
		Biblespeech.Interstitial_probability = -1;
	}

	/** The host's part, and the app's statics set. Tasks that earlier tests queued on the serial executor run first. */
	static void hostAndTasks() throws Exception {
		Host.prepare();
		// The latch task runs only after every task queued before it on the serial executor, so
		// the await blocks until earlier tests' tasks are done (60 s at most, and the timeout
		// result is ignored).
		CountDownLatch queued = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		queued.await(60, TimeUnit.SECONDS);
		// These statics outlast a single activity, so each test resets them to the values a fresh
		// start would have.
		Biblespeech.loading_flag = true;
		Biblespeech.engine_intent_from_settings = false;
		Biblespeech.settings_intent_from_cp = false;
	}

	@After
	public void tearDown() throws Exception {
		for (String path : served)
			Host.server.removeContext(path);
		served.clear();
		endLaunched();
	}

	/** The menus' web loads end in their own test, and their 40 s timers start no fade in a later one. */
	static void endLaunched() throws Exception {
		for (Biblespeech m : launched) {
			// Cancelling the 40 s timer first stops it from firing later; get then blocks until
			// the web load task ends and rethrows its failure wrapped in an ExecutionException.
			m.auto_finish.cancel(true);
			m.checkload.get();
		}
		launched.clear();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("FontPrefs", 0);
	}

	/** The launcher as Android starts it. */
	static Biblespeech launch() {
		// The package manager's launch intent carries the launcher's action and category, and
		// setup runs the activity through create, start and resume.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Biblespeech main = Robolectric.buildActivity(Biblespeech.class, launch).setup().get();
		launched.add(main);
		return main;
	}

	/** The newest started activity of that class (older starts are dropped). */
	static Intent started(Activity a, Class<?> c) {
		// Queue order is kept: intents taken before the match are consumed and lost, while those
		// after it stay queued for a later call.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
				return i;
		return null;
	}

	/** Answers every pending voice check: the engine pkg has these voices, the others only "fra-fra". */
	static int answerChecks(Activity a, String pkg, String... voices) {
		int n = 0;
		// Every queued for-result start is consumed, including starts that are not voice checks,
		// which are skipped without being answered.
		for (IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null;) {
			if (!TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(r.intent.getAction()))
				continue;
			n++;
			// The voice list depends on the check's target package; with SECOND as pkg and
			// "eng-aus" given, SECOND reports eng-aus and every other engine reports only fra-fra.
			Intent data = new Intent().putStringArrayListExtra("availableVoices", new ArrayList<String>(
					Arrays.asList(pkg.equals(r.intent.getPackage()) ? voices : new String[] { "fra-fra" })));
			shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
		}
		return n;
	}

	/** Started (a finished tune counts: the 40 s timers move the clock). */
	static boolean played(MediaPlayer mp) {
		State s = shadowOf(mp).getState();
		return s == State.STARTED || s == State.PLAYBACK_COMPLETED;
	}

	/** The stub server answers path with this text (or 404 when null) until the test ends. */
	static void serve(String path, String text) {
		served.add(path);
		Host.server.createContext(path, x -> {
			// With null text the length argument -1 tells HttpServer to send no body, so the 404
			// has no content and writing the empty array adds nothing.
			byte[] b = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(text == null ? 404 : 200, text == null ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
	}

	@Test
	public void mainMenuLoadsWebListsKeepsVoicesAndPlaysIntro() throws Exception {
		Biblespeech main = launch();
		// Read right after setup, so this is the dialog the menu shows while its web lists load.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertNotNull(started(main, SplashAnim.class));
		assertTrue(played(main.mpMain));
		// the empty engine preference became the default engine, whose voices are checked
		assertEquals(Host.ENGINE, prefs().getString("TTS_Engine_Pref", null));
		// One check for the single installed engine; the asserts expect fra-fra to be skipped and
		// the kept voices lowercased, so "eng-USA" becomes "eng-usa".
		assertEquals(1, answerChecks(main, Host.ENGINE, "fra-fra", "eng-USA", "eng-gbr"));
		assertEquals("eng-usa", Biblespeech.str_locale1);
		assertEquals("eng-gbr", Biblespeech.locale2.getLanguage());
		// The web lists load on a background thread, so the looper is run until the loading dialog
		// hides.
		assertTrue(Host.idleUntil(() -> !loading.isShowing()));
		assertEquals(30, Biblespeech.Interstitial_probability);
		assertEquals(SILENCE, Biblespeech.MusicSplashIntroStream);
		assertEquals(SILENCE, Biblespeech.MusicBackgroundStream);
		assertEquals(40, Biblespeech.VolumeBackgroundStream);
		assertTrue(Biblespeech.flag_stream_success);
	}

	@Test
	public void splashClosesOnStartOrAfterFortySeconds() throws Exception {
		prefs().edit().putInt("Music_Intro_Pref", 0).commit();
		Intent splash = started(launch(), SplashAnim.class);
		// created only: its 40 s timer cannot end it before the tap
		SplashAnim first = Robolectric.buildActivity(SplashAnim.class, splash).create().get();
		first.findViewById(R.id.SplashStartButton).performClick();
		assertTrue(first.isFinishing());
		// Robolectric's uptime clock only moves as the looper is idled, so the 40000 ms bound
		// shows the splash waited out its timer rather than wall time.
		long start = SystemClock.uptimeMillis();
		SplashAnim second = Robolectric.buildActivity(SplashAnim.class, splash).setup().get();
		assertTrue(Host.idleUntil(second::isFinishing));
		assertTrue(SystemClock.uptimeMillis() - start >= 40000);
	}

	@Test
	public void exitPlaysTuneAndEndsProcess() throws Exception {
		Biblespeech main = launch();
		main.findViewById(R.id.exit_button).performClick();
		assertTrue(main.isFinishing());
		SplashExit exit = Robolectric.buildActivity(SplashExit.class, started(main, SplashExit.class)).create()
				.get();
		assertTrue(played(exit.mpMain));
		exit.findViewById(R.id.SplashExitButton).performClick();
		// The shadow only records the kill; the test JVM keeps running.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(exit.isFinishing());
	}

	@Test
	public void exitScreenFromBackEndsProcessOnBackOrAfterFortySeconds() throws Exception {
		prefs().edit().putInt("Music_Intro_Pref", 0).commit();
		Biblespeech main = launch();
		main.onBackPressed();
		assertTrue(main.isFinishing());
		Intent intent = started(main, SplashExit.class);
		long start = SystemClock.uptimeMillis();
		SplashExit first = Robolectric.buildActivity(SplashExit.class, intent).setup().get();
		// The intro preference was set to 0 above, and with it the exit screen creates no media
		// player.
		assertNull(first.mpMain);
		assertTrue(Host.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid())));
		assertTrue(SystemClock.uptimeMillis() - start >= 40000);
		// Cleared so the next wasKilled check can only be satisfied by the second screen's Back
		// press.
		ShadowProcess.clearKilledProcesses();
		SplashExit second = Robolectric.buildActivity(SplashExit.class, intent).create().get();
		second.onBackPressed();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(second.isFinishing());
	}

	@Test
	public void settingsFromWebMatchNoMatchEmptyLineAndMissingMusicList() throws Exception {
		// The body starts with an empty line; after the load the asserts expect the probability to
		// stay 0 and, because the music list answers 404, the stream flag to be false.
		serve("/settings.csv", "\nInterstitial_probability, 30\n");
		serve("/musiclist.csv", null);
		Biblespeech main = launch();
		assertTrue(Host.idleUntil(() -> !Biblespeech.loading_flag));
		assertEquals(0, Biblespeech.Interstitial_probability);
		assertFalse(Biblespeech.flag_stream_success);
		// Against this served file a lookup of that name throws NoSuchElementException.
		assertThrows(java.util.NoSuchElementException.class, () -> main.SettingsFromWeb("Interstitial_probability"));
		// Taking the path out of served as well stops tearDown from removing the same context a
		// second time.
		Host.server.removeContext(served.remove(0)); // the sample settings.csv again
		assertEquals("1", main.SettingsFromWeb("Settings_version"));
		// no name matches: the value of the last line
		assertEquals("1", main.SettingsFromWeb("Missing_setting"));
	}

	@Test
	public void musicFromWebRowsAndVolumes() throws Exception {
		serve("/musiclist.csv", "row, name, use, format, link, volume\n1, a, intro, wav, intro.wav, 11\n"
				+ "2, b, exit, wav, exit.wav, 22\nshort, row\n3, c, bg, wav, bg3.wav, 33\n"
				+ "4, d, bg, wav, bg4.wav, loud\n5, e, bg, wav, bg5.wav, 55\n6, f, bg, wav, bg6.wav, 66\n");
		Biblespeech main = launch();
		assertTrue(Host.idleUntil(() -> !Biblespeech.loading_flag));
		assertEquals("intro.wav", Biblespeech.MusicSplashIntroStream);
		assertEquals(11, Biblespeech.VolumeSplashIntroStream);
		assertEquals("exit.wav", Biblespeech.MusicSplashExitStream);
		assertEquals(22, Biblespeech.VolumeSplashExitStream);
		Set<String> backgrounds = new HashSet<String>();
		// Each call may pick a different background row, so calls repeat until three distinct
		// outcomes appear or 200 tries pass; the reset before each call makes a row that changes
		// nothing show up as "none 0".
		for (int i = 0; i < 200 && backgrounds.size() < 3; i++) {
			Biblespeech.MusicBackgroundStream = "none";
			Biblespeech.VolumeBackgroundStream = 0;
			main.MusicFromWeb();
			backgrounds.add(Biblespeech.MusicBackgroundStream + " " + Biblespeech.VolumeBackgroundStream);
		}
		// rows 3 to 5 after the short row; row 4's bad volume leaves both values as they were
		assertEquals(new HashSet<String>(Arrays.asList("bg3.wav 33", "none 0", "bg5.wav 55")), backgrounds);
	}

	@Test
	public void voiceScanTriesOtherEnginesThenShowsReferral() throws Exception {
		Host.registerEngine(SECOND);
		prefs().edit().putString("TTS_Engine_Pref", "org.gone.voice").putInt("Music_Intro_Pref", 0).commit();
		Biblespeech main = launch();
		// an engine that is not installed became the default one
		assertEquals(Host.ENGINE, Biblespeechsolo.string_TTS_Engine_Pref);
		// answerChecks returns the number of checks it answered; the asserts expect five checks
		// across the engines before SECOND's voice is kept and SECOND is saved as the engine
		// preference.
		assertEquals(5, answerChecks(main, SECOND, "eng-aus"));
		assertEquals("eng-aus", Biblespeech.str_locale1);
		assertEquals(SECOND, prefs().getString("TTS_Engine_Pref", null));

		Biblespeech mute = launch();
		// No engine has this package, so every engine reports only fra-fra and the menu falls
		// through to its referral dialog.
		assertEquals(5, answerChecks(mute, "no.voices.anywhere"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(mute.getString(R.string.TTS_Engine_Err_msg) + "\n\n\n\n",
				((TextView) dialog.findViewById(R.id.enginedialog)).getText().toString());
		dialog.findViewById(R.id.okbtn_enginedialog).performClick();
		assertFalse(dialog.isShowing());
		assertNotNull(started(mute, SampleAndReferral.class));
	}

	@Test
	public void localeSlotsKeepFiveVoicesAndCountAll() throws Exception {
		// A stored count of 9 should be replaced by the count of the check's voices.
		prefs().edit().putInt("Locale_Pref", 9).putInt("Music_Intro_Pref", 0).commit();
		Biblespeech main = launch();
		// Seven of the eight voices are not fra-fra, which gives the 7 asserted below; the first
		// five kept are eng-a, eng-b (lowercased from ENG-B), eng-c, eng-d and eng-e, so slot 5
		// holds eng-e.
		answerChecks(main, Host.ENGINE, "eng-a", "fra-fra", "ENG-B", "eng-c", "eng-d", "eng-e", "eng-f", "eng-g");
		assertEquals("eng-a", Biblespeech.str_locale1);
		assertEquals("eng-b", Biblespeech.str_locale2);
		assertEquals("eng-e", Biblespeech.str_locale5);
		assertEquals("eng-e", Biblespeech.locale5.getLanguage());
		assertEquals(7, prefs().getInt("Locale_Pref", 0));
	}

	@Test
	public void noVoiceCheckActivityShowsEngineDialogAndExits() throws Exception {
		prefs().edit().putInt("Music_Intro_Pref", 0).commit();
		// With activity checking on, starting an intent that no activity resolves throws
		// ActivityNotFoundException, so the voice check cannot start.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Biblespeech main = launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.TTS_Engine_Err_msg) + "\n\n\n\n",
				((TextView) dialog.findViewById(R.id.enginedialog)).getText().toString());
		dialog.findViewById(R.id.okbtn_enginedialog).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void ratingPromptFromTheFourthLaunch() throws Exception {
		prefs().edit().putInt("Music_Intro_Pref", 0).commit();
		// During the first three launches the newest alert is still the loading ProgressDialog;
		// only the fourth launch's newest alert is the rating prompt.
		for (int i = 1; i <= 3; i++) {
			launch();
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		}
		Biblespeech fourth = launch();
		assertEquals(fourth.getString(R.string.appratetitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
