/* Stand-in for libdial_plan, the SIP engine's dial-plan matcher behind com.garnelio.phone.base.DialPlan. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define ACCOUNT_COUNT 16

#define KEY_MATCH 1
#define KEY_ERROR 2
#define KEY_MORE 4

#define DEFAULT_RULE "{ x+ | \\+x+ | *x+ | *xx*x+ }"

struct atom {
    char ch;        /* the character to match, or 0 for any digit */
    char plus;      /* one or more */
};

struct rule {
    struct atom *atoms;     /* all alternatives, one after the other */
    int *starts;            /* alternative i is atoms[starts[i]] .. atoms[starts[i + 1] - 1] */
    int count;
};

static struct rule rules[ACCOUNT_COUNT];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void free_rule(struct rule *r)
{
    free(r->atoms);
    free(r->starts);
    memset(r, 0, sizeof(*r));
}

static int is_space(char c)
{
    return c == ' ' || c == '\t' || c == '\r' || c == '\n';
}

/* Grammar: { alt | alt ... }, where alt is a sequence of x (any digit), \c (c itself), c (itself), each optionally followed by +. */
static int compile(const char *text, struct rule *r)
{
    size_t len = strlen(text);
    const char *p = text;
    int natoms = 0, alt_start = 0;

    memset(r, 0, sizeof(*r));
    r->atoms = malloc((len + 1) * sizeof(struct atom));
    r->starts = malloc((len + 2) * sizeof(int));
    while (is_space(*p))
        p++;
    if (*p++ != '{')
        goto fail;
    for (;;) {
        char c = *p++;
        if (is_space(c))
            continue;
        if (c == '\0' || c == '{')
            goto fail;
        if (c == '|' || c == '}') {
            if (natoms == alt_start)
                goto fail;
            r->starts[r->count++] = alt_start;
            alt_start = natoms;
            if (c == '}')
                break;
            continue;
        }
        if (c == '+') {
            if (natoms == alt_start || r->atoms[natoms - 1].plus)
                goto fail;
            r->atoms[natoms - 1].plus = 1;
            continue;
        }
        if (c == '\\') {
            c = *p++;
            if (c == '\0')
                goto fail;
        } else if (c == 'x') {
            c = 0;
        }
        r->atoms[natoms].ch = c;
        r->atoms[natoms].plus = 0;
        natoms++;
    }
    while (is_space(*p))
        p++;
    if (*p != '\0')
        goto fail;
    r->starts[r->count] = natoms;
    return 1;
fail:
    free_rule(r);
    return 0;
}

static int atom_matches(const struct atom *a, char c)
{
    return a->ch == 0 ? (c >= '0' && c <= '9') : a->ch == c;
}

/*
 * Runs one alternative over the number. State k means atoms 0..k-1 are done; from k the next character may
 * be atom k (to k + 1) or, if atom k-1 repeats, another atom k-1 (stay at k).
 * Sets *full when the number matches, *alive when it is a prefix of something that matches,
 * *more when a longer number could still match.
 */
static void run_alt(const struct atom *a, int n, const char *number, int length, int *full, int *alive, int *more)
{
    char *cur = calloc(n + 1, 1), *next = calloc(n + 1, 1);
    int any = 1;

    cur[0] = 1;
    for (int i = 0; i < length && any; i++) {
        memset(next, 0, n + 1);
        any = 0;
        for (int k = 0; k <= n; k++) {
            if (!cur[k])
                continue;
            if (k < n && atom_matches(&a[k], number[i]))
                next[k + 1] = any = 1;
            if (k > 0 && a[k - 1].plus && atom_matches(&a[k - 1], number[i]))
                next[k] = any = 1;
        }
        char *t = cur;
        cur = next;
        next = t;
    }
    if (any) {
        *alive = 1;
        if (cur[n]) {
            *full = 1;
            if (a[n - 1].plus)
                *more = 1;
        }
        for (int k = 0; k < n; k++)
            if (cur[k])
                *more = 1;
    }
    free(cur);
    free(next);
}

static int match(const struct rule *r, const char *number, int length)
{
    int full = 0, alive = 0, more = 0;

    for (int i = 0; i < r->count; i++)
        run_alt(&r->atoms[r->starts[i]], r->starts[i + 1] - r->starts[i], number, length, &full, &alive, &more);
    if (full)
        return more ? KEY_MORE : KEY_MATCH;
    return alive ? 0 : KEY_ERROR;
}

JNIEXPORT jint JNICALL Java_com_garnelio_phone_base_DialPlan_loadEnginesNative(JNIEnv *env, jobject thiz, jint accountId, jboolean usePound, jstring strAccountID)
{
    struct rule r;
    int ok;

    if (accountId < 0 || accountId >= ACCOUNT_COUNT || strAccountID == NULL)
        return 0;
    const char *text = (*env)->GetStringUTFChars(env, strAccountID, NULL);
    ok = compile(text, &r);
    (*env)->ReleaseStringUTFChars(env, strAccountID, text);
    if (!ok)
        return 0;
    pthread_mutex_lock(&lock);
    free_rule(&rules[accountId]);
    rules[accountId] = r;
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jobject JNICALL Java_com_garnelio_phone_base_DialPlan_dialPlanEngine(JNIEnv *env, jobject thiz, jint linphoneAccountId, jstring number, jint length, jboolean usePound)
{
    int key = KEY_ERROR;

    if (linphoneAccountId >= 0 && linphoneAccountId < ACCOUNT_COUNT && number != NULL) {
        const char *digits = (*env)->GetStringUTFChars(env, number, NULL);
        int len = strlen(digits);
        if (length >= 0 && length < len)
            len = length;
        pthread_mutex_lock(&lock);
        struct rule *r = &rules[linphoneAccountId];
        if (r->count == 0)
            compile(DEFAULT_RULE, r);
        key = match(r, digits, len);
        /* with "#" as the send key, a trailing "#" completes what comes before it */
        if (key != KEY_MATCH && key != KEY_MORE && usePound && len > 1 && digits[len - 1] == '#')
            key = (match(r, digits, len - 1) & (KEY_MATCH | KEY_MORE)) ? KEY_MATCH : KEY_ERROR;
        pthread_mutex_unlock(&lock);
        (*env)->ReleaseStringUTFChars(env, number, digits);
    }

    jclass cls = (*env)->FindClass(env, "com/garnelio/phone/base/DialPlanStateValue");
    if (cls == NULL)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    return (*env)->NewObject(env, cls, ctor, key, (*env)->NewStringUTF(env, ""));
}
