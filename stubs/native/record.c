/* Stand-in for librecord, the call recorder behind com.garnelio.recorder.RecorderManager: no microphone, the file stays empty. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static FILE *file;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL Java_com_garnelio_recorder_RecorderManager_startAudioRecord(JNIEnv *env, jobject thiz, jstring name)
{
    int ret = -1;

    if (name == NULL)
        return -1;
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    if (file != NULL)
        fclose(file);
    file = fopen(path, "wb");
    if (file != NULL)
        ret = 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return ret;
}

JNIEXPORT void JNICALL Java_com_garnelio_recorder_RecorderManager_stopAudioRecord(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    if (file != NULL)
        fclose(file);
    file = NULL;
    pthread_mutex_unlock(&lock);
}
