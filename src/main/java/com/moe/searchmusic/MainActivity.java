/*
 * Runs the search screen: a keyword box, a source spinner, a result list that pages on scroll, and
 * the player and download dialog that the rows share. Setup happens in the handler's message 0,
 * which onCreate posts, so the views, player and adapters stay null until that message has run. A
 * search runs SearchTask on a new thread with the keyword, the source value and the page number.
 * Message 2 carries a result list and message 1 an error text; both hide the progress bar and
 * clear refreshing so another search may start.
 */
package com.moe.searchmusic;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener ,
		AdapterView.OnItemSelectedListener, View.OnLongClickListener,
		AbsListView.OnScrollListener, TextView.OnEditorActionListener{   	  
	class SearchTask implements Runnable {
		@Override
		public void run() {
			// currentpage is raised after each fetch, so a new search asks for page 1 and the next
			// scroll to the end asks for page 2.
			nu.getMusic(keyword, type, currentpage);
			currentpage++;
		}
		private final String type;
		SearchTask(String type) {
			this.type = type;
		}
	}
	private SharedPreferences shared;
	private SharedPreferences.Editor ed;
	private NetUtil nu;
	private String keyword = "";
	private EditText key;
	private Spinner source;
	private MusicAdapter ma;
	private ProgressBar pb;
	private MediaPlayer mp;
	private ArrayList<MusicInfo> al;
	private ListView lv;
	private ImageView search;
	private AlertDialog ab;
	private InputMethodManager imm;
	private int currentpage = 1;
	private String[] select;
	private boolean firstsearch = true;
	private boolean refreshing = false;
	Handler handler = new MessageHandler();
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					key = (EditText)findViewById(R.id.keyword);
					source = (Spinner)findViewById(R.id.source);
					search = (ImageView)findViewById(R.id.search);
					search.setOnClickListener(MainActivity.this);	
					search.setOnLongClickListener(MainActivity.this);
					source.setOnItemSelectedListener(MainActivity.this);
					// search() indexes select by the spinner position, so this array must list its
					// values in the spinner's order.
					select = getResources().getStringArray(R.array.spingvalue);
					nu = new NetUtil(MainActivity.this);
					shared = getSharedPreferences("", MODE_PRIVATE);
					// ed is made before setSelection because the spinner's selection callback,
					// onItemSelected, writes the position back through ed.
					ed = shared.edit(); 
					source.setSelection(shared.getInt("selected", 0));
					lv = (ListView)findViewById(R.id.result);
					pb = (ProgressBar)findViewById(R.id.mainProgressBar);
					al = new ArrayList<MusicInfo>();
					mp = new MediaPlayer();
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// One dialog and one DownAdapter serve all rows: MusicAdapter shows the dialog
					// and fills the adapter when a download button is tapped.
					ab = new AlertDialog.Builder(MainActivity.this).create();
					View v = LayoutInflater.from(MainActivity.this).inflate(R.layout.downloadlist, null);
					ab.setView(v);
					ListView ml = (ListView)v.findViewById(R.id.downloadlistview);
					ArrayList<String> al1 = new ArrayList<String>();
					DownAdapter da = new DownAdapter(MainActivity.this, R.layout.downloadinfo, al1, nu, ab);
					ml.setAdapter(da);
					// al becomes the adapter's own list, so adding to al in message 2 and calling
					// notifyDataSetChanged redraws the rows.
					ma = new MusicAdapter(MainActivity.this, R.layout.musiclist, al, mp, ab, da);
					lv.setAdapter(ma);
					lv.setOnScrollListener(MainActivity.this);
					imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					key.setOnEditorActionListener(MainActivity.this);
					break;
				// Error text arrives in msg.obj. Clearing refreshing lets the next search start.
				case 1:
					refreshing = false;
					pb.setVisibility(View.GONE);
					Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case 2:
					refreshing = false;
					pb.setVisibility(View.GONE);
					// Only the first page after a new search replaces the list; later pages from
					// scrolling are appended.
					if(firstsearch)
						al.clear();
					firstsearch = false;
					al.addAll((ArrayList<MusicInfo>)msg.obj);
					ma.notifyDataSetChanged();
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		this.handler.sendEmptyMessage(0);
	}
	
	public void onClick(View v) {
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// A new search starts again at page 1 and marks the next result to replace the list; an
		// empty keyword stops here.
		this.firstsearch = true;
		currentpage = 1;
		this.keyword = this.key.getText().toString().trim();
		if(this.keyword.equals(""))
			return;
		if(this.refreshing == false)
			this.search();
	}
	@Override
	public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {
		// Any key-down event, such as Enter on a hardware keyboard, counts as a search, not only
		// the IME search action.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {  
			this.onClick(v);
			return true;  
		}  
		return false;  
	}
	public void search() {
		this.refreshing = true;
		String type = select[this.source.getSelectedItemPosition()];
		pb.setVisibility(View.VISIBLE);
		new Thread(new SearchTask(type)).start();
	}
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
			ed.putInt("selected", position);
			ed.commit();
	}
	public void onNothingSelected(AdapterView<?> parent) {

	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (visibleItemCount + firstVisibleItem == totalItemCount) {
			// The child index is relative to the first visible row, so first 10, visible 5, total
			// 15 gives child 4, the last visible row; with an empty list the index is -1,
			// getChildAt returns null and no search starts.
			View lastItemView = lv.getChildAt(totalItemCount - firstVisibleItem - 1);
			// The last row's bottom equal to the list's height means the list is scrolled fully to
			// the end.
			if (lastItemView != null && lastItemView.getBottom() == view.getHeight()) {
				if(this.refreshing == false)
					this.search();
			}
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public boolean onLongClick(View v) {
		AlertDialog.Builder myBuilder = new AlertDialog.Builder(this);
		myBuilder.setMessage("开发者：张三");
		myBuilder.show();	
		return true;
	}
	@Override
	protected void onDestroy() {
		// Ending the process also stops any search or download thread still running.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
	}
}
