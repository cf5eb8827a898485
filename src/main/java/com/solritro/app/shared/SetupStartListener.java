/*
 * Forwards a click on the setup start button to the page's startVpnSettings after logging it; the
 * clicked view is ignored.
 */
package com.solritro.app.shared;

import android.view.View;

class SetupStartListener implements View.OnClickListener
{
  /* Parent page */

  final PageSetup page;


  /* Constructor */

  SetupStartListener(final PageSetup page)
  {
    this.page = page;
  }


  @Override
  public void onClick(final View v)
  {
    page.feat.debug("User clicked setup start button");
    page.startVpnSettings();
  }
}
