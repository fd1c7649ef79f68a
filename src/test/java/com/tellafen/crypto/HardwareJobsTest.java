/*
 * Runs each hardware-backed provider that the manager builds from assets/crypto.xml through a full
 * device session, under Robolectric with a shadowed Bluetooth adapter. setUp turns Bluetooth and
 * BLE on and restarts the manager. listWithSimKeysInRange runs listDevice on a worker thread while
 * it feeds discovery broadcasts through the main looper. deviceJobs then exercises a wrong PIN,
 * login, RSA and SM2 containers, certificates, data objects and random bytes, and each test picks
 * its devices by provider name. The CA key pair lives in CryptoJobsTest and is made only when it
 * is still null.
 */
package com.tellafen.crypto;

import static com.tellafen.crypto.CryptoJobsTest.DATA;
import static com.tellafen.crypto.CryptoJobsTest.ENCRYPT;
import static com.tellafen.crypto.CryptoJobsTest.PIN;
import static com.tellafen.crypto.CryptoJobsTest.SIGN;
import static com.tellafen.crypto.CryptoJobsTest.issue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.imp.lmkj.ContainerLmkj;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;

/** The device jobs on each hardware kind of assets/crypto.xml, through the manager, on the SDKs' stand-in keys. */
@RunWith(RobolectricTestRunner.class)
// the plain application: the app's own (MyApplication) loads certificates and seals on a thread of its own at start
@Config(application = android.app.Application.class)
public class HardwareJobsTest {
    /**
     * Exactly 16 bytes, one SM4 block, so skfSimKeys can use it as both the key and the IV.
     */
    static final byte[] DATA16 = "0123456789abcdef".getBytes();
    Context context;
    ProviderManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // These three shadows are set before the manager is restarted below, so its initialization
        // runs with Bluetooth reported as present and on, and BLE as available.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);  // the user has Bluetooth on
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        manager = ProviderManager.Factory.getInstance(context);
        // The manager comes from a factory and may already hold providers from an earlier test, so
        // the config is parsed and added only when its list is empty.
        if (manager.getProviders().isEmpty())
            manager.addProviders(CryptoConfigFactory.getInstance(context).create(context,
                    context.getAssets().open("crypto.xml")).createProviders());
        // Finalizing first means initialize always starts from a stopped manager, even if another
        // test left it running.
        manager.finalize();
        manager.initialize();
        // Registers BouncyCastle and makes the shared CA key pair once, so later tests reuse the
        // same CA.
        if (CryptoJobsTest.ca == null) {
            Security.addProvider(new BouncyCastleProvider());
            CryptoJobsTest.ca = CryptoJobsTest.rsa();
        }
    }

    @After
    public void tearDown() {
        manager.finalize();  // CryptoJobsTest initializes it again without Bluetooth
    }

    /** the manager's listing, while a Zhongfu 2.0 and a 3.0 SIM key answer the Bluetooth discovery */
    List<Device> listWithSimKeysInRange() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice v2 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(v2).setName("ZHONGFU-SIMKEY-V2.0");
        BluetoothDevice v3 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(v3).setName("13800138000F");
        // listDevice runs on a worker thread because this thread has to pump the main looper,
        // which is where the broadcasts below are delivered.
        FutureTask<List<Device>> listing = new FutureTask<List<Device>>(() -> manager.listDevice());
        new Thread(listing).start();
        while (!listing.isDone()) {
            // Broadcasts are sent only after discovery has started: both devices are reported as
            // found with an RSSI of -50, followed by DISCOVERY_FINISHED.
            if (adapter.isDiscovering()) {
                for (BluetoothDevice b : new BluetoothDevice[] { v2, v3 })
                    context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, b).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            // Idling the looper delivers the queued broadcasts, and the 50 ms sleep gives the
            // worker time to advance. The loop has no timeout, so if listDevice never returns, the
            // test hangs.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return listing.get();
    }

    Cert cert(java.security.cert.X509Certificate c) throws Exception {
        // Hands the certificate's DER bytes over in Base64 with DEFAULT flags, which means
        // line-wrapped output.
        return Cert.Creator.create(context, Base64.encodeToString(c.getEncoded(), Base64.DEFAULT));
    }

    static PublicKey rsaKey(byte[] encoded) throws Exception {
        // Parses the X.509 SubjectPublicKeyInfo encoding that an RSA container returns from
        // getPubKey(true).
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** a 1024-bit key whose CRT parts all take their full length, as the device blobs lay them out */
    static KeyPair rsa1024() throws Exception {
        // Draws key pairs until d is longer than 1016 bits and dP, dQ and qInv are each longer
        // than 504 bits. A pair with, say, a 500-bit qInv is thrown away and a new one drawn.
        while (true) {
            KeyPair k = CryptoJobsTest.rsa();
            RSAPrivateCrtKey p = (RSAPrivateCrtKey) k.getPrivate();
            if (p.getPrivateExponent().bitLength() > 1016 && p.getPrimeExponentP().bitLength() > 504
                    && p.getPrimeExponentQ().bitLength() > 504 && p.getCrtCoefficient().bitLength() > 504)
                return k;
        }
    }

    static void signVerify(Cert c, String alg) throws Exception {
        byte[] sig = c.sign(alg, DATA);
        // Checks both directions: the signature must verify over DATA and must fail over different
        // bytes.
        assertTrue(c.verifySignature(alg, DATA, sig));
        assertFalse(c.verifySignature(alg, "altered".getBytes(), sig));
    }

    /** wrong PIN, login, RSA and SM2 containers with keys made on the key, certs, signing, decrypting, data, random */
    void deviceJobs(Device d, String kind, String wrongPinMessage) throws Exception {
        d.open();
        try {
            // The wrong PIN is tried before the right one, so the expected message reflects one
            // failed attempt. For a PasswordWithRetryTimesException the text comes from
            // getMessage, otherwise from getDetailMessage.
            d.login("000000");
            fail();
        } catch (LoginException e) {
            assertEquals(kind, wrongPinMessage,
                    e instanceof PasswordWithRetryTimesException ? e.getMessage() : e.getDetailMessage());
        }
        d.login(PIN);

        // The signing pair is generated on the device, and the certificate is issued over the
        // public key the container reports.
        Container c = d.createContainer("RSA");
        c.generateKeyPair(1024);
        c.setCert(true, cert(issue(rsaKey(c.getPubKey(true)), kind, SIGN)));
        // The encryption pair is made in software and imported as its PKCS#8 private and X.509
        // public encodings.
        KeyPair enc = rsa1024();
        c.importKeyPair(enc.getPrivate().getEncoded(), enc.getPublic().getEncoded());
        c.setCert(false, cert(issue(enc.getPublic(), kind, ENCRYPT)));
        Container listed = d.listContainer().get(0);
        signVerify(listed.getCert(true), "SHA1WithRSA");
        Cert encCert = listed.getCert(false);
        // Round trip: the data is encrypted with the certificate's public key, then decrypted by
        // the device with crypt(false, …).
        assertArrayEquals(kind, DATA, encCert.crypt(false, encCert.extAsymEnCrypt(DATA)));

        c = d.createContainer("SM2");  // the configured container, made again
        c.generateKeyPair(256);
        // The SM2 public key bytes from the container are turned into a PublicKey before the CA
        // issues the signing certificate.
        c.setCert(true, cert(issue(ContainerLmkj.byte2publickeyForECC(c.getPubKey(true)), kind, SIGN)));
        signVerify(d.listContainer().get(0).getCert(true), "SM3WithSM2");

        // The data object is written, shown in the listing, read back unchanged, then deleted and
        // gone from the listing.
        d.writeData("seal1", DATA, false);
        assertTrue(Arrays.asList(d.enumData()).contains("seal1"));
        assertArrayEquals(DATA, d.readData("seal1"));
        d.deleteData("seal1");
        assertFalse(Arrays.asList(d.enumData()).contains("seal1"));
        assertEquals(16, d.getRandom(16).length);
        d.deleteContainer(d.listContainer().get(0));
        // One delete must bring the count to zero, so the device ends the run holding no
        // containers.
        assertEquals(0, d.listContainer().size());
        d.close();
    }

    @Test
    public void sofKeys() throws Exception {
        List<String> kinds = new ArrayList<String>();
        for (Device d : listWithSimKeysInRange()) {
            String kind = d.getProvider().getConfig().getName();
            // Only providers whose names start with "lm" are exercised; the collected names are
            // checked below, in listing order.
            if (kind.startsWith("lm")) {
                kinds.add(kind);
                deviceJobs(d, kind, "数字证书密码错误，您还有9次重试机会！");
            }
        }
        assertEquals(Arrays.asList("lmkj", "lmblue", "lmotg", "lmtf"), kinds);
    }

    @Test
    public void sofKeyImports2048BitKey() throws Exception {
        // Uses the provider named "BC2" for a 2048-bit pair; the thresholds below scale rsa1024's
        // to 2040 bits for d and 1016 bits for each CRT part.
        java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("RSA", "BC2");
        kpg.initialize(2048);
        KeyPair enc;
        RSAPrivateCrtKey p;
        do { // CRT parts of full length, as the device blob lays them out (see rsa1024)
            enc = kpg.generateKeyPair();
            p = (RSAPrivateCrtKey) enc.getPrivate();
        } while (p.getPrivateExponent().bitLength() <= 2040 || p.getPrimeExponentP().bitLength() <= 1016
                || p.getPrimeExponentQ().bitLength() <= 1016 || p.getCrtCoefficient().bitLength() <= 1016);
        boolean imported = false;
        for (Device d : listWithSimKeysInRange()) {
            if (!d.getProvider().getConfig().getName().equals("lmkj")) continue;
            d.open();
            d.login(PIN);
            Container c = d.createContainer("RSA");
            c.generateKeyPair(1024);
            c.setCert(true, cert(issue(rsaKey(c.getPubKey(true)), "lmkj-2048", SIGN)));
            // a 2048-bit encryption key pair, as PKCS7AndPFXCertResponse imports it from a PFX
            c.importKeyPair(enc.getPrivate().getEncoded(), enc.getPublic().getEncoded());
            c.setCert(false, cert(issue(enc.getPublic(), "lmkj-2048", ENCRYPT)));
            Cert encCert = d.listContainer().get(0).getCert(false);
            assertArrayEquals(DATA, encCert.crypt(false, encCert.extAsymEnCrypt(DATA)));
            d.deleteContainer(d.listContainer().get(0));
            d.close();
            imported = true;
        }
        // Fails if no lmkj device was listed, since in that case the loop imports nothing.
        assertTrue(imported);
    }

    @Test
    public void skfSimKeys() throws Exception {
        List<String> kinds = new ArrayList<String>();
        for (Device d : listWithSimKeysInRange()) {
            String kind = d.getProvider().getConfig().getName();
            // The zf devices expect the same wrong-PIN text as the lm devices, minus its final
            // punctuation mark.
            if (kind.startsWith("zf")) {
                kinds.add(kind);
                deviceJobs(d, kind, "数字证书密码错误，您还有9次重试机会");
                // SM4 in CBC mode, as an envelope's content key is used: two equal blocks give two different ones
                d.open();
                // Encrypts 32 zero bytes with DATA16 as both key and IV. Because CBC chains each
                // block into the next, the two output halves differ, whereas ECB would give two
                // equal blocks.
                byte[] out = d.createSymCrypter("SMS4/CBC/NoPadding", true, d.importKey("cek", "SMS4/CBC/NoPadding", DATA16), DATA16)
                        .symCrypt(new byte[32]);
                assertFalse(kind, Arrays.equals(Arrays.copyOf(out, 16), Arrays.copyOfRange(out, 16, 32)));
                d.close();
            }
        }
        // Exactly these two zf providers must be listed, and in this order.
        assertEquals(Arrays.asList("zfsim", "zfnzsim"), kinds);
    }
}
