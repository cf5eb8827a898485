/*
 * Runs a recursive file search on a background SearchThread, starting from the directory stored in
 * the page state under the browser-directory key. enter() inflates the layout, binds the view
 * fields, attaches the abort and size listeners, and then calls searchStart. searchStart clears
 * the list, marks the search as running and starts the thread. The thread and its posted
 * SearchUpdateTask read these package-visible view fields and searchState. Leaving the page sets
 * the state to aborted, which makes the thread stop. searchSelect stores the chosen file's
 * absolute path and switches to the edit page.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.io.File;

/*
 * Page showing a directory search for zip and OpenVPN config files.
 */

public class PageSearch extends Page
{
  /* Page identifier */

  protected static final int ID = 10;


  /* Search state values */

  private static final int SEARCH_STATE_RUNNING  = 0;
  private static final int SEARCH_STATE_COMPLETE = 1;
  /**
   * SearchThread and SearchUpdateTask compare against the literals 0, 1 and 2 rather than these
   * constants, so the values must stay in step with them.
   */
  private static final int SEARCH_STATE_ABORTED  = 2;


  /* These are value references for the enclosing page */

  HorizontalScrollView searchHorizontal;
  CallbackTextView     searchCurrent;
  TextView             searchStatus;
  TextView             searchTotal;
  TextView             searchPerSecond;
  TextView             searchMatches;
  Button               searchCancel;
  ListView             searchList;
  TextView             searchEmpty;
  /**
   * Volatile because it is written by the click listener and leave() and by the search thread on
   * completion, and is read in the thread's loop and in the update task.
   */
  volatile int         searchState;


  /* Dummy class instances */

  private LiteDummy liteDummy = new LiteDummy();
  private CommDummy commDummy  = new CommDummy();


  /* Constructor */

  protected PageSearch(final Context context, final LayoutInflater inflater,
                       final Feat feat, final Main main, final Handler handler)
  {
    super(context, inflater, feat, main, handler);
  }


  protected void searchSelect(final String directory, final String name)
  {
    feat.debug("User selection, file is ", name, ", directory is ", directory);

    final File path = new File(directory, name);
    state.putString(KEY_BUNDLE_PATH, path.getAbsolutePath());
    main.switchPage(PageEdit.ID);
  }


  private void searchStart(final File root)
  {
    feat.debug("Starting search, root directory is ", root.getAbsolutePath());

    final EmptyAdapter empty = new EmptyAdapter();
    // Replaces results left from an earlier search; the update task attaches a SearchAdapter only
    // once a match has been recorded.
    searchList.setAdapter(empty);

    // Must be set before the thread starts, because recurse returns at its first entry whenever
    // the state is non-zero.
    searchState = SEARCH_STATE_RUNNING;
    searchCancel.setEnabled(true);

    final Thread thread = new SearchThread(this, "search", root);
    feat.debug("Starting search thread");
    thread.start();
  }


  @Override
  protected void enter()
  {
    feat.debug("Entering search page");

    main.setContentView(R.layout.search);

    searchHorizontal = (HorizontalScrollView) main.findViewById(R.id.searchHorizontal);
    searchCurrent    = (CallbackTextView)     main.findViewById(R.id.searchCurrent);
    searchStatus     = (TextView)             main.findViewById(R.id.searchStatus);
    searchTotal      = (TextView)             main.findViewById(R.id.searchTotal);
    searchPerSecond  = (TextView)             main.findViewById(R.id.searchPerSecond);
    searchMatches    = (TextView)             main.findViewById(R.id.searchMatches);
    searchCancel     = (Button)               main.findViewById(R.id.searchCancel);
    searchList       = (ListView)             main.findViewById(R.id.searchList);
    searchEmpty      = (TextView)             main.findViewById(R.id.searchEmpty);

    searchCancel.setOnClickListener(new AbortClickListener(this));
    searchCurrent.setOnSizeChangedListener(new SearchSizeListener(this));

    // The directory must already be in the state: new File throws NullPointerException for a null
    // string.
    final String directory = state.getString(KEY_BROWSER_DIR);
    feat.debug("State directory is ", directory);
    searchStart(new File(directory));
  }


  @Override
  protected boolean leave(final boolean ui)
  {
    feat.debug("Leaving search page");
    searchState = SEARCH_STATE_ABORTED;
    return false;
  }


  @Override
  protected void back()
  {
    feat.debug("Back button on search page");
    main.switchPage(PageBrowser.ID);
  }
}
