/*
 * Encrypts with the container's public key or decrypts with its private key through
 * zfSimKeyInterface, with separate SM2 and RSA paths. For SM2 encryption, the public key blob is
 * exported and the device's ECC encryption returns a cipher blob, which getAsn1Encrypt
 * DER-encodes. SM2 decryption uses getCipherBlob to turn that DER form back into a blob. For RSA
 * the code builds PKCS#1 v1.5 type 2 padding itself, encrypts the padded block on the device, and
 * on decryption strips the padding from the device's output. ConnectionException passes through
 * unchanged, and other failures become AsymCryptException.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.zf.smart.SmartCTCAPI;

import java.security.SecureRandom;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

public class AsymCrypterZfsim implements AsymCrypter
{
  private ContainerZfsim container=null; 
  private boolean encrypt;

  public AsymCrypterZfsim(ContainerZfsim container,boolean encrypt,String containerType){
    this.container=container;
    this.encrypt=encrypt;
  }
  
  @Override
  public byte[] crypt(byte[] input) throws AsymCryptException,ConnectionException{
    try{
      // Null or empty input is rejected before the container is opened.
      if(input==null||input.length<=0)
        throw new AsymCryptException();
      container.open();
      if(encrypt){
        if("SM2"==container.getType()){
          long[] lenBlob = new long[2];
          // The first call passes a null buffer and only sets lenBlob[0], which sizes the buffer
          // for the second call.
          long rtn = zfSimKeyInterface.ExportPublicKeyBlob(container.hContainer,container.getType(), false,null, lenBlob);
          if (rtn != 0)
            throw new AsymCryptException();
          byte[] publicKeyBlob= new byte[(int)lenBlob[0]];
          rtn = zfSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), false, publicKeyBlob, lenBlob);
          if (rtn != 0)
            throw new AsymCryptException();
          SmartCTCAPI.ECCCIPHERBLOB blob=new SmartCTCAPI.ECCCIPHERBLOB();
          long rtn1 = zfSimKeyInterface.EccPublicEncrypt(container.dev.getDeviceHandle(), container.getType(), publicKeyBlob, lenBlob, input, input.length, blob);
          if (rtn1 != 0)
            throw new AsymCryptException();
          return getAsn1Encrypt(blob);
        }else{
          SmartCTCAPI.RSAPUBLICKEYBLOB[] blobKey=new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
          long rtn;
          long[] lenBlob = new long[2];
          rtn = zfSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), false, null, lenBlob);
          if (rtn != 0)
            throw new AsymCryptException();
          byte[] publicKeyBlob = new byte[(int)lenBlob[0]];
          rtn = zfSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), false, publicKeyBlob,lenBlob);
          if (rtn != 0)
            throw new AsymCryptException();
          // Parses the exported bytes into an RSA key blob, whose BitLen gives the modulus size;
          // 1024 bits means 128 bytes.
          zfSimKeyInterface.Byte2RSAPublickeyBlob(publicKeyBlob,blobKey);
          int moduleLen=(int)blobKey[0].BitLen/8;
          // Type 2 padding needs at least 11 bytes of overhead, so a 128-byte modulus accepts at
          // most 117 input bytes.
          if(input.length>moduleLen-11){
            throw new AsymCryptException();
          }else{
            byte[] p1padding=new byte[moduleLen];
            p1padding[0]=0x00;
            p1padding[1]=0x02;
            // Filler runs from index 2 up to the separator. nextInt(255)+1 yields 1..255, so no
            // filler byte is zero and the separator stays the first zero. With moduleLen 128 and
            // 16 input bytes, the filler covers 2..110, the zero sits at 111 and the data at
            // 112..127.
            SecureRandom r=new SecureRandom();
            for(int i=2;i<moduleLen-1-input.length;i++){ //生成随机数
              p1padding[i]=(byte)(r.nextInt(0x000000FF)+1);
            }
            p1padding[moduleLen-1-input.length]=0x00;
            System.arraycopy(input, 0, p1padding, moduleLen-input.length, input.length);
            long[] outputLen=new long[2];
            // A null output buffer makes this call report only the ciphertext length in
            // outputLen[0]; the second call fills the buffer.
            long rtn1=zfSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(),container.getType(),blobKey[0], p1padding, p1padding.length, null,outputLen);
            if(rtn1!=0){
              throw new AsymCryptException();
            }
            byte[] output=new byte[(int)outputLen[0]];
            rtn1=zfSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(),container.getType(),blobKey[0], p1padding, p1padding.length, output,outputLen);
            if(rtn1!=0){
              throw new AsymCryptException();
            }
            byte[] result=new byte[(int)outputLen[0]];
            System.arraycopy(output, 0, result, 0, (int)outputLen[0]);
            return result;
          }
        }
      }else{
        if("SM2"==container.getType()){
          SmartCTCAPI.ECCCIPHERBLOB blobCipher=getCipherBlob(input);
          // input.length is enough capacity, because the DER input holds the ciphertext plus the
          // coordinates and hash.
          byte[] output=new byte[input.length];
          long[] outputLen=new long[1];
          long rtn=zfSimKeyInterface.ECCPrivateDecrypt(container.hContainer,blobCipher,output,outputLen);
          if(rtn!=0)
            throw new AsymCryptException();
          byte[] result=new byte[(int)outputLen[0]];
          System.arraycopy(output, 0, result, 0, (int)outputLen[0]);
          return result;
        }else{
          long[] outputLen=new long[2];
          long rtn=zfSimKeyInterface.RSAPrivateDecrypt(container.hContainer,input,input.length,null,outputLen);
          if(rtn!=0)
            throw new AsymCryptException();
          byte[] output=new byte[(int)outputLen[0]];
          long rtn1=zfSimKeyInterface.RSAPrivateDecrypt(container.hContainer,input,input.length,output,outputLen);
          if(rtn1!=0)
            throw new AsymCryptException();
          // skip the PKCS#1 padding up to the zero separator
          int offset=2;
          while(offset<outputLen[0]&&output[offset]!=0x00){
            offset++;
          }
          // The payload is everything after the first zero found at or after index 2. With
          // outputLen 128 and the zero at 111, 16 bytes are copied from 112. If no zero is found,
          // the length goes negative and the failure surfaces as AsymCryptException.
          byte[] result=new byte[(int)outputLen[0]-1-offset];
          System.arraycopy(output, offset+1, result, 0, (int)outputLen[0]-1-offset);
          return result;
        }
      }

    }
    catch(ConnectionException e){
      throw e;
    }
    catch(Exception e){
      throw new AsymCryptException(e);
    }
    
  }
  
  /**
   * Builds a DER SEQUENCE of X and Y as INTEGERs, then HASH and Cipher as OCTET STRINGs, the
   * layout that getCipherBlob reads back.
   */
  private byte[] getAsn1Encrypt(SmartCTCAPI.ECCCIPHERBLOB blob){
    ASN1EncodableVector v=new ASN1EncodableVector();
    v.add(new DERInteger(blob.XCoordinate));
    v.add(new DERInteger(blob.YCoordinate));
    v.add(new DEROctetString(blob.HASH));
    v.add(new DEROctetString(blob.Cipher));
    DERSequence result=new DERSequence(v);
    return result.getDEREncoded();
  }
  
  /**
   * Parses that SEQUENCE and right-aligns X and Y into 64-byte fields. toByteArray may add a
   * leading zero sign byte, so a 32-byte coordinate with its top bit set becomes 33 bytes copied
   * from offset 31. A value longer than 64 bytes makes arraycopy throw.
   */
  private SmartCTCAPI.ECCCIPHERBLOB getCipherBlob(byte[] encrypt){
    SmartCTCAPI.ECCCIPHERBLOB blob=new SmartCTCAPI.ECCCIPHERBLOB();
    int i=container.getKeyLen(true)/8;
    ASN1Sequence seq=ASN1Sequence.getInstance(encrypt);
    DERInteger dx=DERInteger.getInstance(seq.getObjectAt(0));
    DERInteger dy=DERInteger.getInstance(seq.getObjectAt(1));
    ASN1OctetString dhash=DEROctetString.getInstance(seq.getObjectAt(2));
    ASN1OctetString dcipher=DEROctetString.getInstance(seq.getObjectAt(3));
    int cipherLen=dcipher.getOctets().length;
    blob.XCoordinate=new byte[64];
    byte[] bx=dx.getValue().toByteArray();
    System.arraycopy(bx, 0, blob.XCoordinate,64-bx.length,bx.length);
    blob.YCoordinate=new byte[64];
    byte[] by=dy.getValue().toByteArray();
    System.arraycopy(by, 0, blob.YCoordinate,64-by.length,by.length);
    blob.HASH=dhash.getOctets();
    blob.CipherLen=cipherLen;
    blob.Cipher=dcipher.getOctets();
    return blob;
  }
}
