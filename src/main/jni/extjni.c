/*
 * libextjni: native side of com.solritro.sdk.External (native.md 3.2).
 * Stateless: process signals, CPU times, file modes and FIFOs.
 */
#include <ctype.h>
#include <dirent.h>
#include <fcntl.h>
#include <signal.h>
#include <sys/stat.h>
#include <sys/times.h>
#include "common.h"

/* Reads the real uid and parent pid from /proc/<pid>/status; -1 on failure. */
static int read_status(int pid, uid_t *uid, int *ppid)
{
    char path[64], line[256];
    unsigned long u = 0;
    int found = 0;
    FILE *f;

    snprintf(path, sizeof(path), "/proc/%d/status", pid);
    f = fopen(path, "re");
    if (f == NULL)
        return -1;
    while (fgets(line, sizeof(line), f) != NULL) {
        if (sscanf(line, "Uid: %lu", &u) == 1)
            found |= 1;
        else if (sscanf(line, "PPid: %d", ppid) == 1)
            found |= 2;
    }
    fclose(f);
    *uid = (uid_t) u;
    return found == 3 ? 0 : -1;
}

/* Is pid a descendant of this process? */
static int is_descendant(int pid)
{
    int self = getpid(), depth;
    uid_t uid;

    for (depth = 0; depth < 1024 && pid > 1; depth++) {
        if (read_status(pid, &uid, &pid) < 0)
            return 0;
        if (pid == self)
            return 1;
    }
    return 0;
}

/* Does argv[0] name the program: equal, ending with it (if it starts with '/'), or last component? */
static int matches(const char *argv0, const char *program)
{
    size_t a = strlen(argv0), p = strlen(program);
    const char *slash;

    if (strcmp(argv0, program) == 0)
        return 1;
    if (program[0] == '/' && a > p && strcmp(argv0 + a - p, program) == 0)
        return 1;
    slash = strrchr(argv0, '/');
    return slash != NULL && strcmp(slash + 1, program) == 0;
}

JNIEXPORT jint JNICALL Java_com_solritro_sdk_External_extKill(JNIEnv *env, jclass cls, jstring jprogram, jint sig)
{
    char *program = dup_string(env, jprogram);
    char path[64], argv0[4096];
    int self = getpid(), count = 0, pid, ppid, fd;
    uid_t myuid = getuid(), uid;
    struct dirent *e;
    ssize_t n;
    DIR *d;

    if (program == NULL)
        return -1;
    d = opendir("/proc");
    if (d == NULL) {
        free(program);
        return -1;
    }
    while (program[0] != 0 && (e = readdir(d)) != NULL) {
        if (!isdigit((unsigned char) e->d_name[0]))
            continue;
        pid = atoi(e->d_name);
        if (pid <= 1 || pid == self)
            continue;
        if (read_status(pid, &uid, &ppid) < 0 || uid != myuid)
            continue;
        snprintf(path, sizeof(path), "/proc/%d/cmdline", pid);
        fd = open(path, O_RDONLY | O_CLOEXEC);
        if (fd < 0)
            continue;
        n = read(fd, argv0, sizeof(argv0) - 1);
        close(fd);
        if (n <= 0)
            continue;
        argv0[n] = 0;
        if (!matches(argv0, program))
            continue;
        /* As root only this process's own children and their descendants are signalled */
        if (myuid == 0 && !is_descendant(pid))
            continue;
        if (kill(pid, sig) == 0)
            count++;
    }
    closedir(d);
    free(program);
    return count;
}

JNIEXPORT jint JNICALL Java_com_solritro_sdk_External_extGetSystemTime(JNIEnv *env, jclass cls)
{
    struct tms t;

    errno = 0;
    if (times(&t) == (clock_t) -1 && errno != 0)
        return -1;
    return (jint) (t.tms_stime & 0x7fffffff);
}

JNIEXPORT jint JNICALL Java_com_solritro_sdk_External_extGetUserTime(JNIEnv *env, jclass cls)
{
    struct tms t;

    errno = 0;
    if (times(&t) == (clock_t) -1 && errno != 0)
        return -1;
    return (jint) (t.tms_utime & 0x7fffffff);
}

JNIEXPORT jint JNICALL Java_com_solritro_sdk_External_extChangeMode(JNIEnv *env, jclass cls, jstring jpath, jint mode)
{
    char *path = dup_string(env, jpath);
    int rc;

    if (path == NULL)
        return -1;
    rc = chmod(path, mode & 07777) < 0 ? -1 : 0;
    free(path);
    return rc;
}

/* Makes a FIFO with exactly mode; an existing FIFO is kept and only chmod-ed. */
JNIEXPORT jint JNICALL Java_com_solritro_sdk_External_extMakeFifo(JNIEnv *env, jclass cls, jstring jpath, jint mode)
{
    char *path = dup_string(env, jpath);
    struct stat st;
    int rc = -1;

    if (path == NULL)
        return -1;
    if (lstat(path, &st) == 0 && !S_ISFIFO(st.st_mode) && unlink(path) < 0)
        goto out;
    if (mkfifo(path, mode & 0777) < 0 && errno != EEXIST)
        goto out;
    if (lstat(path, &st) < 0 || !S_ISFIFO(st.st_mode))
        goto out;
    if (chmod(path, mode & 07777) == 0)
        rc = 0;
out:
    free(path);
    return rc;
}
