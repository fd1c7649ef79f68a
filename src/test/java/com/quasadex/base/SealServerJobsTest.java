/*
 * Tests SealManager, ConfigManager and the online signature verifier against a local HTTP server
 * that Main starts with its own CA. A class-wide setup starts the server and issues one user
 * certificate. Each test rewrites sealConfig.property through settings() and then builds its
 * managers from that context. Seals made by serverSeal are parsed, checked, verified or embedded
 * in signatures. install() runs the SMS install flow, so several tests work with a freshly
 * provisioned device certificate. logsInWithCertificate restarts the server, which replaces the
 * static fields for every test that runs after it.
 */
package com.quasadex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.quasadex.base.server.ResponseDataException;
import com.quasadex.seseal.SealInfo;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ProviderManager;
import com.quasadex.base.server.ServerResponseException;
import com.quasadex.base.server.request.LogRequest;
import com.quasadex.seseal.Config;
import com.quasadex.seseal.IDoSign;
import com.quasadex.seseal.Signature;
import com.quasadex.seseal.gm.signature.GMSignatureUtil;
import com.quasadex.seseal.tx.seal.TXSealUtil;
import com.quasadex.seseal.verify.result.ResultDetail;
import com.quasadex.seseal.verify.signature.SignatureVerifyFactory;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org3.bouncycastle.util.encoders.Base64;

import stubs.server.Ca;
import stubs.server.Main;
import stubs.server.Seal;

/** The seal server jobs of SealManager, ConfigManager and the online signature verifier, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
// the plain application: the app's own (MyApplication) loads certificates and seals on a thread of its own at start
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SealServerJobsTest {
    /**
     * Milliseconds in a day. Seals are valid from now minus DAY to now plus DAY, so a check at now
     * minus 2·DAY falls before the validity start.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * base is the HTTP root built from the port Main.start returns; net is the seal service
     * interface under it.
     */
    static String base, net;
    static KeyPair userKeys;
    static X509Certificate user;

    @BeforeClass
    public static void server() throws Exception {
        base = "http://127.0.0.1:" + Main.start(0);
        net = base + "/WYSealService/interface";
        // Holds an RSA key pair and a CA-issued signing certificate for it, shared by serverSeal
        // and verifiesSignatureOnline.
        userKeys = Main.ca().rsaKeyPair();
        user = Main.ca().issue(SubjectPublicKeyInfo.getInstance(userKeys.getPublic().getEncoded()),
                new X500Name("CN=张三,GIVENNAME=张三,OU=测试部,O=示例公司,C=CN"), Ca.SIGN_USAGE);
    }

    @AfterClass
    public static void stop() {
        Main.stop();
    }

    /** sealConfig.property as the start writes it: the stand-in server's addresses. */
    static Context settings(String edition) throws Exception {
        // Each call overwrites the same private file, so calling settings again with another
        // edition switches an existing manager's mode, as listsAndFetchesSealsOfCertificate relies
        // on.
        Context ctx = RuntimeEnvironment.getApplication();
        Properties p = new Properties();
        p.setProperty(ConfigManager.BASE_SEAL_EDITION, edition);
        p.setProperty(ConfigManager.SEAL_SERVER_NET_URL, net);
        p.setProperty(ConfigManager.SEAL_SERVER_SINGLE_URL, base + "/TXSealRegister/interface");
        p.setProperty(ConfigManager.SEAL_TIME_STAMP_URL, base + "/tsa");
        p.setProperty(ConfigManager.SEAL_TIME_SHOW_ENABLE, "0");
        p.setProperty(ConfigManager.SEAL_TIME_FONT_COLOR, "00FF00");
        // The local chain list holds exactly one entry, the server CA's certificate.
        p.setProperty("cert.localverify.chaincount", "1");
        p.setProperty("cert.localverify.chaincount.1", Base64.toBase64String(Main.ca().caCert(false).getEncoded()));
        try (OutputStream out = ctx.openFileOutput("sealConfig.property", Context.MODE_PRIVATE)) {
            p.store(out, null);
        }
        return ctx;
    }

    static String serverSeal(int format) throws Exception {
        long now = System.currentTimeMillis();
        // The format argument is 0 for the status test and 1 for both verification tests.
        return Main.seal().makeSeal(user, "合同专用章", "示例公司", "张三", 1, now - DAY, now + DAY, Seal.picture(), format);
    }

    @Test
    public void loadsServerSettingsAndKeepsLocalOnes() throws Exception {
        ConfigManager config = new ConfigManager(settings("2"));
        // With edition 2, the values loaded from the server win over the local file: time display
        // is on and the colour is 0xFF0000, although the file says 0 and 00FF00.
        ConfigManager.loadServerConfig();
        assertEquals(base + "/tsa", ConfigManager.getSealTimestampUrl());
        assertTrue(ConfigManager.getShowTime());
        assertEquals(0xFF0000, ConfigManager.getSealTimeFontColor());
        assertEquals(16, ConfigManager.getSealTimeFontSize());

        // After the local edition is set to 1, the getters fall back to the file's own values:
        // time display off and colour 0x00FF00.
        config.setLocalKeyValue(ConfigManager.BASE_SEAL_EDITION, "1");
        assertEquals("1", new ConfigManager(RuntimeEnvironment.getApplication()).getLocalKeyValue(ConfigManager.BASE_SEAL_EDITION));
        assertEquals(1, ConfigManager.getSealEdition());
        assertEquals(false, ConfigManager.getShowTime());
        assertEquals(0x00FF00, ConfigManager.getSealTimeFontColor());
        assertEquals("1.0", config.getLocalKeyValue(ConfigManager.BASE_SEAL_VERSION));
    }

    @Test
    public void readsSealStatus() throws Exception {
        SealManager manager = new SealManager(settings("2"));
        String sn = new TXSealUtil().parseSeal(serverSeal(0)).getSealSerialNumber();
        // Status is 1 when checked now. It is 4 when checked two days back, before the seal's
        // start, and 2 after the server marks it so.
        assertEquals(1, manager.getSealStatusInSealServer(sn, System.currentTimeMillis()));
        assertEquals(4, manager.getSealStatusInSealServer(sn, System.currentTimeMillis() - 2 * DAY));
        Main.seal().setStatus(sn, 2);
        assertEquals(2, manager.getSealStatusInSealServer(sn, System.currentTimeMillis()));
        try {
            // An unknown serial number is not a status result; it throws ServerResponseException
            // with error 6.
            manager.getSealStatusInSealServer("404", System.currentTimeMillis());
            fail("status of an unknown seal");
        } catch (ServerResponseException e) {
            assertEquals(6, e.getError());
        }
    }

    @Test
    public void sendsOperationLog() throws Exception {
        LogRequest log = new LogRequest();
        log.setOpType("1");
        log.setSealSN("1001");
        // Space, plus, percent, slash and equals characters check that the fields reach the server
        // unchanged through request encoding.
        log.setDocName("合同 +1%.pdf");
        log.setSealResult("MIIB+/=");
        new SealManager(settings("2")).logToSealServer(log);
        // Reads the last log the server recorded, so logs left by earlier tests do not interfere.
        Map<String, String> got = Main.seal().logs().get(Main.seal().logs().size() - 1);
        assertEquals("1", got.get("opType"));
        assertEquals("合同 +1%.pdf", got.get("docName"));
        assertEquals("MIIB+/=", got.get("sealResult"));
    }

    @Test
    public void requestsInstallCodeBySms() throws Exception {
        new SealManager(settings("2")).getInstallCode("13800000001");
        String code = Main.seal().sentCode("13800000001");
        assertNotNull(code);
        assertEquals(8, code.length());
    }

    @Test
    public void verifiesSealOnServer() throws Exception {
        SealManager manager = new SealManager(settings("2"));
        String seal = serverSeal(1);
        manager.verifySealInServer(seal, 1, new Date());
        byte[] tampered = Base64.decode(seal);
        // Flips the lowest bit of the tenth byte from the end. The server must then reject the
        // seal with its tampering message rather than accept it.
        tampered[tampered.length - 10] ^= 1;
        try {
            manager.verifySealInServer(Base64.toBase64String(tampered), 1, new Date());
            fail("tampered seal verified");
        } catch (ResponseDataException e) {
            assertEquals("签章已被篡改", e.getMessage());
        }
    }

    /** The key and seals of a new SMS account, installed from the code the server texted, as the app installs them. */
    public static Cert install(Context ctx, String phone) throws Exception {
        // Grants the phone-state permission and fixes ANDROID_ID before installing, giving the
        // install a fixed device identity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        android.provider.Settings.Secure.putString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        SealManager manager = new SealManager(ctx);
        manager.getInstallCode(phone);
        // The code texted by getInstallCode is read back from the server and fed to installSeal,
        // so these two calls must run in this order.
        manager.installSeal(Main.seal().sentCode(phone));
        return signCert(ctx, phone);
    }

    /**
     * Scans the provider's signing certificates for one whose GIVENNAME equals the phone number,
     * and fails the test with an AssertionError if none matches.
     */
    static Cert signCert(Context ctx, String phone) throws Exception {
        ProviderManager devices = ProviderManager.Factory.getInstance(ctx);
        for (int i = 0; i < devices.getSignCertCount(); i++) {
            if (devices.getSignCert(i).getSubjectDN().getItem("GIVENNAME", 0).equals(phone)) {
                return devices.getSignCert(i);
            }
        }
        throw new AssertionError("no certificate for " + phone);
    }

    @Test
    public void logsInWithCertificate() throws Exception {
        Context ctx = settings("2");
        SealManager manager = new SealManager(ctx);
        Cert cert = install(ctx, "13800000002");
        manager.loginService(cert, net);

        // a certificate the server's CA did not issue: a server with a new CA
        Main.stop();
        // The restart creates a new CA and port and reassigns the static fields. The certificate
        // issued by the old CA is then refused with error 4.
        server();
        try {
            manager.loginService(cert, net);
            fail("logged in with a foreign certificate");
        } catch (ServerResponseException e) {
            assertEquals(4, e.getError());
        }
    }

    @Test
    public void requestsInstallCodeByCertificate() throws Exception {
        Context ctx = settings("2");
        SealManager manager = new SealManager(ctx);
        String code = manager.getInstallCodeByCert(install(ctx, "13800000003"), null);
        assertEquals(8, code.length());
    }

    @Test
    public void listsAndFetchesSealsOfCertificate() throws Exception {
        Context ctx = settings("1");
        SealManager manager = new SealManager(ctx);
        Cert cert = install(ctx, "13800000005");
        // With edition 1, the list comes from the device: one seal named after the phone number.
        List<SealInfo> onDevice = manager.getSealListByCert(cert);
        assertEquals(1, onDevice.size());
        assertEquals("印章用户13800000005的印章", onDevice.get(0).getSealName());

        // Switching the file to edition 2 makes the overload with a URL ask the server, which
        // returns the same serial number.
        settings("2");
        List<SealInfo> onServer = manager.getSealListByCert(cert, net);
        assertEquals(1, onServer.size());
        assertEquals(onDevice.get(0).getSealSerialNumber(), onServer.get(0).getSealSerialNumber());
        Main.seal().setStatus(onServer.get(0).getSealSerialNumber(), 2);
        // Once the server sets status 2, the seal no longer appears in the server list.
        assertEquals(0, manager.getSealListByCert(cert, net).size());
    }

    @Test
    public void uninstallsSealAndChangesPassword() throws Exception {
        Context ctx = settings("1");
        SealManager manager = new SealManager(ctx);
        Cert cert = install(ctx, "13800000006");
        SealInfo seal = manager.getSealListByCert(cert).get(0);
        // Uninstalling removes the seal from the device list and leaves it with status 3 on the
        // server.
        manager.uninstallSeal(seal, cert);
        assertEquals(0, manager.getSealListByCert(cert).size());
        assertEquals(3, manager.getSealStatusInSealServer(seal.getSealSerialNumber(), System.currentTimeMillis()));

        String id = cert.getSubjectDN().getItem("CN", 0);
        // The old password is read from the server's record for the certificate's CN. The change
        // is checked on the server, then by logging a fresh lookup of the certificate into its
        // device with the new password.
        manager.setCertPasswordToService(cert, Main.seal().keyPassword(id), "654321");
        assertEquals("654321", Main.seal().keyPassword(id));
        Cert again = signCert(ctx, "13800000006");
        again.getContainer().getDevice().login("654321");
        assertEquals(cert.getCertB64(), again.getCertB64());
    }

    /**
     * Signs with SHA1withRSA through the JCA, using the given private key, for GMSignatureUtil to
     * embed.
     */
    static IDoSign signer(final PrivateKey key) {
        return new IDoSign() {
            public byte[] sign(byte[] data) throws Exception {
                java.security.Signature s = java.security.Signature.getInstance("SHA1withRSA");
                s.initSign(key);
                s.update(data);
                return s.sign();
            }

            public String getSignAlgorithm() {
                return "SHA1WithRSA";
            }
        };
    }

    @Test
    public void verifiesSignatureOnline() throws Exception {
        Context ctx = settings("2");
        Config.mContext = ctx;
        // The signature carries a SHA-1 digest of "document". Verifying against that digest gives
        // 0, while verifying against a digest of other text gives a fixed nonzero code.
        byte[] digest = MessageDigest.getInstance("SHA1").digest("document".getBytes(StandardCharsets.UTF_8));
        Signature s = new Signature();
        s.setVersion(1);
        s.setSealBase64(serverSeal(1));
        s.setCert(Base64.toBase64String(user.getEncoded()));
        s.setDataHash(digest);
        s.setTimeInfo(new Date());
        s.setSoftVersionType(1);
        s.setSoftVersion("1.0");
        byte[] signature = new GMSignatureUtil().SESignatureToBytes(s, signer(userKeys.getPrivate()));

        assertEquals(0, SignatureVerifyFactory.getInstance(2, ctx, net).verify(signature, digest).getResult());
        byte[] other = MessageDigest.getInstance("SHA1").digest("altered".getBytes(StandardCharsets.UTF_8));
        assertEquals(-2146500517, SignatureVerifyFactory.getInstance(2, ctx, net).verify(signature, other).getResult());

        List<ResultDetail> details = SignatureVerifyFactory.getInstance(2, ctx, net).verifyDetailAndroid(signature, digest, -1, true);
        // The detail check must return exactly seven items, and every item must report 0.
        assertEquals(7, details.size()); // signature and content, signer's certificate, seal items 1 2 4 8, binding
        for (ResultDetail d : details) {
            assertEquals("item " + d.getType(), 0, d.getResult());
        }
    }
}
