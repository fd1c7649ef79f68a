/*
 * Collects the data to be signed, then on signFinal hashes it and has zfnzSimKeyInterface sign the
 * digest with the container's key. For SM2 the raw bytes pile up in out and are hashed at the end
 * with an SM3Digest built from the signing certificate's public key; for other types they feed
 * sha1 as they arrive. signFinal resets whichever buffer it used, so one instance can sign several
 * messages in turn.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;
import com.tellafen.crypto.imp.lmkj.SM3Digest;

import java.io.ByteArrayOutputStream;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.crypto.digests.SHA1Digest;

public class SignerZfnzsim extends SignerBase
{
  private static final int signFlag=1;
  private ContainerZfnzsim container=null;
  private ByteArrayOutputStream out=new ByteArrayOutputStream();
  private SHA1Digest sha1=new SHA1Digest();
  private long[] hHash=new long[2];
  

  public SignerZfnzsim(ContainerZfnzsim container,String alg,String containerType){
    this.container=container;
    if("SM2".equals(this.container.getType())){
      out.reset();
    }else{
      sha1.reset();
    }
  }
  
  @Override
public void signUpdate(byte[] source,int start,int length) throws SignException {
    try{
      if("SM2".equals(container.getType())){
        out.write(source, start, length);
      }else{
        sha1.update(source, start, length);
      }
    }
    catch(Exception e){
      throw new SignException(e);
    }
  }

  @Override
public byte[] signFinal() throws SignException, ConnectionException {
    try{
      long[] hashValLen=new long[1];
      byte[] hashVal=null;
      // The container is opened before its handle, certificate and key length are read below.
      container.open();
      if("SM2".equals(container.getType())){
        byte[] buff=out.toByteArray();
        out.reset();
        SM3Digest d=new SM3Digest(container.getSignX509Cert().getPublicKey());
        hashVal=d.Digest(buff);
        hashValLen[0]=hashVal.length;
        // Key length in bits becomes bytes, so a 256-bit key gives a module of 32.
        int module=container.getKeyLen(true)/8;
        byte[] sign=zfnzSimKeyInterface.Sign(container.hContainer, hashVal, hashValLen[0], "SM2", module);
        return sign;
      }else{
        hashValLen[0]=sha1.getDigestSize();
        hashVal=new byte[(int)hashValLen[0]];
        // doFinal writes the 20-byte SHA-1 digest and returns its length, which replaces the
        // preset size.
        hashValLen[0]=sha1.doFinal(hashVal,0);
        sha1.reset();
        int module=container.getKeyLen(true)/8;
        byte[] sign=zfnzSimKeyInterface.Sign(container.hContainer, hashVal, hashValLen[0], "RSA", module);
        return sign;
      }
    }
    catch(ConnectionException e){
      throw e;
    }
    catch(Exception e){
      throw new SignException(e);
    }
  }
  
  /**
   * Takes r as the module bytes ending at len/2 and s as the last module bytes, then DER-encodes
   * them as a SEQUENCE of two INTEGERs; with len 128 and module 32, r is bytes 32..63 and s is
   * bytes 96..127.
   */
  private byte[] getAsn1Signature(byte[] signature,int len){
    int module=container.getKeyLen(true)/8;
    byte[] br=new byte[module];
    System.arraycopy(signature, len/2-module, br, 0, module);
    byte[] bs=new byte[module];
    System.arraycopy(signature,len-module,bs,0,module);
    ASN1EncodableVector v=new ASN1EncodableVector();
    v.add(new DERInteger(br));
    v.add(new DERInteger(bs));
    DERSequence sign=new DERSequence(v);
    return sign.getDEREncoded();
  }

  @Override
  public void cancel() throws SignException {
    SignException ex=new SignException();
    ex.setDetailMessage("不支持取消操作");
    throw ex;
  }
  

  
}
