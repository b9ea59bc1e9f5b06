/*
 * Wraps a stream and keeps a running total of the bytes it has consumed, including skipped bytes,
 * reporting the total to the listener after each call that moved data.
 */
package com.midato.GeoJotPlus.Cloud;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through to the wrapped stream and tells the listener how many bytes have been read
 * so far after each read that got data.
 */
public class ProgressInputStream extends InputStream {

    public interface ProgressListener {
        void onProgressChanged(long bytesReadSoFar);
    }

    private final InputStream mStream;
    private final ProgressListener mListener;
    /**
     * A cumulative total that is never reset; it counts skipped bytes as well as bytes read.
     */
    private long mBytesRead;

    public ProgressInputStream(InputStream stream, ProgressListener listener) {
        mStream = stream;
        mListener = listener;
    }

    @Override
    public int read() throws IOException {
        int b = mStream.read();
        // -1 means end of stream, so nothing is counted.
        if (b >= 0) addBytes(1);
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = mStream.read(buffer, offset, length);
        // Reads that return 0 or -1 don't call the listener.
        if (count > 0) addBytes(count);
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        long count = mStream.skip(n);
        if (count > 0) addBytes(count);
        return count;
    }

    @Override
    public int available() throws IOException {
        return mStream.available();
    }

    @Override
    public void close() throws IOException {
        mStream.close();
    }

    private void addBytes(long count) {
        mBytesRead += count;
        if (mListener != null) mListener.onProgressChanged(mBytesRead);
    }
}
