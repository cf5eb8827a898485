/*
 * Shows a file browser page listing subdirectories plus .zip and .ovpn files, and stores the
 * absolute path of a picked file in shared state before switching to the edit page. enter() wires
 * the buttons, picks a home directory, restores the last directory from state and calls
 * browserUpdate. browserUpdate disables the buttons and list selection, lists and sorts entries on
 * a background thread, then posts a task to the handler. That task sets browserDir, saves it to
 * state, re-enables the buttons and installs a new adapter. The browserNoClick flag is shared
 * between the selection callbacks and the update, so clicks on stale rows are ignored while an
 * update is pending.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// FEAT: File Browser Page
public class PageBrowser extends Page {

	// Page identifier
	protected static final int ID = 9;

	// Widgets
	HorizontalScrollView browserHorizontal;
	CallbackTextView browserCurrent;
	Button browserHome;
	Button browserParent;
	Button browserSearch;
	ListView browserList;
	TextView browserEmpty;

	// Data
	File browserHomeDir;
	/**
	 * Directory currently shown. It is only reassigned inside the posted update task, so during an
	 * update it still holds the previous directory.
	 */
	File browserDir;
	/**
	 * While true, browserSelectFile and browserSelectDir return without acting. It is set when a
	 * populated list starts updating and cleared by the posted update task.
	 */
	boolean browserNoClick;
	
	// Lite customization dummy
	private LiteDummy liteDummy = new LiteDummy();

	// FEAT: Communication customization dummy
    private CommDummy commDummy = new CommDummy();

	// Constructor
	protected PageBrowser(Context context_, LayoutInflater inflater_, Feat feat_, Main main_, Handler handler_) {

		// Initializer superclass
		super(context_, inflater_, feat_, main_, handler_);

	}

	// Entry callback
	@Override
	protected void enter() {

		feat.debug("Entering browser page");

		// Set content view
		main.setContentView(R.layout.browser);

		// Access interface components
		browserHorizontal = (HorizontalScrollView) main.findViewById(R.id.browserHorizontal);
		browserCurrent = (CallbackTextView) main.findViewById(R.id.browserCurrent);
		browserHome = (Button) main.findViewById(R.id.browserHome);
		browserParent = (Button) main.findViewById(R.id.browserParent);
		browserSearch = (Button) main.findViewById(R.id.browserSearch);
		browserList = (ListView) main.findViewById(R.id.browserList);
		browserEmpty = (TextView) main.findViewById(R.id.browserEmpty);

		// Set selection behavior
		browserNoClick = false;

		// Home button listener
		browserHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				feat.debug("User clicked browser home button");
				browserUpdate(browserHomeDir, false);
			}
		});

		// Parent button listener
		browserParent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				feat.debug("User clicked browser parent button");
				// getParentFile returns null at the filesystem root, so this guard logs an error
				// and stays on the current directory.
				File dir = browserDir.getParentFile();
				if (dir == null) {
					feat.error("No parent for directory ", browserDir.getAbsolutePath());
					return;
				}
				browserUpdate(dir, false);
			}
		});

		// Search button listener
		browserSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				feat.debug("User clicked browser search button");
				main.switchPage(PageSearch.ID);
			}
		});

		// Auto-scroll horizontal
		browserCurrent.setOnSizeChangedListener(new OnSizeChangedListener() {
			public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
				// Runs whenever the path text view changes size, for example after the update task
				// sets a longer path.
				horizontalAutoScroll(browserCurrent, browserHorizontal);
			}
		});		

		{

			// Get media state
			String mediaState = Environment.getExternalStorageState();
			feat.debug("External media state is ", mediaState);

			// Media absent
			if (!mediaState.equals(Environment.MEDIA_MOUNTED) &&
				!mediaState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				feat.debug("External media absent");
				// With external storage neither mounted nor mounted read-only, browsing starts at
				// the filesystem root.
				browserHomeDir = new File("/");
			}

			// Media present
			else {
				feat.debug("External media present");
				browserHomeDir = Environment.getExternalStorageDirectory();
			}

			// Debug
			feat.debug("Browser home directory is ", browserHomeDir.getAbsolutePath());

		}
		
		// Get directory
		if (state.containsKey(KEY_BROWSER_DIR)) {

			// Set directory
			String dir = state.getString(KEY_BROWSER_DIR);
			feat.debug("State directory is ", dir);
			// Restores the directory saved by the last completed update. If it no longer exists,
			// listFiles returns null and the list is shown empty.
			browserDir = new File(dir);

		}

		// No directory
		else {
			feat.debug("No state directory");
			browserDir = browserHomeDir;
		}

		// Update
		browserUpdate(browserDir, true);

	}

	// Leave callback
	@Override
	protected boolean leave(boolean terminate) {
		feat.debug("Leaving browser page");
		return false;
	}

	// Back callback
	@Override
	protected void back() {

		// Switch page
		feat.debug("Back button on browser page");
		// Going back stores no bundle path, so the edit page receives no new file from this page.
		main.switchPage(PageEdit.ID);

	}

	// File selected callback
	protected void browserSelectFile(String file_) {

		// Debug
		String browserDir_ = browserDir.getAbsolutePath();
		feat.debug("User selection, file is ", file_, ", directory is ", browserDir_);

		// No click
		if (browserNoClick) {
			feat.debug("Ignoring selection");
			return;
		}

		// Selected file
		File fileFile = new File(browserDir, file_);

		// Save path for bundle importing
		state.putString(KEY_BUNDLE_PATH, fileFile.getAbsolutePath());

		// Switch page
		main.switchPage(PageEdit.ID);

	}

	// Directory selected callback
	protected void browserSelectDir(String dir_) {

		// Debug
		feat.debug("User selected directory ", dir_);

		// No click
		if (browserNoClick) {
			feat.debug("Ignoring selection");
			return;
		}

		// Update
		File dirDir = new File(browserDir, dir_);
		// The directory name is resolved against browserDir because the callback receives only a
		// bare name.
		browserUpdate(dirDir, false);

	}

	// Update
	// Lists the directory on a background thread and updates the list on the handler
	final void browserUpdate(final File dir_, boolean empty_) {

		// Debug
		feat.debug("Updating browser page, directory is ", dir_.getAbsolutePath());

		// Disable buttons
		browserHome.setEnabled(false);
		browserParent.setEnabled(false);
		browserSearch.setEnabled(false);
		
		// Non-empty adapter
		if (!empty_) {

			// Disable list
			feat.debug("Disabling all list entries");
			// getChildCount counts only the rows currently laid out, so only the visible rows are
			// dimmed.
			int count = browserList.getChildCount();
			for (int i = 0; i < count; ++i) {
				browserList.getChildAt(i).setBackgroundResource(R.color.backWhite);
			}
			// The old adapter still shows names relative to the old browserDir, so clicks are
			// blocked until the new listing replaces it.
			browserNoClick = true;

		}

		// Empty adapter
		else {

			// Clear list
			feat.debug("Clearing browser list");
			// On first entry there is no earlier listing to dim, so an empty adapter is installed
			// instead.
			EmptyAdapter adapter = new EmptyAdapter();
			browserList.setAdapter(adapter);

		}

		// Create update thread
		Thread thread = new Thread("browser") {
			public void run() {

				// Debug
				feat.debug("Executing update thread, directory is ", dir_.getAbsolutePath());

				// List files
				File[] files = dir_.listFiles();
				// listFiles returns null when the path is not a directory or cannot be read, and
				// that case is treated as having no entries.
				if (files == null) {
					feat.debug("Error reading directory");
					files = new File[0];
				}
				feat.debug("Directory has ", files.length, " entries");

				// Declare collections
				final List<String> dirs_ = new ArrayList<String>();
				final List<String> files_ = new ArrayList<String>();

				// Collect entries
				feat.debug("Collecting entries");
				// Directories are always kept, and files are kept only if they end in .zip or
				// .ovpn, compared without regard to case. For example, "Profile.OVPN" is collected
				// while "notes.txt" is skipped.
				for (File file : files) {

					// Initialize
					String name = file.getName();

					// Directory
					if (file.isDirectory()) {
						feat.debug("Collecting directory ", name);
						dirs_.add(name);
					}

					// Bundle file (ZIP or OpenVPN profile)
					else if (name.toLowerCase().endsWith(".zip") ||
 						name.toLowerCase().endsWith(".ovpn")) {
						feat.debug("Collecting file ", name);
						files_.add(name);
					}

					// Other file
					else {
						feat.debug("Skipping file ", name);
					}

				}

				// Sort entries
				feat.debug("Sorting entries");
				// The default-locale Collator orders names by language rules rather than raw
				// character codes. Directories and files are sorted separately.
				Collator collator = Collator.getInstance();
				Collections.sort(dirs_, collator);
				Collections.sort(files_, collator);

				// Create update task
				feat.debug("Scheduling update task");
				// The widgets and browserDir are changed only inside this posted task, never on
				// the background thread.
				handler.post(new Runnable() {
					public void run() {

						// Debug
						feat.debug("Executing update task");

						// Set directory
						browserDir = dir_;
						String browserDir_ = browserDir.getAbsolutePath();
						// The directory is persisted so that a later enter() reopens it.
						PageBrowser.state.putString(KEY_BROWSER_DIR, browserDir_);

						// Update buttons
						if (browserDir.getParent() != null) {
							feat.debug("Directory is not root");
							// The parent button is re-enabled only when a parent exists, while the
							// home and search buttons are always re-enabled.
							browserParent.setEnabled(true);
						}
						else {
							feat.debug("Directory is root");
						}
						browserHome.setEnabled(true);
						browserSearch.setEnabled(true);

						// Clear selection
						browserNoClick = false;

						// Update elements
						feat.debug("Updating interface elements");
						browserCurrent.setText(browserDir.getAbsolutePath());
						int count = dirs_.size() + files_.size();
						feat.debug(count, " list entries");
						// The empty label shows only when there are zero directories and zero
						// matching files. For example, a folder holding only .txt files shows it.
						browserEmpty.setVisibility((count == 0) ? View.VISIBLE : View.GONE);
						BrowserAdapter adapter =
							new BrowserAdapter(dirs_, files_, PageBrowser.this, feat, inflater);
						browserList.setAdapter(adapter);

						// Finish task
						feat.debug("Leaving update task");

					}
				});

				// Finish thread
				feat.debug("Leaving update thread");

			}
		};

		// Run thread
		feat.debug("Starting update thread");
		// Each call starts its own thread and earlier ones are not stopped, so whichever posted
		// task runs last decides the directory shown.
		thread.start();

	}

}
