/*
 * Runs symmetric encryption or decryption with a session key held on a zfSimKeyInterface device.
 * The constructor turns the transformation name into a device algorithm id and padding flag
 * through GetAlg, imports the key with SetSymmKey into hSessionKey, and then calls SymCipherInit
 * with that padding, the IV and the direction. symCryptUpdate and symCryptFinal copy the caller's
 * input slice, pass it to the device, and copy the bytes it reports back into the caller's output.
 * Final also calls SymCipherFinal and appends what it returns. A nonzero device return code
 * becomes an exception in every call.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SymCrypterZfsim extends SymCrypterBase {
    /**
     * Maps transformation names to device algorithm ids. The CBC NoPadding and PKCS5Padding
     * entries share an id because padding is passed to SymCipherInit separately.
     */
    private static Map<String, Long> algMapZFSim = new HashMap<String, Long>();

    static {
        algMapZFSim.put("DESede/ECB/NoPadding", 1L);
        algMapZFSim.put("SSF33/ECB/NoPadding", 513L);
        algMapZFSim.put("SSF33/CBC/NoPadding", 514L);
        algMapZFSim.put("SSF33/CBC/PKCS5Padding", 514L);
        // 分组密码算法
        algMapZFSim.put("SCB2/ECB/NoPadding", 257L);
        // SMS4密码算法
        algMapZFSim.put("SMS4/ECB/NoPadding", 1025L);
        algMapZFSim.put("SMS4/CBC/NoPadding", 1026L);
        algMapZFSim.put("SMS4/CBC/PKCS5Padding", 1026L);
    }

    private boolean encrypt;
    private byte[] key;
    private byte[] iv;
    private long ulAlg;
    private long[] hSessionKey;
    private ByteArrayOutputStream out;
    private DeviceZfsim device;
    private String alg;

    public SymCrypterZfsim(DeviceZfsim device, String alg, boolean encrypt, byte[] key, byte[] iv) throws NoSuchAlgorithmException {
        super(alg);
        this.device = device;
        this.alg = alg;
        this.encrypt = encrypt;
        this.key = key;
        this.iv = iv;
        out = new ByteArrayOutputStream();
        out.reset();

        long[] algZF = new long[1];
        long[] padding = new long[1];
        // GetAlg reads this.alg, so it must run after the field is set, and before SetSymmKey,
        // which needs algZF.
        GetAlg(algZF, padding);

        hSessionKey = new long[1];
        // A failed key import is reported as NoSuchAlgorithmException, the same as a failed init.
        if (zfSimKeyInterface.SetSymmKey(device.getDeviceHandle(), key, algZF[0], hSessionKey) != 0) {
            throw new NoSuchAlgorithmException();
        }
        long rv = zfSimKeyInterface.SymCipherInit(hSessionKey[0], padding[0], this.iv, encrypt);
        if (rv != 0) {
            throw new NoSuchAlgorithmException();
        }
    }

    @Override
    public int symCryptUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws SymCryptException {
        try {
            byte[] inputData = new byte[inputLength];
            System.arraycopy(input, inputOffset, inputData, 0, inputLength);
            long[] outLen = new long[1];
            // outLen is both capacity and result: it enters as the key length plus the input
            // length (a 16-byte key and 32 input bytes give 48), and the device writes back the
            // count actually produced.
            outLen[0] = key.length + inputLength;
            byte[] outData = new byte[(int) outLen[0]];
            long rv = zfSimKeyInterface.SymCipherUpdate(hSessionKey[0], inputData, inputLength, outData, outLen, encrypt);
            if (rv != 0) {
                throw new IllegalStateException("SymCipherUpdate returned " + rv);
            }
            // Only the count the device reports is copied, so output needs that much room from
            // outputOffset.
            System.arraycopy(outData, 0, output, outputOffset, (int) outLen[0]);
            return (int) outLen[0];
        } catch (Exception e) {
            throw new SymCryptException(e);
        }

    }

    @Override
    public int symCryptFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws SymCryptException {
        int totalLen = 0;
        try {
            byte[] inputData = new byte[inputLength];
            System.arraycopy(input, inputOffset, inputData, 0, inputLength);
            long[] outLen = new long[1];
            outLen[0] = key.length + inputLength;
            byte[] outData = new byte[(int) outLen[0]];
            // The last input chunk is pushed through SymCipherUpdate before the cipher is
            // finished.
            long rv = zfSimKeyInterface.SymCipherUpdate(hSessionKey[0], inputData, inputLength, outData, outLen, encrypt);
            if (rv != 0) {
                throw new IllegalStateException("SymCipherUpdate returned " + rv);
            }
            System.arraycopy(outData, 0, output, outputOffset, (int) outLen[0]);
            totalLen += (int) outLen[0];
            rv = zfSimKeyInterface.SymCipherFinal(hSessionKey[0], outData, outLen, encrypt);
            if (rv != 0) {
                throw new IllegalStateException("SymCipherFinal returned " + rv);
            }
            // SymCipherFinal's bytes go right after the update bytes. If update gives 16 and final
            // gives 16, the method returns 32.
            System.arraycopy(outData, 0, output, outputOffset + totalLen, (int) outLen[0]);

            return (totalLen + (int) outLen[0]);
        } catch (Exception e) {
            throw new SymCryptException(e);
        }
    }

    /**
     * Fills algLM with the mapped id and padding with 0 for NoPadding or 1 for PKCS5Padding. For
     * example, "SMS4/CBC/PKCS5Padding" gives 1026 and 1. Names missing from the map are rejected
     * first.
     */
    public void GetAlg(long[] algLM, long[] padding) throws NoSuchAlgorithmException {
        if (!algMapZFSim.containsKey(alg)) {
            throw new NoSuchAlgorithmException("不支持算法" + alg);
        }
        algLM[0] = algMapZFSim.get(alg);
        if (alg.endsWith("NoPadding")) {
            padding[0] = 0L;
        } else if (alg.endsWith("PKCS5Padding")) {
            padding[0] = 1L;
        } else {
            // Reached only for a mapped name with another suffix; every name now in the map ends
            // in one of the two handled suffixes.
            throw new NoSuchAlgorithmException("不支持算法" + alg);
        }
    }
}
