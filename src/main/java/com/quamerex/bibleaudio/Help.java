/*
 * Builds a static help screen: onCreate fills each help text view from string resources, gives it
 * one size, the asset typeface and black text, turns the reference, privacy and extra lines into
 * links, and wires icon buttons that open the list, delete, bookmark, settings and referral
 * screens. Two ads are requested at creation: a banner placed in the layout and an interstitial
 * kept in a field. The interstitial is offered only when the user leaves, through
 * displayInterstitial, and only if it has loaded by then. onStart and onStop report visibility to
 * Google Analytics, and Biblespeech.api_version decides which of two optional blocks is hidden.
 */
package com.quamerex.bibleaudio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Help extends Activity {
    @SuppressWarnings("unused")
	private static final String DEBUG_TAG = "Help.java";
    /**
     * Banner created in onCreate and attached to the ad container of the help layout.
     */
    private AdView adViewAM;
    /**
     * Loaded once in onCreate and read only by displayInterstitial, which shows it only after
     * loading has completed.
     */
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, since the lookups search this layout.
        setContentView(R.layout.help);
        
        // Interstitial Ad
        interstitial = new InterstitialAd(this);
        // The same AdMobID resource is used for both the interstitial and the banner unit.
        interstitial.setAdUnitId(getResources().getString(R.string.AdMobID));
        AdRequest adRequest = new AdRequest.Builder().build();
	    // Loading runs in the background, so the ad may still be unloaded when the user leaves;
	    // displayInterstitial then shows nothing.
	    interstitial.loadAd(adRequest);
        
     // Create a banner Ad
		adViewAM = new AdView(this);
		adViewAM.setAdSize(AdSize.SMART_BANNER);
		// Size and unit id have to be set before loadAd, which the Mobile Ads SDK refuses
		// otherwise.
		adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));

		// Create an ad request.
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		LinearLayout adsLayout = (LinearLayout) this.findViewById(R.id.ad_helpAdLayout);
		// The banner appears on screen only through this container.
		adsLayout.addView(adViewAM);

		// Start loading the ad in the background.
		adViewAM.loadAd(adRequestBuilder.build());
        
      //[Help SRC]
		TextView help_headercorpo = (TextView)findViewById(R.id.helpheader_1);	
		// Sizes are in scaled pixels, so they follow the user's font scale; the help body uses
		// Biblespeech.font_small_dip and the link and credit lines further down use
		// font_verysmall_dip.
		help_headercorpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		// Each text view here takes its content from a string resource of matching name, so
		// wording changes belong in the resources, not in this method.
		help_headercorpo.setText(getResources().getString(R.string.FullHelpHeader_1));
		// extra
		TextView extra_help_headercorpo = (TextView)findViewById(R.id.helpheader_extra);	
		extra_help_headercorpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		extra_help_headercorpo.setText(getResources().getString(R.string.FullHelpHeader_extra));
		TextView huser_headerone_corpo = (TextView)findViewById(R.id.helpheader_2_1);	
		huser_headerone_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_headerone_corpo.setText(getResources().getString(R.string.FullHelpHeader_2_1));
		TextView huser_headertwo_corpo = (TextView)findViewById(R.id.helpheader_2_2); 
		huser_headertwo_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_headertwo_corpo.setText(getResources().getString(R.string.FullHelpHeader_2_2));
		TextView huser_separatorone_corpo = (TextView)findViewById(R.id.helpseparator);	
		huser_separatorone_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_separatorone_corpo.setText(getResources().getString(R.string.FullHelpSeparator));
		TextView huser_listen_corpo = (TextView)findViewById(R.id.helplisten_1);	
		huser_listen_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_listen_corpo.setText(getResources().getString(R.string.FullHelpListen_1));
		TextView huser_listentwo_corpo = (TextView)findViewById(R.id.helplisten_2);	
		huser_listentwo_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_listentwo_corpo.setText(getResources().getString(R.string.FullHelpListen_2));
		TextView huser_help_one_corpo = (TextView)findViewById(R.id.helphelp_1);	
		huser_help_one_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_help_one_corpo.setText(getResources().getString(R.string.FullHelpHelp_1));
		TextView huser_help_two_corpo = (TextView)findViewById(R.id.helphelp_2);	
		huser_help_two_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_help_two_corpo.setText(getResources().getString(R.string.FullHelpHelp_2));
		TextView huser_delete_one_corpo = (TextView)findViewById(R.id.helpdelete_1);	
		huser_delete_one_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_delete_one_corpo.setText(getResources().getString(R.string.FullHelpDelete_1));
		TextView huser_delete_two_corpo = (TextView)findViewById(R.id.helpdelete_2);	
		huser_delete_two_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_delete_two_corpo.setText(getResources().getString(R.string.FullHelpDelete_2));
		TextView huser_resume_one_corpo = (TextView)findViewById(R.id.helpresume_1);	
		huser_resume_one_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_resume_one_corpo.setText(getResources().getString(R.string.FullHelpResume_1));
		TextView huser_resume_two_corpo = (TextView)findViewById(R.id.helpresume_2);	
		huser_resume_two_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_resume_two_corpo.setText(getResources().getString(R.string.FullHelpResume_2));
		TextView huser_save_one_corpo = (TextView)findViewById(R.id.helpsave_1);	
		huser_save_one_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_save_one_corpo.setText(getResources().getString(R.string.FullHelpSave_1));
		TextView huser_save_two_corpo = (TextView)findViewById(R.id.helpsave_2);	
		huser_save_two_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_save_two_corpo.setText(getResources().getString(R.string.FullHelpSave_2));
		TextView huser_settings_one_corpo = (TextView)findViewById(R.id.helpsettings_1);	
		huser_settings_one_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_settings_one_corpo.setText(getResources().getString(R.string.FullHelpSettings_1));
		TextView huser_settings_two_corpo = (TextView)findViewById(R.id.helpsettings_2);	
		huser_settings_two_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_settings_two_corpo.setText(getResources().getString(R.string.FullHelpSettings_2));
		TextView huser_exit_one_corpo = (TextView)findViewById(R.id.helpexit_1);	
		huser_exit_one_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_exit_one_corpo.setText(getResources().getString(R.string.FullHelpExit_1));
		TextView huser_exit_two_corpo = (TextView)findViewById(R.id.helpexit_2);	
		huser_exit_two_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_small_dip);
		huser_exit_two_corpo.setText(getResources().getString(R.string.FullHelpExit_2));
		TextView huser_reference_one_corpo = (TextView)findViewById(R.id.helpcompleto_link);	
		huser_reference_one_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
		huser_reference_one_corpo.setText(getResources().getString(R.string.FullHelpLink));
	    // Linkify.ALL makes any web address, email address, phone number or map address found in
	    // this text clickable.
	    Linkify.addLinks(huser_reference_one_corpo,Linkify.ALL);
	    
	    // Only link matches placed after the configured prefix length
	    Linkify.MatchFilter FilterPrivacy = new Linkify.MatchFilter() {
			public final boolean acceptMatch(final CharSequence s, final int start, final int end) {
				// Parsed on each match, so PrivacyLinkLength must hold a plain integer or
				// NumberFormatException is thrown. The test is strict: with a value of 10, a match
				// starting at index 10 is skipped and one starting at 11 is linked.
				return start > Integer.parseInt(getResources().getString(R.string.PrivacyLinkLength));
			}
		};
		Linkify.TransformFilter TransformFilterPrivacy = new Linkify.TransformFilter() {
			public final String transformUrl(final Matcher match, String url) {
				// Returning an empty string makes Linkify build each link from the scheme argument
				// alone, so every accepted match opens exactly PrivacyLinkUrl, whatever text it
				// matched.
				return "";
			}
		};
		TextView huser_reference_one_corpo2 = (TextView)findViewById(R.id.privacy_link);	
		// The pattern is read from a resource and compiled on every creation; an invalid pattern
		// throws PatternSyntaxException here.
		Pattern PatternPrivacy = Pattern.compile(getResources().getString(R.string.PrivacyLinkPattern));
		huser_reference_one_corpo2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
		huser_reference_one_corpo2.setText(getResources().getString(R.string.PrivacyLink));
	    // Only text that matches PrivacyLinkPattern and passes FilterPrivacy becomes a link.
	    Linkify.addLinks(huser_reference_one_corpo2,PatternPrivacy,getResources().getString(R.string.PrivacyLinkUrl), FilterPrivacy, TransformFilterPrivacy);
	    
	    TextView extra_help_header_link = (TextView)findViewById(R.id.helpheader_extra_link);
	    extra_help_header_link.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
	    extra_help_header_link.setText(Html.fromHtml(getResources().getString(R.string.FullHelpHeader_extra_link)));
		// Html.fromHtml turns anchors into URL spans, but they respond to taps only once
		// LinkMovementMethod is set.
		extra_help_header_link.setMovementMethod(LinkMovementMethod.getInstance());

		
		TextView huser_reference_two_corpo = (TextView)findViewById(R.id.helpcompleto_ringraziamenti);	
		huser_reference_two_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
		huser_reference_two_corpo.setText(getResources().getString(R.string.FullHelpRingraziamenti));
		TextView huser_reference_three_corpo = (TextView)findViewById(R.id.helpcompleto_referral);	
		huser_reference_three_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
		huser_reference_three_corpo.setText(getResources().getString(R.string.FullHelpReferral));
		TextView huser_reference_four_corpo = (TextView)findViewById(R.id.helpcompleto_paypal);	
		huser_reference_four_corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
		huser_reference_four_corpo.setText(getResources().getString(R.string.FullHelpPaypal));

		//[Help LBL]
		Typeface mFont = Typeface.createFromAsset(this.getAssets(), "fonts/SEGOEUIB.TTF");
		// src
		help_headercorpo.setTypeface(mFont);
		extra_help_headercorpo.setTypeface(mFont);
		// user
		huser_headerone_corpo.setTypeface(mFont);
		huser_headertwo_corpo.setTypeface(mFont);
		huser_separatorone_corpo.setTypeface(mFont);
		huser_listen_corpo.setTypeface(mFont);
		huser_listentwo_corpo.setTypeface(mFont);
		huser_help_one_corpo.setTypeface(mFont);
		huser_help_two_corpo.setTypeface(mFont);
		huser_delete_one_corpo.setTypeface(mFont);
		huser_delete_two_corpo.setTypeface(mFont);
		huser_resume_one_corpo.setTypeface(mFont);
		huser_resume_two_corpo.setTypeface(mFont);
		huser_save_one_corpo.setTypeface(mFont);
		huser_save_two_corpo.setTypeface(mFont);
		huser_settings_one_corpo.setTypeface(mFont);
		huser_settings_two_corpo.setTypeface(mFont);
		huser_exit_one_corpo.setTypeface(mFont);
		huser_exit_two_corpo.setTypeface(mFont);
		// consigli
		huser_reference_one_corpo.setTypeface(mFont);
		huser_reference_two_corpo.setTypeface(mFont);
		huser_reference_three_corpo.setTypeface(mFont);
		huser_reference_four_corpo.setTypeface(mFont);
		// The privacy line gets the shared typeface too; extra_help_header_link is left out, so it
		// keeps the typeface from its layout.
		huser_reference_one_corpo2.setTypeface(mFont);

		//[Help Colorazione]
		//src
		help_headercorpo.setTextColor(Color.BLACK);
		extra_help_headercorpo.setTextColor(Color.BLACK);
		// user
		huser_headerone_corpo.setTextColor(Color.BLACK);
		huser_headertwo_corpo.setTextColor(Color.BLACK);
		huser_separatorone_corpo.setTextColor(Color.BLACK);
		huser_listen_corpo.setTextColor(Color.BLACK);
		huser_listentwo_corpo.setTextColor(Color.BLACK);
		huser_help_one_corpo.setTextColor(Color.BLACK);
		huser_help_two_corpo.setTextColor(Color.BLACK);
		huser_delete_one_corpo.setTextColor(Color.BLACK);
		huser_delete_two_corpo.setTextColor(Color.BLACK);
		huser_resume_one_corpo.setTextColor(Color.BLACK);
		huser_resume_two_corpo.setTextColor(Color.BLACK);
		huser_save_one_corpo.setTextColor(Color.BLACK);
		huser_save_two_corpo.setTextColor(Color.BLACK);
		huser_settings_one_corpo.setTextColor(Color.BLACK);
		huser_settings_two_corpo.setTextColor(Color.BLACK);
		huser_exit_one_corpo.setTextColor(Color.BLACK);
		huser_exit_two_corpo.setTextColor(Color.BLACK);
		// consigli
		huser_reference_one_corpo.setTextColor(Color.BLACK);
		huser_reference_two_corpo.setTextColor(Color.BLACK);
		huser_reference_three_corpo.setTextColor(Color.BLACK);
		huser_reference_four_corpo.setTextColor(Color.BLACK);
		// extra_help_header_link is also skipped here, so its color is not forced to black.
		huser_reference_one_corpo2.setTextColor(Color.BLACK);

		Button ButtonBack_help = (Button)findViewById(R.id.ButtonBack_help);
		ButtonBack_help.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View v) {
				// The back button and onBackPressed share one exit path: offer the interstitial,
				// then close.
				displayInterstitial(Biblespeech.Interstitial_probability);
				finish();
			}
		});
		
		//Referral
		final Intent intent_referral = new Intent(Help.this, SampleAndReferral.class);
		
	    // All three referral buttons start SampleAndReferral with the same intent instance, built
	    // once above.
	    Button ButtonReferral_help = (Button)findViewById(R.id.ButtonReferral_help);
	    ButtonReferral_help.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View v) {
				startActivity(intent_referral);			
			}
		});
	    Button ButtonReferral_help_1 = (Button)findViewById(R.id.ButtonReferral_help_1);
	    ButtonReferral_help_1.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View v) {
				startActivity(intent_referral);			
			}
		});
	    Button ButtonReferral_help_2 = (Button)findViewById(R.id.ButtonReferral_help_2);
	    ButtonReferral_help_2.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View v) {
				startActivity(intent_referral);			
			}
		});
	    
		Button ButtonPaypal_help = (Button)findViewById(R.id.ButtonPaypal_help);
		// The PayPal button is hidden in every case, while the PayPal text above stays visible.
		ButtonPaypal_help.setVisibility(View.GONE);

		Button helpheader_1_icon = (Button)findViewById(R.id.helpheader_1_icon);
		final Intent intent_play = new Intent(Help.this, DynamicList.class);
		helpheader_1_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent_play);
				// Unlike the delete, bookmark and settings icons, both play icons also finish
				// Help, so Back from DynamicList does not return here.
				finish();
			}
		});
		
		Button helplisten_1_icon = (Button)findViewById(R.id.helplisten_1_icon);
		final Intent intent_play_one = new Intent(Help.this, DynamicList.class);
		helplisten_1_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent_play_one);
				finish();
			}
		});
	
		Button helpdelete_1_icon = (Button)findViewById(R.id.helpdelete_1_icon);
		final Intent intent_delete = new Intent(Help.this, DynamicDelete.class);
		helpdelete_1_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent_delete);
			}
		});

		Button helpresume_1_icon = (Button)findViewById(R.id.helpresume_1_icon);
		final Intent intent_resume = new Intent(Help.this, DynamicBookmark.class);
		helpresume_1_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent_resume);
			}
		});
		
		Button helpsettings_1_icon = (Button)findViewById(R.id.helpsettings_1_icon);
		final Intent intent_settings = new Intent(Help.this, Settings.class);
		helpsettings_1_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent_settings);
			}
		});

        // check version
        if (Biblespeech.api_version >= 14){
        	// At api_version 14 or above the extra header and its link are hidden; below 14 they
        	// stay visible and the first extra referral button is hidden instead.
        	extra_help_headercorpo.setVisibility(View.GONE);
			extra_help_header_link.setVisibility(View.GONE);
        }
        else{
        	ButtonReferral_help_1.setVisibility(View.GONE);
        }
        
    }

    @Override
    public void onStart() {
      super.onStart();
      // Paired with onStop so Analytics measures the time this screen is visible.
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    @Override
    public void onBackPressed() {
    	// The system Back key gets the same ad chance as the back button before the activity
    	// closes.
    	displayInterstitial(Biblespeech.Interstitial_probability);
    	finish();
    }

    /**
     * Shows the interstitial with a chance set by prob, only once it has loaded; it never requests
     * a new ad itself.
     */
    public void displayInterstitial(int prob) {
		// If Ads are loaded, show Interstitial else show nothing.
		if (interstitial.isLoaded()) {
			Random rn = new Random();
			int range = 99;
			// nextInt(99) yields 0 to 98, so randomNum runs from 1 to 99. The ad shows when prob
			// exceeds it: prob 30 wins for draws 1 to 29, 29 of 99; prob 1 or less never shows it
			// and prob 100 or more always does.
			int randomNum =	 rn.nextInt(range) + 1;
			if (prob > randomNum){
				interstitial.show();        
			}
		}
	}
}
