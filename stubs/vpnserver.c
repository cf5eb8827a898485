/*
 * Stand-in for a VPN server, which cannot be had here (the app's tests and the README's start
 * command run it inside the private network namespace). It speaks the plain protocol of the
 * openvpn stand-in (stubs/openvpn.c), many clients at once: reads "AUTH <login>\t<password>\n",
 * answers "AUTH_FAILED\n" or "PUSH_REPLY,<opt>,...\n", then reads frames (2-byte big-endian
 * length, one IP packet) and answers ICMP echo requests to any address it pushed; other packets
 * are counted and dropped.
 *
 * Usage: vpnserver CONFIG. Config, one setting a line ('#' comments):
 *   listen 127.0.0.1 1194
 *   user NAME PASSWORD          (any number; none: any credentials pass)
 *   ifconfig / route / route-gateway / dhcp-option / tun-mtu / topology ...   (pushed as written)
 *
 * Build: gcc -O2 -Wall -o target/stubs/vpnserver stubs/vpnserver.c
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAXC 64
#define BUFSZ 140000

struct client {
    int fd, authed, closing, id;
    char peer[32];
    unsigned char in[BUFSZ], out[BUFSZ];
    size_t inlen, outlen;
    unsigned long echoes, dropped;
};

static struct client *cl[MAXC];
static char push[4096] = "PUSH_REPLY";
static char users[32][2][256];
static int nusers;
static struct in_addr addrs[64];
static int naddrs;

static void logmsg(const char *fmt, ...)
{
    char line[2048];
    time_t t = time(NULL);
    size_t n = strftime(line, sizeof line, "%a %b %e %H:%M:%S %Y vpnserver: ", localtime(&t));
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line + n, sizeof line - n - 1, fmt, ap);
    va_end(ap);
    n = strlen(line);
    line[n++] = '\n';
    if (write(2, line, n) < 0) { /* nobody to tell */ }
}

static void add_addr(const char *s)
{
    if (naddrs < 64 && inet_pton(AF_INET, s, &addrs[naddrs]) == 1)
        naddrs++;
}

/* Reads the config: listen address and port, users, pushed options and their addresses. */
static int read_config(const char *path, struct sockaddr_in *sa)
{
    char line[1024], raw[1024], *w[8];
    FILE *f = fopen(path, "r");
    int subnet = 0;
    if (!f) {
        logmsg("cannot open %s: %s", path, strerror(errno));
        return -1;
    }
    sa->sin_family = AF_INET;
    sa->sin_port = htons(1194);
    sa->sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    /* topology first, so ifconfig's second word is known to be a netmask or a peer */
    while (fgets(line, sizeof line, f))
        if (sscanf(line, " topology %255s", raw) == 1 && !strcmp(raw, "subnet"))
            subnet = 1;
    rewind(f);
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "#\r\n")] = 0;
        snprintf(raw, sizeof raw, "%s", line + strspn(line, " \t"));
        int n = 0;
        for (char *save, *t = strtok_r(line, " \t", &save); t && n < 8; t = strtok_r(NULL, " \t", &save))
            w[n++] = t;
        if (n == 0)
            continue;
        if (!strcmp(w[0], "listen") && n >= 3) {
            if (inet_pton(AF_INET, w[1], &sa->sin_addr) != 1)
                logmsg("bad listen address %s", w[1]);
            sa->sin_port = htons(atoi(w[2]));
        } else if (!strcmp(w[0], "user") && n >= 2 && nusers < 32) {
            snprintf(users[nusers][0], 256, "%s", w[1]);
            snprintf(users[nusers][1], 256, "%s", n >= 3 ? w[2] : "");
            nusers++;
        } else if (!strcmp(w[0], "ifconfig") || !strcmp(w[0], "route") || !strcmp(w[0], "route-gateway") ||
                   !strcmp(w[0], "dhcp-option") || !strcmp(w[0], "tun-mtu") || !strcmp(w[0], "topology")) {
            size_t l = strlen(push);
            snprintf(push + l, sizeof push - l, ",%s", raw);
            /* Addresses it pushed: not netmasks */
            if (!strcmp(w[0], "ifconfig") && n >= 2) {
                add_addr(w[1]);
                if (n >= 3 && !subnet)
                    add_addr(w[2]);
            } else if (!strcmp(w[0], "route") && n >= 2) {
                add_addr(w[1]);
                if (n >= 4)
                    add_addr(w[3]);
            } else if (!strcmp(w[0], "route-gateway") && n >= 2)
                add_addr(w[1]);
            else if (!strcmp(w[0], "dhcp-option") && n >= 3)
                add_addr(w[2]);
        } else
            logmsg("ignoring config line: %s", raw);
    }
    fclose(f);
    return 0;
}

static unsigned short cksum(const unsigned char *p, size_t n)
{
    unsigned long s = 0;
    for (size_t i = 0; i + 1 < n; i += 2)
        s += p[i] << 8 | p[i + 1];
    if (n & 1)
        s += p[n - 1] << 8;
    while (s >> 16)
        s = (s & 0xffff) + (s >> 16);
    return ~s & 0xffff;
}

/* Turns an ICMP echo request to a pushed address into its reply in place: the reply length, or 0. */
static size_t echo_reply(unsigned char *p, size_t n)
{
    if (n < 20 || p[0] >> 4 != 4)
        return 0;
    size_t ihl = (p[0] & 15) * 4, tot = p[2] << 8 | p[3];
    if (ihl < 20 || tot > n || tot < ihl + 8 || p[9] != 1 || p[ihl] != 8 || ((p[6] & 0x3f) | p[7]))
        return 0; /* not a whole ICMP echo request */
    int ours = 0;
    for (int i = 0; i < naddrs; i++)
        ours |= !memcmp(p + 16, &addrs[i], 4);
    if (!ours)
        return 0;
    unsigned char a[4];
    memcpy(a, p + 12, 4);
    memcpy(p + 12, p + 16, 4);
    memcpy(p + 16, a, 4);
    p[8] = 64;
    p[10] = p[11] = 0;
    unsigned short c = cksum(p, ihl);
    p[10] = c >> 8, p[11] = c & 255;
    unsigned char *icmp = p + ihl;
    icmp[0] = 0; /* echo reply */
    icmp[1] = 0;
    icmp[2] = icmp[3] = 0;
    c = cksum(icmp, tot - ihl);
    icmp[2] = c >> 8, icmp[3] = c & 255;
    return tot;
}

static void flush(struct client *c)
{
    while (c->outlen) {
        ssize_t r = send(c->fd, c->out, c->outlen, MSG_NOSIGNAL | MSG_DONTWAIT);
        if (r <= 0)
            return;
        memmove(c->out, c->out + r, c->outlen - r);
        c->outlen -= r;
    }
}

static void queue(struct client *c, const void *d, size_t n)
{
    if (c->outlen + n > BUFSZ)
        return; /* client not reading: drop */
    memcpy(c->out + c->outlen, d, n);
    c->outlen += n;
    flush(c);
}

static void drop_client(int i, const char *why)
{
    struct client *c = cl[i];
    logmsg("client %d (%s) %s: %lu echo replies, %lu packets dropped", c->id, c->peer, why, c->echoes, c->dropped);
    close(c->fd);
    free(c);
    cl[i] = NULL;
}

/* Handles what a client sent: the AUTH line, then frames. 0, or -1 to drop it. */
static int handle(struct client *c)
{
    if (!c->authed) {
        unsigned char *nl = memchr(c->in, '\n', c->inlen);
        if (!nl)
            return c->inlen > 4096 ? -1 : 0;
        *nl = 0;
        char *line = (char *)c->in, *login = line + 5, *pass;
        line[strcspn(line, "\r")] = 0;
        if (strncmp(line, "AUTH ", 5))
            return -1;
        pass = strchr(login, '\t');
        if (pass)
            *pass++ = 0;
        else
            pass = "";
        int ok = nusers == 0;
        for (int i = 0; i < nusers && !ok; i++)
            ok = !strcmp(users[i][0], login) && !strcmp(users[i][1], pass);
        logmsg("client %d (%s): user '%s' %s", c->id, c->peer, login, ok ? "authenticated" : "AUTH_FAILED");
        size_t used = (char *)nl + 1 - line;
        memmove(c->in, nl + 1, c->inlen - used);
        c->inlen -= used;
        if (!ok) {
            queue(c, "AUTH_FAILED\n", 12);
            c->closing = 1;
            return 0;
        }
        c->authed = 1;
        queue(c, push, strlen(push));
        queue(c, "\n", 1);
    }
    while (c->inlen >= 2) {
        size_t n = c->in[0] << 8 | c->in[1];
        if (c->inlen < 2 + n)
            break;
        size_t r = echo_reply(c->in + 2, n);
        if (r) {
            c->in[0] = r >> 8, c->in[1] = r & 255;
            queue(c, c->in, 2 + r);
            c->echoes++;
        } else
            c->dropped++;
        memmove(c->in, c->in + 2 + n, c->inlen - 2 - n);
        c->inlen -= 2 + n;
    }
    return 0;
}

static void on_term(int s)
{
    _exit(0);
}

int main(int argc, char **argv)
{
    struct sockaddr_in sa = {0};
    if (argc != 2) {
        fprintf(stderr, "usage: vpnserver CONFIG\n");
        return 2;
    }
    if (read_config(argv[1], &sa) < 0)
        return 1;
    signal(SIGPIPE, SIG_IGN);
    signal(SIGTERM, on_term);
    signal(SIGINT, on_term);
    int one = 1, ls = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0), next = 1;
    setsockopt(ls, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(ls, (struct sockaddr *)&sa, sizeof sa) < 0 || listen(ls, 16) < 0) {
        logmsg("cannot listen on %s:%d: %s", inet_ntoa(sa.sin_addr), ntohs(sa.sin_port), strerror(errno));
        return 1;
    }
    logmsg("listening on %s:%d, %d user(s), pushing '%s'", inet_ntoa(sa.sin_addr), ntohs(sa.sin_port), nusers, push);

    for (;;) {
        struct pollfd p[MAXC + 1];
        p[MAXC] = (struct pollfd){ls, POLLIN, 0};
        for (int i = 0; i < MAXC; i++)
            p[i] = (struct pollfd){cl[i] ? cl[i]->fd : -1, cl[i] ? POLLIN | (cl[i]->outlen ? POLLOUT : 0) : 0, 0};
        if (poll(p, MAXC + 1, -1) < 0)
            continue;
        if (p[MAXC].revents) {
            struct sockaddr_in pa;
            socklen_t pl = sizeof pa;
            int fd = accept4(ls, (struct sockaddr *)&pa, &pl, SOCK_CLOEXEC | SOCK_NONBLOCK);
            int i = 0;
            while (i < MAXC && cl[i])
                i++;
            if (fd >= 0 && i == MAXC) {
                logmsg("too many clients");
                close(fd);
            } else if (fd >= 0 && (cl[i] = calloc(1, sizeof *cl[i]))) {
                cl[i]->fd = fd;
                cl[i]->id = next++;
                snprintf(cl[i]->peer, sizeof cl[i]->peer, "%s:%d", inet_ntoa(pa.sin_addr), ntohs(pa.sin_port));
                logmsg("client %d (%s) connected", cl[i]->id, cl[i]->peer);
            } else if (fd >= 0)
                close(fd);
        }
        for (int i = 0; i < MAXC; i++) {
            struct client *c = cl[i];
            if (!c || !p[i].revents || p[i].fd != c->fd)
                continue;
            if (p[i].revents & POLLOUT)
                flush(c);
            if (p[i].revents & (POLLIN | POLLHUP | POLLERR)) {
                ssize_t r = recv(c->fd, c->in + c->inlen, BUFSZ - c->inlen, MSG_DONTWAIT);
                if (r == 0 || (r < 0 && errno != EAGAIN && errno != EINTR)) {
                    drop_client(i, "disconnected");
                    continue;
                }
                if (r > 0) {
                    c->inlen += r;
                    if (!c->closing && handle(c) < 0) {
                        drop_client(i, "sent garbage");
                        continue;
                    }
                }
            }
            if (c->closing && !c->outlen)
                drop_client(i, "closed after AUTH_FAILED");
        }
    }
}
