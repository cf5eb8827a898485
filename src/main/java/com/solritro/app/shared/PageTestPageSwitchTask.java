/*
 * Completion task for a deferred leave. The abort thread posts it after destroyTest, and it lets
 * Main finish the page switch.
 */
package com.solritro.app.shared;

class PageTestPageSwitchTask implements Runnable
{
	final PageTest page;


	PageTestPageSwitchTask(PageTest page)
	{
		this.page = page;
	}


	@Override
	public void run()
	{
		page.feat.debug("Executing page switch task");
		page.main.switchPageComplete();
		page.feat.debug("Leaving page switch task");
	}
}
