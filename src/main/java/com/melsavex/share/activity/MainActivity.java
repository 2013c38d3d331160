/*
 * Shows a grid of images passed in a ShareInfo extra and sends the selected ones, with the edited
 * text, to another installed app through share intents. initData turns each base64 image into a
 * cached file path and then appends the URL images, so goodsList positions match the grid
 * positions reported back through selectImageList. When a share button is pressed, each selected
 * URL image without a cached copy is downloaded by its own MyAsyncTask. The last task to finish
 * dismisses the progress dialog and calls the share method chosen by shareType. The share methods
 * build file Uris from the cache through getImageUris, so downloads must be done before they run.
 */
package com.melsavex.share.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavex.share.MyApplication;
import com.melsavex.share.R;
import com.melsavex.share.ShareInfo;
import com.melsavex.share.adapter.GridRecyclerAdapter;
import com.melsavex.share.common.FileUtils;
import com.melsavex.share.common.MD5Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements GridRecyclerAdapter.SelectImageListener {
    private RecyclerView grid;
    private GridRecyclerAdapter adapter;
    private EditText etShareText;
    /**
     * Read from the launching intent in initData; the share dialog reads its share_content only
     * when it is non-null.
     */
    ShareInfo shareInfo;
    private TextView tvSelectCount;
    /**
     * Set by the adapter through selectImageList; its keys are positions in goodsList, and only
     * the key set is read here, never the Boolean values.
     */
    Map<Integer, Boolean> selectMap;
    private LinearLayout shareQQ;
    private LinearLayout shareWeixin;
    private LinearLayout shareZone;
    private LinearLayout shareFriend;
    private LinearLayout shareWeibo;
    private TextView tvShare;
    /**
     * Holds the cache file paths of the base64 images first, then the image URLs in their given
     * order, so an index here is also a grid position.
     */
    private List<String> goodsList = new ArrayList<>();
    /**
     * Static, so it outlives a single activity instance; onDestroy empties it.
     */
    public static Map<Integer, String> imageMap = new HashMap<>();
    /**
     * One dialog shared by all download tasks of a batch; the task that completes the batch
     * dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Set to 1 to 5 by the pressed button so that onPostExecute knows which share method to run
     * after downloading; it is 0 until a button is pressed.
     */
    private int shareType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        shareZone = (LinearLayout) findViewById(R.id.shareZone);
        shareZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each share button follows the same steps: check that the target package is
                // installed, record shareType, collect the selected URL images not yet cached, and
                // share at once if nothing needs downloading.
                boolean has = isAvailable(MainActivity.this, "com.qzone");
                if (has) {
                    shareType = 5;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(MainActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            // The tasks start in a loop, but sharing happens only in the
                            // onPostExecute that brings downloadCount up to the size of the list.
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {
                        shareZone();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "请先安装QQ空间应用", Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareFriend = (LinearLayout) findViewById(R.id.shareFriend);
        shareFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasWeixin = isAvailable(MainActivity.this, "com.tencent.mm");
                if (hasWeixin) {
                    // This button stores type 2, which runs shareWeixin and its ShareToTimeLineUI
                    // component, both here and after downloads.
                    shareType = 2;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(MainActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {
                        shareWeixin();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareQQ = (LinearLayout) findViewById(R.id.shareQQ);
        shareQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean has = isAvailable(MainActivity.this, "com.tencent.mobileqq");
                if (has) {
                    shareType = 3;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(MainActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {
                        shareQQ();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "请先安装QQ", Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareWeibo = (LinearLayout) findViewById(R.id.shareWeibo);
        shareWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean has = isAvailable(MainActivity.this, "com.sina.weibo");
                if (has) {
                    shareType = 4;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(MainActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {
                        shareWeibo();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "请先安装新浪微博", Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareWeixin = (LinearLayout) findViewById(R.id.shareWeixin);
        shareWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasWeixin = isAvailable(MainActivity.this, "com.tencent.mm");
                if (hasWeixin) {
                    // Type 1 runs shareWeixinFriend, the ShareImgUI component, in onPostExecute
                    // and in the else branch below.
                    shareType = 1;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(MainActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {
                        shareWeixinFriend();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                }
            }
        });

        etShareText = (EditText) findViewById(R.id.etShareText);
        tvSelectCount = (TextView) findViewById(R.id.tvSelectCount);
        tvShare = (TextView) findViewById(R.id.tvShare);
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shows the share text, copies it to the clipboard and offers to open
                // the target app at its launcher screen.
                final LinearLayout layout = (LinearLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog, null);
                final Dialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                dialog.show();
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                // Zero decor padding together with MATCH_PARENT width lets the dialog span the
                // full screen width.
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                // The content is set after show(), once the dialog's window has been set up, and
                // replaces that window's default content.
                dialog.getWindow().setContentView(layout);
                TextView tvShareContent = (TextView) layout.findViewById(R.id.tvShareContent);
                if (shareInfo != null) {
                    tvShareContent.setText(shareInfo.share_content);
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(shareInfo.share_content);
                }
                TextView confirm = (TextView) layout.findViewById(R.id.confirm);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean hasWeixin = isAvailable(MainActivity.this, "com.tencent.mm");
                        if (hasWeixin) {
                            Intent intent = new Intent();
                            // An explicit component opens the LauncherUI activity directly;
                            // NEW_TASK starts it in its own task.
                            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(cmp);
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        grid = (RecyclerView) findViewById(R.id.grid);
        // Three image cells per row.
        GridLayoutManager gridManager = new GridLayoutManager(this, 3);
        grid.setLayoutManager(gridManager);
        // initData must run after grid and etShareText are found, since it fills both of them.
        initData();
    }

    private void initData() {
        Intent it = getIntent();
        if (it != null) {
            // The loops below expect the extra and both of its lists to be present.
            shareInfo = (ShareInfo) it.getSerializableExtra("shareInfo");
            for (int i = 0; i < shareInfo.share_images.size(); i++) {
                // Each base64 image is written to the cache and only its path goes into the list,
                // so the adapter receives paths and URLs alike.
                String imgPath = base64ToBitmap(shareInfo.share_images.get(i));
                goodsList.add(imgPath);
            }
            goodsList.addAll(shareInfo.share_imageurls);
            adapter = new GridRecyclerAdapter(this, goodsList);
            grid.setAdapter(adapter);
            adapter.setSelectImageListener(this);
            etShareText.setText(shareInfo.share_content);
            // The text reaches the clipboard as soon as the screen opens, before any button is
            // pressed.
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(shareInfo.share_content);
        }
    }

    /**
     * Fetches the whole installed-package list and compares names one by one, returning true on
     * the first exact match; a null list gives false.
     */
    public static boolean isAvailable(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and returns it as Base64 text. A null bitmap gives
     * null, and an IOException before encoding also leaves the result null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // toByteArray still works after close, since closing a ByteArrayOutputStream has
                // no effect on its contents.
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks into the output, so any reader of this string
                // must accept them.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 把base64图片(去掉23位前缀)保存为本地文件，返回文件路径
     */
    public String base64ToBitmap(String base64Data) {
        // The first 23 characters are dropped before decoding, so a 100-character input decodes
        // characters 23 to 99. Input shorter than 23 characters throws here.
        String base64Pic = base64Data.substring(23, base64Data.length());
        byte[] bytes = Base64.decode(base64Pic, Base64.DEFAULT);
        // decodeByteArray returns null for bytes it cannot read as an image, and that value is
        // passed straight to saveBitmap.
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Named by the MD5 of the data, so each distinct image gets a file of its own.
        return saveBitmap(bm, MD5Utils.compute(base64Data) + ".jpg");
    }

    /**
     * Makes sure the cache folder exists, writes the bitmap there as PNG under the given name and
     * returns the path string. Write errors are only printed, so the path is returned even if
     * nothing was written.
     */
    public String saveBitmap(Bitmap bm, String fileName) {
        FileUtils.createFolder(MyApplication.CACHE_PATH);
        File f = new File(MyApplication.CACHE_PATH, fileName);
        // A file that already exists is not recreated; the FileOutputStream below truncates and
        // overwrites it.
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(f);
            // PNG is lossless, so compress ignores the quality value of 90.
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path joins CACHE_PATH and the name with no separator added, in the same form the
        // download code and getImageUris use, so all of them agree on file names.
        return MyApplication.CACHE_PATH + fileName;
    }

    /**
     * Turns the selected positions into file Uris. Local paths are kept as they are if they lie
     * under the cache folder, and URLs are mapped to their cached download files.
     */
    private ArrayList<Uri> getImageUris() {
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        ArrayList<String> nohttpUrls = new ArrayList<String>();
        ArrayList<String> urls = new ArrayList<String>();
        if (selectMap != null && selectMap.size() > 0) {
            Set<Integer> keySet = selectMap.keySet();
            Iterator<Integer> it = keySet.iterator();
            while (it.hasNext()) {
                Integer key = it.next();
                String imgUrl = goodsList.get(key);
                // indexOf matches "http" anywhere in the string, not only as a prefix, and any
                // such item goes down the URL path.
                if (imgUrl.indexOf("http") == -1) {
                    if (isInCacheDir(imgUrl)) {
                        nohttpUrls.add(imgUrl);
                    }
                } else {
                    urls.add(imgUrl);
                }
            }

            // Local files come first and downloaded ones after, whatever order they were selected
            // in; within each group the order follows the map's key iteration.
            for (int i = 0; i < nohttpUrls.size(); i++) {
                Uri uri = Uri.fromFile(new File(nohttpUrls.get(i)));
                imageUris.add(uri);
            }

            for (int j = 0; j < urls.size(); j++) {
                // A URL whose download returned 0 has no cached file and is left out.
                File f = new File(MyApplication.CACHE_PATH + MD5Utils.compute(urls.get(j)) + ".jpg");
                if (f.exists()) {
                    imageUris.add(Uri.fromFile(f));
                }
            }
        }
        return imageUris;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test.
     */
    private boolean isInCacheDir(String path) {
        try {
            String base = new File(MyApplication.CACHE_PATH).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // A separator is appended to the base so that a sibling folder sharing its prefix
            // fails: with base /data/cache, /data/cache2/a.jpg does not match, but
            // /data/cache/a.jpg does.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取未下载的图片地址
     */
    ArrayList<String> needDownloadImg = new ArrayList<>();

    /**
     * Clears and refills the shared list with selected URLs whose cache file does not exist yet.
     * It returns that same list object, not a copy.
     */
    private ArrayList<String> getDownloadFromSelectedMap() {
        needDownloadImg.clear();
        if (selectMap != null && selectMap.size() > 0) {
            Set<Integer> keySet = selectMap.keySet();
            Iterator<Integer> it = keySet.iterator();
            while (it.hasNext()) {
                Integer key = it.next();
                String imgPath = goodsList.get(key);
                if (imgPath.indexOf("http") != -1) {
                    // The cache name is the MD5 of the URL plus .jpg, the same name that
                    // doInBackground writes and getImageUris reads.
                    File f = new File(MyApplication.CACHE_PATH + MD5Utils.compute(imgPath) + ".jpg");
                    if (!f.exists()) {
                        needDownloadImg.add(imgPath);
                    }
                }
            }
        }
        return needDownloadImg;
    }

    /**
     * With images, sends ACTION_SEND_MULTIPLE with the Uris, puts the text in EXTRA_TEXT and under
     * "Kdescription", and copies it to the clipboard; with no images, it sends only the text as
     * text/plain. setPackage limits the intent to the package the button handler has already
     * checked.
     */
    private void shareZone() {
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();
        shareIntent.setPackage("com.qzone");
        if (imageUris.size() > 0) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription", etShareText.getText().toString());
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(etShareText.getText().toString());
            startActivity(shareIntent);
        } else {
            shareIntent.setType("text/plain");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    /**
     * Follows the same steps as shareZone but is aimed at a different package.
     */
    private void shareWeibo() {
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();
        shareIntent.setPackage("com.sina.weibo");
        if (imageUris.size() > 0) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription", etShareText.getText().toString());
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(etShareText.getText().toString());
            startActivity(shareIntent);
        } else {
            shareIntent.setType("text/plain");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    /**
     * Targets a fixed component by class name instead of a package, in both the image case and the
     * text-only case.
     */
    private void shareWeixinFriend() {
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();
        if (imageUris.size() > 0) {
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription", etShareText.getText().toString());
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(etShareText.getText().toString());
            startActivity(shareIntent);
        } else {
            shareIntent.setType("text/plain");
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    /**
     * Unlike the other share methods, it does not share text alone: with no image Uris it shows a
     * toast and returns.
     */
    private void shareWeixin() {
        ArrayList<Uri> imageUris = getImageUris();
        if (imageUris == null || imageUris.size() == 0) {
            Toast.makeText(this, "请先选中图片并保存到手机", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent shareIntent = new Intent();
        if (imageUris.size() > 0) {
            // The ShareToTimeLineUI component is the one difference from the image case of
            // shareWeixinFriend.
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription", etShareText.getText().toString());
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(etShareText.getText().toString());
            startActivity(shareIntent);
        } else {
            shareIntent.setType("text/plain");
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    /**
     * Also addresses a fixed component; setting the action before the type in the text-only case
     * gives the same intent as the order used in the other methods.
     */
    private void shareQQ() {
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();
        if (imageUris.size() > 0) {
            ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(etShareText.getText().toString());
            shareIntent.putExtra("Kdescription", etShareText.getText().toString());
            startActivity(shareIntent);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            shareIntent.setComponent(comp);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    @Override
    public void selectImageList(Map<Integer, Boolean> selectMap) {
        this.selectMap = selectMap;
        // The count is the map size, the number of keys, whatever their Boolean values are.
        tvSelectCount.setText("已选" + selectMap.size() + "张");
        SpannableStringBuilder builder = new SpannableStringBuilder(tvSelectCount.getText().toString());
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        // The span covers the whole number between "已选" and "张": "5", or "12".
        builder.setSpan(redSpan, 2, builder.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSelectCount.setText(builder);
    }

    @Override
    protected void onDestroy() {
        // imageMap is static, so without this it would keep its entries for the next instance.
        imageMap.clear();
        super.onDestroy();
    }

    /**
     * Downloads one URL per execute call into the cache and returns 1 on success or 0 on failure.
     * onPostExecute counts every result toward the batch, whether it succeeded or not.
     */
    class MyAsyncTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
        }

        /**
         * Reads the whole response into memory in 1024-byte chunks, then writes it to the
         * MD5-named cache file in one go. Any exception is printed and gives 0.
         */
        @Override
        protected Integer doInBackground(String... params) {
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();
                conn.connect();
                inputStream = conn.getInputStream();
                // getContentLength returns -1 when the server sends no length, which makes the
                // percentage below negative.
                long file_length = conn.getContentLength();
                int total_length = 0;
                byte[] data = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(data)) != -1) {
                    total_length += len;
                    // This is the percentage of bytes read so far: 512 of 2048 bytes gives
                    // (512/2048)*100 = 25.
                    int value = (int) (((float) total_length / file_length) * 100);
                    publishProgress(value);

                    outputStream.write(data, 0, len);
                }

                byte[] result = outputStream.toByteArray();
                String saveImagePath = MyApplication.CACHE_PATH + MD5Utils.compute(params[0]) + ".jpg";
                // The file name matches the one getDownloadFromSelectedMap checks, so a URL
                // downloaded once is not fetched again on a later share.
                FileOutputStream outStream = new FileOutputStream(saveImagePath);
                try {
                    outStream.write(result);
                } finally {
                    outStream.close();
                }

                // The finally block still runs after this return and closes the input stream; an
                // IOException while closing changes the result to 0.
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Runs on the main thread, so downloadCount is only ever changed there. Whichever task
         * brings the count to the list size triggers the share for the current shareType.
         */
        @Override
        protected void onPostExecute(Integer value) {
            downloadCount++;
            if (downloadCount == needDownloadImg.size()) {
                // 本批下载完成，重置计数以便下次分享
                downloadCount = 0;
                progressDialog.dismiss();
                // Each type runs the same method that its button would have called directly if
                // nothing had needed downloading.
                if (shareType == 1) {
                    shareWeixinFriend();
                } else if (shareType == 2) {
                    shareWeixin();
                } else if (shareType == 3) {
                    shareQQ();
                } else if (shareType == 4) {
                    shareWeibo();
                } else if (shareType == 5) {
                    shareZone();
                }
            }
        }
    }

    /**
     * Number of finished tasks in the current batch; it is reset to 0 when it reaches the size of
     * needDownloadImg.
     */
    int downloadCount = 0;
}
