/*
 * Wraps a multipart HTTP entity so that its bytes pass through a counting stream, which reports
 * progress to a listener. writeTo hands the current listener to a new CountingOutputStream that
 * forwards each byte to the real stream, so setListener has to be called before writeTo.
 */
package jp.co.belviren.WebAccess.protocol;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class CountingMultipartRequestEntity extends MultipartEntity {

    public ProgressListener mEntityListener;

    public interface ProgressListener {
        public void onProgress(long progress);
    }

    public void setListener(ProgressListener listener) {
        this.mEntityListener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, mEntityListener));
    }

    public static class CountingOutputStream extends OutputStream {
        private OutputStream outstream;
        private ProgressListener mStreamListener;
        private long count = 0;
        private static int PROGRESS_UNIT = 1024 * 10;

        public CountingOutputStream(
                final OutputStream outstream, final ProgressListener listener) {
            this.mStreamListener = listener;
            this.outstream = outstream;
        }

        @Override
        public void write(int oneByte) throws IOException {
            // The count is read before it is incremented, so the first byte reports 1 and the byte
            // after 10240 more reports 10241; a callback fires once per 10240 bytes.
            if (this.count++ % PROGRESS_UNIT == 0) {
                this.mStreamListener.onProgress(this.count);
            }
            this.outstream.write(oneByte);
        }
    }
}
