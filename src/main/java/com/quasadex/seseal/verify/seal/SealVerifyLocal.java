/*
 * Verifies an electronic seal locally: the Base64 seal is parsed as a GM or TX seal, then checked
 * for signature, issuer certificate, status and validity period. verify stops at the first failed
 * check and returns its code and message in one Result, while verifyDetail runs the checks chosen
 * by a bit mask and records one ResultDetail per check. GM version 2 seals use the built-in GM
 * checkers; TX version 2 seals use the items registered through addVerifyItem, in registration
 * order.
 */
package com.quasadex.seseal.verify.seal;

import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.gm.seal.parse.GMSealParser;
import com.quasadex.seseal.tx.seal.parse.TXSealParse;
import com.quasadex.seseal.verify.VerifyException;
import com.quasadex.seseal.verify.result.Result;
import com.quasadex.seseal.verify.result.ResultDetail;
import com.quasadex.seseal.verify.seal.impl.gm.SealVerifyItemIssuerCertGM;
import com.quasadex.seseal.verify.seal.impl.gm.SealVerifyItemSignatureGM;
import com.quasadex.seseal.verify.seal.impl.gm.SealVerifyItemTimeGM;
import com.quasadex.seseal.verify.seal.impl.tx.SealVerifyItemTimeTX;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SealVerifyLocal implements ISealVerify {
	/**
	 * Checkers added by callers; only TX seals of version 2 consult them, and a checker that
	 * implements several item interfaces runs once per interface.
	 */
	private List<ISealVerifyItem> items = new ArrayList<ISealVerifyItem>();

	/**
	 * 增加验证项
	 * 
	 * @param item
	 */
	@Override
	public void addVerifyItem(ISealVerifyItem item) {
		items.add(item);
	}

	/**
	 * 获取印章解析实例
	 * 
	 * @param seal   印章base64字串
	 * @param sealType 印章类型  0:TX印章   1:国密印章   其他:依次尝试两种解析
	 * @return ISealParser
	 * @throws Exception
	 */
	private ISealParser getSealParser(String seal, int sealType) throws Exception {
		ISealParser sealParser = null;
		// Types 0 and 1 let parse exceptions propagate; any other value tries GM and then TX,
		// swallowing errors so that only the final null check reports failure.
		if (sealType == 1) {
			sealParser = new GMSealParser(seal);
		} else if (sealType == 0) {
			sealParser = new TXSealParse(seal);
		} else {
			try {
				sealParser = new GMSealParser(seal);
			} catch (Exception e) {
				// 不是国密印章，继续尝试TX印章
			}
			if (sealParser == null) {
				try {
					sealParser = new TXSealParse(seal);
				} catch (Exception e) {
					// 解析失败，在下方统一抛出异常
				}
			}
		}
		if (sealParser == null) {
			throw new Exception("Can not parse this Seal");
		}
		return sealParser;
	}

	/**
	 * 印章验证
	 * 
	 * @param seal      印章base64字串
	 * @param date      系统时间
	 * @param sealType 印章类型  0:TX印章   1:国密印章   其他:自动识别
	 * @return 印章验证结果Result
	 * @throws Exception
	 * @throws NumberFormatException
	 */
	private Result verify(String seal, Date date, int sealType) throws Exception, NumberFormatException {
		ISealParser sealParse = getSealParser(seal, sealType);
		if (sealParse instanceof GMSealParser) {
			// A version 2 GM seal is checked for its signature first and then for its maker
			// certificate at date; other versions only compare a digest of the signed bytes with
			// the stored value.
			if (2 == sealParse.getSealVersion()) {
				// 判断印章签名是否正确
				try {
					SealVerifyItemSignatureGM verifyItemSignature = new SealVerifyItemSignatureGM();
					verifyItemSignature.verify(sealParse.getTBSign(), sealParse.getSignedData(),
							sealParse.getSealMakerCert(), sealParse.getSignatureAlgorithm());
				} catch (VerifyException e) {
					return new Result(e.getErrorCode(), e.getErrorMessage());
				}
				// 判断印章证书是否合法
				try {
					SealVerifyItemIssuerCertGM verifyItemIssuer = new SealVerifyItemIssuerCertGM();
					verifyItemIssuer.verify(sealParse.getSealMakerCert(), date);
				} catch (VerifyException e) {
					return new Result(e.getErrorCode(), e.getErrorMessage());
				}
			} else {
				// Unlike verifyDetail, this uses the default providers directly, so an unknown
				// algorithm throws out of the method instead of becoming a Result.
				MessageDigest md = MessageDigest.getInstance(sealParse.getSignatureAlgorithm());
				byte[] summary = md.digest(sealParse.getTBSign());
				if (!Arrays.equals(summary, sealParse.getSignedData())) {
					return new Result(-2146500517, "签章已被篡改");
				}

			}
			// 判断时间是否合法
			try {
				SealVerifyItemTimeGM verifyItemTime = new SealVerifyItemTimeGM();
				// The period check always runs here with its last flag set to true; verifyDetail
				// lets the caller pass that flag.
				verifyItemTime.verify(sealParse.getIssuerTime(), sealParse.getSealStartTime(),
						sealParse.getSealExpiryTime(), date,true);
			} catch (VerifyException e) {
				return new Result(e.getErrorCode(), e.getErrorMessage());
			}
		}
		if (sealParse instanceof TXSealParse) {
			// 判断时间是否合法
			try {
				SealVerifyItemTimeTX verifyItemTime = new SealVerifyItemTimeTX();
				// For TX seals the period is checked before the digest and the registered items,
				// so an out-of-period seal reports the date error first.
				verifyItemTime.verify(sealParse.getIssuerTime(), sealParse.getSealStartTime(),
						sealParse.getSealExpiryTime(), date,true); // 判断时间是否在有效期内
			} catch (VerifyException e) {
				return new Result(e.getErrorCode(), e.getErrorMessage());
			}
			// 老版本印章验证摘要字段
			if (sealParse.getSealVersion() == 1) {
				try {
					SealVerifyItemDigest verifyItemDigest = new SealVerifyItemDigest();
					verifyItemDigest.verify(sealParse.getSignatureAlgorithm(), sealParse.getTBSign(),
							sealParse.getSignedData());

				} catch (VerifyException e) {
					return new Result(e.getErrorCode(), e.getErrorMessage());
				}
			}
			for (ISealVerifyItem i : items) {
				// 调用印章证书验证接口
				if (i instanceof ISealVerifyItemIssuerCert && sealParse.getSealVersion() == 2) {
					try {
						ISealVerifyItemIssuerCert iIssuerCert = (ISealVerifyItemIssuerCert) i;
						// TX seals identify the issuer certificate by getSealIssuerCertInfoSN and
						// check it at the issue time, not at date.
						iIssuerCert.verify(sealParse.getSealIssuerCertInfoSN(), sealParse.getIssuerTime());
					} catch (VerifyException e) {
						return new Result(e.getErrorCode(), e.getErrorMessage());
					}
				}
				// 调用印章签名验证接口
				if (i instanceof ISealVerifyItemSignature && sealParse.getSealVersion() == 2) {
					try {
						ISealVerifyItemSignature iSignature = (ISealVerifyItemSignature) i;
						iSignature.verify(sealParse.getTBSign(), sealParse.getSignedData(),
								sealParse.getSealIssuerCertInfoSN(), sealParse.getSignatureAlgorithm()); // 判断印章签名特征值字段
					} catch (VerifyException e) {
						return new Result(e.getErrorCode(), e.getErrorMessage());
					}
				}
				// 调用印章状态接口
				if (i instanceof ISealVerifyItemStatus && sealParse.getSealVersion() == 2) {
					try {
						ISealVerifyItemStatus iStatus = (ISealVerifyItemStatus) i;
						iStatus.verify(sealParse.getSerialNumber(), date);
					} catch (VerifyException e) {
						return new Result(e.getErrorCode(), e.getErrorMessage());
					}
				}

			}
		}
		// Reached when every applicable check passed, or when the parser is neither GM nor TX; the
		// no-argument Result is what callers treat as success.
		return new Result();
	}


	/**
	 * 印章验证详表
	 * 
	 * @param seal         印章base64字串
	 * @param date         系统时间
	 * @param pageType    验证项掩码（1:签名 2:证书 4:状态 8:有效期）
	 * @param sealType    印章类型  0:TX印章   1:国密印章   其他:自动识别
	 * @param verifyDate  是否验证印章有效期
	 * @return 印章验证结果详表 List<ResultDetail>
	 * @throws Exception
	 * @throws NumberFormatException
	 */
	private List<ResultDetail> verifyDetail(String seal, Date date, int pageType, int sealType,boolean verifyDate)
			throws Exception, NumberFormatException {

		// Each selected check adds one detail whose first value is its mask bit, with 0 and an
		// empty message on success or the VerifyException's code and message on failure, and later
		// checks still run after a failure. For pageType 9 on a GM version 2 seal, the list holds
		// a signature detail and then a period detail.
		List<ResultDetail> list = new ArrayList<ResultDetail>();
		ISealParser sealParse = getSealParser(seal, sealType);
		if (sealParse instanceof GMSealParser) {
			if (sealParse.getSealVersion() == 2) {
				if ((pageType & 1) == 1) {
					SealVerifyItemSignatureGM verifyItemSignature = new SealVerifyItemSignatureGM();
					ResultDetail detail = new ResultDetail(1, 0, "");
					try {
						verifyItemSignature.verify(sealParse.getTBSign(), sealParse.getSignedData(),
								sealParse.getSealMakerCert(), sealParse.getSignatureAlgorithm());
						list.add(detail);
					} catch (VerifyException e) {
						detail.setResult(e.getErrorCode());
						detail.setMessage(e.getErrorMessage());
						list.add(detail);
					}
				}
				if ((pageType & 2) == 2) {
					SealVerifyItemIssuerCertGM verifyItemIssuer = new SealVerifyItemIssuerCertGM();
					ResultDetail detail = new ResultDetail(2, 0, "");
					try {
						verifyItemIssuer.verify(sealParse.getSealMakerCert(), date);
						list.add(detail);
					} catch (VerifyException e) {
						detail.setResult(e.getErrorCode());
						detail.setMessage(e.getErrorMessage());
						list.add(detail);
					}
				}
			} else {
				// A GM seal that is not version 2 always gets the digest check, reported under bit
				// 1 whatever pageType holds.
				SealVerifyItemDigest verifyItemDigest = new SealVerifyItemDigest();
				try {
					verifyItemDigest.verify(sealParse.getSignatureAlgorithm(), sealParse.getTBSign(),sealParse.getSignedData()); // 判断印章签名特征值字段
					ResultDetail detail = new ResultDetail(1, 0, "");
					list.add(detail);
				} catch (VerifyException e) {
					ResultDetail detail = new ResultDetail(1, e.getErrorCode(),
							e.getErrorMessage());
					list.add(detail);
				}
			}
			// Bit 4 has no GM check, so a GM seal never yields a status detail.
			if ((pageType & 8) == 8) {
				SealVerifyItemTimeGM verifyItemTime = new SealVerifyItemTimeGM();
				ResultDetail detail = new ResultDetail(8, 0, "");
				try {
					verifyItemTime.verify(sealParse.getIssuerTime(), sealParse.getSealStartTime(),
							sealParse.getSealExpiryTime(), date,verifyDate);
					list.add(detail);
				} catch (VerifyException e) {
					detail.setResult(e.getErrorCode());
					detail.setMessage(e.getErrorMessage());
					list.add(detail);
				}
			}
		}
		if (sealParse instanceof TXSealParse) {
			if ((pageType & 8) == 8) {
				SealVerifyItemTimeTX verifyItemTime = new SealVerifyItemTimeTX();
				ResultDetail detail = new ResultDetail(8, 0, "");
				try {
					verifyItemTime.verify(sealParse.getIssuerTime(), sealParse.getSealStartTime(),
							sealParse.getSealExpiryTime(), date,verifyDate);
					list.add(detail);
				} catch (VerifyException e) {
					detail.setResult(e.getErrorCode());
					detail.setMessage(e.getErrorMessage());
					list.add(detail);
				}
			}
			if (sealParse.getSealVersion() == 2) {
				if ((pageType & 1) == 1) {
					// One detail is added for each matching registered item, so with no such item
					// this bit adds nothing to the list.
					for (ISealVerifyItem i : items) {
						if (i instanceof ISealVerifyItemSignature) {
							ResultDetail detail = new ResultDetail(1, 0, "");
							try {
								ISealVerifyItemSignature iSignature = (ISealVerifyItemSignature) i;
								iSignature.verify(sealParse.getTBSign(), sealParse.getSignedData(),
										sealParse.getSealIssuerCertInfoSN(), sealParse.getSignatureAlgorithm()); // 判断印章签名特征值字段
								list.add(detail);
							} catch (VerifyException e) {
								detail.setResult(e.getErrorCode());
								detail.setMessage(e.getErrorMessage());
								list.add(detail);
							}
						}
					}
				}
				if ((pageType & 2) == 2) {
					for (ISealVerifyItem i : items) {
						if (i instanceof ISealVerifyItemIssuerCert) {
							ResultDetail detail = new ResultDetail(2, 0, "");
							try {
								ISealVerifyItemIssuerCert iIssuerCert = (ISealVerifyItemIssuerCert) i;
								iIssuerCert.verify(sealParse.getSealIssuerCertInfoSN(), sealParse.getIssuerTime());
								list.add(detail);
							} catch (VerifyException e) {
								detail.setResult(e.getErrorCode());
								detail.setMessage(e.getErrorMessage());
								list.add(detail);
							}
						}
					}
				}

				if ((pageType & 4) == 4) {
					for (ISealVerifyItem i : items) {
						if (i instanceof ISealVerifyItemStatus) {
							ResultDetail detail = new ResultDetail(4, 0, "");
							try {
								ISealVerifyItemStatus iStatus = (ISealVerifyItemStatus) i;
								iStatus.verify(sealParse.getSerialNumber(), date);
								list.add(detail);
							} catch (VerifyException e) {
								detail.setResult(e.getErrorCode());
								detail.setMessage(e.getErrorMessage());
								list.add(detail);
							}
						}
					}
				}
			} else {
				// As with GM seals, a TX seal that is not version 2 gets the digest check under
				// bit 1 whatever pageType holds, and no certificate or status details.
				SealVerifyItemDigest verifyItemDigest = new SealVerifyItemDigest();
				try {
					verifyItemDigest.verify(sealParse.getSignatureAlgorithm(), sealParse.getTBSign(),sealParse.getSignedData());
					ResultDetail detail = new ResultDetail(1, 0, "");
					list.add(detail);
				} catch (VerifyException e) {
					ResultDetail detail = new ResultDetail(1, e.getErrorCode(), e.getErrorMessage());
					list.add(detail);
				}
			}
		}
		return list;
	}
	/**
	 * 印章验证
	 * 
	 * @param seal      印章base64字串
	 * @param date      系统时间
	 * @return 印章验证结果Result
	 * @throws Exception
	 * @throws NumberFormatException
	 */
	@Override
	public Result verify(String seal, Date date) throws Exception, NumberFormatException {
		// 100 is neither 0 nor 1, so getSealParser tries GM and then TX.
		return verify(seal, date, 100);
	}

	/**
	 *  印章验证详表
	 * 	
	 * @param seal         印章base64字串
	 * @param date        系统时间
	 * @param pageType  验证项掩码（1:签名 2:证书 4:状态 8:有效期）
	 * @param verifyDate 是否验证印章有效期，true-验证，false-不验证
	 * @return 印章验证结果详表 List<ResultDetail>
	 * @throws Exception
	 * @throws NumberFormatException
	 */
	@Override
	public List<ResultDetail> verifyDetail(String seal, Date date, int pageType,
			boolean verifyDate) throws Exception, NumberFormatException {
		// Passes 100 as the seal type so the parser is chosen by trying GM and then TX.
		return verifyDetail(seal, date, pageType, 100,verifyDate);
	}
}
