/*
 * Wraps native gsm_jni encoding. init must run first: it loads the library and stores the handle
 * from open(), which takes no rate. encodeFrame and release pass that handle on, and a failed load
 * is only printed.
 */
package com.bridalia;

class GSM {

    private long handle = 0;

    public void init() {
        loadNativeLibrary();
        handle = open();
    }

    public long encodeFrame(short buf[], byte[] compressed, int offset) {
        return encode(handle, buf, compressed, offset);
    }

    public void release() {
        close(handle);
    }

    void loadNativeLibrary() {
        try {
            System.loadLibrary("gsm_jni");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private native long encode(long handle, short buf[], byte[] compressed, int offset);

    private native long open();

    private native void close(long handle);
    
}
