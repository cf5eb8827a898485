package com.solritro.app.shared;

import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the tree off the UI thread, posting progress to the handler at most every 500 ms and once
 * more at the end.
 */
class SearchThread extends Thread
{
  /* The parent, the root directory, and the self reference */

  final PageSearch search;
  private final File rootDir;
  /**
   * Lock shared with SearchUpdateTask; it guards dirs and names together.
   */
  Thread self = this;


  /* State information used when recursing */

  List dirs;
  List names;
  boolean changed;
  private long previous;

  long start;
  int count;
  int matches;

  SearchAdapter adapter;


  /* Constructor */

  SearchThread(final PageSearch search, final String name, final File dir)
  {
    super(name);

    this.search = search;
    rootDir     = dir;
  }


  private void update(final File current)
  {
    search.feat.debug("Scheduling update task");
    search.handler.post(new SearchUpdateTask(this, current));
  }


  /**********************/
  /* RECURSIVE SEARCHER */
  /**********************/

  private void recurse(final File dir)
  {
    final String path = dir.getAbsolutePath();

    if ((path + "/").startsWith("/proc/")) {
      search.feat.debug("Skipping /proc directory");
      return;
    }

    if ((path + "/").startsWith("/sys/")) {
      search.feat.debug("Skipping /sys directory");
      return;
    }

    // Links are skipped so a looping link cannot recurse forever; a negative result skips only
    // this directory.
    final int state = search.main.mainIsSymbolicLink(dir.getAbsolutePath());

    if (state < 0) {
      search.feat.error("Error detecting symbolic link");
      return;
    }

    if (state > 0) {
      search.feat.debug("Skipping symbolic link [", path, "]");
      return;
    }

    File children[] = dir.listFiles();

    // An unreadable directory is treated as empty, so the loop runs zero times.
    if (children == null) {
      search.feat.debug("Error reading directory ", dir.getAbsolutePath());
      children = new File[0];
    }

    // Checked before every entry, so an abort unwinds each nested recurse.
    for (int i = 0; i < children.length; i++) {
      /* Stop once the search is no longer running */
      if (search.searchState != 0) {
        search.feat.debug("Aborting");
        return;
      }

      // Counts directories as well as files.
      count += 1;

      final File file = children[i];
      final String name = file.getName();

      if (file.isDirectory()) {
        recurse(new File(dir, name));
      } else {
        if (name.toLowerCase().endsWith(".zip") ||
            name.toLowerCase().endsWith(".ovpn")) {
          final String absolute = dir.getAbsolutePath();

          // Both adds and the flag happen under one lock so a copy never sees lists of unequal
          // length, and a match added after a copy keeps the flag set.
          synchronized (self) {
            dirs.add(absolute);
            names.add(name);
            changed  = true;
          }

          matches += 1;
        }
      }

      final long now = SystemClock.elapsedRealtime();

      // With previous starting at 0, the first entry posts an update at once.
      if (now - previous > 500) {
        previous = now;
        update(dir);
      }
    }
  }


  /********************/
  /* THREAD EXECUTOR  */
  /********************/

  @Override
  public void run()
  {
    search.feat.debug("Executing search thread, root directory is ", rootDir.getAbsolutePath());

    // Reset here on the search thread rather than in the constructor.
    dirs     = new ArrayList();
    names    = new ArrayList();
    changed  = false;
    previous = 0;
    start    = SystemClock.elapsedRealtime();
    count    = 0;
    adapter  = null;

    recurse(rootDir);

    /* Running becomes complete; an abort leaves the state unchanged */
    if (search.searchState == 0) {
      search.feat.debug("Search complete");
      search.searchState = 1;
    } else {
      search.feat.debug("Search aborted");
    }

    // Always posted so the final state and button reflect the end, even within 500 ms of the last
    // update.
    update(rootDir);
    search.feat.debug("Leaving search thread");
  }
}
