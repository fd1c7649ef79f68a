/*
 * Receives a file handed over by another app through a send or view intent, resolves it to a local
 * path, and passes it on to the main screen. Once storage, camera, phone and contact permissions
 * are held, a PDF goes straight to a server log call. A .doc or .docx is first uploaded for
 * conversion, the resulting PDF is downloaded into a yizhengqian folder, and the handler then logs
 * that PDF. Both routes end in next(), which records the file in a per-user list and opens
 * MainActivity when logged in, or opens SplashActivity otherwise; srcFilePath is the state every
 * step reads.
 */
package com.wk.mobilesign.activity.News;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.activity.SplashActivity;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.bean.DocToPdfBean;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.DownloadUtil;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.bean.LocalFileInfoBean;
import com.wk.mobilesignaar.settings.Setting;
import com.wk.mobilesignaar.utils.check.SyncUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 非应用内部打开文件
 */

public class ShareActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Parsed form of the stored per-user file list, rebuilt from preferences each time filesList
     * runs.
     */
    private JSONArray jsonArray;
    private String fileJsonArrayString = "";
    /**
     * Beans parsed from the stored array, compared against srcFilePath by their filePath.
     */
    private List<LocalFileInfoBean> list = new ArrayList<>();
    /**
     * Set true once any stored entry's filePath equals srcFilePath, which skips appending a new
     * entry.
     */
    private boolean isSameFile = false;
    /**
     * Absolute path of the file being handled; starts as the shared file's resolved path and is
     * replaced by the downloaded PDF's path after a conversion.
     */
    private String srcFilePath = "";
    private static final int PERMISSION_CODE_START = 102;
    /**
     * All five must already be granted for initData to process the intent directly.
     */
    private static final String[] PERMISSION_ARRAY = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,};

    @Override
    public int intiLayout() {
        return R.layout.activity_share;
    }

    @Override
    public void initView() {
        // Dialog is created once here and shown or hidden around each network step.
        createMyDialog("正在转换PDF文档，请稍候···");
    }

    @Override
    public void initData() {
        // The intent is processed here only when every permission in PERMISSION_ARRAY is already
        // held; otherwise a request is made instead.
        if (hasPermission()) {
            Intent intent = getIntent();
            receiveIntent(intent);
        } else {
            EasyPermissions.requestPermissions(this, "需要相关权限", PERMISSION_CODE_START, PERMISSION_ARRAY);
        }
    }

    //使用了easypermissions框架，检查是否已获得相关权限
    private boolean hasPermission() {
        return EasyPermissions.hasPermissions(this, PERMISSION_ARRAY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions dispatch to onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A permanent denial opens the settings dialog and leaves the activity open; any other
        // denial shows a toast and closes it.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRationale("权限被禁止 需手动设置").build().show();
        } else {
            SyncUtils.showShortToast(this, "申请权限被拒绝");
            finish();
        }
    }


    /**
     * ACTION_SEND takes the EXTRA_STREAM Uri and ACTION_VIEW takes the data Uri; any other action,
     * or a null MIME type, leaves uri null and ends with a toast.
     */
    private void receiveIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        Uri uri = null;
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_VIEW.equals(action) && type != null) {
            uri = intent.getData();
            try {
                // Used only as a probe: the result is discarded, and only a thrown exception
                // matters, because it triggers copying the stream to a local file.
                WKUtils.getPathFromUri(getApplicationContext(), uri);
            } catch (Exception e) {
                //无法解析路径时，将共享的数据流另存为本地文件并使用其uri
                try {
                    uri = SyncUtils.saveSharedStream(getApplicationContext(), uri);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "文件路径获取失败", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // saveSharedStream can also return null instead of throwing, which is handled the
                // same way.
                if (uri == null) {
                    Toast.makeText(getApplicationContext(), "文件路径获取失败", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        }
        if (uri != null) {
            try {
                // The path is resolved again for either the original Uri or the saved copy's Uri;
                // a send Uri is never copied, so a failure here lands in the catch below.
                srcFilePath = WKUtils.getPathFromUri(this, uri);
                Log.e("wk", "srcFilePath==" + srcFilePath);
                if (TextUtils.isEmpty(srcFilePath)) {
                    Log.e("wk", "文件路径获取失败");
                    Toast.makeText(this, "文件路径获取失败", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } else {
                    // Name is the text after the last slash, e.g. "/sdcard/a/report.docx" gives
                    // "report.docx".
                    String srcFileName = srcFilePath.substring(srcFilePath.lastIndexOf("/") + 1);
                    File srcFile = new File(srcFilePath);
                    if (srcFile.exists()) {
                        // The extension checks are case-sensitive, so "X.PDF" falls to the else
                        // branch.
                        if (srcFileName.endsWith(".pdf")) {
                            addLog(srcFileName);
                        } else if (srcFileName.endsWith(".doc") || srcFileName.endsWith(".docx")) {
                            // Swaps the last extension, e.g. "report.docx" becomes "report.pdf",
                            // the name used for the download and the log.
                            String pdfName = srcFileName.substring(0, srcFileName.lastIndexOf(".")) + ".pdf";
                            convertFile(pdfName, srcFilePath);
                        } else {
                            Toast.makeText(this, "打开文件失败", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    } else {
                        Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e("wkException", e.toString());
                Toast.makeText(this, "打开文件失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(this, "接收文件Uri为null", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending handler messages so a download finishing after destruction does not start
        // addLog and next.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts a log record with the passCode from preferences and status "1". Success and failure
     * both hide the dialog and call next, so a logging failure never blocks opening the file.
     */
    private void addLog(String fileName) {
        showMyDialog();
        String passCode = SPUtils.getString("passCode", "");
        String type = "接收文件";
        String fileStatus = "1";
        SendRequest.addLog(passCode, type, fileName, fileStatus, "", "", new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                hideMyDialog();
                next();
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                next();
            }
        });
    }

    //接收到文件之后将文件信息保存到本地
    public void filesList() {
        // Loads the array stored under "fileJsonArray" + userId, checks whether srcFilePath is
        // already listed, and appends a new entry only if not; any parse or storage error is
        // logged and the stored list is left unchanged.
        try {
            String userId = SPUtils.getString("userId", "");
            fileJsonArrayString = SPUtils.getString("fileJsonArray" + userId, "");
            if (TextUtils.isEmpty(fileJsonArrayString)) {
                jsonArray = new JSONArray();
            } else {
                jsonArray = new JSONArray(fileJsonArrayString);
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                LocalFileInfoBean mBean = JSON.parseObject(jsonArray.get(i).toString(), LocalFileInfoBean.class);
                list.add(mBean);
            }
            for (int j = 0; j < list.size(); j++) {
                // Matching is exact string equality on the full path.
                if (list.get(j).getFilePath().equals(srcFilePath)) {
                    Log.e("wk", "文件列表中已存在该文件");
                    isSameFile = true;
                }
            }
            if (!isSameFile) {
                Log.e("wk", "文件列表中不存在该文件");
                File file = new File(srcFilePath);
                String fileSize = WKUtils.getFileSize(file);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isSign", "false");
                jsonObject.put("filePath", srcFilePath);
                // Milliseconds since the epoch at the moment of recording.
                jsonObject.put("receiveTime", System.currentTimeMillis());
                jsonObject.put("fileSize", fileSize);
                jsonArray.put(jsonObject);
                // Written back under the same per-user key it was read from.
                SPUtils.setString("fileJsonArray" + userId, jsonArray.toString());
            }
        } catch (Exception e) {
            Log.e("wkException", e.toString());
        }
    }

    private void next() {
        // The application's login flag decides whether the file goes to MainActivity or the user
        // is sent to SplashActivity.
        Boolean isLogin = ((MyApplication) getApplication()).isLogin();
        if (isLogin) {
            String fileType = com.wk.mobilesignaar.utils.SPUtils.getString("fileType", "0");
            // The file is recorded in the local list only when fileType is "0", which is also the
            // default when unset; MainActivity opens either way.
            if (fileType.equals("0")) {
                filesList();
            }
            // The extras mark the share origin with the value 1 and carry the final path, which is
            // the downloaded PDF after a conversion.
            startActivity(new Intent(ShareActivity.this, MainActivity.class).putExtra("ShareActivity", 1).putExtra("srcFilePath", srcFilePath));
            finish();
        } else {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

    /**
     * Uploads the single file. A response code of 1 means success, and its message is appended to
     * the d2pUrl setting to build the download URL; any other code or a network failure closes the
     * activity.
     */
    private void convertFile(final String fileName, String filePath) {
        showMyDialog();
        List<File> fileList = new ArrayList<>();
        File file = new File(filePath);
        fileList.add(file);
        SendRequest.uploadFiles(getApplicationContext(), fileList, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                hideMyDialog();
                DocToPdfBean mBean = JSON.parseObject(response, DocToPdfBean.class);
                if (mBean.getCode() == 1) {
                    String pdfUrlPath = Setting.getSetting(getApplicationContext(), "d2pUrl");
                    // Joined by plain concatenation with no separator inserted.
                    String downloadUrl = pdfUrlPath + mBean.getMessage();
                    downloadFile(fileName, downloadUrl);
                } else {
                    Toast.makeText(ShareActivity.this, "pdf转换失败!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Log.e("wkFailure", e.toString());
                Toast.makeText(ShareActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void downloadFile(final String pdfName, String downloadUrl) {
        showMyDialog();
        // Saves into the yizhengqian folder under pdfName; success is routed through the handler
        // below.
        DownloadUtil.get().download1(downloadUrl, "yizhengqian",
                new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess() {
                        // handleMessage runs on the handler's looper thread, the main thread here,
                        // because the handler is created while the activity is being constructed.
                        Message message = new Message();
                        message.what = 0;
                        message.obj = pdfName;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onDownloading(int progress) {

                    }

                    @Override
                    public void onDownloadFailed() {
                        hideMyDialog();
                        Toast.makeText(ShareActivity.this, "下载pdf文件失败!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }, pdfName);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // msg.obj holds the pdfName passed to downloadFile, not a URL.
                String downloadUrl = (String) msg.obj;
                hideMyDialog();
                // Rebuilds the saved location, e.g. pdfName "report.pdf" gives root +
                // "report.pdf", which addLog and next then use as srcFilePath.
                String root = Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/";
                srcFilePath = root + downloadUrl;
                addLog(downloadUrl);
            }
        }
    };
}
