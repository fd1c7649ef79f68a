/*
 * Describes a signature found in a PDF: its certificate, seal, signing time, timestamp, digest,
 * position and signing-host details, plus the results of verifying it. Results are Status objects,
 * queried one at a time through the VERIFY_ITEM codes or as lists through the VERIFY_TYPE codes.
 */
package com.quasadex.pdf.seal;

import java.util.List;

/**
 * 签章接口
 */
public interface IPDFSignature {
    /**
     * Item codes run from 0 to 14 with no gaps, so each can index a 15-element array;
     * VERIFY_ITEM_MAX, equal to that count, is what Status stores when no particular item is
     * given.
     */
    int VERIFY_ITEM_USER_CERT = 0;
    int VERIFY_ITEM_SEAL_SIGNATURE = 1;
    int VERIFY_ITEM_SEAL_SIGNATURE_DIGEST = 2;
    int VERIFY_ITEM_SEAL_ISSUER_CERT = 3;
    int VERIFY_ITEM_SEAL_STATUS = 4;
    int VERIFY_ITEM_SEAL_DATE = 5;
    int VERIFY_ITEM_SEAL_CERT_BINDING = 6;
    int VERIFY_ITEM_SEAL_VERSION_TYPE = 7;
    int VERIFY_ITEM_SIGNATURE = 8;
    int VERIFY_ITEM_SIGNATURE_DIGEST = 9;
    int VERIFY_ITEM_TIMESTAMP_CERT = 10;
    int VERIFY_ITEM_TIMESTAMP_DIGEST = 11;
    int VERIFY_ITEM_TIMESTAMP_SIGNATURE = 12;
    int VERIFY_ITEM_TIMESTAMP_STATUS = 13;
    int VERIFY_ITEM_DOCUMENT_STATUS = 14;
    int VERIFY_ITEM_MAX = 15;

    int VERIFY_TYPE_CERT = 0;
    int VERIFY_TYPE_SEAL = 1;
    int VERIFY_TYPE_SIGNATURE = 2;
    int VERIFY_TYPE_TIMESTAMP = 3;
    int VERIFY_TYPE_DOCUMENT = 4;



    /**
     * 获得印章对应的用户证书对象
     *
     * @return 用户证书
     */
    IPDFCert getPDFCert();

    /**
     * 获得印章
     *
     * @return 印章
     */
    IPDFSeal getPDFSeal();

    /**
     * 签名时间
     */
    String getSignTime();

    byte[] getTimeStamp();

    String getTimeStampBase64();

    byte[] getContentDigest();

    String getDocumentName();

    int getIndex();

    int getPage();

    int getSequence();

    boolean isLast();

    IPDFCert getTimeStampCert();

    void verifySignature();

    int getAuthType();

    Status getVerifyStatus();

    String getHostMac();

    String getHostIP();

    String getHostComputerName();

    String getHostAppName();

    String getHostAppVersion();

    /**
     * Returns a list for a VERIFY_TYPE code, while getVerifyItemStatus below takes a single
     * VERIFY_ITEM code.
     */
    List<Status> getVerifyTypeStatus(int type);

    Status getVerifyItemStatus(int item);

    /**
     * Mutable result record: its public fields can be changed directly or through setStatus, and
     * the forms without an item reset mItem to VERIFY_ITEM_MAX.
     */
    class Status {
        public static final int VERIFY_STATUS_NONE = 0;
        public static final int VERIFY_STATUS_SUCCESS = 1;
        public static final int VERIFY_STATUS_FAILED = 2;
        public static final int VERIFY_STATUS_UNKNOWN = 3;

        public int mItem;
        public int mStatus;
        public String mMessage;

        public Status(int status, String message) {
            mStatus = status;
            mMessage = message;
            mItem = VERIFY_ITEM_MAX;
        }

        public Status(int item, int status, String message) {
            mStatus = status;
            mMessage = message;
            mItem = item;
        }

        public void setStatus(int status, String message) {
            mStatus = status;
            mMessage = message;
            mItem = VERIFY_ITEM_MAX;
        }

        public void setStatus(int item, int status, String message) {
            mStatus = status;
            mMessage = message;
            mItem = item;
        }
    }

}
