/*
 * Shows the search results as rows with a play button and a download button, and all rows share
 * one MediaPlayer. node (the row last loaded), playing and iv (that row's button) are the state
 * the play listeners share. PrepareClickListener changes them under the player's lock and loads
 * audio on a worker thread, and the completion listener resets them when a track ends. The
 * download button fills the shared DownAdapter with the song's non-empty addresses and shows the
 * dialog that lists them.
 */
package com.moe.searchmusic;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class MusicAdapter extends ArrayAdapter {
	/**
	 * Position of the row last loaded into the player; it means something only while playing is
	 * true, so its start value 0 marks no row.
	 */
	private int node;
	class PrepareClickListener implements View.OnClickListener {
		/**
		 * prepare() can block on the network, so it runs off the UI thread, and start follows on
		 * that thread once prepare has succeeded. It holds the player, as onClick does, so a tap
		 * waits for it.
		 */
		class PrepareTask implements Runnable{
			@Override
			public void run() {
				synchronized (adapter.mp) {
					// A tap made before this task got the player may have paused this row or
					// moved to another one.
					if (adapter.playing == false || adapter.node != position)
						return;
					try{
						adapter.mp.prepare();
						adapter.mp.start();
						}
					catch(IllegalStateException e)
					{
					}
					catch(IOException e)
					{
					}
				}
			}
		}
		class PrepareCompletionListener implements MediaPlayer.OnCompletionListener {
			/**
			 * Resets the button that was tapped and clears playing when the track ends; node keeps
			 * its row.
			 */
			public void onCompletion(MediaPlayer mp) {
				((ImageView)view).setImageResource(R.drawable.img_imageview_soundsearch_result_play_normal);
				adapter.playing = false;
			}
			private final View view;
			PrepareCompletionListener(View view) {
				this.view = view;
			}
		}
		public void onClick(View v)
		{
			synchronized (adapter.mp) {
				// A tap on the row that is playing pauses it. A paused row tapped again falls to
				// the else branch and starts over from the beginning, since stop and reset drop
				// the position.
				if(adapter.node == this.position && adapter.playing == true)
				{
					adapter.mp.pause();
					adapter.iv.setImageResource(R.drawable.img_imageview_soundsearch_result_play_normal);
					adapter.playing = false;
				}
				else {
					// If another row was playing, its button goes back to the play icon before iv
					// moves to the tapped one.
					if(adapter.playing == true)
						adapter.iv.setImageResource(R.drawable.img_imageview_soundsearch_result_play_normal);
					adapter.playing = true;
					adapter.iv = (ImageView)v;
					((ImageView)v).setImageResource(R.drawable.img_imageview_soundsearch_result_pause_normal);
					// reset returns the player to its idle state, the state setDataSource needs.
					adapter.mp.stop();
					adapter.mp.reset();
					try{
						// node is set here, under the lock, so the PrepareTask started next sees
						// this row unless another tap changes it first.
						adapter.node = this.position;
						adapter.mp.setDataSource(adapter.mi.get(this.position).listenUrl);
						Thread t = new Thread(new PrepareTask());
						t.start();
						// The listener is set after the task starts, but the task cannot take the
						// lock until onClick returns, so it is in place before playback begins.
						adapter.mp.setOnCompletionListener(new PrepareCompletionListener(v));
					}
					catch (IllegalArgumentException e){}
					catch (IllegalStateException e){}
					catch (IOException e){}
					catch (SecurityException e){}
				}
			}
		}
		private final MusicAdapter adapter = MusicAdapter.this;
		private final int position;
		PrepareClickListener(int position)
		{
			this.position = position;
		}
	}
	/**
	 * Same toggle as PrepareClickListener, but prepare and start run on the calling thread and
	 * without the player's lock, so the click blocks until the audio is ready.
	 */
	class PlayClickListener implements View.OnClickListener {
		private final int position;
		class PlayCompletionListener implements MediaPlayer.OnCompletionListener {
			public void onCompletion(MediaPlayer mp) {
				((ImageView)view).setImageResource(R.drawable.img_imageview_soundsearch_result_play_normal);
				adapter.playing = false;
			}
			private final View view;
			PlayCompletionListener(View view) {
				this.view = view;
			}
		}
		public void onClick(View v) {
			if(adapter.node == this.position && adapter.playing == true)
			{
				adapter.mp.pause();
				adapter.iv.setImageResource(R.drawable.img_imageview_soundsearch_result_play_normal);
				adapter.playing = false;
			}
			else {
				if(adapter.playing == true)
					adapter.iv.setImageResource(R.drawable.img_imageview_soundsearch_result_play_normal);
				adapter.playing = true;
				adapter.iv = (ImageView)v;
				((ImageView)v).setImageResource(R.drawable.img_imageview_soundsearch_result_pause_normal);
				adapter.mp.stop();
				adapter.mp.reset();
				try{
					adapter.node = this.position;
					adapter.mp.setDataSource(adapter.mi.get(this.position).listenUrl);
					adapter.mp.prepare();
					adapter.mp.start();
					adapter.mp.setOnCompletionListener(new PlayCompletionListener(v));
				}
				catch (IllegalArgumentException e){}
				catch (IllegalStateException e){}
				catch (IOException e){}
				catch (SecurityException e){}
			}
		}
		private final MusicAdapter adapter = MusicAdapter.this;
		PlayClickListener(int position) {
			this.position = position;
		}
	}
	class DownloadClickListener implements View.OnClickListener {
		private final MusicAdapter adapter = MusicAdapter.this;
		private final int position;
		DownloadClickListener(int position) {
			this.position = position;
		}
		public void onClick(View v) {
			// The dialog is shown first and filled after; notifyDataSetChanged at the end redraws
			// its rows with the new labels.
			adapter.ad.show();
			// A TreeMap keeps the labels in String order, not in the order they are put; an empty
			// address gets no row, so a song with none gives an empty dialog.
			Map map = new TreeMap();
			if(!adapter.mi.get(this.position).listenUrl.equals("")) 
				map.put("试听音质", adapter.mi.get(this.position).listenUrl);
			if(!adapter.mi.get(this.position).lqUrl.equals("")) 
				map.put("压缩音质", adapter.mi.get(this.position).lqUrl);
			if(!adapter.mi.get(this.position).hqUrl.equals("")) 
				map.put("标准音质", adapter.mi.get(this.position).hqUrl);
			if(!adapter.mi.get(this.position).sqUrl.equals("")) 
				map.put("高保真音质", adapter.mi.get(this.position).sqUrl);
			if(!adapter.mi.get(this.position).aacUrl.equals("")) 
				map.put("320k音质", adapter.mi.get(this.position).aacUrl);
			if(!adapter.mi.get(this.position).flacUrl.equals("")) 
				map.put("无损音质", adapter.mi.get(this.position).flacUrl);
			adapter.da.setData(map, adapter.mi.get(this.position));
			adapter.da.notifyDataSetChanged();	
		}
	}
	private boolean playing = false;
	private ImageView iv = null;
	private MediaPlayer mp = null;
	private ArrayList<MusicInfo> mi = null;
	private AlertDialog ad = null;
	private DownAdapter da = null;
	private int resource;
	public MusicAdapter(Context context, int resource, ArrayList<MusicInfo> mi, MediaPlayer mp, AlertDialog ab, DownAdapter da) {
		super(context, resource, mi);
		this.mi = mi;
		this.resource = resource;
		this.mp = mp;
		this.ad = ab;
		this.da = da;
	}
     @Override  
     public View getView(final int position, View convertView, ViewGroup parent) {  
         LayoutInflater inflater = LayoutInflater.from(getContext());  
         View viewitem = inflater.inflate(this.resource, parent, false);  
         TextView title = (TextView) viewitem.findViewById(R.id.title);
         TextView artist = (TextView) viewitem.findViewById(R.id.artist);
         TextView time = (TextView) viewitem.findViewById(R.id.time);
         time.setText(this.mi.get(position).length);
         // A song without a length hides the time field.
         if (this.mi.get(position).length.equals(""))
        	 time.setVisibility(View.GONE);
         title.setText(this.mi.get(position).title);
         artist.setText(this.mi.get(position).artist);
         ImageView play = (ImageView) viewitem.findViewById(R.id.play);
         ImageView down = (ImageView) viewitem.findViewById(R.id.down);
         // Rows are inflated anew on each redraw, so the pause icon is set again from node and
         // playing for the row being played.
         if (this.node == position && playing == true)
        	 play.setImageResource(R.drawable.img_imageview_soundsearch_result_pause_normal);
         play.setOnClickListener(new PrepareClickListener(position));
       	 down.setOnClickListener(new DownloadClickListener(position));
         return viewitem;  
     }
}
