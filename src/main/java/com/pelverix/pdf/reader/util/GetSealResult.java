/*
 * Produces a signature over a document digest with a locally loaded seal chosen by serial number,
 * and reports it through ISealResultListener. SignResult reads fileName, sealSN and digest into
 * fields, loads the seal list through PDFApplication when the certificate list is empty, then
 * calls GetSeals. GetSeals finds the seal, logs in to its binding certificate and runs an
 * AsyncTask that checks the seal's status or dates and its PNG alpha, then calls SealSigner. Every
 * outcome travels as a Handler message: what 0 carries an error string and what 1 the signature
 * bytes.
 */
package com.pelverix.pdf.reader.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.artifex.mupdf.AsyncTask;
import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.global.PDFSeal;
import com.quasadex.pdf.seal.sign.SealSigner;
import com.quasadex.pdf.seal.util.FLog;
import com.pelverix.pdf.reader.AppContext;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.interf.ISealResultListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成签名的工具类
 * */
public class GetSealResult {
    String fileName;//文件标识
    String sealSN;
    /**
     * Taken straight from the JSON value, which must already be a byte[] object, not a string.
     */
    byte[] digest;
    /**
     * Holds the one signing task; each GetSeals call cancels the previous task before starting a
     * new one.
     */
    private AsyncTask<Void,Void,PDFException> mSignTasker;

    /**
     * Binding certificate of the chosen seal, logged in by GetSeals before the task starts.
     */
    PDFCert mCurrentCert;
    /**
     * Passed to GetSeals as its starting value; GetSeals assigns the match to its parameter, so
     * this field keeps its value.
     */
    PDFSeal seal;

    Activity context;


    public GetSealResult(Activity context) {
        this.context = context;
    }


    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. Listener callbacks then run on that thread even when the message comes from the
     * background task.
     */
    public void SignResult(JSONObject jsondata, ISealResultListener listener) throws PDFException {
        Handler mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {//生成签名结果失败
                    String mess = (String) msg.obj;
                    listener.onSealResultFailed(mess);


                } else if (msg.what == 1) {  //生成签名结果成功
                    // The signature is put into the JSON as a raw byte[] alongside interUrl, the
                    // seal server base URL.
                    byte[] signature=(byte[]) msg.obj;
                    JSONObject json=new JSONObject();
                    try {
                        json.put("interUrl",""+context.getString(R.string.BaseSEALURL));
                        json.put("signature",signature);
                        listener.onSealResultSuccess(json);

                    } catch (JSONException e) {
                        // If building the JSON fails, the listener gets no callback.
                        e.printStackTrace();
                    }



                }
            }

        };

        try {
            fileName = jsondata.getString("fileName");
            sealSN = jsondata.getString("sealSN");
            digest = (byte[]) jsondata.get("digest");

            if (!sealSN.equals("")) {//证书SN不为空
                // Seals are loaded asynchronously only when no certificates are loaded yet;
                // GetSeals runs from the success callback or at once.
                if(PDFApplication.getCertList().size()==0){
                    PDFApplication.asyncLoadSeals(new PDFApplication.AsyncTaskListener() {
                        @Override
                        public void onExecutePre() {

                        }

                        @Override
                        public void onExecuteSuccess() {
                            GetSeals(seal,mhandler);

                        }

                        @Override
                        public void onExecuteFail(PDFException error) {
                            Message msg= new Message();
                            msg.what=0;
                            msg.obj="列取签章失败，请重新扫码";
                            mhandler.sendMessage(msg);

                        }
                    });
                }else{
                    GetSeals(seal,mhandler);

                }



            } else {//印章SN为空
                // An empty sealSN sends a failure message and also shows a toast.
                Message msg = mhandler.obtainMessage();
                msg.what = 0;
                msg.obj="证书SN为空";
                mhandler.sendMessage(msg);
                AppContext.showToast("请传入需要的证书SN");
            }



        } catch (JSONException e) {
            // A missing fileName, sealSN or digest key ends here, and its message is sent as the
            // failure text.
            e.printStackTrace();
            Message msg = mhandler.obtainMessage();
            msg.what = 0;
            msg.obj = e.getMessage();
            mhandler.sendMessage(msg);
        }

    }

    /**
     * The first seal whose serial number equals sealSN is used. Its binding certificate must be a
     * PDFCert. If it is not, the PDFException is printed and its message is sent to the listener.
     */
    public void GetSeals(PDFSeal seal,Handler mhandler) {

        try {
            // Linear search; the first exact serial number match wins.
            for (IPDFSeal temp : PDFApplication.getSealList()) {
                if (temp.getSerialNumber().equals(sealSN)) {
                    seal = (PDFSeal) temp;
                    break;
                }
            }

            // No match: failure message and toast, and no task is started.
            if (seal != null) {
                IPDFCert sealCert = seal.getBindingCert();
                if (sealCert != null && (sealCert instanceof PDFCert)) {
                    mCurrentCert = (PDFCert) sealCert;
                } else {
                    // Thrown here and caught by the outer catch below, which sends its message to
                    // the listener.
                    throw new PDFException(1, "无法获取签章证书");
                }
            } else {
                Message msg = mhandler.obtainMessage();
                msg.what = 0;
                msg.obj="没有找到对应的证书";
                mhandler.sendMessage(msg);

                AppContext.showToast("没有找到对应的证书");
                return;
            }


            //指定登录密码
            mCurrentCert.login("123456");

            // Cancelled before replacing, so the tracked task is always the latest one.
            if (mSignTasker != null) {
                mSignTasker.cancel(true);
                mSignTasker = null;
            }
            // A copy of the chosen seal for the anonymous task to capture.
            PDFSeal finalSeal = seal;
            mSignTasker = new AsyncTask<Void, Void, PDFException>() {

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected PDFException doInBackground(Void... voids) {

                    try {
                        //生成签名结果
                        //首先验证签章状态,判断签章是否可用
                        Message msg = new Message();
                        // With edition 2 the server's status decides: 1 means usable, and the seal
                        // data is then checked with the server. 0 means not found, 2 stopped, 3
                        // revoked, and anything else is unknown. Each of these throws code 3. The
                        // text stored in msg before a throw is not sent; the catch sends the
                        // exception message.
                        if (PDFApplication.getConfig().getSealEdition() == 2) {//印章系统2.0 评估印章状态
                            int status = PDFApplication.getSealStatusInSealServer(finalSeal);

                            if (status == 0) {
                                msg.what = 0;
                                msg.obj="签章服务器不存在该签章";
                                throw new PDFException(3, "签章服务器不存在该签章");
                            } else if (1 == status) {//三种状态中的可用状态
                                //向签章服务器校验签章数据

                                FLog.d("签章状态可用");
                                PDFApplication.getConfig().loadServerConfig();
                                PDFApplication.verifySealInSealServer(
                                        finalSeal.getSealBase64(), finalSeal.getFormatType());

                            } else if (2 == status) {
                                FLog.d("签章状态已停用");
                                msg.what = 0;
                                msg.obj="签章已停用，无法盖章";
                                throw new PDFException(3, "签章已停用，无法盖章");


                            } else if (3 == status) {
                                FLog.d("签章状态已废除");
                                msg.what = 0;
                                msg.obj="签章状态已废除";
                                throw new PDFException(3, "签章已废除，无法盖章");

                            } else {
                                //未知签章状态
                                FLog.d("签章状态未知");
                                msg.what = 0;
                                msg.obj="签章状态未知";
                                throw new PDFException(3, "签章状态未知，无法盖章");

                            }

                        } else {

                            /*
                             * 签章有效期判断规则：
                             *
                             * 1.未生效: 当签章的有效期起始时间 > 当前时间时, 表示签章未生效
                             * 2.已过期: 当签章的有效期结束时间 < 当前时间时, 表示签章已过期
                             * 3.否则, 表示签章可用.
                             *
                             * */
                            Date now = new Date();
                            // Otherwise the dates decide. A begin time later than now always
                            // fails; the end time is checked only when the config enables it.
                            if (now.getTime() < finalSeal.getValidDataBegin().getTime()) {
                                msg.what = 0;
                                msg.obj="签章未生效, 无法盖章";
                                throw new PDFException(1, "签章未生效, 无法盖章");
                            } else if (PDFApplication.getConfig().isVerifySealEndDate()) {
                                if (now.getTime() > finalSeal.getValidDataEnd().getTime()) {
                                    msg.what = 0;
                                    msg.obj="签章已过期, 无法盖章";
                                    throw new PDFException(1, "签章已过期, 无法盖章");
                                }
                            }
                        }

                        //PNG格式的印章图片必须带有Alpha信息, 否则无法盖章
                        byte[] picData = finalSeal.getPictureData();
                        // The first four bytes 0x89 0x50 0x4E 0x47 are the PNG file signature.
                        // Only PNG images are decoded and must report alpha; other formats pass
                        // through.
                        if ((picData[0] & 0xff) == 0x89 && (picData[1] & 0xff) == 0x50 && (picData[2] & 0xff) == 0x4e && (picData[3] & 0xff) == 0x47) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(picData, 0, picData.length);
                            if (!bmp.hasAlpha()) {
                                msg.what = 0;
                                msg.obj="PNG格式印章图片没有Alpha信息，无法盖章";
                                throw new PDFException(4, "PNG格式印章图片没有Alpha信息，无法盖章");
                            }
                        }

                        // Signs the stored fileName and digest with the seal and the logged-in
                        // certificate.
                        SealSigner signer = new SealSigner(context, finalSeal, mCurrentCert);
                        byte[] signature = signer.generateSignature(fileName, digest, finalSeal.getSealBase64(), null);

                        // A null signature becomes failure code 4; a non-null one goes to the
                        // handler as what 1.
                        if (signature != null) {
                            msg.what = 1;
                            msg.obj=signature;
                            mhandler.sendMessage(msg);

                        } else {
                            msg.what = 0;
                            msg.obj="生成签名结果失败";
                            throw new PDFException(4, "生成签名结果失败");


                        }


                    } catch (PDFException e) {
                        // Turns every PDFException from the checks above into one what 0 message
                        // with the exception text.
                        e.printStackTrace();
                        Message msg = mhandler.obtainMessage();
                        msg.what = 0;
                        msg.obj=e.getMessage();
                        mhandler.sendMessage(msg);
                    }

                    // Results are sent only through the handler, so the return value and
                    // onPostExecute carry nothing.
                    return null;

                }

                @Override
                protected void onPostExecute(PDFException error) {
                    if (isCancelled()) {
                        return;
                    }


                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();

                }
            };
            mSignTasker.execute();

        } catch (PDFException e) {
            // Covers a missing or wrong binding certificate and certificate login failures.
            e.printStackTrace();
            Message msg = mhandler.obtainMessage();
            msg.what = 0;
            msg.obj = e.getMessage();
            mhandler.sendMessage(msg);
        }

    }

}
