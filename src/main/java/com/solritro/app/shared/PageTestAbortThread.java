/*
 * Destroys the running test away from the handler thread, asks for a status redraw, then posts the
 * optional completion task, so a deferred page switch runs only after teardown.
 */
package com.solritro.app.shared;

class PageTestAbortThread extends Thread
{
	final PageTest page;
	private final Runnable task;


	PageTestAbortThread(PageTest page, String name, Runnable task)
	{
		super(name);
		this.page = page;
		this.task = task;
	}


	@Override
	public void run()
	{
		page.feat.debug("Executing abort thread");

		if (!page.feat.destroyTest())
			page.feat.error("Error destroying test");
		page.testUpdate();

		if (task != null) {
			page.feat.debug("Scheduling completion task");
			page.handler.post(task);
		}

		page.feat.debug("Leaving abort thread");
	}
}
