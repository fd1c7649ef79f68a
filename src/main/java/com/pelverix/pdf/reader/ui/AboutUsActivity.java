/*
 * Fills the about screen from the application's PDF configuration: the app name with its version,
 * and the seal component's version labelled by edition.
 */
package com.pelverix.pdf.reader.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.PDFApplication;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.base.BaseActivity;

public class AboutUsActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onBeforeSetContentLayout() {
        super.onBeforeSetContentLayout();
    }


    @Override
    public void initView() {
        IPDFConfig config = PDFApplication.getConfig();

        // Example: a name X with version 1.2 is shown as "X V1.2".
        String appName = config.getAPPName() + " V" + config.getAPPVersion();
        String sealVer = "单机版 V" + config.getSealVersion();
        // Edition 1 gets the standalone ("单机版") label. Every other value, not only one specific
        // number, is labelled as the network edition.
        if (1 != config.getSealEdition()) {
            sealVer = "网络版 V" + config.getSealVersion();
        }

        ((TextView) findViewById(R.id.tv_about_us_app_name)).setText(appName);
        ((TextView) findViewById(R.id.tv_about_us_seal_version)).setText(sealVer);
        ((TextView) findViewById(R.id.tv_about_us_copyright)).setText("版权所有:Example Corp");
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
