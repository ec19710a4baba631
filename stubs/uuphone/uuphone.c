/*
 * uuphone.c - a stand-in for the native SIP engine `uuphone` that
 * com.fentara.sip.android.SipJni binds to (System.loadLibrary("uuphone")).
 * It has no network and no audio: it keeps call state for tests and local
 * runs. Only init, SipChannelRegister, callout, pickup, getchstate, hangup,
 * sendDtmf, GetCallerNumber and CodecSet are implemented.
 *
 * Build:
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libuuphone.so stubs/uuphone/uuphone.c
 *
 * Channels 0..7; out of range -> -1 (GetCallerNumber: null). Channel states
 * (ConstantUtil.UUPHONE_*): 0 idle, 1 call in progress, 2 incoming call
 * ringing, 3 call ended. Codecs: 18 = G.729, 8 = G.711A.
 *
 * Outside control: the Java system property "uuphone.dir" names a directory
 * (unset: no control, no log). getchstate() looks there for
 *   incoming       - caller number; on getchstate(0) with channel 0 idle or
 *                    ended and the engine initialised: read, trimmed,
 *                    deleted; channel 0 rings (state 2) with that caller.
 *   remote_hangup  - any content; on getchstate(ch) with ch in state 1 or 2:
 *                    deleted; the channel ends (state 3).
 * and appends to uuphone.log one line per action, flushed at once; the last
 * field is the return value ('-' stands for a null/empty string):
 *   init <codec> <ret>                 codec <codec> <ret>
 *   register <ch> <server> <user> <expire> <ret>
 *   callout <ch> <uri> <ret>           pickup <ch> <ret>
 *   hangup <ch> <ret>                  dtmf <ch> <digit-char> <ret>
 *   incoming 0 <caller>                remote_hangup <ch>
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <ctype.h>

#define NCH 8
#define STR 128

static struct { int state, registered; char caller[STR], dialed[STR]; } chs[NCH];
static int inited, codec = 18;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* Copies the "uuphone.dir" property into buf; returns 0 when unset. */
static int get_dir(JNIEnv *env, char *buf, size_t n)
{
    int ok = 0;
    buf[0] = 0;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (!sys) { (*env)->ExceptionClear(env); return 0; }
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                             "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = gp ? (*env)->NewStringUTF(env, "uuphone.dir") : NULL;
    jstring v = key ? (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, key) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); v = NULL; }
    if (v) {
        const char *s = (*env)->GetStringUTFChars(env, v, NULL);
        if (s) { snprintf(buf, n, "%s", s); ok = buf[0] != 0; (*env)->ReleaseStringUTFChars(env, v, s); }
        (*env)->DeleteLocalRef(env, v);
    }
    if (key) (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
    return ok;
}

/* Appends one line to <dir>/uuphone.log; call with mu held. */
static void log_line(const char *dir, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void log_line(const char *dir, const char *fmt, ...)
{
    char path[4200];
    if (!dir[0]) return;
    snprintf(path, sizeof path, "%s/uuphone.log", dir);
    FILE *f = fopen(path, "a");
    if (!f) return;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

/* Copies a Java string into buf (empty for null). */
static void jstr(JNIEnv *env, jstring js, char *buf, size_t n)
{
    buf[0] = 0;
    if (!js) return;
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    if (s) { snprintf(buf, n, "%s", s); (*env)->ReleaseStringUTFChars(env, js, s); }
}

#define OK_CH(c) ((c) >= 0 && (c) < NCH)
#define FN(name) JNICALL Java_com_fentara_sip_android_SipJni_##name
#define NZ(s) ((s)[0] ? (s) : "-")

JNIEXPORT jint FN(init)(JNIEnv *env, jclass cls, jint protocol)
{
    char dir[4096]; int r = -1;
    (void)cls; get_dir(env, dir, sizeof dir);
    pthread_mutex_lock(&mu);
    if (protocol == 8 || protocol == 18) { codec = protocol; inited = 1; r = 0; }
    log_line(dir, "init %d %d", (int)protocol, r);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint FN(SipChannelRegister)(JNIEnv *env, jclass cls, jint ch, jstring server,
        jint port, jstring username, jstring password, jstring extip, jint expire)
{
    char dir[4096], srv[STR], user[STR]; int r = -1;
    (void)cls; (void)port; (void)extip;
    get_dir(env, dir, sizeof dir);
    jstr(env, server, srv, sizeof srv);
    jstr(env, username, user, sizeof user);
    pthread_mutex_lock(&mu);
    if (OK_CH(ch) && inited && srv[0] && user[0] && password && expire >= 0) {
        chs[ch].registered = expire > 0;
        r = 0;
    }
    log_line(dir, "register %d %s %s %d %d", (int)ch, NZ(srv), NZ(user), (int)expire, r);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint FN(callout)(JNIEnv *env, jclass cls, jint ch, jstring uri)
{
    char dir[4096], u[STR]; int r = -1;
    (void)cls; get_dir(env, dir, sizeof dir);
    jstr(env, uri, u, sizeof u);
    pthread_mutex_lock(&mu);
    if (OK_CH(ch) && u[0] && chs[ch].registered && chs[ch].state != 1 && chs[ch].state != 2) {
        chs[ch].state = 1;
        snprintf(chs[ch].dialed, STR, "%s", u);
        chs[ch].caller[0] = 0;
        r = 0;
    }
    log_line(dir, "callout %d %s %d", (int)ch, NZ(u), r);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint FN(pickup)(JNIEnv *env, jclass cls, jint ch)
{
    char dir[4096]; int r = -1;
    (void)cls; get_dir(env, dir, sizeof dir);
    pthread_mutex_lock(&mu);
    if (OK_CH(ch) && chs[ch].state == 2) { chs[ch].state = 1; r = 0; }
    log_line(dir, "pickup %d %d", (int)ch, r);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint FN(hangup)(JNIEnv *env, jclass cls, jint ch)
{
    char dir[4096]; int r = -1;
    (void)cls; get_dir(env, dir, sizeof dir);
    pthread_mutex_lock(&mu);
    if (OK_CH(ch) && (chs[ch].state == 1 || chs[ch].state == 2)) { chs[ch].state = 3; r = 0; }
    log_line(dir, "hangup %d %d", (int)ch, r);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint FN(getchstate)(JNIEnv *env, jclass cls, jint ch)
{
    char dir[4096], path[4200], num[STR]; int st;
    (void)cls;
    if (!OK_CH(ch)) return -1;
    int have = get_dir(env, dir, sizeof dir);
    pthread_mutex_lock(&mu);
    st = chs[ch].state;
    if (have && (st == 1 || st == 2)) {
        snprintf(path, sizeof path, "%s/remote_hangup", dir);
        if (remove(path) == 0) {
            chs[ch].state = 3;
            log_line(dir, "remote_hangup %d", (int)ch);
        }
    } else if (have && ch == 0 && inited && (st == 0 || st == 3)) {
        snprintf(path, sizeof path, "%s/incoming", dir);
        FILE *f = fopen(path, "r");
        if (f) {
            size_t n = fread(num, 1, STR - 1, f), b = 0;
            fclose(f);
            num[n] = 0;
            while (n > 0 && isspace((unsigned char)num[n - 1])) num[--n] = 0;
            while (isspace((unsigned char)num[b])) b++;
            if (remove(path) == 0) {
                snprintf(chs[0].caller, STR, "%s", num + b);
                chs[0].dialed[0] = 0;
                chs[0].state = 2;
                log_line(dir, "incoming 0 %s", NZ(chs[0].caller));
            }
        }
    }
    st = chs[ch].state;
    pthread_mutex_unlock(&mu);
    return st;
}

JNIEXPORT jint FN(sendDtmf)(JNIEnv *env, jclass cls, jint ch, jint digit)
{
    char dir[4096]; int r = -1;
    (void)cls; get_dir(env, dir, sizeof dir);
    pthread_mutex_lock(&mu);
    if (OK_CH(ch) && chs[ch].state == 1) r = 0;
    log_line(dir, "dtmf %d %c %d", (int)ch, digit > 32 && digit < 127 ? (char)digit : '?', r);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jstring FN(GetCallerNumber)(JNIEnv *env, jclass cls, jint ch)
{
    char num[STR];
    (void)cls;
    if (!OK_CH(ch)) return NULL;
    pthread_mutex_lock(&mu);
    snprintf(num, sizeof num, "%s", chs[ch].caller);
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, num);
}

JNIEXPORT jint FN(CodecSet)(JNIEnv *env, jclass cls, jint id)
{
    char dir[4096]; int r = -1;
    (void)cls; get_dir(env, dir, sizeof dir);
    pthread_mutex_lock(&mu);
    if (id == 8 || id == 18) { codec = id; r = 0; }
    log_line(dir, "codec %d %d", (int)id, r);
    pthread_mutex_unlock(&mu);
    return r;
}
