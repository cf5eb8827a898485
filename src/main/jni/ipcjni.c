/*
 * libipcjni: native side of com.solritro.app.shared.VpnClientExample (native.md 3.4).
 * One instance, so the state lives in statics: <base> and the socket bound to <base>/ipc.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

static char base[4096];   /* <base>, "" while unset */
static int ipcfd = -1;    /* the bound IPC socket */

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

/* Fills addr with <base>/ipc; a path that does not fit sun_path is an error, never cut. */
static int make_addr(struct sockaddr_un *addr)
{
    memset(addr, 0, sizeof(*addr));
    addr->sun_family = AF_UNIX;
    if (base[0] == 0)
        return -1;
    if (snprintf(addr->sun_path, sizeof(addr->sun_path), "%s/ipc", base) >= (int) sizeof(addr->sun_path))
        return -1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_solritro_app_shared_VpnClientExample_ipcSetBasePath(JNIEnv *env, jobject self, jstring path)
{
    if (get_string(env, path, base, sizeof(base)) < 0)
        base[0] = 0;
}

JNIEXPORT jint JNICALL Java_com_solritro_app_shared_VpnClientExample_ipcOpen(JNIEnv *env, jobject self)
{
    struct sockaddr_un addr;
    int fd;

    if (ipcfd >= 0)
        return ipcfd;
    if (make_addr(&addr) < 0)
        return -1;
    fd = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0)
        return -1;
    unlink(addr.sun_path);
    if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        close(fd);
        return -1;
    }
    ipcfd = fd;
    return fd;
}

/* Waits up to ms for one datagram and copies it, cut at len, into b[off..]; 0 on timeout. */
JNIEXPORT jint JNICALL Java_com_solritro_app_shared_VpnClientExample_ipcRead(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len, jint ms)
{
    char stackbuf[65536], *buf;
    struct pollfd p;
    int fd = ipcfd;
    ssize_t n;

    if (ms < 0)
        ms = 0;
    if (b == NULL || off < 0 || len < 0 || off > (*env)->GetArrayLength(env, b) - len)
        return -1;
    if (fd < 0) {
        /* Java retries at once, so do not let it spin */
        poll(NULL, 0, ms);
        return -1;
    }
    p.fd = fd;
    p.events = POLLIN;
    p.revents = 0;
    n = poll(&p, 1, ms);
    if (n <= 0)
        return (n == 0 || errno == EINTR) ? 0 : -1;
    buf = (size_t) len <= sizeof(stackbuf) ? stackbuf : malloc(len);
    if (buf == NULL)
        return -1;
    n = recv(fd, buf, len, MSG_DONTWAIT);
    if (n < 0)
        n = (errno == EINTR || errno == EAGAIN || errno == EWOULDBLOCK) ? 0 : -1;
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

/* Sends an empty datagram to <base>/ipc from a fresh unbound socket, to wake ipcRead. */
JNIEXPORT jint JNICALL Java_com_solritro_app_shared_VpnClientExample_ipcTrigger(JNIEnv *env, jobject self)
{
    struct sockaddr_un addr;
    int fd, rc;

    if (make_addr(&addr) < 0)
        return -1;
    fd = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0)
        return -1;
    rc = sendto(fd, "", 0, MSG_DONTWAIT, (struct sockaddr *) &addr, sizeof(addr)) < 0 ? -1 : 0;
    close(fd);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_solritro_app_shared_VpnClientExample_ipcClose(JNIEnv *env, jobject self)
{
    struct sockaddr_un addr;

    if (ipcfd < 0)
        return -1;
    close(ipcfd);
    ipcfd = -1;
    if (make_addr(&addr) == 0)
        unlink(addr.sun_path);
    return 0;
}
