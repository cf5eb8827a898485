/*
 * Handles the restart button. It drops the finished dialog so that it is rebuilt with fresh
 * failure counts next time, then starts a new run.
 */
package com.solritro.app.shared;

import android.view.View;

class PageTestRestartListener implements View.OnClickListener
{
	final PageTest page;


	PageTestRestartListener(PageTest page)
	{
		this.page = page;
	}


	@Override
	public void onClick(View view)
	{
		page.feat.debug("User clicked test restart button");

		page.main.removeDialog(0);
		page.testStart();
	}
}
