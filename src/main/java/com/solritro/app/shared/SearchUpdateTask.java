/*
 * Refreshes the search screen from a SearchThread, showing the status text for searchState, the
 * directory being scanned, the total entries, the entries per second and the match count. When the
 * thread has flagged new matches, it copies the match lists and either attaches a new
 * SearchAdapter or updates the existing one. The thread posts it when more than 500 ms have passed
 * since the last post while scanning, and once more after recurse returns. That final post sees a
 * non-running state and disables the cancel button.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Posted to the handler; reads the counters without a lock, and only copies dirs and names and
 * clears the changed flag under it.
 */
class SearchUpdateTask implements Runnable
{
  /* Parent */

  final SearchThread thread;


  /* Current search path */

  private final File currentDir;


  /* Constructor */

  SearchUpdateTask(final SearchThread thread, final File currentDir)
  {
    this.thread     = thread;
    this.currentDir = currentDir;
  }


  @Override
  public void run()
  {
    String status;

    thread.search.feat.debug("Executing update task");

    final String path = currentDir.getAbsolutePath();

    // Maps 0 to running, 1 to complete and 2 to aborted, as in PageSearch; any other value is
    // logged as an error and shown as Unknown.
    switch (thread.search.searchState) {
    case 0: /* running */
      thread.search.feat.debug("Still running");
      status = thread.search.main.getString(R.string.searchRunning);
      break;

    case 1: /* complete */
      thread.search.feat.debug("Search complete");
      status = thread.search.main.getString(R.string.searchComplete);
      break;

    case 2: /* aborted */
      thread.search.feat.debug("Search aborted");
      status = thread.search.main.getString(R.string.searchAborted);
      break;

    default:
      thread.search.feat.error("Unexpected search state ", thread.search.searchState);
      status = "Unknown";
      break;
    }

    thread.search.feat.debug("Setting status to ", status);
    thread.search.searchStatus.setText(status);

    thread.search.feat.debug("Setting current directory to ", path);
    thread.search.searchCurrent.setText(path);

    // Adding 1 ms keeps the divisor above zero even if this runs in the start millisecond; e.g.
    // 1200 entries with now - start = 600 gives 1200 * 1000 / 600 = 2000 per second.
    final long now = SystemClock.elapsedRealtime() + 1;
    final int speed = thread.count * 1000 / (int) (now - thread.start);
    thread.search.feat.debug("Count is ", thread.count, ", speed is ", speed, ", ", thread.matches, " matches");

    final String total = thread.search.main.getString(R.string.searchTotal, thread.count);
    final String perSec = thread.search.main.getString(R.string.searchPerSecond, speed);
    final String matches;

    // Uses the singular string only for exactly one match; zero and more than one use the plural
    // resource.
    if (thread.matches == 1) {
      matches = thread.search.main.getString(R.string.searchMatch, thread.matches);
    } else {
      matches = thread.search.main.getString(R.string.searchMatches, thread.matches);
    }

    thread.search.searchTotal.setText(total);
    thread.search.searchPerSecond.setText(perSec);
    thread.search.searchMatches.setText(matches);

    /*
     * If there is a change in the search matches, update the
     * list adapter with a copy of the list information, taken
     * while holding the search thread lock.
     */

    if (thread.changed) {
      thread.search.feat.debug("Updating search list");
      // Fresh lists mean the adapter never holds the lists the thread keeps appending to.
      List dirs = new ArrayList();
      List names = new ArrayList();

      // This is the same monitor SearchThread holds while appending, so the two copies correspond
      // entry for entry.
      synchronized (thread.self) {
        dirs.addAll(thread.dirs);
        names.addAll(thread.names);
        thread.changed = false;
      }

      final int visibility = (thread.matches == 0) ?
                              View.VISIBLE : View.GONE;

      thread.search.searchEmpty.setVisibility(visibility);

      // The first change creates the adapter and attaches it, replacing searchStart's
      // EmptyAdapter; later changes hand new copies to the same adapter and notify the list.
      if (thread.adapter == null) {
        thread.adapter = new SearchAdapter(dirs, names,
                                           thread.search,
                                           thread.search.feat,
                                           thread.search.inflater);

        thread.search.searchList.setAdapter(thread.adapter);
      } else {
        thread.adapter.update(dirs, names);
        thread.adapter.notifyDataSetChanged();
      }
    }

    /*
     * If the search operation is no longer running, disable the
     * cancel button.
     */

    if (thread.search.searchState != 0) {
      // Any state other than running disables cancel, so once the search stops the button cannot
      // re-abort it.
      thread.search.feat.debug("Disabling cancel button");
      thread.search.searchCancel.setEnabled(false);
    }

    thread.search.feat.debug("Leaving update task");
  }
}
