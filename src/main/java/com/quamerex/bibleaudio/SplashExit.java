/*
 * Shows an exit splash screen with an animated background, a banner ad and an optional background
 * track that fades in, then kills the app process when the user taps the exit button, presses
 * back, or after a forty-second timer. onCreate decides from Biblespeechsolo.int_Music_Intro_Pref
 * whether music plays, starts it through playBackgroundMusic and launches AutoFinish.
 * playBackgroundMusic coordinates the FadeInMusic and FadeOutMusic tasks through the two task
 * fields, cancelling the opposite fade before starting one. Both fades scale the shared static
 * level and apply 0.8 times it as the player volume.
 */
package com.quamerex.bibleaudio;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SplashExit extends Activity {
    private static final String DEBUG_TAG = "SplashExit.java";
    MediaPlayer player;
    private AdView adViewAM;
    MediaPlayer mpMain;
    /**
     * Volume factor from 0 to 1 shared by both fade tasks; it is static, so it outlives one
     * activity instance, and a fade-out that runs to completion resets it to 0.1.
     */
    public static float level = 0.1f;
    FadeOutMusic mtask_fadeout_music = new FadeOutMusic();
    FadeInMusic mtask_fadein_music = new FadeInMusic();
    AutoFinish auto_finish = new AutoFinish();
    private static final double MaxVolume = 0.8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_exit);
        mpMain = null;

        // Clearing the task fields makes playBackgroundMusic treat both fades as not running; the
        // instances built by the field initializers are never executed.
        mtask_fadeout_music = null;
        mtask_fadein_music = null;

        // Music is on only when the preference is exactly 1, and the result goes into the shared
        // Biblespeechsolo flag that the exit button and AutoFinish read later.
        if (Biblespeechsolo.int_Music_Intro_Pref == 1) {
            Biblespeechsolo.MusicBackgroundOn = true;
        } else {
            Biblespeechsolo.MusicBackgroundOn = false;
        }

        if (Biblespeechsolo.MusicBackgroundOn) {
            playBackgroundMusic(Boolean.valueOf(true));
        }
        final Button exitButton = (Button) findViewById(R.id.SplashExitButton);

        exitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Disabling the button keeps a second tap from starting another fade-out or
                // repeating the shutdown.
                exitButton.setEnabled(false);
                if (Biblespeechsolo.MusicBackgroundOn) {
                    playBackgroundMusic(Boolean.valueOf(false));
                }
                // A cancelled AsyncTask skips onPostExecute, so this keeps the timer from running
                // its own shutdown later.
                SplashExit.this.auto_finish.cancel(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                finish();
            }
        });

        LinearLayout layForSplashExit = (LinearLayout) findViewById(R.id.LayoutSplashExit);

        layForSplashExit.setBackgroundResource(R.drawable.israel_splash_200);

        Animation MyanimationSplash = AnimationUtils.loadAnimation(this, R.anim.decrease);
        layForSplashExit.startAnimation(MyanimationSplash);
        // Create the adView.

        this.adViewAM = new AdView(this);
        this.adViewAM.setAdSize(AdSize.SMART_BANNER);
        // The ad unit id is read from the AdMobID string resource.
        this.adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        LinearLayout splash_exitAdLayout = (LinearLayout) findViewById(R.id.splash_exitAdLayout);

        splash_exitAdLayout.addView(this.adViewAM);

        // Initiate a generic request to load it with an ad.
        adViewAM.loadAd(adRequestBuilder.build());
        // Start lengthy operation in a background thread
        auto_finish.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        TextView LayoutSplashExitTitleFirstLine = (TextView) findViewById(R.id.LayoutSplashExitTitleFirstLine);
        TextView LayoutSplashExitTitleSecondLine = (TextView) findViewById(R.id.LayoutSplashExitTitleSecondLine);
        Typeface typef = Typeface.createFromAsset(getAssets(), "fonts/SEGOEUIB.TTF");
        LayoutSplashExitTitleFirstLine.setTypeface(typef, Typeface.BOLD);
        LayoutSplashExitTitleSecondLine.setTypeface(typef, Typeface.BOLD);

    }

    public void onBackPressed() {
        // Unlike the button, back requests the fade-out whether or not music is on; with no player
        // the fade task only sleeps through its loop.
        playBackgroundMusic(Boolean.valueOf(false));
        this.auto_finish.cancel(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();

    }

    /**
     * True cancels any fade-out and, only when no player exists, creates, starts and fades in the
     * track; false cancels any fade-in and starts a fade-out unless one is already recorded in the
     * field.
     */
    public void playBackgroundMusic(Boolean TurnOnOff) {
        if (TurnOnOff.booleanValue()) {
            if (this.mtask_fadeout_music != null) {
                this.mtask_fadeout_music.cancel(true);
                this.mtask_fadeout_music = null;
            }
            if (this.mpMain == null) {
                this.mpMain = MediaPlayer.create(this, R.raw.allelujah35s);
                // The track starts at full volume; the first fade-in step then drops it to 0.8 ×
                // 0.15 = 0.12.
                this.mpMain.setVolume(1.0F, 1.0F);
                this.mpMain.start();

                fadeInBackgroundMusic();

                Log.i(DEBUG_TAG, "ORSON: Started");
            }
        } else {
            if (this.mtask_fadein_music != null) {
                this.mtask_fadein_music.cancel(true);
                this.mtask_fadein_music = null;
            }

            if (this.mtask_fadeout_music == null) {
                fadeOutBackgroundMusic();
            }
        }
    }

    public void fadeOutBackgroundMusic() {
        // Keeping the returned task lets playBackgroundMusic see that a fade-out is pending or
        // cancel it.
        this.mtask_fadeout_music = ((SplashExit.FadeOutMusic) new SplashExit.FadeOutMusic().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]));
    }

    public void fadeInBackgroundMusic() {
        this.mtask_fadein_music = ((SplashExit.FadeInMusic) new SplashExit.FadeInMusic().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]));
    }

    public class FadeInMusic extends AsyncTask<String, Integer, String> {
        public FadeInMusic() {
        }

        protected String doInBackground(String... paramArrayOfString) {
            int i = 1;
            // i runs from 1 to 49, so at most 49 steps 250 ms apart, about 12 seconds, ending
            // early once cancelled.
            while (i < 50 && !isCancelled()) {
                i++;
                if (mpMain != null) {
                    // From 0.1 the level goes 0.15, 0.225, 0.34, 0.51, 0.76, then 1.14, which is
                    // clamped to 1.0 at step six, so the volume tops out at 0.8.
                    level = 1.5F * level;
                    if (level > 1.0F) {
                        level = 1.0F;
                    }

                    Log.i(SplashExit.DEBUG_TAG, "ORSON: Level = " + SplashExit.MaxVolume * level);
                    mpMain.setVolume((float) (SplashExit.MaxVolume * level), (float) (SplashExit.MaxVolume * level));
                }
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException localInterruptedException) {
                    localInterruptedException.printStackTrace();
                }
            }

            return "dummy";
        }

        protected void onPostExecute(String result) {
            // Clearing the field lets a later call know no fade-in is running.
            if (SplashExit.this.mtask_fadein_music != null) {
                SplashExit.this.mtask_fadein_music = null;
            }
        }

        public void onCancelled() {
            if (SplashExit.this.mtask_fadein_music != null) {
                SplashExit.this.mtask_fadein_music = null;
            }
        }
    }

    public class FadeOutMusic extends AsyncTask<String, Integer, String> {
        public FadeOutMusic() {
        }

        protected String doInBackground(String... paramArrayOfString) {
            int i = 1;
            // The loop always runs its 49 steps of 100 ms, about 4.9 seconds, even after
            // cancel(true); an interrupted sleep is caught and the loop goes on.
            while (i < 50) {
                i++;
                if (mpMain != null) {
                    // Starting from 1.0, 0.9 to the 49th power is about 0.0057, so the volume ends
                    // near 0.005 before onPostExecute silences it.
                    level = 0.9F * level;
                    Log.i(SplashExit.DEBUG_TAG, "ORSON: Level = " + SplashExit.MaxVolume * level);
                    mpMain.setVolume((float) (SplashExit.MaxVolume * level), (float) (SplashExit.MaxVolume * level));
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException localInterruptedException) {
                    localInterruptedException.printStackTrace();
                }
            }

            return "dummy";
        }

        protected void onPostExecute(String result) {
            // Runs on the UI thread after the loop: the player is muted and released, and the null
            // lets the next start create a fresh one.
            if (mpMain != null) {
                mpMain.setVolume(0.0F, 0.0F);

                mpMain.release();
                mpMain = null;

            }
            if (SplashExit.this.mtask_fadeout_music != null) {
                SplashExit.this.mtask_fadeout_music = null;
            }
            // Resetting the level makes the next fade-in climb from the same base of 0.1.
            level = 0.1F;
        }

        public void onCancelled() {
            // Same release as on completion, but level keeps its faded value.
            if (mpMain != null) {
                mpMain.setVolume(0.0F, 0.0F);
                mpMain.release();
                mpMain = null;
            }
            if (SplashExit.this.mtask_fadeout_music != null) {
                SplashExit.this.mtask_fadeout_music = null;
            }
        }
    }

    public class AutoFinish
            extends AsyncTask<String, Integer, String> {
        public AutoFinish()

        {
        }

        protected String doInBackground(String... paramArrayOfString) {
            // Forty seconds is how long the screen stays before the automatic shutdown.
            SystemClock.sleep(40000L);
            return "dummy";
        }

        protected void onPostExecute(String result) {
            // When music is on, a fade-out is requested before the process is killed.
            if (Biblespeechsolo.MusicBackgroundOn) {
                playBackgroundMusic(Boolean.valueOf(false));
                android.os.Process.killProcess(android.os.Process.myPid());
                finish();
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            finish();
        }

        protected void onPreExecute() {
        }
    }
}
