package com.solritro.app.shared;

import android.view.View;

/**
 * Switches to the test page on click; the view is unused.
 */
class SetupTestListener implements View.OnClickListener
{
  /* Parent page */

  final PageSetup page;


  /* Constructor */

  SetupTestListener(final PageSetup page)
  {
    this.page = page;
  }


  @Override
  public void onClick(final View v)
  {
    page.feat.debug("User clicked setup test button");
    page.main.switchPage(PageTest.ID);
  }
}
