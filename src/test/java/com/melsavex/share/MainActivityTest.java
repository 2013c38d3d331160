/*
 * Robolectric tests that drive the share screen end to end. Each test builds a ShareInfo, marks
 * chosen packages as installed, launches MainActivity with it and taps views, then checks the grid
 * data, the selection count, the clipboard, toasts and the Intents started. Images are
 * solid-colour bitmaps encoded with MainActivity.bitmapToBase64, so decoded files and displayed
 * drawables can be identified by their centre pixel, which native graphics mode makes real. Some
 * results arrive asynchronously, so helpers idle the main looper and sleep in a bounded loop until
 * an Intent or drawable appears.
 */
package com.melsavex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.melsavex.share.activity.MainActivity;
import com.melsavex.share.activity.ShowImageActivity;
import com.melsavex.share.adapter.GridRecyclerAdapter;
import com.melsavex.share.common.MD5Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The data-URI prefix of the format ShareInfo expects; jpeg() prepends it, and the download
     * test strips it to get the raw JPEG bytes.
     */
    private static final String PREFIX = "data:image/jpeg;base64,";
    /**
     * The same Application the built activities run in, so installed packages, started activities
     * and toasts can be read through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A bitmap filled with one colour, so a single centre pixel later tells which image ended up
     * in a file or view.
     */
    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static String jpeg(int color) {
        return PREFIX + MainActivity.bitmapToBase64(solid(8, 8, color));
    }

    /**
     * Uses a fixed share text, "今日好物", which every assertion compares against; the image list is
     * passed as given, which may be empty, and the varargs become share_imageurls.
     */
    private static ShareInfo info(List<String> images, String... urls) {
        ShareInfo info = new ShareInfo();
        info.share_content = "今日好物";
        info.share_images = images;
        info.share_imageurls = Arrays.asList(urls);
        return info;
    }

    /**
     * Packages are installed before the activity is built, so the share buttons find them; setup()
     * takes the activity through creation to resumed and visible.
     */
    private MainActivity open(ShareInfo info, String... installed) {
        for (String name : installed) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(packageInfo);
        }
        Intent intent = new Intent(app, MainActivity.class).putExtra("shareInfo", info);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * This only works for positions the RecyclerView has laid out; for a position off screen,
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private static View cell(MainActivity activity, int position, int id) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 200 times, sleeping 50 ms each round (about 10 s in all). Each round idles the
     * main looper first, so results posted back from other threads get to start their activity.
     */
    private Intent started() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no Intent started");
    }

    private static List<Uri> streams(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private static String clipboard(Context context) {
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    /** cart_riadio_select is the red circle */
    private static boolean selectedIcon(View checkbox) {
        // The check only works when the checkbox background is a BitmapDrawable; the centre pixel
        // must be strongly red and weakly green, so pure red (255,0,0) passes and a grey
        // (128,128,128) fails.
        Bitmap icon = ((BitmapDrawable) checkbox.getBackground()).getBitmap();
        int pixel = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 100;
    }

    private static List<String> grid(MainActivity activity) {
        // Returns the adapter's data list: the cached file paths of the images first, then the
        // URLs as given, in that order.
        return ((GridRecyclerAdapter) ((RecyclerView) activity.findViewById(R.id.grid)).getAdapter()).getData();
    }

    /** Shares one selected local image with the button, its app installed, and returns the Intent. */
    private Intent shareLocal(int button, String app) throws InterruptedException {
        MainActivity activity = open(info(Arrays.asList(jpeg(Color.BLUE))), app);
        activity.findViewById(button).performClick();
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals("image/*", intent.getType());
        assertEquals("今日好物", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("今日好物", intent.getStringExtra("Kdescription"));
        // The stream must point at the cache file the grid holds for position 0, not at the base64
        // string.
        assertEquals(Arrays.asList(Uri.fromFile(new File(grid(activity).get(0)))), streams(intent));
        return intent;
    }

    @Test
    public void opensWithTextImagesFirstSelectedAndClipboard() {
        // Two base64 images and one URL give three grid entries: two decoded files under
        // CACHE_PATH, then the URL verbatim. Only position 0 starts selected, hence "已选1张", and
        // opening the screen already copies the text to the clipboard.
        MainActivity activity = open(info(Arrays.asList(jpeg(Color.RED), jpeg(Color.GREEN)), "http://127.0.0.1:9/a.jpg"));
        assertEquals("今日好物", text(activity, R.id.etShareText));
        List<String> data = grid(activity);
        assertEquals(3, data.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(data.get(i).startsWith(MyApplication.CACHE_PATH));
            assertTrue(new File(data.get(i)).length() > 0);
        }
        // Each decoded image gets its own file, so two entries never share a path.
        assertFalse(data.get(0).equals(data.get(1)));
        assertEquals("http://127.0.0.1:9/a.jpg", data.get(2));
        assertEquals("已选1张", text(activity, R.id.tvSelectCount));
        assertEquals("今日好物", clipboard(activity));
    }

    @Test
    public void checkboxTogglesSelectionAndCountDigitIsRed() {
        // Position 0 starts selected, so tapping 2 gives a count of 2; tapping 0 and then 2 clears
        // both and gives 0.
        MainActivity activity = open(info(Arrays.asList(jpeg(Color.RED), jpeg(Color.GREEN), jpeg(Color.BLUE))));
        cell(activity, 2, R.id.checkbox).performClick();
        assertEquals("已选2张", text(activity, R.id.tvSelectCount));
        cell(activity, 0, R.id.checkbox).performClick();
        cell(activity, 2, R.id.checkbox).performClick();
        assertEquals("已选0张", text(activity, R.id.tvSelectCount));
        Spanned count = (Spanned) ((TextView) activity.findViewById(R.id.tvSelectCount)).getText();
        ForegroundColorSpan red = count.getSpans(0, count.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, red.getForegroundColor());
        // Index 2 is the first character after the two-character "已选", so the red span starts at
        // the digit.
        assertEquals(2, count.getSpanStart(red));
    }

    @Test
    public void selectionAndIconsFollowPositionsAcrossScrolling() {
        // Thirty identical images fill more than a screen, so scrolling forces view holders to be
        // recycled.
        MainActivity activity = open(info(Collections.nCopies(30, jpeg(Color.RED))));
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        // The first tap deselects the preselected position 0, and taps on 1 to 5 select five
        // cells, which is the count checked after scrolling back.
        cell(activity, 0, R.id.checkbox).performClick();
        for (int i = 1; i < 6; i++) {
            cell(activity, i, R.id.checkbox).performClick();
        }
        grid.scrollToPosition(29);
        // Idling lets the layout pass after scrollToPosition run before the children are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The cells near the end were never tapped, so any selected icon here would be a
            // leftover from a recycled holder of positions 1 to 5.
            assertFalse(selectedIcon(grid.getChildAt(i).findViewById(R.id.checkbox)));
        }
        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已选5张", text(activity, R.id.tvSelectCount));
        assertFalse(selectedIcon(cell(activity, 0, R.id.checkbox)));
        assertTrue(selectedIcon(cell(activity, 1, R.id.checkbox)));
    }

    @Test
    public void tappingAnImageOpensItsPreview() throws InterruptedException {
        MainActivity activity = open(info(Arrays.asList(jpeg(Color.RED), jpeg(Color.GREEN))));
        // Tapping the image itself, not the checkbox, starts the preview with the cell's position
        // and its grid entry as "imgUrl".
        cell(activity, 1, R.id.image).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));
        assertEquals(grid(activity).get(1), intent.getStringExtra("imgUrl"));
        ShowImageActivity preview = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        ImageView image = (ImageView) preview.findViewById(R.id.image);
        // Waits up to 200 rounds of 50 ms for Glide to replace the placeholder with a
        // TransitionDrawable; layer 1 of that drawable is the loaded bitmap.
        for (int i = 0; i < 200 && !(image.getDrawable() instanceof TransitionDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // crossFade() fades from the placeholder to the loaded image
        Bitmap shown = ((GlideBitmapDrawable) ((TransitionDrawable) image.getDrawable()).getDrawable(1)).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // JPEG compression shifts colour values slightly, so thresholds are used instead of exact
        // equality; GREEN passes them, and the red image at position 0 would fail.
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void shareToWeixinFriendsDownloadsSelectedUrlFirst() throws Exception {
        // Recovers the raw JPEG bytes of a yellow image, so the server below sends a real image
        // and the cached file's size can be compared to it.
        byte[] body = android.util.Base64.decode(jpeg(Color.YELLOW).substring(PREFIX.length()), android.util.Base64.DEFAULT);
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.jpg", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.jpg";
            // the second URL's download fails (404), and no URI to a missing file is shared
            MainActivity activity = open(info(Arrays.asList(jpeg(Color.RED)), url, url.replace("p.jpg", "gone.jpg")), "com.tencent.mm");
            // Position 0 is already selected, so three cells are selected, but only two streams
            // are expected: the local file first, then the downloaded URL.
            cell(activity, 1, R.id.checkbox).performClick();
            cell(activity, 2, R.id.checkbox).performClick();
            activity.findViewById(R.id.shareWeixin).performClick();
            Intent intent = started();
            assertEquals("com.tencent.mm.ui.tools.ShareImgUI", intent.getComponent().getClassName());
            assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
            assertEquals("今日好物", intent.getStringExtra(Intent.EXTRA_TEXT));
            // A downloaded URL is cached as CACHE_PATH + MD5 of the whole URL + ".jpg"; a length
            // equal to the served body shows the download completed.
            File cached = new File(MyApplication.CACHE_PATH + MD5Utils.compute(url) + ".jpg");
            assertEquals(Arrays.asList(Uri.fromFile(new File(grid(activity).get(0))), Uri.fromFile(cached)), streams(intent));
            assertEquals(body.length, cached.length());
        } finally {
            // Stopping in finally, with no delay, frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void shareToMoments() throws InterruptedException {
        // The moments button goes to WeChat's timeline component, while shareWeixin goes to
        // ShareImgUI.
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", shareLocal(R.id.shareFriend, "com.tencent.mm").getComponent().getClassName());
    }

    @Test
    public void shareToMomentsWithoutImageOnlyToasts() {
        // With no images and no URLs nothing can be selected, and sharing to moments needs an
        // image, so only a toast appears and no activity starts.
        MainActivity activity = open(info(new ArrayList<String>()), "com.tencent.mm");
        activity.findViewById(R.id.shareFriend).performClick();
        assertEquals("请先选中图片并保存到手机", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shareToQQ() throws InterruptedException {
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", shareLocal(R.id.shareQQ, "com.tencent.mobileqq").getComponent().getClassName());
    }

    @Test
    public void shareToQzone() throws InterruptedException {
        assertEquals("com.qzone", shareLocal(R.id.shareZone, "com.qzone").getPackage());
    }

    @Test
    public void shareToWeibo() throws InterruptedException {
        assertEquals("com.sina.weibo", shareLocal(R.id.shareWeibo, "com.sina.weibo").getPackage());
    }

    @Test
    public void shareWithoutTheAppInstalledToasts() {
        // No packages are installed here, so the QQ button only toasts.
        MainActivity activity = open(info(Arrays.asList(jpeg(Color.RED))));
        activity.findViewById(R.id.shareQQ).performClick();
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shareWithNothingSelectedSendsTextOnly() throws InterruptedException {
        MainActivity activity = open(info(Arrays.asList(jpeg(Color.RED))), "com.sina.weibo");
        // Deselecting the only image leaves nothing to attach, so Weibo gets a plain-text
        // ACTION_SEND with no EXTRA_STREAM.
        cell(activity, 0, R.id.checkbox).performClick();
        activity.findViewById(R.id.shareWeibo).performClick();
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("今日好物", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(null, streams(intent));
    }

    @Test
    public void copyTextDialogShowsCopiesAndOpensWeixin() {
        MainActivity activity = open(info(new ArrayList<String>()), "com.tencent.mm");
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText("");
        activity.findViewById(R.id.tvShare).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("今日好物", ((TextView) dialog.findViewById(R.id.tvShareContent)).getText().toString());
        assertEquals("今日好物", clipboard(activity));
        // Confirming the dialog launches WeChat's main screen through its LauncherUI component
        // with ACTION_MAIN.
        dialog.findViewById(R.id.confirm).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.LauncherUI", intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
    }

    @Test
    public void backFinishes() {
        MainActivity activity = open(info(new ArrayList<String>()));
        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bitmapToBase64IsReadBackByBase64ToBitmap() {
        MainActivity activity = open(info(new ArrayList<String>()));
        // The odd 7×5 size shows that width and height are not swapped in the round trip through a
        // file; pixel (3,2) is near the centre.
        String path = activity.base64ToBitmap(PREFIX + MainActivity.bitmapToBase64(solid(7, 5, Color.BLUE)));
        Bitmap back = BitmapFactory.decodeFile(path);
        assertEquals(7, back.getWidth());
        assertEquals(5, back.getHeight());
        assertTrue(Color.blue(back.getPixel(3, 2)) > 200);
    }

    @Test
    public void localPathOutsideTheCacheIsNotShared() throws InterruptedException {
        // The second entry is an absolute path outside CACHE_PATH; even when selected, only the
        // cached image at position 0 is shared.
        MainActivity activity = open(info(Arrays.asList(jpeg(Color.RED)), "/tmp/outside.jpg"), "com.qzone");
        cell(activity, 1, R.id.checkbox).performClick();
        activity.findViewById(R.id.shareZone).performClick();
        assertEquals(Arrays.asList(Uri.fromFile(new File(grid(activity).get(0)))), streams(started()));
    }

    @Test
    public void urlAlreadyCachedIsSharedWithoutDownload() throws Exception {
        String url = "http://127.0.0.1:9/cached.jpg";
        // The URL is the only entry, so it sits at position 0 and starts selected.
        MainActivity activity = open(info(new ArrayList<String>(), url), "com.sina.weibo");
        File cached = new File(MyApplication.CACHE_PATH + MD5Utils.compute(url) + ".jpg");
        // An empty file is created after the activity opens; no server runs in this test, so the
        // URI can only come from the existing cache file.
        new FileOutputStream(cached).close();
        activity.findViewById(R.id.shareWeibo).performClick();
        // No download is needed, so the Intent is read at once, without polling.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Arrays.asList(Uri.fromFile(cached)), streams(intent));
    }
}
