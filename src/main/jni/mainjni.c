/*
 * libmainjni: native side of com.solritro.app.shared.Main (native.md 3.3).
 */
#include <jni.h>
#include <sys/stat.h>

/* 1 for a symbolic link, 0 for anything else, -1 if lstat fails. */
JNIEXPORT jint JNICALL Java_com_solritro_app_shared_Main_mainIsSymbolicLink(JNIEnv *env, jobject self, jstring jpath)
{
    const char *path;
    struct stat st;
    int rc;

    if (jpath == NULL)
        return -1;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (lstat(path, &st) < 0)
        rc = -1;
    else
        rc = S_ISLNK(st.st_mode) ? 1 : 0;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return rc;
}
