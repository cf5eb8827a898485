/*
 * libtestjni: native side of com.solritro.sdk.Test (native.md 3.6). Stateless diagnostics.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/mman.h>
#include <sys/socket.h>
#include <sys/stat.h>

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
    char line[1024], key[16], addr[64];
    const char *name;
    struct in_addr a;
    jboolean found = JNI_FALSE;
    long n = 0;
    char *end;
    FILE *f;

    if (jname == NULL)
        return JNI_FALSE;
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    if (name == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    if (strncmp(name, "net.dns", 7) == 0 && name[7] >= '1' && name[7] <= '9') {
        n = strtol(name + 7, &end, 10);
        if (*end != 0)
            n = 0;
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (n <= 0 || (f = fopen("/etc/resolv.conf", "re")) == NULL)
        return JNI_FALSE;
    while (!found && fgets(line, sizeof(line), f) != NULL)
        if (sscanf(line, "%15s %63s", key, addr) == 2 && strcmp(key, "nameserver") == 0
                && inet_pton(AF_INET, addr, &a) == 1 && --n == 0)
            found = JNI_TRUE;
    fclose(f);
    return found;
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
