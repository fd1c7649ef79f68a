/*
 * Checks a signed seal against its content and returns either the first failure as one Result or a
 * list of per-check ResultDetail entries. Each path parses the signature with
 * SESignatureParseFactory and verifies the signed value against the signing certificate. It checks
 * the content or a supplied digest against the parsed digest, and verifies any embedded timestamp
 * with TSVerifier. It asks the server behind ServerManager to validate the certificate and the
 * seal at the signing time, and checks that the certificate is bound to the seal. The detached
 * overloads take the signature value, certificate, seal and time as separate arguments, and the
 * String-returning wrappers serialize results through ResultUtils.
 */
package com.quasadex.seseal.verify.signature;

import android.content.Context;

import com.tellafen.ext3.asn1.SMObjectIdentifiers;
import com.quasadex.base.server.ServerManager;
import com.quasadex.base.server.request.VerifyCertRequest;
import com.quasadex.base.server.request.VerifySealDetailRequest;
import com.quasadex.base.server.request.VerifySealRequest;
import com.quasadex.base.server.response.VerifyCertResponse;
import com.quasadex.base.server.response.VerifyDetailItem;
import com.quasadex.base.server.response.VerifySealDetailResponse;
import com.quasadex.base.server.response.VerifySealResponse;
import com.quasadex.seseal.Config;
import com.quasadex.seseal.DigestAlgorithmUtil;
import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.ISignatureParser;
import com.quasadex.seseal.SESealParseFactory;
import com.quasadex.seseal.SESignatureParseFactory;
import com.quasadex.seseal.verify.VerifyException;
import com.quasadex.seseal.verify.result.Result;
import com.quasadex.seseal.verify.result.ResultDetail;
import com.quasadex.seseal.verify.result.ResultUtils;
import com.quasadex.tsp.TSParse;
import com.quasadex.tsp.TSVerifier;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org3.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org3.bouncycastle.util.encoders.Base64;

public class SignatureVerify implements ISignatureVerfiy {

    private List<ISignatureVerifyItem> items = new ArrayList<ISignatureVerifyItem>();
    /**
     * Server client shared by every check in this instance; it is built once from the
     * constructor's context and URL and serves all certificate and seal requests.
     */
    private ServerManager manger;
    private Context mContext;

    public SignatureVerify(Context context, String serverUrl) {
        this.mContext = context;
        // Config.mContext is static, so constructing any instance replaces the context that all
        // other code reading Config sees.
        Config.mContext = mContext;
        manger = ServerManager.getManager(context, serverUrl);
    }

    public void addVerifyItem(ISignatureVerifyItem item) {
        items.add(item);
    }


    /**
     * Thin wrapper over the factory: any parse exception propagates unchanged. Every caller in
     * this class passes type 100.
     */
    private ISignatureParser getSignatureParser(String signature, int type) throws Exception {
        ISignatureParser parser = null;
        try {
            parser = SESignatureParseFactory.getInstance(signature, type);
        } catch (Exception e) {
            throw e;
        }
        return parser;
    }

    /**
     * A contentEncode of 1 means content is text, converted with the platform default charset; any
     * other value means content is Base64 and is decoded to raw bytes before verification.
     */
    public List<ResultDetail> verifyDetail(String signature, String content, int contentEncode, int items) throws Exception {
        byte[] source;
        if (contentEncode == 1) {
            source = content.getBytes();
        } else {
            source = Base64.decode(content);
        }
        return this.verifyDetail(signature, source, items, 100);
    }

    public String verifyDetailWithEncryptResult(String signature, String content, int contentEncode, int items) throws Exception {
        return ResultUtils.toVerifyResultString(verifyDetail(signature, content, contentEncode, items));
    }

    /**
     * The items argument is a bit mask. Bit 0x100 (256) runs the signature and content check and
     * records it as type 8192. Bit 0x1000 (4096) runs the server certificate check. The timestamp
     * check runs whenever one is embedded, and the server seal check always runs, with items
     * forwarded. For example, items = 0x1100 runs both optional checks.
     */
    private List<ResultDetail> verifyDetail(String signature, byte[] source, int items, int type) throws Exception {
        List<ResultDetail> list = new ArrayList<ResultDetail>();

        ISignatureParser parser = getSignatureParser(signature, type);

        if ((items & 0x100) == 256) {
            SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
            try {
                // The content check runs only after the signature check passes, so a signature
                // failure and a content failure both produce a single 8192 entry carrying that
                // exception's code and message.
                verifyItemSignature.verify(parser.getTbsSign(), parser.getSignedValue(), parser.getSignCert(), parser.getAuthSignAlg());
                SignatureVerifyItemContent verifyItemContent = new SignatureVerifyItemContent();
                try {
                    verifyItemContent.verfiy(source, parser.getContent(), parser.getDigest(), parser.getDigestAlgorithm());
                    ResultDetail rd = new ResultDetail(8192);
                    list.add(rd);
                } catch (VerifyException e) {
                    ResultDetail rd = new ResultDetail(8192, e.getErrorCode(), e.getErrorMessage());
                    list.add(rd);
                }
            } catch (VerifyException e) {
                ResultDetail rd = new ResultDetail(8192, e.getErrorCode(), e.getErrorMessage());
                list.add(rd);
            }
        }
        if ((items & 0x1000) == 4096) {

            VerifyCertRequest request = new VerifyCertRequest();
            request.setCert(parser.getSignCert());
            // Signing time is sent as whole seconds since the epoch in decimal; for example, 1500
            // ms becomes "1" because integer division drops the remainder.
            request.setTime("" + parser.getTime().getTime() / 1000);
            VerifyCertResponse r = manger.verifyCert(request);
            ResultDetail rd = new ResultDetail();
            rd.setType(4096);
            // The server code string becomes the numeric result, so a non-numeric code throws
            // NumberFormatException out of this method.
            rd.setResult(Integer.parseInt(r.getCode()));
            rd.setMessage(r.getMsg());
            list.add(rd);
        }

        // The embedded timestamp is matched against the digest stored in the signature, with no
        // separate timestamp certificate (null). Its entries are appended after the certificate
        // entry.
        if (parser.getTimeStampB64() != null) {
            List<ResultDetail> tspDetail = TSVerifier.verifyDetail(parser.getTimeStampB64(), parser.getDigest(), null, items);
            list.addAll(tspDetail);
        }

        // The parsed seal is not kept; this call only means a seal the parser rejects throws here,
        // before the server request is made.
        SESealParseFactory.getInstance(parser.getSealB64());
        VerifySealDetailRequest res = new VerifySealDetailRequest();
        res.setSeal(parser.getSealB64());
        res.setTime("" + parser.getTime().getTime() / 1000);
        // The whole mask goes to the server as a decimal string, e.g. 0x1100 is sent as "4352".
        res.setItems("" + items);
        VerifySealDetailResponse rsp = manger.verifySealDetail(res);
        List<ResultDetail> sealVerifyDetail = new ArrayList<>();
        // Each server item becomes one entry whose type, result and message come from the item's
        // strings, so the list grows by however many items the server returns.
        for (int i = 0; i < rsp.getItmes().size(); i++) {
            ResultDetail srd = new ResultDetail();
            VerifyDetailItem item = rsp.getItmes().get(i);
            srd.setType(Integer.parseInt(item.getItem()));
            srd.setResult(Integer.parseInt(item.getCode()));
            srd.setMessage(item.getMsg());
            sealVerifyDetail.add(srd);
        }
        list.addAll(sealVerifyDetail);
        return list;
    }

    /**
     * Here text content (contentEncode 1) is encoded as GBK, whereas the other String-content
     * overloads use the platform default charset.
     */
    public Result verify(String signature, String content, int contentEncode) throws Exception {
        byte[] source;
        if (contentEncode == 1) {
            source = content.getBytes("GBK");
        } else {
            source = Base64.decode(content);
        }

        return verify(signature, source, 100);
    }

    public String verifyWithEncryptResult(String signature, String content, int contentEncode) throws Exception {
        return ResultUtils.toVerifyResultString(verify(signature, content, contentEncode));
    }

    /**
     * Checks run in a fixed order and the first failure is returned at once: signature, server
     * certificate, timestamp if present, content digest, server seal, then certificate-to-seal
     * binding. Only when every step passes is an empty Result returned.
     */
    private Result verify(String signature, byte[] source, int type) throws Exception {

        ISignatureParser parser = getSignatureParser(signature, type);
        try {
            SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
            verifyItemSignature.verify(parser.getTbsSign(), parser.getSignedValue(), parser.getSignCert(), parser.getAuthSignAlg());
        } catch (VerifyException e) {
            return new Result(e.getErrorCode(), e.getErrorMessage());
        }
        VerifyCertRequest request = new VerifyCertRequest();
        request.setCert(parser.getSignCert());
        request.setTime("" + parser.getTime().getTime() / 1000);
        VerifyCertResponse r = manger.verifyCert(request);
        // The server reports success only as the exact string "0"; any other code is parsed to an
        // int and returned with its message.
        if (r.getCode().equals("0")) {
            // do nothing
        } else {
            return new Result(Integer.parseInt(r.getCode()), r.getMsg());
        }

        if (parser.getTimeStampB64() != null) {
            Result result = TSVerifier.verify(parser.getTimeStampB64(), parser.getDigest(), null);
            if (result.getResult() != 0) {
                return new Result(result.getResult(), result.getMessage());
            }
        }

        try {
            SignatureVerifyItemContent verifyItemContent = new SignatureVerifyItemContent();
            verifyItemContent.verfiy(source, parser.getContent(), parser.getDigest(), parser.getDigestAlgorithm());
        } catch (VerifyException e) {
            return new Result(e.getErrorCode(), e.getErrorMessage());
        }
        {
            // Parsing the seal here also supplies its format type, which the server request
            // carries.
            ISealParser sealParser = SESealParseFactory.getInstance(parser.getSealB64());

            VerifySealRequest sealRequest = new VerifySealRequest();
            sealRequest.setSeal(parser.getSealB64());
            sealRequest.setTime("" + parser.getTime().getTime() / 1000);
            sealRequest.setType("" + sealParser.getSealFormatType());
            VerifySealResponse verifySealResponse = manger.verifySeal(sealRequest);
            if (verifySealResponse.getCode().equals("0")) {
                //do nothing
            } else {
                return new Result(Integer.parseInt(verifySealResponse.getCode()), verifySealResponse.getMsg());
            }
        }

        try {
            SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
            itemCertBinded.verify(parser.getSignCert(), parser.getSealB64());
        } catch (VerifyException e) {
            return new Result(e.getErrorCode(), e.getErrorMessage());
        }
        return new Result();
    }

    /**
     * Detached form: signature is the Base64 raw signature value over the content, and signCert,
     * seal, date and the optional timestamp with its certificate are passed in directly instead of
     * being read from a parsed structure.
     */
    public Result verify(String signAlgName, String signCert, String content, int contentEncode, String signature, String seal, Date date, String timeStamp, String tsCert) throws Exception {

        byte[] source;
        if (contentEncode == 1) {
            source = content.getBytes();
        } else {
            source = Base64.decode(content);
        }
        return this.verify(signAlgName, signCert, source, signature, seal, date, timeStamp, tsCert, 100);
    }

    public String verifyWithEncryptResult(String signAlgName, String signCert, String content, int contentEncode, String signature, String seal, Date date, String timeStamp, String tsCert) throws Exception {
        return ResultUtils.toVerifyResultString(verify(signAlgName, signCert, content, contentEncode, signature, seal, date, timeStamp, tsCert));
    }

    /**
     * Fails fast in this order: signature over source, timestamp if present, server certificate,
     * server seal, binding. A rejected timestamp is thrown as a VerifyException instead of being
     * returned as a Result.
     */
    private Result verify(String signAlgName, String signCert, byte[] source, String signature, String seal, Date date, String timeStamp, String tsCert, int type) throws Exception {

        //验证分离式签名原文和签名
        try {
            SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
            // The raw signature value is checked directly over the content bytes, so no separate
            // content-digest step follows.
            verifyItemSignature.verify(source, Base64.decode(signature), signCert, signAlgName);
        } catch (VerifyException e) {
            return new Result(e.getErrorCode(), e.getErrorMessage());
        }


        // A present timestamp replaces date with its generation time, and later certificate and
        // seal checks use that time. The content hash given to TSVerifier is picked by exact match
        // on signAlgName: "SM3WithSM2" uses SM3 and "SHA1WITHRSA" uses SHA-1. Any other name
        // throws a plain Exception.
        if (timeStamp != null) {
            TSParse parse = new TSParse(timeStamp);
            date = parse.getGenTime();
            if (signAlgName.equals("SM3WithSM2")) {
                MessageDigest tsmd = MessageDigest.getInstance(DigestAlgorithmUtil.getAlgorithmName(SMObjectIdentifiers.SM3));
                byte[] onceSummary = tsmd.digest(source);
                Result result = TSVerifier.verify(timeStamp, onceSummary, tsCert);
                if (result.getResult() != 0) {
                    throw new VerifyException(result.getResult(), result.getMessage());
                }
            } else if (signAlgName.equals("SHA1WITHRSA")) {
                MessageDigest tsmd = MessageDigest.getInstance(DigestAlgorithmUtil.getAlgorithmName(OIWObjectIdentifiers.idSHA1));
                byte[] onceSummary = tsmd.digest(source);
                Result result = TSVerifier.verify(timeStamp, onceSummary, tsCert);
                if (result.getResult() != 0) {
                    throw new VerifyException(result.getResult(), result.getMessage());
                }
            } else {
                throw new Exception("signAlgName not exist!");
            }
        }

        VerifyCertRequest request = new VerifyCertRequest();
        request.setCert(signCert);
        // When timeStamp is null, date is used as passed, so it must be non-null here.
        request.setTime("" + date.getTime() / 1000);
        VerifyCertResponse r = manger.verifyCert(request);
        if (r.getCode().equals("0")) {
            // do nothing
        } else {
            return new Result(Integer.parseInt(r.getCode()), r.getMsg());
        }

        // The signature string is also run through the structured parser and its embedded seal
        // through the seal parser, so a string either rejects makes this method throw. The seal
        // sent to the server is still the seal argument.
        ISignatureParser parser = getSignatureParser(signature, type);
        SESealParseFactory.getInstance(parser.getSealB64());

        VerifySealRequest sealRequest = new VerifySealRequest();
        sealRequest.setSeal(seal);
        sealRequest.setTime("" + date.getTime() / 1000);
        VerifySealResponse verifySealResponse = manger.verifySeal(sealRequest);
        if (verifySealResponse.getCode().equals("0")) {
            //do nothing
        } else {
            return new Result(Integer.parseInt(verifySealResponse.getCode()), verifySealResponse.getMsg());
        }

        //验证签名证书与印章数据绑定关系
        try {
            SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
            itemCertBinded.verify(signCert, seal);
        } catch (VerifyException e) {
            return new Result(e.getErrorCode(), e.getErrorMessage());
        }
        return new Result();
    }


    /**
     * Detailed detached form: same input handling as the detached verify, but it collects one
     * entry per selected check instead of stopping at the first failure.
     */
    public List<ResultDetail> verifyDetail(String signAlgName, String signCert, String content, int contentEncode, String signature, String seal, Date date, String timeStamp, String tsCert, int items) throws Exception {
        byte[] source;
        if (contentEncode == 1) {
            source = content.getBytes();
        } else {
            source = Base64.decode(content);
        }
        return this.verifyDetail(signAlgName, signCert, source, signature, seal, date, timeStamp, tsCert, items, 100);
    }


    public String verifyDetailWithEncryptResult(String signAlgName, String signCert, String content, int contentEncode, String signature, String seal, Date date, String timeStamp, String tsCert, int items) throws Exception {
        return ResultUtils.toVerifyResultString(verifyDetail(signAlgName, signCert, content, contentEncode, signature, seal, date, timeStamp, tsCert, items));
    }


    /**
     * Mask handling matches the parsed-signature verifyDetail. In addition, the
     * certificate-to-seal binding is always checked and recorded as type 512 at the end.
     */
    private List<ResultDetail> verifyDetail(String signAlgName, String signCert, byte[] source, String signature, String seal, Date date, String timeStamp, String tsCert, int items, int type) throws Exception {

        List<ResultDetail> list = new ArrayList<ResultDetail>();
        // Only the signature over source is checked under bit 0x100; the outcome is recorded as
        // type 8192.
        if ((items & 0x100) == 256) {
            SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
            try {
                verifyItemSignature.verify(source, Base64.decode(signature), signCert, signAlgName);
                ResultDetail rd = new ResultDetail(8192);
                list.add(rd);
            } catch (VerifyException e) {
                ResultDetail rd = new ResultDetail(8192, e.getErrorCode(), e.getErrorMessage());
                list.add(rd);
            }
        }
        // Timestamp entries are added whenever a timestamp is given, regardless of mask bits, and
        // date becomes its generation time. As in the detached verify, an unknown signAlgName
        // throws and ends the whole method, discarding entries gathered so far.
        if (timeStamp != null) {
            TSParse parse = new TSParse(timeStamp);
            date = parse.getGenTime();
            if (signAlgName.equals("SM3WithSM2")) {
                MessageDigest tsmd = MessageDigest.getInstance(DigestAlgorithmUtil.getAlgorithmName(SMObjectIdentifiers.SM3));
                byte[] onceSummary = tsmd.digest(source);
                List<ResultDetail> result = TSVerifier.verifyDetail(timeStamp, onceSummary, tsCert, items);
                list.addAll(result);
            } else if (signAlgName.equals("SHA1WITHRSA")) {
                MessageDigest tsmd = MessageDigest.getInstance(DigestAlgorithmUtil.getAlgorithmName(OIWObjectIdentifiers.idSHA1));
                byte[] onceSummary = tsmd.digest(source);
                List<ResultDetail> result = TSVerifier.verifyDetail(timeStamp, onceSummary, tsCert, items);
                list.addAll(result);
            } else {
                throw new Exception("signAlgName not exist!");
            }
        }
        if ((items & 0x1000) == 4096) {

            VerifyCertRequest request = new VerifyCertRequest();
            request.setCert(signCert);
            // This uses the timestamp's generation time when one was given, otherwise the caller's
            // date, which must then be non-null.
            request.setTime("" + date.getTime() / 1000);
            VerifyCertResponse r = manger.verifyCert(request);
            ResultDetail rd = new ResultDetail();
            rd.setType(4096);
            rd.setResult(Integer.parseInt(r.getCode()));
            rd.setMessage(r.getMsg());
            list.add(rd);
        }
        ISignatureParser parser = getSignatureParser(signature, type);
        SESealParseFactory.getInstance(parser.getSealB64());

        VerifySealDetailRequest res = new VerifySealDetailRequest();
        // The seal argument, not the one inside the parsed signature, is sent for detailed server
        // checks.
        res.setSeal(seal);
        res.setTime("" + date.getTime() / 1000);
        res.setItems("" + items);
        VerifySealDetailResponse rsp = manger.verifySealDetail(res);
        List<ResultDetail> sealVerifyDetail = new ArrayList<>();
        for (int i = 0; i < rsp.getItmes().size(); i++) {
            ResultDetail srd = new ResultDetail();
            VerifyDetailItem item = rsp.getItmes().get(i);
            srd.setType(Integer.parseInt(item.getItem()));
            srd.setResult(Integer.parseInt(item.getCode()));
            srd.setMessage(item.getMsg());
            sealVerifyDetail.add(srd);
        }
        list.addAll(sealVerifyDetail);
        //验证签名证书与印章数据绑定关系
        {
            // The binding check runs for every mask value; success or failure is recorded as type
            // 512.
            SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
            try {
                itemCertBinded.verify(signCert, seal);
                ResultDetail rd = new ResultDetail(512);
                list.add(rd);
            } catch (VerifyException e) {
                ResultDetail rd = new ResultDetail(512, e.getErrorCode(), e.getErrorMessage());
                list.add(rd);
            }
        }
        return list;
    }


    /**
     * The signature arrives as raw bytes and is Base64-encoded for the parser. Instead of hashing
     * content, the caller's precomputed digest is compared with the signature's stored digest. The
     * steps and order are otherwise those of the parsed-signature verify, but the seal request
     * carries no format type.
     */
    @Override
    public Result verify(byte[] sig, byte[] digest) throws Exception {
        String signature = new String(Base64.encode(sig));
        ISignatureParser parser = getSignatureParser(signature, 100);
        try {
            SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
            byte[] sources = parser.getTbsSign();
            verifyItemSignature.verify(sources, parser.getSignedValue(), parser.getSignCert(), parser.getAuthSignAlg());
        } catch (VerifyException e) {
            return new Result(e.getErrorCode(), e.getErrorMessage());
        }
        VerifyCertRequest request = new VerifyCertRequest();
        request.setCert(parser.getSignCert());
        request.setTime("" + parser.getTime().getTime() / 1000);
        VerifyCertResponse r = manger.verifyCert(request);
        if (r.getCode().equals("0")) {
            // do nothing
        } else {
            return new Result(Integer.parseInt(r.getCode()), r.getMsg());
        }

        if (parser.getTimeStampB64() != null) {
            Result result = TSVerifier.verify(parser.getTimeStampB64(), parser.getDigest(), null);
            if (result.getResult() != 0) {
                return new Result(result.getResult(), result.getMessage());
            }
        }

        try {
            SignatureVerifyItemContent item = new SignatureVerifyItemContent();
            item.verifyDigestOnly(digest, parser.getDigest());
        } catch (VerifyException e) {
            return new Result(e.getErrorCode(), e.getErrorMessage());
        }
        {
            SESealParseFactory.getInstance(parser.getSealB64());
            VerifySealRequest sealRequest = new VerifySealRequest();
            sealRequest.setSeal(parser.getSealB64());
            sealRequest.setTime("" + parser.getTime().getTime() / 1000);
            VerifySealResponse verifySealResponse = manger.verifySeal(sealRequest);
            if (verifySealResponse.getCode().equals("0")) {
                //do nothing
            } else {
                return new Result(Integer.parseInt(verifySealResponse.getCode()), verifySealResponse.getMsg());
            }
        }

        try {
            SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
            itemCertBinded.verify(parser.getSignCert(), parser.getSealB64());
        } catch (VerifyException e) {
            return new Result(e.getErrorCode(), e.getErrorMessage());
        }
        return new Result();
    }

    /**
     * The path chosen depends on the parsed seal auth type. When it is non-zero, all checks run
     * locally: signature and digest as type 256, the certificate against the signing time, and the
     * timestamp, with no server seal or binding entries. When it is zero, the server checks the
     * certificate and seal and a binding entry (512) is added, with the signature result recorded
     * as type 8192.
     */
    @Override
    public List<ResultDetail> verifyDetailAndroid(byte[] signatureData, byte[] contentDigest, int items, boolean isVerifySealEndDate) throws Exception {
        List<ResultDetail> list = new ArrayList<ResultDetail>();
        ISignatureParser parser = null;
        try {
            // A parse failure is logged and rethrown as a plain Exception that carries only the
            // original message.
            String signature = new String(Base64.encode(signatureData));
            parser = getSignatureParser(signature, 100);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        // The two branches differ in the type recorded for the signature result (256 here, 8192
        // below) and in whether the certificate is checked locally or by the server.
        if (parser.getSealAuthType() != 0) {
            if ((items & 0x100) == 256) {
                SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
                try {
                    verifyItemSignature.verify(parser.getTbsSign(), parser.getSignedValue(), parser.getSignCert(), parser.getAuthSignAlg());
                    SignatureVerifyItemContent verifyItemContent = new SignatureVerifyItemContent();
                    try {
                        // The caller's digest is compared with the stored digest only after the
                        // signature verifies; either failure yields one 256 entry.
                        verifyItemContent.verifyDigestOnly(contentDigest, parser.getDigest());
                        ResultDetail rd = new ResultDetail(256);
                        list.add(rd);
                    } catch (VerifyException e) {
                        e.printStackTrace();
                        ResultDetail rd = new ResultDetail(256, e.getErrorCode(), e.getErrorMessage());
                        list.add(rd);
                    }
                } catch (VerifyException e) {
                    e.printStackTrace();
                    ResultDetail rd = new ResultDetail(256, e.getErrorCode(), e.getErrorMessage());
                    list.add(rd);
                }
            }
            if ((items & 0x1000) == 4096) {
                SignatureVerifyItemSignCert verifyItemSignCert = new SignatureVerifyItemSignCert();
                try {
                    // The certificate is checked locally against the signing time, with no server
                    // request; the result is recorded as 4096.
                    verifyItemSignCert.verify(parser.getSignCert(), parser.getTime());
                    ResultDetail rd = new ResultDetail(4096);
                    list.add(rd);
                } catch (VerifyException e) {
                    ResultDetail rd = new ResultDetail(4096, e.getErrorCode(), e.getErrorMessage());
                    list.add(rd);
                }
            }
            // The timestamp is matched against the stored digest, not against contentDigest.
            if (parser.getTimeStampB64() != null) {
                List<ResultDetail> tspDetail = TSVerifier.verifyDetail(parser.getTimeStampB64(), parser.getDigest(), null, items);
                list.addAll(tspDetail);
            }
        } else {
            if ((items & 0x100) == 256) {
                SignatureVerifyItemSignature verifyItemSignature = new SignatureVerifyItemSignature();
                try {
                    verifyItemSignature.verify(parser.getTbsSign(), parser.getSignedValue(), parser.getSignCert(), parser.getAuthSignAlg());
                    SignatureVerifyItemContent verifyItemContent = new SignatureVerifyItemContent();
                    try {
                        verifyItemContent.verifyDigestOnly(contentDigest, parser.getDigest());
                        ResultDetail rd = new ResultDetail(8192);
                        list.add(rd);
                    } catch (VerifyException e) {
                        e.printStackTrace();
                        ResultDetail rd = new ResultDetail(8192, e.getErrorCode(), e.getErrorMessage());
                        list.add(rd);
                    }
                } catch (VerifyException e) {
                    e.printStackTrace();
                    ResultDetail rd = new ResultDetail(8192, e.getErrorCode(), e.getErrorMessage());
                    list.add(rd);
                }
            }
            if ((items & 0x1000) == 4096) {

                VerifyCertRequest request = new VerifyCertRequest();
                request.setCert(parser.getSignCert());
                request.setTime("" + parser.getTime().getTime() / 1000);
                VerifyCertResponse r = manger.verifyCert(request);
                ResultDetail rd = new ResultDetail();
                rd.setType(4096);
                rd.setResult(Integer.parseInt(r.getCode()));
                rd.setMessage(r.getMsg());
                list.add(rd);
            }

            if (parser.getTimeStampB64() != null) {
                List<ResultDetail> tspDetail = TSVerifier.verifyDetail(parser.getTimeStampB64(), parser.getDigest(), null, items);
                list.addAll(tspDetail);
            }


            // If the seal parser rejects the embedded seal, the method throws and every entry
            // collected so far is lost.
            SESealParseFactory.getInstance(parser.getSealB64());
            VerifySealDetailRequest res = new VerifySealDetailRequest();
            res.setSeal(parser.getSealB64());
            res.setTime("" + parser.getTime().getTime() / 1000);
            res.setItems("" + items);
            VerifySealDetailResponse rsp = manger.verifySealDetail(res);
            // Server items are appended directly to the result list, in the order the server
            // returns them.
            for (int i = 0; i < rsp.getItmes().size(); i++) {
                ResultDetail srd = new ResultDetail();
                VerifyDetailItem item = rsp.getItmes().get(i);
                srd.setType(Integer.parseInt(item.getItem()));
                srd.setResult(Integer.parseInt(item.getCode()));
                srd.setMessage(item.getMsg());
                list.add(srd);
            }
            {
                SignatureVerfiyItemCertBinded itemCertBinded = new SignatureVerfiyItemCertBinded();
                try {
                    // The binding between certificate and seal is checked in every call that takes
                    // this branch, whatever the mask.
                    itemCertBinded.verify(parser.getSignCert(), parser.getSealB64());
                    ResultDetail rd = new ResultDetail(512);
                    list.add(rd);
                } catch (VerifyException e) {
                    ResultDetail rd = new ResultDetail(512, e.getErrorCode(), e.getErrorMessage());
                    list.add(rd);
                }
            }
        }
        return list;
    }
}
