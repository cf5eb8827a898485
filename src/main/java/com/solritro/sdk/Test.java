/*
 * Runs a fixed sequence of twenty platform and connectivity checks on its own thread and records a
 * pass, fail or not-run result for each one, reporting every step to an optional TestListener.
 * startTest launches run(), which drives a state machine in which the state number is also the
 * index into the results array. Local checks and packet tests move the state forward themselves.
 * The connect and tunnel states only poll until onTunnelNegotiating and onTunnelUp, called from
 * another thread, move the state on. During the packet tests, inspectPacket and receiveIntercepted
 * share the clientPort, serverPort, state and interceptedPacket fields with the test thread, and
 * setting stopRequested ends the loop at its next check.
 */
package com.solritro.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

// This class implements the test functionality.
public class Test implements Runnable {

    // Number of tests.
    private static final int TESTS_COUNT = 20;

    // State numbers, also used as test numbers.
    private static final int STATE_PREPARE            =  0;
    /**
     * The relative order of these values matters to run(): the proxy-down check applies to every
     * state above STATE_TUNNEL except STATE_VPN_TUNNEL. Each stage names its successor explicitly
     * through beginTest, so the sequence is not derived by adding one.
     */
    private static final int STATE_IPV6               =  1;
    private static final int STATE_RPFILTER           =  2;
    private static final int STATE_SYSTEMVPN          =  3;
    private static final int STATE_CONNECT            =  4;
    private static final int STATE_TUNNEL             =  5;
    /**
     * States 6 to 8, 9 to 11 and 12 to 14 must stay contiguous and in PING, DOWN, UP order,
     * because inspectPacket and receiveIntercepted check membership with range comparisons against
     * the first and last value of each group.
     */
    private static final int STATE_UDP_INTERCEPT_PING =  6;
    private static final int STATE_UDP_INTERCEPT_DOWN =  7;
    private static final int STATE_UDP_INTERCEPT_UP   =  8;
    private static final int STATE_UDP_BYPASS_PING    =  9;
    private static final int STATE_UDP_BYPASS_DOWN    = 10;
    private static final int STATE_UDP_BYPASS_UP      = 11;
    private static final int STATE_TCP_BYPASS_PING    = 12;
    private static final int STATE_TCP_BYPASS_DOWN    = 13;
    private static final int STATE_TCP_BYPASS_UP      = 14;
    private static final int STATE_DNS1               = 15;
    private static final int STATE_HTTP_REQUEST1      = 16;
    private static final int STATE_VPN_TUNNEL         = 17;
    private static final int STATE_DNS2               = 18;
    private static final int STATE_HTTP_REQUEST2      = 19;

    // Result values.
    private static final int RESULT_NOT_RUN = 0;
    /**
     * The final tally in run() switches on exactly these three values, so any other value stored
     * in results would be counted in none of its totals.
     */
    private static final int RESULT_PASS    = 1;
    private static final int RESULT_FAIL    = 2;

    // Packet size.
    private static final int PACKET_SIZE = 1000;

    // Size of socket buffers.
    private static final int SOCKET_SIZE = 10000;

    // Time-out in seconds.
    private static final int TIMEOUT_SECONDS = 10;

    // Link-local IP address of the test server.
    private static final byte[] serverAddress = { (byte)169, (byte)254, (byte)19, (byte)73 };

    // Test instance singleton.
    private static Test instance = null;

    // Routine for getting the test singleton.
    protected static synchronized Test getInstance(Context context) {
        // Synchronized so that two callers racing on first use cannot create two instances. Later
        // calls ignore their context argument and return the instance built with the first one.
        if (instance == null) {
            instance = new Test(context);
        }
        return instance;
    }

    // Reference to application/service context.
    private Context context;

    // Flag selecting the TUN/VPN confirmation checks instead of the PPPoX/property table checks.
    private boolean useModernChecks;

    // Logger object.
    Logger logger;

    // Current state.
    private int state;

    // Start time of current state in milliseconds.
    private long stateStartTime;

    // Array of results.
    private int[] results;

    // Listener for test results.
    TestListener listener;

    // Packet arrived for interception test.
    private volatile byte[] interceptedPacket;

    // Flag indicating whether network-dependent test are enabled.
    private boolean networkTestsEnabled;

    // Constructor.
    private Test(Context context) {
        logger = new Logger(context, hashCode(), "Test", 1 << 18, 1 << 17, 1 << 16);
        this.context = context;
        // A null thread is what startTest reads as "no test running", and a null listener makes
        // every callback site skip its notification.
        listener = null;
        thread = null;
        // Make sure the proxy singleton exists.
        Proxy.getInstance(context);
        // The modern or legacy choice is fixed once for the singleton's lifetime. run() reads it
        // in STATE_PREPARE and STATE_SYSTEMVPN to pick between the TUN/VPN checks and the
        // PPPoX/property-table checks.
        useModernChecks = Proxy.isIcsOrLater();
    }

    // Routine for beginning a test.
    private void beginTest(int testId, int progressPercent) {
        // May run on the test thread or on the thread calling onTunnelNegotiating/onTunnelUp.
        // run() reads state on its next loop pass and measures stage timeouts from stateStartTime,
        // so every new stage gets a fresh timeout window. Stages without packet progress pass -1
        // as progressPercent, and packet stages pass 0.
        logger.logDebug("Starting test [", testId, "]");
        state = testId;
        stateStartTime = SystemClock.elapsedRealtime();
        if (listener != null) {
            logger.logDebug("Invoking test start listener");
            listener.testStart(testId, progressPercent);
        }
    }

    // Routine for recording a test result.
    private void recordResult(int testId, int result, int progressPercent) {
        // Writes into the array that run() allocates, so it is only valid once run() has started,
        // and testId must be below TESTS_COUNT. The listener is told synchronously on the calling
        // thread, which is the connect/tunnel callback thread for those two results.
        logger.logDebug("Setting result [", testId, "] to ",
                result);
        results[testId] = result;
        if (listener != null) {
            logger.logDebug("Invoking test result listener");
            listener.testResult(testId, result, progressPercent);
        }
    }

    // Test routine for PPPoX sockets check.
    protected final int checkPppox() {
        // The native probe signals success with any non-negative return value. In STATE_PREPARE a
        // failure here stops the whole run.
        logger.logInfo("Testing PPPoX");
        int result;
        if (testPppoxSocket() >= 0) {
            logger.logDebug("Test passed");
            result = RESULT_PASS;
        } else {
            logger.logWarning("PPPoX sockets not supported");
            result = RESULT_FAIL;
        }
        return result;
    }

    // Test routine for IPv6 check.
    protected final int checkIpv6() {
        // IPv6 support is inferred only from whether these proc files exist, not from their
        // contents, and the first hit ends the search. Later stages use this result: the three TCP
        // bypass tests and the first HTTP request run only when it passed.
        logger.logInfo("Testing IPv6");
        int result = RESULT_FAIL;
        String[] paths = {
            "/proc/net/ipv6_route",
            "/proc/net/tcp6",
            "/proc/net/udp6"
        };

        // Try all files. Pass the test if one of the files exists.
        for (String path :  paths) {
            logger.logDebug("Testing file ", path);
            File file = new File(path);
            if (file.exists()) {
                logger.logDebug("File exists, test passed");
                result = RESULT_PASS;
                break;
            }
        }
        if (result == RESULT_FAIL) {
            logger.logDebug("No file existed, test failed");
        }
        return result;
    }

    // Routine for reading one byte from the given file.
    private int readOneByte(File file) {
        // Returns the first byte as a value from 0 to 255, or -1 for an empty file or any read
        // error, so callers can tell a missing value from a real byte. The finally block closes
        // the stream on every path, including the early return of the byte.
        logger.logDebug("Reading one byte from ",
                file.getAbsolutePath());
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int b = fis.read();
            if (b >= 0) {
                return b;
            }
            logger.logWarning("End of file reading from ",
                    file.getAbsolutePath());
        } catch (IOException e) {
            logger.logWarning("Error reading from ",
                    file.getAbsolutePath(), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.logWarning("Error closing ",
                            file.getAbsolutePath(), e);
                }
            }
        }
        return -1;
    }

    // Test routine for reverse path filter check.
    private int checkRpFilter() {
        logger.logInfo("Testing reverse path filter");
        int result = RESULT_FAIL;
        // A missing file counts as the filter being off. The files hold text, so each first byte
        // is compared with the character '0', not the number zero. Content starting with '1' or
        // '2' fails, content starting with '0' passes, and an empty or unreadable file also fails.
        File dir = new File("/proc/sys/net/ipv4/conf");
        File dirDefault = new File(dir, "default");
        File dirAll = new File(dir, "all");
        File fileDefault = new File(dirDefault, "rp_filter");
        File fileAll = new File(dirAll, "rp_filter");

        // Fail if a file exists that has the filter enabled.
        // Pass otherwise.
        boolean pass = true;
        if (fileDefault.exists()) {
            int rpFilter = readOneByte(fileDefault);
            if (rpFilter < 0) {
                pass = false;
            } else if (rpFilter != '0') {
                logger.logWarning("Reverse path filter is enabled by default");
                pass = false;
            }
        }
        // The 'all' file is read only when the 'default' file did not already fail the check.
        if (pass && fileAll.exists()) {
            int rpFilter = readOneByte(fileAll);
            if (rpFilter < 0) {
                pass = false;
            } else if (rpFilter != '0') {
                logger.logWarning("Reverse path filter is enabled for all interfaces");
                pass = false;
            }
        }
        if (pass) {
            logger.logDebug("Test passed");
            result = RESULT_PASS;
        }

        return result;
    }

    // Test routine for vpn property table check.
    protected final int checkPropertyTable() {
        logger.logInfo("Testing system property table");
        int result = RESULT_FAIL;
        String varName = "ANDROID_PROPERTY_WORKSPACE";
        String varValue = System.getenv(varName);
        logger.logDebug("Workspace environment variable is ",
                varValue);
        // The table is inspected only when the workspace variable splits into exactly two
        // comma-separated parts and the second part is 32768. Any other shape passes at once; for
        // example, a value with three parts skips every property lookup.
        String[] parts = varValue.split(",");
        if ((parts.length != 2) || !parts[1].equals("32768")) {
            logger.logDebug("Non-standard environment variable");
            result = RESULT_PASS;
        } else {
            // Find out the number of properties to add.
            int count = 0;
            // Each of the five VPN properties that is absent needs one table slot, and present
            // ones need none. If all five already exist, count stays 0.
            if (!testCheckProperty("init.svc.mtpd")) {
                logger.logDebug("Property init.svc.mtpd does not exist");
                ++count;
            }
            if (!testCheckProperty("init.svc.racoon")) {
                logger.logDebug("Property init.svc.racoon does not exist");
                ++count;
            }
            if (!testCheckProperty("vpn.dns1")) {
                logger.logDebug("Property vpn.dns1 does not exist");
                ++count;
            }
            if (!testCheckProperty("vpn.dns2")) {
                logger.logDebug("Property vpn.dns2 does not exist");
                ++count;
            }
            if (!testCheckProperty("vpn.status")) {
                logger.logDebug("Property vpn.status does not exist");
                ++count;
            }
            logger.logDebug("Table needs space for ", count, " properties");

            // Compare the free slots of the property table with the number of
            // properties that are still missing.
            int usedCount = testGetPropertyCount();
            // Free slots are 0xF7 (247) minus the native used count. Example: 244 used leaves 3
            // free, so four missing properties fail (3 < 4) while three missing pass. A used count
            // above 247 makes freeCount negative, which always fails because count is never below
            // 0.
            int freeCount = 0x0000F7 - usedCount;
            logger.logDebug("Table has ", usedCount, " properties, ",
                    freeCount, " available");
            if (freeCount < count) {
                logger.logWarning("Table has ", freeCount,
                        " property slots available, ", count,
                        " required");
            } else {
                logger.logDebug("Test passed");
                result = RESULT_PASS;
            }
        }
        return result;
    }

    // Test routine for TUN device permissions check.
    protected final int checkTunPermissions() {
        logger.logInfo("Testing TUN device permissions");
        int result;
        // Follows the same convention as the PPPoX probe: a non-negative native result passes.
        // run() calls this instead of checkPppox when useModernChecks is set, and a failure here
        // also stops the run.
        if (testTunDevPerm() >= 0) {
            logger.logDebug("Test passed");
            result = RESULT_PASS;
        } else {
            logger.logWarning("Invalid TUN device permissions");
            result = RESULT_FAIL;
        }
        return result;
    }

    // Method for checking VPN confirmation.
    protected final int checkVpnConfirmation() {
        logger.logInfo("Testing VPN confirmation dialog");
        int result = RESULT_FAIL;

        // No preparation intent means the VPN is already prepared.
        Intent intent = TunService.prepare(context);
        if (intent == null) {
            logger.logDebug("Test passed - VPN already prepared");
            result = RESULT_PASS;
        } else {
            // get the package and class name of the component
            ComponentName component = intent.getComponent();
            // An intent without an explicit component is accepted without any package lookup.
            if (component == null) {
                logger.logDebug("Test passed - preparation intent without component");
                result = RESULT_PASS;
            } else {
                String packageName = component.getPackageName();
                String className = component.getClassName();
                logger.logDebug("Component for preparation intent is ",
                        packageName, '/', className);
                PackageManager packageManager =
                        context.getPackageManager();
                logger.logDebug("Validating component");
                try {
                    // Only whether the component resolves is checked; the intent is never launched
                    // here. A NameNotFoundException, meaning no installed activity matches the
                    // component, is the only way this branch fails. With modern checks on, run()
                    // stops the whole run on that failure.
                    packageManager.getActivityInfo(component, 0);
                    logger.logDebug("Test passed");
                    result = RESULT_PASS;
                } catch (PackageManager.NameNotFoundException e) {
                    logger.logWarning("Error validating component ",
                            packageName, '/', className, e);
                }
            }
        }
        return result;
    }

    // Method being called when L2TP tunnel negotiation is initiated.
    protected final void onTunnelNegotiating() {
        logger.logDebug("L2TP tunnel negotiation initiated");
        // Called from outside the test thread while run() polls in STATE_CONNECT. The state check
        // ignores late or repeated calls, so only the first call in that state records a pass. If
        // a stop was already requested, the pass is still recorded but state stays STATE_CONNECT,
        // and the end-of-run report in run() sends it again.
        if (state != STATE_CONNECT) {
            logger.logWarning("Unexpected L2TP tunnel negotiation");
        } else {
            recordResult(STATE_CONNECT, RESULT_PASS, -1);
            if (!stopRequested) {
                // Pull the application to the foreground.
                if (listener != null) {
                    logger.logDebug("Invoking test to front listener");
                    listener.testToFront();
                }
                // Moving to STATE_TUNNEL restarts stateStartTime, so run()'s 30-second tunnel
                // timeout counts from here rather than from the start of the connection wait.
                beginTest(STATE_TUNNEL, -1);
                logger.logInfo("Testing L2TP tunnel setup");
            }
        }
    }

    // Method being called when L2TP tunnel is up.
    protected final void onTunnelUp() {
        logger.logDebug("L2TP tunnel is up");
        // Acts only in STATE_TUNNEL, which onTunnelNegotiating must have entered first. A call in
        // any other state is logged and has no effect on state or results.
        if (state != STATE_TUNNEL) {
            logger.logWarning("Unexpected L2TP tunnel");
        } else {
            recordResult(STATE_TUNNEL, RESULT_PASS, -1);
            if (!stopRequested) {
                logger.logDebug("Setting test credentials");
                Proxy proxy = Proxy.getInstance(context);
                // Credentials are set on the proxy before any packet test starts.
                proxy.setCredentials("inv-feat-vpn-c", "TEST_PASSWORD_PLACEHOLDER");
                // Progress 0 marks the start of a packet stage. run() notices the new state on its
                // next pass, pauses five seconds, then runs the intercept ping.
                beginTest(STATE_UDP_INTERCEPT_PING, 0);
            }
        }
    }

    // Client port to intercept.
    private int clientPort;

    // Server port to intercept.
    private int serverPort;

    // Method being called to inspect a packet.
    protected final int inspectPacket(int sourcePort, int destinationPort, int protocol) {
        // Decides how a packet seen by the proxy is handled: 0 intercept, 1 bypass, 2 drop. A
        // packet matches only on the exact client-to-server port pair of the running packet test
        // and only with the protocol that fits the stage. UDP (1) is intercepted in states 6 to 8,
        // UDP is bypassed in 9 to 11, and TCP (0) in 12 to 14; every other packet gets 2. Example:
        // in state 10 a UDP packet on the test pair returns 1, while the same ports over TCP
        // return 2.
        logger.logDebug("Inspecting ",
                (protocol == 0) ? "TCP" : "UDP", " packet [", sourcePort,
                " -> ", destinationPort, "]");
        if (((sourcePort == clientPort) && (destinationPort ==
                serverPort)) && (((state >= STATE_UDP_INTERCEPT_PING) && (state <= STATE_UDP_INTERCEPT_UP)) && (protocol == 1))) {
            // intercept
            logger.logDebug("Requesting intercept target");
            return 0;
        }
        if (((sourcePort == clientPort) && (destinationPort ==
                serverPort)) && (((state >= STATE_UDP_BYPASS_PING) && (state <= STATE_UDP_BYPASS_UP)) && (protocol == 1))) {
            // bypass/UDP
            logger.logDebug("Requesting bypass target");
            return 1;
        }
        if (((sourcePort == clientPort) && (destinationPort ==
                serverPort)) && (((state >= STATE_TCP_BYPASS_PING) && (state <= STATE_TCP_BYPASS_UP)) && (protocol == 0))) {
            // bypass/TCP
            logger.logDebug("Requesting bypass target");
            return 1;
        }
        logger.logDebug("Dropping test packet");
        return 2;
    }

    // Method for receiving a packet when intercepted.
    protected final void receiveIntercepted(byte[] packet, int size) {
        logger.logDebug("Receiving intercepted test packet");
        // Accepted only during the three intercept states; otherwise the packet is logged and
        // discarded. size is the payload length, so packet must hold at least 38 + size bytes.
        if (state < STATE_UDP_INTERCEPT_PING || state > STATE_UDP_INTERCEPT_UP) {
            logger.logWarning("Unexpected intercepted packet");
        } else {
            // The payload starts at offset 38 of the intercepted packet.
            byte[] data = new byte[size];
            for (int index = 0; index < size; index += 1) {
                data[index] = packet[index + 38];
            }
            // The copy is published through the volatile field only after it is complete, so the
            // test thread polling in runUdpIntercept never sees a half-filled array.
            interceptedPacket = data;
        }
    }

    // Method for sleeping for the given number of milliseconds.
    private void sleepMs(int milliseconds) {
        // An interrupt only logs and ends the sleep early, and the caller carries on as if the
        // full time had passed. Stage timeouts in run() use elapsed clock time, so a shortened
        // sleep does not shorten them.
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            logger.logWarning("Error sleeping", e);
        }
    }

    // Routine for running the UDP intercept test.
    private int runUdpIntercept(int uploadCount, int downloadCount) {
        // Upload packets leave a real client socket for the test server address and must come back
        // through inspectPacket and receiveIntercepted. Download packets are injected by the proxy
        // and read from the client socket. Returns RESULT_NOT_RUN when stopped between packets,
        // RESULT_FAIL on the first timeout, length or content mismatch or socket error, and
        // RESULT_PASS only after every packet matched.
        logger.logDebug("Running UDP intercept, packet size is ",
                PACKET_SIZE, ", ", uploadCount,
                " packets up, ", downloadCount, " packets down");

        // Prepare result.
        int result = RESULT_FAIL;

        // Prepare sockets.
        DatagramSocket clientSocket = null;

        try {
            // Create client socket and sent buffer.
            logger.logDebug("Creating UDP socket");
            clientSocket = new DatagramSocket();
            clientPort = clientSocket.getLocalPort();
            // No local server socket exists in this test, so the server port is a fixed number. It
            // takes part in the port pair that inspectPacket matches.
            serverPort =  12340;
            logger.logDebug("Client port is ", clientPort,
                    ", server port is ", serverPort);

            // Set socket buffer sizes and timeouts.
            logger.logDebug("Setting buffer sizes");
            clientSocket.setReceiveBufferSize(SOCKET_SIZE);
            clientSocket.setSendBufferSize(SOCKET_SIZE);
            logger.logDebug("Setting timeout");
            clientSocket.setSoTimeout(TIMEOUT_SECONDS * 1000);

            // Create consecutive packet.
            logger.logDebug("Creating payload");
            // The payload repeats the six bytes of "PROBE " to fill 1000 bytes; index 7, for
            // example, takes probeBytes[1], 'R'. Every received packet must equal this exact
            // array.
            byte[] probeBytes = "PROBE ".getBytes();
            byte[] sendData = new byte[PACKET_SIZE];
            for (int i = 0; i < PACKET_SIZE; ++i) {
                sendData[i] = probeBytes[i % probeBytes.length];
            }
            InetAddress serverAddr = InetAddress.getByAddress(serverAddress);
            final DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
                    serverAddr, serverPort);

            // Create receive buffer.
            byte[] receiveData = new byte[PACKET_SIZE];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            // Run upload loop.
            int current = 0;
            // count is the total number of packets and is used only for progress. With 100 uploads
            // and no downloads, a report goes out every 10 packets as 10, 20, ... 100 percent.
            int count = uploadCount + downloadCount;
            for (int up= 0; up < uploadCount; ++up) {
                if (stopRequested) {
                    result = RESULT_NOT_RUN;
                    return result;
                }

                // Reset packet and test variable.
                interceptedPacket = null;

                // Send packet in separate thread and start sent thread.
                DatagramSendThread thread = new DatagramSendThread(this,
                        "test-udp-send-1", clientSocket, sendPacket);
                thread.start();

                // Receive receive packet.
                logger.logDebug("Receiving packet #1 from client");
                int sleepCount = 0;
                // Polls up to 100 times at 100 ms, about 10 seconds, for receiveIntercepted to
                // publish the payload.
                for (; (sleepCount < 100) && (interceptedPacket == null); ++sleepCount) {
                    sleepMs(100);
                }

                // Check tester state.
                if (interceptedPacket == null) {
                    logger.logWarning("Timeout while waiting for packet #1");
                    result = RESULT_FAIL;
                    return result;
                }

                // Check received tester packet.
                int responseLength = interceptedPacket.length;
                logger.logDebug("Received packet #1 with ",
                        responseLength, " bytes");
                if (responseLength != PACKET_SIZE) {
                    logger.logWarning("Packet #1 length mismatch");
                    result = RESULT_FAIL;
                    return result;
                }
                int index = 0;
                // Compares byte by byte and stops at the first difference, so index ending below
                // the length means a mismatch.
                for (; index < responseLength; ++index) {
                    if (interceptedPacket[index] != sendData[index]) {
                        break;
                    }
                }
                if (index < responseLength) {
                    logger.logWarning("Packet #1 payload mismatch");
                    result = RESULT_FAIL;
                    return result;
                }

                // Increase current count.
                ++current;
                if (((current % 10) == 0) && (listener != null)) {
                    listener.testProgress((current * 100) / count);
                }
            }

            // Run download loop.
            for (int down = 0; down < downloadCount; ++down) {
                if (stopRequested) {
                    result = RESULT_NOT_RUN;
                    return result;
                }

                // Send receive packet.
                logger.logDebug("Initializing receive packet");
                // The receive buffer is refilled with a counting pattern 0, 1, 2, ... that already
                // differs from the payload at index 0 (0 rather than 'P'), so a buffer left
                // unwritten cannot pass the comparison.
                for (int i = 0; i < receiveData.length; ++i) {
                    receiveData[i] = (byte)i;
                }
                receivePacket.setData(receiveData);
                logger.logDebug("Sending packet #2 to client");
                Proxy proxy = Proxy.getInstance(context);
                // The proxy injects the payload from the server port toward the client port. The
                // client socket must receive it within its 10-second timeout; otherwise receive
                // throws and the catch below fails the test.
                proxy.sendUdpTestPacket(serverPort, clientPort, sendData);

                // Receive sent packet.
                logger.logDebug("Receiving packet #2 from server");
                clientSocket.receive(receivePacket);
                String addressString = "-";
                InetAddress address = receivePacket.getAddress();
                if (address != null) {
                    addressString = address.getHostAddress();
                }
                int port = receivePacket.getPort();
                int responseLength = receivePacket.getLength();
                logger.logDebug("Received packet #2 with ",
                        responseLength, " bytes from ",
                        addressString, ":", port);
                if (responseLength != PACKET_SIZE) {
                    logger.logWarning("Packet #2 length mismatch");
                    result = RESULT_FAIL;
                    return result;
                }
                int index = 0;
                for (; index < responseLength; ++index) {
                    if (receiveData[index] != sendData[index]) {
                        break;
                    }
                }
                if (index < responseLength) {
                    logger.logWarning("Packet #2 payload mismatch");
                    result = RESULT_FAIL;
                    return result;
                }

                // Increase current count.
                ++current;
                if (((current % 10) == 0) && (listener != null)) {
                    listener.testProgress((current * 100) / count);
                }
            }
            logger.logDebug("Test passed");
            result = RESULT_PASS;
        } catch (IOException e) {
            logger.logWarning("Error testing UDP bypass target", e);
            result = RESULT_FAIL;
        } finally {
            // Close socket.
            logger.logDebug("Closing UDP socket");
            if (clientSocket != null) {
                clientSocket.close();
            }
            // Resetting the shared fields means inspectPacket matches nothing until the next test
            // publishes its ports. The volatile slot is left empty for the next caller.
            interceptedPacket = null;
            serverPort = -1;
            clientPort = -1;
        }

        return result;
    }

    // Routine for running the UDP bypass test.
    private int runUdpBypass(int uploadCount, int downloadCount) {
        // Both ends are local sockets. Uploads leave the client socket addressed to the test
        // server address at the local server socket's port, and they must arrive at that server
        // socket. Downloads reverse the direction: they go from the server socket back to the
        // address and port the last upload arrived from.
        logger.logDebug("Running UDP bypass, packet size is ",
                PACKET_SIZE, ", ", uploadCount,
                " packets up, ", downloadCount, " packets down");
        // The download loop replies to the sender recorded by the last upload, so at least one
        // upload always runs. runUdpBypass(0, 100) therefore sends 1 packet up and 100 down; count
        // becomes 101 and progress reports read 9, 19, ... 99 percent.
        if (uploadCount <= 0) {
             uploadCount = 1;
        }

        // Prepare result.
        int result = RESULT_FAIL;

        // Prepare sockets.
        DatagramSocket clientSocket = null;
        DatagramSocket serverSocket = null;

        try {
            // Create client socket and sent buffer.
            logger.logDebug("Creating UDP sockets");
            clientSocket = new DatagramSocket();
            serverSocket = new DatagramSocket();
            clientPort = clientSocket.getLocalPort();
            serverPort = serverSocket.getLocalPort();
            logger.logDebug("Client port is ", clientPort,
                    ", server port is ", serverPort);

            // Set socket buffer sizes and timeouts.
            logger.logDebug("Setting buffer sizes");
            clientSocket.setReceiveBufferSize(SOCKET_SIZE);
            clientSocket.setSendBufferSize(SOCKET_SIZE);
            serverSocket.setReceiveBufferSize(SOCKET_SIZE);
            serverSocket.setSendBufferSize(SOCKET_SIZE);
            logger.logDebug("Setting timeout");
            clientSocket.setSoTimeout(TIMEOUT_SECONDS * 1000);
            serverSocket.setSoTimeout(TIMEOUT_SECONDS * 1000);

            // Create consecutive packet.
            logger.logDebug("Creating payload");
            byte[] probeBytes = "PROBE ".getBytes();
            byte[] sendData = new byte[PACKET_SIZE];
            for (int i = 0; i < PACKET_SIZE; ++i) {
                sendData[i] = probeBytes[i  %  probeBytes.length];
            }
            InetAddress serverAddr = InetAddress.getByAddress(serverAddress);
            final DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
                    serverAddr, serverPort);

            // Create receive buffer and socket.
            byte[] receiveData = new byte[PACKET_SIZE];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            // Run upload loop.
            int current = 0;
            int count = uploadCount + downloadCount;
            for (int up = 0; up < uploadCount; ++up) {
                if (stopRequested) {
                    result = RESULT_NOT_RUN;
                    return result;
                }

                // Initialize receive buffer.
                logger.logDebug("Initializing receive packet");
                for (int i = 0; i < receiveData.length; ++i) {
                    receiveData[i] = (byte)i;
                }
                receivePacket.setData(receiveData);
                // Address and port are cleared so that the values logged here, and reused later
                // for downloads, come from this packet and not from an earlier one.
                receivePacket.setAddress(null);
                receivePacket.setPort(0);

                // Send packet in a separate thread.
                ClientDatagramSendThread clientThread = new ClientDatagramSendThread(this,
                        "test-udp-send-2", clientSocket, sendPacket);
                // Sender and receiver run on separate threads, and only the receiver is waited
                // for, for up to 20 seconds. A receiver still alive after that, or an interrupted
                // wait, fails the test.
                clientThread.start();
                ClientDatagramReceiveThread serverThread =
                        new ClientDatagramReceiveThread(this, "test-udp-receive-2",
                                serverSocket, receivePacket);
                serverThread.start();
                try {
                    serverThread.join(2 * 1000 * TIMEOUT_SECONDS);
                } catch (InterruptedException e) {
                    logger.logWarning("Error waiting for receive thread", e);
                    result = RESULT_FAIL;
                    return result;
                }
                if (serverThread.isAlive()) {
                    logger.logWarning("Receive thread is still alive");
                    result = RESULT_FAIL;
                    return result;
                }

                // Check received tester packet.
                String addressString = "-";
                InetAddress address = receivePacket.getAddress();
                if (address != null) {
                    addressString = address.getHostAddress();
                }
                int port = receivePacket.getPort();
                int responseLength = receivePacket.getLength();
                logger.logDebug("Received packet #1 with ",
                        responseLength, " bytes from ",
                        addressString, ":", port);
                if (responseLength != PACKET_SIZE) {
                    logger.logWarning("Packet #1 length mismatch");
                    result = RESULT_FAIL;
                    return result;
                }
                int index = 0;
                for (; index < responseLength; ++index) {
                    if (receiveData[index] != sendData[index]) {
                        break;
                    }
                }
                if (index < responseLength) {
                    logger.logWarning("Packet #1 payload mismatch");
                    result = RESULT_FAIL;
                    return result;
                }

                // Increase current count.
                ++current;
                if (((current % 10) == 0) && (listener != null)) {
                    listener.testProgress((current * 100) / count);
                }
            }

            // Update server address and port.
            serverAddr = receivePacket.getAddress();
            int port = receivePacket.getPort();
            sendPacket.setAddress(serverAddr);
            sendPacket.setPort(port);

            // Run download loop.
            for (int down = 0; down < downloadCount; ++down) {
                if (stopRequested) {
                    result = RESULT_NOT_RUN;
                    return result;
                }

                // Initialize receive buffer.
                logger.logDebug("Initializing receive packet");
                for (int i = 0; i < receiveData.length; ++i) {
                    receiveData[i] = (byte)i;
                }
                receivePacket.setData(receiveData);
                receivePacket.setAddress(null);
                receivePacket.setPort(0);

                // Send packet in a separate thread.
                ClientDatagramSendThread serverThread =
                        new ClientDatagramSendThread(this, "test-udp-send-3",
                                serverSocket, sendPacket);
                // The roles are swapped: the server socket sends and the client socket receives,
                // again with a 20-second wait for the receiver only.
                serverThread.start();
                ServerDatagramReceiveThread clientThread =
                        new ServerDatagramReceiveThread(this, "test-udp-receive-3",
                                clientSocket, receivePacket);
                clientThread.start();
                try {
                    clientThread.join(2 * 1000 * TIMEOUT_SECONDS);
                } catch (InterruptedException e) {
                    logger.logWarning("Error waiting for receive thread", e);
                    result = RESULT_FAIL;
                    return result;
                }
                if (clientThread.isAlive()) {
                    logger.logWarning("Receive thread is still alive");
                    result = RESULT_FAIL;
                    return result;
                }

                // Check received tester packet.
                String addressString = "-";
                InetAddress address = receivePacket.getAddress();
                if (address != null) {
                    addressString = address.getHostAddress();
                }
                int port2 = receivePacket.getPort();
                int responseLength = receivePacket.getLength();
                logger.logDebug("Received packet #2 with ",
                        responseLength, " bytes from ",
                        addressString, ":", port2);
                if (responseLength != PACKET_SIZE) {
                    logger.logWarning("Packet #2 length mismatch");
                    result = RESULT_FAIL;
                    return result;
                }
                int index = 0;
                for (; index < responseLength; ++index) {
                    if (receiveData[index] != sendData[index]) {
                        break;
                    }
                }
                if (index < responseLength) {
                    logger.logWarning("Packet #2 payload mismatch");
                    result = RESULT_FAIL;
                    return result;
                }

                // Increase current count.
                ++current;
                if (((current % 10) == 0) && (listener != null)) {
                    listener.testProgress((current * 100) / count);
                }
            }
            logger.logDebug("Test passed");
            result = RESULT_PASS;
        } catch (IOException e) {
            logger.logWarning("Error testing UDP bypass target", e);
            result = RESULT_FAIL;
        } finally {
            // Close socket.
            logger.logDebug("Closing UDP sockets");
            if (clientSocket != null) {
                clientSocket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
            // Clearing the ports stops inspectPacket from matching any further packet on this
            // pair.
            serverPort = -1;
            clientPort = -1;
        }

        return result;
    }

    // Reads the whole buffer from the stream, returns the buffer length or -1 at end of stream.
    static int readFully(Test test, InputStream stream, byte[] buffer) throws IOException {
        // Loops until the buffer is full, because one stream read may return fewer bytes than
        // requested. Returns buffer.length on success, or -1 as soon as a read returns -1 or 0,
        // and a partial fill before that point is discarded. An empty buffer returns 0 without any
        // read.
        int read;
        for (int offset = 0; offset < buffer.length; offset += read) {
            read = stream.read(buffer, offset, buffer.length - offset);
            if (read <= 0) {
                test.logger.logWarning("End of stream while reading");
                return -1;
            }
        }
        return buffer.length;
    }

    // Routine for running the TCP bypass test.
    private int runTcpBypass(int uploadCount, int downloadCount) {
        // Builds a TCP connection from a local client socket to the test server address at the
        // port of a local listening socket, then accepts it on that listener. The connection
        // therefore completes only if it reaches this device's own listener. Data then flows
        // through the client and accepted streams in both directions, and the return values follow
        // the UDP tests.
        logger.logDebug("Running TCP bypass, packet size is ", PACKET_SIZE, ", ",
                uploadCount, " packets up, ", downloadCount, " packets down");

        // Prepare result.
        int result = RESULT_FAIL;

        // Prepare local variables.
        Socket acceptedSocket = null;
        InputStream clientIs = null;
        OutputStream clientOs = null;
        InputStream serverIs = null;
        OutputStream serverOs = null;
        ServerSocket serverSocket = null;
        Socket clientSocket = null;

        try {
            // Create addresses and socket.
            logger.logDebug("Creating addresses");
            // Port 0 on the wildcard address lets the system choose free ports. The chosen ports
            // are read back after binding and published for inspectPacket.
            InetSocketAddress serverAddr = new InetSocketAddress(0);
            InetSocketAddress clientAddr = new InetSocketAddress(0);
            logger.logDebug("Creating TCP sockets");
            serverSocket = new ServerSocket();
            clientSocket = new Socket();
            logger.logDebug("Setting up sockets");
            serverSocket.setReceiveBufferSize(SOCKET_SIZE);
            serverSocket.setSoTimeout(TIMEOUT_SECONDS * 1000);
            clientSocket.setReceiveBufferSize(SOCKET_SIZE);
            clientSocket.setSendBufferSize(SOCKET_SIZE);
            clientSocket.setSoTimeout(TIMEOUT_SECONDS * 1000);

            // Bind ports, connect sockets and get streams.
            logger.logDebug("Binding TCP sockets");
            serverSocket.bind(serverAddr);
            clientSocket.bind(clientAddr);
            clientPort = clientSocket.getLocalPort();
            serverPort = serverSocket.getLocalPort();
            logger.logDebug("Client port is ", clientPort,
                    ", server port is ", serverPort);
            logger.logDebug("Connecting to server");
            // Builds the dotted address text from the stored bytes. & 0xFF turns the signed bytes
            // back into 0 to 255; for example, (byte)169 is -87 and becomes 169 again.
            String server = new StringBuffer()
                    .append(serverAddress[0] & 0xFF).append('.')
                    .append(serverAddress[1] & 0xFF).append('.')
                    .append(serverAddress[2] & 0xFF).append('.')
                    .append(serverAddress[3] & 0xFF).toString();
            serverAddr = new InetSocketAddress(server, serverPort);
            // Connect comes before accept and must finish within 10 seconds. accept then waits up
            // to 10 seconds, the server socket timeout, for the connection to appear on the
            // listener.
            clientSocket.connect(serverAddr, TIMEOUT_SECONDS * 1000);
            logger.logDebug("Accepting connection");
            acceptedSocket = serverSocket.accept();
            logger.logDebug("Setting up accepted socket");
            acceptedSocket.setReceiveBufferSize(SOCKET_SIZE);
            acceptedSocket.setSendBufferSize(SOCKET_SIZE);
            acceptedSocket.setSoTimeout(TIMEOUT_SECONDS * 1000);
            logger.logDebug("Obtaining streams");
            clientIs = clientSocket.getInputStream();
            clientOs = clientSocket.getOutputStream();
            serverIs = acceptedSocket.getInputStream();
            serverOs = acceptedSocket.getOutputStream();

            // Create consecutive buffers.
            logger.logDebug("Allocating buffers");
            byte[] receiveData = new byte[PACKET_SIZE];
            byte[] sendData = new byte[PACKET_SIZE];
            logger.logDebug("Filling send buffer");
            byte[] probeBytes = "PROBE ".getBytes();
            for (int i = 0; i < PACKET_SIZE; ++i) {
                sendData[i] = probeBytes[i  %  probeBytes.length];
            }

            // Run upload loop.
            int current = 0;
            int count = uploadCount + downloadCount;
            for (int up = 0; up < uploadCount; ++up) {
                if (stopRequested) {
                    result = RESULT_NOT_RUN;
                    return result;
                }

                // Initialize receive buffer.
                logger.logDebug("Initializing receive buffer");
                for (int i = 0; i < receiveData.length; ++i) {
                    receiveData[i] = (byte)i;
                }

                // Send and receive data asynchronically.
                ClientStreamSendThread clientThread =
                        new ClientStreamSendThread(this, "test-tcp-send-1", clientOs, sendData);
                clientThread.start();
                ClientStreamReceiveThread serverThread =
                        new ClientStreamReceiveThread(this, "test-tcp-receive-1", serverIs, receiveData);
                serverThread.start();
                try {
                    serverThread.join(2 * 1000 * TIMEOUT_SECONDS);
                } catch (InterruptedException e) {
                    logger.logWarning("Error waiting for receive thread", e);
                    result = RESULT_FAIL;
                    return result;
                }
                if (serverThread.isAlive()) {
                    logger.logWarning("Receive thread is still alive");
                    result = RESULT_FAIL;
                    return result;
                }

                // Check received tester packet.
                int index = 0;
                for (; index < receiveData.length; ++index) {
                    if (receiveData[index] != sendData[index]) {
                        break;
                    }
                }
                if (index < receiveData.length) {
                    logger.logWarning("Packet #1 payload mismatch");
                    result = RESULT_FAIL;
                    return result;
                }

                // Increase current count.
                ++current;
                if (((current % 10) == 0) && (listener != null)) {
                    listener.testProgress((current * 100) / count);
                }
            }

            // Run download loop.
            for (int down = 0; down < downloadCount; ++down) {
                if (stopRequested) {
                    result = RESULT_NOT_RUN;
                    return result;
                }

                // Initialize receive buffer.
                logger.logDebug("Initializing receive buffer");
                for (int i = 0; i < receiveData.length; ++i) {
                    receiveData[i] = (byte)i;
                }

                // Send and receive data asynchronically.
                ServerStreamSendThread serverThread =
                        new ServerStreamSendThread(this, "test-tcp-send-2", serverOs, sendData);
                // The download direction sends from the accepted socket's stream and reads on the
                // client stream, with the same 20-second wait on the receiver only.
                serverThread.start();
                ServerStreamReceiveThread clientThread =
                        new ServerStreamReceiveThread(this, "test-tcp-receive-2", clientIs, receiveData);
                clientThread.start();
                try {
                    clientThread.join(2 * 1000 * TIMEOUT_SECONDS);
                } catch (InterruptedException e) {
                    logger.logWarning("Error waiting for receive thread", e);
                    result = RESULT_FAIL;
                    return result;
                }
                if (clientThread.isAlive()) {
                    logger.logWarning("Receive thread is still alive");
                    result = RESULT_FAIL;
                    return result;
                }

                // Check received tester packet.
                int index = 0;
                for (; index < receiveData.length; ++index) {
                    if (receiveData[index] != sendData[index]) {
                        break;
                    }
                }
                if (index < receiveData.length) {
                    logger.logWarning("Packet #2 payload mismatch");
                    result = RESULT_FAIL;
                    return result;
                }

                // Increase current count.
                ++current;
                if (((current % 10) == 0) && (listener != null)) {
                    listener.testProgress((current * 100) / count);
                }
            }
            logger.logDebug("Test passed");
            result = RESULT_PASS;
        } catch (IOException e) {
            logger.logWarning("Error testing TCP bypass target", e);
            result = RESULT_FAIL;
        } finally {
            // Streams are closed before their sockets, and each close has its own guard so that
            // one failing close does not skip the rest.
            logger.logDebug("Closing TCP sockets");
            if (clientIs != null) {
                try {
                    clientIs.close();
                } catch (IOException e) {
                    logger.logWarning("Error closing client input stream", e);
                }
            }
            if (clientOs != null) {
                try {
                    clientOs.close();
                } catch (IOException e) {
                    logger.logWarning("Error closing client output stream", e);
                }
            }
            if (serverIs != null) {
                try {
                    serverIs.close();
                } catch (IOException e) {
                    logger.logWarning("Error closing accepted socket input stream", e);
                }
            }
            if (serverOs != null) {
                try {
                    serverOs.close();
                } catch (IOException e) {
                    logger.logWarning("Error closing accepted socket output stream", e);
                }
            }
            if (acceptedSocket != null) {
                try {
                    acceptedSocket.close();
                } catch (IOException e) {
                    logger.logWarning("Error closing accepted TCP socket", e);
                }
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    logger.logWarning("Error closing TCP server socket", e);
                }
            }
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    logger.logWarning("Error closing TCP client socket", e);
                }
            }
            serverPort = -1;
            clientPort = -1;
        }

        return result;
    }

    // Routine for running the DNS test.
    private int runDnsTest() {
        logger.logDebug("Creating DNS name");
        // The cast to int applies before %, so the long uptime is first cut to 32 bits and may be
        // negative; the remainder keeps that sign, hence the flip below. Example: an uptime of
        // 3,600,000 ms gives the leading label 3600000, so each run is likely to query a name not
        // cached before.
        int randomNumber = (int)SystemClock.elapsedRealtime() % 100000000;
        if (randomNumber < 0) {
            randomNumber = -randomNumber;
        }
        String hostName = new StringBuilder().append(randomNumber)
                .append(".lookup-probe.example").toString();
        final int maxRetries = 5;
        // All attempts share this array, and each resolver thread also receives its attempt index.
        // Results stay in the array after a timed-out thread finishes late.
        InetAddress[] addresses = new InetAddress[maxRetries];
        for (int i = 0; i < addresses.length; ++i) {
             addresses[i] = null;
        }
        boolean done = false;
        int i;
        // Up to five attempts with the same host name, each waited on for up to 10 seconds. A stop
        // request between attempts returns RESULT_NOT_RUN.
        for (i = 0; (i < addresses.length) && !done; ++i) {
            if (stopRequested) {
                return RESULT_NOT_RUN;
            }
            logger.logDebug("Resolution attempt [", i , "]");
            DnsResolveThread thread = new DnsResolveThread(this, "test-dns-lookup", hostName, i, addresses);
            logger.logDebug("Starting resolver thread [", i, "]");
            thread.start();
            try {
                thread.join(1000 * TIMEOUT_SECONDS);
            } catch (InterruptedException e) {
                logger.logWarning("Error waiting for DNS resolution [", i, "]", e);
            }
            if (thread.isAlive()) {
                logger.logWarning("DNS resolution thread timed out [", i, "]");
            } else {
                logger.logDebug("DNS resolution thread done");
            }
            // Any filled entry counts, so a reply that arrives late from an earlier attempt still
            // passes on a later pass. done ends the retries.
            for (int j = 0; j < addresses.length; ++j) {
                if (addresses[j] != null) {
                    logger.logDebug("DNS resolution complete [", j ,
                            "] - ", addresses[j].getHostAddress());
                    done = true;
                }
            }
        }
        int result;
        if (!done) {
            logger.logWarning("DNS test failed");
            result = RESULT_FAIL;
        } else {
            logger.logDebug("Test passed");
            result = RESULT_PASS;
        }
        return result;
    }

    // Routine for running the HTTP test.
    private int runHttpRequest(String hostName, String url, byte[] expectedData) {
        logger.logDebug("Setting up HTTP request");
        // The one-element array lets the request thread write back its verdict. It starts as FAIL,
        // so a thread that ends without setting it counts as a failure.
        int[] result = new int[1];
        result[0] = RESULT_FAIL;
        HttpTestThread thread = new HttpTestThread(this, "test-http-request",
                url, hostName, result, expectedData);
        logger.logDebug("Starting HTTP request thread");
        thread.start();
        try {
            // The wait is capped at 60 seconds. An interrupt, or a thread still running at that
            // point, fails the request.
            thread.join(60000L);
        } catch (InterruptedException e) {
            logger.logWarning("Error waiting for HTTP request thread", e);
            result[0] = RESULT_FAIL;
            return result[0];
        }
        if (thread.isAlive()) {
            logger.logWarning("HTTP request thread timed out");
            result[0] = RESULT_FAIL;
        } else {
            logger.logDebug("HTTP request thread done");
        }
        return result[0];
    }

    // Test thread.
    private Thread thread;

    // Flag requesting the test to stop.
    boolean stopRequested;

    // Method for running the test.
    @Override
    public void run() {
        logger.logDebug("Executing test thread");
        Proxy proxy = Proxy.getInstance(context);
        // Test mode stays on for the whole run and is switched off only at the end, after
        // testDone. Because the catch below takes any Throwable, that step is reached even when a
        // stage throws.
        proxy.setTestMode(true);

        // Initialize results array.
        results = new int[TESTS_COUNT];
        for (int i = 0; i < results.length; ++i) {
            // Every test that never records a result is counted as not run.
            results[i] = RESULT_NOT_RUN;
        }

        // Check if network tests are enabled.
        networkTestsEnabled = (Logger.getLogcatMask() & 0x00000008) != 0;
        // The mask bit read above decides whether the DNS, HTTP and VPN tunnel stages really run.
        // When it is clear, each of those stages records a pass without any network activity.
        logger.logDebug("Network test is ", (networkTestsEnabled) ? "enabled" : "disabled");

        try {
            // Execute test state machine.
            logger.logDebug("Running tests");
            beginTest(STATE_PREPARE, -1);
            // serverPort starts at -1 so that inspectPacket matches nothing until a packet test
            // publishes its ports.
            serverPort = -1;
            while (!stopRequested) {
                // From the intercept tests onward, each pass first checks that the proxy is up.
                // STATE_VPN_TUNNEL is exempt because that stage itself waits for isProxyUp. The
                // continue re-reads stopRequested and so leaves the loop.
                if ((state > STATE_TUNNEL) && (state != STATE_VPN_TUNNEL) &&
                        !proxy.isProxyUp()) {
                    logger.logWarning("Proxy is down");
                    stopRequested = true;
                    continue;
                }
                // Whole seconds since the current stage began; for example, 125,400 ms gives 125.
                int elapsedTime = (int)(SystemClock.elapsedRealtime() -
                        stateStartTime) / 1000;
                switch (state) {
                    case STATE_PREPARE:
                        // Check the TUN device with the modern checks, PPPoX sockets otherwise.
                        int permissionResult;
                        if (useModernChecks) {
                            permissionResult = checkTunPermissions();
                        } else {
                            permissionResult = checkPppox();
                        }
                        // Each local check is followed by a three-second pause before its result
                        // is recorded. Here only a failed permission check stops the run.
                        sleepMs(3000);
                        recordResult(STATE_PREPARE, permissionResult, -1);
                        if (permissionResult != RESULT_PASS) {
                            stopRequested = true;
                        }
                        if (!stopRequested) {
                            beginTest(STATE_IPV6, -1);
                        }
                        break;

                    case STATE_IPV6:
                        int ipv6Result = checkIpv6();
                        sleepMs(3000);
                        // A failed IPv6 or reverse path filter check is recorded but never stops
                        // the run. The IPv6 result only decides whether the later TCP bypass and
                        // first HTTP stages run.
                        recordResult(STATE_IPV6, ipv6Result, -1);
                        if (!stopRequested) {
                            beginTest(STATE_RPFILTER, -1);
                        }
                        break;

                    case STATE_RPFILTER:
                        int rpResult = checkRpFilter();
                        sleepMs(3000);
                        recordResult(STATE_RPFILTER, rpResult, -1);
                        if (!stopRequested) {
                            beginTest(STATE_SYSTEMVPN, -1);
                        }
                        break;

                    case STATE_SYSTEMVPN:
                        int systemVpnResult;
                        if (useModernChecks) {
                            systemVpnResult = checkVpnConfirmation();
                        } else {
                            systemVpnResult = checkPropertyTable();
                        }
                        sleepMs(3000);
                        recordResult(STATE_SYSTEMVPN, systemVpnResult, -1);
                        // On the legacy path a failed property table check is only recorded. On
                        // the modern path a failed confirmation check stops the run.
                        if (useModernChecks && (systemVpnResult != RESULT_PASS)) {
                            stopRequested = true;
                        }
                        if (!stopRequested) {
                            beginTest(STATE_CONNECT, -1);
                            if (listener != null) {
                                logger.logDebug("Invoking test connect listener");
                                // After testConnect, this loop does nothing in STATE_CONNECT but
                                // wait for onTunnelNegotiating to change the state.
                                listener.testConnect();
                            }
                            logger.logInfo("Testing L2TP connection");
                        }
                        break;

                    case STATE_CONNECT:
                        logger.logDebug("Waiting for L2TP connection (", elapsedTime, " s)");
                        // Polled once a second. elapsedTime counts from the beginTest call for
                        // STATE_CONNECT, so the wait is limited to 300 seconds before the stage
                        // fails and the run stops.
                        if (elapsedTime >= 300) {
                            logger.logWarning("Timeout while waiting for L2TP connection");
                            recordResult(STATE_CONNECT, RESULT_FAIL, -1);

                            // Pull the application to the foreground.
                            if (listener != null) {
                                logger.logDebug("Invoking test to front listener");
                                listener.testToFront();
                            }
                            stopRequested = true;
                        } else {
                            sleepMs(1000);
                        }
                        break;

                    case STATE_TUNNEL:
                        // Everything is done from L2TP thread, wait until the test takes place.
                        logger.logDebug("Waiting for L2TP tunnel completion (", elapsedTime, " s)");
                        // A 30-second limit for onTunnelUp, timed from when onTunnelNegotiating
                        // began this stage.
                        if (elapsedTime >= 30) {
                            logger.logWarning("Timeout while waiting for L2TP tunnel completion");
                            recordResult(STATE_TUNNEL, RESULT_FAIL, -1);
                            stopRequested = true;
                        } else {
                            sleepMs(1000);
                        }
                        break;

                    case STATE_UDP_INTERCEPT_PING:
                        logger.logDebug("Pausing");
                        // A five-second pause comes before the first packet test.
                        sleepMs(5000);
                        logger.logInfo("Testing UDP intercept ping");
                        // Counts (1, 1) make one round trip, one packet each way. The DOWN and UP
                        // stages below send 100 packets in one direction only.
                        int udpIePingResult = runUdpIntercept(1, 1);
                        recordResult(STATE_UDP_INTERCEPT_PING, udpIePingResult, 100);
                        if (!stopRequested) {
                            beginTest(STATE_UDP_INTERCEPT_DOWN, 0);
                        }
                        break;

                    case STATE_UDP_INTERCEPT_DOWN:
                        logger.logInfo("Testing UDP intercept download");
                        // In intercept downloads the client never sends; the proxy injects all 100
                        // packets.
                        int udpIeDownResult = runUdpIntercept(0, 100);
                        recordResult(STATE_UDP_INTERCEPT_DOWN, udpIeDownResult, 100);
                        if (!stopRequested) {
                            beginTest(STATE_UDP_INTERCEPT_UP, 0);
                        }
                        break;

                    case STATE_UDP_INTERCEPT_UP:
                        logger.logInfo("Testing UDP intercept upload");
                        int udpIeUpResult = runUdpIntercept(100, 0);
                        recordResult(STATE_UDP_INTERCEPT_UP, udpIeUpResult, 100);
                        if (!stopRequested) {
                            beginTest(STATE_UDP_BYPASS_PING, 0);
                        }
                        break;

                    case STATE_UDP_BYPASS_PING:
                        logger.logInfo("Testing UDP bypass ping");
                        int udpBpPingResult = runUdpBypass(1, 1);
                        recordResult(STATE_UDP_BYPASS_PING, udpBpPingResult, 100);
                        if (!stopRequested) {
                            beginTest(STATE_UDP_BYPASS_DOWN, 0);
                        }
                        break;

                    case STATE_UDP_BYPASS_DOWN:
                        logger.logInfo("Testing UDP bypass download");
                        // Even with an upload count of 0, runUdpBypass sends one packet up first
                        // so it has a reply address.
                        int udpBpDownResult = runUdpBypass(0, 100);
                        recordResult(STATE_UDP_BYPASS_DOWN, udpBpDownResult, 100);
                        if (!stopRequested) {
                            beginTest(STATE_UDP_BYPASS_UP, 0);
                        }
                        break;

                    case STATE_UDP_BYPASS_UP:
                        logger.logInfo("Testing UDP bypass upload");
                        int udpBpUpResult = runUdpBypass(100, 0);
                        recordResult(STATE_UDP_BYPASS_UP, udpBpUpResult, 100);
                        if (!stopRequested) {
                            beginTest(STATE_TCP_BYPASS_PING, 0);
                        }
                        break;

                    case STATE_TCP_BYPASS_PING:
                        int tcpBpPingResult = RESULT_NOT_RUN;
                        // TCP bypass runs only if IPv6 passed. Otherwise NOT_RUN is recorded with
                        // progress 0, and the sequence still advances.
                        if (results[STATE_IPV6] == RESULT_PASS) {
                            logger.logInfo("Testing TCP bypass ping");
                            tcpBpPingResult = runTcpBypass(1, 1);
                            recordResult(STATE_TCP_BYPASS_PING, tcpBpPingResult, 100);
                        } else {
                            recordResult(STATE_TCP_BYPASS_PING, tcpBpPingResult, 0);
                        }
                        if (!stopRequested) {
                            beginTest(STATE_TCP_BYPASS_DOWN, 0);
                        }
                        break;

                    case STATE_TCP_BYPASS_DOWN:
                        int tcpBpDownResult = RESULT_NOT_RUN;
                        if (results[STATE_IPV6] == RESULT_PASS) {
                            logger.logInfo("Testing TCP bypass download");
                            tcpBpDownResult = runTcpBypass(0, 100);
                            recordResult(STATE_TCP_BYPASS_DOWN, tcpBpDownResult, 100);
                        } else {
                            recordResult(STATE_TCP_BYPASS_DOWN, tcpBpDownResult, 0);
                        }
                        if (!stopRequested) {
                            beginTest(STATE_TCP_BYPASS_UP, 0);
                        }
                        break;

                    case STATE_TCP_BYPASS_UP:
                        int tcpBpUpResult = RESULT_NOT_RUN;
                        if (results[STATE_IPV6] == RESULT_PASS) {
                            logger.logInfo("Testing TCP bypass upload");
                            tcpBpUpResult = runTcpBypass(100, 0);
                            recordResult(STATE_TCP_BYPASS_UP, tcpBpUpResult, 100);
                        } else {
                            recordResult(STATE_TCP_BYPASS_UP, tcpBpUpResult, 0);
                        }
                        if (!stopRequested) {
                            // Phase 1 is set on the proxy before the first DNS and HTTP stages.
                            // Phase 2 is set only after the VPN tunnel is confirmed up.
                            proxy.setTestPhase(1);
                            beginTest(STATE_DNS1, -1);
                        }
                        break;

                    case STATE_DNS1: {
                        // Perform DNS lookup while the tunnel is not ready.
                        int dns1Result = RESULT_PASS;
                        // With network tests disabled, a pass is recorded without any lookup and
                        // the next stage begins directly.
                        if (!networkTestsEnabled) {
                            logger.logInfo("Skipping DNS lookup [1]");
                            recordResult(STATE_DNS1, dns1Result, -1);
                            beginTest(STATE_HTTP_REQUEST1, 0);
                        } else {
                            logger.logInfo("Testing DNS lookup [1]");
                            dns1Result = runDnsTest();
                            recordResult(STATE_DNS1, dns1Result, -1);
                            if (!stopRequested) {
                                beginTest(STATE_HTTP_REQUEST1, 0);
                            }
                        }
                    }
                    break;

                case STATE_HTTP_REQUEST1: {
                    // Perform HTTP request while the tunnel is not ready.
                    int http1Result = RESULT_NOT_RUN;
                    if (!networkTestsEnabled) {
                        logger.logInfo("Skipping HTTP request [1]");
                        recordResult(STATE_HTTP_REQUEST1, RESULT_PASS, 100);
                        beginTest(STATE_VPN_TUNNEL, -1);
                    } else {
                        // The first HTTP request is gated on IPv6 like the TCP stages, but the VPN
                        // tunnel is finalized whether or not it ran.
                        if (results[STATE_IPV6] == RESULT_PASS) {
                            logger.logInfo("Testing HTTP request [1]");
                            http1Result = runHttpRequest("public-probe.example",
                                    "http://public-probe.example/probe.txt",
                                    "EXTERNAL\n".getBytes());
                            recordResult(STATE_HTTP_REQUEST1, http1Result, 100);
                        } else {
                            recordResult(STATE_HTTP_REQUEST1, http1Result, 0);
                        }
                        if (!stopRequested) {
                            logger.logInfo("Testing VPN tunnel");
                            beginTest(STATE_VPN_TUNNEL, -1);
                            // The tunnel is started right after entering STATE_VPN_TUNNEL, so the
                            // 120-second wait below is timed from here. A false return fails that
                            // stage at once and stops the run.
                            if (!proxy.finalizeTunnel()) {
                                logger.logWarning("Error starting VPN client");
                                recordResult(STATE_VPN_TUNNEL, RESULT_FAIL, -1);
                                stopRequested = true;
                            }
                        }
                    }
                }
                break;

                case STATE_VPN_TUNNEL: {
                    // Wait until the VPN tunnel is up.
                    int tunnelResult = RESULT_PASS;
                    // With network tests disabled, the tunnel stage passes without finalizeTunnel
                    // ever being called.
                    if (!networkTestsEnabled) {
                        logger.logInfo("Skipping VPN tunnel");
                        recordResult(STATE_VPN_TUNNEL, tunnelResult, -1);
                        beginTest(STATE_DNS2, -1);
                    } else {
                        logger.logDebug("Checking VPN tunnel status");
                        // Each pass has three outcomes. A tunnel that is not started fails at
                        // once. A started tunnel whose proxy is not yet up waits one second at a
                        // time, for up to 120 seconds. A proxy that is up passes and moves on.
                        if (!proxy.isTunnelStarted()) {
                            logger.logWarning("Error establishing VPN tunnel");
                            recordResult(STATE_VPN_TUNNEL, RESULT_FAIL, -1);
                            stopRequested = true;
                        } else if (!proxy.isProxyUp()) {
                            logger.logDebug("Waiting for VPN tunnel completion (", elapsedTime, " s)");
                            if (elapsedTime >= 120) {
                                logger.logWarning("Timeout while waiting for VPN tunnel completion");
                                recordResult(STATE_VPN_TUNNEL, RESULT_FAIL, -1);
                                stopRequested = true;
                            } else {
                                sleepMs(1000);
                            }
                        } else {
                            logger.logDebug("VPN tunnel established");
                            recordResult(STATE_VPN_TUNNEL, RESULT_PASS, -1);

                            // Switch to the second test phase.
                            proxy.setTestPhase(2);
                            beginTest(STATE_DNS2, -1);
                        }
                    }
                }
                break;

                case STATE_DNS2: {
                    int dns2Result = RESULT_PASS;
                    if (!networkTestsEnabled) {
                        logger.logInfo("Skipping DNS lookup [2]");
                        recordResult(STATE_DNS2, dns2Result, -1);
                        beginTest(STATE_HTTP_REQUEST2, 0);
                    } else {
                        logger.logInfo("Testing DNS lookup [2]");
                        dns2Result = runDnsTest();
                        recordResult(STATE_DNS2, dns2Result, -1);
                        if (!stopRequested) {
                            beginTest(STATE_HTTP_REQUEST2, 0);
                        }
                    }
                }
                break;

                case STATE_HTTP_REQUEST2: {
                    // Perform HTTP request while the tunnel is ready.
                    int http2Result = RESULT_NOT_RUN;
                    if (!networkTestsEnabled) {
                        logger.logInfo("Skipping HTTP request [2]");
                        recordResult(STATE_HTTP_REQUEST2, RESULT_PASS, 100);
                        stopRequested = true;
                    } else {
                        logger.logInfo("Testing HTTP request [2]");
                        http2Result = runHttpRequest("private-probe.example",
                                "http://private-probe.example/probe.txt",
                                "INTERNAL\n".getBytes());

                        // Retry by IP address if the request fails.
                        if (http2Result == RESULT_FAIL) {
                            http2Result = runHttpRequest("private-probe.example",
                                    "http://172.21.0.1/test.txt",
                                    "INTERNAL\n".getBytes());
                        }
                        recordResult(STATE_HTTP_REQUEST2, http2Result, 100);
                        // This is the last stage; setting stopRequested ends the loop normally.
                        stopRequested = true;
                    }
                }
                break;

                default:
                    logger.logDebug("Invalid state (", state, ")");
                    stopRequested = true;
                    break;
                }
            }
            logger.logDebug("Left test loop");

            // Report the result of the waiting state the loop stopped in.
            if (((state == STATE_CONNECT) || (state == STATE_TUNNEL) || (state == STATE_VPN_TUNNEL)) &&
                    listener != null) {
                logger.logDebug("Invoking test result listener");
                listener.testResult(state, results[state], -1);
            }

            // Print final results.
            int fails = 0;
            int passes = 0;
            int skips = 0;
            // Tallies all twenty entries, and stages never reached stay NOT_RUN. For example, a
            // run stopped right after STATE_RPFILTER reports 3 results plus 17 not run.
            for (int i = 0; i < results.length; ++i) {
                switch (results[i]) {
                    case RESULT_NOT_RUN:
                        ++skips;
                        break;

                    case RESULT_PASS:
                        ++passes;
                        break;

                    case RESULT_FAIL:
                        ++fails;
                        break;

                    default:
                        break;
                }
            }
            logger.logInfo("Tests complete, ", passes, " passed, ",
                    fails, " failed, ", skips, " not run");
        } catch (Throwable e) {
            logger.logWarning("Uncaught exception", e);
        }
        // Runs after the tally or after a caught exception, so a set listener gets testDone once
        // per run.
        if (listener != null) {
            logger.logDebug("Invoking test done listener");
            listener.testDone();
        }
        proxy.setTestMode(false);
        logger.logDebug("Leaving test thread");
    }

    // Method for starting the test thread.
    protected final boolean startTest(TestListener listener) {
        boolean result;
        logger.logInfo("Starting test");
        // thread is cleared only by stop(). After a run finishes on its own, startTest keeps
        // returning false until stop() has been called.
        if (thread != null) {
            logger.logWarning("Test already running");
            result = false;
        } else {
            // stopRequested and the listener are set before the thread starts, so run() never sees
            // values left from an earlier run.
            stopRequested = false;
            this.listener = listener;
            thread = new Thread(this, "test-main");
            thread.start();
            result = true;
        }
        return result;
    }

    // Method for stopping the test thread.
    protected final boolean stop() {
        boolean result;
        logger.logInfo("Stopping test");
        if (thread == null) {
            logger.logWarning("Test already stopped");
            result = false;
        } else {
            // join has no time limit, and run() notices the flag only at its next check. stop()
            // can therefore block until the current wait ends, for example up to the 60-second
            // HTTP join.
            stopRequested = true;
            try {
                thread.join();
            } catch (InterruptedException e) {
                logger.logWarning("Error waiting for test thread", e);
            }
            // Clearing thread allows the next startTest. Clearing the listener stops later
            // onTunnelNegotiating/onTunnelUp calls from notifying the old listener.
            thread = null;
            listener = null;
            result = true;
        }
        return result;
    }

    // Native routine for PPPoX test.
    private static native int testPppoxSocket();

    // Native routine for vpn property table test.
    private static native int testGetPropertyCount();

    // Native routine for property check.
    private static native boolean testCheckProperty(String name);

    // Native routine for TUN device permissions test.
    private static native int testTunDevPerm();

    static {
        // Loads the native library when the class is initialized, before any instance exists. The
        // four native checks above depend on it, and if loading fails the class cannot be
        // initialized.
        System.loadLibrary("testjni");
    }
}
