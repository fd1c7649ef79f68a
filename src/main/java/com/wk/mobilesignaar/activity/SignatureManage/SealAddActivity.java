/*
 * Lets the user authorize another person, by name and mobile, to use one of their seals for a
 * chosen time range, optionally protected by a passcode. initData fills default times, shows a
 * progress dialog and calls sync, which picks the stored signing certificate and starts two
 * requests: the user's seal list and their frequent contacts. The seal list is then narrowed by a
 * certificate-based lookup whose result arrives through the handler, which refreshes the
 * single-choice HAdapter. The recipient can be typed, picked from the frequent-contacts popup, or
 * picked from the system contacts once READ_CONTACTS is granted. Submit validates the form and
 * sends SendRequest.sealAuth; the isDestroyed flag stops late callbacks from touching the finished
 * activity.
 */
package com.wk.mobilesignaar.activity.SignatureManage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnChangeLisener;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ProviderManager;
import com.quasadex.seseal.ISealParser;
import com.pelverix.pdf.reader.interf.ISealListListener;
import com.pelverix.pdf.reader.util.GetSeSealByCert;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.GetSealUseRecordBean;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.bean.SealDetailByUserBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.MyUrl;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.BitmapManager;
import com.wk.mobilesignaar.utils.CertUtil;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.WKUtils;
import com.wk.mobilesignaar.utils.check.SyncUtils;
import com.wk.mobilesignaar.utils.check.model.ContactModel;
import com.wk.mobilesignaar.utils.check.model.SealModel;
import com.wk.mobilesignaar.utils.check.view.HListView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Several members share state: pdfSealModelList is the list object inside HAdapter, and
 * contactList feeds the popup's ContactAdapter. Every change to either list must be followed by
 * notifyDataSetChanged or a rebuilt adapter.
 */
public class SealAddActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks{
    private ImageView title_back_im;
    private HListView seal_add_hlv;
    private TextView seal_add_contact_tv;
    private ImageView seal_add_contact_im;
    private TextView seal_add_starttime_tv;
    private TextView seal_add_endtime_tv;
    private TextView tv_seal_add_start_modify;
    private TextView tv_seal_add_end_modify;
    private TextView seal_add_sealcode0_tv;
    private TextView seal_add_sealcode1_tv;
    private EditText seal_add_name_et;
    private EditText seal_add_mobile_et;
    private CheckBox seal_add_sealcode_cb;
    private LinearLayout seal_add_sealcode_ll;
    private LinearLayout seal_add_sealcode1_ll;

    /**
     * initData hands this same object to HAdapter, so the handler clears and refills it in place
     * instead of assigning a new list.
     */
    private List<SealModel> pdfSealModelList = new ArrayList<>();   //签章列表
    /**
     * Collects the server seals whose serial number matched a certificate seal; its contents are
     * then copied into pdfSealModelList.
     */
    private List<SealModel> pdfSealModelListContrast = new ArrayList<>();   //做比对的签章列表
    private HAdapter hAdapter;

    private PopupWindow pop;
    private ListView pop_contact_lv;
    private LinearLayout pop_contact_ll;
    private TextView pop_contact_tv;
    private ContactAdapter contactAdapter;
    /**
     * Year, zero-based month and day of today (mYear, mMonth, mDay) and of tomorrow (mYear1,
     * mMonth1, mDay1), set by initCalendar and initCalendar1.
     */
    public int mYear,mMonth,mDay,mYear1,mMonth1,mDay1;
    private Calendar calendar;
    private Calendar calendar1;
   /**
    * Read from SPUtils in initData and sent with the sealAuth request on submit.
    */
   private String passCode;

    /**
     * Set in onDestroy; the network callbacks test it first so they skip dialogs, toasts and list
     * updates once the activity is gone.
     */
    private boolean isDestroyed = false;

    /**
     * Chosen in sync from the device's signing certificates; it stays null when none matches, and
     * getSealParserListByCert relies on it being set.
     */
    private Cert cert = null;

    @Override
    public int intiLayout() {
        return R.layout.activity_seal_add;
    }

    @Override
    public void initView() {
        title_back_im = findViewById(R.id.title_back_im);
        seal_add_hlv = findViewById(R.id.seal_add_hlv);
        seal_add_contact_tv = findViewById(R.id.seal_add_contact_tv);
        seal_add_contact_im = findViewById(R.id.seal_add_contact_im);
        seal_add_starttime_tv = findViewById(R.id.seal_add_starttime_tv);
        seal_add_endtime_tv = findViewById(R.id.seal_add_endtime_tv);
        tv_seal_add_start_modify = findViewById(R.id.tv_seal_add_start_modify);
        tv_seal_add_end_modify = findViewById(R.id.tv_seal_add_end_modify);
        seal_add_sealcode0_tv = findViewById(R.id.seal_add_sealcode0_tv);
        seal_add_sealcode1_tv = findViewById(R.id.seal_add_sealcode1_tv);
        seal_add_name_et = findViewById(R.id.seal_add_name_et);
        seal_add_mobile_et = findViewById(R.id.seal_add_mobile_et);
        seal_add_sealcode_cb = findViewById(R.id.seal_add_sealcode_cb);
        seal_add_sealcode_ll = findViewById(R.id.seal_add_sealcode_ll);
        seal_add_sealcode1_ll = findViewById(R.id.seal_add_sealcode1_ll);

        title_back_im.setOnClickListener(this);
        seal_add_starttime_tv.setOnClickListener(this);
        seal_add_endtime_tv.setOnClickListener(this);
        tv_seal_add_start_modify.setOnClickListener(this);
        tv_seal_add_end_modify.setOnClickListener(this);
        seal_add_contact_tv.setOnClickListener(this);
        seal_add_contact_im.setOnClickListener(this);
        findViewById(R.id.seal_add_submit_ll).setOnClickListener(this);

        // Both passcode rows start hidden and the checkbox shows or hides them together; submit
        // reads the passcode fields only while the box is checked.
        seal_add_sealcode_ll.setVisibility(View.GONE);
        seal_add_sealcode1_ll.setVisibility(View.GONE);
        seal_add_sealcode_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                seal_add_sealcode_ll.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                seal_add_sealcode1_ll.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Prepares the shared progress dialog; showMyDialog and hideMyDialog open and close it
        // later.
        createMyDialog("请稍候···");    //dialog

    }

    @Override
    public void initData() {
        // Loads passCode before anything that needs it; sync reads the same key again into its own
        // local variable.
        passCode = SPUtils.getString("passCode", "");

        // The calendars must exist before their times are written into the two time fields.
        initCalendar();
        initCalendar1();

        // Default range is now to exactly one day later, formatted by WKUtils.GetStringDate;
        // submit parses the same text back with WKUtils.GetDateString to compare the two.
        seal_add_starttime_tv.setText(WKUtils.GetStringDate(calendar.getTime()));
        seal_add_endtime_tv.setText(WKUtils.GetStringDate(calendar1.getTime()));

        // The adapter starts empty and shows seals once getSealDetailByUser and the handler have
        // filled the shared list.
        hAdapter = new HAdapter(this,pdfSealModelList);
        seal_add_hlv.setAdapter(hAdapter);
        // Single choice: every flag is cleared before the tapped one is set, so at most one
        // SealModel is checked, and submit takes the first checked one.
        seal_add_hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for(SealModel sealModel : hAdapter.list){
                    sealModel.setChecked(false);
                }
                hAdapter.getItem(position).setChecked(true);
                hAdapter.notifyDataSetChanged();
            }
        });

        // The dialog stays up through sync; it is hidden by whichever path ends the seal loading,
        // whether error, empty result or handler message.
        showMyDialog();

        sync();
    }

    @Override
    public void onClick(View view) {
        // Dispatches every click listener set in initView by view id.
        int id = view.getId();
        if (id == R.id.title_back_im) {
            finish();
        } else if (id == R.id.seal_add_starttime_tv) {
            // Start-time picker; only onSure writes the text field, and onChanged is empty, so
            // scrolling the wheels changes nothing until the user confirms.
            DatePickDialog dialog = new DatePickDialog(this);
            dialog.setYearLimt(5);
            dialog.setTitle("选择起始时间");
            dialog.setType(DateType.TYPE_ALL);
            dialog.setMessageFormat("yyyy-MM-dd HH:mm");
            dialog.setOnChangeLisener(new OnChangeLisener() {
                @Override
                public void onChanged(Date date) {

                }
            });
            dialog.setOnSureLisener(new OnSureLisener() {
                @Override
                public void onSure(Date date) {
                    seal_add_starttime_tv.setText(WKUtils.GetStringDate(date));
                }
            });
            dialog.show();
        } else if (id == R.id.seal_add_endtime_tv) {
            // End-time picker, set up the same way as the start-time picker but writing to the
            // end-time field.
            DatePickDialog dialog1 = new DatePickDialog(this);
            dialog1.setYearLimt(5);
            dialog1.setTitle("选择截止时间");
            dialog1.setType(DateType.TYPE_ALL);
            dialog1.setMessageFormat("yyyy-MM-dd HH:mm");
            dialog1.setOnChangeLisener(new OnChangeLisener() {
                @Override
                public void onChanged(Date date) {

                }
            });
            dialog1.setOnSureLisener(new OnSureLisener() {
                @Override
                public void onSure(Date date) {
                    seal_add_endtime_tv.setText(WKUtils.GetStringDate(date));
                }
            });
            dialog1.show();
        } else if (id == R.id.tv_seal_add_start_modify) {
            // The modify labels reuse the time fields' own click handling through performClick, so
            // both open the same picker.
            seal_add_starttime_tv.performClick();
        } else if (id == R.id.tv_seal_add_end_modify) {
            seal_add_endtime_tv.performClick();
        } else if (id == R.id.seal_add_contact_tv || id == R.id.seal_add_contact_im) {
            // A new popup is built on every tap, so its adapter always wraps whatever list
            // contactList currently refers to.
            initPowindow();
            // 隐藏输入法
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard before the dropdown is anchored under the contact field.
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            //  显示pop
            View parentView = findViewById(R.id.seal_add_contact_tv);
            pop.showAsDropDown(parentView,0,0);

            // Turns the arrow icon; the popup's dismiss listener turns it back.
            SyncUtils.openRotation(seal_add_contact_im,200);
        } else if (id == R.id.seal_add_submit_ll) {
            // Validation runs in this order: name, mobile, time order, passcode (only if checked),
            // then a selected seal. The first failure shows a toast and returns without sending
            // anything.
            String seal_add_name = seal_add_name_et.getText().toString().trim();
            String seal_add_mobile = seal_add_mobile_et.getText().toString().trim();
            String seal_add_starttime = seal_add_starttime_tv.getText().toString().trim();
            String seal_add_endtime = seal_add_endtime_tv.getText().toString().trim();
            String seal_add_sealcode0 = seal_add_sealcode0_tv.getText().toString().trim();
            String seal_add_sealcode1 = seal_add_sealcode1_tv.getText().toString().trim();

            // Stays empty when the passcode checkbox is unchecked, and that empty value is sent.
            String authCode = "";
            if(TextUtils.isEmpty(seal_add_name)){
                Toast.makeText(getApplicationContext(),"请填写姓名",Toast.LENGTH_SHORT).show();
                return;
            }
            if(TextUtils.isEmpty(seal_add_mobile)){
                Toast.makeText(getApplicationContext(),"请填写手机号",Toast.LENGTH_SHORT).show();
                return;
            }
            // Only a start strictly after the end is rejected; equal start and end pass, because
            // after returns false for equal dates.
            if(WKUtils.GetDateString(seal_add_starttime).after(WKUtils.GetDateString(seal_add_endtime))) {
                Toast.makeText(getApplicationContext(), "时间填写错误", Toast.LENGTH_SHORT).show();
                return;
            }

            if(seal_add_sealcode_cb.isChecked()){
                if(TextUtils.isEmpty(seal_add_sealcode0)){
                    Toast.makeText(getApplicationContext(),"请填写口令",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(seal_add_sealcode1)){
                    Toast.makeText(getApplicationContext(),"请填写确认口令",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!TextUtils.equals(seal_add_sealcode0,seal_add_sealcode1)){
                    Toast.makeText(getApplicationContext(),"两次授权口令不同", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both entries are known to be non-empty and equal at this point, so either one
                // can be sent.
                authCode = seal_add_sealcode0;
            }

            // Takes the first checked seal; the item-click handler ensures there is at most one.
            SealModel pdfSealModel = null;
            for(SealModel sealModel : hAdapter.list){
                if(sealModel.isChecked()){
                    pdfSealModel = sealModel;
                    break;
                }
            }
            if(pdfSealModel == null){
                Toast.makeText(getApplicationContext(),"请选择一个签章进行授权",Toast.LENGTH_SHORT).show();
                return;
            }
            showMyDialog();
            // Sends the seal detail id and seal id from the chosen seal's DataBean, together with
            // the recipient, the passcode and the raw time strings from the fields.
            SendRequest.sealAuth(getApplicationContext(),pdfSealModel.getDataBean().getSealDetailId(),passCode,pdfSealModel.getDataBean().getSealId(),seal_add_name,seal_add_mobile
            ,authCode,seal_add_starttime,seal_add_endtime, new MOkCallBack() {
                @Override
                public void onSuccess(String response) {
                    if(isDestroyed){
                        return;
                    }
                    hideMyDialog();
                    Log.e("wkSuccess",response);
                    // A body containing an HTML tag is taken as a server error page rather than
                    // JSON, so it is not parsed.
                    if(response.contains("<html>")){
                        Toast.makeText(SealAddActivity.this,"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MainBean mBean = JSON.parseObject(response,MainBean.class);
                    // Status 0 means the authorization was stored; the activity then closes, and
                    // any other status shows the server's message.
                    if(mBean.getStatus() == 0){
                        Toast.makeText(getApplicationContext(),"添加成功",Toast.LENGTH_SHORT).show();
                        finish();
                    }else{
                        Toast.makeText(getApplicationContext(),""+mBean.getMsg(),Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    hideMyDialog();
                    Toast.makeText(getApplicationContext(),"请检查网络",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used by both getPermissions and onPermissionsGranted when they
        // open the system contact picker.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                ContentResolver reContentResolverol = getContentResolver();
                Uri contactData = data.getData();
                // The picked contact row supplies the display name and the contact _ID; the phone
                // number comes from a second query.
                Cursor cursor = managedQuery(contactData, null, null, null, null);
                cursor.moveToFirst();
                String username = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String usernumber = null;

                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // Looks up phone rows for that contact id and keeps only the first number; with no
                // number row, the mobile field is set to null text.
                Cursor phone = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                if (phone.moveToNext()) {
                    usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                phone.close();
                seal_add_name_et.setText(username);
                seal_add_mobile_et.setText(usernumber);
            }catch (Exception e){
                Log.e("wkException",e.toString());
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    public void initCalendar() {
        // Current time in the China locale; it becomes the default start time.
        calendar = Calendar.getInstance(Locale.CHINA);
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public void initCalendar1() {
        calendar1 = Calendar.getInstance(Locale.CHINA);
        // Adding one day rolls over months and years, so the last day of a month becomes the first
        // day of the next.
        calendar1.add(Calendar.DATE,1);
        mYear1 = calendar1.get(Calendar.YEAR);
        mMonth1 = calendar1.get(Calendar.MONTH);    //在获取到的月份上未+1
        mDay1 = calendar1.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Reads every signing certificate from the ProviderManager and keeps the one whose subject
     * item (7, 0) equals the stored commonCert. With a match it starts the seal-list and contacts
     * requests; with no match it hides the dialog and reports a missing certificate.
     */
    private void sync(){
        String commonCert = SPUtils.getString("commonCert","");
        String passCode = SPUtils.getString("passCode","");
        try {
            List<Cert> allSignCertList = new ArrayList<>();
            ProviderManager providerManager = CertUtil.getProviderManager(getApplicationContext());
            // Reset runs before the count so getSignCertCount and getSignCert see a fresh provider
            // state.
            providerManager.reset();
            int certCount = providerManager.getSignCertCount();
            for (int i = 0 ; i < certCount;i ++){
                allSignCertList.add(CertUtil.getProviderManager(getApplicationContext()).getSignCert(i));
            }
            for(int i = 0 ; i < allSignCertList.size();i++){
                // The loop does not break, so if several certificates match, the last one wins.
                if(commonCert.equals(allSignCertList.get(i).getSubjectItem(7, 0))){
                    cert = allSignCertList.get(i);
                }
            }


            if(cert != null) {
                getSealDetailByUser(passCode, SyncUtils.getCertCn(cert));
                // Runs alongside the seal request and never hides the dialog, so the dialog's
                // lifetime depends only on the seal path.
                getSealUseRecord(passCode);
            }else{
                hideMyDialog();
                Toast.makeText(getApplicationContext(),"证书不存在",Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            hideMyDialog();
            Log.e("wkException",e.toString());
        }
    }

    /**
     * Removes duplicate contacts that share both name and mobile, keeping the first of each pair
     * in its original order. For example [A/1, B/2, A/1, A/3] becomes [A/1, B/2, A/3]. Each item
     * is compared with every kept item, so the cost grows with the square of the list size.
     */
    public static List<ContactModel> parse(List<ContactModel> list) {
        List<ContactModel> newList = new ArrayList<>();   //新建一个list
        for (ContactModel bean : list) {
            boolean exist = false;  //存在标志，false：不存，true:存在
            for (ContactModel newBean : newList) {
                //在新的list中找到已经存在相同姓名和手机号的bean
                if (newBean.getName().equals(bean.getName()) && newBean.getMobile().equals(bean.getMobile())) {
                    //标志设为true
                    exist = true;
                    //跳出循环
                    break;
                }
            }
            //判断是否存在，如果不存在则添加到新的list中
            if (!exist) {
                newList.add(bean);
            }
        }
        return newList;
    }

    /**
     * Appends each server seal to pdfSealModelList unchecked; if any arrive, the dialog stays up
     * until the certificate lookup answers through the handler.
     */
    private void getSealDetailByUser(String passCode,String certCn){
        SendRequest.getSealDetailByUser(getApplicationContext(), passCode, certCn, new MOkCallBack() {

            @Override
            public void onSuccess(String response) {
                if(isDestroyed){
                    return;
                }

                Log.e("wkSuccess",response);
                if(response.contains("<html>")){
                    hideMyDialog();
                    Toast.makeText(getApplicationContext(),"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    SealDetailByUserBean sealDetailByUserBean = JSON.parseObject(response, SealDetailByUserBean.class);
                    if (sealDetailByUserBean.getStatus() == 0) {
                        // Each seal detail is wrapped in a new SealModel; nothing is shown yet,
                        // because the adapter is only notified after filtering.
                        for(SealDetailByUserBean.DataBean.SealDetail sealDetail : sealDetailByUserBean.getData().getSealDetailList()){
                            SealModel sealModel = new SealModel();
                            sealModel.setDataBean(sealDetail);
                            sealModel.setChecked(false);
                            pdfSealModelList.add(sealModel);
                        }
                        // A non-empty list moves on to the certificate-based filter; an empty one
                        // ends loading with a no-seal toast.
                        if(pdfSealModelList.size() > 0) {
                            //拿到证书，获取证书签名人,并与服务器获取的签章列表判断
                            getSealParserListByCert();
                        }else{
                            hideMyDialog();
                            Toast.makeText(SealAddActivity.this,"您还未办理签章",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        hideMyDialog();
                        Toast.makeText(SealAddActivity.this,"获取签章列表失败",Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    hideMyDialog();
                    Log.e("wkException",e.toString());
                    Toast.makeText(SealAddActivity.this,"数据解析异常，请尝试重新打开",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // On network failure the dialog is hidden here, because the handler will never be
                // reached.
                if(isDestroyed){
                    return;
                }
                hideMyDialog();
                Log.e("wkFailure",e.toString());
                Toast.makeText(getApplicationContext(),"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread, where it is safe
     * to change the list, the adapter and the toasts. Message 0 carries the certificate's seal
     * parsers; message 1 means the lookup failed.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                // Keeps only server seals whose sealSn equals a parser's serial number. For
                // example, server seals S1, S2 and S3 with a parser list holding only S2 leave
                // just S2.
                for(SealModel sealModel : pdfSealModelList){
                    for(ISealParser iSealParser : (List<ISealParser>)msg.obj){
                        if(sealModel.getDataBean().getSealSn().equals(iSealParser.getSerialNumber())){     //sealModel SerialNumber
                            pdfSealModelListContrast.add(sealModel);
                        }
                    }
                }
                hideMyDialog();
                // Refills the list in place so HAdapter, which holds this same object, sees the
                // filtered seals.
                pdfSealModelList.clear();
                pdfSealModelList.addAll(pdfSealModelListContrast);
                hAdapter.notifyDataSetChanged();
                // Reports no seal when nothing matched, even though the server did return seals.
                if(pdfSealModelList.size() == 0){
                    Toast.makeText(SealAddActivity.this,"您还未办理签章",Toast.LENGTH_SHORT).show();
                }
            }else if(msg.what == 1){
                hideMyDialog();

                // On lookup failure no seal is offered at all, so nothing can be submitted.
                pdfSealModelList.clear();
                hAdapter.notifyDataSetChanged();

                Toast.makeText(SealAddActivity.this,"签章服务器获取签章列表失败，请尝试重新打开",Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void getSealParserListByCert(){
        // Looks up the seals bound to the chosen certificate; both callbacks only post messages,
        // so all list and UI work happens in the handler.
        new GetSeSealByCert(this).CreateSeal(cert, false, new ISealListListener() {
            @Override
            public void onSealListSuccess(List<ISealParser> list) {
                Message message = new Message();
                message.what = 0;
                message.obj = list;
                handler.sendMessage(message);
            }

            @Override
            public void onSealListFailed() {
                handler.sendEmptyMessage(1);
            }
        });
    }


    /**
     * Filled by getSealUseRecord, which replaces it with the parse result; initPowindow binds a
     * new adapter to it each time.
     */
    private List<ContactModel> contactList = new ArrayList<>();  //  常用联系人
    private void initPowindow(){
        // A new popup on every call: focusable and touchable outside, with a non-null background
        // drawable so that touches outside it dismiss it.
        pop = new PopupWindow(this);
        View view = getLayoutInflater().inflate(R.layout.pop_contact, null);

        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        pop.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        pop.setBackgroundDrawable(new BitmapDrawable());

        // Every dismissal, however it happens, returns the arrow icon to its original angle.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                SyncUtils.closeRotation(seal_add_contact_im,200);
            }
        });

        pop_contact_lv = view.findViewById(R.id.pop_contact_lv);
        pop_contact_ll = view.findViewById(R.id.pop_contact_ll);
        // Taps on this container close the popup.
        pop_contact_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });
        pop_contact_tv = view.findViewById(R.id.pop_contact_tv);
        // Dismisses the popup first, then opens the system contact picker, asking for
        // READ_CONTACTS if needed.
        pop_contact_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                getPermissions();
            }
        });

        contactAdapter = new ContactAdapter(this,contactList);

        pop_contact_lv.setAdapter(contactAdapter);

        pop_contact_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the tapped contact's name and mobile into the form, replacing what was
                // typed.
                pop.dismiss();
                seal_add_name_et.setText(contactList.get(position).getName());
                seal_add_mobile_et.setText( contactList.get(position).getMobile());
            }
        });

        SyncUtils.setHeight(pop_contact_lv,3);

    }

    /**
     * Shows name and mobile rows for the frequent-contacts popup from the list it is given; a null
     * list counts as empty.
     */
    private static class ContactAdapter extends BaseAdapter {

        private Context mContext;
        private List<ContactModel> list;

        public ContactAdapter(Context mContext,List<ContactModel> list){
            this.mContext = mContext;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public ContactModel getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is allocated on every call but replaced by the tagged one when a row
            // view is recycled.
            ViewHolder viewHolder = new ViewHolder();

            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_contact,null);

                viewHolder.item_contact_name_tv = convertView.findViewById(R.id.item_contact_name_tv);
                viewHolder.item_contact_mobile_tv = convertView.findViewById(R.id.item_contact_mobile_tv);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }
            viewHolder.item_contact_name_tv.setText(getItem(position).getName());
            viewHolder.item_contact_mobile_tv.setText(getItem(position).getMobile());

            return convertView;
        }
        private class ViewHolder{
            TextView item_contact_name_tv;
            TextView item_contact_mobile_tv;
        }
    }

    /**
     * Renders each seal's image with a checkbox for its name and checked state. Its list is the
     * activity's pdfSealModelList, which the activity also reads directly for the selection.
     */
    private static class HAdapter extends BaseAdapter{

        private Context mContext;
        private List<SealModel> list;
        public HAdapter(Context mContext,List<SealModel> list){
            this.mContext = mContext;
            this.list = list;
        }
        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public SealModel getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder();

            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_seal_add,null);

                viewHolder.item_seal_add_im = convertView.findViewById(R.id.item_seal_add_im);
                viewHolder.item_seal_add_cb = convertView.findViewById(R.id.item_seal_add_cb);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }
            try{
                // picPath is URL-decoded as UTF-8, then Base64-decoded with NO_WRAP, giving the
                // raw image bytes.
                byte[] bitmapArray = android.util.Base64.decode(URLDecoder.decode(getItem(position).getDataBean().getPicPath(),"UTF-8"), android.util.Base64.NO_WRAP);
                Bitmap b;
                // Below API 21 the image is decoded in two passes: the first reads only the
                // bounds, then a sample size is computed from them, with -1 and 128 * 128, and
                // used to decode a smaller bitmap.
                if (Build.VERSION.SDK_INT < 21) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bitmapArray, 0,
                            bitmapArray.length, options);
                    options.inSampleSize = BitmapManager.computeSampleSize(
                            options, -1, 128 * 128);
                    options.inJustDecodeBounds = false;
                    b = BitmapFactory.decodeByteArray(bitmapArray, 0,
                            bitmapArray.length, options);
                } else {
                    b = BitmapFactory.decodeByteArray(bitmapArray, 0,
                            bitmapArray.length);
                }
                viewHolder.item_seal_add_im.setImageBitmap(b);
            }catch (Exception e){
                e.printStackTrace();
            }
            viewHolder.item_seal_add_cb.setText(getItem(position).getDataBean().getSealName());
            // The checkbox only mirrors the model's flag; selection itself is changed by the
            // list's item-click handler.
            viewHolder.item_seal_add_cb.setChecked(getItem(position).isChecked());
            return convertView;
        }

        private class ViewHolder{
            ImageView item_seal_add_im;
            CheckBox item_seal_add_cb;
        }
    }

    //获取常用联系人
    private void getSealUseRecord(String passCode){
        // The frequent-contacts URL is MyUrl's contact endpoint with passCode appended as a query
        // parameter.
        String url = MyUrl.getInstance(getApplicationContext()).getContextPerson()+"?passCode="+passCode;
        SendRequest.getSealUseRecord(url, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                if(isDestroyed){
                    return;
                }
                Log.e("wkSuccess",response);

                // An HTML error page only shows a toast; the popup keeps its previous contacts.
                if(response.contains("<html>")){
                    Toast.makeText(getApplicationContext(),"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                    return;
                }

                GetSealUseRecordBean getSealUseRecordBean = JSON.parseObject(response,GetSealUseRecordBean.class);
                if(getSealUseRecordBean.getStatus() == 0){
                    // Status 0 replaces the old contacts. An entry whose getToUser throws, for
                    // example because it is null, is skipped by the inner catch without dropping
                    // the others.
                    contactList.clear();
                    for(GetSealUseRecordBean.DataBean dataBean :getSealUseRecordBean.getData()){
                        try {
                            ContactModel contactModel = new ContactModel();
                            contactModel.setName(dataBean.getToUser().getName());
                            contactModel.setMobile(dataBean.getToUser().getPhoneNumber());
                            contactList.add(contactModel);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Assigns a new de-duplicated list; popups opened from now on bind to it,
                    // because initPowindow builds its adapter then.
                    contactList = parse(contactList);
                }else{
                    Toast.makeText(getApplicationContext(),"获取常用联系人失败",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Throwable e) {
                if(isDestroyed){
                    return;
                }
                Log.e("wkFailure",e.toString());
                Toast.makeText(getApplicationContext(),"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Request code that EasyPermissions reports back when READ_CONTACTS is requested.
     */
    private final static int PERMISSION = 101;
    private String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
    @SuppressLint("MissingPermission")
    private void getPermissions() {
        // With READ_CONTACTS already granted the picker opens at once; otherwise the permission
        // request runs and onPermissionsGranted opens the same picker with request code 1.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 1);

        } else {
            EasyPermissions.requestPermissions(this, "需以下权限才能正常使用", PERMISSION, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Any denial opens a dialog built from the to-setting layout instead of the picker.
        showToSettingDialog();
    }

    private void showToSettingDialog() {
        // The dialog gets only a custom view, with no builder buttons, so any actions come from
        // that layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View toSettingView = LayoutInflater.from(this).inflate(R.layout.layout_to_setting_dialog, null);
        builder.setView(toSettingView);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
