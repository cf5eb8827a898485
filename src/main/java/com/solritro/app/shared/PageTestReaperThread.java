/*
 * Destroys a test that finished normally, on its own thread so that testDone returns at once; a
 * failure is only logged.
 */
package com.solritro.app.shared;

class PageTestReaperThread extends Thread
{
	final PageTest page;


	PageTestReaperThread(PageTest page, String name)
	{
		super(name);
		this.page = page;
	}


	@Override
	public void run()
	{
		page.feat.debug("Executing reaper thread");
		if (!page.feat.destroyTest())
			page.feat.error("Error reaping test");
		page.feat.debug("Leaving reaper thread");
	}
}
