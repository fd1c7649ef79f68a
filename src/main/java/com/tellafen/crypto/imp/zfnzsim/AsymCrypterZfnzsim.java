/*
 * Encrypts or decrypts one byte array with the key pair in a ContainerZfnzsim, choosing the path
 * from the encrypt flag and then from the container's type string. Each crypt call reopens the
 * container, then calls zfnzSimKeyInterface with the container handle or the device handle. SM2
 * ciphertext leaves as DER built by getAsn1Encrypt, and getCipherBlob parses that form back for
 * decryption. For RSA, the PKCS#1 v1.5 type 2 padding is added and removed here rather than by the
 * native calls.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.zf.nzsmart.SmartCTCAPI;

import java.security.SecureRandom;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

/**
 * 非对称加解密类
 */
public class AsymCrypterZfnzsim implements AsymCrypter
{	
	/**
	 * Shared with the container: crypt reads its handle, type, device handle and key length, and
	 * reopens it on every call.
	 */
	private ContainerZfnzsim container = null;
	private boolean encrypt = false;//false-解密；true-加密
	
	public AsymCrypterZfnzsim(ContainerZfnzsim container,boolean encrypt,String conType)
	{		
		this.container = container;
		this.encrypt = encrypt;
	}
	
	@Override
	public byte[] crypt(byte[] input) throws AsymCryptException,ConnectionException {
		
		try{
			// This exception, like every AsymCryptException thrown inside the try, is wrapped once
			// more by the final catch.
			if (input == null || input.length == 0)
				throw new AsymCryptException();
			
			//重新打开容器
			container.open();
			
			//加密操作
			if (encrypt)
			{
				long[] lenBlob = new long[2];
				// The first call passes a null buffer and gets the blob size in lenBlob[0]; that
				// sizes the array the second call fills.
				long rtn = zfnzSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), 
						false, null, lenBlob);

				if (rtn != 0)
					throw new AsymCryptException();
				
				byte[] publicKeyBlob = new byte[(int)lenBlob[0]];
				rtn = zfnzSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), 
						false, publicKeyBlob, lenBlob);
				
				if (rtn != 0)
					throw new AsymCryptException();
				
				// Any type other than exactly SM2 takes the RSA path.
				if ("SM2".equals(container.getType()))
				{
					SmartCTCAPI.ECCCIPHERBLOB blob = new SmartCTCAPI.ECCCIPHERBLOB();
					long rtn1 = zfnzSimKeyInterface.EccPublicEncrypt(container.dev.getDeviceHandle(), container.getType(), 
							publicKeyBlob, lenBlob, input, input.length, blob);
					
					if (rtn1 != 0)
						throw new AsymCryptException();
					
					return getAsn1Encrypt(blob);
				}
				else
				{	
					SmartCTCAPI.RSAPUBLICKEYBLOB[] blobKey = new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
					//转换密钥
					zfnzSimKeyInterface.Byte2RSAPublickeyBlob(publicKeyBlob, blobKey);
					
					//按照PKCS#1 V1.5 进行处理
					
					//1、字节总长度
					int moduleLen = (int) blobKey[0].BitLen/8;
					
					//2、长度检查。原文不得超过total-11字节
					if(input.length>moduleLen-11)
					{
						throw new AsymCryptException();
					}
					//3、初始化填充字节空间
					byte[] p1padding = new byte[moduleLen];
					
					//4、第一个字节为0，保证了明文P1的第一个字节小于n的第一个字节。
					p1padding[0] = 0;
					p1padding[1] = 2;
					
					//5、创建随机数
					SecureRandom random = new SecureRandom();
					//6、填充非零随机数
					for(int i=2;i<moduleLen-1-input.length; i++)
					{
						byte temp = (byte) (1+random.nextInt(255));
						p1padding[i] = temp;
					}
					
					//7、分隔标志
					p1padding[moduleLen-1-input.length] = 0;
					
					//8、拷贝原文
					System.arraycopy(input, 0, p1padding, moduleLen-input.length, input.length);
					
					//9、调用底层加密方法。
					long[] tmpOutputLen = new long[2];
					//获取密文长度。
					long rtn1 = zfnzSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(), container.getType(),
							blobKey[0], p1padding, p1padding.length, null, tmpOutputLen);
					
					if (rtn1 != 0)
					{
						throw new AsymCryptException();
					}
					
					byte[] output = new byte[(int) tmpOutputLen[0]];
					rtn1 = zfnzSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(), container.getType(),
							blobKey[0], p1padding, p1padding.length, output, tmpOutputLen);
					
					if (rtn1 == 0)
					{
						byte[] result = new byte[(int) tmpOutputLen[0]];
						System.arraycopy(output, 0, result, 0, (int) tmpOutputLen[0]);
						return result;
					}
					else
					{
						throw new AsymCryptException();
					}
				}
			}
			else//解密操作
			{
				if ("SM2".equals(container.getType()))
				{
					SmartCTCAPI.ECCCIPHERBLOB blobCipher = getCipherBlob(input);
					
					// The buffer is sized from the DER input, and the result is cut to the length
					// the native call puts in tmpLen[0].
					byte[] output = new byte[input.length];
					long[] tmpLen = new long[1];
					
					long rtn = zfnzSimKeyInterface.ECCPrivateDecrypt(container.hContainer, blobCipher, output, tmpLen);
					if (rtn != 0)
						throw new AsymCryptException();
					
					byte[] result = new byte[(int) tmpLen[0]];
					System.arraycopy(output, 0, result, 0, (int) tmpLen[0]);
					
					return result;
				}
				else
				{
					long[] tmpLen = new long[2];
					long rtn = zfnzSimKeyInterface.RSAPrivateDecrypt(container.hContainer, input, input.length, null, tmpLen);
					if (rtn != 0)
					{
						throw new AsymCryptException();
					}
					
					byte[] output = new byte[(int) tmpLen[0]];
					long rtn1 = zfnzSimKeyInterface.RSAPrivateDecrypt(container.hContainer, input, input.length, output, tmpLen);
					if (rtn1 != 0)
						throw new AsymCryptException();
					
					//查找填充后的分隔字节。
					int i=2;
					while (i < tmpLen[0])
					{
						if (output[i] == 0)
							break;
						i++;
					}
					
					//去除填充
					byte[] result = new byte[(int) tmpLen[0]-1-i];
					System.arraycopy(output, i+1, result, 0, (int) tmpLen[0]-1-i);
					
					return result;
				}
			}
		} catch (ConnectionException e) {
			throw e;
		} 
		catch(Exception e)
		{
			throw new AsymCryptException(e);
		}
	}
	
	/**
	 * Builds a DER SEQUENCE of X, Y, hash and ciphertext, the order getCipherBlob reads back.
	 */
	private byte[] getAsn1Encrypt(SmartCTCAPI.ECCCIPHERBLOB blob)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(blob.XCoordinate));
		v.add(new DERInteger(blob.YCoordinate));
		v.add(new DEROctetString(blob.HASH));
		v.add(new DEROctetString(blob.Cipher));
		
		DERSequence result = new DERSequence(v);
		return result.getDEREncoded();
	}
	
	private SmartCTCAPI.ECCCIPHERBLOB getCipherBlob(byte[] cipher)
	{
		SmartCTCAPI.ECCCIPHERBLOB blob = new SmartCTCAPI.ECCCIPHERBLOB();
		int keyBytes = container.getKeyLen(true) / 8;
		
		ASN1Sequence seq = ASN1Sequence.getInstance(cipher);  
		
		
		DERInteger dx = DERInteger.getInstance(seq.getObjectAt(0));  
		DERInteger dy = DERInteger.getInstance(seq.getObjectAt(1));  
		ASN1OctetString dhash = DEROctetString.getInstance(seq.getObjectAt(2));  
		ASN1OctetString dcipher = DEROctetString.getInstance(seq.getObjectAt(3));
		
		int cipherLen = dcipher.getOctets().length;
		
		
		// Coordinates are right-aligned in 64-byte fields. BigInteger bytes may carry a leading
		// sign byte, so a 32-byte value with its top bit set yields 33 bytes, copied from offset
		// 31.
		blob.XCoordinate = new byte[64];
		byte[] bx = dx.getValue().toByteArray();
		System.arraycopy(bx, 0, blob.XCoordinate, 64-bx.length, bx.length);
		
		blob.YCoordinate = new byte[64];
		byte[] by = dy.getValue().toByteArray();
		System.arraycopy(by, 0, blob.YCoordinate, 64-by.length, by.length);
		
		blob.HASH = dhash.getOctets();
		blob.CipherLen = cipherLen;
		blob.Cipher = dcipher.getOctets();
		
		return blob;
	}
}
