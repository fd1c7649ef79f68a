package com.tellafen.identity.corp.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The identity library's helpers (the members its callers in the build use).
 */
public class PalUtils {
    /** The identity server's test mode (requests marked "test"): off. */
    public static final boolean PASS_AUTH = false;
    /** The key of the identity server's envelope. */
    private static final String KEY = "aGViY2E=";
    private static long lastClick;

    /** A second tap within 800 ms of the last one (the tap to ignore). */
    public static synchronized boolean isDClick() {
        long now = System.currentTimeMillis();
        boolean twice = now - lastClick < 800;
        lastClick = now;
        return twice;
    }

    public static void showLogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static String getCachePath(Context context) {
        File dir = context.getExternalCacheDir();
        return (dir != null ? dir : context.getCacheDir()).getPath();
    }

    /** The picture at path, read at most about 1280 pixels across. */
    public static Bitmap decodeBitmap(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1280);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The file path of the picture the gallery gave back. */
    public static String getPicPath(Context context, Intent data) {
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A file: URI as the app's content: URI (its FileProvider), for the camera to write into. */
    public static Uri getContentUriFromUri(Context context, Uri uri) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(uri.getPath()));
    }

    /** The bitmap as JPEG, its quality lowered until it is at most maxBytes. */
    public static byte[] compressBitmapToBytesBySize(Bitmap bitmap, int maxBytes) {
        int quality = 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    public static String encrypt(String plain) throws Exception {
        return DES.encrypt(plain, KEY);
    }

    public static String decrypt(String cipherText) throws Exception {
        return DES.decrypt(cipherText, KEY);
    }

    /** Posts to the identity server; null when it answered with an error or not at all. */
    public static String httpPost(String url, String body) throws Exception {
        String answer = HttpUtil.httpPost(url, body);
        return "1".equals(answer) || "2".equals(answer) ? null : answer;
    }

    /** An amount of money: digits with at most two decimals. */
    public static void filterPrice(EditText editText) {
        editText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            String next = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            return next.matches("\\d*(\\.\\d{0,2})?") ? null : "";
        }});
    }

    /** Tells the host app the flow's result: the model as the extra "ITT_MODEL" of the action. */
    public static void sendBrc(Context context, CorpInfoModel model, String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra("ITT_MODEL", model));
    }
}
