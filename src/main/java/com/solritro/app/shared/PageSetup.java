/*
 * Shows the setup screen with two buttons. Start hands off to the page's startVpnSettings through
 * SetupStartListener. Test switches to the test page through SetupTestListener. Leaving only logs
 * and returns false, and back always returns to the home page.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.Button;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

public class PageSetup extends Page
{
  /* Page identifier */

  protected static final int ID = 4;

  /* Dummy class instances */

  private LiteDummy liteDummy = new LiteDummy();
  private CommDummy commDummy  = new CommDummy();


  /* Constructor */

  protected PageSetup(final Context context, final LayoutInflater inflater,
                      final Feat feat, final Main main, final Handler handler)
  {
    super(context, inflater, feat, main, handler);
  }


  @Override
  protected void enter()
  {
    feat.debug("Entering setup page");

    main.setContentView(R.layout.setup);

    // Both ids must exist in the layout set just above; the lookups work only after setContentView
    // has installed that layout.
    final Button start = (Button) main.findViewById(R.id.setupStart);
    final Button test  = (Button) main.findViewById(R.id.setupTest);

    start.setOnClickListener(new SetupStartListener(this));
    test.setOnClickListener(new SetupTestListener(this));
  }


  @Override
  protected boolean leave(final boolean ui)
  {
    feat.debug("Leaving setup page");
    return false;
  }


  @Override
  protected void back()
  {
    feat.debug("Back button on setup page");
    // Back always leads to the home page from here.
    main.switchPage(PageHome.ID);
  }
}
