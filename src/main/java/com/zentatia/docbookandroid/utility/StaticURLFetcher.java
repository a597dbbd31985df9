package com.zentatia.docbookandroid.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Singleton that caches URL downloads as files in the app cache folder and reports them to
 * listeners as decoded bitmaps. request answers at once from a cached file, or else puts a request
 * on a bounded queue of ten, dropping the oldest when full. A background thread started by the
 * constructor wakes every 100 ms, takes up to ten requests and downloads them one by one. The
 * queue is shared between callers and that thread, and both derive the cache file name by
 * URL-encoding the URL.
 */
public class StaticURLFetcher {
	
	private static StaticURLFetcher mInstance;
	
	private class URLFetchRequest {
		public String urlStr;
		/**
		 * Handed back unchanged to the callback with the result.
		 */
		private Object mPassthrough;
		public OnFileReadyListener callback;
		
		
		public URLFetchRequest(String urlStr, OnFileReadyListener callback, Object passthrough) {
			this.urlStr = urlStr;
			this.callback = callback;
			mPassthrough = passthrough;
		}
	}
	
	/**
	 * Milliseconds the download thread sleeps between batches, so a new request can wait this long
	 * before its download starts.
	 */
	private final int QUEUE_POLL_DELAY = 100;
	public final int BUFFER_SIZE = 4096;
	private final int QUEUE_MAX_SIZE = 10;
	private final int DOWNLOAD_BATCH_SIZE = 10;
	
	private Context mContext;
	private File cacheDir;
	private BlockingQueue<URLFetchRequest> mQueue;
	
	private Thread mDownloadThread;
	
	private class ImageFetcherBackgroundThread extends Thread {

		/**
		 * Touched only by the download thread, so it needs no locking.
		 */
		List<URLFetchRequest> mDownloadList = new ArrayList<URLFetchRequest>(QUEUE_MAX_SIZE);
		
		public ImageFetcherBackgroundThread() {
		}
		
		@Override
		public void run() {
			L.d("Image download queue started");
			// The loop never exits; an interrupt only cuts one sleep short.
			while(true) {
				
				try {
					Thread.sleep(QUEUE_POLL_DELAY);
				} catch(InterruptedException ex) {
					L.d(ex.getMessage());
				}
				// Moves at most ten waiting requests without blocking; the rest wait for the next
				// pass.
				mQueue.drainTo(mDownloadList,DOWNLOAD_BATCH_SIZE);
				
				while(mDownloadList.size() > 0) {
					
					URLFetchRequest req = mDownloadList.remove(0);
					InputStream is = null;
					OutputStream fOut = null;
					boolean reported = false;
					
					try {
						URL url = new URL(req.urlStr);
						is = url.openConnection().getInputStream();
						
						if(is != null) {
							// The cache file name is the URL-encoded URL, matching the lookup in
							// request(). The download goes to a ".part" file that takes that name
							// only once complete, so a broken download is never taken as cached.
							File saveFile = new File(cacheDir,URLEncoder.encode(req.urlStr));
							File partFile = new File(cacheDir,saveFile.getName() + ".part");
							fOut = new FileOutputStream(partFile);
							int numRead;
							byte[] buf = new byte[BUFFER_SIZE];
					        while ((numRead = is.read(buf)) >= 0) {
					            fOut.write(buf, 0, numRead);
					        }
						    
					        is.close();
							fOut.close();
							partFile.renameTo(saveFile);
							
							if(req.callback != null) {
								// Callbacks run on this background thread, not the UI thread; a
								// failed download reports a null bitmap, once.
								reported = true;
								req.callback.onFileReady(
										BitmapFactory.decodeFile(saveFile.getAbsolutePath()), 
										req.urlStr, req.mPassthrough);
							}
						}
					} catch(Exception ex) {
						// If the callback itself threw, reported is already true, so it is not
						// called a second time with null.
						if(req.callback != null && !reported) {
							req.callback.onFileReady(null, req.urlStr, req.mPassthrough);
						}
					} finally {
						try {
							if(is != null) is.close();
							if(fOut != null) fOut.close();
						} catch(IOException ex) {
							L.d(ex.getMessage());
						}
					}
				}
				
				if(mQueue.size() > 0) {
					L.d("Sent batch, queue size " + mQueue.size());
				}
			}
		}
		
	}
	
	private StaticURLFetcher(Context c) {
		// Holding the application context rather than the caller's keeps an Activity from being
		// held for the singleton's lifetime.
		mContext = c.getApplicationContext();
		cacheDir = mContext.getCacheDir();
	
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		L.d("URL cache dir: " + cacheDir.getAbsolutePath());
		
		mQueue = new ArrayBlockingQueue<URLFetchRequest>(QUEUE_MAX_SIZE);
		
		mDownloadThread = new ImageFetcherBackgroundThread();
		mDownloadThread.start();
	}
	
	public static StaticURLFetcher getInstance(Context c) {
		// Not synchronized; the first caller's application context is kept and later contexts
		// are ignored.
		if(mInstance == null) mInstance = new StaticURLFetcher(c);
		return mInstance;
	}
	
	public File request(String urlStr, OnFileReadyListener callback, Object passthrough) {
		// This name must match the one the download thread saves under, or cached files are never
		// found.
		String cacheFilename = URLEncoder.encode(urlStr);
		
		File imageFile = new File(cacheDir,cacheFilename);
		
		// Requests are not merged, so the same URL asked twice before it lands is queued and
		// downloaded twice.
		if(!imageFile.exists() ) {
			URLFetchRequest req =new URLFetchRequest(urlStr,callback,passthrough); 
			// offer fails only when the queue is full; poll then drops the oldest request, whose
			// callback is never called.
			while(!mQueue.offer(req))  {
				L.d("Queue full, forcing one out");
				mQueue.poll();
			}
			// null means the file is pending; the callback fires later on the download thread.
			return null;
		} else {
			// On a cache hit the callback runs on the caller's thread before request returns;
			// decodeFile gives null if the file isn't a decodable image.
			if(callback != null)
				callback.onFileReady(BitmapFactory.decodeFile(imageFile.getAbsolutePath()),urlStr,passthrough);
		}
		return imageFile;
	}
	
	public interface OnFileReadyListener {
		public void onFileReady(Bitmap bmp, String urlStr, Object passthrough);
	}
}
