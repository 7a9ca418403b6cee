/*
 * Stand-in for the Tencent COS SDK (com.tencent.cos.xml): a small working replacement holding only
 * the members this app calls, not the vendor's code. Uploads are copied into a local folder.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One upload. The stand-in copies the source file in 64 KB chunks on its own worker thread into
 * {cos.dir}/{bucket}/{cosPath}, where the system property "cos.dir" defaults to
 * {java.io.tmpdir}/cos. After each chunk it reports (complete, target); the system property
 * "cos.delay.ms" (default 0) pauses that long after each chunk, so a slow transfer can be shown.
 * The end goes to the result listener once: onSuccess with accessUrl = the stored file's file://
 * URI, or onFail with a client exception. A listener set after the end still hears it.
 */
public class COSXMLUploadTask {

    private static final int CHUNK_SIZE = 64 * 1024;

    private final CosXmlRequest request;
    private final String srcPath;

    private volatile CosXmlProgressListener progressListener;
    private CosXmlResultListener resultListener;

    private volatile boolean cancelled;

    /** Set when the upload has ended; the outcome waits here for a late result listener. */
    private boolean ended;
    private boolean delivered;
    private CosXmlResult result;
    private CosXmlClientException clientException;

    COSXMLUploadTask(String bucket, String cosPath, String srcPath) {
        this.request = new CosXmlRequest(bucket, cosPath);
        this.srcPath = srcPath;
    }

    public void setCosXmlProgressListener(CosXmlProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCosXmlResultListener(CosXmlResultListener resultListener) {
        synchronized (this) {
            this.resultListener = resultListener;
        }
        deliver();
    }

    /**
     * Stops the upload: no result is reported after this, and a partly stored file is removed.
     */
    public void cancel() {
        cancelled = true;
    }

    void start() {
        Thread thread = new Thread(this::copy, "cos-upload");
        thread.setDaemon(true);
        thread.start();
    }

    private void copy() {
        String root = System.getProperty("cos.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "cos");
        long delay = Long.getLong("cos.delay.ms", 0L);
        File source = new File(srcPath == null ? "" : srcPath);
        File target = new File(new File(root, request.getBucket()), request.getCosPath());
        try {
            if (!source.isFile()) {
                throw new IOException("source file not found: " + srcPath);
            }
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create folder: " + dir);
            }
            long total = source.length();
            long complete = 0;
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    complete += read;
                    CosXmlProgressListener listener = progressListener;
                    if (listener != null && !cancelled) {
                        listener.onProgress(complete, total);
                    }
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                }
            }
            if (cancelled) {
                target.delete();
                return;
            }
            CosXmlResult done = new CosXmlResult();
            done.accessUrl = target.toPath().toUri().toString();
            end(done, null);
        } catch (InterruptedException e) {
            target.delete();
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException e) {
            target.delete();
            if (!cancelled) {
                end(null, new CosXmlClientException(-1, e.getMessage(), e));
            }
        }
    }

    private void end(CosXmlResult result, CosXmlClientException clientException) {
        synchronized (this) {
            this.result = result;
            this.clientException = clientException;
            this.ended = true;
        }
        deliver();
    }

    /**
     * Hands the outcome to the result listener once both are there, unless cancelled.
     */
    private void deliver() {
        CosXmlResultListener listener;
        synchronized (this) {
            if (!ended || delivered || resultListener == null || cancelled) {
                return;
            }
            delivered = true;
            listener = resultListener;
        }
        if (result != null) {
            listener.onSuccess(request, result);
        } else {
            listener.onFail(request, clientException, null);
        }
    }
}
