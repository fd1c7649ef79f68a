/*
 * Shows a guide screen that offers a skip action or two ways to create a seal, photo or album.
 * Either seal choice opens NewSealActivity with userType 1 and a type extra that tells the two
 * apart. Every choice, skip included, finishes this screen.
 */
package com.wk.mobilesign.activity.Guide;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesignaar.activity.SignatureManage.NewSealActivity;

public class ComSealGuideActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvSkip;
    private LinearLayout llTakePhoto, llAlbumChoose;

    @Override
    public int intiLayout() {
        return R.layout.activity_com_seal_guide;
    }

    @Override
    public void initView() {
        tvSkip = (TextView) findViewById(R.id.tv_com_seal_guide_skip);
        llTakePhoto = (LinearLayout) findViewById(R.id.ll_com_seal_guide_take_photo);
        llAlbumChoose = (LinearLayout) findViewById(R.id.ll_com_seal_guide_album_choose);

        tvSkip.setOnClickListener(this);
        llTakePhoto.setOnClickListener(this);
        llAlbumChoose.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view) {
        // Each branch ends in finish(), so leaving NewSealActivity does not return to this guide.
        // The photo choice sends type 1 and the album choice sends type 2, both with userType 1.
        switch (view.getId()) {
            case R.id.tv_com_seal_guide_skip:
                finish();
                break;
            case R.id.ll_com_seal_guide_take_photo:
                startActivity(new Intent(ComSealGuideActivity.this, NewSealActivity.class)
                        .putExtra("userType", 1)
                        .putExtra("type", 1));
                finish();
                break;
            case R.id.ll_com_seal_guide_album_choose:
                startActivity(new Intent(ComSealGuideActivity.this, NewSealActivity.class)
                        .putExtra("userType", 1)
                        .putExtra("type", 2));
                finish();
                break;
        }
    }
}
