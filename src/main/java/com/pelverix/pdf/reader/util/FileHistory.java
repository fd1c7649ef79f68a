/*
 * Keeps a per-app history of opened file paths in SharedPreferences and reads it back split into
 * today, yesterday and earlier. Each record is stored under a key "FilePath_N" as the string
 * "key:path:millis", and a counter key holds the next free N. addHistory reuses today's record for
 * the same path through findHistoryToday, or else writes a new key and raises the counter. The
 * three readers scan keys from the counter down to zero, bucket each record by its trailing
 * timestamp against the local midnights from getTodayWeeHour and getYesterdayWeeHour, then sort
 * the bucket newest first.
 */
package com.pelverix.pdf.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * @Description: 用来保存历史记录和读取相关操作
 */
public class FileHistory {

    /**
     * 记录键值
     **/
    public static final int HISTORY_KEY = 0;

    /**
     * 存储的文件路径
     **/
    public static final int HISTORY_FILE_PATH = 1;

    /**
     * 该条记录最新的浏览时间
     **/
    public static final int HISTORY_VISIT_TIME = 2;

    /**
     * 历史记录存储区标识
     **/
    private static final String FILE_HISTORY_STORE = "FileHistoryPreferences";

    /**
     * 历史记录数量计数器键名
     **/
    private static final String FILE_HISTORY_COUNT = "FileHistoryCount";

    /**
     * 历史记录项前缀
     **/
    private static final String FILE_HISTORY_PREFIX = "FilePath_";


    /**
     * Returns the raw record strings whose timestamp is at or after local midnight, newest first;
     * a timestamp later than now still counts as today.
     */
    public static List<String> getHistoryToday(Context ctx) {

        List<String> todayHistory = new ArrayList<>();

        // 今日凌晨的时间戳
        long todayZero = getTodayWeeHour();

        SharedPreferences fileHistoryStorage = ctx.getSharedPreferences(FILE_HISTORY_STORE, Context.MODE_PRIVATE);
        // The counter is the next free index, not the number of live records, since removeHistory
        // leaves gaps; with an empty store it reads 0, so the loop checks only FilePath_0.
        int recordCount = fileHistoryStorage.getInt(FILE_HISTORY_COUNT, 0);

        // 按记录序号降序查找
        for (int i = recordCount; i >= 0; i--) {
            // The first pass reads FilePath_<count>, which addHistory has not written yet, so it
            // yields null; deleted keys also read as null and are skipped.
            String historyRecord = fileHistoryStorage.getString(FILE_HISTORY_PREFIX + i, null);
            if (historyRecord != null) {
                String[] recordInfo = historyRecord.split(":");
                // Records with fewer than two colon-separated fields are skipped. The timestamp
                // comes from the last field rather than index 2 so a path holding colons still
                // parses, e.g. "FilePath_2:C:/a.pdf:<millis>" splits into four parts. A
                // non-numeric last field throws NumberFormatException out of this method.
                if (recordInfo.length > HISTORY_FILE_PATH) {
                    long lastTime = Long.parseLong(recordInfo[recordInfo.length - 1]);
                    if (lastTime >= todayZero) {
                        todayHistory.add(historyRecord);
                    }
                }
            }
        }

        // 最后再排序一次好了
        sortHistory(todayHistory);

        return todayHistory;
    }

    /**
     * Selects records with yesterdayZero <= millis < todayZero, the half-open local day before
     * today, newest first.
     */
    public static List<String> getHistoryYesterday(Context ctx) {

        List<String> yesterdayHistory = new ArrayList<>();

        // 今日凌晨的时间戳
        long todayZero = getTodayWeeHour();
        // 昨天凌晨的时间戳
        long yesterdayZero = getYesterdayWeeHour();

        SharedPreferences fileHistoryStorage = ctx.getSharedPreferences(FILE_HISTORY_STORE, Context.MODE_PRIVATE);
        int recordCount = fileHistoryStorage.getInt(FILE_HISTORY_COUNT, 0);

        for (int i = recordCount; i >= 0; i--) {
            String historyRecord = fileHistoryStorage.getString(FILE_HISTORY_PREFIX + i, null);
            if (historyRecord == null) {
                continue;
            }

            String[] recordInfo = historyRecord.split(":");
            if (recordInfo.length > HISTORY_FILE_PATH) {
                long lastTime = Long.parseLong(recordInfo[recordInfo.length - 1]);
                if (lastTime < todayZero && lastTime >= yesterdayZero) {
                    yesterdayHistory.add(historyRecord);
                }
            }
        }

        // 最后再排序一次好了
        sortHistory(yesterdayHistory);

        return yesterdayHistory;
    }

    /**
     * Selects every record older than yesterday's local midnight, with no lower bound, newest
     * first.
     */
    public static List<String> getHistoryYesterdayBefore(Context ctx) {

        List<String> beforeHistory = new ArrayList<>();

        // 今日凌晨的时间戳
        long todayZero = getTodayWeeHour();
        // 昨天凌晨的时间戳
        long yesterdayZero = getYesterdayWeeHour();

        SharedPreferences fileHistoryStorage = ctx.getSharedPreferences(FILE_HISTORY_STORE, Context.MODE_PRIVATE);
        int recordCount = fileHistoryStorage.getInt(FILE_HISTORY_COUNT, 0);

        for (int i = recordCount; i >= 0; i--) {
            String historyRecord = fileHistoryStorage.getString(FILE_HISTORY_PREFIX + i, null);
            if (historyRecord == null) {
                continue;
            }

            String[] recordInfo = historyRecord.split(":");
            if (recordInfo.length > HISTORY_FILE_PATH) {
                long lastTime = Long.parseLong(recordInfo[recordInfo.length - 1]);
                if (lastTime < yesterdayZero) {
                    beforeHistory.add(historyRecord);
                }
            }
        }

        // 最后再排序一次好了
        sortHistory(beforeHistory);

        return beforeHistory;
    }

    /**
     * Sorts in place by the trailing timestamp, with the arguments swapped in Long.compare so
     * larger, newer values come first; equal stamps keep their scan order because Collections.sort
     * is stable.
     */
    private static void sortHistory(List<String> history) {

        // 按浏览时间降序排序
        Collections.sort(history, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String[] file1 = o1.split(":");
                String[] file2 = o2.split(":");
                long stamp1 = Long.parseLong(file1[file1.length - 1]);
                long stamp2 = Long.parseLong(file2[file2.length - 1]);

                return Long.compare(stamp2, stamp1);
            }
        });
    }

    /**
     * Returns the first of today's records whose path equals the given one exactly, or null. Only
     * today's bucket is searched, so a path last opened yesterday is not found and gets a new
     * record.
     */
    private static String findHistoryToday(Context ctx, String path) {

        String record = null;
        List<String> todayHistory = new ArrayList<>();
        todayHistory = getHistoryToday(ctx);

        // 看看是否已经有对应的条目
        for (String item : todayHistory) {
            String[] recordInfo = item.split(":");
            if (recordInfo.length <= FileHistory.HISTORY_FILE_PATH) {
                continue;
            }

            // The path is cut between the first and last colon instead of taken from split index
            // 1, so a path containing colons is compared whole.
            String storedPath = item.substring(item.indexOf(':') + 1, item.lastIndexOf(':'));
            if (!storedPath.equals(path)) {
                continue;
            }

            record = item;
            break;
        }

        return record;
    }

    /**
     * Records a visit to path at the current time. If today already holds a record for that path,
     * its key is rewritten and the counter stays; otherwise the record goes under FilePath_<count>
     * and the counter grows by one, e.g. count 3 writes "FilePath_3:/sdcard/a.pdf:<millis>" and
     * stores 4.
     */
    public static void addHistory(Context ctx, String path) {

        // 获取当前时间戳
        Date visitTime = new Date();

        SharedPreferences fileHistoryStorage = ctx.getSharedPreferences(FILE_HISTORY_STORE, Context.MODE_PRIVATE);
        int recordCount = fileHistoryStorage.getInt(FILE_HISTORY_COUNT, 0);

        // 准备写入记录
        SharedPreferences.Editor fileHistoryEditor = fileHistoryStorage.edit();

        // 看看是否已经有对应的条目
        String record = findHistoryToday(ctx, path);

        if (record != null) {
            String[] recordInfo = record.split(":");
            // Field 0 is the full preference key, since "FilePath_N" itself holds no colon.
            String key = recordInfo[HISTORY_KEY];

            // 生成新的历史记录条目，写入当前时间戳
            String newRecord = String.format("%s:%s:%d", key, path, visitTime.getTime());
            fileHistoryEditor.putString(key, newRecord);
            // apply() writes to disk asynchronously, while readers in the same process see the new
            // value at once.
            fileHistoryEditor.apply();
            return;
        }

        // 生成新的历史记录条目
        String newRecord = String.format("%s:%s:%d", FILE_HISTORY_PREFIX + recordCount, path, visitTime.getTime());
        fileHistoryEditor.putString(FILE_HISTORY_PREFIX + recordCount, newRecord);
        // 增加计数器
        fileHistoryEditor.putInt(FILE_HISTORY_COUNT, recordCount + 1);
        fileHistoryEditor.apply();
    }

    /**
     * Takes a whole record string as returned by the getters and deletes its key; the counter is
     * not lowered, so the gap stays and the scans skip it.
     */
    public static void removeHistory(Context ctx, String recordItem) {
        String[] recordInfo = recordItem.split(":");
        String key = recordInfo[HISTORY_KEY];

        SharedPreferences fileHistoryStorage = ctx.getSharedPreferences(FILE_HISTORY_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor fileHistoryEditor = fileHistoryStorage.edit();
        fileHistoryEditor.remove(key);
        fileHistoryEditor.apply();
    }

    public static void removeHistoryAll(Context ctx) {

        SharedPreferences fileHistoryStorage = ctx.getSharedPreferences(FILE_HISTORY_STORE, Context.MODE_PRIVATE);
        int recordCount = fileHistoryStorage.getInt(FILE_HISTORY_COUNT, 0);

        // 清空记录项
        SharedPreferences.Editor fileHistoryEditor = fileHistoryStorage.edit();

        // clear() drops every key in this store, the counter included, so the next addHistory
        // starts again at FilePath_0.
        fileHistoryEditor.clear();
        fileHistoryEditor.apply();
    }

    /**
     * Returns local midnight of the current day in epoch millis, using the default time zone and
     * locale calendar.
     */
    public static long getTodayWeeHour() {
        Date d = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        int hour = now.get(Calendar.HOUR_OF_DAY); //时
        int minute = now.get(Calendar.MINUTE); //分
        int second = now.get(Calendar.SECOND); //秒
        // Clearing the calendar's time fields moves back to the start of the local day, apart
        // from the sub-second part.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        return now.getTimeInMillis();
    }

    public static long getYesterdayWeeHour() {
        Date d = new Date();

        Calendar now = Calendar.getInstance();
        // This clears the time fields as in getTodayWeeHour, done after the calendar is stepped
        // back one day.
        now.add(Calendar.DATE, -1); // 把日期往前移动一天
        int hour = now.get(Calendar.HOUR_OF_DAY); //时
        int minute = now.get(Calendar.MINUTE); //分
        int second = now.get(Calendar.SECOND); //秒
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        return now.getTimeInMillis();
    }

    /**
     *
     * @param pTime 日期
     * @param type 是返回开始还是结束时间日期
     */
    public static Date weeHours(Date pTime, int type) {
        // Moves pTime back to the start of its day by subtracting the elapsed hours, minutes and
        // seconds as milliseconds, keeping the sub-second part. For 14:30:15 that is 14*3600000 +
        // 30*60000 + 15*1000 = 52215000 ms; the largest value, at 23:59:59, is 86399000 and fits
        // in an int.
        Calendar cal = Calendar.getInstance();
        cal.setTime(pTime);
        int hour = cal.get(Calendar.HOUR_OF_DAY); //时
        int minute = cal.get(Calendar.MINUTE); //分
        int second = cal.get(Calendar.SECOND); //秒
        long millisecond = hour * 60 * 60 * 1000 + minute * 60 * 1000 + second * 1000;//毫秒数
        cal.setTimeInMillis(cal.getTimeInMillis() - millisecond);
        // Type 0 returns the start of day, type 1 adds 23:59:59 to give the last whole second of
        // that day, and any other type also returns the start.
        if (type == 0) {
            return cal.getTime();
        } else if (type == 1) {
            cal.setTimeInMillis(cal.getTimeInMillis() + 23 * 3600 * 1000 + 59 * 60 * 1000 + 59 * 1000);
            return cal.getTime();
        }
        return cal.getTime();
    }
}
