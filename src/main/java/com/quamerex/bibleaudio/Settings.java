/*
 * Builds a settings screen for text size, type and color, voice locale, pitch, speed, background
 * music and TTS engine, and keeps each choice in a private SharedPreferences file. LoadSettings
 * copies the stored values into static fields of Biblespeechsolo. onCreate then draws every widget
 * from those fields, and each listener updates one field and saves all of them together through
 * WriteSettings. Font changes, restoring defaults and a returned engine choice restart the
 * activity, so the sample text and labels are rebuilt from the saved values. Static flags on
 * Biblespeech decide whether a change closes the screen instead, and whether leaving it may show
 * an interstitial ad.
 */
package com.quamerex.bibleaudio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Locale;
import java.util.Random;

public class Settings extends Activity{

	
	/**
	 * Hold the label text of the last checked button in each font group; the listeners compare it
	 * with string resources to find the matching index.
	 */
	String 	FontSizePref="Null", FontTypePref = "Null", FontColorPref="Null";
	String 	LocalePref="Null", VoicePitchPref="Null", VoiceSpeedPref="Null";
	String	MusicBackgroundPref="Null", MusicIntroPref="Null";
	/**
	 * Request code the engine button passes to startActivityForResult; onActivityResult acts only
	 * on a result that carries this same code.
	 */
	int		DATA_FOR_ENGINE_RESULT = 12345678;
	HorizontalScrollView	hsv, hsv1, parchment;
	/**
	 * True while the music bar is at 25 or more, so the OFF toast shows once per drop below 25.
	 * onCreate seeds it from the stored music level.
	 */
	boolean	first_time;
	private SeekBar pitchControl=null, speedControl=null, musicbgndControl=null;
	public static final String PREFERENCE_STRING_NAME = "StringPrefActivity";
	/**
	 * Public static flag set to true each time a change closes the screen on the
	 * settings_intent_from_cp path; this class only ever sets it and never resets it.
	 */
	public static boolean tts_loading_flag=false;

    private static final String DEBUG_TAG = "Settings"; 

    /**
     * Bounds of the engine name slice shown on the engine button, worked out near the end of
     * onCreate with nthOccurrence.
     */
    int startIndex;
    int endIndex;

    // AdMob
    private AdView adViewAM;
    /**
     * Full-screen ad requested in onCreate and shown, at most, from displayInterstitial when the
     * screen is left.
     */
    private InterstitialAd interstitial;

	
	/**
	 * LoadSettings must run first: every widget below reads its starting state from the
	 * Biblespeechsolo fields it fills, and WriteSettings needs the Settings_Pref it assigns.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);	
	
		LoadSettings();  //Put in Activity all data found in Shared Preferences

        // AdMob interstitial
        interstitial = new InterstitialAd(this);
        // Loading starts here so the ad can be ready by the time displayInterstitial checks
        // isLoaded on exit.
        interstitial.setAdUnitId(getResources().getString(R.string.AdMobID));
        AdRequest adRequest0 = (new AdRequest.Builder()).build();
        interstitial.loadAd(adRequest0);

        //Create the adView
        adViewAM = new AdView(this);
        // SMART_BANNER sizes the banner to the screen width; the view is built in code and
        // appended to settingsAdLayout before its ad is requested.
        adViewAM.setAdSize(AdSize.SMART_BANNER);
        adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));
        AdRequest.Builder adBuilderAM = new AdRequest.Builder();
        //Add AdView to layout
        LinearLayout adlayout = (LinearLayout)findViewById(R.id.settingsAdLayout);
        adlayout.addView(adViewAM);
        //Request ad
        AdRequest adRequestAM = adBuilderAM.build();
        adViewAM.loadAd(adRequestAM);

		//Set Typeface to all the elements
		Typeface serifTF = Typeface.createFromAsset(getAssets(), "fonts/IMPRISHA.TTF"); 
		Typeface cursiveTF = Typeface.createFromAsset(getAssets(),"fonts/SCRIPTBL.TTF");
		Typeface sansTF = Typeface.createFromAsset(getAssets(),"fonts/SEGOEUIB.TTF");

        //Set Background Color
        LinearLayout primoTerzo = (LinearLayout) findViewById(R.id.PrimoTerzo);
        LinearLayout secondoTerzo = (LinearLayout) findViewById(R.id.SecondoTerzo);
        LinearLayout TerzoTerzo = (LinearLayout) findViewById(R.id.TerzoTerzo);
        LinearLayout EngineTerzo = (LinearLayout) findViewById(R.id.EngineLayout);
        LinearLayout LocaleTerzo = (LinearLayout) findViewById(R.id.LocaleLayout);
        LinearLayout PitchTerzo = (LinearLayout) findViewById(R.id.PitchLayout);
        LinearLayout SpeedTerzo = (LinearLayout) findViewById(R.id.SpeedLayout);
        LinearLayout MusicTerzo = (LinearLayout) findViewById(R.id.MusicLayout);
        // Colors are ARGB with alpha 0x60, 96 of 255, so each band is a translucent grey over
        // whatever lies behind the layout.
        primoTerzo.setBackgroundColor(0x60777777);
        secondoTerzo.setBackgroundColor(0x60aaaaaa);
        TerzoTerzo.setBackgroundColor(0x60cccccc);
        EngineTerzo.setBackgroundColor(0x60dddddd);
        LocaleTerzo.setBackgroundColor(0x60dddddd);
        PitchTerzo.setBackgroundColor(0x60bbbbbb);
        SpeedTerzo.setBackgroundColor(0x60999999);
        MusicTerzo.setBackgroundColor(0x60777777); 

		//Customize example text
		TextView Example = (TextView) findViewById(R.id.SampleText);
		TextView textfont = (TextView) findViewById(R.id.FontText);
		textfont.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_medium_dip);
		textfont.setTypeface(sansTF);
		//Two lines of empty text beside the example
		TextView textfont01 = (TextView) findViewById(R.id.FontTextEmpty1);
		textfont01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_medium_dip);
		textfont01.setTypeface(sansTF);
		TextView textfont02 = (TextView) findViewById(R.id.FontTextEmpty2);
		textfont02.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_medium_dip);
		textfont02.setTypeface(sansTF);
		
		// The sample text previews the current choices; any value outside 1 to 3 falls back to
		// medium, sans and black, the same defaults LoadSettings uses.
		if 	(Biblespeechsolo.int_Font_Size_Pref == 1)
			Example.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_small_dip);
		else if 	(Biblespeechsolo.int_Font_Size_Pref == 2) 
			Example.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_medium_dip);
		else if (Biblespeechsolo.int_Font_Size_Pref == 3)
			Example.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_large_dip);
		else
			Example.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_medium_dip);

		if 	(Biblespeechsolo.int_Font_Type_Pref == 1) 
			Example.setTypeface(serifTF);
		else if 	(Biblespeechsolo.int_Font_Type_Pref == 2) 
			Example.setTypeface(cursiveTF);
		else if (Biblespeechsolo.int_Font_Type_Pref == 3)
			Example.setTypeface(sansTF);
		else
			Example.setTypeface(sansTF);
	
		if 	(Biblespeechsolo.int_Font_Color_Pref == 1) 
			Example.setTextColor(Color.parseColor("#000000"));
		else if 	(Biblespeechsolo.int_Font_Color_Pref == 2) 
			Example.setTextColor(Color.parseColor("#b22222"));
		else if (Biblespeechsolo.int_Font_Color_Pref == 3)
			Example.setTextColor(Color.parseColor("#0000ff"));
		else
			Example.setTextColor(Color.parseColor("#000000"));

		//Size section
		TextView textView01 = (TextView) findViewById(R.id.TextView01);
		textView01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_medium_dip);
		textView01.setTypeface(sansTF);
		
		RadioGroup FontSizeRadioGroup = (RadioGroup) findViewById(R.id.RadioGroupFontSize);
		RadioButton FontSize01 = (RadioButton) findViewById(R.id.RadioButtonFontSize01);
		RadioButton FontSize02 = (RadioButton) findViewById(R.id.RadioButtonFontSize02);
		RadioButton FontSize03 = (RadioButton) findViewById(R.id.RadioButtonFontSize03);
		FontSize01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		FontSize02.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		FontSize03.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		FontSize01.setTypeface(sansTF);
		FontSize02.setTypeface(sansTF);
		FontSize03.setTypeface(sansTF);
		FontSize01.setTextColor(Color.parseColor("#222222"));
		FontSize02.setTextColor(Color.parseColor("#222222"));
		FontSize03.setTextColor(Color.parseColor("#222222"));
		
		//Set just one of them to true
		if 		(Biblespeechsolo.int_Font_Size_Pref == 1) 	FontSize01.toggle();
		if 		(Biblespeechsolo.int_Font_Size_Pref == 2)	FontSize02.toggle();
		if		(Biblespeechsolo.int_Font_Size_Pref == 3)	FontSize03.toggle();

        // The listener is attached only after the saved choice is toggled on, so restoring it does
        // not fire the listener. Fired then, it would save and restart, and each new onCreate
        // would trigger another restart. A stored value outside 1 to 3 leaves no button checked.
        FontSizeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
        	public void onCheckedChanged(RadioGroup group, int checkedId){
        		// checkedId is -1 when the group is cleared; nothing is saved then.
        		if (checkedId != -1) {
        			RadioButton RadioButtonSize = (RadioButton) findViewById(checkedId);
        			// getText returns a CharSequence; the direct cast throws when it is not a
        			// String, and the catch falls back to toString to get the same text.
        			try {
        				FontSizePref = (String) RadioButtonSize .getText();
        			}
        			catch (Exception ex) {
        				FontSizePref = RadioButtonSize .getText().toString();
        			}

        			// The index comes from the label text, not from the checked button id, so the
        			// layout labels must be exactly these three resources for a match.
        			if (FontSizePref.equals(getString(R.string.font_size_1)))
        				Biblespeechsolo.int_Font_Size_Pref = 1;
        			else if (FontSizePref.equals(getString(R.string.font_size_2)))
        				Biblespeechsolo.int_Font_Size_Pref = 2;
        			else if (FontSizePref.equals(getString(R.string.font_size_3)))
        				Biblespeechsolo.int_Font_Size_Pref = 3;
        			else
        				Biblespeechsolo.int_Font_Size_Pref = 2;  //Set medium font by default           

        			// All nine values are written together, so the unchanged settings are
        			// rewritten from their current static fields alongside the one that changed.
        			WriteSettings(Biblespeechsolo.int_Font_Size_Pref,
        					Biblespeechsolo.int_Font_Type_Pref,
        					Biblespeechsolo.int_Font_Color_Pref,
        					Biblespeechsolo.int_Locale_Pref,
        					Biblespeechsolo.int_Voice_Pitch_Pref,
        					Biblespeechsolo.int_Voice_Speed_Pref,
        					Biblespeechsolo.int_Music_Background_Pref,
        					Biblespeechsolo.int_Music_Intro_Pref,
        					Biblespeechsolo.string_TTS_Engine_Pref);
        			// Restarting rebuilds the screen from the saved values so the sample text
        			// shows the new choice; WriteSettings commits first, so the new instance reads
        			// it.
        			RestartSettingIntent();
        		}
        	}
        });
		


        //Type Section 
		TextView textView02 = (TextView) findViewById(R.id.TextView02);
		textView02.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_medium_dip);
		textView02.setTypeface(sansTF);
		
		RadioGroup FontTypeRadioGroup = (RadioGroup) findViewById(R.id.RadioGroupFontType);
		RadioButton FontType01 = (RadioButton) findViewById(R.id.RadioButtonFontType01);
		RadioButton FontType02 = (RadioButton) findViewById(R.id.RadioButtonFontType02);
		RadioButton FontType03 = (RadioButton) findViewById(R.id.RadioButtonFontType03);		
		FontType01.setTypeface(sansTF);
		FontType02.setTypeface(sansTF);
		FontType03.setTypeface(sansTF);
		FontType01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		FontType02.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		FontType03.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		FontType01.setTextColor(Color.parseColor("#222222"));
		FontType02.setTextColor(Color.parseColor("#222222"));
		FontType03.setTextColor(Color.parseColor("#222222"));
		
		if 		(Biblespeechsolo.int_Font_Type_Pref == 1) 	FontType01.toggle();
		if 		(Biblespeechsolo.int_Font_Type_Pref == 2)	FontType02.toggle();
		if		(Biblespeechsolo.int_Font_Type_Pref == 3)	FontType03.toggle();
     
        // Same flow as the size group: label to index 1 to 3, save everything, then restart.
        FontTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
        	public void onCheckedChanged(RadioGroup group, int checkedId){
        		if (checkedId != -1) {
        			RadioButton RadioButtonType = (RadioButton) findViewById(checkedId);
        			try {
        				FontTypePref = (String) RadioButtonType.getText();
        			}
        			catch (Exception ex) {
        				FontTypePref = RadioButtonType.getText().toString();
        			}

        			// Same label-to-index match as the size group, here against the font_type
        			// resources.
        			if (FontTypePref.equals(getString(R.string.font_type_1)))
        				Biblespeechsolo.int_Font_Type_Pref = 1;
        			else if (FontTypePref.equals(getString(R.string.font_type_2)))
        				Biblespeechsolo.int_Font_Type_Pref = 2;
        			else if (FontTypePref.equals(getString(R.string.font_type_3)))
        				Biblespeechsolo.int_Font_Type_Pref = 3;
        			else
        				Biblespeechsolo.int_Font_Type_Pref = 3;  //Set Sans type by default           
        			WriteSettings(Biblespeechsolo.int_Font_Size_Pref,
        					Biblespeechsolo.int_Font_Type_Pref,
        					Biblespeechsolo.int_Font_Color_Pref,
        					Biblespeechsolo.int_Locale_Pref,
        					Biblespeechsolo.int_Voice_Pitch_Pref,
        					Biblespeechsolo.int_Voice_Speed_Pref,
        					Biblespeechsolo.int_Music_Background_Pref,
        					Biblespeechsolo.int_Music_Intro_Pref,
        					Biblespeechsolo.string_TTS_Engine_Pref);
        			RestartSettingIntent();
        		}
        	}
        });

        
        //Color Section
		TextView textView03 = (TextView) findViewById(R.id.TextView03);
		textView03.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_medium_dip);
		textView03.setTypeface(sansTF);

		
		RadioGroup FontColorRadioGroup = (RadioGroup) findViewById(R.id.RadioGroupFontColor);
		RadioButton FontColor01 = (RadioButton) findViewById(R.id.RadioButtonFontColor01);
		RadioButton FontColor02 = (RadioButton) findViewById(R.id.RadioButtonFontColor02);
		RadioButton FontColor03 = (RadioButton) findViewById(R.id.RadioButtonFontColor03);
		FontColor01.setTextColor(Color.parseColor("#222222"));
		FontColor02.setTextColor(Color.parseColor("#222222"));
		FontColor03.setTextColor(Color.parseColor("#222222"));
		FontColor01.setTypeface(sansTF);
		FontColor02.setTypeface(sansTF);
		FontColor03.setTypeface(sansTF);
		FontColor01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		FontColor02.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		FontColor03.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);		

		
		if 		(Biblespeechsolo.int_Font_Color_Pref == 1) 	FontColor01.toggle();
		if 		(Biblespeechsolo.int_Font_Color_Pref == 2)	FontColor02.toggle();
		if		(Biblespeechsolo.int_Font_Color_Pref == 3)	FontColor03.toggle();

        FontColorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
        	public void onCheckedChanged(RadioGroup group, int checkedId){
        		if (checkedId != -1) {
        			RadioButton RadioButtonColor = (RadioButton) findViewById(checkedId);
        			try {
        				FontColorPref = (String) RadioButtonColor.getText();
        			}
        			catch (Exception ex) {
        				FontColorPref = RadioButtonColor.getText().toString();
        			}

        			if (FontColorPref.equals(getString(R.string.font_color_1)))
        				Biblespeechsolo.int_Font_Color_Pref = 1;
        			else if (FontColorPref.equals(getString(R.string.font_color_2)))
        				Biblespeechsolo.int_Font_Color_Pref = 2;
        			else if (FontColorPref.equals(getString(R.string.font_color_3)))
        				Biblespeechsolo.int_Font_Color_Pref = 3;
        			else
        				Biblespeechsolo.int_Font_Color_Pref = 1;  //Set black as default           


        			WriteSettings(Biblespeechsolo.int_Font_Size_Pref,
        					Biblespeechsolo.int_Font_Type_Pref,
        					Biblespeechsolo.int_Font_Color_Pref,
        					Biblespeechsolo.int_Locale_Pref,
        					Biblespeechsolo.int_Voice_Pitch_Pref,
        					Biblespeechsolo.int_Voice_Speed_Pref,
        					Biblespeechsolo.int_Music_Background_Pref,
        					Biblespeechsolo.int_Music_Intro_Pref,
        					Biblespeechsolo.string_TTS_Engine_Pref);
        			RestartSettingIntent();
        		}
        	}
        });

        
        //Locale Section
		TextView textView04 = (TextView) findViewById(R.id.TextView04);
		textView04.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_medium_dip);
		textView04.setTypeface(sansTF);

		RadioGroup LocaleRadioGroup = (RadioGroup) findViewById(R.id.RadioGroupLocale);
		RadioButton Locale01 = (RadioButton) findViewById(R.id.RadioButtonLocale01);
		RadioButton Locale02 = (RadioButton) findViewById(R.id.RadioButtonLocale02);
		RadioButton Locale03 = (RadioButton) findViewById(R.id.RadioButtonLocale03);
		RadioButton Locale04 = (RadioButton) findViewById(R.id.RadioButtonLocale04);
		RadioButton Locale05 = (RadioButton) findViewById(R.id.RadioButtonLocale05);

		Log.i(DEBUG_TAG, "GIU11 locale1="+Biblespeech.locale1);
		Log.i(DEBUG_TAG, "GIU11 locale2="+Biblespeech.locale2);
		Log.i(DEBUG_TAG, "GIU11 locale3="+Biblespeech.locale3);
		Log.i(DEBUG_TAG, "GIU11 locale4="+Biblespeech.locale4);
		Log.i(DEBUG_TAG, "GIU11 locale5="+Biblespeech.locale5);
		Log.i(DEBUG_TAG, "GIU11 str_locale1="+Biblespeech.str_locale1);
		Log.i(DEBUG_TAG, "GIU11 str_locale2="+Biblespeech.str_locale2);
		Log.i(DEBUG_TAG, "GIU11 str_locale3="+Biblespeech.str_locale3);
		Log.i(DEBUG_TAG, "GIU11 str_locale4="+Biblespeech.str_locale4);
		Log.i(DEBUG_TAG, "GIU11 str_locale5="+Biblespeech.str_locale5);

		try {
			// substring(4) drops the first four characters of each locale string, and the rest,
			// upper-cased with Locale.US so the result does not vary with the device language,
			// becomes the label.
			Locale01.setText(Biblespeech.str_locale1.substring(4).toUpperCase(Locale.US));
			Locale02.setText(Biblespeech.str_locale2.substring(4).toUpperCase(Locale.US));
			Locale03.setText(Biblespeech.str_locale3.substring(4).toUpperCase(Locale.US));
			Locale04.setText(Biblespeech.str_locale4.substring(4).toUpperCase(Locale.US));
			Locale05.setText(Biblespeech.str_locale5.substring(4).toUpperCase(Locale.US));
		}
		catch (Exception ex) {
			// If a string is null or shorter than four characters, the exception ends the block,
			// and that button and the ones after it keep their layout text.
			Log.d(DEBUG_TAG, "GIU11 Exception in locale");
		}

		Locale01.setTextColor(Color.parseColor("#222222"));
		Locale02.setTextColor(Color.parseColor("#222222"));
		Locale03.setTextColor(Color.parseColor("#222222"));
		Locale04.setTextColor(Color.parseColor("#222222"));
		Locale05.setTextColor(Color.parseColor("#222222"));
		Locale01.setTypeface(sansTF);
		Locale02.setTypeface(sansTF);
		Locale03.setTypeface(sansTF);
		Locale04.setTypeface(sansTF);
		Locale05.setTypeface(sansTF);

		Locale01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		Locale02.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		Locale03.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		Locale04.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);
		Locale05.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_verysmall_dip);

		//Do not display this part if the locale definition must be skipped
		if (Biblespeechsolo.bool_skip_DefineLocale_Pref) {
			textView04.setVisibility(View.GONE);
			LocaleRadioGroup.setVisibility(View.GONE);
		}

		// A null locale hides its button, so only existing locales can be picked. Index k still
		// means locale k even when earlier buttons are hidden.
		if (Biblespeech.locale1==null) Locale01.setVisibility(View.GONE);
		if (Biblespeech.locale2==null) Locale02.setVisibility(View.GONE);
		if (Biblespeech.locale3==null) Locale03.setVisibility(View.GONE);
		if (Biblespeech.locale4==null) Locale04.setVisibility(View.GONE);
		if (Biblespeech.locale5==null) Locale05.setVisibility(View.GONE);

		// As with the font groups, the saved index is restored before the listener is attached, so
		// this does not save or close anything.
		if 		(Biblespeechsolo.int_Locale_Pref == 1) 	Locale01.toggle();
		if 		(Biblespeechsolo.int_Locale_Pref == 2)	Locale02.toggle();
		if		(Biblespeechsolo.int_Locale_Pref == 3)	Locale03.toggle();
		if 		(Biblespeechsolo.int_Locale_Pref == 4) 	Locale04.toggle();
		if 		(Biblespeechsolo.int_Locale_Pref == 5)	Locale05.toggle();

        LocaleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
        	public void onCheckedChanged(RadioGroup group, int checkedId){
        		if (checkedId != -1) {
        			RadioButton RadioButtonLocale = (RadioButton) findViewById(checkedId);

        			try {
        				LocalePref = (String) RadioButtonLocale.getText();
        			}
        			catch (Exception ex) {
        				LocalePref = RadioButtonLocale.getText().toString();
        			}
        			Log.i(DEBUG_TAG, "GIU11: LocalePref: "+LocalePref);
        			//LocalePref contains the label shown on the button
        			//int_Locale_Pref should contains the index of locale between 1 and 5
        			try {
        				// This must use the same substring(4) and upper-case transform as the
        				// button labels above, or no label will match. If it throws, int_Locale_Pref
        				// keeps its old value and is still written below.
        				if (LocalePref.equals(Biblespeech.str_locale1.substring(4).toUpperCase(Locale.US)))
        					Biblespeechsolo.int_Locale_Pref = 1;
        				else if (LocalePref.equals(Biblespeech.str_locale2.substring(4).toUpperCase(Locale.US)))
        					Biblespeechsolo.int_Locale_Pref = 2;
        				else if (LocalePref.equals(Biblespeech.str_locale3.substring(4).toUpperCase(Locale.US)))
        					Biblespeechsolo.int_Locale_Pref = 3;
        				else if (LocalePref.equals(Biblespeech.str_locale4.substring(4).toUpperCase(Locale.US)))
        					Biblespeechsolo.int_Locale_Pref = 4;
        				else if (LocalePref.equals(Biblespeech.str_locale5.substring(4).toUpperCase(Locale.US)))
        					Biblespeechsolo.int_Locale_Pref = 5;
        				else
        					Biblespeechsolo.int_Locale_Pref = 1;  //Set the first locale as default   
        			}
        			catch (Exception ex) {
        				Log.w(DEBUG_TAG, "GIU23: Exception fired in onCheckedChanged");
        			}
        			WriteSettings(Biblespeechsolo.int_Font_Size_Pref,
        					Biblespeechsolo.int_Font_Type_Pref,
        					Biblespeechsolo.int_Font_Color_Pref,
        					Biblespeechsolo.int_Locale_Pref,
        					Biblespeechsolo.int_Voice_Pitch_Pref,
        					Biblespeechsolo.int_Voice_Speed_Pref,
        					Biblespeechsolo.int_Music_Background_Pref,
        					Biblespeechsolo.int_Music_Intro_Pref,
        					Biblespeechsolo.string_TTS_Engine_Pref);

        			// Locale changes do not restart the screen. On the settings_intent_from_cp
        			// path with no engine choice under way, the change sets both flags and closes
        			// the screen. This closing can then happen only once, until the OK or back
        			// handler clears engine_intent_from_settings.
        			if ((!Biblespeech.engine_intent_from_settings) && (Biblespeech.settings_intent_from_cp)) {  
        				Biblespeech.engine_intent_from_settings = true;
        				tts_loading_flag = true;
        				finish();
        			}
        		}
        	}
        });



        //Speed Pitch Section
		TextView textView05 = (TextView) findViewById(R.id.TextView05);
		textView05.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_small_dip);
		textView05.setTypeface(sansTF);
		
        pitchControl = (SeekBar) findViewById(R.id.pitch_bar);
		// Pitch levels 1 to 5 map to progress 0, 25, 50, 75 and 100, so level 3 starts the bar at
		// 50.
		pitchControl.setProgress((Biblespeechsolo.int_Voice_Pitch_Pref-1)*25);
		textView05.setText(getString(R.string.voice_pitch_string)+": "+String.valueOf(Biblespeechsolo.int_Voice_Pitch_Pref));
		// The label is updated on every progress step, so it tracks the level under the thumb
		// while the user drags.
		pitchControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            
           int progressChanged = 0;
            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                progressChanged = progress;
                Log.i(DEBUG_TAG, "ROCCO_SEEK - progressChanged: " + progressChanged);
                // This is the inverse of the setProgress mapping above. Progress 0..24 gives 1, 25..49 gives
                // 2, 50 gives 3, and 100 gives 5. The static field updates while dragging, but it
                // is written only in onStopTrackingTouch.
                Biblespeechsolo.int_Voice_Pitch_Pref = (progressChanged/25)+1;
               	textView05.setText(getString(R.string.voice_pitch_string)+": "+String.valueOf(Biblespeechsolo.int_Voice_Pitch_Pref));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
        		// Saving waits until the finger lifts, so one drag writes once, however many
        		// levels it passes.
        		WriteSettings(Biblespeechsolo.int_Font_Size_Pref,
    					Biblespeechsolo.int_Font_Type_Pref,
    					Biblespeechsolo.int_Font_Color_Pref,
    					Biblespeechsolo.int_Locale_Pref,
    					Biblespeechsolo.int_Voice_Pitch_Pref,
    					Biblespeechsolo.int_Voice_Speed_Pref,
    					Biblespeechsolo.int_Music_Background_Pref,
    					Biblespeechsolo.int_Music_Intro_Pref,
    					Biblespeechsolo.string_TTS_Engine_Pref);

    			if ((!Biblespeech.engine_intent_from_settings) && (Biblespeech.settings_intent_from_cp)) {  
    				Biblespeech.engine_intent_from_settings = true;
    				tts_loading_flag = true;
    				finish();
    			}

            }
        });
                        
        
		TextView textView06 = (TextView) findViewById(R.id.TextView06);
		textView06.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_small_dip);
		textView06.setTypeface(sansTF);
        speedControl = (SeekBar) findViewById(R.id.speed_bar);
		speedControl.setProgress((Biblespeechsolo.int_Voice_Speed_Pref-1)*25);
		textView06.setText(getString(R.string.voice_speed_string)+": "+String.valueOf(Biblespeechsolo.int_Voice_Speed_Pref));
		speedControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            
           int progressChanged = 0;
            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                progressChanged = progress;
                Log.i(DEBUG_TAG, "ROCCO_SEEK - progressChanged: " + progressChanged);
                // Same mapping as pitch: progress 60 gives 60/25 + 1 = 3.
                Biblespeechsolo.int_Voice_Speed_Pref = (progressChanged/25)+1;
               	textView06.setText(getString(R.string.voice_speed_string)+": "+String.valueOf(Biblespeechsolo.int_Voice_Speed_Pref));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            	WriteSettings(Biblespeechsolo.int_Font_Size_Pref,
    					Biblespeechsolo.int_Font_Type_Pref,
    					Biblespeechsolo.int_Font_Color_Pref,
    					Biblespeechsolo.int_Locale_Pref,
    					Biblespeechsolo.int_Voice_Pitch_Pref,
    					Biblespeechsolo.int_Voice_Speed_Pref,
    					Biblespeechsolo.int_Music_Background_Pref,
    					Biblespeechsolo.int_Music_Intro_Pref,
    					Biblespeechsolo.string_TTS_Engine_Pref);
            	
    			if ((!Biblespeech.engine_intent_from_settings) && (Biblespeech.settings_intent_from_cp)) {  
    				Biblespeech.engine_intent_from_settings = true;
    				tts_loading_flag = true;
    				finish();
    			}
            }
        });
        

		
        //Music Background Section
		TextView textView07 = (TextView) findViewById(R.id.TextView07);
		textView07.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_small_dip);
		textView07.setTypeface(sansTF);
        musicbgndControl = (SeekBar) findViewById(R.id.music_bar);
        // Music levels 0 to 4 map to progress 0 to 100; level 0 means off, and the label then
        // shows OFF.
        musicbgndControl.setProgress(Biblespeechsolo.int_Music_Background_Pref*25);

        if (Biblespeechsolo.int_Music_Background_Pref != 0) {
           	textView07.setText(getString(R.string.music_background_string)+": "+
           						String.valueOf(Biblespeechsolo.int_Music_Background_Pref));
           first_time = true;
        }
       else {
           	textView07.setText(getString(R.string.music_background_string)+": OFF");
           	first_time = false;
       }
        
        // Moving the bar updates the level, the on/off state and the label at once; saving happens
        // when the finger lifts.
        musicbgndControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            
           int progressChanged = 0;
            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                progressChanged = progress;
                Log.i(DEBUG_TAG, "ROCCO_SEEK - progressChanged: " + progressChanged);

                // Progress 25..49 stores 1 and turns the music on, as the screen shows on reload.
                Biblespeechsolo.int_Music_Background_Pref = (progressChanged/25);
                // MusicBackgroundOn follows the same 25 threshold that makes the stored level 0 or
                // not.
                if (progressChanged < 25) {
                		Biblespeechsolo.MusicBackgroundOn = 	false;
                		// first_time lets the OFF toast show once each time the bar drops into the
                		// OFF range. It is set again only when progress reaches 25.
                		if (first_time) {
                			Toast toast = Toast.makeText(Settings.this, getString(R.string.Turning_music_background_OFF), Toast.LENGTH_SHORT);
                			toast.setGravity(Gravity.CENTER, 0, 0);
                			toast.show();
                			first_time = false;
                		}
                }
                else  {
            		Biblespeechsolo.MusicBackgroundOn = 	true;
            		first_time = true;
                }
            	Biblespeechsolo.CallDefineMusicBackground = 0;
            	
                // The label uses the same 25 threshold as the on/off decision, so the text and
                // MusicBackgroundOn always agree.
                if (progressChanged >= 25)
                	textView07.setText(getString(R.string.music_background_string)+": "+String.valueOf(Biblespeechsolo.int_Music_Background_Pref));
                else
                	textView07.setText(getString(R.string.music_background_string)+": OFF");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
        		WriteSettings(Biblespeechsolo.int_Font_Size_Pref,
    					Biblespeechsolo.int_Font_Type_Pref,
    					Biblespeechsolo.int_Font_Color_Pref,
    					Biblespeechsolo.int_Locale_Pref,
    					Biblespeechsolo.int_Voice_Pitch_Pref,
    					Biblespeechsolo.int_Voice_Speed_Pref,
    					Biblespeechsolo.int_Music_Background_Pref,
    					Biblespeechsolo.int_Music_Intro_Pref,
    					Biblespeechsolo.string_TTS_Engine_Pref);
            	
    			if ((!Biblespeech.engine_intent_from_settings) && (Biblespeech.settings_intent_from_cp)){  
    				Biblespeech.engine_intent_from_settings = true;
    				tts_loading_flag = true;
    				finish();
    			}
            }
        });
        
        
		TextView textView07_1 = (TextView) findViewById(R.id.TextView07_1);
		textView07_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_small_dip);
		textView07_1.setTypeface(sansTF);
		ToggleButton tbmb0_1 = (ToggleButton) findViewById(R.id.ToggleButtonMusicBackground00_1);
		Log.i(DEBUG_TAG, "GIU2: Oncreate: int_Music_Intro_Pref = "+Biblespeechsolo.int_Music_Intro_Pref);
		// Stored value 1 checks the toggle; any other stored value shows it unchecked.
		if (Biblespeechsolo.int_Music_Intro_Pref == 1) //check ToggleButton for Intro Music Choice
			tbmb0_1.setChecked(true);
		else
			tbmb0_1.setChecked(false);
			
		tbmb0_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The branch reads the stored value, not the toggle's own state, and sets the
				// check explicitly, so the widget always ends up matching int_Music_Intro_Pref.
				// MusicBackgroundOn is switched to the same on or off.
				if (Biblespeechsolo.int_Music_Intro_Pref == 1){
					tbmb0_1.setChecked(false);
					Biblespeechsolo.int_Music_Intro_Pref = 0;
					Biblespeechsolo.MusicBackgroundOn = false;
				}
				else {
					tbmb0_1.setChecked(true);
					Biblespeechsolo.int_Music_Intro_Pref = 1;
					Biblespeechsolo.MusicBackgroundOn = true;
				}
        		// Unlike the other sections, the intro toggle saves without closing or restarting
        		// the screen.
        		WriteSettings(Biblespeechsolo.int_Font_Size_Pref,
    					Biblespeechsolo.int_Font_Type_Pref,
    					Biblespeechsolo.int_Font_Color_Pref,
    					Biblespeechsolo.int_Locale_Pref,
    					Biblespeechsolo.int_Voice_Pitch_Pref,
    					Biblespeechsolo.int_Voice_Speed_Pref,
    					Biblespeechsolo.int_Music_Background_Pref,
    					Biblespeechsolo.int_Music_Intro_Pref,
    					Biblespeechsolo.string_TTS_Engine_Pref);
			}
		});

		FrameLayout engineButtonLayout = (FrameLayout) findViewById(R.id.engine_button_layout);
		TextView textView08_1 = (TextView) findViewById(R.id.TextView08_1);
		textView08_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Biblespeech.font_medium_dip);
		textView08_1.setTypeface(sansTF);
        ImageButton engine_button = (ImageButton) findViewById(R.id.tts_engine_button);
        TextView engine_button_tv = (TextView) findViewById(R.id.tts_engine_button_text);
		engine_button_tv.setTypeface(sansTF);

		//Control API version
		if (Biblespeech.api_version < 14) {
			engineButtonLayout.setVisibility(View.GONE);
			textView08_1.setVisibility(View.GONE);
			engine_button.setVisibility(View.GONE);
			engine_button_tv.setVisibility(View.GONE);
		}

        // startIndex is the character after the first '.', and endIndex is the second '.'. So
        // "a.engine.b" shows "ENGINE". For an empty string they are not used.
        startIndex = nthOccurrence(Biblespeechsolo.string_TTS_Engine_Pref, '.', 0)+1;
        endIndex = nthOccurrence(Biblespeechsolo.string_TTS_Engine_Pref, '.', 1);
		// With one dot the label runs to the end: "org.voice" shows "VOICE".
		if (endIndex < 0) endIndex = Biblespeechsolo.string_TTS_Engine_Pref.length();

		// An empty engine preference shows the No_engine_defined text. Otherwise the label is the
		// slice between startIndex and endIndex, upper-cased and padded with three spaces, and
		// those spaces count in the width measured below.
		if (!Biblespeechsolo.string_TTS_Engine_Pref.isEmpty())            
			engine_button_tv.setText(Biblespeechsolo.string_TTS_Engine_Pref.substring(startIndex,endIndex).toUpperCase(Locale.US)+"   ");
		else
			engine_button_tv.setText(getString(R.string.No_engine_defined));

		//Measure Width of TextView
		final int spec = View.MeasureSpec.UNSPECIFIED;
		// UNSPECIFIED as both specs lets each view report its natural size. The frame is made as
		// wide as the text plus the icon and as tall as the icon: for example, 120 px of text
		// beside a 96 px icon gives a 216 by 96 frame.
		engine_button_tv.measure(spec, spec);
		final int settings_01_tv_width = engine_button_tv.getMeasuredWidth();
		Log.i(DEBUG_TAG, "ROCCO_WIDTH settings_01_tv_width =  "+ settings_01_tv_width);

		// The icon is set before the button is measured, because the measured size depends on the
		// drawable.
		engine_button.setImageDrawable(Biblespeech.EngineIcon);
		engine_button.measure(spec, spec);

		//Measure Width of Drawable
		final int settings_01_dw_width = engine_button.getMeasuredWidth();
		Log.i(DEBUG_TAG, "ROCCO_WIDTH settings_01_dw_width =  "+ settings_01_dw_width);
		final int settings_01_dw_height = engine_button.getMeasuredHeight();
		Log.i(DEBUG_TAG, "ROCCO_WIDTH settings_01_dw_height =  "+ settings_01_dw_height);

		final int total_width = settings_01_tv_width + settings_01_dw_width;
		Log.i(DEBUG_TAG, "ROCCO_WIDTH total_width =  "+ total_width);

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(total_width, settings_01_dw_height);
		lparams.gravity = Gravity.CENTER_HORIZONTAL;
		engineButtonLayout.setLayoutParams(lparams);

		Log.i(DEBUG_TAG, "GIU30: OnCreate: Biblespeech.Engine "+Biblespeechsolo.string_TTS_Engine_Pref);

		final Intent engines_intent = new Intent(this, DynamicTtsEngine.class);
		
		engine_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Setting this flag before launching the engine screen stops the locale, pitch,
				// speed and music listeners and the restore button from closing this screen while
				// the engine choice is under way.
				Biblespeech.engine_intent_from_settings = true;
				startActivityForResult(engines_intent,DATA_FOR_ENGINE_RESULT);
				// On the settings_intent_from_cp path this screen closes straight after launching
				// the engine screen.
				if (Biblespeech.settings_intent_from_cp) finish();
			}
		});

		//This is the "OK" button
		Button btn = (Button) findViewById(R.id.submit_demo); 
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				Toast toast = Toast.makeText(Settings.this, getString(R.string.saving_pref), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				Intent resultIntent = new Intent();
				// Both exits report RESULT_CANCELED with an empty intent; the chosen values reach
				// the rest of the app through the preferences file and the static fields.
				setResult(Activity.RESULT_CANCELED, resultIntent);
				Log.i(DEBUG_TAG,"GIU9: settings_intent_from_cp="+Biblespeech.settings_intent_from_cp);
				// The ad chance applies only when settings were not opened with
				// settings_intent_from_cp; that path clears both flags instead.
				if (Biblespeech.settings_intent_from_cp==false) 
					displayInterstitial(Biblespeech.Interstitial_probability);
				else{
					Biblespeech.engine_intent_from_settings = false;
					Biblespeech.settings_intent_from_cp = false;
				}
				finish();
			}
		});

		//Restore default settings button
		ImageButton btn2 = (ImageButton) findViewById(R.id.restore_defaults); 
		btn2.setOnClickListener( new View.OnClickListener() {
			// Locale and engine are kept as they are; every other setting goes back to the same
			// default LoadSettings falls back to. The restore button saves at once, then either
			// closes the screen or restarts it.
			public void onClick(View v) {
				//	Save default settings
				WriteSettings(2,//FontSizePref
						3, //Font Type Pref
						1, //Font Color Pref
						Biblespeechsolo.int_Locale_Pref,  //Keep the current locale
						3, //Voice pitch
						3, //Voice speed
						0, //Music Background 0 (OFF)
						1, //Music_Intro_Pref
						Biblespeechsolo.string_TTS_Engine_Pref);
				Toast toast = Toast.makeText(Settings.this, getString(R.string.restoring_defaults), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				// On the settings_intent_from_cp path the static fields are not reloaded here, so
				// they keep the old values until LoadSettings runs again.
				if ((!Biblespeech.engine_intent_from_settings) && (Biblespeech.settings_intent_from_cp)) {  
					Biblespeech.engine_intent_from_settings = true;
					tts_loading_flag = true;
					finish();
				}
				else {
					// LoadSettings refreshes the static fields from the defaults just saved before
					// the screen restarts.
					LoadSettings();
					finish();
					Intent intent = new Intent(getBaseContext(), Settings.class);
					startActivity(intent);
				}
			}
        });
        
		// The two scroll views are kept as fields for onWindowFocusChanged, which scrolls them
		// once the window has focus.
		hsv  = (HorizontalScrollView) findViewById (R.id.hsv);
		hsv1  = (HorizontalScrollView) findViewById (R.id.hsv1);
		parchment  = (HorizontalScrollView) findViewById (R.id.parchment_layout_settings);
	}

    /**
     * Walks forward one indexOf at a time, each search starting just past the last match. Example:
     * in "a.b.c", n = 0 gives 1, n = 1 gives 3 and n = 2 gives -1.
     */
    public int nthOccurrence(String str, char c, int n) {
        int pos = str.indexOf(c, 0); //pos ends as the position of the n'th (0-based) occurrence
                                    //of the char in the string, or -1
       while (n-- > 0 && pos != -1)
            pos = str.indexOf(c, pos+1);
        return pos;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		// DATA_FOR_ENGINE_RESULT is the code the engine button passes. Only a RESULT_OK from that request
		// saves the current values and rebuilds the screen, which refreshes the engine label.
		if ((resultCode == RESULT_OK) && (requestCode == DATA_FOR_ENGINE_RESULT)){
			WriteSettings(Biblespeechsolo.int_Font_Size_Pref,
					Biblespeechsolo.int_Font_Type_Pref,
					Biblespeechsolo.int_Font_Color_Pref,
					Biblespeechsolo.int_Locale_Pref,
					Biblespeechsolo.int_Voice_Pitch_Pref,
					Biblespeechsolo.int_Voice_Speed_Pref,
					Biblespeechsolo.int_Music_Background_Pref,
					Biblespeechsolo.int_Music_Intro_Pref,
					Biblespeechsolo.string_TTS_Engine_Pref);
			RestartSettingIntent();
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
		    DisplayMetrics displaymetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	        int displaywidth = displaymetrics.widthPixels;
			// This runs every time the window regains focus and scrolls to the same place: 270
			// pixels on a 1080-pixel display.
			hsv.smoothScrollTo(displaywidth/4,0);
			hsv1.smoothScrollTo(displaywidth/4,0);
		}
	}


	public void onStart(){
		super.onStart();
		// Paired with reportActivityStop in onStop, so Google Analytics sees when this screen
		// starts and stops.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		Log.i(DEBUG_TAG,"GIU11: OnStart");
	}

	public void onStop(){
		super.onStop();
		Log.i(DEBUG_TAG,"GIU11: OnStop");
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	/**
	 * Assigns Biblespeechsolo.Settings_Pref as well as reading it, so every later WriteSettings,
	 * including the static call from the listeners, writes to this file.
	 */
	public void LoadSettings(){
		
		// The defaults are medium size, sans type, black, the first locale, pitch and speed 3,
		// music off, intro on and no engine.
		Biblespeechsolo.Settings_Pref = getSharedPreferences(Biblespeechsolo.PREFERENCE_FILENAME, MODE_PRIVATE);
 
		Biblespeechsolo.int_Font_Size_Pref = Biblespeechsolo.Settings_Pref.getInt("Font_Size_Pref", 2);
		Biblespeechsolo.int_Font_Type_Pref = Biblespeechsolo.Settings_Pref.getInt("Font_Type_Pref", 3);
		Biblespeechsolo.int_Font_Color_Pref = Biblespeechsolo.Settings_Pref.getInt("Font_Color_Pref", 1);
		Biblespeechsolo.int_Locale_Pref = Biblespeechsolo.Settings_Pref.getInt("Locale_Pref", 1);
		Log.i(DEBUG_TAG,"GIU11: LoadSettings: int_Locale_Pref = "+Biblespeechsolo.int_Locale_Pref);
		Biblespeechsolo.int_Voice_Pitch_Pref = Biblespeechsolo.Settings_Pref.getInt("Voice_Pitch_Pref", 3);
		Biblespeechsolo.int_Voice_Speed_Pref = Biblespeechsolo.Settings_Pref.getInt("Voice_Speed_Pref", 3);
		Biblespeechsolo.int_Music_Background_Pref = Biblespeechsolo.Settings_Pref.getInt("Music_Background_Pref", 0);
		Biblespeechsolo.int_Music_Intro_Pref = Biblespeechsolo.Settings_Pref.getInt("Music_Intro_Pref", 1);
		Biblespeechsolo.string_TTS_Engine_Pref = Biblespeechsolo.Settings_Pref.getString("TTS_Engine_Pref","");
		Log.i(DEBUG_TAG,"GIU11: LoadSettings: string_TTS_Engine_Pref: "+Biblespeechsolo.string_TTS_Engine_Pref);
		// This flag is read here but is not among the values WriteSettings saves; onCreate uses it
		// to hide the locale section.
		Biblespeechsolo.bool_skip_DefineLocale_Pref = Biblespeechsolo.Settings_Pref.getBoolean("skip_DefineLocale_Pref", false);
		Log.i(DEBUG_TAG,"GIU11: LoadSettings: bool_skip_DefineLocale_Pref: "+Biblespeechsolo.bool_skip_DefineLocale_Pref);
	}

	/**
	 * Rewrites all nine keys in one edit and relies on Biblespeechsolo.Settings_Pref already being
	 * assigned, as LoadSettings does. commit writes synchronously before returning, so an activity
	 * restarted right after reads the new values.
	 */
	public static void WriteSettings(int FontSizePrefToWrite, int FontTypePrefToWrite, int FontColorPrefToWrite, int localeToWrite, int voicePitchToWrite, int voiceSpeedToWrite, int musicbackgroundToWrite, int musicintroTowrite, String TTSengineTowrite){
		
		SharedPreferences.Editor editor = Biblespeechsolo.Settings_Pref.edit();
		editor.putInt("Font_Size_Pref", FontSizePrefToWrite);
		editor.putInt("Font_Type_Pref", FontTypePrefToWrite);
		editor.putInt("Font_Color_Pref", FontColorPrefToWrite);
		editor.putInt("Locale_Pref", localeToWrite);
		Log.i(DEBUG_TAG,"GIU11: WriteSettings: localeToWrite: "+localeToWrite);
		editor.putInt("Voice_Pitch_Pref", voicePitchToWrite);
		editor.putInt("Voice_Speed_Pref", voiceSpeedToWrite);
		editor.putInt("Music_Background_Pref", musicbackgroundToWrite);
		editor.putInt("Music_Intro_Pref", musicintroTowrite);
		Log.i(DEBUG_TAG,"GIU2: WriteSettings: musicintroTowrite= "+musicintroTowrite);
		editor.putString("TTS_Engine_Pref", TTSengineTowrite);
		Log.i(DEBUG_TAG,"GIU11: WriteSettings: TTSengineTowrite: "+TTSengineTowrite);
		editor.commit();		
	}

	  /**
	   * Mirrors the OK button without its toast. super.onBackPressed is not called, so finish at
	   * the end is what closes the screen.
	   */
	  public void onBackPressed() {
		    Intent resultIntent = new Intent();
		    setResult(Activity.RESULT_CANCELED, resultIntent);
			Log.i(DEBUG_TAG,"GIU9: settings_intent_from_cp="+Biblespeech.settings_intent_from_cp);
			
		    if (Biblespeech.settings_intent_from_cp==false)
		    	displayInterstitial(Biblespeech.Interstitial_probability);
		    else{
			    Biblespeech.engine_intent_from_settings = false;
			    Biblespeech.settings_intent_from_cp = false;
		    }

		    finish();
	  }
		

	/**
	 * Replaces this instance with a new one whose onCreate reloads every widget from the saved
	 * preferences.
	 */
	public void RestartSettingIntent(){
		finish();
		Intent intenta = new Intent(getBaseContext(), Settings.class);
		startActivity(intenta);
	}
	

    public void displayInterstitial(int probability) {
    	// Nothing is shown until the ad requested in onCreate has loaded.
    	if (interstitial.isLoaded()) {
    		Random r = new Random();
    		// The ad shows when probability > x. A probability of 30 shows it for x = 1 to 29,
    		// which is 29 draws in 99. A probability of 100 or more always shows it, and 1 or less
    		// never does.
    		int x = r.nextInt(99) + 1; //x is between 1 and 99
    		if (probability > (x))
    			interstitial.show();
        } 
    }
    
}
