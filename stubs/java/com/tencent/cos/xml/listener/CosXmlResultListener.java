/*
 * Stand-in for the Tencent COS SDK (com.tencent.cos.xml): a small working replacement holding only
 * the members this app calls, not the vendor's code. Uploads are copied into a local folder.
 */
package com.tencent.cos.xml.listener;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

/**
 * Told once how an upload ended, on the upload's worker thread.
 */
public interface CosXmlResultListener {

    void onSuccess(CosXmlRequest request, CosXmlResult result);

    /**
     * Exactly one of the two exceptions is set.
     */
    void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException);
}
