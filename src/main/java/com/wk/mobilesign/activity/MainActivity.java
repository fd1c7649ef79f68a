/*
 * Runs the app's main screen: four bottom tabs swap fragments in one container, and an add button
 * toggles a popup whose actions take a photo, pick an image, open the file manager or create a
 * blank PDF. A photo or picked image goes to the server for PDF conversion as a chain of
 * broadcasts: onActivityResult sets filePath and sends com.imgToPdf.upload, the receiver calls
 * uploadFile, success leads to downloadFile, and the download result comes back to the receiver,
 * which renames the file and opens it. The fields filePath, fileName and downloadUrl carry state
 * between these steps, so one conversion must finish before the next starts. signPdf runs signing
 * off the main thread and opens a PDF viewer with the result; the back key closes the popup, ends
 * long-click mode or exits on a second press within 2000 ms.
 */
package com.wk.mobilesign.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IIsViewActive;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.tellafen.identity.corp.common.PalUtils;
import com.pelverix.pdf.reader.ui.PDFViewActivity;
import com.wk.checkupdatelibrary.checkupdate.CheckUpdate;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.File.FileManageActivity;
import com.wk.mobilesign.activity.Login.ActivationActivity;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.bean.ImgToPdfBean;
import com.wk.mobilesign.fragment.File.FileFragment;
import com.wk.mobilesign.fragment.Mine.MineFragment;
import com.wk.mobilesign.fragment.News.NewsFragment;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.MyUrl;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.DownloadUtil;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesignaar.fragment.SignatureManage.SignatureManageFragment;
import com.wk.mobilesignaar.utils.check.SyncUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the most recently initialized instance; initView assigns it and pdfFile reaches the
     * file tab button through it.
     */
    public static MainActivity mainActivity;
    /**
     * Each MainActivity has its own; initView overwrites all four slots. Index 0 must
     * stay a FileFragment because onNewIntent casts it. Indices 0 to 3 match buttons ll_main_1 to
     * ll_main_4.
     */
    private Fragment[] fragmentArr = new Fragment[4];
    /**
     * -1 means no tab shown yet, so the first changeFragment call has nothing to hide.
     */
    private int position = -1;
    public ImageView imgAdd;  //加号
    public LinearLayout ll1, llBottom;  //ll1:文件按钮,llBottom:底部按钮
    private LinearLayout ll2, ll3, ll4;    //资讯,我的,签章按钮
    private ImageView img1, img2, img3, img4;    //按钮图片
    private TextView tv1, tv2, tv3, tv4;   //按钮文字
    private int addType = 0;   //add类型,0为默认图标,1为取消图标
    private PopupWindow popupWindow;   //点击添加按钮,弹出附加功能
    private boolean popupWindowIsShowing = false;  //PopupWindow是否显示
    private boolean fileIsLongClick = false;   //fileFragment中数据是否被长按
    private static int TAKE_PHOTO = 104, SELECT_PHOTO = 105;  //拍照,选择图片标识
    /**
     * Holds the image path while converting, and after a successful download holds the renamed PDF
     * path that pdfFile opens.
     */
    private String filePath = "";   //图片本地地址
    /**
     * takePhoto sets it to "<millis>.jpg" and the upload case of the receiver cuts it to the bare
     * name, e.g. "123.jpg" becomes "123", which later names the PDF.
     */
    private String fileName = "";
    /**
     * Built in uploadFile from the server reply; the download success case takes its last path
     * segment as the downloaded file's name.
     */
    private String downloadUrl = "";   //下载服务器PDF地址

    @Override
    public int intiLayout() {
        return R.layout.activity_main;
    }

    @Override
    public void initView() {
        // Overwritten each time initView runs, so after recreation the static reference points at
        // the new instance.
        mainActivity = this;
        llBottom = findViewById(R.id.ll_main_bottom);
        ll1 = findViewById(R.id.ll_main_1);
        ll2 = findViewById(R.id.ll_main_2);
        ll3 = findViewById(R.id.ll_main_3);
        ll4 = findViewById(R.id.ll_main_4);

        img1 = findViewById(R.id.iv_main_1);
        img2 = findViewById(R.id.iv_main_2);
        img3 = findViewById(R.id.iv_main_3);
        img4 = findViewById(R.id.iv_main_4);
        imgAdd = findViewById(R.id.iv_main_add);

        tv1 = findViewById(R.id.tv_main_1);
        tv2 = findViewById(R.id.tv_main_2);
        tv3 = findViewById(R.id.tv_main_3);
        tv4 = findViewById(R.id.tv_main_4);

        ll1.setOnClickListener(this);
        ll2.setOnClickListener(this);
        ll3.setOnClickListener(this);
        ll4.setOnClickListener(this);
        imgAdd.setOnClickListener(this);

        // Fragments restored by the manager under tags "0" to "3" are removed first, because fresh
        // instances are added below under the same tags and the restored copies would otherwise
        // stay in the container beside them.
        FragmentTransaction restoreTransaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragmentArr.length; i++) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag(String.valueOf(i));
            if (restored != null)
                restoreTransaction.remove(restored);
        }
        restoreTransaction.commit();
        // The slot order must match the tab buttons and changeFragment's indices; slot 0 is cast
        // to FileFragment in onNewIntent.
        fragmentArr[0] = new FileFragment();
        fragmentArr[1] = new NewsFragment();
        fragmentArr[2] = new MineFragment();
        fragmentArr[3] = new SignatureManageFragment();

        // Position is still -1 here, so this only adds the file tab's fragment with tag "0".
        changeFragment(0);
        /*
            推送别名
         */
        JPushInterface.setAlias(this, SPUtils.getString("userId", ""), null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Refreshes the file list through the fragment in slot 0 before handling any share
        // request.
        super.onNewIntent(intent);
        ((FileFragment) fragmentArr[0]).displayFileData();

        /*
            接收从ShareActivity跳转来的意图
         */
        if (getIntent() != null) {
            // Reads the extras from the intent just delivered; the shared file's path arrives as
            // srcFilePath and is resent as filePath on com.openPDF without the 2000 ms delay
            // initData uses.
            if (intent.getIntExtra("ShareActivity", 0) == 1) {
                Intent intent1 = new Intent();
                intent1.setAction("com.openPDF");
                intent1.putExtra("filePath", intent.getStringExtra("srcFilePath"));
                sendBroadcast(intent1);
            }
        }
    }

    /**
     * Hides the current fragment and shows the target, adding it the first time under its index as
     * tag; e.g. going from 0 to 2 hides fragment 0 and adds fragment 2 as "2", and a later switch
     * back just shows 0 again.
     */
    private void changeFragment(int curPosition) {
        // Repeated taps on the current tab do nothing, so no empty transaction is committed.
        if (curPosition == position)
            return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (position != -1)
            transaction.hide(fragmentArr[position]);
        if (fragmentArr[curPosition].isAdded())
            transaction.show(fragmentArr[curPosition]);
        else
            transaction.add(R.id.fl_main, fragmentArr[curPosition], String.valueOf(curPosition)).show(fragmentArr[curPosition]);
        // commitAllowingStateLoss lets a tab switch proceed even after state has been saved, where
        // commit would throw an IllegalStateException.
        transaction.commitAllowingStateLoss();
        position = curPosition;
    }

    @Override
    public void initData() {
        // Creates the conversion progress dialog up front so showMyDialog has a dialog to show on
        // the share path below.
        createMyDialog("正在转换PDF文档，请稍候···");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.FileFragment.isLongClick");
        intentFilter.addAction("com.imgToPdf.upload");
        intentFilter.addAction("com.imgToPdf.download.success");
        intentFilter.addAction("com.imgToPdf.download.doing");
        intentFilter.addAction("com.imgToPdf.download.failed");
        // The five actions drive the long-click flag and the image-to-PDF chain; onDestroy
        // unregisters this same receiver.
        registerReceiver(broadcastReceiver, intentFilter);
        if (getIntent() != null) {
            /*
                接收从ShareActivity跳转来的意图,延迟打开PDF
             */
            if (getIntent().getIntExtra("ShareActivity", 0) == 1) {
                showMyDialog();
                // The Handler is created on the main thread, so the open broadcast is sent there
                // 2000 ms later, with the path read from getIntent() at that time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("com.openPDF");
                        intent.putExtra("filePath", getIntent().getStringExtra("srcFilePath"));
                        sendBroadcast(intent);
                    }
                }, 2000);
            }
            /*
                接收从RegisterSuccess3Activity跳转来的意图
             */
            int RegisterSuccess3Activity = getIntent().getIntExtra("RegisterSuccess3Activity", 0);
            // A value of 1 opens the activation screen on top of this one; any other value,
            // including the default 0, is ignored.
            if (RegisterSuccess3Activity == 1) {
                startActivity(new Intent(this, ActivationActivity.class));  //进入激活页面
            }
        }
    }

    /**
     * Resets all four tab icons and labels to the unselected look; each tab case then highlights
     * only its own icon and label.
     */
    private void setAllUnselect() {
        img1.setImageResource(R.mipmap.img_file_unselect);
        img2.setImageResource(R.mipmap.img_news_unselect);
        img3.setImageResource(R.mipmap.img_mine_unselect);
        img4.setImageResource(R.mipmap.img_signature_manage_unselect);
        tv1.setTextColor(getResources().getColor(R.color.color_666));
        tv2.setTextColor(getResources().getColor(R.color.color_666));
        tv3.setTextColor(getResources().getColor(R.color.color_666));
        tv4.setTextColor(getResources().getColor(R.color.color_666));
    }

    @Override
    public void onClick(View view) {
        // Every tab case follows the same order: close the popup if it is open, switch fragments,
        // set the status bar on API 21 and up, then reset and highlight the tab; only the third
        // tab uses the yellow status bar color.
        switch (view.getId()) {
            case R.id.ll_main_1:
                if (addType == 1)
                    imgAdd0();
                changeFragment(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.background_main));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                setAllUnselect();
                img1.setImageResource(R.mipmap.img_file_select);
                tv1.setTextColor(getResources().getColor(R.color.yellow_main));

                break;
            case R.id.ll_main_2:
                if (addType == 1)
                    imgAdd0();
                changeFragment(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.background_main));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                setAllUnselect();
                img2.setImageResource(R.mipmap.img_news_select);
                tv2.setTextColor(getResources().getColor(R.color.yellow_main));
                break;
            case R.id.ll_main_3:
                if (addType == 1)
                    imgAdd0();
                changeFragment(2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.yellow));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                setAllUnselect();
                img3.setImageResource(R.mipmap.img_mine_select);
                tv3.setTextColor(getResources().getColor(R.color.yellow_main));
                break;
            case R.id.ll_main_4:
                if (addType == 1)
                    imgAdd0();
                changeFragment(3);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.background_main));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                setAllUnselect();
                img4.setImageResource(R.mipmap.img_signature_manage_select);
                tv4.setTextColor(getResources().getColor(R.color.yellow_main));
                break;
            // The add button toggles on addType: 0 opens the popup and rotates the icon, 1 closes
            // it and rotates back.
            case R.id.iv_main_add:
                if (addType == 0)
                    imgAdd90();
                else
                    imgAdd0();
                break;
        }
    }

    /**
     * Rotates the add icon to 135 degrees and marks the popup as open; imgAdd0 undoes both, and
     * every path that closes the popup goes through it so addType stays in step.
     */
    private void imgAdd90() {
        imgAdd.animate().rotation(135);
        addType = 1;
        showPopupWindow();
    }

    private void imgAdd0() {
        imgAdd.animate().rotation(0);
        addType = 0;
        dismissPopupWindow();
    }

    /**
     * Built once, on first show, from heights measured at that moment; e.g. a container of 1800 px
     * with a 150 px bottom bar gives a 1650 px tall popup above the bar, and later size changes do
     * not resize it.
     */
    private void initPopupWindow() {
        View view = View.inflate(this, R.layout.item_main_add, null);
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the popup spans the full width.
        int width = -1;
        int height;
        // Below API 21 the full screen height is used in place of the measured fl_main_main
        // height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            height = getResources().getDisplayMetrics().heightPixels - llBottom.getMeasuredHeight();
        else
            height = findViewById(R.id.fl_main_main).getMeasuredHeight() - llBottom.getMeasuredHeight();
        popupWindow = new PopupWindow(view, width, height);
        popupWindow.setAnimationStyle(R.style.popupwindow_anim);
        popupWindow.setOutsideTouchable(false);
        popupWindowIsShowing = false;
        LinearLayout llTakePhoto = view.findViewById(R.id.ll_item_main_add_take_photo);
        LinearLayout llAlbum = view.findViewById(R.id.ll_item_main_add_album);
        LinearLayout llOpenFile = view.findViewById(R.id.ll_item_main_add_open_file);
        LinearLayout llNewFile = view.findViewById(R.id.ll_item_main_add_new_file);
        // Each action first calls imgAdd0 so the popup is closed and the icon reset before the
        // camera, picker, file manager or name dialog appears.
        llTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgAdd0();
                takePhoto();
            }
        });
        llAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgAdd0();
                selectPhoto();
            }
        });
        llOpenFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgAdd0();
                startActivity(new Intent(MainActivity.this, FileManageActivity.class));
            }
        });
        llNewFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgAdd0();
                renameNewFile();
            }
        });
        // A tap on the popup's own background outside the four actions only closes it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgAdd0();
            }
        });
    }
    
    /**
     * Asks for a name and creates a blank PDF under external storage:
     * /yizhengqian/<folder>/<name>.pdf, where folder is the stored phoneNumber, else the stored
     * Email, else a fixed folder name; e.g. name "report" with phoneNumber "123" gives
     * .../yizhengqian/123/report.pdf.
     */
    private void renameNewFile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_file_rename,
                null);
        builder.setView(itemView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        TextView tvName = itemView.findViewById(R.id.tv_item_file_rename_name);
        tvName.setText("文件名");
        final EditText etName = itemView.findViewById(R.id.et_item_file_rename_name);
        ImageView ivEmptyName = itemView.findViewById(R.id.iv_item_file_rename_empty_name);
        LinearLayout llCancel = itemView.findViewById(R.id.ll_item_file_rename_cancel);
        LinearLayout llConfirm = itemView.findViewById(R.id.ll_item_file_rename_confirm);
        ivEmptyName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                etName.setText("");
            }
        });
        llCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 防多次点击
                if (PalUtils.isDClick()) {
                    return;
                }
                // Leading and trailing spaces are trimmed, so a name of only spaces counts as
                // empty and gets the enter-a-name toast.
                String newName = etName.getText().toString().trim();
                if (!TextUtils.isEmpty(newName)) {
                    if (SyncUtils.isUserName(newName)) {
                        String folderName;
                        if (!SPUtils.getString("phoneNumber","").equals(""))
                            folderName = SPUtils.getString("phoneNumber","");
                        else if (!SPUtils.getString("Email","").equals(""))
                            folderName = SPUtils.getString("Email","");
                        else
                            folderName = "空白文档";
                        String newFilePath = Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/" + folderName + "/" + newName + ".pdf";
                        File file = new File(newFilePath);
                        // An existing file of that name is never overwritten; the dialog stays
                        // open with a toast so another name can be tried.
                        if (!file.exists()) {
                            SyncUtils.copyNewPdf(MainActivity.this.getApplicationContext(), newFilePath);
                            // performClick runs the file tab's onClick path, so the tab is
                            // highlighted and its fragment shown before the open broadcast goes
                            // out.
                            ll1.performClick();
                            Intent intent = new Intent();
                            intent.setAction("com.openPDF");
                            intent.putExtra("filePath", newFilePath);
                            sendBroadcast(intent);
                            dialog.cancel();
                        } else {
                            Toast.makeText(MainActivity.this.getApplicationContext(), "文件名已存在",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MainActivity.this.getApplicationContext(), "文件名无效",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "请输入文件名",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * popupWindowIsShowing guards against showing the same window twice; gravity 0 with offset 0,0
     * places it at the window's origin over llBottom's window.
     */
    private void showPopupWindow() {
        if (popupWindow == null)
            initPopupWindow();
        if (!popupWindowIsShowing) {
            popupWindow.showAtLocation(llBottom, 0, 0, 0);
            popupWindowIsShowing = true;
        }
    }

    /**
     * Does nothing when the popup was never built or is already hidden.
     */
    private void dismissPopupWindow() {
        if (popupWindow != null && popupWindowIsShowing) {
            popupWindow.dismiss();
            popupWindowIsShowing = false;
        }
    }

    /**
     * The camera writes to .../yizhengqian/<millis>.jpg; only fileName is kept, and
     * onActivityResult rebuilds the same path from it.
     */
    public void takePhoto() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        fileName = System.currentTimeMillis() + ".jpg";
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/" + fileName);
        Uri uri;
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(dir);
        } else {
            uri = FileProvider.getUriForFile(this, "com.wk.mobilesign.provider", dir); //为所拍照片创建一个临时的uri地址,作为摄像机的输出
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    public void selectPhoto() {
        // Lets the user pick one item of any image type; onActivityResult turns the returned URI
        // into a file path.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PHOTO);
    }

    //该方法用于图片转PDF
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("wk", requestCode + "||||" + resultCode);
        // A cancelled camera or picker ends here; nothing is uploaded and filePath keeps its
        // previous value.
        if (resultCode == RESULT_CANCELED)
            return;
        // The camera result carries no data to read, so the path comes from the fileName that
        // takePhoto stored.
        if (requestCode == TAKE_PHOTO) {
            filePath = Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/" + fileName;
            Log.e("wk", "filePath==" + filePath);
            Intent intent = new Intent();
            intent.setAction("com.imgToPdf.upload");
            sendBroadcast(intent);
        } else {
            // The picker returns a content URI; its DATA column gives the file path, and a null
            // cursor, an empty result or a missing column all lead to the cannot-read toast.
            if (requestCode == SELECT_PHOTO) {
                Uri uri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                String path = null;
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex != -1)
                        path = cursor.getString(columnIndex);
                    cursor.close();
                }
                if (path == null) {
                    Toast.makeText(this, "无法读取所选图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                filePath = path;
                Log.e("wk", "filePath==" + filePath);
                // The check is a case-sensitive substring match on the path, so for example ".JPG"
                // is rejected with a toast and no upload.
                if (!filePath.contains(".png") && !filePath.contains(".gif") && !filePath.contains(".jpg") && !filePath.contains(".jpeg"))
                    Toast.makeText(this, "图片仅支持png，gif，jpeg格式", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent();
                    intent.setAction("com.imgToPdf.upload");
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Sends the single file at filePath with the stored passCode; the progress dialog shown by the
     * receiver stays up on success until the download result arrives.
     */
    private void uploadFile() {
        List<File> fileList = new ArrayList<>();
        File file = new File(filePath);
        fileList.add(file);
        SendRequest.uploadImgFiles(SPUtils.getString("passCode", ""), fileList, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                // A reply containing "<html>" is treated as a server error page and ends the chain
                // before JSON parsing.
                if (response.contains("<html>")) {
                    hideMyDialog();
                    Toast.makeText(MainActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                ImgToPdfBean mBean = JSON.parseObject(response, ImgToPdfBean.class);
                // Status 0 means the server made the PDF; e.g. pdfPath "out/abc.pdf" gives BaseIP
                // + "yizhengqian/out/abc.pdf".
                if (mBean.getStatus() == 0) {
                    downloadUrl = MyUrl.BaseIP + "yizhengqian/" + mBean.getData().getPdfPath();
                    Log.e("wk", "downloadUrl==" + downloadUrl);
                    downloadFile();
                } else {
                    hideMyDialog();
                    Toast.makeText(MainActivity.this, "转pdf文件失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Log.e("wkFailure", e.toString());
                Toast.makeText(MainActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void downloadFile() {
        // Each download callback is turned into a broadcast, so the receiver handles the result on
        // the main thread, where the dialog and toasts are touched.
        DownloadUtil.get().download(downloadUrl, "yizhengqian", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                Intent intent = new Intent();
                intent.setAction("com.imgToPdf.download.success");
                sendBroadcast(intent);
            }

            @Override
            public void onDownloading(int progress) {
                Intent intent = new Intent();
                intent.setAction("com.imgToPdf.download.doing");
                sendBroadcast(intent);
            }

            @Override
            public void onDownloadFailed() {
                Intent intent = new Intent();
                intent.setAction("com.imgToPdf.download.failed");
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Switches to the file tab through the static instance's button, then asks com.openPDF
     * receivers to open the renamed PDF.
     */
    private void pdfFile() {
        mainActivity.ll1.performClick();
        Intent intent = new Intent();
        intent.setAction("com.openPDF");
        intent.putExtra("filePath", filePath);
        sendBroadcast(intent);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Routes on the action string; the long-click case only records the flag that
            // onKeyDown reads.
            switch (intent.getAction()) {
                case "com.FileFragment.isLongClick":
                    fileIsLongClick = intent.getBooleanExtra("fileIsLongClick", false);
                    break;
                case "com.imgToPdf.upload":
                    createMyDialog("正在转换PDF文档，请稍候···");
                    showMyDialog();
                    // Both callers ensure the path contains a dot, which this substring needs;
                    // e.g. ".../yizhengqian/123.jpg" gives "123".
                    fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                    Log.e("wk", "fileName==" + fileName);
                    uploadFile();
                    break;
                case "com.imgToPdf.download.success":
                    hideMyDialog();
                    String yizhengqian = Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/";
                    // The downloaded file is taken to be .../yizhengqian/<last URL segment>; e.g.
                    // URL ending "out/abc.pdf" with fileName "123" renames .../yizhengqian/abc.pdf
                    // to .../yizhengqian/123.pdf.
                    String newName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
                    filePath = yizhengqian + newName;
                    File rFile = new File(filePath);
                    filePath = yizhengqian + fileName + ".pdf";
                    File dFile = new File(filePath);
                    boolean renameResult = rFile.renameTo(dFile);
                    // filePath already names the target, so a failed rename only shows a toast and
                    // nothing is opened.
                    if (renameResult)
                        pdfFile();
                    else
                        Toast.makeText(MainActivity.this, "文件名修改错误", Toast.LENGTH_SHORT).show();
                    break;
                case "com.imgToPdf.download.failed":
                    hideMyDialog();
                    Toast.makeText(MainActivity.this, "pdf文件下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private long exitTime = 0;  //点击返回键时间

    /**
     * 点击两次退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the popup, else in long-click mode broadcasts
        // com.MainActivity.onKeyDown and leaves fileIsLongClick to a later isLongClick broadcast,
        // else runs the double-press exit; returning true means the default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindowIsShowing) {
                imgAdd0();
            } else if (fileIsLongClick) {
                Intent intent = new Intent();
                intent.setAction("com.MainActivity.onKeyDown");
                sendBroadcast(intent);
            } else {
                // e.g. a press at 10000 ms then 11500 ms exits since 1500 is not over 2000, while
                // 12500 ms gives 2500 and only repeats the toast and resets exitTime.
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序",
                            Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    // When isAutoLogin is 0 the push alias is cleared before the process ends.
                    if (SPUtils.getInt("isAutoLogin", 0) == 0)
                        doNotJPush();
                    System.exit(0);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 关闭推送
     */
    private void doNotJPush() {
        // Replaces the alias that initView set from the stored userId.
        JPushInterface.setAlias(this, "", null);
    }

    /**
     * Set in onDestroy and reported to MyAsyncTask through isViewActive in signPdf.
     */
    private boolean isDestroyed = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        // Pairs with registerReceiver in initData; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
        CheckUpdate.getInstance(this);
        unregisterReceiver(CheckUpdate.broadcastReceiver);
    }

    public void signPdf(final String filePath) {
        // Signing needs the stored userIdentity to equal "1"; otherwise only a toast is shown, and
        // a missing file returns with no message.
        if (!SPUtils.getString("userIdentity", "").equals("1")) {
            Toast.makeText(getApplicationContext(), "请先进行实名认证", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e("wk", "filePath==" + filePath);
        File file = new File(filePath);
        if (!file.exists())
            return;
        // This reads fileType from the SPUtils of the mobilesignaar package and writes
        // temporaryFilePath through this app's SPUtils.
        if (!com.wk.mobilesignaar.utils.SPUtils.getString("fileType", "0").equals("0"))
            SPUtils.setString("temporaryFilePath", filePath);
        // The parameter filePath shadows the field, so signing never changes the field used by the
        // conversion chain.
        MyAsyncTask.newBuilder().setPreExecute(new IPreExecute() {
            @Override
            public void onPreExecute() {
                createMyDialog("请稍候···");
                showMyDialog();
            }
        }).setDoInBackground(new IDoInBackground<String, Integer, String>() {
            @Override
            public String doInBackground(IPublishProgress<Integer> publishProgress, String... strings) {
                try {
                    return SyncUtils.signPdf(filePath);
                } catch (Exception e) {
                    // Exceptions become a string starting with the same marker that onPostExecute
                    // tests with startsWith, so the error text is shown as a toast instead of
                    // opening the viewer.
                    return "异常" + e.getMessage();
                }
            }
        }).setViewActive(new IIsViewActive() {
            @Override
            public boolean isViewActive() {
                return !isDestroyed;
            }
        }).setPostExecute(new IPostExecute<String>() {
            @Override
            public void onPostExecute(String s) {
                hideMyDialog();
                if (s.startsWith("异常"))
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                else {
                    // Any other result string is passed whole as the json extra to
                    // PDFViewActivity.
                    Intent intent = new Intent(MainActivity.this, PDFViewActivity.class);
                    intent.putExtra("json", s);
                    startActivity(intent);
                }
            }
        }).start();
    }
}
