/*
 * Stand-in for the voucher server, which cannot be had. It answers every call of the app's
 * NetConnector (answer() lists them; this file is the contract) on 127.0.0.1 with answers computed
 * from its catalogue (catalogue.json beside it) and the request: distances from the postcode, town or
 * position, filters, per-user flags, credit debits and paging. Users, sessions, leaflets,
 * redemptions, transactions, advertisements and tracking hits live in memory. The images it
 * serves are plain placeholder PNGs, one solid shape each; its pages are plain HTML.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class VoucherServer {

    /** How long a redeemed coupon stays valid. */
    private static final long VALID_MILLIS = 4 * 3600 * 1000L;

    private final HttpServer http;
    private final JSONObject data;
    private final String base;
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> serials = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Set<String>> leaflets = new HashMap<String, Set<String>>();
    private final Map<String, List<JSONObject>> redemptions = new HashMap<String, List<JSONObject>>();
    private final Map<String, List<JSONObject>> transactions = new HashMap<String, List<JSONObject>>();
    private final Set<String> sessions = new LinkedHashSet<String>();
    private final List<String> advertisements = new ArrayList<String>();
    private final List<String> trackingHits = new ArrayList<String>();
    private int nextNumber = 42;

    private VoucherServer(int port) throws Exception {
        data = new JSONObject(new String(read(VoucherServer.class.getResourceAsStream("catalogue.json")), "UTF-8"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        JSONArray seedUsers = data.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject user = new JSONObject(seedUsers.getJSONObject(i).toString());
            users.put(user.getString("email").toLowerCase(Locale.ROOT), user);
            JSONArray deposits = user.optJSONArray("deposits");
            for (int d = 0; deposits != null && d < deposits.length(); d++) {
                transactionsOf(user.getString("email")).add(0, deposit(deposits.getDouble(d), System.currentTimeMillis() - 86400000L, 1000 + d));
            }
            // "history": that many earlier days, each with a deposit and a redemption of a coupon.
            for (int day = 1; day <= user.optInt("history"); day++) {
                long when = System.currentTimeMillis() - (day + 1) * 86400000L;
                transactionsOf(user.getString("email")).add(deposit(5, when, 2000 + day));
                redemptionsOf(user.getString("email")).add(new JSONObject().put("couponID", 1009).put("subsidiaryID", 501)
                        .put("completeCode", "GB-1009-H" + day).put("code", "H" + day).put("couponValidFrom", iso(when))
                        .put("couponValidTo", iso(when + VALID_MILLIS)).put("redeemedDateTime", iso(when)).put("redeemedUsingDebit", "25.00"));
            }
        }
        JSONArray seedSerials = data.getJSONArray("serialNumbers");
        for (int i = 0; i < seedSerials.length(); i++) {
            JSONObject serial = new JSONObject(seedSerials.getJSONObject(i).toString());
            serials.put(serial.getString("code").toUpperCase(Locale.ROOT), serial);
            if (serial.has("usedBy")) {
                transactionsOf(serial.getString("usedBy")).add(0, serialEntry(serial, System.currentTimeMillis() - 2 * 86400000L));
            }
        }
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static VoucherServer start(int port) throws IOException {
        try {
            return new VoucherServer(port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        VoucherServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("voucher server at " + server.url());
    }

    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** A copy of the user's record, or null. */
    public synchronized JSONObject user(String email) throws Exception {
        JSONObject user = users.get(email.toLowerCase(Locale.ROOT));
        return user == null ? null : new JSONObject(user.toString());
    }

    public synchronized List<String> leaflet(String email) {
        return new ArrayList<String>(leafletOf(email));
    }

    public synchronized List<String> advertisements() {
        return new ArrayList<String>(advertisements);
    }

    public synchronized List<String> trackingHits() {
        return new ArrayList<String>(trackingHits);
    }

    public synchronized JSONObject serialNumber(String code) throws Exception {
        return new JSONObject(serials.get(code.toUpperCase(Locale.ROOT)).toString());
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        String type = "application/json; charset=UTF-8";
        try {
            if (path.startsWith("img/")) {
                body = placeholderPng(path);
                type = "image/png";
            } else if (path.startsWith("page/")) {
                body = page(path.substring(5)).getBytes("UTF-8");
                type = "text/html; charset=UTF-8";
            } else if (path.startsWith("track/") || path.startsWith("pdf/")) {
                synchronized (this) {
                    trackingHits.add(path);
                }
                body = "ok".getBytes("UTF-8");
                type = "text/plain";
            } else {
                Map<String, String> form = parseForm(new String(read(exchange.getRequestBody()), "UTF-8"));
                JSONObject answer;
                synchronized (this) {
                    answer = answer(path, form);
                }
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                body = answer.toString().getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String method, Map<String, String> p) throws Exception {
        switch (method) {
            case "login": return login(p.get("email"), p.get("password"), p.get("deviceID"));
            case "requestPassword": return requestPassword(p.get("email"));
            case "register": return register(p);
            case "logout": return logout(p.get("email"), p.get("deviceID"));
            case "newsletter": return newsletter(p.get("email"), p.get("newsletterGSB"));
            case "updateProfile": return updateProfile(p);
            case "checkSerialNumber": return new JSONObject().put("status", checkSerial(p.get("user"), p.get("serialNumber")));
            case "getBooksAndWhere": return new JSONObject().put("bookEditions", data.getJSONArray("bookEditions"))
                    .put("whereFroms", data.getJSONArray("whereFroms"));
            case "registerSerialNumber": return registerSerial(p);
            case "getDataFromPostcode": case "getDataFromGps": return vouchersAround(p);
            case "getFactorySalesFromPostcode": case "getFactorySalesFromGPS": return factorySalesAround(p);
            case "getOffersFromPostcode": case "getOffersFromGPS": return offersAround(p);
            case "search": return search(p);
            case "addToLeaflet": return changeLeaflet(p, true);
            case "removeFromLeaflet": return changeLeaflet(p, false);
            case "listLeaflet": return listLeaflet(p.get("user"));
            case "redeemCoupon": return redeem(p.get("user"), p.get("couponID"), p.get("subsidiaryID"));
            case "getRedeemedVouchers": return redeemedVouchers(p);
            case "getTransactionsList": return transactionsList(p);
            case "addAdvertisement":
                advertisements.add(p.get("deviceId") + " | " + p.get("userAgent"));
                return new JSONObject().put("status", "ok");
            default: return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Users

    private JSONObject account(String email) {
        return email == null ? null : users.get(email.toLowerCase(Locale.ROOT));
    }

    /** An existing, activated account, or null. */
    private JSONObject activeAccount(String email) {
        JSONObject user = account(email);
        return user != null && user.optBoolean("activated") ? user : null;
    }

    private JSONObject login(String email, String password, String deviceID) throws Exception {
        JSONObject user = account(email);
        int status = user == null ? 100 : !user.optBoolean("activated") ? 105
                : !user.getString("password").equals(password) ? 102 : 0;
        if (status != 0) {
            return new JSONObject().put("user", new JSONObject().put("statusCode", status));
        }
        sessions.add(user.getString("email") + "|" + deviceID);
        return new JSONObject().put("user", profile(user).put("statusCode", 0));
    }

    private JSONObject profile(JSONObject user) throws Exception {
        String email = user.getString("email");
        JSONObject profile = new JSONObject();
        for (String key : new String[] {"email", "salutation", "firstName", "lastName", "street", "zip", "city", "country",
                "birthDate", "newsletterGSB"}) {
            profile.put(key, user.opt(key));
        }
        int serials = 0;
        for (JSONObject t : transactionsOf(email)) {
            serials += t.getString("type").equals("deposit") ? 0 : 1;
        }
        return profile.put("Guthaben", String.format(Locale.ROOT, "%.2f", user.getDouble("credit")))
                .put("SerienNr", serials).put("topUpAccountUrl", topUpUrl(email))
                .put("hasMadeDeposit", user.has("deposits")).put("isPremiumAccount", false);
    }

    private String topUpUrl(String email) throws Exception {
        return base + "page/topup.html?user=" + URLEncoder.encode(email, "UTF-8");
    }

    private JSONObject userHeader(JSONObject user) throws Exception {
        return new JSONObject().put("firstName", user.getString("firstName")).put("lastName", user.getString("lastName"))
                .put("topUpAccountUrl", topUpUrl(user.getString("email")));
    }

    private JSONObject requestPassword(String email) throws Exception {
        JSONObject user = account(email);
        int status = user == null ? 100 : !user.optBoolean("activated") ? 105 : 0;
        if (status == 0) {
            System.out.println("stand-in server: password of " + email + " mailed");
        }
        return status(status);
    }

    /** A status both at the top and under "user", where the app's parsers look for it. */
    private static JSONObject status(int status) throws Exception {
        return new JSONObject().put("statusCode", status).put("user", new JSONObject().put("statusCode", status));
    }

    private JSONObject register(Map<String, String> p) throws Exception {
        String email = p.get("email") == null ? "" : p.get("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
            return status(121);
        }
        if (account(email) != null) {
            return status(104);
        }
        JSONObject user = new JSONObject().put("email", email).put("password", "pw" + (100000 + nextNumber++ * 7919 % 900000))
                .put("salutation", p.get("salutation")).put("firstName", p.get("firstName"))
                .put("lastName", p.get("lastName")).put("street", "").put("zip", "").put("city", "").put("country", "DE")
                .put("birthDate", "1970-01-01T00:00:00Z").put("newsletterGSB", "true".equals(p.get("newsletter")))
                .put("activated", true)
                .put("credit", "true".equals(p.get("addInitialBalance")) ? data.getDouble("initialBalance") : 0.0);
        users.put(email.toLowerCase(Locale.ROOT), user);
        sessions.add(email + "|" + p.get("deviceId"));
        return new JSONObject().put("statusCode", 0)
                .put("user", profile(user).put("statusCode", 0).put("password", user.getString("password")));
    }

    private JSONObject logout(String email, String deviceID) throws Exception {
        sessions.remove(email + "|" + deviceID);
        return status(0);
    }

    private JSONObject newsletter(String email, String value) throws Exception {
        JSONObject user = activeAccount(email);
        if (user == null) {
            return new JSONObject().put("statusCode", 100);
        }
        user.put("newsletterGSB", "1".equals(value) || "true".equals(value));
        return new JSONObject().put("statusCode", 0);
    }

    private JSONObject updateProfile(Map<String, String> p) throws Exception {
        JSONObject user = activeAccount(p.get("email"));
        boolean newPassword = "1".equals(p.get("updatePassword"));
        String password = p.get("password");
        if (user == null || password == null || (!newPassword && !user.getString("password").equals(password))) {
            return new JSONObject().put("statusCode", 102);
        }
        String[] date = p.get("birthDate") == null ? new String[0] : p.get("birthDate").split("-");
        if (empty(p.get("firstName")) || empty(p.get("lastName")) || date.length != 3 || (newPassword && password.length() < 5)) {
            return new JSONObject().put("statusCode", 1);
        }
        for (String key : new String[] {"firstName", "lastName", "street", "zip", "city", "country"}) {
            user.put(key, p.get(key) == null ? "" : p.get(key));
        }
        String salutation = p.get("salutation") == null ? "" : p.get("salutation");
        user.put("salutation", salutation.length() > 1 ? salutation.charAt(0) + salutation.substring(1).toLowerCase(Locale.GERMAN) : salutation);
        user.put("newsletterGSB", "true".equals(p.get("newsletterGSB")) || "1".equals(p.get("newsletterGSB")));
        user.put("birthDate", String.format(Locale.ROOT, "%04d-%02d-%02dT00:00:00Z", Integer.parseInt(date[0].trim()),
                Integer.parseInt(date[1].trim()), Integer.parseInt(date[2].trim())));
        if (newPassword) {
            user.put("password", password);
        }
        return new JSONObject().put("statusCode", 0);
    }

    // ---------------------------------------------------------------------------------------
    // Serial numbers and action codes

    private String checkSerial(String email, String code) throws Exception {
        if (empty(code)) {
            return "serialNumberEmpty";
        }
        JSONObject serial = serials.get(code.trim().toUpperCase(Locale.ROOT));
        if (serial == null) {
            return "serialNumberNotFound";
        }
        if (serial.getString("validTo").compareTo(iso(System.currentTimeMillis())) < 0) {
            return "serialNumberExpired";
        }
        if (serial.has("usedBy")) {
            return serial.getString("usedBy").equalsIgnoreCase(email) ? "serialNumberUsedByUser" : "serialNumberUsed";
        }
        return serial.getString("kind").equals("book") ? "serialNumberBookRequired" : "serialNumberNoBookRequired";
    }

    private JSONObject registerSerial(Map<String, String> p) throws Exception {
        String email = p.get("user");
        String status = checkSerial(email, p.get("serialNumber"));
        JSONObject user = activeAccount(email);
        boolean book = status.equals("serialNumberBookRequired");
        String edition = book ? editionName(p.get("bookEditionID")) : null;
        if (user == null || !(status.equals("serialNumberNoBookRequired") || (book && edition != null))) {
            return new JSONObject().put("status", user == null ? "CredsWrong" : status);
        }
        JSONObject serial = serials.get(p.get("serialNumber").trim().toUpperCase(Locale.ROOT));
        serial.put("usedBy", user.getString("email"));
        JSONObject entry = serialEntry(serial, System.currentTimeMillis());
        if (book) {
            entry.put("bookEditionTitle", edition).put("whereFrom", p.get("whereFrom"));
        }
        transactionsOf(user.getString("email")).add(0, entry);
        return new JSONObject().put("status", "serialNumberRegistered");
    }

    /** The transaction of a deposit of credit. */
    private static JSONObject deposit(double amount, long when, int number) throws Exception {
        return new JSONObject().put("date", iso(when)).put("type", "deposit").put("depositAmount", amount)
                .put("depositTransactionNumber", "R-" + number);
    }

    /** The transaction of a registered book or action code. */
    private static JSONObject serialEntry(JSONObject serial, long when) throws Exception {
        return new JSONObject().put("date", iso(when))
                .put("type", serial.getString("kind").equals("book") ? "serialNumberBook" : "serialNumberCode")
                .put("code", serial.getString("code")).put("validTo", serial.getString("validTo"))
                .put("couponMaxDownloadUnlimited", serial.getBoolean("unlimited"));
    }

    private String editionName(String id) throws Exception {
        JSONArray editions = data.getJSONArray("bookEditions");
        for (int i = 0; i < editions.length(); i++) {
            if (editions.getJSONObject(i).getString("bookEditionID").equals(id)) {
                return editions.getJSONObject(i).getString("name");
            }
        }
        return null;
    }

    /** The code of the user's newest registered book or action code, which pays for coupons. */
    private JSONObject entitlement(String email) throws Exception {
        for (JSONObject t : transactionsOf(email)) {
            if (!t.getString("type").equals("deposit") && t.getString("validTo").compareTo(iso(System.currentTimeMillis())) > 0) {
                return t;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Places and distances

    /** The position a request names: its postcode or town, else its coordinates; null if none. */
    private double[] position(String place, String longitude, String latitude) throws Exception {
        if (!empty(place)) {
            JSONArray at = data.getJSONObject("places").optJSONArray(place.trim().toLowerCase(Locale.GERMAN));
            return at == null ? new double[] {Double.NaN, Double.NaN} : new double[] {at.getDouble(0), at.getDouble(1)};
        }
        if (!empty(longitude) && !empty(latitude)) {
            return new double[] {Double.parseDouble(latitude.replace(',', '.')), Double.parseDouble(longitude.replace(',', '.'))};
        }
        return null;
    }

    private static double km(double[] from, JSONObject to) {
        if (!to.has("latitude") || Double.isNaN(from[0])) {
            return Double.MAX_VALUE;
        }
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(to.optDouble("latitude"));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.optDouble("longitude") - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject byId(String array, String key, int id) throws Exception {
        JSONArray items = data.getJSONArray(array);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt(key) == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Coupons

    /** Every coupon at every branch, as [coupon, branch] pairs. */
    private List<JSONObject[]> couponRows() throws Exception {
        List<JSONObject[]> rows = new ArrayList<JSONObject[]>();
        JSONArray coupons = data.getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONArray subs = coupons.getJSONObject(i).getJSONArray("subsidiaries");
            for (int s = 0; s < subs.length(); s++) {
                rows.add(new JSONObject[] {coupons.getJSONObject(i), byId("subsidiaries", "subsidiaryID", subs.getInt(s))});
            }
        }
        return rows;
    }

    private String categoryName(String array, String id) throws Exception {
        JSONArray categories = data.getJSONArray(array);
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("categoryID").equals(id)) {
                return categories.getJSONObject(i).getString("name");
            }
        }
        return id;
    }

    private JSONObject validRedemption(String email, int couponID, int subsidiaryID) throws Exception {
        for (JSONObject r : redemptionsOf(email)) {
            if (r.getInt("couponID") == couponID && r.getInt("subsidiaryID") == subsidiaryID
                    && r.getString("couponValidTo").compareTo(iso(System.currentTimeMillis())) > 0) {
                return r;
            }
        }
        return null;
    }

    private int redeemedCount(String email, int couponID) throws Exception {
        int count = 0;
        for (JSONObject r : redemptionsOf(email)) {
            count += r.getInt("couponID") == couponID ? 1 : 0;
        }
        return count;
    }

    private boolean redeemable(JSONObject coupon, String email) throws Exception {
        return coupon.optBoolean("redeemable", true) && (email == null || redeemedCount(email, coupon.getInt("couponID")) < 3);
    }

    private JSONObject couponJson(JSONObject coupon, JSONObject sub, String email) throws Exception {
        int id = coupon.getInt("couponID");
        int subId = sub.getInt("subsidiaryID");
        String category = coupon.getString("categoryID");
        JSONObject json = new JSONObject().put("couponID", id).put("categoryID", category)
                .put("category", categoryName("categories", category)).put("categoryItem", base + "img/category_" + category + ".png")
                .put("mapIcon", base + "img/pin_" + category + ".png").put("image_small", base + "img/logo_" + id + ".png")
                .put("couponRuleUrl", base + "page/rules_" + id + ".html");
        for (String key : new String[] {"title", "subtitle", "longDescription", "availability", "price"}) {
            json.put(key, coupon.getString(key));
        }
        boolean free = Double.parseDouble(coupon.getString("price")) == 0;
        json.put("isTip", coupon.optBoolean("isTip")).put("isNew", coupon.optBoolean("isNew")).put("isGratis", free)
                .put("isLastMinute", coupon.has("lastMinuteHours"));
        if (coupon.has("lastMinuteHours")) {
            json.put("validUntil", iso(System.currentTimeMillis() + coupon.getInt("lastMinuteHours") * 3600000L));
        }
        pageUrls(coupon, json, String.valueOf(subId), String.valueOf(id));
        JSONObject vendor = new JSONObject();
        copy(sub, vendor, "subsidiaryID", "companyName", "street", "houseNumber", "zip", "city", "tel", "email");
        if (sub.has("latitude")) {
            vendor.put("latitude", String.valueOf(sub.getDouble("latitude"))).put("longitude", String.valueOf(sub.getDouble("longitude")));
        }
        vendor.put("images", images("vendor_" + subId, sub.getInt("images")));
        json.put("vendor", vendor);
        json.put("isRedeemable", redeemable(coupon, email)).put("alreadyOnLeaflet", false).put("hasValidCoupon", false)
                .put("reedemedCount", 0);
        if (email != null) {
            json.put("alreadyOnLeaflet", leafletOf(email).contains(id + ":" + subId)).put("reedemedCount", redeemedCount(email, id));
            JSONObject valid = validRedemption(email, id, subId);
            if (valid != null) {
                copyRedemption(valid, json);
            }
        }
        return json;
    }

    /** The menu and company pages of the branch, and the video, where the flags ask for them. */
    private void pageUrls(JSONObject flags, JSONObject json, String branch, String video) throws Exception {
        if (flags.optBoolean("menu")) {
            json.put("vendorMenuUrl", base + "page/menu_" + branch + ".html");
        }
        if (flags.optBoolean("portrait")) {
            json.put("vendorUPUrl", base + "page/portrait_" + branch + ".html");
        }
        if (flags.optBoolean("video")) {
            json.put("videoUrl", base + "page/video_" + video + ".html");
        }
    }

    /** Copies the keys that the source has. */
    private static void copy(JSONObject from, JSONObject to, String... keys) throws Exception {
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    private static void copyRedemption(JSONObject redemption, JSONObject into) throws Exception {
        copy(redemption, into, "completeCode", "code", "couponValidFrom", "couponValidTo", "redeemedDateTime",
                "redeemedUsingSerialNumberBook", "redeemedUsingCode", "redeemedUsingDebit", "redeemedUsingGratis");
        into.put("hasValidCoupon", redemption.getString("couponValidTo").compareTo(iso(System.currentTimeMillis())) > 0);
    }

    private JSONArray images(String prefix, int count) throws Exception {
        JSONArray images = new JSONArray();
        for (int i = 1; i <= count; i++) {
            images.put(new JSONObject().put("url", base + "img/" + prefix + "_" + i + ".png"));
        }
        return images;
    }

    private JSONObject category(String id, String name, int count) throws Exception {
        return new JSONObject().put("categoryID", id).put("name", name).put("count", count)
                .put("categoryItem", base + "img/category_" + id + ".png");
    }

    private static void count(Map<String, Integer> counts, String category) {
        counts.put(category, (counts.containsKey(category) ? counts.get(category) : 0) + 1);
    }

    /** One category entry per counted category, in the catalogue's order. */
    private JSONArray categories(Map<String, Integer> counts, String array) throws Exception {
        JSONArray all = data.getJSONArray(array);
        JSONArray categories = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            String id = all.getJSONObject(i).getString("categoryID");
            if (counts.containsKey(id)) {
                categories.put(category(id, all.getJSONObject(i).getString("name"), counts.get(id)));
            }
        }
        return categories;
    }

    private JSONObject vouchersAround(Map<String, String> p) throws Exception {
        double[] at = position(p.get("postcode"), p.get("longitude"), p.get("latitude"));
        String email = activeAccount(p.get("user")) == null ? null : p.get("user");
        double radius = data.getDouble("radiusKm");
        JSONArray coupons = new JSONArray();
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        int free = 0;
        int lastMinute = 0;
        int online = 0;
        for (JSONObject[] row : couponRows()) {
            if (row[0].optBoolean("online")) {
                online++;
            } else if (at != null && km(at, row[1]) <= radius) {
                JSONObject json = couponJson(row[0], row[1], email);
                coupons.put(json);
                String category = json.getString("categoryID");
                count(counts, category);
                free += json.getBoolean("isGratis") ? 1 : 0;
                lastMinute += json.getBoolean("isLastMinute") ? 1 : 0;
            }
        }
        JSONArray categories = new JSONArray().put(category("alle", "Alle Kategorien", coupons.length()));
        JSONArray found = categories(counts, "categories");
        for (int i = 0; i < found.length(); i++) {
            categories.put(found.get(i));
        }
        JSONArray pseudo = new JSONArray();
        if (lastMinute > 0) {
            pseudo.put(category("lastMinute", "Last Minute", lastMinute));
        }
        pseudo.put(category("gratis", "Gratis-Gutscheine", free));
        if (!"0".equals(p.get("showFactorySale"))) {
            pseudo.put(category("factorySale", "Fabrikverkauf", factorySalesAround(p).getJSONArray("factorySaleArray").length()));
        }
        if (!"0".equals(p.get("showOffer"))) {
            pseudo.put(category("offer", "Angebote", offersAround(p).getJSONArray("offerArray").length()));
        }
        pseudo.put(category("shop", "Online-Shops", online));
        JSONObject answer = new JSONObject().put("coupons", coupons).put("categoryArray", categories).put("pseudoCategoryArray", pseudo);
        if (email != null) {
            answer.put("user", userHeader(activeAccount(email)));
        }
        return answer;
    }

    private JSONObject search(Map<String, String> p) throws Exception {
        String email = activeAccount(p.get("user")) == null ? null : p.get("user");
        boolean onlineOnly = "1".equals(p.get("showOnline")) || "true".equals(p.get("showOnline"));
        boolean freeOnly = "1".equals(p.get("showGratis")) || "true".equals(p.get("showGratis"));
        double[] at = onlineOnly ? null : position(p.get("zipCode"), p.get("longitude"), p.get("latitude"));
        double radius = empty(p.get("distance")) ? data.getDouble("radiusKm") : Double.parseDouble(p.get("distance"));
        String query = empty(p.get("query")) ? null : p.get("query").trim().toLowerCase(Locale.GERMAN);
        String category = p.get("category");
        JSONArray coupons = new JSONArray();
        for (JSONObject[] row : couponRows()) {
            JSONObject coupon = row[0];
            String text = (row[1].getString("companyName") + " " + coupon.getString("title") + " " + coupon.getString("subtitle")
                    + " " + coupon.getString("longDescription")).toLowerCase(Locale.GERMAN);
            if (coupon.optBoolean("online") != onlineOnly
                    || (at != null && km(at, row[1]) > radius)
                    || (query != null && !text.contains(query))
                    || (!empty(category) && !"alle".equals(category) && !category.equals(coupon.getString("categoryID")))
                    || (freeOnly && Double.parseDouble(coupon.getString("price")) != 0)) {
                continue;
            }
            coupons.put(couponJson(coupon, row[1], email));
        }
        if (coupons.length() == 0) {
            return new JSONObject().put("status", "noResults");
        }
        JSONObject answer = new JSONObject().put("coupons", coupons);
        if (email != null) {
            answer.put("user", userHeader(activeAccount(email)));
        }
        return answer;
    }

    // ---------------------------------------------------------------------------------------
    // Factory sales and offers

    private JSONObject factorySalesAround(Map<String, String> p) throws Exception {
        double[] at = position(p.get("postcode"), p.get("longitude"), p.get("latitude"));
        JSONArray sales = data.getJSONArray("factorySales");
        JSONArray out = new JSONArray();
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < sales.length(); i++) {
            JSONObject sale = sales.getJSONObject(i);
            if (at == null || km(at, sale) > data.getDouble("radiusKm")) {
                continue;
            }
            String category = sale.getString("categoryID");
            int id = sale.getInt("id");
            JSONObject json = new JSONObject().put("id", id).put("categoryID", category)
                    .put("category", categoryName("factorySaleCategories", category))
                    .put("categoryItem", base + "img/category_" + category + ".png").put("mapIcon", base + "img/pin_factory.png")
                    .put("url", base + "page/factorysale_" + id + ".html")
                    .put("latitude", String.valueOf(sale.getDouble("latitude"))).put("longitude", String.valueOf(sale.getDouble("longitude")))
                    .put("images", images("factorysale_" + id, sale.getInt("images")))
                    .put("factorySaleOpeningHoursUrl", sale.optBoolean("hours") ? base + "page/hours_fs" + id + ".html" : "");
            copy(sale, json, "companyName", "companyName2", "street", "houseNumber", "zip", "city", "country", "tel",
                    "email", "description");
            pageUrls(sale, json, "fs" + id, "fs" + id);
            out.put(json);
            count(counts, category);
        }
        return new JSONObject().put("factorySaleArray", out).put("factorySaleCategoryArray", categories(counts, "factorySaleCategories"));
    }

    private JSONObject offersAround(Map<String, String> p) throws Exception {
        double[] at = position(p.get("postcode"), p.get("longitude"), p.get("latitude"));
        JSONArray offers = data.getJSONArray("offers");
        JSONArray out = new JSONArray();
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            int id = offer.getInt("offerID");
            JSONArray vendors = offer.getJSONArray("vendors");
            for (int v = 0; v < vendors.length(); v++) {
                JSONObject vendor = byId("offerVendors", "subsidiaryID", vendors.getInt(v));
                if (at == null || km(at, vendor) > data.getDouble("radiusKm")) {
                    continue;
                }
                String category = offer.getString("categoryID");
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("offerID", id).put("categoryID", category)
                        .put("category", categoryName("offerCategories", category)).put("title", offer.getString("title"))
                        .put("categoryItem", base + "img/category_" + category + ".png").put("image_small", base + "img/offer_" + id + ".png")
                        .put("mapIcon", base + "img/pin_offer.png").put("pdfUrl", base + "pdf/offer_" + id + ".pdf")
                        .put("pdfFirstPage", offer.getInt("pdfFirstPage")).put("pdfLastPage", offer.getInt("pdfLastPage"))
                        .put("trackingUrl", base + "track/offer/" + id).put("validFrom", iso(now - 86400000L))
                        .put("validTo", iso(now + offer.getInt("validDays") * 86400000L));
                if (offer.optBoolean("hours")) {
                    json.put("vendorOpeningHoursUrl", base + "page/hours_v" + vendor.getInt("subsidiaryID") + ".html");
                }
                pageUrls(vendor, json, "v" + vendor.getInt("subsidiaryID"), "v" + vendor.getInt("subsidiaryID"));
                JSONObject vendorJson = new JSONObject();
                copy(vendor, vendorJson, "vendorID", "subsidiaryID", "companyName", "street", "houseNumber", "zip", "city",
                        "country", "tel", "email");
                vendorJson.put("latitude", String.valueOf(vendor.getDouble("latitude")))
                        .put("longitude", String.valueOf(vendor.getDouble("longitude")))
                        .put("images", images("offervendor_" + vendor.getInt("subsidiaryID"), vendor.getInt("images")));
                JSONArray items = offer.getJSONArray("items");
                JSONArray itemsJson = new JSONArray();
                for (int n = 0; n < items.length(); n++) {
                    JSONObject item = new JSONObject(items.getJSONObject(n).toString());
                    int itemId = id * 10 + n + 1;
                    item.put("images", images("offeritem_" + itemId, item.getInt("images"))).put("info", "")
                            .put("trackingUrl", base + "track/offeritem/" + itemId);
                    itemsJson.put(item);
                }
                out.put(json.put("vendor", vendorJson).put("itemArray", itemsJson));
                count(counts, category);
            }
        }
        return new JSONObject().put("offerArray", out).put("offerCategoryArray", categories(counts, "offerCategories"));
    }

    // ---------------------------------------------------------------------------------------
    // Leaflet, redemptions, transactions

    private Set<String> leafletOf(String email) {
        String key = email == null ? "" : email.toLowerCase(Locale.ROOT);
        if (!leaflets.containsKey(key)) {
            leaflets.put(key, new LinkedHashSet<String>());
        }
        return leaflets.get(key);
    }

    private List<JSONObject> redemptionsOf(String email) {
        String key = email.toLowerCase(Locale.ROOT);
        if (!redemptions.containsKey(key)) {
            redemptions.put(key, new ArrayList<JSONObject>());
        }
        return redemptions.get(key);
    }

    private List<JSONObject> transactionsOf(String email) {
        String key = email.toLowerCase(Locale.ROOT);
        if (!transactions.containsKey(key)) {
            transactions.put(key, new ArrayList<JSONObject>());
        }
        return transactions.get(key);
    }

    /** "", missing or Integer.MIN_VALUE mean no branch: the coupon's first one. */
    private JSONObject[] row(String couponID, String subsidiaryID) throws Exception {
        boolean none = empty(subsidiaryID) || subsidiaryID.equals(String.valueOf(Integer.MIN_VALUE));
        for (JSONObject[] row : couponRows()) {
            if (String.valueOf(row[0].getInt("couponID")).equals(couponID)
                    && (none || String.valueOf(row[1].getInt("subsidiaryID")).equals(subsidiaryID))) {
                return row;
            }
        }
        return null;
    }

    private JSONObject changeLeaflet(Map<String, String> p, boolean add) throws Exception {
        JSONObject[] row = row(p.get("couponID"), p.get("subsidiaryID"));
        if (activeAccount(p.get("user")) == null || row == null) {
            return new JSONObject().put("status", "CredsWrong");
        }
        String key = row[0].getInt("couponID") + ":" + row[1].getInt("subsidiaryID");
        if (add) {
            leafletOf(p.get("user")).add(key);
        } else {
            leafletOf(p.get("user")).remove(key);
        }
        return new JSONObject().put("status", add ? "addedToLeaflet" : "removedFromLeaflet");
    }

    private JSONObject listLeaflet(String email) throws Exception {
        JSONObject user = activeAccount(email);
        if (user == null) {
            return new JSONObject().put("status", "CredsWrong");
        }
        JSONArray coupons = new JSONArray();
        for (String key : leafletOf(email)) {
            String[] ids = key.split(":");
            JSONObject[] row = row(ids[0], ids[1]);
            coupons.put(couponJson(row[0], row[1], email));
        }
        return new JSONObject().put("coupons", coupons).put("user", userHeader(user));
    }

    private JSONObject redeem(String email, String couponID, String subsidiaryID) throws Exception {
        JSONObject user = activeAccount(email);
        JSONObject[] row = row(couponID, subsidiaryID);
        if (user == null || row == null) {
            return new JSONObject().put("status", "CredsWrong");
        }
        int id = row[0].getInt("couponID");
        int subId = row[1].getInt("subsidiaryID");
        JSONObject redemption = validRedemption(email, id, subId);
        String status = "couponFound";
        if (redemption == null) {
            if (!redeemable(row[0], email)) {
                return new JSONObject().put("status", "notRedeemable");
            }
            double price = Double.parseDouble(row[0].getString("price"));
            JSONObject entitlement = entitlement(email);
            long now = System.currentTimeMillis();
            int number = nextNumber++;
            redemption = new JSONObject().put("couponID", id).put("subsidiaryID", subId)
                    .put("completeCode", String.format(Locale.ROOT, "GB-%d-%06d", id, number))
                    .put("code", Integer.toString(number * 7919 + 10000, 36).toUpperCase(Locale.ROOT))
                    .put("couponValidFrom", iso(now)).put("couponValidTo", iso(now + VALID_MILLIS)).put("redeemedDateTime", iso(now));
            if (price == 0) {
                redemption.put("redeemedUsingGratis", "1");
            } else if (entitlement != null) {
                redemption.put(entitlement.getString("type").equals("serialNumberBook") ? "redeemedUsingSerialNumberBook"
                        : "redeemedUsingCode", entitlement.getString("code"));
            } else if (user.getDouble("credit") + 1e-9 < price) {
                return new JSONObject().put("status", "notEnoughCredit");
            } else {
                user.put("credit", Math.round((user.getDouble("credit") - price) * 100) / 100.0);
                redemption.put("redeemedUsingDebit", row[0].getString("price"));
            }
            redemptionsOf(email).add(0, redemption);
            status = "couponRedeemed";
        }
        JSONObject answer = couponJson(row[0], row[1], email);
        copyRedemption(redemption, answer);
        return answer.put("status", status).put("isRedeemable", redeemable(row[0], email)).put("user", userHeader(user));
    }

    private JSONObject redeemedVouchers(Map<String, String> p) throws Exception {
        JSONObject user = activeAccount(p.get("user"));
        if (user == null) {
            return new JSONObject().put("status", "CredsWrong");
        }
        List<JSONObject> all = redemptionsOf(p.get("user"));
        JSONArray coupons = new JSONArray();
        for (JSONObject r : page(all, p.get("startIndex"), p.get("endIndex"))) {
            JSONObject[] row = row(String.valueOf(r.getInt("couponID")), String.valueOf(r.getInt("subsidiaryID")));
            JSONObject json = couponJson(row[0], row[1], p.get("user"));
            copyRedemption(r, json);
            coupons.put(json);
        }
        return new JSONObject().put("totalRedeemedCount", all.size()).put("coupons", coupons).put("user", userHeader(user));
    }

    private JSONObject transactionsList(Map<String, String> p) throws Exception {
        if (activeAccount(p.get("user")) == null) {
            return new JSONObject().put("status", "CredsWrong");
        }
        List<JSONObject> all = transactionsOf(p.get("user"));
        JSONArray items = new JSONArray();
        for (JSONObject t : page(all, p.get("offset"), p.get("limit"))) {
            items.put(t);
        }
        return new JSONObject().put("totalItemCount", all.size()).put("items", items);
    }

    /** The entries from start to end inclusive; -1, -1 means all. */
    private static List<JSONObject> page(List<JSONObject> all, String start, String end) {
        int from = empty(start) ? -1 : Integer.parseInt(start);
        int to = empty(end) ? -1 : Integer.parseInt(end);
        if (from < 0 && to < 0) {
            return all;
        }
        from = Math.max(from, 0);
        return from >= all.size() ? Collections.<JSONObject>emptyList() : all.subList(from, Math.min(all.size(), to + 1));
    }

    // ---------------------------------------------------------------------------------------
    // Pages and placeholder images

    private String page(String name) {
        String title = name.replaceAll("\\.html$", "").replaceAll("[_0-9]+", " ").trim();
        return "<html><body><h2>" + title + "</h2><p>Platzhalterseite des Stand-in-Servers: " + name + "</p></body></html>";
    }

    /** A 48x48 PNG with one solid shape, its colour and shape taken from the name. */
    private static byte[] placeholderPng(String name) throws IOException {
        int hash = name.hashCode();
        int r = 64 + (hash & 0x7f);
        int g = 64 + ((hash >> 8) & 0x7f);
        int b = 64 + ((hash >> 16) & 0x7f);
        boolean circle = name.contains("pin_") || name.contains("category_");
        int size = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                double dx = x - size / 2.0 + 0.5;
                double dy = y - size / 2.0 + 0.5;
                boolean inside = !circle || dx * dx + dy * dy <= (size / 2.0 - 1) * (size / 2.0 - 1);
                raw.write(r);
                raw.write(g);
                raw.write(b);
                raw.write(inside ? 255 : 0);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 6, 0, 0, 0});
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        writeInt(out, content.length);
        out.write(typeBytes);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /** RFC 3339 text of German wall-clock time, as the app reads the server's times. */
    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return format.format(new Date(millis));
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
