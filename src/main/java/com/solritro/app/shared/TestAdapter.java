package com.solritro.app.shared;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

/**
 * Lists the tests from index 0 up to current, showing each one's status icon, title and an
 * optional progress bar.
 */
public class TestAdapter extends BaseAdapter
{
   /**
    * Kept apart from Feat's test status values 0, 1 and 2, so a pending row cannot be taken for a
    * real result.
    */
   static protected final int STATUS_PENDING = 999;
   
   static final private int [] titleIds =
   {
      R.string.test_title_length,
      R.string.test_title_fixed_ciphers,
      R.string.test_title_ciphers,
      R.string.test_title_key_pair,
      R.string.test_title_keys,
      R.string.test_title_basic_tls,
      R.string.test_title_fixed_tls,
      R.string.test_title_xml_rpc,
      R.string.test_title_caps,
      R.string.test_title_fixed_caps,
      R.string.test_title_caps_0,
      R.string.test_title_caps_1,
      R.string.test_title_caps_2,
      R.string.test_title_caps_3,
      R.string.test_title_caps_4,
      R.string.test_title_caps_5,
      R.string.test_title_caps_6,
      R.string.test_title_caps_7,
      R.string.test_title_caps_8,
      R.string.test_title_caps_9
   };

   static final private int [] titleIdsIcs =
   {
      R.string.test_title_length_ics,
      R.string.test_title_fixed_ciphers,
      R.string.test_title_ciphers,
      R.string.test_title_key_pair_ics,
      R.string.test_title_keys_ics,
      R.string.test_title_basic_tls_ics,
      R.string.test_title_fixed_tls,
      R.string.test_title_xml_rpc,
      R.string.test_title_caps,
      R.string.test_title_fixed_caps,
      R.string.test_title_caps_0,
      R.string.test_title_caps_1,
      R.string.test_title_caps_2,
      R.string.test_title_caps_3,
      R.string.test_title_caps_4,
      R.string.test_title_caps_5,
      R.string.test_title_caps_6,
      R.string.test_title_caps_7,
      R.string.test_title_caps_8,
      R.string.test_title_caps_9
   };
      
   /**
    * Runs when the class loads. Position indexes both title arrays directly, so each must hold
    * exactly Feat.TEST_COUNT entries, or the class fails to initialize.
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
    * Keeps the given arrays by reference, as the constructor does. Both must cover indexes 0 to
    * current.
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
      // Shows tests 0 through current, so current 3 gives four rows and -1 gives none.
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
      
      if (view == null)
      {
         feat.debug("Creating new view");
         view = inflater.
          inflate(R.layout.task_layout, parent, false);
      }
      else
      {
         feat.debug("Recycling view");
      }
      
      View unknown = view.findViewById(R.id.unknown);
      View pending = view.findViewById(R.id.pending);
      View passed = view.findViewById(R.id.pass);
      View failed = view.findViewById(R.id.fail);
      // All four start hidden because a recycled row may still show the previous row's status.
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
         
       // An unrecognized value leaves all four indicators hidden.
       default:
         feat.error("Invalid test result ", results[position]);
         break;
      }
      
      unknown.setVisibility(unknownVisible);
      pending.setVisibility(pendingVisible);
      passed.setVisibility(passedVisible);
      failed.setVisibility(failedVisible);
      
      TextView title = (TextView) view.findViewById(R.id.title);
      // The title set is chosen again on every call from feat.isIcs().
      int titleId = (feat.isIcs()) ? titleIdsIcs[position] : titleIds[position];
      title.setText(main.getString(titleId));
      
      ProgressBar progressBar =
       (ProgressBar) view.findViewById(R.id.progress);
      
      // A negative value hides the bar. Values of 0 and above are shown as the bar's progress.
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
