/*
 * Shows the usage log of one seal authorization and lets the user open a logged file as a
 * read-only PDF. initData reads the stored pass code and the seal and authorization ids from the
 * launching intent. getSealAuthLog then fetches the log and either fills the list or shows an
 * empty-state label. A tap on a row turns the entry's file log id into a path through
 * SendRequest.downloadLogfile and hands it to openPDF. openPDF prepares the file off the main
 * thread behind a progress dialog and starts the PDF viewer with the result, and the list field is
 * shared between the fetch callback and the click handler.
 */
package com.wk.mobilesignaar.activity.SignatureManage;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.pelverix.pdf.reader.ui.PDFViewActivity;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.adapter.SignatureManage.AuthorizationUseAdapter;
import com.wk.mobilesignaar.asynctask.IDoInBackground;
import com.wk.mobilesignaar.asynctask.IIsViewActive;
import com.wk.mobilesignaar.asynctask.IPostExecute;
import com.wk.mobilesignaar.asynctask.IPreExecute;
import com.wk.mobilesignaar.asynctask.IPublishProgress;
import com.wk.mobilesignaar.asynctask.MyAsyncTask;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.AuthorizationUseBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.settings.Setting;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.check.SyncUtils;

import java.util.List;

public class AuthorizationUseActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack;
    /**
     * Read from SPUtils in initData and sent with both the log request and the file download.
     */
    private String passCode = "";
    /**
     * This id and the three below come from intent extras in initData and go unchanged to
     * getSealAuthLog; an absent extra leaves the field null.
     */
    private String sealSN = "";
    private String sealId = "";
    private String toUserId = "";
    private String sealAuthId = "";
    //无数据提示
    private TextView tvNoData;
    //签章列表
    private ListView listView;
    /**
     * Set only by a successful fetch; row clicks index into it by position, so it must be the same
     * list the adapter shows.
     */
    private List<AuthorizationUseBean.DataBean> list;
    private AuthorizationUseAdapter authorizationUseAdapter;

    /**
     * Set in onDestroy and given to the background task in openPDF as its view-active check, so
     * the task can tell the screen is gone.
     */
    private boolean isDestroyed = false;

    @Override
    public int intiLayout() {
        return R.layout.activity_authorization_use;
    }

    @Override
    public void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_authorization_use_back);
        tvNoData = (TextView) findViewById(R.id.tv_authorization_use_no_data);
        listView = (ListView) findViewById(R.id.lv_authorization_use);
        //点击事件
        ivBack.setOnClickListener(this);
        //文件点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the setting value "1" opens files; any other value makes a tap do nothing.
                String fileType = Setting.getSetting(getApplicationContext(), "fileType");
                if (fileType.equals("1")) {
                    // A row whose file log id is null or empty cannot be turned into a file, so
                    // the tap stops with a notice instead of downloading.
                    if (list.get(position).getFileBankLogId() == null || list.get(position).getFileBankLogId().equals("")) {
                        Toast.makeText(AuthorizationUseActivity.this, "该文件无法查看", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String filePath = SendRequest.downloadLogfile(AuthorizationUseActivity.this, passCode, list.get(position).getFileBankLogId());
                    Log.e("wk", "filePathWeb==" + filePath);
                    openPDF(filePath);
                }
            }
        });
    }

    private void openPDF(final String filePath) {
        MyAsyncTask.newBuilder().
                setPreExecute(new IPreExecute() {
                    @Override
                    public void onPreExecute() {
                        createMyDialog("请稍候···");
                        showMyDialog();
                    }
                }).
                setDoInBackground(new IDoInBackground<String, Integer, String>() {
            @Override
            public String doInBackground(IPublishProgress<Integer> publishProgress, String... strings) {
                try {
                    return SyncUtils.signPdf_ReadOnly(filePath);
                } catch (Exception e) {
                    return "异常" + e.getMessage();
                }
            }
        }).
                setViewActive(new IIsViewActive() {
                    @Override
                    public boolean isViewActive() {
                        return !isDestroyed;
                    }
                }).
                setPostExecute(new IPostExecute<String>() {
                    @Override
                    public void onPostExecute(String s) {
                        hideMyDialog();
                        // A failure string is shown as it is; any other result is passed as the
                        // "json" extra to the PDF viewer.
                        if (s.startsWith("异常")) {
                            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent it = new Intent(AuthorizationUseActivity.this, PDFViewActivity.class);
                            it.putExtra("json", s);
                            startActivity(it);
                        }
                    }
                }).start();
    }

    @Override
    public void initData() {
        passCode = SPUtils.getString("passCode", "");
        sealSN = getIntent().getStringExtra("sealSN");
        sealId = getIntent().getStringExtra("sealId");
        toUserId = getIntent().getStringExtra("toUserId");
        sealAuthId = getIntent().getStringExtra("sealAuthId");
        getSealAuthLog();
    }

    private void getSealAuthLog() {
        SendRequest.getSealAuthLog(getApplicationContext(), passCode, sealSN, sealId, toUserId, sealAuthId, new MOkCallBack() {
            @Override
            public void onSuccess(String json) {
                Log.e("wkSuccess", json);
                // A body containing "<html>" is taken as an error page rather than JSON, so
                // nothing is parsed and the list is left as it was.
                if (json.contains("<html>")) {
                    Toast.makeText(AuthorizationUseActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    AuthorizationUseBean mBean = JSON.parseObject(json, AuthorizationUseBean.class);
                    // Status 0 means success, and the adapter is rebuilt around the new list so
                    // row positions and list indexes stay aligned; other statuses only show the
                    // server message.
                    if (mBean.getStatus() == 0) {
                        list = mBean.getData();
                        authorizationUseAdapter = new AuthorizationUseAdapter(AuthorizationUseActivity.this, list);
                        listView.setAdapter(authorizationUseAdapter);
                        authorizationUseAdapter.notifyDataSetChanged();
                        // An empty result hides the list and shows "未使用" in its place.
                        if (mBean.getData().size() == 0) {
                            tvNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("未使用");
                            listView.setVisibility(View.GONE);
                        } else {
                            tvNoData.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(AuthorizationUseActivity.this, "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    // On a parse failure only the label text changes; its visibility is left as
                    // the layout set it.
                    tvNoData.setText("未使用");
                    Toast.makeText(AuthorizationUseActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure", e.toString());
                Toast.makeText(AuthorizationUseActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_authorization_use_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }
}
