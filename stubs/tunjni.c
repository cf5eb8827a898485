/* Stand-in for the TUN part of Android's VPN system service: the JNI helper of ShadowVpnBuilder.
   attach(fd) makes an open /dev/net/tun descriptor a new TUN device (no packet info) and names it. */
#include <jni.h>
#include <string.h>
#include <fcntl.h>
#include <sys/ioctl.h>
#include <linux/if.h>
#include <linux/if_tun.h>

/* The new device's name (the kernel picks tunN), or null. */
JNIEXPORT jstring JNICALL Java_com_solritro_stubs_ShadowVpnBuilder_attach(JNIEnv *env, jclass cls, jint fd)
{
    struct ifreq ifr;

    memset(&ifr, 0, sizeof ifr);
    ifr.ifr_flags = IFF_TUN | IFF_NO_PI;
    if (ioctl(fd, TUNSETIFF, &ifr) < 0)
        return NULL;
    fcntl(fd, F_SETFD, FD_CLOEXEC);
    return (*env)->NewStringUTF(env, ifr.ifr_name);
}
