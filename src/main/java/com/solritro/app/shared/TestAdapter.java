/*
 * Shows one list row per test, from index 0 up to the current one. Each row gets a status
 * indicator for unknown, pending, passed or failed, a localized title and an optional progress
 * bar. The caller owns the results and progress arrays. The adapter stores them by reference, and
 * update swaps in new ones together with the new current index. Titles come from one of two tables
 * chosen by feat.isIcs(). At class load, a static check makes both tables match Feat.TEST_COUNT in
 * length.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

public class TestAdapter extends BaseAdapter
{
   /**
    * Local status used only in the getView switch, kept apart from the Feat status values 0, 1 and
    * 2 so it never collides with them.
    */
   static protected final int STATUS_PENDING = 999;
   
   static final private int [] titleIds =
   {
      R.string.testTitle01,
      R.string.testTitle02,
      R.string.testTitle03,
      R.string.testTitle04,
      R.string.testTitle05,
      R.string.testTitle06,
      R.string.testTitle07,
      R.string.testTitle08,
      R.string.testTitle09,
      R.string.testTitle10,
      R.string.testTitle11,
      R.string.testTitle12,
      R.string.testTitle13,
      R.string.testTitle14,
      R.string.testTitle15,
      R.string.testTitle16,
      R.string.testTitle17,
      R.string.testTitle18,
      R.string.testTitle19,
      R.string.testTitle20
   };

   /**
    * Same order as titleIds, with some entries swapped for their Ics variants; getView picks this
    * table when feat.isIcs() is true.
    */
   static final private int [] titleIdsIcs =
   {
      R.string.testTitle01Ics,
      R.string.testTitle02,
      R.string.testTitle03,
      R.string.testTitle04Ics,
      R.string.testTitle05Ics,
      R.string.testTitle06Ics,
      R.string.testTitle07,
      R.string.testTitle08,
      R.string.testTitle09,
      R.string.testTitle10,
      R.string.testTitle11,
      R.string.testTitle12,
      R.string.testTitle13,
      R.string.testTitle14,
      R.string.testTitle15,
      R.string.testTitle16,
      R.string.testTitle17,
      R.string.testTitle18,
      R.string.testTitle19,
      R.string.testTitle20
   };
      
   /**
    * Fails class loading if either table does not have one title per test, so getView can index a
    * table by any position below Feat.TEST_COUNT.
    */
   static
   {
      if (titleIds.length != Feat.TEST_COUNT)
      {
         throw new RuntimeException("Invalid title ID array length "
          + titleIds.length);
      }

      if (titleIdsIcs.length != Feat.TEST_COUNT)
      {
         throw new RuntimeException("Invalid ICS title ID array length "
          + titleIdsIcs.length);
      }
   }
   
   private int [] progress;
   private int [] results;
   private int current;
   private Main main;
   private Feat feat;
   private LayoutInflater inflater;
   
   private LiteDummy liteDummy;
   private CommDummy commDummy;
   
   /**
    * The arrays are kept by reference, not copied, so later writes by the caller show up on the
    * next getView.
    */
   protected TestAdapter(
    int [] results, int [] progress, int current, Main main, Feat feat,
    LayoutInflater inflater)
   {
      super();
      
      liteDummy = new LiteDummy();
      commDummy = new CommDummy();

      feat.debug("Initializing test adapter");
      this.results = results;
      this.progress = progress;
      this.current = current;
      this.main = main;
      this.feat = feat;
      this.inflater = inflater;
   }
   
   /**
    * Replaces all three values at once so the count and the array contents stay consistent.
    */
   protected void update(int [] results, int [] progress, int current)
   {
      feat.debug("Updating test adapter");
      this.results = results;
      this.progress = progress;
      this.current = current;
   }
   
   @Override
   public int getCount()
   {
      // current is the index of the last visible test, so current 0 shows one row and current -1
      // shows none. Both arrays must be longer than current, and current must stay below
      // TEST_COUNT.
      return current + 1;
   }

   @Override
   public Object getItem(int position)
   {
      return results[position];
   }

   @Override
   public long getItemId(int position)
   {
      return position;
   }

   @Override
   public View getView(int position, View view, ViewGroup parent)
   {
      feat.debug("Obtaining view at position ", position);
      
      // A null view means a new row must be inflated; otherwise the ListView hands back an old row
      // to reuse.
      if (view == null)
      {
         feat.debug("Creating new view");
         view = inflater.
          inflate(R.layout.test_entry, parent, false);
      }
      else
      {
         feat.debug("Recycling view");
      }
      
      View unknown = view.findViewById(R.id.testUnknown);
      View pending = view.findViewById(R.id.testPending);
      View passed = view.findViewById(R.id.testPassed);
      View failed = view.findViewById(R.id.testFailed);
      // All four indicators start hidden so a recycled row never keeps the indicator from its
      // previous position; the switch then turns on at most one.
      int unknownVisible = View.GONE;
      int pendingVisible = View.GONE;
      int passedVisible = View.GONE;
      int failedVisible = View.GONE;
      
      switch (results[position])
      {
       case Feat.TEST_STATUS_UNKNOWN:
         feat.debug("Test result unknown");
         unknownVisible = View.VISIBLE;
         break;
       
       case STATUS_PENDING:
         feat.debug("Test pending");
         pendingVisible = View.VISIBLE;
         break;
       
       case Feat.TEST_STATUS_PASSED:
         feat.debug("Test passed");
         passedVisible = View.VISIBLE;
         break;

       case Feat.TEST_STATUS_FAILED:
         feat.debug("Test failed");
         failedVisible = View.VISIBLE;
         break;
         
       // An unrecognized value is only logged, and the row then shows no status indicator at all.
       default:
         feat.error("Invalid test result ", results[position]);
         break;
      }
      
      unknown.setVisibility(unknownVisible);
      pending.setVisibility(pendingVisible);
      passed.setVisibility(passedVisible);
      failed.setVisibility(failedVisible);
      
      TextView title = (TextView) view.findViewById(R.id.testTitle);
      int titleId = (feat.isIcs()) ? titleIdsIcs[position] : titleIds[position];
      title.setText(main.getString(titleId));
      
      ProgressBar progressBar =
       (ProgressBar) view.findViewById(R.id.testProgress);
      
      // A negative progress value hides the bar; zero or more shows it at that value.
      if (progress[position] >= 0)
      {
         feat.debug("Updating progress bar");
         progressBar.setVisibility(View.VISIBLE);
         progressBar.setProgress(progress[position]);
      }
      else
      {
         feat.debug("Hiding progress bar");
         progressBar.setVisibility(View.GONE);
      }
      
      return view;
   }
}
