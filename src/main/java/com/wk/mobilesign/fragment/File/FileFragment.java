/*
 * Shows the user's file list in one of two modes and runs the edit, open, sign, upload and
 * download steps around it. The mode comes from the stored "fileType" value: "0" reads local
 * entries from a JSON array kept in preferences under "fileJsonArray" plus the user id, and any
 * other value asks the server for file bank entries. The list and list2 collections hold the two
 * modes' rows, and listSelect and listSelect2 hold the rows picked in edit mode. A long press
 * turns on edit mode, and the bottom bar then deletes, renames or shares the picked rows. Most
 * follow-up work runs through the broadcasts that initData registers: downloads finishing, PDFs
 * being opened, a seal being applied and a document being closed. Preference keys such as
 * "temporaryFilePath", "fileBankLogId" and "fileShowName" carry state from one of these broadcasts
 * to the next.
 */
package com.wk.mobilesign.fragment.File;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tellafen.crypto.Cert;
import com.tellafen.identity.Interface.SecondVerifyCorpManager;
import com.tellafen.identity.Interface.SecondVerifyManager;
import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IIsViewActive;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.quasadex.seseal.ISealParser;
import com.pelverix.pdf.reader.interf.ISealListListener;
import com.pelverix.pdf.reader.util.GetSeSealByCert;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.Guide.ComSealGuideActivity;
import com.wk.mobilesign.activity.Guide.PerSealGuideActivity;
import com.wk.mobilesign.activity.IDReceive.IdentityReceiveActivity;
import com.wk.mobilesign.activity.IDReceive.NewCertActivity;
import com.wk.mobilesign.activity.Login.RegisterSuccess3Activity;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.adapter.File.FileAdapter;
import com.wk.mobilesign.baseUI.BaseFragment;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.MyUrl;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.DownloadUtil;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.bean.FileBankListBean;
import com.wk.mobilesignaar.bean.LocalFileInfoBean;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.bean.UserInfoBean;
import com.wk.mobilesignaar.utils.AppUtils;
import com.wk.mobilesignaar.utils.CertUtil;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.check.http.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is the click listener for the header and bottom-bar views, and it owns the
 * broadcast receiver, which lives from initData until onDestroy.
 */
public class FileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shown only in edit mode, and it leaves edit mode when tapped.
     */
    private ImageView ivFileSelectCancel;
    private TextView tvTitle;
    private ImageView ivScan;
    private TextView tvSelectAll;
    /**
     * The bottom bar holding the delete, rename and share buttons, visible only while rows are
     * being picked.
     */
    private LinearLayout llFileOperate;
    private LinearLayout llFileDelete;
    private LinearLayout llFileRename;
    private LinearLayout llFileShare;
    private TextView tvNoData;
    private ListView listView;
    /**
     * Rebuilt by each display method, and given both lists so one adapter class can draw either
     * mode.
     */
    private FileAdapter fileAdapter;

    /**
     * Local entries parsed from the stored JSON array, sorted so the largest receive-time string
     * comes first.
     */
    private List<LocalFileInfoBean> list;
    /**
     * The local entries picked in edit mode. Each is the same object as the one held in list, so
     * remove() on either list finds it.
     */
    private List<LocalFileInfoBean> listSelect;
    /**
     * File bank entries from the last server query, keeping only those that have a show name.
     */
    private List<FileBankListBean.DataBean> list2;
    /**
     * The file bank entries picked in edit mode.
     */
    private List<FileBankListBean.DataBean> listSelect2;

    /**
     * "1" means verified, per initData, and any other value starts the user-info check.
     */
    private String userIdentity = "";
    /**
     * "1" leads to the company seal guide, and "0" leads to the personal verification branch in
     * getUserInfo.
     */
    private String isCompany = "";

    /**
     * Raw stored JSON for the local list, which displayFileData refreshes on each call.
     */
    private String fileJsonArrayString = "";
    /**
     * Parsed local list that pdfOpen appends to and writes back. It holds a value only after
     * displayFileData has run.
     */
    private JSONArray jsonArray;
    /**
     * Shared result buffer for search(). Each caller clears it first, since search() only appends.
     */
    private List<String> filesPathList = new ArrayList<>();

    /**
     * Edit mode flag. While it is true, a row tap toggles selection instead of opening the file.
     */
    private boolean isLongClick = false;
    /**
     * Whether every row of the current mode is selected. It decides what the select-all button
     * does next.
     */
    private boolean isSelectAll = false;

    //是否是同一文件，false表示没有（新文件），true表示有
    private boolean isSameFile = false;
    /**
     * Set by pdfOpen to the list index of an already-known path. pdfOpen resets it to 0
     * afterwards, together with isSameFile.
     */
    private int sameFilePosition = 0;

    @Override
    protected int createViewLayoutId() {
        // Layout inflated by BaseFragment for this fragment's root view.
        return R.layout.fragment_file;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        // Views are looked up once here. Every later method assumes these fields are set.
        ivFileSelectCancel = (ImageView) rootView.findViewById(R.id.iv_file_select_cancel);
        ivScan = (ImageView) rootView.findViewById(R.id.iv_file_scan);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_file_title);
        tvSelectAll = (TextView) rootView.findViewById(R.id.tv_file_select_all);
        tvNoData = rootView.findViewById(R.id.tv_file_no_data);
        listView = (ListView) rootView.findViewById(R.id.lv_file);
        llFileOperate = (LinearLayout) rootView.findViewById(R.id.ll_file_bottom_operate);
        llFileDelete = (LinearLayout) rootView.findViewById(R.id.ll_file_fragment_delete);
        llFileRename = (LinearLayout) rootView.findViewById(R.id.ll_file_fragment_rename);
        llFileShare = (LinearLayout) rootView.findViewById(R.id.ll_file_fragment_share);

        // All six buttons route to onClick(), which tells them apart by view id.
        ivScan.setOnClickListener(this);
        ivFileSelectCancel.setOnClickListener(this);
        tvSelectAll.setOnClickListener(this);
        llFileDelete.setOnClickListener(this);
        llFileRename.setOnClickListener(this);
        llFileShare.setOnClickListener(this);

        // A row tap has two meanings. In edit mode it toggles the row's selection in the current
        // mode's lists. Otherwise it opens the file, downloading it first in file bank mode when
        // it is not yet on local storage.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The long-press handler also lands here, through performItemClick, after setting
                // isLongClick, so a long press always selects the pressed row.
                if (isLongClick) {
                    // "0" is the local mode, so the local lists are used. Any other value uses the
                    // file bank lists.
                    if (SPUtils.getString("fileType", "0").equals("0")) {
                        if (list.get(position).isSelect()) {
                            list.get(position).setSelect(false);
                            fileAdapter.notifyDataSetChanged();
                            //从列表中删去该文件
                            listSelect.remove(list.get(position));
                        } else {
                            list.get(position).setSelect(true);
                            fileAdapter.notifyDataSetChanged();
                            //添加该文件至列表
                            listSelect.add(list.get(position));
                        }
                        // Rename applies only to exactly one file, so the button shows for a count
                        // of 1 and hides for more. A count of 0 leaves it as it was.
                        Log.e("wk", "选中" + listSelect.size() + "个文件");
                        if (listSelect.size() == 1) {
                            llFileRename.setVisibility(View.VISIBLE);
                        } else if (listSelect.size() > 1) {
                            llFileRename.setVisibility(View.INVISIBLE);
                        }
                        //全选按钮的处理
                        if (listSelect.size() == list.size()) {
                            // Every row is picked, so the button now offers to clear all, and
                            // isSelectAll lets onClick() know which way to go.
                            tvSelectAll.setText("全不选");
                            isSelectAll = true;
                        } else {
                            tvSelectAll.setText("全选");
                            isSelectAll = false;
                        }
                    } else {
                        if (list2.get(position).isSelect()) {
                            list2.get(position).setSelect(false);
                            fileAdapter.notifyDataSetChanged();
                            //从列表中删去该文件
                            listSelect2.remove(list2.get(position));
                        } else {
                            list2.get(position).setSelect(true);
                            fileAdapter.notifyDataSetChanged();
                            //添加该文件至列表
                            listSelect2.add(list2.get(position));
                        }
                        Log.e("wk", "选中" + listSelect2.size() + "个文件");
                        if (listSelect2.size() == 1) {
                            llFileRename.setVisibility(View.VISIBLE);
                        } else if (listSelect2.size() > 1) {
                            llFileRename.setVisibility(View.INVISIBLE);
                        }
                        //全选按钮的处理
                        if (listSelect2.size() == list2.size()) {
                            tvSelectAll.setText("全不选");
                            isSelectAll = true;
                        } else {
                            tvSelectAll.setText("全选");
                            isSelectAll = false;
                        }
                    }
                } else {
                    //非编辑状态下，直接打开单个文件
                    String filePath = "";
                    // File bank rows are stored locally as the entry id plus ".pdf" somewhere
                    // under the app folder on external storage, so the id is what identifies the
                    // local copy.
                    if (!SPUtils.getString("fileType", "0").equals("0")) {
                        //检查本地文件列表是否有该文件
                        filesPathList.clear();
                        // Scans the whole folder tree each time, so a file moved into a subfolder
                        // is still found by its id-based name.
                        search(new File(Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/"));
                        String fileId = list2.get(position).getId();
                        // Matching "/" plus the id plus ".pdf" keeps id "12" from matching a file
                        // named "112.pdf".
                        for (String s : filesPathList) {
                            if (s.endsWith("/" + fileId + ".pdf")) {
                                //找到了对应的文件
                                filePath = s;
                                break;
                            }
                        }
                        //不存在的文件则进行下载
                        if (TextUtils.isEmpty(filePath)) {
                            // The download runs asynchronously and filePath stays empty, so
                            // nothing opens now. The file opens later, once the download-success
                            // broadcast is turned into a "com.openPDF" broadcast.
                            String downloadUrl = SendRequest.downloadfile(com.wk.mobilesign.utils.SPUtils.getString("passCode", ""), list2.get(position).getId());
                            downloadFile(downloadUrl, fileId + ".pdf");
                        }
                    } else {
                        filePath = list.get(position).getFilePath();
                    }

                    // The show name, with ".pdf" added, is cached so the seal-usage log sent after
                    // signing can report a readable file name instead of the id-based one.
                    if (!SPUtils.getString("fileType", "0").equals("0") && list2.get(position).getFileShowName() != null && !list2.get(position).getFileShowName().equals("")) {
                        //将文件显示名称缓存
                        com.wk.mobilesign.utils.SPUtils.setString("fileShowName", list2.get(position).getFileShowName() + ".pdf");
                    }
                    // An empty path means a download is pending, so signing waits for the
                    // broadcast chain.
                    if (!TextUtils.isEmpty(filePath)) {
                        ((MainActivity) getActivity()).signPdf(filePath);
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag must be set before performItemClick below, so that the click reaches
                // the selection branch of onItemClick and not the open-file branch.
                isLongClick = true;
                fileAdapter.isLongClick(isLongClick);
                // The adapter needs a redraw to switch its rows into checkbox mode before the
                // pressed row is marked.
                fileAdapter.notifyDataSetChanged();

                //长按需要选中当前位置
                listView.performItemClick(
                        null,
                        position,
                        0);

                // Switches the header to edit mode and hides the main activity's bottom bar and
                // add button through its static instance, so that the delete, rename and share bar
                // has the space.
                tvTitle.setText("选择文件");
                ivFileSelectCancel.setVisibility(View.VISIBLE);
                ivScan.setVisibility(View.GONE);
                tvSelectAll.setVisibility(View.VISIBLE);
                llFileOperate.setVisibility(View.VISIBLE);
                MainActivity.mainActivity.llBottom.setVisibility(View.GONE);
                MainActivity.mainActivity.imgAdd.setVisibility(View.GONE);

                // Tells other listeners that file edit mode is now on. cancelCheckBox sends the
                // same broadcast with false.
                Intent intent = new Intent();
                intent.setAction("com.FileFragment.isLongClick");
                intent.putExtra("fileIsLongClick", isLongClick);
                getActivity().sendBroadcast(intent);
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
    }

    /**
     * Runs one-time setup: it registers the broadcast actions this fragment reacts to, creates the
     * row and selection lists, loads the list for the current mode, and then checks identity or
     * certificates.
     */
    @Override
    protected void initData() {
        // These actions drive the cross-screen flows handled in broadcastReceiver: list refresh,
        // PDF open, back key, file bank download result, upload, seal result, document close and
        // return from the seal guide.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yizhengqian.refreshfilelist");//刷新文件列表
        filter.addAction("com.openPDF");//打开PDF
        filter.addAction("com.MainActivity.onKeyDown");
        filter.addAction("com.fileBankDownload.success");
        filter.addAction("com.fileBankDownload.failed");
        filter.addAction("com.fileBankUpload");
        filter.addAction("com.yizhengqian.qianzhang");
        filter.addAction("com.yizhengqian.qianzhang.doc");
        filter.addAction("com.to.sealGuide");
        // Android 13 and later accept a flag for runtime receivers. RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }

        // The lists are created after registration, but the receiver runs on the main thread after
        // this method returns, so they already exist by the time any broadcast arrives.
        list = new ArrayList<>();
        listSelect = new ArrayList<>();
        list2 = new ArrayList<>();
        listSelect2 = new ArrayList<>();

        if (SPUtils.getString("fileType", "0").equals("0")) {
            displayFileData();
        } else {
            displayFileData2();
        }

        userIdentity = com.wk.mobilesign.utils.SPUtils.getString("userIdentity", "");
        isCompany = com.wk.mobilesign.utils.SPUtils.getString("isCompany", "");

        //1为已认证
        //非认证状态请用户优先完成其认证身份相关操作
        //检测用户认证状态
        if (!userIdentity.equals("1")) {
            // Unverified users are sent into the verification screens first. Verified users go
            // straight to the certificate and seal check, which may open a seal guide.
            getUserInfo();
        } else {
            getCert();
        }
    }

    /**
     * Receives the seal lookup result posted by getSealParserListByCert. what 0 carries the seal
     * list and what 1 means the lookup failed.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An empty seal list means the user has a certificate but no seal yet, so the matching
            // guide screen opens. A non-empty list does nothing here.
            if (msg.what == 0) {
                List<ISealParser> list = (List<ISealParser>) msg.obj;
                // isCompany "1" opens the company guide, and any other value opens the personal
                // guide.
                if (list.size() == 0) {
                    //跳转到对应印章引导界面
                    if (isCompany.equals("1")) {
                        //公司用户引导界面
                        startActivity(new Intent(getActivity(), ComSealGuideActivity.class));
                    } else {
                        //个人用户引导界面
                        startActivity(new Intent(getActivity(), PerSealGuideActivity.class));
                    }
                }
            } else if (msg.what == 1) {
                Log.e("wk", "获取签章列表失败");
            }
        }
    };

    /**
     * Dispatches by view id. Delete, rename and share each pick the local or file bank version
     * from the current "fileType" value.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.iv_file_scan) {
            AppUtils.toScan(getActivity(), "");
        } else if (viewId == R.id.iv_file_select_cancel) {
            cancelCheckBox();
        } else if (viewId == R.id.tv_file_select_all) {
            // A tap when all rows are selected clears every selection. A tap when they are not
            // selects every row. The label flips between the two.
            if (isSelectAll) {
                isSelectAll = false;
                tvSelectAll.setText("全选");
                //当前为全部选择，点击后取消所有选择
                if (SPUtils.getString("fileType", "0").equals("0")) {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).setSelect(false);
                    }
                } else {
                    for (int i = 0; i < list2.size(); i++) {
                        list2.get(i).setSelect(false);
                    }
                }
                // Edit mode is re-asserted so the adapter keeps drawing checkboxes even though
                // nothing is selected now.
                isLongClick = true;
                fileAdapter.isLongClick(isLongClick);
                fileAdapter.notifyDataSetChanged();
                if (SPUtils.getString("fileType", "0").equals("0")) {
                    listSelect.clear();
                    Log.e("wk", "选中" + listSelect.size() + "个文件");
                } else {
                    listSelect2.clear();
                    Log.e("wk", "选中" + listSelect2.size() + "个文件");
                }
                // With nothing selected, the rename button is shown again. renameFile itself
                // returns unless exactly one row is picked.
                llFileRename.setVisibility(View.VISIBLE);
            } else {
                // Selecting all copies every row object into the selection list, so later removals
                // by object still match.
                isSelectAll = true;
                tvSelectAll.setText("全不选");
                //当前为全部未选择，点击后全部选择
                if (SPUtils.getString("fileType", "0").equals("0")) {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).setSelect(true);
                    }
                } else {
                    for (int i = 0; i < list2.size(); i++) {
                        list2.get(i).setSelect(true);
                    }
                }
                isLongClick = true;
                fileAdapter.isLongClick(isLongClick);
                fileAdapter.notifyDataSetChanged();
                // With a single row, select-all leaves rename visible. It is hidden only when more
                // than one file ends up selected.
                if (SPUtils.getString("fileType", "0").equals("0")) {
                    listSelect.clear();
                    listSelect.addAll(list);
                    Log.e("wk", "选中" + listSelect.size() + "个文件");
                    //如果选中了多个文件，则隐藏重命名功能（selectList.size > 1）
                    if (listSelect.size() > 1) {
                        llFileRename.setVisibility(View.INVISIBLE);
                    }
                } else {
                    listSelect2.clear();
                    listSelect2.addAll(list2);
                    Log.e("wk", "选中" + listSelect2.size() + "个文件");
                    //如果选中了多个文件，则隐藏重命名功能（selectList.size > 1）
                    if (listSelect2.size() > 1) {
                        llFileRename.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else if (viewId == R.id.ll_file_fragment_delete) {
            // Delete, rename and share all follow the same split: the plain method works on local
            // entries and the "2" method works on file bank entries.
            if (SPUtils.getString("fileType", "0").equals("0")) {
                deleteFile();
            } else {
                deleteFile2();
            }
        } else if (viewId == R.id.ll_file_fragment_rename) {
            if (SPUtils.getString("fileType", "0").equals("0")) {
                renameFile();
            } else {
                renameFile2();
            }
        } else if (viewId == R.id.ll_file_fragment_share) {
            if (SPUtils.getString("fileType", "0").equals("0")) {
                shareFile();
            } else {
                shareFile2();
            }
        }
    }

    /**
     * Rebuilds the local list from the per-user JSON array in preferences and shows either the
     * list or the empty-state text. Any parse error is only logged, leaving the list as it was
     * cleared.
     */
    public void displayFileData() {
        // Returns early when the fragment is detached, because the views and the activity used
        // below are then unavailable.
        if (isDetached()) {
            return;
        }
        try {
            // The array is stored per user, so the key is "fileJsonArray" followed by the user id.
            String userId = com.wk.mobilesign.utils.SPUtils.getString("userId", "");
            // The raw string is also kept in a field, and the parsed array below is kept for
            // pdfOpen to append to.
            fileJsonArrayString = com.wk.mobilesign.utils.SPUtils.getString("fileJsonArray" + userId, "");
            if (TextUtils.isEmpty(fileJsonArrayString)) {
                jsonArray = new JSONArray();
            } else {
                jsonArray = new JSONArray(fileJsonArrayString);
            }
            //先清空原文件列表
            list.clear();
            // Each element is converted to a string and bound into LocalFileInfoBean with
            // fastjson, so the stored keys must match the bean's property names, such as filePath,
            // receiveTime, fileSize and isSign.
            for (int i = 0; i < jsonArray.length(); i++) {
                LocalFileInfoBean mBean = JSON.parseObject(jsonArray.get(i).toString(), LocalFileInfoBean.class);
                list.add(mBean);
            }
            //设置适配器显示
            if (list.size() > 0) {
                tvNoData.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                //对fileList重新排序，后接收的文件放在前面
                Collections.sort(list, new Comparator<LocalFileInfoBean>() {
                    // Compares the string forms of receiveTime in reverse order. With values of
                    // equal digit count, as millisecond timestamps from the same era are, this
                    // puts the newest received file first.
                    @Override
                    public int compare(LocalFileInfoBean o1, LocalFileInfoBean o2) {
                        return (o2.getReceiveTime() + "").compareTo(o1.getReceiveTime() + "");
                    }
                });

                // A new adapter is built on every reload, so the edit-mode flag it held before is
                // not carried over.
                fileAdapter = new FileAdapter(getActivity(), list, list2);

                listView.setAdapter(fileAdapter);
                fileAdapter.notifyDataSetChanged();
            } else {
                tvNoData.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("wkException", e.toString());
        }
    }

    /**
     * Fetches the file bank list from the server with a progress dialog. Rows are replaced only
     * when the response status is 0.
     */
    public void displayFileData2() {
        createMyDialog("请稍候···");
        showMyDialog();

        // The page arguments are passed as the strings "1" and "100", so a single request brings
        // back the entries the screen shows.
        SendRequest.qryFileBanklist(com.wk.mobilesign.utils.SPUtils.getString("passCode", ""), "1", "100", new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                hideMyDialog();
                Log.e("wkSuccess", response);
                // A response containing "<html>" is treated as a server error page, not JSON, and
                // the list is left unchanged.
                if (response.contains("<html>")) {
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The response is bound with fastjson, and status 0 means success. Any other
                // status shows the server's message in a toast.
                FileBankListBean mBean = JSON.parseObject(response, FileBankListBean.class);
                if (mBean.getStatus() == 0) {
                    //0为成功
                    list2.clear();
                    for (int i = 0; i < mBean.getData().size(); i++) {
                        // Entries without a show name are dropped, so they never appear and cannot
                        // be selected.
                        if (mBean.getData().get(i).getFileShowName() != null) {
                            list2.add(mBean.getData().get(i));
                        }
                    }

                    //设置适配器显示
                    if (list2.size() > 0) {
                        tvNoData.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        // Uses the same adapter class as the local mode. The adapter gets both
                        // lists and decides which one to draw.
                        fileAdapter = new FileAdapter(getActivity(), list, list2);

                        listView.setAdapter(fileAdapter);
                        fileAdapter.notifyDataSetChanged();
                    } else {
                        tvNoData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } else {
                    // The "" + prefix turns a null message into the text "null" rather than
                    // failing inside the toast.
                    Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // The dialog is hidden on both paths, so a failed request does not leave the
                // screen blocked.
                hideMyDialog();
                Log.e("wkFailure", e.toString());
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Central dispatcher for the app broadcasts registered in initData. The open, sign and upload
     * flows move forward by one broadcast leading to the next.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching on a String needs a non-null action. Only the actions in the filter reach
            // this receiver.
            switch (intent.getAction()) {
                // Sent by updateFileLog after a local entry is marked as signed. It reloads only
                // the local list.
                case "com.yizhengqian.refreshfilelist":
                    displayFileData();
                    break;
                // In local mode the file is first recorded in the local list. In file bank mode
                // the path already names a downloaded bank file, so signing starts at once.
                case "com.openPDF":
                    String filePath = intent.getStringExtra("filePath");
                    // Reads the current mode again at delivery time, so a mode change between send
                    // and receipt is honoured.
                    if (SPUtils.getString("fileType", "0").equals("0")) {
                        pdfOpen(filePath);
                    } else {
                        //调取印章
                        ((MainActivity) getActivity()).signPdf(filePath);
                    }
                    break;
                // The back key leaves edit mode when it is on, and otherwise does nothing here.
                case "com.MainActivity.onKeyDown":
                    if (isLongClick) {
                        //当前为编辑状态则取消编辑
                        cancelCheckBox();
                    }
                    break;
                // Completes the download started from a row tap. The saved path is sent on as
                // "com.openPDF", which this same receiver handles, and which leads to signPdf in
                // file bank mode.
                case "com.fileBankDownload.success":
                    hideMyDialog();
                    Intent intent1 = new Intent();
                    intent1.setAction("com.openPDF");
                    intent1.putExtra("filePath", intent.getStringExtra("filePath"));
                    getActivity().sendBroadcast(intent1);
                    break;
                // Only the progress dialog and a toast handle a failed download. No retry is made.
                case "com.fileBankDownload.failed":
                    hideMyDialog();
                    Toast.makeText(getActivity(), "文件下载失败", Toast.LENGTH_SHORT).show();
                    break;
                // Sent from the document-closed branch below when the edited file's hash no longer
                // matches any file bank hash.
                case "com.fileBankUpload":
                    uploadFileBank(intent.getStringExtra("fileHash"), intent.getStringExtra("id"),
                            intent.getStringExtra("fileBankLogId"), intent.getStringExtra("fileShowName"));
                    break;
                // Result of applying a seal. A usage log is sent only when signResult is "0" and a
                // seal serial number is present.
                case "com.yizhengqian.qianzhang":
                    String sealSN = intent.getStringExtra("sealSN");
                    String signResult = intent.getStringExtra("signResult");
                    //印章使用记录上传
                    String pdfName = com.wk.mobilesign.utils.SPUtils.getString("fileShowName", "");
                    // Prefers the show name cached when a file bank row was opened, and falls back
                    // to the name carried in the broadcast.
                    if (pdfName.equals("")) {
                        pdfName = intent.getStringExtra("pdfName");
                    }
                    String passCode = com.wk.mobilesign.utils.SPUtils.getString("passCode", "");
                    String userId = com.wk.mobilesign.utils.SPUtils.getString("userId", "");
                    // Compared as "0".equals(...), so a missing signResult simply skips logging.
                    if ("0".equals(signResult)) {
                        //签章成功后才进行记录上传
                        if (!TextUtils.isEmpty(sealSN)) {
                            if (SPUtils.getString("fileType", "0").equals("0")) {
                                //文件操作页面为本地
                                saveSealAuthLog(passCode, userId, sealSN, pdfName, "");
                                try {
                                    updateFileLog(pdfName);
                                } catch (Exception e) {
                                    Log.e("wkException", e.toString());
                                }
                            } else {
                                // A copy of pdfName is taken because the callback below can only
                                // use effectively final local variables, and pdfName is reassigned
                                // above.
                                String finalPdfName = pdfName;
                                //判断是否已上传，从文件名前提取id，判断其对应文件的上传记录是否存在
                                //不存在则上传
                                String fileBankLogId = com.wk.mobilesign.utils.SPUtils.getString("fileBankLogId", "");
                                // Without a stored log id, one must first be obtained from the
                                // server by an upload call that carries only the file id. The
                                // returned id is then reused until the document-closed branch
                                // clears it.
                                if (TextUtils.isEmpty(fileBankLogId)) {
                                    // Expects the temporary path to contain a "." after its last
                                    // "/", since the name is cut between the two.
                                    String filePath2 = com.wk.mobilesign.utils.SPUtils.getString("temporaryFilePath", "");
                                    // Strips the folder and the extension. For example
                                    // "/storage/x/yizhengqian/abc.pdf" gives "abc", which is then
                                    // looked up among the file bank ids.
                                    String fileName = filePath2.substring(filePath2.lastIndexOf("/") + 1, filePath2.lastIndexOf("."));
                                    String id = "";
                                    // Does not break, so the last matching entry wins. The id
                                    // stays "" when no entry matches.
                                    for (int i = 0; i < list2.size(); i++) {
                                        if (fileName.equals(list2.get(i).getId())) {
                                            id = list2.get(i).getId();
                                        }
                                    }
                                    // Only passCode and the file id are sent here. The hash, path,
                                    // log id and show name are passed as empty strings.
                                    SendRequest.uploadFileBank(passCode, "", "", id, "", "", new MOkCallBack() {
                                        @Override
                                        public void onSuccess(String response) {
                                            Log.e("wkSuccess", response);
                                            if (response.contains("<html>")) {
                                                Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            try {
                                                // This response nests the log id inside a JSON
                                                // string under "returnJson", so it is parsed twice.
                                                JSONObject jsonObject = new JSONObject(response);
                                                String data = jsonObject.getString("returnJson");
                                                JSONObject jsonObject1 = new JSONObject(data);
                                                String fileBankLogId = jsonObject1.getString("fileBankLogId");
                                                Log.e("wk", "fileBankLogId==" + fileBankLogId);
                                                // The id is stored so that further seals on the same
                                                // open document reuse it through the else branch
                                                // below.
                                                com.wk.mobilesign.utils.SPUtils.setString("fileBankLogId", fileBankLogId);
                                                //印章使用记录上传
                                                saveSealAuthLog(passCode, userId, sealSN, finalPdfName, fileBankLogId);
                                            } catch (Exception e) {
                                                Log.e("wkException", e.toString());
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable e) {
                                            Log.e("wkFailure", e.toString());
                                            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    //印章使用记录上传
                                    saveSealAuthLog(passCode, userId, sealSN, pdfName, fileBankLogId);
                                }
                            }
                        }
                    }
                    break;

                case "com.yizhengqian.qianzhang.doc":
                    // Runs when the PDF screen closes. It uploads the file to the file bank only
                    // if its content changed, and clears the per-document preference keys. The
                    // sender must include "DocResult".
                    if (intent.getStringExtra("DocResult").equals("finished")) {
                        Log.e("wk", "PDF页面关闭");
                        //文档关闭后上传文件，先对比文件md5，判断文件是否发生改变，是则进行上传
                        if (SPUtils.getString("fileType", "0").equals("0")) {
                            Log.e("wk", "文件本地操作");
                            // Local files are never uploaded. Only the cached log id and show name
                            // are reset for the next document.
                            com.wk.mobilesign.utils.SPUtils.setString("fileBankLogId", "");
                            com.wk.mobilesign.utils.SPUtils.setString("fileShowName", "");
                            return;
                        }
                        // The temporary path is the local copy opened from the file bank, and its
                        // MD5 is compared with the hashes the server listed.
                        String filePath3 = com.wk.mobilesign.utils.SPUtils.getString("temporaryFilePath", "");
                        String MD5 = WKUtils.getFileMD5(filePath3);
                        // A null hash means the file could not be read, and then the stored keys
                        // are kept as they are.
                        if (MD5 == null) {
                            Log.e("wk", "获取文件MD5失败");
                            return;
                        }
                        // The file counts as unchanged if its hash equals the hash of any listed
                        // entry, not only its own entry.
                        boolean b = false;
                        for (int i = 0; i < list2.size(); i++) {
                            if (MD5.equals(list2.get(i).getFileHash())) {
                                //文件未改变
                                b = true;
                                break;
                            }
                        }
                        // A changed file is uploaded through the "com.fileBankUpload" broadcast.
                        // The temporary path is not cleared here, because uploadFileBank reads it
                        // and clears it after a successful upload.
                        if (!b) {
                            //文件已改变，需要上传
                            Log.e("wk", "文件已改变，需要上传");
                            String id = "";
                            String fileShowName = "";
                            // If the path ends in an existing entry's id, the upload updates that
                            // entry. Otherwise the id stays empty.
                            for (int i = 0; i < list2.size(); i++) {
                                if (filePath3.endsWith("/" + list2.get(i).getId() + ".pdf")) {
                                    //文件路径在list2中,说明该文件已上传
                                    id = list2.get(i).getId();
                                    fileShowName = list2.get(i).getFileShowName() + ".pdf";
                                    break;
                                }
                            }
                            Intent intentBank = new Intent();
                            intentBank.setAction("com.fileBankUpload");
                            intentBank.putExtra("fileHash", MD5);
                            intentBank.putExtra("id", id);
                            intentBank.putExtra("fileShowName", fileShowName);
                            // The log id is read into the intent before the two lines below clear
                            // it, so the upload still receives it.
                            intentBank.putExtra("fileBankLogId", com.wk.mobilesign.utils.SPUtils.getString("fileBankLogId", ""));
                            getActivity().sendBroadcast(intentBank);
                        } else {
                            //文件未改变，不用上传
                            Log.e("wk", "文件未改变");
                            // Nothing is uploaded for an unchanged file, so the temporary path is
                            // cleared at once.
                            com.wk.mobilesign.utils.SPUtils.setString("temporaryFilePath", "");
                        }
                        com.wk.mobilesign.utils.SPUtils.setString("fileBankLogId", "");
                        com.wk.mobilesign.utils.SPUtils.setString("fileShowName", "");
                    }
                    break;
                // Returning from a seal guide reloads the current list and runs the certificate
                // and seal check again, which reopens a guide only if there is still no seal.
                case "com.to.sealGuide":
                    if (SPUtils.getString("fileType", "0").equals("0")) {
                        displayFileData();
                    } else {
                        displayFileData2();
                    }
                    getCert();
                    break;
            }
        }
    };

    /**
     * Walks the directory tree depth first and appends to filesPathList the path of every file
     * whose name ends with "pdf". A missing directory adds nothing.
     */
    private void search(File directory) {
        if (!directory.exists()) {
            return;
        }
        // listFiles() can return null, for example when the folder cannot be read, and that case
        // is skipped.
        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    // The test is on the letters "pdf" without the dot. Callers then match the
                    // full "/" + id + ".pdf" ending themselves.
                    if (file.getName().endsWith("pdf")) {
                        filesPathList.add(file.getPath());
                    }
                } else {
                    // Subfolders are searched recursively, so results can come from any depth
                    // under the starting folder.
                    search(file);
                }
            }
        }
    }

    /**
     * Leaves edit mode. It clears selections in both modes, restores the header and the main
     * activity's bottom bar, and broadcasts that edit mode is off.
     */
    private void cancelCheckBox() {
        // Both modes are cleared whatever the current mode is, so no stale selection survives a
        // mode switch.
        listSelect.clear();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelect(false);
        }
        listSelect2.clear();
        for (int i = 0; i < list2.size(); i++) {
            list2.get(i).setSelect(false);
        }
        // The adapter must be told before the redraw, or rows would keep their checkboxes.
        isLongClick = false;
        fileAdapter.isLongClick(isLongClick);
        fileAdapter.notifyDataSetChanged();
        tvTitle.setText("我的文件");
        ivFileSelectCancel.setVisibility(View.GONE);
        ivScan.setVisibility(View.VISIBLE);
        tvSelectAll.setVisibility(View.INVISIBLE);
        llFileRename.setVisibility(View.VISIBLE);
        llFileOperate.setVisibility(View.GONE);
        // Reverses the hiding done by the long-press handler through the main activity's static
        // instance.
        MainActivity.mainActivity.llBottom.setVisibility(View.VISIBLE);
        MainActivity.mainActivity.imgAdd.setVisibility(View.VISIBLE);

        // Same broadcast as when edit mode starts, now with false.
        Intent intent = new Intent();
        intent.setAction("com.FileFragment.isLongClick");
        intent.putExtra("fileIsLongClick", isLongClick);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Deletes the picked local entries and their files on disk, saves the shortened list back to
     * preferences, and reloads the screen.
     */
    private void deleteFile() {
        // With nothing picked, the edit mode stays on.
        if (listSelect.size() == 0) {
            //未选择任何文件
            return;
        }
        // Each selected object is removed from list by equals(). The selected rows are the same
        // objects, so each one is found.
        for (int i = 0; i < listSelect.size(); i++) {
            //删除文件列表中的项目
            list.remove(listSelect.get(i));
            //删除对应路径的文件
            delLocalFile(listSelect.get(i).getFilePath());
        }
        // The whole remaining list is serialized again and overwrites the stored array, so the
        // stored order becomes the sorted display order.
        String json = JSON.toJSONString(list);
        String userId = com.wk.mobilesign.utils.SPUtils.getString("userId", "");
        com.wk.mobilesign.utils.SPUtils.setString("fileJsonArray" + userId, json);
        //删除完成后关闭长按状态
        cancelCheckBox();
        // The reload follows cancelCheckBox, which still uses the adapter from before the
        // deletion.
        displayFileData();
    }

    /**
     * Deletes the picked file bank entries on the server and removes any local copies named after
     * their ids. The list is reloaded whether the request succeeds or fails.
     */
    private void deleteFile2() {
        if (listSelect2.size() == 0) {
            //未选择任何文件
            return;
        }
        // Local copies are found by scanning the app folder once before the loop.
        filesPathList.clear();
        search(new File(Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/"));
        // The ids are joined with a comma after each one, so ids "7" and "9" give "7,9,".
        String delFileIds = "";
        for (int i = 0; i < listSelect2.size(); i++) {
            //删除文件id
            delFileIds = delFileIds + listSelect2.get(i).getId() + ",";
            //删除本地对应路径的存在文件
            for (String s : filesPathList) {
                // Every local match is deleted, including copies of the same id in different
                // subfolders.
                if (s.endsWith("/" + listSelect2.get(i).getId() + ".pdf")) {
                    //该文件在本地存在
                    Log.e("wk", "filePath==" + s);
                    delLocalFile(s);
                }
            }
        }
        // Local files are already gone at this point, even if the server call below fails.
        Log.e("wk", "delFileIds==" + delFileIds);
        //调取接口，删除文件库文件
        SendRequest.delBankfile(com.wk.mobilesign.utils.SPUtils.getString("passCode", ""), delFileIds, new MOkCallBack() {
            // An HTML error page only adds a toast. The reload still follows, so the list shows
            // what the server now holds.
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                if (response.contains("<html>")) {
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                }
                cancelCheckBox();
                displayFileData2();
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure", e.toString());
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                cancelCheckBox();
                displayFileData2();
            }
        });
    }

    /**
     * Deletes the file without checking the result, so a missing path is simply skipped.
     */
    private void delLocalFile(String filePath) {
        File file = new File(filePath);
        file.delete();
    }

    /**
     * Renames the single picked local file inside its current folder through a dialog, then
     * updates its stored path.
     */
    private void renameFile() {
        // Returns for zero or several picks. The rename button is also hidden when more than one
        // is picked.
        if (listSelect.size() != 1) {
            //选择文件不仅为1个
            return;
        }

        String filePath = listSelect.get(0).getFilePath();
        Log.e("wk", "filePath==" + filePath);
        // Keeps everything up to and including the last "/". For example "/a/b/doc.pdf" gives
        // "/a/b/".
        String filePathWithoutName = filePath.substring(0, filePath.lastIndexOf("/") + 1);
        Log.e("wk", "filePathWithoutName==" + filePathWithoutName);

        // The dialog uses a custom layout, and its buttons are wired by hand below.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View renameView = LayoutInflater.from(getActivity()).inflate(R.layout.item_file_rename, null);

        builder.setView(renameView);
        AlertDialog dialog = builder.create();
        dialog.show();

        EditText etName = (EditText) renameView.findViewById(R.id.et_item_file_rename_name);
        ImageView ivEmptyName = (ImageView) renameView.findViewById(R.id.iv_item_file_rename_empty_name);
        LinearLayout llCancel = (LinearLayout) renameView.findViewById(R.id.ll_item_file_rename_cancel);
        LinearLayout llConfirm = (LinearLayout) renameView.findViewById(R.id.ll_item_file_rename_confirm);

        // Clears the text field only. The dialog stays open.
        ivEmptyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etName.setText("");
            }
        });
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // An empty or trimmed-empty name and any name containing "/" or "\" are refused, so the
        // new file always stays in the same folder.
        llConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //执行重命名的相关处理
                String name = etName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    //名字为空不做任何操作
                    return;
                }

                //判断新文件名是否带有特殊字符，包含/和\则需要拦截
                if (name.contains("/") || name.contains("\\")) {
                    Toast.makeText(getActivity(), "文件名无效", Toast.LENGTH_SHORT).show();
                    return;
                }

                // ".pdf" is always added, so typing "report" in "/a/b/" gives "/a/b/report.pdf".
                String newFilePath = filePathWithoutName + name + ".pdf";
                Log.e("wk", "newFilePath==" + newFilePath);

                // renameTo's result is not read. The stored entry below takes the new path in
                // either case.
                File file = new File(filePath);
                file.renameTo(new File(newFilePath));

                // The matching entry is found by its old path, then updated and saved. The save
                // repeats for each matching entry.
                for (int i = 0; i < list.size(); i++) {
                    if (filePath.equals(list.get(i).getFilePath())) {
                        list.get(i).setFilePath(newFilePath);
                        list.get(i).setSelect(false);
                        //重命名成功后把原文件列表的该属性进行修改
                        String json = JSON.toJSONString(list);
                        String userId = com.wk.mobilesign.utils.SPUtils.getString("userId", "");
                        com.wk.mobilesign.utils.SPUtils.setString("fileJsonArray" + userId, json);
                    }
                }
                // The reload re-reads the saved array, so the list shows the new path from
                // storage.
                cancelCheckBox();
                displayFileData();
                dialog.cancel();
            }
        });
    }

    /**
     * Renames the single picked file bank entry on the server. Local copies keep their id-based
     * name, so only the displayed show name changes.
     */
    private void renameFile2() {
        // Runs only when exactly one entry is picked, like renameFile.
        if (listSelect2.size() != 1) {
            //选择文件不仅为1个
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View renameView = LayoutInflater.from(getActivity()).inflate(R.layout.item_file_rename, null);

        builder.setView(renameView);
        AlertDialog dialog = builder.create();
        dialog.show();

        EditText etName = (EditText) renameView.findViewById(R.id.et_item_file_rename_name);
        ImageView ivEmptyName = (ImageView) renameView.findViewById(R.id.iv_item_file_rename_empty_name);
        LinearLayout llCancel = (LinearLayout) renameView.findViewById(R.id.ll_item_file_rename_cancel);
        LinearLayout llConfirm = (LinearLayout) renameView.findViewById(R.id.ll_item_file_rename_confirm);

        ivEmptyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etName.setText("");
            }
        });
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Same name checks as the local rename, but only the new name is sent, together with the
        // entry's id.
        llConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //执行重命名的相关处理
                String name = etName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    //名字为空不做任何操作
                    return;
                }

                //判断新文件名是否带有特殊字符，包含/和\则需要拦截
                if (name.contains("/") || name.contains("\\")) {
                    Toast.makeText(getActivity(), "文件名无效", Toast.LENGTH_SHORT).show();
                    return;
                }

                //调用文件重命名接口
                SendRequest.renameFile(com.wk.mobilesign.utils.SPUtils.getString("passCode", ""), listSelect2.get(0).getId(), name, new MOkCallBack() {
                    // Both callbacks leave edit mode, reload the server list and close the dialog,
                    // so the dialog never stays open after a reply.
                    @Override
                    public void onSuccess(String response) {
                        Log.e("wkSuccess", response);
                        if (response.contains("<html>")) {
                            Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                        }
                        cancelCheckBox();
                        displayFileData2();
                        dialog.cancel();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Log.e("wkFailure", e.toString());
                        Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                        cancelCheckBox();
                        displayFileData2();
                        dialog.cancel();
                    }
                });
            }
        });
    }

    /**
     * Shares the picked local files through the system chooser, then leaves edit mode.
     */
    private void shareFile() {
        if (listSelect.size() == 0) {
            return;
        }
        // One file goes in a single-item SEND intent, and several go in a SEND_MULTIPLE intent
        // with a list of URIs.
        if (listSelect.size() == 1) {
            File file = new File(listSelect.get(0).getFilePath());
            Uri uri;
            // Files are shared as content URIs from the app's FileProvider, whose authority is the
            // package name plus ".provider". The paths must fall inside the paths that provider
            // declares.
            uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);

            //调用系统分享，单文件使用SEND方法-发送
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app read access to the content URIs for the lifetime of its
            // activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, "分享文件"));
        } else {
            // Builds one content URI per picked file, in selection order.
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < listSelect.size(); i++) {
                File file = new File(listSelect.get(i).getFilePath());
                Uri uri;
                uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
                uris.add(uri);
            }

            //调用系统分享，多文件使用SEND_MULTIPLE方法-多发,嵌套list
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, "分享文件"));
        }

        //分享完成后取消长按选择状态
        cancelCheckBox();
    }

    /**
     * Shares the picked file bank entries, but only those already downloaded under the app folder.
     * A file is downloaded by tapping its row outside edit mode.
     */
    private void shareFile2() {
        if (listSelect2.size() == 0) {
            return;
        }
        //本地先检查文件是否存在
        if (listSelect2.size() == 1) {
            // The log label says show name, but the value is the entry id, which is what local
            // file names are built from.
            String id = listSelect2.get(0).getId();
            Log.e("wk", "fileShowName==" + id);
            //检查本地文件列表是否有该文件
            filesPathList.clear();
            // Scans the app folder for a file named after the id, and takes the first match.
            search(new File(Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/"));
            Uri uri = null;
            for (String s : filesPathList) {
                if (s.endsWith("/" + id + ".pdf")) {
                    //找到了对应的文件
                    File file = new File(s);
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
                    break;
                }
            }
            // With no local copy, nothing is shared and a toast asks the user to open the file
            // first.
            if (uri == null) {
                Toast.makeText(getActivity(), "文件不存在，请先点击文件打开后再分享", Toast.LENGTH_SHORT).show();
            } else {
                //调用系统分享，单文件使用SEND方法-发送
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(intent, "分享文件"));

            }
        } else {
            // For several entries, the ones without a local copy are skipped silently, and every
            // local copy of an id is added.
            filesPathList.clear();
            search(new File(Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/"));
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < listSelect2.size(); i++) {
                String id = listSelect2.get(i).getId();
                for (String s : filesPathList) {
                    if (s.endsWith("/" + id + ".pdf")) {
                        //找到了对应的文件
                        File file = new File(s);
                        Uri uri;
                        uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
                        uris.add(uri);
                    }
                }
            }
            // The toast appears only when none of the picked entries exists locally.
            if (uris.size() == 0) {
                Toast.makeText(getActivity(), "文件不存在，请先点击文件打开后再分享", Toast.LENGTH_SHORT).show();
            } else {
                //调用系统分享，多文件使用SEND_MULTIPLE方法-多发,嵌套list
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(intent, "分享文件"));
            }
        }

        //分享完成后取消长按选择状态
        cancelCheckBox();
    }

    /**
     * Checks the user's real-name status and sends them to the next verification screen. It runs
     * from initData when userIdentity is not "1".
     */
    private void getUserInfo() {
        // The pass code is added to the URL as a query parameter.
        String url = MyUrl.GETUSERINFO + "?passCode=" + com.wk.mobilesign.utils.SPUtils.getString("passCode", "");

        SendRequest.getUserInfo(url, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                if (response.contains("<html>")) {
                    return;
                }
                // Error pages containing "<html>" are skipped without a toast. Status 0 means
                // success, and other statuses do nothing.
                UserInfoBean mBean = JSON.parseObject(response, UserInfoBean.class);
                // A non-empty realAuthId means a verification was already submitted, so its result
                // is looked up. Without one the user goes to the start of verification.
                if (mBean.getStatus() == 0) {
                    //0为成功
                    if (mBean.getData().getRealAuthId() != null && !TextUtils.isEmpty(mBean.getData().getRealAuthId())) {
                        //已经实名认证
                        //直接查询验证结果
                        if (isCompany.equals("0")) {
                            // isCompany "0" takes the personal path. Any other value, including
                            // "", takes the company path below.
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("secondVerifyCode", mBean.getData().getRealAuthId());
                                // The personal result comes from SecondVerifyManager, called with
                                // the app key and app id string resources.
                                SecondVerifyManager secondVerifyManager = new SecondVerifyManager(getActivity());
                                JSONObject jsonObject2 = secondVerifyManager.getSecondVerifyResult(jsonObject,
                                        getString(R.string.interface_appMacKey), getString(R.string.interface_appID));
                                Log.e("wk", "jsonObject2==" + jsonObject2.toString());

                                // "0000" opens the certificate screen with the returned name and
                                // card number, but only when both are non-empty. "0002" opens it
                                // in the other mode. Any other code shows the review toast.
                                if (jsonObject2.getString("returnCode").equals("0000")) {
                                    //当前验证结果为通过
                                    //获取姓名、证件号，跳转到通过界面
                                    if (!TextUtils.isEmpty(jsonObject2.getString("fullName"))
                                            && !TextUtils.isEmpty(jsonObject2.getString("cardNumber"))) {
                                        startActivity(new Intent(getActivity(), NewCertActivity.class).putExtra("fromType", 1).
                                                putExtra("fullName", jsonObject2.getString("fullName")).
                                                putExtra("cardNumber", jsonObject2.getString("cardNumber")));
                                    }
                                } else if (jsonObject2.getString("returnCode").equals("0002")) {
                                    //未找到申请单
                                    startActivity(new Intent(getActivity(), NewCertActivity.class).putExtra("fromType", 3));
                                } else {
                                    //未通过
                                    Toast.makeText(getActivity(), "实名认证为人工审核状态，可点击“我的-实名认证”查看认证状态", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Log.e("wkException", e.toString());
                            }
                        } else {
                            // The company lookup sends the verifyModel "50001" with the submitted
                            // verification code.
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("verifyModel", "50001");
                                jsonObject.put("secondVerifyCode", mBean.getData().getRealAuthId());
                                SecondVerifyCorpManager secondVerifyCorpManager = new SecondVerifyCorpManager(getActivity());
                                JSONObject jsonObject2 = secondVerifyCorpManager.getSecondVerifyCorpResult(jsonObject,
                                        getString(R.string.interface_appMacKey), getString(R.string.interface_appID));
                                Log.e("wk", "jsonObject2==" + jsonObject2.toString());

                                // Codes "1001", "1002" and "1003" are handled, and any other code
                                // returns without feedback.
                                if (jsonObject2.getString("returnCode").equals("1001")) {
                                    //当前验证结果为通过
                                    Toast.makeText(getActivity(), "实名认证法人认证已通过，可点击“我的-实名认证”进入打款页面", Toast.LENGTH_LONG).show();
                                } else if (jsonObject2.getString("returnCode").equals("1002")) {
                                    //未通过
                                    startActivity(new Intent(getActivity(), IdentityReceiveActivity.class).putExtra("fromType", 2));
                                } else if (jsonObject2.getString("returnCode").equals("1003")) {
                                    //人工审核状态
                                    Toast.makeText(getActivity(), "实名认证为人工审核状态，可点击“我的-实名认证”查看认证状态", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Log.e("wkException", e.toString());
                            }
                        }
                    } else {
                        //未进行实名认证
                        startActivity(new Intent(getActivity(), RegisterSuccess3Activity.class).putExtra("fromType", 2));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure", e.toString());
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Finds the signing certificate matching the stored "commonCert" value and asks for its seals.
     * No match, or any exception, ends the check quietly.
     */
    private void getCert() {
        try {
            // The stored value is compared with subject item (7, 0) of each signing certificate
            // below.
            String commonCert = com.wk.mobilesign.utils.SPUtils.getString("commonCert", "");
            Cert cert = null;
            List<Cert> allSignCertList = new ArrayList<Cert>();
            // reset() runs before the count is read, so the certificates are listed fresh.
            CertUtil.getProviderManager(getActivity()).reset();
            // The provider is fetched again for each call and used by index from 0 to count - 1.
            int certCount = CertUtil.getProviderManager(getActivity()).getSignCertCount();
            for (int i = 0; i < certCount; i++) {
                allSignCertList.add(CertUtil.getProviderManager(getActivity()).getSignCert(i));
            }

            // There is no break, so when several certificates match, the last one is used.
            for (int j = 0; j < allSignCertList.size(); j++) {
                if (commonCert.equals(allSignCertList.get(j).getSubjectItem(7, 0))) {
                    cert = allSignCertList.get(j);
                }
            }

            // The seal lookup runs only for a matching certificate. Without one, no seal guide
            // appears.
            if (cert != null) {
                getSealParserListByCert(cert);
            }
        } catch (Exception e) {
            Log.e("wkException", e.toString());
        }
    }

    /**
     * Starts the seal lookup for a certificate and sends the result to handler, which decides
     * whether a seal guide is needed.
     */
    private void getSealParserListByCert(Cert cert) {
        GetSeSealByCert getSeSealByCert = new GetSeSealByCert(getActivity());
        getSeSealByCert.CreateSeal(cert, false, new ISealListListener() {
            // 获取印章成功的回调。
            @Override
            public void onSealListSuccess(List<ISealParser> list) {
                // The seal list travels in msg.obj with what 0. The handler casts it back to a
                // list of ISealParser.
                Message msg = new Message();
                msg.what = 0;
                msg.obj = list;
                handler.sendMessage(msg);
            }

            // 获取印章失败的回调。
            @Override
            public void onSealListFailed() {
                // Failure posts what 1, which the handler only logs.
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Adds a newly opened local PDF to the stored list when its path is not yet there, reloads the
     * list, and fires a row tap to open the file.
     */
    private void pdfOpen(String filePath) {
        try {
            // Every entry is checked, so for duplicate paths the last index is kept.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getFilePath().equals(filePath)) {
                    isSameFile = true;
                    sameFilePosition = i;
                    Log.e("wk", "文件列表中已存在该文件");
                }
            }
            // New files get an unsigned record holding their path, the current time in
            // milliseconds and their size text, and the array is saved.
            if (!isSameFile) {
                //不存在该文件，为新文件，对其操作写入本地文件列表
                File file = new File(filePath);
                String fileSize = WKUtils.getFileSize(file);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isSign", "false");
                jsonObject.put("filePath", filePath);
                jsonObject.put("receiveTime", System.currentTimeMillis());
                jsonObject.put("fileSize", fileSize);
                // Appends to the array parsed by the last displayFileData call, so that call must
                // have run once before.
                jsonArray.put(jsonObject);
                String userId = com.wk.mobilesign.utils.SPUtils.getString("userId", "");
                com.wk.mobilesign.utils.SPUtils.setString("fileJsonArray" + userId, jsonArray.toString());
            }
            // The reload re-sorts the list, putting the new file first, since its receive time is
            // the latest.
            displayFileData();
            //直接选中该文件
            listView.performItemClick(
                    null,
                    sameFilePosition,
                    0);
            // Both fields are reset so the next call starts from a clean state. The same happens
            // when the try block fails before this point.
            isSameFile = false;
            sameFilePosition = 0;
        } catch (Exception e) {
            Log.e("wkException", e.toString());
        }
    }

    /**
     * Sends one seal-usage record to the server in the background and shows a toast when the reply
     * has status 0. Failures are only logged.
     */
    private void saveSealAuthLog(String passCode, String userId, String sealSN, String sealFileName, String fileBankLogId) {
        // Built with MyAsyncTask: an empty pre step, a background POST, a view-active check that
        // always returns true, and a post step that parses the result.
        MyAsyncTask.newBuilder()
                .setPreExecute(new IPreExecute() {
                    @Override
                    public void onPreExecute() {
                    }
                }).setDoInBackground(new IDoInBackground<String, Integer, String>() {
            @Override
            public String doInBackground(IPublishProgress<Integer> publishProgress, String... strings) {
                try {
                    // Form fields sent with the POST. fileBankLogId is "" for local files and the
                    // stored or newly returned id for file bank files.
                    Map<String, String> saveSealAuthLogMap = new HashMap<>();
                    saveSealAuthLogMap.put("passCode", passCode);
                    saveSealAuthLogMap.put("user.id", userId);
                    saveSealAuthLogMap.put("sealSN", sealSN);
                    saveSealAuthLogMap.put("sealFileName", sealFileName);
                    saveSealAuthLogMap.put("fileBankLogId", fileBankLogId);

                    String saveSealAuthLogUrl = MyUrl.SAVESEALAUTHLOG;
                    // Runs off the main thread through HttpUtil. The raw response body is handed
                    // to onPostExecute.
                    String saveSealAuthLogResult = HttpUtil.httpClientPost(saveSealAuthLogUrl, saveSealAuthLogMap);
                    return saveSealAuthLogResult;
                } catch (Exception e) {
                    // On failure, the exception message is returned instead of a body. The JSON
                    // parse in onPostExecute then fails and is logged.
                    return e.getMessage();
                }
            }
        }).setViewActive(new IIsViewActive() {
            @Override
            public boolean isViewActive() {
                return true;
            }
        }).setPostExecute(new IPostExecute<String>() {
            @Override
            public void onPostExecute(String result) {
                // An HTML error page ends the step silently.
                if (result.contains("<html>")) {
                    return;
                }
                try {
                    // MainBean status 0 means the record was saved.
                    MainBean mainBean = JSON.parseObject(result, MainBean.class);
                    if (mainBean.getStatus() == 0) {
                        //0为成功
                        Toast.makeText(getActivity(), "使用记录上传成功", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                }
            }
        }).start();
    }

    //签章成功后，更新其isSign信息
    private void updateFileLog(String fileName) throws Exception {
        // Marks as signed every stored local entry whose file path contains the given name, saves
        // the array, and broadcasts a list refresh.
        JSONArray jsonArray = new JSONArray();
        String userId = com.wk.mobilesign.utils.SPUtils.getString("userId", "");
        String fileJsonArrayString = com.wk.mobilesign.utils.SPUtils.getString("fileJsonArray" + userId, "");
        // With no stored array, the empty array is saved back and the refresh still follows.
        if (!TextUtils.isEmpty(fileJsonArrayString)) {
            jsonArray = new JSONArray(fileJsonArrayString);
        }
        // The match is on a substring, so the name "a.pdf" marks both "/x/a.pdf" and "/x/ba.pdf".
        for (int i = 0; i < jsonArray.length(); i++) {
            if (((JSONObject) jsonArray.get(i)).getString("filePath").contains(fileName)) {
                ((JSONObject) jsonArray.get(i)).put("isSign", "true");
            }
        }

        // Overwrites the whole per-user array with the updated one.
        com.wk.mobilesign.utils.SPUtils.setString("fileJsonArray" + userId, jsonArray.toString());
        // The refresh broadcast reaches this fragment's own receiver, which reloads the local
        // list.
        getActivity().sendBroadcast(new Intent("com.yizhengqian.refreshfilelist"));
    }

    /**
     * Uploads the temporary file to the file bank and, on success, renames the local copy to the
     * returned id plus ".pdf", so later id-based lookups find it.
     */
    private void uploadFileBank(String fileHash, String id, String fileBankLogId, String fileShowName) {
        // The dialog is posted to the current thread's looper, so it is created after the current
        // broadcast handling returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                //通过Handler显示dialog
                createMyDialog("请稍候···");
                showMyDialog();
            }
        });

        String passCode = com.wk.mobilesign.utils.SPUtils.getString("passCode", "");
        // The file to upload is the one recorded when the document was opened. It is cleared only
        // after a successful reply.
        String filePath = com.wk.mobilesign.utils.SPUtils.getString("temporaryFilePath", "");
        // id is empty for a new file and holds the entry id when the file already exists in the
        // bank.
        SendRequest.uploadFileBank(passCode, fileHash, filePath, id, fileBankLogId, fileShowName, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                hideMyDialog();
                Log.e("wkSuccess", response);
                if (response.contains("<html>")) {
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                //判断文件名称是否为对应id，不是的话重命名进行修改
                try {
                    // The returned entry id sits under "data", itself a JSON string, so it is
                    // parsed twice.
                    JSONObject jsonObject = new JSONObject(response);
                    String data = jsonObject.getString("data");
                    JSONObject jsonObject1 = new JSONObject(data);
                    String id = jsonObject1.getString("id");
                    Log.e("wk", "id==" + id);
                    // Opening a downloaded bank file already gives a path ending in "/" + id +
                    // ".pdf", so no rename is needed.
                    if (filePath.endsWith("/" + id + ".pdf")) {
                        //文件名与id相符，不用执行操作
                        Log.e("wk", "不用改名字");
                    } else {
                        //文件名与id不符，需要执行操作，进行重命名
                        //文件默认在yizhengqian文件夹下
                        if (filePath.contains("/yizhengqian/")) {
                            // Only files inside the app folder are renamed, so files elsewhere
                            // keep their names.
                            Log.e("wk", "需要改名字");
                            // Same folder, new name: "/…/yizhengqian/report.pdf" with id "42"
                            // becomes "/…/yizhengqian/42.pdf".
                            File file = new File(filePath);
                            //重命名后的名字
                            String idName = filePath.substring(0, filePath.lastIndexOf("/") + 1) + id + ".pdf";
                            Log.e("wk", "idName==" + idName);
                            // The result is logged only. A failed rename leaves the old name in
                            // place.
                            boolean b = file.renameTo(new File(idName));
                            if (b) {
                                Log.e("wk", "文件以id命名成功");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                }
                //文件路径清空，保证逻辑完整性
                com.wk.mobilesign.utils.SPUtils.setString("temporaryFilePath", "");
                // The path is cleared before the reload, so the next document close starts without
                // a stale file.
                displayFileData2();
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Log.e("wkFailure", e.toString());
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 下载文件
     */
    private void downloadFile(String downloadUrl, String fileName) {
        // Downloads one file bank PDF into the app folder and reports the outcome by broadcast,
        // which this fragment's receiver handles.
        createMyDialog("请稍候···");
        showMyDialog();
        // The folder name "yizhengqian" and the file name (the id plus ".pdf") are passed to
        // DownloadUtil. The listener's progress callback is unused.
        DownloadUtil.get().download1(downloadUrl, "yizhengqian", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                Log.e("wk", "下载成功");
                //发送广播
                Intent intent = new Intent();
                intent.setAction("com.fileBankDownload.success");
                // The path is built the same way as the folder that row taps scan, and
                // "com.fileBankDownload.success" turns it into an open request.
                intent.putExtra("filePath", Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/" + fileName);
                getActivity().sendBroadcast(intent);
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadFailed() {
                Log.e("wk", "下载失败");
                //发送广播
                Intent intent = new Intent();
                // The failure broadcast carries no extras. The receiver only hides the dialog and
                // shows a toast.
                intent.setAction("com.fileBankDownload.failed");
                getActivity().sendBroadcast(intent);
            }
        }, fileName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initData, so the receiver stops getting broadcasts once
        // the fragment is destroyed.
        getActivity().unregisterReceiver(broadcastReceiver);
    }
}
