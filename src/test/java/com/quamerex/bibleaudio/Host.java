package com.quamerex.bibleaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;
import stubweb.StubWebServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, shared by the start and the tests: the stub web server, one
 * installed text-to-speech engine, its voice check, onInit, the media player's media and the device
 * path of the app's files. It creates no app class that Android would not.
 */
public final class Host {
	public static final String ENGINE = "com.example.speech";
	static HttpServer server;

	private Host() {}

	/** What the device has before the first screen opens. */
	public static void prepare() throws Exception {
		if (server == null) {
			try {
				server = StubWebServer.start(18080, Paths.get("stubs/web/files"));
			} catch (BindException e) {
				// already served by this JVM's other sandbox
			}
		}
		registerEngine(ENGINE);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Path link = Paths.get(RuntimeEnvironment.getApplication().getString(R.string.prefix_nome_file));
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, RuntimeEnvironment.getApplication().getFilesDir().toPath());
	}

	/** Installs a text-to-speech service of that package, with an icon. */
	public static void registerEngine(String pkg) {
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = pkg;
		ri.serviceInfo.name = pkg + ".Service";
		ri.serviceInfo.applicationInfo = new ApplicationInfo();
		ri.serviceInfo.applicationInfo.packageName = pkg;
		ri.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ri);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg,
				new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
						Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
	}

	/** Answers the activity's next voice check with these voices; false when it asked none. */
	public static boolean answerVoiceCheck(Activity activity, String... voices) {
		Intent request = null;
		while (true) {
			org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity)
					.getNextStartedActivityForResult();
			if (next == null)
				break;
			if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(next.intent.getAction()))
				request = next.intent;
		}
		if (request == null)
			return false;
		Intent data = new Intent();
		data.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES,
				new ArrayList<String>(Arrays.asList(voices)));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
		return true;
	}

	/** The engine's connection: onInit of the newest TextToSpeech. */
	public static TextToSpeech initTts() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	/** Runs what the main looper holds. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for one frame (its clock moves 20 ms), so the screen is laid out. */
	public static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds, while background threads work (15 s at most). */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		idle();
		return condition.getAsBoolean();
	}
}
