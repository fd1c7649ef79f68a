package com.wk.mobilesign.utils;

/**
 * The app's downloads: the seal module's, and a file saved under its URL's last segment.
 */
public class DownloadUtil extends com.wk.mobilesignaar.utils.DownloadUtil {
    private static DownloadUtil downloadUtil;

    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /** Saves url's content as saveDir/(the URL's last path segment) of the external storage. */
    public void download(String url, String saveDir, OnDownloadListener listener) {
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        download1(url, saveDir, listener, path.substring(path.lastIndexOf('/') + 1));
    }
}
