/*
 * Robolectric tests of the engine chooser, the help screen and the sample-and-referral screen.
 * Each test stores Music_Intro_Pref 0 and points Biblespeechsolo.Settings_Pref at the same
 * preferences the asserts read. Screens are opened from the intents the previous screen started,
 * and engine checks are answered through MainMenuTest.answerChecks.
 */
package com.quamerex.bibleaudio;

import static com.quamerex.bibleaudio.MainMenuTest.SECOND;
import static com.quamerex.bibleaudio.MainMenuTest.answerChecks;
import static com.quamerex.bibleaudio.MainMenuTest.prefs;
import static com.quamerex.bibleaudio.MainMenuTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 (engine chooser), 14 (help) and 15 (sample and referral). */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {

	@Before
	public void setUp() throws Exception {
		MainMenuTest.hostAndTasks();
		Biblespeechsolo.Settings_Pref = prefs();
		prefs().edit().putInt("Music_Intro_Pref", 0).commit();
	}

	@After
	public void tearDown() throws Exception {
		MainMenuTest.endLaunched();
	}

	/** Opens the screen the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		// Built from the intent itself so its extras arrive; the unchecked cast lets callers
		// assign the result to the activity type they expect.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void engineChooserFromSettingsListsEnginesAndKeepsTheChosenOne() throws Exception {
		// Registers a second engine beside Host.ENGINE, listed by the chooser as row 1.
		Host.registerEngine(SECOND);
		// an adaptive or vector icon, not a bitmap
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(SECOND,
				new ColorDrawable(Color.BLUE));
		// Host.ENGINE is the stored choice until row 1 is picked.
		prefs().edit().putString("TTS_Engine_Pref", Host.ENGINE).commit();
		// A third locale that is checked later to be emptied once the new engine's voice is taken.
		Biblespeech.str_locale3 = "eng-old";
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.tts_engine_button).performClick();
		DynamicTtsEngine chooser = open(shadowOf(settings).getNextStartedActivityForResult().intent);
		ListAdapter rows = chooser.getListAdapter();
		// Three rows: the default engine, the registered SECOND, and a last row leading to
		// Android's own voice settings.
		String[] labels = { "EXAMPLE (Default)", "SECOND",
				chooser.getString(R.string.Change_voice_in_android_settings_expert_user) };
		assertEquals(labels.length, rows.getCount());
		for (int i = 0; i < labels.length; i++) {
			View row = rows.getView(i, null, chooser.getListView());
			assertEquals(labels[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
			// Every row, the last included, must carry a drawable, even for an engine whose icon
			// is not a bitmap.
			assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
		}
		shadowOf(chooser.getListView()).performItemClick(1);
		// The check for SECOND is answered with eng-aus and fra-fra; afterwards eng-aus is
		// str_locale1 and str_locale3 is empty.
		assertEquals(1, answerChecks(chooser, SECOND, "eng-aus", "fra-fra"));
		assertEquals(SECOND, prefs().getString("TTS_Engine_Pref", null));
		assertEquals("eng-aus", Biblespeech.str_locale1);
		assertEquals("", Biblespeech.str_locale3);
		assertEquals(chooser.getString(R.string.Set_TTS_Engine_to) + SECOND + "\n", ShadowToast.getTextOfLatestToast());
		assertTrue(chooser.isFinishing());
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// A fresh Settings screen reads the stored engine and shows its label with three trailing
		// spaces.
		assertEquals("SECOND   ", text(settings, R.id.tts_engine_button_text));
	}

	@Test
	public void chooserSettingsRowChecksTheDefaultEngineAndKeepsLocalesWithoutVoice() throws Exception {
		Biblespeech.str_locale1 = "eng-old";
		ActivityController<DynamicTtsEngine> controller = Robolectric.buildActivity(DynamicTtsEngine.class).setup();
		DynamicTtsEngine chooser = controller.get();
		// With no second engine registered here, row 1 is the settings row, which opens Android's
		// TTS settings.
		shadowOf(chooser.getListView()).performItemClick(1);
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(chooser).getNextStartedActivity().getAction());
		// Coming back from those settings starts a new check, sent to the default engine's
		// package.
		controller.pause().resume();
		assertEquals(Host.ENGINE, shadowOf(chooser).peekNextStartedActivityForResult().intent.getPackage());
		// Only deu-deu is offered, and afterwards str_locale1 keeps eng-old, a No_voice_found
		// toast shows and skip_DefineLocale_Pref is true.
		assertEquals(1, answerChecks(chooser, Host.ENGINE, "deu-deu"));
		assertEquals("eng-old", Biblespeech.str_locale1);
		assertEquals(chooser.getString(R.string.No_voice_found) + "\n", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("skip_DefineLocale_Pref", false));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void helpShowsTextsLinksAndOpensItsShortcuts() throws Exception {
		Biblespeech main = MainMenuTest.launch();
		main.findViewById(R.id.help_button).performClick();
		Help help = open(started(main, Help.class));
		assertEquals(help.getString(R.string.FullHelpHeader_1), text(help, R.id.helpheader_1));
		assertEquals(help.getString(R.string.FullHelpExit_2), text(help, R.id.helpexit_2));
		assertEquals("https://www.example.com/help",
				((TextView) help.findViewById(R.id.helpcompleto_link)).getUrls()[0].getURL());
		assertEquals(help.getString(R.string.PrivacyLinkUrl),
				((TextView) help.findViewById(R.id.privacy_link)).getUrls()[0].getURL());
		// Buttons and expected screens pair by index: the three referral buttons open
		// SampleAndReferral, and both the header and listen icons open the book list.
		int[] buttons = { R.id.helpdelete_1_icon, R.id.helpresume_1_icon, R.id.helpsettings_1_icon,
				R.id.ButtonReferral_help, R.id.ButtonReferral_help_1, R.id.ButtonReferral_help_2,
				R.id.helplisten_1_icon, R.id.helpheader_1_icon };
		Class<?>[] screens = { DynamicDelete.class, DynamicBookmark.class, Settings.class, SampleAndReferral.class,
				SampleAndReferral.class, SampleAndReferral.class, DynamicList.class, DynamicList.class };
		for (int i = 0; i < buttons.length; i++) {
			help.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		}
		// Help is finishing once its shortcuts have been used.
		assertTrue(help.isFinishing());
	}

	@Test
	public void sampleAndReferralPlaysSampleOpensPagesAndKeepsTheEngine() throws Exception {
		Host.registerEngine(SECOND);
		Biblespeech main = MainMenuTest.launch();
		main.findViewById(R.id.sampleandreferral_button).performClick();
		SampleAndReferral sample = open(started(main, SampleAndReferral.class));
		assertEquals("EXAMPLE   ", text(sample, R.id.tts_engine_button_text_ref));
		sample.findViewById(R.id.sample_button).performClick();
		MediaPlayer voice = sample.mpMain;
		assertTrue(MainMenuTest.played(voice));
		// The volume dropping below 1 shows a fade running on the sample.
		assertTrue(Host.idleUntil(() -> shadowOf(voice).getLeftVolume() < 1f));

		int[] buttons = { R.id.referral_button_svox, R.id.referral_button_ivona, R.id.referral_button_google };
		Class<?>[] pages = { WebViewReferralSvox.class, WebViewReferralIvona.class, WebViewReferralGoogle.class };
		int[] urls = { R.string.referral_page_svox, R.string.referral_page_ivona, R.string.referral_page_google };
		for (int i = 0; i < buttons.length; i++) {
			sample.findViewById(buttons[i]).performClick();
			Activity page = open(started(sample, pages[i]));
			WebView web = page.findViewById(R.id.webview_referral);
			// Each button opens its own WebView screen, which loads the matching referral string.
			assertEquals(sample.getString(urls[i]), shadowOf(web).getLastLoadedUrl());
		}
		// The first page stopped the sample: the book list opened from the menu meanwhile loads
		// before that fade-out ends.
		AsyncTask<?, ?, ?> fade = sample.mtask_fadeout_voice;
		main.findViewById(R.id.listen_button).performClick();
		DynamicList list = open(started(main, DynamicList.class));
		assertTrue(Host.idleUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0));
		// The fade-out begun when leaving for the first page is still RUNNING after the list has
		// loaded, so it does not hold up the list's loading.
		assertEquals(AsyncTask.Status.RUNNING, fade.getStatus());
		// Sample again ends that fade-out at once (not after its 5.8 s) and fades the sample back in.
		long clicked = System.currentTimeMillis();
		sample.findViewById(R.id.sample_button).performClick();
		assertTrue(Host.idleUntil(() -> fade.getStatus() == AsyncTask.Status.FINISHED));
		assertTrue(System.currentTimeMillis() - clicked < 1000);
		assertTrue(Host.idleUntil(() -> shadowOf(voice).getLeftVolume() > 0.4f));

		sample.findViewById(R.id.tts_engine_button_ref).performClick();
		IntentForResult request = shadowOf(sample).getNextStartedActivityForResult();
		DynamicTtsEngine chooser = open(request.intent);
		shadowOf(chooser.getListView()).performItemClick(1);
		answerChecks(chooser, SECOND, "eng-aus");
		// Delivers the chooser's result code and data to the sample screen, as a return from the
		// chooser would.
		shadowOf(sample).receiveResult(request.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		// On that result the sample screen finishes and starts itself again, and the new one shows
		// SECOND.
		assertTrue(sample.isFinishing());
		SampleAndReferral again = open(started(sample, SampleAndReferral.class));
		assertEquals("SECOND   ", text(again, R.id.tts_engine_button_text_ref));
		assertEquals(SECOND, prefs().getString("TTS_Engine_Pref", null));
	}
}
