/*
 * Shows the chapters of the book chosen in DynamicList and starts playback at a tapped chapter.
 * onCreate copies the book's file name, language, author and title from DynamicList's static
 * fields, reads its index file through readCSVFileCE into ChapterElement records and the static
 * chaptercount, then adds one list entry per chapter. The adapter reads chaptercount to decide
 * which rows to hide, and the tap handler copies the chosen chapter and book details into
 * Biblespeechsolo's static fields before starting it and closing this list.
 */
package com.quamerex.bibleaudio;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/*
 * Lists the chapters of the selected book, read from its index file;
 * selecting a chapter starts the book at that chapter.
 */

public class DynamicChapter extends ListActivity {
	
	private static final String DEBUG_TAG = DynamicChapter.class.getSimpleName()+".java";//app debugging
	
final int MAX_BOOKS = 200;
/**
 * Size of the chapter array that readCSVFileCE fills.
 */
final int MAX_CHAPTERS = 200;
String bookfilename;
String indexfilename;
String authorbook;
String titlebook;
String linkforbook;
String language;
String solofile;
int lastbookline;

ChapterElement myChapterElement;
ChapterElement[] allChapters;
ChapterElement[] newChapters;
int availablebooks;
/**
 * Public and static because BibleListAdapterChapters reads it to choose hidden rows; readCSVFileCE
 * resets and recounts it on each call.
 */
public static int chaptercount;
private static ArrayList<String> items = new ArrayList<String>();

private AdView adViewAM;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    
    setListAdapter(new BibleListAdapterChapters(this, items));
    
    setContentView(R.layout.biblelist_chapters);
    
    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent
    	                  , View view, int position, long id) {
    			String chapterSelectedText =  getResources().getString(R.string.chapter_selected);
    			String selection = chapterSelectedText + ": "+"\n" + newChapters[position].GetTitle();//display the chapter title
    	    	Toast toast = Toast.makeText(getBaseContext(), selection, Toast.LENGTH_LONG);
    	    	toast.setGravity(Gravity.CENTER, 0, 0);
    	    	toast.show();
    			
    	    	// The last counted chapter's title line stands as the book's last line: with 30
    	    	// chapters this reads newChapters[29].
    	    	lastbookline = newChapters[chaptercount-1].GetLineNumTitle(); 
    			
    	     	Intent i = new Intent();
		      	i.setClass(DynamicChapter.this, Biblespeechsolo.class);
				
      			Biblespeechsolo.LastBookLine = lastbookline;
      			// Position indexes newChapters directly because entries were added in the order
      			// the chapters were read.
      			Biblespeechsolo.ChapterLine = newChapters[position].GetLineNumTitle(); 
      			Biblespeechsolo.ChapterTitle = newChapters[position].GetTitle();
      			Biblespeechsolo.ChapterSubLine = newChapters[position].GetLineNumSub(); 
      			Biblespeechsolo.ChapterSubTitle = newChapters[position].GetSubTitle();
      			Biblespeechsolo.Author = authorbook;
      			Biblespeechsolo.Title = titlebook;
      			Biblespeechsolo.Language = language;
      			Biblespeechsolo.BookFileName = bookfilename;
      			Biblespeechsolo.IndexFileName = indexfilename;
      				
		      	startActivity(i); //jump to selected chapter
		      	finish();
                   }
                   }); 
    
    items.clear(); //make items array empty
    
	adViewAM = new AdView(this);
    adViewAM.setAdSize(AdSize.SMART_BANNER);
    adViewAM.setAdUnitId(getResources().getString(R.string.AdMobID));
    AdRequest.Builder adRequest = new AdRequest.Builder();           
    LinearLayout layout = (LinearLayout)findViewById(R.id.ad_nonemptylistAdLayout);
    layout.addView(adViewAM);
	adViewAM.loadAd(adRequest.build());

//IMPORTANT - THESE ATTRIBUTES CHANGE DEPENDING ON BOOKFILE SELECTED
bookfilename = DynamicList.BookFileName;
language = DynamicList.Language;
authorbook = DynamicList.Author;
titlebook = DynamicList.Title;

// readCSVFileCE builds the index file name from bookfilename, so the fields above must be copied
// first.
newChapters = readCSVFileCE();//read the chapters from the book's index file

for(int i=0;i<chaptercount;++i){
	newChapters[i].DisplayChapterElement();  
}

availablebooks = 0;

myChapterElement = new ChapterElement(0, "Pinco", 2, "Palla");

Log.i(DEBUG_TAG, "GIU25: chaptercount: "+chaptercount);
// Bounded by chaptercount, not the array length, so default slots past the last read line are not
// listed.
for(int i=0;i<chaptercount;++i){
	
	String thistitle;
	try {
		// The subtitle is cut to 100 characters plus "...": a 250-character subtitle shows its
		// first 100, while a 40-character one throws in substring and the catch shows it whole.
		thistitle = newChapters[i].GetTitle()+"\n"+(newChapters[i].GetSubTitle()).substring(0, 100)+"...\n";
	}
	catch (Exception e) {
		//subtitle shorter than 100 characters: show it whole
		Log.w(DEBUG_TAG, "GIU25: Exception on substring for chapter = "+i);

		thistitle = newChapters[i].GetTitle()+"\n"+newChapters[i].GetSubTitle();
	}
		items.add(i,thistitle);

}

TextView empty_comment_text = (TextView)findViewById(R.id.empty_comment_text);
// Hidden here whatever the chapter count, even when none was read.
empty_comment_text.setVisibility(View.GONE);

}


//this function populates the ChapterElement data type
public ChapterElement[] readCSVFileCE(){
	int currentChapter = 0;//index into the chapter array
	// Reset so the count reflects only this book's index file.
	chaptercount = 0;
	
	// A 201st data line throws inside the try and ends reading.
	ChapterElement[] AllChapters = new ChapterElement[MAX_CHAPTERS]; //limit of 200 possible chapters
	//initialize elements before reading
	for(int j=0;j<MAX_CHAPTERS;++j){//empty array first before use
		// Each slot starts with line numbers -1 and empty strings, so unread slots are never null.
		AllChapters[j] = new ChapterElement();
	}
	
			try {
				
				// The index file is "Index_" plus the book file name under the string resource
				// prefix; book "a.txt" reads "Index_a.txt".
				String filename_local = getResources().getString(R.string.prefix_nome_file)+"Index_"+bookfilename;
				File file = new File(filename_local);
		    
			    BufferedReader reader = new BufferedReader(new FileReader(file));
			    
			    String line = null;
			    int linenumtitle = 0;
			    String title = "";
			    int linenumsub = 0;
			    String subtitle = "";
			    
			    // The first line is a header and is never parsed.
			    reader.readLine(); //skip title
			    line = reader.readLine();
			    while (line != null) {
			    // Counted before parsing, so a malformed line that ends reading still adds one to
			    // chaptercount, and its slot keeps the fields set before the failure, with -1 or
			    // empty for the rest.
			    chaptercount += 1;
					
			    StringTokenizer st = new StringTokenizer(line, ",");
			    	    // Each line holds title line number, title, sub line number and subtitle;
			    	    // only the numbers are trimmed, so the text fields keep any leading
			    	    // spaces.
			    	    linenumtitle = Integer.parseInt(st.nextToken().trim());//LINENUMTITLE INTEGER
			    	    title = st.nextToken();//TITLE
			    		AllChapters[currentChapter].SetTitleChapterElement(linenumtitle,title);
			    	    linenumsub = Integer.parseInt(st.nextToken().trim());//LINENUMSUB INTEGER
			    	    subtitle = st.nextToken();//SUBTITLE
			    		AllChapters[currentChapter].SetSubChapterElement(linenumsub,subtitle);
			    
			    line = reader.readLine();
			    currentChapter++;//increment array index
			}			    
			reader.close();
	} 
			catch (Exception e) {
			    //keep the chapters read so far
			}
	return AllChapters;
}//end  public ChapterElement[] readCSVFileCE();
	
	
	/**
	 * One chapter: the book line numbers where its title and sub-section start, plus their text.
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
        
        public ChapterElement(int linenumtitlevalue, String titlevalue,int linenumsubvalue, String subtitlevalue){
        	linenumtitle = linenumtitlevalue;
        	linenumsub = linenumsubvalue;
        	title = titlevalue;
        	subtitle = subtitlevalue;
        }
          
        public boolean SetTitleChapterElement(int a, String t) {
            linenumtitle = a;
            t = t.replaceAll(",", " ");
            title = t;
            return(true);


        }
        
        public boolean SetSubChapterElement(int o, String s) {
            linenumsub = o;
            s = s.replaceAll(",", " ");
            subtitle = s;
            return(true);
        }
        
        public int GetLineNumTitle(){
        	return(linenumtitle);
        }
        public int GetLineNumSub(){
        	return(linenumsub);
        }
        public String GetTitle(){
        	//this is the chapter title
        	return(title);
        }
        public String GetSubTitle(){
        	return(subtitle);
        }
      
        public void DisplayChapterElement(){
        	Log.i(DEBUG_TAG, "GIU25: Title Line Number: "+GetLineNumTitle());
        	Log.i(DEBUG_TAG, "GIU25: Chapter Title: "+GetTitle());
        	Log.i(DEBUG_TAG, "GIU25: SubTitle Line Number: "+GetLineNumSub());
        	Log.i(DEBUG_TAG, "GIU25: Chapter SubTitle: "+GetSubTitle());
        } 
        
        public String ElementToString(){
        	String outputelement = new Integer(this.GetLineNumTitle()).toString()+", "+this.GetTitle()+", ";
        	outputelement += new Integer(this.GetLineNumSub()).toString()+", "+this.GetSubTitle()+"\n";
        	
        	return outputelement;
        } 
    }//close class ChapterElement

}
