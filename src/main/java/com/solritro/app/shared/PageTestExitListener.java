/*
 * Handles the exit button by switching to the home page, on tablets as well as phones.
 */
package com.solritro.app.shared;

import android.view.View;

class PageTestExitListener implements View.OnClickListener
{
	final PageTest page;


	PageTestExitListener(PageTest page)
	{
		this.page = page;
	}


	@Override
	public void onClick(View view)
	{
		page.feat.debug("User clicked test exit button");

		page.main.switchPage(PageHome.ID);
	}
}
