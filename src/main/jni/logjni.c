/*
 * liblogjni: native side of com.solritro.sdk.Logger (native.md 3.1).
 * Binds the datagram socket <base>/log and hands each message to the reader thread log-main.
 */
#include <jni.h>
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

static char base[4096];   /* <base>, "" while unset */
static int logfd = -1;    /* the bound log socket */

/* Copies a Java string into dst; -1 for null, too long or out of memory (no exception left). */
static int get_string(JNIEnv *env, jstring s, char *dst, size_t size)
{
    const char *c;
    int rc = -1;

    if (s == NULL)
        return -1;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (strlen(c) < size) {
        strcpy(dst, c);
        rc = 0;
    }
    (*env)->ReleaseStringUTFChars(env, s, c);
    return rc;
}

/* Fills addr with <base>/<name>; a path that does not fit sun_path is an error, never cut. */
static int make_addr(struct sockaddr_un *addr, const char *name)
{
    memset(addr, 0, sizeof(*addr));
    addr->sun_family = AF_UNIX;
    if (base[0] == 0)
        return -1;
    if (snprintf(addr->sun_path, sizeof(addr->sun_path), "%s/%s", base, name)
            >= (int) sizeof(addr->sun_path))
        return -1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_solritro_sdk_Logger_logSetBasePath(JNIEnv *env, jclass cls, jstring path)
{
    if (get_string(env, path, base, sizeof(base)) < 0)
        base[0] = 0;
}

JNIEXPORT jint JNICALL Java_com_solritro_sdk_Logger_logOpen(JNIEnv *env, jclass cls)
{
    struct sockaddr_un addr;
    int fd;

    if (logfd >= 0)
        return logfd;
    if (make_addr(&addr, "log") < 0)
        return -1;
    fd = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0)
        return -1;
    unlink(addr.sun_path);
    if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        close(fd);
        return -1;
    }
    logfd = fd;
    return fd;
}

/* Blocks for one datagram and copies it, cut at len, into b[off..]. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Logger_logRead(JNIEnv *env, jclass cls, jbyteArray b, jint off, jint len)
{
    char stackbuf[65536], *buf;
    int fd = logfd;
    ssize_t n;

    if (fd < 0 || b == NULL || off < 0 || len < 0 || off > (*env)->GetArrayLength(env, b) - len)
        return -1;
    buf = (size_t) len <= sizeof(stackbuf) ? stackbuf : malloc(len);
    if (buf == NULL)
        return -1;
    n = recv(fd, buf, len, 0);
    if (n < 0)
        n = (errno == EINTR) ? 0 : -1;
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, b, off, n, (jbyte *) buf);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            n = -1;
        }
    }
    if (buf != stackbuf)
        free(buf);
    return n;
}
