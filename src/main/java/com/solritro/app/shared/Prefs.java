/*
 * Keeps eight on/off settings as boolean fields with defaults, and reads them from or writes them
 * to a text file named solritro.prefs in the app's files directory. load parses one key and value
 * per line and sets only the fields whose keys appear. It returns false on a missing file, a read
 * error, an unknown key or a value other than on/off, and fields set from earlier lines keep their
 * new values, so a caller wanting pure defaults after a failure needs a fresh instance. store
 * writes every field in the same format, so its output reads back through load.
 */
package com.solritro.app.shared;

import android.content.Context;

import com.solritro.sdk.Feat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/* A class that loads and stores preferences */

public class Prefs {

	/* Context and Feat object */

	private Context context;
	/**
	 * Used for debug and error logging in both methods, and by store to change the file's mode.
	 */
	private Feat feat;

	/* Preferences with their default values */

	protected boolean startOnBoot			= true;
	/**
	 * Each default stays in place until load reads its key, so a file that omits a key leaves that
	 * field unchanged.
	 */
	protected boolean startNative			= false;
	protected boolean stripLogin			= false;
	protected boolean crashDialog			= false;
	protected boolean eulaDialog			= true;
	protected boolean setupDialog			= true;
	protected boolean freeDialog			= true;
	protected boolean filterIpv6			= true;

	/* Constructor */

	protected Prefs(Context context, Feat feat) {

		this.context = context;
		this.feat = feat;

	}

	/* Load preferences */

	protected boolean load() {

		/* Compute the prefs file path */

		File prefsDir = context.getFilesDir();
		// Must match the name built in store, or load would never see what store wrote.
		File prefsFile = new File(prefsDir, "solritro.prefs");

		/* Read the prefs file if it exists */

		feat.debug("Reading prefs file ", prefsFile.getAbsolutePath());

		// A missing file ends at the final return false, the same result as a corrupt file, so
		// callers cannot tell them apart by the return value.
		if (prefsFile.exists()) {

			FileReader reader = null;
			BufferedReader bufReader = null;

			try {

				/* Create reader */

				reader = new FileReader(prefsFile);
				// Closing this BufferedReader in the finally block also closes the FileReader it
				// wraps.
				bufReader = new BufferedReader(reader);

				/* Loop until there are no more lines */

				for (;;) {

					/* Read line */

					String line = bufReader.readLine();
					if (line == null) {
						feat.debug("End of file reached");
						break;
					}

					/* Split line at the first run of whitespace */

					feat.debug("Splitting line \"", line, "\"");
					// The limit of 2 keeps any later whitespace inside the value. For example,
					// "Start_On_Boot   ON" gives ["Start_On_Boot", "ON"], but " start_on_boot on"
					// gives ["", "start_on_boot on"], an empty key, and "start_on_boot on " gives
					// the value "on ", which fails the on/off check.
					String[] chunks = line.split("\\s+", 2);
					feat.debug("Line split into ", chunks.length, " chunks");

					/* Split line into key and value and convert the key to
					 * a lowercase string */

					String key = chunks[0].toLowerCase();
					// A line holding only a key gets an empty value, which then fails as an
					// invalid setting.
					String val = (chunks.length > 1) ? chunks[1] : "";
					feat.debug("Key is \"", key, "\", value is \"", val, "\"");

					/* Assign value to corresponding key */

					if (key.equals("start_on_boot")) {
						// Values are compared after lowercasing, so "ON", "On" and "on" are all
						// accepted.
						String setting = val.toLowerCase();
						if (setting.equals("on")) {
							startOnBoot = true;
						} else if (setting.equals("off")) {
							startOnBoot = false;
						} else {
							feat.error("Invalid start_on_boot setting - ", setting);
							// Returning here still runs the finally block, so the file is closed
							// before load reports failure.
							return false;
						}
					} else if (key.equals("start_native")) {
						String setting = val.toLowerCase();
						if (setting.equals("on")) {
							startNative = true;
						} else if (setting.equals("off")) {
							startNative = false;
						} else {
							feat.error("Invalid start_native setting - ", setting);
							return false;
						}
					} else if (key.equals("strip_login")) {
						String setting = val.toLowerCase();
						if (setting.equals("on")) {
							stripLogin = true;
						} else if (setting.equals("off")) {
							stripLogin = false;
						} else {
							feat.error("Invalid strip_login setting - ", setting);
							return false;
						}
					} else if (key.equals("crash_dialog")) {
						String setting = val.toLowerCase();
						if (setting.equals("on")) {
							crashDialog = true;
						} else if (setting.equals("off")) {
							crashDialog = false;
						} else {
							feat.error("Invalid crash_dialog setting - ", setting);
							return false;
						}
					} else if (key.equals("eula_dialog")) {
						String setting = val.toLowerCase();
						if (setting.equals("on")) {
							eulaDialog = true;
						} else if (setting.equals("off")) {
							eulaDialog = false;
						} else {
							feat.error("Invalid eula_dialog setting - ", setting);
							return false;
						}
					} else if (key.equals("setup_dialog")) {
						String setting = val.toLowerCase();
						if (setting.equals("on")) {
							setupDialog = true;
						} else if (setting.equals("off")) {
							setupDialog = false;
						} else {
							feat.error("Invalid setup_dialog setting - ", setting);
							return false;
						}
					} else if (key.equals("free_dialog")) {
						String setting = val.toLowerCase();
						if (setting.equals("on")) {
							freeDialog = true;
						} else if (setting.equals("off")) {
							freeDialog = false;
						} else {
							feat.error("Invalid free_dialog setting - ", setting);
							return false;
						}
					} else if (key.equals("filter_ipv6")) {
						String setting = val.toLowerCase();
						if (setting.equals("on")) {
							filterIpv6 = true;
						} else if (setting.equals("off")) {
							filterIpv6 = false;
						} else {
							feat.error("Invalid filter_ipv6 setting - ", setting);
							return false;
						}
					} else {
						// A blank line splits into one empty chunk, so it ends up here and aborts
						// the whole load.
						feat.error("Invalid key - ", key);
						return false;
					}

				}

			} catch (IOException e) {

				/* Error reading file */

				feat.error("Error reading prefs file ", prefsFile.getAbsolutePath(), e);
				return false;

			} finally {

				// The else branch matters only when the FileReader opened but the BufferedReader
				// was never assigned. A close failure is only logged and does not change the
				// result already chosen in the try block.
				if (bufReader != null) {
					try {
						feat.debug("Closing prefs file [1]");
						bufReader.close();
					} catch (IOException e) {
						feat.error("Error closing prefs file ", prefsFile.getAbsolutePath(), e);
					}
				} else if (reader != null) {
					try {
						feat.debug("Closing prefs file [2]");
						reader.close();
					} catch (IOException e) {
						feat.error("Error closing prefs file ", prefsFile.getAbsolutePath(), e);
					}
				}

			}

			/* Everything OK */

			return true;

		}

		/* File not found */

		feat.debug("Prefs file does not exist");
		return false;

	}

	/* Store preferences */

	protected boolean store() {

		/* Compute the prefs file path */

		File prefsDir = context.getFilesDir();
		// The same path as in load, so each store overwrites the file that load reads.
		File prefsFile = new File(prefsDir, "solritro.prefs");

		feat.debug("Writing prefs file ", prefsFile.getAbsolutePath());

		/* Write the prefs file */

		FileWriter writer = null;
		BufferedWriter bufWriter = null;

		try {

			/* Create writer and set file permissions that only the user can
			 * read and write */

			writer = new FileWriter(prefsFile);
			bufWriter = new BufferedWriter(writer);
			// The mode is changed after the FileWriter has already created or emptied the file. A
			// refusal becomes an IOException, so store returns false without writing any settings.
			if (!feat.changeMode(prefsFile.getAbsolutePath(), 0600)) {
				throw new IOException("Error changing mode");
			}

			/* Export all the preferences */

			bufWriter.write("start_on_boot");
			// Each line is the key, one space and on or off, which load's whitespace split turns
			// back into a key and a value.
			bufWriter.write(' ');
			bufWriter.write(startOnBoot ? "on" : "off");
			bufWriter.newLine();

			bufWriter.write("start_native");
			bufWriter.write(' ');
			bufWriter.write(startNative ? "on" : "off");
			bufWriter.newLine();

			bufWriter.write("strip_login");
			bufWriter.write(' ');
			bufWriter.write(stripLogin ? "on" : "off");
			bufWriter.newLine();

			bufWriter.write("crash_dialog");
			bufWriter.write(' ');
			bufWriter.write(crashDialog ? "on" : "off");
			bufWriter.newLine();

			bufWriter.write("eula_dialog");
			bufWriter.write(' ');
			bufWriter.write(eulaDialog ? "on" : "off");
			bufWriter.newLine();

			bufWriter.write("setup_dialog");
			bufWriter.write(' ');
			bufWriter.write(setupDialog ? "on" : "off");
			bufWriter.newLine();

			bufWriter.write("free_dialog");
			bufWriter.write(' ');
			bufWriter.write(freeDialog ? "on" : "off");
			bufWriter.newLine();

			bufWriter.write("filter_ipv6");
			bufWriter.write(' ');
			bufWriter.write(filterIpv6 ? "on" : "off");
			bufWriter.newLine();
			bufWriter.flush();

		} catch (IOException e) {

			/* Error accessing file */

			feat.error("Error writing prefs file ", prefsFile.getAbsolutePath(), e);
			// The finally block still closes the writer before this false reaches the caller.
			return false;

		} finally {

			// The buffered text reached the file at the flush above, so closing the BufferedWriter,
			// which also closes the FileWriter, loses nothing. A close error is only logged, and
			// store() still returns true.
			if (bufWriter != null) {
				try {
					feat.debug("Closing prefs file [1]");
					bufWriter.close();
				} catch (IOException e) {
					feat.error("Error closing prefs file ", prefsFile.getAbsolutePath(), e);
				}
			} else if (writer != null) {
				try {
					feat.debug("Closing prefs file [2]");
					writer.close();
				} catch (IOException e) {
					feat.error("Error closing prefs file ", prefsFile.getAbsolutePath(), e);
				}
			}

		}

		/* Everything OK */

		return true;

	}

}
