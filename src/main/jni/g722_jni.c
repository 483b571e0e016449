/* JNI glue of com.bridalia.G722: G.722 encoding through spandsp. The handle is the encoder state. */
#include <jni.h>
#include <spandsp.h>

JNIEXPORT jlong JNICALL Java_com_bridalia_G722_open(JNIEnv *env, jobject obj, jint rate)
{
    return (jlong) (intptr_t) g722_encode_init(NULL, rate, 0);
}

JNIEXPORT jlong JNICALL Java_com_bridalia_G722_encode(JNIEnv *env, jobject obj, jlong handle,
        jshortArray buf, jbyteArray compressed, jint offset)
{
    jsize len = (*env)->GetArrayLength(env, buf);
    jshort *amp = (*env)->GetShortArrayElements(env, buf, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, compressed, NULL);
    int bytes = g722_encode((g722_encode_state_t *) (intptr_t) handle, (uint8_t *) out + offset, amp, len);
    (*env)->ReleaseByteArrayElements(env, compressed, out, 0);
    (*env)->ReleaseShortArrayElements(env, buf, amp, JNI_ABORT);
    return bytes;
}

JNIEXPORT void JNICALL Java_com_bridalia_G722_close(JNIEnv *env, jobject obj, jlong handle)
{
    if (handle)
        g722_encode_free((g722_encode_state_t *) (intptr_t) handle);
}
