/*
 * Each download records the URL as the view's latest request and clears the view, then loads
 * either inline or on a pool of three threads and posts the bitmap back to the main thread. On
 * delivery the shared REQUESTS map, guarded by its own lock, is checked so that a load which is no
 * longer the latest for its view is dropped; its weak keys let discarded views fall out without
 * cleanup.
 */
package de.renvonia.apps.gutscheinbuch.util.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import de.renvonia.apps.gutscheinbuch.util.BitmapUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images into ImageViews. In CORRECT mode the image is fetched off the main thread
 * and only the last request made for a view is shown, since list rows are recycled. In
 * NO_ASYNC_TASK mode the image is fetched on the calling thread. A missing URL or a failed fetch
 * leaves the view empty.
 */
public class ImageDownloader {

	public enum Mode {
		NO_ASYNC_TASK, CORRECT
	}

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/** The last URL asked for each view. */
	private static final Map<ImageView, String> REQUESTS = new WeakHashMap<ImageView, String>();

	private Mode mode = Mode.CORRECT;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/** width and height -1 keep the image's own size. */
	public void download(final String url, final ImageView imageView, final int width, final int height) {
		synchronized (REQUESTS) {
			// The URL is recorded before the null check, so a null URL still replaces the view's
			// earlier request, and that pending load is discarded when it arrives.
			REQUESTS.put(imageView, url);
		}
		imageView.setImageDrawable(null);
		if (url == null) {
			return;
		}
		if (mode == Mode.NO_ASYNC_TASK) {
			imageView.setImageBitmap(load(url, width, height));
			return;
		}
		EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url, width, height);
				MAIN.post(new Runnable() {
					public void run() {
						synchronized (REQUESTS) {
							// Compares against the latest request: if download(a) and then
							// download(b) ran on the same view, the bitmap for a arrives, finds b
							// and is not shown.
							if (!url.equals(REQUESTS.get(imageView))) {
								return;
							}
						}
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private static Bitmap load(String url, int width, int height) {
		try {
			Bitmap bitmap = BitmapUtils.getRemoteImage(new URL(url));
			// Any non-positive width or height keeps the original size, not only -1; both must be
			// above zero for the image to be resized.
			if (width > 0 && height > 0) {
				bitmap = BitmapUtils.resizeBitmap(bitmap, width, height, false, true);
			}
			return bitmap;
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
