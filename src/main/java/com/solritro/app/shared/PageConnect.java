package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

// FEAT: Connection Page
public class PageConnect extends Page {

	// Page identifier
	protected static final int ID = 6;

	// Lite customization dummy
	private LiteDummy liteDummy = new LiteDummy();

	// FEAT: Communication customization dummy
	private CommDummy commDummy = new CommDummy();

	// Constructor
	protected PageConnect(Context context_, LayoutInflater inflater_, Feat feat_, Main main_, Handler handler_) {

		// Initialize superclass
		super(context_, inflater_, feat_, main_, handler_);

	}

	//@ Entry callback
	@Override
	protected void enter() {

		// Debug
		feat.debug("Entering connect page");

		// Set content view
		main.setContentView(R.layout.connect);

		// Start button listener
		Button connectStart = (Button) main.findViewById(R.id.connectStart);
		connectStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				feat.debug("User clicked connect start button");
				// This button's only action is startVpnSettings; the page itself holds no state.
				startVpnSettings();
			}
		});

	}

	//@ Leave callback
	@Override
	protected boolean leave(boolean terminate) {

		// Debug
		feat.debug("Leaving connect page");

		// Success
		return false;

	}

	//@ Back callback
	@Override
	protected void back() {

		// Hide splash screen
		feat.debug("Back button on connect page");
		// Back only hides the splash screen and does not switch to another page.
		main.hideSplash();

	}

}
