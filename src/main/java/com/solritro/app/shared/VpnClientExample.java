package com.solritro.app.shared;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.solritro.sdk.Feat;
import com.solritro.sdk.VpnClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *  The main VPN client.
 */
public class VpnClientExample implements VpnClient, Runnable {
    /** VPN client is disconnected. */
    protected static final int STATE_DISCONNECTED = 0;
    /** VPN client is connecting. */
    protected static final int STATE_CONNECTING = 1;
    /** VPN client is connected. */
    protected static final int STATE_CONNECTED = 2;
    /** Configuration error occurred. */
    protected static final int STATE_CONFIG_ERROR = 3;
    /** Credential authentication error occurred. */
    protected static final int STATE_CRED_AUTH_ERROR = 4;
    /** Key authentication error occurred. */
    protected static final int STATE_KEY_AUTH_ERROR = 5;
    /** Unexpected error occurred. */
    protected static final int STATE_ERROR = 6;
    
    /** Single instance. */
    private static VpnClientExample instance = null;
    
    /** Application context. */
    private Context context;
    
    /** Utilities instance. */
    Feat feat;
    
    /** Name of configuration. */
    private String configName;
    
    /** Log in. */
    String login;
    
    /** Password. */
    String password;
    
    /** Key password. */
    String keyPassword;
    
    /** Status page, if any. */
    private PageStatus page;
    
    /** Current state. */
    private int state;
    
    /** VPN client process, if any. */
    private Process process = null;
    
    /** VPN client thread, if any. */
    private Thread thread = null;
    
    /** Flag indicating the client has been initialized. */
    private boolean initialized = false;
    
    /** Flag to shut down thread. */
    private volatile boolean stop;
    
    /** Local IP address as network-byte-order bytes, once established. */
    private byte[] local;

    /** Local IP address length. */
    private int localLen;

    /** Remote IP address as network-byte-order bytes, once established. */
    private byte[] remote;

    /** Tunnel DNS server address as network-byte-order bytes, once established. */
    private byte[] dns;

    /** Tunnel link MTU. */
    private int mtu;

    /** Default gateway address, if any. */
    private String gate;

    /** Routed subnets. */
    private List routes;

    /** Split DNS domain. */
    private String domain;

    /** Flag indicating the VPN tunnel has been set up. */
    private boolean up;
    
    /** Printable local IP address. */
    protected String localString;
    
    /** Printable DNS server address. */
    protected String dnsString;
    
    /**
     * Creates a new VpnClientExample.
     * 
     * @param context application context
     */
    private VpnClientExample(Context context) {
        this.context = context;
        
        // Save instances
        feat = new Feat(context);
        
        // Create a default status
        this.state = STATE_DISCONNECTED;
        this.page = null;
        this.configName = null;
        
        // Initialize the IPC client
        feat.debug("Setting base path");
        // The base path is set once here. initialize() must then succeed before ipcRead() or
        // ipcTrigger() is used.
        ipcSetBasePath(context.getFilesDir().getAbsolutePath());
    }
    
    /**
     * Finds or creates the single instance.
     * 
     * @param context application context
     * @return instance
     */
    synchronized protected static VpnClientExample getInstance(Context context) {
        // There is one instance per process. A later call ignores its context argument and returns
        // the existing instance.
        if (instance == null)
            instance = new VpnClientExample(context);
        return instance;
    }
    
    /**
     * Saves the specified configuration name.
     * 
     * @param configName new name
     */
    @Override
    public void setConfigName(String configName) {
        this.configName = configName;
    }
    
    /**
     * Updates the current state and status page.
     * 
     * @param state new state
     */
    protected void updateState(int state) {
        feat.debug("State change to ", state);
        
        // Save state
        this.state = state;
        
        // Update page, if any
        PageStatus page = this.page;
        // The field is read once into a local, so a clearStatusPage() from another thread cannot
        // null it between the check and the call.
        if (page != null) {
            feat.debug("Notifying status page");
            page.updateState(state, true);
        }
        
        // Tell service
        ProxyService.updateState(state, configName);
    }
    
    /**
     * Sets the current status page.
     * 
     * @param page PageStatus to notify
     */
    protected void setStatusPage(PageStatus page) {
        feat.debug("Setting status page");
        
        // Set new status page and update it
        this.page = page;
        // page must be non-null. The current state is pushed at once, so a new page does not wait
        // for the next change.
        page.updateState(state, false);
    }
    
    /**
     * Clears the current status page.
     */
    protected void clearStatusPage() {
        feat.debug("Clearing status page");
        
        // Just forget the old one
        page = null;
    }
    
    //
    // Tunnel support
    //
    
    /**
     * Returns a dot-notation string for a network-byte-order IP address.
     * 
     * @param addr IP address as network-byte-order bytes
     */
    private String dotNotation(byte[] addr) {
        // Java bytes are signed, so & 0xFF turns, for example, -64 into 192. Only the first four
        // bytes are read, so this needs an IPv4 address.
        return new StringBuffer()
            .append(addr[0] & 0xFF)
            .append('.')
            .append(addr[1] & 0xFF)
            .append('.')
            .append(addr[2] & 0xFF)
            .append('.')
            .append(addr[3] & 0xFF)
            .toString();
    }
    
    /**
     * Handles inbound IPC packets.
     * 
     * @param buf packet buffer
     * @param len message length
     */
    private void handleIpcPacket(byte[] buf, int len) {
        // Extract line
        feat.debug("Handing IPC packet");
        // Each packet is one line of the form ext:<command>:<sub>:<rest>. The split uses a limit
        // of 4, so <rest> keeps its own colons for the command-specific parsing below.
        String line = new String(buf, 0, len);
        feat.debug("Line is ", line);
        
        // Only 'ext' type is supported
        if (!line.startsWith("ext:")) {
            feat.error("Unsupported message type in line ", line);
        } else {
            // Extract message
            String[] msgArgs = line.split(":", 4);
            
            // Check argument count
            if (msgArgs.length < 3) {
                feat.error("Message with fewer than two arguments");
            } else {
                // Push command specific handling
                if (msgArgs[1].equals("err")) {
                    // See if key (1) or credentials (2) authorization error
                    int state = -1;
                    if (msgArgs[2].equals("auth1"))
                        state = STATE_KEY_AUTH_ERROR;
                    else if (msgArgs[2].equals("auth2"))
                        state = STATE_CRED_AUTH_ERROR;
                    
                    // Handle authorization errors, if any
                    if (state >= 0) {
                        // Update state
                        feat.debug("Authentication error");
                        updateState(state);
                        
                        // Fire worker to stop the client
                        feat.debug("Creating stop worker thread");
                        // The stop runs on its own thread because stop(false) joins the client
                        // thread. Calling it from this thread, which is the client thread, would
                        // wait on itself forever.
                        new Thread("client-stop-1") {
                            public void run() {
                                feat.debug("Entering stop worker thread");
                                VpnClientExample.this.stop(false);
                                feat.debug("Leaving stop worker thread");
                            }
                        }.start();
                        
                        // Setting the flag here as well lets the read loop end right after this
                        // packet, even before the worker gets the lock in stop(). The return skips
                        // the command chain below for this line.
                        stop = true;
                        return;
                    }
                }
                
                // Every setup message is accepted only while the tunnel is not up. Once "notify
                // up" has been handled, any further setup line falls through to "Unhandled line"
                // until "notify down" clears the flag.
                if (msgArgs[1].equals("link") && msgArgs[2].equals("set") && !up) {
                    // Make sure we got an argument
                    if (msgArgs.length < 4) {
                        feat.error("Short MTU message");
                        feat.disconnectTunnel();
                        updateState(STATE_ERROR);
                    } else {
                        // Parse it out
                        feat.debug("Parsing out MTU");
                        String[] fields = msgArgs[3].split(":");
                        if (fields.length < 5) {
                            feat.error("Short MTU message");
                            feat.disconnectTunnel();
                            updateState(STATE_ERROR);
                        } else {
                            // Save MTU
                            feat.debug("Converting MTU ", fields[4]);
                            try {
                                // In the <rest> of a link set message, field 4 is the MTU. Without
                                // this message, the 1400 set by start() is used.
                                mtu = Integer.parseInt(fields[4]);
                            } catch (NumberFormatException e) {
                                feat.error("Error converting MTU ", fields[4]);
                                feat.disconnectTunnel();
                                updateState(STATE_ERROR);
                                return;
                            }
                            feat.info("MTU is ", mtu);
                        }
                    }
                } else if (msgArgs[1].equals("dns") && msgArgs[2].equals("pri") && !up) {
                    // Make sure we got an argument
                    if (msgArgs.length < 4) {
                        feat.error("Short primary DNS message");
                        feat.disconnectTunnel();
                        updateState(STATE_ERROR);
                    } else {
                        // Resolve address for DNS server
                        feat.debug("Resolving primary DNS address ", msgArgs[3]);
                        InetAddress addr;
                        try {
                            addr = InetAddress.getByName(msgArgs[3]);
                        } catch (UnknownHostException e) {
                            feat.error("Error resolving primary DNS address ", msgArgs[3]);
                            feat.disconnectTunnel();
                            updateState(STATE_ERROR);
                            return;
                        }
                        dns = addr.getAddress();
                        feat.info("Primary DNS is ", msgArgs[3]);
                    }
                } else if (msgArgs[1].equals("dns") && msgArgs[2].equals("dom") && !up) {
                    // Make sure we got an argument
                    if (msgArgs.length < 4) {
                        feat.error("Short DNS domain message");
                        feat.disconnectTunnel();
                        updateState(STATE_ERROR);
                    } else {
                        // Save split domain
                        feat.info("DNS domain is ", msgArgs[3]);
                        domain = msgArgs[3];
                    }
                } else if (msgArgs[1].equals("addr") && msgArgs[2].equals("add") && !up) {
                    // Make sure we got an argument
                    if (msgArgs.length < 4) {
                        feat.error("Short interface address message");
                        feat.disconnectTunnel();
                        updateState(STATE_ERROR);
                    } else {
                        // Parse it out
                        feat.debug("Parsing out local and remote address");
                        String[] fields = msgArgs[3].split(":");
                        String localAddress;
                        String remoteAddress;
                        String netBits;
                        if (fields.length >= 6 && fields[2].equals("local") && fields[4].equals("peer")) {
                            feat.debug("Point-to-point link");
                            localAddress = fields[3];
                            remoteAddress = fields[5];
                            netBits = null;
                        } else if (fields.length >= 4 && fields[3].equals("broadcast")) {
                            feat.debug("Subnet link");
                            
                            // Get argument
                            String value = fields[2];
                            
                            // Find slash
                            int slash = value.indexOf('/');
                            if (slash < 0) {
                                feat.error("Invalid subnet address ", value);
                                feat.disconnectTunnel();
                                updateState(STATE_ERROR);
                                return;
                            }
                            
                            // Split local address and subnet
                            localAddress = value.substring(0, slash);
                            remoteAddress = null;
                            netBits = value.substring(slash + 1);
                        } else {
                            feat.error("Malformed interface address message");
                            feat.disconnectTunnel();
                            updateState(STATE_ERROR);
                            return;
                        }
                        
                        // Resolve remote interface address, if any
                        if (remoteAddress != null) {
                            feat.debug("Resolving remote address ", remoteAddress);
                            InetAddress addr;
                            try {
                                addr = InetAddress.getByName(remoteAddress);
                            } catch (UnknownHostException e) {
                                feat.error("Error resolving remote address ", remoteAddress);
                                feat.disconnectTunnel();
                                updateState(STATE_ERROR);
                                return;
                            }
                            remote = addr.getAddress();
                        }
                            
                        // Resolve local address
                        feat.debug("Resolving local address ", localAddress);
                        InetAddress addr;
                        try {
                            addr = InetAddress.getByName(localAddress);
                        } catch (UnknownHostException e) {
                            feat.error("Error resolving local address ", localAddress);
                            feat.disconnectTunnel();
                            updateState(STATE_ERROR);
                            return;
                        }
                        local = addr.getAddress();
                        
                        // Detect subnet
                        if (netBits != null) {
                            // Parse subnet
                            feat.debug("Parsing subnet string ", netBits);
                            int bits;
                            try {
                                bits = Integer.parseInt(netBits);
                            } catch (NumberFormatException e) {
                                feat.error("Error parsing subnet string ", netBits, e);
                                feat.disconnectTunnel();
                                updateState(STATE_ERROR);
                                return;
                            }
                            
                            // Compute host and net masks
                            int hostMask = (1 << (32 - bits)) - 1;
                            // Host and net masks for the prefix length. For example, /24 gives a
                            // host mask of 0xFF and a net mask of 0xFFFFFF00, and /30 gives 0x3
                            // and 0xFFFFFFFC. Only 1 to 32 gives a proper mask, because Java takes
                            // int shift counts modulo 32.
                            int netMask = ~hostMask;
                            feat.debug(
                                "Subnet is ", bits, ", host mask is 0x", Integer.toHexString(hostMask),
                                ", net mask is 0x", Integer.toHexString(netMask)
                            );
                            
                            // Calculate remote address as the first host of the local subnet
                            remote = new byte[4];
                            remote[0] = (byte)(local[0] & (netMask >> 24));
                            remote[1] = (byte)(local[1] & (netMask >> 16));
                            remote[2] = (byte)(local[2] & (netMask >> 8));
                            remote[3] = (byte)(local[3] & netMask);
                            // Setting the low bit makes the network address the first host.
                            // Continuing the example, the remote becomes 10.8.0.1. This assumes
                            // the network address itself ends in a 0 bit, which holds for any
                            // prefix of 31 or less.
                            remote[3] |= 0x01;
                            feat.debug("Remote address is ", dotNotation(remote));
                            
                            // Save local length
                            localLen = bits;
                        } else {
                            // Without a subnet string, assume a /30 net
                            feat.debug("No subnet string, assuming /30");
                            // Without a prefix, remote stays as set by an earlier addr message, or
                            // null after start().
                            localLen = 30;
                        }
                        
                        // Log it
                        feat.info(
                            "Tunnel has addresses ", dotNotation(local), "/", localLen,
                                " and ", dotNotation(remote)
                        );
                    }
                } else if (msgArgs[1].equals("route") && msgArgs[2].equals("add") && !up) {
                    // Make sure we got an argument
                    if (msgArgs.length < 4) {
                        feat.error("Short route message");
                        feat.disconnectTunnel();
                        updateState(STATE_ERROR);
                    } else {
                        // Parse it out
                        feat.debug("Parsing out route destination");
                        String[] fields = msgArgs[3].split(":");
                        if (fields.length < 3) {
                            feat.error("Short route message");
                            feat.disconnectTunnel();
                            updateState(STATE_ERROR);
                        } else {
                            // Log it
                            feat.debug("Route destination is ", fields[0]);
                            
                            // See if route points to default gateway
                            if (gate != null && fields[2].equals(gate)) {
                                // Routes whose gateway (field 2) equals the default gateway are
                                // not added. This only works if the gate message comes before the
                                // routes, since gate starts null and then matches nothing.
                                feat.debug("Skipping route via default gateway");
                            } else {
                                // Add route
                                feat.debug("Adding route");
                                routes.add(fields[0]);
                            }
                        }
                    }
                } else if (msgArgs[1].equals("gate") && !up) {
                    feat.debug("VPN client default gateway is ", msgArgs[2]);
                    // The value "none" clears the gateway, so no route is skipped.
                    gate = msgArgs[2].equals("none") ? null : msgArgs[2];
                } else if (msgArgs[1].equals("notify") && msgArgs[2].equals("up") && !up) {
                    // Got configuration, try to configure tunnel
                    feat.debug("VPN tunnel is up");
                    
                    // Set flag
                    up = true;
                    
                    // Configure the tunnel, aborting if that fails
                    if (!feat.configureTunnel(local, localLen, remote, dns, domain, mtu, routes)) {
                        feat.error("Error configuring tunnel");
                        feat.disconnectTunnel();
                        updateState(STATE_ERROR);
                        return;
                    }
                    feat.debug("Tunnel configured");
                    
                    // Update local and DNS server IP address strings
                    localString = local == null ? null : dotNotation(local);
                    dnsString = dns == null ? null : dotNotation(dns);
    
                    // Can now say we're connected
                    updateState(STATE_CONNECTED);
                } else if (msgArgs[1].equals("notify") && msgArgs[2].equals("down") && up) {
                    // Configuration reset message, clear tunnel settings
                    feat.info("VPN restart detected");
                    
                    // Clear configuration
                    up = false;
                    // A restart clears only the routes, the domain and the flag. Addresses, DNS
                    // and MTU carry over unless new messages replace them. After a successful
                    // reset, the state goes back to connecting only when it is below
                    // STATE_CONFIG_ERROR, so an error state stays visible.
                    routes.clear();
                    domain = null;
                    
                    // Reset the connection
                    if (!feat.resetTunnel()) {
                        feat.error("Error resetting tunnel");
                        feat.disconnectTunnel();
                        updateState(STATE_ERROR);
                        return;
                    }
                    
                    // See if we should bump the state
                    if (state < STATE_CONFIG_ERROR)
                        updateState(STATE_CONNECTING);
                } else {
                    // Unknown message, may be harmless
                    feat.debug("Unhandled line ", line);
                }
            }
        }
    }
    
    /**
     * Implements VPN client thread.
     */
    @Override
    public void run() {
        // We start here when the OpenVPN executable is run
        feat.info("Entering VPN client thread");
        
        // Create temporary buffer and tracking variables
        byte[] buf = new byte[5000];
        long last = SystemClock.elapsedRealtime();
        long check = last;
        
        // Create empty list of routes
        routes = new LinkedList();
        
        // Loop to process commands from tunnel
        while (!stop) {
            // See if time to check
            long now = SystemClock.elapsedRealtime();
            if (now - check > 10*1000) {
                // Update check time
                feat.debug("Time to check");
                check = now;
                
                // See if VPN client is running
                Process process = this.process;
                if (process != null) {
                    // See if still running
                    feat.debug("Checking running VPN client process");
                    int status;
                    try {
                        // exitValue() throws while the process still runs. Integer.MAX_VALUE then
                        // stands for "alive".
                        status = process.exitValue();
                    } catch (IllegalThreadStateException e) {
                        // Still running, log as much
                        feat.debug("VPN client process is alive");
                        status = Integer.MAX_VALUE;
                    }
                    
                    // Handle death
                    if (status != Integer.MAX_VALUE) {
                        // Get uptime
                        int time = (int)((now - last)/1000);
                        feat.error("VPN client process died with exit value ", status, " after ", time, " seconds");
                        
                        // Disconnect if less than one minute
                        if (time < 60) {
                            // The uptime counts from thread start, not from the last restart. A
                            // process that dies within 60 seconds is treated as a failure, not
                            // restarted, so a client that fails at once never loops on restarts.
                            feat.debug("Skipping early restart");
                            feat.disconnectTunnel();
                            updateState(STATE_ERROR);
                        } else {
                            // Restart
                            feat.debug("Creating restart worker thread");
                            // This restart worker must also run off the client thread, since
                            // stop(false) joins it. It reuses the credential fields saved by
                            // start(), and passes false so no activity is opened and the config
                            // name is not published again.
                            new Thread("client-restart") {
                                public void run() {
                                    feat.debug("Entering restart worker thread");
                                    VpnClientExample.this.stop(false);
                                    VpnClientExample.this.start(VpnClientExample.this.login, VpnClientExample.this.password, VpnClientExample.this.keyPassword, false);
                                    feat.debug("Leaving restart worker thread");
                                }
                            }.start();
                        }
                    }
                }
                
                // Update proxy
                feat.debug("Checking for missed proxy resets");
                // This is checked on every 10-second tick. A failure sets the error state and then
                // stops the client from a worker thread.
                if (!feat.proxyActive()) {
                    // Missed a reset, stop
                    feat.debug("Missed proxy reset detected");
                    updateState(STATE_ERROR);
                    feat.debug("Creating stop worker thread");
                    // Same reason as the other stop worker: stop() cannot join the thread that
                    // calls it.
                    new Thread("client-stop-2") {
                        public void run() {
                            feat.debug("Entering stop worker thread");
                            VpnClientExample.this.stop(false);
                            feat.debug("Leaving stop worker thread");
                        }
                    }.start();
                } else {
                    feat.debug("No missed proxy resets");
                }
            }
            
            // Read a command with a 10-second timeout, check-ing every 10 seconds
            feat.debug("Receiving IPC packet");
            // The 10-second timeout bounds how long the liveness and proxy checks above can be
            // delayed. Both error and timeout just go round the loop again.
            int n = ipcRead(buf, 0, buf.length, 10*1000);
            
            // Log it
            if (n < 0) {
                feat.error("Error receiving IPC packet");
                continue;
            } else if (n == 0) {
                feat.debug("Timeout receiving IP packet");
                continue;
            } else
                feat.debug("Received IPC packet of ", n, " bytes");
            if (n == 0) {
                feat.debug("Received trigger packet");
                continue;
            }
            
            // Handle it
            handleIpcPacket(buf, n);
        }
    
        // Inform user
        feat.info("Leaving VPN client thread");
    }
    
    //
    // Public methods
    //
    
    /**
     * Initializes VPN client.
     * 
     * @return true on success, false on error
     */
    @Override
    public boolean initialize() {
        feat.info("Initializing VPN client");
        
        // Check if already done
        if (initialized) {
            feat.error("VPN client already initialized");
            return false;
        }
        
        // Prepare the OpenVPN executable
        if (!feat.prepareExternal("openvpn")) {
            feat.error("Error preparing VPN client executable");
            return false;
        }
        
        // Prepare the ip executable
        if (!feat.prepareExternal("ip")) {
            feat.error("Error preparing ip executable");
            return false;
        }
        
        // Open IPC channel
        feat.debug("Creating IPC socket");
        if (ipcOpen() < 0) {
            feat.error("Error creating IPC socket");
            return false;
        }
        
        // Remember it succeeded
        initialized = true;
        
        // Report success
        return true;
    }
    
    /**
     * Destroys VPN client.
     */
    @Override
    public void destroy() {
        feat.info("Destroying VPN client");
        
        // Check if already done
        // The client is stopped before the IPC channel closes, so the client thread is never
        // reading from a closed channel.
        if (!initialized) {
            feat.error("VPN client already destroyed");
            return;
        }
        
        // Stop client if started
        if (process != null)
            stop();
        
        // Close IPC channel
        ipcClose();
        
        // Remember that it's been done
        initialized = false;
    }
    
    /**
     * Starts VPN client.
     * 
     * @param login log in to use
     * @param password password to use
     * @param keyPassword key password to use
     * @param interactive true to publish the tunnel name and bring up the activity
     * @return true on success, false on error
     */
    protected boolean start(String login, String password, String keyPassword, boolean interactive) {
        feat.info("Starting VPN client");
        
        // Save credentials
        this.login = login;
        this.password = password;
        this.keyPassword = keyPassword;
        feat.debug("Login parameter is \"", login, "\"");
        
        // If already started, just alert user
        if (process != null) {
            // The fields are saved before this check, even when it fails. They hold the untrimmed
            // values that the restart worker passes back in.
            feat.error("VPN client already started");
            return false;
        }
        
        // Adjust login with empty check
        login = login.trim();
        // login, password and keyPassword must be non-null. Feat.EMPTY_STRING is a sentinel that
        // this method turns into an empty string.
        if (login.equals(Feat.EMPTY_STRING))
            login = "";
        feat.debug("Login is now \"", login, "\"");
        
        // Adjust passwords with empty check
        if (password.equals(Feat.EMPTY_STRING))
            password = "";
        if (keyPassword.equals(Feat.EMPTY_STRING))
            keyPassword = "";
            
        // Use provided configuration name, or user name on tablet
        if (!feat.isTablet()) {
            feat.debug("Using provided config name");
        } else {
            feat.debug("Using user name as config name");
            // On a tablet, the trimmed login replaces the config name. Storing credentials is then
            // never done.
            configName = login;
        }
            
        // See if we are storing credentials and username is empty and store credentials if applicable
        boolean persistentCreds = false;
        Map configList = Config.list(context, feat);
        if (!feat.isTablet() && configList.containsKey(configName)) {
            // See if storing credentials
            feat.debug("Checking credential storage setting");
            Config listConfig = (Config)configList.get(configName);
            if (listConfig.storeCred) {
                // Check for user override
                feat.debug("Handling persistent credentials");
                persistentCreds = true;
                // When all three values are empty, the stored ones are used. Otherwise the given
                // values overwrite the stored ones. This happens before stripping, so the stored
                // login is always unstripped.
                if (login.length() == 0 && password.length() == 0 && keyPassword.length() == 0) {
                    // Bring in credentials
                    feat.debug("Loading credentials");
                    login = listConfig.login;
                    password = listConfig.password;
                    keyPassword = listConfig.keyPassword;
                } else {
                    // Save credentials
                    feat.debug("Storing credentials");
                    listConfig.login = login;
                    listConfig.password = password;
                    listConfig.keyPassword = keyPassword;
                    listConfig.store(/*blob*/true);
                }
            }
        }
        
        // Publish configuration name
        if (interactive) {
            feat.debug("Publishing VPN tunnel name");
            Page.state.putString(Page.KEY_CONFIG_NAME, configName);
        }
        
        // Set up state
        updateState(STATE_CONNECTING);
        
        // Bring up the activity if requested
        if (interactive) {
            // Publish credentials
            feat.debug("Notifying activity");
            if (persistentCreds || feat.isTablet()) {
                feat.debug("Publishing credentials");
                Page.state.putString(Page.KEY_LOGIN, login);
                Page.state.putString(Page.KEY_PASSWORD, password);
                Page.state.putString(Page.KEY_KEY_PASSWORD, keyPassword);
            }
            
            // Bring up Main
            Intent intent = new Intent(context, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromClient", true);
            context.startActivity(intent);
        }
        
        // Load configuration
        feat.debug("Loading config ", configName);
        File dir;
        File filesDir = context.getFilesDir();
        Config config;
        // This config name loads config -1 without BLOBs and runs in the files directory itself.
        if (configName.equals("inv-feat-vpn-c")) {
            feat.debug("Using test config");
            config = Config.load(context, feat, -1, /*blob*/false);
            dir = filesDir;
        } else {
            // Find name in config list
            feat.debug("Finding config directory");
            if (!configList.containsKey(configName)) {
                feat.error("Unknown config name - ", configName);
                updateState(STATE_CONFIG_ERROR);
                return false;
            }
            Config listConfig = (Config)configList.get(configName);
            
            // Load configuration with BLOBs and find its directory
            feat.debug("Using config with ID ", listConfig.id);
            config = Config.load(context, feat, listConfig.id, /*blob*/true);
            if (config == null) {
                feat.error("Error loading configuration with BLOBs");
                updateState(STATE_CONFIG_ERROR);
                return false;
            }
            String name = Integer.toString(config.id);
            // The directory name is the config ID padded with zeros to four digits. For example, 7
            // becomes "0007" and 42 becomes "0042", while 12345 stays as it is.
            if (name.length() < 4)
                name = "0000".substring(name.length()) + name;
            dir = new File(filesDir, name);
        }
        feat.debug("Config directory is ", dir.getAbsolutePath());
        
        // Check for no configuration
        if (config.dotOvpn == null) {
            feat.error("Configuration without .ovpn file");
            updateState(STATE_CONFIG_ERROR);
            return false;
        }
        
        // Create FIFOs
        File passFile = new File(filesDir, "pass");
        File credFile = new File(filesDir, "cred");
        String passFifo = passFile.getAbsolutePath();
        String credFifo = credFile.getAbsolutePath();
        feat.debug("Auth FIFOs are ", passFifo, " and ", credFifo);
        if (!feat.makeFifo(passFifo, 0600)) {
            feat.error("Error creating password FIFO ", passFifo);
            updateState(STATE_ERROR);
            return false;
        }
        if (!feat.makeFifo(credFifo, 0600)) {
            feat.error("Error creating credentials FIFO ", credFifo);
            updateState(STATE_ERROR);
            return false;
        }
        
        // Populate FIFOs
        feat.debug("Creating FIFO threads");
        // Opening a FIFO for writing blocks until a reader opens it. So each write runs on its own
        // thread, started once the process that will read the file through --askpass or
        // --auth-user-pass runs. The values are copied into finals so the anonymous threads can
        // capture them.
        final String passCopy = keyPassword;
        Thread passWorker = new Thread("client-password") {
            public void run() {
                feat.debug("Entering password FIFO thread");
                FileWriter w = null;
                try {
                    w = new FileWriter(passFile);
                    w.write(passCopy);
                    w.write('\n');
                } catch (IOException e) {
                    feat.error("Error writing to password FIFO", e);
                } finally {
                    if (w != null) {
                        feat.debug("Closing password FIFO");
                        try {
                            w.close();
                        } catch (IOException e) {
                            feat.error("Error closing password FIFO", e);
                        }
                    }
                }
                feat.debug("Leaving password FIFO thread");
            }
        };
        
        // Get stripping preference
        feat.debug("Checking strip setting");
        Prefs prefs = new Prefs(context, feat);
        if (!prefs.load()) {
            feat.debug("Error reading prefs file, using defaults");
            prefs = new Prefs(context, feat);
        }
        // Stripping drops the first three characters, and only from the login written to the
        // credentials FIFO. For example, "abcuser" becomes "user", and a login of three characters
        // or fewer becomes empty.
        if (prefs.stripLogin) {
            feat.debug("Stripping login");
            if (login.length() <= 3) {
                feat.debug("Login is too short to be stripped");
                login = "";
            } else {
                feat.debug("Login is long enough to be stripped");
                login = login.substring(3);
            }
        } else {
            feat.debug("Not stripping login");
        }
        
        final String loginCopy = login;
        final String passwordCopy = password;
        Thread credWorker = new Thread("client-credentials") {
            public void run() {
                feat.debug("Entering credentials FIFO thread");
                FileWriter w = null;
                try {
                    w = new FileWriter(credFile);
                    w.write(loginCopy);
                    w.write('\n');
                    w.write(passwordCopy);
                    w.write('\n');
                } catch (IOException e) {
                    feat.error("Error writing to credentials FIFO", e);
                } finally {
                    if (w != null) {
                        feat.debug("Closing credentials FIFO");
                        try {
                            w.close();
                        } catch (IOException e) {
                            feat.error("Error closing credentials FIFO", e);
                        }
                    }
                }
                feat.debug("Leaving credentials FIFO thread");
            }
        };
        
        // Get base path
        String basePath = feat.getBasePath();
        
        // Create arguments
        List<String> args = new ArrayList<String>();
        
        // Add arguments
        feat.debug("Building options");
        args.add(basePath + "/openvpn");
        args.add("--errors-to-stderr");
        args.add("--dev-type");
        args.add("tun");
        args.add("--dev-node");
        args.add(basePath + "/tun0");
        args.add("--iproute");
        args.add(basePath + "/ip");
        args.add("--setenv");
        args.add("BASE_PATH");
        args.add(basePath);
        args.add("--setenv");
        args.add("IPC_NAME");
        args.add("ipc");
        args.add("--socks-proxy");
        args.add("127.0.0.1");
        args.add("1701");
        args.add("--ping-restart");
        args.add("0");
        if (config.optSet.contains("ca")) {
            args.add("--tran-window");
            args.add("28800");
        }
        args.add("--verb");
        args.add("3");
        args.add("--askpass");
        args.add(passFifo);
        boolean credentials = config.optSet.contains("client") || config.optSet.contains("pull");
        if (credentials) {
            // Credentials are sent only when the config has the client or pull option. Otherwise
            // the credentials FIFO is created but not named to the client.
            args.add("--auth-user-pass");
            args.add(credFifo);
        }
        args.add("--config");
        args.add(config.dotOvpn);
        
        // Print log
        StringBuffer current = new StringBuffer();
        StringBuffer commandLine = new StringBuffer();
        boolean first = true;
        // Each "--" option and the values after it are logged as one line, for example "--verb 3".
        // The full command line is also joined with '|' for a single info line.
        for (String arg : args) {
            if (arg.startsWith("--")) {
                feat.debug("Option ", current.toString());
                current.setLength(0);
            } else {
                current.append(' ');
            }
            current.append(arg);
            if (!first)
                commandLine.append('|');
            else
                first = false;
            commandLine.append(arg);
        }
        feat.debug("Option ", current.toString());
        
        // Start client
        feat.debug("Creating VPN client process");
        feat.info("Running ", commandLine, " in directory ", dir.getAbsolutePath());
        int year = new GregorianCalendar().get(Calendar.YEAR);
        process = feat.runExternal(dir.getAbsolutePath(), args.toArray(new String[0]), " " + Integer.toString(year) + " ", "[Oo][Pp][Ee][Nn][Vv][Pp][Nn]", "VPN");
        // The process field is what stop() and destroy() test to see whether a client is running.
        if (process == null) {
            feat.error("Error starting VPN client");
            updateState(STATE_ERROR);
            return false;
        }
        
        // Start workers
        feat.debug("Starting FIFO threads");
        // The writers start only once the process runs, and the credentials writer only when that
        // FIFO is named to the client. Each stays blocked in open until the client reads its FIFO.
        passWorker.start();
        if (credentials)
            credWorker.start();
        
        // Create client thread
        feat.debug("Creating VPN client thread");
        // Per-connection state is reset before the thread starts, so run() and handleIpcPacket see
        // clean values. Thread.start() makes these writes visible to the new thread.
        stop = false;
        local = null;
        // This prefix length and the MTU below are defaults, used only if the matching messages
        // never arrive.
        localLen = feat.isIcs() ? 30 : 32;
        remote = null;
        dns = null;
        mtu = 1400;
        gate = null;
        // Left null on purpose: run() creates a fresh route list when the thread begins.
        routes = null;
        domain = null;
        up = false;
        thread = new Thread(this, "client-main");
        thread.start();
        
        // Report success
        return true;
    }
    
    /**
     * Starts VPN client interactively.
     * 
     * @param login log in to use
     * @param password password to use
     * @param keyPassword key password to use
     * @return true on success, false on error
     */
    @Override
    public boolean start(String login, String password, String keyPassword) {
        // Passing true publishes the config name and brings up the Main activity.
        return start(login, password, keyPassword, true);
    }
    
    /**
     * Stops VPN client.
     * 
     * @param setState true to set state
     */
    synchronized public void stop(boolean setState) {
        // The method is synchronized, so overlapping stop workers run one after another, and a
        // later one finds process null and returns. With setState true, an error state (3 and above)
        // is kept, not replaced by disconnected.
        feat.info("Stopping VPN client");
        
        // Set disconnect state
        if (setState &&  state < STATE_CONFIG_ERROR)
            updateState(STATE_DISCONNECTED);
        
        // Already stopped, just alert user
        if (process == null) {
            feat.debug("VPN client already stopped");
            return;
        }
        
        // Shut down tunnel thread
        feat.debug("Shutting down VPN client thread");
        stop = true;
        feat.debug("Sending trigger packet");
        // The trigger wakes a blocked ipcRead() so the loop sees the flag at once, not after up to
        // 10 seconds. Only then does join() return promptly.
        if (ipcTrigger() < 0)
            feat.error("Error sending trigger packet");
        try {
            thread.join();
        } catch (InterruptedException e) {
            feat.error("Error waiting for VPN client thread", e);
        }
        thread = null;
        
        // Terminate client process
        feat.debug("Terminating VPN client process");
        String basePath = feat.getBasePath();
        // The thread is joined before the process is killed, so no packet from a dying process is
        // handled after the stop. The signal is sent by executable path, not through the Process
        // handle.
        feat.killExternal(basePath + "/openvpn", Feat.SIGNAL_SIGTERM);
        process = null;
    }
    
    /**
     * Stops VPN client.
     */
    @Override
    public void stop() {
        // Passing true lets a non-error state become disconnected.
        stop(true);
    }
    
    /**
     * Called after VPN tunnel set up.
     */
    @Override
    public void onTunnelReady() {
        feat.info("Tunnel established");
    }
    
    /**
     * Called when interface lifecycle state changes.
     * 
     * @param up new interface state
     */
    @Override
    public void onInterfaceChange(boolean up) {
        // See if it's going down
        if (!up) {
            feat.debug("Interface went down");
        } else {
            // Interface went up, restart the VPN client
            feat.debug("Interface changed, restarting VPN client");
            String basePath = feat.getBasePath();
            // SIGHUP makes OpenVPN restart in place, without ending this process or its thread.
            feat.killExternal(basePath + "/openvpn", Feat.SIGNAL_SIGHUP);
        }
    }
    
    /**
     * Dumps VPN statistics.
     */
    protected void dumpStats() {
        feat.debug("Dumping stats");
        String basePath = feat.getBasePath();
        // SIGUSR2 makes OpenVPN write its statistics to its log.
        feat.killExternal(basePath + "/openvpn", Feat.SIGNAL_SIGUSR2);
    }
    
    //
    // Native methods
    //
    
    /** IPC library loader. */
    static {
        // The library is loaded when the class initializes, before the constructor's
        // ipcSetBasePath() call.
        System.loadLibrary("ipcjni");
    }
    
    /**
     * Sets IPC base directory path.
     * 
     * @param path new path
     */
    native private void ipcSetBasePath(String path);
    
    /**
     * Opens IPC channel.
     * 
     * @return negative on error
     */
    native private int ipcOpen();
    
    /**
     * Reads an IPC packet.
     * 
     * @param buf buffer to read into
     * @param offset buffer offset
     * @param len buffer length
     * @param timeout timeout, in milliseconds
     * @return negative on error, 0 on timeout, read length on success
     */
    native private int ipcRead(byte[] buf, int offset, int len, int timeout);
    
    /**
     * Triggers a running ipcRead() call to return.
     * 
     * @return negative on error
     */
    native private int ipcTrigger();
    
    /**
     * Closes IPC channel.
     * 
     * @return negative on error
     */
    native private int ipcClose();
}
