/*
 * Test helpers that read what a user would see. dialog takes the latest dialog from Robolectric's
 * ShadowDialog and can narrow it to a single owner activity. texts walks the activity's decor view
 * and then that dialog's, while shoot draws both into a PNG. Only the latest dialog is ever
 * considered, so an older dialog still open beneath a newer one is never found.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What a user sees: the texts of an activity and its open dialog, and a screenshot of both. */
final class Screen {

    private Screen() {
    }

    /** The latest dialog, if it is showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that has been dismissed counts as none, so callers can wait for dialog()
        // to return null as the sign that a dialog has closed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The activity's own open dialog, if any. */
    static Dialog dialog(Activity activity) {
        Dialog dialog = dialog();
        // A showing dialog owned by a different activity also yields null.
        return dialog != null && dialog.getOwnerActivity() == activity ? dialog : null;
    }

    /** The shown texts of the activity's views, then of its open dialog. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = dialog(activity);
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /**
     * Walks depth-first in child order. A view that is not VISIBLE is skipped together with all
     * its children, and empty text adds nothing. Buttons extend TextView, so their labels are
     * collected too.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity, and its open dialog in the middle, into target/screens/NAME.png. */
    static File shoot(Activity activity, String name) throws IOException {
        // Runs pending main-looper work first, so that layout and posted updates are done before
        // drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Sizes are raised to at least 1, because createBitmap rejects a zero width or height,
        // which a view without layout reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog(activity);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // Centers the dialog: on a screen 1080 wide, a dialog 800 wide is drawn starting at x
            // 140.
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens if it is missing; the relative path resolves against the working
        // directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
