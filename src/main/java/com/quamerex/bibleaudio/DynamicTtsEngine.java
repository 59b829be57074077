/*
 * Lets the user pick which installed text-to-speech engine the app uses, then checks that engine's
 * voices against the tts_voice string and stores the matches in shared static settings. onCreate
 * fills the shared items and icons lists with one row per engine, plus a final row that opens the
 * system TTS settings. Tapping an engine row, or coming back from system settings to onResume,
 * records the engine in temp_engine, persists the skip_DefineLocale flag and starts the engine's
 * voice-data check. onActivityResult turns matching voices into up to five locales in Biblespeech
 * and saves the engine preference when it changed. It then always ends through ShowToastAndExit,
 * which shuts the engine connection and finishes with RESULT_OK.
 */
package com.quamerex.bibleaudio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class DynamicTtsEngine extends ListActivity implements TextToSpeech.OnInitListener {
	
	private static final String DEBUG_TAG = "DynamicTtsEngine.java";
	
      private AdView adViewAM;
                 
      /**
       * Static lists handed to the adapter; onCreate clears and refills them, each icon added at
       * the same index as its row.
       */
      private static ArrayList<String> items=new ArrayList<String>();
      private static ArrayList<Drawable> icons = new ArrayList<Drawable>();
      
      /**
       * Request code that ties onActivityResult to the voice-data check started here.
       */
      private final int TTS_CHECK_DATA = 977;
      /**
       * Package name of the engine being checked; set just before every check request and read
       * back in onActivityResult.
       */
      private String temp_engine;
      
      /**
       * Backups of the five Biblespeech locales, taken in onActivityResult and restored when no
       * voice matches.
       */
      private Locale locale1_temp, locale2_temp, locale3_temp, locale4_temp, 
      	locale5_temp;
      private String str_locale1_temp, str_locale2_temp, str_locale3_temp, str_locale4_temp, 
      	str_locale5_temp;
      
      Locale installedEngineLanguages;
      List<String> listOfVoices;
      int VoiceOK;
      
      String PACKAGE_NAME = "Ciao";
      String INDEX = "Ciao";


		
	 int startIndex;
	 int endIndex;
	 private boolean tts_setting_invoked;
	 /**
	  * Set once any voice matches and never reset within this instance; ShowToastAndExit chooses
	  * its message from it.
	  */
	 private boolean  foundVoice = false;
	 
	 /**
	  * Row of the current default engine; onCreate sets it and onResume updates it after system
	  * settings.
	  */
	 int index_of_DefEngine;
	 
	 private TextToSpeech mTts;

	 /**
	  * Static and public; replaced on each onCreate and used by the click handler, onResume and
	  * onActivityResult to map rows to engines.
	  */
	 public static List<TextToSpeech.EngineInfo> listInstalledEngines;

	 
	
      @SuppressLint("NewApi")
      @Override
      public void onCreate(Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);
             
              setListAdapter(new BibleListAdapterTtsEngines(this, items, icons));
              setContentView(R.layout.biblelist_tts_engines);
              
              ListView lv = getListView();
              items.clear();
              icons.clear();
              
			  // This activity is the init listener, but onInit ignores the status; the default
			  // engine and engine list are read right after construction.
			  mTts = new TextToSpeech(this, this);
					  
			  Biblespeech.defEngine = mTts.getDefaultEngine();
        	  Log.i(DEBUG_TAG, "GIU31: onCreate: get defaultEngine: " + Biblespeech.defEngine);
        	  
	          if (mTts != null) 
	          {   
	        	// These use Api 14 methods
	        	  
	        	  //Installed Engines
	        	  listInstalledEngines = mTts.getEngines();
	        	 
	        	  
	        	  // Engine label is the text between the first and second dot of the package name.
	        	  // Example: "org.example.tts" gives start 4 and end 11, so the label is
	        	  // "EXAMPLE". With one dot the label runs to the end: "org.voice" gives "VOICE".
	        	  for (int iengine = 0; iengine < listInstalledEngines.size(); iengine++)
		        	  {
		        		  // Engine label: the text between the first and the second dot of the package name
		        		  startIndex = nthOccurrence(listInstalledEngines.get(iengine).name, '.', 0) +1;
		        		  // A name with no dot gives start 0 and end -1, which the next line turns
		        		  // into the full name.
		        		  endIndex = nthOccurrence(listInstalledEngines.get(iengine).name, '.', 1);
		        		  if (endIndex < 0) endIndex = listInstalledEngines.get(iengine).name.length();
		        		  
		        		  // Only the default engine's row gets the suffix, and its position is
		        		  // remembered for onResume.
		        		  if (listInstalledEngines.get(iengine).name.equals(Biblespeech.defEngine))
		        		  {
			        		  items.add(iengine,listInstalledEngines.get(iengine).name.substring(startIndex,endIndex).toUpperCase(Locale.US) + " (Default)");
			        		  index_of_DefEngine = iengine;
		        		  }
			        	  else
		        		  {
		        			  items.add(iengine, listInstalledEngines.get(iengine).name.substring(startIndex,endIndex).toUpperCase(Locale.US));
		        		  }
			        	  
			        	  // When the package manager cannot find the engine's package, the
			        	  // exception is printed and no icon is added for that row.
			        	  try {
			        		  // Icons are stored at the engine's index.
			        		  icons.add(iengine, resize(getBaseContext().getPackageManager().
			        		  getApplicationIcon(listInstalledEngines.get(iengine).name)));
						
			        	  } catch (PackageManager.NameNotFoundException e) {
			        		  e.printStackTrace();
			        	  }
		        	  }
	        	  // This extra row sits at index listInstalledEngines.size(), the position that
	        	  // the item click listener below routes to settings.
	        	  items.add(listInstalledEngines.size(), getResources().getString(R.string.Change_voice_in_android_settings_expert_user));
	        	  try {
	        		  icons.add(listInstalledEngines.size(), resize(getResources().getDrawable(R.drawable.expert_user)));
	        	  } catch (Exception e) {
	        		    e.printStackTrace();
	        	  }
	        	  
	        	  	        	          
	              }
              
 
              lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
                      @SuppressLint("NewApi")
					@Override
                      public void onItemClick(AdapterView<?> parent, View view,
                                      int position, long id) {              	  
                    	
                    	  // Rows 0 to size-1 are engines in getEngines() order; the last row is
                    	  // the settings entry.
                    	  if (position < listInstalledEngines.size())
                    	  {
	                    	  // Check if the TTS engine data are there.
	                    	  Intent intent2 = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)
	                    	  .setPackage(listInstalledEngines.get(position).name);
	              			
	                  		  // onActivityResult reads the chosen engine from this field.
	                  		  temp_engine = listInstalledEngines.get(position).name;
	                  		  
	                  		  // Invoke TTS activity
	            					Set_and_Save_skip_DefineLocale(false);
	                  		 	                  		 
	                  		  
	                	 	  // The reply arrives in onActivityResult under TTS_CHECK_DATA.
	                	 	  startActivityForResult(intent2, TTS_CHECK_DATA);
                    	  }
                    	  else
                    	  {
                    		  try {
                                  Intent intent = new Intent();
                                  // If no activity handles this action, startActivity throws, the
                                  // failure is logged and tts_setting_invoked stays false.
                                  intent.setAction("com.android.settings.TTS_SETTINGS");
                                  startActivity(intent);
                            	  
                                  // Handled in onResume when coming back
                        		  tts_setting_invoked = true;
                        		  
                              } catch (Exception e) {
                            	  Log.w(DEBUG_TAG, "Exception fired when invoking TTS_SETTINGS");
                              }
                    		  
                    	  }
   
         
                      }
              });
              
              //Create an ad.
              adViewAM = new AdView(this);
              adViewAM.setAdSize(AdSize.SMART_BANNER);
              adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));

              AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        
              // Add the AdView to the view hierarchy.
              LinearLayout ad_ttsEnginesAdLayout = (LinearLayout) findViewById(R.id.ad_ttsEnginesAdLayout);                    
              ad_ttsEnginesAdLayout.addView(adViewAM);

              // Start loading the ad in the background.
              adViewAM.loadAd(adRequestBuilder.build());
              
      }
      
      /**
       * Required by OnInitListener; the init status is ignored.
       */
      @Override
	  public void onInit(int status) {
	  	  }


		@Override
      public void onResume()
      {
        
        	 
        	Log.i(DEBUG_TAG, "GIU31: onResume");

    	    super.onResume();
        	
        	// True only after the settings row was tapped. It is cleared at once because onResume
        	// runs again when the check activity started below returns, and that later pass must
        	// not start a second check.
        	if (tts_setting_invoked)
        	{
          	    //Default Engine
          	  	Biblespeech.defEngine = mTts.getDefaultEngine();
          	  	Log.i(DEBUG_TAG, "GIU31: onResume, back from TTS-settings: new defaultEngine: " + Biblespeech.defEngine);
          	  	
                tts_setting_invoked = false;

          	  	// If the new default is not among the listed engines, index_of_DefEngine keeps its
          	  	// earlier value.
          	  	for (int iengine = 0; iengine < listInstalledEngines.size(); iengine++)
        			if (listInstalledEngines.get(iengine).name.equals(Biblespeech.defEngine))
        			  {
                   		index_of_DefEngine = iengine;
        			  }
          	  	
            	  // Check if the TTS engine data are there.
            	  Intent intent2 = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)
            	  .setPackage(listInstalledEngines.get(index_of_DefEngine).name);
      			
          		  temp_engine = listInstalledEngines.get(index_of_DefEngine).name;
          		  
          		  // Invoke TTS activity
    					Set_and_Save_skip_DefineLocale(true);
          		 	                  		 
          		  
        	 	  startActivityForResult(intent2, TTS_CHECK_DATA);
          	 
        		
        	}	
      }  
        
      @Override
      public void onPause() {
			Log.i(DEBUG_TAG, "GIU31: onPause");

          super.onPause();
      }


      @Override  
      public void onStart() {
    	  Log.i(DEBUG_TAG, "GIU31: onStart");
          super.onStart();  
            
          // Report the activity start to Analytics
          GoogleAnalytics.getInstance(this).reportActivityStart(this);  
      }  
  
      @Override  
      public void onStop() {  
          Log.i(DEBUG_TAG, "GIU31: onStop");
          super.onStop();  
            
          // Stop the analytics tracking  
          GoogleAnalytics.getInstance(this).reportActivityStop(this);  
      }  

      @Override
      public void onDestroy() {
          super.onDestroy();
          // Also reached on a rotation, which creates another engine connection in onCreate.
          mTts.shutdown();
      }
      
      /**
       * Scales to 144x144 without filtering. Any other drawable (an adaptive or vector icon) is
       * drawn at that size.
       */
      private Drawable resize(Drawable image) {
    	    if (!(image instanceof BitmapDrawable)) {
    	    	Bitmap drawn = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
    	    	image.setBounds(0, 0, 144, 144);
    	    	image.draw(new Canvas(drawn));
    	    	return new BitmapDrawable(getResources(), drawn);
    	    }
    	    Bitmap d = ((BitmapDrawable)image).getBitmap();
    	    // Aspect ratio is not kept: a 288x144 icon is squeezed to half its width.
    	    Bitmap bitmapScaled = Bitmap.createScaledBitmap(d, 144, 144, false);
    	    return new BitmapDrawable(getResources(), bitmapScaled);
      }
              
      // Index of the (n+1)-th occurrence of c in str, or -1
      public int nthOccurrence(String str, char c,
    	final int n)
    	{
    	  // Finds the first occurrence, then searches n more times from just past the last hit:
    	  // "a.b.c" with n=1 gives 1, then 3. The loop stops at -1, so asking past the last dot
    	  // returns -1.
    	  int         pos = str.indexOf(c, 0);
    	  int         i = n;

    	  while (i-- > 0 && pos != -1)
    	    pos = str.indexOf(c, pos+1);

    	return pos;
        }

		@Override
		@SuppressLint("NewApi") 
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Locale work runs only for this request with data; ShowToastAndExit below still runs
			// for every result.
			if(requestCode == TTS_CHECK_DATA && data != null)
			{
				listOfVoices = data.getStringArrayListExtra("availableVoices");
			
				Log.i(DEBUG_TAG, "GIU11 Listof available Voices: " + listOfVoices);

				// All five locales are backed up before being cleared, so they can be restored if
				// no voice matches.
				locale1_temp = Biblespeech.locale1;
				locale2_temp = Biblespeech.locale2;
				locale3_temp = Biblespeech.locale3;
				locale4_temp = Biblespeech.locale4;
				locale5_temp = Biblespeech.locale5;
				
				str_locale1_temp = Biblespeech.str_locale1;
				str_locale2_temp = Biblespeech.str_locale2;
				str_locale3_temp = Biblespeech.str_locale3;
				str_locale4_temp = Biblespeech.str_locale4;
				str_locale5_temp = Biblespeech.str_locale5;
				
				Biblespeech.locale1 = null;
				Biblespeech.locale2 = null;
				Biblespeech.locale3 = null;
				Biblespeech.locale4 = null;
				Biblespeech.locale5 = null;

				Biblespeech.str_locale1 = "";
				Biblespeech.str_locale2 = "";
				Biblespeech.str_locale3 = "";
				Biblespeech.str_locale4 = "";
				Biblespeech.str_locale5 = "";

				
				// Without the availableVoices extra, the locales stay cleared and foundVoice keeps
				// its earlier value.
				if (listOfVoices != null) {
					int k = 0;

                    for (int ik_avail =0; ik_avail < listOfVoices.size(); ik_avail++) {
                    	String Anyvoice;
   						Anyvoice =listOfVoices.get(ik_avail).toLowerCase(Locale.US);
                    	// A voice counts when its lower-cased name contains the tts_voice string
                    	// resource; matches fill the slots in order.
                    	if (Anyvoice.contains(getResources().getString(R.string.tts_voice)))
                    	{
							foundVoice = true;
							Biblespeechsolo.int_Locale_Pref = 1;
						
						// The k-th match fills slot k and blanks every later slot, so three
						// matches leave locale1 to locale3 set and locale4 and locale5 empty.
						// Matches after the fifth only raise k and are logged.
						k = k +1;
						if (k == 1)
						{
							Biblespeech.str_locale1 = "";
							Biblespeech.locale1 = null;
							
							Biblespeech.str_locale1 = listOfVoices.get(ik_avail).toLowerCase(Locale.US);
							// The Locale is built with the whole lower-cased voice string as its
							// language.
							Biblespeech.locale1 = new Locale(Biblespeech.str_locale1);
							
							
							Biblespeech.str_locale2 = "";
							Biblespeech.locale2 = null;

							Biblespeech.str_locale3 = "";
							Biblespeech.locale3 = null;
							
							Biblespeech.str_locale4 = "";
							Biblespeech.locale4 = null;
							
							Biblespeech.str_locale5 = "";
							Biblespeech.locale5 = null;

								
						}
						if (k==2)
						{
							Biblespeech.str_locale2 = "";
							Biblespeech.locale2 = null;
							
							Biblespeech.str_locale2 = listOfVoices.get(ik_avail).toLowerCase(Locale.US);
							Biblespeech.locale2 = new Locale(Biblespeech.str_locale2);

							
							Biblespeech.str_locale3 = "";
							Biblespeech.locale3 = null;
							
							Biblespeech.str_locale4 = "";
							Biblespeech.locale4 = null;
							
							Biblespeech.str_locale5 = "";
							Biblespeech.locale5 = null;

						}

						if (k==3)
						{
							Biblespeech.str_locale3 = "";
							Biblespeech.locale3 = null;
							Biblespeech.str_locale3 = listOfVoices.get(ik_avail).toLowerCase(Locale.US);
							Biblespeech.locale3 = new Locale(Biblespeech.str_locale3);
							
							Biblespeech.str_locale4 = "";
							Biblespeech.locale4 = null;
							Biblespeech.str_locale5 = "";
							Biblespeech.locale5 = null;

						}
						
						if (k==4)
						{
							Biblespeech.str_locale4 = "";
							Biblespeech.locale4 = null;
														
							Biblespeech.str_locale4 = listOfVoices.get(ik_avail).toLowerCase(Locale.US);
							Biblespeech.locale4 = new Locale(Biblespeech.str_locale4);
							
							Biblespeech.str_locale5 = "";
							Biblespeech.locale5 = null;
						}

						
						if (k==5)
						{
							Biblespeech.str_locale5 = "";
							Biblespeech.locale5 = null;
												
							
							Biblespeech.str_locale5 = listOfVoices.get(ik_avail).toLowerCase(Locale.US);
							Biblespeech.locale5 = new Locale(Biblespeech.str_locale5);
						}
						
						
						

						Log.i(DEBUG_TAG, "GIU11 locale" + k + " found: " + listOfVoices.get(ik_avail).toLowerCase(Locale.US));
					
				    	}
                    } 
                    // No match: every slot gets back its value from before this result.
                    if (foundVoice == false)
                    {
                    	// No matching voice: restore the previous locales
                    	Biblespeech.locale1 = locale1_temp;
        				Biblespeech.locale2 = locale2_temp;
        				Biblespeech.locale3 = locale3_temp;
        				Biblespeech.locale4 = locale4_temp;
        				Biblespeech.locale5 = locale5_temp;
        				
        				Biblespeech.str_locale1 = str_locale1_temp;
        				Biblespeech.str_locale2 = str_locale2_temp;
        				Biblespeech.str_locale3 = str_locale3_temp;
        				Biblespeech.str_locale4 = str_locale4_temp;
        				Biblespeech.str_locale5 = str_locale5_temp;
			
                    }
                    else
                    {
                        String tts_engine_ok;
   						tts_engine_ok = temp_engine;
                    	// Preferences are written only when the engine differs, ignoring case,
                    	// from the stored one. Choosing the current engine again saves nothing and
                    	// leaves EngineIcon as it was.
                    	if (tts_engine_ok.equalsIgnoreCase(Biblespeechsolo.string_TTS_Engine_Pref) == false)
                    	{
							
                    		Biblespeechsolo.string_TTS_Engine_Pref = tts_engine_ok;
                    		Log.i(DEBUG_TAG, "GIU11: k=" + k + " BEFORE int_Locale_Pref =" + Biblespeechsolo.int_Locale_Pref);

                    		try {

                    			SharedPreferences.Editor settings_edit = Biblespeechsolo.Settings_Pref.edit();
                    			settings_edit.putString("TTS_Engine_Pref", Biblespeechsolo.string_TTS_Engine_Pref);
                    			settings_edit.putInt("Locale_Pref", Biblespeechsolo.int_Locale_Pref);
                				
                				// commit() writes synchronously, so both values are stored before
                				// the activity finishes.
                				settings_edit.commit();

                				Log.i(DEBUG_TAG, "GIU11: WriteSettings: TTSengineTowrite: " + Biblespeechsolo.string_TTS_Engine_Pref);
                				Log.i(DEBUG_TAG, "GIU11: WriteSettings: int_Locale_Pref: " + Biblespeechsolo.int_Locale_Pref);

                        	
                        	} catch (Exception e) {

                        	  Log.e(DEBUG_TAG, "GIU23: Exception fired in onActivityResult");

                        	}
                       	
                    		// Settings.tts_loading_flag is raised only when both Biblespeech flags
                    		// are set.
                    		if (Biblespeech.engine_intent_from_settings && Biblespeech.settings_intent_from_cp) 
	                    	{
	                    		Settings.tts_loading_flag = true; 
	                        }
	                    	
                    		// Finds the chosen engine's row to take its icon; setting ik_orig to
                    		// size ends the loop at the first match.
                    		for (int ik_orig =0; ik_orig < listInstalledEngines.size(); ik_orig++) {
    	                    	if (listInstalledEngines.get(ik_orig).name.equals(Biblespeechsolo.string_TTS_Engine_Pref)) 
    	                    	{
    	                    		Biblespeech.EngineIcon = icons.get(ik_orig);
    	                    		ik_orig = listInstalledEngines.size(); // break
    	                    	}
    	                    	
    	                    }   	                    		

                    	}
                    	
                    }
				}				
		
			}	
			
			
			// Runs for every result, whatever the request code or data, so any returned activity
			// closes this screen.
			ShowToastAndExit();
			
	     					
		}
		
		
		@Override
		public void onBackPressed() {
	  	  Log.i(DEBUG_TAG, "GIU31: onBackPressed");
	  	  
	  	  // The engine connection is shut down here before finish().
	  	  mTts.shutdown();
	  	  finish();
		}
		
	    @Override
	    public void finish() {
	  	  Log.i(DEBUG_TAG, "GIU31: onfinish");
	  	  Intent resultIntent = new Intent();

		    // Every exit path, back or after the check, reports RESULT_OK with an empty intent.
		    setResult(Activity.RESULT_OK, resultIntent);

	  	  super.finish();
			}
	    
	    private void ShowToastAndExit() {

	        String voice_and_engine_message = "";

			// The message depends only on foundVoice, so it names string_TTS_Engine_Pref even when
			// that value was not changed by this result.
			if (foundVoice) {
				
				voice_and_engine_message = 
						getResources().getString(R.string.Set_TTS_Engine_to)
						+ Biblespeechsolo.string_TTS_Engine_Pref  + "\n";

			} 
			else
			{	
				voice_and_engine_message =
				getResources().getString(R.string.No_voice_found) + "\n";
			}

		        Toast toast = Toast.makeText(getBaseContext(), voice_and_engine_message, Toast.LENGTH_LONG);
				// Centered, then moved 200 pixels up.
				toast.setGravity(Gravity.CENTER, 0, -200);
				toast.show();	

				mTts.shutdown();
				finish();

	    }
	    
	    /**
	     * Sets the static flag first, then persists it under skip_DefineLocale_Pref, so a failed
	     * write is only logged and the static value stays changed. Engine taps pass false, and the
	     * return from system settings passes true.
	     */
	    private void Set_and_Save_skip_DefineLocale(boolean bool_skip_DefineLocale) {

	    	try 
	    	{
	    		Biblespeechsolo.bool_skip_DefineLocale_Pref = bool_skip_DefineLocale;

				SharedPreferences.Editor settings_edit = Biblespeechsolo.Settings_Pref.edit();
	    			
	    		settings_edit.putBoolean("skip_DefineLocale_Pref", Biblespeechsolo.bool_skip_DefineLocale_Pref);
	       			
	    		settings_edit.commit();

	       } catch (Exception e) {

	        	Log.w(DEBUG_TAG, "GIU23: Exception fired in Set_and_Save_skip_DefineLocale");

	        }
	    }
}
