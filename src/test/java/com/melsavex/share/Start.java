/*
 * Reads a properties file named by the share system property and turns it into a ShareInfo and a
 * set of installed packages, then drives MainActivity under Robolectric through the listed taps.
 * It prints the resulting screen state and started Intents, and can save a PNG screenshot.
 * settle() runs after launch and after every tap, so looper work and downloads finish before the
 * next step. Toasts are tied to a tap by comparing the toast count before and after it, and tap
 * names resolve through find(), which prefers the open dialog over the activity.
 */
package com.melsavex.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavex.share.activity.MainActivity;
import com.melsavex.share.activity.ShowImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The start: plays the caller and the device. Builds the ShareInfo from the -Dshare properties
 * file, opens the real MainActivity under Robolectric, taps the views it names and prints what
 * the screen shows and starts. Run with: mvn -q test -Dtest=Start -Dshare=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> words(Properties input, String key) {
        // A missing or blank key gives an empty mutable list, and values split on any run of
        // whitespace, so "a b  c" gives [a, b, c]; an image string or URL therefore cannot contain
        // spaces.
        String value = input.getProperty(key, "").trim();
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split("\\s+")));
    }

    @Test
    public void run() throws Exception {
        String share = System.getProperty("share");
        // Without the property the test prints usage and returns, so a plain test run passes
        // instead of failing.
        if (share == null || !new File(share).isFile()) {
            System.out.println("Pass a properties file: mvn -q test -Dtest=Start -Dshare=FILE (keys: text, images, imageurls, installed, taps, screenshot)");
            return;
        }
        Properties input = new Properties();
        // The file is read through a UTF-8 reader because Properties.load on a raw stream decodes
        // as ISO-8859-1, which would garble Chinese text.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(share), "UTF-8")) {
            input.load(reader);
        }
        // Packages are installed before the activity is built, so its share buttons find them.
        for (String name : words(input, "installed")) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(packageInfo);
        }
        ShareInfo info = new ShareInfo();
        info.share_content = input.getProperty("text", "");
        info.share_images = words(input, "images");
        info.share_imageurls = words(input, "imageurls");
        Intent intent = new Intent(app, MainActivity.class).putExtra("shareInfo", info);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();

        List<String> toasts = new ArrayList<>();
        for (String tap : words(input, "taps")) {
            View view = find(activity, tap);
            if (view == null) {
                System.out.println("no view to tap: " + tap);
                continue;
            }
            // Only a growing toast count records the latest toast, so a tap that shows no toast
            // does not repeat the previous one.
            int shown = shadowOf(app).getShownToasts().size();
            view.performClick();
            settle();
            if (shadowOf(app).getShownToasts().size() > shown) {
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
        }

        System.out.println("share text: " + ((TextView) activity.findViewById(R.id.etShareText)).getText());
        System.out.println("count: " + ((TextView) activity.findViewById(R.id.tvSelectCount)).getText());
        System.out.println("clipboard: " + ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
        System.out.println("toasts: " + toasts);
        Dialog dialog = openDialog();
        // For the dialog, all non-empty texts in its view tree are printed rather than a fixed set
        // of ids.
        System.out.println("dialog: " + (dialog == null ? "none" : texts(dialog.getWindow().getDecorView(), new ArrayList<String>())));
        System.out.println("finishing: " + activity.isFinishing());

        // Robolectric hands the started Intents back latest first
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Inserting each Intent at index 0 reverses the order they are handed back in, so the
            // list runs in start order and its last element is the newest.
            started.add(0, next);
        }
        for (Intent next : started) {
            print(next);
        }
        Intent last = started.isEmpty() ? null : started.get(started.size() - 1);
        Activity shown = activity;
        // When the last tap opened the preview, that activity is built too, so the screenshot
        // shows the image instead of the grid.
        if (last != null && last.getComponent() != null && ShowImageActivity.class.getName().equals(last.getComponent().getClassName())) {
            shown = Robolectric.buildActivity(ShowImageActivity.class, last).setup().get();
            settle();
        }
        String screenshot = input.getProperty("screenshot", "").trim();
        if (!screenshot.isEmpty()) {
            View decor = shown.getWindow().getDecorView();
            // The bitmap has the decor view's laid-out size, so the drawing fills it exactly.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // Glide's crossFade starts its clock on the first draw
            decor.draw(new Canvas(bitmap));
            // One second of looper time lets the fade run to its end, so the second draw captures
            // the finished image.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(screenshot)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + screenshot);
        }
    }

    /** Runs the main looper while downloads (their progress dialog) and image loads go on, for at most 15 s. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = openDialog();
            // Always idles at least 10 rounds, about 1 s, so a dialog that opens a little late is
            // still caught; after that it stops as soon as the showing dialog, if any, is not a
            // ProgressDialog.
            if (i >= 10 && !(dialog instanceof ProgressDialog)) {
                return;
            }
            Thread.sleep(100);
        }
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so an old dialog is neither searched nor printed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A view by id name, a grid cell's as name@position; the open dialog's come first. */
    private View find(MainActivity activity, String tap) {
        // "checkbox@2" gives the checkbox of cell 2. An unknown id name yields 0 and a cell off
        // screen has no holder, and both give null; a position that is not a number throws.
        String[] parts = tap.split("@");
        int id = app.getResources().getIdentifier(parts[0], "id", app.getPackageName());
        if (id == 0) {
            return null;
        }
        if (parts.length > 1) {
            RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.grid)).findViewHolderForAdapterPosition(Integer.parseInt(parts[1]));
            return holder == null ? null : holder.itemView.findViewById(id);
        }
        // A plain id is looked up in the open dialog first, so "confirm" reaches the dialog's
        // button even when the activity has a view with the same id.
        Dialog dialog = openDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        return view != null ? view : activity.findViewById(id);
    }

    private static List<String> texts(View view, List<String> found) {
        // Walks the tree depth-first, so texts come out in layout order; buttons and edit fields
        // count as TextViews too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static void print(Intent intent) {
        // Shares aimed only at a package have no component, so the package name is printed in its
        // place.
        System.out.println("started: " + (intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getPackage())
                + " action=" + intent.getAction() + " type=" + intent.getType());
        System.out.println("  EXTRA_TEXT: " + intent.getStringExtra(Intent.EXTRA_TEXT));
        System.out.println("  Kdescription: " + intent.getStringExtra("Kdescription"));
        List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (streams != null) {
            for (Uri uri : streams) {
                File file = new File(uri.getPath());
                // For each stream, the file size or "missing" shows whether a download actually
                // produced the file being shared.
                System.out.println("  EXTRA_STREAM: " + uri + " " + (file.isFile() ? file.length() + " bytes" : "missing"));
            }
        }
    }
}
