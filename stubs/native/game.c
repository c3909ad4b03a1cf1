/*
 * Stand-in for the game's native library, which on a device implements the native methods of
 * com.android.mybfglib and s3eIME. It prints each call with its arguments on one line to stderr.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_android_mybfglib_SetBrandingCompleted(JNIEnv *env, jobject self)
{
    fprintf(stderr, "native SetBrandingCompleted()\n");
}

JNIEXPORT void JNICALL Java_com_android_mybfglib_SetNeedGoToMainMenu(JNIEnv *env, jobject self)
{
    fprintf(stderr, "native SetNeedGoToMainMenu()\n");
}

JNIEXPORT void JNICALL Java_com_android_mybfglib_SetPurchaseState(JNIEnv *env, jobject self, jint state)
{
    fprintf(stderr, "native SetPurchaseState(%d)\n", (int)state);
}

JNIEXPORT void JNICALL Java_com_android_mybfglib_native_1onPurchaseStatusChange(JNIEnv *env, jclass cls, jint status)
{
    fprintf(stderr, "native native_onPurchaseStatusChange(%d)\n", (int)status);
}

JNIEXPORT jboolean JNICALL Java_s3eIME_onKeyEventNative(JNIEnv *env, jobject self, jint keyCode, jint event)
{
    fprintf(stderr, "native onKeyEventNative(%d, %d)\n", (int)keyCode, (int)event);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_s3eIME_bufferChanged(JNIEnv *env, jobject self)
{
    fprintf(stderr, "native bufferChanged()\n");
}
