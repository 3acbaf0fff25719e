package com.evrorex.service.util;

import com.evrorex.ui.listeners.ProgressListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and tells the listener how much of it has been read, in percent of the
 * content length, each time that percentage changes. With an unknown length (0 or less) only the
 * end is reported. The end of the stream always reports 100. The listener may be null.
 */
public class ProgressInputStream extends InputStream
{
    private final InputStream in;
    private final long contentLength;
    private final ProgressListener progressListener;

    private long bytesRead = 0;
    private int lastPercent = -1;

    public ProgressInputStream(InputStream in, long contentLength, ProgressListener progressListener)
    {
        this.in = in;
        this.contentLength = contentLength;
        this.progressListener = progressListener;
    }

    @Override
    public int read() throws IOException
    {
        int b = in.read();
        if (b == -1)
        {
            finished();
        }
        else
        {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int count = in.read(buffer, offset, length);
        if (count == -1)
        {
            finished();
        }
        else
        {
            advance(count);
        }
        return count;
    }

    @Override
    public long skip(long n) throws IOException
    {
        long skipped = in.skip(n);
        if (skipped > 0)
        {
            advance(skipped);
        }
        return skipped;
    }

    @Override
    public int available() throws IOException
    {
        return in.available();
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }

    private void advance(long count)
    {
        bytesRead += count;
        if (contentLength > 0)
        {
            report((int) Math.min(100, bytesRead * 100 / contentLength));
        }
    }

    private void finished()
    {
        report(100);
    }

    private void report(int percent)
    {
        if (percent != lastPercent)
        {
            lastPercent = percent;
            if (progressListener != null)
            {
                progressListener.progressUpdate(percent);
            }
        }
    }
}
