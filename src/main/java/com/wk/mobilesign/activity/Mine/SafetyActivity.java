/*
 * A security settings screen. One entry opens ModifyPwdActivity, and the other unbinds WeChat
 * through a confirmation dialog and a request carrying the stored passCode. The stored wxid
 * decides whether the unbind entry is visible. A successful unbind clears the wxid and hides the
 * entry, so it stays hidden on later visits.
 */
package com.wk.mobilesign.activity.Mine;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.SPUtils;

/**
 * 安全设置
 */
public class SafetyActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvModifyPwd;
    private TextView tvUnbindWX;

    /**
     * Both fields are filled from prefs in initData. passCode is sent with the unbind request, and
     * wxid only controls visibility.
     */
    private String passCode = "";
    private String wxid = "";


    @Override
    public int intiLayout() {
        return R.layout.activity_safety;
    }

    @Override
    public void initView() {
        ivBack = findViewById(R.id.iv_safety_back);
        tvModifyPwd = findViewById(R.id.tv_safety_modify_pwd);
        tvUnbindWX = findViewById(R.id.tv_safety_unbind_wx);

        ivBack.setOnClickListener(this);
        tvModifyPwd.setOnClickListener(this);
        tvUnbindWX.setOnClickListener(this);
    }

    @Override
    public void initData() {
        passCode = SPUtils.getString("passCode", "");
        wxid = SPUtils.getString("wxid", "");
        // Visibility is set on both branches, so an empty wxid hides the entry and any stored wxid
        // shows it.
        if(TextUtils.isEmpty(wxid)){
            //没有绑定微信 不予显示解绑选项
            tvUnbindWX.setVisibility(View.GONE);
        }else{
            tvUnbindWX.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.iv_safety_back){
            finish();
        }else if(id==R.id.tv_safety_modify_pwd){
            //修改密码
            startActivity(new Intent(this, ModifyPwdActivity.class));
        }else if(id==R.id.tv_safety_unbind_wx){
            //解绑微信
            showUnbindDialog();
        }
    }

    /**
     * Shows a confirmation built from a custom layout, and its two buttons are found inside that
     * inflated view.
     */
    private void showUnbindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View renameView = LayoutInflater.from(this).inflate(R.layout.item_unbind_wx, null);
        builder.setView(renameView);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Touching outside does not dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);

        TextView tvCancel = renameView.findViewById(R.id.tv_item_unbind_wx_cancel);
        TextView tvConfirm = renameView.findViewById(R.id.tv_item_unbind_wx_confirm);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right after the request is sent, without waiting for the
                // reply. The outcome is reported by toast.
                unBindWX();
                dialog.cancel();
            }
        });
    }

    private void unBindWX() {
        SendRequest.unBindWx(passCode, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess",response);
                if(response.contains("<html>")){
                    Toast.makeText(SafetyActivity.this,"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                    return;
                }
                // fastjson's getIntValue returns 0 for an absent key, so a reply with no status
                // field takes the success branch.
                JSONObject jsonObject = JSONObject.parseObject(response);
                if(jsonObject.getIntValue("status")==0){
                    Toast.makeText(SafetyActivity.this,"解绑成功",Toast.LENGTH_LONG).show();
                    // Hiding the entry and clearing the wxid pref keep the screen consistent now
                    // and on the next initData check.
                    tvUnbindWX.setVisibility(View.GONE);
                    //清空微信号
                    SPUtils.setString("wxid", "");
                }else{
                    Log.e("wk","解绑失败msg=="+jsonObject.getString("msg"));
                    // Shows the server's message, which displays as "null" when msg is absent.
                    Toast.makeText(SafetyActivity.this,""+jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Throwable throwable) {
                Log.e("wkFailure", throwable.toString());
                Toast.makeText(SafetyActivity.this,"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }


}
