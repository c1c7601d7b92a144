/*
 * Shows the extra links for one voucher or offer taken from the shared cache: pictures, video,
 * menu and company profile, plus Twitter and Facebook sharing for vouchers. onCreate picks the
 * mode from the starting intent, copies the item's image list and URLs into fields, and hides each
 * link row whose source is null or empty. Click handlers then read those fields: menu and profile
 * pages open in ActivityWeb, pictures in ActivityVendorImages, and the video in whatever app
 * handles its URL. Tweet text is built in onCreateDialog and handed to ActivityTwitter, while
 * Facebook posting runs through authorize and the listener callbacks on this class.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.datatypes.Offer;
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing Facebook.DialogListener lets this activity receive both the login result and the
 * publish-dialog result through onComplete, onFacebookError, onError and onCancel.
 */
public class ActivityMore extends Activity implements Facebook.DialogListener {

	/**
	 * Id passed to showDialog; onCreateDialog switches on it to build the tweet confirmation.
	 */
	private static final int DIALOG_TWITTER = 1;
	/**
	 * Stays MODE_VOUCHER when the starting intent carries no extras.
	 */
	private Mode mode = Mode.MODE_VOUCHER;
	private VoucherPartnerItem mVoucher;
	private Offer mOffer;
	/**
	 * The intent that started this screen, forwarded to ActivityTwitter under "callback" in
	 * gotoTwitter.
	 */
	private Intent mCallbackIntent;
	private FrameLayout mFrameLayoutButtonPictures;
	private FrameLayout mFrameLayoutButtonVideo;
	private FrameLayout mFrameLayoutButtonMenu;
	private FrameLayout mFrameLayoutButtonCompanyProfile;

	private int mOfferId;

	private int mCouponId;

	private Button mButtonMorePics;
	private Button mButtonVideo;
	private Button mButtonCompanyProfile;
	private Button mButtonMenu;
	private String mMenuUrl;
	private String mCompanyProfileUrl;
	private String mVideoUrl;
	private List<String> mImages;
	private int mSubsidaryId;
	/**
	 * Built by onCreateDialog and read by gotoTwitter, so the dialog must exist before its OK
	 * button can send the text.
	 */
	private String tweetStr;
	private Button mButtonTwitter;
	private Button mButtonFacebook;
	/**
	 * Null until the first Facebook tap; doFacebook creates it, and later taps reuse it while its
	 * session is valid.
	 */
	private Facebook facebookClient;
	private FrameLayout mFrameLayoutMoreDivider;
	private FrameLayout mFrameLayoutMoreButtonFacebook;
	private FrameLayout mFrameLayoutMoreButtonTwitter;

	private enum Mode {
		MODE_VOUCHER, MODE_OFFER
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.d("ActivityMore  onCreate");

		mCallbackIntent = getIntent();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_more);

		mFrameLayoutButtonPictures = (FrameLayout) findViewById(R.id.FrameLayoutMoreButtonPictures);
		mFrameLayoutButtonVideo = (FrameLayout) findViewById(R.id.FrameLayoutMoreButtonVideo);
		mFrameLayoutButtonMenu = (FrameLayout) findViewById(R.id.FrameLayoutMoreButtonMenu);
		mFrameLayoutButtonCompanyProfile = (FrameLayout) findViewById(R.id.FrameLayoutMoreButtonCompanyProfile);

		mButtonVideo = (Button) findViewById(R.id.ButtonMoreVideo);
		mButtonCompanyProfile = (Button) findViewById(R.id.ButtonMorePortrait);
		mButtonMorePics = (Button) findViewById(R.id.ButtonMorePics);
		mButtonMenu = (Button) findViewById(R.id.ButtonMoreMenu);
		mButtonTwitter = (Button) findViewById(R.id.ButtonTwitter);
		mButtonFacebook = (Button) findViewById(R.id.ButtonFacebook);

		mFrameLayoutMoreDivider = (FrameLayout) findViewById(R.id.FrameLayoutMoreDivider);
		mFrameLayoutMoreButtonFacebook = (FrameLayout) findViewById(R.id.FrameLayoutMoreButtonFacebook);
		mFrameLayoutMoreButtonTwitter = (FrameLayout) findViewById(R.id.FrameLayoutMoreButtonTwitter);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The mode depends only on whether the "offers" key exists, not on its value; gotoMaps
			// and gotoCompanyProfile put true there when sending an offer on.
			if (!extras.containsKey("offers")) {
				mode = Mode.MODE_VOUCHER;
				mSubsidaryId = extras.getInt("subsid");
				mCouponId = extras.getInt("coupid");
				// The voucher is looked up by coupon id and subsidiary id together, so both extras
				// must match a cached entry.
				mVoucher = CacheDataManager.getInstance().findVoucherPartnerItemByCouponIdAndSubsidaryId(mCouponId, mSubsidaryId);
				mImages = mVoucher.vendorImages;

				Logger.d("ActivityMore onResume  mVoucher.partnerName = " + mVoucher.partnerName);
				Logger.d("ActivityMore onResume  mVoucher.mCouponId = " + mVoucher.couponId);

				if (mImages != null)
					for (String item : mImages)
						Logger.d("ActivityMore onResume mode = Mode.MODE_VOUCHER: mImages: " + item);
				mCompanyProfileUrl = mVoucher.vendorUPUrl;
				mVideoUrl = mVoucher.videoUrl;
				mMenuUrl = mVoucher.vendorMenuUrl;
			} else {
				mode = Mode.MODE_OFFER;
				mOfferId = extras.getInt("offid");
				mSubsidaryId = extras.getInt("subsid");
				// Offers come from a separate cached list, keyed by offer id and subsidiary id.
				mOffer = CacheDataManager.getInstance().getCachedOfferItemsList().findItemByOfferIdAndSubsidaryId(mOfferId, mSubsidaryId);
				mImages = mOffer.images;
				mCompanyProfileUrl = mOffer.vendorUPUrl;
				mVideoUrl = mOffer.videoUrl;
				mMenuUrl = mOffer.vendorMenuUrl;
				// Facebook und Twitter nur im Mode MODE_VOUCHER
				mFrameLayoutMoreButtonFacebook.setVisibility(View.GONE);
				mFrameLayoutMoreButtonTwitter.setVisibility(View.GONE);
				// The divider is hidden too, so no separator is left once both sharing rows are
				// gone.
				mFrameLayoutMoreDivider.setVisibility(View.GONE);
			}
		}

		// Each of the four link rows follows the same rule: a null or empty source hides the whole
		// FrameLayout row rather than just the button, and only a non-empty source gets a click
		// handler.
		if (mMenuUrl != null) {
			if (mMenuUrl.length() > 0) {
				mButtonMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The menu reuses the company-profile path, so it opens in ActivityWeb
						// with the menu title as its header.
						gotoCompanyProfile(mMenuUrl, getResources().getString(R.string.speisekarte));
					}
				});
			} else
				mFrameLayoutButtonMenu.setVisibility(View.GONE);
		} else
			mFrameLayoutButtonMenu.setVisibility(View.GONE);

		if (mVideoUrl != null) {
			if (mVideoUrl.length() > 0) {
				mButtonVideo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Video links go to an external viewer through ACTION_VIEW rather than to
						// ActivityWeb.
						gotoUrl(mVideoUrl);
					}
				});
			} else
				mFrameLayoutButtonVideo.setVisibility(View.GONE);
		} else
			mFrameLayoutButtonVideo.setVisibility(View.GONE);

		if (mCompanyProfileUrl != null) {
			if (mCompanyProfileUrl.length() > 0) {
				mButtonCompanyProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.d("OnClickListener(): mButtonCompanyProfile");
						gotoCompanyProfile(mCompanyProfileUrl, getResources().getString(R.string.unternehmensportrait));
					}
				});
			} else
				mFrameLayoutButtonCompanyProfile.setVisibility(View.GONE);
		} else
			mFrameLayoutButtonCompanyProfile.setVisibility(View.GONE);

		if (mImages != null) {
			if (mImages.size() > 0) {
				mButtonMorePics.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.d("OnClickListener(): mButtonMorePics");
						gotoVendorImages(mImages, getResources().getString(R.string.bilder));
					}
				});
			} else
				mFrameLayoutButtonPictures.setVisibility(View.GONE);
		} else
			mFrameLayoutButtonPictures.setVisibility(View.GONE);

		mButtonTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mButtonTwitter");
				// showDialog calls onCreateDialog only on first use for this activity instance and
				// reuses that dialog afterwards, so the tweet text is built once.
				showDialog(DIALOG_TWITTER);
			}
		});

		mButtonFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFacebook();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_more, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Ids not listed leave handled false, so the item is reported as not consumed.
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.menuItemMap:
				gotoMaps();
				handled = true;
				break;
			case R.id.menuItemVoucher:
				// Closing this screen returns to the one below it in the back stack.
				finish();
				handled = true;
				break;
			case R.id.menuItemMore:
				// This screen is already showing, so the item is consumed with no action.
				handled = true;
				break;
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TWITTER:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String tweetHtt = null;
				if (mode == Mode.MODE_VOUCHER) {
					tweetStr = getResources().getString(R.string.twitter_post).replace(":desc", mVoucher.shortDescription)
							.replace(":name", mVoucher.partnerName).concat(" ");

					// replaceAll reads ":id" as a regex, which matches it literally; for coupon id
					// 42 the placeholder becomes "42/".
					tweetHtt = getResources().getString(R.string.twitter_http).replaceAll(":id", mVoucher.couponId + "/");
				} else {
					tweetStr = getResources().getString(R.string.twitter_post).replace(":desc", mOffer.title).replace(":name", mOffer.companyName)
							.concat(" ");

					tweetHtt = getResources().getString(R.string.twitter_http).replaceAll(":id", mOffer.offerID + "/");
				}

				// Keeps the whole tweet at no more than 140 characters. With a 120-character text
				// and a 30-character link, 150 exceeds 140, len is 136 - 30 = 106, and the 106
				// kept characters plus "... " plus the link give exactly 140.
				if (tweetStr.length() + tweetHtt.length() > 140) {
					final int len = 136 - tweetHtt.length();
					tweetStr = tweetStr.substring(0, len).concat("... ");
				}

				tweetStr = tweetStr.concat(tweetHtt);

				builder.setTitle("Twitter");
				builder.setMessage(tweetStr);
				// The dialog cannot be cancelled, so the user must pick OK or cancel; OK closes it
				// and starts ActivityTwitter.
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						gotoTwitter();
					}
				}).setNegativeButton(getResources().getString(R.string.abbrechen), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;
		}
		return dialog;
	}

	private void doFacebook() {

		// With a valid session the button logs out. Otherwise a new client is created and
		// authorize runs with an empty permission list, reporting back to onComplete or the error
		// callbacks.
		if (facebookClient != null && facebookClient.isSessionValid()) {
			try {
				facebookClient.logout(ActivityMore.this);

			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			facebookClient = new Facebook("YOUR_FACEBOOK_APP_ID");

			facebookClient.authorize(ActivityMore.this, new String[] {}, ActivityMore.this);

		}

	}

	@Override
	public void onComplete(final Bundle values) {

		// This callback receives both the authorize result and the stream.publish result. An empty
		// bundle, or one holding post_id, is skipped, so a finished post does not open another
		// publish dialog.
		if (!values.isEmpty()) {
			if (!values.containsKey("post_id")) {
				try {
					final Bundle parameters = new Bundle();
					String fbStr = "CouponShop.example Android App ";

					String fbHtt = null;

					// The message is a fixed prefix, then the post template with coupon id,
					// description and partner name filled in, a newline, and the link template; it
					// reads only mVoucher, since the sharing rows are hidden in offer mode.
					fbHtt = getResources().getString(R.string.twitter_post).replaceAll(":id", mVoucher.couponId + "/")
							.replace(":desc", mVoucher.shortDescription).replace(":name", mVoucher.partnerName).concat("\n");

					fbHtt += getResources().getString(R.string.twitter_http).replaceAll(":id", mVoucher.couponId + "/");
					fbStr += fbHtt;
					parameters.putString("message", fbStr);
					facebookClient.dialog(ActivityMore.this, "stream.publish", parameters, ActivityMore.this);

				} catch (final Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	@Override
	public void onFacebookError(final FacebookError e) {
		e.printStackTrace();

	}

	@Override
	public void onError(final DialogError e) {
		e.printStackTrace();
	}

	@Override
	public void onCancel() {

	}

	/**
	 * Sends the same mode keys the map reads: the offer in offer mode, else the voucher.
	 */
	private void gotoMaps() {

		final Intent intent = new Intent(ActivityMore.this, ActivityMap.class);
		intent.putExtra("subsid", mSubsidaryId);
		if (mode == Mode.MODE_OFFER) {
			intent.putExtra("offers", true);
			intent.putExtra("offid", mOfferId);
		} else {
			intent.putExtra("coupid", mCouponId);
		}
		startActivity(intent);
	}

	private void gotoVendorImages(final List<String> vendorImages, final String headerTitle) {

		final Intent intent = new Intent(ActivityMore.this, ActivityVendorImages.class);
		intent.putStringArrayListExtra("vendorImages", (ArrayList<String>) vendorImages);
		intent.putExtra("headertitle", headerTitle);
		startActivity(intent);
	}

	private void gotoCompanyProfile(final String url, final String header) {

		final Intent intent = new Intent(ActivityMore.this, ActivityWeb.class);

		// Sends the same mode keys as gotoMaps so the web screen can identify the item; the URL
		// travels under "https" whatever its scheme.
		if (mode == Mode.MODE_OFFER) {
			intent.putExtra("offers", true);
			intent.putExtra("offid", mOfferId);
		} else {
			intent.putExtra("coupid", mCouponId);
		}
		intent.putExtra("subsid", mSubsidaryId);
		intent.putExtra("https", url);
		intent.putExtra("pageTitle", header);
		startActivity(intent);
	}

	private void gotoTwitter() {

		final Intent intent = new Intent(ActivityMore.this, ActivityTwitter.class);

		intent.putExtra("callback", mCallbackIntent);
		intent.putExtra("tweet", tweetStr);
		startActivity(intent);
		// This screen finishes after starting the Twitter screen, which receives the original
		// starting intent under "callback".
		finish();
	}

	private void gotoUrl(final String url) {

		// The system picks the app that handles the URL's scheme.
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
}
