/*
 * Supplies engine rows. getView builds or reuses a row, caches its icon and title views in a
 * ViewHolder tag, and fills them from the two lists at the same position.
 */
package com.quamerex.bibleaudio;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Written for this build from its caller (DynamicTtsEngine): each row the engine's icon and its
 * label, both taken at the row's position.
 */
public class BibleListAdapterTtsEngines extends ArrayAdapter<String> {
private final Activity context;
private ArrayList<String>  names;
/**
 * Parallel to names: getCount follows names, so icons needs at least as many entries, or
 * get(position) throws IndexOutOfBoundsException.
 */
private ArrayList<Drawable>  icons;
 
public BibleListAdapterTtsEngines(Activity context, ArrayList<String>  names, ArrayList<Drawable>  icons) {
        super(context, R.layout.listitem_tts_engines, names);
        this.context = context;
        this.names = names;
        this.icons = icons;
    } 

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	
  ViewHolder holder;
  View rowView = convertView;
  // A row is inflated only when the list has no recycled one to give; otherwise its views come
  // from the tag set here, skipping findViewById.
  if(rowView == null) {
    LayoutInflater inflater = context.getLayoutInflater();
    rowView = inflater.inflate(R.layout.listitem_tts_engines, null, true);
    holder = new ViewHolder();
    holder.icon = (ImageView) rowView.findViewById(R.id.icon);
    holder.text = (TextView) rowView.findViewById(R.id.title);
    rowView.setTag(holder);
  }
  else{
    holder = (ViewHolder) rowView.getTag();
  }
  
  holder.text.setText(names.get(position));
  holder.icon.setImageDrawable(icons.get(position));
  
  return rowView;
}

private static class ViewHolder {
  public ImageView icon;
  public TextView text;
}
}
