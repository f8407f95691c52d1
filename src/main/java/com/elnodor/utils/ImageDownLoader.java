/*
 * Serves images by URL in the order memory cache, file cache, network. downloadImage turns the URL
 * into a cache key and returns a hit at once. Otherwise it starts a thread that downloads the
 * image, writes it to both caches and posts the result to the main thread for the listener. The
 * memory cache and the FileUtils instance are shared by the calling thread and every download
 * thread.
 */
package com.elnodor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Images by URL: from the memory cache, else the file cache, else downloaded in the background and kept in both. */
public class ImageDownLoader {
	private LruCache<String, Bitmap> mMemoryCache;
	private FileUtils mFileUtils;
	private Handler mHandler=new Handler(Looper.getMainLooper());
	
	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}
	
	public ImageDownLoader(Context context) {
		mFileUtils=new FileUtils(context);
		// The limit is one eighth of the maximum heap in bytes, and sizeOf counts each bitmap by
		// its byte count, so both sides use bytes.
		mMemoryCache=new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory()/8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}
	
	/** Returns the cached image, or null after starting its download; the listener hears of it on the main thread. */
	public Bitmap downloadImage(final String url, final onImageLoaderListener listener) {
		final String key=url.replaceAll("[^\\w]","");
		Bitmap bitmap=showCacheBitmap(key);
		// On a hit the listener is never called, and the caller uses the returned bitmap directly.
		if (bitmap!=null) {
			return bitmap;
		}
		new Thread() {
			public void run() {
				final Bitmap bitmap=getBitmapFromUrl(url);
				if (bitmap!=null) {
					try {
						mFileUtils.saveBitmap(key, bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mMemoryCache.put(key, bitmap);
				}
				// Posted even when the download failed, so the listener must accept a null bitmap.
				mHandler.post(new Runnable() {
					public void run() {
						listener.onImageLoader(bitmap, url);
					}
				});
			}
		}.start();
		return null;
	}
	
	private Bitmap showCacheBitmap(String key) {
		Bitmap bitmap=mMemoryCache.get(key);
		// A hit from the file cache is also put into memory, so the next lookup skips decoding.
		if (bitmap==null && mFileUtils.isFileExists(key)) {
			bitmap=mFileUtils.getBitmap(key);
			if (bitmap!=null) {
				mMemoryCache.put(key, bitmap);
			}
		}
		return bitmap;
	}
	
	private Bitmap getBitmapFromUrl(String url) {
		HttpURLConnection con=null;
		try {
			con=(HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each give up after 10 seconds, and the catch below then
			// returns null.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			try (InputStream in=con.getInputStream()) {
				return BitmapFactory.decodeStream(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con!=null) {
				con.disconnect();
			}
		}
	}
	
	/**
	 * Takes the key form, not the URL. The saved file stays, so the next request for that URL
	 * reloads the image from disk.
	 */
	public void removeBitmapToMemoryCache(String key) {
		mMemoryCache.remove(key);
	}
}
