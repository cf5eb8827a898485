/*
 * Provides one process-wide instance built on the native library extjni, which supplies
 * signalling, chmod, mkfifo and CPU-time calls. Static wrappers expose those calls, and instance
 * methods use the app's files directory and logger. copyAsset installs a bundled asset into that
 * directory: it stops any running copy, deletes the old file, and picks an ABI-specific and
 * gzip-compressed variant where one applies. It then writes the bytes and sets the permission
 * bits. runProcess starts a command with the inherited environment plus BASE_PATH and IPC_NAME. It
 * can also start two reader threads for stderr and stdout. reportTicks turns the cumulative CPU
 * tick totals into deltas since the previous call.
 */
package com.solritro.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class External
{
   /**
    * Synchronized so concurrent first calls cannot build two instances; the first caller's context
    * is used for good.
    */
   static protected synchronized External getInstance(Context context)
   {
      if (instance == null) instance = new External(context);
      return instance;
   }

   static protected int kill(String prog, int signal)
   {
      return extKill(prog, signal);
   }

   static protected int changeMode(String path, int mode)
   {
      return extChangeMode(path, mode);
   }

   static protected int makeFifo(String path, int mode)
   {
      return extMakeFifo(path, mode);
   }
   
   /**
    * Synchronized because it reads and updates the two last-tick fields. Example: a previous
    * system total of 100 and a new reading of 130 report a delta of 30. The first call reports the
    * full totals, because both fields start at 0. If either native reading is negative, nothing is
    * reported and the stored totals stay as they are.
    */
   protected final synchronized void reportTicks()
   {
      int systemTicks = extGetSystemTime();
      int userTicks = extGetUserTime();
      
      if (systemTicks >= 0 && userTicks >= 0)
      {
         int systemDelta = systemTicks - lastSystemTicks;
         int userDelta = userTicks - lastUserTicks;
         lastSystemTicks = systemTicks;
         lastUserTicks = userTicks;
         
         logger.logDebug("Reporting ticks, ", systemDelta, " system, ",
          userDelta, " user");
         
         Logger.addTicks("Java", systemDelta, userDelta);
      }
      else
      {
         logger.logWarning("Error retrieving process times");
      }
   }
   
   protected final int copyAsset(String name, int mode)
   {
      String assetPath = name;
      int copied = 0;
      
      logger.logDebug("Copying ", assetPath, " to ", filesPath);
      // At this point assetPath still equals name, so the kill targets the plain installed name
      // before its file is replaced.
      extKill("/" + assetPath, Feat.SIGNAL_SIGKILL);
      logger.logDebug("Deleting target file");
      new File(filesPath, assetPath).delete();
      logger.logDebug("Getting assets");
      AssetManager assets = context.getAssets();
      
      // Any execute bit marks the file as a native binary. Example: mode 0771 & 0111 = 0111, which
      // is nonzero, so on an x86 ABI the asset "proxy" is read as "x86-proxy". Other ABIs use the
      // unprefixed asset. The target file always keeps the plain name.
      if ((mode & (S_IXUSR | S_IXGRP | S_IXOTH)) != 0)
      {
         logger.logDebug("File is executable");
         String abi = Build.CPU_ABI;
         logger.logDebug("ABI is ", abi);
         
         if (abi.contains("mips"))
         {
            assetPath = "mips-" + assetPath;
         }
         else if (abi.contains("x86"))
         {
            assetPath = "x86-" + assetPath;
         }
         
         logger.logDebug("ABI-specific asset name is ", assetPath);
      }
      else
      {
         logger.logDebug("File is not executable");
      }
      
      InputStream assetIs = null;
      FileOutputStream targetOs = null;
      
      try
      {
         // The gzip variant named with the ".comp" suffix is tried first. Only a missing file
         // falls back to the uncompressed asset; other I/O errors reach the outer catch.
         try
         {
            logger.logDebug("Opening compressed asset file");
            assetIs = assets.open(assetPath + ".comp");
            logger.logDebug("Creating compressed input stream");
            assetIs = new GZIPInputStream(assetIs);
         }
         catch (FileNotFoundException e)
         {
            logger.logDebug("No compressed asset file, opening uncompressed");
            assetIs = assets.open(assetPath);
         }

         // Mode 0 is the private mode, and the file is written under the unprefixed name,
         // replacing any existing content.
         targetOs = context.openFileOutput(name, 0);
         byte [] buffer = new byte [10000];
         int count;
         
         while ((count = assetIs.read(buffer)) > 0)
         {
            targetOs.write(buffer, 0, count);
            copied += count;
         }
         
         targetOs.close();
         // Cleared so that if assetIs.close() throws, the catch block does not close the output
         // stream a second time.
         targetOs = null;
         assetIs.close();
      }
      catch (IOException e)
      {
         if (targetOs != null)
         {
            try
            {
               targetOs.close();
            }
            catch (IOException f)
            {
            }
         }
         
         if (assetIs != null)
         {
            try
            {
               assetIs.close();
            }
            catch (IOException f)
            {
            }
         }
         
         logger.logWarning("Error copying ", name, ", ", copied,
          " bytes copied", e);
         // -1 signals failure to Feat, whose wrappers treat any result of 0 or more as success.
         return -1;
      }
      
      logger.logDebug("Copied ", copied, " bytes");
      
      // The mode is applied through the native chmod because the file was created with the default
      // private permissions.
      if (extChangeMode(filesPath + "/" + name, mode) < 0)
      {
         logger.logWarning("Error changing permissions of ", name);
         return -1;
      }

      return 0;
   }
      
   protected final Process runProcess(String workDir, String [] command,
    boolean captureOutput, String captureToken, String searchToken,
    String replaceToken)
   {
      logger.logDebug("Executing ", command[0]);

      String name = command[0];
      int lastSlash = name.lastIndexOf('/');
      if (lastSlash >= 0) name = name.substring(lastSlash + 1);
      // The tag is ":" plus at most five characters of the command's base name. Example:
      // "/files/bypass" becomes ":bypas", which also names the reader threads "ext-err-:bypas" and
      // "ext-out-:bypas".
      String tag = ":" + ((name.length() > 5) ? name.substring(0, 5) : name);
      File runDir;

      if (workDir == null)
      {
         runDir = new File(filesPath);
      }
      else
      {
         runDir = new File(workDir);
      }

      logger.logDebug("Running ", command[0], " in ",
       runDir.getAbsolutePath());

      Runtime runtime = Runtime.getRuntime();
      logger.logDebug("Reading environment");
      Map <String, String> envMap = System.getenv();
      List <String> envList = new ArrayList <String> ();
      logger.logDebug("Building environment list");
      
      // The child gets a full copy of this process's environment, because passing an explicit list
      // to exec replaces the environment entirely.
      for (String key: envMap.keySet())
      {
         String value = envMap.get(key);
         String entry = key + "=" + value;
         logger.logDebug("Adding ", entry);
         envList.add(entry);
      }
      
      envList.add("BASE_PATH=" + filesPath);
      envList.add("IPC_NAME=ipc");
      Process process;
      
      try
      {
         process = runtime.exec(command,
          envList.toArray(new String [0]), runDir);
      }
      catch (IOException e)
      {
         logger.logWarning("Error running ", command[0], e);
         // A null return means the process could not be started; callers must check for it.
         return null;
      }
      
      logger.logDebug("Process created");
      
      // Without capture, the process's stdout and stderr are left for the caller to read.
      if (captureOutput)
      {
         logger.logDebug("Capturing output");
         
         if (captureToken != null)
         {
            logger.logDebug("Capture token is \"", captureToken, "\"");
         }
         
         if (searchToken != null && replaceToken != null)
         {
            logger.logDebug("Search token is \"", searchToken,
             "\", replace token is \"", replaceToken, "\"");
         }
         
         InputStream errorStream = process.getErrorStream();
         InputStream inputStream = process.getInputStream();
         InputStreamReader errorReader = new InputStreamReader(errorStream);
         InputStreamReader inputReader = new InputStreamReader(inputStream);
         BufferedReader errorLines = new BufferedReader(errorReader);
         BufferedReader inputLines = new BufferedReader(inputReader);

         // Each stream gets its own thread, so a child blocked writing to one pipe cannot stall
         // the reading of the other.
         Thread errorThread = new Thread(new StderrReaderThread(this, tag,
          errorLines, captureToken, searchToken, replaceToken),
          "ext-err-" + tag);
         
         Thread inputThread = new Thread(new StdoutReaderThread(this, tag,
          inputLines, captureToken, searchToken, replaceToken),
          "ext-out-" + tag);
         
         errorThread.start();
         inputThread.start();
      }
      
      return process;
   }
   
   /**
    * Standard POSIX execute bits in octal for owner, group and others; copyAsset tests them to
    * decide whether an asset is executable.
    */
   static private final int S_IXUSR = 00100;
   static private final int S_IXGRP = 00010;
   static private final int S_IXOTH = 00001;

   /**
    * Loads the library backing the native methods below; if it is missing, loading this class
    * fails.
    */
   static
   {
      System.loadLibrary("extjni");
   }

   Context context;
   private Logger logger;
   private String filesPath;
   private int lastSystemTicks;
   private int lastUserTicks;

   private static External instance = null;

   private External(Context context)
   {
      logger = new Logger(context, hashCode(), "Ext", 1 << 26, 1 << 25, 1 << 24);
      this.context = context;
      filesPath = context.getFilesDir().getAbsolutePath();
      lastSystemTicks = 0;
      lastUserTicks = 0;
   }
   
   static private native int extKill(String program, int signal);
   static private native int extGetSystemTime();
   static private native int extGetUserTime();
   static private native int extChangeMode(String path, int mode);
   static private native int extMakeFifo(String path, int mode);
}
