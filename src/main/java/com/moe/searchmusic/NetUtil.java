/*
 * Runs music searches over HTTP and music downloads, with a status-bar notification counting the
 * downloads. getMusic builds a query URL and starts a new thread running HttpFetchTask, which
 * reads the whole response and posts either message 2 with the parsed result or message 1 with
 * status text to MainActivity's handler, so the context passed in must be a MainActivity.
 * addDownloadTask queues a Download on the pool and raises the count shown in notification 1. Each
 * message 0 that reaches handler lowers the count, and at zero the notification becomes a
 * dismissable completion notice.
 */
package com.moe.searchmusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetUtil {
	private ThreadPoolExecutor threadPool = null;
	private Context context = null;
	/**
	 * Created when the instance is built, so it delivers to the looper of the constructing thread;
	 * each Download receives it to send message 0.
	 */
	Handler handler = new MessageHandler();
	
	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pendingIntent;
	/**
	 * Downloads added and not yet reported through message 0. Both happen on the main thread.
	 */
	private int currentTasks = 0;
	
	public NetUtil(Context context){
		this.context = context;
		// Holds 20 core and up to 40 threads with a queue of 10; once all are full, the oldest
		// queued download is dropped without running.
		threadPool = new ThreadPoolExecutor(20, 40, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10),new ThreadPoolExecutor.DiscardOldestPolicy());
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		
		notification = new Notification(R.drawable.notify, "音乐下载", System.currentTimeMillis());
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);        
	}
	
	public void getMusic(String name, String type,int page){
		URL url = null;
		try {
			// Only the keyword is URL-encoded; type and page go into the path as given. For
			// example, a name of "a b" becomes "a+b".
			String u = "http://api.itwusun.com/music/search/"+type+"/"+page+"?format=json&sign=YOUR_API_SIGN"+
						"&keyword="+URLEncoder.encode(name, "UTF-8");
			url = new URL(u);
			// If encoding or URL creation fails, the catches below end the search without posting
			// any message.
			getJson(url);
		} catch (MalformedURLException e) {
		} catch (UnsupportedEncodingException e) {
		}		
		
	}
	
	
	private void getJson(URL url){
		Thread thread_http = new Thread(new HttpFetchTask(url));
		thread_http.start();
	}
	
	public void addDownloadTask(String filename,String url){
		threadPool.execute(new Download(filename, url, handler));
		// Pre-increment, so the first task added shows a count of 1.
		notification.setLatestEventInfo(context, "下载中", "当前任务数"+(++currentTasks), pendingIntent);  
		notification.flags = Notification.FLAG_ONGOING_EVENT; 
		// Cancelling before notify re-posts id 1 with the updated text and flags.
		notificationManager.cancel(1);
		notificationManager.notify(1, notification);
	}
	
	class MessageHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
            	notification.setLatestEventInfo(context, "下载中", "当前任务数"+(--currentTasks), pendingIntent);
        		// With two tasks, the first message shows 1 and the second reaches 0, replacing
        		// the ongoing flag with auto-cancel so the user can dismiss the notice.
        		if(currentTasks<1){
        			notification.flags = Notification.FLAG_AUTO_CANCEL; 
        			notification.setLatestEventInfo(context, "下载完成", "存放在MoeMusic目录下", pendingIntent);
        		}
        		notificationManager.cancel(1);
        		notificationManager.notify(1, notification);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    }
	
    class HttpFetchTask implements Runnable {
        private final URL url;

        HttpFetchTask(URL url) {
            this.url = url;
        }

        public void run() {
            InputStream inputStream = null;
           
			
			try {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();   
				connection.setRequestMethod("GET");   
				connection.setConnectTimeout(15000);   
				connection.setReadTimeout(5000);   
				connection.setDoInput(true);
				try {
					// A failed connect posts message 1 with the exception text appended and
					// returns, skipping the read.
					connection.connect();
				} catch (IOException e) {
					((MainActivity)context).handler.sendMessage(((MainActivity)context).handler.obtainMessage(1, "服务器连接失败"+e.getMessage()));
					return;
				}
				try {
					inputStream = connection.getInputStream();
					byte[] buffer = new byte[4096];
					int n = -1;
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					// Copies the body in 4096-byte chunks until read returns -1.
					while ((n = inputStream.read(buffer)) > -1) {
						output.write(buffer, 0, n);
					}
					inputStream.close();
					output.flush();
					// Decodes with the platform default charset.
					String json = new String(output.toByteArray());
					output.close();
					// An empty body, or one containing "ResponseStatus", is reported as no more
					// results; anything else is parsed by Json.getJson and sent as message 2.
					if(!json.equals("")&&json.indexOf("ResponseStatus")==-1){
						((MainActivity)context).handler.sendMessage(((MainActivity)context).handler.obtainMessage(2, Json.getJson(json)));
					}else{
						((MainActivity)context).handler.sendMessage(((MainActivity)context).handler.obtainMessage(1, "没有更多的内容了喵(^･ｪ･^)"));//没有更多的内容
					}
				} catch (IOException e) {
					((MainActivity)context).handler.sendMessage(((MainActivity)context).handler.obtainMessage(1, "没有更多的内容了喵(^･ｪ･^)"));//没有更多的内容
				}
			} catch (IOException e) {
				((MainActivity)context).handler.sendMessage(((MainActivity)context).handler.obtainMessage(1, "没有更多的内容了喵(^･ｪ･^)"));//没有更多的内容
			}      
        }
    }
	
}
