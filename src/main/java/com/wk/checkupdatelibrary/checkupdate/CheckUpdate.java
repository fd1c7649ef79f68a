/*
 * Asks a remote endpoint whether a newer app version exists, prompts the user, downloads the
 * package and hands it to the installer. getInstance stores the context and registers the static
 * receiver, so it has to run before getCheckData. getCheckData parses the JSON reply and opens
 * showUpdateDialog, and its confirm button opens showDownloadDialog. The DownloadUtils callbacks
 * there send broadcasts that the receiver turns into progress updates, installation or failure
 * handling. State is shared through static fields (context, dialog, progressBar, tvPercent,
 * apkName), and each path that ends without starting an install broadcasts "update.no.do".
 */
package com.wk.checkupdatelibrary.checkupdate;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wk.checkupdatelibrary.R;
import com.wk.checkupdatelibrary.http.MOkCallBack;
import com.wk.checkupdatelibrary.http.MyUrl;
import com.wk.checkupdatelibrary.http.SendRequest;
import com.wk.checkupdatelibrary.utils.CustomLoadDialog;
import com.wk.checkupdatelibrary.utils.DownloadUtils;
import com.wk.checkupdatelibrary.utils.WKUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate {
    /**
     * Single shared instance; all state lives in static fields, so the instance only carries the
     * methods.
     */
    private static CheckUpdate checkUpdate;
    private static CustomLoadDialog customLoadDialog;
    private static Context context;
    private static ProgressBar progressBar;
    private static AlertDialog dialog;
    private static TextView tvPercent;
    /**
     * Set from the download URL's last path segment in onDownloadSuccess and read by the receiver
     * to find the downloaded file; stays empty until a download succeeds.
     */
    private static String apkName = "";
    /**
     * Subdirectory of external storage that DownloadUtils writes into and the receiver searches.
     */
    private static String dirName = "CheckUpdate";

    /**
     * Each call rebinds everything to the new context: the receiver is unregistered from the
     * previous context first, and IllegalArgumentException, which Android throws when the receiver
     * is not registered there, is ignored. The loading dialog is also replaced.
     */
    public static CheckUpdate getInstance(Context c) {
        if (context != null) {
            try {
                context.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        context = c;
        customLoadDialog = new CustomLoadDialog(c, R.style.CustomLoadDialog);

        IntentFilter filter = new IntentFilter();
        filter.addAction("update.download.success");
        filter.addAction("update.download.doing");
        filter.addAction("update.download.failed");
        // Registered with a package-specific permission, so broadcasts are delivered only from
        // senders holding it; the three actions match those sent by the download callbacks.
        c.registerReceiver(broadcastReceiver, filter, c.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        if (checkUpdate == null) {
            checkUpdate = new CheckUpdate();
        }
        return checkUpdate;
    }

    /**
     * checkType 1 is the visible mode, with a loading dialog and toasts; any other value is
     * silent, yet every no-update outcome still broadcasts "update.no.do".
     */
    public void getCheckData(final int checkType, String platform, String appid, String ver) {
        if (checkType == 1) {
            customLoadDialog.show();
        }
        // For example, platform "android", appid "42" and ver "1.0" give UPDATE +
        // "?platform=android&appid=42&ver=1.0".
        String url = MyUrl.UPDATE + "?platform=" + platform + "&appid=" + appid + "&ver=" + ver;
        SendRequest.getUpdateData(url, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                customLoadDialog.cancel();
                Log.e("wkSuccess", response);
                // An HTML body is treated as an error page and handled like a failed request
                // instead of being parsed as JSON.
                if (response.contains("<html>")) {
                    if (checkType == 1) {
                        Toast.makeText(context, "无法获取版本更新数据", Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent();
                    intent.setAction("update.no.do");
                    context.sendBroadcast(intent);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing key or non-boolean value throws JSONException and falls into
                        // the catch branch; the other four fields are read only when an update is
                        // offered.
                        boolean update = jsonObject.getBoolean("update");
                        if (update) {
                            boolean forceUpdate = jsonObject.getBoolean("forceUpdate");
                            String url = jsonObject.getString("url");
                            String ver = jsonObject.getString("ver");
                            String desc = jsonObject.getString("desc");
                            showUpdateDialog(forceUpdate, url, ver, desc);
                        } else {
                            if (checkType == 1) {
                                Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                            Intent intent = new Intent();
                            intent.setAction("update.no.do");
                            context.sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        if (checkType == 1) {
                            Toast.makeText(context, "无法获取版本更新数据", Toast.LENGTH_SHORT).show();
                        }
                        Intent intent = new Intent();
                        intent.setAction("update.no.do");
                        context.sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                customLoadDialog.cancel();
                if (checkType == 1) {
                    Toast.makeText(context, "无法获取版本更新数据", Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent();
                intent.setAction("update.no.do");
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Forced updates make the prompt non-cancelable and hide the cancel button and its divider,
     * leaving confirm as the only way out.
     */
    private void showUpdateDialog(boolean forceUpdate, final String url, String ver, String desc) {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View updateView = LayoutInflater.from(context).inflate(R.layout.layout_new_version, null);
        TextView tvVersion = updateView.findViewById(R.id.tv_item_new_version_name);
        TextView tvDesc = updateView.findViewById(R.id.tv_item_new_version_desc);
        TextView tvCancel = updateView.findViewById(R.id.tv_item_new_version_cancel);
        View vLine = updateView.findViewById(R.id.tv_item_new_version_line);
        TextView tvConfirm = updateView.findViewById(R.id.tv_item_new_version_confirm);
        builder.setView(updateView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        tvVersion.setText("发现新版本V" + ver + "，是否更新？");
        tvDesc.setText(desc);
        if (forceUpdate) {
            dialog.setCancelable(false);
            tvCancel.setVisibility(View.GONE);
            vLine.setVisibility(View.GONE);
        } else {
            dialog.setCancelable(true);
            tvCancel.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction("update.no.do");
                context.sendBroadcast(intent);
            }
        });
        // Confirm closes the prompt and starts the download with its own progress dialog.
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDownloadDialog(url);
            }
        });
    }

    /**
     * Static, so the same receiver object is registered and unregistered across getInstance calls;
     * it uses the dialog, progressBar and tvPercent fields set by showDownloadDialog.
     */
    public static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "update.download.success":
                        //下载成功
                        dialog.dismiss();

                        // Same directory that DownloadUtils was given as dirName.
                        File f1 = new File(Environment.getExternalStorageDirectory().getPath() + "/" + dirName);

                        File file = null;
                        File[] files = f1.listFiles();

                        // If several files match, the last one listed wins.
                        for (File f : files) {
                            if (f.getName().contains(apkName)) {
                                file = f;
                            }
                        }
                        if (file == null) {
                            Toast.makeText(context, "安装包不存在", Toast.LENGTH_SHORT).show();
                            Intent intent1 = new Intent();
                            intent1.setAction("update.no.do");
                            context.sendBroadcast(intent1);
                            return;
                        }

                        // A name already containing "apk" is installed by path as is; otherwise
                        // the file is renamed with an ".apk" suffix first, e.g. apkName "app-v2"
                        // becomes "app-v2.apk", and installation runs only if renameTo returns
                        // true.
                        if (apkName.contains("apk")) {
                            String fileName = Environment.getExternalStorageDirectory().getPath() + "/" + dirName + "/" + apkName;
                            WKUtils.installAPK(context, fileName);
                        } else {
                            String newApkName = Environment.getExternalStorageDirectory().getPath() + "/" + dirName + "/" + apkName + ".apk";
                            File newApk = new File(newApkName);
                            boolean b = file.renameTo(newApk);
                            if (b) {
                                WKUtils.installAPK(context, newApkName);
                            } else {
                                Toast.makeText(context, "安装包重命名失败", Toast.LENGTH_SHORT).show();
                                Intent intent1 = new Intent();
                                intent1.setAction("update.no.do");
                                context.sendBroadcast(intent1);
                            }
                        }
                        break;
                    case "update.download.doing":
                        //正在下载
                        int progress = intent.getIntExtra("progress", 0);
                        // Values outside 0 to 100 only hide the percentage text and leave the bar
                        // where it was; e.g. 37 sets the bar to 37 and shows "37%".
                        if (progress < 0 || progress > 100) {
                            tvPercent.setVisibility(View.INVISIBLE);
                        } else {
                            progressBar.setProgress(progress);
                            tvPercent.setVisibility(View.VISIBLE);
                            tvPercent.setText(progress + "%");
                        }
                        break;
                    case "update.download.failed":
                        //下载失败
                        dialog.dismiss();
                        Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                        Intent intent2 = new Intent();
                        intent2.setAction("update.no.do");
                        context.sendBroadcast(intent2);
                        break;
                }
            }
        }
    };

    /**
     * The progress dialog cannot be cancelled, so it stays until the receiver dismisses it on
     * success or failure; its views go into static fields so the receiver can update them.
     */
    private void showDownloadDialog(String url) {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_update_download, null);
        progressBar = view.findViewById(R.id.pb_mine_update);
        tvPercent = view.findViewById(R.id.tv_mine_update_percent);
        builder.setView(view);
        dialog = builder.show();
        dialog.setCancelable(false);
        // The callbacks do no UI work themselves; they broadcast actions that the registered
        // receiver handles.
        DownloadUtils.get().download(url, dirName, new DownloadUtils.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                //下载成功
                apkName = url.substring(url.lastIndexOf("/") + 1);
                Log.e("wk", "apkName==" + apkName);
                Intent intent = new Intent();
                intent.setAction("update.download.success");
                context.sendBroadcast(intent);
            }

            @Override
            public void onDownloading(int progress) {
                //正在下载
                Intent intent = new Intent();
                intent.setAction("update.download.doing");
                intent.putExtra("progress", progress);
                context.sendBroadcast(intent);
            }

            @Override
            public void onDownloadFailed() {
                //下载失败
                Intent intent = new Intent();
                intent.setAction("update.download.failed");
                context.sendBroadcast(intent);
            }
        });
    }
}
