package com.solritro.app.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solritro.sdk.Feat;

public class StartReceiver extends BroadcastReceiver {

	/* Flag set on boot so that only VPN state broadcasts up to the first
	 * handled one are processed */

	private static boolean firstTime = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		Context appContext = context.getApplicationContext();
		Feat feat = new Feat(appContext);

		feat.debug("Received broadcast");

		/* Check the type of the received intent */

		String action = intent.getAction();

		// On boot the flag is set only when start on boot is enabled, so tunnel broadcasts are
		// acted on only after such a boot.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

			/* BOOT_COMPLETED. Read preferences */

			feat.debug("Received BOOT_COMPLETED, loading prefs file");
			Prefs prefs = new Prefs(appContext, feat);
			if (!prefs.load()) {
				feat.debug("Error reading prefs file, using defaults");
				prefs = new Prefs(appContext, feat);
			}

			/* If enabled, start the application service, disconnect
			 * L2TP on pre-ICS devices, and set first-time flag */

			if (prefs.startOnBoot) {

				feat.debug("Starting service");
				appContext.startService(new Intent(appContext, ProxyService.class));

				if (!feat.isIcs()) {
					feat.debug("Disconnecting L2TP");
					feat.disconnectL2tp();
				}

				feat.debug("Setting first-time flag");
				// The flag is static, so a new process starts with it clear.
				firstTime = true;

			} else {

				feat.debug("Not starting service");

			}

		} else {

			/* Tunnel up or down broadcast */

			if (feat.isIcs()) {

				/* ICS, ignore broadcast */

				feat.debug("Ignoring broadcasts on ICS");
				// On ICS the flag is neither checked nor cleared.
				return;

			}

			/* If the first-time flag is clear, ignore the broadcast */

			if (!firstTime) {
				feat.debug("First-time flag is not set");
				return;
			}

			/* Handle the broadcast */

			feat.debug("First-time flag is set");
			// The flag is cleared only after a handled broadcast. Unhandled ones keep it set until
			// one is handled.
			if (feat.handleBroadcast(intent)) {
				feat.debug("VPN state broadcast handled, clearing first-time flag");
				firstTime = false;
			} else {
				feat.debug("VPN state broadcast not handled, keeping first-time flag");
			}

		}

	}

}
