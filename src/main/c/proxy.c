/*
 * proxy: SOCKS5 server (RFC 1928) on TCP 127.0.0.1:1701 for the VPN client's --socks-proxy
 * (native.md 4.1, 4.3). No authentication, CONNECT to IPv4 or a domain name only. A thread per
 * client, which relays one direction while a second thread relays the other.
 */
#include "common.h"
#include <arpa/inet.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <sys/time.h>

/* Reads exactly n bytes; -1 on EOF, error or timeout. */
static int read_n(int fd, void *buf, size_t n)
{
    unsigned char *b = buf;
    ssize_t r;

    while (n > 0) {
        r = recv(fd, b, n, 0);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            return -1;
        b += r;
        n -= r;
    }
    return 0;
}

/* Writes all n bytes; -1 on error. */
static int write_n(int fd, const void *buf, size_t n)
{
    const unsigned char *b = buf;
    ssize_t r;

    while (n > 0) {
        r = send(fd, b, n, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR)
            continue;
        if (r < 0)
            return -1;
        b += r;
        n -= r;
    }
    return 0;
}

/* One relay direction: EOF is passed on as shutdown(SHUT_WR), an error ends both directions. */
struct pipe_ends {
    int from, to;
};

static void *relay(void *arg)
{
    struct pipe_ends *p = arg;
    unsigned char b[16384];
    ssize_t r;

    for (;;) {
        r = recv(p->from, b, sizeof(b), 0);
        if (r < 0 && errno == EINTR)
            continue;
        if (r == 0) {
            shutdown(p->to, SHUT_WR);
            break;
        }
        if (r < 0 || write_n(p->to, b, r) < 0) {
            shutdown(p->from, SHUT_RDWR);
            shutdown(p->to, SHUT_RDWR);
            break;
        }
    }
    return NULL;
}

/* Connects to addr within 30 s; the RFC 1928 reply code, 0 with *fd set on success. */
static int dial(struct sockaddr_in *addr, int *fd)
{
    struct pollfd p;
    socklen_t len = sizeof(int);
    int r, e = 0, s = host_socket(SOCK_STREAM, addr->sin_addr);

    if (s < 0)
        return errno == ENETUNREACH ? 3 : 1;
    if (connect(s, (struct sockaddr *) addr, sizeof(*addr)) < 0) {
        if (errno != EINPROGRESS) {
            e = errno;
        } else {
            p.fd = s;
            p.events = POLLOUT;
            while ((r = poll(&p, 1, 30000)) < 0 && errno == EINTR)
                ;
            if (r == 0)
                e = ETIMEDOUT;
            else if (r < 0 || getsockopt(s, SOL_SOCKET, SO_ERROR, &e, &len) < 0)
                e = errno;
        }
    }
    if (e != 0) {
        debug("Error connecting: %s", strerror(e));
        close(s);
        return e == ENETUNREACH ? 3 : e == EHOSTUNREACH ? 4 : e == ECONNREFUSED ? 5 : e == ETIMEDOUT ? 6 : 1;
    }
    fcntl(s, F_SETFL, fcntl(s, F_GETFL) & ~O_NONBLOCK);
    *fd = s;
    return 0;
}

static void *client(void *arg)
{
    int c = (int) (intptr_t) arg, h = -1, rep, i;
    unsigned char b[300];
    struct sockaddr_in addr, local;
    socklen_t len = sizeof(local);
    struct timeval tv = { 30, 0 };
    struct addrinfo hints, *res;
    struct pipe_ends up, down;
    pthread_t t;

    /* Greeting: method 0 (no authentication) or 05 FF */
    setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    if (read_n(c, b, 2) < 0 || b[0] != 5 || read_n(c, b + 2, b[1]) < 0)
        goto out;
    for (i = 0; i < b[1] && b[2 + i] != 0; i++)
        ;
    if (i == b[1]) {
        write_n(c, "\5\377", 2);
        goto out;
    }
    if (write_n(c, "\5\0", 2) < 0)
        goto out;

    /* Request: CONNECT with ATYP 1 (IPv4) or 3 (domain) */
    if (read_n(c, b, 4) < 0 || b[0] != 5)
        goto out;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    if (b[1] != 1) {
        rep = 7;
    } else if (b[3] == 1) {
        if (read_n(c, &addr.sin_addr, 4) < 0 || read_n(c, &addr.sin_port, 2) < 0)
            goto out;
        rep = 0;
    } else if (b[3] == 3) {
        if (read_n(c, b, 1) < 0 || read_n(c, b + 1, b[0]) < 0 || read_n(c, &addr.sin_port, 2) < 0)
            goto out;
        b[1 + b[0]] = 0;
        memset(&hints, 0, sizeof(hints));
        hints.ai_family = AF_INET;
        hints.ai_socktype = SOCK_STREAM;
        if (getaddrinfo((char *) b + 1, NULL, &hints, &res) != 0) {
            debug("Error resolving %s", (char *) b + 1);
            rep = 4;
        } else {
            addr.sin_addr = ((struct sockaddr_in *) res->ai_addr)->sin_addr;
            freeaddrinfo(res);
            rep = 0;
        }
    } else {
        rep = 8;
    }
    if (rep == 0) {
        inet_ntop(AF_INET, &addr.sin_addr, (char *) b, 16);
        debug("Connecting to %s:%d", (char *) b, ntohs(addr.sin_port));
        rep = dial(&addr, &h);
    }

    /* Reply: 05 REP 00 01 <bound IPv4> <port> */
    memset(&local, 0, sizeof(local));
    if (h >= 0)
        getsockname(h, (struct sockaddr *) &local, &len);
    b[0] = 5;
    b[1] = rep;
    b[2] = 0;
    b[3] = 1;
    memcpy(b + 4, &local.sin_addr, 4);
    memcpy(b + 8, &local.sin_port, 2);
    if (write_n(c, b, 10) < 0 || rep != 0)
        goto out;

    /* Relay both ways */
    tv.tv_sec = 0;
    setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    up.from = c;
    up.to = h;
    down.from = h;
    down.to = c;
    if (pthread_create(&t, NULL, relay, &up) != 0) {
        warn("Error creating thread");
        goto out;
    }
    relay(&down);
    pthread_join(t, NULL);
out:
    if (h >= 0)
        close(h);
    close(c);
    return NULL;
}

int main(int argc, char **argv)
{
    struct sockaddr_in addr;
    pthread_attr_t attr;
    pthread_t t;
    int l, c, one = 1;

    setup("proxy", argc > 1 ? argv[1] : getenv("BASE_PATH"), 4);
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons(1701);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    for (;;) {
        l = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
        if (l >= 0 && setsockopt(l, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one)) == 0
            && bind(l, (struct sockaddr *) &addr, sizeof(addr)) == 0 && listen(l, 64) == 0)
            break;
        warn("Error binding 127.0.0.1:1701: %s", strerror(errno));
        if (l >= 0)
            close(l);
        sleep(1);
    }
    info("Listening on 127.0.0.1:1701");
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    for (;;) {
        c = accept4(l, NULL, NULL, SOCK_CLOEXEC);
        if (c < 0) {
            if (errno != EINTR && errno != ECONNABORTED) {
                warn("Error accepting: %s", strerror(errno));
                sleep(1);
            }
            continue;
        }
        if (pthread_create(&t, &attr, client, (void *) (intptr_t) c) != 0) {
            warn("Error creating thread");
            close(c);
        }
    }
}
