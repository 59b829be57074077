/*
 * Builds the book picker: it reads the saved bookmarks and the local book index files from the
 * app's files directory, fetches the book catalog from the web in the background, and shows the
 * catalog in a list. It falls back to the locally stored books when the fetch fails or the loading
 * dialog is cancelled. Tapping an entry either compares the web copy's Last-Modified date with the
 * local file or goes straight to a download. The download streams the text, splits it into phrases
 * with PhrasElement, writes the book file and builds a chapter index of ChapterElement rows, then
 * opens DynamicChapter. Most state lives in shared fields: myBookList, availablebooks,
 * bookfilename, weblink and mProgressStatus, plus static fields carrying the selection. Background
 * tasks and threads read and write these fields.
 */
package com.quamerex.bibleaudio;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class DynamicList extends ListActivity {
	private static final String DEBUG_TAG = "DynamicList.java";
	
	/**
	 * Static, so the entries outlive a single activity instance; every rebuild clears it first and
	 * then fills rows 0..availablebooks-1, aligned with myBookList positions.
	 */
	private static ArrayList<String> items = new ArrayList<String>();
	private BibleListAdapter mAdapter;
	String weblistfilename;
	// URL of the CSV file listing the books available from the web site

	String language ;
	// selected language of the book(s)

	String bookfilename; 
	// file name of the selected book, in local device

	String linkforbook;
	// link to the actual book in web site

	String authorbook;
	String titlebook;
	String weblink;
	/**
	 * Count of valid entries in myBookList, set by CSVFromWeb or CSVFromLocal; slots beyond it are
	 * empty BookElement objects.
	 */
	int availablebooks;
	/**
	 * Capacity of the fixed-size book and bookmark arrays; CSVFromWeb stops reading the catalog
	 * after this many lines.
	 */
	final int MAX_BOOKS = 300;
	/**
	 * Capacity of the chapter arrays; FileFromWeb stops opening new chapters at MAX_CHAPTERS-2, so
	 * the closing END OF BOOK entry still fits at index 199 at most.
	 */
	final int MAX_CHAPTERS = 200;
	String filesizestring;
	/**
	 * Expected download size in bytes, 1024 times the digits of the catalog size string; it is the
	 * divisor for the download progress percentage.
	 */
	int filesize;
	BookElement myBookElement; 
	/**
	 * Catalog currently shown; index i matches list row i and items entry i.
	 */
	BookElement []myBookList;

	BookLocal myBookLocal;
	/**
	 * Local books built from the Index_ files and sorted by book file name; only the first
	 * availablebooks_local slots are filled.
	 */
	BookLocal [] myBookListLocal;
	BookLocal myBookLocalTemp;
	LastBookmarkLocal myLastBookmarkLocal;
	/**
	 * Saved bookmarks read from LastBM_ files; position_lastBM indexes the one with the largest
	 * saved time.
	 */
	LastBookmarkLocal []myLastBookList;

	String solofile;
	String solofile_LastBookmark;
	int availablebooks_local;
	int availablebooks_lastBM;
	private ProgressBar mProgress;
	ProgressDialog progDialog1;
	Intent intent_chapter;
	/**
	 * Set on each tap by the title scan, and decides between the date check and a direct download.
	 */
	boolean available_flag =false;
	int current_position;
	String trimmed_title="";

    /**
     * Written by the download worker; the worker loop in DownloadFileFromWeb runs until
     * FileFromWeb sets it to 100.
     */
    private int mProgressStatus = 0;
    ListView lv;

    private Handler mHandler = new Handler();
   
    private String text="";
    int position_lastBM;
    
    /**
     * Polled every 500 ms by the watcher thread started in onCreate; clearing it lets that thread
     * dismiss the loading dialog.
     */
    private boolean loading_flag=true;
    CheckList checklist = new CheckList();

	TextView empty_comment_text;
	private AdView adViewAM;

	/**
	 * Selected book's catalog data, static so it is reachable after the activity finishes;
	 * DownloadFileFromWeb copies it into instance fields.
	 */
	public static String WebLink; 
	public static String Language;
	public static String BookFileName;
	public static String Author;
	public static String Title;
	public static String Size;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.biblelist_with_progress_bar);
         
         // Bookmark scan: each LastBM_ file becomes one entry, and the newest is remembered for
         // the resume shortcut.
         availablebooks_lastBM=0;
 		myLastBookmarkLocal = new LastBookmarkLocal ("Dannunzio Gabriele","L'Innocente","22642-8.txt","Index_22642-8.txt","ITA");
		myLastBookList= new LastBookmarkLocal [MAX_BOOKS];
		// 1. get a file pointer for the directory of the application files
		File pathForAppFiles = getFilesDir();
		logFileDetails(pathForAppFiles);
		Log.i(DEBUG_TAG, "TAV13: Listing Files in pathForAppFiles"
				+ pathForAppFiles.getAbsolutePath());

		// 2. construct the list of all file names in the directory that is
		// represented by pathForAppFiles
		String LastBookmarkList[] = pathForAppFiles.list();
		Log.i(DEBUG_TAG, "TAV13: LastBookmarkList =" + LastBookmarkList);
		
		// keep the most recently saved bookmark
		for (int ii = 0; ii < LastBookmarkList.length; ii++) {
			Log.i(DEBUG_TAG, "TAV13: LastBookmarkList_" + ii +": " + LastBookmarkList[ii]);
			// Only names containing "LastBM_" are bookmark files; other files in the directory are
			// skipped.
			if (LastBookmarkList[ii].indexOf("LastBM_") > -1) {
				// readCSVFileLastBK never returns null; a file it cannot parse still gives an
				// entry, with saved time 0.
				myLastBookList[availablebooks_lastBM] = readCSVFileLastBK(LastBookmarkList[ii]);
				// Drops the first 7 characters, the length of "LastBM_"; for example
				// "LastBM_book.txt" gives "book.txt", stored as the book file, while the full name
				// is stored as the index file.
				solofile_LastBookmark = LastBookmarkList[ii].substring(("LastBM".length()+1));
				myLastBookList[availablebooks_lastBM].SetLastBookmarkLocal(solofile_LastBookmark,LastBookmarkList[ii]);
				myLastBookList[availablebooks_lastBM].DisplayLastBookmarkLocal();
				// position_lastBM starts at 0, so the first entry is compared with itself. Later
				// entries replace it only with a strictly larger saved time, so a tie keeps the
				// earlier file.
				if (myLastBookList[availablebooks_lastBM].GetLastbookmark_savedTime() > myLastBookList[position_lastBM].GetLastbookmark_savedTime()){
						position_lastBM=availablebooks_lastBM;
					}
				availablebooks_lastBM++;
				}
			}	
		
		Log.i(DEBUG_TAG, "TAV13: position_lastBM= " + position_lastBM);
		
		final TextView tv = (TextView) findViewById(R.id.last_bookmark);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_verysmall_dip);
		// With no bookmark file, slot 0 is still null; the resulting exception lands in the catch
		// and shows the not-found toast instead of the resume text.
		try {
			tv.setText(getResources().getString(R.string.continue_from_where_you_left)+":\n"
				+ myLastBookList[position_lastBM].GetTitle());
		} catch (Exception e) {
			String text = getResources().getString(R.string.last_bookmark_not_found);
   			Toast toast1 = Toast.makeText(getBaseContext(), 
   					text,Toast.LENGTH_LONG); 
   			toast1.setGravity(Gravity.CENTER, 0 , 0);
   			toast1.show();
		}
		
		Log.i(DEBUG_TAG, "TAV30 in onCreate - engine_intent_from_settings=" + Biblespeech.engine_intent_from_settings
				+" settings_intent_from_cp= " + Biblespeech.settings_intent_from_cp);
				
		// Both flags set means the user came back through settings: resume the newest bookmark at
		// once instead of showing the list.
		if ((Biblespeech.engine_intent_from_settings)&&(Biblespeech.settings_intent_from_cp)){
				try{
					Biblespeechsolo.LastBookLine = myLastBookList[position_lastBM].GetLastBookLine();
					Biblespeechsolo.ChapterLine = myLastBookList[position_lastBM].GetCurrentLine()-1;
					Biblespeechsolo.ChapterTitle = myLastBookList[position_lastBM].GetChapterTitle();
					Biblespeechsolo.ChapterSubLine = 0;
					Biblespeechsolo.ChapterSubTitle = myLastBookList[position_lastBM].GetChapterSub();
					Biblespeechsolo.Author = myLastBookList[position_lastBM].GetAuthor();
					Biblespeechsolo.Title = myLastBookList[position_lastBM].GetTitle();
					Biblespeechsolo.Language = myLastBookList[position_lastBM].GetLanguage();
					Biblespeechsolo.BookFileName = myLastBookList[position_lastBM].GetBookFile();
					Biblespeechsolo.IndexFileName = myLastBookList[position_lastBM].GetIndexFile();

					// Clearing the flag makes the automatic resume happen only once per settings
					// round trip.
					Biblespeech.engine_intent_from_settings = false;
				Biblespeech.settings_intent_from_cp = true;
					
					//	Stop the thread that waits for loading_flag condition
					loading_flag = false;
					//	Stop the checklist from going ahead
					checklist.cancel(true);
					
					// onCreate keeps running after finish(). With loading_flag cleared, the
					// watcher thread started below dismisses the dialog at once, and the already
					// cancelled checklist takes its cancelled branch when executed.
					Intent myIntent = new Intent(this, Biblespeechsolo.class);
					
					startActivity(myIntent);
					finish();
				} catch (Exception e) {
					String text = getResources().getString(R.string.last_bookmark_not_found);
					Toast toast1 = Toast.makeText(getBaseContext(), 
			   					text,Toast.LENGTH_LONG); 
			   			toast1.setGravity(Gravity.CENTER, 0 , 0);
			   			toast1.show();
						
				}		
			}
		// Tapping the bookmark line resumes the same entry as the automatic path, but leaves the
		// settings flags untouched.
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Biblespeechsolo.LastBookLine = myLastBookList[position_lastBM].GetLastBookLine();
					Biblespeechsolo.ChapterLine = myLastBookList[position_lastBM].GetCurrentLine()-1;
					Biblespeechsolo.ChapterTitle = myLastBookList[position_lastBM].GetChapterTitle();
					Biblespeechsolo.ChapterSubLine = 0;
					Biblespeechsolo.ChapterSubTitle = myLastBookList[position_lastBM].GetChapterSub();
					Biblespeechsolo.Author = myLastBookList[position_lastBM].GetAuthor();
					Biblespeechsolo.Title = myLastBookList[position_lastBM].GetTitle();
					Biblespeechsolo.Language = myLastBookList[position_lastBM].GetLanguage();
					Biblespeechsolo.BookFileName = myLastBookList[position_lastBM].GetBookFile();
					Biblespeechsolo.IndexFileName = myLastBookList[position_lastBM].GetIndexFile();

					Intent myIntent = new Intent(DynamicList.this, Biblespeechsolo.class);
			      		
					startActivity(myIntent);
					finish();
				} catch (Exception e) {
					String text = getResources().getString(R.string.last_bookmark_not_found);
					Toast toast1 = Toast.makeText(getBaseContext(), 
			   					text,Toast.LENGTH_LONG); 
			   			toast1.setGravity(Gravity.CENTER, 0 , 0);
			   			toast1.show();
				}

			}

		});

        lv = getListView();
    	availablebooks_local=0;
    	
  		// Local book scan: each Index_ file contributes one book, whose language, author and title
  		// come from the file's first line.
  		myBookLocal = new BookLocal ("Dannunzio Gabriele","L'Innocente","22642-8.txt","Index_22642-8.txt","ITA");
		myBookListLocal= new BookLocal [MAX_BOOKS];
		myBookLocal.DisplayBookLocal();

		mProgress = (ProgressBar) findViewById(R.id.progress_bar2);
		mProgress.setVisibility(View.GONE);

		// 1. get a file pointer for the directory of the application files
		pathForAppFiles = getFilesDir();
		logFileDetails(pathForAppFiles);
		
		// 2. construct the list of all file names in the directory that is
		// represented by pathForAppFiles
		String BookList[] = pathForAppFiles.list();
		availablebooks_local=0;
		for (int ii = 0; ii < BookList.length; ii++) {
			// Any name containing "Index_" is taken as a book index. The substring drops the
			// 6-character prefix, so "Index_book.txt" gives book file "book.txt".
			if (BookList[ii].indexOf("Index_") > -1) {
				myBookListLocal[availablebooks_local] = readCSVFileBL(BookList[ii]);
				solofile = BookList[ii].substring(("Index_".length()));

				myBookListLocal[availablebooks_local].SetBookLocal(solofile,BookList[ii]);
				myBookListLocal[availablebooks_local].DisplayBookLocal();
				availablebooks_local++;
				}
			}	
		// sort the local books by file name
		for(int k = 0; k < availablebooks_local-1; k++){
		  for (int j = k; j < availablebooks_local; j++){
		    if(myBookListLocal[j].GetBookFile().compareTo(myBookListLocal[k].GetBookFile()) < 0){
		    	myBookLocalTemp = myBookListLocal[k];
		    	myBookListLocal[k] = myBookListLocal[j];
		    	myBookListLocal[j] = myBookLocalTemp;
		    }
		  }
		}
		
		items.clear();
		// Catalog URL and language come from static fields of Biblespeech, set before this screen
		// opens.
		weblistfilename = Biblespeech.WebList;
		language = Biblespeech.Language;
		
		availablebooks = 0;


		new BookElement().DisplayBookElement();

		final String progmsg = getResources().getString(R.string.DialogMessage);

		// Indeterminate loading dialog, shown until the watcher thread sees loading_flag cleared;
		// cancelling it switches to the local books.
		final ProgressDialog progDialog = ProgressDialog.show(this,
				getResources().getString(R.string.DynamicListDialogTitle),progmsg,true);
		progDialog.setCancelable(true);
		progDialog.setCanceledOnTouchOutside(false);
		// A cancel rebuilds the list from the local books right away. loading_flag is not cleared
		// here; CheckList clears it in its cancelled branch.
		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
		    	Log.i(DEBUG_TAG, "TAV31: in onCancel of dialog checklist");
								
		    	// Stop the checklist from going ahead
				checklist.cancel(true);

				// fall back to the books available locally
				myBookList = CSVFromLocal();
				items.clear();
					
				for (int ii = 0; ii < availablebooks; ii++) {
						String tempElement="";
						// When the author_visibility resource contains "ON", a row holds author,
						// year, title and size on four lines; otherwise it holds title and size
						// only. Local entries have an empty year and size, so a row reads
						// "Author\n\nTitle\n".
						if (getString(R.string.author_visibility).contains("ON"))
									tempElement = myBookList[ii].GetAuthor()
											+ "\n"+myBookList[ii].GetYear()
											+ "\n"+myBookList[ii].GetTitle()
											+ "\n"+myBookList[ii].GetFileSize();
						else
										tempElement =
											myBookList[ii].GetTitle()
											+ "\n"+myBookList[ii].GetFileSize();
						items.add(ii, tempElement);}
	
				if (availablebooks != 0)	empty_comment_text.setVisibility(View.GONE);
	
				lv.invalidateViews();
			
				mAdapter = new BibleListAdapter(DynamicList.this,items);
			    setListAdapter(mAdapter);
			}
		});

		// Watcher thread: it sleeps in 500 ms steps while loading_flag is set, then dismisses the
		// loading dialog.
		new Thread() {
			public void run() {
				while (loading_flag) {
					try{
					sleep(500);
					} catch (InterruptedException e) {
					Log.i(DEBUG_TAG, "TAV31: in catch of thread of loading_flag");
					e.printStackTrace();
					}
				}
				progDialog.dismiss();
			}
		}.start();
		    
		// Started after the dialog and watcher exist, so clearing loading_flag in doInBackground
		// always has a watcher to react to.
		checklist.execute();

        // Reused by the date check on each tap of a book that is already stored locally.
        progDialog1 = new ProgressDialog(this);
        progDialog1.setMessage("");
    	
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
            public void onItemClick(AdapterView<?> parent, View view,  
            int position, long id) { 
            	current_position=position;
            	// check whether the selected book is already available locally
            	for (int ii = 0; ii < availablebooks_local; ii++) {
            		trimmed_title=myBookList[current_position].GetTitle().trim();
            		if(myBookListLocal[ii].GetTitle().equals(trimmed_title)){
            			available_flag=true;
            			ii=availablebooks_local;
            		}	
            		else	available_flag=false;
            	}	
            	
    			linkforbook=myBookList[position].GetWebLink().trim();
    			// The book file name is the last path segment of the link; for example
    			// "a/b/book.txt" gives "book.txt". Catalog tokens are untrimmed, hence the trim
    			// calls.
    			bookfilename=linkforbook.substring(linkforbook.lastIndexOf("/")+1).trim();

    			// save website link for the book under download
    	 	  	WebLink = linkforbook;
    	 	  	Language = language;
    	 	    BookFileName = bookfilename;
    	 	    Author = myBookList[position].GetAuthor();
    	 	    Title = myBookList[position].GetTitle();
    	 	    Size = myBookList[position].GetFileSize();

    			intent_chapter = new Intent();
				intent_chapter.setClass(DynamicList.this, DynamicChapter.class);
    			// Not stored locally means a download now; a local copy first has its date
    			// compared with the web copy.
    			if (!available_flag){
    				Log.i(DEBUG_TAG, "TAV31: invoking DownloadFileFromWeb, available_flag=0");
    	            DownloadFileFromWeb(position, intent_chapter);}
    			else{
    		
    				Log.i(DEBUG_TAG, "TAV31: available_flag=1");
    	    	      weblink = WebLink; 
    	    		  Log.i(DEBUG_TAG, "ZED_FILE1 time be4   Determine: "+ System.currentTimeMillis());	
    	    		  Log.i(DEBUG_TAG, "TAV31: invoking checkdeterminefilefromwebdate.execute()");	
    	    		  // Runs the HTTP date query off the main thread; progDialog1 stays up until
    	    		  // its onPostExecute dismisses it.
    	    		  final CheckDetermineFileFromWebDate datecheck = new CheckDetermineFileFromWebDate();
    	    		  datecheck.execute();
    	    		  progDialog1.show();
    		    		progDialog1.setCancelable(true);
    		    		progDialog1.setCanceledOnTouchOutside(false);
    		    		// Cancelling the date check opens the chapters with the existing local
    		    		// copy, without any comparison.
    		    		progDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
    						public void onCancel(DialogInterface dialog) {
    							Log.i(DEBUG_TAG, "TAV31: in onCancel of dialog1");
    							Log.i(DEBUG_TAG, "TAV31: invoking checkdeterminefilefromwebdate.cancel()");
    							datecheck.cancel(true);

    							// Give a message to user and start chapter intent
    				    		text = getResources().getString(R.string.book_selected)
    									+ ": \n" + myBookList[current_position].GetTitle();
    							Toast toast1 = Toast.makeText(getBaseContext(), text,
    									Toast.LENGTH_LONG);

    				  			// set location of Toast
    							toast1.setGravity(Gravity.CENTER, 0 , 0);
    							toast1.show();
    				
    							
    							startActivity(intent_chapter);
    							finish();					
    							} 
    					});
    			}
    	    } 
        }); 
		// Smart banner ad added to the layout and loaded asynchronously.
		adViewAM = new AdView(this);
		adViewAM.setAdSize(AdSize.SMART_BANNER);
		adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));

		// Create an ad request.
		AdRequest.Builder adRequest = new AdRequest.Builder();

		// Add the AdView to the view hierarchy.
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_nonemptylistAdLayout);
		layout.addView(adViewAM);

		// Start loading the ad in the background.
		adViewAM.loadAd(adRequest.build());

		// Looked up at the end of onCreate. CheckList.onPostExecute and the dialog's cancel
		// handler run on the main thread only after onCreate returns, so they find it set and hide
		// it once books are counted.
		empty_comment_text = (TextView) findViewById(R.id.empty_comment_text);
		empty_comment_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_medium_dip);
		if (availablebooks != 0)	empty_comment_text.setVisibility(View.GONE);

		
    }        
        // ///// private method to download the file from web
	private void DownloadFileFromWeb(final int position, final Intent intent_chapter){
		// Confirms the selection, then disables the list so no second tap starts another download
		// while this one runs.
		text = getResources().getString(R.string.book_selected)
				+ ": \n" + myBookList[position].GetTitle()
				+ "\n" + getResources().getString(R.string.book_downloading);
		Toast toast1 = Toast.makeText(getBaseContext(), text,
				Toast.LENGTH_LONG);

		toast1.setGravity(Gravity.CENTER, 0, -200);

		toast1.show();
		lv.setEnabled(false);
		

		// Copies the static selection into the fields read by FileFromWeb.
		weblink = WebLink;
		authorbook = Author;
		titlebook = Title;
		filesizestring = Size;

		// keep only the digits of the size string (size in KB)
		String sizeDigits = "";

		// Keeps only the digit characters; for example "512 KB" gives "512", so filesize =
		// 1024*512 = 524288 bytes. A size string with no digits makes parseInt throw here, on the
		// main thread.
		for (int ii = 0; ii < filesizestring.length(); ii++) {
			char c = filesizestring.charAt(ii);
			if (Character.isDigit(c)) {
				sizeDigits += c;
			}
		}
		filesizestring = sizeDigits;
		filesize = 1024 * Integer.parseInt(filesizestring);

		// Removes the old book, index and bookmark files first; the index is written in append
		// mode, so a stale index would otherwise be extended.
		DeleteFile();

			mProgress.setVisibility(View.VISIBLE);
			// Worker thread: FileFromWeb blocks on the network and file writes, so it must stay
			// off the main thread.
			new Thread(new Runnable() {
	            public void run() {
	    			Log.i(DEBUG_TAG, "ZED_FILE1 time be4   Download: "+ System.currentTimeMillis());	
	                // FileFromWeb sets mProgressStatus to 100 only on its last step. If it throws,
	                // the download ends there and the list is enabled again for another tap.
	                while (mProgressStatus < 100) {
	                	try{
	                    		FileFromWeb();
	                    		Log.i(DEBUG_TAG, "ZED_FILE1: Downloading FilefromWeb");
	                    	}	
	                	catch (Exception e) {
	                	Log.w(DEBUG_TAG, "ZED_FILE1: Exception in runnable");
	                	mHandler.post(new Runnable() {
	                		public void run() {
	                			mProgress.setVisibility(View.GONE);
	                			lv.setEnabled(true);
	                		}
	                	});
	                	return;
	                		}
	                    // Progress bar updates are posted to the main thread through mHandler.
	                    mHandler.post(new Runnable() {
	                        public void run() {
	                        	mProgress.setProgress(mProgressStatus);
	                        }
	                    });
	                }
           			Log.i(DEBUG_TAG, "ZED_FILE1 time after Download: "+ System.currentTimeMillis());	
	     			// Reached only after FileFromWeb set mProgressStatus to 100, so the book and
	     			// its index are complete when the chapter screen opens.
	     			startActivity(intent_chapter);
	    			finish();
	            }
	        }).start();				
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
		public void logFileDetails(File f) {
			boolean b = f.isDirectory();

			b = f.isFile();

			b = f.isHidden();

			b = f.exists();

			b = f.canRead();

			b = f.canWrite();
		}

		/**
		 * Reads the first line of a local index file, "language, author, title", which matches the
		 * header FileFromWeb writes; for example "EN, Some Author, Some Title". Book and index
		 * file names stay empty for the caller to fill. A missing file or fewer than three tokens
		 * leaves every field empty, because the exception is swallowed before SetBookLocal runs.
		 */
		public BookLocal readCSVFileBL(String myfilename) {
			
			BookLocal myBookLocal = new BookLocal();
			try {
				String bookfile = "";
				String indx_file = "";
				String lang = "";
				String lin = "";
				String aut = "";
				String tit = "";
				// The prefix resource holds the directory path, so the result is the full path of
				// a file in the app's files directory.
				String nomefile = 	getResources().getString(R.string.prefix_nome_file) + myfilename;
				File file = new File(nomefile);
				BufferedReader bufRdr = new BufferedReader(new FileReader(file));

				lin = bufRdr.readLine();

				if (lin != null) {
					StringTokenizer st = new StringTokenizer(lin, ",");
					
					lang = st.nextToken().trim();
					aut = st.nextToken().trim();
					tit = st.nextToken().trim();

					myBookLocal.SetBookLocal(aut, tit, bookfile, indx_file, lang);
				}
				bufRdr.close();
			}

			catch (Exception e) {
			}

			return myBookLocal;
		}

		/**
		 * Deletes the three files derived from bookfilename: the book, Index_ and Bookmark_.
		 * Context.deleteFile returns false for a missing file, so absent files are passed over.
		 */
		void DeleteFile() {
			String sourcefile, indexfile, bookmarkfile;

			sourcefile = bookfilename;
			indexfile = "Index_" + bookfilename;
			bookmarkfile = "Bookmark_" + bookfilename;

			try {
				deleteFile(sourcefile);
				deleteFile(indexfile);
				deleteFile(bookmarkfile);

			} catch (Exception e) {

			}
		}

		/**
		 * Appends the element's first part to the running phrase and returns the longer text.
		 */
		public String AccuString(PhrasElement pe, String tot) {
				tot = tot + pe.GetPartOne();	
			return tot;
		}

		
		
		/**
		 * For a MIDDLE element: out[0] is the finished sentence (pending text plus the first
		 * part), out[1] is the start of the next phrase.
		 */
		public String[] AccuString2(PhrasElement pe, String tot) {
			String[] out = new String[2];
			out[0] = tot + pe.GetPartOne();
			out[1] = pe.GetPartTwo();
			return out;
		}

		/**
		 * Ignores the stream passed in and opens fn afresh in append mode for each call. Every
		 * call therefore adds txt to the end of the file; write errors are swallowed.
		 */
		public void WriteFile(FileOutputStream fos, String fn, String txt) {

			try {
				fos = openFileOutput(fn, Context.MODE_APPEND);
				fos.write(txt.getBytes());
				fos.close();
			} catch (Exception e) {

			}
		}

		/**
		 * Appends txt to the book's Index_ file; it depends on DeleteFile having removed any
		 * earlier index.
		 */
		public void updateCSVFile(String txt) {
			String filename = "Index_" + bookfilename;

			try {
				FileOutputStream fos = openFileOutput(filename,
						Context.MODE_APPEND);
				fos.write(txt.getBytes());
				fos.close();

			} catch (Exception e) {
			}
		}

		/**
		 * Reads the chapter index back from the Index_ file. All slots are pre-filled, so unread
		 * ones keep linenumtitle -1 and empty titles.
		 */
		public ChapterElement[] readCSVFileCE() {

			ChapterElement[] myChapterListLocal = new ChapterElement[MAX_CHAPTERS];

			int chapter_index=0;

			for (int ii = 0; ii < MAX_CHAPTERS; ii++)	myChapterListLocal[ii] = new ChapterElement();
			
			
			
			try {
				int title_linenum=0;
				int sub_linenum=0;
				String lin="";
				String title="";
				String subtitle="";
			
				String nomefile = getResources().getString(R.string.prefix_nome_file) + "Index_"
						+ bookfilename;
				File file = new File(nomefile);
				BufferedReader bufRdr = new BufferedReader(new FileReader(file));
				// the first line holds language, author and title
				lin = bufRdr.readLine();
				// Each following line has four fields, "titleLine, title, subLine, subtitle", as
				// written by ChapterElement.ElementToString. For example "12, One, 14, Intro"
				// gives 12, " One", 14, " Intro"; the text fields are not trimmed. A malformed
				// line ends the read and keeps the chapters already parsed.
				lin = bufRdr.readLine();
				while (lin != null && chapter_index < MAX_CHAPTERS) {
					StringTokenizer st = new StringTokenizer(lin, ",");
			
					title_linenum = Integer.parseInt(st.nextToken().trim());
					title = st.nextToken();
		
					myChapterListLocal[chapter_index]
							.SetTitleChapterElement(title_linenum,title);
	
					sub_linenum = Integer.parseInt(st.nextToken().trim());
					subtitle = st.nextToken();
					myChapterListLocal[chapter_index]
							.SetSubChapterElement(sub_linenum,subtitle);
				
					lin = bufRdr.readLine();
					chapter_index++;
					}
				bufRdr.close();
			}

			catch (Exception e) {
			}

			return myChapterListLocal;
		}
		
		/**
		 * Background load of the catalog; it clears loading_flag so the watcher thread dismisses
		 * the loading dialog.
		 */
		public class CheckList extends AsyncTask<String, Integer, String> {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... url) {
				try{
					// Any failure of the web read, including a malformed line, falls back to the
					// locally stored books.
					myBookList = CSVFromWeb();
				}	
					catch (Exception e) {
		                myBookList = CSVFromLocal();
		                }
				// A cancel from the loading dialog has already listed the stored books: the list
				// read here is dropped and the shared list is left to the dialog's handler.
				if (isCancelled()) {
					myBookList = CSVFromLocal();
					loading_flag = false;
					return "dummy";
				}
			    
					// The rows are built in the background; the adapter is attached in
					// onPostExecute on the main thread.
					items.clear();
					
					for (int ii = 0; ii < availablebooks; ii++) {
						String tempElement="";
						if (getString(R.string.author_visibility).contains("ON"))
										tempElement = myBookList[ii].GetAuthor()
												+ "\n"+myBookList[ii].GetYear()
												+ "\n"+myBookList[ii].GetTitle()
												+ "\n"+myBookList[ii].GetFileSize();
						else
										tempElement =
											myBookList[ii].GetTitle()
											+ "\n"+myBookList[ii].GetFileSize();
						items.add(ii, tempElement);}


				loading_flag = false;

			return "dummy";
			}
			
			@Override
			protected void onPostExecute(String unused) {
				
				mAdapter = new BibleListAdapter(DynamicList.this,items);
					
			    setListAdapter(mAdapter);
				
			    if (availablebooks != 0)	empty_comment_text.setVisibility(View.GONE);
			    
				lv.invalidateViews();
			}

			}
		
		/**
		 * Compares the web copy's Last-Modified time with the local file's modification time to
		 * decide between opening and downloading.
		 */
		public class CheckDetermineFileFromWebDate extends AsyncTask<String, Integer, String> {
			 
			/**
			 * Stays 0 when the request throws, so a local file with a nonzero modification time
			 * counts as newer and is opened without a download.
			 */
			long webdate;
			
			@Override
			protected void onPreExecute() {
				Log.i(DEBUG_TAG, "TAV31: in onPreExecute of CheckDetermine...");
			}

			@Override
			protected String doInBackground(String... url) {
				try{
					webdate = DetermineFileFromWebDate();
					Log.i(DEBUG_TAG, "TAV31: in try doInBackground of CheckDetermine...");
				}
				catch (IOException e){
					Log.i(DEBUG_TAG, "TAV31: in IOException doInBackground of CheckDetermine...");
					e.printStackTrace();
				}
			return "dummy";
			}

			@Override
			protected void onPostExecute(String unused) { 
				
				Log.i(DEBUG_TAG, "TAV31: in PostExecute of CheckDetermine...");
				progDialog1.dismiss();
				
				Log.i(DEBUG_TAG, "ZED_FILE1 time after Determine: "+ System.currentTimeMillis());	
				// File.lastModified returns 0 for a missing file; 0 > webdate is false, so a
				// missing local copy leads to a download.
				File f = new File(getResources().getString(R.string.prefix_nome_file) + bookfilename);
				long localdate =  f.lastModified();
				// The formatted dates are used only in the two log lines below.
				String localdate_string = DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date(localdate)).toString();
				String webdate_string = DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date(webdate)).toString();
				
				Log.i(DEBUG_TAG, "TAV31: local date = " + localdate_string);
				Log.i(DEBUG_TAG, "TAV31: web date   = " + webdate_string);
				
				// local copy is newer than the web one: no need to download
				if (localdate > webdate)	{
					Log.i(DEBUG_TAG, "TAV31: localdate > webdate");
					text = getResources().getString(R.string.book_selected)
							+ ": \n" + myBookList[current_position].GetTitle();
					Toast toast1 = Toast.makeText(getBaseContext(), text,
							Toast.LENGTH_LONG); 

					toast1.setGravity(Gravity.CENTER, 0 , 0);
					toast1.show();
		
		
		     		startActivity(intent_chapter);
					finish();					
					
					}
				else {
					Log.i(DEBUG_TAG, "TAV31: localdate IS NOT > webdate");
					Log.i(DEBUG_TAG, "TAV31: invoking DownloadFileFromWeb");
					DownloadFileFromWeb(current_position,intent_chapter);
	    				}
				}
			}
		
		/**
		 * A locally stored book: language, author and title from its index header, plus the book
		 * and index file names set by the two-argument SetBookLocal.
		 */
		class BookLocal {
			String author;
			String title;
			String bookfile;
			String indexfile;
			String language;

			public BookLocal() {
				author = "";
				title = "";
				bookfile = "";
				indexfile = "";
				language = "";
			}

			public BookLocal(String aut, String tit, String bkfile, String ndxfile,
					String lang) {
				author = aut;
				title = tit;
				bookfile = bkfile;
				indexfile = ndxfile;
				language = lang;
			}

			public String GetAuthor() {
				return author;
			}

			public String GetTitle() {
				return title;
			}

			public String GetBookFile() {
				return bookfile;
			}

			public String GetIndexFile() {
				return indexfile;
			}

			public String GetLanguage() {
				return language;
			}

			public boolean SetBookLocal(String aut, String tit, String bkfile,
					String ndxfile, String lang) {

				author = aut;
				title = tit;
				bookfile = bkfile;
				indexfile = ndxfile;
				language = lang;
				return true;
			}

			public boolean SetBookLocal(String bkfile, String ndxfile) {

				bookfile = bkfile;
				indexfile = ndxfile;
				return true;
			}

			public void DisplayBookLocal() {
			}
		}
		
		/**
		 * Parses one bookmark line of ten comma-separated fields: book file, index file, language,
		 * author, title, current line, chapter title, chapter subtitle, last book line and saved
		 * time. On any failure the default object comes back, with empty strings, null chapter
		 * strings and zero numbers; that saved time of 0 loses the newest-bookmark comparison to
		 * any parsed file.
		 */
		private LastBookmarkLocal readCSVFileLastBK(String myfilename) {

			LastBookmarkLocal myLastBookLocal = new LastBookmarkLocal();
			try {
				String bookfile = "";
				String indx_file = "";
				String lang = "";
				String aut = "";
				String tit = "";
				String nomefile = getResources().getString(R.string.prefix_nome_file)
						+ myfilename;
				File file = new File(nomefile);
				BufferedReader bufRdr = new BufferedReader(new FileReader(file));

				String lin = bufRdr.readLine();

				int currentline = 0;
				int lastbookline = 0;
				String chaptertitle = "";
				String chaptersub = "";
				int lastbookmark_savedTime = 0;

				if (lin != null) {
					StringTokenizer st = new StringTokenizer(lin, ",");
					bookfile = st.nextToken().trim();
					indx_file = st.nextToken().trim();
					lang = st.nextToken().trim();
					aut = st.nextToken().trim();
					tit = st.nextToken().trim();
					currentline = Integer.parseInt(st.nextToken().trim());
					chaptertitle = st.nextToken().trim();
					chaptersub = st.nextToken().trim();
					lastbookline = Integer.parseInt(st.nextToken().trim());

					lastbookmark_savedTime = Integer.parseInt(st.nextToken()
							.trim());

					myLastBookLocal.SetLastBookmarkLocal(bookfile, indx_file, lang,
							aut, tit, chaptertitle, chaptersub, currentline, lastbookline,
							lastbookmark_savedTime);
				}
				bufRdr.close();
			}

			catch (Exception e) {
			}

			return myLastBookLocal;
		}

		/**
		 * One saved bookmark, holding the reading position and saved time used to choose and
		 * resume the newest one.
		 */
		private class LastBookmarkLocal {
			String author;
			String title;
			String bookfile;
			String indexfile;
			String language;
			String chaptertitle;
			String chaptersub;
			int currentline;
			int lastbookline;
			int lastbookmark_savedTime;
			
			private LastBookmarkLocal() {
				author = "";
				title = "";
				bookfile = "";
				indexfile = "";
				language = "";
			}

			private LastBookmarkLocal(String aut, String tit, String bkfile, String ndxfile,
					String lang) {
				author = aut;
				title = tit;
				bookfile = bkfile;
				indexfile = ndxfile;
				language = lang;
			}

			private String GetAuthor() {
				return author;
			}

			private String GetTitle() {
				return title;
			}

			private String GetBookFile() {
				return bookfile;
			}

			private String GetIndexFile() {
				return indexfile;
			}

			private String GetLanguage() {
				return language;
			}

			private String GetChapterTitle() {
				return chaptertitle;
			}

			private String GetChapterSub() {
				return chaptersub;
			}

			private int GetCurrentLine() {
				return currentline;
			}

			private int GetLastBookLine() {
				return lastbookline;
			}
			
			private int GetLastbookmark_savedTime() {
				return lastbookmark_savedTime;
			}
			
			private boolean SetLastBookmarkLocal(String bkfile, String ndxfile,
					String lang, String aut, String tit,
					String chaptertitle, String chaptersub, int currentline,
					int lastbookline, int lastbookmark_savedTime) {
				author = aut;
				title = tit;
				bookfile = bkfile;
				indexfile = ndxfile;
				language = lang;
				this.chaptertitle = chaptertitle;
				this.chaptersub = chaptersub;
				this.currentline = currentline;
				this.lastbookline = lastbookline;
				this.lastbookmark_savedTime = lastbookmark_savedTime;

				return true;
			}

			/**
			 * Overwrites only the file names, after readCSVFileLastBK has set the other fields.
			 */
			private boolean SetLastBookmarkLocal(String bkfile, String ndxfile) {
				bookfile = bkfile;
				indexfile = ndxfile;
				return true;
			}

			private void DisplayLastBookmarkLocal() {
				Log.i(DEBUG_TAG, "TAV13: In DisplayLastBookmarkLocal  ChapterTitle: "
						+ GetChapterTitle()); 
				Log.i(DEBUG_TAG, "TAV13: In DisplayLastBookmarkLocal Lastbookmark_savedTime: "
						+ GetLastbookmark_savedTime()); 
			}

		}

		// splits the text lines of the book into phrases
		class PhrasElement {

			/**
			 * Element types set by SetPhrasElement; -1 means unset, and FileFromWeb acts on none
			 * of its branches for it.
			 */
			public final static int NO_BREAK = 0;
			public final static int MIDDLE = 1;
			public final static int END = 2;
			public final static int FALSE_ALARM = 3;
			public final static int ONLY_EOL = 4;
			
			public final String[] stringaTipo = { "NO_BREAK", "MIDDLE", "END",
					"FALSE_ALARM", "ONLY_EOL"};
			public final static String DISCRIMINATOR = ". ";
			public final static String DISCRIMINATOR_ONLY = ".";
			public final static String DISCRIMINATOR_EOL = ".\n";
			public final static String EOL_ONLY = "\n";

			private String partOne;
			private String partTwo;
			private int typeString;

			public PhrasElement() {
				partOne = "";
				partTwo = "";
				typeString = -1;
			}

			/**
			 * Classifies one line that ends in "\n". An empty line gives ONLY_EOL, with partOne
			 * left as the raw "\n". No ". " and no ".\n" gives NO_BREAK. A ". " without ".\n"
			 * gives MIDDLE, split after the first ". ". A ".\n" after position 0 gives END, even
			 * when the line also contains ". ".
			 */
			public boolean SetPhrasElement(String nuova) {
				int lunghezza;
				int pos;
				int pos2;
				int pos3;
				
				boolean str_status = false;

				lunghezza = nuova.length();
				pos = nuova.indexOf(DISCRIMINATOR);

				pos2 = nuova.indexOf(DISCRIMINATOR_EOL);
				pos3 = nuova.indexOf(EOL_ONLY);

				if ((pos < 0) && (pos2 < 0)) {
					if (pos3 == 0) {
						this.partOne = nuova;
						partTwo = "";
						typeString = ONLY_EOL;
						str_status = true;
					} else {
						// Text parts are trimmed, '-', '_' and '*' become spaces, and one space is
						// appended, so concatenated parts stay separated.
						partOne = nuova.trim().replaceAll("[-_*]", " ")+" ";
					partTwo = "";
					typeString = NO_BREAK;
					str_status = true;
					}
				} else if ((pos >= 0) && (pos2 < 0)) {

					// A single letter before the period, as in "by A. Smith" (a space two
					// characters back) or a period at position 0 or 1, is a FALSE_ALARM: the line
					// is not split.
					if (pos > 1) {
						if (nuova.charAt(pos - 2) == ' ') {
							partOne =nuova.trim().replaceAll("[-_*]", " ")+" ";
							partTwo = "";
							typeString = FALSE_ALARM;
							str_status = true;
						} else {
							// MIDDLE example: "He came. She left\n" has pos 7; partOne is "He
							// came. " and partTwo is "She left ".
							partOne =nuova.substring(0, pos + 2).trim().replaceAll("[-_*]", " ")+" ";
							partTwo = nuova.substring(pos + 2).trim().replaceAll("[-_*]", " ")+" ";
							typeString = MIDDLE;
							str_status = true;
						}
					} else {
						partOne = nuova.trim().replaceAll("[-_*]", " ")+" ";
						partTwo = "";
						typeString = FALSE_ALARM;
						str_status = true;
					}

				} else if (pos2 > 0) {
					partOne = nuova.trim().replaceAll("[-_*]", " ")+" ";
					partTwo = "";
					typeString = END;
					str_status = true;
				}

				return str_status;
			}

			/**
			 * Called after each line so a type from the previous line is never acted on again.
			 */
			public boolean ResetPhrasElement() {
				partOne = "";
				partTwo = "";
				typeString = -1;

				return true;
			}

			public String GetPartOne() {
				return partOne;
			}

			public String GetPartTwo() {
				return partTwo;
			}

			public int GetTypeString() {
				return typeString;
			}
		}

		/**
		 * One chapter index entry: the line numbers and texts of a chapter title and of its
		 * subtitle.
		 */
		class ChapterElement {
			private int linenumtitle;
			private int linenumsub;
			private String title;
			private String subtitle;

			public ChapterElement() {
				linenumtitle = -1;
				linenumsub = -1;
				title = "";
				subtitle = "";

			}

			public ChapterElement(int ln_t, String t, int ln_s, String s) {
				linenumtitle = ln_t;
				linenumsub = ln_s;
				title = t;
				subtitle = s;

			}

			public boolean SetTitleChapterElement(int ln, String t) {
				linenumtitle = ln;
				// Commas become spaces so each index line keeps exactly four comma-separated
				// fields.
				title = t.replaceAll(",", " ");

				return true;
			}

			public boolean SetSubChapterElement(int ln, String s) {
				linenumsub = ln;
				subtitle = s.replaceAll(",", " ");

				return true;
			}

			public int GetLineNumTitle() {
				return linenumtitle;
			}

			public int GetLineNumSub() {
				return linenumsub;
			}

			public String GetTitle() {
				return title;
			}

			public String GetSubTitle() {
				return subtitle;
			}

			/**
			 * Produces one index line, for example "12, One, 14, Intro\n", which readCSVFileCE
			 * parses back.
			 */
			public String ElementToString(){
				String temp;
				temp = new Integer(GetLineNumTitle()).toString() + ", "+GetTitle()+", ";
				temp += new Integer(GetLineNumSub()).toString() + ", "+GetSubTitle()+"\n";
				return temp;
			}

			public void DisplayChapterElement() {
			}
		}

		/**
		 * One catalog entry: author, year, title, size text and link, filled through
		 * SetBookElement.
		 */
		class BookElement {
			String author;
			String year;
			String title;
			String filesize;
			String weblink;

			public BookElement() {
				author = "";
				year = "";
				title = "";
				filesize = "";
				weblink = "";
			}

			public BookElement(String aut, String ye, String tit, String fsz,
					String wl) {
				author = aut;
				year = ye;
				title = tit;
				filesize = fsz;
			}

			public String GetAuthor() {
				return author;
			}

			public String GetYear() {
				return year;
			}

			public String GetTitle() {
				return title;
			}

			public String GetFileSize() {
				return filesize;
			}

			public String GetWebLink() {
				return weblink;
			}

			public boolean SetBookElement(String aut, String ye, String tit,
					String fsz, String wl) {
				author = aut;
				year = ye;
				title = tit;
				filesize = fsz;
				weblink = wl;

				return true;
			}

			public void DisplayBookElement() {
			}
		}

		// downloads the book, writes it phrase by phrase and builds the chapter index
		private void FileFromWeb() throws IOException {

			ChapterElement[] myChapter;
			ChapterElement[] myChapterListLocal;
			
			final String c_names[] = { "NO_BREAK", "MIDDLE", "END", "FALSE_ALARM", "ONLY_EOL"};
			PhrasElement myPhrasElement;

			myPhrasElement = new PhrasElement();
			
			int chapter_index=0;
			// number of lines written so far, used as line number of the chapters
			int line_num=0;
			// lines read since the last progress update
			int line_counter=0;
			myChapter = new ChapterElement[MAX_CHAPTERS];

			boolean flag_tobechapter = false;
			boolean flag_tobesubchapter = false;

			int ph_count = 0;
			FileOutputStream fos = null;
			String phrase_to_be = "";
			// The link set on the tap; the stream is decoded with the charset named in the
			// resources.
			URL url = new URL(weblink);

			BufferedReader in = new BufferedReader(new InputStreamReader(
					url.openStream(), getResources().getString(R.string.charset_name)));

			String strip = "";
			
			String nomefile = getResources().getString(R.string.prefix_nome_file) + bookfilename;
			File file = new File(nomefile);
			// Get the number of bytes in the file
			long kk = 0;
			long filesizeSaved = file.length();
			kk = filesizeSaved / filesize;
			
			String[] phraseParts = { "", "" };
			// Opening in private mode truncates any earlier copy, so the appends WriteFile makes
			// afterwards start from an empty file.
			fos = openFileOutput(bookfilename, Context.MODE_PRIVATE);

			// Consumes the header, so the loop below starts at the body text.
			InitialFileStrip(in);
			
			// Entry 0 holds author and title with line number 0, ahead of the detected chapters.
			myChapter[chapter_index] = new ChapterElement();
			myChapter[chapter_index].SetTitleChapterElement(chapter_index,authorbook);
			myChapter[chapter_index].SetSubChapterElement(chapter_index,titlebook);

			// The read stays ahead of the ii test, so after a line containing "***" is handled,
			// one more line is read and dropped before the loop ends.
			int ii = -1;

			while ((strip = in.readLine()) != null && ii < 0) {
				
				if (strip.indexOf("utenberg") >= 0)	
					strip=strip.replaceAll("utenberg","x");
				else 
					if (strip.indexOf("UTENBERG") >= 0)	
						strip=strip.replaceAll("UTENBERG","X");

				// check occurrence of "***"
				ii = strip.indexOf("***");


					// A line starting with "***" is reduced to a single space so it is written as
					// ordinary text.
					if (ii == 0) strip = " ";
					myPhrasElement.SetPhrasElement(strip+"\n");
				
				// Text with no sentence end is only accumulated; any text line resets the count of
				// consecutive empty lines.
				if ((myPhrasElement.GetTypeString() == myPhrasElement.NO_BREAK)
						|| (myPhrasElement.GetTypeString() == myPhrasElement.FALSE_ALARM)) {
					phrase_to_be = AccuString(myPhrasElement, phrase_to_be);

					ph_count = 0;

				} else if (myPhrasElement.GetTypeString() == myPhrasElement.END) {
					phrase_to_be = AccuString(myPhrasElement, phrase_to_be);
					phrase_to_be=phrase_to_be+"\n";
					
					// line_num counts the lines written to the book file; it increments wherever a
					// "\n" is written, so chapter line numbers match positions in that file.
					line_num+=1;
					
					WriteFile(fos, bookfilename, phrase_to_be);
					phrase_to_be = "";
			
					ph_count = 0;

				} else if (myPhrasElement.GetTypeString() == myPhrasElement.MIDDLE) {
					// The finished sentence is written as one line, and the remainder starts the
					// next phrase.
					phraseParts = AccuString2(myPhrasElement, phrase_to_be);
					
					line_num+=1;
					
					WriteFile(fos, bookfilename, phraseParts[0] + "\n");
					phrase_to_be = phraseParts[1];

					ph_count = 0;
				}
				else if (myPhrasElement.GetTypeString() == myPhrasElement.ONLY_EOL) {
					// Pending text is written without its own newline; the "\n" written next ends
					// that same line, so one increment of line_num covers both.
					if (phrase_to_be!="") {
						WriteFile(fos, bookfilename, phrase_to_be);
						}
					line_num+=1;
					
					WriteFile(fos, bookfilename, myPhrasElement.GetPartOne());
					
					ph_count+=1;

					// four empty lines in a row introduce a new chapter
					if (ph_count==4){
						phrase_to_be = "";

						flag_tobechapter = true;
						ph_count = 0;
				
					}
					else	phrase_to_be="";

				}
				
				// Checked before the chapter test, so the line that becomes a chapter title is not
				// also taken as its subtitle; the next text line after it is.
				if (flag_tobesubchapter && myPhrasElement.GetTypeString() != myPhrasElement.ONLY_EOL) {
					myChapter[chapter_index].SetSubChapterElement(line_num,myPhrasElement.GetPartOne());
	
					flag_tobesubchapter = false;
	
				}

				// The first text line after four empty lines opens a new chapter, with its title
				// at the current line number.
				if (flag_tobechapter && myPhrasElement.GetTypeString() != myPhrasElement.ONLY_EOL
						&& chapter_index < MAX_CHAPTERS - 2) {
					
					chapter_index+=1;
					
					myChapter[chapter_index] = new ChapterElement();
					myChapter[chapter_index].SetTitleChapterElement(line_num,myPhrasElement.GetPartOne());
					flag_tobechapter = false;
					flag_tobesubchapter = true;
				}
				
				myPhrasElement.ResetPhrasElement();
				

				// update the progress every 100 lines
				line_counter+=1;
				if (line_counter == 100) {
					line_counter = 0;

					// Percent of bytes written against the expected size, capped at 97 so only the
					// final step shows 100. For example, 307200 bytes of 524288 gives 58.
					mProgressStatus = (int)(100*file.length()/filesize);
					if (mProgressStatus > 97) 	mProgressStatus = 97;
					mProgress.setProgress(mProgressStatus);
					
				}
			}

			in.close();
			fos.close();

			// Closing entry at the last line number; chapter_index then becomes the number of
			// entries to write.
			chapter_index+=1;
			myChapter[chapter_index] = new ChapterElement();
			myChapter[chapter_index].SetTitleChapterElement(line_num,"END OF BOOK");
	        myChapter[chapter_index].SetSubChapterElement(line_num, "END OF BOOK");
			chapter_index+=1;
			
			// Header line first, in the form readCSVFileBL reads, then one line per chapter entry.
			updateCSVFile(language+", "+authorbook+", "+titlebook+"\n");
			
			for(int jj=0; jj<chapter_index;jj++)	{
				myChapter[jj].DisplayChapterElement();
				updateCSVFile(myChapter[jj].ElementToString());
			}
							
			//	Verify everything was written correctly
			myChapterListLocal = readCSVFileCE();

			for(int jj=0; jj<chapter_index;jj++)	{
				myChapterListLocal[jj].DisplayChapterElement();
			}
			// Reaching 100 ends the worker loop in DownloadFileFromWeb, which then opens the
			// chapter screen.
			mProgressStatus = 100;
			mProgress.setProgress(mProgressStatus);
				
		}

		private long DetermineFileFromWebDate() throws IOException {
			
			// Uses weblink as set for the current tap. getLastModified gives milliseconds since
			// the epoch, or 0 when the response has no Last-Modified header.
			HttpURLConnection urlc = (HttpURLConnection) (new URL(weblink).openConnection());
			urlc.setRequestMethod("GET");
			urlc.connect(); 
			long date = urlc.getLastModified(); 
			
			urlc.disconnect();
			return date;
			
		}
		
		/**
		 * Copies the book file to the same path with "_2" appended, leaving out lines that are
		 * exactly empty; lines holding only spaces are kept.
		 */
		void RemoveBlankLines() throws IOException {

			String line;
			BufferedReader bufOld =  new BufferedReader(new FileReader(getResources().getString(R.string.prefix_nome_file) + bookfilename));

			PrintWriter printNew =  new PrintWriter(new FileWriter(getResources().getString(R.string.prefix_nome_file) + bookfilename+"_2"));
			
			while ((line = bufOld.readLine()) != null) {
				Log.i(DEBUG_TAG, "TAV: line_be4 = " + line);
				
				if (!line.equals("")){
				Log.i(DEBUG_TAG, "TAV: line_after = " + line);
				printNew.println(line);
				}
				}

			bufOld.close();
			printNew.close();
		}

		// skips the header of the book up to the "*** START" line,
		// the blank lines after it and the following block of text
		public static void InitialFileStrip(BufferedReader in1) {
			
			int startPos;

			try {
		
				String inputLine = in1.readLine();
				int length=inputLine.length();
				startPos = inputLine.indexOf("*** START");
				length=inputLine.length();
				
				// Stops only at a line that starts with "*** START"; a line containing it further
				// along is skipped like any other.
				while (startPos != 0) {
						inputLine = in1.readLine();
						startPos = inputLine.indexOf("*** START");
						length=inputLine.length();
				}
				// Skips the empty lines after the marker; the loop ends having consumed the first
				// non-empty line.
				inputLine = in1.readLine();
				length=inputLine.length();

				while (length == 0) {
						inputLine = in1.readLine();
						length=inputLine.length();
					}
				// Then skips the rest of that block up to and including the next empty line.
				// Running out of input makes length() throw on a null line; the catch returns with
				// the stream at its end.
				inputLine = in1.readLine();
				length=inputLine.length();

				while (length > 0) {
						inputLine = in1.readLine();
						length=inputLine.length();
					}
					}


			catch (Exception e) {
			}
		}
			
		/**
		 * Each catalog line has five comma-separated tokens, "author,year,title,size,link", for
		 * example "A,1900,T,512 KB,path/book.txt". Tokens are not trimmed. A line with fewer
		 * tokens throws, which CheckList treats as a failed web read.
		 */
		BookElement[] CSVFromWeb() throws IOException {
			BookElement[] myBookList;
			myBookList = new BookElement[MAX_BOOKS];

			for (int ii = 0; ii < MAX_BOOKS; ii++)
				myBookList[ii] = new BookElement();
			
			
				URL url = new URL(weblistfilename);
				String inputLine;

				int ii = 0;
				BufferedReader in = new BufferedReader(new InputStreamReader(
						url.openStream(), getResources().getString(R.string.charset_name)));
				while (ii < MAX_BOOKS && (inputLine = in.readLine()) != null) {
					StringTokenizer st = new StringTokenizer(inputLine, ",");
					String author = st.nextToken();
					String year = st.nextToken();
					String title = st.nextToken();
					String filesize = st.nextToken();
					String weblink_element = st.nextToken();
				
					myBookList[ii].SetBookElement(author, year, title, filesize, weblink_element);
					ii++;
				}
				in.close();


			// Set only when the whole catalog was read.
			availablebooks = ii;
			return myBookList;
		}
		
		
		/**
		 * Converts the local books into catalog entries with an empty year and size; the book file
		 * name takes the place of the web link.
		 */
		BookElement[] CSVFromLocal() {
			BookElement[] myBookList;
			myBookList = new BookElement[MAX_BOOKS];
			int jj=0;
			
			for (int ii = 0; ii < MAX_BOOKS; ii++)
				myBookList[ii] = new BookElement();
			
			for (int ii = 0; ii < availablebooks_local; ii++){
				myBookList[jj].SetBookElement(myBookListLocal[ii].GetAuthor(),"",myBookListLocal[ii].GetTitle(),"",myBookListLocal[ii].GetBookFile());
				jj++;
			}
			availablebooks = jj;
			return myBookList;
		}
		
}
