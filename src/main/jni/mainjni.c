/*
 * libmainjni: native side of com.solritro.app.shared.Main (native.md 3.3).
 */
#include <sys/stat.h>
#include "common.h"

/* 1 for a symbolic link, 0 for anything else, -1 if lstat fails. */
JNIEXPORT jint JNICALL Java_com_solritro_app_shared_Main_mainIsSymbolicLink(JNIEnv *env, jobject self, jstring jpath)
{
    char *path = dup_string(env, jpath);
    struct stat st;
    int rc;

    if (path == NULL)
        return -1;
    if (lstat(path, &st) < 0)
        rc = -1;
    else
        rc = S_ISLNK(st.st_mode) ? 1 : 0;
    free(path);
    return rc;
}
