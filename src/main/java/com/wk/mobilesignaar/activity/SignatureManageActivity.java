/*
 * Hosts SignatureManageFragment in signature_manage_fl and passes it the caller's "scan" extra as
 * a fragment argument.
 */
package com.wk.mobilesignaar.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.fragment.SignatureManage.SignatureManageFragment;

public class SignatureManageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_manage);
        SignatureManageFragment signatureManageFragment = new SignatureManageFragment();
        Bundle bundle = new Bundle();
        String scan = getIntent().getStringExtra("scan");
        // A missing or empty extra leaves the bundle without a "scan" key, so the fragment still
        // receives a non-null but empty arguments bundle.
        if(!TextUtils.isEmpty(scan)){
            bundle.putString("scan",scan);
        }
        signatureManageFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.signature_manage_fl ,signatureManageFragment).commit();
    }
}
