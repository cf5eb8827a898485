/*
 * Serves as the app-facing entry point to the SDK, holding the application context, a logger and
 * the Proxy, External and Test objects. Most methods forward straight to one of those objects. The
 * ones that call native helpers turn the integer result into a boolean, where any value of 0 or
 * more means success. Changing the log masks rewrites the mask file and sends SIGHUP to the proxy
 * and bypass binaries under basePath. getProblems builds a bitmask of PROBLEM_ flags, and which
 * checks it runs depends on isIcs.
 */
package com.solritro.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Feat
{
	   static public final String EMPTY_STRING = "*EMPTY*STRING*";

	   /**
	    * Bit flags, so several can be combined with OR into one value.
	    */
	   static public final int PROXY_FLAG_CAPTURE = 1 << 0;
	   static public final int PROXY_FLAG_FORWARD = 1 << 1;
	   static public final int PROXY_FLAG_FILTER_IPV6 = 1 << 2;
	   /**
	    * TestAdapter refuses to load unless both of its title tables have exactly this many
	    * entries.
	    */
	   static public final int TEST_COUNT = 20;
	   static public final String TEST_LOGIN = "test-account";
	   static public final String TEST_PASSWORD = "YOUR_TEST_PASSWORD";
	   /**
	    * Compared against the results shown per row in TestAdapter and against the check methods
	    * in getProblems.
	    */
	   static public final int TEST_STATUS_UNKNOWN = 0;
	   static public final int TEST_STATUS_PASSED = 1;
	   static public final int TEST_STATUS_FAILED = 2;
	   
	   /**
	    * Separate bits so getProblems can report several problems in one int.
	    */
	   static public final int PROBLEM_L2TP_PROTOCOL = 1 << 0;
	   static public final int PROBLEM_TCP_BYPASS = 1 << 1;
	   static public final int PROBLEM_PROPERTY_TABLE = 1 << 2;
	   static public final int PROBLEM_STORAGE = 1 << 3;
	   static public final int PROBLEM_TUN_PERMISSIONS = 1 << 4;
	   static public final int PROBLEM_CONFIRMATION_DIALOG = 1 << 5;

	   /**
	    * 1, 2, 9, 10, 12 and 15 are the Linux numbers for SIGHUP, SIGINT, SIGKILL, SIGUSR1, SIGUSR2
	    * and SIGTERM on ARM and x86.
	    */
	   static public final int SIGNAL_SIGINT = 2;
	   static public final int SIGNAL_SIGHUP = 1;
	   static public final int SIGNAL_SIGKILL = 9;
	   static public final int SIGNAL_SIGUSR1 = 10;
	   static public final int SIGNAL_SIGUSR2 = 12;
	   static public final int SIGNAL_SIGTERM = 15;

	   /**
	    * Every collaborator is built from the application context rather than the passed one;
	    * External.getInstance returns one shared instance, so all Feat objects use the same
	    * External.
	    */
	   public Feat(Context context)
	   {
	      this.context = context.getApplicationContext();
	      this.logger = new Logger(this.context, hashCode(), "App", 1 << 22, 1 << 21, 1 << 20);
	      this.proxy = Proxy.getInstance(this.context);
	      this.external = External.getInstance(this.context);
	      this.test = Test.getInstance(this.context);
	      this.basePath = this.context.getFilesDir().getAbsolutePath();
	   }

	   public void debug(Object... parts)
	   {
	      logger.logDebug(parts);
	   }

	   public void debugMessage(String message)
	   {
	      logger.logDebug(message);
	   }

	   public void info(Object... parts)
	   {
	      logger.logInfo(parts);
	   }

	   public void infoMessage(String message)
	   {
	      logger.logInfo(message);
	   }

	   public void error(Object... parts)
	   {
	      logger.logWarning(parts);
	   }

	   public void errorMessage(String message)
	   {
	      logger.logWarning(message);
	   }

	   public void setLogListener(LogListener logListener)
	   {
	      Logger.setListener(logListener);
	   }

	   public void clearLogListener()
	   {
	      Logger.clearListener();
	   }

	   public void clearLog()
	   {
	      Logger.clearMessages();
	   }

	   /**
	    * Tests a single bit of the current logcat mask.
	    */
	   public boolean sendTestLogEnabled()
	   {
	      return (Logger.getLogcatMask() & 0x80) != 0;
	   }
	     
	   public boolean sendLogEnabled()
	   {
	      return (Logger.getLogcatMask() & 0x800) != 0;
	   }

	   public void setLogMasks(int logcatMask, int memoryMask)
	   {
	      // The file is written and signals are sent only when a mask actually changes; otherwise
	      // the call does nothing.
	      if (logcatMask != Logger.getLogcatMask() ||
	       memoryMask != Logger.getMemoryMask())
	      {
	         Logger.setLogcatMask(logcatMask);
	         Logger.setMemoryMask(memoryMask);
	         Logger.writeMaskFile();
	         // SIGHUP is sent to the two binaries installed under basePath.
	         External.kill(basePath + "/proxy", SIGNAL_SIGHUP);
	         External.kill(basePath + "/bypass", SIGNAL_SIGHUP);
	      }
	   }
	   
	   public void resetLogMasks()
	   {
	      // The masks are read before the reset so the code can tell whether the reset changed
	      // anything.
	      int logMask = Logger.getLogcatMask();
	      int memoryMask = Logger.getMemoryMask();
	      Logger.resetMasks();
	      
	      if (logMask != Logger.getLogcatMask() ||
	       memoryMask != Logger.getMemoryMask())
	      {
	         Logger.writeMaskFile();
	         External.kill(basePath + "/proxy", SIGNAL_SIGHUP);
	         External.kill(basePath + "/bypass", SIGNAL_SIGHUP);
	      }
	   }

	   public String getLogFilePath()
	   {
	      return Logger.compressLogs();
	   }

	   public String getBasePath()
	   {
	      return basePath;
	   }

	   public boolean createProxy(VpnClient vpnClient, boolean withFilter, int heartbeatSeconds)
	   {
	      return this.proxy.startProxy(vpnClient, withFilter, heartbeatSeconds);
	   }

	   public void destroyProxy()
	   {
	      this.proxy.stopProxy();
	   }

	   public boolean proxyActive()
	   {
	      return this.proxy.isProxyUp();
	   }

	   public boolean proxyReady()
	   {
	      return this.proxy.isAutoStartAllowed();
	   }

	   public int getTimeLeft()
	   {
	      return this.proxy.getTimeLeft();
	   }

	   public boolean configureTunnel(byte [] serverIp, int netmaskLength, byte [] proxyIp,
	    byte [] dnsIp, String searchDomain, int mtuSize, List routeList)
	   {
	      // The argument order differs from this method's own: proxyIp is passed first and
	      // serverIp second.
	      return this.proxy.renegotiateTunnel(proxyIp, serverIp, netmaskLength, dnsIp,
	       searchDomain, mtuSize, routeList);
	   }

	   public boolean resetTunnel()
	   {
	      return this.proxy.requestTunnelReset();
	   }

	   public void disconnectTunnel()
	   {
	      this.proxy.requestHandlerRestart();
	   }

	   public boolean prepareExternal(String fileName)
	   {
	      // rwxrwx--x
	      return this.external.copyAsset(fileName, 0771) >= 0;
	   }

	   /**
	    * Returns true for any result of 0 or more, which is success as copyAsset reports it.
	    */
	   public boolean copyExternal(String fileName, int mode)
	   {
	      return this.external.copyAsset(fileName, mode) >= 0;
	   }

	   public Process runExternal(String workDir, String [] commands)
	   {
	      return this.external.runProcess(workDir, commands, false, null, null, null);
	   }

	   public Process runExternal(String workDir, String [] commands, boolean redirect)
	   {
	      return this.external.runProcess(workDir, commands, redirect, null, null, null);
	   }

	   /**
	    * This overload always captures output and passes the three tokens to the reader threads.
	    */
	   public Process runExternal(String workDir, String [] commands, String start,
	    String from, String to)
	   {
	      return this.external.runProcess(workDir, commands, true, start, from, to);
	   }

	   public boolean killExternal(String program, int signal)
	   {
	      return External.kill(program, signal) >= 0;
	   }

	   public boolean createTest(TestListener testListener)
	   {
	      return this.test.startTest(testListener);
	   }

	   public boolean destroyTest()
	   {
	      return this.test.stop();
	   }

	   /**
	    * Which checks run depends on isIcs. Before Ics, the pppox and property-table checks run;
	    * from Ics onward, the tun-permission and VPN-confirmation checks run; the IPv6 check runs
	    * on both. Example: on Ics with the tun and confirmation checks failing and storage
	    * working, the result is 16 | 32 = 48.
	    */
	   public int getProblems()
	   {
	      boolean isIcsOrLater = isIcs();
	      int problems = 0;

	      if (! isIcsOrLater && this.test.checkPppox() != Feat.TEST_STATUS_PASSED)
	      {
	         problems |= Feat.PROBLEM_L2TP_PROTOCOL;
	      }

	      if (this.test.checkIpv6() != Feat.TEST_STATUS_PASSED)
	      {
	         problems |= Feat.PROBLEM_TCP_BYPASS;
	      }
	          
	      if (! isIcsOrLater && this.test.checkPropertyTable() != Feat.TEST_STATUS_PASSED)
	      {
	         problems |= Feat.PROBLEM_PROPERTY_TABLE;
	      }
	          
	      if (isIcsOrLater && this.test.checkTunPermissions() != Feat.TEST_STATUS_PASSED)
	      {
	         problems |= Feat.PROBLEM_TUN_PERMISSIONS;
	      }
	          
	      if (isIcsOrLater && this.test.checkVpnConfirmation() != Feat.TEST_STATUS_PASSED)
	      {
	         problems |= Feat.PROBLEM_CONFIRMATION_DIALOG;
	      }
	          
	      // Storage is probed by creating probe.dat in private mode. Any Throwable while opening
	      // it sets PROBLEM_STORAGE, and an error while closing is only logged.
	      FileOutputStream outStream = null;
	      
	      try
	      {
	         logger.logDebug("Opening probe file");
	         outStream = this.context.openFileOutput("probe.dat", 0);
	      }
	      catch (Throwable t)
	      {
	         logger.logWarning("Error opening probe file", t);
	         problems |= Feat.PROBLEM_STORAGE;
	      }
	      finally
	      {
	         logger.logDebug("Closing probe file");
	         
	         if (outStream != null)
	         {
	            try
	            {
	               outStream.close();
	            }
	            catch (IOException e)
	            {
	               logger.logWarning("Error closing probe file", e);
	            }
	         }
	      }
	        
	      return problems;
	   }

	   /**
	    * Records the Java-side CPU delta first, so the dump includes it.
	    */
	   public void dumpTimes()
	   {
	      this.external.reportTicks();
	      logger.dumpTicks();
	   }

	   public boolean changeMode(String path, int mode)
	   {
	      return External.changeMode(path, mode) >= 0;
	   }

	   public boolean makeFifo(String path, int mode)
	   {
	      return External.makeFifo(path, mode) >= 0;
	   }

	   public int [] readCounts()
	   {
	      return proxy.getByteCounts();
	   }

	   public boolean connectL2tp(String login, String password)
	   {
	      return this.proxy.autoStartVpn(login, password);
	   }

	   public void disconnectL2tp()
	   {
	      this.proxy.startNativeVpnNow();
	   }

	   public boolean handleBroadcast(Intent intent)
	   {
	      return proxy.handleVpnBroadcast(intent);
	   }

	   public boolean kickOff()
	   {
	      return this.proxy.beginNegotiation();
	   }
	   
	   public boolean isTablet()
	   {
	      return proxy.isTablet();
	   }

	   public boolean isIcs()
	   {
	      return Proxy.isIcsOrLater();
	   }

	   public String getProperty(String name)
	   {
	      return Proxy.getSystemProperty(name);
	   }
	   
	   /**
	    * Returns true only when TunService directly extends android.net.VpnService, checked by
	    * name at runtime.
	    */
	   public boolean supportsIcs()
	   {
	      return "android.net.VpnService".equals(
	       TunService.class.getSuperclass().getName());
	   }
	   
	   public void filterIpv6(boolean filter)
	   {
	      if (filter)
	      {
	         proxy.setFilterIpv6Flag();
	      }
	      else
	      {
	         proxy.clearFilterIpv6Flag();
	      }
	   }

	   private Context context;
	   private External external;
	   private Logger logger;
	   private Proxy proxy;
	   private Test test;
	   private String basePath;
}
