package net.belnetec.androidsdk.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps bytes raw until threshold bytes have been written, then gzips all of them and the rest.
 * close() finishes the gzip stream; read getBytes and size after it.
 */
public class SmartDeflatingByteArrayOutputStream extends OutputStream {
    private final int _threshold;
    private final Buffer _buffer = new Buffer();
    private GZIPOutputStream _gzip;

    public SmartDeflatingByteArrayOutputStream(int threshold) {
        _threshold = threshold;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (_gzip != null) {
            _gzip.write(b, off, len);
            return;
        }
        _buffer.write(b, off, len);
        if (_buffer.size() >= _threshold) {
            byte[] raw = _buffer.toByteArray();
            _buffer.reset();
            _gzip = new GZIPOutputStream(_buffer);
            _gzip.write(raw);
        }
    }

    @Override
    public void close() throws IOException {
        if (_gzip != null)
            _gzip.finish();
    }

    /**
     * The internal array: only its first size() bytes are content.
     */
    public byte[] getBytes() {
        return _buffer.array();
    }

    public int size() {
        return _buffer.size();
    }

    public boolean deflated() {
        return _gzip != null;
    }

    private static class Buffer extends ByteArrayOutputStream {
        byte[] array() {
            return buf;
        }
    }
}
