/*
 * Shows the vendor image URLs from the "vendorImages" extra in a Gallery, one downloaded image per
 * item. Next and back buttons step the selection by one. The selection listener enables or
 * disables each button depending on whether the current image is first or last. With a single
 * image, both navigation frames are hidden and the content gets a different background.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class ActivityVendorImages extends Activity {
	private Gallery mGallery;
	private Button mButtonNext;
	private Button mButtonBack;
	private TextView mTextViewHeader;
	private ArrayList<String> mVendorImageBundle;
	private LinearLayout mLinearLayoutContent;
	private FrameLayout mFrameLayoutBack;
	private FrameLayout mFrameLayoutNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("ActivityVendorImages  onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vendor_images);

		mVendorImageBundle = getIntent().getStringArrayListExtra("vendorImages");

		mTextViewHeader = (TextView) findViewById(R.id.TextViewVendorImagesHeader);
		mButtonNext = (Button) findViewById(R.id.ButtonVendorImagesNext);
		mButtonBack = (Button) findViewById(R.id.ButtonVendorImagesBack);
		mGallery = (Gallery) findViewById(R.id.GalleryVendorImages);
		mLinearLayoutContent = (LinearLayout) findViewById(R.id.LinearLayoutVendorImagesContentDetails);
		mFrameLayoutBack = (FrameLayout) findViewById(R.id.FrameLayoutVendorImagesBack);
		mFrameLayoutNext = (FrameLayout) findViewById(R.id.FrameLayoutVendorImagesNext);

		mTextViewHeader.setText(getResources().getString(R.string.bilder));

		for (String item : mVendorImageBundle)
			Logger.d("mVendorImageBundle: " + item);

		ImageAdapter adapter = new ImageAdapter(this, mVendorImageBundle);
		adapter.getImageDownloader().setMode(ImageDownloader.Mode.CORRECT);

		// One image needs no navigation, so both button frames are removed from the layout.
		if (mVendorImageBundle.size() == 1) {
			mLinearLayoutContent.setBackgroundResource(R.drawable.background_white_shadow);
			mFrameLayoutBack.setVisibility(View.GONE);
			mFrameLayoutNext.setVisibility(View.GONE);
		}

		mGallery.setAdapter(adapter);

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.d("onItemSelected: " + position);

				// With three images: position 0 disables back, position 2 disables next, and
				// position 1 enables both.
				if (position == mGallery.getCount() - 1)
					mButtonNext.setEnabled(false);
				else
					mButtonNext.setEnabled(true);

				if (position == 0)
					mButtonBack.setEnabled(false);
				else
					mButtonBack.setEnabled(true);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mButtonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mButtonNext");
				// The bounds checks keep the selection inside 0..count-1 even if a button is still
				// enabled.
				if (mGallery.getSelectedItemPosition() < mGallery.getCount() - 1)
					mGallery.setSelection(mGallery.getSelectedItemPosition() + 1, true);
			}
		});

		mButtonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mButtonBack");
				if (mGallery.getSelectedItemPosition() > 0)
					mGallery.setSelection(mGallery.getSelectedItemPosition() - 1, true);
			}
		});

	}

	/**
	 * Serves the URL list to the Gallery. Each view is a new full-size ImageView, filled by the
	 * shared downloader.
	 */
	public class ImageAdapter extends BaseAdapter {

		private final ImageDownloader imageDownloader;
		private Context mContext;
		private List<String> mImageUrls;

		public ImageAdapter(Context c, List<String> objects) {
			this.imageDownloader = new ImageDownloader();
			mContext = c;
			mImageUrls = objects;
		}

		public ImageDownloader getImageDownloader() {
			return this.imageDownloader;
		}

		public int getCount() {
			return mImageUrls.size();
		}

		/**
		 * Returns the position itself, not the URL; the URL is read only in getView.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		int mGalleryItemBackground;

		public View getView(int position, View convertView, ViewGroup parent) {
			Logger.d("getView: position:" + position);

			ImageView i = new ImageView(mContext);

			i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			i.setScaleType(ImageView.ScaleType.CENTER);
			imageDownloader.download(mImageUrls.get(position), i, -1, -1);

			return i;
		}

	}
}
