/* JNI glue of com.bridalia.G726: G.726 encoding (RFC 3551 packing) through spandsp. The handle is the encoder state. */
#include <jni.h>
#include <spandsp.h>

JNIEXPORT jlong JNICALL Java_com_bridalia_G726_open(JNIEnv *env, jobject obj, jint rate)
{
    return (jlong) (intptr_t) g726_init(NULL, rate, G726_ENCODING_LINEAR, G726_PACKING_RIGHT);
}

JNIEXPORT jlong JNICALL Java_com_bridalia_G726_encode(JNIEnv *env, jobject obj, jlong handle,
        jshortArray buf, jbyteArray compressed, jint offset)
{
    jsize len = (*env)->GetArrayLength(env, buf);
    jshort *amp = (*env)->GetShortArrayElements(env, buf, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, compressed, NULL);
    int bytes = g726_encode((g726_state_t *) (intptr_t) handle, (uint8_t *) out + offset, amp, len);
    (*env)->ReleaseByteArrayElements(env, compressed, out, 0);
    (*env)->ReleaseShortArrayElements(env, buf, amp, JNI_ABORT);
    return bytes;
}

JNIEXPORT void JNICALL Java_com_bridalia_G726_close(JNIEnv *env, jobject obj, jlong handle)
{
    if (handle)
        g726_free((g726_state_t *) (intptr_t) handle);
}
