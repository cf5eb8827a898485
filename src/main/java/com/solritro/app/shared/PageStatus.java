/*
 * Drives the status page from the VPN client's state. updateState can be called from any thread.
 * On the UI thread it calls show directly; from other threads it posts a task that shows the
 * newest value kept in latest. show sets the status text, picks which views and buttons are
 * visible, and refreshes the counters, while the refresh runnable repeats the counter update every
 * second. enter must run first, because it inflates the layout, looks up every view and sets
 * active. leave stops the refresh, drops later updates, saves the typed credentials into state and
 * detaches the page from VpnClientExample.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

// Status page: connection state, credentials after an authentication error, addresses and
// traffic.
//
public class PageStatus extends Page {
	// -------------------------------------------------------------------------
	// Variables.
	//
	private TextView statusStatus;
	/**
	 * Holds the credential form, including its OK and Cancel buttons, and is visible only in the
	 * two authentication-error states.
	 */
	private View statusCredEntry;
	private TextView statusCredError;
	private EditText statusLogin;
	private EditText statusPassword;
	private TextView statusKeyError;
	private EditText statusKeyPassword;
	private View statusInfo;
	private TextView statusUp;
	private TextView statusDown;
	private TextView statusTotal;
	private TextView statusLocal;
	private TextView statusDns;
	private Button statusReconnect;
	private Button statusDisconnect;

	// True from enter() until leave(); updates arriving after that are dropped.
	private volatile boolean active;

	// Last state pushed, and the state the views show (UI thread only).
	private volatile int latest = VpnClientExample.STATE_DISCONNECTED;
	/**
	 * Stays at -1 until the first show() call; only the UI thread reads and writes it, and
	 * showCounts uses it to decide whether to read counters.
	 */
	private int shown = -1;

	private LiteDummy liteDummy = new LiteDummy();
	private CommDummy commDummy = new CommDummy();

	// Once a second while the page is shown: counters, and the minutes left in a Lite build.
	private final Runnable refresh = new Runnable() {
		public void run() {
			// A run already queued when leave() runs sees active false and ends the chain instead
			// of posting again.
			if (! active) {
				return;
			}
			showCounts();
			// Each run posts itself again, so the single post in enter() keeps the loop going
			// until leave() removes it.
			handler.postDelayed(this, 1000);
		}};

	// -------------------------------------------------------------------------
	// Construct the page.
	//
	protected PageStatus(
		final Context context,
		final LayoutInflater inflater,
		final Feat feat,
		final Main main,
		final Handler handler)
	{
		super(context, inflater, feat, main, handler);
	}

	// -------------------------------------------------------------------------
	// Null, "" and the empty-string sentinel all count as empty.
	//
	private static boolean isEmpty(String text) {
		// The sentinel is compared with equals, so any string with the same content as
		// Feat.EMPTY_STRING also counts as empty.
		return (text == null)||(text.length() == 0)||text.equals(Feat.EMPTY_STRING);
	}

	private static int visibility(boolean visible) {
		// GONE, not INVISIBLE, so hidden parts of the page take no space in the layout.
		return visible ? View.VISIBLE : View.GONE;
	}

	// -------------------------------------------------------------------------
	// Show a clear button while its field holds text, and empty the field on a click.
	//
	private void wireClear(final EditText field, final Button clear, final String name) {
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable text) {
				feat.debug(name, " text changed");
				// Fires for typing, for the clear button's setText("") and for any later setText,
				// so the button hides as soon as the field empties.
				clear.setVisibility(visibility(text.length() > 0));
			}

			@Override
			public void beforeTextChanged(CharSequence text, int arg1, int arg2,
					int arg3) {
				// Do nothing.
			}

			@Override
			public void onTextChanged(CharSequence text, int arg1, int arg2,
					int arg3) {
				// Do nothing.
			}});
		clear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feat.debug("User clicked status ", name, " clear button");
				field.setText("");
			}});
		// The watcher reacts only to later edits, so the button is set here for text already
		// filled in.
		clear.setVisibility(visibility(field.getText().length() > 0));
	}

	// -------------------------------------------------------------------------
	// Disconnected text; a Lite build adds the minutes left today.
	//
	private String disconnectedText() {
		// In commercial builds -1 is used without asking Feat, so the plain text always wins.
		// Otherwise the time left is in milliseconds, and integer division gives whole minutes:
		// 150000 ms becomes "2".
		int ms = main.commercial ? -1 : feat.getTimeLeft();
		if (ms < 0) {
			return main.getString(R.string.statusDisconnected);
		}
		return main.getString(R.string.statusDisconnectedLite, Integer.toString(ms / 60000));
	}

	// -------------------------------------------------------------------------
	// Show the traffic counters, or statusNone when not connected.
	//
	private void showCounts() {
		String none = main.getString(R.string.statusNone);
		String up = none;
		String down = none;
		String total = none;
		// Counters are read only while the shown state is connected; in every other state all
		// three lines show statusNone.
		if (shown == VpnClientExample.STATE_CONNECTED) {
			int[] counts = feat.readCounts();
			// Read as unsigned, so the counts stay right past 2 GB.
			long u = counts[0] & 0xffffffffL;
			long d = counts[1] & 0xffffffffL;
			up = Long.toString(u);
			down = Long.toString(d);
			total = Long.toString(u + d);
		}
		statusUp.setText(main.getString(R.string.statusUp, up));
		statusDown.setText(main.getString(R.string.statusDown, down));
		statusTotal.setText(main.getString(R.string.statusTotal, total));
		// In a non-commercial build the disconnected text is rebuilt every second, so the minutes
		// left count down while the page is open.
		if ((shown == VpnClientExample.STATE_DISCONNECTED)&&(! main.commercial)) {
			statusStatus.setText(disconnectedText());
		}
	}

	// -------------------------------------------------------------------------
	// Set the views for a state (UI thread).
	//
	private void show(int s) {
		feat.debug("Showing state ", s);
		// Set before anything else, because the showCounts call at the end reads it.
		shown = s;
		VpnClientExample client = VpnClientExample.getInstance(context);
		String text;
		switch (s) {
		case VpnClientExample.STATE_DISCONNECTED:
			text = disconnectedText();
			break;
		case VpnClientExample.STATE_CONNECTING:
			text = main.getString(R.string.statusConnecting);
			break;
		case VpnClientExample.STATE_CONNECTED:
			text = main.getString(R.string.statusConnected);
			break;
		case VpnClientExample.STATE_CONFIG_ERROR:
			text = main.getString(R.string.statusConfigError);
			break;
		case VpnClientExample.STATE_CRED_AUTH_ERROR:
			// The "missing" text is used only when both login and password are empty. For example,
			// login "demo" with an empty password gets statusCredAuthError.
			text = main.getString(isEmpty(client.login) && isEmpty(client.password) ?
				R.string.statusCredAuthMissing : R.string.statusCredAuthError);
			// The same text also fills the error label inside the credential form.
			statusCredError.setText(text);
			break;
		case VpnClientExample.STATE_KEY_AUTH_ERROR:
			text = main.getString(isEmpty(client.keyPassword) ?
				R.string.statusKeyAuthMissing : R.string.statusKeyAuthError);
			statusKeyError.setText(text);
			break;
		// Any state value not listed above shows the generic error text.
		default:
			text = main.getString(R.string.statusError);
			break;
		}
		statusStatus.setText(text);
		// In either authentication-error state the credential form is shown and the Disconnect
		// button is hidden.
		boolean auth = (s == VpnClientExample.STATE_CRED_AUTH_ERROR)||
			(s == VpnClientExample.STATE_KEY_AUTH_ERROR);
		statusCredEntry.setVisibility(visibility(auth));
		statusCredError.setVisibility(visibility(s == VpnClientExample.STATE_CRED_AUTH_ERROR));
		statusKeyError.setVisibility(visibility(s == VpnClientExample.STATE_KEY_AUTH_ERROR));
		statusInfo.setVisibility(visibility(s == VpnClientExample.STATE_CONNECTED));
		// Reconnect in 0, 3 and 6; Disconnect in all but 0, 4 and 5.
		statusReconnect.setVisibility(visibility((s == VpnClientExample.STATE_DISCONNECTED)||
			(s == VpnClientExample.STATE_CONFIG_ERROR)||(s == VpnClientExample.STATE_ERROR)));
		statusDisconnect.setVisibility(visibility((s != VpnClientExample.STATE_DISCONNECTED)&&
			(! auth)));
		// The addresses are written only when the connected state is shown; a null string shows
		// the matching "None" text.
		if (s == VpnClientExample.STATE_CONNECTED) {
			String local = client.localString;
			String dns = client.dnsString;
			statusLocal.setText(local == null ?
				main.getString(R.string.statusLocalNone) :
				main.getString(R.string.statusLocal, local));
			statusDns.setText(dns == null ?
				main.getString(R.string.statusDnsNone) :
				main.getString(R.string.statusDns, dns));
		}
		// Updates the counters and the Lite text at once, instead of waiting up to a second for
		// the refresh.
		showCounts();
	}

	// -------------------------------------------------------------------------
	// Connect the last tunnel again, as a tap on it in the configs page does.
	//
	private void reconnect() {
		// When disconnectFirst returns true, nothing is started here.
		if (main.disconnectFirst()) {
			feat.debug("VPN tunnel needs to be disconnected");
			return;
		}
		// The name of the last tunnel comes from the shared page state; without one the user is
		// sent to pick a tunnel.
		String name = state.getString(KEY_CONFIG_NAME);
		if (name == null) {
			feat.debug("No config name, switching to configs page");
			main.switchPage(PageConfigs.ID);
			return;
		}
		feat.debug("Reconnecting config, name is ", name);
		// The config name is set on the client before the proxy is started.
		VpnClientExample.getInstance(context).setConfigName(name);
		main.startProxy();
		boolean connect;
		if (feat.isIcs()) {
			// A started preparation activity kicks off from Main.onActivityResult.
			connect = main.prepare(Main.REQUEST_CODE_PREPARE_CONNECT) || feat.kickOff();
		} else {
			// Older platforms connect over L2TP directly, passing the empty-string sentinel for
			// both arguments.
			connect = feat.connectL2tp(Feat.EMPTY_STRING, Feat.EMPTY_STRING);
		}
		if (! connect) {
			feat.error("Error reconnecting config");
			// Only the L2TP path is torn down here after a failure.
			if (! feat.isIcs()) {
				feat.disconnectL2tp();
			}
		}
	}

	// -------------------------------------------------------------------------
	protected void enter() {
		feat.debug("Entering status page");
		// setContentView builds a new view tree, so every view field is looked up again each time
		// the page is entered.
		main.setContentView(R.layout.status);
		statusStatus = (TextView)main.findViewById(R.id.statusStatus);
		statusCredEntry = main.findViewById(R.id.statusCredEntry);
		statusCredError = (TextView)main.findViewById(R.id.statusCredError);
		statusLogin = (EditText)main.findViewById(R.id.statusLogin);
		Button statusLoginClear = (Button)main.findViewById(R.id.statusLoginClear);
		statusPassword = (EditText)main.findViewById(R.id.statusPassword);
		Button statusPasswordClear = (Button)main.findViewById(R.id.statusPasswordClear);
		statusKeyError = (TextView)main.findViewById(R.id.statusKeyError);
		statusKeyPassword = (EditText)main.findViewById(R.id.statusKeyPassword);
		Button statusKeyPasswordClear = (Button)main.findViewById(R.id.statusKeyPasswordClear);
		Button statusOk = (Button)main.findViewById(R.id.statusOk);
		Button statusCancel = (Button)main.findViewById(R.id.statusCancel);
		statusInfo = main.findViewById(R.id.statusInfo);
		statusUp = (TextView)main.findViewById(R.id.statusUp);
		statusDown = (TextView)main.findViewById(R.id.statusDown);
		statusTotal = (TextView)main.findViewById(R.id.statusTotal);
		statusLocal = (TextView)main.findViewById(R.id.statusLocal);
		statusDns = (TextView)main.findViewById(R.id.statusDns);
		statusReconnect = (Button)main.findViewById(R.id.statusReconnect);
		statusDisconnect = (Button)main.findViewById(R.id.statusDisconnect);

		// Credentials published by VpnClientExample.start or kept by persist().
		if (state.containsKey(KEY_LOGIN)) {
			// Only keys present in state are copied; otherwise the field keeps its contents from
			// the layout.
			statusLogin.setText(state.getString(KEY_LOGIN));
		}
		if (state.containsKey(KEY_PASSWORD)) {
			statusPassword.setText(state.getString(KEY_PASSWORD));
		}
		if (state.containsKey(KEY_KEY_PASSWORD)) {
			statusKeyPassword.setText(state.getString(KEY_KEY_PASSWORD));
		}
		// The watchers are added after the text is restored, so restoring does not fire them;
		// wireClear's last line sets each button for the restored text.
		wireClear(statusLogin, statusLoginClear, "login");
		wireClear(statusPassword, statusPasswordClear, "password");
		wireClear(statusKeyPassword, statusKeyPasswordClear, "key password");

		statusOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feat.debug("User clicked status OK button");
				// The fields are read here on the UI thread, and the final copies are handed to
				// the worker thread.
				final String login = statusLogin.getText().toString();
				final String password = statusPassword.getText().toString();
				final String keyPassword = statusKeyPassword.getText().toString();
				// The form is hidden at once; the next state from the restarted client decides
				// what shows after that.
				statusCredEntry.setVisibility(View.GONE);
				final VpnClientExample client = VpnClientExample.getInstance(context);
				// start() does file work and runs a process, so it stays off the UI thread. The
				// proxy still waits for the tunnel and takes the new client's "notify up".
				new Thread("status-restart") {
					public void run() {
						feat.debug("Entering status restart thread");
						// The old client is stopped before the new one starts with the typed
						// credentials; both calls run in this order on the one thread.
						client.stop(false);
						client.start(login, password, keyPassword);
						feat.debug("Leaving status restart thread");
					}
				}.start();
			}});
		statusCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feat.debug("User clicked status cancel button");
				// The error state stays, so Reconnect is offered.
				statusCredEntry.setVisibility(View.GONE);
				// The form is closed but the state is not changed, so the page keeps showing the
				// error.
				feat.disconnectTunnel();
			}});
		statusReconnect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feat.debug("User clicked status reconnect button");
				reconnect();
			}});
		statusDisconnect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feat.debug("User clicked status disconnect button");
				// The proxy closes the TUN and stops the client; stopping only the client would
				// leave the TUN with its routes up.
				feat.disconnectTunnel();
			}});

		// The state itself comes from Main's registration right after this returns.
		active = true;
		// The first counter refresh comes one second later; the immediate state is shown through
		// the registration.
		handler.postDelayed(refresh, 1000);
	}

	// -------------------------------------------------------------------------
	// Show a new state. post is true from any thread, false only from the UI thread. This never
	// blocks: it can be called while VpnClientExample's lock is held.
	//
	void updateState(int state, boolean post) {
		feat.debug("Status page state ", state, post ? " (posted)" : "");
		// Calls made before enter() or after leave() do nothing.
		if (! active) {
			feat.debug("Status page left, dropping state");
			return;
		}
		// Written before the thread check, so any task already queued will read this newer value.
		latest = state;
		// post only changes the debug line; the code compares loopers to decide whether it can
		// call show directly.
		if (Looper.myLooper() == handler.getLooper()) {
			show(state);
			return;
		}
		// The task shows the latest state, so an older posted task cannot override a newer one.
		handler.post(new Runnable() {
			public void run() {
				// Checked again because leave() may run between the post and the task.
				if (active) {
					show(latest);
				}
			}});
	}

	// -------------------------------------------------------------------------
	protected void persist() {
		feat.debug("Persisting status page");
		// Nothing to keep when leaving before enter() has run.
		if (statusLogin == null) {
			return;
		}
		// These values overwrite the keys that enter() reads back, so a later visit shows what was
		// typed.
		state.putString(KEY_LOGIN, statusLogin.getText().toString());
		state.putString(KEY_PASSWORD, statusPassword.getText().toString());
		state.putString(KEY_KEY_PASSWORD, statusKeyPassword.getText().toString());
	}

	// -------------------------------------------------------------------------
	protected boolean leave(boolean destroy) {
		feat.debug("Leaving status page");
		// The refresh is removed before active is cleared and the fields are saved, so no refresh
		// runs against a page that has been left.
		handler.removeCallbacks(refresh);
		active = false;
		persist();
		// Otherwise the left page keeps getting updates.
		VpnClientExample.getInstance(context).clearStatusPage();
		return false;
	}

	// -------------------------------------------------------------------------
	protected void back() {
		feat.debug("Back button on status page");
		// Back always goes to the home page.
		main.switchPage(PageHome.ID);
	}
}
