/*
 * Runs symmetric encryption or decryption on the device through zfnzSimKeyInterface. The
 * constructor maps the transformation name to a device algorithm id and padding flag, loads the
 * key as a session key, and starts the cipher with the IV and direction. symCryptUpdate and
 * symCryptFinal then feed data through that session handle. Each call copies the native output
 * into the caller's array and returns how many bytes it wrote.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SymCrypterZfnzsim extends SymCrypterBase{
	  private DeviceZfnzsim device;
	  private long ulAlg;   
	  private String alg;
	  private boolean encrypt;
	  private byte[] key;
	  private byte[] iv;
	  private long[] hSessionKey;
	  private ByteArrayOutputStream out=new ByteArrayOutputStream(); 
	  /**
	   * Maps each transformation name to a device algorithm id. A CBC mode shares one id for
	   * NoPadding and PKCS5Padding, and the padding flag from GetAlg tells them apart.
	   */
	  private static Map<String, Long> algMapZFSim = new HashMap<String, Long>();
	  
	  static {
		  algMapZFSim.put("DESede/ECB/NoPadding", 0x00000001L);
		  algMapZFSim.put("SSF33/ECB/NoPadding", 0x00000201L);
		  algMapZFSim.put("SSF33/CBC/NoPadding", 0x00000202L);
		  algMapZFSim.put("SSF33/CBC/PKCS5Padding", 0x00000202L);
		  algMapZFSim.put("SCB2/ECB/NoPadding", 0x00000101L);
		  algMapZFSim.put("SMS4/ECB/NoPadding", 0x00000401L);
		  algMapZFSim.put("SMS4/CBC/NoPadding", 0x00000402L);
		  algMapZFSim.put("SMS4/CBC/PKCS5Padding", 0x00000402L);
	  }
	  
	  public SymCrypterZfnzsim(DeviceZfnzsim device,String alg,boolean encrypt,byte[] key,byte[] iv) throws NoSuchAlgorithmException{
		  super(alg);
		  this.device=device;
		  this.alg=alg;
		  this.encrypt=encrypt;
		  this.key=key;
		  this.iv=iv;
		  out.reset();
		  long[] algZF=new long[1];
		  long[] padding=new long[1];
		  GetAlg(algZF,padding);
		  hSessionKey=new long[1];
		  // SetSymmKey fills hSessionKey[0] with the handle every later cipher call uses; a
		  // nonzero status here or from SymCipherInit is reported as NoSuchAlgorithmException.
		  long rv=zfnzSimKeyInterface.SetSymmKey(device.getDeviceHandle(),key,algZF[0],hSessionKey);
		  if(rv!=0){
			  throw new NoSuchAlgorithmException();
		  }
		  rv = zfnzSimKeyInterface.SymCipherInit(hSessionKey[0], padding[0], iv, encrypt);
			if(rv != 0){
				throw new NoSuchAlgorithmException();
			}
	  }
	  
	  @Override
	  public int symCryptUpdate(byte[] input,int inputOffset,int inputLength,byte[] output,int outputOffset) throws SymCryptException{
	    try{
	      byte[] inputData=new byte[inputLength];
	      System.arraycopy(input, inputOffset, inputData, 0, inputLength);
	      long[] outLen=new long[1];
		  // outLen goes in as the buffer size and comes back as the number of bytes produced. The
		  // size is the input length plus the key length as slack, so 32 input bytes with a
		  // 16-byte key give 48. The caller's output array must have room for the result from
		  // outputOffset on.
		  outLen[0] = key.length + inputLength;
		  byte[] outData=new byte[(int)outLen[0]];
		  long rv=zfnzSimKeyInterface.SymCipherUpdate(hSessionKey[0],inputData,inputLength,outData,outLen,encrypt);
		  if(rv!=0){
			  throw new Exception("SymCipherUpdate error: "+rv);
		  }
		  System.arraycopy(outData, 0, output, outputOffset, (int)outLen[0]);
	      return (int)outLen[0];
	    }catch(Exception e){
	      throw new SymCryptException(e);
	    }
	  }
	  
	  @Override
	  public int symCryptFinal(byte[] input,int inputOffset,int inputLength,byte[] output,int outputOffset) throws SymCryptException{
	    try{
	      byte[] inputData=new byte[inputLength];
	      System.arraycopy(input, inputOffset, inputData, 0, inputLength);
	      long[] outLen=new long[1];
		  outLen[0] = key.length + inputLength;
		  byte[] outData=new byte[(int)outLen[0]];
		  int totalLen=0;
		  // The last input first goes through an update, and then SymCipherFinal flushes whatever
		  // the session still holds.
		  long rv=zfnzSimKeyInterface.SymCipherUpdate(hSessionKey[0],inputData,inputLength,outData,outLen,encrypt);
		  if(rv!=0){
			  throw new Exception("SymCipherUpdate error: "+rv);
		  }
		  System.arraycopy(outData, 0, output, outputOffset, (int)outLen[0]);
		  totalLen+=outLen[0];
			// outData and outLen are reused, so outLen enters this call holding the update's
			// output count; the final bytes are placed right after the update's bytes.
			rv=zfnzSimKeyInterface.SymCipherFinal(hSessionKey[0],outData,outLen,encrypt);
			if(rv!=0){
				throw new Exception("SymCipherFinal error: "+rv);
			}
			System.arraycopy(outData, 0, output, outputOffset+totalLen, (int) outLen[0]);
			totalLen+=outLen[0];
	      return totalLen;
	    }catch(Exception e){
	      throw new SymCryptException(e);
	    }
	  }
	  
	  
	  /**
	   * Looks up alg in the map and takes the padding flag from its suffix: NoPadding gives 0 and
	   * PKCS5Padding gives 1. For example, SMS4/CBC/PKCS5Padding yields 0x00000402 and 1. Names
	   * missing from the map throw before the suffix is checked.
	   */
	  public void GetAlg(long[] algLM , long[] padding) throws NoSuchAlgorithmException{
		  if(!algMapZFSim.containsKey(alg)){
			  throw new NoSuchAlgorithmException("不支持算法"+alg);
		  }
		  algLM[0]=algMapZFSim.get(alg);
		  if(alg.endsWith("NoPadding")){
			  padding[0]=0;
		  }else if(alg.endsWith("PKCS5Padding")){
			  padding[0]=1;
		  }else{
			  throw new NoSuchAlgorithmException("不支持算法"+alg);
		  }
	  }
	
	  
	  
	  
}
