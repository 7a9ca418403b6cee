/*
 * Stand-in for the Tencent COS SDK (com.tencent.cos.xml): a small working replacement holding only
 * the members this app calls, not the vendor's code. Uploads are copied into a local folder.
 */
package com.tencent.cos.xml.model;

/**
 * The result of a finished upload.
 */
public class CosXmlResult {

    /**
     * Address of the stored object; in the stand-in a file:// URI of the stored copy.
     */
    public String accessUrl;
}
