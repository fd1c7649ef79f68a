/*
 * Downloads a URL into a folder under external storage through a singleton that owns one okhttp
 * client. download1 queues the request. The response callback creates the folder through
 * isExistDir, streams the body into the file and reports progress, failure or success to the
 * listener. Every listener call runs on okhttp's background thread, not the main thread.
 */
package com.wk.mobilesignaar.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file into a folder on okhttp's thread; the listener hears there.
 */
public class DownloadUtil {
    private static DownloadUtil downloadUtil;
    /**
     * One client per singleton, so every download shares its connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /** Saves url's content as saveDir/fileName of the external storage. */
    public void download1(String url, final String saveDir, final OnDownloadListener listener, final String fileName) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on okhttp's thread, so a listener that updates views must switch to the
                // main thread itself.
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The resources close in reverse order when the block ends. For an unsuccessful
                // response, out is null, so no file is created, and try-with-resources skips a
                // null resource.
                try (Response r = response; InputStream in = r.body().byteStream();
                     OutputStream out = r.isSuccessful()
                             ? new FileOutputStream(new File(isExistDir(saveDir), fileName)) : null) {
                    // Turns an HTTP error into the same failure path as an I/O error.
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    // contentLength is -1 when the size is unknown, and progress then stays 0; for
                    // example, 250 of 1000 bytes gives 250 * 100 / 1000 = 25.
                    long total = r.body().contentLength(), sum = 0;
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        sum += n;
                        listener.onDownloading(total > 0 ? (int) (sum * 100 / total) : 0);
                    }
                } catch (IOException e) {
                    listener.onDownloadFailed();
                    // Returns so success is never reported after a failure.
                    return;
                }
                // Called only after the try block has closed the file, so the data is flushed by
                // then.
                listener.onDownloadSuccess();
            }
        });
    }

    /** The folder saveDir of the external storage, made when missing. */
    public static String isExistDir(String saveDir) throws IOException {
        // saveDir is taken relative to the external storage root.
        File dir = new File(Environment.getExternalStorageDirectory(), saveDir);
        // mkdirs returns false when the folder already exists, so isDirectory tells "exists" apart
        // from "could not be made".
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("无法创建目录 " + saveDir);
        }
        return dir.getAbsolutePath();
    }
}
