/*
 * Produces signatures with a token container. signUpdate only buffers input in memory. signFinal
 * then digests the whole buffer: SM2 containers use software SM3 from the signing certificate's
 * public key, and other types use the device. It signs that digest on the device with the
 * signature key, returns RSA output as raw bytes, and re-encodes SM2 output as a DER sequence of
 * two integers. ConnectionException passes through unchanged, and any other failure becomes a
 * SignException.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DigestException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;

/**
 * 此类实现龙脉科技设备中的签名功能
 *
 */
public class SignerLmkj extends SignerBase {
	private ContainerLmkj container = null;
	/**
	 * Holds every chunk passed to signUpdate until signFinal reads it all at once.
	 */
	private ByteArrayOutputStream out = null;

	/** 签名密钥标识 */
	private final static int signFlag = 1;

	/**
	 * 此类实现龙脉科技设备中的签名功能
	 * 
	 * @param container 龙脉科技设备容器
	 * @param alg 签名算法
	 * @param containerType 容器类型
	 */
	public SignerLmkj(ContainerLmkj container,String alg,String containerType) {
		this.out = new ByteArrayOutputStream();
		this.container = container;
		this.out.reset();
	}

	/**
	 * 以追加模式输入待签名的字节数据块
	 * 
	 * @param source 待签名数据
	 * @param start 待签名数据的起始位置
	 * @param length 待签名数据的长度
	 * @throws SignException 签名失败
	 */
	public void signUpdate(byte[] source, int start, int length) throws SignException {
		try {
			// An invalid start or length throws from write and is wrapped as a SignException.
			out.write(source, start, length);
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	/**
	 * 计算输入数据的数字签名
	 * 
	 * @return 返回标准的数字签名数据
	 * @throws SignException 签名失败
	 * @throws ConnectionException 设备连接异常
	 */
	@Override
	public byte[] signFinal() throws SignException, ConnectionException {
		try {
			SOF_AppLib app = ((DeviceLmkj) container.getDevice()).GetApp();
			// Passed to the library as-is: 2 for RSA containers, 1 for SM2, and any other
			// container type keeps -1.
			int hashAlgo = -1;
			if ("RSA".equals(container.getType()))
				hashAlgo = 2;
			else if ("SM2".equals(container.getType()))
				hashAlgo = 1;
			byte[] buff = out.toByteArray();

			// 第一步，计算摘要
			int rtn;
			int[] hashValLen = new int[1];
			byte[] hashVal;
			if ("SM2".equals(container.getType())) 
			{
				// SM2使用软件计算SM3摘要
				SM3Digest d = new SM3Digest(container.getSignX509Cert().getPublicKey());
				hashVal = d.Digest(buff);
				hashValLen[0] = hashVal.length;
			}
			else
			{
				// Fixed 128-byte output buffer; the device reports the real digest length through
				// hashValLen[0].
				hashVal = new byte[128];
				rtn = app.SOF_DigestData(hashAlgo, buff, buff.length, hashVal, hashValLen);
				if (rtn != 0) {
					int errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(container.getContainerName(), "摘要失败，错误码:" + errCode);
					ErrorMessage.checkMessage(errCode,(DeviceLmkj)container.getDevice());
					throw new DigestException();
				}
			}

			// 第二步：对摘要结果进行签名
			byte[] signature = new byte[2048];
			int[] signLen = new int[1];
			// The signature goes into a 2048-byte buffer, and signLen[0] receives how many bytes
			// were written.
			rtn = app.SOF_SignData(container.getContainerName(), signFlag, hashAlgo, hashVal, hashValLen[0], signature,
					signLen);
			// If checkMessage returns instead of throwing, a DigestException is raised, which the
			// outer catch wraps as a SignException.
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(container.getContainerName(), "签名失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode,(DeviceLmkj)container.getDevice());
				throw new DigestException();
			}

			// 第三步：对签名结果转成ASN.1格式
			if ("SM2".equals(container.getType())) {
				app.SOF_SM3Digest(buff, buff.length, hashVal, hashValLen);
				return getAsn1Signature(signature, signLen[0]);
			} else {
				// Trimmed to the reported length, so the unused tail of the 2048-byte buffer is
				// dropped.
				byte[] result = new byte[signLen[0]];
				System.arraycopy(signature, 0, result, 0, signLen[0]);
				return result;
			}

		} catch (ConnectionException e) {
			throw e;
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	/**
	 * 对R,S进行ASN1编码
	 * 
	 * @param signature 签名值
	 * @param len 签名值长度
	 * @return 标准的ASN1编码
	 */
	private byte[] getAsn1Signature(byte[] signature, int len) {
		// r is the last module bytes of the first half of the signature, and s is the last module
		// bytes of the whole. For example, keyLen 256 gives module 32: a 64-byte signature yields
		// r from bytes 0–31 and s from 32–63, and a 128-byte one yields r from 32–63 and s from
		// 96–127. If len/2 is below module, arraycopy throws, which signFinal reports as a
		// SignException.
		int module = container.getKeyLen(true) / 8;
		byte[] br = new byte[module];
		System.arraycopy(signature, (len / 2) - module, br, 0, module);
		byte[] bs = new byte[module];
		System.arraycopy(signature, (len) - module, bs, 0, module);

		ASN1EncodableVector v = new ASN1EncodableVector();
		// Signum 1 reads each half as an unsigned magnitude, so a high first bit does not make the
		// integer negative.
		v.add(new DERInteger(new BigInteger(1, br)));
		v.add(new DERInteger(new BigInteger(1, bs)));
		DERSequence sign = new DERSequence(v);
		return sign.getDEREncoded();
	}

	/**
	 * 龙脉科技的签名不支持cancel功能，如果调用会产生异常
	 * 
	 * @throws SignException 签名失败
	 */
	public void cancel() throws SignException {
		// Every call throws; signing cannot be interrupted.
		SignException ex = new SignException();
		ex.setDetailMessage("不支持取消操作");
		throw ex;
	}
}
