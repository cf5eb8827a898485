/*
 * Shared by the app's programs ip, proxy and bypass (native.md 4): <base>, the log mask from
 * <base>/mask.dat, log messages to <base>/log, signals, and host sockets bound to the
 * default-route interface. Each program is one file, so everything here is static.
 */
#ifndef COMMON_H
#define COMMON_H

#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <net/if.h>
#include <net/if_arp.h>
#include <net/route.h>
#include <netinet/in.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/un.h>

static char base[99];              /* <base>, at most 98 characters; "" if unknown */
static char mask_path[120];        /* <base>/mask.dat */
static char bound_path[108];       /* socket file to remove on SIGTERM, "" if none */
static const char *prog = "";      /* name field of log messages */
static volatile unsigned mask;     /* log mask, 0 until read */
static int log_warn, log_info, log_debug;  /* this program's log types */
static int log_fd = -1;
static struct sockaddr_un log_addr;

#define warn(...) log_msg(log_warn, __VA_ARGS__)
#define info(...) log_msg(log_info, __VA_ARGS__)
#define debug(...) log_msg(log_debug, __VA_ARGS__)

/* Fills addr with <base>/<name>; -1 if <base> is unknown or the path does not fit (never cut). */
static inline int unix_addr(struct sockaddr_un *addr, const char *name)
{
    memset(addr, 0, sizeof(*addr));
    addr->sun_family = AF_UNIX;
    if (base[0] == 0)
        return -1;
    if (snprintf(addr->sun_path, sizeof(addr->sun_path), "%s/%s", base, name) >= (int) sizeof(addr->sun_path))
        return -1;
    return 0;
}

/* Reads the 4-byte big-endian mask; keeps the old one if unreadable. Async-signal-safe. */
static inline void read_mask(void)
{
    unsigned char b[4];
    int e = errno, fd = open(mask_path, O_RDONLY | O_CLOEXEC);

    if (fd >= 0) {
        if (read(fd, b, 4) == 4)
            mask = (unsigned) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
        close(fd);
    }
    errno = e;
}

static inline void on_term(int sig)
{
    if (bound_path[0])
        unlink(bound_path);
    _exit(0);
}

static inline void on_hup(int sig)
{
    read_mask();
}

/*
 * Common start: fds 0-2 to /dev/null, SIGTERM exits 0, SIGHUP re-reads the mask, SIGPIPE is
 * ignored; b is <base> (NULL or too long: nothing is logged), shift places the warning, info and
 * debug types (1, 2, 4) in this program's nibble.
 */
static inline void setup(const char *name, const char *b, int shift)
{
    struct sigaction sa;
    int fd = open("/dev/null", O_RDWR);

    if (fd >= 0) {
        dup2(fd, 0);
        dup2(fd, 1);
        dup2(fd, 2);
        if (fd > 2)
            close(fd);
    }
    prog = name;
    log_warn = 1 << shift;
    log_info = 2 << shift;
    log_debug = 4 << shift;
    if (b != NULL && strlen(b) < sizeof(base))
        strcpy(base, b);
    if (base[0]) {
        snprintf(mask_path, sizeof(mask_path), "%s/mask.dat", base);
        read_mask();
        if (unix_addr(&log_addr, "log") == 0)
            log_fd = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    }
    memset(&sa, 0, sizeof(sa));
    sa.sa_handler = on_term;
    sigaction(SIGTERM, &sa, NULL);
    sa.sa_handler = on_hup;
    sa.sa_flags = SA_RESTART;
    sigaction(SIGHUP, &sa, NULL);
    signal(SIGPIPE, SIG_IGN);
}

/* Sends "log:<pid>:<type>:<name>:<text>" to <base>/log if the mask allows the type. */
static inline void log_msg(int type, const char *fmt, ...)
{
    char text[1000], m[1100];
    va_list ap;
    int n;

    if ((mask & type) == 0 || log_fd < 0)
        return;
    va_start(ap, fmt);
    vsnprintf(text, sizeof(text), fmt, ap);
    va_end(ap);
    n = snprintf(m, sizeof(m), "log:%d:%d:%s:%s", (int) getpid(), type, prog, text);
    if (n >= (int) sizeof(m))
        n = sizeof(m) - 1;
    sendto(log_fd, m, n, MSG_DONTWAIT, (struct sockaddr *) &log_addr, sizeof(log_addr));
}

/*
 * The default-route interface as tunGetLocalInterface finds it (native.md 3.5): the
 * /proc/net/route row with Destination and Mask 0, RTF_UP and the lowest Metric, skipping TUN
 * devices (ARPHRD_NONE) and interfaces without an IPv4 address. Puts its name into name
 * (IFNAMSIZ bytes) and returns its index, or 0 if there is none.
 */
static inline int default_if(char *name)
{
    char line[256], ifn[IFNAMSIZ];
    unsigned dst, gw, flags, msk;
    int metric, best = -1, s;
    struct ifreq r;
    FILE *f = fopen("/proc/net/route", "re");

    if (f == NULL)
        return 0;
    s = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    while (s >= 0 && fgets(line, sizeof(line), f) != NULL) {
        if (sscanf(line, "%15s %x %x %x %*d %*d %d %x", ifn, &dst, &gw, &flags, &metric, &msk) != 6
            || dst != 0 || msk != 0 || (flags & RTF_UP) == 0 || (best >= 0 && metric >= best))
            continue;
        memset(&r, 0, sizeof(r));
        strcpy(r.ifr_name, ifn);
        if (ioctl(s, SIOCGIFHWADDR, &r) < 0 || r.ifr_hwaddr.sa_family == ARPHRD_NONE)
            continue;
        r.ifr_addr.sa_family = AF_INET;
        if (ioctl(s, SIOCGIFADDR, &r) < 0)
            continue;
        best = metric;
        strcpy(name, ifn);
    }
    fclose(f);
    if (s >= 0)
        close(s);
    return best < 0 ? 0 : (int) if_nametoindex(name);
}

/*
 * A non-blocking host socket (SOCK_STREAM or SOCK_DGRAM) towards dst (network order): plain to
 * 127.0.0.0/8, else bound to the default-route interface, so nothing leaves through the app's
 * TUN. -1 with errno ENETUNREACH if there is no such interface.
 */
static inline int host_socket(int type, struct in_addr dst)
{
    char ifn[IFNAMSIZ];
    int e, s = socket(AF_INET, type | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);

    if (s < 0 || (ntohl(dst.s_addr) >> 24) == 127)
        return s;
    if (default_if(ifn) == 0) {
        close(s);
        errno = ENETUNREACH;
        return -1;
    }
    if (setsockopt(s, SOL_SOCKET, SO_BINDTODEVICE, ifn, strlen(ifn) + 1) < 0) {
        e = errno;
        close(s);
        errno = e;
        return -1;
    }
    debug("Socket bound to %s", ifn);
    return s;
}

#endif
