/*
 * Supplies the rows of a book list. getView reuses a recycled row when it gets one, keeping that
 * row's icon and title views in a ViewHolder tag. It then puts the string at that position into
 * the title and a drawable chosen at random, looked up by name, into the icon.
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

/**
 * Written for this build from its callers (DynamicList, DynamicBookmark, DynamicDelete): each row
 * a random thumbnail and the row's text. Unlike BibleListAdapterChapters it hides no row.
 */
public class BibleListAdapter extends ArrayAdapter<String> {
private final Activity context;
/**
 * The same list is handed to the superclass, so getCount and names.get(position) read one list.
 */
private ArrayList<String>  names;
 
public BibleListAdapter(Activity context, ArrayList<String>  names) {
        super(context, R.layout.listitem, names);
        this.context = context;
        this.names = names;
    } 

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	
  ViewHolder holder;
  View rowView = convertView;
  if(rowView == null) {
    LayoutInflater inflater = context.getLayoutInflater();
    rowView = inflater.inflate(R.layout.listitem, null, true);
    holder = new ViewHolder();
    holder.icon = (ImageView) rowView.findViewById(R.id.icon);
    holder.text = (TextView) rowView.findViewById(R.id.title);
    // The tag lets a recycled row skip the findViewById lookups in the else branch.
    rowView.setTag(holder);
  }
  else{
    holder = (ViewHolder) rowView.getTag();
  }
  
  //random thumbnail between 1 and NUM_OF_THUMBNAILS-1
  String imagename = "israel_" + (new Random().nextInt(Biblespeech.NUM_OF_THUMBNAILS-1)+1) + "_66";
  holder.text.setText(names.get(position));
  holder.icon.setImageResource(context.getResources().getIdentifier(imagename, "drawable", context.getResources().getString(R.string.package_name)));
  
  return rowView;
}

private static class ViewHolder {
  public ImageView icon;
  public TextView text;
}
}
