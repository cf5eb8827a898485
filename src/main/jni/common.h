/*
 * Shared by the JNI libraries (native.md 1-3): Java strings, datagram sockets under <base>,
 * byte array copies and the host's properties. Each library is one file, so everything here is
 * static; inline keeps what a library does not use from warning.
 */
#ifndef COMMON_H
#define COMMON_H

#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/un.h>

/* Returns a malloc-ed copy of a Java string, or NULL (no exception left). */
static inline char *dup_string(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;

    if (s == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Copies a Java string into dst, else "" and -1: null, too long or out of memory (no exception left). */
static inline int get_string(JNIEnv *env, jstring s, char *dst, size_t size)
{
    char *c = dup_string(env, s);
    int rc = c != NULL && strlen(c) < size ? 0 : -1;

    strcpy(dst, rc == 0 ? c : "");
    free(c);
    return rc;
}

/* Fills addr with <dir><name>; "" or a path that does not fit sun_path is an error, never cut. */
static inline int make_addr(struct sockaddr_un *addr, const char *dir, const char *name)
{
    memset(addr, 0, sizeof(*addr));
    addr->sun_family = AF_UNIX;
    if (dir[0] == 0)
        return -1;
    if (snprintf(addr->sun_path, sizeof(addr->sun_path), "%s%s", dir, name) >= (int) sizeof(addr->sun_path))
        return -1;
    return 0;
}

/* Binds a datagram socket to <base><name>, unlinking a stale file first; the fd or -1. */
static inline int bind_dgram(const char *base, const char *name)
{
    struct sockaddr_un addr;
    int fd;

    if (make_addr(&addr, base, name) < 0)
        return -1;
    fd = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0)
        return -1;
    unlink(addr.sun_path);
    if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

/* Closes *fd and removes <base><name>; -1 if it was not open. */
static inline int close_dgram(int *fd, const char *base, const char *name)
{
    struct sockaddr_un addr;

    if (*fd < 0)
        return -1;
    close(*fd);
    *fd = -1;
    if (make_addr(&addr, base, name) == 0)
        unlink(addr.sun_path);
    return 0;
}

/* Sends msg to <base><name> from a fresh unbound socket, without blocking; 0 or -1. */
static inline int send_dgram(const char *base, const char *name, const char *msg, size_t len)
{
    struct sockaddr_un addr;
    int fd, rc;

    if (make_addr(&addr, base, name) < 0)
        return -1;
    fd = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0)
        return -1;
    rc = sendto(fd, msg, len, MSG_DONTWAIT, (struct sockaddr *) &addr, sizeof(addr)) == (ssize_t) len ? 0 : -1;
    close(fd);
    return rc;
}

/* Does b[off..off+len) lie inside the array? */
static inline int in_bounds(JNIEnv *env, jbyteArray b, jint off, jint len)
{
    return b != NULL && off >= 0 && len >= 0 && off <= (*env)->GetArrayLength(env, b) - len;
}

/* Buffers for packet copies: on the stack, or malloc-ed when larger. */
#define STACK_BUF 65536
static inline char *get_buf(char *stackbuf, jint len)
{
    return len <= STACK_BUF ? stackbuf : malloc(len);
}

static inline void put_buf(char *stackbuf, char *buf)
{
    if (buf != stackbuf)
        free(buf);
}

/* Copies buf into b[off..]; -1 (no exception left) on failure. */
static inline int put_bytes(JNIEnv *env, jbyteArray b, jint off, jint len, const char *buf)
{
    (*env)->SetByteArrayRegion(env, b, off, len, (const jbyte *) buf);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return 0;
}

/* One datagram from fd into b[off..], cut at len: its length; 0 on EINTR or EAGAIN; -1 on error. */
static inline jint recv_bytes(JNIEnv *env, int fd, jbyteArray b, jint off, jint len, int flags)
{
    char stackbuf[STACK_BUF], *buf;
    ssize_t n;

    if (fd < 0 || !in_bounds(env, b, off, len) || (buf = get_buf(stackbuf, len)) == NULL)
        return -1;
    n = recv(fd, buf, len, flags);
    if (n < 0)
        n = (errno == EINTR || errno == EAGAIN || errno == EWOULDBLOCK) ? 0 : -1;
    if (n > 0 && put_bytes(env, b, off, n, buf) < 0)
        n = -1;
    put_buf(stackbuf, buf);
    return n;
}

/* Value of a property: on this host only net.dns<N>, the N-th IPv4 nameserver of resolv.conf. */
static inline void get_property(const char *name, char *value, size_t size)
{
    char line[1024], key[16], addr[64];
    struct in_addr a;
    long n;
    char *end;
    FILE *f;

    value[0] = 0;
    if (strncmp(name, "net.dns", 7) != 0 || name[7] < '1' || name[7] > '9')
        return;
    n = strtol(name + 7, &end, 10);
    if (*end != 0 || n <= 0)
        return;
    f = fopen("/etc/resolv.conf", "re");
    if (f == NULL)
        return;
    while (fgets(line, sizeof(line), f) != NULL) {
        if (sscanf(line, "%15s %63s", key, addr) == 2 && strcmp(key, "nameserver") == 0
                && inet_pton(AF_INET, addr, &a) == 1 && --n == 0) {
            inet_ntop(AF_INET, &a, value, size);
            break;
        }
    }
    fclose(f);
}

#endif
