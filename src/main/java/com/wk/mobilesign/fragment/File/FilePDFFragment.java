/*
 * Lists PDF files known to the media store and hands a tapped one to the app for opening. initData
 * registers a receiver for three sort broadcasts and walks four fixed external-storage folders for
 * files ending in "pdf". WKUtils.scanFile is asked to index any of them missing from the
 * application/pdf query, and after two seconds the query runs again and display() builds the list.
 * A tap broadcasts the file's absolute path with action com.openPDF and finishes the activity.
 * Each rank method sorts pdfList in place and notifies the adapter.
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

import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.adapter.File.FileManageAdapter;
import com.wk.mobilesign.baseUI.BaseFragment;
import com.wk.mobilesign.bean.FileManageBean;
import com.wk.mobilesign.utils.HanziToPinyinUtils;
import com.wk.mobilesign.utils.WKUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePDFFragment extends BaseFragment {

    private TextView tvNoData;
    private ListView listView;

    /**
     * PDFs found on disk by search(). Those the query already returned are removed, and the rest
     * are scanned.
     */
    private List<File> fileListTencent = new ArrayList<>();
    private List<File> fileList = new ArrayList<>();
    /**
     * Rows behind the adapter. The rank methods reorder this list in place.
     */
    private List<FileManageBean> pdfList = new ArrayList<>();
    private FileManageAdapter fileManageAdapter;
    private Handler handler = new Handler();

    @Override
    /**
     * 创建视图布局
     * @param:none
     * @return:int 视图布局id号
     * */
    protected int createViewLayoutId() {
        return R.layout.fragment_file_pdf;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {

        tvNoData = rootView.findViewById(R.id.tv_file_pdf_no_data);

        listView = rootView.findViewById(R.id.lv_file_pdf);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clicks MainActivity.mainActivity.ll1 before sending the open request.
                MainActivity.mainActivity.ll1.performClick();

                Intent intent = new Intent();
                intent.setAction("com.openPDF");
                intent.setPackage(getActivity().getPackageName());
                // position indexes pdfList because the adapter was built on that list.
                intent.putExtra("filePath", pdfList.get(position).getFile().getAbsolutePath());
                getActivity().sendBroadcast(intent);
                getActivity().finish();
            }
        });


    }

    @Override
    protected void initData() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rankDefault.pdf");
        intentFilter.addAction("com.rankTime.pdf");
        intentFilter.addAction("com.rankName.pdf");
        // Unregistered in onDestroy.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        search(new File(Environment.getExternalStorageDirectory().getPath() + "/tencent/QQfile_recv/"));
        search(new File(Environment.getExternalStorageDirectory().getPath() + "/tencent/TIMfile_recv/"));
        search(new File(Environment.getExternalStorageDirectory().getPath() + "/tencent/MicroMsg/Download/"));
        search(new File(Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/"));

        // Replaces fileList with the query result, which holds only files the media store has
        // already indexed.
        fileList = WKUtils.searchFile(getActivity(), "application/pdf");

        try {
            //将QQ、TIM、微信等目录下的文件插入媒体库
            if (fileListTencent.size() > 0) {
                // Drops each disk file whose path exactly matches a query result. The i--
                // re-checks the element that shifts into slot i after a removal.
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
                // Asks scanFile to index each file the query did not return.
                for (int i = 0;i < fileListTencent.size();i++) {
                    Log.e("wk","需要更新媒体库的文件："+fileListTencent.get(i).getPath());
                    WKUtils.scanFile(getActivity(),fileListTencent.get(i).getPath());
                }
            }
        }catch (Exception e){
            Log.e("wk",e.toString());
        }

        // The two-second delay gives the scans time to finish before the query is repeated and the
        // list is built.
        handler.postDelayed(new Runnable() {
            public void run() {
               fileList.clear();
                fileList = WKUtils.searchFile(getActivity(), "application/pdf");
                display();
            }
        }, 2000);
    }

    /***
     *
     * 查找文件
     * */
    private void search(File file) {

        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File file2 : files) {
                    if (file2.isDirectory()) {
                        search(file2);
                    } else {
                        // endsWith is case-sensitive, so "a.PDF" is skipped. Any name ending in
                        // those three letters matches, such as "xpdf".
                        if (file2.getName().endsWith("pdf")) {
                            fileListTencent.add(file2);
                        }
                    }
                }
            }
        }

    }

    /**
     * 展示*
     **/

    private void display() {
        Log.e("wk", fileList.size() + "个pdf");
        if (fileList.size() > 0) {
            // Wraps each query result in a bean, in query order.
            for (File file:fileList){
                FileManageBean fileManageBean = new FileManageBean();
                fileManageBean.setFile(file);
                pdfList.add(fileManageBean);
            }

            //文件编号
            for (int i = 0; i < pdfList.size(); i++) {
                pdfList.get(i).setId(i + "");
            }

            //首次按编号排序
            java.util.Collections.sort(pdfList, new Comparator<FileManageBean>() {
                public int compare(FileManageBean arg0, FileManageBean arg1) {
                    return Integer.valueOf(arg0.getId()).compareTo(Integer.valueOf(arg1.getId()));
                }
            });

            tvNoData.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter exists only once pdfList has rows. The rank methods check the size
            // first, so they never reach a null adapter.
            fileManageAdapter = new FileManageAdapter(getActivity(), pdfList);
            listView.setAdapter(fileManageAdapter);
            fileManageAdapter.notifyDataSetChanged();
        } else {
            tvNoData.setVisibility(View.VISIBLE);
            tvNoData.setText("暂无文件");
            listView.setVisibility(View.GONE);
        }

    }

    //默认排序（按编号）
    private void rankDefault() {
        if (pdfList.size() > 0) {
            java.util.Collections.sort(pdfList, new Comparator<FileManageBean>() {
                public int compare(FileManageBean arg0, FileManageBean arg1) {
                    return Integer.valueOf(arg0.getId()).compareTo(Integer.valueOf(arg1.getId()));
                }
            });
            fileManageAdapter.notifyDataSetChanged();
        }
    }

    //按时间由新到旧排序
    private void rankTime() {
        if (pdfList.size() > 0) {
            java.util.Collections.sort(pdfList, new Comparator<FileManageBean>() {
                public int compare(FileManageBean arg0, FileManageBean arg1) {
                    // Compares lastModified values as strings, with arg1 first, so "1700000000000"
                    // sorts ahead of "1600000000000".
                    return (arg1.getFile().lastModified() + "").compareTo(arg0.getFile().lastModified() + "");
                }
            });
            fileManageAdapter.notifyDataSetChanged();
        }
    }

    // 按名字排序
    private void rankName() {
        if (pdfList.size() > 0) {
            java.util.Collections.sort(pdfList, new Comparator<FileManageBean>() {
                public int compare(FileManageBean arg0, FileManageBean arg1) {
                    // Each comparison converts both names to pinyin and compares the results by
                    // char code.
                    HanziToPinyinUtils hanziToPinyinUtils = HanziToPinyinUtils.getInstance();
                    String cs1 = hanziToPinyinUtils.getPinyin(arg0.getFile().getName());
                    String cs2 = hanziToPinyinUtils.getPinyin(arg1.getFile().getName());
                    return cs1.compareTo(cs2);
                }
            });
            fileManageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from initData and cancels the pending reload.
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
                // Only the three sort actions registered in initData reach this receiver.
                switch (intent.getAction()) {
                    case "com.rankDefault.pdf":
                        rankDefault();
                        break;
                    case "com.rankTime.pdf":
                        rankTime();
                        break;
                    case "com.rankName.pdf":
                        rankName();
                        break;
                    default:
                        break;
                }
            }
        };

}
