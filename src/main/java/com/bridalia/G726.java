/*
 * Wraps native g726_jni encoding. init must run first: it loads the library and stores the handle
 * from open(32000). encodeFrame and release pass that handle on, and a failed load is only
 * printed.
 */
package com.bridalia;

class G726 {

    private long handle = 0;

    public void init() {
        loadNativeLibrary();
        handle = open(32000);
    }

    public long encodeFrame(short buf[], byte[] compressed, int offset) {
        return encode(handle, buf, compressed, offset);
    }

    public void release() {
        close(handle);
    }

    void loadNativeLibrary() {
        try {
            System.loadLibrary("g726_jni");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private native long encode(long handle, short buf[], byte[] compressed, int offset);

    private native long open(int rate);

    private native void close(long handle);

}
