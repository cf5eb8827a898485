/*
 * bypass: user-space NAT between <base>/tun0.byp and host sockets for IPv4 UDP and TCP
 * (native.md 4.1, 4.4). Each packet from Proxy (tunWrite(true, ...)) belongs to a flow (source,
 * source port, destination, destination port) with its own host socket; what comes back is sent
 * to <base>/tun0 as IPv4 packets from the flow's destination to its source. Anything else is
 * dropped. One thread, one poll loop.
 */
#include "common.h"
#include <poll.h>
#include <stdint.h>
#include <time.h>

#define MAX_FLOWS 256
#define BUF_SIZE 65536      /* host data until the client acknowledges it */
#define MSS 1360

enum { FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16 };
enum { CONNECTING, SYN_SENT, ESTABLISHED };    /* TCP: host connect, SYN|ACK sent, up */

struct flow {
    int proto;                  /* 17 (UDP), 6 (TCP) or 0 (free slot) */
    int fd;                     /* host socket */
    uint32_t src, dst;          /* addresses, network order */
    uint16_t sport, dport;      /* ports, host order */
    long long last;             /* last activity, ms */
    /* TCP only */
    int state, mss, wnd, tries;
    int fin_in;                 /* client FIN taken */
    int fin_out;                /* own FIN: 0 not sent, 1 sent, 2 acknowledged */
    int eof;                    /* host EOF */
    uint32_t seq0;              /* sequence number of buf[0] (ISN + 1 at first) */
    uint32_t rcv;               /* next client sequence number */
    int len, sent;              /* bytes in buf, bytes of them sent */
    long long timer;            /* connect start, or last (re)transmission while unacknowledged */
    unsigned char *buf;
};

static struct flow flows[MAX_FLOWS];
static struct sockaddr_un tun_addr;
static int tun_fd = -1;
static unsigned char out[4990];    /* Proxy reads at most 4990 bytes (tunRead) */
static uint16_t ip_id;
static long long now;

static long long clock_ms(void)
{
    struct timespec ts;

    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void put16(unsigned char *p, unsigned v)
{
    p[0] = v >> 8;
    p[1] = v;
}

static void put32(unsigned char *p, uint32_t v)
{
    put16(p, v >> 16);
    put16(p + 2, v);
}

static uint32_t get32(const unsigned char *p)
{
    return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

/* Adds big-endian 16-bit words to a one's complement sum. */
static uint32_t sum(uint32_t s, const unsigned char *p, int n)
{
    for (; n > 1; p += 2, n -= 2)
        s += p[0] << 8 | p[1];
    if (n > 0)
        s += p[0] << 8;
    return s;
}

static unsigned fold(uint32_t s)
{
    while (s >> 16)
        s = (s & 0xffff) + (s >> 16);
    return ~s & 0xffff;
}

/* Sends out[20..20+n), a UDP or TCP header and payload, as an IPv4 packet from f->dst to f->src. */
static void emit(struct flow *f, int n)
{
    unsigned char *l4 = out + 20;
    unsigned c;

    out[0] = 0x45;
    out[1] = 0;
    put16(out + 2, 20 + n);
    put16(out + 4, ++ip_id);
    put16(out + 6, 0);
    out[8] = 64;
    out[9] = f->proto;
    put16(out + 10, 0);
    memcpy(out + 12, &f->dst, 4);
    memcpy(out + 16, &f->src, 4);
    put16(out + 10, fold(sum(0, out, 20)));
    c = fold(sum(sum(f->proto + n, out + 12, 8), l4, n));
    if (f->proto == 17)
        put16(l4 + 6, c ? c : 0xffff);
    else
        put16(l4 + 16, c);
    if (sendto(tun_fd, out, 20 + n, MSG_DONTWAIT, (struct sockaddr *) &tun_addr, sizeof(tun_addr)) < 0)
        debug("Error sending to tun0: %s", strerror(errno));
}

/* Sends a TCP segment of the flow (SYN carries MSS 1360). */
static void segment(struct flow *f, int flags, uint32_t seq, uint32_t ack, const unsigned char *d, int n)
{
    unsigned char *t = out + 20;
    int h = (flags & SYN) ? 24 : 20;

    put16(t, f->dport);
    put16(t + 2, f->sport);
    put32(t + 4, seq);
    put32(t + 8, ack);
    t[12] = h << 2;
    t[13] = flags;
    put16(t + 14, 65535);
    put32(t + 16, 0);
    if (flags & SYN)
        put32(t + 20, 0x02040000 | MSS);
    memcpy(t + h, d, n);
    emit(f, h + n);
}

static uint32_t snd_nxt(struct flow *f)
{
    return f->seq0 + f->sent + (f->fin_out != 0);
}

static void drop(struct flow *f)
{
    debug("Closing flow to port %d", f->dport);
    close(f->fd);
    free(f->buf);
    memset(f, 0, sizeof(*f));
}

static void reset(struct flow *f)
{
    segment(f, RST | ACK, snd_nxt(f), f->rcv, NULL, 0);
    drop(f);
}

/* Sends host data within the client's window and MSS, then FIN once all is acknowledged. */
static void tcp_output(struct flow *f)
{
    int n, idle = f->sent == 0 && f->fin_out != 1;

    if (f->state != ESTABLISHED)
        return;
    while (f->sent < f->len && f->sent < f->wnd) {
        n = f->len - f->sent;
        if (n > f->mss)
            n = f->mss;
        if (n > f->wnd - f->sent)
            n = f->wnd - f->sent;
        segment(f, ACK | PSH, f->seq0 + f->sent, f->rcv, f->buf + f->sent, n);
        f->sent += n;
    }
    if (f->eof && f->len == 0 && f->fin_out == 0) {
        segment(f, FIN | ACK, f->seq0, f->rcv, NULL, 0);
        f->fin_out = 1;
    }
    if (idle && (f->sent > 0 || f->fin_out == 1))
        f->timer = now;
}

static struct flow *find(int proto, uint32_t src, uint16_t sport, uint32_t dst, uint16_t dport)
{
    int i;

    for (i = 0; i < MAX_FLOWS; i++)
        if (flows[i].proto == proto && flows[i].src == src && flows[i].sport == sport
            && flows[i].dst == dst && flows[i].dport == dport)
            return &flows[i];
    return NULL;
}

/* A new flow with a host socket connecting to its destination, or NULL. */
static struct flow *open_flow(int proto, uint32_t src, uint16_t sport, uint32_t dst, uint16_t dport)
{
    struct sockaddr_in addr;
    struct flow *f = find(0, 0, 0, 0, 0);

    if (f == NULL) {
        warn("Too many flows");
        return NULL;
    }
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = dst;
    addr.sin_port = htons(dport);
    f->fd = host_socket(proto == 17 ? SOCK_DGRAM : SOCK_STREAM, addr.sin_addr);
    if (f->fd < 0 || (connect(f->fd, (struct sockaddr *) &addr, sizeof(addr)) < 0 && errno != EINPROGRESS)) {
        debug("Error connecting to port %d: %s", dport, strerror(errno));
        if (f->fd >= 0)
            close(f->fd);
        return NULL;
    }
    f->proto = proto;
    f->src = src;
    f->sport = sport;
    f->dst = dst;
    f->dport = dport;
    f->last = f->timer = now;
    debug("Opened flow to port %d", dport);
    return f;
}

static void udp_input(uint32_t src, uint32_t dst, const unsigned char *u, int n)
{
    uint16_t sport = u[0] << 8 | u[1], dport = u[2] << 8 | u[3];
    int len = u[4] << 8 | u[5];
    struct flow *f = find(17, src, sport, dst, dport);

    if (len < 8 || len > n)
        return;
    if (f == NULL && (f = open_flow(17, src, sport, dst, dport)) == NULL)
        return;
    f->last = now;
    if (send(f->fd, u + 8, len - 8, MSG_DONTWAIT) < 0)
        debug("Error sending UDP: %s", strerror(errno));
}

/* Host datagrams back to the client. */
static void udp_host(struct flow *f)
{
    int n;

    while ((n = recv(f->fd, out + 28, sizeof(out) - 28, MSG_DONTWAIT | MSG_TRUNC)) >= 0) {
        if (n > (int) sizeof(out) - 28)
            continue;
        put16(out + 20, f->dport);
        put16(out + 22, f->sport);
        put16(out + 24, 8 + n);
        put16(out + 26, 0);
        emit(f, 8 + n);
        f->last = now;
    }
}

static void tcp_input(uint32_t src, uint32_t dst, const unsigned char *t, int n)
{
    uint16_t sport = t[0] << 8 | t[1], dport = t[2] << 8 | t[3];
    uint32_t seq = get32(t + 4), ack = get32(t + 8);
    int hl = (t[12] >> 4) * 4, flags = t[13], wnd = t[14] << 8 | t[15], len = n - hl, took = 0, d, i;
    struct flow *f = find(6, src, sport, dst, dport), tmp;

    if (hl < 20 || hl > n)
        return;
    if (f == NULL) {
        if ((flags & (SYN | ACK | RST)) == SYN && (f = open_flow(6, src, sport, dst, dport)) != NULL) {
            f->buf = malloc(BUF_SIZE);
            f->state = CONNECTING;
            f->seq0 = (uint32_t) random() + 1;
            f->rcv = seq + 1;
            f->wnd = wnd;
            f->mss = 536;
            for (i = 20; i + 1 < hl && t[i] != 0; i += t[i] == 1 ? 1 : t[i + 1]) {
                if (t[i] != 1 && t[i + 1] < 2)
                    break;
                if (t[i] == 2 && t[i + 1] == 4 && i + 4 <= hl)
                    f->mss = t[i + 2] << 8 | t[i + 3];
            }
            f->mss = f->mss > MSS ? MSS : f->mss < 64 ? 64 : f->mss;
            if (f->buf == NULL)
                reset(f);
            return;
        }
        if (flags & RST)
            return;
        /* Unknown flow: RST (seq = their ack), or RST|ACK for a segment without ACK */
        memset(&tmp, 0, sizeof(tmp));
        tmp.proto = 6;
        tmp.src = src;
        tmp.sport = sport;
        tmp.dst = dst;
        tmp.dport = dport;
        if (flags & ACK)
            segment(&tmp, RST, ack, 0, NULL, 0);
        else
            segment(&tmp, RST | ACK, 0, seq + len + ((flags & SYN) != 0) + (flags & FIN), NULL, 0);
        return;
    }
    f->last = now;
    if (flags & RST) {
        drop(f);
        return;
    }
    if (flags & SYN) {
        if (f->state == SYN_SENT)
            segment(f, SYN | ACK, f->seq0 - 1, f->rcv, NULL, 0);
        else if (f->state == ESTABLISHED)
            segment(f, ACK, snd_nxt(f), f->rcv, NULL, 0);
        return;
    }
    if ((flags & ACK) == 0 || f->state == CONNECTING)
        return;

    /* Acknowledgement */
    if (f->state == SYN_SENT && ack == f->seq0) {
        f->state = ESTABLISHED;
        f->tries = 0;
    }
    if (f->state != ESTABLISHED)
        return;
    d = (int) (ack - f->seq0);
    if (d > 0 && d <= f->sent) {
        memmove(f->buf, f->buf + d, f->len - d);
        f->len -= d;
        f->sent -= d;
        f->seq0 += d;
        f->tries = 0;
        f->timer = now;
    } else if (d == 1 && f->fin_out == 1) {
        f->fin_out = 2;
        f->tries = 0;
    }
    f->wnd = wnd;

    /* Data and FIN, in order only; anything else gets a duplicate ACK */
    if (len > 0 || (flags & FIN)) {
        if (seq == f->rcv && !f->fin_in) {
            if (len > 0) {
                took = send(f->fd, t + hl, len, MSG_DONTWAIT | MSG_NOSIGNAL);
                if (took < 0 && errno != EAGAIN && errno != EWOULDBLOCK) {
                    debug("Error sending TCP: %s", strerror(errno));
                    reset(f);
                    return;
                }
                if (took < 0)
                    took = 0;
                f->rcv += took;
            }
            if ((flags & FIN) && took == len) {
                f->rcv++;
                f->fin_in = 1;
                shutdown(f->fd, SHUT_WR);
            }
        }
        segment(f, ACK, snd_nxt(f), f->rcv, NULL, 0);
    }
    tcp_output(f);
    if (f->fin_in && f->fin_out == 2)
        drop(f);
}

/* Host socket events of a TCP flow: connect done, data or EOF. */
static void tcp_host(struct flow *f)
{
    int e = 0, n;
    socklen_t l = sizeof(e);

    if (f->state == CONNECTING) {
        if (getsockopt(f->fd, SOL_SOCKET, SO_ERROR, &e, &l) < 0 || e != 0) {
            debug("Error connecting to port %d: %s", f->dport, strerror(e ? e : errno));
            reset(f);
            return;
        }
        f->state = SYN_SENT;
        f->timer = now;
        segment(f, SYN | ACK, f->seq0 - 1, f->rcv, NULL, 0);
        return;
    }
    n = recv(f->fd, f->buf + f->len, BUF_SIZE - f->len, MSG_DONTWAIT);
    if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR))
        return;
    if (n < 0) {
        debug("Error receiving TCP: %s", strerror(errno));
        reset(f);
        return;
    }
    if (n == 0)
        f->eof = 1;
    f->len += n;
    f->last = now;
    tcp_output(f);
}

/* Timeouts: UDP idle 60 s; TCP connect 30 s, idle 120 s, resend after 1 s, reset after 10 tries. */
static void timers(struct flow *f)
{
    if (f->proto == 17) {
        if (now - f->last >= 60000)
            drop(f);
        return;
    }
    if (now - f->last >= 120000) {
        drop(f);
        return;
    }
    if (f->state == CONNECTING) {
        if (now - f->timer >= 30000)
            reset(f);
        return;
    }
    if (!(f->state == SYN_SENT || f->sent > 0 || f->fin_out == 1) || now - f->timer < 1000)
        return;
    if (++f->tries > 10) {
        reset(f);
        return;
    }
    f->timer = now;
    if (f->state == SYN_SENT) {
        segment(f, SYN | ACK, f->seq0 - 1, f->rcv, NULL, 0);
    } else {
        f->sent = 0;
        if (f->fin_out == 1)
            f->fin_out = 0;
        tcp_output(f);
    }
}

/* One packet from tun0.byp: IPv4, unfragmented, UDP or TCP. */
static void packet(const unsigned char *p, int n)
{
    int hl, total;
    uint32_t src, dst;

    if (n < 20 || (p[0] >> 4) != 4)
        return;
    hl = (p[0] & 15) * 4;
    total = p[2] << 8 | p[3];
    if (hl < 20 || total < hl || total > n || (p[6] & 0x3f) != 0 || p[7] != 0)
        return;
    memcpy(&src, p + 12, 4);
    memcpy(&dst, p + 16, 4);
    if (p[9] == 17 && total - hl >= 8)
        udp_input(src, dst, p + hl, total - hl);
    else if (p[9] == 6 && total - hl >= 20)
        tcp_input(src, dst, p + hl, total - hl);
}

int main(int argc, char **argv)
{
    static unsigned char in[65536];
    struct pollfd pf[MAX_FLOWS + 1];
    int slot[MAX_FLOWS + 1], i, j, n, r;
    struct flow *f;
    struct sockaddr_un addr;

    setup("bypass", argc > 1 ? argv[1] : getenv("BASE_PATH"), 8);
    srandom(time(NULL) ^ getpid());
    unix_addr(&tun_addr, "tun0");
    for (;;) {
        if (unix_addr(&addr, "tun0.byp") == 0) {
            unlink(addr.sun_path);
            tun_fd = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
            if (tun_fd >= 0 && bind(tun_fd, (struct sockaddr *) &addr, sizeof(addr)) == 0)
                break;
            if (tun_fd >= 0)
                close(tun_fd);
        }
        warn("Error binding %s/tun0.byp: %s", base, strerror(errno));
        sleep(1);
    }
    strcpy(bound_path, addr.sun_path);
    info("Listening on %s", addr.sun_path);

    for (;;) {
        pf[0].fd = tun_fd;
        pf[0].events = POLLIN;
        for (i = 0, n = 1; i < MAX_FLOWS; i++) {
            f = &flows[i];
            if (f->proto == 0)
                continue;
            pf[n].fd = f->fd;
            pf[n].events = f->proto == 17 ? POLLIN : f->state == CONNECTING ? POLLOUT : POLLIN;
            if (f->proto == 6 && f->state != CONNECTING && (f->eof || f->len == BUF_SIZE))
                pf[n].fd = -1;      /* nothing to read now; avoids spinning on POLLHUP */
            slot[n++] = i;
        }
        r = poll(pf, n, 250);
        now = clock_ms();

        /* Host sockets first: a flow closed by a packet below may give its fd to a new one */
        for (j = 1; r > 0 && j < n; j++) {
            f = &flows[slot[j]];
            if (pf[j].fd < 0 || pf[j].revents == 0 || f->proto == 0)
                continue;
            if (f->proto == 17)
                udp_host(f);
            else
                tcp_host(f);
        }
        for (j = 0; r > 0 && (pf[0].revents & POLLIN) && j < 100; j++) {
            i = recv(tun_fd, in, sizeof(in), MSG_DONTWAIT);
            if (i < 0)
                break;
            packet(in, i);
        }
        for (i = 0; i < MAX_FLOWS; i++)
            if (flows[i].proto != 0)
                timers(&flows[i]);
    }
}
