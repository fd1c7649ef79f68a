/*
 * Runs after registration or on a later visit, chosen by the fromType extra. When fromType is 0 it
 * closes the login screen and logs in again with the account and password passed in the intent. On
 * status 0 it stores passCode and userId and builds a sample file in the background. Any other
 * fromType skips the login and only changes the header. The user taps the personal or company
 * panel to set userType, and the identify button then starts the matching identity flow. The
 * activation and browse buttons route differently depending on fromType.
 */
package com.wk.mobilesign.activity.Login;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.IdentityUtils;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesignaar.bean.LoginBean;
import com.wk.mobilesignaar.utils.check.SyncUtils;

/**
 * 注册成功+个人or单位认证
 */
public class RegisterSuccess3Activity extends BaseActivity implements View.OnClickListener {

    private ImageView ivTopSuccess;
    private TextView tvTopMsg;
    private TextView tvTypeMsg;
    private LinearLayout llPer;
    private LinearLayout llCom;
    private ImageView ivPer;
    private ImageView ivCom;
    private TextView tvIdentify;
    private TextView tvActivation;
    private TextView tvLookLook;
    /**
     * Read from the intent in initData. 0 selects the post-registration path: auto login here,
     * MainActivity for activation, and LoginActivity for browsing.
     */
    private int fromType = 0;
    /**
     * Stays -1 until a panel is tapped, and -1 makes the identify button stop with a prompt.
     * Tapping a panel again simply re-applies the same value.
     */
    private int userType = -1;//0 个人；1 单位

    @Override
    public int intiLayout() {
        return R.layout.activity_register_success3;
    }

    @Override
    public void initView() {
        ivTopSuccess = findViewById(R.id.iv_register_success3_top_success);
        tvTopMsg = findViewById(R.id.tv_register_success3_top_msg);
        tvTypeMsg = findViewById(R.id.tv_register_success3_type_msg);
        llPer = findViewById(R.id.ll_register_success3_per);
        llCom = findViewById(R.id.ll_register_success3_com);
        ivPer = findViewById(R.id.iv_register_success3_per);
        ivCom = findViewById(R.id.iv_register_success3_com);
        tvIdentify = findViewById(R.id.tv_register_success3_identify);
        tvActivation = findViewById(R.id.tv_register_success3_activation);
        tvLookLook = findViewById(R.id.tv_register_success3_look_look);

        tvIdentify.setOnClickListener(this);
        llPer.setOnClickListener(this);
        llCom.setOnClickListener(this);
        tvActivation.setOnClickListener(this);
        tvLookLook.setOnClickListener(this);

        // INVISIBLE rather than GONE, so the activation button keeps its space in the layout.
        tvActivation.setVisibility(View.INVISIBLE);

    }

    @Override
    public void initData() {
        // A caller that sets no extra gets 0 and therefore the auto-login path.
        fromType = getIntent().getIntExtra("fromType", 0);
        if(fromType == 0){
            // A static handle to the login screen, which may be unset. It is closed here so going
            // back does not land on login after registration.
            if(LoginActivity.loginActivity!=null){
                LoginActivity.loginActivity.finish();
            }

            String pnoraccount= getIntent().getStringExtra("pnoraccount");
            String userPwd = getIntent().getStringExtra("userPwd");
            // An empty string is sent when no device id has been stored.
            String deviceCode = SPUtils.getString("deviceId", "");
            String appid = getString(R.string.ms_appid);
            // Logs in with the credentials handed over from registration, and the result arrives
            // in the callback below.
            SendRequest.Login(pnoraccount, userPwd, deviceCode, appid, new MOkCallBack() {
                @Override
                public void onSuccess(String response) {
                    // 响应中含有passCode，不打印全文
                    Log.e("wkSuccess","response length=="+response.length());
                    // An HTML body means the server returned a page instead of JSON, so the method
                    // stops before parsing.
                    if(response.contains("<html>")){
                        Log.e("wk","无法从后台拿到数据，请尝试重新打开");
                        Toast.makeText(RegisterSuccess3Activity.this,"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    LoginBean mBean = JSON.parseObject(response,LoginBean.class);
                    // Only status 0 stores credentials and starts the sample file. Any other
                    // status shows a message to the user.
                    if(mBean.getStatus()==0){
                        // Other screens read these prefs later. ModifyPwdActivity and
                        // SafetyActivity both send the stored passCode with their requests.
                        SPUtils.setString("passCode",mBean.getData().getPassCode());
                        SPUtils.setString("userId", mBean.getData().getUserId());

                        // Sample-file generation runs off the main thread, and nothing is done
                        // before it starts.
                        MyAsyncTask.newBuilder()
                                .setPreExecute(new IPreExecute() {
                                    @Override
                                    public void onPreExecute() {
                                    }
                                })
                                .setDoInBackground(new IDoInBackground<String, Integer, String>() {
                                    @Override
                                    public String doInBackground(IPublishProgress<Integer> publishProgress, String... strings) {
                                        try {
                                            //生成示例文件
                                            SyncUtils.examplePDF(RegisterSuccess3Activity.this);
                                            return "success";
                                        } catch (Exception e) {
                                            // Errors are returned as text instead of thrown, so
                                            // onPostExecute logs either "success" or the exception
                                            // description.
                                            return e.toString();
                                        }
                                    }
                                }).setPostExecute(new IPostExecute<String>() {
                            @Override
                            public void onPostExecute(String s) {
                                Log.e("wk","注册成功后生成示例文件=="+s);
                            }
                        }).start();




                    }else{
                        Toast.makeText(RegisterSuccess3Activity.this,"自动登录失败，请重新登录",Toast.LENGTH_SHORT).show();
                    }

                }
                @Override
                public void onFailure(Throwable throwable) {
                    Log.e("wkFailure", throwable.toString());
                    Toast.makeText(RegisterSuccess3Activity.this,"请检查网络",Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            // Non-zero fromType: there is no login request, the success icon is hidden, and a
            // generic greeting is shown.
            ivTopSuccess.setVisibility(View.GONE);
            tvTopMsg.setText("尊敬的用户");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.ll_register_success3_per){
            // Highlights the personal panel, makes its icon white and the company icon black, and
            // sets userType 0. The company branch below mirrors this with userType 1.
            llPer.setBackgroundResource(R.mipmap.img_circle_rec_all_yellow);
            llCom.setBackgroundResource(R.mipmap.img_circle_rec_line);
            ivPer.setImageResource(R.mipmap.img_head_person_white);
            ivCom.setImageResource(R.mipmap.img_head_company_black);
            tvTypeMsg.setText("您选择的实名类型为 个人版");
            userType = 0;
        }else if(id==R.id.ll_register_success3_com){
            llPer.setBackgroundResource(R.mipmap.img_circle_rec_line);
            llCom.setBackgroundResource(R.mipmap.img_circle_rec_all_yellow);
            ivPer.setImageResource(R.mipmap.img_head_person_black);
            ivCom.setImageResource(R.mipmap.img_head_company_white);
            tvTypeMsg.setText("您选择的实名类型为 单位版");
            userType = 1;
        }else if(id==R.id.tv_register_success3_identify){
            //身份认证
            if(userType==-1){
                Toast.makeText(this,"请选择用户类型",Toast.LENGTH_SHORT).show();
                return;
            }

            // 0 starts the personal identity flow and 1 the company flow. This screen then
            // finishes in either case.
            if(userType==0) {
                IdentityUtils.identityPerson(this);
            }else if(userType==1){
                IdentityUtils.identityCompany(this);
            }

            finish();

        }else if(id==R.id.tv_register_success3_activation){
            //激活钥匙
            if(fromType==0) {
                // Passes the extra "RegisterSuccess3Activity"=1 to MainActivity. Any other
                // fromType opens the activation page instead.
                startActivity(new Intent(this, MainActivity.class).putExtra("RegisterSuccess3Activity", 1));
            }else{
                //跳转到激活页面
                startActivity(new Intent(this, ActivationActivity.class));
            }
            finish();
        }else if(id==R.id.tv_register_success3_look_look){
            //随便看看
            if(fromType==0) {
                // Only the post-registration path reopens login. Otherwise finish() just returns
                // to the screen beneath.
                startActivity(new Intent(this, LoginActivity.class));
            }
            finish();
        }
    }
}
