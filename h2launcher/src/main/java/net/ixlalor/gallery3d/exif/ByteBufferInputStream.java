/*
 * Adapts a ByteBuffer to InputStream, consuming bytes from the buffer's current position and
 * advancing it.
 */
package net.ixlalor.gallery3d.exif;

import java.io.InputStream;
import java.nio.ByteBuffer;

class ByteBufferInputStream extends InputStream {
    private ByteBuffer mBuf;

    public ByteBufferInputStream(ByteBuffer buf) {
        mBuf = buf;
    }

    @Override
    public int read() {
        // Masking to 0..255 keeps a byte of 0xFF from being mistaken for the -1 end-of-stream
        // value.
        return !mBuf.hasRemaining() ? -1 : mBuf.get() & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        if (!mBuf.hasRemaining()) {
            return -1;
        }
        // Caps the copy at the bytes left, so a short buffer gives a partial read.
        len = Math.min(len, mBuf.remaining());
        mBuf.get(bytes, off, len);
        return len;
    }
}
