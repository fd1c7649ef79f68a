/*
 * Performs public-key encryption or private-key decryption on a hardware device, using the
 * application handle of the container's device and naming the key by container name. For SM2 the
 * device uses a fixed binary layout: an r field ending at byte 64, an s field ending at 128, a
 * 32-byte hash at 128, a 4-byte length at 160 and the ciphertext from 164. After encryption this
 * layout is turned into a DER sequence of r, s, hash and ciphertext, and before decryption it is
 * rebuilt from one. Failed device calls are logged and mapped through ErrorMessage.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

public class AsymCrypterLmkj implements AsymCrypter{
	private ContainerLmkj container = null;
	/**
	 * Fixed at construction: true encrypts with the public key, false decrypts with the private
	 * key.
	 */
	private boolean encrypt;

	public AsymCrypterLmkj(ContainerLmkj container, boolean encrypt,String containerType) {
		this.container = container;
		this.encrypt = encrypt;
	}

	@Override
	public byte[] crypt(byte[] input) throws AsymCryptException,
			ConnectionException {
		byte[] input1 = input;
		try {
			SOF_AppLib app = ((DeviceLmkj) container.getDevice()).GetApp();

			if("RSA".equals(container.getType()) || "SM2".equals(container.getType()))
			{
			}

			if (input == null || input.length <= 0)
			{
				throw new AsymCryptException();
			}
			if (encrypt)// 公钥加密
			{

				// Buffer of at least 1024 bytes, large enough for the SM2 layout; the device writes
				// the real length into outputLen[0].
				byte[] output = new byte[Math.max(1024, input.length + 164)];
				int[] outputLen = new int[1];
				int rtn = app.SOF_PublicEncrypt(container.getContainerName(), 0, input, input.length, output,
						outputLen);
				if (rtn != 0) {
					int errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(container.getType(),"加密失败，错误码:" + errCode);
					// The device's last error code, not rtn, decides which exception checkMessage
					// raises.
					ErrorMessage.checkMessage(errCode, (DeviceLmkj) container.getDevice());
					throw new AsymCryptException();
				}
				if("SM2".equals(container.getType())){
					return getAsn1Encrypt(output,outputLen[0]);
				}
				byte[] result = new byte[outputLen[0]];
				System.arraycopy(output, 0, result, 0, outputLen[0]);
				return result;
				
			} else// 私钥解密
			{
				// SM2 input arrives DER-encoded and is rebuilt into the device layout before the
				// call.
				if("SM2".equals(container.getType())){
					input1 = getPlainEncrypt(input);
				}
				byte[] output = new byte[input1.length];
				int[] outputLen = new int[1];

				int rtn = app.SOF_PrivateDecrypt(container.getContainerName(),
						0, input1, input1.length, output, outputLen);
				if (rtn != 0) {
					int errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(container.getType(),"解密失败，错误码:" + errCode);
					ErrorMessage.checkMessage(errCode, (DeviceLmkj) container.getDevice());
					throw new AsymCryptException();
				}
			
				byte[] result = new byte[outputLen[0]];
				System.arraycopy(output, 0, result, 0, outputLen[0]);
				return result;
			}

		} catch (ConnectionException e) {
			throw e;
		} catch (Exception e) {
				throw new AsymCryptException(e);
		}
	}

	private byte[] getAsn1Encrypt(byte[] encrypt,int len){
		// module is the key length in bytes, e.g. a 256-bit key gives 32, so r is read from bytes
		// 32 to 64 and s from bytes 96 to 128.
		int module = container.getKeyLen(true)/8;
		byte[] br = new byte[module];
		System.arraycopy(encrypt, 64-module,br, 0,module);
		byte[] bs = new byte[module];
		System.arraycopy(encrypt, 128-module,bs, 0,module);
		byte[] hash = new byte[32];
		System.arraycopy(encrypt, 128,hash, 0,32);
		byte[] lenCipher = new byte[4];
		System.arraycopy(encrypt, 160,lenCipher, 0,4);
		// The ciphertext length is read little-endian from bytes 160 to 164, e.g. the bytes 0x10 0
		// 0 0 give 16.
		byte[] cipher = new byte[byteToInt(lenCipher)];
		System.arraycopy(encrypt, 164,cipher, 0,cipher.length);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(br));
		v.add(new DERInteger(bs));
		v.add(new DEROctetString(hash));
		v.add(new DEROctetString(cipher));
		DERSequence result = new DERSequence(v);
		return result.getDEREncoded();
	}
	
	private byte[] getPlainEncrypt(byte[] encrypt){
        int module = container.getKeyLen(true)/8;
		ASN1Sequence seq   = ASN1Sequence.getInstance(encrypt);
		DERInteger  dr  = DERInteger.getInstance(seq.getObjectAt(0));
		DERInteger  ds  = DERInteger.getInstance(seq.getObjectAt(1));
		ASN1OctetString  dhash  = DEROctetString.getInstance(seq.getObjectAt(2));
		ASN1OctetString  dcipher  = DEROctetString.getInstance(seq.getObjectAt(3));
		int cipherLen = dcipher.getOctets().length;
		// The rebuilt buffer is the 164-byte header plus the ciphertext; any bytes to the left of
		// each right-aligned value stay zero.
		int len = cipherLen + 164;
		byte[] result = new byte[len];
		// toByteArray may add a leading zero sign byte or be shorter than module, so the value
		// is copied right-aligned into its field.
		byte[] br = dr.getValue().toByteArray();
		copyRightAligned(br, result, 64, module);
		byte[] bs = ds.getValue().toByteArray();
		copyRightAligned(bs, result, 128, module);
		System.arraycopy(dhash.getOctets(), 0,result, 128,32);
		System.arraycopy(container.intToByte(cipherLen), 0,result, 160,4);
		byte[] cipher = dcipher.getOctets();
		System.arraycopy(cipher, 0,result, 164,cipher.length);
		return result;
	}

	/**
	 * Copies the last min(src.length, module) bytes of src so that they end just before index end.
	 * For example, a 33-byte value with module 32 drops its leading byte and fills bytes 32 to 64,
	 * while a 31-byte value fills bytes 33 to 64.
	 */
	private void copyRightAligned(byte[] src, byte[] dst, int end, int module) {
		int n = Math.min(src.length, module);
		System.arraycopy(src, src.length - n, dst, end - n, n);
	}
	/** 
     * 将byte转换为int类型的数据 
     */
	public int byteToInt(byte[] b) {
        // Reads the first four bytes little-endian, lowest byte first; an array shorter than four
        // throws ArrayIndexOutOfBoundsException.
        int i = 0;
        i += b[0] & 0xFF;
        i += (b[1] & 0xFF) << 8;
        i += (b[2] & 0xFF) << 16;
        i += (b[3] & 0xFF) << 24;
        return i;
    }
}
