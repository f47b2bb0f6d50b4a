/*
 * Builds a multipart HTTP body that reports upload progress. writeTo wraps the destination stream
 * in a CountingOutputStream. That stream passes each write through and then calls the listener
 * with the running byte total. The listener is called on every write, so it must not be null.
 */
package com.selnebex.SMSAddict.entities;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class AndroidMultiPartEntity extends MultipartEntity {

    public AndroidMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public AndroidMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public AndroidMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counter is made for each writeTo call, so every transfer counts from zero.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    private final ProgressListener listener;

    public static interface ProgressListener {
        /**
         * num is the total number of bytes written so far, not the size of the last chunk.
         */
        void transferred(long num);
    }

    /**
     * Both write methods are overridden. FilterOutputStream would otherwise split array writes
     * into single bytes.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out,
                                    final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        public void write(byte[] b, int off, int len) throws IOException {
            // The bytes go out before the count rises, so a failed write is neither counted nor
            // reported.
            out.write(b, off, len);
            this.transferred += len;
            // For example, a 4096-byte write followed by a 100-byte write reports 4096 and then
            // 4196.
            this.listener.transferred(this.transferred);
        }

        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }
}
