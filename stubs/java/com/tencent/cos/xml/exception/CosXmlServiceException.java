/*
 * Stand-in for the Tencent COS SDK (com.tencent.cos.xml): a small working replacement holding only
 * the members this app calls, not the vendor's code. Uploads are copied into a local folder.
 */
package com.tencent.cos.xml.exception;

/**
 * A failure reported by the storage service. The stand-in never raises it.
 */
public class CosXmlServiceException extends Exception {

    public CosXmlServiceException(String message) {
        super(message);
    }
}
