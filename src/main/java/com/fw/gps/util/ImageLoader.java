/*
 * One process-wide loader serves all callers. displayThumbnail first looks the URL plus requested
 * size up in an LRU memory cache; on a miss it shows the placeholder, runs fetch and decode on a
 * pool of three threads, and posts the bitmap back to the main thread. pending maps each ImageView
 * to the key it asked for last, so a recycled view that was given another URL in the meantime
 * ignores the older result, and its weak keys let views that are gone be collected. Both pending
 * and the cache are touched by displayThumbnail and by the posted callbacks, so callers must stay
 * on the main thread.
 */
package com.fw.gps.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads images from URLs on worker threads into ImageViews, with a memory cache. The placeholder
 * shows until the image arrives; a view that is given another URL meanwhile keeps the newer one.
 */
public class ImageLoader {
	private static ImageLoader instance;

	private LruCache<String, Bitmap> cache;
	private Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
	/**
	 * At most three downloads run at once; further requests wait in the executor's queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	private ImageLoader() {
		// An eighth of the heap, counted in KB.
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024;
			}
		};
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void displayImage(ImageView view, String url, int placeholderRes) {
		displayThumbnail(view, url, placeholderRes, 0, 0);
	}

	/** Decodes the image scaled down by a power of two while it stays at least width x height (0 = full size). */
	public void displayThumbnail(final ImageView view, final String url, int placeholderRes, final int width, final int height) {
		// The size is part of the key, so the same URL at another thumbnail size is fetched and
		// cached separately; a full-size request ends in "#0x0".
		final String key = url + "#" + width + "x" + height;
		pending.put(view, key);
		Bitmap cached = cache.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (placeholderRes != 0) {
			view.setImageResource(placeholderRes);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(fetch(url), width, height);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// When fetch or decode fails, the placeholder stays and nothing is cached,
						// so a later call for the same key tries again.
						if (bitmap != null) {
							cache.put(key, bitmap);
							if (key.equals(pending.get(view))) {
								view.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		});
	}

	private static byte[] fetch(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// getInputStream throws for an error status, and the catch turns that into null, which
			// decode passes on.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap decode(byte[] data, int width, int height) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// Example: a 1600x1200 image requested at 300x300. The halves 800x600 and 400x300 both
			// still cover the request but 200x150 does not, so sample ends at 4.
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
