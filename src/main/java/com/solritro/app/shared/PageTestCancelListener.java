/*
 * Handles the cancel button by aborting the running test with no completion task, so the page
 * stays in place.
 */
package com.solritro.app.shared;

import android.view.View;

class PageTestCancelListener implements View.OnClickListener
{
	final PageTest page;


	PageTestCancelListener(PageTest page)
	{
		this.page = page;
	}


	@Override
	public void onClick(View view)
	{
		page.feat.debug("User clicked test cancel button");
		page.testAbort(null);
	}
}
