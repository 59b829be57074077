/*
 * Builds a list of saved bookmarks from the app's private files directory and resumes the book
 * whose entry is tapped. onCreate picks file names containing "Bookmark_", parses the first line
 * of each as a comma-separated record into a BookmarkLocal, sorts the records by book file name,
 * then fills the shared items list in that same order, so a list position indexes myBookList
 * directly. The tap handler copies the chosen record into Biblespeechsolo's static fields, starts
 * that activity and closes this one.
 */
package com.quamerex.bibleaudio;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

//Lists the locally stored bookmark files and resumes the selected book at its saved position

public class DynamicBookmark extends ListActivity {
	
private static final String DEBUG_TAG = DynamicBookmark.class.getSimpleName()+".java";//app debugging


/**
 * Sizes the bookmark array, so it caps how many bookmark files can be loaded.
 */
final int MAX_BOOKS = 200;

String bookfilename;
String linkforbook;
String language;
String solofile;

BookmarkLocal myBookmarkLocal;
BookmarkLocal myBookmarkLocalTemp;
BookmarkLocal[] myBookList;
int availablebooks;

/**
 * Static, so the list outlives this activity instance; onCreate clears it before refilling it.
 */
private static ArrayList<String> items = new ArrayList<String>();

private AdView adViewAM;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    
        
    setListAdapter(new BibleListAdapter(this, items));
    setContentView(R.layout.biblelist);
    
    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent
    	                  , View view, int position, long id) {
    			String bookSelectedText = getResources().getString(R.string.book_selected);
    			String selection = bookSelectedText +": "+"\n" + myBookList[position].GetTitle();//display the book title
		    	Toast toast = Toast.makeText(getBaseContext(), selection, Toast.LENGTH_LONG);
		    	toast.setGravity(Gravity.CENTER, 0, 0);
		    	toast.show(); 
    			
		    	Intent i = new Intent();
				      	i.setClass(DynamicBookmark.this, Biblespeechsolo.class);
				        
		      			// The Intent carries no extras, so the reader takes the book and position
		      			// from these static fields, which must be filled before startActivity.
		      			Biblespeechsolo.LastBookLine = myBookList[position].GetLastBookLine();  
		      			Biblespeechsolo.ChapterLine = myBookList[position].GetCurrentLine()-1; 
		      			Biblespeechsolo.ChapterTitle = myBookList[position].GetChapterTitle();
		      			Biblespeechsolo.ChapterSubLine = 0; 
		      			Biblespeechsolo.ChapterSubTitle = myBookList[position].GetChapterSub();
		      			Biblespeechsolo.Author = myBookList[position].GetAuthor();
		      			Biblespeechsolo.Title = myBookList[position].GetTitle();
		      			Biblespeechsolo.Language = myBookList[position].GetLanguage();
		      			Biblespeechsolo.BookFileName = myBookList[position].GetBookFile();
		      			Biblespeechsolo.IndexFileName = myBookList[position].GetIndexFile();
				        
				      	startActivity(i); //jump to selected book
				      	// Finishing removes this list from the back stack, so Back from the reader
				      	// does not return here.
				      	finish();
				      	
                   }
                   }); 
    
    // Runs after the adapter is attached but before any entry is added, so entries from an earlier
    // visit are dropped before this one refills the list.
    items.clear(); //make items array empty
    
	adViewAM = new AdView(this);
    adViewAM.setAdSize(AdSize.SMART_BANNER);
    adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));
    AdRequest.Builder adRequest = new AdRequest.Builder();           
    // The banner goes into a container from the biblelist layout, so setContentView must already
    // have run.
    LinearLayout layout = (LinearLayout)findViewById(R.id.ad_nonemptylistAdLayout);
    layout.addView(adViewAM);
	adViewAM.loadAd(adRequest.build());
	
myBookList = new BookmarkLocal[MAX_BOOKS];
myBookmarkLocal = new BookmarkLocal("Dannunzio Gabriele","L'Innocente","22642-8.txt","Index_22642-8.txt","ITA");
myBookmarkLocal.DisplayBookmarkLocal();
availablebooks = 0;
String bookmarkPrefix = "Bookmark_";
	
//list the files in the app's local directory
File file = getFilesDir();
logFileDetails(file);
String[] filelist = file.list();

int bookcount = 0;
for (int i = 0; i < filelist.length; i++) {
    // Matches the prefix anywhere in the name, not only at its start.
    if(filelist[i].indexOf(bookmarkPrefix)>-1){//only Bookmark files
    	// readCSVFileBK returns a record even for an unreadable file, so such a file is still
    	// listed, with an empty title.
    	myBookList[bookcount] = readCSVFileBK(filelist[i]);
    	
    	// Drops the first bookmarkPrefix.length() characters: "Bookmark_a.txt" gives "a.txt".
    	solofile = filelist[i].substring(bookmarkPrefix.length());
   	 	// The two-argument setter overwrites only the file names: book file becomes the name
   	 	// without the prefix and index file becomes the bookmark file's own name, replacing the
   	 	// record's first two fields.
   	 	myBookList[bookcount].SetBookmarkLocal(solofile, filelist[i]);//set book and index to be synchronized
    	myBookList[bookcount].DisplayBookmarkLocal();
    	bookcount++;
	}
}

//Sort List by book file
for(int i=0;i<bookcount-1;++i){  
	// Exchange sort by bookfile using String.compareTo, ascending and case-sensitive; j starts at
	// i, and an entry compared with itself never swaps. Example: "b.txt", "a.txt" swap at i=0,
	// j=1, giving "a.txt", "b.txt".
	for(int j=i;j<bookcount;++j){
	if(myBookList[j].bookfile.compareTo(myBookList[i].bookfile)<0){
		
		//let's swap
		
		myBookmarkLocalTemp = myBookList[i];
		myBookList[i] = myBookList[j];
		myBookList[j] = myBookmarkLocalTemp;
		
	}
	}
	}
	
availablebooks = bookcount; //total available in MyBookList from 0 to n

//fill the list entries
for(int i=0;i<availablebooks;++i){  
	// Each entry is the resume label with the title on a second line; index i matches
	// myBookList[i], which the tap handler relies on.
	items.add(i, getResources().getString(R.string.ResumeButton)+"\n"+myBookList[i].GetTitle());
}

TextView empty_comment_text = (TextView)findViewById(R.id.empty_comment_text);
empty_comment_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Biblespeech.font_medium_dip);
// The placeholder text stays visible only when no bookmark file was found.
if (availablebooks!=0) {
	empty_comment_text.setVisibility(View.GONE);
	}


}//close on create

//Google Analytics
@Override
public void onStart() {
	super.onStart();
	// Paired with reportActivityStop in onStop, so each start report has a matching stop.
	GoogleAnalytics.getInstance(this).reportActivityStart(this);
}

//Google Analytics
@Override
public void onStop() {
	super.onStop();
	GoogleAnalytics.getInstance(this).reportActivityStop(this);
}

//reads details of the app's local (non-sdcard) storage
private void logFileDetails(File file) {
    boolean isDirectory = file.isDirectory();
    boolean isFile = file.isFile();
    boolean isHidden = file.isHidden();
    boolean canExist = file.exists();
    
    boolean canRead = file.canRead();
    boolean canWrite = file.canWrite();
}

	private BookmarkLocal readCSVFileBK(String filename){

BookmarkLocal myReadBook = new BookmarkLocal();

			try {
				
				// The path is a string resource prefix joined to the bare file name, so the prefix
				// has to resolve to the directory getFilesDir listed for the file to open.
				String filename_local = getResources().getString(R.string.prefix_nome_file) + filename;
				File file = new File(filename_local);
			    
		BufferedReader Buff = new BufferedReader(new FileReader(file));

		    String line = null;
		    
			// Only the first line is read; its fields, in order, are book file, index file,
			// language, author, title, current line, chapter title, chapter sub and last book
			// line.
			line = Buff.readLine(); //read the first line in the CSV file
			if (null != line) {
				// StringTokenizer skips empty fields, so an empty value between two commas shifts
				// every later field one place left.
				StringTokenizer st = new StringTokenizer(line, ",");
				String bf, indexbf, language, a, t, ct, cl, lastbl;
				int currentline;//is passed in as string but needs to be an integer
				
			    bf = st.nextToken().trim();
			    indexbf = st.nextToken().trim();
			    language = st.nextToken().trim();
			    a = st.nextToken().trim();
			    t = st.nextToken().trim();
			    currentline = Integer.parseInt(st.nextToken().trim());		    
			    ct = st.nextToken().trim();
			    cl = st.nextToken().trim();
			    lastbl = st.nextToken().trim();
			    myReadBook.SetBookmarkLocal(bf,indexbf,language,a,t,ct,cl,currentline,Integer.parseInt(lastbl));
			}
			Buff.close();
			} 
			catch (Exception e) {
			    //unreadable bookmark: keep the empty entry
			}
			return myReadBook;
		}

/**
 * Holds one bookmark: book and index file names, language, author, title, chapter title and sub
 * text, current line and the book's last line.
 */
private class BookmarkLocal{
	//this class is used to store temporary local bookmarks
	String author;
	String title;
	String bookfile;
	String indexfile;
	String language;
	String chaptertitle;
	String chaptersub;
	int currentline;
	int lastbookline;
	
/**
 * Chapter title and sub stay null and both line numbers stay 0, which is what an unreadable
 * bookmark passes to Biblespeechsolo.
 */
private BookmarkLocal(){
	
	author="";
	title="";
	bookfile="";
	indexfile="";
	language="";
}

private BookmarkLocal (String a,String t,String bf,String iID,String l){
	author=a;
	title=t;
	bookfile=bf;
	indexfile=iID;
	language=l;
}
private String GetAuthor(){
	return(author);
}
private String GetTitle(){
	return(title);
}
private String GetBookFile(){
	return(bookfile);
}
private String GetIndexFile(){
	return(indexfile);
}
private String GetLanguage(){
	return(language);
}
private String GetChapterTitle(){
	return(chaptertitle);
}
private String GetChapterSub(){
	return(chaptersub);
}
private int GetCurrentLine(){
	return(currentline);
}
private int GetLastBookLine(){
	return(lastbookline);
}
private boolean SetBookmarkLocal(String bf,String iID,String l,String a,String t,String ct,String cl,int c,int lastbl){
		author=a;
		title=t;
		bookfile=bf;
		indexfile=iID;
		language=l;
		chaptertitle = ct;
		chaptersub = cl;
		currentline = c;
		lastbookline = lastbl;
		return(true);
}
private boolean SetBookmarkLocal(String bf,String iID){
		bookfile=bf;
		indexfile=iID;
		return(true);
}
private void DisplayBookmarkLocal(){
}
}



}
