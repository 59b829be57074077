/*
 * Shows an animated splash screen with a banner ad and closes it when the user presses the start
 * button or back, or when AutoFinish's background delay ends. Both manual paths cancel AutoFinish
 * first, so its onPostExecute, which also calls finish, does not run for a task that was
 * cancelled.
 */
package com.quamerex.bibleaudio;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SplashAnim extends Activity {

	private static final String DEBUG_TAG = "SplashAnim.java";
	MediaPlayer mpMain;
	AutoFinish auto_finish = new AutoFinish();    
	private AdView adViewAM;
	private static final double MaxVolume = 0.8; 
	MediaPlayer player;   
	
	@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.splash_anim);
	
	final Button startButton = (Button) findViewById(R.id.SplashStartButton);
	startButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	    // Disabling the button stops a second tap from repeating the cancel and finish
        	    // while the activity is closing.
        	    startButton.setEnabled(false);
        		auto_finish.cancel(true);
				finish();
           }
	});
	
	final LinearLayout layout = (LinearLayout) findViewById(R.id.LayoutSplash);
	layout.setBackgroundResource(R.drawable.israel_splash_200);
	Animation mAnimation=AnimationUtils.loadAnimation(this, R.anim.grow);
	layout.startAnimation(mAnimation);
	
	// TYPEFONT 
	TextView tv1 = (TextView) findViewById(R.id.LayoutSplashTitleFirstLine);
	TextView tv2 = (TextView) findViewById(R.id.LayoutSplashTitleSecondLine);
	Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/SEGOEUIB.TTF");
	tv1.setTypeface(tf, Typeface.BOLD);
	tv2.setTypeface(tf, Typeface.BOLD);
	
	// Initialize the Google ad at the bottom
	adViewAM = new AdView(this);
	adViewAM.setAdSize(AdSize.SMART_BANNER); 
	adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));
	AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
    LinearLayout layoutAM = (LinearLayout)findViewById(R.id.splash_animAdLayout);
    layoutAM.addView(adViewAM);
    adViewAM.loadAd(adRequestBuilder.build()); 
    
	// Close the splash automatically after a while
	auto_finish.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);     
    } 
	
	public void onBackPressed()
	{
		auto_finish.cancel(true);
		finish();
	} 

	public class AutoFinish extends AsyncTask<String, Integer, String>
	{
		@Override
		protected void onPreExecute(){} 
		@Override
		protected String doInBackground(String... string) {
			// 40000 ms is 40 seconds; SystemClock.sleep ignores interrupts, so cancel(true) cannot
			// cut the wait short, but it makes the task end in onCancelled instead of
			// onPostExecute, so finish is not called again.
			SystemClock.sleep(40000); 
			return "dummy";
		}
		@Override
		protected void onPostExecute(String string) {
			finish();
		}
	}   
}
