/* Stand-in for libphone_jni, the SIP/media engine's JNI library behind com.garnelio.connect.PhoneJNI. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define LINE_COUNT 6

#define ST_IDLE 0
#define ST_CONNECTED 4
#define ST_HELD 5

struct line {
    int state;
    int account;
    char number[256];
    char codec[4];
};

struct event {
    const char *sig;
    int ints[4];
    int nints;
    int with_strings;
    char str1[256];
};

static struct line lines[LINE_COUNT];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* What the app told the engine, one call a line, oldest dropped when full; read back by a run
   through com.garnelio.host.Engine.told(). */
static char told[8192];
static pthread_mutex_t told_lock = PTHREAD_MUTEX_INITIALIZER;

static void tell(const char *fmt, ...)
{
    char entry[320];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(entry, sizeof(entry) - 1, fmt, ap);
    va_end(ap);
    strcat(entry, "\n");
    pthread_mutex_lock(&told_lock);
    size_t len = strlen(told);
    while (len + strlen(entry) >= sizeof(told)) {
        size_t cut = strchr(told, '\n') - told + 1;
        memmove(told, told + cut, len - cut + 1);
        len -= cut;
    }
    strcat(told, entry);
    pthread_mutex_unlock(&told_lock);
}

JNIEXPORT jstring JNICALL Java_com_garnelio_host_Engine_told(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&told_lock);
    jstring s = (*env)->NewStringUTF(env, told);
    told[0] = '\0';
    pthread_mutex_unlock(&told_lock);
    return s;
}

static jobject arg_at(JNIEnv *env, jobjectArray args, int i)
{
    if (args == NULL || i >= (*env)->GetArrayLength(env, args))
        return NULL;
    return (*env)->GetObjectArrayElement(env, args, i);
}

/* Integer (or any Number) and Boolean slots both read as int. */
static int int_arg(JNIEnv *env, jobjectArray args, int i, int def)
{
    jobject o = arg_at(env, args, i);
    int v = def;
    if (o == NULL)
        return def;
    jclass number = (*env)->FindClass(env, "java/lang/Number");
    jclass boolean = (*env)->FindClass(env, "java/lang/Boolean");
    if ((*env)->IsInstanceOf(env, o, number))
        v = (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, number, "intValue", "()I"));
    else if ((*env)->IsInstanceOf(env, o, boolean))
        v = (*env)->CallBooleanMethod(env, o, (*env)->GetMethodID(env, boolean, "booleanValue", "()Z")) ? 1 : 0;
    if ((*env)->ExceptionCheck(env))
        v = def;
    (*env)->DeleteLocalRef(env, number);
    (*env)->DeleteLocalRef(env, boolean);
    (*env)->DeleteLocalRef(env, o);
    return v;
}

static void string_arg(JNIEnv *env, jobjectArray args, int i, char *out, size_t size)
{
    jobject o = arg_at(env, args, i);
    out[0] = '\0';
    if (o == NULL)
        return;
    jclass string = (*env)->FindClass(env, "java/lang/String");
    if ((*env)->IsInstanceOf(env, o, string)) {
        const char *s = (*env)->GetStringUTFChars(env, o, NULL);
        snprintf(out, size, "%s", s);
        (*env)->ReleaseStringUTFChars(env, o, s);
    }
    (*env)->DeleteLocalRef(env, string);
    (*env)->DeleteLocalRef(env, o);
}

static void add_call(struct event *ev, int *n, int state, int line, int account, int msg, const char *text)
{
    struct event *e = &ev[(*n)++];
    e->sig = "call";
    e->ints[0] = state;
    e->ints[1] = line;
    e->ints[2] = account;
    e->ints[3] = msg;
    e->nints = 4;
    e->with_strings = 1;
    snprintf(e->str1, sizeof(e->str1), "%s", text);
}

static void add_ints(struct event *ev, int *n, const char *sig, int nints, int a, int b, int c)
{
    struct event *e = &ev[(*n)++];
    e->sig = sig;
    e->ints[0] = a;
    e->ints[1] = b;
    e->ints[2] = c;
    e->nints = nints;
    e->with_strings = 0;
}

/* Calls the private guiCallBack(String, Object[]) of the PhoneJNI object; stops at a Java exception. */
static int fire(JNIEnv *env, jobject thiz, const struct event *e)
{
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID value_of = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
    int size = e->nints + (e->with_strings ? 2 : 0);
    jobjectArray args = (*env)->NewObjectArray(env, size, object, NULL);
    for (int i = 0; i < e->nints; i++) {
        jobject v = (*env)->CallStaticObjectMethod(env, integer, value_of, e->ints[i]);
        if ((*env)->ExceptionCheck(env))
            return -1;
        (*env)->SetObjectArrayElement(env, args, i, v);
        (*env)->DeleteLocalRef(env, v);
    }
    if (e->with_strings) {
        jstring s1 = (*env)->NewStringUTF(env, e->str1);
        jstring s2 = (*env)->NewStringUTF(env, "");
        (*env)->SetObjectArrayElement(env, args, e->nints, s1);
        (*env)->SetObjectArrayElement(env, args, e->nints + 1, s2);
        (*env)->DeleteLocalRef(env, s1);
        (*env)->DeleteLocalRef(env, s2);
    }
    jstring sig = (*env)->NewStringUTF(env, e->sig);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID cb = (*env)->GetMethodID(env, cls, "guiCallBack", "(Ljava/lang/String;[Ljava/lang/Object;)I");
    (*env)->CallIntMethod(env, thiz, cb, sig, args);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, sig);
    (*env)->DeleteLocalRef(env, args);
    (*env)->DeleteLocalRef(env, object);
    (*env)->DeleteLocalRef(env, integer);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int valid_line(int line)
{
    return line >= 0 && line < LINE_COUNT;
}

static void reset_line(int line)
{
    memset(&lines[line], 0, sizeof(lines[line]));
}

JNIEXPORT jint JNICALL Java_com_garnelio_connect_PhoneJNI_handleGuiEvent(JNIEnv *env, jobject thiz, jstring name, jobjectArray args)
{
    struct event ev[5];
    int n = 0;
    char sig[64];
    char number[256];

    if (name == NULL)
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(sig, sizeof(sig), "%s", s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    tell("%s", sig);

    if (!strcmp(sig, "dial_full") || !strcmp(sig, "page") || !strcmp(sig, "ipcall_full")) {
        int account = int_arg(env, args, 0, 0);
        int video = int_arg(env, args, 2, 0);
        string_arg(env, args, 1, number, sizeof(number));
        pthread_mutex_lock(&lock);
        int line = -1;
        for (int i = 0; i < LINE_COUNT && line < 0; i++)
            if (lines[i].state == ST_IDLE)
                line = i;
        if (line >= 0) {
            lines[line].state = ST_CONNECTED;
            lines[line].account = account;
            snprintf(lines[line].number, sizeof(lines[line].number), "%s", number);
            snprintf(lines[line].codec, sizeof(lines[line].codec), "%s", video ? "16" : "0");
            add_call(ev, &n, 3, line, account, video ? 1 : 0, number);
            add_call(ev, &n, 3, line, account, video ? 1 : 0, number);
            add_call(ev, &n, ST_CONNECTED, line, account, 251, lines[line].codec);
            if (video)
                add_ints(ev, &n, "video_info", 3, line, 640, 480);
        }
        pthread_mutex_unlock(&lock);
    } else if (!strcmp(sig, "acpt")) {
        int line = int_arg(env, args, 0, -1);
        int audio_only = int_arg(env, args, 1, 1);
        pthread_mutex_lock(&lock);
        if (valid_line(line)) {
            lines[line].state = ST_CONNECTED;
            snprintf(lines[line].codec, sizeof(lines[line].codec), "%s", audio_only ? "0" : "16");
            add_call(ev, &n, ST_CONNECTED, line, lines[line].account, 251, lines[line].codec);
            if (!audio_only)
                add_ints(ev, &n, "video_info", 3, line, 640, 480);
        }
        pthread_mutex_unlock(&lock);
    } else if (!strcmp(sig, "endcall") || !strcmp(sig, "reject_ringing")) {
        int line = int_arg(env, args, 0, -1);
        pthread_mutex_lock(&lock);
        if (valid_line(line)) {
            int account = lines[line].account;
            reset_line(line);
            add_call(ev, &n, 7, line, account, 0, "");
            add_call(ev, &n, ST_IDLE, line, account, 0, "");
        }
        pthread_mutex_unlock(&lock);
    } else if (!strcmp(sig, "change_hold")) {
        int line = int_arg(env, args, 0, -1);
        pthread_mutex_lock(&lock);
        if (valid_line(line)) {
            if (lines[line].state == ST_HELD) {
                lines[line].state = ST_CONNECTED;
                if (lines[line].codec[0] == '\0')
                    strcpy(lines[line].codec, "0");
                add_call(ev, &n, ST_CONNECTED, line, lines[line].account, 251, lines[line].codec);
            } else {
                lines[line].state = ST_HELD;
                add_call(ev, &n, ST_HELD, line, lines[line].account, 0, "");
            }
        }
        pthread_mutex_unlock(&lock);
    } else if (!strcmp(sig, "send_msg")) {
        add_ints(ev, &n, "send_msg_rtn", 1, 200, 0, 0);
    } else if (!strcmp(sig, "restart_stack")) {
        /* the engine keeps each account's registration state in nvram (:4921..:4926), where the app reads it */
        char key[8];
        snprintf(key, sizeof key, ":492%d", int_arg(env, args, 0, 0) + 1);
        jclass nvram = (*env)->FindClass(env, "com/garnelio/connect/NvramJNI");
        jmethodID set = (*env)->GetStaticMethodID(env, nvram, "nvramSet", "(Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallStaticVoidMethod(env, nvram, set, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, "Registered"));
        add_ints(ev, &n, "status", 2, 2, int_arg(env, args, 0, 0), 0);
    } else if (!strcmp(sig, "cfupdated")) {
        /* the engine takes the config it is told about: the store is committed */
        jclass nvram = (*env)->FindClass(env, "com/garnelio/connect/NvramJNI");
        (*env)->CallStaticVoidMethod(env, nvram, (*env)->GetStaticMethodID(env, nvram, "nvramCommit", "()V"));
    }

    for (int i = 0; i < n; i++)
        if (fire(env, thiz, &ev[i]) < 0)
            break;
    return 0;
}

JNIEXPORT void JNICALL Java_com_garnelio_connect_PhoneJNI_init(JNIEnv *env, jobject thiz, jstring serverAddress, jstring userName, jstring password, jstring oui)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_connect_PhoneJNI_setNetworkReachable(JNIEnv *env, jobject thiz, jboolean isReachable)
{
    tell("setNetworkReachable %d", isReachable ? 1 : 0);
}

JNIEXPORT void JNICALL Java_com_garnelio_connect_PhoneJNI_sendCommand(JNIEnv *env, jobject thiz, jint command)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_connect_PhoneJNI_restartPhoneService(JNIEnv *env, jobject thiz)
{
    tell("restartPhoneService");
}

JNIEXPORT void JNICALL Java_com_garnelio_connect_PhoneJNI_startConferenceRingBack(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_garnelio_connect_PhoneJNI_stopConferenceRingBack(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jintArray JNICALL Java_com_garnelio_connect_PhoneJNI_getBandwidth(JNIEnv *env, jobject thiz, jint callId)
{
    return (*env)->NewIntArray(env, 2);
}

JNIEXPORT void JNICALL Java_com_garnelio_connect_PhoneJNI_setOutputGain(JNIEnv *env, jobject thiz, jint mode, jint gain)
{
    tell("setOutputGain %d %d", mode, gain);
}
