/*
 * Stand-in for the game's native library "native" (the game and its engine, built from C++ that
 * this repository does not hold). It draws nothing: nativeLoop runs the engine's frame loop about
 * 60 times a second through GameLoop's FrameStart/FrameFinish/Tick, and every other call prints
 * one line of what it received, so that a run shows what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <time.h>

static volatile int s_exit = 0;

/* Prints through System.out, so the line joins the Java side's output. */
static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[256];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, sys, outField);
    jclass ps = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
}

static void sayString(JNIEnv *env, const char *what, jstring value)
{
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    say(env, "native: %s %s", what, s);
    (*env)->ReleaseStringUTFChars(env, value, s);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeSetupJNI(JNIEnv *env, jobject thiz)
{
    s_exit = 0;
    say(env, "native: setup");
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeSetLanguage(JNIEnv *env, jobject thiz, jstring lang)
{
    sayString(env, "language", lang);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeSetDataFile(JNIEnv *env, jobject thiz, jstring name)
{
    sayString(env, "data file", name);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeSetExtFiles(JNIEnv *env, jobject thiz, jstring name)
{
    sayString(env, "external files", name);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeSetSize(JNIEnv *env, jobject thiz, jint wd, jint ht)
{
    say(env, "native: size %d x %d", wd, ht);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeLoop(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID tick = (*env)->GetMethodID(env, cls, "Tick", "()Z");
    jmethodID frameStart = (*env)->GetMethodID(env, cls, "FrameStart", "()Z");
    jmethodID frameFinish = (*env)->GetMethodID(env, cls, "FrameFinish", "()V");
    struct timespec frame = {0, 16666667};
    long frames = 0;
    say(env, "native: loop start");
    while (!s_exit && (*env)->CallBooleanMethod(env, thiz, tick) && !(*env)->ExceptionCheck(env)) {
        if ((*env)->CallBooleanMethod(env, thiz, frameStart) && !(*env)->ExceptionCheck(env)) {
            (*env)->CallVoidMethod(env, thiz, frameFinish);
            frames++;
        }
        if ((*env)->ExceptionCheck(env))
            break;
        nanosleep(&frame, NULL);
    }
    say(env, "native: loop end after %ld frames", frames);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeExit(JNIEnv *env, jobject thiz)
{
    s_exit = 1;
    say(env, "native: exit");
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeInvalidate(JNIEnv *env, jobject thiz)
{
    say(env, "native: invalidate");
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeTimeResume(JNIEnv *env, jobject thiz)
{
    say(env, "native: time resume");
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeTimePause(JNIEnv *env, jobject thiz)
{
    say(env, "native: time pause");
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeSetAndroidSpecial(JNIEnv *env, jobject thiz, jint flags)
{
    say(env, "native: android special flags %d", flags);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeShouldPause(JNIEnv *env, jobject thiz)
{
    say(env, "native: should pause");
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeUpdateTouchData(JNIEnv *env, jobject thiz, jfloatArray touches)
{
    jsize n = (*env)->GetArrayLength(env, touches);
    jfloat *xy = (*env)->GetFloatArrayElements(env, touches, NULL);
    if (n >= 2)
        say(env, "native: touches %d, first at %.0f,%.0f", n / 2, xy[0], xy[1]);
    else
        say(env, "native: touches 0");
    (*env)->ReleaseFloatArrayElements(env, touches, xy, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GearAudio_nativeSetupJNI(JNIEnv *env, jobject thiz)
{
    say(env, "native: audio setup");
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GearActivity_setKillAppOnExit(JNIEnv *env, jclass cls, jboolean kill)
{
    say(env, "native: kill app on exit %d", kill);
}
