/*
 * testToFront posts this on tablets to take down the splash that was shown while the test
 * connection was made.
 */
package com.solritro.app.shared;

class PageTestHideSplashTask implements Runnable
{
	final PageTest page;


	PageTestHideSplashTask(PageTest page)
	{
		this.page = page;
	}


	@Override
	public void run()
	{
		page.feat.debug("Scheduling hide splash task");
		page.main.hideSplash();
	}
}
