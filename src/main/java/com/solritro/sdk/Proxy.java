/*
 * Emulates the far end of an L2TP/PPP link for the platform VPN client and relays its IP traffic
 * to and from a native tunnel socket. Before SDK 14 the client is reached through a loopback UDP
 * channel; from SDK 14 on it is reached through a system TUN device. run() prepares the channel,
 * the tunnel socket, helper executables and logcat, then keeps calling runHandlerLoop, which waits
 * in tunSelect and passes each client frame through processL2tp and processPpp, while DNS packets
 * go through checkBypass, rewriteDnsPacket and sanitizeDnsResponse. Other threads steer the loop
 * only by setting flags or proxyState and calling sendTriggerPacket to wake the select. inBuffer,
 * outBuffer and tunBuffer share one layout, 10 header bytes followed by the IP packet.
 */
package com.solritro.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/* -------------------------------------------------------------------
 * Main proxy process
 * ------------------------------------------------------------------- */

public class Proxy implements Runnable {

    /* ---------------------------------------------------------------
     * Constants
     * --------------------------------------------------------------- */

    // IP source and destination addresses for test mode (169.254.19.73 and 169.254.19.74)
    private final static byte[] testSrcAddr = { -87, -2, 19, 73 };
    private final static byte[] testDstAddr = { -87, -2, 19, 74 };

    // Tunnel socket buffer sizes
    private final static int INITIAL_SEND_BUFFER_SIZE    = 150000;
    /**
     * Both sizes are requested on the loopback proxy socket in run(); the system may grant
     * different values, which are only logged.
     */
    private final static int INITIAL_RECEIVE_BUFFER_SIZE = 150000;

    // Proxy service loop
    private final static int PROXY_CHECK_INTERVAL           = 2000;
    /**
     * Select waits are 1 s while negotiating or restarting and 10 s otherwise, so when no packets
     * arrive the timed checks in runHandlerLoop still run about once per select timeout.
     */
    private final static int PROXY_NEGOTIATE_SELECT_TIMEOUT = 1000;
    private final static int PROXY_SELECT_TIMEOUT           = 10000;
    /**
     * Two minutes between writes of the remaining Lite time to the info file while the proxy is
     * up.
     */
    private final static int PROXY_LITE_INFO_INTERVAL       = 120000;
    /**
     * Unlike its neighbours this value is in seconds; runHandlerLoop compares whole seconds since
     * stateTime against it, and only on devices before SDK 14.
     */
    private final static int PROXY_NEGOTIATION_TIMEOUT      = 20;
    /**
     * Milliseconds for which tunnel writes of client packets are skipped after tunWrite fails;
     * packets arriving in that window are dropped rather than queued.
     */
    private final static int PROXY_TUNNEL_BLOCK_TIME        = 10000;

    // Proxy test phases
    private final static int PROXY_TEST_LOCAL            = 0;
    /**
     * In the local phase, client packets sent to testSrcAddr go to Test instead of the tunnel, and
     * the VPN client start is held back; in the remote phase every forwarded client packet goes
     * out through the bypass path of tunWrite.
     */
    private final static int PROXY_TEST_REMOTE           = 1;

    // Proxy service return codes
    private final static int RC_OK          = 0;
    /**
     * processL2tp and processPpp return these; runHandlerLoop ends its pass on anything but RC_OK
     * and does not tell END_SESSION apart from ERROR.
     */
    private final static int RC_END_SESSION = 1;
    private final static int RC_ERROR       = 2;

    // Results of the bypass check
    private final static int BYPASS_NONE   = 0;
    /**
     * The order matters: comparisons with >= BYPASS_SYSTEM pick out packets to send around the
     * tunnel, while BYPASS_VPN packets stay in the tunnel with their DNS destination rewritten.
     */
    private final static int BYPASS_VPN    = 1;
    private final static int BYPASS_SYSTEM = 2;

    // DNS rewrite modes
    private final static int REWRITE_VPN_DNS    = 0;
    /**
     * REWRITE_VPN_DNS and REWRITE_SYSTEM_DNS change the destination of outgoing queries;
     * REWRITE_SOURCE changes the source of incoming responses back to the server the client asked.
     */
    private final static int REWRITE_SYSTEM_DNS = 1;
    private final static int REWRITE_SOURCE     = 2;

    // Test targets
    private final static int TARGET_INTERCEPT = 0;
    private final static int TARGET_BYPASS    = 1;
    private final static int TARGET_DROP      = 2;

    // Proxy states
    private final static int PROXY_STATE_IDLE       = 0;
    /**
     * States are compared with < and >= throughout, so their numeric order is part of the logic.
     * RESTART sits above TUNNEL_WAIT, so a renegotiation counts as a started client, yet below
     * TUNNEL_UP, so traffic follows the rules for a tunnel that is not up.
     */
    private final static int PROXY_STATE_NEGOTIATE  = 1;
    private final static int PROXY_STATE_TUNNEL_WAIT = 2;
    private final static int PROXY_STATE_RESTART    = 3;
    private final static int PROXY_STATE_TUNNEL_UP  = 4;

    // Proxy flags
    private final static int PROXY_FLAG_CAPTURE     = 1;
    /**
     * Bit flags combined in proxyFlags: CAPTURE allows auto start, FORWARD passes all traffic and
     * sends it through bypass while the tunnel is not up, and FILTER_IPV6 hides AAAA answers in
     * DNS responses.
     */
    private final static int PROXY_FLAG_FORWARD     = 2;
    private final static int PROXY_FLAG_FILTER_IPV6 = 4;

    // Protocols for bypass decisions
    private final static int PROTO_TCP = 6;
    /**
     * IP protocol numbers as found in byte 9 of the IPv4 header, which is buffer offset 19 here.
     */
    private final static int PROTO_UDP = 17;

    // Default MTU
    private final static int DEFAULT_MTU = 1400;

    // Lite info file name
    private final static String LITE_INFO_FILE = "lite.dat";

    /* ---------------------------------------------------------------
     * Initialization
     * --------------------------------------------------------------- */

    static {
        // Loading the library in the static initializer binds every native tun* method before any
        // instance exists; if the library cannot be loaded, class initialization fails.
        System.loadLibrary("proxyjni");
    }

    /* ---------------------------------------------------------------
     * Members
     * --------------------------------------------------------------- */

    // Singleton
    private static Proxy instance = null;

    // Class initialized
    private static boolean initialized = false;

    // Logging
    Logger log = null;

    // Identifier counter
    private int idCounter = 0;

    // Context
    private Context context;

    // Directory with files copied from assets
    private String filesDirPath;

    // Buffers for proxy service loop
    private byte[] inBuffer     = new byte[5000];
    /**
     * Shared by every reply builder, so each reply must be completely sent before another one is
     * built; bytes 0..9 take the L2TP data header and PPP header, and IP data starts at offset 10.
     */
    private byte[] outBuffer    = new byte[5000];
    /**
     * Tunnel-side packets are read to offset 10 so the 10 header bytes can be written in front
     * without moving the packet.
     */
    private byte[] tunBuffer    = new byte[5000];

    // VPN client
    private VpnClient vpnClient = null;

    // Proxy thread
    private Thread proxyThread = null;

    // Test mode active flag
    private boolean testMode = false;

    // Test mode transition requested
    private volatile boolean testModeRequested = false;

    // Auto start active flag
    private boolean autoStartActive = false;

    // Auto start requested
    private boolean autoStartRequested = false;

    // Test phase
    private int testPhase;

    /* ---------------------------------------------------------------
     * Lite version
     * --------------------------------------------------------------- */

    // Lite version flag
    private boolean liteVersion;

    // Returned time zone offset
    private static int timeZoneOffset;

    // Available time, in milliseconds
    private static int timeLeft;

    // Number of days since January 1, 1970, in current time zone
    private static int dayCount;

    /* ---------------------------------------------------------------
     * Buffers
     * --------------------------------------------------------------- */

    private int readCount;
    /**
     * Length of the whole frame in inBuffer, including the 10 header bytes; the IP length is
     * packetLength - 10.
     */
    private int packetLength;

    /* ---------------------------------------------------------------
     * Flags
     * --------------------------------------------------------------- */

    private volatile boolean stopRequested;
    /**
     * Set from other threads and checked at the top of every loop iteration; volatile so the write
     * is seen without locking.
     */
    private volatile boolean restartRequested;
    /**
     * Source port of the most recent loopback sender that passed validateProxyPort; it is promoted
     * to safePort only when an SCCRQ arrives.
     */
    private int safePortCandidate;
    /**
     * -1 until the first SCCRQ; afterwards receiveFromProxyChannel rejects datagrams from any
     * other source port until the next handler pass resets it.
     */
    private int safePort;
    /**
     * True only between a successful tunOpen and the tunClose in cleanUp, so the socket is closed
     * once.
     */
    private boolean tunnelSocketOpen;

    /* ---------------------------------------------------------------
     * L2TP message handling
     * --------------------------------------------------------------- */

    private int sendSeq;
    /**
     * recvSeq holds the peer's last Ns plus one and goes out as Nr in every control reply; sendSeq
     * is our own Ns and grows only after messages that carry AVPs.
     */
    private int recvSeq;
    /**
     * Tunnel and session IDs come from nextId and lie in 1..255; 0 means not assigned yet.
     * sendUdpTestPacket checks the remote IDs for 0, and incoming frames are compared against the
     * local ones.
     */
    private int localTunnelId;
    private int remoteTunnelId;
    private int localSessionId;
    private int remoteSessionId;

    /* ---------------------------------------------------------------
     * PPP phase handling
     * --------------------------------------------------------------- */

    private int l2tpState;
    /**
     * lcpState and ipcpState count the peer's Configure-Requests already handled, and the
     * *AckState fields turn 1 when the peer acks our own request. The *LastId fields start at -1
     * so the first identifier never matches; a repeated identifier is taken as a retransmission
     * and ignored.
     */
    private int lcpState;
    private int lcpAckState;
    private int lcpLastId;
    private int ipcpState;
    private int ipcpAckState;
    private int ipcpLastId;
    private int papState;
    /**
     * Filled from the PAP Authenticate-Request and passed to vpnClient.start; the start of a
     * handler pass and renegotiateTunnel clear them.
     */
    private String peerId;
    private String peerPassword;

    /* ---------------------------------------------------------------
     * System TUN device
     * --------------------------------------------------------------- */

    private ParcelFileDescriptor sysTunDescriptor;

    /* ---------------------------------------------------------------
     * VPN tunnel
     * --------------------------------------------------------------- */

    private byte[] localAddr;
    private byte[] remoteAddr;
    private int prefixLength;
    /**
     * null means no VPN DNS server is known; DNS then always goes to systemDnsServer through
     * bypass, and IPCP and the TUN device announce the system server.
     */
    private byte[] vpnDnsServer;
    private String searchDomain;
    /**
     * Set by saveSystemDnsSettings; code that falls back to it when vpnDnsServer is null needs it
     * set first, which beginNegotiation and the ICCN handling do.
     */
    private byte[] systemDnsServer;
    /**
     * Destination of the last DNS query that was rewritten; responses get it back as their source.
     * Only one value is kept for all queries.
     */
    private byte[] currentDnsServer;
    private int mtu;
    /**
     * Counts accepted renegotiations in the current pass; while it is 0, older SDKs skip the
     * change comparison for the first request.
     */
    private int renegotiationCount;
    /**
     * Route strings handed to TunService.createTun; each pass starts with a single default route.
     */
    private List routeList;

    /* ---------------------------------------------------------------
     * Proxy connection
     * --------------------------------------------------------------- */

    private long blockedSince;
    private int proxyState;
    /**
     * elapsedRealtime when negotiation or restart began; the older-SDK negotiation timeout is
     * measured from here.
     */
    private long stateTime;
    /**
     * -1 until the first reading after the client starts, so the first reading is stored without
     * notifying vpnClient.
     */
    private int localInterfaceIndex;
    private String localInterfaceAddress;
    private DatagramChannel proxyChannel;
    /**
     * Address and port of the last non-empty datagram received; every reply on the proxy channel
     * goes there, and a null address or a port of -1 blocks sending.
     */
    private InetAddress peerAddress;
    private int peerPort;
    /**
     * Copy of the flags given to startProxy; only FILTER_IPV6 can change later, through the
     * synchronized setters.
     */
    private int proxyFlags;

    // Byte counters
    private int upByteCount;
    /**
     * Byte counters of IP data without the 10 header bytes, reset at the start of each handler
     * pass and read by getByteCounts.
     */
    private int downByteCount;

    /* ---------------------------------------------------------------
     * SOCKS proxy and bypass processes
     * --------------------------------------------------------------- */

    private Process socksProcess;
    /**
     * run() starts each process before a handler pass when its field is null. When a process has
     * exited, runHandlerLoop sets its field to null and ends the pass, so run() starts it again.
     */
    private Process bypassProcess;

    /* ---------------------------------------------------------------
     * Logcat process
     * --------------------------------------------------------------- */

    private Process logcatProcess;

    /* ---------------------------------------------------------------
     * JNI fields
     * --------------------------------------------------------------- */

    // Offset into the data buffer passed to native code
    private int paraBuffOff;

    // Used to send and receive data from/to native code
    private byte[] paraAddrData;
    /**
     * Before tunReadProxy, receiveFromProxyChannel sets paraAddrLen and paraPort to -1 and
     * supplies a 16-byte paraAddrData, then reads them back afterwards, so the native call reports
     * the sender through them. sendToProxyChannel fills them with the peer before tunWriteProxy.
     */
    private int paraAddrLen;
    private int paraPort;

    // Data buffer passed to native code
    private byte[] paraBuffData;
    /**
     * The byte count to send for tunWriteProxy, and the buffer capacity for tunReadProxy;
     * paraBuffOff is 0 in every call made here.
     */
    private int paraBuffLen;

    /* ---------------------------------------------------------------
     * System properties
     * --------------------------------------------------------------- */

    protected static String getSystemProperty(String name) {
        // Callers test the result with length() and equals(), so an unset property is expected to
        // come back as an empty string rather than null.
        return tunGetProperty(name);
    }

    /* ---------------------------------------------------------------
     * JNI methods
     * --------------------------------------------------------------- */

    private static native int tunOpen();
    private static native int tunClose();
    /**
     * The result is a bit mask read by runHandlerLoop: bit 2 means the tunnel side has a packet,
     * bit 1 the proxy channel or system TUN device. A negative value means failure and leads to a
     * 3 s pause.
     */
    private static native int tunSelect(int timeoutMillis);
    private static native int tunSendServer(String socketPath, String command);
    /**
     * Wakes a blocked tunSelect, so flag changes from other threads take effect at once instead of
     * at the next select timeout.
     */
    private static native int tunTrigger();
    /**
     * The bypass argument picks the path around the tunnel rather than through it; it is true for
     * DNS classified BYPASS_SYSTEM, for forced forwarding and for test redirects.
     */
    private static native int tunWrite(boolean bypass, byte[] buffer, int offset, int length);
    private static native int tunRead(byte[] buffer, int offset, int length);
    private static native void tunSetBasePath(String path);
    private static native String tunGetLocalInterface();
    private static native String tunGetProperty(String name);
    /**
     * Instance natives take their arguments from the para* fields and return peer data in them.
     */
    private native int tunWriteProxy();
    private native int tunReadProxy();
    private native int tunWriteSysTun(byte[] buffer, int offset, int length);
    private native int tunReadSysTun(byte[] buffer, int offset, int length);
    /**
     * -1 detaches the descriptor; it is always called before sysTunDescriptor.close().
     */
    private native void tunSetSysTun(int fd);

    /* ---------------------------------------------------------------
     * Support for Service class
     * --------------------------------------------------------------- */

    protected static synchronized Proxy getInstance(Context constructorContext) {
        // Synchronized so concurrent first calls create a single instance; later calls return that
        // instance and ignore their context.
        if (instance == null)
            instance = new Proxy(constructorContext);
        return instance;
    }

    /* ---------------------------------------------------------------
     * Constructor of the Proxy class, not publicly available
     * --------------------------------------------------------------- */

    private Proxy(Context constructorContext) {
        // Initialize the logger instance
        log = new Logger(constructorContext, this.hashCode(), "Proxy", 4, 2, 1);
        
        // Get the context
        context = constructorContext;

        // Get the absolute path of the application's files directory
        filesDirPath = context.getFilesDir().getAbsolutePath();

        // Set up the (native) JNI side
        synchronized (Proxy.class) {
            // initialized is static and checked under the class lock, so the Lite info load and
            // tunSetBasePath run once per process.
            if (!initialized) {

                log.logDebug("Setting up proxy class");

                // Remember class initialization
                initialized = true;

                /* -------------------------------------------------------
                 * Lite mode
                 * ------------------------------------------------------- */

                // Get current time
                long currentTime = System.currentTimeMillis();

                // Initialize time zone offset
                TimeZone tz = TimeZone.getDefault();
                // The offset is taken once for the current moment and kept in a static field; all
                // day counts reuse it, so a later change of offset is not applied.
                timeZoneOffset = tz.getOffset(currentTime);
                log.logDebug("Time zone is ", tz.getDisplayName(), ", offset is ", timeZoneOffset);

                // Lite version info file
                File liteInfoFile = new File(filesDirPath, LITE_INFO_FILE);
                log.logDebug("Loading Lite info file ", liteInfoFile.getAbsolutePath());

                // Lite version start time
                long startTime = System.currentTimeMillis();

                // Get Lite info from persistent storage

                log.logDebug("Initializing Lite info");

                // Initialize remaining time
                timeLeft = 3600000;

                // Initialize day count
                dayCount = (int) ((startTime + timeZoneOffset) / 86400000);

                // Without a readable info file the defaults stay: 3600000 ms, one hour, for the
                // day number of local time. Example: a UTC time of 1.5 days, 129600000 ms, with an
                // offset of +12 h gives (129600000 + 43200000) / 86400000 = 2.
                FileInputStream fis = null;
                DataInputStream dis = null;

                // Check if the info file exists
                if (liteInfoFile.exists()) {
                    log.logDebug("Lite info file exists");

                    try {
                        log.logDebug("Opening Lite info file");
                        fis = new FileInputStream(liteInfoFile);
                        dis = new DataInputStream(fis);

                        log.logDebug("Reading Lite info file");

                        // The file holds two big-endian ints, time left then day count, in the
                        // order runHandlerLoop writes them; a file shorter than 8 bytes raises
                        // EOFException, an IOException, and the defaults stay.
                        int _timeLeft   = dis.readInt();
                        int _dayCount = dis.readInt();

                        log.logDebug("Updating Lite info");

                        // Both statics are assigned only after both reads succeed, so a cut-off
                        // file cannot leave one value from the file and one default. A stored day
                        // count older than today is replaced by the new-day check in
                        // runHandlerLoop once the proxy is up.
                        timeLeft      = _timeLeft;
                        dayCount      = _dayCount;
                    }
                    catch (IOException e) {
                        log.logWarning("Error loading Lite info file ", liteInfoFile.getAbsolutePath(), e);
                    } finally {
                        // Closing the DataInputStream also closes the FileInputStream it wraps, so
                        // the outer stream is closed when it exists and the inner one only
                        // otherwise.
                        if (dis != null) {
                            log.logDebug("Closing data input stream");
                            try {dis.close();} catch (IOException e) {log.logWarning("Error closing data input stream", e);}
                        } else if (fis != null) {
                            log.logDebug("Closing file input stream");
                            try {fis.close();} catch (IOException e) {log.logWarning("Error closing file input stream", e);}
                        }
                    }
                }
                else {
                    log.logDebug("Lite info file does not exist");
                }

                log.logDebug("Day count is ", dayCount, ", time left is ", timeLeft);

                // Set base path on native side
                tunSetBasePath(filesDirPath);
            }
        }
    }

    /* ---------------------------------------------------------------
     * Send a UDP test packet
     * --------------------------------------------------------------- */

    protected final void sendUdpTestPacket(int srcPort, int dstPort, byte[] payload) {
        // Builds a UDP/IPv4 datagram from testSrcAddr to testDstAddr at offset 10 of outBuffer and
        // sends it toward the client, so it arrives as if it came from the tunnel. Both remote IDs
        // must be non-zero, which needs an L2TP session or the SDK 14+ TUN setup.
        log.logDebug("Sending UDP test packet [", srcPort, " -> ", dstPort, "]");

        int udpLength, ipLength, checksum;

        // Catch situation without tunnel
        if (remoteTunnelId == 0) {
            log.logWarning("UDP test packet without L2TP tunnel");
            return;
        }

        // Catch situation without session
        if (remoteSessionId == 0) {
            log.logWarning("UDP test packet without L2TP session");
            return;
        }

        // Add lengths of UDP and IP header
        udpLength = payload.length + 8;
        // Eight UDP header bytes and twenty IP header bytes are added; e.g. a 100-byte payload
        // gives udpLength 108 and ipLength 128. With outBuffer at 5000 bytes, the payload may be
        // at most 4962 bytes.
        ipLength = udpLength + 20;

        // Write UDP packet
        outBuffer[18] = testSrcAddr[0]; // pseudo header
        // The UDP checksum covers a 12-byte pseudo header, so the addresses, protocol and UDP
        // length are first laid out at offsets 18..29, right in front of the UDP header at 30.
        // These bytes overlap the IP header area and are overwritten once the checksum is known,
        // which is why UDP is built before IP.
        outBuffer[19] = testSrcAddr[1];
        outBuffer[20] = testSrcAddr[2];
        outBuffer[21] = testSrcAddr[3];
        outBuffer[22] = testDstAddr[0];
        outBuffer[23] = testDstAddr[1];
        outBuffer[24] = testDstAddr[2];
        outBuffer[25] = testDstAddr[3];
        outBuffer[26] = 0x00;
        outBuffer[27] = PROTO_UDP;
        outBuffer[28] = (byte) (udpLength >> 8);
        outBuffer[29] = (byte) udpLength;
        outBuffer[30] = (byte) (srcPort >> 8);
        outBuffer[31] = (byte) srcPort;
        outBuffer[32] = (byte) (dstPort >> 8);
        outBuffer[33] = (byte) dstPort;
        outBuffer[34] = (byte) (udpLength >> 8);
        outBuffer[35] = (byte) udpLength;
        outBuffer[36] = 0x00;
        outBuffer[37] = 0x00;
        for (int i = 0; i < payload.length; i++)
            outBuffer[i + 38] = payload[i];

        // Compute checksum
        checksum = computeChecksum(outBuffer, 18, udpLength + 12);
        // The sum runs over udpLength + 12 bytes: pseudo header, UDP header and payload.
        // computeChecksum wants an even count, so the payload length must be even. A result of 0
        // is stored as 0xffff, since 0 in the UDP field means no checksum was computed.
        if (checksum == 0)
            checksum = 0xffff;

        // Add checksum
        outBuffer[36] = (byte) (checksum >> 8);
        outBuffer[37] = (byte) checksum;

        // Write IP header
        outBuffer[10] = 0x45;
        // Version 4 with a 5-word header; identification, flags and fragment offset are all zero,
        // and the header checksum field stays zero while it is computed.
        outBuffer[11] = 0x00;
        outBuffer[12] = (byte) (ipLength >> 8);
        outBuffer[13] = (byte) ipLength;
        outBuffer[14] = 0x00; // fragment ID
        outBuffer[15] = 0x00;
        outBuffer[16] = 0x00; // fragment offset
        outBuffer[17] = 0x00;
        outBuffer[18] = 0x19; // TTL
        outBuffer[19] = PROTO_UDP; // protocol
        outBuffer[20] = 0x00; // checksum, dummy
        outBuffer[21] = 0x00;
        outBuffer[22] = testSrcAddr[0];
        outBuffer[23] = testSrcAddr[1];
        outBuffer[24] = testSrcAddr[2];
        outBuffer[25] = testSrcAddr[3];
        outBuffer[26] = testDstAddr[0];
        outBuffer[27] = testDstAddr[1];
        outBuffer[28] = testDstAddr[2];
        outBuffer[29] = testDstAddr[3];

        // Compute checksum
        checksum = computeChecksum(outBuffer, 10, 20);

        // Add checksum
        outBuffer[20] = (byte) (checksum >> 8);
        // The header checksum is summed over the 20 bytes from offset 10 with its own field still
        // zero, then stored big-endian at 20..21.
        outBuffer[21] = (byte) checksum;

        // Send packet
        if (isIcsOrLater())
            sendToSysTunDevice(outBuffer, ipLength);
        else {
            // Before SDK 14 the datagram goes out on the proxy channel behind the same 10-byte
            // L2TP data header and PPP IP header used for all data frames, so ipLength + 10 bytes
            // are sent from offset 0. On SDK 14+ sendToSysTunDevice writes just the IP packet from
            // offset 10.
            outBuffer[0] = 0;
            outBuffer[1] = 2;
            outBuffer[2] = (byte) (remoteTunnelId >> 8);
            outBuffer[3] = (byte) remoteTunnelId;
            outBuffer[4] = (byte) (remoteSessionId >> 8);
            outBuffer[5] = (byte) remoteSessionId;
            outBuffer[6] = (byte) 0xff;
            outBuffer[7] = 3;
            outBuffer[8] = 0;
            outBuffer[9] = 33;
            sendToProxyChannel(outBuffer, ipLength + 10, false);
        }
    }

    /* ---------------------------------------------------------------
     * Trigger processing loop
     * --------------------------------------------------------------- */

    private void sendTriggerPacket() {
        // A failed trigger is only logged; callers that set a flag then wait until the loop's next
        // select timeout, at most 10 s, for it to take effect.
        log.logDebug("Sending trigger packet");
        if (tunTrigger() < 0)
            log.logWarning("Error sending trigger packet");
    }

    /* ---------------------------------------------------------------
     * Return with next identifier
     * --------------------------------------------------------------- */

    private int nextId() {
        // Cycles through 1..255 and skips 0, e.g. after 255 comes 1; one counter serves tunnel
        // IDs, session IDs and PPP identifiers.
        idCounter++;
        if (idCounter > 255)
            idCounter = 1;
        return idCounter;
    }

    /* ---------------------------------------------------------------
     * Check if a DNS packet is to be bypassed
     * --------------------------------------------------------------- */

    private int checkBypass(byte[] ipPacket, int ipPacketLength, boolean checkSource) {
        // Classifies the IP packet at offset 10. It returns BYPASS_NONE unless the packet is IPv4
        // with a 20-byte header, TCP or UDP, with port 53 on the checked side. Otherwise it
        // returns BYPASS_SYSTEM when no VPN DNS server is known or the proxy is not up, and
        // BYPASS_VPN in all other cases. checkSource picks the source port, used for responses
        // from the tunnel, or the destination port, used for client queries.
        log.logDebug("Bypass check, IP packet length is ", ipPacketLength);

        // 24 bytes reach through the IP header and both port fields, the last data read;
        // ipPacketLength counts from offset 10, so the ports sit at buffer offsets 30 and 32.
        if (ipPacketLength < 24){
            log.logWarning("Bypass check for tiny IP packet of ", ipPacketLength, " bytes");
            return BYPASS_NONE;
        }

        // Check if this is an IPv4 packet
        if ((ipPacket[10] & 0xf0) != 0x40) {
            log.logDebug("Bypass check for non-IPv4 IP packet");
            return BYPASS_NONE;
        }

        // Check if the IP header contains options
        int ipHeaderLength = (ipPacket[10] & 0x0f) << 2;
        // The low nibble of the first IP byte counts 32-bit words, e.g. 0x45 gives 5 << 2 = 20
        // bytes; all later fixed offsets assume exactly 20.
        if (ipHeaderLength != 20) {
            log.logWarning("Bypass check for IP packet with options");
            return BYPASS_NONE;
        }

        // We only handle TCP and UDP
        int protocol = ipPacket[19] & 0xff;
        // Byte 9 of the IP header, buffer offset 19, holds the protocol; anything other than TCP
        // or UDP has no ports at the offsets read below.
        if ((protocol != PROTO_TCP) && (protocol != PROTO_UDP)) {
            log.logDebug("Protocol is neither TCP nor UDP, no bypass");
            return BYPASS_NONE;
        }

        // Get source (packets from net) or destination port (packets to net)
        int port, index;
        String label;
        if (checkSource) {
            index = 30;
            label = "Source";
        } else {
            index = 32;
            label = "Destination";
        }
        // The port is read big-endian from two bytes, each masked to 0..255.
        port = ((ipPacket[index] & 0xff) << 8)
               | (ipPacket[index + 1] & 0xff);

        // We only handle DNS
        if (port != 53) {
            log.logDebug(label, " port is ", port, ", no bypass");
            return BYPASS_NONE;
        }

        // A missing VPN DNS server is checked before proxy state, so without one DNS always
        // bypasses, even when the proxy is up.
        if (vpnDnsServer == null) {
            log.logDebug("No VPN DNS server supplied, bypass/system");
            return BYPASS_SYSTEM;
        }

        if (proxyState < PROXY_STATE_TUNNEL_UP) {
            log.logDebug("Proxy is not up, bypass/system");
            return BYPASS_SYSTEM;
        }

        log.logDebug("Bypass/VPN");
        return BYPASS_VPN;
    }

    /* ---------------------------------------------------------------
     * Parse a DNS name, inline or with offset pointers
     * --------------------------------------------------------------- */

    private int parseDnsName(byte[] buf, int start, int limit) {
        // Returns the offset just past a DNS name starting at start, or -1 if the name is
        // malformed or reaches limit without ending. A compression pointer ends the name after its
        // two bytes and is not followed, since only the record layout after the name is needed.
        int offset = start;

        log.logDebug("Parsing name at offset ", offset, " with limit ", limit);

        while (offset < limit) {

            // Get length of name part
            int nameLength = buf[offset] & 0xff;
            log.logDebug("Length of label is ", nameLength);

            // A zero length octet is the root label and ends an uncompressed name.
            if (nameLength == 0) {
                // Simple termination
                log.logDebug("Name ended with empty label");
                return offset + 1;
            }
            // Lengths of 0xc0 and above are compression pointers, always the last element of a
            // name. The two-byte end may lie past limit; the callers' later bounds checks catch
            // that.
            if (nameLength >= 0xc0) {
                // Termination with pointer
                log.logDebug("Name ended with pointer");
                return offset + 2;
            }

            // Check combination of flags
            if (nameLength >= 0x80) {
                // Bogus value
                log.logWarning("Invalid label length, ", nameLength);
                return -1;
            }
            // 0x40..0x7f marks an extended label type, and only 0x41 is accepted. Its next byte
            // gives a length in bits, rounded up to bytes, e.g. 12 bits gives (12 + 7) / 8 = 2.
            if (nameLength >= 0x40) {
                log.logDebug("Length indicates extended label type");
                if (nameLength != 0x41) {
                    // Bogus value
                    log.logWarning("Invalid extended label type, ", nameLength);
                    return -1;
                }
                // Advance offset to bit string length
                offset++;
                if (offset == limit) {
                    log.logWarning("Bit string label without bit string length");
                    return -1;
                }
                // New name length is specified in this byte
                nameLength = (((buf[offset] & 0xff) + 7) / 8);
            }
            else {
                log.logDebug("Length indicates plain label");
            }

            // Include length octet
            nameLength++;

            // Advance offset
            offset += nameLength;
            // The length octet is counted before advancing, so a 3-byte label at offset 50 moves
            // on to 54. For a bit-string label, offset already sits on the count byte, so adding
            // the byte count plus one lands just past the bits.
            log.logDebug("New offset is ", offset);
        }

        // Offset went past limit
        log.logWarning("Name offset went past the limit");
        // Reaching limit without a terminating zero or a pointer counts as malformed.
        return -1;
    }

    /* ---------------------------------------------------------------
     * Disable AAAA records, if any. Recalculate UDP checksum.
     * --------------------------------------------------------------- */

    private void sanitizeDnsResponse(byte[] buf, int ipPacketLength) {
        // Hides AAAA answers of class IN in a UDP DNS response by zeroing the low class octet, so
        // their class reads 0 instead of 1, and patches the UDP checksum incrementally. All work
        // happens on a clone, which is copied back only when every question and answer parsed and
        // at least one record changed. buf holds the packet from offset 10, and ipPacketLength is
        // its IP length.
        int questionCount, answerCount, offset, protocol, limit;
        int recordType, recordClass, dataLength;
        int nameEndOffset;

        log.logDebug("Sanitizing DNS response");

        // Work on a copy, the buffer is only updated if all records could be parsed
        byte[] clnBuf = buf.clone();

        // Look at protocol field of IP header
        protocol = clnBuf[19] & 0xff;
        // TCP DNS responses are left as they are; only UDP is handled.
        if (protocol == PROTO_TCP) {
            log.logDebug("Ignoring TCP-based DNS reponse");
            return;
        }

        // Set limit offset
        limit = ipPacketLength + 10;

        // Expect IP, UDP and DNS headers
        if (limit < 50) {
            // limit is the absolute end offset, ipPacketLength + 10. 50 = 10 header bytes + 20 IP
            // + 8 UDP + 12 DNS header, so a shorter packet cannot hold a DNS header.
            log.logWarning("Sanitizing short DNS response with length ", ipPacketLength);
            return;
        }

        // Skip IP and UDP header
        offset = 10 + 20 + 8;

        // Get counts
        questionCount = ((clnBuf[offset + 4] & 0xff) << 8) | (clnBuf[offset + 5] & 0xff);
        // QDCOUNT and ANCOUNT are DNS header bytes 4..7. The DNS header is taken to start at
        // buffer offset 38, which holds because checkBypass only passes IPv4 headers without
        // options. Authority and additional sections are not examined.
        answerCount   = ((clnBuf[offset + 6] & 0xff) << 8) | (clnBuf[offset + 7] & 0xff);
        log.logDebug("DNS response has ", questionCount, " question(s) and ", answerCount, " answer(s)");

        // Skip DNS header
        offset += 12;

        // Skip questions
        log.logDebug("Skipping question(s) at offset ", offset);
        // Each question is a name followed by 4 bytes of type and class.
        while (questionCount > 0) {
            log.logDebug(questionCount, " remaining question(s), offset is ", offset);

            // Skip name
            offset = parseDnsName(clnBuf, offset, limit);
            if (offset < 0) {
                log.logWarning("Error while parsing name in DNS question");
                return;
            }

            // Advance offset past question class and type
            offset += 4;
            // Ending exactly at limit is allowed, since the last question may be followed by no
            // answers.
            if (offset > limit) {
                log.logWarning("Short question without type or class");
                return;
            }

            questionCount--;
        }

        // Look at answers
        log.logDebug("Processing answer(s) at offset ", offset);

        // Old and new values of the changed 16-bit words
        int[] oldClassValue = new int[100];
        // Up to 100 AAAA records can be changed; a response with more is left completely
        // unchanged.
        int[] newClassValue = new int[100];

        // Number of AAAA records
        int aaaaCount = 0;

        // Iterate over answers
        while (answerCount > 0) {
            log.logDebug(answerCount, " remaining answer(s), offset is ", offset);

            // Skip name
            nameEndOffset = parseDnsName(clnBuf, offset, limit);
            // nameEndOffset points at the type field. A record needs 10 fixed bytes after its name
            // before its data: 2 type, 2 class, 4 TTL and 2 data length.
            if (nameEndOffset < 0) {
                log.logWarning("Error while parsing name in DNS answer");
                return;
            }

            // Check room for record type, class, TTL, and length
            if (nameEndOffset + 10 > limit) {
                log.logWarning("Short answer without type, class, TTL, or length");
                return;
            }

            // Get type and class
            recordType  = ((clnBuf[nameEndOffset + 0] & 0xff) << 8) | (clnBuf[nameEndOffset + 1] & 0xff);
            // Type 28 is AAAA and class 1 is IN.
            recordClass = ((clnBuf[nameEndOffset + 2] & 0xff) << 8) | (clnBuf[nameEndOffset + 3] & 0xff);
            log.logDebug("Type is ", recordType, ", class is ", recordClass);

            // Check if this is an AAAA record of class IN
            if ((recordType == 28) && (recordClass == 1)) {
                log.logDebug("Found AAAA record");

                // Check if there are too many records
                if (aaaaCount >= oldClassValue.length) {
                    log.logWarning("Too many AAAA records");
                    return;
                }

                // The low class octet is zeroed; record the affected 16-bit
                // word, which depends on the alignment of the class field
                if ((nameEndOffset & 1) == 0) {
                    // The checksum adds 16-bit words aligned to the start of the UDP header,
                    // buffer offset 30, which is even. When nameEndOffset is even, the class field
                    // is one whole word, so that word changes from recordClass, 1, to 0.
                    log.logDebug("Class index is even");
                    oldClassValue[aaaaCount] = recordClass;
                    newClassValue[aaaaCount] = 0;
                }
                else {
                    // When nameEndOffset is odd, the low class octet is the high byte of a word
                    // shared with the first TTL byte, e.g. class low byte 0x01 and TTL byte 0x00
                    // form 0x0100, which becomes 0x0000.
                    log.logDebug("Class index is odd");
                    oldClassValue[aaaaCount] = ((clnBuf[nameEndOffset + 3] & 0xff) << 8) | (clnBuf[nameEndOffset + 4] & 0xff);
                    newClassValue[aaaaCount] = clnBuf[nameEndOffset + 4] & 0xff;
                }

                // Zero out
                clnBuf[nameEndOffset + 3] = 0;
                // Each AAAA record adds one old/new word pair; the data and the rest of the record
                // are kept, so record lengths do not change.
                aaaaCount++;
            }

            // Get data length
            dataLength = ((clnBuf[nameEndOffset + 8] & 0xff) << 8) | (clnBuf[nameEndOffset + 9] & 0xff);
            // The data length sits after type, class and TTL, 8 bytes past nameEndOffset.
            log.logDebug("Data length is ", dataLength, ", data offset is ", nameEndOffset + 10);

            // Advance offset past record data
            offset = nameEndOffset + (dataLength + 10);
            // offset now points at the next record; landing exactly on limit after the last one is
            // allowed.
            if (offset > limit) {
                log.logWarning("Answer data extends past the packet");
                return;
            }

            answerCount--;
        }

        // If we did an adjustment, incrementally recalculate the UDP checksum
        int oldChecksum, delta;
        // Without any AAAA record nothing is written back, so buf also stays unchanged when
        // parsing stopped early on an error above.
        if (aaaaCount > 0) {
            log.logDebug("Adjusting UDP checksum");
            // The UDP checksum field lies at 10 + 20 + 6 = 36; all changed words are folded in one
            // call.
            oldChecksum = ((clnBuf[10 + 20 + 6] & 0xff) << 8) | (clnBuf[10 + 20 + 7] & 0xff);
            delta = checksumDelta(oldChecksum, oldClassValue, aaaaCount, newClassValue, aaaaCount);
            // Zero is stored as 0xffff, as in the other UDP checksum updates, since 0 means no
            // checksum.
            if (delta == 0)
                delta = 0xffff;
            clnBuf[10 + 20 + 6] = (byte) (delta >> 8);
            clnBuf[10 + 20 + 7] = (byte) delta;

            // Update buffer
            log.logDebug("Updating buffer");
            // Only the IP packet is copied back; bytes 0..9 of buf stay as they were.
            System.arraycopy(clnBuf, 10, buf, 10, ipPacketLength);
        }
        else {
            log.logDebug("Nothing changed");
        }
    }

    /* ---------------------------------------------------------------
     * Rewrite source or destination of DNS packet
     * --------------------------------------------------------------- */

    private void rewriteDnsPacket(byte[] buf, int ipPacketLength, int rewriteMode) {
        // Replaces the IPv4 destination of a DNS query or the source of a DNS response, then
        // patches the IP checksum and the TCP or UDP checksum incrementally. Queries store their
        // original destination in currentDnsServer, so the matching response can be given that
        // address back as its source and the client sees the answer come from the server it asked.
        int oldChecksum, newChecksum, valueOffset, protocol;
        byte[] dnsServerAddr;
        int[] oldValue = new int[2];
        int[] newValue = new int[2];

        log.logDebug("Rewriting DNS packet");

        // Look at protocol field
        protocol = buf[19] & 0xff;
        // 28 bytes reach the end of the UDP header and 40 the end of a minimal TCP header, so the
        // checksum field patched below lies inside the packet.
        if ((protocol == PROTO_UDP) && (ipPacketLength < 28)) {
            log.logWarning("Rewriting short UDP packet with length ", ipPacketLength);
            return;
        }
        if ((protocol == PROTO_TCP) && (ipPacketLength < 40)) {
            log.logWarning("Rewriting short TCP packet with length ", ipPacketLength);
            return;
        }

        // Destination rewriting applies to queries from the client; the source branch handles
        // responses from the tunnel.
        if (rewriteMode != REWRITE_SOURCE) {
            // Rewriting destination address
            log.logDebug("Rewriting destination address");

            // Remember the requested DNS server
            if (currentDnsServer == null) {
                currentDnsServer = new byte[4];
            }

            // Buffer offsets 26..29 are the IP destination address, header bytes 16..19.
            currentDnsServer[0] = buf[26];
            currentDnsServer[1] = buf[27];
            currentDnsServer[2] = buf[28];
            currentDnsServer[3] = buf[29];
            log.logDebug("Current DNS server is ", formatIpAddress(currentDnsServer));

            // In REWRITE_VPN_DNS every query goes to the VPN DNS server; checkBypass returns
            // BYPASS_VPN only when vpnDnsServer is non-null, so the array exists here.
            if (rewriteMode == REWRITE_VPN_DNS) {
                log.logDebug("Using VPN DNS server");
                dnsServerAddr = vpnDnsServer;
            }
            else if ((vpnDnsServer != null) && 
                     (buf[26] == vpnDnsServer[0]) &&
                     (buf[27] == vpnDnsServer[1]) &&
                     (buf[28] == vpnDnsServer[2]) &&
                     (buf[29] == vpnDnsServer[3]))
            {
                // With REWRITE_SYSTEM_DNS, queries addressed to the VPN DNS server are sent to the
                // system server instead.
                log.logDebug("Using system DNS server");
                dnsServerAddr = systemDnsServer;
            }
            else {
                log.logDebug("Keeping current DNS server");
                // Here dnsServerAddr equals the packet's own destination, so the comparison below
                // ends the method without a change.
                dnsServerAddr = currentDnsServer;
            }

            valueOffset = 26;
        }
        else {
            log.logDebug("Rewriting source address");

            // Rewrite source address to the DNS server the request was sent to
            valueOffset = 22;

            // Catch situation without current DNS server
            if (currentDnsServer == null) {
                // No query has been rewritten yet, so there is no address to restore; the warning
                // is left out in test mode.
                if (!testMode)
                    log.logWarning("No current DNS server address set");
                return;
            }

            // Only one server is remembered, so a response gets the destination of the most recent
            // query as its source.
            dnsServerAddr = currentDnsServer;
        }

        log.logDebug("Rewriting address to ", formatIpAddress(dnsServerAddr));

        // Check if an adjustment is needed
        if ((buf[valueOffset + 0] == dnsServerAddr[0]) &&
            (buf[valueOffset + 1] == dnsServerAddr[1]) &&
            (buf[valueOffset + 2] == dnsServerAddr[2]) &&
            (buf[valueOffset + 3] == dnsServerAddr[3]))
        {
            // An unchanged address means both checksums are still right, so nothing is written.
            log.logDebug("Nothing to rewrite");
            return;
        }

        // Collect old and new value for checksum calculation
        oldValue[0] = ((buf[valueOffset + 0] & 0xff) << 8) | (buf[valueOffset + 1] & 0xff);
        oldValue[1] = ((buf[valueOffset + 2] & 0xff) << 8) | (buf[valueOffset + 3] & 0xff);

        // Set address
        buf[valueOffset + 0] = dnsServerAddr[0];
        buf[valueOffset + 1] = dnsServerAddr[1];
        buf[valueOffset + 2] = dnsServerAddr[2];
        buf[valueOffset + 3] = dnsServerAddr[3];

        newValue[0] = ((buf[valueOffset + 0] & 0xff) << 8) | (buf[valueOffset + 1] & 0xff);
        newValue[1] = ((buf[valueOffset + 2] & 0xff) << 8) | (buf[valueOffset + 3] & 0xff);

        // Adjust IP header checksum, offset 20
        oldChecksum = ((buf[20] & 0xff) << 8) | (buf[21] & 0xff);
        // The address words are aligned in the IP header and in the pseudo header that the TCP and
        // UDP checksums cover, so one two-word delta corrects both.
        newChecksum = checksumDeltaArrays(oldChecksum, oldValue, newValue);
        buf[20] = (byte) (newChecksum >> 8);
        buf[21] = (byte) newChecksum;

        // Adjust UDP or TCP checksum
        if (protocol == PROTO_UDP) {
            // The UDP checksum is at 10 + 20 + 6 = 36; the TCP checksum, handled below, is at 10 +
            // 20 + 16 = 46.
            oldChecksum = ((buf[36] & 0xff) << 8) | (buf[37] & 0xff);
            newChecksum = checksumDeltaArrays(oldChecksum, oldValue, newValue);
            // A zero UDP result is stored as 0xffff; the TCP branch has no such rule.
            if (newChecksum == 0)
                newChecksum = 0xffff;
            buf[36] = (byte) (newChecksum >> 8);
            buf[37] = (byte) newChecksum;
        }
        else {
            oldChecksum = ((buf[46] & 0xff) << 8) | (buf[47] & 0xff);
            newChecksum = checksumDeltaArrays(oldChecksum, oldValue, newValue);
            buf[46] = (byte) (newChecksum >> 8);
            buf[47] = (byte) newChecksum;
        }
    }

    /* ---------------------------------------------------------------
     * Calculate checksum delta value
     * --------------------------------------------------------------- */

    private static int checksumDelta(int oldChecksum, int oldValue[],
                                     int oldValueCount, int newValue[],
                                     int newValueCount) {
        // Incrementally update a ones-complement checksum
        int checksum = ~oldChecksum & 0xffff;

        // Ones-complement incremental update: new = ~(~old + sum of ~m + sum of m'), where m are
        // the replaced words and m' their new values. Example: old checksum 0x1234, one word
        // changing from 0x0001 to 0x0002: 0xEDCB + 0xFFFE + 0x0002 = 0x1EDCB, folded to 0xEDCC,
        // inverted to 0x1233. The checksum falls by one as the word rises by one.
        for (int i = 0; i < oldValueCount; i++)
            checksum += ~oldValue[i] & 0xffff;

        for (int i = 0; i < newValueCount; i++)
            checksum += newValue[i] & 0xffff;

        // Folding repeats because adding the carry can carry again, e.g. 0x1FFFF folds to 0x10000
        // and then to 0x0001. With at most 100 words per array, the sum stays far inside int
        // range.
        while (checksum > 0xffff)
            checksum = (checksum >> 16) + (checksum & 0xffff);

        checksum = ~checksum & 0xffff;

        return checksum;
    }

    /* ---------------------------------------------------------------
     * Calculate checksum delta value for complete arrays
     * --------------------------------------------------------------- */

    private static int checksumDeltaArrays(int oldChecksum, int oldValue[], int newValue[]) {
        // Both arrays must list the same words in the same order; every caller passes two-word
        // IPv4 addresses.
        return checksumDelta(oldChecksum, oldValue, oldValue.length, newValue, newValue.length);
    }

    /* ---------------------------------------------------------------
     * Calculate checksum for a buffer range
     * --------------------------------------------------------------- */

    private int computeChecksum(byte[] buf, int offset, int length) {
        // Sums big-endian 16-bit words over length bytes from offset, folds the carries and
        // returns the complement, ready to store. Run it with the checksum field zeroed. Returns
        // -1 for an odd length.
        int checksum = 0;
        int i;

        // Treat as 16-bit words
        if ((length % 2) != 0) {
            log.logWarning("Error calculating checksum, length is odd");
            return -1;
        }

        // Each word is built from two bytes masked to 0..255; with buffers of at most 5000 bytes,
        // the sum stays well within int.
        for (i = 0; i < length; i += 2)
            checksum += ((buf[offset + i] & 0xff) << 8)
                        | (buf[offset + i + 1] & 0xff);

        // Fold to get the ones-complement result
        while (checksum > 0xffff)
            checksum = (checksum >> 16) + (checksum & 0xffff);

        // Invert to get the negative in ones-complement arithmetic
        checksum = ~checksum & 0xffff;

        return checksum;
    }

    /* ---------------------------------------------------------------
     * Save system DNS settings
     * --------------------------------------------------------------- */

    private boolean saveSystemDnsSettings(boolean checkInterface) {
        // Finds the primary system DNS server in platform properties and stores its bytes in
        // systemDnsServer. With checkInterface, dhcp.<if>.dns1 and then net.<if>.dns1 for the
        // current interface are tried first; net.dns1 is the fallback. Returns false and keeps the
        // previous value when no property is set or the value does not parse.
        String dns = "";

        log.logDebug("Saving system DNS settings");

        if (checkInterface) {
            log.logDebug("Checking interface DNS settings");
            String localIf = tunGetLocalInterface();
            if ((localIf != null) && (!localIf.endsWith(":255.255.255.255"))) {
                log.logDebug("Interface DNS settings available");
                String ifName = localIf.split(":")[1];

                String property = "dhcp." + ifName + ".dns1";
                log.logDebug("Checking DNS property ", property);
                dns = tunGetProperty(property);

                if (dns.length() == 0) {
                    property = "net." + ifName + ".dns1";
                    log.logDebug("Checking DNS property ", property);
                    dns = tunGetProperty(property);
                }
            }
            else {
                log.logDebug("No interface DNS settings available");
            }
        }
        else {
            log.logDebug("Ignoring interface DNS settings");
        }

        if (dns.length() == 0) {
            log.logDebug("Checking DNS property net.dns1");
            dns = tunGetProperty("net.dns1");
        }

        if (dns.length() == 0) {
            log.logWarning("Primary DNS property is not set");
            return false;
        }

        log.logDebug("Primary DNS property is ", dns);
        try {
            // A literal address is parsed without a lookup; getAddress yields 4 bytes for IPv4,
            // the length that formatIpAddress and the packet builders read.
            systemDnsServer = InetAddress.getByName(dns).getAddress();
        }
        catch (UnknownHostException e) {
            log.logWarning("Error resolving primary DNS address ", dns, e);
            return false;
        }

        return true;
    }

    /* ---------------------------------------------------------------
     * Start VPN client, unless delayed by test mode or auto start
     * --------------------------------------------------------------- */

    private boolean startVpnClient() {
        // Advances proxyState to TUNNEL_WAIT after starting vpnClient with the PAP credentials. In
        // the local test phase the client is not started; the proxy is marked up directly and Test
        // is told. With auto start active, the start is left to autoStartVpn, but the state still
        // advances, so autoStartVpn later finds TUNNEL_WAIT.
        log.logDebug("Potentially starting VPN client");

        if (testMode && (testPhase == PROXY_TEST_LOCAL)) {
            log.logDebug("Delaying start of VPN client");
            proxyState = PROXY_STATE_TUNNEL_UP;
            Test.getInstance(context).onTunnelUp();
            return true;
        }

        if (autoStartActive) {
            log.logDebug("Auto start active, not starting VPN client");
        }
        else {
            log.logDebug("Actually starting VPN client");
            // The password is passed in both of the last two argument positions.
            if (!vpnClient.start(peerId, peerPassword, peerPassword)) {
                log.logWarning("Error starting VPN client");
                return false;
            }
        }

        proxyState = PROXY_STATE_TUNNEL_WAIT;
        return true;
    }

    /* ---------------------------------------------------------------
     * Process PPP frame in the input buffer
     * --------------------------------------------------------------- */

    private int processPpp() {
        // Handles the PPP frame in inBuffer: L2TP data header at 0..5, PPP address and control at
        // 6..7, protocol at 8..9, payload from 10. LCP, PAP and IPCP follow a fixed script that
        // expects exact lengths and option layouts from the peer; any deviation gives RC_ERROR,
        // which ends the handler pass. IP frames, protocol 33, are forwarded or dropped by proxy
        // state, and every other protocol is answered with an LCP Protocol-Reject.
        int rc = RC_OK;
        byte type;
        byte[] dnsServer;

        log.logDebug("Processing PPP");

        // Expect address and control fields
        if ((inBuffer[6] != (byte) 0xff) || (inBuffer[7] != 3)) {
            log.logWarning("Invalid PPP header");
            return rc;
        }

        // Prepare L2TP data header and PPP header of the reply
        outBuffer[0] = 0;
        // Bytes 0..7 are the same for every reply: a data header with version 2 and the peer's
        // tunnel and session IDs, then 0xff and 3. Each branch only sets the protocol at 8..9 and
        // the payload.
        outBuffer[1] = 2;
        outBuffer[2] = (byte) (remoteTunnelId >> 8);
        outBuffer[3] = (byte) remoteTunnelId;
        outBuffer[4] = (byte) (remoteSessionId >> 8);
        outBuffer[5] = (byte) remoteSessionId;
        outBuffer[6] = (byte) 0xff;
        outBuffer[7] = 3;

        int protocol = ((inBuffer[8] & 0xff) << 8) | (inBuffer[9] & 0xff);

        if (protocol == 0xc021) {
            log.logDebug("Received LCP packet");
            outBuffer[8] = (byte) 0xc0;
            outBuffer[9] = 0x21;
            type = inBuffer[10];
            log.logDebug("Packet type is ", type);

            // Each new Configure-Request identifier advances lcpState one step: state 0 rejects
            // options, state 1 naks the MRU, and state 2 acks and sends our own request; later
            // requests are ignored.
            if (type == 1) {
                int id = inBuffer[11] & 0xff;
                log.logDebug("Received Configure-Request with ID ", id);
                if (id == lcpLastId) {
                    log.logDebug("Retransmission detected");
                }
                else {
                    lcpLastId = id;
                    switch (lcpState) {
                        case 0:
                            log.logDebug("Handling Configure-Request 1");
                            // 34 = 10 header bytes + 4 LCP header bytes + 20 option bytes: options
                            // 1 and 2 of 4 and 6 bytes, then options 5, 7 and 8 of 6, 2 and 2
                            // bytes, matching the type offsets checked below.
                            if (packetLength != 34) {
                                log.logWarning("Unexpected length of LCP Configure-Request 1");
                                rc = RC_ERROR;
                                break;
                            }
                            // The reject copies the 10 option bytes from offset 24, options 5, 7
                            // and 8, under LCP length 4 + 10 = 14, giving a 24-byte frame.
                            if ((inBuffer[14] == 1) && (inBuffer[18] == 2) && (inBuffer[24] == 5) &&
                                (inBuffer[30] == 7) && (inBuffer[32] == 8)) {
                                // Configure-Reject for magic number and compression options
                                outBuffer[10] = 4;
                                outBuffer[11] = inBuffer[11];
                                outBuffer[12] = 0;
                                outBuffer[13] = 14;
                                for (int i = 0; i < 10; i++)
                                    outBuffer[i + 14] = inBuffer[i + 24];
                                sendToProxyChannel(outBuffer, 24, true);
                                lcpState = 1;
                                log.logInfo("Peer asks for LCP");
                                break;
                            }
                            log.logWarning("Unexpected options in LCP Configure-Request 1");
                            rc = RC_ERROR;
                            break;

                        case 1:
                            log.logDebug("Handling Configure-Request 2");
                            // After the reject only options 1 and 2 remain: 14 + 4 + 6 = 24.
                            if (packetLength != 24) {
                                log.logWarning("Unexpected length of LCP Configure-Request 2");
                                rc = RC_ERROR;
                                break;
                            }
                            // The Nak proposes MRU = mtu in a 4-byte option, LCP length 8, an
                            // 18-byte frame; e.g. mtu 1400 is written as 0x05 0x78.
                            if ((inBuffer[14] == 1) && (inBuffer[18] == 2)) {
                                // Configure-Nak suggesting the MRU
                                outBuffer[10] = 3;
                                outBuffer[11] = inBuffer[11];
                                outBuffer[12] = 0;
                                outBuffer[13] = 8;
                                outBuffer[14] = 1;
                                outBuffer[15] = 4;
                                outBuffer[16] = (byte) (mtu >> 8 & 0xff);
                                outBuffer[17] = (byte) mtu;
                                sendToProxyChannel(outBuffer, 18, true);
                                lcpState = 2;
                                break;
                            }
                            log.logWarning("Unexpected options in LCP Configure-Request 2");
                            rc = RC_ERROR;
                            break;

                        case 2: {
                            log.logDebug("Handling Configure-Request 3");
                            // With mtu 1500 the third request is expected without the MRU option,
                            // leaving only the 6-byte option 2, 14 + 6 = 20 bytes; otherwise the
                            // MRU option stays and the frame is 24 bytes.
                            boolean mruOption = (mtu != 1500);
                            if (packetLength != (mruOption ? 24 : 20)) {
                                log.logWarning("Unexpected length of LCP Configure-Request 3");
                                rc = RC_ERROR;
                                break;
                            }
                            boolean validOptions;
                            if (mruOption)
                                validOptions = (inBuffer[14] == 1) && (inBuffer[18] == 2);
                            else
                                validOptions = (inBuffer[14] == 2);
                            if (!validOptions) {
                                log.logWarning("Unexpected options in LCP Configure-Request 2");
                                rc = RC_ERROR;
                                break;
                            }

                            // Configure-Ack
                            outBuffer[10] = 2;
                            // The Ack repeats the identifier, length and options of the request;
                            // only the code byte changes, to 2.
                            for (int i = 11; i < packetLength; i++)
                                outBuffer[i] = inBuffer[i];
                            sendToProxyChannel(outBuffer, packetLength, true);

                            // Own Configure-Request with MRU, ACCM, and PAP
                            outBuffer[10] = 1;
                            // Our own request: MRU = mtu, an all-zero ACCM and authentication
                            // protocol 0xc023 (PAP), under LCP length 18, a 28-byte frame. The
                            // peer's Ack of it is therefore expected to be 28 bytes.
                            outBuffer[11] = (byte) nextId();
                            outBuffer[12] = 0;
                            outBuffer[13] = 18;
                            outBuffer[14] = 1;
                            outBuffer[15] = 4;
                            outBuffer[16] = (byte) (mtu >> 8);
                            outBuffer[17] = (byte) mtu;
                            outBuffer[18] = 2;
                            outBuffer[19] = 6;
                            outBuffer[20] = 0;
                            outBuffer[21] = 0;
                            outBuffer[22] = 0;
                            outBuffer[23] = 0;
                            outBuffer[24] = 3;
                            outBuffer[25] = 4;
                            outBuffer[26] = (byte) 0xc0;
                            outBuffer[27] = 0x23;
                            sendToProxyChannel(outBuffer, 28, true);
                            lcpState = 3;
                            log.logInfo("LCP1 is up");
                            break;
                        }

                        default:
                            log.logWarning("Ignoring unexpected LCP Configure-Request");
                            break;
                    }
                }
            }
            else if (type == 2) {
                log.logDebug("Received Configure-Ack");
                // Only the first Ack of our request is taken; lcpAckState stays 1 until the next
                // pass or renegotiateTunnel resets it.
                if (lcpAckState == 0) {
                    log.logDebug("Handling Configure-Ack");
                    if (packetLength != 28) {
                        log.logWarning("Unexpected length of LCP Configure-Ack");
                        rc = RC_ERROR;
                    }
                    else {
                        lcpAckState = 1;
                        log.logInfo("LCP2 is up");
                    }
                }
                else {
                    log.logWarning("Ignoring unexpected LCP Configure-Ack");
                }
            }
            else if (type == 5) {
                // A Terminate-Request is answered by a Terminate-Ack with the same identifier and
                // LCP length 4; RC_END_SESSION then ends the handler pass.
                log.logDebug("Received Terminate-Request");
                outBuffer[10] = 6;
                outBuffer[11] = inBuffer[11];
                outBuffer[12] = 0;
                outBuffer[13] = 4;
                sendToProxyChannel(outBuffer, 14, true);
                log.logInfo("Peer terminated LCP");
                rc = RC_END_SESSION;
            }
            else {
                log.logWarning("Ignoring unexpected LCP packet of type ", type);
            }
        }
        else if (protocol == 0xc023) {
            log.logDebug("Received PAP packet");
            outBuffer[8] = (byte) 0xc0;
            outBuffer[9] = 0x23;
            type = inBuffer[10];
            log.logDebug("Packet type is ", type);

            if (type == 1) {
                log.logDebug("Received Authenticate-Request");
                // Only the first Authenticate-Request is handled; papState stays 1 until the next
                // pass or a renegotiation.
                if (papState == 0) {
                    log.logDebug("Handling Authenticate-Request");
                    // From offset 14 the layout is: peer-ID length, peer ID, password length,
                    // password, with totalLength taken from the PAP length field. Example: a
                    // 2-byte ID and a 3-byte password give totalLength 4 + 1 + 2 + 1 + 3 = 11,
                    // matching the formula 2 + 5 + 1 + 3, and need a frame of at least 21 bytes.
                    int totalLength = ((inBuffer[12] & 0xff) << 8) | (inBuffer[13] & 0xff);
                    int peerIdLength = inBuffer[14] & 0xff;
                    // The password length byte is read only when it lies inside the frame;
                    // otherwise 0 is assumed, and the second length check below then rejects the
                    // request.
                    int passwordLength = (peerIdLength + 16 <= packetLength) ? (inBuffer[peerIdLength + 15] & 0xff) : 0;
                    log.logDebug("Total length is ", totalLength, ", peer ID length is ",
                                 peerIdLength, ", password length is ", passwordLength);
                    if ((totalLength + 10 > packetLength) ||
                        (peerIdLength + 16 > packetLength) ||
                        (totalLength != peerIdLength + 5 + 1 + passwordLength)) {
                        log.logWarning("Unexpected length of PAP Authenticate-Request");
                        rc = RC_ERROR;
                    }
                    else {
                        // new String(byte[], int, int) decodes with the platform default charset.
                        peerId = new String(inBuffer, 15, peerIdLength);
                        peerPassword = new String(inBuffer, 15 + peerIdLength + 1, passwordLength);
                        log.logDebug("Peer ID is ", peerId);

                        // Authenticate-Ack
                        outBuffer[10] = 2;
                        // Authenticate-Ack with an empty message: message-length byte 0, PAP
                        // length 5, a 15-byte frame.
                        outBuffer[11] = inBuffer[11];
                        outBuffer[12] = 0;
                        outBuffer[13] = 5;
                        outBuffer[14] = 0;
                        sendToProxyChannel(outBuffer, 15, true);
                        papState = 1;
                        log.logInfo("PAP is up");
                    }
                }
                else {
                    log.logWarning("Ignoring unexpected PAP Authenticate-Request");
                }
            }
            else {
                log.logWarning("Ignoring unexpected PAP packet of type ", type);
            }
        }
        else if (protocol == 0x8021) {
            log.logDebug("Processing IPCP");
            outBuffer[8] = (byte) 0x80;
            outBuffer[9] = 0x21;
            type = inBuffer[10];
            log.logDebug("Packet type is ", type);

            // IPCP uses the same identifier handling as LCP: each new Configure-Request advances
            // ipcpState one step, and repeats are ignored.
            if (type == 1) {
                int id = inBuffer[11] & 0xff;
                log.logDebug("Received Configure-Request with ID ", id);
                if (id == ipcpLastId) {
                    log.logDebug("Retransmission detected");
                }
                else {
                    ipcpLastId = id;
                    switch (ipcpState) {
                        case 0:
                            log.logDebug("Handling Configure-Request 1");
                            // Two first-request shapes are accepted. A 38-byte request with
                            // options 2, 3, 0x81 and 0x83 gets option 2 rejected; a 26-byte
                            // request with only the DNS options 0x81 and 0x83 gets a Nak carrying
                            // DNS values.
                            if (packetLength != 26) {
                                if (packetLength != 38) {
                                    log.logWarning("Unexpected length of IPCP Configure-Request 1");
                                    rc = RC_ERROR;
                                    break;
                                }
                                log.logDebug("Expecting standard request");
                                if ((inBuffer[14] != 2) || (inBuffer[20] != 3) ||
                                    (inBuffer[26] != (byte) 0x81) || (inBuffer[32] != (byte) 0x83)) {
                                    log.logWarning("Unexpected options in IPCP Configure-Request 1");
                                    rc = RC_ERROR;
                                    break;
                                }
                                // Configure-Reject for IP compression
                                outBuffer[10] = 4;
                                // The reject returns only the 6-byte option at offset 14, IPCP
                                // length 10, a 20-byte frame.
                                outBuffer[11] = inBuffer[11];
                                outBuffer[12] = 0;
                                outBuffer[13] = 10;
                                for (int i = 0; i < 6; i++)
                                    outBuffer[i + 14] = inBuffer[i + 14];
                                sendToProxyChannel(outBuffer, 20, true);
                            }
                            else {
                                log.logDebug("Expecting only DNS options in request");
                                if ((inBuffer[14] != (byte) 0x81) || (inBuffer[20] != (byte) 0x83)) {
                                    log.logWarning("Unexpected options in IPCP Configure-Request 1");
                                    rc = RC_ERROR;
                                    break;
                                }
                                // Configure-Nak with DNS servers
                                outBuffer[10] = 3;
                                outBuffer[11] = inBuffer[11];
                                outBuffer[12] = 0;
                                outBuffer[13] = 16;
                                // The primary DNS offered is the VPN server when one is known,
                                // otherwise the saved system server; the secondary is all zeros.
                                // systemDnsServer was saved when the L2TP session came up, because
                                // the ICCN handling fails the pass if it cannot be saved.
                                if (vpnDnsServer == null) {
                                    log.logDebug("Using system DNS server");
                                    dnsServer = systemDnsServer;
                                }
                                else {
                                    log.logDebug("Using VPN DNS server");
                                    dnsServer = vpnDnsServer;
                                }
                                outBuffer[14] = (byte) 0x81;
                                outBuffer[15] = 6;
                                outBuffer[16] = dnsServer[0];
                                outBuffer[17] = dnsServer[1];
                                outBuffer[18] = dnsServer[2];
                                outBuffer[19] = dnsServer[3];
                                outBuffer[20] = (byte) 0x83;
                                outBuffer[21] = 6;
                                outBuffer[22] = 0;
                                outBuffer[23] = 0;
                                outBuffer[24] = 0;
                                outBuffer[25] = 0;
                                sendToProxyChannel(outBuffer, 26, true);
                            }
                            // Both shapes advance to state 1, so the next request is handled as
                            // the second one whatever the first looked like.
                            ipcpState = 1;
                            break;

                        case 1: {
                            log.logDebug("Handling Configure-Request 2");
                            boolean validOptions;
                            // 26 bytes means the two DNS options again; 32 bytes means option 3
                            // plus both DNS options, the shape expected after the reject.
                            if (packetLength == 26) {
                                log.logDebug("Expecting only DNS options in request");
                                validOptions = (inBuffer[14] == (byte) 0x81) && (inBuffer[20] == (byte) 0x83);
                            }
                            else {
                                if (packetLength != 32) {
                                    log.logWarning("Unexpected length of IPCP Configure-Request 2");
                                    rc = RC_ERROR;
                                    break;
                                }
                                log.logDebug("Expecting standard request");
                                validOptions = (inBuffer[14] == 3) && (inBuffer[20] == (byte) 0x81) &&
                                               (inBuffer[26] == (byte) 0x83);
                            }
                            if (!validOptions) {
                                log.logWarning("Unexpected options in IPCP Configure-Request 2");
                                rc = RC_ERROR;
                                break;
                            }
                            // Configure-Nak with address and DNS servers
                            outBuffer[10] = 3;
                            outBuffer[11] = inBuffer[11];
                            outBuffer[12] = 0;
                            // The Nak sets the IP address to remoteAddr, DNS as chosen below and a
                            // zero secondary: three 6-byte options, IPCP length 22, a 32-byte
                            // frame. The third request must echo this shape.
                            outBuffer[13] = 22;
                            outBuffer[14] = 3;
                            outBuffer[15] = 6;
                            outBuffer[16] = remoteAddr[0];
                            outBuffer[17] = remoteAddr[1];
                            outBuffer[18] = remoteAddr[2];
                            outBuffer[19] = remoteAddr[3];
                            if (vpnDnsServer == null) {
                                log.logDebug("Using system DNS server");
                                dnsServer = systemDnsServer;
                            }
                            else {
                                log.logDebug("Using VPN DNS server");
                                dnsServer = vpnDnsServer;
                            }
                            outBuffer[20] = (byte) 0x81;
                            outBuffer[21] = 6;
                            outBuffer[22] = dnsServer[0];
                            outBuffer[23] = dnsServer[1];
                            outBuffer[24] = dnsServer[2];
                            outBuffer[25] = dnsServer[3];
                            outBuffer[26] = (byte) 0x83;
                            outBuffer[27] = 6;
                            outBuffer[28] = 0;
                            outBuffer[29] = 0;
                            outBuffer[30] = 0;
                            outBuffer[31] = 0;
                            sendToProxyChannel(outBuffer, 32, true);
                            ipcpState = 2;
                            break;
                        }

                        case 2:
                            log.logDebug("Handling Configure-Request 3");
                            // Only option types are checked, not the addresses the peer adopted.
                            if (packetLength != 32) {
                                log.logWarning("Unexpected length of IPCP Configure-Request 3");
                                rc = RC_ERROR;
                                break;
                            }
                            if ((inBuffer[14] == 3) && (inBuffer[20] == (byte) 0x81) && (inBuffer[26] == (byte) 0x83)) {
                                // Configure-Ack
                                outBuffer[10] = 2;
                                // The Ack repeats all 21 bytes after the code byte, up to offset
                                // 32.
                                for (int i = 11; i < 32; i++)
                                    outBuffer[i] = inBuffer[i];
                                sendToProxyChannel(outBuffer, 32, true);

                                // Own Configure-Request with local address
                                outBuffer[10] = 1;
                                // Our own request carries only option 3 with localAddr, IPCP
                                // length 10, a 20-byte frame; the peer's Ack is checked for that
                                // 20-byte length.
                                outBuffer[11] = (byte) nextId();
                                outBuffer[12] = 0;
                                outBuffer[13] = 10;
                                outBuffer[14] = 3;
                                outBuffer[15] = 6;
                                outBuffer[16] = localAddr[0];
                                outBuffer[17] = localAddr[1];
                                outBuffer[18] = localAddr[2];
                                outBuffer[19] = localAddr[3];
                                sendToProxyChannel(outBuffer, 20, true);
                                ipcpState = 3;
                                log.logInfo("IPCP1 is up");
                                break;
                            }
                            log.logWarning("Unexpected options in IPCP Configure-Request 3");
                            rc = RC_ERROR;
                            break;

                        default:
                            log.logWarning("Ignoring unexpected IPCP Configure-Request");
                            break;
                    }
                }
            }
            else if (type == 2) {
                log.logDebug("Received Configure-Ack");
                if (ipcpAckState == 0) {
                    log.logDebug("Handling Configure-Ack");
                    if (packetLength != 20) {
                        log.logWarning("Unexpected length of IPCP Configure-Ack");
                        rc = RC_ERROR;
                    }
                    else {
                        ipcpAckState = 1;
                        log.logInfo("IPCP2 is up");
                        // IPCP counts as up only after our own request is acked. After a
                        // renegotiation proxyState is RESTART, which is at or above TUNNEL_WAIT,
                        // so the client is not started a second time.
                        if (proxyState < PROXY_STATE_TUNNEL_WAIT) {
                            log.logDebug("VPN client needs to be started");
                            if (!startVpnClient())
                                rc = RC_ERROR;
                        }
                    }
                }
                else {
                    log.logWarning("Ignoring unexpected IPCP Configure-Ack");
                }
            }
            else if (type == 5) {
                log.logDebug("Received Terminate-Request");
                outBuffer[10] = 6;
                outBuffer[11] = inBuffer[11];
                outBuffer[12] = 0;
                outBuffer[13] = 4;
                sendToProxyChannel(outBuffer, 14, true);
                log.logInfo("Peer terminated IPCP");
                rc = RC_END_SESSION;
            }
            else {
                log.logWarning("Ignoring unexpected IPCP packet of type ", type);
            }
        }
        else if (protocol != 33) {
            // LCP Protocol-Reject
            log.logDebug("Ignoring and rejecting unsupported protocol ", protocol);
            // Any protocol other than LCP, PAP, IPCP and IP gets an LCP Protocol-Reject quoting
            // the protocol and the payload. Example: a 30-byte frame gives reject length 30 - 10 +
            // 6 = 26, made of 4 header bytes, 2 protocol bytes and 20 payload bytes, in a 36-byte
            // reply.
            outBuffer[8] = (byte) 0xc0;
            outBuffer[9] = 0x21;
            outBuffer[10] = 8;
            outBuffer[11] = (byte) nextId();
            int rejectLength = packetLength - 10 + 6;
            outBuffer[12] = (byte) (rejectLength >> 8);
            outBuffer[13] = (byte) rejectLength;
            outBuffer[14] = (byte) (protocol >> 8);
            outBuffer[15] = (byte) protocol;
            for (int i = 0; i < packetLength - 10; i++)
                outBuffer[i + 16] = inBuffer[i + 10];
            sendToProxyChannel(outBuffer, packetLength - 10 + 16, true);
            return rc;
        }
        else {
            log.logDebug("Processing IP");

            boolean forward;
            // Forwarding rule: the FORWARD flag passes everything; before the client is started
            // nothing passes; once the proxy is up everything passes; in between, only DNS
            // classified BYPASS_SYSTEM passes.
            if ((proxyFlags & PROXY_FLAG_FORWARD) != 0) {
                log.logDebug("Forward flag is set");
                forward = true;
            }
            else if (proxyState < PROXY_STATE_TUNNEL_WAIT) {
                log.logDebug("Client not yet started");
                forward = false;
            }
            else if (proxyState >= PROXY_STATE_TUNNEL_UP) {
                log.logDebug("Proxy is up");
                forward = true;
            }
            else if (checkBypass(inBuffer, packetLength - 10, false) >= BYPASS_SYSTEM) {
                log.logDebug("Packet to bypass destination");
                forward = true;
            }
            else {
                log.logDebug("Packet not to bypass destination and proxy is not up");
                forward = false;
            }

            if (!forward) {
                log.logDebug("Dropping packet");
            }
            else {
                // Counted for every forwarded packet, including test traffic that never reaches
                // the tunnel.
                upByteCount += packetLength - 10;

                if (testMode && (testPhase == PROXY_TEST_LOCAL)) {
                    log.logDebug("Checking local test packet");
                    int ipLength = packetLength - 10;
                    // 40 bytes cover the IP header and a 20-byte TCP header, whose checksum at IP
                    // offset 36 may be patched below; UDP needs less but is held to the same
                    // minimum.
                    if (ipLength < 40) {
                        log.logDebug("Ignoring tiny packet of ", ipLength, " bytes");
                    }
                    else if ((inBuffer[10] & 0xf0) != 0x40) {
                        log.logDebug("Ignoring non-IPv4 packet");
                    }
                    else if ((inBuffer[10] & 0x0f) != 5) {
                        log.logDebug("Ignoring packet with IP options");
                    }
                    else if ((inBuffer[26] != testSrcAddr[0]) ||
                             (inBuffer[27] != testSrcAddr[1]) ||
                             (inBuffer[28] != testSrcAddr[2]) ||
                             (inBuffer[29] != testSrcAddr[3])) {
                        // Local test packets are those the client sends to testSrcAddr, the local
                        // end of the test tunnel.
                        log.logDebug("Ignoring packet with unexpected destination address");
                    }
                    else if (((inBuffer[16] & 0x3f) != 0) || (inBuffer[17] != 0)) {
                        // The fragment test masks MF and the high offset bits with 0x3f and needs
                        // the low offset byte to be zero, so only the DF bit may be set.
                        log.logDebug("Ignoring fragmented packet");
                    }
                    else if ((inBuffer[19] != PROTO_TCP) && (inBuffer[19] != PROTO_UDP)) {
                        log.logDebug("Ignoring packet with protocol number ", inBuffer[19] & 0xff);
                    }
                    else {
                        log.logDebug("Accepting test packet");
                        int srcPort = ((inBuffer[30] & 0xff) << 8) | (inBuffer[31] & 0xff);
                        int dstPort = ((inBuffer[32] & 0xff) << 8) | (inBuffer[33] & 0xff);
                        String protocolName;
                        int protocolIndex;
                        if (inBuffer[19] == PROTO_TCP) {
                            protocolName = "TCP";
                            protocolIndex = 0;
                        }
                        else {
                            protocolName = "UDP";
                            protocolIndex = 1;
                        }
                        log.logDebug(protocolName, " test packet [", srcPort, " -> ", dstPort, "]");

                        Test test = Test.getInstance(context);
                        // Test decides per port pair and protocol index, 0 for TCP and 1 for UDP;
                        // intercepted UDP data is ipLength - 28 bytes, with the IP and UDP headers
                        // removed.
                        int target = test.inspectPacket(srcPort, dstPort, protocolIndex);
                        switch (target) {
                            case TARGET_INTERCEPT:
                                log.logDebug("Test requests intercept target");
                                if (protocolIndex == 1) {
                                    test.receiveIntercepted(inBuffer, ipLength - 28);
                                    break;
                                }
                                log.logWarning("Ignoring intercept target for TCP packet");
                                break;

                            case TARGET_BYPASS: {
                                log.logDebug("Test requests bypass target");

                                // Redirect to 127.0.0.1
                                int[] oldValue = { ((inBuffer[26] & 0xff) << 8) | (inBuffer[27] & 0xff),
                                                   ((inBuffer[28] & 0xff) << 8) | (inBuffer[29] & 0xff) };
                                inBuffer[26] = 127;
                                inBuffer[27] = 0;
                                inBuffer[28] = 0;
                                inBuffer[29] = 1;
                                int[] newValue = { ((inBuffer[26] & 0xff) << 8) | (inBuffer[27] & 0xff),
                                                   ((inBuffer[28] & 0xff) << 8) | (inBuffer[29] & 0xff) };

                                int newChecksum = checksumDeltaArrays(((inBuffer[20] & 0xff) << 8) | (inBuffer[21] & 0xff), oldValue, newValue);
                                inBuffer[20] = (byte) (newChecksum >> 8);
                                inBuffer[21] = (byte) newChecksum;

                                if (protocolIndex == 1) {
                                    newChecksum = checksumDeltaArrays(((inBuffer[36] & 0xff) << 8) | (inBuffer[37] & 0xff), oldValue, newValue);
                                    // A zero UDP result is stored as 0xffff.
                                    if (newChecksum == 0)
                                        newChecksum = 0xffff;
                                    inBuffer[36] = (byte) (newChecksum >> 8);
                                    inBuffer[37] = (byte) newChecksum;
                                }
                                else {
                                    newChecksum = checksumDeltaArrays(((inBuffer[46] & 0xff) << 8) | (inBuffer[47] & 0xff), oldValue, newValue);
                                    inBuffer[46] = (byte) (newChecksum >> 8);
                                    inBuffer[47] = (byte) newChecksum;
                                }
                                tunWrite(true, inBuffer, 10, ipLength);
                                break;
                            }

                            case TARGET_DROP:
                                log.logDebug("Test requests drop target");
                                break;

                            default:
                                log.logWarning("Ignoring test target ", target);
                                break;
                        }
                    }
                }
                else if (testMode && (testPhase == PROXY_TEST_REMOTE)) {
                    // Remote test traffic always goes through bypass, without DNS rewriting or
                    // block tracking.
                    log.logDebug("Forwarding remote test packet to bypass");
                    tunWrite(true, inBuffer, 10, packetLength - 10);
                }
                else {
                    // elapsedRealtime is monotonic, so the block window is not affected by changes
                    // to the wall clock.
                    long now = SystemClock.elapsedRealtime();

                    // Check if the tunnel is blocked after a write error
                    if (blockedSince > 0) {
                        // Example: a failed write at 5000 ms blocks writes until 15000 ms. Packets
                        // in between are dropped, and the first packet after that clears the block
                        // and is written.
                        long remaining = blockedSince + PROXY_TUNNEL_BLOCK_TIME - now;
                        if (remaining > 0)
                            log.logDebug("Tunnel blocked, ", remaining, " ms remaining");
                        else
                            blockedSince = 0;
                    }

                    if (blockedSince == 0) {
                        // checkBypass runs again here because this path also covers TUNNEL_UP,
                        // where the earlier call was skipped. BYPASS_VPN queries are redirected to
                        // the VPN server and stay in the tunnel; BYPASS_SYSTEM queries go to the
                        // system server through bypass.
                        int bypassTarget = checkBypass(inBuffer, packetLength - 10, false);
                        if (bypassTarget == BYPASS_VPN) {
                            log.logDebug("Forcing destination to VPN DNS server");
                            rewriteDnsPacket(inBuffer, packetLength - 10, REWRITE_VPN_DNS);
                        }
                        else if (bypassTarget == BYPASS_SYSTEM) {
                            log.logDebug("Forcing destination to system DNS server");
                            rewriteDnsPacket(inBuffer, packetLength - 10, REWRITE_SYSTEM_DNS);
                        }

                        boolean bypass = bypassTarget >= BYPASS_SYSTEM;
                        // With FORWARD set and the tunnel not up, every packet goes through
                        // bypass.
                        if ((proxyState < PROXY_STATE_TUNNEL_UP) && ((proxyFlags & PROXY_FLAG_FORWARD) != 0)) {
                            log.logDebug("Forcing bypass");
                            bypass = true;
                        }

                        // A negative result starts the block window; the failing packet is lost.
                        if (tunWrite(bypass, inBuffer, 10, packetLength - 10) < 0) {
                            log.logDebug("Error writing to tunnel, blocking");
                            blockedSince = now;
                        }
                        else {
                            log.logDebug("Wrote ", packetLength - 10, " bytes to tunnel socket");
                        }
                    }
                }
            }
        }

        return rc;
    }

    /* ---------------------------------------------------------------
     * Process L2TP packet in the input buffer
     * --------------------------------------------------------------- */

    private int processL2tp() {
        // Dispatches the frame in inBuffer. Data messages with matching IDs go to processPpp once
        // the session is up. Control messages drive a fixed server-side handshake in l2tpState
        // order: SCCRQ is answered by SCCRP, SCCCN by an empty acknowledgement, ICRQ by ICRP and
        // ICCN by an empty acknowledgement, after which StopCCN or CDN ends the session. Control
        // sizes are compared with exact values, so a peer sending other AVPs is treated as an
        // error.
        int rc = RC_OK;

        log.logDebug("Processing L2TP");

        if (((inBuffer[0] & 0x80) == 0) && ((inBuffer[1] & 0x8000) == 0)) {
            // A clear T bit marks a data message; without the L bit there is no length field, so
            // the tunnel ID sits at 2..3, the session ID at 4..5, and the PPP frame starts at 6.
            log.logDebug("Received data packet");

            if (packetLength < 10) {
                log.logWarning("Received short L2TP data packet");
            }
            else if ((inBuffer[0] == 8) && (inBuffer[1] == 2)) {
                // First bytes 8, 2 mean the sequence bit is set. The answer is a 10-byte data
                // frame without that bit and with an empty PPP payload, which the log names as
                // disabling data sequencing; the received frame itself is not processed.
                log.logDebug("Disabling L2TP data sequencing");
                outBuffer[0] = 0;
                outBuffer[1] = 2;
                outBuffer[2] = (byte) (remoteTunnelId >> 8);
                outBuffer[3] = (byte) remoteTunnelId;
                outBuffer[4] = (byte) (remoteSessionId >> 8);
                outBuffer[5] = (byte) remoteSessionId;
                outBuffer[6] = (byte) 0xff;
                outBuffer[7] = 3;
                outBuffer[8] = 0;
                outBuffer[9] = 0;
                sendToProxyChannel(outBuffer, 10, true);
            }
            else if ((inBuffer[0] == 0) && (inBuffer[1] == 2)) {
                // Frames for another tunnel or session are skipped silently with RC_OK.
                int tunnelId = ((inBuffer[2] & 0xff) << 8) | (inBuffer[3] & 0xff);
                log.logDebug("Local tunnel ID is ", localTunnelId, ", header tunnel ID is ", tunnelId);
                if (tunnelId != localTunnelId) {
                    log.logDebug("Unexpected header tunnel ID");
                }
                else {
                    int sessionId = ((inBuffer[4] & 0xff) << 8) | (inBuffer[5] & 0xff);
                    log.logDebug("Local session ID is ", localSessionId, ", header session ID is ", sessionId);
                    if (sessionId != localSessionId) {
                        log.logDebug("Unexpected header session ID");
                    }
                    else if (l2tpState < 4) {
                        // l2tpState 4 is reached only after ICCN; earlier data frames are dropped.
                        log.logWarning("Received L2TP data packet without L2TP connection");
                    }
                    else {
                        rc = processPpp();
                    }
                }
            }
            else {
                log.logWarning("Unexpected flags or version in L2TP data packet");
                rc = RC_ERROR;
            }
            return rc;
        }

        log.logDebug("Received control packet");

        // 20 bytes are the 12-byte control header plus the 8-byte Message Type AVP, which must
        // come first.
        if (packetLength < 20) {
            log.logWarning("Received short L2TP control packet");
            return rc;
        }

        // 0xc8 sets the T, L and S bits, and 2 is the version; any other values end the pass.
        if ((inBuffer[0] != (byte) 0xc8) || (inBuffer[1] != 2)) {
            log.logWarning("Unexpected flags or version in L2TP control packet");
            return RC_ERROR;
        }

        // Control header layout: length at 2..3, tunnel ID at 4..5, session ID at 6..7, Ns at
        // 8..9, Nr at 10..11, AVPs from 12. Before the first SCCRP the local tunnel ID is 0, which
        // is what an SCCRQ carries.
        int tunnelId = ((inBuffer[4] & 0xff) << 8) | (inBuffer[5] & 0xff);
        log.logDebug("Local tunnel ID is ", localTunnelId, ", header tunnel ID is ", tunnelId);
        if (tunnelId != localTunnelId) {
            log.logDebug("Unexpected header tunnel ID");
            return rc;
        }

        int sessionId = ((inBuffer[6] & 0xff) << 8) | (inBuffer[7] & 0xff);
        log.logDebug("Local session ID is ", localSessionId, ", header session ID is ", sessionId);
        // Session 0 is accepted here because tunnel-level messages carry it; the message-type
        // check below narrows this once the type is known.
        if ((sessionId != 0) && (sessionId != localSessionId)) {
            log.logDebug("Unexpected header session ID");
            return rc;
        }

        // Expect the message type AVP first
        if ((inBuffer[16] != 0) || (inBuffer[17] != 0)) {
            log.logWarning("Received L2TP control packet without message type AVP");
            return RC_ERROR;
        }

        // Every control message that gets this far sets recvSeq to the peer's Ns plus one,
        // including messages ignored below for being of an unexpected type.
        recvSeq = ((inBuffer[8] & 0xff) << 8) | (inBuffer[9] & 0xff);
        log.logDebug("Remote sequence number is ", recvSeq);
        recvSeq++;

        int messageType = ((inBuffer[18] & 0xff) << 8) | (inBuffer[19] & 0xff);
        // Once a session ID has been assigned, only StopCCN (4) and CDN (14) may arrive without
        // it; before that, localSessionId is 0 and session-0 messages match.
        if ((messageType != 14) && (messageType != 4) && (sessionId != localSessionId)) {
            log.logDebug("Unexpected header session ID");
            return rc;
        }

        switch (l2tpState) {
            case 0:
                log.logDebug("Expecting SCCRQ");
                if (messageType != 1) {
                    log.logWarning("Unexpected L2TP message type ", messageType, " (expected SCCRQ)");
                    break;
                }
                // Test learns of the negotiation as soon as an SCCRQ arrives, before its size is
                // checked.
                if (testMode && (testPhase == PROXY_TEST_LOCAL)) {
                    Test.getInstance(context).onTunnelNegotiating();
                }
                // 69 is the only accepted SCCRQ size; the Assigned Tunnel ID AVP, type 9, must
                // have its type at 57..58 and its value at 59..60.
                if (packetLength != 69) {
                    log.logWarning("Unexpected length of SCCRQ message");
                    rc = RC_ERROR;
                    break;
                }
                if ((inBuffer[57] == 0) && (inBuffer[58] == 9)) {
                    remoteTunnelId = ((inBuffer[59] & 0xff) << 8) | (inBuffer[60] & 0xff);
                    log.logDebug("Remote tunnel ID is ", remoteTunnelId);
                    // Our tunnel ID comes from the shared nextId counter, so it lies between 1 and
                    // 255.
                    localTunnelId = nextId();
                    log.logDebug("New local tunnel ID is ", localTunnelId);

                    // SCCRP with assigned tunnel ID
                    outBuffer[0] = (byte) 0xc8;
                    // SCCRP, 28 bytes: header, Message Type AVP with value 2, and an Assigned
                    // Tunnel ID AVP carrying our ID; remoteSessionId is still 0 at this point.
                    outBuffer[1] = 2;
                    outBuffer[2] = 0;
                    outBuffer[3] = 28;
                    outBuffer[4] = (byte) (remoteTunnelId >> 8);
                    outBuffer[5] = (byte) remoteTunnelId;
                    outBuffer[6] = (byte) (remoteSessionId >> 8);
                    outBuffer[7] = (byte) remoteSessionId;
                    outBuffer[8] = (byte) (sendSeq >> 8);
                    outBuffer[9] = (byte) sendSeq;
                    outBuffer[10] = (byte) (recvSeq >> 8);
                    outBuffer[11] = (byte) recvSeq;
                    outBuffer[12] = (byte) 0x80;
                    outBuffer[13] = 8;
                    outBuffer[14] = 0;
                    outBuffer[15] = 0;
                    outBuffer[16] = 0;
                    outBuffer[17] = 0;
                    outBuffer[18] = 0;
                    outBuffer[19] = 2;
                    outBuffer[20] = (byte) 0x80;
                    outBuffer[21] = 8;
                    outBuffer[22] = 0;
                    outBuffer[23] = 0;
                    outBuffer[24] = 0;
                    outBuffer[25] = 9;
                    outBuffer[26] = (byte) (localTunnelId >> 8);
                    outBuffer[27] = (byte) localTunnelId;
                    sendToProxyChannel(outBuffer, 28, true);
                    // Ns grows after each message with AVPs; the empty acknowledgements below send
                    // the current Ns without incrementing it.
                    sendSeq++;
                    l2tpState = 1;
                    log.logInfo("Peer asks for L2TP connection");
                    // NEGOTIATE starts the older-SDK negotiation timeout, measured from stateTime.
                    proxyState = PROXY_STATE_NEGOTIATE;
                    stateTime = SystemClock.elapsedRealtime();
                    // safePort is pinned to the port this SCCRQ came from, which was recorded as
                    // the candidate when it was validated; from now on other source ports are
                    // rejected.
                    if (safePort < 0) {
                        log.logDebug("Safe port is ", safePortCandidate);
                        safePort = safePortCandidate;
                    }
                    break;
                }
                log.logWarning("SCCRQ message lacks assigned tunnel ID AVP");
                rc = RC_ERROR;
                break;

            case 1:
                log.logDebug("Expecting SCCCN");
                if (messageType != 3) {
                    log.logWarning("Unexpected L2TP message type ", messageType, " (expected SCCCN)");
                    break;
                }
                // SCCCN has only the Message Type AVP, so it must be exactly 20 bytes.
                if (packetLength != 20) {
                    log.logWarning("Unexpected length of SCCCN message");
                    rc = RC_ERROR;
                    break;
                }
                // Zero-length acknowledgement
                outBuffer[0] = (byte) 0xc8;
                // Acknowledgement without AVPs: a 12-byte header whose length field is 12,
                // carrying only Ns and Nr.
                outBuffer[1] = 2;
                outBuffer[2] = 0;
                outBuffer[3] = 12;
                outBuffer[4] = (byte) (remoteTunnelId >> 8);
                outBuffer[5] = (byte) remoteTunnelId;
                outBuffer[6] = (byte) (remoteSessionId >> 8);
                outBuffer[7] = (byte) remoteSessionId;
                outBuffer[8] = (byte) (sendSeq >> 8);
                outBuffer[9] = (byte) sendSeq;
                outBuffer[10] = (byte) (recvSeq >> 8);
                outBuffer[11] = (byte) recvSeq;
                sendToProxyChannel(outBuffer, 12, true);
                l2tpState = 2;
                log.logInfo("L2TP tunnel is up");
                break;

            case 2:
                log.logDebug("Expecting ICRQ");
                if (messageType != 10) {
                    log.logWarning("Unexpected L2TP message type ", messageType, " (expected ICRQ)");
                    break;
                }
                if (packetLength != 38) {
                    log.logWarning("Unexpected length of ICRQ message");
                    rc = RC_ERROR;
                    break;
                }
                // The Assigned Session ID AVP, type 14, is expected right after Message Type, with
                // its type at 24..25 and its value at 26..27.
                if ((inBuffer[24] == 0) && (inBuffer[25] == 14)) {
                    remoteSessionId = ((inBuffer[26] & 0xff) << 8) | (inBuffer[27] & 0xff);
                    log.logDebug("Remote session ID is ", remoteSessionId);
                    localSessionId = nextId();
                    log.logDebug("New local session ID is ", localSessionId);

                    // ICRP with assigned session ID
                    outBuffer[0] = (byte) 0xc8;
                    // ICRP, 28 bytes, with Message Type value 11 and our session ID; its header
                    // already carries the peer's session ID just read.
                    outBuffer[1] = 2;
                    outBuffer[2] = 0;
                    outBuffer[3] = 28;
                    outBuffer[4] = (byte) (remoteTunnelId >> 8);
                    outBuffer[5] = (byte) remoteTunnelId;
                    outBuffer[6] = (byte) (remoteSessionId >> 8);
                    outBuffer[7] = (byte) remoteSessionId;
                    outBuffer[8] = (byte) (sendSeq >> 8);
                    outBuffer[9] = (byte) sendSeq;
                    outBuffer[10] = (byte) (recvSeq >> 8);
                    outBuffer[11] = (byte) recvSeq;
                    outBuffer[12] = (byte) 0x80;
                    outBuffer[13] = 8;
                    outBuffer[14] = 0;
                    outBuffer[15] = 0;
                    outBuffer[16] = 0;
                    outBuffer[17] = 0;
                    outBuffer[18] = 0;
                    outBuffer[19] = 11;
                    outBuffer[20] = (byte) 0x80;
                    outBuffer[21] = 8;
                    outBuffer[22] = 0;
                    outBuffer[23] = 0;
                    outBuffer[24] = 0;
                    outBuffer[25] = 14;
                    outBuffer[26] = (byte) (localSessionId >> 8);
                    outBuffer[27] = (byte) localSessionId;
                    sendToProxyChannel(outBuffer, 28, true);
                    sendSeq++;
                    l2tpState = 3;
                    break;
                }
                log.logWarning("ICRQ message lacks assigned session ID AVP");
                rc = RC_ERROR;
                break;

            case 3:
                log.logDebug("Expecting ICCN");
                if (messageType != 12) {
                    log.logWarning("Unexpected L2TP message type ", messageType, " (expected ICCN)");
                    break;
                }
                // ICCN must be exactly 40 bytes.
                if (packetLength != 40) {
                    log.logWarning("Unexpected length of ICCN message");
                    rc = RC_ERROR;
                    break;
                }
                // Zero-length acknowledgement
                outBuffer[0] = (byte) 0xc8;
                outBuffer[1] = 2;
                outBuffer[2] = 0;
                outBuffer[3] = 12;
                outBuffer[4] = (byte) (remoteTunnelId >> 8);
                outBuffer[5] = (byte) remoteTunnelId;
                outBuffer[6] = (byte) (remoteSessionId >> 8);
                outBuffer[7] = (byte) remoteSessionId;
                outBuffer[8] = (byte) (sendSeq >> 8);
                outBuffer[9] = (byte) sendSeq;
                outBuffer[10] = (byte) (recvSeq >> 8);
                outBuffer[11] = (byte) recvSeq;
                sendToProxyChannel(outBuffer, 12, true);
                // State 4 lets data frames through. System DNS is captured now, without the
                // interface check, because the IPCP Naks may need it; failure ends the pass.
                l2tpState = 4;
                log.logInfo("L2TP session is up");
                if (!saveSystemDnsSettings(false))
                    rc = RC_ERROR;
                break;

            case 4:
                log.logDebug("Expecting StopCCN or CDN");
                // In state 4 only StopCCN and CDN are acted on; other types are logged and
                // ignored.
                if ((messageType != 14) && (messageType != 4)) {
                    log.logWarning("Unexpected L2TP message type ", messageType, " (expected StopCCN or CDN)");
                    break;
                }
                // Zero-length acknowledgement
                outBuffer[0] = (byte) 0xc8;
                outBuffer[1] = 2;
                outBuffer[2] = 0;
                outBuffer[3] = 12;
                outBuffer[4] = (byte) (remoteTunnelId >> 8);
                outBuffer[5] = (byte) remoteTunnelId;
                outBuffer[6] = (byte) (remoteSessionId >> 8);
                outBuffer[7] = (byte) remoteSessionId;
                outBuffer[8] = (byte) (sendSeq >> 8);
                outBuffer[9] = (byte) sendSeq;
                outBuffer[10] = (byte) (recvSeq >> 8);
                outBuffer[11] = (byte) recvSeq;
                sendToProxyChannel(outBuffer, 12, true);
                // State 5 also tells runHandlerLoop not to send its own StopCCN when the pass
                // ends.
                l2tpState = 5;
                log.logInfo("Peer terminated L2TP");
                rc = RC_END_SESSION;
                break;

            // States above 4 ignore every control message.
            default:
                log.logWarning("Ignoring L2TP packet with message type ", messageType);
                break;
        }

        return rc;
    }

    /* ---------------------------------------------------------------
     * Sleeping in milliseconds
     * --------------------------------------------------------------- */

    private void sleepMillis(int millis) {
        // An interrupt ends the sleep early and is only logged; the thread's interrupt status
        // stays cleared.
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            log.logWarning("Error sleeping", e);
        }
    }

    /* ---------------------------------------------------------------
     * Send packet to communication partner via the proxy channel
     * --------------------------------------------------------------- */

    private int sendToProxyChannel(byte[] buf, int length, boolean log2hex) {
        // Sends length bytes from offset 0 of buf to the last recorded peer through tunWriteProxy
        // and the para* fields, returning length or -1. Nothing can be sent before a datagram has
        // been received from the peer.
        int rc;

        log.logDebug("Sending ", length, " bytes to proxy channel");

        // Optionally log to debug log
        if (log2hex)
            log.logHexDump(buf, length);

        // A peer address is needed
        if ((peerAddress == null) || (peerPort < 0)) {
            log.logWarning("Sending to proxy channel requires peer address");
            return -1;
        }

        // Send to proxy channel
        paraAddrData = peerAddress.getAddress();
        paraAddrLen  = paraAddrData.length;
        paraPort     = peerPort;
        paraBuffData = buf;
        paraBuffOff  = 0;
        paraBuffLen  = length;

        rc = tunWriteProxy();

        if (rc < 0) {
            log.logWarning("Error sending ", length, " bytes to proxy channel");
            return -1;
        }

        return length;
    }

    /* ---------------------------------------------------------------
     * Validate proxy socket port
     * --------------------------------------------------------------- */

    private boolean validateProxyPort(int port) {
        log.logDebug("Validating port ", port);

        FileReader fr = null;
        BufferedReader br = null;
        String line;
        boolean validated = false;

        try {
            log.logDebug("Opening UDP status file");
            fr = new FileReader("/proc/net/udp");
            br = new BufferedReader(fr);

            while (true) {
                line = br.readLine();
                if (line == null) {
                    log.logDebug("End of UDP status file reached");
                    log.logDebug("Port not validated");
                    break;
                }

                // Lines start with spaces, so splitting yields an empty first token; that is why
                // 14 tokens are expected, with the local address at index 2 and the uid at index
                // 8. Lines of another shape are skipped.
                String[] tokens = line.split(" +");

                // There are 14 fields on a UDP status line
                if (tokens.length != 14) {
                    log.logDebug("Skipping line ", line);
                    continue;
                }

                String localAddress = tokens[2];
                String remoteAddress = tokens[3];
                String userId = tokens[8];
                log.logDebug("Local address is ", localAddress, ", remote address is ", remoteAddress, ", user ID is ", userId);

                // We expect 127.0.0.1
                if ((localAddress.length() != 13) || (!localAddress.startsWith("0100007F:"))) {
                    log.logDebug("Skipping local address ", localAddress);
                    continue;
                }

                // We expect 127.0.0.1
                if ((remoteAddress.length() != 13) || (!remoteAddress.startsWith("0100007F:"))) {
                    log.logDebug("Skipping remote address ", remoteAddress);
                    continue;
                }

                // Get remote port in hex
                String remotePortString = remoteAddress.substring(9);
                log.logDebug("Parsing remote port string ", remotePortString);

                int remotePort;
                try {
                    remotePort = Integer.parseInt(remotePortString, 16);
                    log.logDebug("Remote port is ", remotePort);
                }
                catch (NumberFormatException e) {
                    log.logWarning("Error parsing remote port string ", remotePortString, e);
                    continue;
                }

                // We expect the tunnel port
                if (remotePort != 1701) {
                    // 1701 is the port run() binds the proxy channel to, so the sender must be
                    // connected to this proxy.
                    log.logDebug("Skipping remote port ", remotePort);
                    continue;
                }

                // Get local port in hex
                String localPortString = localAddress.substring(9);
                log.logDebug("Parsing local port string ", localPortString);

                int localPort;
                try {
                    localPort = Integer.parseInt(localPortString, 16);
                    log.logDebug("Local port is ", localPort);
                }
                catch (NumberFormatException e) {
                    log.logWarning("Error parsing local port string ", localPortString, e);
                    continue;
                }

                // We expect the port that just sent data
                if (localPort != port) {
                    // The port under test must be the sender's own local port.
                    log.logDebug("Skipping local port ", localPort);
                    continue;
                }

                // Get user ID
                log.logDebug("Parsing user ID ", userId);

                int uid;
                try {
                    uid = Integer.parseInt(userId);
                    log.logDebug("User ID is ", uid);
                }
                catch (NumberFormatException e) {
                    log.logWarning("Error parsing user ID ", userId, e);
                    continue;
                }

                // We expect a system user
                if (uid >= 2000) {
                    // uids of 2000 and above are refused, as the log states; the search goes on in
                    // case another line matches.
                    log.logWarning("User ID ", uid, " is not a system user");
                    continue;
                }

                log.logDebug("Port validated");
                validated = true;
                break;
            }
        }
        catch (IOException e) {
            // Unlike a completed search without a match, a read error accepts the port.
            log.logWarning("Error reading from UDP status file", e);

            // The port is accepted if the status file cannot be read
            validated = true;
        }
        finally {
            // Closing the BufferedReader also closes the FileReader it wraps.
            log.logDebug("Closing UDP status file");
            if (br != null) {
                try {br.close();} catch (IOException e) {log.logWarning("Error closing buffered reader", e);}
            } else if (fr != null) {
                try {fr.close();} catch (IOException e) {log.logWarning("Error closing file reader", e);}
            }
        }

        return validated;
    }

    /* ---------------------------------------------------------------
     * Receive packet from communication partner via the proxy channel
     * --------------------------------------------------------------- */

    private int receiveFromProxyChannel(byte[] b, int capacity) {
        // Reads one datagram into b via tunReadProxy and returns its length, or -1 on a read error
        // or a sender port that fails the checks. Before safePort is pinned, each sender port is
        // validated and stored as safePortCandidate; afterwards only safePort passes. An accepted
        // non-empty datagram sets peerAddress and peerPort, the target of every reply.
        int rc;
        byte[] peerAddressData;
        InetAddress addr;
        int port;

        try {
            log.logDebug("Receiving from proxy channel");

            // A fresh 16-byte array per call, large enough for IPv6; paraAddrLen tells how many
            // bytes were filled.
            paraAddrData = new byte[16];
            paraAddrLen  = -1;
            paraPort     = -1;
            paraBuffData = b;
            paraBuffOff  = 0;
            paraBuffLen  = capacity;

            // Call native code to do the job
            rc = tunReadProxy();

            if (rc < 0) {
                log.logWarning("Error receiving from proxy channel");
                return -1;
            }
    
            log.logDebug("Creating peer address and port");
    
            // Copy peer address (4 octets or 16 octets)
            if (paraAddrData.length == paraAddrLen)
                peerAddressData = paraAddrData;
            else {
                // getByAddress below accepts only 4 or 16 bytes and throws UnknownHostException,
                // an IOException, for other lengths, which the catch turns into -1.
                log.logDebug("Copying peer address");
                peerAddressData = new byte[paraAddrLen];
                System.arraycopy(paraAddrData, 0, peerAddressData, 0, paraAddrLen);
            }
    
            // Get InetAddress object for peer address
            addr = InetAddress.getByAddress(peerAddressData);
            port = paraPort;
            log.logDebug("Peer address is ", addr.getHostAddress(), ":", port);

            // Check port if we do not have one yet
            if (safePort < 0) {
                // Each validated sender replaces the candidate, so the SCCRQ handled next pins the
                // port of the datagram that carried it.
                log.logDebug("Safe port is not yet set");
    
                // Validate port
                if (!validateProxyPort(port))
                    return -1;

                // Remember port as safe port candidate
                log.logDebug("New safe port is ", port);
                safePortCandidate = port;
            }
            else if (port != safePort) {
                log.logDebug("Rejecting invalid proxy packet");
                return -1;
            }

            log.logDebug("Received ", rc, " bytes");
            // Hex dumps cover everything except plain IP data frames, protocol 33, and PAP frames,
            // which carry the password.
            if ((rc < 10) ||
                (b[0] != 0) || (b[1] != 2) || (b[6] != (byte) 0xff) ||
                                               (b[7] != 3) ||
                                               (b[8] != 0) ||
                                               (b[9] != 33))
            {
                // PAP packets carry the password and are not dumped
                if ((rc < 10) || (b[8] != (byte) 0xc0) || (b[9] != 0x23))
                    log.logHexDump(b, rc);
            }

            // Record peer address and proxy port if not zero-length packet
            if (rc > 0) {
                // A zero-length datagram leaves the recorded peer unchanged; runHandlerLoop treats
                // a return of 0 as a wake-up.
                log.logDebug("Recording peer address");
                peerAddress = addr;
                peerPort    = port;
            }

            return rc;
        }
        catch (IOException e) {
            log.logWarning("Error receiving from proxy channel", e);
            return -1;
        }
    }

    /* ---------------------------------------------------------------
     * Send packet to communication partner via the system TUN device
     * --------------------------------------------------------------- */

    private int sendToSysTunDevice(byte[] buf, int length) {
        // Writes the IP packet that starts at offset 10 of buf; length is the IP length, without
        // the 10 header bytes. Returns length, or -1 when there is no device or the write fails.
        int rc;

        log.logDebug("Sending ", length, " bytes to system TUN device");

        if (sysTunDescriptor == null) {
            log.logWarning("Sending without system TUN device");
            return -1;
        }

        rc = tunWriteSysTun(buf, 10, length);

        if (rc < 0) {
            log.logWarning("Error sending ", length, " bytes to system TUN device");
            return -1;
        }

        return length;
    }

    /* ---------------------------------------------------------------
     * Set routes through ipd
     * --------------------------------------------------------------- */

    private boolean setIpdRoutes() {
        // Sends three route commands to the ipd socket server: flush table vpn, add a host route
        // to localAddr over ppp0 with source remoteAddr, and add a default route via localAddr.
        // Each step runs only after the previous one succeeded; without the socket file the method
        // succeeds without doing anything.
        boolean success = true;

        log.logDebug("Setting ipd routes");

        // Check if the ipd socket exists
        File ipdSocket = new File("/dev/socket/ipd");
        if (!ipdSocket.exists()) {
            log.logDebug("No ipd socket found");
            return true;
        }

        // Flush ipd routes
        log.logDebug("Flushing routes");
        if (tunSendServer("/dev/socket/ipd", "/system/bin/ip ro flush table vpn") < 0) {
            log.logWarning("Error flushing ipd routes");
            success = false;
        }
        else {
            String localAddress  = formatIpAddress(localAddr);
            String remoteAddress = formatIpAddress(remoteAddr);

            // Add peer route
            log.logDebug("Adding peer route to ", localAddress);
            if (tunSendServer("/dev/socket/ipd", "/system/bin/ip ro add " + localAddress +
                                                           " dev ppp0 src " + remoteAddress +
                                                           " table vpn") < 0) {
                log.logWarning("Error adding peer route to ", localAddress);
                success = false;
            }
            else {

                // Add default route
                log.logDebug("Adding default route via ", localAddress);
                if (tunSendServer("/dev/socket/ipd", "/system/bin/ip ro add default via " + localAddress +
                                                               " dev ppp0 table vpn") < 0) {
                    log.logWarning("Error adding default route via ", localAddress);
                    success = false;
                }
            }
        }

        return success;
    }

    /* ---------------------------------------------------------------
     * Proxy service method
     * --------------------------------------------------------------- */

    private void runHandlerLoop() {
        
        // Runs one handler pass. It resets all session state, then loops on tunSelect until a
        // stop, restart, test-mode or auto-start change, a Lite time or negotiation timeout, a
        // dead helper process, a TUN failure, or a protocol result other than RC_OK. On the way
        // out it closes the TUN device, sends a StopCCN if an L2TP peer is known and did not end
        // the session, and stops vpnClient if it was started.
        log.logInfo("Entering proxy handler");

        // Declarations
        int selectMillis;
        int selectResult;

        long currentTime, startTime, localStartTime;
        int timeDiff;
        int currentDayCount, currentHourCount;
        long liteInfoFileTimeout;
        long proxyCheckTimeout;
        File liteInfoFile;

        // Variable initializations

        localAddr = testSrcAddr;
        // On SDK 14+ the test addresses form a /30; on older SDKs they form a /32.
        remoteAddr = testDstAddr;
        if (isIcsOrLater())
            prefixLength = 30;
        else
            prefixLength = 32;
        vpnDnsServer = null;
        searchDomain = null;
        systemDnsServer = null;
        currentDnsServer = null;
        mtu = DEFAULT_MTU;
        // A single default route is used until renegotiateTunnel supplies a route list.
        routeList = new LinkedList<String>();
        routeList.add("0.0.0.0/0");

        sendSeq            = 0;
        recvSeq            = 0;
        localTunnelId      = 0;
        remoteTunnelId     = 0;
        localSessionId     = 0;
        remoteSessionId    = 0;
        l2tpState          = 0;

        lcpState           = 0;
        lcpAckState        = 0;
        lcpLastId          = -1;

        papState           = 0;
        peerId             = null;
        peerPassword       = null;

        ipcpState          = 0;
        ipcpAckState       = 0;
        ipcpLastId         = -1;

        peerAddress        = null;
        // A port of -1 and a null peerAddress block sendToProxyChannel until the client sends
        // something.
        peerPort           = -1;

        blockedSince         = 0;
        proxyState           = PROXY_STATE_IDLE;
        stateTime            = 0;

        localInterfaceIndex   = -1;
        localInterfaceAddress = "";

        renegotiationCount = 0;
        restartRequested   = false;
        // Unpinning lets the next SCCRQ pin a new source port.
        safePort             = -1;
        safePortCandidate    = -1;

        upByteCount       = 0;
        downByteCount     = 0;

        // Set up service loop

        log.logDebug("Entering service loop");

        // localStartTime 0 means there is no earlier Lite sample, so the first check charges
        // nothing; the two timeouts at 0 make the first iteration run the checks at once.
        localStartTime = 0;
        liteInfoFileTimeout = 0;
        proxyCheckTimeout = 0;

        // A single failed VPN status check is tolerated
        boolean vpnStatusOk = true;

        // Any exception inside the loop is caught below and ends the pass; the exit steps still
        // run afterwards.
        try {
            while (true) {
                
                if (stopRequested) {
                    log.logInfo("Stop requested");
                    break;
                }
                
                if (restartRequested) {
                    log.logInfo("Restart requested");
                    break;
                }
    
                // Auto start is enabled only with a default route and the CAPTURE flag, and
                // enabling it ends the pass so run() can call startNativeVpn. Without a route the
                // request stays pending and is checked again on each iteration.
                if (autoStartRequested && !autoStartActive) {
                    log.logDebug("Auto start change requested");
                    String localIf = tunGetLocalInterface();
                    if ((localIf != null) && !localIf.endsWith(":255.255.255.255")) {
                        log.logDebug("Default route found");
                        if ((proxyFlags & PROXY_FLAG_CAPTURE) != 0) {
                            log.logInfo("Enabling auto start");
                            autoStartActive = true;
                            break;
                        }
                        log.logDebug("Ignoring auto start change request");
                        autoStartRequested = false;
                    }
                    else {
                        log.logDebug("No default route found");
                    }
                }

                // Any test mode change ends the pass, so the next pass starts from reset state;
                // entering test mode always begins in the local phase.
                if (testModeRequested != testMode) {
                    log.logDebug("Test mode changed");
                    testMode = testModeRequested;
                    if (testMode) {
                        log.logInfo("Test mode enabled");
                        testPhase = PROXY_TEST_LOCAL;
                        break;
                    }
                    log.logInfo("Test mode disabled");
                    break;
                }
    
                currentTime = SystemClock.elapsedRealtime();

                // The timed block runs at most every PROXY_CHECK_INTERVAL, but only when tunSelect
                // returns, so it can run up to one select timeout late.
                if (currentTime > proxyCheckTimeout) {
    
                    log.logDebug("Time to check");

                    // Lite checking
                    if (liteVersion && (proxyState >= PROXY_STATE_TUNNEL_UP)) {
                        // Lite time is charged only while the proxy is up; days are counted in
                        // local time using the offset taken at startup.
                        log.logDebug("Checking proxy time");
    
                        // Get new time
                        startTime = System.currentTimeMillis();
    
                        // Compute new day count
                        currentDayCount  = (int) ((startTime + timeZoneOffset) / 86400000);
    
                        // A day count greater than the stored one restores the full 3600000 ms.
                        // startTime is set back to localStartTime, keeping the reference time, so
                        // the span since the last sample is charged at the next check instead of
                        // being skipped.
                        log.logDebug("Day count is ", currentDayCount);
    
                        // Check if it is a new day
                        if (currentDayCount > dayCount) {
                            log.logDebug("New day detected");
    
                            // Start all over again, keeping the previous reference time
                            timeLeft   = 3600000;
                            dayCount = currentDayCount;
                            startTime = localStartTime;
                        }
                        else {
                            log.logDebug("No new day detected");
    
                            // Calculate time remaining for today
                            if (localStartTime > 0) {
                                // Charges the wall-clock time since the previous sample, e.g.
                                // samples 2000 ms apart take 2000 ms from timeLeft; changes of the
                                // system clock are charged as well.
                                timeDiff = (int) (startTime - localStartTime);
                                log.logDebug("Time difference is ", timeDiff);
                                timeLeft -= timeDiff;
                                log.logDebug("Remaining time is ", timeLeft);
    
                                // Check if time has expired for today
                                if (timeLeft < 0) {
                                    currentHourCount = (int) (((startTime + timeZoneOffset) % 86400000) / 3600000);
                                    log.logWarning("No remaining time for today, day count is ", currentDayCount, " (", dayCount, "), hour count is ", currentHourCount, ", time zone offset is ", timeZoneOffset);
                                    timeLeft = 0;
                                    // Exhausted time clamps timeLeft to 0 and ends the pass. A new
                                    // pass starts from IDLE, so Lite checks pause until the proxy
                                    // is up again.
                                    break;
                                }
                            }
                            else {
                                log.logDebug("No time difference calculated");
                            }
                        }
    
                        // Store remaining time and current date every two minutes
                        if (currentTime > liteInfoFileTimeout) {
                            log.logDebug("Time to write Lite info file");
    
                            // The file is rewritten in full with the same two-int layout the
                            // constructor reads; a write failure is only logged, and the write is
                            // tried again two minutes later.
                            liteInfoFile = new File(filesDirPath, LITE_INFO_FILE);
                            log.logDebug("Storing Lite info file ", liteInfoFile.getAbsolutePath());

                            FileOutputStream fos = null;
                            DataOutputStream dos = null;

                            try {
                                log.logDebug("Opening Lite info file");
                                fos = new FileOutputStream(liteInfoFile);
                                dos = new DataOutputStream(fos);

                                log.logDebug("Writing Lite info file, day count is ", dayCount, ", time left is ", timeLeft);

                                dos.writeInt(timeLeft);
                                dos.writeInt(dayCount);
                            }
                            catch (IOException e) {
                                log.logWarning("Error writing Lite info file ", liteInfoFile.getAbsolutePath(), e);
                            }
                            finally {
                                if (dos != null) {
                                    log.logDebug("Closing data output stream");
                                    try {dos.close();} catch (IOException e) {log.logWarning("Error closing data output stream", e);}
                                } else if (fos != null) {
                                    log.logDebug("Closing file output stream");
                                    try {fos.close();} catch (IOException e) {log.logWarning("Error closing file output stream", e);}
                                }
                            }

                            // Check again in two minutes
                            liteInfoFileTimeout = currentTime + PROXY_LITE_INFO_INTERVAL;
                        }
    
                        // Remember time for next check
                        localStartTime = startTime;
                    }

                    // The next check is due PROXY_CHECK_INTERVAL after this one started.
                    proxyCheckTimeout = currentTime + PROXY_CHECK_INTERVAL;
    
                    // On SDK 14+ NEGOTIATE and RESTART are settled here by building a new system
                    // TUN device with the current addresses, DNS, MTU and routes. On older SDKs
                    // the PPP exchange makes progress, and this block only enforces the
                    // negotiation timeout.
                    if ((proxyState == PROXY_STATE_NEGOTIATE) || (proxyState == PROXY_STATE_RESTART)) {

                        if (isIcsOrLater()) {
                            log.logDebug("Updating system TUN device");

                            // Get tunnel addresses and DNS server
                            String localAddress = formatIpAddress(localAddr);
                            String remoteAddress = formatIpAddress(remoteAddr);
                            log.logDebug("Tunnel addresses are ", localAddress, " and ", remoteAddress);

                            String dnsServer;
                            if (vpnDnsServer == null) {
                                log.logDebug("Using system DNS server");
                                dnsServer = formatIpAddress(systemDnsServer);
                            }
                            else {
                                log.logDebug("Using VPN DNS server");
                                dnsServer = formatIpAddress(vpnDnsServer);
                            }

                            // Close previous system TUN device, if any
                            if (sysTunDescriptor != null) {
                                log.logDebug("Closing previous system TUN device");
                                try {
                                    // The native side is given -1 before the descriptor is closed,
                                    // so it is not left holding a closed descriptor number. A
                                    // failing close ends the pass, and finally clears the field
                                    // either way.
                                    tunSetSysTun(-1);
                                    sysTunDescriptor.close();
                                } catch (IOException e) {
                                    log.logWarning("Error closing previous system TUN device", e);
                                    break;
                                } finally {
                                    sysTunDescriptor = null;
                                }
                            } else {
                                log.logDebug("No previous system TUN device");
                            }
    
                            // Create new system TUN device
                            log.logDebug("Creating system TUN device");
                            // formatIpAddress above needs systemDnsServer set when no VPN DNS
                            // server is known, which beginNegotiation ensures; createTun returns
                            // null on failure, which ends the pass.
                            sysTunDescriptor = TunService.createTun(localAddress, remoteAddress, prefixLength, dnsServer, searchDomain, mtu, routeList);
                            if (sysTunDescriptor == null) {
                                log.logWarning("Error creating system TUN device");
                                break;
                            }
    
                            // Store system TUN device file descriptor
                            log.logDebug("Setting system TUN device file descriptor");
                            tunSetSysTun(sysTunDescriptor.getFd());
    
                            // Mark L2TP session as up, with fixed remote identifiers
                            l2tpState  = 4;
                            // There is no L2TP peer on SDK 14+, so the session is marked up with
                            // fixed non-zero remote IDs, which sendUdpTestPacket requires. The
                            // local IDs stay 0, matching the header that the TUN read path writes.
                            remoteTunnelId = 12;
                            remoteSessionId = 34;
                            peerId = "";
                            peerPassword = "";
    
                            // Start VPN client if needed
                            if (proxyState < PROXY_STATE_TUNNEL_WAIT) {
                                // From NEGOTIATE the client is started; from RESTART after a
                                // renegotiation the proxy is marked up. TUNNEL_WAIT can only show
                                // up here when requestTunnelReset changed the state from another
                                // thread after the check above.
                                log.logDebug("VPN client needs to be started");
                                if (!startVpnClient())
                                    break;
                            }
                            else if (proxyState == PROXY_STATE_TUNNEL_WAIT) {
                                log.logDebug("Reset detected, not marking proxy as up");
                            }
                            else {
                                log.logInfo("Proxy is up");
                                proxyState = PROXY_STATE_TUNNEL_UP;
                            }
                        }
                        else {
                            // Calculate negotiation time so far
                            timeDiff = (int) (currentTime - stateTime) / 1000;
                            // Whole seconds are compared, e.g. 20999 ms counts as 20 and has not
                            // timed out, while 21000 ms and more has.
                            log.logDebug("Negotiation started ", timeDiff, " sec ago");
    
                            // Check timeout
                            if (timeDiff > PROXY_NEGOTIATION_TIMEOUT) {
                                log.logWarning("Negotiation timeout");
                                break;
                            }
                        }
                    }
    
                    // Once the client is started, the local interface is watched at each check.
                    // The first reading is only recorded; later changes notify vpnClient, and an
                    // index of 0 or less means the interface went down.
                    if (proxyState >= PROXY_STATE_TUNNEL_WAIT) {
    
                        // Check local interface
                        String localIf = tunGetLocalInterface();
                        if (localIf != null) {
                            // Split string and extract interface index and address
                            log.logDebug("Local interface string is ", localIf);
                            String[] localInterfaceParams = localIf.split(":");
                            // A malformed interface string makes parseInt throw, and the catch
                            // around the loop then ends the pass.
                            int index = Integer.parseInt(localInterfaceParams[0]);
                            boolean localChange = false;
                            if (localInterfaceIndex != index) {
                                log.logDebug("Local interface changed to #", index);
                                localChange = true;
                            }
                            if (!localInterfaceAddress.equals(localInterfaceParams[2])) {
                                log.logDebug("Local address changed to ", localInterfaceParams[2]);
                                localChange = true;
                            }
                            if (localChange) {
                                log.logDebug("Local interface changes detected");
                                if (localInterfaceIndex >= 0) {
                                    if (index > 0) {
                                        log.logInfo("Interface change [", localIf, "], notifying VPN client process");
                                        vpnClient.onInterfaceChange(true);
                                        if (isIcsOrLater()) {
                                            log.logDebug("Updating saved system DNS settings");
                                            // On SDK 14+ the saved system DNS is re-read for the
                                            // new interface, so bypassed DNS follows the network
                                            // change; on failure the old address is kept.
                                            if (!saveSystemDnsSettings(true)) {
                                                log.logWarning("Error while updating saved system DNS settings");
                                            }
                                        }
                                    } else {
                                        log.logInfo("Interface went down, notifying VPN client process");
                                        vpnClient.onInterfaceChange(false);
                                    }
                                }
                                localInterfaceIndex   = index;
                                localInterfaceAddress = localInterfaceParams[2];
                            }
                            else {
                                log.logDebug("No local interface changes detected");
                            }
                        }
                    }

                    // Check SOCKS proxy and bypass
                    log.logDebug("Checking SOCKS proxy process");
                    // exitValue throws IllegalThreadStateException while the process runs, so
                    // reaching the next line means it has exited. run() starts both processes
                    // before every pass, so the fields are non-null here.
                    try {
                        int exitValue = socksProcess.exitValue();
                        log.logWarning("SOCKS proxy process died with exit value ", exitValue);
                        socksProcess = null;
                        break;
                    }
                    catch (IllegalThreadStateException e) {
                        log.logDebug("SOCKS proxy process is alive");
                    }

                    log.logDebug("Checking bypass process");
                    try {
                        int exitValue = bypassProcess.exitValue();
                        log.logWarning("Bypass process died with exit value ", exitValue);
                        bypassProcess = null;
                        break;
                    }
                    catch (IllegalThreadStateException e) {
                        log.logDebug("Bypass process is alive");
                    }

                    if (proxyState >= PROXY_STATE_TUNNEL_UP) {
                        log.logDebug("Proxy is up");

                        // Before SDK 14 the vpn.status property is polled while the proxy is up;
                        // the second reading other than ok in the same pass ends it, since
                        // vpnStatusOk is never set back to true.
                        if (!isIcsOrLater()) {
                            String status = tunGetProperty("vpn.status");
                            log.logDebug("Connection status is ", status);
                            if (!status.equals("ok")) {
                                if (!vpnStatusOk) {
                                    log.logInfo("Peer terminated VPN connection");
                                    break;
                                }
                                log.logDebug("Peer may have terminated VPN connection");
                                vpnStatusOk = false;
                            }
                        }
                    }
                    else if (proxyState < PROXY_STATE_RESTART) {
                        log.logDebug("No pending renegotiation");
                    }
                    else if ((ipcpState == 3) && (ipcpAckState == 1)) {
                        // In RESTART with IPCP complete in both directions, the proxy goes up at
                        // once when no VPN DNS server was given. Otherwise it waits until net.dns1
                        // shows the VPN server, sending a start intent to the platform VPN service
                        // at each check in the meantime. Routes through ipd are set when the proxy
                        // goes up.
                        if (vpnDnsServer == null) {
                            log.logInfo("No VPN DNS server, proxy is up");
                            proxyState = PROXY_STATE_TUNNEL_UP;

                            // Set routes through ipd
                            if (!setIpdRoutes()) {
                                log.logInfo("Error setting ipd routes");
                                break;
                            }
                        }
                        else {
                            // Wait for the VPN DNS server to be set
                            InetAddress dnsAddr;
                            String newDns, curDns;

                            try {
                                dnsAddr = InetAddress.getByAddress(vpnDnsServer);
                            }
                            catch (UnknownHostException e) {
                                log.logWarning("Error parsing VPN DNS address", e);
                                break;
                            }

                            newDns = dnsAddr.getHostAddress();
                            curDns = tunGetProperty("net.dns1");
                            log.logDebug("Comparing DNS server ", newDns, " - ", curDns);
                            if (!curDns.equals(newDns)) {
                                log.logDebug("DNS server is not yet set");
                                try {
                                    log.logDebug("Keeping VPN service alive");
                                    Intent vpnServiceIntent = new Intent("android.net.vpn.SERVICE");
                                    context.startService(vpnServiceIntent);
                                }
                                catch (Throwable e) {
                                    log.logWarning("Error keeping VPN service alive", e);
                                }
                            }
                            else {
                                log.logInfo("DNS server set, proxy is up");
                                proxyState = PROXY_STATE_TUNNEL_UP;

                                // Set routes through ipd
                                if (!setIpdRoutes()) {
                                    log.logInfo("Error setting ipd routes");
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        log.logDebug("IPCP is not yet up");
                    }
                }

                // Wait for data or timeout

                selectMillis = ((proxyState == PROXY_STATE_NEGOTIATE) || (proxyState == PROXY_STATE_RESTART))
                               ? PROXY_NEGOTIATE_SELECT_TIMEOUT
                               : PROXY_SELECT_TIMEOUT;

                // Waits are shortened to 1 s during negotiation and restart, so the timed checks
                // run promptly.
                selectResult = tunSelect(selectMillis);

                if (selectResult < 0) {
                    // Select failed, wait before retrying
                    sleepMillis(3000);
                    // After a failed select the loop pauses 3 s and starts over, including the
                    // flag checks.
                    continue;
                }

                // Tunnel socket is active

                if ((selectResult & 2) != 0) {

                    // Reads to offset 10 of tunBuffer, leaving room for the 10-byte header used on
                    // older SDKs; up to 4990 bytes fit.
                    readCount = tunRead(tunBuffer, 10, tunBuffer.length - 10);

                    // Trigger detection
                    if ((readCount == 3) && (tunBuffer[10] == 0x54) && (tunBuffer[11] == 0x52) && (tunBuffer[12] == 0x47)) {
                        // A 3-byte packet with this fixed content is the wake-up from tunTrigger
                        // and carries no data.
                        log.logDebug("Received trigger packet");
                    }
                    else if (readCount >= 0) {

                        log.logDebug("Read ", readCount, " bytes from tunnel socket");

                        boolean forward;
        
                        // Same forwarding rule as for client packets in processPpp, except that
                        // DNS is recognised by its source port, since these packets are responses.
                        if ((proxyFlags & PROXY_FLAG_FORWARD) != 0) {
                            log.logDebug("Forward flag is set");
                            forward = true;
                        }
                        else if (proxyState < PROXY_STATE_TUNNEL_WAIT) {
                            log.logDebug("Client not yet started");
                            forward = false;
                        }
                        else if (proxyState >= PROXY_STATE_TUNNEL_UP) {
                            log.logDebug("Proxy is up");
                            forward = true;
                        }
                        else if (checkBypass(tunBuffer, readCount, true) >= BYPASS_SYSTEM) {
                            log.logDebug("Packet from bypass source");
                            forward = true;
                        }
                        else {
                            log.logDebug("Packet not from bypass source and proxy is not up");
                            forward = false;
                        }
        
                        if (!forward) {
                            log.logDebug("Dropping packet");
                        }
                        else {

                            log.logDebug("Forwarding packet");
                            downByteCount += readCount;
    
                            if (testMode && (testPhase == PROXY_TEST_LOCAL)) {
                                log.logDebug("Checking for NAT");
    
                                if (readCount < 40) {
                                    log.logDebug("No NAT for tiny packet of ", readCount, " bytes");
                                }
                                else if ((tunBuffer[10] & 0xf0) != 0x40) {
                                    log.logDebug("No NAT for non-IPv4 packet");
                                }
                                else if ((tunBuffer[10] & 0x0f) != 5) {
                                    log.logDebug("No NAT for packet with IP options");
                                }
                                else if ((tunBuffer[22] != 127) ||
                                         (tunBuffer[23] !=   0) ||
                                         (tunBuffer[24] !=   0) ||
                                         (tunBuffer[25] !=   1))
                                {
                                    log.logDebug("No NAT for packet with unexpected source address");
                                }
                                else if (((tunBuffer[16] & 0x3f) != 0) ||
                                         ( tunBuffer[17]        != 0))
                                {
                                    log.logDebug("No NAT for fragmented packet");
                                }
                                else if ((tunBuffer[19] != PROTO_TCP) && (tunBuffer[19] != PROTO_UDP)) {
                                    log.logDebug("No NAT for protocol number ", tunBuffer[19] & 0xff);
                                }
                                else {
                                    log.logDebug("Applying NAT");
    
                                    int protocol = tunBuffer[19] & 0xff;
                                    int offset, oldChecksum, newChecksum;
    
                                    int oldValue[] = new int[2];
                                    // The new source words are testSrcAddr as two big-endian
                                    // 16-bit values.
                                    int newValue[] = { ((testSrcAddr[0] & 0xff) << 8) | (testSrcAddr[1] & 0xff),
                                                       ((testSrcAddr[2] & 0xff) << 8) | (testSrcAddr[3] & 0xff) };
    
                                    // Collect old value for checksum calculation
                                    oldValue[0] = ((tunBuffer[22] & 0xff) << 8) | (tunBuffer[23] & 0xff);
                                    oldValue[1] = ((tunBuffer[24] & 0xff) << 8) | (tunBuffer[25] & 0xff);
    
                                    // Set source address
                                    tunBuffer[22] = testSrcAddr[0];
                                    tunBuffer[23] = testSrcAddr[1];
                                    tunBuffer[24] = testSrcAddr[2];
                                    tunBuffer[25] = testSrcAddr[3];
    
                                    // Adjust IP header checksum, offset 20
                                    offset = 20;
                                    // The IP header checksum is at buffer offset 20. The TCP and
                                    // UDP checksums at 46 and 36 also cover the source address
                                    // through the pseudo header, so all of them get the same
                                    // delta.
                                    oldChecksum = ((tunBuffer[offset + 0] & 0xff) << 8) | (tunBuffer[offset + 1] & 0xff);
                                    newChecksum = checksumDeltaArrays(oldChecksum, oldValue, newValue);
                                    tunBuffer[offset + 0] = (byte) (newChecksum >> 8);
                                    tunBuffer[offset + 1] = (byte) newChecksum;
    
                                    // Adjust UDP or TCP checksum
                                    if (protocol == PROTO_UDP) {
                                        offset = 36;
                                        oldChecksum = ((tunBuffer[offset + 0] & 0xff) << 8) | (tunBuffer[offset + 1] & 0xff);
                                        newChecksum = checksumDeltaArrays(oldChecksum, oldValue, newValue);
                                        if (newChecksum == 0)
                                            newChecksum = 0xffff;
                                        tunBuffer[offset + 0] = (byte) (newChecksum >> 8);
                                        tunBuffer[offset + 1] = (byte) newChecksum;
                                    }
                                    else {
                                        offset = 46;
                                        oldChecksum = ((tunBuffer[offset + 0] & 0xff) << 8) | (tunBuffer[offset + 1] & 0xff);
                                        newChecksum = checksumDeltaArrays(oldChecksum, oldValue, newValue);
                                        tunBuffer[offset + 0] = (byte) (newChecksum >> 8);
                                        tunBuffer[offset + 1] = (byte) newChecksum;
                                    }

                                    log.logDebug("NAT complete");
                                }
                            }
    
                            // Correct DNS response
                            int bypassTarget = checkBypass(tunBuffer, readCount, true);
                            if ((bypassTarget == BYPASS_VPN) || (bypassTarget == BYPASS_SYSTEM)) {
    
                                log.logDebug("Correcting response source address");
                                rewriteDnsPacket(tunBuffer, readCount, REWRITE_SOURCE);
    
                                // Remove IPv6 records in DNS response if option is set
                                if ((proxyFlags & PROXY_FLAG_FILTER_IPV6) != 0) {
                                    log.logDebug("Removing IPv6 records from response");
                                    sanitizeDnsResponse(tunBuffer, readCount);
                                }
                                else {
                                    log.logDebug("Keeping IPv6 records in response");
                                }
                            }
    
                            // Tunnel to client
                            if (isIcsOrLater()) {
                                sendToSysTunDevice(tunBuffer, readCount);
                            }
                            else {
                                // Write L2TP data and PPP header
                                tunBuffer[0] = 0;
                                tunBuffer[1] = 2;
                                tunBuffer[2] = (byte) (remoteTunnelId >> 8);
                                tunBuffer[3] = (byte) remoteTunnelId;
                                tunBuffer[4] = (byte) (remoteSessionId >> 8);
                                tunBuffer[5] = (byte) remoteSessionId;
                                tunBuffer[6] = (byte) 0xff;
                                tunBuffer[7] = 3;
                                tunBuffer[8] = 0;
                                tunBuffer[9] = 33;
                                sendToProxyChannel(tunBuffer, readCount + 10, false);
                            }
                        }
                    }
                }
        
                // Proxy socket or system TUN device is active

                if ((selectResult & 1) != 0) {

                    if (isIcsOrLater()) {
                        int received;

                        log.logDebug("Receiving from system TUN device");
                        if (sysTunDescriptor == null) {
                            log.logWarning("Receiving without system TUN device");
                            received = -1;
                        }
                        else {
                            received = tunReadSysTun(inBuffer, 10, inBuffer.length - 10);
                            if (received < 0) {
                                log.logWarning("Error receiving from system TUN device");
                                received = -1;
                            }
                            else {
                                log.logDebug("Received ", received, " bytes");
                            }
                        }
                        packetLength = received;

                        // Prepend L2TP data and PPP header
                        inBuffer[0] = 0;
                        inBuffer[1] = 2;
                        inBuffer[2] = (byte) (localTunnelId >> 8);
                        inBuffer[3] = (byte) localTunnelId;
                        inBuffer[4] = (byte) (localSessionId >> 8);
                        inBuffer[5] = (byte) localSessionId;
                        inBuffer[6] = (byte) 0xff;
                        inBuffer[7] = 3;
                        inBuffer[8] = 0;
                        inBuffer[9] = 33;
                        packetLength += 10;
                    }
                    else {
                        packetLength = receiveFromProxyChannel(inBuffer, inBuffer.length);
                    }

                    if (packetLength == 0) {
                        log.logDebug("Received trigger packet");
                        continue;
                    }

                    if ((packetLength > 0) && (processL2tp() != RC_OK))
                        break;
                }
            }

        } catch (Throwable e) { log.logWarning("Uncaught exception", e); }


        // Close system TUN device, if any
        if (isIcsOrLater() && (sysTunDescriptor != null)) {
            log.logInfo("Closing system TUN device");
            try {
                tunSetSysTun(-1);
                sysTunDescriptor.close();
            }
            catch (IOException e) {
                log.logWarning("Error closing system TUN device", e);
            }
            sysTunDescriptor = null;
        }
        else {
            log.logDebug("No system TUN device to close");
        }

        // Terminate L2TP connection if there was one
        if (!isIcsOrLater() && (l2tpState != 5) && (peerAddress != null) && (peerPort >= 0)) {
            log.logInfo("Terminating L2TP");

            outBuffer[0] = (byte) 0xc8;
            outBuffer[1] = 0x02;
            outBuffer[2] = 0x00;
            outBuffer[3] = 0x24;
            outBuffer[4] = (byte) (remoteTunnelId >> 8);
            outBuffer[5] = (byte) remoteTunnelId;
            outBuffer[6] = (byte) (remoteSessionId >> 8);
            outBuffer[7] = (byte) remoteSessionId;
            outBuffer[8] = (byte) (sendSeq >> 8);
            outBuffer[9] = (byte) sendSeq;
            outBuffer[10] = (byte) (recvSeq >> 8);
            outBuffer[11] = (byte) recvSeq;
            outBuffer[12] = (byte) 0x80;
            outBuffer[13] = 0x08;
            outBuffer[14] = 0x00;
            outBuffer[15] = 0x00;
            outBuffer[16] = 0x00;
            outBuffer[17] = 0x00;
            outBuffer[18] = 0x00;
            outBuffer[19] = 0x04;
            outBuffer[20] = (byte) 0x80;
            outBuffer[21] = 0x08;
            outBuffer[22] = 0x00;
            outBuffer[23] = 0x00;
            outBuffer[24] = 0x00;
            outBuffer[25] = 0x09;
            outBuffer[26] = (byte) (localTunnelId >> 8);
            outBuffer[27] = (byte) localTunnelId;
            outBuffer[28] = (byte) 0x80;
            outBuffer[29] = 0x08;
            outBuffer[30] = 0x00;
            outBuffer[31] = 0x00;
            outBuffer[32] = 0x00;
            outBuffer[33] = 0x01;
            outBuffer[34] = 0x00;
            outBuffer[35] = 0x00;

            try {
                sendToProxyChannel(outBuffer, 36, true);
            }
            catch (Throwable e) {
                log.logWarning("Error terminating L2TP", e);
            }
        }
        else {
            log.logDebug("No L2TP to terminate");
        }

        // Stop VPN client if there is one
        if (proxyState >= PROXY_STATE_TUNNEL_WAIT) {
            log.logInfo("Stopping VPN client");
            vpnClient.stop();
        }
        else {
            log.logDebug("No VPN client to stop");
        }

        // Leave
        log.logInfo("Leaving proxy handler");
    }

    /* ---------------------------------------------------------------
     * Clean up after service finishes or is stopped
     * --------------------------------------------------------------- */

    private void cleanUp() {

        log.logDebug("Cleaning up");

        // Close proxy channel
        if (proxyChannel != null) {
            log.logDebug("Closing proxy channel");
            try {
                proxyChannel.close();
            }
            catch (Throwable t) {
                log.logWarning("Error closing proxy channel", t);
            }
            proxyChannel = null;
        }
        else {
            log.logDebug("No proxy channel to close");
        }

        // Close system TUN device, if any
        if (sysTunDescriptor != null) {
            log.logDebug("Closing system TUN device");
            try {
                tunSetSysTun(-1);
                sysTunDescriptor.close();
            }
            catch (Throwable t) {
                log.logWarning("Error closing system TUN device", t);
            }
            sysTunDescriptor = null;
        }
        else {
            log.logDebug("No system TUN device to close");
        }

        // Destroy SOCKS proxy and bypass
        log.logDebug("Killing SOCKS proxy and bypass");
        External.getInstance(context);
        External.kill(filesDirPath + "/proxy", Feat.SIGNAL_SIGTERM);
        External.kill(filesDirPath + "/bypass", Feat.SIGNAL_SIGTERM);
        sleepMillis(1000);
        if (socksProcess != null) {
            log.logDebug("Destroying SOCKS proxy");
            try {
                socksProcess.destroy();
            }
            catch (Throwable t) {
                log.logWarning("Error destroying SOCKS proxy", t);
            }
            socksProcess = null;
        }
        else {
            log.logDebug("No SOCKS proxy to destroy");
        }
        if (bypassProcess != null) {
            log.logDebug("Destroying bypass");
            try {
                bypassProcess.destroy();
            }
            catch (Throwable t) {
                log.logWarning("Error destroying bypass", t);
            }
            bypassProcess = null;
        }
        else {
            log.logDebug("No bypass to destroy");
        }

        // Destroy logcat
        if (logcatProcess != null) {
            log.logDebug("Destroying logcat");

            try {
                logcatProcess.destroy();
            }
            catch (Throwable t) {
                log.logWarning("Error destroying logcat", t);
            }
            logcatProcess = null;
        }

        // Close tunnel socket
        if (tunnelSocketOpen) {
            tunClose();
            tunnelSocketOpen = false;
        }
        else {
            log.logDebug("No tunnel socket to close");
        }
    }

    /* ---------------------------------------------------------------
     * Proxy thread execution
     * --------------------------------------------------------------- */

    @Override
    public void run() {
        boolean ok;
        DatagramSocket proxySocket;
        int bufferSize;
        InetAddress addr;
        List cmdList;

        log.logDebug("Executing proxy thread");

        // Initialize variables before setup
        sysTunDescriptor = null;
        tunSetSysTun(-1);
        proxyChannel     = null;
        socksProcess      = null;
        bypassProcess     = null;
        logcatProcess     = null;
        tunnelSocketOpen = false;

        // Set up proxy channel
        while (!isIcsOrLater() && (!stopRequested)) {
            try {
                log.logDebug("Resolving proxy socket address");
                addr = InetAddress.getByName("127.0.0.1");

                log.logDebug("Creating proxy channel");
                proxyChannel = DatagramChannel.open();

                log.logDebug("Getting proxy socket");
                proxySocket = proxyChannel.socket();

                log.logDebug("Binding socket");
                proxySocket.bind(new InetSocketAddress(addr, 1701));

                log.logDebug("Setting socket buffer sizes");

                proxySocket.setSendBufferSize(INITIAL_SEND_BUFFER_SIZE);
                proxySocket.setReceiveBufferSize(INITIAL_RECEIVE_BUFFER_SIZE);

                bufferSize = proxySocket.getSendBufferSize();
                log.logDebug("Send buffer size is ", bufferSize, " bytes");

                bufferSize = proxySocket.getReceiveBufferSize();
                log.logDebug("Receive buffer size is ", bufferSize, " bytes");

                break;
            }
            catch (IOException e) {
                log.logWarning("Error setting up proxy channel", e);

                // Clean up
                cleanUp();

                // Wait before retrying
                sleepMillis(5000);
            }
        }

        // Open tunnel socket
        if (tunOpen() < 0) {
            cleanUp();
            return;
        }
        tunnelSocketOpen = true;

        // Extract support files
        External external = External.getInstance(context);

        ok = external.copyAsset("iperf", 505) >= 0;
        if (!ok) {
            cleanUp();
            return;
        }
 
        ok = external.copyAsset("proxy", 505) >= 0;
        if (!ok) {
            cleanUp();
            return;
        }
 
        ok = external.copyAsset("bypass", 505) >= 0;
        if (!ok) {
            cleanUp();
            return;
        }

        // Launch logcat
        log.logDebug("Killing logcat");
        External.kill("logcat", Feat.SIGNAL_SIGTERM);

        log.logDebug("Starting logcat");
        cmdList = new ArrayList();
        cmdList.add("logcat");
        cmdList.add("mtpd:v");
        cmdList.add("pppd:v");
        cmdList.add("ip-up-vpn:v");
        cmdList.add("VpnService:v");
        cmdList.add("VpnServiceBinder:v");
        cmdList.add("VpnSettings:v");
        cmdList.add("SProxy_mtpd:v");
        cmdList.add("ipd:v");
        // Include NetUtils output when bit 4 is set in either log mask
        if (((Logger.getLogcatMask() | Logger.getMemoryMask()) & 4) != 0)
            cmdList.add("NetUtils:v");
        cmdList.add("Vpn:v");
        cmdList.add("VpnJni:v");
        cmdList.add("*:s");
        logcatProcess = external.runProcess(null,
                                          (String[]) cmdList.toArray(new String[0]),
                                          true,
                                          null,
                                          null,
                                          null);

        if (logcatProcess == null)
            log.logWarning("Error starting logcat");

        // Entering handler loop
        log.logDebug("Entering handler loop");

        while (!stopRequested) {

            // Start SOCKS proxy if not already started
            if (socksProcess == null) {
                log.logDebug("Starting SOCKS proxy");
                socksProcess = external.runProcess(null,
                                               new String[] {filesDirPath + "/proxy", filesDirPath},
                                               false,
                                               null,
                                               null,
                                               null);
    
                if (socksProcess == null) {
                    log.logWarning("Error starting SOCKS proxy");
                    break;
                }
            }
    
            // Start bypass if not already started
            if (bypassProcess == null) {
                log.logDebug("Starting bypass");
                bypassProcess = external.runProcess(null,
                                               new String[] {filesDirPath + "/bypass", filesDirPath},
                                               false,
                                               null,
                                               null,
                                               null);
    
                if (bypassProcess == null) {
                    log.logWarning("Error starting bypass");
                    break;
                }
            }

            // Run proxy service loop
            runHandlerLoop();

            // Wait before starting over again
            sleepMillis(1000);

            if (autoStartActive) {
                log.logDebug("Processing auto start");
    
                ok = startNativeVpn(Feat.EMPTY_STRING, Feat.EMPTY_STRING);

                if (!ok) {
                    log.logWarning("Error processing auto start");
    
                    autoStartRequested = false;
                    autoStartActive    = false;
                }
            }    

        }

        // Clean up
        cleanUp();

        // Leave
        log.logDebug("Leaving proxy thread");
    }

    /* ---------------------------------------------------------------
     * Start proxy
     * --------------------------------------------------------------- */

    protected final boolean startProxy(VpnClient clientArg, boolean liteNativeArg, int flagsArg) {
        log.logInfo("Starting proxy (lite is ", liteNativeArg, ", flags are ", describeFlags(flagsArg), ")");
        if (proxyThread != null) {
            log.logWarning("Proxy already running");
            return false;
        }

        // Execute proxy thread
        stopRequested = false;        
        vpnClient = clientArg;
        liteVersion = liteNativeArg;
        proxyFlags = flagsArg;
        proxyThread = new Thread(this, "proxy");
        proxyThread.start();

        return true;
    }

    /* ---------------------------------------------------------------
     * Stop proxy
     * --------------------------------------------------------------- */

    protected final boolean stopProxy() {
        log.logInfo("Stopping proxy");
        if (proxyThread == null) {
            log.logWarning("Proxy already stopped");
            return false;
        }
        
        // Terminate proxy thread
        stopRequested = true;
        sendTriggerPacket();
        try {proxyThread.join();} catch (InterruptedException e) {log.logWarning("Error waiting for proxy thread", e);}
        proxyThread = null;

        // Delete proxy thread references
        vpnClient = null;

        // Success
        return true;
    }

    /* ---------------------------------------------------------------
     * Restart service loop
     * --------------------------------------------------------------- */

    protected final void requestHandlerRestart() {
        log.logInfo("Requesting proxy handler restart");
        restartRequested = true;
        sendTriggerPacket();
    }

    /* ---------------------------------------------------------------
     * Reset tunnel
     * --------------------------------------------------------------- */

    protected final boolean requestTunnelReset() {
        log.logInfo("Requesting tunnel reset");

        if (proxyState < PROXY_STATE_RESTART) {
            log.logWarning("Unexpected reset request");
            return false;
        }

        // Remember reset
        proxyState = PROXY_STATE_TUNNEL_WAIT;
        return true;
    }

    /* ---------------------------------------------------------------
     * Format an IPv4 address
     * --------------------------------------------------------------- */

    private static String formatIpAddress(byte[] addr) {
        return new StringBuffer().append(addr[0] & 0xff).append('.')
                                 .append(addr[1] & 0xff).append('.')
                                 .append(addr[2] & 0xff).append('.')
                                 .append(addr[3] & 0xff).toString();
    }

    /* ---------------------------------------------------------------
     * Renegotiate tunnel
     * --------------------------------------------------------------- */

    protected final boolean renegotiateTunnel(byte[] newLocalAddr,
                                              byte[] newRemoteAddr,
                                              int newPrefixLength,
                                              byte[] vpnDns,
                                              String searchDom,
                                              int newMtu,
                                              List newRouteList)
    {
        log.logDebug("Requesting tunnel renegotiation");

        if (proxyState != PROXY_STATE_TUNNEL_WAIT) {
            log.logWarning("Unexpected renegotiation request");
            return false;
        }

        // For ICS or above we accept any change
        if (isIcsOrLater()) {
            log.logInfo("Accepting ICS renegotiation request");
        }
        else {
            // Accept first renegotiation request
            if (renegotiationCount == 0) {
                log.logInfo("Accepting first renegotiation request");
            }
            else {
                log.logDebug("Detecting changes");
                boolean change = false;
                boolean rejectChange = false;
    
                if (Arrays.equals(newLocalAddr, localAddr))
                    log.logDebug("Local address unchanged [", formatIpAddress(newLocalAddr), "]");
                else {
                    log.logDebug("Local address changed from ", formatIpAddress(localAddr), " to ", formatIpAddress(newLocalAddr));
                    change = true;
                }
    
                if (Arrays.equals(newRemoteAddr, remoteAddr))
                    log.logDebug("Remote address unchanged [", formatIpAddress(newRemoteAddr), "]");
                else {
                    log.logDebug("Remote address changed from ", formatIpAddress(remoteAddr), " to ", formatIpAddress(newRemoteAddr));
                    change = true;
                }
    
                if (newMtu == mtu)
                    log.logDebug("MTU unchanged [", newMtu, "]");
                else {
                    log.logDebug("MTU changed from ", mtu, " to ", newMtu);
                    change = true;
                }
    
                if (vpnDnsServer == null) {
                    log.logDebug("Currently no VPN DNS server");
                    if (vpnDns == null)
                        log.logDebug("No change - no VPN DNS server requested");
                    else {
                        log.logDebug("Change - VPN DNS server requested");
                        change = true;
                        rejectChange = true;
                    }
                }
                else {
                    log.logDebug("VPN DNS server is currently ", formatIpAddress(vpnDnsServer));
                    if (vpnDns == null) {
                        log.logDebug("Change - no VPN DNS server requested");
                        change = true;
                        rejectChange = true;
                    }
                    else if (!Arrays.equals(vpnDns, vpnDnsServer)) {
                        log.logDebug("Change - requested VPN DNS server is ", formatIpAddress(vpnDns));
                        change = true;
                        rejectChange = true;
                    }
                    else {
                        log.logDebug("No change - no new VPN DNS server");
                    }
                }
    
                // Nothing changed
                if (!change) {
                    log.logInfo("Skipping renegotiation");
                    proxyState = PROXY_STATE_TUNNEL_UP;
                    return true;
                }
    
                // Reject changes of the VPN DNS server
                log.logDebug("Evaluating changes");
                if (rejectChange) {
                    log.logWarning("Parameters changed, rejecting renegotiation request");
                    return false;
                }
    
                // Accept change
                log.logInfo("Accepting renegotiation request");
            }
        }

        // Remember information
        renegotiationCount++;
        localAddr     = newLocalAddr;
        remoteAddr    = newRemoteAddr;
        prefixLength = newPrefixLength;
        vpnDnsServer      = vpnDns;
        searchDomain  = searchDom;
        mtu           = newMtu;
        routeList     = newRouteList;

        // Reset state variables
        lcpState    = 0;
        lcpAckState = 0;
        lcpLastId   = -1;
        papState    = 0;
        peerId      = null;
        peerPassword  = null;
        ipcpState    = 0;
        ipcpAckState = 0;
        ipcpLastId   = -1;
        proxyState   = PROXY_STATE_RESTART;
        stateTime   = SystemClock.elapsedRealtime();

        if (isIcsOrLater()) {
            // Issue trigger to recreate the TUN device
            sendTriggerPacket();
        }
        else {
            // Restart LCP with a Terminate-Ack
            log.logDebug("Restarting LCP");
            outBuffer[0] = 0;
            outBuffer[1] = 2;
            outBuffer[2] = (byte) (remoteTunnelId >> 8);
            outBuffer[3] = (byte) remoteTunnelId;
            outBuffer[4] = (byte) (remoteSessionId >> 8);
            outBuffer[5] = (byte) remoteSessionId;
            outBuffer[6] = (byte) 0xff;
            outBuffer[7] = 3;
            outBuffer[8] = (byte) 0xc0;
            outBuffer[9] = 0x21;
            outBuffer[10] = 6;
            outBuffer[11] = (byte) nextId();
            outBuffer[12] = 0;
            outBuffer[13] = 4;
            sendToProxyChannel(outBuffer, 14, true);
        }

        return true;
    }

    /* ---------------------------------------------------------------
     * Set test mode
     * --------------------------------------------------------------- */

    protected final void setTestMode(boolean flag) {
        log.logDebug("Requesting test mode switch");
        testModeRequested = flag;
        sendTriggerPacket();
    }

    /* ---------------------------------------------------------------
     * Set test phase
     * --------------------------------------------------------------- */

    protected final void setTestPhase(int phase) {
        log.logDebug("Setting test phase to ", phase);
        testPhase = phase;
    }

    /* ---------------------------------------------------------------
     * Set credentials
     * --------------------------------------------------------------- */

    protected final void setCredentials(String username, String password) {
        this.peerId = username;
        this.peerPassword = password;
    }

    /* ---------------------------------------------------------------
     * Finalize tunnel
     * --------------------------------------------------------------- */

    protected final boolean finalizeTunnel() {
        log.logDebug("Finalizing tunnel");
        if (proxyState != PROXY_STATE_TUNNEL_UP) {
            log.logWarning("Unexpected test VPN client start request");
            return false;
        }

        // Set configuration name
        vpnClient.setConfigName(peerId);

        // Start VPN client
        if (!vpnClient.start(peerId, peerPassword, peerPassword)) {
            log.logWarning("Error starting VPN client");
            return false;
        }
        proxyState = PROXY_STATE_TUNNEL_WAIT;
        return true;
    }

    /* ---------------------------------------------------------------
     * Check status
     * --------------------------------------------------------------- */

    protected final boolean isProxyUp() {
        return proxyState >= PROXY_STATE_TUNNEL_UP;
    }

    protected final boolean isTunnelStarted() {
        return proxyState >= PROXY_STATE_TUNNEL_WAIT;
    }

    protected final boolean isAutoStartAllowed() {
        if (autoStartActive) {
            log.logDebug("Auto start active");
            return proxyState <= PROXY_STATE_TUNNEL_WAIT;
        }
        else {
            return proxyState <= PROXY_STATE_IDLE;
        }
    }

    /* ---------------------------------------------------------------
     * Return byte counts
     * --------------------------------------------------------------- */

    protected final int[] getByteCounts() {
        log.logDebug("Up count is ", upByteCount, ", down count is ", downByteCount);
        return new int[] {upByteCount, downByteCount};
    }

    /* ---------------------------------------------------------------
     * Return time left
     * --------------------------------------------------------------- */

    protected final int getTimeLeft() {
        if (!liteVersion) {
            // Data not available in non-Lite version
            log.logDebug("Commercial version does not use time left");
            return -1;
        }

        // Return time left
        log.logDebug("Time left is ", timeLeft);
        return timeLeft;
    }

    /* ---------------------------------------------------------------
     * Describe proxy flags
     * --------------------------------------------------------------- */

    private static String describeFlags(int flags) {
        // Check for empty set
        if (flags == 0)
            return "[none]";

        // Describe set
        StringBuffer s = new StringBuffer();

        if ((flags & PROXY_FLAG_CAPTURE) != 0)
            s.append("PROXY_FLAG_CAPTURE");
        if ((flags & PROXY_FLAG_FORWARD) != 0) {
            if (s.length() > 0)
                s.append(", ");
            s.append("PROXY_FLAG_FORWARD");
        }
        if ((flags & PROXY_FLAG_FILTER_IPV6) != 0) {
            if (s.length() > 0)
                s.append(", ");
            s.append("PROXY_FLAG_FILTER_IPV6");
        }

        return s.toString();
    }

    /* ---------------------------------------------------------------
     * Set filter IPv6 flag
     * --------------------------------------------------------------- */

    protected final synchronized void setFilterIpv6Flag() {
        log.logDebug("Setting flags ", describeFlags(PROXY_FLAG_FILTER_IPV6));

        // Set flag
        int flags = proxyFlags;
        int newFlags = flags | PROXY_FLAG_FILTER_IPV6;

        log.logDebug("Set flags ", describeFlags(flags ^ newFlags));
        proxyFlags = newFlags;
    }

    /* ---------------------------------------------------------------
     * Clear filter IPv6 flag
     * --------------------------------------------------------------- */

    protected final synchronized void clearFilterIpv6Flag() {
        log.logDebug("Clearing flags ", describeFlags(PROXY_FLAG_FILTER_IPV6));

        // Clear flag
        int flags = proxyFlags;
        int newFlags = flags & ~PROXY_FLAG_FILTER_IPV6;

        log.logDebug("Cleared flags ", describeFlags(flags ^ newFlags));
        proxyFlags = newFlags;
    }

    /* ---------------------------------------------------------------
     * Check if device is running ICS or above
     * --------------------------------------------------------------- */

    protected static boolean isIcsOrLater() {
        // Return based on SDK level
        int sdkLevel = Build.VERSION.SDK_INT;
        return (sdkLevel >= 14);
    }

    /* ---------------------------------------------------------------
     * Check if device is a Honeycomb tablet
     * --------------------------------------------------------------- */

    protected final boolean isTablet() {
        // Check SDK level
        int sdkLevel = Build.VERSION.SDK_INT;
        if ((sdkLevel < 11) || isIcsOrLater()) {
            log.logDebug("Tablet check, SDK version is ", sdkLevel, ": ICS or Gingerbread or earlier");
            return false;
        }
        else {
            log.logDebug("Tablet check, SDK version is ", sdkLevel, ": Honeycomb");
            return true;
        }
    }

    /* ---------------------------------------------------------------
     * Begin negotiation of the tunnel
     * --------------------------------------------------------------- */

    protected final boolean beginNegotiation() {
        // Save system DNS settings
        if (!saveSystemDnsSettings(false))
            return false;

        // Progress proxy state
        if (testMode && (testPhase == PROXY_TEST_LOCAL)) {
            Test.getInstance(context).onTunnelNegotiating();
        }
        proxyState = PROXY_STATE_NEGOTIATE;
        sendTriggerPacket();
        return true;
    }

    /* ---------------------------------------------------------------
     * Handle VPN broadcast
     * --------------------------------------------------------------- */

    protected final boolean handleVpnBroadcast(Intent intent) {
        log.logDebug("Handling broadcast, checking action");

        // Get action
        String action = intent.getAction();
        if (!action.equals("vpn.connectivity")) {
            log.logDebug("Action mismatch (", action, ")");

            // Ignore other actions
            return false;
        }

        // Get profile name
        log.logDebug("Checking VPN profile name");
        Bundle bundle = intent.getExtras();
        String profileName = bundle.getString("profile_name");
        if (!profileName.equals("Helper")) {
            log.logDebug("VPN profile name mismatch (", profileName, ")");

            // Ignore other profiles
            return false;
        }

        // Get VPN state
        log.logDebug("Parsing VPN state");
        String connectionState;

        try {
            Class vpnStateClass = Class.forName("android.net.vpn.VpnState");
            Method vpnStateGetStringMethod = vpnStateClass.getMethod("toString");
            connectionState = (String) vpnStateGetStringMethod.invoke(bundle.get("connection_state"));
        }
        catch (Exception e) {
            log.logWarning("Error parsing VPN state", e);
            return false;
        }

        // Check VPN state
        log.logDebug("Checking VPN state");
        if (!connectionState.equals("IDLE")) {
            log.logDebug("VPN state mismatch (", connectionState, ")");

            // Ignore everything but idle messages
            return false;
        }

        // VPN idle message received
        log.logDebug("VPN idle message received, requesting auto start");
        autoStartRequested = true;
        sendTriggerPacket();

        return true;
    }

    /* ---------------------------------------------------------------
     * Start native VPN
     * --------------------------------------------------------------- */

    private boolean startNativeVpn(String username, String password) {
        log.logDebug("Managing L2TP connection");

        if (isTablet() || isIcsOrLater()) {
            // Honeycomb or later does not support native VPN
            log.logDebug("Honeycomb or later not supported");
            return true;
        }

        log.logDebug("Loading native VPN classes");

        Class vpnManagerClass, vpnServiceStubClass, vpnProfileClass, l2tpProfileClass;

        try {
            vpnManagerClass = Class.forName("android.net.vpn.VpnManager");
            vpnProfileClass = Class.forName("android.net.vpn.VpnProfile");
            vpnServiceStubClass = Class.forName("android.net.vpn.IVpnService$Stub");
            l2tpProfileClass = Class.forName("android.net.vpn.L2tpProfile");
        }
        catch (Exception e) {
            log.logWarning("Error loading native VPN classes", e);
            return false;
        }

        log.logDebug("Retrieving native VPN methods");

        Constructor vpnManagerConstructor;
        Method vpnManagerStartVpnServiceMethod, vpnManagerBindVpnServiceMethod;
        Method vpnServiceStubAsInterfaceMethod, connectMethod, disconnectMethod, checkStatusMethod;
        Method l2tpProfileSetServerNameMethod, l2tpProfileSetNameMethod, l2tpProfileSetIdMethod;

        try {
            vpnManagerConstructor            = vpnManagerClass.getConstructor(Context.class);
            vpnManagerStartVpnServiceMethod  = vpnManagerClass.getMethod("startVpnService");
            vpnManagerBindVpnServiceMethod   = vpnManagerClass.getMethod("bindVpnService", ServiceConnection.class);

            vpnServiceStubAsInterfaceMethod  = vpnServiceStubClass.getMethod("asInterface", IBinder.class);
            connectMethod                    = vpnServiceStubClass.getMethod("connect", vpnProfileClass, String.class, String.class);
            disconnectMethod                 = vpnServiceStubClass.getMethod("disconnect");
            checkStatusMethod                = vpnServiceStubClass.getMethod("checkStatus", vpnProfileClass);

            l2tpProfileSetServerNameMethod   = l2tpProfileClass.getMethod("setServerName", String.class);
            l2tpProfileSetNameMethod         = l2tpProfileClass.getMethod("setName", String.class);
            l2tpProfileSetIdMethod           = l2tpProfileClass.getMethod("setId", String.class);
        }
        catch (Exception e) {
            log.logWarning("Error retrieving native VPN method", e);
            return false;
        }

        log.logDebug("Instantiating native VPN classes");

        Object vpnManager, l2tpProfile;

        try {
            vpnManager = vpnManagerConstructor.newInstance(context);
            l2tpProfile = l2tpProfileClass.newInstance();
        }
        catch (Exception e) {
            log.logWarning("Error instantiating native VPN classes", e);
            return false;
        }

        try {
            log.logDebug("Initializing native L2TP profile");
            l2tpProfileSetIdMethod.invoke(l2tpProfile, "SampleTunnelHelper");
            l2tpProfileSetNameMethod.invoke(l2tpProfile, "Helper");
            l2tpProfileSetServerNameMethod.invoke(l2tpProfile, "localhost");

            log.logDebug("Starting native VPN service");
            vpnManagerStartVpnServiceMethod.invoke(vpnManager);

            NativeVpnServiceConnection connection =
                    new NativeVpnServiceConnection(this,
                                                 vpnServiceStubAsInterfaceMethod,
                                                 vpnServiceStubClass,
                                                 username,
                                                 password,
                                                 disconnectMethod,
                                                 connectMethod,
                                                 l2tpProfile,
                                                 checkStatusMethod);

            log.logDebug("Binding VPN service");
            boolean ok = (Boolean) vpnManagerBindVpnServiceMethod.invoke(vpnManager, connection);

            if (!ok) {
                log.logWarning("Error binding native VPN service");
                return false;
            }

            log.logDebug("Bound VPN service");
            return true;
        }
        catch (Exception e) {
            log.logWarning("Error invoking native VPN methods", e);
            return false;
        }
    }

    /* ---------------------------------------------------------------
     * Auto-start VPN service
     * --------------------------------------------------------------- */

    protected final boolean autoStartVpn(String username, String password) {
        if (autoStartActive) {
            log.logDebug("Auto start is active");

            if (proxyState == PROXY_STATE_TUNNEL_WAIT) {
                log.logDebug("L2TP is up, starting VPN client");
                if (!vpnClient.start(peerId, peerPassword, peerPassword)) {
                    log.logWarning("Error starting VPN client");
                    return false;
                }
                autoStartRequested = false;
                autoStartActive = false;
                return true;
            }

            log.logDebug("L2TP is not up");
            autoStartRequested = false;
            autoStartActive = false;
        } 

        // Start native VPN
        return startNativeVpn(username, password);
    }

    protected final void startNativeVpnNow() {
        startNativeVpn(null, null);
    }
}
