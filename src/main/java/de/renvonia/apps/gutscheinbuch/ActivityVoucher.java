/*
 * Shows one voucher, looked up in the shared cache by the coupon and subsidiary ids from the
 * starting intent, and lets the user redeem it or toggle it on the leaflet. onResume reloads the
 * item into mVoucher, and fillInData renders it in one of two layouts: the overview, or, when the
 * intent carries showredeemed, the redeemed voucher with its code, barcode and validity. Redeeming
 * runs redeemVoucher, a confirmation dialog, sendRedeemVoucherToServer and RedeemCouponTask; on a
 * redeemed status the updated item is written back to the cache and a new instance of this
 * activity opens in redeemed mode. The favorites menu item runs addToLeaflet and
 * ChangeStateOnLeafletTask, whose status flips mVoucher.alreadyOnLeaflet, which the options menu
 * reads. When no user is known, LoginHelper is asked to force a login; for the leaflet the intent
 * is first tagged with addleaf, so onCreate of an instance started from it resumes the request.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.CalculationUtils;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.LoginHelper;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import org.json.JSONException;

/**
 * Most fields are set in onCreate, but mVoucher is only set by loadVoucher. onResume calls
 * loadVoucher every time, and onCreate calls it only on the addleaf path. The click, menu and
 * dialog handlers read mVoucher, so they rely on it having been loaded first.
 */
public class ActivityVoucher extends Activity
{
	/**
	 * Cached voucher currently shown. It is replaced on every resume and by the parsed server
	 * answer after a redemption, and its alreadyOnLeaflet flag is flipped after a leaflet change.
	 */
	private VoucherPartnerItem mVoucher;

	/**
	 * Extras of the starting intent, read in onCreate; the ids, showredeemed and addleaf all come
	 * from it.
	 */
	private Bundle mBundle;
	private String mCategoryId;
	/**
	 * Both ids come from the subsid and coupid extras and stay 0 when either extra is missing.
	 * They key the cache lookup, the extras passed to other screens and the network calls; a
	 * subsidiary of Integer.MIN_VALUE is sent as no subsidiary when redeeming.
	 */
	private int mSubsidaryId;
	private int mCouponId;

	private ImageView mImageViewMail;
	private ImageView mImageViewPhone;
	private ImageView mImageViewCode;
	private ImageView mImageViewLogo;
	private ImageView mImageViewGutscheinbuchLogo;

	private TextView mTextViewVoucherName;
	private TextView mTextViewVoucherAddress;
	private TextView mTextViewVoucherNumber;
	private TextView mTextViewVoucherDealDetails;
	private TextView mTextViewVoucherDeal;
	private TextView mTextViewVoucherDetails;
	private TextView mTextViewVoucherDetails2;
	private TextView mTextViewVoucherDetails3;
	private TextView mTextViewVoucherRedeemTime;
	private TextView mTextViewVoucherRedeemCode;
	private TextView mTextViewVoucherInfo;
	private TextView mTextViewVoucherHeader;
	private TextView mTextViewButtonRedeem;

	private Button mButtonDone;
	private Button mButtonRedeem;
	private Button mButtonRules;

	private FrameLayout mFrameLayoutVoucherButtonRedeem;
	private FrameLayout mFrameLayoutVoucherInfoArea;
	private FrameLayout mFrameLayoutVoucherDividerAvailable;
	private FrameLayout mFrameLayoutVoucherDivider1;
	private FrameLayout mFrameLayoutVoucherDivider2;
	private FrameLayout mFrameLayoutVoucherRedeemed;
	private FrameLayout mFrameLayoutVoucherRedeem;
	
	private LinearLayout mLinearLayoutVoucherContentButtons;
	private LinearLayout mLinearLayoutVoucherContentDetails;
	
	/**
	 * Display density and the 16 dp padding derived from it in onCreate; only the redeemed layout
	 * uses them, for the padding of the details block.
	 */
	private float pixelConversionScale;
	private int padding;

	/**
	 * Set only in redeemed mode, from the logo's background, and started once the window focus
	 * changes.
	 */
	private AnimationDrawable mGutscheinbuchLogoAnimation;

	/**
	 * Shared by every image load of this screen: logo, code image and barcode image.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each dialog needs its own value.
	 */
	private static final int DIALOG_REDEEM_VOUCHER_FREE = 0;
	private static final int DIALOG_REDEEM_VOUCHER = 1;
	private static final int DIALOG_NOT_ENOUGH_CREDITS = 5;
	private static final int DIALOG_VALID_VOUCHER = 6;
	private static final int DIALOG_ADD_TO_LEAFLET = 7;
	private static final int DIALOG_ERROR = 8;
	private static final int DIALOG_REMOVE_FROM_LEAFLET = 9;
	private static final int DIALOG_SERVER_RESPONSE_NOT_REDEEMABLE = 10;
	private static final int DIALOG_VERIFY_CREDS = 11;

	/**
	 * Selects the redeemed layout in fillInData; false unless the intent sets showredeemed.
	 */
	private boolean showValidVoucher = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, as Android rejects window features requested after the
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_voucher);

		// Widgets are looked up before listeners are attached, because setupListeners dereferences
		// the fields that setupWidgets assigns.
		setupWidgets();
		setupListeners();

		mBundle = this.getIntent().getExtras();

		// Analytics event for opening the details; the coupon id is reported as text, or a
		// placeholder text when coupid is absent.
		if (mBundle != null && mBundle.containsKey("coupid")) {
			Apsalar.event("xx_contentItemDetails", "Typ", "Coupon", "ID", Integer.toString(mBundle.getInt("coupid")));
		} else {
			Apsalar.event("xx_contentItemDetails", "Typ", "Coupon", "ID", "No ID found");
		}

		// showredeemed is set by gotoRedeemedVoucher; only in that mode does the logo get its
		// animation drawable.
		if (mBundle.containsKey("showredeemed")) {
			showValidVoucher = mBundle.getBoolean("showredeemed");

			mImageViewGutscheinbuchLogo.setBackgroundResource(R.drawable.gutscheinbuch_logo_animation);
			mGutscheinbuchLogoAnimation = (AnimationDrawable) mImageViewGutscheinbuchLogo.getBackground();
		}

		// Both extras are required; if one is missing the ids keep their default 0, and
		// loadVoucher looks up the cache with those.
		if (mBundle.containsKey("coupid")
				&& mBundle.containsKey("subsid")) {
			mCouponId = mBundle.getInt("coupid");
			mSubsidaryId = mBundle.getInt("subsid");

			Logger.d("bundle.containsKey(GutscheinbuchSettings.EXTRA_COUPON_ID): "
					+ mBundle.getInt("coupid")
					+ " && bundle.containsKey(GutscheinbuchSettings.EXTRA_SUBSIDARY_ID): "
					+ mBundle.getInt("subsid"));

		} else {
			Logger.d("ActivityVoucher: NO VOUCHER CREATED   ERROR POS 1");

		}

		Logger.d("ActivityVoucher    mCategoryId: " + mCategoryId + "  mSubsidaryId: " + mSubsidaryId
				+ "   mCouponId: " + mCouponId);
		
		pixelConversionScale = getResources().getDisplayMetrics().density;
		// 16 dp in pixels, e.g. density 1.5 gives (int) 24.0 = 24 and density 2.0 gives 32.
		padding = (int) (16 * pixelConversionScale);
		
		// addToLeaflet puts this extra on the intent it hands to LoginHelper, so that intent
		// carries the pending leaflet request. It is carried out on the first creation only, not
		// again when the screen is recreated, e.g. on rotation.
		if(mBundle.containsKey("addleaf") && savedInstanceState == null){
			Logger.d("ActivityVoucher    mCategoryId: " + mCategoryId + "  mSubsidaryId: " + mSubsidaryId
					+ "   mCouponId: " + mCouponId);
			
			// the voucher is otherwise only loaded in onResume
			loadVoucher();
			// With a user present this starts ChangeStateOnLeafletTask; without one it tags the
			// intent again, forces a login and finishes this screen.
			addToLeaflet();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{

		// The animation exists only in redeemed mode. Starting it here rather than in onCreate
		// waits until the view is attached to a shown window; it is started again on every focus
		// change, gained or lost.
		if (mGutscheinbuchLogoAnimation != null) {
			mGutscheinbuchLogoAnimation.start();
		}

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume()
	{
		// The voucher is reloaded from the cache on every resume, so changes written there while
		// another screen was on top, such as after a redemption, show when this screen returns.
		loadVoucher();
		fillInData();

		super.onResume();
	}

	private void loadVoucher()
	{

		// Looks the item up by the ids read in onCreate; the result replaces whatever item was
		// held before.
		mVoucher = CacheDataManager.getInstance().findVoucherPartnerItemByCouponIdAndSubsidaryId(mCouponId,
				mSubsidaryId);

		logVoucher();
	}

	/**
	 * Debug dump of the voucher fields that decide which layout, texts and buttons fillInData
	 * shows.
	 */
	private void logVoucher()
	{
		Logger.d("-------------------------------------------------------------------------------------------");
		Logger.d("-------------------------------------------------------------------------------------------");

		Logger.d("showValidVoucher: " + showValidVoucher);

		Logger.d("mCategoryId: " + mCategoryId + "  mSubsidaryId: " + mSubsidaryId + "   mCouponId: " + mCouponId);

		Logger.d("PartnerName: " + mVoucher.partnerName);
		Logger.d("reedemedCount " + mVoucher.reedemedCount);
		Logger.d("isRedeemable " + mVoucher.isRedeemable);
		Logger.d("code " + mVoucher.code);
		Logger.d("completeCode " + mVoucher.completeCode);
		Logger.d("barcodeImage " + mVoucher.barcodeImage);
		Logger.d("hasValidCoupon " + mVoucher.hasValidCoupon);
		Logger.d("isLastMinute " + mVoucher.isLastMinute);
		Logger.d("isGratis " + mVoucher.isGratis);
		Logger.d("price " + mVoucher.price);
		Logger.d("isTip " + mVoucher.isTip);
		Logger.d("isNew " + mVoucher.isNew);
		Logger.d("couponValidTo " + mVoucher.couponValidTo);
		Logger.d("codeImage " + mVoucher.codeImage);
		Logger.d("mapIcon " + mVoucher.mapIcon);
		Logger.d("videoUrl " + mVoucher.videoUrl);
		Logger.d("validUnitl " + mVoucher.validUntil);
		Logger.d("-------------------------------------------------------------------------------------------");
		Logger.d("-------------------------------------------------------------------------------------------");
	}

	/**
	 * Resolves the views of activity_voucher. The redeem-time text view is not resolved here but
	 * only in the redeemed branch of fillInData.
	 */
	private void setupWidgets()
	{
		mImageViewMail = (ImageView) findViewById(R.id.ImageViewVoucherMail);
		mImageViewPhone = (ImageView) findViewById(R.id.ImageViewVoucherPhoneCall);
		mImageViewGutscheinbuchLogo = (ImageView) findViewById(R.id.ImageViewVoucherGutscheinbuchLogo);

		mButtonDone = (Button) findViewById(R.id.ButtonVoucherRedeemDone);
		mButtonRedeem = (Button) findViewById(R.id.ButtonVoucherRedeem);
		mButtonRules = (Button) findViewById(R.id.ButtonVoucherRedeemRules);

		mFrameLayoutVoucherRedeem = (FrameLayout) findViewById(R.id.FrameLayoutVoucherRedeem);
		mFrameLayoutVoucherRedeemed = (FrameLayout) findViewById(R.id.FrameLayoutVoucherRedeemed);
		mFrameLayoutVoucherButtonRedeem = (FrameLayout) findViewById(R.id.FrameLayoutVoucherButtonRedeem);
		mFrameLayoutVoucherInfoArea = (FrameLayout) findViewById(R.id.FrameLayoutVoucherInfoArea);
		mFrameLayoutVoucherDividerAvailable = (FrameLayout) findViewById(R.id.FrameLayoutVoucherDividerAvailable);
		mFrameLayoutVoucherDivider1 = (FrameLayout) findViewById(R.id.FrameLayoutVoucherDivider1);
		mFrameLayoutVoucherDivider2 = (FrameLayout) findViewById(R.id.FrameLayoutVoucherDivider2);
		
		mLinearLayoutVoucherContentDetails = (LinearLayout) findViewById(R.id.LinearLayoutVoucherContentDetails);
		mLinearLayoutVoucherContentButtons = (LinearLayout)findViewById(R.id.LinearLayoutVoucherContentButtons);

		mTextViewVoucherName = (TextView) findViewById(R.id.TextViewVoucherName);
		mTextViewVoucherAddress = (TextView) findViewById(R.id.TextViewVoucherAddress);
		mTextViewVoucherDetails = (TextView) findViewById(R.id.TextViewVoucherDetails);
		mTextViewVoucherDeal = (TextView) findViewById(R.id.TextViewVoucherDeal);
		mTextViewVoucherDealDetails = (TextView) findViewById(R.id.TextViewVoucherDealDetails);
		mTextViewVoucherInfo = (TextView) findViewById(R.id.TextViewVoucherInfo);
		mTextViewButtonRedeem = (TextView) findViewById(R.id.TextViewVoucherRedeem);
		mTextViewVoucherNumber = (TextView) findViewById(R.id.TextViewVoucherNumber);
		mTextViewVoucherDetails2 = (TextView) findViewById(R.id.TextViewVoucherDetails2);
		mTextViewVoucherDetails3 = (TextView) findViewById(R.id.TextViewVoucherDetails3);
		mTextViewVoucherRedeemCode = (TextView) findViewById(R.id.TextViewVoucherRedeemCode);
		mTextViewVoucherHeader = (TextView) findViewById(R.id.TextViewVoucherHeader);

		mImageViewLogo = (ImageView) findViewById(R.id.ImageViewVoucherLogo);
		mImageViewCode = (ImageView) findViewById(R.id.ImageViewVoucherRedeemBarcode);
	}

	/**
	 * Wires the done, redeem and rules buttons and the mail and phone icons. The handlers read
	 * mVoucher at click time, so they see the item loaded by the latest resume.
	 */
	private void setupListeners()
	{
		mButtonDone.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.d("OnClickListener(): mButtonDone");
				finish();
			}
		});

		mButtonRedeem.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.d("OnClickListener(): mButtonRedeem");
				redeemVoucher();
			}
		});

		mButtonRules.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.d("OnClickListener(): mButtonRules");
				// Opens the coupon rules page in ActivityWeb; fillInData only makes this button
				// visible in redeemed mode when couponRuleUrl is set.
				gotoWeb(mVoucher.couponRuleUrl);
			}
		});

		mImageViewMail.setOnClickListener(new ImageView.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.d("OnClickListener(): mImageViewMail");
				sendEmail();
			}
		});

		mImageViewPhone.setOnClickListener(new ImageView.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.d("OnClickListener(): mImageViewPhone");
				placePhoneCall();
			}
		});
	}

	/**
	 * gotoMaps, gotoMore and gotoWeb all pass the current ids under the subsid and coupid keys,
	 * the same keys onCreate reads.
	 */
	private void gotoMaps()
	{
		Intent i = new Intent(this, ActivityMap.class);

		i.putExtra("subsid", mSubsidaryId);
		i.putExtra("coupid", mCouponId);

		startActivity(i);
	}

	private void gotoMore()
	{
		Intent i = new Intent(this, ActivityMore.class);

		i.putExtra("subsid", mSubsidaryId);
		i.putExtra("coupid", mCouponId);

		startActivity(i);
	}

	private void gotoWeb(String url)
	{
		Intent i = new Intent(this, ActivityWeb.class);

		// The url travels under the key https.
		i.putExtra("https", url);
		i.putExtra("coupid", mCouponId);
		i.putExtra("subsid", mSubsidaryId);

		startActivity(i);
	}

	/**
	 * Renders mVoucher into the views. Parts shared by both modes come first: info area, logo,
	 * descriptions and the expiry divider; then showValidVoucher picks the overview or the
	 * redeemed layout. Views are only changed in the branches taken, so anything a branch leaves
	 * untouched keeps its layout default.
	 */
	private void fillInData()
	{
		// The info strip is shown only for a non-empty subtitle and is removed from the layout
		// otherwise.
		if (mVoucher.subtitle != null && mVoucher.subtitle.length() != 0) {
			mFrameLayoutVoucherInfoArea.setVisibility(View.VISIBLE);
			mTextViewVoucherInfo.setText(mVoucher.subtitle);
		} else {
			mFrameLayoutVoucherInfoArea.setVisibility(View.GONE);
		}

		if (mVoucher.imageURL != null) {
			imageDownloader.download(mVoucher.imageURL, mImageViewLogo, -1, -1);
		}

		mTextViewVoucherDealDetails.setText(mVoucher.longDescription);

		mTextViewVoucherDeal.setText(mVoucher.shortDescription);

		Time currentTime = null;
		Time mValidUntil = null;

		// validUntil is read as RFC 3339 in UTC and moved to CET, and the current time is taken in
		// CET. toMillis gives absolute instants, so the comparison below does not depend on these
		// zones.
		if (mVoucher.validUntil != null) {
			mValidUntil = new Time("UTC");
			mValidUntil.parse3339(mVoucher.validUntil);
			mValidUntil.switchTimezone("CET");
			mValidUntil.normalize(false);

			currentTime = new Time("CET");
			currentTime.setToNow();
			currentTime.normalize(false);
		}

		// Short-circuit: the times are only compared when validUntil was present, which is exactly
		// when both Time objects were created. A past validUntil shows the divider at its natural
		// height; otherwise it is hidden with zero height so it takes no space.
		if (mVoucher.validUntil != null && mValidUntil.toMillis(false) < currentTime.toMillis(false)) {
			mFrameLayoutVoucherDividerAvailable.setVisibility(View.VISIBLE);
			mFrameLayoutVoucherDividerAvailable.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			mFrameLayoutVoucherDividerAvailable.setVisibility(View.INVISIBLE);
			mFrameLayoutVoucherDividerAvailable.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0));
		}

		if (!showValidVoucher) {
			mTextViewVoucherName.setText(mVoucher.partnerName);
			mTextViewVoucherAddress.setText(mVoucher.address);

			// availability may be null; cleanUnmapableChars turns that into an empty text.
			mTextViewVoucherDetails.setText(cleanUnmapableChars(mVoucher.availability));

			mTextViewVoucherHeader.setText(getResources().getString(R.string.gutschein_ueberblick));

			mFrameLayoutVoucherDivider1.setVisibility(View.GONE);
			mFrameLayoutVoucherDivider2.setVisibility(View.VISIBLE);

			// Remaining time shows only for last-minute vouchers with an end date. Restzeit: and
			// the line break fill indices 0 to 9 and noch with its space fills 10 to 14, so the
			// span from 10 covers noch and the time text. That part turns opaque red when the time
			// text contains no Tag.
			if (mVoucher.isLastMinute && mVoucher.validUntil != null) {
				mTextViewVoucherDetails3.setVisibility(View.VISIBLE);

				String timeLeft = "Restzeit:\nnoch "
						+ CalculationUtils.calculateTimeLeft(mVoucher.validUntil, "Tage", true);

				SpannableStringBuilder sb = new SpannableStringBuilder(timeLeft);
				if (!timeLeft.contains("Tag")) {
					ForegroundColorSpan red = new ForegroundColorSpan(0xFFFF0000);
					sb.setSpan(red, 10, timeLeft.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				mTextViewVoucherDetails3.setText(sb);
			}

			// With a coupon already generated, the button leads to it. A redeemable voucher gets
			// the plain redeem text for a price of 0,00 or 0.00, otherwise the price in brackets.
			// A voucher that is neither but was redeemed before gets the redeemed frame instead of
			// the redeem controls; in any other case the views keep their defaults.
			if (!mVoucher.hasValidCoupon) {
				if (mVoucher.isRedeemable) {
					if (mVoucher.price.equals("0,00") || mVoucher.price.equals("0.00")) {
						mTextViewButtonRedeem.setText(getResources().getString(R.string.einloesen));

					} else {
						if (mVoucher.price != null) {
							// Dots are replaced in the whole built text, so a price of 2.50 ends
							// as (2,50 € ) after the label; any dot in the label itself becomes a
							// comma too.
							mTextViewButtonRedeem.setText(new StringBuilder(getResources().getString(R.string.einloesen)).append(
									" (").append(mVoucher.price).append(" € )").toString().replace(".", ","));
						}
					}
				} else if (mVoucher.reedemedCount > 0) {
					mFrameLayoutVoucherRedeemed.setVisibility(View.VISIBLE);
					mFrameLayoutVoucherButtonRedeem.setVisibility(View.GONE);
					mFrameLayoutVoucherRedeem.setVisibility(View.GONE);
				}
			} else {
				mTextViewButtonRedeem.setText(getResources().getString(R.string.zum_gutschein));
			}

		} else {
			
			// Redeemed layout: the details block becomes a white card with 16 dp padding on the
			// sides and top and 25 dp at the bottom, and the row of content buttons is removed.
			mLinearLayoutVoucherContentDetails.setBackgroundResource(R.drawable.background_white_shadow);
			mLinearLayoutVoucherContentDetails.setPadding(padding, padding, padding, (int)(25*pixelConversionScale));
			mLinearLayoutVoucherContentButtons.setVisibility(View.GONE);

			mFrameLayoutVoucherRedeem.setVisibility(View.VISIBLE);
			mFrameLayoutVoucherRedeemed.setVisibility(View.VISIBLE);
			mFrameLayoutVoucherButtonRedeem.setVisibility(View.GONE);

			mTextViewVoucherHeader.setText(getResources().getString(R.string.gutschein));

			mFrameLayoutVoucherDivider1.setVisibility(View.VISIBLE);
			mFrameLayoutVoucherDivider2.setVisibility(View.GONE);

			// Resolved here because only this branch uses it.
			mTextViewVoucherRedeemTime = (TextView) findViewById(R.id.TextViewVoucherRedeemTime);

			// Device local time at rendering, shown as hours and minutes; it is refreshed on each
			// resume, not while the screen stays open.
			Time time = new Time();
			time.setToNow();

			mTextViewVoucherRedeemTime
					.setText(new StringBuilder(getResources().getString(R.string.aktuelle_uhrzeit)).append(time
							.format(" %H:%M")));

			if (mVoucher.completeCode != null) {
				mTextViewVoucherNumber.setVisibility(View.VISIBLE);
				mTextViewVoucherNumber.setText("Nr. " + mVoucher.completeCode);
			}

			if (mVoucher.userName != null) {
				mTextViewVoucherName.setText("für " + mVoucher.userName);
			}

			// couponValidTo is parsed as RFC 3339 and written into the address line as
			// day.month.year | hours:minutes, followed by Uhr.
			if (mVoucher.couponValidTo != null) {
				Logger.d("mVoucher.couponValidTo.length() != 0");
				Time voucherTime = new Time();
				voucherTime.parse3339(mVoucher.couponValidTo);
				voucherTime.normalize(false);

				Logger.d("mVoucher.couponValidTo.length() != 0     " + voucherTime.format("%d.%m.%Y | %H:%M") + "    "
						+ voucherTime.minute);

				mTextViewVoucherAddress.setText("Gültig bis: " + voucherTime.format("%d.%m.%Y | %H:%M") + " Uhr");
			}

			// With a partner name, the details line shows it in bold black; without one, the line
			// keeps its previous text in grey at normal weight.
			if (mVoucher.partnerName != null) {
				mTextViewVoucherDetails.setText(mVoucher.partnerName);
				mTextViewVoucherDetails.setTextColor(getResources().getColor(R.color.black));
				mTextViewVoucherDetails.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
			} else {
				mTextViewVoucherDetails.setTextColor(getResources().getColor(R.color.legendgrey));
				mTextViewVoucherDetails.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
			}

			mTextViewVoucherDetails2.setVisibility(View.VISIBLE);
			mTextViewVoucherDetails2.setText(mVoucher.address);

			// The code image and then the barcode image are both requested into the same view, and
			// a non-empty text code hides that view and shows the text instead. With none of the
			// three, the text is gone and the image stays invisible, keeping its space.
			mTextViewVoucherRedeemCode.setVisibility(View.GONE);
			mImageViewCode.setVisibility(View.INVISIBLE);

			if (mVoucher.codeImage != null) {
				imageDownloader.download(mVoucher.codeImage, mImageViewCode, -1, -1);
				mImageViewCode.setVisibility(View.VISIBLE);
			}

			if (mVoucher.barcodeImage != null) {
				imageDownloader.download(mVoucher.barcodeImage, mImageViewCode, -1, -1);
				mImageViewCode.setVisibility(View.VISIBLE);
			}

			if (mVoucher.code != null && mVoucher.code.length() > 0) {
				mImageViewCode.setVisibility(View.GONE);
				mTextViewVoucherRedeemCode.setVisibility(View.VISIBLE);
				mTextViewVoucherRedeemCode.setText(mVoucher.code);
			}

			if (mVoucher.couponRuleUrl != null) {
				mButtonRules.setVisibility(View.VISIBLE);
			}

		}
	}
	
	/**
	 * Returns an empty text for null; otherwise each U+2219 character becomes a hyphen, the only
	 * substitution made.
	 */
	private CharSequence cleanUnmapableChars(String pUnicodeString) {
		if (pUnicodeString == null) return "";
		return pUnicodeString.replaceAll("\u2219", "-");
	}

	/**
	 * Entry point of the redeem button. A voucher that already has a valid generated coupon goes
	 * to the remaining-time dialog, whose OK also sends the request. Otherwise a known user gets
	 * the free or paid confirmation, chosen by the price text, and both report the same request
	 * event; without a user a login is forced with no intent to return to.
	 */
	private void redeemVoucher()
	{
		GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();

		Logger.d("redeemVoucher(): \n" + mVoucher.toString());

		if (mVoucher.hasValidCoupon) {
			showDialog(DIALOG_VALID_VOUCHER);
		} else if (securityManager.getUser() != null) {
			if (mVoucher.price.equals("0,00") || mVoucher.price.equals("0.00")) {
				Apsalar.event("xx_contentCouponRequest", "ID", Integer.toString(mCouponId));
				showDialog(DIALOG_REDEEM_VOUCHER_FREE);
			} else {
				Apsalar.event("xx_contentCouponRequest", "ID", Integer.toString(mCouponId));
				showDialog(DIALOG_REDEEM_VOUCHER);
			}
		} else {
			LoginHelper lh = new LoginHelper(this, null, LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
			lh.forceLogin();
		}
	}

	/**
	 * Starts an ACTION_SEND intent addressed to the partner; EXTRA_EMAIL takes an array, here
	 * holding the single address mVoucher.mail.
	 */
	private void sendEmail()
	{

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		String aEmailList[] = {mVoucher.mail};

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);

		emailIntent.setType("text/plain");

		startActivity(emailIntent);
	}

	private void placePhoneCall()
	{
		// All non-digits but the plus are stripped, so "+12 (34) 56-78" becomes "tel:
		// +12345678".
		String uriPhone = "tel: " + mVoucher.tel.replaceAll("[^\\d+]", "");

		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uriPhone));
		startActivity(intent);
	}

	/**
	 * Adds or removes the voucher on the leaflet; which of the two happens is decided by
	 * ChangeStateOnLeafletTask from alreadyOnLeaflet, not here.
	 */
	private void addToLeaflet()
	{
		GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();

		// check if user is logged in. If not, force a login:
		if (securityManager.getUser() != null) {

			// Integer.MIN_VALUE marks a voucher without subsidiary, which is passed as an empty
			// string. The task reads only the user and the device id from its parameters and takes
			// coupon and subsidiary from the activity fields.
			if (mVoucher.subsidaryId == Integer.MIN_VALUE) {
				new ChangeStateOnLeafletTask().execute(securityManager.getUser(), securityManager.getDeviceID(),
						Integer.toString(mVoucher.couponId), "");
			} else {
				new ChangeStateOnLeafletTask().execute(securityManager.getUser(), securityManager.getDeviceID(),
						Integer.toString(mVoucher.couponId), Integer.toString(mVoucher.subsidaryId));
			}

		} else {
			// Not logged in: the current intent is tagged with addleaf and handed to LoginHelper,
			// and this screen closes, so the leaflet request is carried by that intent.
			Intent i = getIntent();
			// setting a extra that indicates that we want to add to the leaflet after login again
			i.putExtra("addleaf", true);
			LoginHelper lh = new LoginHelper(ActivityVoucher.this, i, LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
			lh.forceLogin();
			this.finish();
		}
	}

	/**
	 * Runs the leaflet request with the user and device id as parameters. On ApiException the
	 * result stays empty, which the handler treats as a failed request and answers with the error
	 * dialog.
	 */
	private class ChangeStateOnLeafletTask extends UserTask<String, String, String>
	{
		@Override
		public String doInBackground(String... params)
		{
			String username = params[0];
			String deviceID = params[1];
			String result = "";

			// The current flag decides the direction, so the same menu item toggles: remove when
			// already on the leaflet, add otherwise.
			if (ActivityVoucher.this.mVoucher.alreadyOnLeaflet) {
				
				try {
					result = NetConnector.removeFromLeaflet(username, deviceID, mCouponId, mSubsidaryId);
				} catch (NetConnector.ApiException e) {
					e.printStackTrace();
				}
				
			} else {
				
				try {
					result = NetConnector.addToLeaflet(username, deviceID, mCouponId, mSubsidaryId);
				} catch (NetConnector.ApiException e) {
					e.printStackTrace();
				}
			}
			Logger.d("AddToLeafletTask result: " + result);
			return result;
		}

		@Override
		public void onPostExecute(String parsedText)
		{
			// Hands the raw response to handleServerReponseAddToLeaflet, which parses the status
			// and updates the flag.
			handleServerReponseAddToLeaflet(parsedText);
		}
	}

	/**
	 * The menu is cleared and inflated again on each preparation, so the first item's title and
	 * icon follow the current alreadyOnLeaflet flag: the outline star when on the leaflet, the
	 * filled star otherwise.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.menu_voucher, menu);

		if (mVoucher.alreadyOnLeaflet) {
			menu.getItem(0).setTitle(R.string.voucher_on_leaflet);
			menu.getItem(0).setIcon(R.drawable.ic_menu_star_outline);
		} else {
			menu.getItem(0).setTitle(R.string.artikel_merken);
			menu.getItem(0).setIcon(R.drawable.ic_menu_star);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returning true marks the item as handled; unknown ids return false so other handlers may
	 * process them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection

		switch (item.getItemId()) {

			case R.id.menuItemFavorites:
				Logger.d("onOptionsItemSelected pos: menuItemFavorites");

				addToLeaflet();

				return true;
			case R.id.menuItemMap:
				Logger.d("onOptionsItemSelected pos: menuItemMap");
				gotoMaps();
				return true;
			case R.id.menuItemMore:
				Logger.d("onOptionsItemSelected pos: menuItemMore");
				gotoMore();
				return true;
			default:
				return false;
		}
	}

	/**
	 * Builds the dialog for a showDialog id. With managed dialogs, Android calls this only the
	 * first time an id is shown in this activity and reuses that dialog afterwards, so texts built
	 * from mVoucher, such as price or remaining time, reflect the item at that first call. An
	 * unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);

		Dialog dialog = null;

		AlertDialog.Builder builder;

		switch (id) {
			case DIALOG_REDEEM_VOUCHER_FREE:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.gutschein_einloesen));
				builder.setMessage(getResources().getString(R.string.gutschein_einloesen_kostenlos));
				// Not cancelable: the user must pick yes, which sends the redeem request, or no.
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ja),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								sendRedeemVoucherToServer();
							}
						}).setNegativeButton(getResources().getString(R.string.nein), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_REDEEM_VOUCHER:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.gutschein_einloesen));
				// The price is shown with a decimal comma, e.g. 1.99 becomes 1,99.
				builder.setMessage("Dieser Gutschein kostet nur " + mVoucher.price.replace(".", ",")
						+ " Euro. Wenn Sie mit \"Ja\" bestätigen, wird der Betrag von Ihrem Guthaben abgebucht.");
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ja),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								sendRedeemVoucherToServer();
							}
						}).setNegativeButton(getResources().getString(R.string.nein), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_VALID_VOUCHER:
				Logger.d("DIALOG_VALID_VOUCHER");

				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.gutschein_einloesen));
				// Remaining time of the already generated coupon, counted from couponValidTo; OK
				// sends the redeem request again, and the server's answer decides what follows.
				builder.setMessage("Ihre generierte Gutscheinnummer hat eine Restlaufzeit von " + CalculationUtils.calculateTimeLeft(mVoucher.couponValidTo, "Tagen", true));
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								sendRedeemVoucherToServer();
							}
						});
				dialog = builder.create();

				break;
			case DIALOG_ADD_TO_LEAFLET:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.gutschein_hinzugefuegt));
				builder.setMessage(getResources().getString(R.string.gutschein_hinzugefuegt_text));
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_ERROR:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.fehler));
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_REMOVE_FROM_LEAFLET:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.der_gutschein_wurde_geloescht);
				builder.setTitle(getResources().getString(R.string.gutschein_geloescht));
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// do nothing
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_SERVER_RESPONSE_NOT_REDEEMABLE:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.not_redeemable));
				builder.setTitle(R.string.hinweis);
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// do nothing
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_VERIFY_CREDS:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.verify_login));
				builder.setTitle(R.string.fehler);
				// OK forces a new login, passing this activity's intent to LoginHelper.
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								LoginHelper lh = new LoginHelper(ActivityVoucher.this, ActivityVoucher.this.getIntent(),
										LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
								lh.forceLogin();
							}
						});
				dialog = builder.create();
				break;
		case DIALOG_NOT_ENOUGH_CREDITS:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.hinweis));
			builder.setMessage(getResources().getString(R.string.not_enough_credits));
			// The top-up button opens userTopUpAccountUrl from the voucher through ACTION_VIEW.
			builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.jetzt_aufladen),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Uri uriUrl = Uri.parse(mVoucher.userTopUpAccountUrl);
							Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);

							startActivity(launchBrowser);
						}
					}).setNegativeButton(getResources().getString(R.string.spaeter), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Sends the redeem request off the UI thread with the user, coupon id, subsidiary id (null for
	 * none) and device id, in that order. An ApiException leaves the result empty; onPostExecute
	 * runs on the UI thread and passes the result on.
	 */
	private class RedeemCouponTask extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			String user = params[0];
			String couponID = params[1];
			String subsidiaryID = params[2];
			String deviceID = params[3];

			String result = "";

			try {
				result = NetConnector.redeemCoupon(user, couponID, subsidiaryID, deviceID);
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
			}

			Logger.d("RedeemCouponTask result: " + result);

			return result;
		}

		@Override
		protected void onPostExecute(String jsonResult)
		{

			handleServerReponseRedeemVoucher(jsonResult);
		}

	}

	/**
	 * Opens a new instance of this activity for the same ids in redeemed mode; this instance is
	 * not finished here.
	 */
	private void gotoRedeemedVoucher()
	{
		Intent i = new Intent(this, ActivityVoucher.class);

		i.putExtra("subsid", mVoucher.subsidaryId);
		i.putExtra("coupid", mVoucher.couponId);
		i.putExtra("showredeemed", true);

		startActivity(i);
	}

	private void handleServerReponseRedeemVoucher(String jsonResult)
	{
		// The status is extracted before the empty check below, and it is the status, not the raw
		// text, that selects the branch.
		String redeemResponse = JsonParser.getVoucherStatus(jsonResult);

		// Statuses are compared case-insensitively. couponFound and couponRedeemed both open the
		// redeemed view, but only couponRedeemed sends the success event. A status matching none
		// of these branches shows nothing. An empty answer means the request failed.
		if (jsonResult.length() == 0) {
			showDialog(DIALOG_ERROR);
		} else if (redeemResponse.equalsIgnoreCase("notEnoughCredit")) {
			Logger.d("(redeemResponse.equalsIgnoreCase(SERVER_RESPONSE_NOT_ENOUGH_CREDIT))");
			showDialog(DIALOG_NOT_ENOUGH_CREDITS);

		} else if (redeemResponse.equalsIgnoreCase("couponFound")) {
			Logger.d("(redeemResponse.equalsIgnoreCase(SERVER_RESPONSE_COUPON_FOUND))");
			voucherHasBeenRedeemed(jsonResult);

		} else if (redeemResponse.equalsIgnoreCase("couponRedeemed")) {
			Logger.d("(redeemResponse.equalsIgnoreCase(GutscheinbuchSettings.SERVER_RESPONSE_COUPON_REDEEMED))");
			voucherHasBeenRedeemed(jsonResult);

			Apsalar.event("xx_contentCouponSucess", "ID", Integer.toString(mCouponId));

		} else if (redeemResponse.equalsIgnoreCase("notRedeemable")) {
			Logger.d("(redeemResponse.equalsIgnoreCase(SERVER_RESPONSE_NOT_REDEEMABLE))");
			showDialog(DIALOG_SERVER_RESPONSE_NOT_REDEEMABLE);
		} else if (redeemResponse.equalsIgnoreCase("CredsWrong")
				|| redeemResponse.equalsIgnoreCase("error")) {
			Logger.d("(redeemResponse.equalsIgnoreCase(SERVER_RESPONSE_CREDS_WRONG))");
			showDialog(DIALOG_VERIFY_CREDS);

		}

	}

	/**
	 * Merges the server answer into mVoucher and writes it to the cache before opening the
	 * redeemed view, which loads its item from that cache in onResume. On a JSONException neither
	 * step happens, but the redeemed view still opens with whatever the cache holds.
	 */
	private void voucherHasBeenRedeemed(String jsonResult)
	{
		try {
			mVoucher = JsonParser.getVoucherPartnerItemRedeemedVoucher(jsonResult, mVoucher);
			CacheDataManager.getInstance().replaceCachedItem(mVoucher);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Logger.d("voucherHasBeenRedeemed");

		gotoRedeemedVoucher();
	}

	/**
	 * Re-checks the login, because the confirmation dialogs call this without checking. Without a
	 * user a login is forced with this intent; otherwise RedeemCouponTask runs, sending null as
	 * the subsidiary when mSubsidaryId is Integer.MIN_VALUE.
	 */
	private void sendRedeemVoucherToServer()
	{
		GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();
		Logger.d("USER: " + securityManager.getUser());

		if (securityManager.getUser() == null) {
			LoginHelper lh = new LoginHelper(this, getIntent(), LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
			lh.forceLogin();
		} else {
			if (mSubsidaryId == Integer.MIN_VALUE) {
				new RedeemCouponTask().execute(securityManager.getUser(), Integer.toString(mCouponId), null,
						securityManager.getDeviceID());
			} else {
				new RedeemCouponTask().execute(securityManager.getUser(), Integer.toString(mCouponId),
						Integer.toString(mSubsidaryId), securityManager.getDeviceID());
			}
		}
	}

	private void handleServerReponseAddToLeaflet(String response)
	{

		Logger.d("Server response: " + response);

		String leafletResponse = JsonParser.getVoucherStatus(response);

		// An empty answer means the request failed. Any other status than these two forces a new
		// login with this intent.
		if (response.length() == 0) {
			showDialog(DIALOG_ERROR);
		} else if (leafletResponse.equalsIgnoreCase("addedToLeaflet")) {
			showDialog(DIALOG_ADD_TO_LEAFLET);
			// The flag is set right after the success dialog is requested; the next menu
			// preparation and the next toggle read it to choose the opposite action.
			mVoucher.alreadyOnLeaflet = true;
		} else if (leafletResponse.equalsIgnoreCase("removedFromLeaflet")) {
			showDialog(DIALOG_REMOVE_FROM_LEAFLET);
			mVoucher.alreadyOnLeaflet = false;
		} else {
			// verify credentials..
			LoginHelper lh = new LoginHelper(this, getIntent(), LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
			lh.forceLogin();
		}
	}
}
