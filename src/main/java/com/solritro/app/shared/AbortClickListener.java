/*
 * Marks the owning search page's search as aborted when the cancel button is clicked; SearchThread
 * checks this state before each directory entry and stops.
 */
package com.solritro.app.shared;

import android.view.View;

class AbortClickListener implements View.OnClickListener
{
  /* Containing page */

  final PageSearch page;


  /* Constructor */

  AbortClickListener(final PageSearch page)
  {
    this.page = page;
  }


  @Override
  public void onClick(final View v)
  {
    page.feat.debug("User clicked search abort button");
    /* Mark the search as aborted */
    page.searchState = 2;
  }
}
