/*
 * testDone posts this to show the finished dialog; id 0 is PageTest's finished dialog id.
 */
package com.solritro.app.shared;

class PageTestShowDialogTask implements Runnable
{
	final PageTest page;


	PageTestShowDialogTask(PageTest page)
	{
		this.page = page;
	}


	@Override
	public void run()
	{
		page.feat.debug("Executing show dialog task");
		page.main.showDialog(0);
		page.feat.debug("Leaving show dialog task");
	}
}
