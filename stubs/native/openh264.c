/* Stand-in for libopenh264, the H.264 encoder behind OpenH264Model and NewVideoController: no camera or codec, every call is accepted. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_OpenH264Model_nativeInitOpenH264Encoder(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_OpenH264Model_nativeStartOpenH264Encoder(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_OpenH264Model_nativePutYUVDate(JNIEnv *env, jobject thiz, jbyteArray data, jint width, jint height)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_OpenH264Model_nativeStopOpenH264Encoder(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_OpenH264Model_nativeSetOpenH264Param(JNIEnv *env, jobject thiz, jint width, jint height, jint fps, jint bitRate)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeInitOpenH264Encoder(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeSetOpenH264Param(JNIEnv *env, jobject thiz, jint width, jint height, jint fps, jint bitRate)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeStartOpenH264Encoder(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeStopOpenH264Encoder(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativeSetOpenH264ExtParam(JNIEnv *env, jobject thiz, jint format, jint orientation)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_phone_video_NewVideoController_nativePutYUVDate(JNIEnv *env, jobject thiz, jbyteArray data, jint width, jint height, jint chanid)
{
}
