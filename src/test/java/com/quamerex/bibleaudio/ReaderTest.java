package com.quamerex.bibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telmerix.mylibraries.SaundProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Jobs 6 (reader), 7 (navigation), 8 (exits), 9 (background music) and 12 (settings), and the
 * rules they rest on. The reader is reached as a user reaches it: the book list downloads the
 * sample book quiet-valley.txt, the chapter list's row opens Biblespeechsolo. Its line numbers
 * (from Index_quiet-valley.txt): headings at 4, 18, 34 (0-based file lines), 47 lines in all.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	static final String MUSIC = "http://127.0.0.1:18080/music/silence.wav";
	Application app;
	List<Biblespeechsolo> readers = new ArrayList<>();
	CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		// What the main menu sets before the book list opens.
		Biblespeech.WebList = app.getString(R.string.booklist_csv);
		Biblespeech.Language = app.getString(R.string.language);
		Biblespeech.api_version = Build.VERSION.SDK_INT;
		Biblespeech.font_small_dip = 20;
		Biblespeech.font_medium_dip = 30;
		Biblespeech.font_large_dip = 40;
		Biblespeech.str_locale1 = "eng-usa";
		Biblespeech.locale1 = Locale.US;
		Biblespeech.str_locale2 = "eng-gbr";
		Biblespeech.locale2 = Locale.UK;
		Biblespeech.flag_stream_success = false;
		Biblespeech.engine_intent_from_settings = false;
		Biblespeech.settings_intent_from_cp = false;
		Biblespeechsolo.MusicBackgroundOn = true;
		Biblespeechsolo.CallDefineMusicBackground = 0;
	}

	@After
	public void tearDown() {
		// AsyncTasks run one at a time in this JVM: free the queue and end every reading task's wait.
		gate.countDown();
		for (Biblespeechsolo r : readers)
			r.kill_sleep = true;
	}

	/** The book list's tap on the first book, until it opens the chapter list (book downloaded). */
	Intent download() throws Exception {
		DynamicList list = Robolectric.buildActivity(DynamicList.class).setup().get();
		Host.idleUntil(() -> list.getListView().getCount() > 0);
		list.getListView().performItemClick(null, 0, 0);
		Host.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		return shadowOf(list).getNextStartedActivity();
	}

	/** The chapter list's tap on that row and the reader it starts. */
	ActivityController<Biblespeechsolo> open(Intent chapters, int row) {
		DynamicChapter list = Robolectric.buildActivity(DynamicChapter.class, chapters).setup().get();
		list.getListView().performItemClick(null, row, row);
		return start(shadowOf(list).getNextStartedActivity());
	}

	ActivityController<Biblespeechsolo> start(Intent intent) {
		ActivityController<Biblespeechsolo> c = Robolectric.buildActivity(Biblespeechsolo.class, intent).setup();
		readers.add(c.get());
		return c;
	}

	/**
	 * Lets the reader finish one more line and returns the text last spoken. Reading tasks run
	 * one at a time, so a task queued behind the current one holds the next line until the next
	 * call (the clicks between two calls meet a reader that is not moving).
	 */
	String next() throws InterruptedException {
		CountDownLatch held = new CountDownLatch(1), open = gate, g = new CountDownLatch(1);
		gate = g;
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			held.countDown();
			try {
				g.await();
			} catch (InterruptedException e) {
			}
		});
		open.countDown();
		assertTrue("the reader finished no line", Host.idleUntil(() -> held.getCount() == 0));
		Host.idle();
		List<String> s = spoken();
		return s.get(s.size() - 1);
	}

	static List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static int progress(Biblespeechsolo r) {
		return ((SaundProgressBar) r.findViewById(R.id.progress_bar3)).getProgress();
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences(Biblespeechsolo.PREFERENCE_FILENAME, 0);
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
	}

	@Test
	public void readerSpeaksTheChosenChapterLineByLine() throws Exception {
		prefs().edit().putInt("Font_Size_Pref", 3).putInt("Font_Type_Pref", 1).putInt("Font_Color_Pref", 2)
				.putInt("Locale_Pref", 2).putInt("Voice_Pitch_Pref", 5).putInt("Voice_Speed_Pref", 1)
				.putString("TTS_Engine_Pref", Host.ENGINE).commit();
		Biblespeechsolo r = open(download(), 2).get();
		TextToSpeech tts = Host.initTts();
		assertEquals(Host.ENGINE, ReflectionHelpers.getField(tts, "mRequestedEngine"));
		assertEquals("chapter 2 ", next());
		TextView text = r.findViewById(R.id.speech_text);
		assertEquals("Chapter (2) ", text.getText().toString());
		Host.frame();
		assertTrue(text.getHeight() > 0);
		assertEquals(40f, text.getTextSize(), 0);
		assertEquals("fonts/IMPRISHA.TTF", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
		assertEquals(0xffb22222, text.getCurrentTextColor());
		Bundle voice = ReflectionHelpers.getField(tts, "mParams");
		assertEquals((int) (1.18f * 100), voice.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals((int) (0.65f * 100), voice.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
		assertEquals(20 * 100 / 47, progress(r));
		assertEquals("the long road ", next());
		click(r, R.id.fwd_button);
		assertEquals("chapter 3 ", next());
		click(r, R.id.rew_button);
		assertEquals("chapter 2 ", next());
		// Pause: the next line is spoken and then waits; Play speaks it again and reading goes on.
		click(r, R.id.pause_button);
		int n = spoken().size();
		gate.countDown();
		Host.idleUntil(() -> spoken().size() > n);
		Host.idle();
		click(r, R.id.play_button);
		next();
		next();
		assertEquals(List.of("the long road ", "the long road ",
				"1 at noon the travellers came along the long road from the east. "), spoken().subList(n, n + 3));
	}

	@Test
	public void tenLinesEndingTooFastStopReadingAndShowTheEngineDialog() throws Exception {
		Biblespeechsolo r = open(download(), 1).get();
		UtteranceProgressListener engine = shadowOf(Host.initTts()).getUtteranceProgressListener();
		// A broken engine: each utterance is reported done before its line is read, so no line
		// waits and the clock does not move.
		for (int i = 0; i < 12 && !engineDialog(); i++) {
			engine.onDone("line_read");
			next();
		}
		assertTrue(engineDialog());
		int n = spoken().size();
		assertTrue(n >= 10);
		engine.onDone("line_read");
		next();
		assertEquals(n, spoken().size());
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.okbtn_enginedialog).performClick();
		assertEquals(SampleAndReferral.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
	}

	static boolean engineDialog() {
		return ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.enginedialog) != null;
	}

	@Test
	public void goToVerseAndSearchFromTheSlidingPanel() throws Exception {
		Biblespeechsolo r = open(download(), 1).get();
		Host.initTts();
		next();
		View handle = r.findViewById(com.telmerix.mylibraries.R.id.panelHandle);
		handle.performClick();
		assertTrue(r.panel.isOpen());
		handle.performClick();
		assertFalse(r.panel.isOpen());
		handle.performClick();
		r.chapter_spinner.setSelection(1);
		Host.idle();
		assertEquals(5, r.verse_spinner.getCount());
		r.verse_spinner.setSelection(2);
		click(r, R.id.goto_button);
		assertFalse(r.panel.isOpen());
		assertEquals(26 * 100 / 47, progress(r));
		assertEquals("3 they sat in the shade of the old oak and told him of the towns they had seen across the hills. ",
				next());
		// Paused, Go opens the reader again at the verse.
		click(r, R.id.pause_button);
		r.chapter_spinner.setSelection(2);
		Host.idle();
		r.verse_spinner.setSelection(1);
		click(r, R.id.goto_button);
		assertTrue(r.isFinishing());
		r = start(shadowOf(r).getNextStartedActivity()).get();
		Host.initTts();
		assertEquals("2 the wind dropped and the stars came out over the valley. ", next());
		handle = r.findViewById(com.telmerix.mylibraries.R.id.panelHandle);
		handle.performClick();
		((EditText) r.findViewById(R.id.search)).setText("Shepherd");
		click(r, R.id.search_button);
		assertFalse(r.panel.isOpen());
		assertEquals("2 a shepherd walked down from the hill with a lantern in his hand. ", next());
		Spanned shown = (Spanned) ((TextView) r.findViewById(R.id.speech_text)).getText();
		BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
		assertEquals("shepherd", shown.subSequence(shown.getSpanStart(marks[0]), shown.getSpanEnd(marks[0])).toString());
		click(r, R.id.search_button);
		assertEquals("the shepherd gave them bread and cold water from the well. ", next());
	}

	@Test
	public void saveEndAndBackWriteTheBookmarksAndClose() throws Exception {
		Intent chapters = download();
		Biblespeechsolo r = open(chapters, 1).get();
		Host.initTts();
		next();
		next();
		String last = next();
		click(r, R.id.save_button);
		assertTrue(r.isFinishing());
		// book, index, language, author, title, next line, chapter, subtitle, last line (, time)
		String mark = "quiet-valley\\.txt, .*, en, Ada Example,  The Quiet Valley, 8,  Chapter \\(1\\) ,  The First Morning , 47";
		assertTrue(read("Bookmark_quiet-valley.txt").matches(mark));
		assertTrue(read("LastBM_quiet-valley.txt").matches(mark + ",\\d+"));
		// the saved time is now, in tens of seconds
		String saved = read("LastBM_quiet-valley.txt");
		long time = Long.parseLong(saved.substring(saved.lastIndexOf(',') + 1));
		assertTrue(Math.abs(System.currentTimeMillis() / 10000 - time) <= 1);
		// Read back: "continue" in the book list opens the reader at the line it was reading.
		DynamicList list = Robolectric.buildActivity(DynamicList.class).setup().get();
		click(list, R.id.last_bookmark);
		r = start(shadowOf(list).getNextStartedActivity()).get();
		Host.initTts();
		assertEquals(last, next());
		new File(app.getFilesDir(), "LastBM_quiet-valley.txt").delete();
		click(r, R.id.end_button);
		assertTrue(r.isFinishing());
		assertTrue(read("LastBM_quiet-valley.txt").contains(", 8,  Chapter (1) , "));
		// Back closes an open panel first, then saves and closes.
		r = open(chapters, 3).get();
		new File(app.getFilesDir(), "LastBM_quiet-valley.txt").delete();
		r.findViewById(com.telmerix.mylibraries.R.id.panelHandle).performClick();
		r.onBackPressed();
		assertFalse(r.panel.isOpen() || r.isFinishing());
		r.onBackPressed();
		assertTrue(r.isFinishing());
		assertTrue(read("LastBM_quiet-valley.txt").contains(", 34,  Chapter (3) ,  The Evening Fire , 47,"));
	}

	@Test
	public void backgroundMusicPlaysTheListedStreamAtTheChosenLevel() throws Exception {
		prefs().edit().putInt("Music_Background_Pref", 2).commit();
		// What the main menu keeps from the music list.
		Biblespeech.flag_stream_success = true;
		Biblespeech.MusicBackgroundStream = MUSIC;
		Biblespeech.VolumeBackgroundStream = 40;
		Biblespeechsolo r = open(download(), 1).get();
		Host.initTts();
		next();
		// the music's first call (its fade-in) runs in the preparing task
		assertTrue(Host.idleUntil(() -> r.prepareMusic.getStatus() == AsyncTask.Status.FINISHED));
		assertEquals(DataSource.toDataSource(MUSIC), shadowOf(r.player_background).getDataSource());
		assertTrue(r.player_background.isPlaying() && r.player_background.isLooping());
		// Level 2 is 40% of the listed volume (40 of 100).
		assertEquals(40 * 0.4f / 100, shadowOf(r.player_background).getLeftVolume(), 1e-6);
	}

	@Test
	public void musicPlaysSixteenLinesRestsFourAndFallsBackToTheBundledTune() throws Exception {
		prefs().edit().putInt("Music_Background_Pref", 4).commit();
		Biblespeechsolo r = open(download(), 1).get();
		// No engine yet: only the music's own first call (when it is prepared) has counted.
		assertTrue(Host.idleUntil(() -> r.prepareMusic.getStatus() == AsyncTask.Status.FINISHED));
		assertEquals(DataSource.toDataSource("android.resource://com.quamerex.bibleaudio/raw/divine"),
				shadowOf(r.player_background).getDataSource());
		assertEquals(0.4f, shadowOf(r.player_background).getLeftVolume(), 1e-6);
		// One call per line read; a forced pause (the Pause button) stops it at once.
		for (int line = 2; line <= 20; line++) {
			r.DefineMusicBackground(false, false);
			assertEquals("line " + line, line < 16 || line == 20, r.player_background.isPlaying());
		}
		r.DefineMusicBackground(true, false);
		assertFalse(r.player_background.isPlaying());
	}

	@Test
	public void settingsChangedFromTheReaderReopenItAtItsBookmark() throws Exception {
		ActivityController<Biblespeechsolo> c = open(download(), 1);
		Biblespeechsolo r = c.get();
		Host.initTts();
		next();
		assertEquals("the first morning ", next());
		click(r, R.id.settings_button_text);
		Settings s = Robolectric.buildActivity(Settings.class, shadowOf(r).getNextStartedActivityForResult().intent)
				.setup().get();
		click(s, R.id.RadioButtonFontColor03);
		s = Robolectric.buildActivity(Settings.class, shadowOf(s).getNextStartedActivity()).setup().get();
		SeekBar pitch = s.findViewById(R.id.pitch_bar);
		pitch.setProgress(100);
		shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
		assertTrue(s.isFinishing());
		assertEquals(3, prefs().getInt("Font_Color_Pref", 0));
		assertEquals(5, prefs().getInt("Voice_Pitch_Pref", 0));
		c.pause().resume();
		assertTrue(r.isFinishing());
		// The main menu's onResume opens the book list, which opens the reader at the last bookmark.
		DynamicList list = Robolectric.buildActivity(DynamicList.class).setup().get();
		r = start(shadowOf(list).getNextStartedActivity()).get();
		assertEquals(Settings.class.getName(),
				shadowOf(r).getNextStartedActivityForResult().intent.getComponent().getClassName());
		TextToSpeech tts = Host.initTts();
		assertEquals("the first morning ", next());
		assertEquals(0xff0000ff, ((TextView) r.findViewById(R.id.speech_text)).getCurrentTextColor());
		assertEquals((int) (1.18f * 100),
				((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
	}

	@Test
	public void settingsControlsKeepTheirChoicesAndRestoreDefaults() throws Exception {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		click(s, R.id.RadioButtonFontSize01);
		s = Robolectric.buildActivity(Settings.class, shadowOf(s).getNextStartedActivity()).setup().get();
		click(s, R.id.RadioButtonFontType02);
		s = Robolectric.buildActivity(Settings.class, shadowOf(s).getNextStartedActivity()).setup().get();
		click(s, R.id.RadioButtonLocale02);
		for (int[] bar : new int[][] { { R.id.speed_bar, 0 }, { R.id.music_bar, 75 } }) {
			SeekBar b = s.findViewById(bar[0]);
			b.setProgress(bar[1]);
			shadowOf(b).getOnSeekBarChangeListener().onStopTrackingTouch(b);
		}
		click(s, R.id.ToggleButtonMusicBackground00_1);
		assertEquals("{Font_Size_Pref=1, Font_Type_Pref=2, Locale_Pref=2, Voice_Speed_Pref=1, Music_Background_Pref=3, Music_Intro_Pref=0}",
				kept());
		click(s, R.id.restore_defaults);
		assertEquals("{Font_Size_Pref=2, Font_Type_Pref=3, Locale_Pref=2, Voice_Speed_Pref=3, Music_Background_Pref=0, Music_Intro_Pref=1}",
				kept());
		s = Robolectric.buildActivity(Settings.class, shadowOf(s).getNextStartedActivity()).setup().get();
		click(s, R.id.submit_demo);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
	}

	String kept() {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String k : new String[] { "Font_Size_Pref", "Font_Type_Pref", "Locale_Pref", "Voice_Speed_Pref",
				"Music_Background_Pref", "Music_Intro_Pref" })
			m.put(k, prefs().getAll().get(k));
		return m.toString();
	}

	@Test
	public void chapterJumpsVerseCountsAndGoToLines() throws Exception {
		Biblespeechsolo r = open(download(), 1).get();
		// No engine yet, so nothing reads while the rules are called.
		r.FindVersesString(1);
		assertEquals(4, r.VersesList.size());
		r.FindVersesString(3);
		assertEquals(3, r.VersesList.size());
		// Fwd from chapter 1 goes to chapter 2's heading, Rew from chapter 2 back to chapter 1's.
		r.ChapterForLineNew(10, r.FWD_CASE);
		assertEquals(18, r.currentline);
		r.ChapterForLineNew(20, r.REW_CASE);
		assertEquals(4, r.currentline);
		// The title shown while reading line 20.
		r.ChapterForLineNew(20, r.NORM_CASE);
		assertEquals(" Chapter (2) ", r.chaptertitle);
		assertFalse(r.isFinishing());
		// Fwd in the last chapter ends the book.
		r.ChapterForLineNew(40, r.FWD_CASE);
		assertTrue(r.isFinishing());
		// Go: verse 1 is the heading (the reader's lines count from 1); another verse is its own
		// line, also right after a text line.
		r = openRules().get();
		r.FindGotoString("Chapter (1)", "Verse 1", 1, 1);
		assertEquals(2, r.currentline);
		// A verse that is not in the text: a toast, and two lines back.
		r.currentline = 5;
		r.FindGotoString("Chapter (1)", "Verse 9", 1, 9);
		assertEquals(3, r.currentline);
		assertEquals(app.getString(R.string.verse_not_found), ShadowToast.getTextOfLatestToast());
		r.FindGotoString("Chapter (1)", "Verse 2", 1, 2);
		Host.initTts();
		assertEquals("2 two bells. ", next());
	}

	@Test
	public void searchFindsTheNextMatchOrTellsNotFound() throws Exception {
		Biblespeechsolo r = open(download(), 1).get();
		// The reader's next line (counted from 1): the first match, then, once it is read, the next one.
		r.FindSearchString("shepherd", true);
		assertEquals(9, r.currentline);
		r.currentline = 10;
		r.FindSearchString("shepherd", false);
		assertEquals(24, r.currentline);
		// Not found or empty: a toast, and two lines back.
		r.FindSearchString("zebra", true);
		assertEquals(22, r.currentline);
		assertEquals(app.getString(R.string.string_not_found), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		r.FindSearchString("", false);
		assertEquals(20, r.currentline);
		assertEquals(app.getString(R.string.string_not_found), ShadowToast.getTextOfLatestToast());
		// A match in the very next verse, two lines below the one being read.
		r = openRules().get();
		r.FindSearchString("bell", true);
		Host.initTts();
		assertEquals("1 one bell. ", next());
		r.FindSearchString("bell", false);
		assertEquals(6, r.currentline);
	}

	@Test
	public void spokenTextIsCleanedOneWayForChapterLinesAndAnotherForText() throws Exception {
		openRules();
		Host.initTts();
		assertEquals("chapter 1    and  more", next());
		assertEquals(", he said  run  and  hide  50 percent  (now) . end", next());
	}

	/** A small stored book of our own: a chapter line, a text line, two verses with a blank line between. */
	ActivityController<Biblespeechsolo> openRules() throws Exception {
		Files.write(new File(app.getFilesDir(), "rules.txt").toPath(),
				("\nChapter (1): Selah & more*\nSelah, he said: run & hide; 50% (now)* _#... end\n1 One bell. \n\n2 Two bells. \n\n")
						.getBytes());
		Files.write(new File(app.getFilesDir(), "Index_rules.txt").toPath(),
				"en, A, T\n0, A, 0, T\n1, Chapter (1) , 2, S\n7, END OF BOOK, 7, END OF BOOK\n".getBytes());
		DynamicList.BookFileName = "rules.txt";
		DynamicList.Language = "en";
		DynamicList.Author = "A";
		DynamicList.Title = "T";
		return open(new Intent(app, DynamicChapter.class), 1);
	}
}
