/*
 * ip: the VPN client's --iproute program (native.md 4.2). Sends "ext:" + its arguments joined
 * with ":" as one datagram, no terminator, to $BASE_PATH/$IPC_NAME from an unbound socket and
 * exits 0. Nothing is sent without arguments or variables; a failed send is only logged.
 */
#include "common.h"

int main(int argc, char **argv)
{
    const char *ipc = getenv("IPC_NAME");
    struct sockaddr_un addr;
    char m[5000];
    size_t n = 3, len;
    int i, s;

    setup("ip", getenv("BASE_PATH"), 12);
    if (argc < 2 || base[0] == 0 || ipc == NULL || ipc[0] == 0)
        return 0;
    memcpy(m, "ext", 3);
    for (i = 1; i < argc; i++) {
        len = strlen(argv[i]);
        if (n + 1 + len > sizeof(m)) {
            warn("Message too long");
            return 0;
        }
        m[n++] = ':';
        memcpy(m + n, argv[i], len);
        n += len;
    }
    s = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (unix_addr(&addr, ipc) < 0)
        warn("Path %s/%s too long", base, ipc);
    else if (s < 0 || sendto(s, m, n, 0, (struct sockaddr *) &addr, sizeof(addr)) < 0)
        warn("Error sending to %s: %s", addr.sun_path, strerror(errno));
    return 0;
}
