/*
 * Static helpers that launch activities through Robolectric, fill in views, tap buttons and rows,
 * and wait for results by idling the main looper again and again, since server answers come back
 * from background threads. One server at a time is kept in a static field. freshServer replaces it
 * and resets SERVER_URL, MY_LOCATION and two singletons, so it has to run before a test's first
 * screen. The row helpers read texts by building each adapter row anew.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import standin.VoucherServer;

/** Runs the app's screens against a fresh stand-in server, as a user would. */
final class Harness {

    /**
     * Only one server runs at a time; freshServer stops the previous one before starting the next.
     */
    private static VoucherServer server;

    private Harness() {
    }

    /** A fresh server, and the app's singletons as after a new install. */
    static VoucherServer freshServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Started with port 0; the address the app uses is read back from url() rather than built
        // here.
        server = VoucherServer.start(0);
        GutscheinbuchSettings.SERVER_URL = server.url();
        GutscheinbuchSettings.MY_LOCATION = null;
        // Sets each class's static mInstance field to null, as after a new install; if either
        // class has no field of that name, getDeclaredField throws and every test fails in setup.
        for (Class<?> type : new Class<?>[] {GutscheinbuchSecurityManager.class, CacheDataManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return server;
    }

    /** Points the app at a closed port of this machine, so that its requests fail as offline; returns the server's address. */
    static String offline() {
        String url = GutscheinbuchSettings.SERVER_URL;
        // Port 1 on the loopback address is expected to refuse connections, so requests fail with
        // an IOException, which NetConnector turns into ApiException.
        GutscheinbuchSettings.SERVER_URL = "http://127.0.0.1:1/";
        return url;
    }

    /** Sets the host's clock, which Robolectric starts in 1970 and holds still, to the real time, as a device has it. */
    static void setClockToNow() {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 15000 ms by failing the test, rather than returning.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling runs everything posted to the main looper so far, such as the results that
            // UserTask and ImageDownloader post from worker threads; the condition is checked only
            // after that.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The 20 ms sleep gives worker threads time to make progress before the next idle.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits until the AsyncTasks queued so far have run, then delivers their results. */
    static void drainAsyncTasks() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs tasks in order, so this latch task runs only after every
        // AsyncTask queued before it; UserTask uses its own pool and is not covered.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The boolean from await is ignored, so after 20 seconds this goes on without error.
        done.await(20, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static android.content.SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; "gutscheinbuch" has to match the file name the app
        // reads, or the tests see an empty store.
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("gutscheinbuch", 0);
    }

    /** Waits for the activity to start another one, and returns that intent. */
    static Intent awaitStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so every started intent is handed
        // out only once; the array carries it out of the lambda.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Starts the activity the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws Exception {
        // The intent has to name its component explicitly, since the class is taken from that
        // name.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Both launch methods set the clock before building the activity, so its creation code
        // sees the current time.
        setClockToNow();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T launch(Class<T> type) {
        setClockToNow();
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Waits for a showing dialog whose texts contain the text. */
    static Dialog awaitDialog(final String text) throws Exception {
        await(() -> Screen.dialog() != null && contains(Screen.dialog().getWindow().getDecorView(), text));
        return Screen.dialog();
    }

    static void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idling afterwards lets any work the click posted to the main looper run before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean contains(View view, String text) {
        // A plain substring match on any TextView, visible or not, searched depth first.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of each row the list's adapter shows, joined by " | ". */
    static java.util.List<String> rows(android.widget.ListView list) {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no convertView makes the adapter build every row anew, so recycled views
            // cannot mix up the rows' texts.
            View row = list.getAdapter().getView(i, null, list);
            java.util.List<String> texts = new java.util.ArrayList<String>();
            collect(row, texts);
            // For example, a row showing "Pizza Roma" and "2,5 km" becomes "Pizza Roma | 2,5 km".
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collect(View view, java.util.List<String> texts) {
        // Unlike contains, this skips hidden views, everything below a hidden group, and empty
        // texts.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the row at the position, as the user would. */
    static void clickRow(android.widget.ListView list, int position) {
        // Clicks a freshly built row view instead of going through the ListView's item-click
        // listener, so only a click handler set on the row view itself reacts.
        list.getAdapter().getView(position, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Remembered credentials, as "remember login" stores them; the next start logs in with them. */
    static void remember(String user, String password) {
        // commit writes synchronously, so the stored values are in place before the next screen
        // starts.
        prefs().edit().putBoolean("remlog", true).putString("logusr", user).putString("logpwd", password).commit();
    }

    static void rememberMax() {
        remember("max@example.org", "geheim1");
    }

    static Intent intent(Class<?> type) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
    }

    static void type(Activity activity, int id, String text) {
        ((android.widget.EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and returns the screen that this opens. */
    static Intent click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        return awaitStarted(activity);
    }

    /** Taps the row that starts with the text, and returns the screen it opens. */
    static Intent tapRow(Activity activity, int listId, String text) throws Exception {
        android.widget.ListView list = view(activity, listId);
        java.util.List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // The first row whose joined text starts with the given text wins.
            if (rows.get(i).startsWith(text)) {
                clickRow(list, i);
                return awaitStarted(activity);
            }
        }
        // The message lists every row, so a failed match shows what was there.
        throw new AssertionError(text + " not in " + rows);
    }

    /** The first text of each row, e.g. the partner's name. */
    static java.util.List<String> firstTexts(android.widget.ListView list) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (String row : rows(list)) {
            // The separator is a regex, hence the escaped bar; a text that itself contains " | "
            // is cut at that point.
            texts.add(row.split(" \\| ")[0]);
        }
        return texts;
    }

    static <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        // Fails here, rather than with a later NullPointerException, when the id is not in the
        // activity's layout.
        assertNotNull(view);
        return view;
    }
}
