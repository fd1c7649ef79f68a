/*
 * Hosts seal selection as two tabs, each backed by a fragment held in fragmentArr. initData copies
 * the launch extras into one Bundle, hides the right tab for unit users and shows the left
 * fragment. onClick switches tabs through changeFragment, which hides the current fragment, adds
 * or shows the chosen one, and records it in position. A third control opens
 * SignatureManageActivity instead of switching tabs.
 */
package com.wk.mobilesignaar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.fragment.SealLeftFragment;
import com.wk.mobilesignaar.fragment.SealRightFragment;

import java.io.Serializable;

public class SealActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Index 0 is SealLeftFragment and index 1 is SealRightFragment; both are created once in
     * initData and reused on every tab switch.
     */
    private Fragment[] fragmentArr = new Fragment[2];
    /**
     * Index of the fragment currently shown; -1 means none has been added yet, so changeFragment
     * has nothing to hide.
     */
    private int position = -1;
    /**
     * One Bundle shared by both fragments, holding every intent extra they need.
     */
    private Bundle bundle;

    private String passCode = "";
    private String commonCert = "";
    private String serviceNo = "";
    private String pdfJson = "";
    private String userType = "0";//0个人、1单位
    private String userId = "";
    /**
     * Stays -1 when the launching intent carries no opType.
     */
    private int opType=-1;
    private Serializable authSealSNSet;

    private TextView tvLeft;
    private TextView tvRight;
    private TextView tv_seal_manage;

    @Override
    public int intiLayout() {
        return R.layout.activity_seal;
    }

    @Override
    public void initView() {
        tvLeft = findViewById(R.id.tv_seal_left);
        tvRight = findViewById(R.id.tv_seal_right);
        tv_seal_manage=findViewById(R.id.tv_seal_manage);

        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        tv_seal_manage.setOnClickListener(this);

    }

    @Override
    public void initData() {
        passCode = getIntent().getStringExtra("passCode");
        commonCert = getIntent().getStringExtra("commonCert");
        serviceNo = getIntent().getStringExtra("serviceNo");
        pdfJson = getIntent().getStringExtra("pdfJson");
        authSealSNSet = getIntent().getSerializableExtra("authSealSNSet");
        userType = getIntent().getStringExtra("userType");
        userId = getIntent().getStringExtra("userId");
        opType = getIntent().getIntExtra("opType",-1);

        // Unit users ("1") get only the left tab, relabelled as unit seals; the seal management
        // link appears only when the ms_add_seal_manage string resource is "1".
        if (userType.equals("1")) {
            tvLeft.setText("单位印章");
            tvRight.setVisibility(View.GONE);
            if(getString(R.string.ms_add_seal_manage).equals("1")){
                tv_seal_manage.setVisibility(View.VISIBLE);
            }
        }


        fragmentArr[0] = new SealLeftFragment();
        fragmentArr[1] = new SealRightFragment();

        bundle = new Bundle();
        bundle.putString("passCode", passCode);
        bundle.putString("commonCert", commonCert);
        bundle.putString("serviceNo", serviceNo);
        bundle.putString("pdfJson", pdfJson);
        bundle.putSerializable("authSealSNSet", authSealSNSet);
        bundle.putString("userId", userId);
        bundle.putInt("opType",opType);
        bundle.putString("userType", userType);
        // Only the left fragment gets arguments up front; the right one receives the same bundle
        // on its first tab click, before it is added.
        fragmentArr[0].setArguments(bundle);

        // Shows the left fragment first; tab colours are left unchanged here and are set only in
        // onClick.
        changeFragment(0);


    }

    private void changeFragment(int n) {
        // Re-selecting the visible tab does nothing. Example: with position 0 and n 1, fragment 0
        // is hidden, fragment 1 is added to fl_seal on first use or just shown later, and position
        // becomes 1.
        if (n == position) {
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (position != -1) {
            fragmentTransaction.hide(fragmentArr[position]);
        }

        if (fragmentArr[n].isAdded()) {
            fragmentTransaction.show(fragmentArr[n]);
        } else {
            fragmentTransaction.add(R.id.fl_seal, fragmentArr[n]).show(fragmentArr[n]);
        }
        // commitAllowingStateLoss lets the switch go through even after the activity state is
        // saved, though such a change can be lost if the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
        position = n;
    }

    /**
     * Resets both tabs to dark text on white so onClick can then highlight just the chosen one.
     */
    private void setAllUnselect() {
        tvLeft.setTextColor(getResources().getColor(R.color.color_333));
        tvRight.setTextColor(getResources().getColor(R.color.color_333));
        tvLeft.setBackgroundColor(getResources().getColor(R.color.white));
        tvRight.setBackgroundColor(getResources().getColor(R.color.white));
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_seal_left) {
            fragmentArr[0].setArguments(bundle);
            changeFragment(0);
            setAllUnselect();
            tvLeft.setTextColor(getResources().getColor(R.color.white));
            tvLeft.setBackgroundColor(getResources().getColor(R.color.yellow_main));
        } else if (id == R.id.tv_seal_right) {
            fragmentArr[1].setArguments(bundle);
            changeFragment(1);
            setAllUnselect();
            tvRight.setTextColor(getResources().getColor(R.color.white));
            tvRight.setBackgroundColor(getResources().getColor(R.color.yellow_main));
        } else if (id == R.id.tv_seal_manage) {
            // Opens seal management with the scan extra "0"; this control does not switch
            // fragments.
            startActivity(new Intent(this, SignatureManageActivity.class).putExtra("scan","0"));
        }
    }
}
