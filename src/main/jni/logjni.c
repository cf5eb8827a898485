/*
 * liblogjni: native side of com.solritro.sdk.Logger (native.md 3.1).
 * Binds the datagram socket <base>/log and hands each message to the reader thread log-main.
 */
#include "common.h"

static char base[4096];   /* <base>, "" while unset */
static int logfd = -1;    /* the bound log socket */

JNIEXPORT void JNICALL Java_com_solritro_sdk_Logger_logSetBasePath(JNIEnv *env, jclass cls, jstring path)
{
    get_string(env, path, base, sizeof(base));
}

JNIEXPORT jint JNICALL Java_com_solritro_sdk_Logger_logOpen(JNIEnv *env, jclass cls)
{
    if (logfd < 0)
        logfd = bind_dgram(base, "/log");
    return logfd;
}

/* Blocks for one datagram and copies it, cut at len, into b[off..]. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Logger_logRead(JNIEnv *env, jclass cls, jbyteArray b, jint off, jint len)
{
    return recv_bytes(env, logfd, b, off, len, 0);
}
