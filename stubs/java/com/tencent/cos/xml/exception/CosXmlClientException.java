/*
 * Stand-in for the Tencent COS SDK (com.tencent.cos.xml): a small working replacement holding only
 * the members this app calls, not the vendor's code. Uploads are copied into a local folder.
 */
package com.tencent.cos.xml.exception;

/**
 * A failure on the client side, such as an unreadable source file.
 */
public class CosXmlClientException extends Exception {

    public final int errorCode;

    public CosXmlClientException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
