package de.renvonia.apps.gutscheinbuch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BitmapUtils {

	/**
	 * 
	 * @param context
	 *            pass a context to make resources available
	 * @param resource
	 *            the R.drawable.* value
	 * @param targetHeight
	 *            the target height, only logged
	 * @param targetWidth
	 *            the target width, only logged
	 * @return the desired bitmap or null if it was not loadable
	 */
	public static Bitmap resizeBitmapUsingBitmapFactory(Context context,
			int resource, int targetHeight, int targetWidth) {

		// The target sizes are only logged. They do not influence decoding.
		Logger.d("resizeBitmapUsingBitmapFactory   resource: " + resource + "    targetHeight: " + targetHeight + "   targetWidth: " + targetWidth);
		
		// Get the dimensions of the bitmap

		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

		// first get the original size and write this to the options
		bmpFactoryOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this returns no bitmap and only fills outHeight and
		// outWidth.
		BitmapFactory.decodeResource(context.getResources(), resource,
				bmpFactoryOptions);

		final int height = bmpFactoryOptions.outHeight;
		final int width = bmpFactoryOptions.outWidth;

		if (height * width * 2 >= 16384) {
			bmpFactoryOptions.inSampleSize = 1;
		}

		// Decode the bitmap with inSampleSize set
		bmpFactoryOptions.inJustDecodeBounds = false;
		bmpFactoryOptions.inTempStorage = new byte[16384];

		// Returns null if the resource cannot be decoded.
		return BitmapFactory.decodeResource(context.getResources(), resource,
				bmpFactoryOptions);
	}

	/**
	 * Resize a given bitmap
	 * 
	 * @param orgBitmap
	 *            the original bitmap
	 * @param newWidth
	 *            the new width of the image
	 * @param newHeight
	 *            the new height of the image
	 * @param fullscreen
	 *            if set to true it will try to fill all new space thus scaling
	 *            and cutting the shortest axe to fit
	 * @param keepAspectRatio
	 *            if set to true it will respect the aspect ratio resulting in
	 *            possible white space
	 * @return the scaled bitmap
	 */

	public static Bitmap resizeBitmap(Bitmap orgBitmap, int newWidth,
			int newHeight, boolean fullscreen, boolean keepAspectRatio) {

		// A null input yields null rather than an exception.
		if (orgBitmap == null) {
			return null;
		}

		Bitmap scaledBitmap;

		int width = orgBitmap.getWidth();
		int height = orgBitmap.getHeight();

		int targetWidth = newWidth;
		int targetHeight = newHeight;

		float scaleWidth = ((float) targetWidth) / width;
		float scaleHeight = ((float) targetHeight) / height;

		// Fit inside: the smaller factor wins. For example, 200x100 into 100x100 gives both
		// factors 0.5, so the result is 100x50.
		if (keepAspectRatio && !fullscreen) {
			if (scaleWidth < scaleHeight) {
				scaleHeight = scaleWidth;
			} else {
				scaleWidth = scaleHeight;
			}
		}

		// Fill: the larger factor wins. The same 200x100 into 100x100 keeps factor 1.0, giving
		// 200x100 before the crop.
		if (keepAspectRatio && fullscreen) {
			if (scaleWidth < scaleHeight) {
				scaleWidth = scaleHeight;
			} else {
				scaleHeight = scaleWidth;
			}
		}

		// Prepare matrix-transformation - actually scaling
		Matrix matrix = new Matrix();
		matrix.preScale(scaleWidth, scaleHeight);

		scaledBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(),
				orgBitmap.getHeight(), matrix, true);
		
		// The crop starts at the top-left corner, not the centre. The scaled bitmap must be at
		// least newWidth by newHeight, or createBitmap throws.
		if (fullscreen) {
			// we need to cut
			scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, newWidth,
					newHeight);
		}

		return scaledBitmap;
	}

	/**
	 * Take a URL of an image and load that into a new bitmap object
	 * 
	 * @param picURL
	 *            the URL to the Image as URL object
	 * @return the new bitmap object
	 */
	public static Bitmap getRemoteImage(URL picURL) {
		// Blocking network I/O, so this must not run on the main thread. It returns null on
		// IOException or when the data is not a decodable image.
		Bitmap bm = null;
		try {
			URLConnection conn = picURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (IOException e) {
			Logger.d("Failed to download image at URL: " + picURL.toString());
			e.printStackTrace();
		}

		return bm;
	}

	/**
	 * Get a bitmap from a File located on storage
	 * 
	 * @param filePath
	 *            the filepath or file object to the file
	 * @return the new bitmap object
	 */
	public static Bitmap getBitmapFromFile(String filePath) {

		BitmapFactory.Options opts = new BitmapFactory.Options();

		// filePath is relative to the Gutscheinbuch folder on external storage. Returns null if
		// the file is missing or undecodable.
		Bitmap bm = BitmapFactory.decodeFile(
				Environment.getExternalStorageDirectory() + "/Gutscheinbuch/"
						+ filePath, opts);

		return bm;
	}

	/**
	 * This create the .nomedia file that prevents other apps to be included in
	 * the system media database
	 * 
	 * @return true if default storage writable false if not
	 * @throws IOException
	 *             on write error
	 */
	public static boolean createTheNoMediaFile() throws IOException {
		// The return value reports only the storage state. The folder and file are attempted
		// regardless.
		boolean mExternalStorageWriteable;
		
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}

		File f = new File(Environment.getExternalStorageDirectory()
				+ "/Gutscheinbuch");
		// The folder must exist before .nomedia can be created inside it.
		f.mkdirs();
		
		File g = new File(Environment.getExternalStorageDirectory()
				+ "/Gutscheinbuch/.nomedia");
		// Returns false without error if the file already exists. It throws IOException if it
		// cannot be written.
		g.createNewFile();
		
		return mExternalStorageWriteable;
	}
}
