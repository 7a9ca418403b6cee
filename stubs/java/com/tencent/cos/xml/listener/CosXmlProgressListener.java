/*
 * Stand-in for the Tencent COS SDK (com.tencent.cos.xml): a small working replacement holding only
 * the members this app calls, not the vendor's code. Uploads are copied into a local folder.
 */
package com.tencent.cos.xml.listener;

/**
 * Upload progress, on the upload's worker thread, after each chunk.
 */
public interface CosXmlProgressListener {

    /**
     * @param complete bytes stored so far
     * @param target   bytes in the file
     */
    void onProgress(long complete, long target);
}
