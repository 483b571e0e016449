/*
 * Wraps native g722_jni encoding. init must run first: it loads the library and stores the handle
 * from open(64000). encodeFrame and release pass that handle on, and a failed load is only
 * printed.
 */
package com.bridalia;

class G722 {

    private long handle = 0;

    public void init() {
        loadNativeLibrary();
        handle = open(64000);
    }

    public long encodeFrame(short buf[], byte[] compressed, int offset) {
        return encode(handle, buf, compressed, offset);
    }

    public void release() {
        close(handle);
    }

    void loadNativeLibrary() {
        try {
            System.loadLibrary("g722_jni");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private native long encode(long handle, short buf[], byte[] compressed, int offset);

    private native long open(int rate);

    private native void close(long handle);

}
