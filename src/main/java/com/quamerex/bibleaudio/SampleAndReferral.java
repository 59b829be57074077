/*
 * Shows a screen that plays a spoken audio sample with a gradual fade-in and fade-out, offers
 * buttons that open referral web pages for speech engines, and lets the user pick a text-to-speech
 * engine. The single MediaPlayer and the two fade tasks are shared state: playVoice decides which
 * fade to cancel or start, each fade task changes the player's volume from a pool thread, and a
 * fade that runs to completion releases the player and clears its own field. Picking an engine
 * goes through DynamicTtsEngine for a result, after which the preference is saved and the screen
 * is recreated so the engine label is redrawn. Banner and interstitial ads load on creation, and
 * an interstitial may appear on back press.
 */
package com.quamerex.bibleaudio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Locale;
import java.util.Random;

public class SampleAndReferral extends Activity{
	private static final String DEBUG_TAG="SampleAndReferral.java";
	private InterstitialAd interstitial;
	private Button mSampleButton;
	private Button mReferralButton_svox;
	private Button mReferralButton_ivona;
	private Button mReferralButton_google;
	private Button mBackButton;
	private AdView adViewAM;
	/**
	 * Request code passed to startActivityForResult for the engine picker and matched again in
	 * onActivityResult.
	 */
	int DATA_FOR_ENGINE_RESULT=12345678;
	
	private static final double MaxVolume = 1.0; 
	/**
	 * Static and shared by both fade tasks: fade-in writes its current level here at every step,
	 * so a fade-out started midway begins from the level actually reached rather than from a fixed
	 * value.
	 */
	public static float level_max = 0.9f;
	public static float level_min = 0.4f;
	MediaPlayer mpMain;
	FadeOutVoice mtask_fadeout_voice = new FadeOutVoice();    
	FadeInVoice mtask_fadein_voice = new FadeInVoice();    	 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sampleandreferral);
        
		//Interstitial Google
		interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.AdMobID));
        AdRequest adRequest0 = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest0); 
        // Initialize the Google ad at the bottom
		adViewAM = new AdView(this);
		adViewAM.setAdSize(AdSize.SMART_BANNER); 
		adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        LinearLayout layoutAM = (LinearLayout)findViewById(R.id.ad_splash_referralAdLayout);
        layoutAM.addView(adViewAM);
        adViewAM.loadAd(adRequestBuilder.build());
        
        // A null player or task field means "nothing playing" or "no fade running"; playVoice
        // decides what to start or cancel purely from these null checks.
        mpMain=null;
    	mtask_fadeout_voice=null;
    	mtask_fadein_voice=null;    
    	        
        final TextView mSampleMessage = (TextView) findViewById(R.id.sample_message);
        final TextView mReferralMessageSvox = (TextView) findViewById(R.id.referral_message_svox);
        final TextView mReferralMessageIvona = (TextView) findViewById(R.id.referral_message_ivona);
        final TextView mReferralMessageGoogle = (TextView) findViewById(R.id.referral_message_google);
        
		Typeface tf_impreshaBold = Typeface.createFromAsset(getAssets(), "fonts/IMPRISHA.TTF");	
		Typeface tf_seoscriptbold = Typeface.createFromAsset(getAssets(), "fonts/SCRIPTBL.TTF");
		Typeface tf_segoeuiBOLD = Typeface.createFromAsset(getAssets(), "fonts/SEGOEUIB.TTF");
		
		mSampleMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
		mReferralMessageSvox.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
		mReferralMessageIvona.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
		mReferralMessageGoogle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);

		mSampleMessage.setTextColor(Color.BLACK);
		mReferralMessageSvox.setTextColor(Color.BLACK);
		mReferralMessageIvona.setTextColor(Color.BLACK);
		mReferralMessageGoogle.setTextColor(Color.BLACK);
        
		mSampleMessage.setTypeface(tf_segoeuiBOLD);
		mReferralMessageSvox.setTypeface(tf_segoeuiBOLD);
		mReferralMessageIvona.setTypeface(tf_segoeuiBOLD);
		mReferralMessageGoogle.setTypeface(tf_segoeuiBOLD);
        
        //Flow for the Sample button
        mSampleButton = (Button)findViewById(R.id.sample_button);
        mSampleButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				playVoice(true);	
			}
	    }); // close new View. 
	mSampleButton.setEnabled(true);
        
        //Flow for the Referral button
        mReferralButton_svox = (Button)findViewById(R.id.referral_button_svox);
        mReferralButton_svox.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		Intent in = new Intent(SampleAndReferral.this, WebViewReferralSvox.class);
		startActivity(in);
		// Leaving for a referral page starts fading the sample out, so the audio does not keep
		// playing at full level behind the web page.
		playVoice(false);
	    } // close new View.onClick()
	}); // close new View.   
	mReferralButton_svox.setEnabled(true);
        
	//Flow for the Referral button
        mReferralButton_ivona = (Button)findViewById(R.id.referral_button_ivona);
        mReferralButton_ivona.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
	    Intent in = new Intent(SampleAndReferral.this, WebViewReferralIvona.class);
	    startActivity(in);
	    playVoice(false);
	} // close new View.onClick()
	}); // close new View.  
	mReferralButton_ivona.setEnabled(true);
	
	//Flow for the Referral button
        mReferralButton_google = (Button)findViewById(R.id.referral_button_google);
        mReferralButton_google.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
	    Intent in = new Intent(SampleAndReferral.this, WebViewReferralGoogle.class);
	    startActivity(in);
	    playVoice(false);
	} // close new View.onClick()
	}); // close new View.  
	mReferralButton_google.setEnabled(true);
	
	// Hide the Svox and Ivona referrals when they are switched off in the resources
        if (getString(R.string.svox_visibility).contains("OFF"))
        {
        	mReferralMessageSvox.setVisibility(View.GONE);
        	mReferralButton_svox.setVisibility(View.GONE);
        }
        if (getString(R.string.ivona_visibility).contains("OFF"))
		{
        	mReferralMessageIvona.setVisibility(View.GONE);
			mReferralButton_ivona.setVisibility(View.GONE);
		} 
        
        // Back button
        mBackButton = (Button)findViewById(R.id.back_referral_button);
        mBackButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				playVoice(false);
				// The fade-out keeps running on a pool thread after finish(), because the task is
				// not tied to the activity's lifetime.
				finish();
					}
	    }); // close new View. 
        mBackButton.setEnabled(true); 
        
//---TTS ENGINE ---------------------------------
		LinearLayout ttsEngineLayout = (LinearLayout) findViewById(R.id.tts_engine_layout_ref); 
		TextView ttsEngineTv = (TextView) findViewById(R.id.tts_message);
		FrameLayout ttsEngineDwLayout = (FrameLayout) findViewById(R.id.tts_engine_button_layout_ref);
		ImageButton ttsEngineDw = (ImageButton) findViewById(R.id.tts_engine_button_ref);
		TextView ttsEngineTvEngine = (TextView) findViewById(R.id.tts_engine_button_text_ref);
		
		ttsEngineTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
		ttsEngineTv.setTextColor(Color.BLACK);
		ttsEngineTv.setTypeface(tf_segoeuiBOLD); 
		
		// Below API level 14 the whole engine picker (icon, frame and both labels) is hidden,
		// while the code below still fills and measures it.
		if (Biblespeech.api_version < 14)
		{
			ttsEngineDwLayout.setVisibility(FrameLayout.GONE); 
			ttsEngineTv.setVisibility(TextView.GONE);
			ttsEngineDw.setVisibility(ImageButton.GONE);
			ttsEngineTvEngine.setVisibility(TextView.GONE);
		}
		 
		 // Show the engine name taken between the first and the second dot of the package name
		 try {
			// With n = 0 this finds the first dot and with n = 1 the second. For "abc.defg.hij",
			// pos1 = 3 and pos2 = 8, so the label is substring(4, 8) = "DEFG". With one dot the
			// label runs to the end.
			int pos1 = nthOccurrence (Biblespeechsolo.string_TTS_Engine_Pref, '.', 0);
			int pos2 = nthOccurrence (Biblespeechsolo.string_TTS_Engine_Pref, '.', 1);
			if (pos2 < 0) pos2 = Biblespeechsolo.string_TTS_Engine_Pref.length();
			// An empty preference shows the No_engine_defined text instead of trying to cut a
			// label out of an empty string.
			if (!"".equals(Biblespeechsolo.string_TTS_Engine_Pref))
			{
				String engineLabel = Biblespeechsolo.string_TTS_Engine_Pref.substring((pos1+1), pos2).toUpperCase(Locale.US);		  
				ttsEngineTvEngine.setText(engineLabel+"   ");
			}
			else
			{
				ttsEngineTvEngine.setText(getString(R.string.No_engine_defined)); 
			}
		 }
		 catch (NullPointerException e)
		 {
			 // Reached when the engine preference string is null; finish() does not return from
			 // onCreate, so the measuring and listener setup below still run.
			 Log.w (DEBUG_TAG,"GIU11: NullPointerException fired");
			 finish();
		 }
		 
		 // REDRAW THE FRAMELAYOUT DUE TO NEW ENGINE
		 ttsEngineTvEngine.measure( 0, 0 );
		 int tts_settings_tv_width = ttsEngineTvEngine.getMeasuredWidth();
		 Log.i(DEBUG_TAG, "ROCCO_WIDTH tts_settings_tv_width =  " + tts_settings_tv_width);
		 ttsEngineDw.setImageDrawable(Biblespeech.EngineIcon);
		 ttsEngineDw.measure( 0, 0 );
		 int tts_settings_dw_width = ttsEngineDw.getMeasuredWidth();
		 Log.i(DEBUG_TAG, "ROCCO_WIDTH tts_settings_dw_width =  " + tts_settings_dw_width);
		 int tts_settings_dw_height = ttsEngineDw.getMeasuredHeight();
		 
		 // Determine the proper size of the layout
		 int total_width=tts_settings_tv_width+tts_settings_dw_width;
		 Log.i(DEBUG_TAG, "ROCCO_WIDTH total_width =  " + total_width);
		 // The frame is sized to fit the label and the icon side by side, e.g. a 120 px label plus
		 // a 48 px icon gives a 168 px wide frame as tall as the icon.
		 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(total_width, tts_settings_dw_height);
		 params.gravity = Gravity.LEFT;
		 ttsEngineDwLayout.setLayoutParams(params);
		 // END OF REDRAW
		
		// Flow for the dynamic engine
		Log.i(DEBUG_TAG, "GIU11: OnCreate: "+"Biblespeech.Engine "+Biblespeechsolo.string_TTS_Engine_Pref);
		final Intent engines_intent = new Intent(this, DynamicTtsEngine.class);		
		ttsEngineDw.setOnClickListener(new View.OnClickListener() {	
		public void onClick(View v) {
			playVoice(false); 
			// The sample is faded out before leaving, and the result comes back to
			// onActivityResult under DATA_FOR_ENGINE_RESULT.
			startActivityForResult(engines_intent,DATA_FOR_ENGINE_RESULT); 
		} 
		});	 
    } // end of onCreate
    
 // You need this for the dynamic engine
    @Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   

	// A cancelled picker or any other request code is ignored, leaving the stored preference
	// untouched.
	if (resultCode == Activity.RESULT_OK && requestCode == DATA_FOR_ENGINE_RESULT) {
	   
	    SharedPreferences.Editor editor = Biblespeechsolo.Settings_Pref.edit();
	    editor.putString("TTS_Engine_Pref", Biblespeechsolo.string_TTS_Engine_Pref); //Save preference for next time!
	    editor.commit();
	    finish();	    
	    // Restarting the activity reruns onCreate, which rebuilds the engine label and frame size
	    // from the newly stored engine.
	    startActivity(new Intent(getBaseContext(), SampleAndReferral.class));
	} 

    }// end of onActivityResult
    
    // You need this for  assign an engine
    public int nthOccurrence(String str, char c, int n) {
	    // Returns the index of occurrence n (counting from 0) of c, or -1 when there are fewer
	    // than n+1 occurrences. For "abc.defg.hij" with n = 1, pos starts at 3, the loop searches
	    // from 4 and finds 8, then n reaches 0 and 8 is returned.
	    int pos = str.indexOf(c, 0);
	    while (n-- > 0 && pos != -1){
	    	
	        pos = str.indexOf(c, pos+1); 
	    }
	    return pos;
	}	
    
    public void onStart ()
    {
    	super.onStart();
	GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    public void onStop ()
    {
    	super.onStop();
	GoogleAnalytics.getInstance(this).reportActivityStop(this); 
    }
    
    public void onBackPressed()
    {
    	Log.i(DEBUG_TAG, "GIU9: onBackPressed - displayInterstitial");  	
	// The interstitial may be shown before finish(); it only appears if it has already loaded and
	// the random roll passes.
	displayInterstitial(Biblespeech.Interstitial_probability); 
	finish();
    }
    
    public void onDestroy() {
        super.onDestroy(); 
        playVoice(false);
        Log.i(DEBUG_TAG, "GIU9: onDestroy - NOdisplayInterstitial");  
    } 
    
    /**
     * true cancels a pending fade-out and fades the player it left back in, or creates and starts
     * a player if none exists, and fades it in. false cancels a fade-in and starts a fade-out
     * unless one is already running.
     */
    public void playVoice(Boolean play) {
    	if (play)
    	{
    		if (mtask_fadeout_voice !=null)
    		{
    			mtask_fadeout_voice.cancel(true);
    			mtask_fadeout_voice=null;
    			if (mpMain != null)
    				fadeInVoice();
    		}
    		// If a player already exists and no fade-out was pending, for example a second tap
    		// during a fade-in, nothing changes.
    		if(mpMain==null)
    		{	
    			// The player is started at full volume, but the first fade-in step runs without a
    			// delay and drops it to level_min times 1.1 = 0.44.
    			mpMain = MediaPlayer.create(this, R.raw.biblespeech_v1);
    			mpMain.setVolume(1.0f, 1.0f);
    			mpMain.start();  
    			fadeInVoice();
    	         Log.i(DEBUG_TAG, "ROCCO: Started");
    		}  
    	}
    	else
    	{
    		if (mtask_fadein_voice !=null)
    		{
    			mtask_fadein_voice.cancel(true);
    			mtask_fadein_voice=null;
    		}
    		// A fade-out already in progress is left to finish rather than restarted from
    		// level_max.
    		if (mtask_fadeout_voice==null)
    			fadeOutVoice();
    		
    	}
    }
    
    public void fadeOutVoice()
    {
    	mtask_fadeout_voice=new FadeOutVoice();
    	mtask_fadeout_voice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    public void fadeInVoice()
    {
    	mtask_fadein_voice=new FadeInVoice();
    	mtask_fadein_voice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    public void displayInterstitial(int probability)
	{
    	if (interstitial.isLoaded())
		{
			Random dice=new Random();
			// nextInt(99)+1 gives 1 to 99, so a probability of 30 shows the ad for rolls 1 to 29,
			// that is 29 of 99 outcomes; 0 never shows it and 100 always does.
			if (probability > (dice.nextInt(99)+1))
				interstitial.show();   
		}
	}
    
	/**
	 * Raises the volume step by step on a pool thread, then releases the player when it runs to
	 * the end, so the sample stops after the full fade-in time.
	 */
	public class FadeInVoice extends AsyncTask<String, Integer, Float>
	{
		@Override
		protected Float doInBackground(String... params) { 
				 float level = level_min;
				 int i=1; 
	    	 // With i starting at 1 the loop runs 99 times at 300 ms each, about 29.7 seconds
	    	 // unless cancelled.
	    	 while (i<100 && !isCancelled())
		     { 
	    		 i++;
	    		 if (mpMain != null) 
	    		 {
	    			 // Starting from 0.4 the level grows 0.44, 0.484, 0.532 and so on, reaching
	    			 // the 0.9 cap at the ninth step and staying there.
	    			 level*=1.1f;
					 if (level > 0.9f) level = 0.9f;
					 double myvolume = level*MaxVolume;
					 Log.i(DEBUG_TAG, "ROCCO: Level and i = "+ myvolume + " " + i);
					 mpMain.setVolume((float)myvolume, (float)myvolume); 				 
					 level_max=level;
					 
	    		 }
				 try {
					 Thread.sleep(300);
					 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		     }
				 return level;
		} 
	      /**
	       * Runs only if the task was not cancelled; a cancelled task goes to onCancelled, which
	       * keeps the player alive so a fade-out can continue from it.
	       */
	      protected void onPostExecute(Float level) {
	    	 
	    	if (mpMain != null) 
	 		{
	    		 mpMain.setVolume(1.0f, 1.0f); 
	 			 mpMain.release();
	 			 mpMain = null; 
	 		}
	    	if (mtask_fadein_voice !=null)
	 		{ 
	     		mtask_fadein_voice=null;
	 		}
	    	
	 		level_max=level;   
	      }
	      
	      public void onCancelled() 
	      {
	    	  if (mtask_fadein_voice !=null)
	    	  { 
	    		  mtask_fadein_voice=null;
	    	  }
	    	  
	      }	      
	}
	
	/**
	 * Lowers the volume step by step from level_max and, if it finishes uncancelled, silences and
	 * releases the player.
	 */
	public class FadeOutVoice extends AsyncTask<String, Integer, Float>
	{
		@Override
		protected Float doInBackground(String... params) {
			 float level = level_max;
			 int i=1;  
			 // isCancelled() is checked so that cancel(true) from playVoice ends the fade early.
			 while (i<30 && !isCancelled()) 
		     { 
				 i++;
				 if (mpMain != null) 
		 		 {
					 // From 0.9 each step multiplies by 0.9, so after about 28 steps the level
					 // falls below 0.05 and is held at that floor.
					 level*=0.9f;
					 if (level < 0.05) level = 0.05f;
					 double myvolume = level*MaxVolume;
					 Log.i(DEBUG_TAG, "ROCCO: Level and i = "+ myvolume + " " + i);
					 mpMain.setVolume((float)myvolume, (float)myvolume); 				 
		 		}
				 try {
					 Thread.sleep(200);
					 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		     }
				 return level;
		} 
	      /**
	       * Volume is set to zero before release, and clearing the field lets a later
	       * playVoice(false) start a new fade-out.
	       */
	      protected void onPostExecute(Float level) { 
	    	   
	    	  if (mpMain != null) 
		 	  {
	    		  mpMain.setVolume(0.0f, 0.0f); 
	 			  mpMain.release();
	 			  mpMain = null; 
	 		  } 
	    	 if (mtask_fadeout_voice !=null)
		 	 {
	    		 mtask_fadeout_voice=null;
		 	 } 
	 		 
	      }
	      
	      public void onCancelled() 
	      {
	    	  if (mtask_fadeout_voice !=null)
	    	  { 
	    		  mtask_fadeout_voice=null;
	    	  }
	    	  
	      }
	}
	
	public void onInit(int arg0) {
		
	}
  
}
