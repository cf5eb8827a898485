/*
 * Redraws the test page on the handler thread. It maps testState to a status string, enables each
 * button only in the states where it applies, and hands a snapshot of the per-test arrays to the
 * list adapter. testUpdate posts it after every state, progress or result change. It reads the
 * fields when it runs, not when it was posted, so several queued updates all draw the latest
 * values.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;

class PageTestUpdateTask implements Runnable
{
	final PageTest page;


	PageTestUpdateTask(PageTest page)
	{
		this.page = page;
	}


	@Override
	public void run()
	{
		page.feat.debug("Executing update task");

		String status;

		// States: 0 running, 1 connecting, 2 complete, 3 aborting, 4 aborted, 5 error
		switch (page.testState) {
			case 0:
				page.feat.debug("Test running");
				status = page.main.getString(
						R.string.testRunning);
				break;

			case 1:
				page.feat.debug("Test connecting");
				status = page.main.getString(
						R.string.testConnecting);
				break;

			case 2:
				page.feat.debug("Test complete");
				status = page.main.getString(
						R.string.testComplete);
				break;

			case 3:
				page.feat.debug("Test aborting");
				status = page.main.getString(
						R.string.testAborting);
				break;

			case 4:
				page.feat.debug("Test aborted");
				status = page.main.getString(
						R.string.testAborted);
				break;

			case 5:
				page.feat.debug("Test error");
				status = page.main.getString(
						R.string.testError);
				break;

			default:
				page.feat.error("Unexpected test state ", 
						page.testState);
				status = "Unknown";
				break;
		}

		page.feat.debug("Setting status to ", status);

		page.testStatus.setText(status);
		// Exit, restart and send are enabled only in the terminal states 2, 4 and 5, and cancel
		// only in 0 and 1, so every button is off while aborting (3).
		page.testExit.setEnabled(
				page.testState == 2 || 
				page.testState == 4 || 
				page.testState == 5);
		page.testRestart.setEnabled(
				page.testState == 2 || 
				page.testState == 4 || 
				page.testState == 5);
		page.testCancel.setEnabled(
				page.testState == 0 || 
				page.testState == 1);

		// The send button also depends on feat's setting and stays off in every state when that
		// setting is disabled.
		if (page.feat.sendTestLogEnabled()) {
			page.testSend.setEnabled(
					page.testState == 2 || 
					page.testState == 4 || 
					page.testState == 5);
		} else
			page.testSend.setEnabled(false);

		int[] results;
		int[] progress;
		int current;

		// Snapshot the shared state under the page lock
		synchronized (page) {
			// The clones give the adapter arrays that later listener writes cannot change while
			// the list is drawing.
			results = page.testResults.clone();
			progress = page.testProgress.clone();
			current = page.testCurrent;
		}

		// The first refresh after a restart builds the adapter from the snapshot copies. Later
		// refreshes pass new ones.
		if (page.testAdapter == null) {
			page.testAdapter = new TestAdapter(results, 
					progress, current,
					page.main, page.feat, page.inflater);
			page.testList.setAdapter(page.testAdapter);
		} else {
			page.testAdapter.update(results, progress, current);
			page.testAdapter.notifyDataSetChanged();
		}

		page.feat.debug("Leaving update task");
	}
}
