/*
 * Lists .doc and .docx files known to the media store, and converts a tapped one to PDF on a
 * server before opening it. initData walks four fixed external-storage folders for files whose
 * names contain "doc", asks WKUtils.scanFile to index the ones the MIME-type queries did not
 * return, and two seconds later queries again and builds the list. A tap uploads the file, and a
 * code-1 reply starts a download. DownloadUtil's callbacks come back as app-scoped broadcasts to
 * the same receiver, which renames the PDF and opens it. That receiver also reorders the list on
 * three sort broadcasts.
 */
package com.wk.mobilesign.fragment.File;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.adapter.File.FileManageAdapter;
import com.wk.mobilesign.baseUI.BaseFragment;
import com.wk.mobilesign.bean.DocToPdfBean;
import com.wk.mobilesign.bean.FileManageBean;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.DownloadUtil;
import com.wk.mobilesign.utils.HanziToPinyinUtils;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.settings.Setting;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileOfficeFragment extends BaseFragment
{

    private TextView tvNoData;
    private ListView listView;

    /**
     * Files found on disk by search(). Any that the media-store query already returned are
     * removed, and the rest are scanned into the media store.
     */
    private List<File> fileListTencent = new ArrayList<>();
    private List<File> fileListDoc = new ArrayList<>();
    private List<File> fileListDocx = new ArrayList<>();

    /**
     * Combined query results, with .doc first and then .docx. display() wraps each entry in a
     * FileManageBean.
     */
    private List<File> fileList = new ArrayList<>();
    /**
     * Rows behind the adapter. The rank methods sort this list in place and then notify the
     * adapter, so it must stay the same instance that was passed to FileManageAdapter.
     */
    private List<FileManageBean> officeList = new ArrayList<>();
    private FileManageAdapter fileManageAdapter;
    /**
     * filePath, fileName and downloadUrl carry the most recent tap's state across the asynchronous
     * upload, download and broadcast steps.
     */
    private String filePath = "";
    private String fileName = "";
    private String downloadUrl = "";

    /**
     * Runs the delayed reload. onDestroy clears its pending callbacks.
     */
    private Handler handler = new Handler();

    @Override
    /**
     * 创建视图布局
     * @param:none
     * @return:int 视图布局id号
     * */
    protected int createViewLayoutId()
    {
        return R.layout.fragment_file_office;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState)
    {

        tvNoData = rootView.findViewById(R.id.tv_file_office_no_data);

        listView = rootView.findViewById(R.id.lv_file_office);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                showMyDialog();
                // position indexes officeList directly because the adapter was built on that list.
                filePath = officeList.get(position).getFile().getAbsolutePath();
                // Cuts at the last dot after the last slash. Example: /sdcard/x/report.docx gives
                // "report", and so does report.doc.
                fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));

                // The dialog shown above stays visible until an upload callback or a download
                // broadcast hides it.
                uploadFile();

            }
        });

    }

    @Override
    protected void initData()
    {

        // The dialog is only created here. It is shown on each tap.
        createMyDialog("正在转换PDF文档，请稍候···");
        // One receiver handles both the download outcomes sent by downloadFile and the three sort
        // commands.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.docToPdf.download.success");
        intentFilter.addAction("com.docToPdf.download.doing");
        intentFilter.addAction("com.docToPdf.download.failed");
        intentFilter.addAction("com.rankDefault.office");
        intentFilter.addAction("com.rankTime.office");
        intentFilter.addAction("com.rankName.office");
        // Registered on the hosting activity. onDestroy unregisters it.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // search() skips folders that do not exist and collects matches into fileListTencent.
        search(new File(Environment.getExternalStorageDirectory().getPath() + "/tencent/QQfile_recv/"));
        search(new File(Environment.getExternalStorageDirectory().getPath() + "/tencent/TIMfile_recv/"));
        search(new File(Environment.getExternalStorageDirectory().getPath() + "/tencent/MicroMsg/Download/"));
        search(new File(Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/"));

        // These queries return only files the media store has already indexed, which is why files
        // found on disk are scanned below.
        fileListDoc = WKUtils.searchFile(getActivity(), "application/msword");
        fileListDocx = WKUtils.searchFile(getActivity(), "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        fileList.addAll(fileListDoc);
        fileList.addAll(fileListDocx);

        try {
            //将QQ、TIM、微信等目录下的文件插入媒体库
            if (fileListTencent.size() > 0) {
                // A disk file is dropped when any query path matches it exactly. The i-- makes up
                // for the removal: in [a,b,c] with b matched at i=1, b is removed, i goes back to
                // 0 and then up to 1, and c, now at index 1, is still checked.
                for (int i = 0;i < fileListTencent.size();i++) {
                    for (int j = 0; j < fileList.size(); j++) {
                        if (fileListTencent.get(i).getPath().equals(fileList.get(j).getPath())) {
                            //文件已存在于媒体库，从列表删除
                            fileListTencent.remove(fileListTencent.get(i));
                            i--;
                            break;
                        }
                    }
                }
            // The remaining files are not yet indexed, so scanFile is asked to add each one for
            // the later query to find.
            for (int i = 0;i < fileListTencent.size();i++) {
                    Log.e("wk","需要更新媒体库的文件："+fileListTencent.get(i).getPath());
                    WKUtils.scanFile(getActivity(),fileListTencent.get(i).getPath());
                }

            }
        }catch (Exception e){
            // An exception stops the scanning only. The delayed reload below is still posted.
            Log.e("wk",e.toString());
        }


        // The 2000 ms delay gives the requested scans time to finish. fileList is cleared first so
        // files found by the first query are not added twice.
        handler.postDelayed(new Runnable() {
            public void run() {
                fileList.clear();
                fileListDoc = WKUtils.searchFile(getActivity(), "application/msword");
                fileListDocx = WKUtils.searchFile(getActivity(), "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                fileList.addAll(fileListDoc);
                fileList.addAll(fileListDocx);

                display();
            }
        }, 2000);

    }

    /***
     *
     * 查找文件
     * */
    private void search(File file)
    {

        // Depth-first walk. Directories recurse, and each regular file whose name contains "doc"
        // anywhere is collected. The match is case-sensitive, so "A.DOC" is skipped, while
        // "doc_notes.txt" is collected.
        if (file.exists()) {
            File[] files = file.listFiles();
            // listFiles returns null for a directory that cannot be read, and that case is skipped
            // here.
            if (files != null && files.length > 0) {
                for (File file2 : files) {
                    if (file2.isDirectory()) {
                        search(file2);
                    } else {
                        if (file2.getName().contains("doc")) {
                            fileListTencent.add(file2);
                        }
                    }
                }
            }
        }

    }

       /**
        *
        * 展示
        * */

    private void display()
    {
        Log.e("wk", fileList.size() + "个doc");
        if(fileList.size() > 0){

            // Beans are created in query order and appended to officeList.
            for (File file:fileList){
                FileManageBean fileManageBean = new FileManageBean();
                fileManageBean.setFile(file);
                officeList.add(fileManageBean);
            }

            //文件编号
            for (int i = 0; i < officeList.size(); i++) {
                officeList.get(i).setId(i + "");
            }


            //首次按编号排序
            java.util.Collections.sort(officeList, new Comparator<FileManageBean>() {
                public int compare(FileManageBean arg0, FileManageBean arg1) {
                    return Integer.valueOf(arg0.getId()).compareTo(Integer.valueOf(arg1.getId()));
                }
            });

            tvNoData.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter is only created here, and the rank methods notify it. officeList gains
            // rows only in this branch, so their size check keeps them from running before the
            // adapter exists.
            fileManageAdapter = new FileManageAdapter(getActivity(), officeList);
            listView.setAdapter(fileManageAdapter);
            fileManageAdapter.notifyDataSetChanged();
        } else {
            tvNoData.setVisibility(View.VISIBLE);
            tvNoData.setText("暂无文件");
            listView.setVisibility(View.GONE);
        }

    }

    //默认排序（按编号）
    private void rankDefault()
    {
        // Parses each id back to an integer. Ids set in display() are always numeric.
        if (officeList.size() > 0) {
            java.util.Collections.sort(officeList, new Comparator<FileManageBean>() {
                public int compare(FileManageBean arg0, FileManageBean arg1) {
                    return Integer.valueOf(arg0.getId()).compareTo(Integer.valueOf(arg1.getId()));
                }
            });
            fileManageAdapter.notifyDataSetChanged();
        }
    }

    //按时间由新到旧排序
    private void rankTime()
    {
        if (officeList.size() > 0) {
            java.util.Collections.sort(officeList, new Comparator<FileManageBean>() {
                public int compare(FileManageBean arg0, FileManageBean arg1) {
                    // Compares lastModified values as decimal strings, with arg1 first so larger
                    // values come first. For example, "1700000000000" sorts before
                    // "1600000000000".
                    return (arg1.getFile().lastModified() + "").compareTo(arg0.getFile().lastModified() + "");
                }
            });
            fileManageAdapter.notifyDataSetChanged();
        }
    }

    // 按名字排序
    private void rankName()
    {
        if (officeList.size() > 0) {
            java.util.Collections.sort(officeList, new Comparator<FileManageBean>() {
                public int compare(FileManageBean arg0, FileManageBean arg1) {
                    // Converts both names to pinyin through the singleton on every comparison,
                    // then orders them with String.compareTo, which compares char codes and is
                    // case-sensitive.
                    HanziToPinyinUtils hanziToPinyinUtils = HanziToPinyinUtils.getInstance();
                    String cs1 = hanziToPinyinUtils.getPinyin(arg0.getFile().getName());
                    String cs2 = hanziToPinyinUtils.getPinyin(arg1.getFile().getName());
                    return cs1.compareTo(cs2);
                }
            });
            fileManageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 上传文件
     */
    private void uploadFile() {

        // This local list shadows the field of the same name and holds only the tapped file.
        List<File> fileList = new ArrayList<>();
        File file = new File(filePath);
        fileList.add(file);
        SendRequest.uploadFiles(
                getContext(),
                fileList,
                new MOkCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        Log.e("wkSuccess",result);
                        // The reply can arrive after the fragment has detached. This check keeps
                        // the Toast and getContext calls below from running without an activity.
                        if (getActivity() == null) {
                            return;
                        }
                        // A reply containing "<html>" is treated as an error page instead of JSON.
                        if (result.contains("<html>")) {
                            hideMyDialog();
                            Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                        }else {
                            DocToPdfBean mBean = null;
                            try {
                                // A parse failure is logged and leaves mBean null, which is then
                                // handled like an error page.
                                mBean = JSON.parseObject(result, DocToPdfBean.class);
                            } catch (Exception e) {
                                Log.e("wk", e.toString());
                            }
                            if (mBean == null) {
                                hideMyDialog();
                                Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            int code = mBean.getCode();
                            // Code 1 means success. The message is appended to the "d2pUrl"
                            // setting, so base "B/" and message "x.pdf" give "B/x.pdf". The dialog
                            // stays up through the download.
                            if (code == 1) {
                                downloadUrl = Setting.getSetting(getContext(), "d2pUrl") + mBean.getMessage();
                                downloadFile();
                            } else {
                                //关闭提示框
                                hideMyDialog();
                                Toast.makeText(getActivity(), "doc文件转pdf文件失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        //关闭提示框
                        hideMyDialog();
                        Log.e("wkFailure",e.toString());
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     *
     * 下载文件
     * */
    private void downloadFile() {

        // The application context is captured so the callbacks can still broadcast after the
        // fragment detaches.
        final Context appContext = getActivity().getApplicationContext();
        // Saves into "yizhengqian". The receiver then looks for the file in the external-storage
        // folder of that name, using the last URL segment as the file name.
        DownloadUtil.get().download(downloadUrl, "yizhengqian", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                Intent intent = new Intent();
                intent.setAction("com.docToPdf.download.success");
                // setPackage limits delivery to this app. The receiver registered in initData
                // handles it.
                intent.setPackage(appContext.getPackageName());
                appContext.sendBroadcast(intent);
            }

            @Override
            public void onDownloading(int progress) {
                // The progress value is not put into the intent, and the receiver ignores this
                // action.
                Intent intent = new Intent();
                intent.setAction("com.docToPdf.download.doing");
                intent.setPackage(appContext.getPackageName());
                appContext.sendBroadcast(intent);
            }

            @Override
            public void onDownloadFailed() {
                Intent intent = new Intent();
                intent.setAction("com.docToPdf.download.failed");
                intent.setPackage(appContext.getPackageName());
                appContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * 打开pdf文件
     */

    private void pdfFile() {

        // Clicks MainActivity.mainActivity.ll1, then broadcasts the renamed PDF path with action
        // com.openPDF and finishes the hosting activity. Whichever receiver listens for that
        // action does the actual opening.
        MainActivity.mainActivity.ll1.performClick();

        Intent intent = new Intent();
        intent.setAction("com.openPDF");
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("filePath", filePath);
        getActivity().sendBroadcast(intent);
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from initData. Removing the callbacks stops the delayed reload
        // from touching views after destruction.
        getActivity().unregisterReceiver(broadcastReceiver);
        handler.removeCallbacksAndMessages(null);
    }

    /***
     *
     * 广播接收器
     */

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.docToPdf.download.success":
                    hideMyDialog();
                    // Rebuilds the downloaded path from the URL's last segment, then renames the
                    // file to the tapped document's base name plus ".pdf". A URL ending
                    // "/abc123.pdf" with report.docx tapped gives yizhengqian/abc123.pdf renamed
                    // to yizhengqian/report.pdf.
                    String directoryPath = Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/";
                    String fileNewName = downloadUrl.substring(downloadUrl.lastIndexOf("/")+1);
                    filePath = directoryPath + fileNewName;
                    File file = new File(filePath);
                    filePath = directoryPath + fileName + ".pdf";
                    File mNewFile = new File(filePath);
                    // renameTo reports failure through its return value rather than by throwing.
                    // Only a successful rename opens the PDF.
                    boolean isSuccess = file.renameTo(mNewFile);
                    if (isSuccess) {
                        pdfFile();
                    } else {
                        Toast.makeText(getActivity(), "文件名修改错误", Toast.LENGTH_SHORT).show();
                    }

                    break;
                case "com.docToPdf.download.doing":

                    // Download progress needs no UI change, so this action is ignored.
                    break;
                case "com.docToPdf.download.failed":
                    hideMyDialog();
                    Toast.makeText(getActivity(), "pdf文件下载失败", Toast.LENGTH_SHORT).show();
                    break;
                case "com.rankDefault.office":
                    rankDefault();
                    break;
                case "com.rankTime.office":
                    rankTime();
                    break;
                case "com.rankName.office":
                    rankName();
                    break;
                default:
                    break;
            }
        }
    };

}
