/*
 * libproxyjni: native side of com.solritro.sdk.Proxy (native.md 3.5).
 * State: <base>, the tunnel socket bound to <base>/tun0, the system TUN fd and the pre-ICS
 * proxy channel fd, each -1 when absent. Each call reads an fd once; only tunSelect blocks.
 */
#include <fcntl.h>
#include <poll.h>
#include <net/if.h>
#include <net/if_arp.h>
#include <net/route.h>
#include <netinet/in.h>
#include <sys/ioctl.h>
#include "common.h"

static char base[4096];    /* <base>, "" while unset */
static int tunfd = -1;     /* tunnel socket, <base>/tun0 */
static int systun = -1;    /* system TUN device, never closed here */
static int proxyfd = -1;   /* pre-ICS proxy channel, owned by Java */

/* fdVal of Proxy.instance.proxyChannel, -1 if there is none. */
static int get_proxy_fd(JNIEnv *env, jclass cls)
{
    jobject inst = NULL, channel = NULL;
    jclass ccls = NULL;
    jfieldID fid;
    int fd = -1;

    fid = (*env)->GetStaticFieldID(env, cls, "instance", "Lcom/solritro/sdk/Proxy;");
    if (fid != NULL)
        inst = (*env)->GetStaticObjectField(env, cls, fid);
    if (inst != NULL) {
        fid = (*env)->GetFieldID(env, cls, "proxyChannel", "Ljava/nio/channels/DatagramChannel;");
        if (fid != NULL)
            channel = (*env)->GetObjectField(env, inst, fid);
    }
    if (channel != NULL) {
        ccls = (*env)->GetObjectClass(env, channel);
        fid = (*env)->GetFieldID(env, ccls, "fdVal", "I");
        if (fid != NULL)
            fd = (*env)->GetIntField(env, channel, fid);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        fd = -1;
    }
    if (ccls != NULL)
        (*env)->DeleteLocalRef(env, ccls);
    if (channel != NULL)
        (*env)->DeleteLocalRef(env, channel);
    if (inst != NULL)
        (*env)->DeleteLocalRef(env, inst);
    return fd;
}

/* The para* fields of a Proxy object */
enum { BUFF_OFF, BUFF_LEN, ADDR_LEN, PORT, ADDR_DATA, BUFF_DATA, PARA_COUNT };
static const char *const para_name[PARA_COUNT] = {
    "paraBuffOff", "paraBuffLen", "paraAddrLen", "paraPort", "paraAddrData", "paraBuffData"
};
static const char *const para_sig[PARA_COUNT] = { "I", "I", "I", "I", "[B", "[B" };

static int get_para_ids(JNIEnv *env, jobject self, jfieldID *ids)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    int i;

    for (i = 0; i < PARA_COUNT; i++) {
        ids[i] = (*env)->GetFieldID(env, cls, para_name[i], para_sig[i]);
        if (ids[i] == NULL) {
            (*env)->ExceptionClear(env);
            break;
        }
    }
    (*env)->DeleteLocalRef(env, cls);
    return i == PARA_COUNT ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_solritro_sdk_Proxy_tunSetBasePath(JNIEnv *env, jclass cls, jstring path)
{
    get_string(env, path, base, sizeof(base));
}

JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunOpen(JNIEnv *env, jclass cls)
{
    proxyfd = get_proxy_fd(env, cls);
    if (tunfd < 0)
        tunfd = bind_dgram(base, "/tun0");
    return tunfd;
}

JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunClose(JNIEnv *env, jclass cls)
{
    proxyfd = -1;
    return close_dgram(&tunfd, base, "/tun0");
}

/* Waits up to ms: bit 2 = tunnel socket readable, bit 1 = system TUN (or proxy channel) readable. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunSelect(JNIEnv *env, jclass cls, jint ms)
{
    struct pollfd p[2];
    int other = systun, n, rc = 0;

    if (other < 0)
        other = proxyfd;
    p[0].fd = tunfd;
    p[1].fd = other;      /* a negative fd is ignored by poll */
    p[0].events = p[1].events = POLLIN;
    p[0].revents = p[1].revents = 0;
    if (p[0].fd < 0)
        return -1;
    n = poll(p, 2, ms < 0 ? 0 : ms);
    if (n <= 0)
        return (n == 0 || errno == EINTR) ? 0 : -1;
    if ((p[0].revents | p[1].revents) & (POLLERR | POLLHUP | POLLNVAL))
        return -1;
    if (p[0].revents & POLLIN)
        rc |= 2;
    if (p[1].revents & POLLIN)
        rc |= 1;
    return rc;
}

/* Sends "TRG" to <base>/tun0 from a fresh unbound socket, to wake tunSelect. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunTrigger(JNIEnv *env, jclass cls)
{
    return send_dgram(base, "/tun0", "TRG", 3);
}

/* One datagram from the tunnel socket into b[off..]; -1 if none, empty or longer than len. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunRead(JNIEnv *env, jclass cls, jbyteArray b, jint off, jint len)
{
    char stackbuf[STACK_BUF], *buf;
    int fd = tunfd;
    ssize_t n;

    if (fd < 0 || !in_bounds(env, b, off, len) || (buf = get_buf(stackbuf, len)) == NULL)
        return -1;
    n = recv(fd, buf, len, MSG_DONTWAIT | MSG_TRUNC);
    if (n <= 0 || n > len || put_bytes(env, b, off, n, buf) < 0)
        n = -1;
    put_buf(stackbuf, buf);
    return n;
}

/* One packet from the tunnel socket to <base>/tun0.byp (bypass) or <base>/tun0.vpn; 0 if dropped. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunWrite(JNIEnv *env, jclass cls, jboolean bypass, jbyteArray b, jint off, jint len)
{
    char stackbuf[STACK_BUF], *buf;
    struct sockaddr_un addr;
    int fd = tunfd;
    ssize_t n;

    if (fd < 0 || !in_bounds(env, b, off, len))
        return -1;
    if (make_addr(&addr, base, bypass ? "/tun0.byp" : "/tun0.vpn") < 0)
        return -1;
    if ((buf = get_buf(stackbuf, len)) == NULL)
        return -1;
    (*env)->GetByteArrayRegion(env, b, off, len, (jbyte *) buf);
    n = sendto(fd, buf, len, MSG_DONTWAIT, (struct sockaddr *) &addr, sizeof(addr));
    if (n < 0)
        n = (errno == EAGAIN || errno == EWOULDBLOCK || errno == ENOBUFS) ? 0 : -1;
    put_buf(stackbuf, buf);
    return n;
}

JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunWriteSysTun(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
    char stackbuf[STACK_BUF], *buf;
    int fd = systun;
    ssize_t n;

    if (fd < 0 || !in_bounds(env, b, off, len) || (buf = get_buf(stackbuf, len)) == NULL)
        return -1;
    (*env)->GetByteArrayRegion(env, b, off, len, (jbyte *) buf);
    n = write(fd, buf, len);
    put_buf(stackbuf, buf);
    return n < 0 ? -1 : n;
}

/* One packet from the system TUN device; never 0. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunReadSysTun(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
    char stackbuf[STACK_BUF], *buf;
    int fd = systun;
    ssize_t n;

    if (fd < 0 || !in_bounds(env, b, off, len) || (buf = get_buf(stackbuf, len)) == NULL)
        return -1;
    n = read(fd, buf, len);
    if (n <= 0 || put_bytes(env, b, off, n, buf) < 0)
        n = -1;
    put_buf(stackbuf, buf);
    return n;
}

/* Keeps the system TUN fd (-1: none), non-blocking and close-on-exec; it is never closed here. */
JNIEXPORT void JNICALL Java_com_solritro_sdk_Proxy_tunSetSysTun(JNIEnv *env, jobject self, jint fd)
{
    int flags;

    if (fd >= 0) {
        flags = fcntl(fd, F_GETFL);
        if (flags >= 0)
            fcntl(fd, F_SETFL, flags | O_NONBLOCK);
        fcntl(fd, F_SETFD, FD_CLOEXEC);
    }
    systun = fd < 0 ? -1 : fd;
}

/* Sends paraBuffData[paraBuffOff..+paraBuffLen) to paraAddrData[0..paraAddrLen):paraPort. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunWriteProxy(JNIEnv *env, jobject self)
{
    char stackbuf[STACK_BUF], *buf;
    struct sockaddr_storage ss, local;
    struct sockaddr_in *sin = (struct sockaddr_in *) &ss;
    struct sockaddr_in6 *sin6 = (struct sockaddr_in6 *) &ss;
    socklen_t sl = sizeof(local);
    unsigned char a[16];
    jfieldID id[PARA_COUNT];
    jbyteArray data = NULL, addr = NULL;
    jint off, len, alen, port;
    int fd = proxyfd;
    ssize_t n = -1;

    if (fd < 0 || get_para_ids(env, self, id) < 0)
        return -1;
    off = (*env)->GetIntField(env, self, id[BUFF_OFF]);
    len = (*env)->GetIntField(env, self, id[BUFF_LEN]);
    alen = (*env)->GetIntField(env, self, id[ADDR_LEN]);
    port = (*env)->GetIntField(env, self, id[PORT]);
    data = (*env)->GetObjectField(env, self, id[BUFF_DATA]);
    addr = (*env)->GetObjectField(env, self, id[ADDR_DATA]);
    if (!in_bounds(env, data, off, len) || (alen != 4 && alen != 16) || !in_bounds(env, addr, 0, alen)
            || port < 0 || port > 65535 || getsockname(fd, (struct sockaddr *) &local, &sl) < 0)
        goto out;
    (*env)->GetByteArrayRegion(env, addr, 0, alen, (jbyte *) a);
    memset(&ss, 0, sizeof(ss));
    if (local.ss_family == AF_INET6) {
        sin6->sin6_family = AF_INET6;
        sin6->sin6_port = htons(port);
        if (alen == 4) {
            sin6->sin6_addr.s6_addr[10] = sin6->sin6_addr.s6_addr[11] = 0xff;
            memcpy(&sin6->sin6_addr.s6_addr[12], a, 4);
        } else
            memcpy(&sin6->sin6_addr, a, 16);
        sl = sizeof(*sin6);
    } else if (local.ss_family == AF_INET) {
        sin->sin_family = AF_INET;
        sin->sin_port = htons(port);
        if (alen == 16) {
            if (!IN6_IS_ADDR_V4MAPPED((struct in6_addr *) a))
                goto out;
            memcpy(&sin->sin_addr, a + 12, 4);
        } else
            memcpy(&sin->sin_addr, a, 4);
        sl = sizeof(*sin);
    } else
        goto out;
    if ((buf = get_buf(stackbuf, len)) == NULL)
        goto out;
    (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *) buf);
    n = sendto(fd, buf, len, MSG_DONTWAIT | MSG_NOSIGNAL, (struct sockaddr *) &ss, sl);
    put_buf(stackbuf, buf);
out:
    if (data != NULL)
        (*env)->DeleteLocalRef(env, data);
    if (addr != NULL)
        (*env)->DeleteLocalRef(env, addr);
    return n < 0 ? -1 : n;
}

/* Receives into paraBuffData[paraBuffOff..+paraBuffLen); sender into paraAddrData/Len, paraPort. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunReadProxy(JNIEnv *env, jobject self)
{
    char stackbuf[STACK_BUF], *buf = NULL;
    struct sockaddr_storage ss;
    struct sockaddr_in *sin = (struct sockaddr_in *) &ss;
    struct sockaddr_in6 *sin6 = (struct sockaddr_in6 *) &ss;
    socklen_t sl = sizeof(ss);
    const void *a;
    jfieldID id[PARA_COUNT];
    jbyteArray data = NULL, addr = NULL;
    jint off, len, alen, port;
    int fd = proxyfd;
    ssize_t n = -1;

    if (fd < 0 || get_para_ids(env, self, id) < 0)
        return -1;
    off = (*env)->GetIntField(env, self, id[BUFF_OFF]);
    len = (*env)->GetIntField(env, self, id[BUFF_LEN]);
    data = (*env)->GetObjectField(env, self, id[BUFF_DATA]);
    addr = (*env)->GetObjectField(env, self, id[ADDR_DATA]);
    if (!in_bounds(env, data, off, len) || !in_bounds(env, addr, 0, 16) || (buf = get_buf(stackbuf, len)) == NULL)
        goto out;
    n = recvfrom(fd, buf, len, MSG_DONTWAIT, (struct sockaddr *) &ss, &sl);
    if (n < 0)
        goto out;
    if (ss.ss_family == AF_INET) {
        a = &sin->sin_addr;
        alen = 4;
        port = ntohs(sin->sin_port);
    } else if (ss.ss_family == AF_INET6) {
        a = &sin6->sin6_addr;
        alen = 16;
        if (IN6_IS_ADDR_V4MAPPED(&sin6->sin6_addr)) {
            a = &sin6->sin6_addr.s6_addr[12];
            alen = 4;
        }
        port = ntohs(sin6->sin6_port);
    } else {
        n = -1;
        goto out;
    }
    if (put_bytes(env, data, off, n, buf) < 0 || put_bytes(env, addr, 0, alen, a) < 0) {
        n = -1;
        goto out;
    }
    (*env)->SetIntField(env, self, id[ADDR_LEN], alen);
    (*env)->SetIntField(env, self, id[PORT], port);
out:
    if (buf != NULL)
        put_buf(stackbuf, buf);
    if (data != NULL)
        (*env)->DeleteLocalRef(env, data);
    if (addr != NULL)
        (*env)->DeleteLocalRef(env, addr);
    return n < 0 ? -1 : n;
}

/* "<ifindex>:<ifname>:<IPv4>" of the default route, skipping TUN devices; null if no route table. */
JNIEXPORT jstring JNICALL Java_com_solritro_sdk_Proxy_tunGetLocalInterface(JNIEnv *env, jclass cls)
{
    char line[512], name[IFNAMSIZ], result[64] = "0:none:255.255.255.255", ip[INET_ADDRSTRLEN];
    unsigned long dst, mask;
    unsigned int flags, index;
    int metric, best = -1, sock;
    struct ifreq ifr;
    jstring s;
    FILE *f;

    f = fopen("/proc/net/route", "re");
    if (f == NULL)
        return NULL;
    sock = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    while (sock >= 0 && fgets(line, sizeof(line), f) != NULL) {
        if (sscanf(line, "%15s %lx %*x %x %*d %*d %d %lx", name, &dst, &flags, &metric, &mask) != 5
                || dst != 0 || mask != 0 || !(flags & RTF_UP) || (best >= 0 && metric >= best))
            continue;
        memset(&ifr, 0, sizeof(ifr));
        memcpy(ifr.ifr_name, name, sizeof(name));
        if (ioctl(sock, SIOCGIFHWADDR, &ifr) < 0 || ifr.ifr_hwaddr.sa_family == ARPHRD_NONE)
            continue;
        if ((index = if_nametoindex(name)) == 0 || ioctl(sock, SIOCGIFADDR, &ifr) < 0
                || ifr.ifr_addr.sa_family != AF_INET)
            continue;
        inet_ntop(AF_INET, &((struct sockaddr_in *) &ifr.ifr_addr)->sin_addr, ip, sizeof(ip));
        snprintf(result, sizeof(result), "%u:%s:%s", index, name, ip);
        best = metric;
    }
    if (sock >= 0)
        close(sock);
    fclose(f);
    s = (*env)->NewStringUTF(env, result);
    if (s == NULL)
        (*env)->ExceptionClear(env);
    return s;
}

/* The property's value, "" when unset. */
JNIEXPORT jstring JNICALL Java_com_solritro_sdk_Proxy_tunGetProperty(JNIEnv *env, jclass cls, jstring jname)
{
    char name[256], value[INET_ADDRSTRLEN];
    jstring s;

    value[0] = 0;
    if (get_string(env, jname, name, sizeof(name)) == 0)
        get_property(name, value, sizeof(value));
    s = (*env)->NewStringUTF(env, value);
    if (s == NULL)
        (*env)->ExceptionClear(env);
    return s;
}

/* Writes command and a NUL to the stream socket at path. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Proxy_tunSendServer(JNIEnv *env, jclass cls, jstring jpath, jstring jcommand)
{
    char path[sizeof(((struct sockaddr_un *) 0)->sun_path)];
    struct sockaddr_un addr;
    char *command;
    size_t done = 0, total;
    ssize_t n;
    int fd, rc = -1;

    if (get_string(env, jpath, path, sizeof(path)) < 0 || make_addr(&addr, path, "") < 0
            || (command = dup_string(env, jcommand)) == NULL)
        return -1;
    total = strlen(command) + 1;
    fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && connect(fd, (struct sockaddr *) &addr, sizeof(addr)) == 0) {
        while (done < total && ((n = send(fd, command + done, total - done, MSG_NOSIGNAL)) > 0
                || (n < 0 && errno == EINTR)))
            if (n > 0)
                done += n;
        if (done == total)
            rc = 0;
    }
    if (fd >= 0)
        close(fd);
    free(command);
    return rc;
}
