/*
 * Supplies the row views for the chapter list, each showing one list string beside a thumbnail
 * picked at random, and reuses rows through a holder kept in the view's tag. Rows at position 0
 * and at positions tied to DynamicChapter.chaptercount are collapsed, so that shared counter must
 * hold the current chapter count before the list is drawn.
 */
package com.quamerex.bibleaudio;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class BibleListAdapterChapters extends ArrayAdapter<String> {
private final Activity context;
private ArrayList<String>  names;
 
public BibleListAdapterChapters(Activity context, ArrayList<String>  names) {
        super(context, R.layout.listitem_chapters, names);
        this.context = context;
        this.names = names;
    } 

// when you override ArrayAdapter using the view holder design this method doesnt include the same lines as your usual ArrayAdapter subclass
@Override
public View getView(int position, View convertView, ViewGroup parent) {
	
  ViewHolder holder;
  // Read on every call, so the hidden rows follow whatever count DynamicChapter last stored.
  int localchaptercount = DynamicChapter.chaptercount;
  String imagename;
	  
  View rowView = convertView;
  if(rowView == null) {
    LayoutInflater inflater = context.getLayoutInflater();
    // The child view lookups run only when a row is first inflated; recycled rows take their
    // cached views from the tag instead.
    rowView = inflater.inflate(R.layout.listitem_chapters, null, true);
    holder = new ViewHolder();
    holder.icon = (ImageView) rowView.findViewById(R.id.icon);
    holder.text = (TextView) rowView.findViewById(R.id.title);
    
    rowView.setTag(holder);
  }
  else{
    holder = (ViewHolder) rowView.getTag();
  }
  
  //random thumbnail between 1 and NUM_OF_THUMBNAILS-1
  imagename = "israel_" + (new Random().nextInt(Biblespeech.NUM_OF_THUMBNAILS-1)+1) + "_66";
  
  // Example: with chaptercount 10, rows 0, 8, 9 and 10 are collapsed and rows 1 to 7 are shown.
  if((position==0)||(position==localchaptercount)||(position==localchaptercount-1)||(position==localchaptercount-2)){ //hide the first entry and the trailing chapter entries
		holder.text.setText(names.get(position));
		// The drawable is resolved by name at run time, using the package name held in a string
		// resource.
		holder.icon.setImageResource(context.getResources().getIdentifier(imagename, "drawable", context.getResources().getString(R.string.package_name)));
		holder.text.setVisibility(View.GONE);
		holder.icon.setVisibility(View.GONE);
		rowView.setVisibility(View.GONE);
   }	
  else{
	    	holder.text.setText(names.get(position));
			holder.icon.setImageResource(context.getResources().getIdentifier(imagename, "drawable", context.getResources().getString(R.string.package_name)));
			// Visibility is set back to VISIBLE here because a recycled row may have been
			// collapsed when it last showed a hidden position.
			holder.text.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
			rowView.setVisibility(View.VISIBLE);
  }
  
  return rowView;

};
private static class ViewHolder {
  public ImageView icon;
  public TextView text;
}
}
