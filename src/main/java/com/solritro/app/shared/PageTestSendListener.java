/*
 * Handles the send button. It writes the page state, the current test, and each test's result and
 * progress as text lines, and passes them to sendLog. Example: state 2 with test 3 current gives
 * STATE 2, CURRENT 3, then one TEST[i] line per test with its result and progress.
 */
package com.solritro.app.shared;

import android.view.View;

import com.solritro.sdk.Feat;

class PageTestSendListener implements View.OnClickListener
{
	final PageTest page;


	PageTestSendListener(PageTest page)
	{
		this.page = page;
	}


	@Override
	public void onClick(View view)
	{
		page.feat.debug("User clicked test send button");

		StringBuffer buffer = new StringBuffer();
		buffer.append("STATE ");
		buffer.append(page.testState);
		buffer.append('\n');
		buffer.append("CURRENT ");
		buffer.append(page.testCurrent);
		buffer.append('\n');

		for (int i = 0; i < Feat.TEST_COUNT; i++) {
			buffer.append("TEST[");
			buffer.append(i);
			buffer.append("] ");
			buffer.append(page.testResults[i]);
			buffer.append(' ');
			buffer.append(page.testProgress[i]);
			buffer.append('\n');
		}

		page.sendLog("test@vendor.example", "FEAT VPN Test",
				buffer.toString());
	}
}
