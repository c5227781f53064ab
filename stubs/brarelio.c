/* A stand-in for BrareLio's native AR engine, a renderer that is not rebuilt here. It is one engine
 * per process: it tracks its initialization and the thread that initialized it, refuses every
 * licence key, and prints each call it gets, with what it received, as one line on System.err. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_ai_brarelio_ar_BrareLio_##name

static int initialized;
static pthread_t owner;

static void say(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into the next of eight buffers, enough for every string of one call. */
static const char *text(JNIEnv *env, jstring string) {
    static char buffers[8][256];
    static int next;
    if (string == NULL) return "null";
    char *out = buffers[next++ % 8];
    const char *utf = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(out, sizeof buffers[0], "%s", utf);
    (*env)->ReleaseStringUTFChars(env, string, utf);
    return out;
}

NATIVE(jboolean, isInitialized)(JNIEnv *env, jobject self) { return initialized; }

NATIVE(jboolean, isValidThread)(JNIEnv *env, jobject self) { return pthread_equal(owner, pthread_self()) != 0; }

NATIVE(void, initializeAR)(JNIEnv *env, jobject self, jobject surface, jobject assets, jint width, jint height,
        jobject context) {
    owner = pthread_self();
    initialized = 1;
    say(env, "initializeAR %dx%d", width, height);
    /* Once ready, the engine moves its owner to state 2. */
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "engineState", "I"), 2);
}

NATIVE(void, shutdown)(JNIEnv *env, jobject self) {
    initialized = 0;
    say(env, "shutdown");
}

NATIVE(void, setLicenseKeyN)(JNIEnv *env, jobject self, jstring key) {
    say(env, "setLicenseKeyN %s: refused", text(env, key));
}

NATIVE(void, switchEffectNative)(JNIEnv *env, jobject self, jstring slot, jstring path) {
    say(env, "switchEffect %s %s", text(env, slot), text(env, path));
}

NATIVE(void, changeParameterVector4)(JNIEnv *env, jobject self, jstring object, jstring component, jstring parameter,
        jfloat x, jfloat y, jfloat z, jfloat w) {
    say(env, "changeParameterVector4 %s %s %s %g %g %g %g", text(env, object), text(env, component),
            text(env, parameter), x, y, z, w);
}

NATIVE(void, setWindow)(JNIEnv *env, jobject self, jobject surface, jint width, jint height) {
    say(env, "setWindow %dx%d", width, height);
}

#define FRAME(name) NATIVE(void, name)(JNIEnv *env, jobject self, jobject image, jint width, jint height, \
        jint stride, jboolean yuv, jlong requested, jint format) { \
    say(env, #name " %dx%d stride %d yuv %d format %d, %lld bytes", width, height, stride, yuv, format, \
            (long long) (*env)->GetDirectBufferCapacity(env, image)); \
}
FRAME(frameUpdate)
FRAME(frameUpdateVision)

NATIVE(void, setAppInfo)(JNIEnv *env, jobject self, jstring appName, jstring appVersion, jstring screenSize,
        jstring manufacturer, jstring model, jstring osVersion, jstring userId, jstring userAgent) {
    say(env, "setAppInfo %s %s %s %s %s %s %s %s", text(env, appName), text(env, appVersion), text(env, screenSize),
            text(env, manufacturer), text(env, model), text(env, osVersion), text(env, userId), text(env, userAgent));
}

NATIVE(void, setFilesDir)(JNIEnv *env, jobject self, jstring filesDir, jstring externalFilesDir) {
    say(env, "setFilesDir %s %s", text(env, filesDir), text(env, externalFilesDir));
}

NATIVE(void, setPausedNative)(JNIEnv *env, jobject self, jboolean paused) { say(env, "setPaused %d", paused); }

NATIVE(void, stopCaptureNative)(JNIEnv *env, jobject self) { say(env, "stopCapture"); }
