/*
 * Builds the display strings for one file-browser row. For a document, the title, time and size
 * come from the file system, or from a history record plus a check that the file still exists.
 * Other types keep the given title and fixed placeholder labels. All fields are final and set only
 * in the constructor.
 */
package com.pelverix.pdf.reader.adapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileListItem {

    public final Type mType;
    public final String mTitle;
    public final String mPath;
    public final String mTime;
    public final String mFileLen;
    public final String mHistoryRecord;

    public enum Type {PARENT, DIR, DOC, CAT}

    public FileListItem(Type type, String title, String path, String historyRecord) {
        mType = type;
        mPath = path;
        mHistoryRecord = historyRecord;

        // For DOC the title argument is ignored, and the name is taken from the path.
        if (Type.DOC == type) {
            if (historyRecord != null) {
                // historyRecord needs at least three ':'-separated fields, and the last must be
                // epoch milliseconds, otherwise parseLong throws.
                String[] candidates = historyRecord.split(":");
                String pageindex = candidates[0];
                // The access time is the last ':'-separated field, whatever the number of fields
                // before it.
                String time = candidates[candidates.length - 1];

                File file = new File(mPath);
                if (file.exists()) {
                    mTitle = file.getName();
                    mFileLen = "";
                } else {
                    // For a missing file the title is the text after the last '/'. A path without
                    // '/' yields the whole path, because lastIndexOf returns -1 and substring(0)
                    // is taken.
                    mTitle = mPath.substring(mPath.lastIndexOf("/") + 1);
                    mFileLen = "已删除";
                }

                mTime = "访问时间: " + formatTime(Long.parseLong(time));
            } else {
                File file = new File(path);
                if (file.exists()) {
                    mTitle = file.getName();
                    mTime = formatTime(file.lastModified());
                    mFileLen = formatSize(file.length());
                } else {
                    mTitle = mPath.substring(mPath.lastIndexOf("/") + 1);
                    mTime = "不存在";
                    mFileLen = "";
                }
            }
        } else {
            mTitle = title;
            mTime = "时间";
            mFileLen = "大小";
        }
    }

    /**
     * Formats in the device's default time zone, with three spaces between the date and the time.
     */
    private String formatTime(final long time) {
        // 1、取得本地时间：
        Date date = new Date(time);
        // 2、格式化
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss", Locale.CHINA);

        return sdf.format(date);
    }

    /**
     * Integer division truncates: 1536 bytes gives 1KB, 1048575 gives 1023KB, and 3*1024*1024+1
     * gives 3MB. A negative length falls through to the MB branch.
     */
    private String formatSize(long length) {
        String fileLen;
        if (length >= 0 && length < 1024) {
            fileLen = String.format("%dBytes", length);
        } else if (length >= 1024 && length < 1024 * 1024) {
            fileLen = String.format("%dKB", length / 1024);
        } else {
            fileLen = String.format("%dMB", length / 1024 / 1024);
        }
        return fileLen;
    }
}
