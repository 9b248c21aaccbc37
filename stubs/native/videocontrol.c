/* Stand-in for libvideocontrol, the video decoder and surface bridge behind NewVideoController: no surface or codec, calls are accepted and no frame callback fires. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeSetSurface(JNIEnv *env, jobject thiz, jlong pointer, jobject surface)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeSetScreenOrientation(JNIEnv *env, jobject thiz, jint orientation)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeStopDecoder(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeStartDecoder(JNIEnv *env, jobject thiz, jint videoFormat)
{
}

JNIEXPORT jlong JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeStartEncoder(JNIEnv *env, jobject thiz, jint videoFormat)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeStopEncoder(JNIEnv *env, jobject thiz, jlong pointer)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativePutLocalDate(JNIEnv *env, jobject thiz, jlong pointer, jbyteArray data, jint size, jint rotation, jint mirror)
{
}

JNIEXPORT jlong JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeStartYUVDecoder(JNIEnv *env, jobject thiz, jint format)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeStopYUVDecoder(JNIEnv *env, jobject thiz, jlong pointer)
{
}
