/*
 * Robolectric tests that walk the factory-sale and offer sections from a dashboard category row
 * down to a single partner's screen. They check list contents and order, header text, which icons
 * are visible, and the intents that taps and menu items start. Every test first builds a dashboard
 * through StartTest.dashboard or dashboardAt, even those that then launch a screen directly by
 * intent. Lists are read through Harness helpers as row strings or first texts, and the expected
 * values come from the data the VoucherServer from setUp serves.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.VoucherServer;

/** Factory sales and offers, from their dashboards to a single one. */
@RunWith(RobolectricTestRunner.class)
public class OffersAndFactorySalesTest {

    /**
     * Kept so tests can ask the server what the app sent, such as tracking hits, and build
     * expected links from its base url.
     */
    private VoucherServer server;

    /**
     * Runs before every test and replaces the field with the server that Harness.freshServer
     * returns.
     */
    @Before
    public void setUp() throws Exception {
        server = Harness.freshServer();
    }

    @Test
    public void factorySaleDashboardAndListSortedByName() throws Exception {
        // Tapping the Fabrikverkauf row of the dashboard built for "80331" yields an intent for
        // the category screen, which Harness.launch then starts.
        ActivityCategory sales = Harness.launch(Harness.tapRow(StartTest.dashboard("80331"), R.id.ListViewCategory, "Fabrikverkauf"));
        // Rows read as label, a bar, then a count. The all-categories row comes first, and its
        // count of 2 equals Mode's 1 plus Haushalt's 1.
        assertEquals(List.of("Alle Kategorien | (2)", "Mode | (1)", "Haushalt | (1)"),
                Harness.rows(Harness.<ListView>view(sales, R.id.ListViewCategory)));
        ActivityFactorySalePartners all = Harness.launch(Harness.tapRow(sales, R.id.ListViewCategory, "Alle Kategorien"));
        // Built from the "80331" string rather than coordinates, the partner list is in
        // alphabetical order by name.
        assertEquals(List.of("Outlet Süd", "Porzellan Werksverkauf"), Harness.firstTexts(Harness.view(all, R.id.ListViewVoucherPartners)));
        assertEquals("Alle Kategorien", ((android.widget.TextView) all.findViewById(R.id.TextViewVoucherPartnersHeader)).getText());
        // In this mode the tab bar is hidden; the next test builds the dashboard from coordinates
        // and clicks the tabs.
        assertEquals(View.GONE, all.findViewById(R.id.FrameLayoutVoucherPartnersTabs).getVisibility());
    }

    @Test
    public void factorySalesSortByDistanceInGpsMode() throws Exception {
        // dashboardAt takes a latitude and a longitude, so the lists that follow can order
        // partners by their distance from that point.
        ActivityCategory sales = Harness.launch(Harness.tapRow(StartTest.dashboardAt(48.2600, 11.4340), R.id.ListViewCategory, "Fabrikverkauf"));
        ActivityFactorySalePartners all = Harness.launch(Harness.tapRow(sales, R.id.ListViewCategory, "Alle Kategorien"));
        // Tab 1 puts Porzellan Werksverkauf first even though it is second alphabetically, so this
        // is the order by distance.
        all.findViewById(R.id.ImageViewVoucherPartnersTab1).performClick();
        assertEquals(List.of("Porzellan Werksverkauf", "Outlet Süd"), Harness.firstTexts(Harness.view(all, R.id.ListViewVoucherPartners)));
        // Tab 2 goes back to the alphabetical order seen in the previous test.
        all.findViewById(R.id.ImageViewVoucherPartnersTab2).performClick();
        assertEquals(List.of("Outlet Süd", "Porzellan Werksverkauf"), Harness.firstTexts(Harness.view(all, R.id.ListViewVoucherPartners)));
    }

    @Test
    public void factorySaleShowsIconsOnlyForItsDataAndOpensItsMap() throws Exception {
        // The returned dashboard is discarded; only building it matters before the sale screens
        // are launched directly by coupid.
        StartTest.dashboard("80331");
        // The outlet, coupid 301, shows all four icons. The porcelain sale, 302, shows only the
        // phone icon, which is what the test name means by icons only for its data.
        ActivityFactorySale outlet = Harness.launch(Harness.intent(ActivityFactorySale.class).putExtra("coupid", 301));
        assertTrue(Screen.texts(outlet).contains("Markenmode bis zu 70 Prozent reduziert."));
        for (int id : new int[] {R.id.ImageViewFactorySaleMail, R.id.ImageViewFactorySalePhoneCall, R.id.ImageViewFactorySalePics,
                R.id.ImageViewFactorySaleOpeningHours}) {
            assertEquals(View.VISIBLE, outlet.findViewById(id).getVisibility());
        }
        ActivityFactorySale porcelain = Harness.launch(Harness.intent(ActivityFactorySale.class).putExtra("coupid", 302));
        assertEquals(View.VISIBLE, porcelain.findViewById(R.id.ImageViewFactorySalePhoneCall).getVisibility());
        for (int id : new int[] {R.id.ImageViewFactorySaleMail, R.id.ImageViewFactorySalePics, R.id.ImageViewFactorySaleOpeningHours}) {
            // This checks for anything other than VISIBLE rather than exactly GONE, so either way
            // of hiding passes.
            assertTrue(porcelain.findViewById(id).getVisibility() != View.VISIBLE);
        }
        // The map menu item must pass the sale's coupid on unchanged, 301 here.
        shadowOf(outlet).clickMenuItem(R.id.menuItemMap);
        Intent map = Harness.awaitStarted(outlet);
        assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
        assertEquals(301, map.getIntExtra("coupid", 0));
    }

    @Test
    public void offerDashboardListsPartnersAndTheirBranches() throws Exception {
        // The same dashboard's Angebote row leads to three offers, two in Lebensmittel and one in
        // Elektronik.
        ActivityCategory offers = Harness.launch(Harness.tapRow(StartTest.dashboard("80331"), R.id.ListViewCategory, "Angebote"));
        assertEquals(List.of("Alle Kategorien | (3)", "Lebensmittel | (2)", "Elektronik | (1)"),
                Harness.rows(Harness.<ListView>view(offers, R.id.ListViewCategory)));
        ActivityOfferPartners all = Harness.launch(Harness.tapRow(offers, R.id.ListViewCategory, "Alle Kategorien"));
        assertEquals("Alle Kategorien", ((android.widget.TextView) all.findViewById(R.id.TextViewVoucherPartnersHeader)).getText());
        // Elektro Fachmarkt sorts before Markt Nord, which is alphabetical order again.
        assertEquals(List.of("Elektro Fachmarkt", "Markt Nord"), Harness.firstTexts(Harness.view(all, R.id.ListViewVoucherPartners)));
        // Tapping a partner with more than one branch opens a second ActivityOfferPartners that
        // lists its branches, both named Markt Nord.
        ActivityOfferPartners branches = Harness.launch(Harness.tapRow(all, R.id.ListViewVoucherPartners, "Markt Nord"));
        assertEquals(List.of("Markt Nord", "Markt Nord"), Harness.firstTexts(Harness.view(branches, R.id.ListViewVoucherPartners)));
        // The intent for a branch is not launched. The test only checks that it targets
        // ActivityOffer with offid 401.
        Intent offer = Harness.tapRow(branches, R.id.ListViewVoucherPartners, "Markt Nord");
        assertEquals(ActivityOffer.class.getName(), offer.getComponent().getClassName());
        assertEquals(401, offer.getIntExtra("offid", 0));
    }

    @Test
    public void offerShowsItsItemsAndIconsAndIsTracked() throws Exception {
        StartTest.dashboard("80331");
        // The offer screen gets both offid and subsid; the test after this one shows that offid
        // alone makes the activity finish.
        ActivityOffer market = Harness.launch(Harness.intent(ActivityOffer.class).putExtra("offid", 401).putExtra("subsid", 701));
        assertEquals(List.of("Erdbeeren 500g", "Vollkornbrot"), Harness.firstTexts(Harness.view(market, R.id.ListViewOffer)));
        // The offer's items are cached under the pair of offer id 401 and subsidiary id 701, and
        // pdfLastPage 4 is read from that cached entry.
        assertEquals(4, CacheDataManager.getInstance().getCachedOfferItemsList().findItemByOfferIdAndSubsidaryId(401, 701).pdfLastPage);
        // Tracking is sent in the background, so the test waits until the server records
        // track/offer/401 instead of checking at once.
        Harness.await(() -> server.trackingHits().contains("track/offer/401"));
        for (int id : new int[] {R.id.ImageViewOfferPhoneCall, R.id.ImageViewOfferMail, R.id.ImageViewOfferOpeningHours}) {
            assertEquals(View.VISIBLE, market.findViewById(id).getVisibility());
        }
        // Tapping the logo starts an intent whose data string is the server url plus
        // pdf/offer_401.pdf, so the PDF path follows from the offer id.
        market.findViewById(R.id.LinearLayoutOfferLogo).performClick();
        assertEquals(server.url() + "pdf/offer_401.pdf", Harness.awaitStarted(market).getDataString());

        // Offer 402 at subsidiary 703 has all three contact icons GONE, not just invisible.
        ActivityOffer electronics = Harness.launch(Harness.intent(ActivityOffer.class).putExtra("offid", 402).putExtra("subsid", 703));
        for (int id : new int[] {R.id.ImageViewOfferPhoneCall, R.id.ImageViewOfferMail, R.id.ImageViewOfferOpeningHours}) {
            assertEquals(View.GONE, electronics.findViewById(id).getVisibility());
        }
    }

    @Test
    public void offerScreensOpenedWithSomeIdsMissingOrOnlyOneBranch() throws Exception {
        StartTest.dashboard("80331");
        // Launched with offid but no subsid, the offer screen is already finishing right after
        // launch.
        assertTrue(Harness.launch(Harness.intent(ActivityOffer.class).putExtra("offid", 401)).isFinishing());
        // With both ids set, the partners screen lists two rows.
        ActivityOfferPartners items = Harness.launch(Harness.intent(ActivityOfferPartners.class).putExtra("offid", 401).putExtra("subsid", 701));
        assertEquals(2, Harness.<ListView>view(items, R.id.ListViewVoucherPartners).getAdapter().getCount());
        // The map in offers mode, with cat alle and subsid 702, shows exactly one marker.
        ActivityMap map = Harness.launch(Harness.intent(ActivityMap.class).putExtra("offers", true).putExtra("cat", "alle").putExtra("subsid", 702));
        assertEquals(1, MapAndSearchTest.markers(map).size());
        // filterItems with alle, 502 and false on the cached partner list returns a single item
        // whose subsidaryId is 502.
        List<VoucherPartnerItem> leopoldstr = CacheDataManager.getInstance().getCachedVoucherPartnerItemList().filterItems("alle", 502, false);
        assertEquals(1, leopoldstr.size());
        assertEquals(502, leopoldstr.get(0).subsidaryId);
    }

    @Test
    public void offerItemShowsPricesPdfAndItsMenu() throws Exception {
        StartTest.dashboard("80331");
        ActivityOffer market = Harness.launch(Harness.intent(ActivityOffer.class).putExtra("offid", 401).putExtra("subsid", 701));
        ListView list = Harness.view(market, R.id.ListViewOffer);
        // Row 1 is rendered first and its view is handed back as convertView for row 0. A view
        // recycled from the Vollkornbrot row must therefore still show the old-price field for the
        // strawberries.
        View bread = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, bread, list).findViewById(R.id.TextViewOfferHighlightsOldPriceEuros).getVisibility());
        List<String> breadTexts = Screen.texts(Harness.launch(Harness.tapRow(market, R.id.ListViewOffer, "Vollkornbrot")));
        // Prices are split across separate text views, so 3,00 appears as the two texts 3, and 00.
        assertTrue(breadTexts.toString(), breadTexts.containsAll(List.of("3,", "00")));
        ActivityOfferDetails item = Harness.launch(Harness.tapRow(market, R.id.ListViewOffer, "Erdbeeren"));
        List<String> texts = Screen.texts(item);
        // The details screen shows the name, a price 2,99 split as 2, and 99, and another price
        // beginning with 1,.
        assertTrue(texts.toString(), texts.containsAll(List.of("Erdbeeren 500g", "2,", "99", "1,")));
        // Each action is checked by the intent it starts: the PDF button starts a view, call
        // starts a dial, email starts a send, and opening hours opens ActivityWeb.
        item.findViewById(R.id.ButtonOfferDetailsPdf).performClick();
        assertEquals(Intent.ACTION_VIEW, Harness.awaitStarted(item).getAction());
        shadowOf(item).clickMenuItem(R.id.menuItemCall);
        assertEquals(Intent.ACTION_DIAL, Harness.awaitStarted(item).getAction());
        shadowOf(item).clickMenuItem(R.id.menuItemEmail);
        assertEquals(Intent.ACTION_SEND, Harness.awaitStarted(item).getAction());
        shadowOf(item).clickMenuItem(R.id.menuItemOpeningHours);
        assertEquals(ActivityWeb.class.getName(), Harness.awaitStarted(item).getComponent().getClassName());
    }
}
