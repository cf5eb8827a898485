/*
 * Stand-in for the maker's patched OpenVPN client (the "openvpn" asset), which cannot be had here.
 * It handles only the options VpnClientExample.start passes, talks to the VPN server stand-in
 * (stubs/vpnserver.c) through the app's SOCKS5 `proxy`, reports the pushed settings as ext:
 * datagrams (itself and through the --iproute program) and relays packets between the app's
 * tunnel socket and the server.
 *
 * Server protocol: "AUTH <login>\t<password>\n", then one line "AUTH_FAILED" or
 * "PUSH_REPLY,<opt>,...", then frames both ways: 2-byte big-endian length, one IP packet.
 *
 * Build: gcc -O2 -Wall -o target/assets/openvpn stubs/openvpn.c
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define RESTART_PAUSE 5000 /* ms, as OpenVPN's "Restart pause, 5 second(s)" */
#define IO_TIMEOUT 60000   /* ms for the SOCKS exchange and the server's answer */

static const char *dev_node, *iproute, *socks_host, *socks_port, *askpass, *authfile, *config;
static char remote_host[256], remote_port[16] = "1194";
static char keypass[1024], login[1024], password[1024];
static int key_encrypted, cfg_mtu = 1500, up;

static int sigp[2] = {-1, -1};
static volatile sig_atomic_t got_term, got_hup, got_usr2;
static unsigned long long tun_rd, tun_wr, link_rd, link_wr;
static int tunfd = -1;             /* bound to <dev-node>.vpn */
static struct sockaddr_un tun_to;  /* <dev-node> */
static char tun_path[sizeof tun_to.sun_path];

static unsigned char rbuf[140000]; /* bytes from the server not yet used */
static size_t rlen;

/* OpenVPN-like log line: "Mon Jun  2 12:00:00 2025 text" (the app cuts at " <year> "). */
static void logmsg(const char *fmt, ...)
{
    char line[2048];
    time_t t = time(NULL);
    size_t n = strftime(line, sizeof line, "%a %b %e %H:%M:%S %Y ", localtime(&t));
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line + n, sizeof line - n - 1, fmt, ap);
    va_end(ap);
    n = strlen(line);
    line[n++] = '\n';
    if (write(2, line, n) < 0) { /* nobody to tell */ }
}

static void on_sig(int s)
{
    int e = errno;
    if (s == SIGHUP) got_hup = 1;
    else if (s == SIGUSR2) got_usr2 = 1;
    else got_term = 1;
    if (write(sigp[1], "s", 1) < 0) { /* pipe full: a wake-up is pending anyway */ }
    errno = e;
}

static void stats(void)
{
    logmsg("OpenVPN STATISTICS");
    logmsg("Updated,%ld", (long)time(NULL));
    logmsg("TUN/TAP read bytes,%llu", tun_rd);
    logmsg("TUN/TAP write bytes,%llu", tun_wr);
    logmsg("TCP/UDP read bytes,%llu", link_rd);
    logmsg("TCP/UDP write bytes,%llu", link_wr);
    logmsg("Auth read bytes,%llu", link_rd);
    logmsg("END");
}

/* Handles pending signals: SIGTERM exits, SIGUSR2 prints counts; 1 if SIGHUP asks for a restart. */
static int check_sig(void)
{
    char b[64];
    while (read(sigp[0], b, sizeof b) > 0)
        ;
    if (got_usr2) {
        got_usr2 = 0;
        stats();
    }
    if (got_term) {
        logmsg("SIGTERM[hard,] received, process exiting");
        if (tunfd >= 0)
            unlink(tun_path);
        exit(0);
    }
    if (got_hup) {
        got_hup = 0;
        logmsg("SIGHUP[hard,] received, process restarting");
        return 1;
    }
    return 0;
}

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Waits for events on fd (-1: none) up to ms (-1: forever): 1 ready, 0 timeout, -1 SIGHUP. */
static int io_wait(int fd, short events, int ms)
{
    long long end = now_ms() + ms;
    for (;;) {
        struct pollfd p[2] = {{sigp[0], POLLIN, 0}, {fd, events, 0}};
        int left = ms < 0 ? -1 : (int)(end - now_ms());
        if (ms >= 0 && left < 0)
            left = 0;
        int r = poll(p, fd >= 0 ? 2 : 1, left);
        if (check_sig())
            return -1;
        if (r == 0)
            return 0;
        if (r > 0 && fd >= 0 && p[1].revents)
            return 1;
    }
}

/* Sends one IPC datagram, no terminator, to $BASE_PATH/$IPC_NAME. */
static void ipc(const char *fmt, ...)
{
    const char *base = getenv("BASE_PATH"), *name = getenv("IPC_NAME");
    struct sockaddr_un a = {AF_UNIX};
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if (!base || !name || snprintf(a.sun_path, sizeof a.sun_path, "%s/%s", base, name) >= (int)sizeof a.sun_path) {
        logmsg("IPC: no socket path for '%s'", msg);
        return;
    }
    int s = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (s < 0 || sendto(s, msg, strlen(msg), 0, (struct sockaddr *)&a, sizeof a) < 0)
        logmsg("IPC: error sending '%s' to %s: %s", msg, a.sun_path, strerror(errno));
    if (s >= 0)
        close(s);
}

/* Runs the --iproute program with the given arguments and waits for it. */
static void run_ip(const char *first, ...)
{
    const char *argv[16];
    char line[512];
    int argc = 0;
    va_list ap;
    argv[argc++] = iproute;
    va_start(ap, first);
    for (const char *a = first; a && argc < 15; a = va_arg(ap, const char *))
        argv[argc++] = a;
    va_end(ap);
    argv[argc] = NULL;
    line[0] = 0;
    for (int i = 0; i < argc; i++)
        snprintf(line + strlen(line), sizeof line - strlen(line), "%s%s", i ? " " : "", argv[i] ? argv[i] : "(none)");
    logmsg("%s", line);
    if (!iproute)
        return;
    pid_t pid = fork();
    if (pid == 0) {
        signal(SIGPIPE, SIG_DFL);
        execv(iproute, (char **)argv);
        _exit(127);
    }
    int st = 0;
    while (pid > 0 && waitpid(pid, &st, 0) < 0 && errno == EINTR)
        ;
    if (pid < 0 || !WIFEXITED(st) || WEXITSTATUS(st) != 0)
        logmsg("ERROR: Linux ip %s %s failed: external program exited with error status: %d", argv[1], argv[2],
               pid < 0 ? -1 : WIFEXITED(st) ? WEXITSTATUS(st) : 128 + WTERMSIG(st));
}

/* Reads a FIFO (or file) the app writes into, one value a line; blocks until its writer opens it. */
static void read_fifo(const char *path, char *l1, size_t n1, char *l2, size_t n2)
{
    char buf[1024];
    size_t len = 0;
    int fd;
    while ((fd = open(path, O_RDONLY | O_CLOEXEC)) < 0 && errno == EINTR)
        check_sig();
    if (fd < 0) {
        logmsg("ERROR: could not read from '%s': %s", path, strerror(errno));
        return;
    }
    for (;;) {
        ssize_t r = read(fd, buf + len, sizeof buf - 1 - len);
        if (r < 0 && errno == EINTR) {
            check_sig();
            continue;
        }
        if (r <= 0 || (len += r) == sizeof buf - 1)
            break;
    }
    close(fd);
    buf[len] = 0;
    char *a = buf, *b = strchr(a, '\n');
    if (b)
        *b++ = 0;
    else
        b = buf + len;
    b[strcspn(b, "\n")] = 0;
    a[strcspn(a, "\r")] = 0;
    b[strcspn(b, "\r")] = 0;
    snprintf(l1, n1, "%s", a);
    if (l2)
        snprintf(l2, n2, "%s", b);
}

/* Splits a config line into words; quotes group words (the app quotes paths with spaces). */
static int words(char *s, char **w, int max)
{
    int n = 0;
    while (*s && n < max) {
        while (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n')
            s++;
        if (!*s)
            break;
        char q = (*s == '"' || *s == '\'') ? *s++ : 0;
        w[n++] = s;
        while (*s && (q ? *s != q : !(*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n')))
            s++;
        if (*s)
            *s++ = 0;
    }
    return n;
}

static int file_encrypted(const char *path)
{
    char buf[4096];
    FILE *f = fopen(path, "r");
    int enc = 0;
    if (!f) {
        logmsg("WARNING: cannot open key file '%s': %s", path, strerror(errno));
        return 0;
    }
    while (!enc && fgets(buf, sizeof buf, f))
        enc = strstr(buf, "ENCRYPTED") != NULL;
    fclose(f);
    return enc;
}

/* Takes remote, port, tun-mtu and the key's encryption from the --config file. */
static int read_config(void)
{
    char line[4096], *w[8];
    int inkey = 0;
    FILE *f = fopen(config, "r");
    if (!f) {
        logmsg("Options error: In [CMD-LINE]:1: Error opening configuration file: %s", config);
        return -1;
    }
    while (fgets(line, sizeof line, f)) {
        if (inkey) {
            if (strstr(line, "</key>"))
                inkey = 0;
            else if (strstr(line, "ENCRYPTED"))
                key_encrypted = 1;
            continue;
        }
        if (line[0] == '#' || line[0] == ';')
            continue;
        int n = words(line, w, 8);
        if (n == 0)
            continue;
        if (!strcmp(w[0], "remote") && n > 1 && !remote_host[0]) {
            snprintf(remote_host, sizeof remote_host, "%s", w[1]);
            if (n > 2)
                snprintf(remote_port, sizeof remote_port, "%s", w[2]);
        } else if ((!strcmp(w[0], "port") || !strcmp(w[0], "rport")) && n > 1)
            snprintf(remote_port, sizeof remote_port, "%s", w[1]);
        else if (!strcmp(w[0], "tun-mtu") && n > 1)
            cfg_mtu = atoi(w[1]);
        else if (!strcmp(w[0], "key") && n > 1)
            key_encrypted |= file_encrypted(w[1]);
        else if (!strcmp(w[0], "<key>"))
            inkey = 1;
    }
    fclose(f);
    if (!remote_host[0]) {
        logmsg("Options error: no remote in %s", config);
        return -1;
    }
    return 0;
}

/* Reads exactly n bytes from the server: 0, or -1 on error/EOF/timeout, -2 on SIGHUP. */
static int read_full(int s, void *buf, size_t n, int ms)
{
    size_t got = 0;
    while (got < n) {
        int w = io_wait(s, POLLIN, ms);
        if (w <= 0)
            return w < 0 ? -2 : -1;
        ssize_t r = read(s, (char *)buf + got, n - got);
        if (r == 0 || (r < 0 && errno != EAGAIN && errno != EINTR))
            return -1;
        if (r > 0) {
            got += r;
            link_rd += r;
        }
    }
    return 0;
}

static int write_all(int s, const void *buf, size_t n)
{
    size_t done = 0;
    while (done < n) {
        ssize_t r = send(s, (const char *)buf + done, n - done, MSG_NOSIGNAL);
        if (r < 0 && errno != EAGAIN && errno != EINTR)
            return -1;
        if (r > 0) {
            done += r;
            link_wr += r;
        } else {
            int w = io_wait(s, POLLOUT, IO_TIMEOUT);
            if (w <= 0)
                return w < 0 ? -2 : -1;
        }
    }
    return 0;
}

/* Connects to the server, through the SOCKS5 proxy if given: the socket, -1 on failure, -2 on SIGHUP. */
static int connect_server(void)
{
    const char *host = socks_host ? socks_host : remote_host, *port = socks_host ? socks_port : remote_port;
    struct addrinfo hints = {0}, *ai;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai) != 0) {
        logmsg("RESOLVE: Cannot resolve host address: %s:%s", host, port);
        return -1;
    }
    char addr[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &((struct sockaddr_in *)ai->ai_addr)->sin_addr, addr, sizeof addr);
    logmsg("Attempting to establish TCP connection with [AF_INET]%s:%s [nonblock]", addr, port);
    int s = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    int r = s < 0 ? -1 : connect(s, ai->ai_addr, ai->ai_addrlen);
    freeaddrinfo(ai);
    if (r < 0 && errno == EINPROGRESS) {
        int err = 0;
        socklen_t el = sizeof err;
        int w = io_wait(s, POLLOUT, IO_TIMEOUT);
        if (w < 0) {
            close(s);
            return -2;
        }
        if (w == 0)
            err = ETIMEDOUT;
        else
            getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &el);
        errno = err;
        r = err ? -1 : 0;
    }
    if (r < 0) {
        logmsg("TCP: connect to [AF_INET]%s:%s failed: %s", addr, port, strerror(errno));
        if (s >= 0)
            close(s);
        return -1;
    }
    logmsg("TCP connection established with [AF_INET]%s:%s", addr, port);
    if (!socks_host)
        return s;

    /* SOCKS5: no authentication, CONNECT remote_host:remote_port. */
    unsigned char b[300];
    struct in_addr ip;
    size_t n = 0;
    int e;
    if ((e = write_all(s, "\5\1\0", 3)) < 0 || (e = read_full(s, b, 2, IO_TIMEOUT)) < 0)
        goto fail;
    if (b[0] != 5 || b[1] != 0) {
        logmsg("socks_handshake: Socks proxy returned bad status");
        e = -1;
        goto fail;
    }
    b[n++] = 5, b[n++] = 1, b[n++] = 0;
    if (inet_pton(AF_INET, remote_host, &ip) == 1) {
        b[n++] = 1;
        memcpy(b + n, &ip, 4);
        n += 4;
    } else {
        size_t l = strlen(remote_host) > 255 ? 255 : strlen(remote_host);
        b[n++] = 3;
        b[n++] = l;
        memcpy(b + n, remote_host, l);
        n += l;
    }
    b[n++] = atoi(remote_port) >> 8, b[n++] = atoi(remote_port) & 255;
    if ((e = write_all(s, b, n)) < 0 || (e = read_full(s, b, 4, IO_TIMEOUT)) < 0)
        goto fail;
    if (b[0] != 5 || b[1] != 0) {
        logmsg("recv_socks_reply: Socks proxy returned bad reply (REP %d)", b[1]);
        e = -1;
        goto fail;
    }
    n = b[3] == 1 ? 4 + 2 : b[3] == 4 ? 16 + 2 : 0;
    if (b[3] == 3 && (e = read_full(s, b, 1, IO_TIMEOUT)) == 0)
        n = b[0] + 2;
    if (e < 0 || n == 0 || (e = read_full(s, b, n, IO_TIMEOUT)) < 0)
        goto fail;
    logmsg("TCPv4_CLIENT link remote: [AF_INET]%s:%s (via SOCKS5 %s:%s)", remote_host, remote_port, socks_host,
           socks_port);
    return s;
fail:
    if (e == -1)
        logmsg("SOCKS5 connect to %s:%s failed", remote_host, remote_port);
    close(s);
    return e < -1 ? -2 : -1;
}

static int mask_bits(const char *mask)
{
    struct in_addr m;
    if (inet_pton(AF_INET, mask, &m) != 1)
        return -1;
    return __builtin_popcount(m.s_addr);
}

/* Applies a PUSH_REPLY: gate, link, addr, routes, DNS, up. */
static void configure(char *reply)
{
    char *opt[64], *save, *w[8];
    int nopt = 0, subnet = 0;
    char *gate = NULL, *local = NULL, *second = NULL, *dns = NULL, *dom = NULL;
    int mtu = cfg_mtu;
    for (char *o = strtok_r(reply + strlen("PUSH_REPLY"), ",", &save); o && nopt < 64; o = strtok_r(NULL, ",", &save))
        opt[nopt++] = o;
    /* First pass: scalar options (order in the reply does not matter). */
    char copy[64][256];
    for (int i = 0; i < nopt; i++) {
        snprintf(copy[i], sizeof copy[i], "%s", opt[i]);
        int n = words(copy[i], w, 8);
        if (n >= 2 && !strcmp(w[0], "route-gateway"))
            gate = w[1];
        else if (n >= 3 && !strcmp(w[0], "ifconfig"))
            local = w[1], second = w[2];
        else if (n >= 2 && !strcmp(w[0], "topology"))
            subnet = !strcmp(w[1], "subnet");
        else if (n >= 3 && !strcmp(w[0], "dhcp-option") && !strcmp(w[1], "DNS") && !dns)
            dns = w[2];
        else if (n >= 3 && !strcmp(w[0], "dhcp-option") && !strcmp(w[1], "DOMAIN") && !dom)
            dom = w[2];
        else if (n >= 2 && !strcmp(w[0], "tun-mtu"))
            mtu = atoi(w[1]);
    }
    char mtus[16];
    snprintf(mtus, sizeof mtus, "%d", mtu);
    logmsg("OPTIONS IMPORT: timers and/or timeouts modified");
    logmsg("OPTIONS IMPORT: --ifconfig/up options modified");
    logmsg("OPTIONS IMPORT: route options modified");
    if (gate)
        ipc("ext:gate:%s", gate);
    else
        ipc("ext:gate:none");
    logmsg("TUN/TAP device tun0 opened");
    run_ip("link", "set", "dev", "tun0", "up", "mtu", mtus, NULL);
    if (local && subnet) {
        struct in_addr l, m;
        char a[40], b[INET_ADDRSTRLEN];
        if (inet_pton(AF_INET, local, &l) == 1 && inet_pton(AF_INET, second, &m) == 1) {
            l.s_addr |= ~m.s_addr;
            inet_ntop(AF_INET, &l, b, sizeof b);
            snprintf(a, sizeof a, "%s/%d", local, mask_bits(second));
            run_ip("addr", "add", "dev", "tun0", a, "broadcast", b, NULL);
        } else
            logmsg("Options error: bad ifconfig %s %s", local, second);
    } else if (local) {
        run_ip("addr", "add", "dev", "tun0", "local", local, "peer", second, NULL);
    }
    /* Routes go via their own gateway, else route-gateway, else (point-to-point) the peer. */
    const char *defgw = gate ? gate : (!subnet && local) ? second : NULL;
    for (int i = 0; i < nopt; i++) {
        char tmp[256];
        snprintf(tmp, sizeof tmp, "%s", opt[i]);
        int n = words(tmp, w, 8);
        if (n < 2 || strcmp(w[0], "route"))
            continue;
        const char *mask = n > 2 && strcmp(w[2], "default") ? w[2] : "255.255.255.255";
        const char *gw = n > 3 && strcmp(w[3], "vpn_gateway") && strcmp(w[3], "default") ? w[3] : defgw;
        struct in_addr net, m;
        if (!gw || !strcmp(gw, "net_gateway") || inet_pton(AF_INET, w[1], &net) != 1 ||
            inet_pton(AF_INET, mask, &m) != 1) {
            logmsg("WARNING: route %s %s skipped (no usable gateway or address)", w[1], mask);
            continue;
        }
        char dst[40], a[INET_ADDRSTRLEN];
        net.s_addr &= m.s_addr;
        inet_ntop(AF_INET, &net, a, sizeof a);
        snprintf(dst, sizeof dst, "%s/%d", a, mask_bits(mask));
        run_ip("route", "add", dst, "via", gw, NULL);
    }
    if (dns)
        ipc("ext:dns:pri:%s", dns);
    if (dom)
        ipc("ext:dns:dom:%s", dom);
    ipc("ext:notify:up");
    up = 1;
    logmsg("Initialization Sequence Completed");
}

/* Relays packets until the link fails (0) or SIGHUP (-1). */
static int relay(int s)
{
    static unsigned char pkt[65536 + 2];
    for (;;) {
        /* Frames already buffered go first. */
        while (rlen >= 2 && rlen >= 2 + (size_t)(rbuf[0] << 8 | rbuf[1])) {
            size_t n = rbuf[0] << 8 | rbuf[1];
            if (n > 0 && tunfd >= 0 &&
                sendto(tunfd, rbuf + 2, n, MSG_DONTWAIT, (struct sockaddr *)&tun_to, sizeof tun_to) == (ssize_t)n)
                tun_wr += n;
            memmove(rbuf, rbuf + 2 + n, rlen - 2 - n);
            rlen -= 2 + n;
        }
        struct pollfd p[3] = {{sigp[0], POLLIN, 0}, {s, POLLIN, 0}, {tunfd, POLLIN, 0}};
        int r = poll(p, tunfd >= 0 ? 3 : 2, -1);
        if (check_sig())
            return -1;
        if (r <= 0)
            continue;
        if (p[1].revents) {
            ssize_t n = read(s, rbuf + rlen, sizeof rbuf - rlen);
            if (n == 0 || (n < 0 && errno != EAGAIN && errno != EINTR)) {
                logmsg("Connection reset, restarting [%d]", n == 0 ? 0 : errno);
                return 0;
            }
            if (n > 0) {
                rlen += n;
                link_rd += n;
            }
        }
        if (tunfd >= 0 && p[2].revents) {
            ssize_t n = recv(tunfd, pkt + 2, sizeof pkt - 2, MSG_DONTWAIT);
            if (n > 0 && n <= 65535) {
                tun_rd += n;
                pkt[0] = n >> 8, pkt[1] = n & 255;
                int e = write_all(s, pkt, n + 2);
                if (e == -2)
                    return -1;
                if (e < 0) {
                    logmsg("Connection reset, restarting [%d]", errno);
                    return 0;
                }
            }
        }
    }
}

/* One connection: steps 1-5. Returns when a restart is due: 1 at once (SIGHUP), 0 after a pause. */
static int session(void)
{
    if (key_encrypted && !keypass[0]) {
        logmsg("neither stdin nor stderr are a tty device and you have neither a controlling tty nor systemd - "
               "can't ask for 'Enter Private Key Password:'.");
        logmsg("Cannot load private key file: bad decrypt");
        ipc("ext:err:auth1");
        while (io_wait(-1, 0, -1) >= 0)
            ;
        return 1;
    }
    int s = connect_server();
    if (s < 0)
        return s == -2;
    char line[4096];
    int n = snprintf(line, sizeof line, "AUTH %s\t%s\n", login, password);
    rlen = 0;
    int e = write_all(s, line, n);
    logmsg("SENT CONTROL [server]: 'PUSH_REQUEST' (status=1)");
    char *nl = NULL;
    while (e == 0 && !(nl = memchr(rbuf, '\n', rlen))) {
        if (rlen >= sizeof line - 1) {
            e = -1;
            break;
        }
        int w = io_wait(s, POLLIN, IO_TIMEOUT);
        ssize_t r = w > 0 ? read(s, rbuf + rlen, sizeof rbuf - rlen) : 0;
        if (w < 0)
            e = -2;
        else if (r > 0)
            rlen += r, link_rd += r;
        else if (w == 0 || r == 0 || (errno != EAGAIN && errno != EINTR))
            e = -1;
    }
    if (e == 0 && nl - (char *)rbuf >= (long)sizeof line)
        e = -1; /* answer line too long */
    if (e == -1)
        logmsg("Connection reset before the server's answer, restarting");
    if (e < 0) {
        close(s);
        return e == -2;
    }
    size_t ll = nl - (char *)rbuf;
    memcpy(line, rbuf, ll);
    line[ll] = 0;
    if (ll && line[ll - 1] == '\r')
        line[ll - 1] = 0;
    memmove(rbuf, nl + 1, rlen - ll - 1);
    rlen -= ll + 1;
    if (!strncmp(line, "AUTH_FAILED", 11)) {
        logmsg("AUTH: Received control message: AUTH_FAILED");
        ipc("ext:err:auth2");
        close(s);
        while (io_wait(-1, 0, -1) >= 0)
            ;
        return 1;
    }
    if (strncmp(line, "PUSH_REPLY", 10)) {
        logmsg("Unexpected control message: '%s', restarting", line);
        close(s);
        return 0;
    }
    logmsg("PUSH: Received control message: '%s'", line);
    configure(line);
    e = relay(s);
    close(s);
    if (e == 0)
        logmsg("SIGUSR1[soft,connection-reset] received, process restarting");
    return e < 0;
}

int main(int argc, char **argv)
{
    for (int i = 1; i < argc; i++) {
        const char *o = argv[i], *a = i + 1 < argc ? argv[i + 1] : NULL;
        if (!strcmp(o, "--dev-node") && a)
            dev_node = argv[++i];
        else if (!strcmp(o, "--iproute") && a)
            iproute = argv[++i];
        else if (!strcmp(o, "--askpass") && a)
            askpass = argv[++i];
        else if (!strcmp(o, "--auth-user-pass") && a)
            authfile = argv[++i];
        else if (!strcmp(o, "--config") && a)
            config = argv[++i];
        else if (!strcmp(o, "--setenv") && a && i + 2 < argc) {
            setenv(argv[i + 1], argv[i + 2], 1);
            i += 2;
        } else if (!strcmp(o, "--socks-proxy") && a) {
            socks_host = argv[++i];
            socks_port = i + 1 < argc && strncmp(argv[i + 1], "--", 2) ? argv[++i] : "1080";
        } else /* ignored, with its arguments */
            while (i + 1 < argc && strncmp(argv[i + 1], "--", 2))
                i++;
    }

    if (pipe2(sigp, O_CLOEXEC | O_NONBLOCK) < 0)
        return 1;
    struct sigaction sa = {0};
    sa.sa_handler = on_sig; /* no SA_RESTART: blocking calls see EINTR */
    sigaction(SIGTERM, &sa, NULL);
    sigaction(SIGINT, &sa, NULL);
    sigaction(SIGHUP, &sa, NULL);
    sigaction(SIGUSR2, &sa, NULL);
    signal(SIGPIPE, SIG_IGN);

    logmsg("OpenVPN 2.4 stand-in (stubs/openvpn.c) [SOCKS] [IPC ext:]");
    /* The app's writer threads wait until these are read. */
    if (askpass)
        read_fifo(askpass, keypass, sizeof keypass, NULL, 0);
    if (authfile)
        read_fifo(authfile, login, sizeof login, password, sizeof password);
    if (!config) {
        logmsg("Options error: no --config");
        return 1;
    }
    if (read_config() < 0)
        return 1;

    if (dev_node) {
        if (snprintf(tun_path, sizeof tun_path, "%s.vpn", dev_node) >= (int)sizeof tun_path ||
            strlen(dev_node) >= sizeof tun_to.sun_path) {
            logmsg("ERROR: --dev-node path too long: %s", dev_node);
            return 1;
        }
        struct sockaddr_un a = {AF_UNIX};
        strcpy(a.sun_path, tun_path);
        tun_to.sun_family = AF_UNIX;
        strcpy(tun_to.sun_path, dev_node);
        unlink(tun_path);
        tunfd = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
        if (tunfd < 0 || bind(tunfd, (struct sockaddr *)&a, sizeof a) < 0) {
            logmsg("ERROR: cannot bind %s: %s", tun_path, strerror(errno));
            return 1;
        }
    }

    /* "down" after SIGHUP or a lost tunnel, not after each failed connect. A SIGHUP cuts the pause short. */
    for (;;) {
        int now = session();
        if (now || up)
            ipc("ext:notify:down");
        up = 0;
        if (!now) {
            logmsg("Restart pause, %d second(s)", RESTART_PAUSE / 1000);
            io_wait(-1, 0, RESTART_PAUSE);
        }
    }
}
