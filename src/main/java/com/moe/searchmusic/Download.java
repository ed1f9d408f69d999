/*
 * Downloads one address into a file under the MoeMusic folder of external storage, and is meant to
 * run on its own thread. The constructor only parses the address; run makes sure the folder
 * exists, refuses names that resolve outside it, opens a GET connection and copies the body in 4
 * KB chunks. Each outcome it handles ends with empty message 0 on the handler, so the receiver
 * learns that the task ended but not whether it worked.
 */
package com.moe.searchmusic;

import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class Download implements Runnable {
	private URL url;
	private String filename;
	private Handler handler;
	
	public Download(String filename, String uri, Handler handler)
	{
		this.filename = filename;
		this.handler = handler;
		try {
			url = new URL(uri);
		}
		catch (MalformedURLException e)
		{
			
		}
		
	}
	
	@Override
	public void run() {
		// A malformed address left url null; that failure is reported like the others.
		if (url == null) {
			handler.sendEmptyMessage(0);
			return;
		}
		String sd = Environment.getExternalStorageDirectory().getPath();
		File dir = new File(sd + "/MoeMusic");
		if (!dir.exists())
			dir.mkdir();
		// A plain file already named MoeMusic makes exists() true above, so it is replaced with a
		// folder here.
		if(dir.isFile())
		{
			dir.delete();
			dir.mkdir();
		}
		File file = new File(dir.getPath() + "/" + filename);
		try {
			// Canonical paths resolve "..": a name such as "../x.mp3" lands outside the folder and
			// is refused, while "A-B.mp3" passes.
			if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				handler.sendEmptyMessage(0);
				return;
			}
		}
		catch (IOException e)
		{
			handler.sendEmptyMessage(0);
			return;
		}
		int byteread;
		FileOutputStream outStream;
		InputStream is;
		HttpURLConnection httpConn;
		try{
			httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setRequestMethod("GET");
			// Waits up to 15 s to connect and up to 5 s for each read.
			httpConn.setConnectTimeout(15*1000);
			httpConn.setReadTimeout(5*1000);
			httpConn.setDoInput(true);
		}
		catch (IOException e)
		{
			handler.sendEmptyMessage(0);
			return;
		}
		try {
			httpConn.connect();
		}
		catch (IOException e)
		{
			
		}
		try {
			is = httpConn.getInputStream();
			byte[] tmp = new byte[4096];
			outStream = new FileOutputStream(file);
			while ((byteread = is.read(tmp)) > -1) { 
			outStream.write(tmp, 0, byteread); 
			} 
			outStream.flush();
			outStream.close(); 
			is.close();
		}
		catch (IOException e)
		{
			
		}
		handler.sendEmptyMessage(0);
	}
}
