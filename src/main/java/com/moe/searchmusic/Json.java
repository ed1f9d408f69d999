/*
 * Parses search result text into a list of MusicInfo objects. Each field is read in its own try
 * block, so one missing or mistyped key loses only that field. An array element that is not an
 * object is skipped, so the list can be shorter than the array.
 */
package com.moe.searchmusic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json {
	/**
	 * Turns a JSON array of song objects into MusicInfo items, in array order. Any key that is
	 * missing leaves that field at its "" default. Text that is no JSON array gives an empty list.
	 */
	public static ArrayList<MusicInfo> getJson(String result) {
		ArrayList<MusicInfo> list = new ArrayList<MusicInfo>();
		JSONArray ja;
		try {
			ja = new JSONArray(result);
		}
		catch (JSONException e) {
			return list;
		}
		for(int i=0; i<ja.length(); i++)
		{
			MusicInfo mi = new MusicInfo();
			try{
				// If element i is not an object, getJSONObject throws and the outer catch skips it
				// before list.add, so no half-filled item is added.
				JSONObject jo = ja.getJSONObject(i);
				try {
					mi.title = jo.getString("SongName");
				}
				catch (JSONException e) {}
				try {
					mi.artist = jo.getString("Artist");
				}
				catch (JSONException e) {}
				try {
					mi.length = jo.getString("Length");
				}
				catch (JSONException e){}
				try {
					mi.bitRate = jo.getString("BitRate");					
				}
				catch (JSONException e) {}
				try {
					mi.picUrl = jo.getString("PicUrl");
				}
				catch (JSONException e) {}
				try {
					mi.flacUrl = jo.getString("FlacUrl");
				}
				catch (JSONException e){}
				try {
					mi.aacUrl = jo.getString("AacUrl");
				} 
				catch (JSONException e){}
				try {
					mi.sqUrl = jo.getString("SqUrl");
				} 
				catch (JSONException e){}
				try {
					mi.hqUrl = jo.getString("HqUrl");
				} 
				catch (JSONException e){}
				try {
					mi.lqUrl = jo.getString("LqUrl");
				} 
				catch (JSONException e){}
				try {
					mi.listenUrl = jo.getString("ListenUrl");
				} 
				catch (JSONException e){}
				try {
					mi.copyUrl = jo.getString("CopyUrl");
				} catch (JSONException e){}
				try {
					mi.lrcUrl = jo.getString("LrcUrl");
				} catch (JSONException e){}
				try {
					mi.kloklrc = jo.getString("KlokLrc");
				} catch (JSONException e){}
				list.add(mi);
			}
			catch (JSONException e)
			{
			}
		}
		return list;
	}
}
