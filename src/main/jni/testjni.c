/*
 * libtestjni: native side of com.solritro.sdk.Test (native.md 3.6). Stateless diagnostics.
 */
#include <fcntl.h>
#include <stdint.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include "common.h"

#define PROP_SLOTS 247              /* slots of the old property table */
#define PROP_MAGIC 0x504f5250       /* "PROP" */
#define PROP_SIZE 32768

/* socket(AF_PPPOX, SOCK_DGRAM, PX_PROTO_OL2TP): 0 or -errno. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Test_testPppoxSocket(JNIEnv *env, jclass cls)
{
    int fd = socket(24, SOCK_DGRAM | SOCK_CLOEXEC, 1);

    if (fd < 0)
        return -errno;
    close(fd);
    return 0;
}

/* Used slots of the property table in ANDROID_PROPERTY_WORKSPACE, else all of them. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Test_testGetPropertyCount(JNIEnv *env, jclass cls)
{
    const char *ws = getenv("ANDROID_PROPERTY_WORKSPACE");
    const uint32_t *area;
    struct stat st;
    uint32_t count = PROP_SLOTS;
    char *end;
    long fd;
    void *p;

    if (ws == NULL)
        return PROP_SLOTS;
    fd = strtol(ws, &end, 10);
    if (end == ws || *end != ',' || fd < 0 || fd > 65535 || fstat(fd, &st) < 0)
        return PROP_SLOTS;
    /* Reading past the end of a regular file would raise SIGBUS */
    if (S_ISREG(st.st_mode) && st.st_size < 12)
        return PROP_SLOTS;
    p = mmap(NULL, PROP_SIZE, PROT_READ, MAP_SHARED, fd, 0);
    if (p == MAP_FAILED)
        return PROP_SLOTS;
    area = p;
    if (area[2] == PROP_MAGIC && area[0] <= PROP_SLOTS)
        count = area[0];
    munmap(p, PROP_SIZE);
    return count;
}

/* Is the property defined? As tunGetProperty: only net.dns<N>, from resolv.conf. */
JNIEXPORT jboolean JNICALL Java_com_solritro_sdk_Test_testCheckProperty(JNIEnv *env, jclass cls, jstring jname)
{
    char name[256], value[INET_ADDRSTRLEN] = "";

    if (get_string(env, jname, name, sizeof(name)) == 0)
        get_property(name, value, sizeof(value));
    return value[0] != 0 ? JNI_TRUE : JNI_FALSE;
}

/* open("/dev/net/tun", O_RDWR): 0 or -errno. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_Test_testTunDevPerm(JNIEnv *env, jclass cls)
{
    int fd = open("/dev/net/tun", O_RDWR | O_CLOEXEC);

    if (fd < 0)
        return -errno;
    close(fd);
    return 0;
}
