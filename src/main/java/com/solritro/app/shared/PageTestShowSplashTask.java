/*
 * testConnect posts this on tablets to show the splash with the connect page's id while the test
 * connection is made.
 */
package com.solritro.app.shared;

class PageTestShowSplashTask implements Runnable
{
	final PageTest page;


	PageTestShowSplashTask(PageTest page)
	{
		this.page = page;
	}


	@Override
	public void run()
	{
		page.feat.debug("Executing show splash task");
		page.main.showSplash(PageConnect.ID);
	}
}
