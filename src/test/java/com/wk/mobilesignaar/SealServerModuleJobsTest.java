package com.wk.mobilesignaar;

import static com.wk.mobilesignaar.SealModuleJobsTest.loggedIn;
import static com.wk.mobilesignaar.SealModuleJobsTest.next;
import static com.wk.mobilesignaar.SealModuleJobsTest.order;
import static com.wk.mobilesignaar.SealModuleJobsTest.orderRow;
import static com.wk.mobilesignaar.SealModuleJobsTest.scanned;
import static com.wk.mobilesignaar.SealModuleJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.GridView;

import com.quasadex.base.ConfigManager;
import com.quasadex.pdf.seal.IPDFConfig;
import com.wk.mobilesign.Start;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesignaar.utils.SPUtils;

import java.io.OutputStream;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Backend;
import stubs.server.Ca;
import stubs.server.Main;
import stubs.server.Seal;

/**
 * The seal module's jobs that reach the seal-making server, whose address is the resource
 * BaseSEALURL (127.0.0.1:8090): the stand-in servers run on that port (waiting while another run
 * holds it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SealServerModuleJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        for (long end = System.currentTimeMillis() + 600000; ; Thread.sleep(1000)) {
            try {
                SealModuleJobsTest.point(Main.start(Main.DEFAULT_PORT));
                return;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @AfterClass
    public static void stop() {
        Main.stop();
    }

    /** The start's seal settings (sealConfig.property): the stand-in seal server, edition 2, its CA. */
    @Before
    public void settings() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Properties p = new Properties();
        p.setProperty(ConfigManager.BASE_SEAL_EDITION, "2");
        p.setProperty(ConfigManager.SEAL_SERVER_NET_URL, "http://127.0.0.1:" + Main.DEFAULT_PORT + "/WYSealService/interface");
        p.setProperty("cert.localverify.chaincount", "1");
        p.setProperty("cert.localverify.chaincount.1", Base64.getEncoder().encodeToString(Main.ca().caCert(false).getEncoded()));
        try (OutputStream out = ctx.openFileOutput("sealConfig.property", Context.MODE_PRIVATE)) {
            p.store(out, null);
        }
        com.quasadex.seseal.Config.mContext = ctx;
        IPDFConfig.Factory.reset();
    }

    /**
     * Job 16, then job 3: a user not yet verified scans a real-name order: a certificate is
     * enrolled into a soft keystore and bound, the order's seal picture becomes their seal; then
     * they stamp an order with it: the seal hash is signed, the stamp recorded and its use logged.
     */
    @Test
    public void job16_realNameReceipt_job3_stamp() throws Exception {
        loggedIn("", false, false, false);
        assertEquals("0", SPUtils.getString("userIdentity", ""));
        KeyPair keys = Main.ca().rsaKeyPair();
        String signCert = Base64.getEncoder().encodeToString(Main.ca().issue(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()),
                new X500Name("CN=孙实名,GIVENNAME=孙实名,C=CN"), Ca.SIGN_USAGE).getEncoded());
        String receipt = order("opType", "14", "appName", "实名平台", "userId", "everybody", "signCert", signCert,
                "sealImgB64Array", Base64.getEncoder().encodeToString(Seal.picture())).getString("serviceNo");
        Activity identity = scanned(receipt);
        identity.findViewById(R.id.tv_identity_confirm).performClick();
        next(identity);
        Start.until(() -> "1".equals(SPUtils.getString("userIdentity", "")));
        assertEquals("孙实名", SPUtils.getString("commonCert", ""));
        assertTrue(Backend.table("seals").stream().anyMatch(s -> "孙实名".equals(s.getString("certCN"))));

        String stamp = order("opType", "2", "appName", "合同系统", "userId", SPUtils.getString("userId", ""),
                "originalB64", Base64.getEncoder().encodeToString("合同".getBytes("UTF-8"))).getString("serviceNo");
        Activity seal = scanned(stamp);
        GridView grid = seal.findViewById(R.id.gv_seal_left);
        Start.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        Start.show(seal);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        seal.findViewById(R.id.tv_seal_left_confirm).performClick();
        Start.until(() -> "sealed".equals(orderRow(stamp).getString("state")));
        Start.until(() -> !Backend.table("sealLogs").isEmpty());
    }
}
