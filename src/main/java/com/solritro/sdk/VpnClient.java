package com.solritro.sdk;

/**
 * Lifecycle of a VPN handler. initialize and start report success as booleans; stop and destroy
 * report nothing, so callers cannot see failures there.
 */
public interface VpnClient {

    /**
     * Initializes the handler.
     *
     * @return true if the initialization succeeded.
     */
    boolean initialize();

    /**
     * Starts the handler.
     *
     * @return true if the handler was started.
     */
    boolean start(String serverName, String username, String password);

    /**
     * Called when the tunnel is ready.
     */
    void onTunnelReady();

    /**
     * Called when the interface changes.
     *
     * @param up true if the network interface is up.
     */
    void onInterfaceChange(boolean up);

    /**
     * Sets the active configuration name.
     *
     * @param configName name of the configuration to use.
     */
    void setConfigName(String configName);

    /**
     * Stops the handler.
     */
    void stop();

    /**
     * Destroys the handler.
     */
    void destroy();

}
