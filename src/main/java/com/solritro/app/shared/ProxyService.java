package com.solritro.app.shared;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.comm.R;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;
import com.solritro.sdk.VpnClient;
import com.solritro.sdk.TunService;

/**
 * Tunnel service that creates the proxy in onCreate and keeps one static instance so state changes
 * can update its foreground notification.
 */
public class ProxyService extends TunService {

	/* Constants */

	private static final int PROXY_NOTIFICATION	= 1;

	/* Proxy service instance */

	private static ProxyService instance = null;

	/* Fields */

	private Feat feat;
	private VpnClient client;
	private LiteDummy liteDummy = new LiteDummy();
	private CommDummy commDummy = new CommDummy();

	/* Method to update state */

	private void updateNotification(int state, String clientName) {

		/* Update notification icon and text */

		feat.debug("Updating notification icon and text");

		/* Ignore state 1 (connecting) */

		if (state == VpnClientExample.STATE_CONNECTING) {

			/* Do nothing */

			feat.debug("Connecting - ignoring update");
			// The notification from the previous state stays visible during connecting.
			return;

		}

		/* Determine status-bar icon, ticker text, information, and name of
		 * the client configuration */

		int id;
		String tick;

		Context context = getApplicationContext();
		String title = context.getString(R.string.tickerTitle);
		// A null name or this exact name is shown as the tickerTest string instead.
		if (clientName == null || clientName.equals("inv-feat-vpn-c")) {
			feat.debug("Using test configuration name");
			clientName = context.getString(R.string.tickerTest);
		}

		switch (state) {

		/* Disconnected */
		case VpnClientExample.STATE_DISCONNECTED:
			feat.debug("Tunnel is disconnected");
			id = R.drawable.icon_service;
			tick = context.getString(R.string.tickerTextDisconnected);
			break;

		/* Connected */
		case VpnClientExample.STATE_CONNECTED:
			feat.debug("Tunnel is connected with configuration ", clientName);
			id = R.drawable.icon_service_connected;
			tick = context.getString(R.string.tickerTextConnected, clientName);
			break;

		// Any state other than 0, 1 or 2 is shown as an error.
		default:
			feat.debug("Error while connecting tunnel");
			id = R.drawable.icon_service_error;
			tick = context.getString(R.string.tickerTextError);
			break;

		}

		/* Create pending intent */

		feat.debug("Creating pending intent");
		Intent intent = new Intent(context, Main.class);
		// NEW_TASK is needed because the activity is started from a notification, outside any
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("fromInfo", true);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);

		/* Create notification */

		long now = System.currentTimeMillis();
		feat.debug("Creating notification");
		Notification notification = new Notification(id, tick, now);
		notification.setLatestEventInfo(context, title, tick, pending);

		/* Set notification */

		feat.debug("Setting notification");
		// Calling startForeground with the same id replaces the current notification instead of
		// adding a new one.
		startForeground(PROXY_NOTIFICATION, notification);

	}

	/* Method to update state */

	protected static void updateState(int state, String clientName) {

		// The field is read once into a local so that onDestroy clearing it cannot cause a null
		// call between the check and the use.
		ProxyService service = instance;
		if (service != null) {

			service.updateNotification(state, clientName);

		}

	}

	/* Method to create the service */

	@Override
	public void onCreate() {

		/* Call superclass method */

		super.onCreate();

		Context context = getApplicationContext();
		// feat must exist before updateNotification below, which logs through it.
		feat = new Feat(context);

		feat.info("Creating proxy service");

		/* Update state. Tunnel is disconnected at this point */

		updateNotification(VpnClientExample.STATE_DISCONNECTED, null);

		/* Determine whether app is LITE */

		feat.debug("Retrieving packages");

		boolean lite = false;

		String pack1, pack2, pack3;

		Package
			pack = R.class.getPackage();
		Package
			packLite = LiteDummy.class.getPackage();
		Package
			packComm = CommDummy.class.getPackage();

		if (pack != null && packLite != null && packComm != null) {

			feat.debug("Retrieving package names");

			pack1 = pack.getName();
			pack2 = packLite.getName();
			pack3 = packComm.getName();
			feat.debug("Package names are ", pack1, ", ", pack2, ", and ", pack3);

			// The app counts as lite when the package of R differs from the package of CommDummy.
			// If any package is null, lite stays false.
			if (!pack1.equals(pack3)) {
				lite = true;
			}

		}

		/* Read preferences */

		feat.debug("Loading preferences");
		Prefs prefs = new Prefs(context, feat);
		if (!prefs.load()) {
			feat.debug("Error reading prefs file, using defaults");
			// A failed load may already have changed some fields, so a fresh object is used to
			// restore all defaults.
			prefs = new Prefs(context, feat);
		}

		/* Set proxy creation flags according to preferences */

		int flags;

		if (prefs.filterIpv6) {
			feat.debug("IPv6 filter enabled");
			flags = Feat.PROXY_FLAG_FILTER_IPV6;
		} else {
			feat.debug("IPv6 filter disabled");
			flags = 0;
		}

		/* Create instance of the VPN client connector and start proxy */

		feat.debug("Creating VPN client and proxy (lite is ", lite, ")");

		// The proxy is created only if initialize() succeeds. Both failures are only logged; the
		// service keeps running and instance is still set.
		client = VpnClientExample.getInstance(context);
		if (!client.initialize()) {
			feat.error("Error creating VPN client");
		} else if (!feat.createProxy(client, lite, flags)) {
			feat.error("Error creating proxy");
		} else {
			feat.debug("VPN client and proxy created");
		}

		/* Save the service instance for state updates */

		instance = this;

		feat.debug("Proxy service created");

	}

	@Override
	public void onDestroy() {

		/* Call superclass method */

		super.onDestroy();

		feat.info("Destroying proxy service");

		/* Destroy instance of the VPN client connector and proxy */

		instance = null;

		// instance was cleared first, so updateState no longer reaches this service while the
		// proxy and client are torn down.
		feat.debug("Destroying proxy");
		feat.destroyProxy();

		feat.debug("Destroying VPN client");
		client.destroy();
		client = null;

		feat.debug("Proxy service destroyed");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		feat.debug("Starting proxy service");
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and creates the proxy again.
		return START_STICKY;

	}

	@Override
	public IBinder onBind(Intent intent) {

		feat.debug("Binding proxy service");
		return super.onBind(intent);

	}

	@Override
	public boolean onUnbind(Intent intent) {

		feat.debug("Unbinding proxy service");
		return super.onUnbind(intent);

	}

	@Override
	public void onRebind(Intent intent) {

		feat.debug("Rebinding proxy service");
		super.onRebind(intent);

	}

}
