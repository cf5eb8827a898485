/*
 * Handles the finished dialog's dismiss button; it only closes the dialog it was built with and
 * leaves the test state unchanged.
 */
package com.solritro.app.shared;

import android.app.Dialog;
import android.view.View;

class PageTestDismissListener implements View.OnClickListener
{
	final PageTest page;
	private final Dialog dialog;


	PageTestDismissListener(PageTest page, Dialog dialog)
	{
		this.page = page;
		this.dialog = dialog;
	}


	@Override
	public void onClick(View view)
	{
		page.feat.debug("User clicked finished dialog dismiss button");
		dialog.dismiss();
	}
}
