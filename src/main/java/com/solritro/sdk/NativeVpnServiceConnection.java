/*
 * Service connection that drives a VPN service through reflection alone. On the first bind it
 * turns the binder into the service interface with asInterfaceMethod, then either connects with a
 * user name and password or disconnects. On success it then forces a status update broadcast.
 * Every reflected Method and the service handle come from the creator, and later reconnects are
 * logged but otherwise ignored.
 */
package com.solritro.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.reflect.Method;

final class NativeVpnServiceConnection implements ServiceConnection {
    final Proxy proxy;
    private final Method asInterfaceMethod;
    private final Class stubClass;
    private final String userName;
    private final String password;
    private final Method disconnectMethod;
    private final Method connectMethod;
    private final Object serviceHandle;
    private final Method statusUpdateMethod;
    /**
     * Starts true and is cleared before the first invocation is attempted, so a failed first
     * attempt is not retried on a later connection.
     */
    private boolean firstConnection;

    NativeVpnServiceConnection(Proxy proxy, Method asInterfaceMethod,
            Class stubClass, String userName, String password,
            Method disconnectMethod, Method connectMethod,
            Object serviceHandle, Method statusUpdateMethod) {
        this.proxy = proxy;
        this.asInterfaceMethod = asInterfaceMethod;
        this.stubClass = stubClass;
        this.userName = userName;
        this.password = password;
        this.disconnectMethod = disconnectMethod;
        this.connectMethod = connectMethod;
        this.serviceHandle = serviceHandle;
        this.statusUpdateMethod = statusUpdateMethod;
        this.firstConnection = true;
    }

    @Override
    public final void onServiceConnected(ComponentName component,
            IBinder service) {
        proxy.log.logDebug("Connected to native VPN service");
        if (!firstConnection) {
            /* Invoke the service only on the first connection. */
            proxy.log.logDebug("Skipping subsequent invocations");
        } else {
            proxy.log.logDebug("First invocation");
            firstConnection = false;
            try {
                proxy.log.logDebug("Getting native VPN service interface");
                Object vpnService = asInterfaceMethod.invoke(stubClass, service);
                proxy.log.logDebug("Interface is ", vpnService.getClass().getName());
                // Both credentials must be present; if either is null the connection is torn down
                // instead.
                if (userName != null && password != null) {
                    /* Connect with user name and password. */
                    proxy.log.logDebug("Connecting L2TP");
                    // The reflected connect must return a Boolean. A false result disconnects and
                    // returns before the status broadcast, and a null result fails the unboxing
                    // and lands in the catch below.
                    if ((Boolean) connectMethod.invoke(vpnService, serviceHandle,
                                userName, password)) {
                        /* Done. */
                    } else {
                        proxy.log.logWarning("Error connecting L2TP");
                        disconnectMethod.invoke(vpnService);
                        return;
                    }
                } else {
                    /* Just disconnect. */
                    proxy.log.logDebug("Disconnecting L2TP");
                    disconnectMethod.invoke(vpnService);
                }
                proxy.log.logDebug("Forcing status update broadcast");
                statusUpdateMethod.invoke(vpnService, serviceHandle);
                proxy.log.logDebug("Done managing L2TP connection");
            } catch (Exception e) {
                proxy.log.logWarning(
                        "Error invoking native VPN methods", e);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
        proxy.log.logDebug("Disconnected from native VPN service");
    }
}
