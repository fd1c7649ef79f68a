/*
 * Exercises the crypto provider manager on in-memory and file soft keystores, loaded from
 * `assets/crypto.xml` the way the app loads them. The manager is set up only once per process. The
 * test CA key pair and certificate serial counter are static, so certificates stay unique across
 * tests. Helpers create a device, log in, and build RSA or SM2 containers with CA-issued
 * certificates. Tests then use these for signing, encryption, data objects, PKCS#7, online
 * enrolment and PIN rules. Devices and containers are looked up again from fresh listings to show
 * what the keystore actually persisted.
 */
package com.tellafen.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.tellafen.crypto.ProviderManager.FileDevicePosition;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SignException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org2.bouncycastle.asn1.x509.X509Extensions;
import org2.bouncycastle.jce.X509KeyUsage;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

/** The crypto jobs on soft keystores, through the manager and assets/crypto.xml as the app joins them. */
@RunWith(RobolectricTestRunner.class)
// the plain application: the app's own (MyApplication) loads certificates and seals on a thread of its own at start
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class CryptoJobsTest {
    /**
     * The PIN every new device is logged in with. It is also the old password for `setPassword`
     * and is accepted by `initPassword` and `format`.
     */
    static final String PIN = "123456";
    /**
     * Key usage bits. Sign certificates are counted as sign certificates and encrypt certificates
     * as encrypt certificates.
     */
    static final int SIGN = X509KeyUsage.digitalSignature | X509KeyUsage.nonRepudiation;
    static final int ENCRYPT = X509KeyUsage.keyEncipherment | X509KeyUsage.dataEncipherment;
    static final byte[] DATA = "合同内容 contract".getBytes(StandardCharsets.UTF_8);
    /**
     * Created once on the first `setUp` and kept for later tests, together with the serial
     * counter, so no two issued certificates share a serial number.
     */
    static KeyPair ca;
    static long serial = 1;

    Context context;
    ProviderManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // as SealManager joins it
        manager = ProviderManager.Factory.getInstance(context);
        // The factory's manager persists, so providers are added and initialised only the first
        // time. Repeating this would add them twice.
        if (!manager.isInited()) {
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);  // the SIM keys' discovery waits 10 s a listing
            CryptoConfig config = CryptoConfigFactory.getInstance(context).create(context,
                    context.getAssets().open("crypto.xml"));
            manager.addProviders(config.createProviders());
            manager.initialize();
            manager.setContext(context);
        }
        if (ca == null) {
            // The provider is registered before `rsa()` runs, because it and `issue` ask for
            // provider "BC2" by name.
            Security.addProvider(new BouncyCastleProvider());
            ca = rsa();
        }
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC2");
        kpg.initialize(1024);
        return kpg.generateKeyPair();
    }

    /**
     * Valid one day either side of now, with a critical key usage extension, and signed by the
     * static CA key.
     */
    static X509Certificate issue(PublicKey key, String cn, int usage) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(serial++));
        g.setIssuerDN(new X509Principal("CN=Test CA,C=CN"));
        g.setSubjectDN(new X509Principal("CN=" + cn + ",C=CN"));
        g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        g.setPublicKey(key);
        g.setSignatureAlgorithm("SHA1WithRSA");
        g.addExtension(X509Extensions.KeyUsage, true, new X509KeyUsage(usage));
        return g.generate(ca.getPrivate(), "BC2");
    }

    Cert cert(X509Certificate c) throws Exception {
        // Android's DEFAULT Base64 flag inserts line breaks, so `Cert.Creator` receives wrapped
        // Base64 text.
        return Cert.Creator.create(context, Base64.encodeToString(c.getEncoded(), Base64.DEFAULT));
    }

    /** a new soft keystore, opened and logged in as NewCertActivity does */
    Device newDevice(String name) throws Exception {
        Device d = manager.createFileDevice(name, FileType.BKS, FileDevicePosition.Memory);
        d.open();
        d.login(PIN);
        return d;
    }

    /** an RSA container with a sign key pair generated in it and an imported encrypt key pair, both certified;
     *  returned as listed from the keystore */
    Container rsaContainer(Device d, String cn) throws Exception {
        // The sign pair is generated inside the container, and its public key is read back as
        // X.509 SubjectPublicKeyInfo to certify. The encrypt pair is generated outside and
        // imported. The container returned is the first RSA container in a fresh listing, not the
        // object built here.
        Container c = d.createContainer("RSA");
        c.generateKeyPair(1024);
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(c.getPubKey(true)));
        c.setCert(true, cert(issue(pub, cn, SIGN)));
        KeyPair enc = rsa();
        c.importKeyPair(enc.getPrivate().getEncoded(), enc.getPublic().getEncoded());
        c.setCert(false, cert(issue(enc.getPublic(), cn, ENCRYPT)));
        return listed(d, "RSA");
    }

    Container sm2Container(Device d, String cn) throws Exception {
        Container c = d.createContainer("SM2");
        c.generateKeyPair(256);
        // The SM2 public key is decoded as an EC key through BC2, because the platform RSA factory
        // cannot parse it.
        PublicKey pub = KeyFactory.getInstance("EC", "BC2").generatePublic(new X509EncodedKeySpec(c.getPubKey(true)));
        c.setCert(true, cert(issue(pub, cn, SIGN)));
        return listed(d, "SM2");
    }

    /**
     * Returns the first container of the type, or null when none exists.
     */
    static Container listed(Device d, String type) throws Exception {
        for (Container c : d.listContainer()) {
            if (c.getType().equals(type)) return c;
        }
        return null;
    }

    Device listed(String name) {
        for (Device d : manager.listDevice()) {
            if (d.getName().equals(name)) return d;
        }
        return null;
    }

    @Test
    public void providersFromConfigListDevices() throws Exception {
        List<String> kinds = new ArrayList<String>();
        for (Provider p : manager.getProviders()) kinds.add(p.getConfig().getName());
        // The names and their order come from the provider entries in the config as loaded.
        assertEquals(Arrays.asList("file", "lmkj", "lmblue", "lmotg", "lmtf", "zfsim", "zfnzsim", "pkcs11", "securecore"), kinds);
        manager.createFileDevice("alice", FileType.BKS, FileDevicePosition.Memory);
        manager.createFileDevice("bob", FileType.PKCS12, FileDevicePosition.SDCard);
        Device alice = listed("alice");
        assertEquals("BKS", alice.getDeviceInfo().getSubType());
        assertEquals("软证书", alice.getDeviceInfo().getDeviceName());
        assertEquals("PKCS12", listed("bob").getDeviceInfo().getSubType());
    }

    @Test
    public void softKeystoreLifecycle() throws Exception {
        Device d = newDevice("alice");
        d.createContainer("RSA").generateKeyPair(1024);
        d.logout();
        try {
            // One wrong PIN leaves five retries, as the message reports.
            d.login("000000");
            fail();
        } catch (PasswordWithRetryTimesException e) {
            assertEquals("数字证书密码错误，您还有5次重试机会", e.getMessage());
        }
        d.setPassword(PIN, "654321");
        d.login("654321");
        d.logout();
        // `initPassword` accepts PIN even though the user PIN is now 654321, so its first argument
        // is not checked against the current user PIN.
        d.initPassword(PIN, "111111");
        d.login("111111");
        d.format(PIN, "alice");
        // Formatting invalidates the old handle, so the device is listed and opened again, and it
        // then holds no containers.
        Device formatted = listed("alice");
        formatted.open();
        assertEquals(0, formatted.listContainer().size());
        manager.deleteFileDevice(formatted);
        assertEquals(null, listed("alice"));

        // a PKCS#12 from the seal server becomes a BKS device under its CN, as SealManager installs it
        KeyPair keys = rsa();
        KeyStore p12 = KeyStore.getInstance("PKCS12", "BC2");
        p12.load(null, null);
        p12.setKeyEntry("k", keys.getPrivate(), "pw".toCharArray(),
                new X509Certificate[] { issue(keys.getPublic(), "bob", SIGN) });
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        p12.store(pfx, "pw".toCharArray());
        // The PKCS#12 password becomes the login password of the new BKS device, and its single
        // key entry becomes the first container.
        manager.createFileDeviceWithPKCS12("bob", FileType.BKS, pfx.toByteArray(), "pw", FileDevicePosition.Memory);
        Device bob = listed("bob");
        bob.login("pw");
        assertEquals("bob", bob.listContainer().get(0).getCert(true).getSubjectDN().getItem("CN", 0));
    }

    @Test
    public void containersKeysAndCerts() throws Exception {
        Device d = newDevice("carol");
        rsaContainer(d, "carol");
        sm2Container(d, "carol-sm2");
        assertEquals(2, d.listContainer().size());
        // The listings are called in this order before the counts are read. Two sign certificates
        // (RSA and SM2) and one encrypt certificate (RSA only) are expected.
        manager.listDevice();
        manager.listContainer();
        manager.listCert();
        assertEquals(2, manager.getSignCertCount());
        assertEquals(1, manager.getEncryptCertCount());
        assertEquals("carol", manager.selectEncryptCert(false).getSubjectDN().getItem("CN", 0));

        // Deleting the SM2 container leaves only the RSA one.
        d.deleteContainer(listed(d, "SM2"));
        assertEquals(1, d.listContainer().size());
        assertEquals("RSA", d.listContainer().get(0).getType());
    }

    @Test
    public void signAndVerify() throws Exception {
        Device d = newDevice("dave");
        Cert rsa = rsaContainer(d, "dave").getCert(true);
        byte[] sig = rsa.sign("SHA1WithRSA", DATA);
        assertTrue(rsa.verifySignature("SHA1WithRSA", DATA, sig));
        assertFalse(rsa.verifySignature("SHA1WithRSA", "altered".getBytes(), sig));

        Cert sm2 = sm2Container(d, "dave-sm2").getCert(true);
        assertTrue(sm2.isSM2Cert());
        sig = sm2.sign("SM3WithSM2", DATA);
        assertTrue(sm2.verifySignature("SM3WithSM2", DATA, sig));
        assertFalse(sm2.verifySignature("SM3WithSM2", "altered".getBytes(), sig));
    }

    @Test
    public void publicEncryptPrivateDecrypt() throws Exception {
        Device d = newDevice("erin");
        rsaContainer(d, "erin");
        // Index 0 is the RSA container's imported encrypt certificate. It encrypts with the public
        // key, and `crypt(false, …)` decrypts with the stored private key.
        Cert enc = d.getEncryptCert(0);
        byte[] cipher = enc.extAsymEnCrypt(DATA);
        assertFalse(Arrays.equals(DATA, cipher));
        assertArrayEquals(DATA, enc.crypt(false, cipher));
    }

    @Test
    public void symmetricEndsAtLicence() throws Exception {
        // This licence string is rejected, so later symmetric crypters fail, while key generation
        // and lookup still work without a licence.
        try {
            manager.setLicense("YOUR_CRYPTO_LICENSE");
            fail();
        } catch (CryptoConfigException e) {
        }
        Device d = newDevice("frank");
        for (String alg : new String[] { "DES", "DESede", "AES" }) {
            SKey key = d.generateKey("k" + alg, alg);
            assertArrayEquals(key.getKey(), d.getKey("k" + alg).getKey());
            try {
                d.createSymCrypter(alg + "/CBC/PKCS5Padding", true, key);
                fail();
            } catch (DeviceException e) {
                assertEquals("未设置License,或License错误", e.getDetailMessage());
            }
            d.deleteKey(key);
        }
    }

    @Test
    public void dataObjectsAndRandom() throws Exception {
        Device d = newDevice("gina");
        d.writeData("seal1", DATA, false);
        // A data object written as "seal1" is enumerated as "seal1.0.dat" but is read and deleted
        // by its plain name.
        assertTrue(Arrays.asList(d.enumData()).contains("seal1.0.dat"));
        assertArrayEquals(DATA, d.readData("seal1"));
        d.deleteData("seal1");
        assertFalse(Arrays.asList(d.enumData()).contains("seal1.0.dat"));
        assertEquals(16, d.getRandom(16).length);
    }

    @Test
    public void pkcs7() throws Exception {
        Device d = newDevice("hank");
        Container c = rsaContainer(d, "hank");
        // Signs with the container's sign certificate, then envelopes to its encrypt certificate
        // and opens the envelope with that same certificate's key.
        byte[] signed = Pkcs7.sign(DATA, c.getCert(true));
        assertTrue(Pkcs7.verifySign(signed));
        List<String> to = Collections.singletonList(c.getCert(false).getCertB64());
        byte[] env = Pkcs7.envelop(DATA, new ArrayList<String>(to));
        assertArrayEquals(DATA, Pkcs7.unenvelop(env, c.getCert(false)));
    }

    @Test
    public void enrolOnlineIntoSoftKeystore() throws Exception {
        // Each enrolment test starts its own stub server and stops it in `finally`, so a failed
        // assertion never leaves the port bound.
        OnlineEnroll enroll = new OnlineEnroll(context, "http://127.0.0.1:" + stubs.server.Main.start(0) + "/app/interface/");
        try {
            // as NewCertActivity applies
            RequestForm form = new RequestForm();
            form.SetStringItem("DivID", "个人");
            form.SetStringItem("UserName", "张三");
            form.SetStringItem("OperatorName", "张三");
            String acceptNo = enroll.requestNew(form);
            Device d = newDevice("kate");
            try {
                // A wrong check code is rejected before anything is written, and the same request
                // then succeeds with the code the server gives for it.
                enroll.doNew(acceptNo, d, "000000", "张三", false);
                fail();
            } catch (OnlineException e) {
                assertEquals("校验码错误", e.getDetailMessage());
            }
            enroll.doNew(acceptNo, d, enroll.getCkeckCode(acceptNo), "张三", false);

            // The keystore is listed, opened and logged in again with PIN, which shows that the
            // enrolled certificate persisted on it.
            Device again = listed("kate");
            again.open();
            again.login(PIN);
            Cert cert = again.getSignCert(0);
            assertEquals("张三", cert.getSubjectDN().getItem("CN", 0));
            byte[] sig = cert.sign("SHA1WithRSA", DATA);
            assertTrue(cert.verifySignature("SHA1WithRSA", DATA, sig));
        } finally {
            stubs.server.Main.stop();
        }
    }

    @Test
    public void enrolOnlineAfterPinChange() throws Exception {
        OnlineEnroll enroll = new OnlineEnroll(context, "http://127.0.0.1:" + stubs.server.Main.start(0) + "/app/interface/");
        try {
            RequestForm form = new RequestForm();
            form.SetStringItem("UserName", "李四");
            form.SetStringItem("OperatorName", "李四");
            String acceptNo = enroll.requestNew(form);
            Device d = newDevice("liam");
            // The keystore already holds a certificate and uses a changed PIN. Enrolment must work
            // under that PIN and must not replace the older container.
            rsaContainer(d, "liam-old"); // a certificate already on the keystore
            d.setPassword(PIN, "654321"); // the user's own PIN
            d.login("654321");
            enroll.doNew(acceptNo, d, enroll.getCkeckCode(acceptNo), "李四", false);

            Device again = listed("liam");
            again.open();
            again.login("654321");
            Cert cert = null;
            // Two sign certificates exist, so the new one is found by its CN. If none matches,
            // `cert` stays null and signing fails.
            for (int i = 0; i < again.getSignCertCount(); i++)
                if ("李四".equals(again.getSignCert(i).getSubjectDN().getItem("CN", 0))) cert = again.getSignCert(i);
            byte[] sig = cert.sign("SHA1WithRSA", DATA);
            assertTrue(cert.verifySignature("SHA1WithRSA", DATA, sig));
        } finally {
            stubs.server.Main.stop();
        }
    }

    // rules and error paths the jobs rest on

    @Test
    public void pinRules_retriesPersistAndLock_lengthChecked() throws Exception {
        newDevice("ivan");
        Device d = listed("ivan");
        try {
            // A two-character PIN is rejected by the length rule.
            d.setPassword(PIN, "12");
            fail();
        } catch (SetPasswordException e) {
            assertEquals("密码长度不合法", e.getDetailMessage());
        }
        d.logout();
        for (int left = 5; left > 0; left--) {
            // Switching to a freshly listed device halfway through still continues the countdown,
            // so the retry count is stored with the device and not on the handle.
            if (left == 3) d = listed("ivan");  // the count is kept in the device's soConfig
            try {
                d.login("000000");
                fail();
            } catch (PasswordWithRetryTimesException e) {
                assertEquals("数字证书密码错误，您还有" + left + "次重试机会", e.getMessage());
            }
        }
        // Once the retries run out, both a wrong PIN and the right one throw `LoginException` for
        // the lock, never a password error.
        for (String pin : new String[] { "000000", PIN }) {
            try {
                d.login(pin);
                fail();
            } catch (PasswordException e) {
                fail();
            } catch (LoginException e) {
                assertTrue(e.getDetailMessage().startsWith("设备已锁定"));
            }
        }
    }

    @Test
    public void signWithoutKeyNamesTheMissingKey() throws Exception {
        Container c = newDevice("judy").createContainer("RSA");
        try {
            // A container with no key pair cannot create a signer, and the cause names the missing
            // sign key.
            c.createSigner();
            fail();
        } catch (SignException e) {
            assertEquals("找不到签名密钥", e.getCause().getMessage());
        }
    }

    @Test
    public void configWithOneUnknownProviderTypeFailsWholeLoad() throws Exception {
        // One valid file provider sits next to an unknown type, and the whole config load still
        // fails.
        String xml = "<c version=\"1.0\"><providers><p type=\"file\" name=\"f\" deviceName=\"d\" version=\"1.0\" "
                + "dir=\"x\"/><p type=\"bogus\" name=\"x\"/></providers></c>";
        try {
            CryptoConfigFactory.getInstance(context).create(context,
                    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (CryptoConfigException e) {
        }
    }
}
