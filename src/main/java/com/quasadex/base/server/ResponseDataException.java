/*
 * Checked exception for response data that cannot be used, built from a message or wrapping a
 * cause.
 */
package com.quasadex.base.server;

/**
 * 服务器返回了错误的数据
 *
 */
public class ResponseDataException extends Exception {

    public ResponseDataException(String detailMessage) {
        super(detailMessage);
    }

    public ResponseDataException(Throwable r){
        super(r);
    }

}
