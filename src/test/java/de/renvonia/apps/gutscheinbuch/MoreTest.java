/*
 * Exercises the "More" screen of a voucher or an offer branch and the screens it starts: picture
 * gallery, video link, web pages, map, Twitter and Facebook. Before each test a server is obtained
 * and a dashboard for postcode 80331 is built, which later lookups such as the cache read rely on.
 * Voucher tests use coupon 1001 at branch 501; offer tests use offer 401 with branch 701 or 702
 * and expect page names prefixed with "v" plus the branch. Buttons are checked for visibility, and
 * pages for the exact URL built from the server address.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.VoucherServer;

/** "More" for a voucher or an offer: pictures, video, pages, sharing. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    private VoucherServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.freshServer();
        // Each test starts after a dashboard has been built, so voucher and offer data are already
        // loaded when the More screen opens.
        StartTest.dashboard("80331");
    }

    private static Intent more() {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityMore.class);
    }

    private static ActivityMore voucherMore() throws Exception {
        return Harness.launch(more().putExtra("coupid", 1001).putExtra("subsid", 501));
    }

    @Test
    public void voucherMoreOpensPicturesVideoMenuAndProfile() throws Exception {
        ActivityMore more = voucherMore();
        ActivityVendorImages pictures = Harness.launch(Harness.click(more, R.id.ButtonMorePics));
        Gallery gallery = pictures.findViewById(R.id.GalleryVendorImages);
        // Coupon 1001 has two pictures; Next moves the selection to index 1 and Back returns it to
        // 0.
        assertEquals(2, gallery.getCount());
        pictures.findViewById(R.id.ButtonVendorImagesNext).performClick();
        assertEquals(1, gallery.getSelectedItemPosition());
        pictures.findViewById(R.id.ButtonVendorImagesBack).performClick();
        assertEquals(0, gallery.getSelectedItemPosition());

        // The video button opens a URL built from the server address and the coupon id, here
        // video_1001.html.
        assertEquals(server.url() + "page/video_1001.html", Harness.click(more, R.id.ButtonMoreVideo).getDataString());
        ActivityWeb menu = Harness.launch(Harness.click(more, R.id.ButtonMoreMenu));
        assertEquals("Speisekarte", ((TextView) menu.findViewById(R.id.TextViewWebHeader)).getText());
        // The menu page is named after the branch, 501, not the coupon.
        assertEquals(server.url() + "page/menu_501.html", shadowOf((android.webkit.WebView) menu.findViewById(R.id.WebView)).getLastLoadedUrl());
        assertEquals("Unternehmensportrait", ((TextView) Harness.<ActivityWeb>launch(Harness.click(more, R.id.ButtonMorePortrait))
                .findViewById(R.id.TextViewWebHeader)).getText());
    }

    @Test
    public void buttonsShowOnlyWhereThereIsData() throws Exception {
        // Coupon 1006 at branch 507 has no pictures, video, menu or profile, so those four bars
        // are hidden while Twitter stays.
        ActivityMore more = Harness.launch(more().putExtra("coupid", 1006).putExtra("subsid", 507));
        for (int id : new int[] {R.id.FrameLayoutMoreButtonPictures, R.id.FrameLayoutMoreButtonVideo, R.id.FrameLayoutMoreButtonMenu,
                R.id.FrameLayoutMoreButtonCompanyProfile}) {
            assertEquals(View.GONE, more.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, more.findViewById(R.id.FrameLayoutMoreButtonTwitter).getVisibility());
    }

    private static Intent offerMore(int branch) {
        // The "offers" flag switches the screen to offer data; "subsid" then names the branch of
        // offer 401.
        return more().putExtra("offers", true).putExtra("offid", 401).putExtra("subsid", branch);
    }

    @Test
    public void offerMoreOpensItsPicturesAndPagesAndMapsItsBranch() throws Exception {
        // Branch 701 of the offer shows the pictures bar.
        assertEquals(View.VISIBLE, Harness.launch(offerMore(701)).findViewById(R.id.FrameLayoutMoreButtonPictures).getVisibility());
        ActivityMore more = Harness.launch(offerMore(702));
        // For offer branch 702 the Twitter bar is hidden, and its video, menu and portrait pages
        // all use the name suffix v702.
        assertEquals(View.GONE, more.findViewById(R.id.FrameLayoutMoreButtonTwitter).getVisibility());
        assertEquals(server.url() + "page/video_v702.html", Harness.click(more, R.id.ButtonMoreVideo).getDataString());
        int[] buttons = {R.id.ButtonMoreMenu, R.id.ButtonMorePortrait};
        String[] pages = {"menu_v702", "portrait_v702"};
        // Buttons and page names are paired by index.
        for (int i = 0; i < buttons.length; i++) {
            ActivityWeb page = Harness.launch(Harness.click(more, buttons[i]));
            assertEquals(server.url() + "page/" + pages[i] + ".html",
                    shadowOf((android.webkit.WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl());
        }
        shadowOf(more).clickMenuItem(R.id.menuItemMap);
        // The branch-702 map must show one marker at Bahnhofplatz, as checked in MapAndSearchTest.
        MapAndSearchTest.showsTheBahnhofplatzBranch(Harness.launch(Harness.awaitStarted(more)));
    }

    @Test
    public void webMenuOpensTheMapAndTheDetailScreen() throws Exception {
        ActivityWeb voucherPage = Harness.launch(Harness.click(voucherMore(), R.id.ButtonMoreMenu));
        shadowOf(voucherPage).clickMenuItem(R.id.menuItemMap);
        // The map started from a voucher's web page carries that voucher's coupon id.
        assertEquals(1001, Harness.awaitStarted(voucherPage).getIntExtra("coupid", 0));
        shadowOf(voucherPage).clickMenuItem(R.id.menuItemVoucher);
        assertEquals(ActivityVoucher.class.getName(), Harness.awaitStarted(voucherPage).getComponent().getClassName());

        ActivityOfferDetails item = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityOfferDetails.class)
                .putExtra("offid", 401).putExtra("subsid", 702).putExtra("offitem", 0));
        shadowOf(item).clickMenuItem(R.id.menuItemOpeningHours);
        ActivityWeb offerPage = Harness.launch(Harness.awaitStarted(item));
        shadowOf(offerPage).clickMenuItem(R.id.menuItemMap);
        MapAndSearchTest.showsTheBahnhofplatzBranch(Harness.launch(Harness.awaitStarted(offerPage)));
        shadowOf(offerPage).clickMenuItem(R.id.menuItemVoucher);
        // From an offer's web page the voucher menu item leads to the offer screen, not the
        // voucher screen.
        assertEquals(ActivityOffer.class.getName(), Harness.awaitStarted(offerPage).getComponent().getClassName());

        ActivityFactorySale sale = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityFactorySale.class).putExtra("coupid", 301));
        sale.findViewById(R.id.ImageViewFactorySaleOpeningHours).performClick();
        ActivityWeb hours = Harness.launch(Harness.awaitStarted(sale));
        // The opening-hours page of a factory sale builds no options menu.
        assertFalse(hours.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu()));
    }

    @Test
    public void twitterShowsTheTweetAndEndsInTheAppsErrorAndBack() throws Exception {
        ActivityMore more = voucherMore();
        more.findViewById(R.id.ButtonTwitter).performClick();
        Dialog dialog = Harness.awaitDialog("Pizzeria Roma");
        String tweet = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The tweet is the dialog's message; it must fit 140 characters and end with the voucher's
        // link, and is also shown if the check fails.
        assertTrue(tweet, tweet.length() <= 140 && tweet.endsWith("http://gutscheinbuch.example/gutschein/1001/"));
        Harness.clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent twitter = Harness.awaitStarted(more);
        // Confirming the dialog passes exactly that text to the Twitter screen as "tweet".
        assertEquals(tweet, twitter.getStringExtra("tweet"));

        ActivityTwitter signIn = Harness.launch(twitter);
        // Without a stored token the Twitter screen only shows a toast and returns to the More
        // screen.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityMore.class.getName(), Harness.awaitStarted(signIn).getComponent().getClassName());

        // With a token and secret stored, the same intent tries to post instead; commit writes
        // them before the screen starts.
        Harness.prefs().edit().putString("token", "12345-token").putString("secret", "secret").commit();
        // Cleared so the error check below sees only lines logged by the second Twitter run.
        ShadowLog.clear();
        ActivityTwitter post = Harness.launch(twitter);
        assertEquals(ActivityMore.class.getName(), Harness.awaitStarted(post).getComponent().getClassName());
        // The post failed for want of a network, not for the token: no new sign-in was tried.
        assertTrue(ShadowLog.getLogsForTag("Gutscheinbuch").stream().noneMatch(line -> line.type == android.util.Log.ERROR));
    }

    @Test
    public void tweetKeepsADollarSignOfTheDescription() throws Exception {
        // Changes the cached short description of coupon 1001 at branch 501 before the More screen
        // reads it.
        de.renvonia.apps.gutscheinbuch.cache.CacheDataManager.getInstance().findVoucherPartnerItemByCouponIdAndSubsidaryId(1001, 501)
                .shortDescription = "Cocktails für 5 $";
        voucherMore().findViewById(R.id.ButtonTwitter).performClick();
        // The dialog must show the description unchanged, dollar sign included.
        Harness.awaitDialog("Cocktails für 5 $");
    }

    @Test
    public void facebookLogsInPostsAndLogsOut() throws Exception {
        ShadowLog.clear();
        ActivityMore more = voucherMore();
        View facebook = more.findViewById(R.id.ButtonFacebook);
        facebook.performClick();
        // The first click logs in and posts once, and the post names the partner Pizzeria Roma.
        assertEquals(1, ShadowLog.getLogsForTag("Facebook").size());
        assertTrue(ShadowLog.getLogsForTag("Facebook").get(0).msg.startsWith("stream.publish: CouponShop.example Android App Pizzeria Roma"));
        facebook.performClick();
        facebook.performClick();
        // Across the next two clicks the post count rises only to two, so only one of them posts.
        assertEquals(2, ShadowLog.getLogsForTag("Facebook").size());
    }
}
