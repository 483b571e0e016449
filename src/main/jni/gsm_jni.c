/* JNI glue of com.bridalia.GSM: GSM 06.10 encoding through libgsm, 160 samples to 33 bytes a frame.
 * The handle is the gsm state. */
#include <jni.h>
#include <stdint.h>
#include <gsm.h>

JNIEXPORT jlong JNICALL Java_com_bridalia_GSM_open(JNIEnv *env, jobject obj)
{
    return (jlong) (intptr_t) gsm_create();
}

JNIEXPORT jlong JNICALL Java_com_bridalia_GSM_encode(JNIEnv *env, jobject obj, jlong handle,
        jshortArray buf, jbyteArray compressed, jint offset)
{
    jsize frames = (*env)->GetArrayLength(env, buf) / 160;
    jshort *amp = (*env)->GetShortArrayElements(env, buf, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, compressed, NULL);
    for (int i = 0; i < frames; i++)
        gsm_encode((gsm) (intptr_t) handle, amp + i * 160, (gsm_byte *) out + offset + i * 33);
    (*env)->ReleaseByteArrayElements(env, compressed, out, 0);
    (*env)->ReleaseShortArrayElements(env, buf, amp, JNI_ABORT);
    return frames * 33;
}

JNIEXPORT void JNICALL Java_com_bridalia_GSM_close(JNIEnv *env, jobject obj, jlong handle)
{
    if (handle)
        gsm_destroy((gsm) (intptr_t) handle);
}
