/*
 * libipcjni: native side of com.solritro.app.shared.VpnClientExample (native.md 3.4).
 * One instance, so the state lives in statics: <base> and the socket bound to <base>/ipc.
 */
#include <poll.h>
#include "common.h"

static char base[4096];   /* <base>, "" while unset */
static int ipcfd = -1;    /* the bound IPC socket */

JNIEXPORT void JNICALL Java_com_solritro_app_shared_VpnClientExample_ipcSetBasePath(JNIEnv *env, jobject self, jstring path)
{
    get_string(env, path, base, sizeof(base));
}

JNIEXPORT jint JNICALL Java_com_solritro_app_shared_VpnClientExample_ipcOpen(JNIEnv *env, jobject self)
{
    if (ipcfd < 0)
        ipcfd = bind_dgram(base, "/ipc");
    return ipcfd;
}

/* Waits up to ms for one datagram and copies it, cut at len, into b[off..]; 0 on timeout. */
JNIEXPORT jint JNICALL Java_com_solritro_app_shared_VpnClientExample_ipcRead(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len, jint ms)
{
    struct pollfd p;
    int fd = ipcfd, n;

    if (ms < 0)
        ms = 0;
    if (!in_bounds(env, b, off, len))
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
    return recv_bytes(env, fd, b, off, len, MSG_DONTWAIT);
}

/* Sends an empty datagram to <base>/ipc from a fresh unbound socket, to wake ipcRead. */
JNIEXPORT jint JNICALL Java_com_solritro_app_shared_VpnClientExample_ipcTrigger(JNIEnv *env, jobject self)
{
    return send_dgram(base, "/ipc", "", 0);
}

JNIEXPORT jint JNICALL Java_com_solritro_app_shared_VpnClientExample_ipcClose(JNIEnv *env, jobject self)
{
    return close_dgram(&ipcfd, base, "/ipc");
}
