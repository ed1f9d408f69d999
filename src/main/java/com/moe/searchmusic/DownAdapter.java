/*
 * Lists the quality choices of one song in a download dialog and starts a download for the tapped
 * one. setData must run before the rows are shown: it refills the shared label list from the map's
 * keys and keeps the map and song that a click reads. A click looks up the tapped label's address
 * in that map, builds the file name, hands both to the NetUtil and closes the dialog.
 */
package com.moe.searchmusic;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class DownAdapter extends ArrayAdapter {
	private Map map = null;
	private NetUtil nu = null;
	private MusicInfo mi;
	private ArrayList al;
	private AlertDialog ab;
	class ItemClickListener implements View.OnClickListener {
		public void onClick(View view) {
			// Only the label "无损音质" gives a .flac file; every other label gives .mp3, so artist
			// "A" and title "B" become "A-B.mp3".
			String extend = (al.get(itemposition).equals("无损音质") ? "flac" : "mp3");
			nu.addDownloadTask(mi.artist + "-" + mi.title + "." + extend, map.get(al.get(itemposition)).toString());
			ab.cancel();
		}

		private final int itemposition;
	
		ItemClickListener(int itemposition) {
			this.itemposition = itemposition;
		}
	
	}

	
	public DownAdapter(Context context, int resource, ArrayList al, NetUtil nu, AlertDialog ab) {
		super(context, resource, al);
		this.al = al;
		this.nu = nu;
		this.ab = ab;
	}
     @Override  
     public View getView(final int position, View convertView, ViewGroup parent) {  
         LayoutInflater inflater = LayoutInflater.from(getContext());  
         View viewitem = inflater.inflate(R.layout.downloadinfo, parent, false);  
         TextView type = (TextView) viewitem.findViewById(R.id.bitrate);
		 type.setText(al.get(position).toString());
		 viewitem.setOnClickListener(new ItemClickListener(position));
         return viewitem;  
     }  
     public void setData(Map map, MusicInfo mi)
     {
		 // al is the list the ArrayAdapter itself shows, so the caller must notify the adapter
		 // after this; the labels keep the map's own iteration order.
		 this.al.clear();
		 Iterator iterator = map.keySet().iterator();
		 while (iterator.hasNext())this.al.add(iterator.next());
		 this.map = map;
		 this.mi = mi;
	 }
}
