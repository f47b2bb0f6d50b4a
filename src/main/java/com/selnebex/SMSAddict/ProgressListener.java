package com.selnebex.SMSAddict;

/**
 * Told how much of a download has been read.
 */
public interface ProgressListener {

    /**
     * @param bytesRead     bytes read so far
     * @param contentLength total bytes, -1 when unknown
     * @param done          true once the whole body has been read
     */
    void update(long bytesRead, long contentLength, boolean done);
}
