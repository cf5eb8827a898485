/*
 * Keeps one VPN profile's settings and files, and moves them between memory and a per-profile
 * directory under the app's files directory. That directory is named by the ID padded to four
 * digits and holds a key/value config file plus raw BLOB files. load parses the config file
 * through loadConfig, can convert legacy keys into a generated .ovpn, then reads the .ovpn and,
 * via processDotOvpn, every file it references into bundle; store writes the same pieces back,
 * picking the first free ID when needed. loadSelfContained and loadConfigBundle import a single
 * .ovpn or a ZIP, rewrite the .ovpn through processDotOvpn, and commit fileNames, optSet and
 * bundle only after validation. fileNames and bundle are parallel arrays indexed by PATH_OPTION_*,
 * and stored credentials pass through encrypt and decrypt.
 */
package com.solritro.app.shared;

import android.content.Context;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.comm.R;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Configuration.
 *
 * Notes
 * =====
 *
 * - A negative id denotes the test config, which lives directly in the files directory.
 *
 */
public class Config {

  /* ================================================================= Fields == */
  private Context context;
  /**
   * Supplies the debug/error logging used throughout and the changeMode call that sets owner-only
   * permissions on every written file and directory.
   */
  private Feat    feat;

    /* ----------------------------------------------------------------- dummies -- */
    private LiteDummy liteDummy = new LiteDummy();
    private CommDummy commDummy = new CommDummy();
    /* ----------------------------------------------------------------- general -- */
    /** string resource of the last load error, zero if none */
    protected int errorId;
    /**
     * -1 marks an instance not yet stored (or the test config); loadConfig accepts -1..9999, and
     * store replaces any negative value with the first free ID in 0..9999.
     */
    protected int id;
    /**
     * Used as the key in the map built by list, so two stored configs with the same name leave
     * only one entry there.
     */
    protected String name;      // default empty
    /**
     * Set only from a legacy config file; during conversion in load it becomes remote and the host
     * of the generated remote line, then is cleared.
     */
    private String address;     // default empty; legacy configuration
    /**
     * Set only from a legacy config file; conversion copies it into loaded.
     */
    private String auth;                    // default empty; legacy configuration
    /**
     * Zero means unset; the legacy conversion writes 1194 in the generated remote line when it is
     * zero.
     */
    private int port;           // default zero (aka unset)
    /**
     * Only PROTO_UDP or PROTO_TCP; loadConfig rejects any protocol word other than udp or tcp.
     */
    private int protocol;       // default 0 (UDP); valid 0/1 (udp/tcp)
    /**
     * Zero suppresses the tun-mtu line in the legacy conversion; loadConfig rejects nonzero values
     * outside 200..2000.
     */
    private int mtu;            // default zero (aka unset); valid zero or 200-2000
    /**
     * Zero suppresses the fragment line in the legacy conversion.
     */
    private int fragSize;       // default zero (aka unset); valid zero or 200-2000
    /**
     * Zero suppresses the mssfix line in the legacy conversion.
     */
    private int mss;            // default zero (aka unset); valid zero or 200-2000
    /**
     * One of the COMP_* values; the conversion emits a comp-lzo line for ON, OFF and ADAPTIVE and
     * nothing for NONE.
     */
    private int comp;           // default 2 (aka none); valid 0/1/2/3 (on/off/none/adaptive)
    /**
     * Index into CIPHER_NAME and CIPHER_KEY_SIZE; CIPHER_NONE (-1) means no cipher line is
     * generated.
     */
    private int cipher;         // default -1 (aka unset)
    /**
     * Holds the first remote address found in an imported .ovpn, or the legacy address after
     * conversion.
     */
    protected String remote;     // default empty
    /**
     * Base name of the imported file (the .ovpn itself or the ZIP), or the legacy auth value after
     * conversion.
     */
    protected String loaded;    // default empty
    /**
     * File name of the .ovpn BLOB inside the config directory; while null, load refuses to read
     * BLOBs.
     */
    protected String dotOvpn;   // default null
    /**
     * When false, storeConfig writes login, password and key_password as empty values, so
     * credentials are not kept on disk.
     */
    protected boolean storeCred;
    protected String login;
    protected String password;
    protected String keyPassword;
    protected boolean legacy;
    /* ------------------------------------------------------------- parameters -- */
    /** options found in the .ovpn file, plus markers for non-TUN devices */
    protected Set optSet;
    /** file options indexed by PATH_OPTION_* */
    protected String[] fileNames;
    /** file options contents in same order as fileNames */
    private byte[][] bundle;
  /* ===================================================================== End == */

  /* =================================================================== Const == */
  protected static final int
    PROTO_UDP = 0,
    PROTO_TCP = 1;

  /**
   * Indexed by the CIPHER_* constants; entries 0..5 share one name and differ only by the matching
   * CIPHER_KEY_SIZE entry.
   */
  protected static final String[] CIPHER_NAME = {
    "BF-CBC",
    "BF-CBC",
    "BF-CBC",
    "BF-CBC",
    "BF-CBC",
    "BF-CBC",
    "AES-128-CBC",
    "AES-192-CBC",
    "AES-256-CBC"};

  /**
   * Parallel to CIPHER_NAME; a non-negative entry adds a keysize line during legacy conversion, -1
   * adds none.
   */
  protected static final int[] CIPHER_KEY_SIZE = {
         -1,
        192,
        256,
        320,
        384,
        448,
         -1,
         -1,
         -1};

  /**
   * The range -1..8 here is the range loadConfig accepts for the cipher key.
   */
  protected static final int
    CIPHER_BF_128_CBC =  0,
    CIPHER_BF_192_CBC =  1,
    CIPHER_BF_256_CBC =  2,
    CIPHER_BF_320_CBC =  3,
    CIPHER_BF_384_CBC =  4,
    CIPHER_BF_448_CBC =  5,
    CIPHER_AES_128_CBC = 6,
    CIPHER_AES_192_CBC = 7,
    CIPHER_AES_256_CBC = 8,
    CIPHER_NONE       = -1;

  /**
   * loadConfig accepts these either as on/off or as the numbers 0..3.
   */
  protected static final int
    COMP_ON       = 0,
    COMP_OFF      = 1,
    COMP_NONE     = 2,
    COMP_ADAPTIVE = 3;

  /**
   * States of the per-line tokenizer in processDotOvpn: between tokens, inside single quotes,
   * inside double quotes, inside a bare token.
   */
  private static final int
    STATE_SKIP_SPACE  = 0,
    STATE_READ_SINGLE = 1,
    STATE_READ_DOUBLE = 2,
    STATE_READ        = 3;

  /**
   * Upper-case hex digits used by encrypt and decrypt; decrypt looks characters up with indexOf,
   * so lower-case hex is rejected.
   */
  private static final String ALPHABET =
    "0123456789ABCDEF";

  /**
   * Shared index into PATH_OPTIONS, fileNames and bundle; PATH_OPTION_DOT_OVPN is the last slot
   * and holds the .ovpn itself.
   */
  protected static final int
    PATH_OPTION_CONFIG  = 0,
    PATH_OPTION_SECRET  = 1,
    PATH_OPTION_CA      = 2,
    PATH_OPTION_DH      = 3,
    PATH_OPTION_CERT    = 4,
    PATH_OPTION_KEY     = 5,
    PATH_OPTION_PKCS12  = 6,
    PATH_OPTION_TLS_AUTH= 7,
    PATH_OPTION_DOT_OVPN= 8;

  /**
   * Options removed from imported .ovpn files.
   */
  private static final String[] STRIPPED_OPTIONS = {
    // Device
    "dev",
    "dev-type",
    "dev-node",
    // Network
    "iproute",
    "socks-proxy",
    // Authentication
    "askpass",
    "auth-user-pass",
    "auth-retry",
    "auth-nocache",
    // Ignored
    "ifconfig-noexec",
    "route-noexec",
    "route-delay",
    "up-delay",
    "persist-tun",
    // Privileges
    "user",
    "group",
    "chroot",
    "cd",
    "setcon",
    "mlock",
    // Daemon, logging and status files
    "daemon",
    "syslog",
    "inetd",
    "log",
    "log-append",
    "writepid",
    "status",
    "replay-persist-file",
    // Windows specific
    "win-sys",
    "ip-win32",
    "route-method",
    "tap-sleep",
    "show-net-up",
    "dhcp-renew",
    "dhcp-release",
    "pause-exit",
    "service",
    // Management interface
    "management",
    "management-query-passwords",
    "management-forget-disconnect",
    "management-hold",
    "management-signal",
    "management-log-cache",
    "management-client-auth",
    "management-client-pf",
    "management-client-user",
    "management-client-group",
    "management-signal",
    // Plugins
    "plugin",
    };

  /**
   * Option keys whose first argument is a file path, in PATH_OPTION_* order; the last entry only
   * reserves the slot for the .ovpn file itself.
   */
  private static final String[] PATH_OPTIONS = {
    "config",
    "secret",
    "ca",
    "dh",
    "cert",
    "key",
    "pkcs12",
    "tls-auth",
    "**dot-ovpn**"};

  /* ===================================================================== end == */

  /* ================================================================ Methods == */

  protected Config(Context context, Feat feat) {

    /* -------------------------------------------------------------- general -- */
    this.context = context;
    // Context gives the files directory; feat is kept for logging and permission changes in the
    // instance methods.
    this.feat    = feat;

      /* -------------------------------------------------------------- general -- */
    id           = -1;
    // Defaults match the ones listed at the field declarations, so a fresh instance stores as an
    // empty profile with id -1 and gets a new ID on its first store.
    name         = "";
    address      = "";
    auth         = "";
    port         = 0;
    protocol     = PROTO_UDP;
    mtu          = 0;
    fragSize     = 0;
    mss          = 0;
    comp         = COMP_NONE;
    cipher       = CIPHER_NONE;
    remote       = "";
    loaded       = "";
    dotOvpn      = null;
    storeCred    = false;
    login        = "";
    password     = "";
    keyPassword  = "";
    legacy      = false;
    /* ------------------------------------------------------------- parameters -- */
    optSet      = new HashSet();
    // Both arrays are sized by PATH_OPTIONS so every PATH_OPTION_* index is valid; all slots start
    // null, meaning no file.
    fileNames   = new String[PATH_OPTIONS.length];
    bundle      = new byte[PATH_OPTIONS.length][];
  }

    /**
     * RC4 stream cipher, applied in place.
     *
     * @param key Key.
     * @param startKey Start in key.
     * @param keyLen Key length.
     * @param data Data.
     * @param startData Start in data.
     * @param dataLen Length of data.
     */
    private static void crypt(byte[] key     , int startKey ,
                              int    keyLen,
                              byte[] data    ,
                              int    startData    , int dataLen) {

        // Permutation table of the cipher, rebuilt on every call, so the method keeps no state
        // between calls.
        byte box[] = new byte[256];

        // Start from the identity permutation 0..255; the (byte) cast stores 128..255 as negative
        // values, which later reads undo with & 0xFF.
        for (int i = 0; i < box.length; i++) {
            box[i] = (byte)i;
        }

        // Key schedule: walks all 256 entries and mixes in the key bytes cyclically, and finishes
        // before any data byte is touched, which lets encrypt pass overlapping key and data ranges
        // in one array.
        for (int i = 0, j = 0; i < box.length; i++) {
            // The addition binds before & 0xFF, so this is ((j + box[i]) & 0xFF) + key byte,
            // wrapped again; with keyLen 16 and i = 17 the key byte used is key[startKey + 1].
            j = ((j + box[i] & 0xFF) + key[i % keyLen + startKey]) & 0xFF;
            byte a = box[i];
            box[i] = box[j];
            box[j] = a;
        }

        // Keystream loop: each step swaps two table entries and XORs one keystream byte into
        // data[k], so applying the same key twice restores the input and decrypt uses this same
        // routine.
        for (int a = 0, i = 0, j = 0, k = startData; k < startData + dataLen; k++) {
            a = (a + 1) & 0xFF;
            j = (j + (box[a] & 0xFF)) & 0xFF;
            byte temp = box[a];
            box[a] = box[j];
            box[j] = temp;
            i = ((box[a] & 0xFF) + (box[j] & 0xFF)) & 0xFF;
            data[k] = (byte)(data[k] ^ box[i]);
        }
    }

    /**
     * Obfuscates a credential for storage.
     *
     * The text is RC4-encrypted with a key made of 6 random bytes and a fixed
     * 10-byte suffix, then hex-encoded.
     *
     * @param data Data to be protected.
     * @return Protected data. An empty string for empty input or input over 100 bytes.
     */
    protected static String encrypt(String data) {
        // An empty credential is stored as an empty value; decrypt returns "" for it as well,
        // because its length is not 236.
        if (data.length() == 0) {
            return "";
        }

        // Converted with the platform default charset, so the 100 limit below counts bytes, not
        // characters.
        byte[] raw = data.getBytes();

        // 100 bytes is the room left after the 18-byte header in the 118-byte block; longer input
        // is dropped and returned as "".
        if (raw.length > 100) {
            return "";
        }

        // Key: 6 random bytes followed by a fixed suffix, which also serves as check value
        SecureRandom rnd = new SecureRandom();

        // Block layout: bytes 0..5 random, 6..15 fixed suffix, 16..17 length, 18..117 payload;
        // unused payload bytes stay zero, so the output is always 118 bytes, i.e. 236 hex
        // characters, whatever the input length.
        byte[] c = new byte[118];

        // Fresh random bytes on each call make the key, and so the output, differ even for the
        // same credential; the cast keeps the low 8 bits of each int.
        c[0] = (byte)rnd.nextInt();
        c[1] = (byte)rnd.nextInt();
        c[2] = (byte)rnd.nextInt();
        c[3] = (byte)rnd.nextInt();
        c[4] = (byte)rnd.nextInt();
        c[5] = (byte)rnd.nextInt();

        // This suffix completes the 16-byte key and, once encrypted, is the check value decrypt
        // compares against; decrypt rebuilds the same bytes, so both places must change together.
        c[6] = 0x00;
        c[7] = 0x00;
        c[8] = 0x00;
        c[9] = 0x00;
        c[10] = 0x00;
        c[11] = 0x00;
        c[12] = 0x00;
        c[13] = 0x00;
        c[14] = 0x00;
        c[15] = 0x00;

        // Length
        c[16] = 0;
        // c[16] stays 0 and c[17] holds the byte count, which fits because it is at most 100; for
        // "abc" c[17] is 3 and the payload sits in c[18..20].
        c[17] = (byte)raw.length;

        // After this copy, crypt keys with c[0..15] and encrypts c[6..117] (112 bytes), leaving
        // the random prefix readable so decrypt can rebuild the key.
        for (int a = 0; a < raw.length; a++) {
            c[18 + a] = raw[a];
        }

        // Encrypt
        crypt(c, 0, 16, c, 6, 112);

        StringBuffer sb = new StringBuffer();

        // Hex-encodes high nibble first; byte 0xA7 becomes "A7".
        for (int a = 0; a < 118; a++) {
            int b = c[a] & 0xFF;
            sb.append(ALPHABET.charAt(b >> 4));
            sb.append(ALPHABET.charAt(b & 0x0F));
        }

        return sb.toString();
    }

    /**
     * Reverses encrypt.
     *
     * @param data Protected data.
     * @return Read data. An empty string in case of failure.
     */
    protected static String decrypt(String data) {
        // Stays "" for any input whose length is not exactly 236, including the empty values
        // written when credentials are not stored.
        String result = "";

        if (data.length() == 236) {
          byte[] c = new byte[118];

          for (int a = 0; a < 118; a++) {
              // Each pair of characters is one byte; a character outside ALPHABET gives -1 and
              // aborts with "".
              int hi = ALPHABET.indexOf(data.charAt(a * 2));
              int lo = ALPHABET.indexOf(data.charAt(a *2 + 1));

              if (hi < 0 || lo < 0) {
                  return "";
              }

              c[a] = (byte)((hi << 4) | (lo & 0x0F));
          }

          // Rebuilds the key from the readable random prefix plus the same fixed suffix encrypt
          // used; the following crypt call then decrypts c[6..117] in place.
          byte[] cpy = new byte[16];
          cpy[0] = c[0];
          cpy[1] = c[1];
          cpy[2] = c[2];
          cpy[3] = c[3];
          cpy[4] = c[4];
          cpy[5] = c[5];
          cpy[6] = 0x00;
          cpy[7] = 0x00;
          cpy[8] = 0x00;
          cpy[9] = 0x00;
          cpy[10] = 0x00;
          cpy[11] = 0x00;
          cpy[12] = 0x00;
          cpy[13] = 0x00;
          cpy[14] = 0x00;
          cpy[15] = 0x00;

          // Decrypt
          crypt(cpy, 0, 16, c, 6, 112);

          // Check caption
          boolean success = true;

          // c[0..5] match trivially because they were never encrypted; c[6..15] match only if
          // decryption produced the fixed suffix again, so any mismatch, for example altered text,
          // yields "". All 16 bytes are compared without stopping early.
          for (int a = 0; a < 16; a++) {
              if (cpy[a] != c[a] ) {
                  success = false;
              }
          }

          if (!success) {
              return "";
          }

          // Length byte read unsigned; the string is built from the default charset, mirroring
          // getBytes in encrypt.
          int len = c[17] & 0xFF;
          result = new String(c, 18, len);
        }

        return result;
    }

    /**
     * Returns the IDs of all numerically named subdirectories of the files directory, an empty
     * array when there are none, and null when the directory cannot be listed; list and store both
     * rely on this.
     */
    private static int[] listIds(Context context, Feat feat) {

      /* ------------------------------------------------------------ Perform -- */
      feat.debug("Listing IDs");
      List list = new ArrayList();

      // Scan files path
      File filesPath = context.getFilesDir();
      // listFiles returns null when the directory cannot be read, which is the case reported at
      // the else branch below.
      File[] fs = filesPath.listFiles();

      // Check scanning
      if (fs != null) {

        // Collect entries
        feat.debug("Collecting entries");
        for (int a = 0; a < fs.length; a++) {
          File f = fs[a];
          String name = f.getName();

          // Plain files are skipped, which includes the test config's files that live directly in
          // the files directory.
          if (!f.isDirectory()) {
            feat.debug("Skipping file ", name);
          } else {

            // Convert entry
            try {
              // parseInt turns a padded name such as "0007" back into 7; names that are not
              // numbers are logged and left out instead of failing the listing.
              Integer id = Integer.parseInt(name);
              feat.debug("Adding ID ", id);
              list.add(id);
            } catch (NumberFormatException ex) {
              feat.error("Malformed directory name - ", name, ex);
            }
          }
        }

        // Copy list
        int size = list.size();
        // Copies the boxed Integers into a plain int array in directory listing order.
        feat.debug("Collected ", size, " IDs");
        int[] res = new int[size];

        for (int a = 0; a < size; a++) {
          res[a] = ((Integer)list.get(a)).intValue();
        }

        return res;
        }

        // Scanning failed
        else {
          feat.error("Error reading directory ",
                     filesPath.getAbsolutePath());

          return null;
        }

        /* ------------------------------------------------------------- End -- */
      }

      /**
       * Lists configurations in filesPath.
       *
       * @param feat To debug.
       * @param context Context.
       * @return Map of config names to configs.
       */
      protected static Map list(Context context, Feat feat) {

        /* ------------------------------------------------------------ Perform -- */
        feat.debug("Listing configs");

        // Read name's and ID's
        int[] ids = listIds(context, feat);

        // Keyed by config name, so of two configs sharing a name the one loaded later replaces the
        // earlier.
        Map m = new HashMap();

        // Load configs; a directory that can't be listed gives none
        for (int a = 0; ids != null && a < ids.length; a++) {
          feat.debug("Loading config, ID is ", ids[a]);

          // loadBlobs false reads only the config file: no legacy conversion, no .ovpn, and bundle
          // stays empty.
          Config cfg = Config.load(context, feat, ids[a], false);
          // A config that fails to load is logged and left out rather than failing the whole
          // listing.
          if (cfg == null) {
            feat.error("Error loading config, ID is ", ids[a]);
          } else {
            feat.debug("Config has name ", cfg.name);
            m.put(cfg.name, cfg);
          }
        }

        return m;

        /* ------------------------------------------------------------- End -- */
      }

      /**
       * Loads single BLOB.
       *
       * @param feat To debug.
       * @param filesPath Files path.
       * @param name BLOB's name.
       * @return BLOB data. Null in case of error.
       */
      private static byte[] loadBlob(Feat feat, File filesPath, String name) {

        /* ------------------------------------------------------------ Perform -- */
        feat.debug("Reading BLOB ", name);

        FileInputStream fis = null;

        try {

          // Open file
          File f = new File(filesPath, name);
          // A missing file returns null just like a read error, so callers cannot tell the two
          // apart.
          if (!f.exists()) {
            feat.debug("BLOB does not exist");
            return null;
          }

          // Buffer is sized from the file length at this moment; lengths above the int range would
          // be truncated by the cast.
          int length = (int)f.length();
          feat.debug("BLOB has ", length, " bytes");
          byte[] buf = new byte[length];

          // Read
          fis = new FileInputStream(f);

          int readCount = 0;

          // read may return fewer bytes than asked, so reading repeats until the buffer is full; a
          // return of zero or -1 before that means the file ended early and fails the load.
          while (readCount < length) {
            int c = fis.read(buf, readCount, buf.length - readCount);

            if (c <= 0) {
              feat.error("Unexpected end of file for BLOB ", name);
              return null;
            }

            readCount += c;
          }

          // Done
          return buf;
        } catch (IOException ex) {
          feat.error("Error reading BLOB ", name, ex);
          return null;
        } finally {
          // Runs on every exit, including the early returns inside the try.
          if (fis != null) {
            try {
              feat.debug("Closing BLOB");
              fis.close();
            } catch (IOException ex) {
              feat.error("Error closing BLOB ", name, ex);
            }
          }
        }

        /* ------------------------------------------------------------- End -- */
      }

      /**
       * Stores single BLOB.
       *
       * @param feat To debug.
       * @param filesPath Files path.
       * @param name BLOB's name.
       * @param data BLOB data.
       * @return TRUE/FALSE on success/failure.
       */
      private static boolean storeBlob(Feat feat, File filesPath, String name, byte[] data) {

        /* ------------------------------------------------------------ Perform -- */
        feat.debug("Writing BLOB ", name);

        FileOutputStream fos = null;

        try {

          // Open file
          File f = new File(filesPath, name);

          // Opening the stream creates the file or truncates an existing one before the mode is
          // changed.
          fos = new FileOutputStream(f);

          // Set mode
          boolean b = feat.changeMode(f.getAbsolutePath(),
                                      (1 << 8) |  // Read (owner)
                                      (1 << 7));  // Write (owner)

          // Mode (1 << 8) | (1 << 7) is owner read and write only (0600 octal); a failed change is
          // turned into an IOException so it takes the same false path as a write error.
          if (!b) {
            throw new IOException("Error changing mode");
          }

          // Write
          fos.write(data);

          // Done
          return true;
        } catch (IOException ex) {
          // Any failure, including the mode change, returns false; the file may already exist
          // empty at that point.
          feat.error("Error writing BLOB ", name, ex);
          return false;
        } finally {
          if (fos != null) {
            try {
              feat.debug("Closing BLOB");
              fos.close();
            } catch (IOException ex) {
              feat.error("Error closing BLOB ", name, ex);
            }
          }
        }

        /* ------------------------------------------------------------- End -- */
      }

      /**
       * Loads configuration into existing instance.
       *
       * @param feat To debug.
       * @param filesPath Files path.
       * @param config Target instance.
       * @return TRUE/FALSE on success/failure.
       */
      private static boolean loadConfig(Feat feat, File filesPath, Config config) {

        /* ------------------------------------------------------------ Perform -- */
        File file = new File(filesPath, "solritro.conf");

        // The config file is read as one "key value" pair per line; any unparsable or unknown line
        // makes the whole load fail.
        feat.debug("Reading config file ", file.getAbsolutePath());

        FileReader fr = null;
        BufferedReader br = null;

        try {

          // Open file
          fr = new FileReader(file);
          // br wraps fr, so closing br in the finally block also closes fr.
          br = new BufferedReader(fr);

          // Read
          while (true) {

            // Read line
            String line = br.readLine();
            // readLine returns null only at end of file, which is the normal exit of the loop.
            if (line == null) {
              feat.debug("End of file reached");
              break;
            }

            // Split line
            feat.debug("Splitting line \"", line, "\"");

            // Splits at the first run of whitespace only, so the value keeps any inner spaces:
            // "name My VPN" gives key "name" and value "My VPN". A line with leading whitespace or
            // an empty line gives an empty key and fails below as an unknown key.
            String[] f = line.split("\\s+", 2);
            feat.debug("Line split into ", f.length, " chunks");

            // Keys are matched case-insensitively; values keep their case.
            String key = f[0].toLowerCase();
            String val = f.length > 1 ? f[1] : "";

            feat.debug("Key is \"", key, "\", value is \"", val, "\"");

            // Read ID
            if (key.equals("id")) {

              try {
                // Range -1..9999 covers the test config and every four-digit directory name.
                int a = Integer.parseInt(val);

                // Check it
                if ((a < -1) || (a > 9999)) {
                  feat.error("Invalid ID - ", a);
                  return false;
                }

                config.id = a;
              } catch (NumberFormatException ex) {
                feat.error("Malformed ID - ", val, ex);
                return false;
              }
            }

            // Read name
            else if (key.equals("name")) {
              // Name, remote and loaded are taken verbatim, including an empty value.
              config.name = val;
            }

            // Read remote
            else if (key.equals("remote")) {
              config.remote = val;
            }

            else if (key.equals("address")) {
              // Every legacy key sets legacy, which makes load with loadBlobs true convert this
              // config and rewrite it without these keys.
              config.legacy = true;
              config.address = val;
            }

            else if (key.equals("auth")) {
              config.legacy = true;
              config.auth = val;
            }

            else if (key.equals("port")) {
              config.legacy = true;
              try {
                // 0..65535 is the full port range; 0 keeps the unset meaning and becomes 1194 in
                // the conversion.
                int a = Integer.parseInt(val);

                // Check it
                if ((a < 0) || (a > 65535)) {
                  feat.error("Invalid port number - ", a);
                  return false;
                }

                config.port = a;
              } catch (NumberFormatException ex) {
                feat.error("Malformed port number - ", val, ex);
                return false;
              }
            } else if (key.equals("protocol")) {
              config.legacy = true;
              String lc = val.toLowerCase();

              // Compared after lower-casing, so "UDP" and "Tcp" are accepted; anything else fails
              // the load.
              if (lc.equals("udp")) {
                config.protocol = PROTO_UDP;
              } else if (lc.equals("tcp")) {
                config.protocol = PROTO_TCP;
              }

              else {
                feat.error("Invalid protocol - ", lc);
                return false;
              }
            } else if (key.equals("mtu")) {
              config.legacy = true;
              try {
                // Same rule for mtu, frag_size and mss: 0 means unset, otherwise 200..2000
                // inclusive.
                int a = Integer.parseInt(val);

                // Check it
                if ((a != 0) && ((a < 200) || (a > 2000))) {
                  feat.error("Invalid MTU - ", a);
                  return false;
                }

                config.mtu = a;
              } catch (NumberFormatException ex) {
                feat.error("Malformed MTU - ", val, ex);
                return false;
              }
            }

            // Read fragment size
            else if (key.equals("frag_size")) {
              config.legacy = true;
              try {
                int a = Integer.parseInt(val);

                // Check it
                if ((a != 0) && ((a < 200) || (a > 2000))) {
                  feat.error("Invalid fragment size - ", a);
                  return false;
                }

                config.fragSize = a;
              } catch (NumberFormatException ex) {
                feat.error("Malformed fragment size - ", val, ex);
                return false;
              }
            }

            // Read MSS
            else if (key.equals("mss")) {
              config.legacy = true;
              try {
                int a = Integer.parseInt(val);

                // Check it
                if ((a != 0) && ((a < 200) || (a > 2000))) {
                  feat.error("Invalid MSS - ", a);
                  return false;
                }

                config.mss = a;
              } catch (NumberFormatException ex) {
                feat.error("Malformed MSS - ", val, ex);
                return false;
              }
            }

            // Read compression
            else if (key.equals("comp")) {
              config.legacy = true;
              // Accepts "on", "off" or a number 0..3; for example "3" sets COMP_ADAPTIVE.
              String lc = val.toLowerCase();

              // Read on/off
              if (lc.equals("on")) {
                config.comp = COMP_ON;
              } else if (lc.equals("off")) {
                config.comp = COMP_OFF;
              }

                  // Read mode
              else {

                try {
                  int a = Integer.parseInt(lc);

                  // Check it
                  if ((a < 0) || (a > 3)) {
                    feat.error("Invalid compression mode - ", a);
                    return false;
                  }

                  config.comp = a;
                } catch (NumberFormatException ex) {
                  feat.error("Malformed compression mode - ", val, ex);
                  return false;
                }
              }
            }

            // Read cipher
            else if (key.equals("cipher")) {
              config.legacy = true;
              try {
                // -1..8 keeps the value a valid index into CIPHER_NAME and CIPHER_KEY_SIZE, or
                // CIPHER_NONE.
                int a = Integer.parseInt(val);

                // Check it
                if ((a < -1) || (a > 8)) {
                  feat.error("Invalid cipher - ", a);
                  return false;
                }

                config.cipher = a;
              } catch (NumberFormatException ex) {
                feat.error("Malformed cipher - ", val, ex);
                return false;
              }
            }

            // Read loaded file name
            else if (key.equals("loaded")) {
              config.loaded = val;
            }

            // Read .ovpn file name
            else if (key.equals("dot_ovpn")) {
              // storeConfig writes an empty value for a null dotOvpn, so an empty value is turned
              // back into null here.
              config.dotOvpn = val.length() > 0 ? val : null;
            }

            // Read store credentials setting
            else if (key.equals("store_cred")) {
              // Only on/off, case-insensitive; storeConfig always writes one of the two.
              String lc = val.toLowerCase();

              if (lc.equals("on")) {
                config.storeCred = true;
              } else if (lc.equals("off")) {
                config.storeCred = false;
              } else {
                feat.error("Invalid credential storage setting - ", lc);
                return false;
              }
            }

            // Read credentials
            else if (key.equals("login")) {
              // Values go through decrypt, so empty values (written when storeCred is off) and
              // values that fail the check both load as "".
              config.login = decrypt(val);
            } else if (key.equals("password")) {
              config.password = decrypt(val);
            } else if (key.equals("key_password")) {
              config.keyPassword = decrypt(val);
            } else if (key.equals("ca_cert")) {
              config.legacy = true;
            } else if (key.equals("user_cert")) {
              config.legacy = true;
            } else if (key.equals("user_key")) {
              config.legacy = true;
            } else if (key.equals("tls_key")) {
              config.legacy = true;
            } else if (key.equals("config")) {
              config.legacy = true;
            } else if (key.equals("tls_key_dir")) {
              config.legacy = true;
            }

            // Unknown
            else {
              // Any key without a branch above aborts the load, so a key added to storeConfig
              // needs a matching branch here or stored configs stop loading.
              feat.error("Invalid key - ", key);
              return false;
            }
          }

          // Done
          return true;
        } catch (IOException ex) {
          feat.error("Error reading config file ",
                     file.getAbsolutePath(), ex);
          return false;
        } finally {
          // br is null only when the BufferedReader was never created, and then fr is closed
          // directly.
          if (br != null) {
            try {
              feat.debug("Closing config file [1]");
              br.close();
            } catch (IOException ex) {
              feat.error("Error closing config file ",
                         file.getAbsolutePath(), ex);
            }
          } else if (fr != null) {
            try {
              feat.debug("Closing config file [2]");
              fr.close();
            } catch (IOException ex) {
              feat.error("Error closing config file ",
                         file.getAbsolutePath(), ex);
            }
          }
        }

        /* ------------------------------------------------------------- End -- */
      }

      /**
       * Stores instance configuration onto disk, overwriting existing configuration.
       *
       * @param filesPath Files path.
       * @return TRUE/FALSE on success/failure.
       */
      private boolean storeConfig(File filesPath) {

        /* ------------------------------------------------------------ Perform -- */
        File file = new File(filesPath, "solritro.conf");

        // Rewrites the whole config file with the non-legacy keys only; legacy fields are never
        // written, which is what ends a legacy conversion.
        feat.debug("Writing config file ", file.getAbsolutePath());

        FileWriter fw = null;
        BufferedWriter bw = null;

        try {

          // Open file
          fw = new FileWriter(file);
          // bw wraps fw, so closing bw in the finally block also flushes and closes fw; without
          // that close the buffered lines would not reach the file.
          bw = new BufferedWriter(fw);

          // Set mode
          boolean b = feat.changeMode(file.getAbsolutePath(),
                                      (1 << 8) |  // Read (owner)
                                      (1 << 7));  // Write (owner)

          // Same owner read/write mode as storeBlob; a failed change returns false through the
          // catch.
          if (!b) {
            throw new IOException("Error changing mode");
          }

          // Write out
          bw.write("id"); bw.write(' '); bw.write(Integer.toString(id)); bw.newLine();
          // Values are written without quoting; loadConfig reads the rest of the line after the
          // first whitespace, so values containing spaces survive.
          bw.write("name"); bw.write(' '); bw.write(name); bw.newLine();
          bw.write("remote"); bw.write(' '); bw.write(remote); bw.newLine();
          bw.write("loaded"); bw.write(' '); bw.write(loaded); bw.newLine();
          bw.write("dot_ovpn"); bw.write(' '); bw.write(dotOvpn != null ? dotOvpn : ""); bw.newLine();
          bw.write("store_cred"); bw.write(' '); bw.write(storeCred ? "on" : "off"); bw.newLine();
          // Credentials are written only when storeCred is on; encrypt returns "" for values over
          // 100 bytes, so such a value is written empty.
          bw.write("login"); bw.write(' '); bw.write(storeCred ? encrypt(login) : ""); bw.newLine();
          bw.write("password"); bw.write(' '); bw.write(storeCred ? encrypt(password) : ""); bw.newLine();
          bw.write("key_password"); bw.write(' '); bw.write(storeCred ? encrypt(keyPassword) : ""); bw.newLine();

          // Done
          return true;
        } catch (IOException ex) {
          feat.error("Error writing config file ",
                     file.getAbsolutePath(), ex);
          return false;
        } finally {
          // Closing bw flushes the written lines; fw is closed directly only if bw was never
          // created.
          if (bw != null) {
            try {
              feat.debug("Closing config file [1]");
              bw.close();
            } catch (IOException ex) {
              feat.error("Error closing config file ",
                         file.getAbsolutePath(), ex);
            }
          } else if (fw != null) {
            try {
              feat.debug("Closing config file [2]");
              fw.close();
            } catch (IOException ex) {
              feat.error("Error closing config file ",
                         file.getAbsolutePath(), ex);
            }
          }
        }

        /* ------------------------------------------------------------- End -- */
      }

      /**
       * Removes configuration.
       *
       * @param context Context.
       * @param feat To debug.
       * @param id Configuration ID.
       * @return TRUE/FALSE on success/failure.
       */
      protected static boolean remove(Context context, Feat feat, int id) {

        /* ------------------------------------------------------------ Perform -- */
        feat.debug("Removing config, ID is ", id);

        // File's path
        String sid = Integer.toString(id);
        // Pads to four digits: for 7, "0000".substring(1) is "000", giving "0007"; IDs of four or
        // more digits are used as they are.
        int len = sid.length();

        if (len < 4) {
          sid = "0000".substring(len) + sid;
        }

        // Config's path
        File filesPath = context.getFilesDir();
        // Same directory naming as load and store, so an ID always maps to one directory.
        File configPath = new File(filesPath, sid);
        feat.debug("Config directory is ", configPath.getAbsolutePath());

        // Load configuration files
        if (!configPath.exists()) {
          // A missing directory counts as success, so removing twice is not an error.
          feat.debug("Config directory ", configPath.getAbsolutePath(), " already removed");
          return true;
        }

        // A null listing means the directory could not be read and fails at the else branch.
        File[] files = configPath.listFiles();

        if (files != null) {

          // Browse files
          feat.debug("Clearing config directory");

          // Only plain files are expected; a subdirectory aborts the removal, leaving any files
          // already deleted gone.
          for (int a = 0; a < files.length; a++) {
            File file = files[a];
            String name = file.getName();

            // Check dir
            if (file.isDirectory()) {
              feat.error("Unexpected directory ", name);
              return false;
            }

            // Remove file
            feat.debug("Deleting ", name);

            if (!file.delete()) {
              feat.error("Error deleting file ", name);
              return false;
            }
          }

          // Remove directory itself
          feat.debug("Deleting directory");

          // File.delete removes a directory only when it is empty, which the loop above ensures.
          if (!configPath.delete()) {
            feat.error("Error deleting directory ", configPath.getAbsolutePath());
            return false;
          }
        } else {
          feat.error("Error reading directory ",
                     configPath.getAbsolutePath());

          return false;
        }

        /* ------------------------------------------------------------- End -- */
        return true;
      }

      /**
       * Loads configuration.
       *
       * @param context Context.
       * @param feat To debug.
       * @param id Config ID.
       * @param loadBlobs Set to TRUE to also convert legacy configuration and load the BLOBs.
       * @return Config, null in case of error.
       */
      protected static Config load(Context context, Feat feat, int id, boolean loadBlobs) {

        /* === Perform ========================================================= */
        feat.debug("Loading config, ID is ", id);

        // Config's path
        File filesPath = context.getFilesDir();
        // A negative ID reads the config straight from the files directory; other IDs use their
        // padded subdirectory.
        File configPath = filesPath;

        if (id < 0) {
          feat.debug("Loading test config");
        }

        // load with real id
        else {

          feat.debug("Loading real config");

          // Same four-digit padding as remove and store, e.g. 42 becomes "0042".
          String sid = Integer.toString(id);
          int len = sid.length();

          if (len < 4) {
            sid = "0000".substring(len) + sid;
          }

          configPath = new File(filesPath, sid);
        }

        feat.debug("Config directory is ", configPath.getAbsolutePath());

        // Allocate config
        Config config = new Config(context, feat);

        // One-pass loop: a break leaves with config set to null on failure or unchanged when done,
        // and falls through to the single return below.
        do {

          // Load config
          if (!loadConfig(feat, configPath, config)) {
            feat.error("Error loading config");
            config = null;

            break;
          }

              /* ------------------------------------------------------------------------------ files -- */
          // skip
          if (!loadBlobs) {
            // Without loadBlobs the settings are returned as parsed: legacy values stay
            // unconverted and bundle stays empty.
            feat.debug("Skipping BLOBs");
            break;
          }

              /* -------------------------------------------------------------- convert -- */
          // Convert and store legacy configuration
          if (config.legacy) {
            // Conversion turns the legacy settings into a generated .ovpn intro, stores it as
            // vpn.conf together with a rewritten config file, and then continues with the normal
            // BLOB loading below.
            feat.debug("Converting legacy configuration");

            // Probe files

            boolean legacyCa = false,
              legacyCert = false,
              legacyKey = false,
              legacyTlsAuth = false;

            feat.debug("Looking for legacy CA certificate");

            // Legacy key files are found by these fixed names in the config directory; each one
            // found adds the matching option to the intro.
            if (new File(configPath, "ca.crt").exists()) {
              feat.debug("Legacy CA certificate exists");
              legacyCa = true;
            } else {
              feat.debug("No legacy CA certificate");
            }

            feat.debug("Looking for legacy user certificate");

            if (new File(configPath, "user.crt").exists()) {
              feat.debug("Legacy user certificate exists");
              legacyCert = true;
            } else {
              feat.debug("No legacy user certificate");
            }

            feat.debug("Looking for legacy user key");

            if (new File(configPath, "user.key").exists()) {
              feat.debug("Legacy user key exists");
              legacyKey = true;
            } else {
              feat.debug("No legacy user key");
            }

            feat.debug("Looking for legacy TLS authentication key");

            if (new File(configPath, "tls-auth.key").exists()) {
              feat.debug("Legacy TLS authentication key exists");
              legacyTlsAuth = true;
            } else {
              feat.debug("No legacy TLS authentication key");
            }

            // Load custom .ovpn file
            byte[] dotOvpn;
            feat.debug("Looking for legacy .ovpn file");

            // An existing vpn.conf is kept and appended after the generated intro; its read
            // failure aborts the load.
            if (new File(configPath, "vpn.conf").exists()) {
              feat.debug("Loading legacy .ovpn file");
              dotOvpn = loadBlob(feat, configPath, "vpn.conf");

              if (dotOvpn == null) {
                feat.error("Error loading legacy .ovpn file");
                return null;
              }
            } else {
              dotOvpn = null;
              feat.debug("No legacy .ovpn file");
            }

            // Modify config
            config.dotOvpn = "vpn.conf";
            // dotOvpn is set to vpn.conf even when none existed, because the intro alone is then
            // stored under that name.
            config.loaded = config.auth;
            config.remote = config.address;

            // Create intro
            feat.debug("Creating .ovpn file intro");

            // The intro is built in memory; PrintWriter writes to the stream through its own
            // buffer.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bos);
            byte[] intro = null;

            {
              pw.println("# ------------------------------ LEGACY CONVERSION INTRO START");
              pw.println();

              // Print function options
              pw.println("client");

              // Port 0 becomes 1194, and the protocol is written as udp or tcp: address host, port
              // 0 and PROTO_TCP yield "remote host 1194 tcp".
              pw.println(
                "remote " +
                  config.address + " " +
                  (config.port == 0 ? 1194 : config.port) + " " +
                  (config.protocol == PROTO_UDP ? "udp" : "tcp"));

              // Each legacy field is reset right after it is emitted, so the instance matches the
              // converted state that storeConfig writes.
              config.address = "";
              config.port = 0;
              config.protocol = PROTO_UDP;

              // Always emitted for converted configs, whatever legacy files exist.
              pw.println("ns-cert-type server");
              if (legacyCa) {
                pw.println("ca ca.crt");
              }

              if (legacyCert) {
                pw.println("cert user.crt");
              }

              if (legacyKey) {
                pw.println("key user.key");
              }

              if (legacyTlsAuth) {
                pw.println("tls-auth tls-auth.key");
              }

              // tun-mtu, fragment and mssfix lines are added only for nonzero values, then the
              // fields are reset.
              if (config.mtu != 0) {
                pw.println("tun-mtu " + config.mtu);
              }
              config.mtu = 0;

              if (config.fragSize != 0) {
                pw.println("fragment " + config.fragSize);
              }
              config.fragSize = 0;

              if (config.mss != 0) {
                pw.println("mssfix " + config.mss);
              }
              config.mss = 0;

              // Compression
              if (config.comp == COMP_ON) {
                pw.println("comp-lzo yes");
              } else if (config.comp == COMP_OFF) {
                pw.println("comp-lzo no");
              } else if (config.comp == COMP_ADAPTIVE) {
                pw.println("comp-lzo adaptive");
              }
              // COMP_NONE adds no comp-lzo line, so unset compression leaves the option out.
              config.comp = COMP_NONE;

              // cipher 2 gives "cipher BF-CBC" plus "keysize 256"; cipher 7 gives "cipher
              // AES-192-CBC" with no keysize line because its size entry is -1.
              if (config.cipher != CIPHER_NONE) {
                pw.println("cipher " + CIPHER_NAME[config.cipher]);

                int keySize = CIPHER_KEY_SIZE[config.cipher];
                if (keySize >= 0) {
                  pw.println("keysize " + keySize);
                }
              }
              config.cipher = CIPHER_NONE;

              pw.println();
              pw.println("# -------------------------------- LEGACY CONVERSION INTRO END");
              pw.println();

              // Copy to vector
              if (pw.checkError()) {
                feat.error("Error creating .ovpn file intro");
                pw.close();
                return null;
              }

              // toByteArray sees the text because checkError above also flushed the PrintWriter
              // into bos; without that call the buffered lines could be missing.
              intro = bos.toByteArray();

              pw.close();
            }

            // Intro + custom
            byte[] raw = null;

            {
              // Intro bytes come first, then the old vpn.conf content unchanged.
              if (dotOvpn != null) {
                feat.debug("Prepending intro");
                raw = new byte[intro.length + dotOvpn.length];
                System.arraycopy(intro, 0, raw, 0, intro.length);
                System.arraycopy(dotOvpn, 0, raw, intro.length, dotOvpn.length);
              } else {
                feat.debug("Using intro");
                raw = intro;
              }

              // Store it
              if (!storeBlob(feat, configPath, "vpn.conf", raw)) {
                feat.error("Error storing converted legacy .ovpn file");
                return null;
              }
            }

            // Store converted configuration
            if (!config.storeConfig(configPath)) {
              feat.error("Error storing converted configuration");
              return null;
            }
          }

              /* ----------------------------------------------------------------------------- names -- */
          // Load files
          feat.debug("Determining BLOB names");

          // Every path below needs the .ovpn, so a config without one cannot load BLOBs and yields
          // null.
          if (config.dotOvpn == null) {
            feat.error("Unable to load BLOBs without a .ovpn file");
            config = null;

            break;
          }

          // Load .ovpn BLOB
          config.fileNames[PATH_OPTION_DOT_OVPN] = config.dotOvpn;

          feat.debug("Loading .ovpn file");

          // The .ovpn is looked up by its stored name inside the config directory.
          byte[] custom = loadBlob(feat, configPath, config.dotOvpn);

          if (custom == null) {
            feat.error("Error loading .ovpn file ",
                       config.dotOvpn);

            config = null;
            break;
          }

          // Pre-filling this slot makes the BLOB loop below skip the .ovpn instead of reading it
          // again.
          config.bundle[PATH_OPTION_DOT_OVPN] = custom;

          // Collect names
          feat.debug("Extracting file names from .ovpn file");

          List remoteList = new LinkedList();

          // copy false only collects: referenced file names go into config.fileNames and option
          // keys into config.optSet, while the returned bytes and remoteList are discarded.
          if (processDotOvpn(feat,
                             custom,
                             config.fileNames,
                             config.optSet,
                             remoteList,
                             false) == null) {

            feat.error("Error extracting file names from" +
                         " .ovpn file ",
                       config.dotOvpn);

            config = null;

            break;
          }

          // Load files
          feat.debug("Loading BLOBs");

          // Each file named by a path option is read from the config directory under its base
          // name, which processDotOvpn already stripped of folders; a missing file fails the whole
          // load.
          for (int a = 0; a < PATH_OPTIONS.length; a++) {

            String name = config.fileNames[a];
            if (name == null) {
              continue;
            }

            // Check name
            feat.debug("Looking at BLOB ", name);

            // Only the .ovpn slot is filled at this point, so in practice this branch catches that
            // slot.
            if (config.bundle[a] != null) {
              feat.debug("BLOB ", name, " already loaded");
            }

            // Read file
            else {
              byte[] fileData = loadBlob(feat, configPath, name);

              if (fileData == null) {
                feat.error("Error loading BLOB ", name);
                return null;
              }

              config.bundle[a] = fileData;
            }
          }

              /* ----------------------------------------------------------------------------- files -- */
        }

        // one-pass
        while (false);

        // Done
        return config;

        /* === End ============================================================= */
      }

      /**
       * Stores existing instance configuration onto disk, overwriting existing configuration.
       *
       * If not provided with ID in instance yet, assigns a new (first available) ID and updates configuration.
       *
       * @param skipFiles Set to TRUE to write only the config file and keep the existing BLOBs.
       * @return Assigned ID, negative value in case of error.
       */
      protected int store(boolean skipFiles) {

        /* === Perform ========================================================= */
        feat.debug("Storing config, ID is ", id);

        // Pick ID

        if (id < 0) {
          // Also covers the test config: storing it creates a new numbered directory instead of
          // writing back into the files directory.
          feat.debug("Assigning new ID");

          // List IDs
          int[] ids = listIds(context, feat);
          if (ids == null) {
            feat.error("Error listing existing IDs");
            return -1;
          }

          // Pick one
          int a;

          // Picks the smallest unused ID: with existing IDs {0, 1, 3} the outer loop stops at 2; a
          // reaches 10000 only when all of 0..9999 are taken.
          for (a = 0; a < 10000; a++) {
            int b;

            for (b = 0; b < ids.length; b++) {
              if (ids[b] == a) {
                feat.debug("ID ", a, " already exists");
                break;
              }
            }

            // The inner loop ran to the end only when no existing ID matched a.
            if (b == ids.length) {
              break;
            }

            feat.debug("Skipping existing ID");
          }

          // Store it
          id = a;

          if (a == 10000) {
            feat.error("ID space exhausted");
            return -1;
          }

          feat.debug("Assigned ID is ", id);
        }

        // Create root path

        String sid = Integer.toString(id);
        int len = sid.length();

        if (len < 4) {
          sid = "0000".substring(len) + sid;
        }

        File filesPath = context.getFilesDir();
        File configPath = new File(filesPath, sid);
        feat.debug("Config directory is ", configPath.getAbsolutePath());

        // Only one level is created; the parent is the files directory, which already exists.
        if (!configPath.exists()) {
          feat.debug("Creating config directory");

          if (!configPath.mkdir()) {
            feat.error("Error creating directory ",
                       configPath.getAbsolutePath());

            return -1;
          }

          // Directories also get owner execute, 0700 octal, which is needed to open files inside
          // them.
          boolean b = feat.changeMode(configPath.getAbsolutePath(),
                                      (1 << 8) |  // Read (owner)
                                      (1 << 7) |  // Write (owner)
                                      (1 << 6)    // Exec (owner)
                                  );

          if (!b) {
            feat.error("Error changing mode of directory ",
                       configPath.getAbsolutePath());

            return -1;
          }
        }


        // Remove existing files

        if (!skipFiles) {
          // With skipFiles false every file in the directory is deleted first, including the old
          // config file, so BLOBs no longer referenced do not remain; storeConfig then writes the
          // config file before the BLOBs.
          File[] files = configPath.listFiles();

          if (files == null) {
            feat.error("Error reading directory ",
                       configPath.getAbsolutePath());

            return -1;
          }

          // Browse files
          feat.debug("Clearing config directory");

          // A subdirectory aborts with -1, and files deleted up to that point stay deleted.
          for (int a = 0; a < files.length; a++) {
            File file = files[a];
            String name = file.getName();

            // Check dir
            if (file.isDirectory()) {
              feat.error("Unexpected directory ", name);
              return -1;
            }

            // Remove file
            feat.debug("Deleting ", name);

            if (!file.delete()) {
              feat.error("Error deleting file ", name);
              return -1;
            }
          }
        }

        // Store changed instance

        if (!storeConfig(configPath)) {
          feat.error("Error storing config");
          return -1;
        }

        // Store BLOBs

        if (skipFiles) {
          // skipFiles keeps the BLOBs already on disk untouched, so only the config file is
          // rewritten.
          feat.debug("Skipping BLOBs");
        } else {
          feat.debug("Storing config BLOBs");

          // Every named slot must have matching data in bundle; a name without data fails with -1
          // after the config file has already been written.
          for (int a = 0; a < PATH_OPTIONS.length; a++) {

            // Locate valid name

            String name = fileNames[a];

            if (name == null) {
              continue;
            }

            // Check bundle

            feat.debug("Checking BLOB ", name);
            byte[] data = bundle[a];

            if (data == null) {
              feat.error("Inconsistency detected, BLOB ",
                         name, " without data");

              return -1;
            }

            // Write file out
            if (!storeBlob(feat, configPath, name, data)) {
              feat.error("Error storing BLOB ", name);
              return -1;
            }
          }
        }

        /* ----------------------------------------------------------------- Finish -- */
        return id;

        /* === End ============================================================= */
      }

      /**
       * Reads one ZIP entry completely into an array sized by the entry's declared size, returning
       * null on a short read or an I/O error.
       */
      private static byte[] readZipEntry(Feat feat, ZipFile zf, ZipEntry entry) {

        /* === Perform ========================================================= */
        int count = (int)entry.getSize();
        feat.debug("Reading ", count, " bytes from ZIP entry ", entry.getName());

        byte[] data = new byte[count];
        InputStream is = null;

        try {
          is = zf.getInputStream(entry);

          // Read data
          int offset = 0;

          // read may return fewer bytes than asked, so reading repeats until the declared size is
          // reached; an early end fails.
          while (offset < count) {
            int c = is.read(data, offset, data.length - offset);

            if (c <= 0) {
              feat.error("Unexpected end of file for ZIP entry ",
                         entry.getName());

              return null;
            }

            offset += c;
          }

          return data;
        } catch (IOException ex) {
          feat.error("Error reading ZIP entry ", entry.getName(), ex);
          return null;
        } finally {
          if (is != null) {
            try {
              feat.debug("Closing ZIP entry");
              is.close();
            } catch (IOException ex) {
              feat.error("Error closing ZIP entry ", entry.getName(), ex);
            }
          }
        }

        /* === End ============================================================= */
      }

      /**
       * Keeps the text after the last separator, counting both backslash and slash:
       * "certs\\sub/ca.crt" gives "ca.crt", and a name without separators is returned unchanged.
       */
      private static String stripPath(String path) {

        /* === Perform ========================================================= */
        int index = path.lastIndexOf('\\');
        // Whichever separator occurs later wins, so mixed separators are handled.
        if (index < path.lastIndexOf('/')) {
          index = path.lastIndexOf('/');
        }

        if (index >= 0) {
          path = path.substring(index + 1);
        }

        return path;

        /* === End ============================================================= */
      }

      /**
       * Reads .ovpn text line by line, dropping comments, empty lines and STRIPPED_OPTIONS lines,
       * and records option keys in allOptSet, remote addresses in remoteList and base names of
       * path options in pathOptions. With copy true it returns the rewritten text, otherwise an
       * empty array; null means an I/O error. Lines inside an inline block, from a "<tag>" line to
       * a "</...>" line, are passed through untouched.
       */
      private static byte[] processDotOvpn(Feat feat,
                                           byte[] input,
                                           String[] pathOptions,
                                           Set allOptSet,
                                           List remoteList,
                                           boolean copy) {

        /* === Perform ========================================================= */
        feat.debug("Processing .ovpn data");

        ByteArrayOutputStream bos = null;
        PrintWriter pw = null;

        // Output stream and writer exist only when copy is true; every later use of pw is guarded
        // by copy.
        if (copy) {
          feat.debug("Producing output");
          bos = new ByteArrayOutputStream();
          pw = new PrintWriter(bos);
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(input);
        // True between an opening "<tag>" line and its closing line.
        boolean copyMode = false;
        InputStreamReader isr = null;
        BufferedReader br = null;

        do {
          try {
            isr = new InputStreamReader(bis);
            br = new BufferedReader(isr);

            // Read lines
            while (true) {
              String line = br.readLine();
              if (line == null) {
                feat.debug("End of config reached");
                break;
              }

              // Check copy mode

              if (copyMode) {

                // copy mode OFF
                if (line.startsWith("</") && line.endsWith(">")) {
                  // Inline block lines are copied verbatim with no comment stripping or tokenizing
                  // and are not logged; the closing line is copied too and ends the block.
                  copyMode = false;
                  feat.debug("Copy mode is off");
                }

                // Copy
                if (copy) {
                  pw.println(line);

                  if (pw.checkError()) {
                    throw new IOException("Writer exception");
                  }
                }

                continue;
              }

              // Inline blocks may hold keys, so only lines outside them are logged
              feat.debug("Line is ", line);

              // Strip comment # (OpenVPN specific) 
              int index = line.indexOf('#');

              // Everything from the first '#' on is cut, even inside quotes, so a quoted argument
              // containing '#' is truncated.
              if (index >= 0) {
                line = line.substring(0, index);
                feat.debug("Trimmed comment, line is ", line);
              }

              index = line.indexOf(';');

              // ';' starts a comment the same way, checked after '#'.
              if (index >= 0) {
                line = line.substring(0, index);
                feat.debug("Trimmed comment, line is ", line);
              }

              // split entry using spaces and two types of quotes
              // state machine
              List tokenList = new LinkedList();
              // Tokenizer buffer: splits on whitespace and honours quotes and backslash escapes;
              // for example ca "my dir/ca.crt" gives the tokens ca and my dir/ca.crt.
              StringBuffer sb = new StringBuffer();
              boolean escaped = false;
              char c;
              int state = STATE_SKIP_SPACE;
              int lineLen = line.length();

              for (int charIndex = 0; charIndex < lineLen; charIndex++) {
                c = line.charAt(charIndex);

                // Toggle escape state
                if (!escaped && c == '\\' && state != STATE_READ_SINGLE) {
                  // A backslash outside single quotes escapes the next character and is not itself
                  // kept; inside single quotes it is a plain character.
                  escaped = true;
                }

                // Process char
                else {

                  // Dispatch state
                  switch (state) {
                    case STATE_SKIP_SPACE:
                      // Between tokens: a quote opens a quoted token, unescaped whitespace is
                      // skipped, and anything else, including escaped whitespace or quotes, starts
                      // a bare token.
                      if (!escaped && c == '\'') {
                        state = STATE_READ_SINGLE;
                      } else if (!escaped && c == '\"') {
                        state = STATE_READ_DOUBLE;
                      } else if (!escaped && Character.isWhitespace(c)) {
                      } else {
                        sb.append(c);
                        state = STATE_READ;
                      }

                      break;

                    case STATE_READ_SINGLE:
                      // A single-quoted token ends only at the next single quote; escapes do not
                      // apply inside it.
                      if (c == '\'') {
                        tokenList.add(sb.toString());
                        sb.setLength(0);
                        state = STATE_SKIP_SPACE;
                      } else {
                        sb.append(c);
                      }

                      break;

                    case STATE_READ_DOUBLE:
                      // An escaped double quote stays part of the token; an unescaped one ends it,
                      // even if the token is empty.
                      if (!escaped && c == '\"') {
                        tokenList.add(sb.toString());
                        sb.setLength(0);
                        state = STATE_SKIP_SPACE;
                      } else {
                        sb.append(c);
                      }

                      break;

                    case STATE_READ:
                      // Unescaped whitespace ends a bare token; quote characters inside a bare
                      // token are kept as text.
                      if (!escaped && Character.isWhitespace(c)) {
                        tokenList.add(sb.toString());
                        sb.setLength(0);
                        state = STATE_SKIP_SPACE;
                      } else {
                        sb.append(c);
                      }

                      break;

                  } // state machine

                  // An escape covers exactly one character.
                  escaped = false;
                }
              } // Next iteration

              // Adds a token cut off by the end of the line, including the text of an unterminated
              // quote.
              if (sb.length() > 0) {
                tokenList.add(sb.toString());
              }

              // Prepare split
              int len = tokenList.size();

              // Lines that hold only whitespace or comments are dropped and are not copied to the
              // output.
              if (len == 0) {
                feat.debug("Skipping empty line");
              } else {
                String[] splitList = new String[len];
                sb.setLength(0);
                Iterator i = tokenList.iterator();
                boolean first = true;
                int index2 = 0;

                // Joins the tokens with '|' for the debug log only, and fills splitList in order.
                while (i.hasNext()) {
                  String item = (String)i.next();

                  if (!first) {
                    sb.append('|');
                  } else {
                    first = false;
                  }

                  sb.append(item);
                  splitList[index2++] = item;
                }

                feat.debug("Token list is ", sb);

                // Read option
                String key = splitList[0];

                // Device options are inspected before stripping: "dev tap0" adds the dev-no-tun
                // marker, then the line itself is stripped below; callers reject configs carrying
                // any of these markers.
                if (key.equals("dev") && len > 1) {
                  String val = splitList[1];
                  feat.debug("Device option with device ",
                             val);

                  if (!val.toLowerCase().startsWith("tun")) {
                    feat.debug("Not a TUN device");
                    allOptSet.add("dev-no-tun");
                  }
                } else if (key.equals("dev-type") && len > 1) {
                  String val = splitList[1];
                  feat.debug("Device type option with device type ",
                             val);

                  if (!val.toLowerCase().equals("tun")) {
                    feat.debug("Not a TUN device");
                    allOptSet.add("dev-type-no-tun");
                  }
                } else if (key.equals("dev-node") && len > 1) {
                  String val = splitList[1];
                  feat.debug("Device node option with device node ",
                             val);

                  // A dev-node value must end with "tun", in any case, to pass.
                  if (!val.toLowerCase().endsWith("tun")) {
                    feat.debug("Not a TUN device");
                    allOptSet.add("dev-node-no-tun");
                  }
                }

                // Check to strip
                index2 = 0;

                // Linear search of STRIPPED_OPTIONS; a stripped line is not copied, not added to
                // allOptSet and not recorded as a remote.
                while (index2 < STRIPPED_OPTIONS.length &&
                  !key.equals(STRIPPED_OPTIONS[index2])) {
                  index2++;
                }

                if (index2 < STRIPPED_OPTIONS.length) {
                  feat.debug("Stripping option ", key);
                  continue;
                }

                // remote option
                if (key.equals("remote") && len > 1) {

                  // Read options
                  String val = splitList[1];
                  feat.debug("Remote option with address ", val);

                  // Only the first argument is kept; every remote line is appended in file order,
                  // and callers use the first one.
                  remoteList.add(val);
                }

                // Register option
                allOptSet.add(key);

                // Should trim file path
                boolean adjusted = false;

                // Every surviving key, including inline tags such as "<ca>", is registered in
                // allOptSet; loadConfigBundle looks up those tags to skip inline files.
                for (index2 = 0; index2 < PATH_OPTIONS.length; index2++) {

                  if (key.equals(PATH_OPTIONS[index2])) {
                    break;
                  }
                }

                // A path option with an argument has its path reduced to the base name and
                // recorded; a repeated option overwrites the earlier name in its slot.
                if (index2 < PATH_OPTIONS.length && len > 1) {

                  // Should adjust
                  String path = splitList[1];
                  feat.debug("Path option ", key,
                             " with path ", path);

                  // Strip path
                  path = stripPath(path);
                  splitList[1] = path;
                  adjusted = true;
                  feat.debug("New path is ", path);

                  // store
                  pathOptions[index2] = path;
                }

                // Full reconstruct

                if (adjusted) {
                  feat.debug("Generating new line");
                  sb.setLength(0);

                  // Rebuilds the line from the tokens separated by single spaces, putting single
                  // quotes around tokens that contain a space or tab; other original quoting and
                  // escapes are not kept. Lines without path options are copied with only their
                  // comments removed.
                  for (int a = 0; a < len; a++) {
                    if (a > 0) {
                      sb.append(' ');
                    }

                    // Find if any spaces and use
                    // quotation marks around
                    // parameter in such case
                    boolean shouldQuote = false;

                    if (splitList[a].indexOf(' ') >= 0 ||
                      splitList[a].indexOf('\t') >= 0) {
                      shouldQuote = true;
                    }

                    if (shouldQuote) {
                      sb.append('\'');
                    }

                    sb.append(splitList[a]);

                    if (shouldQuote) {
                      sb.append('\'');
                    }
                  }

                  line = sb.toString();
                  feat.debug("New line is ", line);
                }

                // check copy mode on
                if (key.startsWith("<") && key.endsWith(">")) {
                  // Set after this line's own handling, so the opening tag line is copied through
                  // the normal path and the lines after it are passed through untouched.
                  copyMode = true;
                  feat.debug("Copy mode is on");
                }

                // Copy
                if (copy) {
                  pw.println(line);

                  if (pw.checkError()) {
                    throw new IOException("Writer exception");
                  }
                }
              }
            }

            // Done
            return copy ? bos.toByteArray() : new byte[0];
          } catch (IOException ex) {
            feat.error("Error processing .ovpn data", ex);
            return null;
          } finally {
            // Closing br also closes isr and bis; the inner streams are closed directly only when
            // the outer ones were never created.
            if (br != null) {
              try {
                feat.debug("Closing .ovpn data [1]");
                br.close();
              } catch (IOException ex) {
                feat.error("Error closing .ovpn data", ex);
              }
            } else if (isr != null) {
              try {
                feat.debug("Closing .ovpn data [2]");
                isr.close();
              } catch (IOException ex) {
                feat.error("Error closing .ovpn data", ex);
              }
            } else {
              try {
                feat.debug("Closing .ovpn data [3]");
                bis.close();
              } catch (IOException ex) {
                feat.error("Error closing .ovpn data", ex);
              }
            }

            // The ByteArrayOutputStream result has already been taken by this point, so closing
            // the writer here does not lose output.
            if (copy) {
              pw.close();
            }
          }
        }
        while (false);

        /* === End ============================================================= */
      }

      /**
       * Loads configuration from self-contained file.
       *
       * @param fileName Self-contained .ovpn file name.
       * @return TRUE in case of success, FALSE in case of error.
       */
      protected boolean loadSelfContained(String fileName) {

        /* === Perform ========================================================= */
        feat.debug("Reading self-contained .ovpn file ", fileName);

        // Reset so a failure without a specific resource leaves 0 for the caller to check.
        errorId = 0;

        // Load file
        File filesPath = new File("/");
        // The name is resolved against the root directory, so it is expected to be an absolute
        // path.
        byte[] custom = loadBlob(feat, filesPath, fileName);
        if (custom == null) {
          feat.error("Error reading self-contained .ovpn file ",
                     fileName);

          return false;
        }

        // Adapt file
        feat.debug("Adapting self-contained .ovpn file");

        String[] fileNamesLocal = new String[PATH_OPTIONS.length];
        Set optSetLocal = new HashSet();
        List remoteList = new LinkedList();

        // Works on local containers so the instance stays unchanged when any check below fails.
        byte[] adapted = processDotOvpn(feat,
                                        custom,
                                        fileNamesLocal,
                                        optSetLocal,
                                        remoteList,
                                        true);

        if (adapted == null) {
          feat.error("Invalid self-contained .ovpn file ",
                     fileName);

          return false;
        }

        // Check type
        if (optSetLocal.contains("dev-no-tun") ||
          optSetLocal.contains("dev-type-no-tun") ||
          optSetLocal.contains("dev-node-no-tun")) {

          // Any marker set by processDotOvpn for a non-TUN dev, dev-type or dev-node rejects the
          // file.
          feat.error("Self-contained .ovpn file is not TUN-based");
          errorId = R.string.editNoTun;
          return false;
        }

        // Check files
        {
          // A single file cannot supply separate files, so any recorded path option rejects it;
          // inline blocks record no path and are allowed. Every offending option is logged before
          // failing.
          boolean hasReferences = false;

          for (int a = 0; a < PATH_OPTIONS.length; a++) {

            if (fileNamesLocal[a] == null) {
              continue;
            }

            feat.error("Self-contained .ovpn file contains ",
                       PATH_OPTIONS[a], " option");

            hasReferences = true;
          }

          if (hasReferences) {
            feat.error("Self-contained .ovpn file with external" +
                         " file references");

            errorId = R.string.editExternalFileReferences;

            return false;
          }
        }

        // Success

        feat.debug("Validation passed");

        // Only the base name is kept; it becomes both the BLOB name and the loaded value.
        String dotOvpnLocal = stripPath(fileName);
        feat.debug("New .ovpn file name is ", dotOvpnLocal);

        // Store
        dotOvpn = dotOvpnLocal;
        // Commit point: the new option set and file names replace the old ones, and bundle is
        // rebuilt to hold only the adapted .ovpn.
        optSet = optSetLocal;
        fileNames = fileNamesLocal;

        fileNames[PATH_OPTION_DOT_OVPN] = dotOvpnLocal;

        bundle = new byte[PATH_OPTIONS.length][];
        bundle[PATH_OPTION_DOT_OVPN] = adapted;

        // remote changes only when the file had a remote line; otherwise the previous value stays.
        if (remoteList.size() > 0) {
          remote = (String)remoteList.get(0);
        }

        loaded = dotOvpn;

        /* === End ============================================================= */
        return true;
      }

      /**
       * Loads configuration from a ZIP bundle.
       *
       * @param fileName ZIP bundle file name.
       * @return TRUE in case of success, FALSE in case of error.
       */
      protected boolean loadConfigBundle(String fileName) {

        /* === Perform ========================================================= */
        ZipFile zf = null;

        // Reads every file of the ZIP into a map by base name, finds exactly one .ovpn, rewrites
        // it with processDotOvpn, and checks that every referenced file is in the ZIP or inlined
        // before committing anything.
        feat.debug("Reading bundle ", fileName);

        // Reset so failures without a specific resource leave 0 for the caller.
        errorId = 0;

        // Allocate file names
        String[] fileNamesLocal = new String[PATH_OPTIONS.length];

        // Allocate data
        byte[][] bundleLocal = new byte[PATH_OPTIONS.length][];

        // Allocate raw files map
        Map rawFileMap = new HashMap();

        // One-pass loop: break leaves on failures that end in the final return false, while the
        // finally block still closes the ZIP.
        do {
          try {

            // Open ZIP file
            zf = new ZipFile(fileName);

            // Load files

            Enumeration iter = zf.entries();

            // Records the single .ovpn found; a second one is an error.
            String dotOvpnLocal = null;

            while (iter.hasMoreElements()) {
              ZipEntry entry = (ZipEntry)iter.nextElement();
              String name = entry.getName();

              // Skip directories
              if (entry.isDirectory()) {
                feat.debug("Skipping directory ", name);
                continue;
              }

              // Skip OS X stuff
              if (name.contains("__MACOSX/")) {
                // Entries with a "__MACOSX/" path anywhere are skipped.
                feat.debug("Skipping OS X file ", name);
                continue;
              }

              // Read file
              feat.debug("Reading file ", name,
                         " from bundle");

              // Every other entry is read fully before any reference check, so a ZIP with an
              // unreadable entry fails even if that entry is not referenced.
              byte[] data = readZipEntry(feat, zf, entry);
              if (data == null) {
                feat.error("Error reading ", name,
                           " from bundle");

                return false;
              }

              // Folders are dropped from the name, so files with the same base name in different
              // folders replace one another in the map.
              name = stripPath(name);

              // Store into raw file map
              feat.debug("Storing file content");

              rawFileMap.put(name, data);

              // check for extension
              feat.debug("Checking file name");

              // Extension check ignores case, so "VPN.OVPN" counts.
              if (name.toLowerCase().endsWith(".ovpn")) {

                feat.debug("Found .ovpn file");

                // Check for multiple .ovpn files
                if (dotOvpnLocal != null) {
                  feat.error("Bundle contains multiple .ovpn files" +
                               " - ", dotOvpnLocal,
                             " and ", name);

                  errorId = R.string.editMultipleOvpnFiles;
                  return false;
                }

                dotOvpnLocal = name;
              }
            } // Next file

            // A ZIP without any .ovpn sets a specific error and fails.
            if (dotOvpnLocal == null) {
              feat.error("Bundle does not contain a .ovpn file");
              errorId = R.string.editNoOvpnFile;
              break;
            }

            // Filling this slot makes the validation loop below also copy the .ovpn into
            // bundleLocal.
            fileNamesLocal[PATH_OPTION_DOT_OVPN] = dotOvpnLocal;

            // Adapt .ovpn file

            feat.debug("Adapting .ovpn file");

            // The map is keyed by the stripped name, which is what dotOvpnLocal holds.
            byte[] custom = (byte[])rawFileMap.get(dotOvpnLocal);

            Set optSetLocal = new HashSet();
            List remoteList = new LinkedList();

            // Same adaptation as loadSelfContained; path names from the .ovpn land in
            // fileNamesLocal next to the .ovpn slot.
            byte[] adapted = processDotOvpn(feat,
                                            custom,
                                            fileNamesLocal,
                                            optSetLocal,
                                            remoteList,
                                            true);

            if (adapted == null) {
              feat.error("Bundle contains invalid .ovpn file" + " - ",
                         dotOvpnLocal);

              break;
            }

            // Check type
            if (optSetLocal.contains("dev-no-tun") ||
              optSetLocal.contains("dev-type-no-tun") ||
              optSetLocal.contains("dev-node-no-tun")) {

              // Any marker for a non-TUN dev, dev-type or dev-node rejects the bundle.
              feat.error("Bundle .ovpn file is not TUN-based");
              errorId = R.string.editNoTun;
              break;
            }

            // Check file names

            // Modify item in raw map
            feat.debug("Storing updated .ovpn file");
            // Replacing the map entry makes the validation loop copy the adapted .ovpn, not the
            // original, into the .ovpn slot of bundleLocal.
            rawFileMap.put(dotOvpnLocal, adapted);

            feat.debug("Validating .ovpn file references");

            // Each named slot, the .ovpn included, is either inline or must match a file in the
            // ZIP by base name.
            for (int a = 0; a < PATH_OPTIONS.length; a++) {

              String name = fileNamesLocal[a];
              if (name == null) {
                continue;
              }

              feat.debug("Validating file ", name);

              // check for inline file
              if (optSetLocal.contains("" + '<' + PATH_OPTIONS[a] + '>')) {
                // An option given as an inline "<name>" block needs no separate file; its bundle
                // slot stays null.
                feat.debug("Skipping inline file ", name);
                continue;
              }

              // Check present
              if (!rawFileMap.containsKey(name)) {
                // A referenced file missing from the ZIP fails the import with a specific error.
                feat.error("Invalid file reference in .ovpn file" +
                             " (index ", a, ") - ", name);

                errorId = R.string.editInvalidFileReference;
                return false;
              }

              // Store in bundle
              feat.debug("Copying file content");
              // Bundle slot i holds the bytes of the file named in fileNamesLocal slot i.
              bundleLocal[a] = (byte[])rawFileMap.get(name);
            }

            // Store into instance
            loaded = stripPath(fileName);

            // loaded becomes the ZIP's base name; remote changes only when the .ovpn had a remote
            // line.
            if (remoteList.size() > 0) {
              remote = (String)remoteList.get(0);
            }

            // Commit point: all checks passed, so the instance takes the new file names, options
            // and data together.
            dotOvpn = dotOvpnLocal;
            optSet = optSetLocal;
            fileNames = fileNamesLocal;
            bundle = bundleLocal;

            // Success
            return true;
          } catch (IOException ex) {
            // Any I/O error, including opening a missing or corrupt ZIP, ends in the final return
            // false.
            feat.error("Error reading bundle ", fileName, ex);
            break;
          } finally {
            // close bundle
            if (zf != null) {
              // Runs on every exit, including the returns from inside the try.
              try {
                feat.debug("Closing bundle");
                zf.close();
              } catch (IOException ex) {
                feat.error("Error closing bundle ", fileName, ex);
              }
            }
          }
        }

        // One-pass
        while (false);

        /* === End ============================================================= */
        return false;
      }

      /**
       * Clears everything an import set, leaving id, name and credentials as they were; a
       * following store writes only the config file since no file names remain.
       */
      protected void unloadConfigBundle() {

        /* === Perform ========================================================= */
        loaded = "";
        remote = "";
        dotOvpn = null;
        optSet = new HashSet();
        fileNames = new String[PATH_OPTIONS.length];
        bundle = new byte[PATH_OPTIONS.length][];

        /* === End ============================================================= */
      }

    /* ===================================================================== end == */
}
