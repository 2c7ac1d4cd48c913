/*
 * Plain stand-in for the native engine libfeem (the file-transfer core, not part of this code).
 * It exports exactly the native methods that FeemService declares and only lets the Java side run:
 * each call is logged; publish_event_to_engine prints the event and its message;
 * get_device_downloads_folder returns FeemService.defaultDowloadFolder(); alias returns a device
 * name; the rest do nothing.
 */
#include <jni.h>
#include <stdio.h>

#define FEEM(name) Java_com_zalletor_airsend_android_FeemService_##name

static void log_call(const char *name)
{
    fprintf(stderr, "[libfeem stand-in] %s\n", name);
    fflush(stderr);
}

JNIEXPORT void JNICALL FEEM(feem_1init)(JNIEnv *env, jobject self) { log_call("feem_init"); }

JNIEXPORT void JNICALL FEEM(feem_1stop)(JNIEnv *env, jobject self) { log_call("feem_stop"); }

JNIEXPORT void JNICALL FEEM(feem_1network_1changed)(JNIEnv *env, jobject self) { log_call("feem_network_changed"); }

JNIEXPORT void JNICALL FEEM(feem_1trigger_1device_1discovery)(JNIEnv *env, jobject self)
{
    log_call("feem_trigger_device_discovery");
}

JNIEXPORT jint JNICALL FEEM(bogus)(JNIEnv *env, jobject self)
{
    log_call("bogus");
    return 0;
}

JNIEXPORT void JNICALL FEEM(set_1wifi_1direct)(JNIEnv *env, jobject self, jboolean enabled, jstring ssid,
                                              jstring passphrase)
{
    const char *s = (*env)->GetStringUTFChars(env, ssid, NULL);
    fprintf(stderr, "[libfeem stand-in] set_wifi_direct %s %s\n", enabled ? "true" : "false", s);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, ssid, s);
}

JNIEXPORT void JNICALL FEEM(publish_1event_1to_1engine)(JNIEnv *env, jobject self, jstring event, jstring message)
{
    const char *e = (*env)->GetStringUTFChars(env, event, NULL);
    const char *m = message ? (*env)->GetStringUTFChars(env, message, NULL) : "";
    fprintf(stderr, "[libfeem stand-in] publish_event_to_engine %s %s\n", e, m);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, event, e);
    if (message)
        (*env)->ReleaseStringUTFChars(env, message, m);
}

JNIEXPORT jstring JNICALL FEEM(get_1device_1downloads_1folder)(JNIEnv *env, jobject self, jstring hardwareAddress)
{
    log_call("get_device_downloads_folder");
    jclass service = (*env)->GetObjectClass(env, self);
    jmethodID folder = (*env)->GetStaticMethodID(env, service, "defaultDowloadFolder", "()Ljava/lang/String;");
    return (jstring)(*env)->CallStaticObjectMethod(env, service, folder);
}

JNIEXPORT jstring JNICALL FEEM(alias)(JNIEnv *env, jobject self)
{
    log_call("alias");
    return (*env)->NewStringUTF(env, "Feem Device");
}

JNIEXPORT void JNICALL FEEM(ping)(JNIEnv *env, jobject self, jstring ip)
{
    const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
    fprintf(stderr, "[libfeem stand-in] ping %s\n", s);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, ip, s);
}
