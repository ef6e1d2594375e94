/*
 * Stand-in for the native SIP stack behind com.jalvatra.pjsipwrapper.PJSIPWrapper: not a SIP
 * stack. It implements only the natives the program calls, keeps the state and the one account it
 * is given, and calls back into PJSIPWrapper through the jclass it receives, as the real stack
 * does: accountsCallback after createOrModifyAccount, regstateCallback after registerAccount
 * (200 "OK" when the account has a domain and a user, 403 "Forbidden" otherwise). It sends nothing.
 */
#include <jni.h>
#include <string.h>

#define FN(name) Java_com_jalvatra_pjsipwrapper_PJSIPWrapper_##name

enum { NONE, CREATED, INITIALISED, TRANSPORTS, STARTED };

static int state = NONE;
static int ice_enabled;
static char turn_server[256];
static int has_account;
static char domain[256];
static char user[256];

static void copy(JNIEnv *env, jstring from, char *to)
{
    const char *chars;

    to[0] = '\0';
    if (from == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, from, NULL);
    strncpy(to, chars, 255);
    to[255] = '\0';
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

JNIEXPORT jint JNICALL FN(create)(JNIEnv *env, jclass cls)
{
    state = CREATED;
    has_account = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass cls, jobject resolver, jint log_level,
        jstring version, jboolean if_1, jboolean if_2, jboolean if_3)
{
    if (state != CREATED)
        return -1;
    state = INITIALISED;
    return 0;
}

JNIEXPORT jint JNICALL FN(createTransports)(JNIEnv *env, jclass cls, jint port)
{
    if (state != INITIALISED || port <= 0)
        return -1;
    state = TRANSPORTS;
    return 0;
}

JNIEXPORT void JNICALL FN(setIceEnabled)(JNIEnv *env, jclass cls, jboolean enable)
{
    ice_enabled = enable;
}

JNIEXPORT void JNICALL FN(setTurnServer)(JNIEnv *env, jclass cls, jboolean has_stun,
        jstring stun_server, jstring server, jstring username, jstring password)
{
    copy(env, server, turn_server);
}

JNIEXPORT jint JNICALL FN(main)(JNIEnv *env, jclass cls)
{
    if (state != TRANSPORTS)
        return -1;
    state = STARTED;
    return 0;
}

JNIEXPORT jint JNICALL FN(createOrModifyAccount)(JNIEnv *env, jclass cls, jstring enable,
        jstring sip_domain, jstring sip_username, jstring sip_password, jstring display_name,
        jstring outbound_proxy, jboolean is_active, jboolean reg, jboolean tls, jstring transport,
        jint publish)
{
    jmethodID callback;

    if (state != STARTED)
        return -1;
    copy(env, sip_domain, domain);
    copy(env, sip_username, user);
    has_account = 1;
    callback = (*env)->GetStaticMethodID(env, cls, "accountsCallback", "()V");
    (*env)->CallStaticVoidMethod(env, cls, callback);
    return 0;
}

JNIEXPORT jint JNICALL FN(registerAccount)(JNIEnv *env, jclass cls, jint account_id)
{
    jmethodID callback;
    int ok;

    if (state != STARTED || !has_account || account_id != 0)
        return -1;
    ok = domain[0] != '\0' && user[0] != '\0';
    callback = (*env)->GetStaticMethodID(env, cls, "regstateCallback", "(IILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, callback, account_id, ok ? 200 : 403,
            (*env)->NewStringUTF(env, ok ? "OK" : "Forbidden"));
    return 0;
}

JNIEXPORT jint JNICALL FN(unregisterAccount)(JNIEnv *env, jclass cls, jint account_id)
{
    return (has_account && account_id == 0) ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(destroyTransports)(JNIEnv *env, jclass cls)
{
    if (state < TRANSPORTS)
        return -1;
    state = INITIALISED;
    return 0;
}

JNIEXPORT jint JNICALL FN(release)(JNIEnv *env, jclass cls)
{
    state = NONE;
    has_account = 0;
    return 0;
}
