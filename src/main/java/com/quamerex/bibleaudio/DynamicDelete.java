/*
 * Shows every book found in the app's files directory as a deletable row and, on a tap, removes
 * that book's files, may show a full-screen ad and closes. onCreate builds the list. Each file
 * whose name contains "Index_" is read by readCSVFileBL for language, author and title, paired
 * with its book file name, sorted by book file name and turned into one text row in the shared
 * items list. The tap handler indexes myBookList by list position, which lines up only because
 * rows are added in the same sorted order. BookLocal holds the per-book fields.
 */
package com.quamerex.bibleaudio;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

public class DynamicDelete extends ListActivity {
	
	private static final String DEBUG_TAG = "DynamicDelete.java";
				 
      private AdView adViewAM;
      private InterstitialAd interstitial;
                 
      /**
       * Static and handed to the adapter in onCreate, where it is cleared and refilled, so rows
       * left by an earlier instance are dropped before new ones are added.
       */
      private static ArrayList<String> items=new ArrayList<String>();
      
      /**
       * Capacity of myBookList; onCreate stores one entry per index file found.
       */
      final int MAX_BOOKS = 200; 
	  
	  String bookfilename;
	
	  
	  String linkforbook;
	  
	  int availablebooks;
	  
	  BookLocal myBookLocal;
	  
	  BookLocal myBookLocalTemp;
	        
	  BookLocal[] myBookList;
	  
	  String language;
	  
	  String solofile;	      
				  

      @Override
      public void onCreate(Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);
              // The adapter is given the items list itself, so the rows added further down after
              // clear() are the ones it shows.
              setListAdapter(new BibleListAdapter(this, items));
              setContentView(R.layout.biblelist);
              
              ListView lv = getListView();
              lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
                      @Override
                      public void onItemClick(AdapterView<?> parent, View view,
                                      int position, long id) {

                      	
                      	String textString = getResources().getString(R.string.deleting_book) + ": \n" + myBookList[position].GetTitle();
                  		Toast toast = Toast.makeText(getBaseContext(), textString, Toast.LENGTH_LONG);
                  		toast.setGravity(Gravity.CENTER, 0, 0);
                  		toast.show();   

                  		// The bookmark name is built from the book file: book file "22642-8.txt"
                  		// gives "Bookmark_22642-8.txt".
                  		String bookmarkfile = "Bookmark_" + myBookList[position].GetBookFile();
                      	// Book, index and bookmark files are deleted in that order; any exception
                      	// is swallowed so the ad and finish() below still run.
                      	try{
                      	  	deleteFile(myBookList[position].GetBookFile());
                      	  	deleteFile(myBookList[position].GetIndexFile());
                          	deleteFile(bookmarkfile);
                      	   	
                      	} catch (Exception ioe) {

                      	}

                		Log.i(DEBUG_TAG, "GIU9: onItemClick - displayInterstitial");
            			// The interstitial starts loading in onCreate, so it shows only if that
            			// load has completed by the time of the tap.
            			displayInterstitial(Biblespeech.Interstitial_probability);

                      	// The screen closes after one deletion; a new instance reads the files
                      	// directory again in onCreate.
                      	finish();
                      
                      }
              });
              
              // Empty the list before filling it again
              items.clear();
              
              
                                       
          	  // Create the interstitial.
              interstitial = new InterstitialAd(this);
              interstitial.setAdUnitId(getResources().getString(R.string.AdMobID));

        	  AdRequest adRequest = new AdRequest.Builder().build();

        	  // Begin loading your interstitial.
        	  interstitial.loadAd(adRequest);

                             

              //Create an ad.
              adViewAM = new AdView(this);
              adViewAM.setAdSize(AdSize.SMART_BANNER);
              adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));

              AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        
              // Add the AdView to the view hierarchy.
              LinearLayout ad_nonemptylistAdLayout = (LinearLayout) findViewById(R.id.ad_nonemptylistAdLayout);                    
              ad_nonemptylistAdLayout.addView(adViewAM);

              // Start loading the ad in the background.
              adViewAM.loadAd(adRequestBuilder.build());
              
              
              
              
              		  
			  
              // GIU: Create books from csv
			  availablebooks = 0;
			  
			  myBookLocal = new BookLocal("Dannunzio Gabriele", "L'Innocente", "22642-8.txt", "Index_22642-8.txt", "ITA");
			  
			  myBookList = new BookLocal[MAX_BOOKS];
			  
			  myBookLocal.DisplayBookLocal();
	          
			  File dir_fileName;
			  dir_fileName = getFilesDir();
			  logFileDetails(dir_fileName);
			  String[] filelist ;

			  // list() returns bare names in no guaranteed order, hence the sort below.
			  filelist = dir_fileName.list();
	          
			  availablebooks = 0; 
	          for (int i = 0; i < filelist.length ; i++) 
	          {
	        	// Only index files create entries, and book and bookmark files are skipped; the
	        	// match is anywhere in the name.
	        	if (filelist[i].indexOf("Index_") >-1)
	            {
	        		myBookList[availablebooks]=readCSVFileBL(filelist[i]);
	        		// The book file name is the index name without its first six characters:
	        		// "Index_22642-8.txt" gives "22642-8.txt".
	        		solofile = filelist[i].substring("Index_".length());
	            	// The two-argument setter keeps the author, title and language read from the
	            	// CSV and fills only the file names.
	            	myBookList[availablebooks].SetBookLocal(solofile,filelist[i]);     
	            	myBookList[availablebooks].DisplayBookLocal();  
	            	availablebooks++;	            	
	            }	        	
	          }

	                
			// Exchange sort, ascending by book file name. With "b.txt", "a.txt", "c.txt", i=0
			// swaps "a.txt" to the front, then i=1 leaves "b.txt" before "c.txt". The order must
			// match the rows added next, since taps index myBookList by row position.
			for ( int i = 0; i < availablebooks-1;i++)
			   for ( int j = i; j < availablebooks; j++)
			       if (myBookList[j].bookfile.compareTo(myBookList[i].bookfile) < 0) 
			       {
			    	   myBookLocalTemp = myBookList[i];
			    	   myBookList[i] = myBookList[j];
			    	   myBookList[j] = myBookLocalTemp;
			       }
	             
         
	        for (int i = 0; i < availablebooks ; i++) 
	            {
	            	// Row text is the delete label, a newline and the title; a book whose index
	            	// file could not be parsed has an empty title.
	            	String bookToDelete = getResources().getString(R.string.delete_file) + "\n" + myBookList[i].GetTitle(); 
	            	items.add(i,bookToDelete); 
	            }
	                 
       
              
 	          TextView empty_comment_text = (TextView)findViewById(R.id.empty_comment_text);
 	          empty_comment_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_medium_dip);
  	          // The empty-list message stays visible only when no index file was found.
  	          if (availablebooks != 0)
  	        	  empty_comment_text.setVisibility(View.GONE); 
 	                
      }
      

      @Override  
		    public void onStart() {  
		        super.onStart();  
		          
		        // Report the activity start to Analytics
		        GoogleAnalytics.getInstance(this).reportActivityStart(this);  
		    }  
		  
		    @Override  
		    public void onStop() {  
		        super.onStop();  
		          
		        // Stop the analytics tracking  
		        GoogleAnalytics.getInstance(this).reportActivityStop(this);  
		    }  
            
      
      /**
       * Calls six File queries and discards every result, so it changes nothing and logs nothing.
       */
      public void logFileDetails(File fileObj)
      {
    	  fileObj.isDirectory();
    	  fileObj.isFile();
    	  fileObj.isHidden();
    	  fileObj.exists();     	  
    	  fileObj.canRead();
    	  fileObj.canWrite();

      }	  
      
     /**
      * Builds a BookLocal from the first line of an index file, formatted as "language, author,
      * title" with each part trimmed. The path is a string-resource prefix followed by the given
      * name. An empty file, an unreadable file or a line with fewer than three comma-separated
      * parts returns the empty-field BookLocal. A title containing a comma keeps only the text
      * before it.
      */
     public DynamicDelete.BookLocal readCSVFileBL(String filename)
     {
    	  DynamicDelete.BookLocal temp_book;
    	  temp_book = new DynamicDelete.BookLocal(); 
    	  try 
          {
    	      String filename_local = getResources().getString(R.string.prefix_nome_file) + filename;
    	  	  File file = new File(filename_local);

    		  //Read the first line of the index file
    		  BufferedReader br = new BufferedReader(new FileReader(file));
    		  String line;

    		  line = br.readLine();
    		  if (line != null) {
    		  	  // Line format: language, author, title
    		  	  StringTokenizer st = new StringTokenizer(line, ",");
    		      String language = st.nextToken().trim();
    		      String author = st.nextToken().trim();
    		      String title = st.nextToken().trim();
    		      temp_book.SetBookLocal(author, title, "", "", language);
    		  }
    		  br.close();

    		  return temp_book;
          }
          catch (Exception e) {
              return temp_book;
          }
     }     

     /**
      * nextInt(99)+1 draws 1 to 99, and the ad shows when probability exceeds the draw. A
      * probability of 30 shows on draws 1 to 29, so 29 chances in 99; 100 or more always shows and
      * 1 or less never does, provided the ad has loaded.
      */
     public void displayInterstitial(int probability)
     {
    	  // Show the interstitial with the given percent probability
    	  if (interstitial.isLoaded() && probability > new Random().nextInt(99) + 1) {
    		  interstitial.show();
    	  }
     }
        
     
	  // Book Local Class
	   
	  
 	  class BookLocal {

 		  	/**
 		  	 * These fields are read directly by the sort in onCreate as well as through the
 		  	 * getters.
 		  	 */
 		  	String bookfile;
 		  	String indexfile;
 		    String author;
 	 		 String title;
 	 		 String language;

 		    /**
 		     * Every field starts as an empty string rather than null, so a book from an unparsed
 		     * index file still yields a row text and file names.
 		     */
 		    public BookLocal(){
 		       bookfile = "";
 		       indexfile ="";
 		       author = "";
 		       title = "";
 		       language = "";
 		    }

 		   
 		   public BookLocal(String author,String title, String bookfile,String indexfile,String language){
 		       this.author = author;
 		       this.title = title;
 		       this.bookfile = bookfile;
 		       this.indexfile = indexfile;
 		       this.language = language;
 		    }                
 		       
 		   
 		    public String GetAuthor(){
 		       return author;
 		    }

 		    public String GetTitle(){
 		       return title;
 		    }

 		    public String GetBookFile(){
 		       return bookfile;
 		    }

 		    public String GetIndexFile(){
 		       return indexfile;
 		    }

 		    public String GetLanguage(){
 		       return language;
 		    }
 		    
 		    /**
 		     * Both setters always return true.
 		     */
 		    public boolean SetBookLocal(String author,String title, String bookfile,String indexfile,String language){
 		       this.author = author;
 		       this.title = title;
 		       this.bookfile = bookfile;
 		       this.indexfile = indexfile;
 		       this.language = language;
 		       return true;
 		    }
 		    
 		    public boolean SetBookLocal(String bookfile,String indexfile){
 			    this.bookfile = bookfile;
 			    this.indexfile = indexfile;

 			    return true;
 			 }
 		    
 		    
 		    public void DisplayBookLocal()
 		    {
 		   }
 		
	 }
     
	}
