/*
 * Lets the user crop an image into a seal impression, upload the crop for server-side conversion,
 * download the converted template and hand both images to SealCompareActivity. The source image
 * comes from an "imgUri" extra or, if that is absent, from the gallery picker, whose result is
 * loaded into the crop view. Tapping the right button saves the crop under a timestamped name and
 * records it in sealPath and filename. The save-complete listener then asks whether to upload, and
 * convertSeal, downloadFile and downloadSuccess run in that order, each reading those two fields.
 * One progress dialog, built in initView, covers the upload and download and is hidden on each
 * network failure path.
 */
package com.wk.mobilesignaar.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.listener.OnLayoutInflatedListener;
import com.app.hubert.guide.listener.OnPageChangedListener;
import com.app.hubert.guide.model.GuidePage;
import com.steelkiwi.cropiwa.CropIwaView;
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.ImgToSealBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.MyUrl;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.DownloadUtil;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.check.SyncUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SealCropActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Crop widget that holds the image currently shown and writes the cropped region to a file
     * Uri.
     */
    private CropIwaView cropView;

    private TextView seal_crop_left_tv;
    private TextView seal_crop_right_tv;
    private TextView seal_crop_center_tv;

    private ImageView seal_crop_guide_im;

    /**
     * Uri of the uncropped source image, kept so the center button can restore it after a crop has
     * replaced the view's content.
     */
    private Uri imageUri;
    /**
     * Single spinner dialog shared by upload and download; createMyDialog creates it once and
     * reuses it afterwards.
     */
    private ProgressDialog pDialog;

    /**
     * Request code for the gallery pick, matched again in onActivityResult.
     */
    private static int SELECT_PHOTO = 103;

    /**
     * Absolute path of the saved crop; it is set on each right-button tap and read by the upload
     * prompt and by downloadSuccess, so it must be assigned before the crop completes.
     */
    private String sealPath = "";

    /**
     * Timestamp prefix shared by the saved crop and the downloaded template: with prefix P, the
     * crop is Pseal.png and the server result is Ptemplate.png.
     */
    private String filename = "";

    @Override
    public int intiLayout() {
        return R.layout.activity_seal_corp;
    }

    @Override
    public void initView() {
        cropView = (CropIwaView) findViewById(R.id.seal_crop_v);

        seal_crop_guide_im = (ImageView) findViewById(R.id.seal_crop_guide_im);

        seal_crop_left_tv = (TextView) findViewById(R.id.seal_crop_left_tv);
        seal_crop_right_tv = (TextView) findViewById(R.id.seal_crop_right_tv);
        seal_crop_center_tv = (TextView) findViewById(R.id.seal_crop_center_tv);

        seal_crop_left_tv.setOnClickListener(this);
        seal_crop_right_tv.setOnClickListener(this);
        seal_crop_center_tv.setOnClickListener(this);

        // Built here so the dialog already exists by the time an upload calls showMyDialog.
        createMyDialog("正在转换，请稍候");
    }

    @Override
    public void initData() {
        // A caller that already has an image passes it as "imgUri"; otherwise the gallery opens
        // and the image arrives in onActivityResult.
        if (getIntent().hasExtra("imgUri")) {
            imageUri = getIntent().getParcelableExtra("imgUri");
            cropView.setImageUri(imageUri);
        } else {
            selectImg();
        }

        // Runs after cropView.crop has written the file chosen in onClick. The view then shows the
        // cropped result and waits for the user to confirm the upload; cancel only closes the
        // prompt, so the user can crop again or reset.
        cropView.setCropSaveCompleteListener(new CropIwaView.CropSaveCompleteListener() {
            @Override
            public void onCroppedRegionSaved(Uri bitmapUri) {
                cropView.setImageUri(bitmapUri);
                AlertDialog.Builder builder = new AlertDialog.Builder(SealCropActivity.this);
                builder.setTitle("印模转换");
                builder.setMessage("是否上传");
                builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the sealPath and filename fields from the latest crop, so a newer
                        // crop changes which file is uploaded.
                        convertSeal(new File(sealPath),filename);
                    }
                });
                builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();

            }
        });
        String userId = SPUtils.getString("userId", "");
        SPUtils.getBoolean("isFirstSeal" + userId, true);
        // The guide is started on each initData call; whether it actually appears depends on the
        // NewbieGuide show limits set in guide().
        guide();
    }

    /**
     * Builds a three-page overlay guide. The next buttons chain the pages (page 0 to 1, page 1 to
     * 2), and any pass or known button removes the overlay. setEverywhereCancelable(false) keeps
     * taps outside those buttons from dismissing it. All pages reuse the same fade-in and fade-out
     * Animation objects.
     */
    private void guide() {
        Animation enterAnimation = new AlphaAnimation(0f, 1f);
        enterAnimation.setDuration(600);
        enterAnimation.setFillAfter(true);

        Animation exitAnimation = new AlphaAnimation(1f, 0f);
        exitAnimation.setDuration(600);
        exitAnimation.setFillAfter(true);
        // setShowCounts(1) combined with alwaysShow(false) limits the guide recorded under the
        // label "page" to a single showing.
        NewbieGuide.with(this)
                .setLabel("page")
                .setOnGuideChangedListener(new OnGuideChangedListener() {
                    @Override
                    public void onShowed(Controller controller) {

                    }
                    @Override
                    public void onRemoved(Controller controller) {
                    }
                })
                .setOnPageChangedListener(new OnPageChangedListener() {
                    @Override
                    public void onPageChanged(int page) {
                    }
                })
                .setShowCounts(1)
                .alwaysShow(false)//总是显示，调试时可以打开
                .addGuidePage(GuidePage.newInstance()
                        .setEverywhereCancelable(false)
                        .setLayoutRes(R.layout.ms_layout_guide0)//引导页布局，点击跳转下一页或者消失引导层
                        .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                            @Override
                            public void onLayoutInflated(View view, final Controller controller) {
                                ImageView  ms_guide0_pass = (ImageView) view.findViewById(R.id.ms_guide0_pass);
                                ImageView  ms_guide0_next = (ImageView) view.findViewById(R.id.ms_guide0_next);

                                ms_guide0_next.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        controller.showPage(1);
                                    }
                                });
                                ms_guide0_pass.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        controller.remove();
                                    }
                                });
                            }
                        })
                        .setEnterAnimation(enterAnimation)//进入的时候的动画
                        .setExitAnimation(exitAnimation)//出去的时候的动画
                )
                .addGuidePage(GuidePage.newInstance()
                        .setEverywhereCancelable(false)
                        .setLayoutRes(R.layout.ms_layout_guide1)//引导页布局，点击跳转下一页或者消失引导层
                        .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                            @Override
                            public void onLayoutInflated(View view, final Controller controller) {
                                ImageView  ms_guide0_pass = (ImageView) view.findViewById(R.id.ms_guide1_pass);
                                ImageView  ms_guide0_next = (ImageView) view.findViewById(R.id.ms_guide1_next);

                                ms_guide0_next.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        controller.showPage(2);
                                    }
                                });
                                ms_guide0_pass.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        controller.remove();
                                    }
                                });
                            }
                        })
                        .setEnterAnimation(enterAnimation)//进入的时候的动画
                        .setExitAnimation(exitAnimation)//出去的时候的动画
                )
                .addGuidePage(GuidePage.newInstance()
                        .setEverywhereCancelable(false)
                        .setLayoutRes(R.layout.ms_layout_guide2)//引导页布局，点击跳转下一页或者消失引导层
                        .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                            @Override
                            public void onLayoutInflated(View view, final Controller controller) {
                                ImageView  ms_guide0_pass = (ImageView) view.findViewById(R.id.ms_guide2_known);
                                ms_guide0_pass.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        controller.remove();
                                    }
                                });
                            }
                        })
                        .setEnterAnimation(enterAnimation)//进入的时候的动画
                        .setExitAnimation(exitAnimation)//出去的时候的动画
                )
                .show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.seal_crop_left_tv) {
            finish();
        } else if (v.getId() == R.id.seal_crop_right_tv) {
            // The crop is saved to external storage under yizhengqian, named with a timestamp at
            // one-second resolution; with prefix P the file is .../yizhengqian/Pseal.png.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            filename = formatter.format(new Date());
            sealPath = Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/" + filename + "seal.png";
            Uri dstUri = Uri.fromFile(new File(sealPath));
            // The result is reported through the save-complete listener registered in initData,
            // which is where the upload prompt appears.
            cropView.crop(new CropIwaSaveConfig.Builder(dstUri).build());
        } else if (v.getId() == R.id.seal_crop_center_tv) {
            // Restores the original uncropped image so the user can crop again from the start.
            cropView.setImageUri(imageUri);
            seal_crop_guide_im.setVisibility(View.GONE);
        }
    }

    /*选择图片*/
    public void selectImg() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 is Activity.RESULT_CANCELED, so backing out of the picker closes this screen because
        // there is no image to crop.
        if (resultCode == 0) {
            finish();
            return;
        }
        if (requestCode == SELECT_PHOTO) {
            try {
                // Resolves the picked content Uri to a file path through the MediaStore DATA
                // column, then wraps that path as a file Uri for the crop view.
                Uri selectedImage = data.getData();

                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(
                        selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String photoPath = cursor.getString(columnIndex);
                cursor.close();
                imageUri = Uri.fromFile(new File(photoPath));
                cropView.setImageUri(imageUri);
            } catch (Exception e) {
                Log.e("wkException", e.toString());
                SyncUtils.showShortToast(getApplicationContext(), "请从相册选取图片");
                finish();
            }
        } else {
            // Any other request code also closes the screen.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a dialog that is still visible from outliving the activity's
        // window.
        if (pDialog != null) {
            pDialog.cancel();
        }
    }

    @Override
    public void createMyDialog(String msg) {
        // Because an existing dialog is reused, repeated calls only change its message and
        // settings.
        if(pDialog ==null){
            pDialog = new ProgressDialog(this);
        }
        pDialog.setMessage(msg);
        pDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled by the user, so only hideMyDialog closes it during a
        // transfer.
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public void showMyDialog() {
        try {
            // Showing a dialog for a finishing activity, or with an invalid window token, throws
            // BadTokenException, so both cases are guarded.
            if (!(this.isFinishing()) && pDialog != null) {
                pDialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideMyDialog() {
        if (pDialog != null) {
            pDialog.cancel();
        }
    }

    private void convertSeal(File file,final String filename) {
        // The saved crop is checked before the dialog is shown, so this early return needs no
        // hideMyDialog.
        if(file==null||!file.exists()){
            SyncUtils.showShortToast(getApplicationContext(), "图片预保存失败");
            return;
        }
        showMyDialog();
        SendRequest.uploadImgFile2template(getApplicationContext(), file, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                // Any response containing "<html>" is treated as a page rather than API data and
                // ends the flow.
                if(response.contains("<html>")){
                    hideMyDialog();
                    Toast.makeText(getApplicationContext(),"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                    return;
                }
                ImgToSealBean mBean = JSON.parseObject(response, ImgToSealBean.class);
                // Status 0 means the conversion succeeded. The template's relative sealPath is
                // appended to the base address to form the download URL, and the dialog stays up
                // until the download ends.
                if(mBean.getStatus()==0){
                    String downloadUrl = MyUrl.getInstance(getApplicationContext()).getBaseIp()+ mBean.getData().getSealPath();

                    // Saved under the same timestamp prefix as the crop; with prefix P it
                    // downloads to yizhengqian/Ptemplate.png.
                    downloadFile(downloadUrl,"/yizhengqian/",filename+"template.png");
                }else {
                    hideMyDialog();
                    Toast.makeText(getApplicationContext(), "上传图片失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                hideMyDialog();
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void downloadFile(String url,final String savePath,final String filename) {
        DownloadUtil.get().download1(url, savePath, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                // The dialog is hidden before the directory is resolved, so a failure there still
                // leaves the screen usable.
                hideMyDialog();
                try {
                    // isExistDir returns the directory path for savePath; an IOException from it
                    // is shown as a toast.
                    String dirPath = DownloadUtil.isExistDir(savePath);
                    downloadSuccess(dirPath,filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    SyncUtils.showShortToast(getApplicationContext(), e.getMessage());
                }
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadFailed() {
                // A Toast needs a Looper on the calling thread; prepare gives this callback's
                // thread one, and loop then runs it.
                Looper.prepare();
                hideMyDialog();
                Toast.makeText(getApplicationContext(), "下载图片失败", Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }, filename);
    }

    /**
     * Opens the compare screen only when both the local crop and the downloaded template exist. It
     * passes the crop as "orginPath", the template as "operatedPath" and type 2, then closes this
     * screen. Otherwise the screen stays open and shows a toast.
     */
    private void downloadSuccess(String dirPath,String filename) {
        File imgCrop = new File(sealPath);
        File operateFile = new File(dirPath + "/" + filename);
        if (imgCrop.exists()&&operateFile.exists()) {
            Intent it = new Intent(this, SealCompareActivity.class);
            it.putExtra("orginPath", sealPath);
            it.putExtra("operatedPath", dirPath + "/" + filename);
            it.putExtra("type", 2);
            startActivity(it);
            finish();
        } else {
            SyncUtils.showShortToast(getApplicationContext(), "未获取到图片");
        }
    }
}
