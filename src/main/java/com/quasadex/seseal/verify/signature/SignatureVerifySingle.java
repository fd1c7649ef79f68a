/*
 * Verifies electronic signature seals, either from one encoded signature structure or from
 * separately supplied parts (algorithm name, certificate, signature value, seal, date and optional
 * timestamp). Each path runs the same checks in a fixed order: the signature value, the signer
 * certificate's validity at the signing time, the timestamp, the content digest, the seal offline,
 * and the binding between certificate and seal. The verify methods stop at the first failing check
 * and return it as a Result. The verifyDetail methods run every check selected by an items bit
 * mask and collect one ResultDetail per check. The WithEncryptResult variants pass those results
 * through ResultUtils to produce a string.
 */
package com.quasadex.seseal.verify.signature;

import android.content.Context;
import android.os.Environment;

import com.tellafen.ext3.asn1.SMObjectIdentifiers;
import com.quasadex.seseal.Config;
import com.quasadex.seseal.DigestAlgorithmUtil;
import com.quasadex.seseal.ISignatureParser;
import com.quasadex.seseal.SESealParseFactory;
import com.quasadex.seseal.SESignatureParseFactory;
import com.quasadex.seseal.verify.VerifyException;
import com.quasadex.seseal.verify.result.Result;
import com.quasadex.seseal.verify.result.ResultDetail;
import com.quasadex.seseal.verify.result.ResultUtils;
import com.quasadex.seseal.verify.seal.SealVerifyLocal;
import com.quasadex.tsp.TSParse;
import com.quasadex.tsp.TSVerifier;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org3.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org3.bouncycastle.util.encoders.Base64;

public class SignatureVerifySingle implements ISignatureVerfiy {
	/**
	 * 验证项集合
	 */
	private List<ISignatureVerifyItem> items = new ArrayList<ISignatureVerifyItem>();


	/**
	 * Sets a static field on Config, so every instance shares the context of the most recently
	 * constructed one.
	 */
	public SignatureVerifySingle(Context mContext) {
		Config.mContext=mContext;		
	}

	@Override
	public void addVerifyItem(ISignatureVerifyItem item) {
		// Appends without checking for duplicates or null, so the same item can be added twice.
		items.add(item);
	}
	
	/**
	 * Type selects the parser format for SESignatureParseFactory; every public path here passes
	 * 100.
	 */
	private ISignatureParser getSignatureParser(String signature,int type) throws Exception{		
		ISignatureParser parser = null;
		parser = SESignatureParseFactory.getInstance(signature,type);
		return parser;
	}

	

	/**
	 * When contentEncode is 1 the content text is turned into bytes with the platform default
	 * charset; any other value, including 0, treats the content as Base64 and decodes it.
	 */
	@Override
	public Result verify(String signature, String content, int contentEncode)
			throws Exception {
		byte[] source;
		// 取内容
		if (contentEncode == 1) {
			source = content.getBytes();
		} else {
			source = Base64.decode(content);
		}

		return verify(signature, source, 100);
	}
	
	/**
	 * Checks run in order and the first failure is returned, so a later step assumes all earlier
	 * ones passed. Only VerifyException is turned into a Result; any other exception thrown by the
	 * parser or a check leaves the method.
	 */
	private Result verify(String signature, byte[] source, int type) throws Exception {
		
		ISignatureParser parser = getSignatureParser(signature,type);
		
		
		// 验证本地hash和签名是否一致
		try {
			SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
			// Verifies the signed value over the parser's to-be-signed bytes with the embedded
			// certificate and algorithm, before anything else is trusted.
			verifyItemSignature.verify(parser.getTbsSign(),
					parser.getSignedValue(), parser.getSignCert(),parser.getAuthSignAlg());
		} catch (VerifyException e) {
			return new Result(e.getErrorCode(), e.getErrorMessage());
		}

		// 验证线签名证书的有效性
		try {
			SignatureVerifyItemSignCert verifyItemSignCert = new SignatureVerifyItemSignCert();
			// Certificate validity is judged at the time recorded in the signature, not at the
			// current time.
			verifyItemSignCert.verify(parser.getSignCert(), parser.getTime());

		} catch (VerifyException e) {
			return new Result(e.getErrorCode(), e.getErrorMessage());
		}

		// 验证时间和原文内容的hash
		if (parser.getTimeStampB64() != null) {
			Result result = TSVerifier.verify(parser.getTimeStampB64(),
					parser.getDigest(), null);
			if (result.getResult() != 0) {
				return new Result(result.getResult(), result.getMessage());
			}
		}

		// 验证原文内容
		try {
			SignatureVerifyItemContent verifyItemContent = new SignatureVerifyItemContent();
			// Checks the caller's source bytes against the embedded content and digest, using the
			// digest algorithm named in the signature.
			verifyItemContent.verfiy(source, parser.getContent(), parser
					.getDigest(), parser.getDigestAlgorithm());
		} catch (VerifyException e) {
			return new Result(e.getErrorCode(), e.getErrorMessage());
			
		}

		// Parses the embedded seal before the offline seal check. It sits outside any try block,
		// so an exception raised here leaves verify rather than becoming a Result.
		SESealParseFactory.getInstance(parser
				.getSealB64());
		// 验证印章的有效性-离线
			
		SealVerifyLocal sealVerifyLocal = new SealVerifyLocal();
		// The seal is checked at the signature's recorded time, the same time used for the
		// certificate.
		Result sealresult = sealVerifyLocal.verify(parser
				.getSealB64(), parser.getTime());
		if (sealresult.getResult() != 0) {
			return new Result(sealresult.getResult(), sealresult
					.getMessage());
		}
		// 验证签章是否已用户证书绑定

		try {
			SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
			// Runs last, after the signer certificate and the seal have each been checked on their
			// own.
			itemCertBinded.verify(parser.getSignCert(), parser
					.getSealB64());
		} catch (VerifyException e) {
			return new Result(e.getErrorCode(), e.getErrorMessage());
		}
		// A Result built with no arguments marks the success case, reached only when every check
		// above passed.
		return new Result();
	}
	
	@Override
	public String verifyWithEncryptResult(String signature, String content,
			int contentEncode) throws Exception {
		return ResultUtils.toVerifyResultString(verify(signature, content,
				contentEncode));
	}

	/**
	 * Decodes the content the same way as the single-signature verify, then runs the
	 * detached-parts checks.
	 */
	@Override
	public Result verify(String signAlgName, String signCert, String content,
			int contentEncode, String signature, String seal, Date date ,String timeStamp,String tsCert) throws Exception  {
		byte[] source;
		// 取内容
		if (contentEncode == 1) {
			source = content.getBytes();
		} else {
			source = Base64.decode(content);
		}
		return verify(signAlgName, signCert, source, signature,seal, date,timeStamp,tsCert, 100);
	}
	
	private Result verify(String signAlgName, String signCert, byte[] source,
			String signature, String seal, Date date ,String timeStamp,String tsCert,int type) throws Exception  {
		
		
		try {
			SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
			// Here the signature is checked over the raw source bytes, not over a to-be-signed
			// structure, and the signature text must be Base64.
			verifyItemSignature.verify(source,
					Base64.decode(signature), signCert,signAlgName);
		} catch (VerifyException e) {
			return new Result(e.getErrorCode(), e.getErrorMessage());
		}
		// 1 有时间戳的情况、做时间验证
		if(timeStamp!=null){
			TSParse parse = new TSParse(timeStamp);
			date = parse.getGenTime();
			// The name is compared exactly and is case-sensitive: only "SM3WithSM2" selects SM3
			// and only "SHA1WITHRSA" selects SHA-1. A name such as "SM3withSM2" throws, but only
			// when a timestamp is present.
			if (signAlgName.equals("SM3WithSM2")) {
				MessageDigest tsmd = MessageDigest.getInstance(DigestAlgorithmUtil.getAlgorithmName(SMObjectIdentifiers.SM3));
				// The timestamp is matched against a fresh digest of the source bytes, made with
				// the hash that belongs to the signature algorithm.
				byte[] onceSummary = tsmd.digest(source);
				Result result = TSVerifier.verify(timeStamp, onceSummary, tsCert);
				if (result.getResult() != 0) {
					return new Result(result.getResult(), result.getMessage());
					
				}
			} else if (signAlgName.equals("SHA1WITHRSA")) {
				MessageDigest tsmd = MessageDigest.getInstance(DigestAlgorithmUtil.getAlgorithmName(OIWObjectIdentifiers.idSHA1));
				byte[] onceSummary = tsmd.digest(source);
				Result result = TSVerifier.verify(timeStamp, onceSummary, tsCert);
				if (result.getResult() != 0) {
					return new Result(result.getResult(), result.getMessage());
					
				}
			}else {
				throw new Exception("signAlgName not exist!");
			}
		}

			// 验证线签名证书的有效性
			try {
				SignatureVerifyItemSignCert verifyItemSignCert = new SignatureVerifyItemSignCert();
				// Uses date, which the timestamp step may have overwritten.
				verifyItemSignCert.verify(signCert, date);
			} catch (VerifyException e) {
				return new Result(e.getErrorCode(), e.getErrorMessage());
			}
			
			// Parses the seal before the offline check; an exception here is not caught.
			SESealParseFactory.getInstance(seal);
			
				// 验证印章的有效性-离线
				SealVerifyLocal sealVerifyLocal = new SealVerifyLocal();
				Result sealresult = sealVerifyLocal.verify(seal,
						date);
				if (sealresult.getResult() != 0) {
					return new Result(sealresult.getResult(), sealresult
							.getMessage());
				}
			
			// 验证签章是否已用户证书绑定
			try {
				SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
				// Checks the binding using the caller-supplied certificate and seal strings.
				itemCertBinded.verify(signCert, seal);
			} catch (VerifyException e) {
				return new Result(e.getErrorCode(), e.getErrorMessage());
			}
		
		return new Result();
	}


	@Override
	public String verifyWithEncryptResult(String signAlgName, String signCert,
			String content, int contentEncode, String signature, String seal,
			Date date ,String timeStamp,String tsCert) throws Exception {
		return ResultUtils.toVerifyResultString(verify(signAlgName, signCert,
				content, contentEncode, signature, seal,date,timeStamp,tsCert));
	}

	/**
	 * Items is a bit mask that chooses the checks. For example, 0x1100 (4352) selects both the
	 * signature/content check (0x100) and the certificate check (0x1000).
	 */
	@Override
	public List<ResultDetail> verifyDetail(String signature, String content,
			int contentEncode, int items)throws Exception {
		// 取内容
		byte[] source;
		if (contentEncode == 1) {
			source = content.getBytes();
		} else {
			source = Base64
					.decode(content);
		}
		return verifyDetail(signature,source,items, 100);
	}
	
	private List<ResultDetail> verifyDetail(String signature, byte[] source, int items,int type) throws Exception {

		List<ResultDetail> list = new ArrayList<ResultDetail>();
		ISignatureParser parser = getSignatureParser(signature,type);
		// Masking with 0x100 leaves either 0 or 256, so the test is true only when that bit is
		// set.
		if ((items & 0x100) == 256) {
			// 验证本地hash和签名是否一致
			SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
			try {
				// The content check runs only when the signature check succeeds, and both report
				// under the same code, 256. Whichever fails first supplies the error, and exactly
				// one 256 entry is added.
				verifyItemSignature.verify(parser.getTbsSign(),
						parser.getSignedValue(), parser.getSignCert(),parser.getAuthSignAlg());
				// 验证原文内容的hash
				SignatureVerifyItemContent verifyItemContent = new SignatureVerifyItemContent();
				try {
					verifyItemContent.verfiy(source, parser.getContent(), parser
							.getDigest(), parser.getDigestAlgorithm());
					ResultDetail rd = new ResultDetail(256);
					list.add(rd);
				} catch (VerifyException e) {
					ResultDetail rd = new ResultDetail(256,
							e.getErrorCode(), e.getErrorMessage());
					list.add(rd);
				}
			} catch (VerifyException e) {
				ResultDetail rd = new ResultDetail(256,
						e.getErrorCode(), e.getErrorMessage());
				list.add(rd);
			}
		}

		// Adds one 4096 entry, either success or the VerifyException's code and message.
		if ((items & 0x1000) == 4096) {
			SignatureVerifyItemSignCert verifyItemSignCert = new SignatureVerifyItemSignCert();
			try {
				verifyItemSignCert.verify(parser.getSignCert(), parser.getTime());
				ResultDetail rd = new ResultDetail(4096);
				list.add(rd);
			} catch (VerifyException e) {
				ResultDetail rd = new ResultDetail(4096,
						e.getErrorCode(), e.getErrorMessage());
				list.add(rd);
			}
		}
		// 验证时间戳
		if (parser.getTimeStampB64() != null) {
			// The timestamp verifier takes the same items mask and returns its own list of
			// details, which is appended in order.
			List<ResultDetail> tspDetail = TSVerifier.verifyDetail(parser.getTimeStampB64(), parser.getDigest(), null,items);
			list.addAll(tspDetail);
		}

		SESealParseFactory.getInstance(parser
				.getSealB64());
			// 验证印章的有效性-离线
		SealVerifyLocal sealVerifyLocal = new SealVerifyLocal();
			List<ResultDetail> sealVerifyDetail = sealVerifyLocal
					.verifyDetail(parser.getSealB64(), parser.getTime(), items,true);
			list.addAll(sealVerifyDetail);
		
		// 验证签章是否已用户证书绑定

		SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
		try {
			itemCertBinded.verify(parser.getSignCert(), parser
					.getSealB64());

			ResultDetail ds = new ResultDetail(512);
			list.add(ds);
		} catch (VerifyException e) {
			ResultDetail ds = new ResultDetail(512,
					e.getErrorCode(), e.getErrorMessage());
			list.add(ds);
		}
		// Entry order follows the check order: 256, 4096, timestamp details, seal details, 512.
		return list;
	}

	@Override
	public String verifyDetailWithEncryptResult(String signature,
			String content, int contentEncode, int items) throws Exception {

		return ResultUtils.toVerifyResultString(verifyDetail(signature,
				content, contentEncode, items));
	}

	/**
	 * Decodes the content like the other entry points, then runs the detached-parts detail checks
	 * with type 100.
	 */
	@Override
	public List<ResultDetail> verifyDetail(String signAlgName, String signCert,
			String content, int contentEncode, String signature, String seal,
			Date date, String timeStamp, String tsCert,int items) throws Exception {
		// 取内容
		byte[] source;
		if (contentEncode == 1) {
			source = content.getBytes();
		} else {
			source = Base64
					.decode(content);
		}
		return verifyDetail(signAlgName, signCert, source, signature, seal, date,timeStamp,tsCert,items,100);
	
	}
	
	private List<ResultDetail> verifyDetail(String signAlgName, String signCert, byte[] source, String signature, String seal,
			Date date, String timeStamp, String tsCert, int items, int type) throws Exception {
		List<ResultDetail> list = new ArrayList<ResultDetail>();
		// In the detached form the 256 entry covers only the signature over the source bytes; no
		// separate content-digest check is made.
		if ((items & 0x100) == 256) {
			SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
			try {
				verifyItemSignature.verify(source,
						Base64.decode(signature), signCert,signAlgName);
				ResultDetail rd = new ResultDetail(256);
				list.add(rd);
			} catch (VerifyException e) {
				ResultDetail rd = new ResultDetail(256,
						e.getErrorCode(), e.getErrorMessage());
				list.add(rd);
			}
		}
		// 验证时间戳
		
		if (timeStamp != null) {
			TSParse parse = new TSParse(timeStamp);
			date = parse.getGenTime();
			if (signAlgName.equals("SM3WithSM2")) {
				MessageDigest tsmd = MessageDigest.getInstance(DigestAlgorithmUtil.getAlgorithmName(SMObjectIdentifiers.SM3));
				byte[] onceSummary = tsmd.digest(source);
				List<ResultDetail> result = TSVerifier.verifyDetail(timeStamp, onceSummary, tsCert,items);
				list.addAll(result);

			}else if(signAlgName.equals("SHA1WITHRSA")) {
				MessageDigest tsmd = MessageDigest.getInstance(DigestAlgorithmUtil.getAlgorithmName(OIWObjectIdentifiers.idSHA1));
				byte[] onceSummary = tsmd.digest(source);
				List<ResultDetail> result = TSVerifier.verifyDetail(timeStamp, onceSummary, tsCert,items);
				list.addAll(result);

			}else {
				throw new Exception("signAlgName not exist!");
			}
		}
		
		// Runs after the timestamp step so that the certificate is checked at the timestamp time
		// when one exists.
		if ((items & 0x1000) == 4096) {
			SignatureVerifyItemSignCert verifyItemSignCert = new SignatureVerifyItemSignCert();
			try {
				verifyItemSignCert.verify(signCert, date);
				ResultDetail rd = new ResultDetail(4096);
				list.add(rd);
			} catch (VerifyException e) {
				ResultDetail rd = new ResultDetail(4096,
						e.getErrorCode(), e.getErrorMessage());
				list.add(rd);
			}
		}
		SESealParseFactory.getInstance(seal);
		
			// 验证印章的有效性-离线
		SealVerifyLocal sealVerifyLocal = new SealVerifyLocal();
			// The seal is checked at the same possibly replaced date.
			List<ResultDetail> sealVerifyDetail = sealVerifyLocal
					.verifyDetail(seal, date, items,true);
			list.addAll(sealVerifyDetail);
		
		// 验证签章是否已用户证书绑定
		SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
		try {
			itemCertBinded.verify(signCert, seal);

			ResultDetail ds = new ResultDetail(512);
			list.add(ds);
		} catch (VerifyException e) {
			ResultDetail ds = new ResultDetail(512,
					e.getErrorCode(), e.getErrorMessage());
			list.add(ds);
		}
		return list;
	}

	@Override
	public String verifyDetailWithEncryptResult(String signAlgName,
			String signCert, String content, int contentEncode,
			String signature, String seal, Date date, String timeStamp,
			String tsCert, int items) throws Exception {
		return ResultUtils.toVerifyResultString(verifyDetail(signAlgName, signCert, content, contentEncode, signature, seal, date,timeStamp,tsCert,
				items));
	}

	/**
	 * The raw signature bytes are Base64-encoded because the parser factory takes a string. The
	 * content is represented only by the caller's digest, not by the content itself.
	 */
	@Override
	public Result verify(byte[] sig, byte[] digest) throws Exception {
		String signature =new String(Base64.encode(sig));
		ISignatureParser parser = getSignatureParser(signature,100);

		// 验证本地hash和签名是否一致
		try {
			SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
			byte[] sources = parser.getTbsSign();
			// A VerifyException is printed and its code returned, the same as in verify.
			verifyItemSignature.verify(sources,
					parser.getSignedValue(), parser.getSignCert(),parser.getAuthSignAlg());
		} catch (VerifyException e) {
			e.printStackTrace();
			return new Result(e.getErrorCode(), e.getErrorMessage());
		}
		// Progress lines go to standard output after each check passes, numbered in check order.
		System.out.println("2) 验证电子签章签名值 OK");
		// 验证线签名证书的有效性
		try {
			SignatureVerifyItemSignCert verifyItemSignCert = new SignatureVerifyItemSignCert();
			verifyItemSignCert.verify(parser.getSignCert(), parser.getTime());

		} catch (VerifyException e) {
			e.printStackTrace();
			return new Result(e.getErrorCode(), e.getErrorMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return new Result(-2146697208,e.getMessage());
		}
		System.out.println("3) 验证签章人数字证书有效性 OK");

		// 验证时间和原文内容的hash,有时间戳无时间戳验证此处验证时间有效性。
		if (parser.getTimeStampB64() != null) {
			Result result = TSVerifier.verify(parser.getTimeStampB64(),
					parser.getDigest(), null);
			if (result.getResult() != 0) {
				return new Result(result.getResult(), result.getMessage());
			}
		}
		System.out.println("4) 验证签章的时间有效性 OK");

		// 验证原文杂凑值
		try {
			SignatureVerifyItemContent verifyItemContent = new SignatureVerifyItemContent();
			// Compares the caller's digest directly with the digest stored in the signature, with
			// no hashing of content.
			verifyItemContent.verifyDigestOnly(digest,
					parser.getDigest());

		} catch (VerifyException e) {
			e.printStackTrace();
			return new Result(e.getErrorCode(), e.getErrorMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return new Result(-2146500520,e.getMessage());
		}
		
		
		System.out.println("5) 验证原文杂凑值 OK");

		// Parses the seal before the offline check; failures here are not caught.
		SESealParseFactory.getInstance(parser.getSealB64());
			// 验证印章的有效性-离线
		SealVerifyLocal sealVerifyLocal = new SealVerifyLocal();
			// Checks the seal at the time recorded in the signature.
			Result sealresult = sealVerifyLocal.verify(parser
					.getSealB64(), parser.getTime());
			if (sealresult.getResult() != 0) {
				return new Result(sealresult.getResult(), sealresult
						.getMessage());
			}
			
		System.out.println("6) 验证电子印章的有效性 OK");

		// 验证签章是否已用户证书绑定
		try {
			SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
			// The certificate binding is the last check; reaching the next line means every step
			// passed.
			itemCertBinded.verify(parser.getSignCert(), parser
					.getSealB64());

		} catch (VerifyException e) {
			e.printStackTrace();
			return new Result(e.getErrorCode(), e.getErrorMessage());
		}
		System.out.println("7) 验证签章是否已用户证书绑定 OK");

		return new Result();
	}
	/**
	 * 保存字节数据到Download目录；
	 * 
	 * @param data
	 * @param fileName
	 */
	private void saveByteDataToDownload(byte[] data, String fileName) {
		// Writes the file under the external storage Download directory; an existing file of that
		// name is overwritten, and an IOException is printed and swallowed, so the caller gets no
		// sign of failure.
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Download/" + fileName);
			outStream.write(data, 0, data.length);
			outStream.flush();
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存为字符串数据；
	 * 
	 * @param data
	 * @param fileName
	 */
	private void saveByteDataToDownload(String data, String fileName) {
		FileOutputStream outStream = null;
		try {
			// The string is written as bytes in the platform default charset, encoded once for the
			// data and again for the length.
			outStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Download/" + fileName);
			outStream.write(data.getBytes(), 0, data.getBytes().length);
			outStream.flush();
			outStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	


	@Override
	public List<ResultDetail> verifyDetailAndroid(byte[] signatureData, byte[] contentDigest, int items,
		boolean isVerifySealEndDate)  throws Exception{
		// Mirrors the single-signature verifyDetail, but takes a precomputed content digest and
		// lets the caller choose whether the seal's end date is enforced.
		List<ResultDetail> list = new ArrayList<ResultDetail>();
		
		
		ISignatureParser parser ;
		try {
			// A parse failure is rethrown as a plain Exception carrying only the message.
			String signature =new String(Base64.encode(signatureData));
			parser = getSignatureParser(signature,100);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	
		if ((items & 0x100) == 256) {
			// 验证本地hash和签名是否一致
			SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
			try {
				verifyItemSignature.verify(parser.getTbsSign(),
						parser.getSignedValue(), parser.getSignCert(),parser.getAuthSignAlg());
				
				SignatureVerifyItemContent verifyItemContent = new SignatureVerifyItemContent();
				try {
					// The digest comparison runs only after the signature check succeeds, and both
					// report under code 256.
					verifyItemContent.verifyDigestOnly(contentDigest, parser .getDigest());
					ResultDetail rd = new ResultDetail(256);
					list.add(rd);
				} catch (VerifyException e) {
					e.printStackTrace();
					ResultDetail rd = new ResultDetail(256,
							e.getErrorCode(), e.getErrorMessage());
					list.add(rd);
				}
			} catch (VerifyException e) {
				e.printStackTrace();
				ResultDetail rd = new ResultDetail(256,
						e.getErrorCode(), e.getErrorMessage());
				list.add(rd);
			}
		}

		if ((items & 0x1000) == 4096) {
			SignatureVerifyItemSignCert verifyItemSignCert = new SignatureVerifyItemSignCert();
			try {
				verifyItemSignCert.verify(parser.getSignCert(), parser.getTime());
				ResultDetail rd = new ResultDetail(4096);
				list.add(rd);
			} catch (VerifyException e) {
				ResultDetail rd = new ResultDetail(4096,
						e.getErrorCode(), e.getErrorMessage());
				list.add(rd);
			}
		}	
		// 验证时间戳
		if (parser.getTimeStampB64() != null) {
				
			List<ResultDetail> tspDetail = TSVerifier.verifyDetail(parser.getTimeStampB64(), parser.getDigest(), null,items);
			list.addAll(tspDetail);
				
		}
		// 非0授权类型的印章不再验证印章及证书绑定，直接返回
		if(parser.getSealAuthType() != 0){
			return list;
		}			
		
			SESealParseFactory.getInstance(parser.getSealB64());
				// 验证印章的有效性-离线
			SealVerifyLocal sealVerifyLocal = new SealVerifyLocal();
			List<ResultDetail> sealVerifyDetail = sealVerifyLocal
						.verifyDetail(parser.getSealB64(), parser.getTime(), items,isVerifySealEndDate);
			list.addAll(sealVerifyDetail);
		
		// 验证签章是否已用户证书绑定
		SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
		try {
			// Adds the 512 binding entry whatever the mask holds, as the other detail methods do.
			itemCertBinded.verify(parser.getSignCert(), parser.getSealB64());

			ResultDetail ds = new ResultDetail(512);
			list.add(ds);
		} catch (VerifyException e) {
			ResultDetail ds = new ResultDetail(512,
						e.getErrorCode(), e.getErrorMessage());
			list.add(ds);
		}
	
		return list;
	}

	
}
