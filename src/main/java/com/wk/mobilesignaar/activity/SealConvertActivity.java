/*
 * Takes one photo of a seal impression with the camera, uploads it, downloads the seal picture the
 * server makes from it, and opens SealCompareActivity with both files. initData starts the camera
 * at once; onActivityResult does the upload and then the download, and every branch finishes this
 * screen, whether it fails or hands over to the comparison. filename and photo are shared by both
 * steps, so the photo and the downloaded picture carry the same timestamp.
 */
package com.wk.mobilesignaar.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.ImgToSealBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.MyUrl;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.DownloadUtil;
import com.wk.mobilesignaar.utils.check.SyncUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 拍照印模转换: a photo of a seal impression (the camera writes it through the app's file provider), turned into a seal picture by the server (imgToSeal),
 * shown for confirmation on SealCompareActivity (type 1).
 */
public class SealConvertActivity extends BaseActivity {
    private static final int TAKE_PHOTO = 9903;
    private String filename = "";
    private File photo;

    @Override
    public int intiLayout() {
        return R.layout.activity_new_seal;
    }

    @Override
    public void initView() {
        // Only prepares the waiting dialog; onActivityResult shows it once the upload begins.
        createMyDialog("正在转换，请稍候");
    }

    @Override
    public void initData() {
        // A yyyyMMddHHmmss stamp, to the second, that prefixes both "photo.jpg" and
        // "template.png".
        filename = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        photo = new File(Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/" + filename + "photo.jpg");
        // Creates /yizhengqian/ if it is missing, so the camera has a folder to write the photo
        // into.
        photo.getParentFile().mkdirs();
        // The authority is the package name plus ".provider" and must match a declared
        // FileProvider, or getUriForFile throws; the write grant lets the camera fill that URI.
        Uri out = FileProvider.getUriForFile(this, getPackageName() + ".provider", photo);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, out)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result lands here; a cancelled capture, or one that left no file, ends the screen
        // without an upload.
        if (resultCode != RESULT_OK || !photo.exists()) {
            finish();
            return;
        }
        showMyDialog();
        SendRequest.uploadImgFile2template(getApplicationContext(), photo, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                // An answer containing "<html>" is a web page rather than JSON, so it counts as a
                // failure, just like a status other than 0.
                ImgToSealBean mBean = response.contains("<html>") ? null : JSON.parseObject(response, ImgToSealBean.class);
                if (mBean == null || mBean.getStatus() != 0) {
                    hideMyDialog();
                    Toast.makeText(getApplicationContext(), "上传图片失败", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Uses the same timestamp as the photo; operatedPath below names this file inside
                // the photo's folder.
                final String name = filename + "template.png";
                DownloadUtil.get().download1(MyUrl.getInstance(getApplicationContext()).getBaseIp() + mBean.getData().getSealPath(), "/yizhengqian/", new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess() {
                        // The download listener may call back off the main thread, so the dialog
                        // and the navigation run through runOnUiThread.
                        runOnUiThread(() -> {
                            hideMyDialog();
                            // type 1 and the caller's userType (0 when absent) pass through to the
                            // comparison screen.
                            startActivity(new Intent(SealConvertActivity.this, SealCompareActivity.class)
                                    .putExtra("orginPath", photo.getPath())
                                    .putExtra("operatedPath", new File(photo.getParentFile(), name).getPath())
                                    .putExtra("type", 1)
                                    .putExtra("userType", getIntent().getIntExtra("userType", 0)));
                            finish();
                        });
                    }

                    @Override
                    public void onDownloading(int progress) {
                    }

                    @Override
                    public void onDownloadFailed() {
                        runOnUiThread(() -> {
                            hideMyDialog();
                            SyncUtils.showShortToast(getApplicationContext(), "下载图片失败");
                            finish();
                        });
                    }
                }, name);
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
