/*
 * Streams a GET response to a file under the external storage and reports percent progress to a
 * listener. On any read or write error it deletes the partial file. One lazily created instance
 * shares an OkHttpClient across downloads.
 */
package com.wk.checkupdatelibrary.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file into a folder of the external storage, named after the URL's last segment;
 * progress and the end are told on the download's thread.
 */
public class DownloadUtils {
    private static DownloadUtils downloadUtils;
    private final OkHttpClient client = new OkHttpClient();

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    public static synchronized DownloadUtils get() {
        if (downloadUtils == null) {
            downloadUtils = new DownloadUtils();
        }
        return downloadUtils;
    }

    public void download(String url, String dirName, final OnDownloadListener listener) {
        final File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        // The file name is the text after the last slash, so ".../dl/app.apk" gives "app.apk"; a
        // query string stays part of the name.
        final File file = new File(dir, url.substring(url.lastIndexOf("/") + 1));
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx status fails before the folder or the file is touched.
                if (!response.isSuccessful()) {
                    response.close();
                    listener.onDownloadFailed();
                    return;
                }
                // The result of mkdirs is not checked. If the folder cannot be made, opening the
                // file throws and the catch reports failure.
                dir.mkdirs();
                try (Response r = response; InputStream in = r.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    long total = r.body().contentLength(), sum = 0;
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        sum += n;
                        // contentLength is -1 when the size is unknown, and then progress is -1.
                        // Otherwise 5 MB of 20 MB gives 25; computing the product in long avoids
                        // overflow.
                        listener.onDownloading(total > 0 ? (int) (sum * 100 / total) : -1);
                    }
                } catch (IOException e) {
                    file.delete();
                    listener.onDownloadFailed();
                    return;
                }
                // Success is reported only after the try has closed the response and the file.
                listener.onDownloadSuccess();
            }
        });
    }
}
