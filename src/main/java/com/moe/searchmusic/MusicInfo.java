/*
 * Holds one song's text fields and addresses as read from a search result; the constructor sets
 * every field to "", so code can call equals on any of them without a null check.
 */
package com.moe.searchmusic;

public class MusicInfo {
	public String title;
	public String artist;
	public String length;
	public String bitRate;
	public String picUrl;
	public String flacUrl;
	public String aacUrl;
	public String sqUrl;
	public String hqUrl;
	public String lqUrl;
	public String listenUrl;
	public String copyUrl;
	public String lrcUrl;
	public String kloklrc;
	public MusicInfo(){
		title = "";
		artist = "";
		length = "";
		bitRate = "";
		picUrl = "";
		flacUrl = "";
		aacUrl = "";
		sqUrl = "";
		hqUrl = "";
		lqUrl = "";
		listenUrl = "";
		copyUrl = "";
		lrcUrl = "";
		kloklrc = "";
	}
}
