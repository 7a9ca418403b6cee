/*
 * Stand-in for the Tencent COS SDK (com.tencent.cos.xml): a small working replacement holding only
 * the members this app calls, not the vendor's code. Uploads are copied into a local folder.
 */
package com.tencent.cos.xml;

import android.content.Context;

/**
 * The service the transfer manager uploads through. The stand-in holds no connections.
 */
public class CosXmlService {

    private final Context context;
    private final CosXmlServiceConfig config;

    public CosXmlService(Context context, CosXmlServiceConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Frees the service. Uploads already started run on; the stand-in holds nothing else to free.
     */
    public void release() {
    }
}
