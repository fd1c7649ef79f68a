/*
 * Represents one signature widget on a PDF page and verifies it on demand. verifySignature reads
 * the raw signature bytes and the content digest from MuPDFCore by page and index, parses them as
 * PKCS7, parses the seal when the auth type is 0, and runs the configured verifier. It then
 * adjusts the results for document modification and stores a per-item detail list plus an overall
 * Status (0 unverified, 1 passed, 2 failed or unfinished, 3 unrecoverable). The getters read
 * mVerifyParse and the detail list, so they return placeholder text, null or empty objects until
 * verification has parsed the signature.
 */
package com.quasadex.pdf.seal.verify;

import android.graphics.RectF;
import android.util.Base64;

import com.artifex.mupdf.AsyncTask;
import com.artifex.mupdf.MuPDFCore;
import com.tellafen.crypto.Cert;
import com.quasadex.base.server.HttpException;
import com.quasadex.base.server.ResponseDataException;
import com.quasadex.base.server.ServerResponseException;
import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.IPDFSignature;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.global.PDFSeal;
import com.quasadex.pdf.seal.util.FLog;
import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.ISignatureParser;
import com.quasadex.seseal.SESealParseFactory;
import com.quasadex.seseal.pkcs7.parse.PKCS7SignatureParse;
import com.quasadex.seseal.verify.result.ResultDetail;
import com.quasadex.seseal.verify.signature.ISignatureVerfiy;
import com.quasadex.seseal.verify.signature.SignatureVerifyFactory;
import com.quasadex.tsp.TSParse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 签名数据 */
public class SealSignature implements IPDFSignature {

    /** 是否是最后一个签章 */
    public boolean mIsLastSeal = false;

    /** 验证结果 */
    private Status mVerifyResult = new Status(0, "签名未验证");
    
    /** 详细验证结果 */
    private List<ResultDetail> mVerifyResultDetailList = new ArrayList<>();

    /** 签名解析 */
    private ISignatureParser mVerifyParse = null;
    
    /** 签章信息 */
    private PDFSeal mVerifySealInfo = null;

    /** 签名数据Base64 */
    public String mSignatureBase64 = null;

    /** 签名控件区域 */
    private RectF mWidgetRect;
    /** 所在页码 */
    private int mPage;
    /** 页内签名索引 */
    private int mAnnotIndex;
    /** 添加时的顺序 */
    private int mSequence;

    /** 签名控件对象号 */
    public int mObjNumInternal;

    /** 签名类型 */
    private int mAuthType;

    /** MuPDFCore */
    private MuPDFCore mCore;

    /** 文档被修改的验证类型 */
    private static final int VT_DOC_MODIFY = -17;

    /**
     * The widget bounds are copied into a new RectF, so later changes to sigWidget do not move
     * this signature; mSequence stays 0 until setSequence is called.
     */
    public SealSignature(MuPDFCore core, int page, int index, SealSignatureWidget sigWidget) {
        mCore = core;
        mPage = page;
        mAnnotIndex = index;

        mWidgetRect = new RectF(sigWidget.left, sigWidget.top, sigWidget.right, sigWidget.bottom);
        mObjNumInternal = sigWidget.mObjNum;
        mAuthType = sigWidget.mAuthType;
    }

    @Override
    public int getPage() {
        return mPage;
    }

    @Override
    public int getIndex() {
        return mAnnotIndex;
    }

    /** 获取签名时的顺序 */
    @Override
    public int getSequence() {
        return mSequence;
    }

    public void setSequence(int seq) {
        mSequence = seq;
    }

    /** 获取签名的位置 */
    public RectF getWidgetRect() {
        return mWidgetRect;
    }

    /**
     * 判断当前点坐标是否在签名的领域内
     * 
     * @param x
     *            x坐标
     * @param y
     *            y坐标
     * @return boolean 是否击中
     */
    public boolean isPointHit(float x, float y) {
        // RectF.contains counts the left and top edges as inside but the right and bottom edges as
        // outside, and an empty rectangle never hits.
        return mWidgetRect.contains(x, y);
    }

    /** 是否是最后一个签章  */
    @Override
    public boolean isLast() {
        return mIsLastSeal;
    }

    /** 获取验证状态 */
    @Override
    public Status getVerifyStatus() {
        return mVerifyResult;
    }

    @Override
    public List<Status> getVerifyTypeStatus(int type) {
        List<Status> statusList = new ArrayList<Status>();
        switch (type) {
            case 0:
                Status result = getDetailResult(0);
                // Items that have no matching detail entry are skipped, so the list can be shorter
                // than its group or empty before verification.
                if (result != null) {
                    statusList.add(result);
                }
                break;
            case 1:
                result = getDetailResult(1);
                if (result != null) {
                    statusList.add(result);
                }
                result = getDetailResult(2);
                if (result != null) {
                    statusList.add(result);
                }

                result = getDetailResult(3);
                if (result != null) {
                    statusList.add(result);
                }

                result = getDetailResult(4);
                if (result != null) {
                    statusList.add(result);
                }

                result = getDetailResult(5);
                if (result != null) {
                    statusList.add(result);
                }

                result = getDetailResult(6);
                if (result != null) {
                    statusList.add(result);
                }

                result = getDetailResult(7);
                if (result != null) {
                    statusList.add(result);
                }
                break;

            case 2:
                result = getDetailResult(8);
                if (result != null) {
                    statusList.add(result);
                }
                
                result = getDetailResult(9);
                if (result != null) {
                    statusList.add(result);
                }
                break;

            case 3:
                result = getDetailResult(10);
                if (result != null) {
                    statusList.add(result);
                }

                result = getDetailResult(11);
                if (result != null) {
                    statusList.add(result);
                }

                result = getDetailResult(12);
                if (result != null) {
                    statusList.add(result);
                }

                result = getDetailResult(13);
                if (result != null) {
                    statusList.add(result);
                }
                break;

            case 4:
                result = getDetailResult(14);
                if (result != null) {
                    statusList.add(result);
                }
                break;

            default:
                break;
        }
        return statusList;
    }

    @Override
    public Status getVerifyItemStatus(int item) {
        return getDetailResult(item);
    }

    public ISignatureParser getVerifyParse() {
        return mVerifyParse;
    }

    /**
     * Maps an item index to a ResultDetail type through HSVerifyItem and turns the first matching
     * detail into a Status with code 1 when the result is 0, or code 2 with the detail's message
     * otherwise. For example, item 8 maps to type 256 and item 14 maps to VT_DOC_MODIFY. It
     * returns null when nothing matches.
     */
    private Status getDetailResult(int verifyItem) {
        if(this.mVerifyResultDetailList == null) {
            return null;
        }
        Status retResult = null;
        
        // 验证项序号到验证结果类型的映射
        int[] HSVerifyItem = new int[] { 
                4096, 1, 65536, 2, 4, 8, 512, 131072, 256, 8192, 64, 128, 32, 16,
                VT_DOC_MODIFY,
        };
        
        // With an empty list the table is never indexed, so any verifyItem returns null. Once
        // entries exist, an index outside 0 to 14 throws ArrayIndexOutOfBoundsException.
        for (ResultDetail result : this.mVerifyResultDetailList) {
            if(result.getType() != HSVerifyItem[verifyItem]) {
                continue;
            }
            if(0 == result.getResult()) {
                retResult = new Status(verifyItem, 1, "验证通过");
            }
            else{
                retResult = new Status(verifyItem, 2, result.getMessage());
            }
            
            break;
        }
        
        return retResult;
    }

    /** 获取签名使用的文档名称 */
    @Override
    public String getDocumentName() {
        String value = "签名解析失败";

        if (this.mVerifyParse != null) {
            value = this.mVerifyParse.getDocName();
        }

        return value;
    }

    /** 签章者证书 */
    @Override
    public com.quasadex.pdf.seal.global.PDFCert getPDFCert() {
        // Never returns null: an empty PDFCert stands for both the not-yet-parsed case and a
        // certificate that fails to load.
        if (this.mVerifyParse == null) {
            return new com.quasadex.pdf.seal.global.PDFCert();
        }
        
        try {
            String certBase64 = this.mVerifyParse.getSignCert();
            Cert cert = Cert.Creator.create(PDFApplication.getContext(), certBase64);
            PDFCert pdfCert = new PDFCert(cert, -1);
            return pdfCert;

        } catch (Exception e) {
            e.printStackTrace();
            FLog.e("解析证书失败");
        }
        
        return new com.quasadex.pdf.seal.global.PDFCert();
    }

    /** 签章信息 */
    @Override
    public IPDFSeal getPDFSeal() {
       
        // For auth types other than 0 the seal is never parsed, so this always yields an empty
        // PDFSeal for them.
        if(mVerifySealInfo != null) {
            return mVerifySealInfo;
        }
        
        return new PDFSeal();
    }

    /** 获取摘要值 */
    @Override
    public byte[] getContentDigest() {
        if (this.mVerifyParse == null) {
            return null;
        }
        return this.mVerifyParse.getDigest();
    }

    /** 获取签名时间（格式化）如果失败提示文字 */
    @Override
    public String getSignTime() {
        String value = "签名解析失败";

        if (mVerifyParse != null) {
            // Uses a 24-hour year-month-day pattern; a new formatter is built on each call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            value = sdf.format(mVerifyParse.getTime());
        }

        return value;
    }

    /** 获取时间戳,如果失败返回null */
    @Override
    public byte[] getTimeStamp() {
        if (mVerifyParse != null) {
            return mVerifyParse.getTimeStamp();
        }

        return null;
    }

    /** 获取时间戳Base64,失败返回提示文字 */
    @Override
    public String getTimeStampBase64() {
        if (mVerifyParse != null) {
            return mVerifyParse.getTimeStampB64();
        }

        return "签名解析失败";
    }

    /** 获取时间戳证书,失败返回null */
    @Override
    public IPDFCert getTimeStampCert() {
        IPDFCert tsaCert = null;
        
        // Any failure while parsing the timestamp token or its certificate, including a signature
        // without a timestamp, is caught and yields null.
        if(mVerifyParse != null) {
            try {
                String base64 = this.getTimeStampBase64();
                
                TSParse parse = new TSParse(base64);
                Cert cert = Cert.Creator.create(PDFApplication.getContext(), parse.getCertBase64());
                PDFCert pdfCert = new PDFCert(cert, -1);
                
                tsaCert = pdfCert;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return tsaCert;
    }

    /** 签名主机应用名称 */
    @Override
    public String getHostAppName() {
        String value = "签名解析失败";

        if (mVerifyParse != null) {
            value = mVerifyParse.getAppInfoName();
        }

        return value;
    }

    /** 签名主机应用版本 */
    @Override
    public String getHostAppVersion() {
        String value = "签名解析失败";
        if (mVerifyParse != null) {
            value = mVerifyParse.getAppInfoVersion();
        }
        return value;
    }

    /** 签名主机名称 */
    @Override
    public String getHostComputerName() {
        String value = "签名解析失败";

        if (mVerifyParse != null) {
            value = mVerifyParse.getHostInfoComputerName();
        }
        return value;
    }

    /** 签名主机Mac地址 */
    @Override
    public String getHostMac() {
        String value = "签名解析失败";

        if (mVerifyParse != null) {
            value = mVerifyParse.getHostInfoMacAddress();
        }

        return value;
    }

    /** 签名主机IP地址 */
    @Override
    public String getHostIP() {
        String value = "签名解析失败";

        if (mVerifyParse != null) {
            value = mVerifyParse.getHostInfoIp();
        }

        return value;
    }

    /** 获取签名类型,负值按0处理 */
    @Override
    public int getAuthType() {
        // Only the reported value is clamped. verifySignature compares the raw field with 0, so a
        // negative auth type reports 0 here but still skips seal parsing.
        return mAuthType < 0 ? 0: mAuthType;
    }

    /**
     * 获取文档指定位置的签名数据
     * 
     * @param page
     *            页码
     * @param index
     *            签名的位置（0->）
     * @return byte[] 签名数据,失败则返回null
     */
    private byte[] getSignatureDataFromJNI(int page, int index) {
        // The page and index select the widget in MuPDFCore's own ordering, which is the index
        // this object was constructed with.
        byte[] signatureData = mCore.getSealAnnotSignature(page, index);
        
        if (signatureData == null) {
            FLog.e("从JNI获取签名结果二进制数据失败");
        }

        return signatureData;
    }

    /**
     * 获取文档指定位置签名验证时的摘要值
     * 
     * @param page
     *            页码
     * @param index
     *            签名的位置（0->）
     * @param digestAlg 摘要算法类型
     * @return byte[] 数据结果 ,失败则返回null
     */
    private byte[] getSignatureDigestFromJNI(int page, int index, int digestAlg) {
        // digestAlg is the code chosen in verifySignature: 2 when the parsed algorithm is "SM3", 1
        // otherwise.
        byte[] digest = mCore.getSealAnnotDigest(page, index, digestAlg);
        
        if (digest == null) {
            FLog.e("从JNI获取签名摘要二进制数据失败");
        }

        return digest;
    }

    /**
     * 解析签名数据
     * 
     * @param signatureData
     *            签名数据
     * @return ISignatureParser 签名解析接口
     */
    private ISignatureParser parseSignature(byte[] signatureData) {
        ISignatureParser parse  = null;
        
        try {
            // Base64.DEFAULT inserts line breaks into the text. mSignatureBase64 is assigned only
            // after the parser constructor succeeds, so a failed parse leaves the previous value
            // in place.
            String signatureBase64 = Base64.encodeToString(signatureData, Base64.DEFAULT);
            parse = new PKCS7SignatureParse(signatureBase64);
            mSignatureBase64 = signatureBase64;
        } catch (Exception e) {
            FLog.e("解析签名数据失败 " + e.getMessage());
            parse = null;
        }

        return parse;
    }

    /**
     * 解析签章数据
     * 
     * @param parse
     *            签名解析接口
     * @return PDFSeal接口
     */
    private PDFSeal parseSeal(ISignatureParser parse) {
        PDFSeal seal = null;
        
        try {
            // The parameter is not used; the seal is read from mVerifyParse, which must already
            // hold a successful parse.
            String sealBase64 = this.mVerifyParse.getSealB64();
            ISealParser sealParse = SESealParseFactory.getInstance(sealBase64);
            seal = new PDFSeal(sealParse, null);
        } catch (Exception e) {
            FLog.e("解析签字/印章数据失败 " + e.getMessage());
            seal = null;
        }

        return seal;
    }
    
    
    private List<ResultDetail> verifyDetail(byte[] signatureData, byte[] contentDigest) throws Exception{
        // The seal edition chooses the verifier implementation, and the seal end-date check is
        // requested only for edition 1; every other edition passes false.
        int sealEdition = PDFApplication.getConfig().getSealEdition();
        String sealServerUrl = PDFApplication.getConfig().getSealServerURL();               
        ISignatureVerfiy signatureVerifer = SignatureVerifyFactory.getInstance(sealEdition, PDFApplication.getContext(), sealServerUrl);
        
        boolean isVerifySealEndDate = false;
        if(1 == sealEdition) {
            isVerifySealEndDate = PDFApplication.getConfig().isVerifySealEndDate();
        }
        
        return signatureVerifer.verifyDetailAndroid(signatureData, contentDigest, -1, isVerifySealEndDate);
    }

    /**
     * 检查文档是否被追加了新内容
     * 
     * @param page
     *            页码
     * @param index
     *            签名的位置（0->）
     * @return ResultDetail 文档状态验证结果
     */
    private ResultDetail checkDocStatus(int page, int index) {
        ResultDetail result = null;


        // A true result from checkSealAnnot is treated as content appended after signing and
        // recorded as a failed VT_DOC_MODIFY entry with result -1.
        if(mCore.checkSealAnnot(page, index)) {
            FLog.e("文档被追加新的内容 ");
            result = new ResultDetail(VT_DOC_MODIFY, -1, "文档被追加新的内容");
        }
        else {
            result = new ResultDetail(VT_DOC_MODIFY, 0, "验证通过");
        }
        
        return result;
    }

    /**
     * 验证签名
     * 
     * @param isNetWorkErrorBefore
     *            是否已经遇到网络问题
     * @param task
     *            异步任务
     * @throws HttpException 网络相关异常
     */
    public void verifySignature(boolean isNetWorkErrorBefore,
            AsyncTask<Void, Void, Void> task) throws HttpException {
        // Status 1 (passed) and 3 (unrecoverable parse failure) are final. Status 0 and 2 fall
        // through, so an unverified or network-failed signature is verified again from scratch.
        if (1 == mVerifyResult.mStatus
                || 3 == mVerifyResult.mStatus) {
            // 已有最终结果时不再验证
            return ;
        }
        
        // State is reset before each attempt so no stale details or parse results survive. A
        // cancellation at any later check returns with status 0 and an empty detail list, though
        // mVerifyParse may already be set.
        mVerifyResultDetailList.clear();

        mVerifyResult.setStatus(0, "签名未验证");
        mVerifyParse = null;
        mVerifySealInfo = null;
        
        if (task != null && task.isCancelled()) {
            FLog.d("签名验证被取消");
            return ;
        }

        byte[] signature = getSignatureDataFromJNI(this.mPage, this.mAnnotIndex);
        if (signature == null) {
            // Failures while fetching or parsing local data set status 3, which the check at the
            // top makes permanent for this object.
            mVerifyResult.setStatus(3, "获取二进制签名数据失败");
            return ;
        }
        
        if (task != null && task.isCancelled()) {
            FLog.d("签名验证被取消");
            return ;
        }

        mVerifyParse = parseSignature(signature);
        if (mVerifyParse == null) {
            mVerifyResult.setStatus(3, "签名信息解析失败");
            return ;
        }

        if (task != null && task.isCancelled()) {
            FLog.d("签名验证被取消");
            return ;
        }

        String digestAlg = mVerifyParse.getDigestAlgorithm();
        if (digestAlg == null) {
            mVerifyResult.setStatus(3, "获取摘要算法失败");
            return ;
        }

        byte[] digest = getSignatureDigestFromJNI(this.mPage, this.mAnnotIndex,
                    digestAlg.equals("SM3") ? 2 : 1);
        if (digest == null) {
            mVerifyResult.setStatus(3, "获取二进制摘要数据失败");
            return ;
        }

        if (task != null && task.isCancelled()) {
            FLog.d("签名验证被取消");
            return ;
        }

        // 仅在签名类型为0时解析签章信息
        if(this.mAuthType == 0) {
            mVerifySealInfo = parseSeal(mVerifyParse);
            if (mVerifySealInfo == null) {
                mVerifyResult.setStatus(3, "签章信息解析失败");
                return ;
            }
            
            if (task != null && task.isCancelled()) {
                FLog.d("签名验证被取消");
                return ;
            }
        }

        // When the caller reports an earlier network failure, the server verification step is
        // skipped. Status 2 is set so a later call retries, while the parsed signature and seal
        // already stored stay readable through the getters.
        if (isNetWorkErrorBefore) {
            mVerifyResult.setStatus(2, "网络异常无法完成验证");
            return ;
        }
        
        
        if (task != null && task.isCancelled()) {
            FLog.d("签名验证被取消");
            return ;
        }
        
        // On any exception the detail list stays empty and status becomes 2. The three
        // server-related exceptions are rethrown as a single generic HttpException; any other
        // exception returns without throwing.
        try {
            List<ResultDetail> detailList = verifyDetail(signature, digest);
            mVerifyResultDetailList.addAll(detailList);
        } catch (Exception e) {
            FLog.e("验证过程发生异常 " + e.getMessage());
            if (e instanceof HttpException) {
                mVerifyResult.setStatus(2, "网络异常无法完成验证");
                throw new HttpException("网络异常无法完成验证");
            } else if (e instanceof ResponseDataException) {
                mVerifyResult.setStatus(2, "网络数据返回异常无法完成验证");
                throw new HttpException("网络异常无法完成验证");
            } else if (e instanceof ServerResponseException) {
                mVerifyResult.setStatus(2, "网络服务器响应异常无法完成验证");
                throw new HttpException("网络异常无法完成验证");
            } else {
                mVerifyResult.setStatus(2, "验证过程发生异常");
            }

            return ;
        }
        
        if (task != null && task.isCancelled()) {
            FLog.d("签名验证被取消");
            return ;
        }

        
        // 验证文档修改
        boolean isModify = mCore.checkSealAnnot(mPage, mAnnotIndex);
        // Only the first type-256 entry whose result is 0 is examined. If the document was
        // modified, that entry is rewritten to a failure code and message, so item 8 also reports
        // the change. If the document was not modified, the loop simply stops at that entry.
        for(ResultDetail result : mVerifyResultDetailList) {
            if(256 != result.getType() || result.getResult() != 0) {
                continue;
            }
            
            if(isModify){
                result.setResult(-2146500517);
                result.setMessage("电子签名验证失败");
            }
            break;
        }
                
        // 追加文档状态检查结果
        ResultDetail docStatus = checkDocStatus(mPage, mAnnotIndex);
        // Appended last so item 14 can resolve through getDetailResult and so it is checked after
        // every verifier entry.
        mVerifyResultDetailList.add(docStatus);
        
        boolean isItemFailed = false;
        // The first failing entry in list order supplies the overall message. For example, with
        // all verifier items passing and the document modified, the rewritten type-256 entry comes
        // first, so the overall message becomes "电子签名验证失败" rather than the appended
        // document-status message.
        for(ResultDetail result : mVerifyResultDetailList) {
            if(0 != result.getResult()) {
                // 记录验证失败项
                mVerifyResult.setStatus(2, result.getMessage());
                isItemFailed = true;
                FLog.e("验证失败项" + result.getMessage());
                break;
            }
        }
        
        // 通过结果
        if(!isItemFailed) {
            mVerifyResult.setStatus(1, "签名验证通过");
            FLog.i("签名验证通过");
        }
        
    }

    /** 验证签名,耗时操作,建议在线程中使用 */
    @Override
    public void verifySignature() {
        // This form never skips the server step and cannot be cancelled. An HttpException is only
        // logged, since verifySignature has already set status 2 with the specific reason.
        try {
            this.verifySignature(false, null);
        } catch (HttpException e) {
            FLog.e(e.getMessage());
        }
    }

}
