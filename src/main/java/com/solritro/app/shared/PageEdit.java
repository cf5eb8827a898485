/*
 * A page for editing one stored connection configuration: its name, a persistent-credentials
 * option and a loaded config bundle with its address and credential files. enter() inflates the
 * layout, picks the config to edit from the ID in `state`, and fills the views either from that
 * config on first entry or from saved state on later entries, loading any bundle path recorded in
 * `state` since the last visit. persist() and leave() copy view contents into `state`, and back()
 * validates the page and stores the config. enter() must run before the other methods, since it
 * assigns every view field and `config`.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.util.Map;

// Edit configuration page.
//
public class PageEdit extends Page {
	// -------------------------------------------------------------------------
	// Persistent data keys.
	//
	private static final String KEY_CONFIG_NAME = "com.solritro.page.edit.config.name";
	/**
	 * These keys, with the name key above, each hold the text or check state of one view;
	 * persist() writes them and enter() reads them back when the page is re-entered rather than
	 * opened fresh.
	 */
	private static final String KEY_CONFIG_PERSISTENT = "com.solritro.page.edit.config.persistent";
	private static final String KEY_CONFIG_REMOTE = "com.solritro.page.edit.config.remote";
	private static final String KEY_CONFIG_LOADED = "com.solritro.page.edit.config.loaded";
	private static final String KEY_CA_CERT = "com.solritro.page.edit.ca_cert";
	private static final String KEY_USER_CERT = "com.solritro.page.edit.user_cert";
	private static final String KEY_USER_KEY = "com.solritro.page.edit.user_key";
	private static final String KEY_PKCS12 = "com.solritro.page.edit.pkcs12";
	private static final String KEY_TLS_KEY = "com.solritro.page.edit.tls_key";
	private static final String KEY_SECRET_KEY = "com.solritro.page.edit.secret_key";
	/**
	 * Records whether `config` currently holds a loaded bundle; it drives the unload button, and
	 * on re-entry without a new path a false value makes enter() unload the freshly loaded config.
	 */
	private static final String KEY_LOADED = "com.solritro.page.edit.loaded";
	
	// -------------------------------------------------------------------------
	// Characters allowed in a server address.
	//
	private static final String DNS_ALPHABET =
		"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-.";
	
	// -------------------------------------------------------------------------
	// Variables.
	//
	protected static final int ID = 8;

	EditText editName;
	Button editNameClear;
	/**
	 * Containers hidden on tablets to remove the persistent credentials option from view.
	 */
	private FrameLayout editPersistentHide1;
	private FrameLayout editPersistentHide2;
	private CheckBox editPersistent;
	private Button editCancel;
	private Button editLoad;
	Button editUnload;
	private TextView editSummaryName;
	private TextView editRemote;
	private TextView editLoaded;
	private TextView editCaCert;
	private TextView editUserCert;
	private TextView editUserKey;
	private TextView editPkcs12;
	private TextView editTlsKey;
	private TextView editSecretKey;
	
	/**
	 * Validation labels, hidden on each entry and on each back press, then shown by back() for
	 * each check that fails.
	 */
	private TextView editMissingName;
	private TextView editDuplicateName;
	private TextView editMissingConfig;
	private TextView editInvalidAddress;
	
	/**
	 * Existing configurations keyed by name, taken once per enter(); back() casts each value to
	 * Config to compare IDs when looking for a duplicate name.
	 */
	private Map configList;

	private LiteDummy liteDummy = new LiteDummy();
	private CommDummy commDummy = new CommDummy();
	
	/**
	 * The configuration being edited, reassigned on each enter() and shared by populateBundle(),
	 * the unload button and back().
	 */
	Config config;
	
	// -------------------------------------------------------------------------
	// Construct the page.
	//
	protected PageEdit(
		final Context context,
		final LayoutInflater inflater,
		final Feat feat,
		final Main main,
		final Handler handler)
	{
		super(context, inflater, feat, main, handler);
	}
	
	// -------------------------------------------------------------------------
	// Populate a view or check box with stored state.
	//
	// Check boxes are restored from a boolean, other views from a string.
	//
	private void populate(TextView view, String key) {
		// A missing key leaves the view's current contents unchanged.
		if (state.containsKey(key)) {
			if (view instanceof CheckBox) {
				((CheckBox)view).setChecked(state.getBoolean(key));
			} else {
				view.setText(state.getString(key));
			}
		}
	}
	
	// -------------------------------------------------------------------------
	// Fill the bundle views from the config object.
	//
	final void populateBundle() {
		// Reads remote, loaded, dotOvpn, fileNames and optSet from `config`, so it needs `config`
		// set and its remote and loaded strings non-null.
		feat.debug("Populating bundle views");
		String noneLabel = main.getString(R.string.editNone);
		String unknownLabel = main.getString(R.string.editUnknown);
		String inlineLabel = main.getString(R.string.editInline);
		if (config.remote.length() == 0) {
			editRemote.setText(unknownLabel);
		} else {
			editRemote.setText(config.remote);
		}
		// With nothing loaded, the remote view also shows the none label, replacing what was set
		// just above.
		if (config.loaded.length() == 0) {
			editRemote.setText(noneLabel);
			editLoaded.setText(noneLabel);
		} else {
			// Example: loaded "set.ZIP" with dotOvpn "a.ovpn" shows "set.ZIP: a.ovpn", because the
			// extension check lowercases first; a loaded .ovpn file shows its name alone.
			if ((config.dotOvpn == null)||(! config.loaded.toLowerCase().endsWith(".zip"))) {
				editLoaded.setText(config.loaded);
			} else {
				editLoaded.setText(config.loaded + ": " + config.dotOvpn);
			}
		}
		// Each file slot shows its file name if one is set. Otherwise it shows the inline label
		// if the config's option set holds the matching tag, and the none label if not. The
		// slots used are 2 for <ca>, 4 for <cert>, 5 for <key>, 6 for <pkcs12>, 7 for <tls-auth>
		// and 1 for <secret>.
		editCaCert.setText(
			config.fileNames[Config.PATH_OPTION_CA] != null ?
			config.fileNames[Config.PATH_OPTION_CA] :
			(
				config.optSet.contains("<ca>")?
				inlineLabel :
				noneLabel
			)
		);
		editUserCert.setText(
			config.fileNames[Config.PATH_OPTION_CERT] != null ?
			config.fileNames[Config.PATH_OPTION_CERT] :
			(
				config.optSet.contains("<cert>") ?
				inlineLabel :
				noneLabel
			)
		);
		editUserKey.setText(
			config.fileNames[Config.PATH_OPTION_KEY] != null ?
			config.fileNames[Config.PATH_OPTION_KEY] :
			(
				config.optSet.contains("<key>") ?
				inlineLabel :
				noneLabel
			)
		);
		editPkcs12.setText(
			config.fileNames[Config.PATH_OPTION_PKCS12] != null ?
			config.fileNames[Config.PATH_OPTION_PKCS12] :
			(
				config.optSet.contains("<pkcs12>") ?
				inlineLabel :
				noneLabel
			)
		);
		editTlsKey.setText(
			config.fileNames[Config.PATH_OPTION_TLS_AUTH] != null ?
			config.fileNames[Config.PATH_OPTION_TLS_AUTH] :
			(
				config.optSet.contains("<tls-auth>") ?
				inlineLabel :
				noneLabel
			)
		);
		editSecretKey.setText(
			config.fileNames[Config.PATH_OPTION_SECRET] != null ?
			config.fileNames[Config.PATH_OPTION_SECRET] :
			(
				config.optSet.contains("<secret>") ?
				inlineLabel :
				noneLabel
			)
		);
	}
	
	// -------------------------------------------------------------------------
	// Persist state from a view or check box.
	//
	// Check boxes are stored as a boolean, other views as a string.
	//
	private void persist(TextView view, String key) {
		// Unlike populate(), this writes whatever the view holds, so an empty view stores an empty
		// string that later restores as empty.
		if (view instanceof CheckBox) {
			state.putBoolean(key, ((CheckBox)view).isChecked());
		} else {
			CharSequence text = view.getText();
			state.putString(key, text.toString());
		}
	}
	
	// -------------------------------------------------------------------------
	protected void enter() {
		feat.debug("Entering edit page");
		// The layout must be set first, since each lookup below searches the newly set content;
		// the fields are looked up again on every entry.
		main.setContentView(R.layout.edit);
		editSummaryName = (TextView)main.findViewById(R.id.editSummaryName);
		editName = (EditText)main.findViewById(R.id.editName);
		editNameClear = (Button)main.findViewById(R.id.editNameClear);
		editPersistentHide1 = (FrameLayout)main.findViewById(R.id.editPersistentHide1);
		editPersistentHide2 = (FrameLayout)main.findViewById(R.id.editPersistentHide2);
		editPersistent = (CheckBox)main.findViewById(R.id.editPersistent);
		editRemote = (TextView)main.findViewById(R.id.editRemote);
		editLoaded = (TextView)main.findViewById(R.id.editLoaded);
		editCaCert = (TextView)main.findViewById(R.id.editCaCert);
		editUserCert = (TextView)main.findViewById(R.id.editUserCert);
		editUserKey = (TextView)main.findViewById(R.id.editUserKey);
		editPkcs12 = (TextView)main.findViewById(R.id.editPkcs12);
		editTlsKey = (TextView)main.findViewById(R.id.editTlsKey);
		editSecretKey = (TextView)main.findViewById(R.id.editSecretKey);
		editCancel = (Button)main.findViewById(R.id.editCancel);
		editLoad = (Button)main.findViewById(R.id.editLoad);
		editUnload = (Button)main.findViewById(R.id.editUnload);
		
		editMissingName = (TextView)main.findViewById(R.id.editMissingName);
		editDuplicateName = (TextView)main.findViewById(R.id.editDuplicateName);
		editMissingConfig = (TextView)main.findViewById(R.id.editMissingConfig);
		editInvalidAddress = (TextView)main.findViewById(R.id.editInvalidAddress);
		
		// Clears validation errors that back() may have shown on an earlier visit.
		editMissingName.setVisibility(View.GONE);
		editDuplicateName.setVisibility(View.GONE);
		editMissingConfig.setVisibility(View.GONE);
		editInvalidAddress.setVisibility(View.GONE);
		
	    // Set summary label:
	    String summary = feat.isTablet() ?
	    	main.getString(R.string.editSummaryNameTablet) :
	    	main.getString(R.string.editSummaryNamePhone);
		editSummaryName.setText(summary);
		
		// Only the containers are hidden; the checkbox is still read by back() and persisted.
		if (feat.isTablet()) {	
		    feat.debug("Hiding persistent credentials option");
		    editPersistentHide1.setVisibility(View.GONE);
		    editPersistentHide2.setVisibility(View.GONE);
		}

		// A missing or negative ID means a new configuration; if loading an existing one fails, a
		// fresh Config is made, so `config` is never null past this point.
		int id = state.getInt(KEY_CONFIG_ID, -1);
		boolean isNew = state.getBoolean(KEY_CONFIG_NEW, true);
		feat.debug("ID is ", id, ", flagged as ", isNew ? "new" : "old");
		config = null;
		if (id >= 0) {
			feat.debug("Editing existing config, ID is ", id);
			config = Config.load(context, feat, id, true);
			if (config == null) {
				feat.error("Error editing existing config with ID ", id);
			}
		}
		if (config == null) {
			feat.debug("Editing new config");
			config = new Config(context, feat);
		}
		// Clearing the new flag makes later entries, such as after the load button opens the
		// browser page, restore views from `state` instead of from `config`.
		if (isNew) {
			feat.debug("Clearing new flag");
			state.putBoolean(KEY_CONFIG_NEW, false);
			feat.debug("Removing bundle path");
			// Drops any bundle path left in `state` so it is not loaded into this config.
			state.remove(KEY_BUNDLE_PATH);
			if (config.dotOvpn != null) {
				feat.debug("Bundle loaded");
				state.putBoolean(KEY_LOADED, true);
			} else {
				feat.debug("No bundle loaded");
				state.putBoolean(KEY_LOADED, false);
			}
			feat.debug("Populating from config object");
			editName.setText(config.name);
			editPersistent.setChecked(config.storeCred);
			populateBundle();
		} else {
			feat.debug("Populating from stored state");
			populate(editName, KEY_CONFIG_NAME);
			populate(editPersistent, KEY_CONFIG_PERSISTENT);
			populate(editRemote, KEY_CONFIG_REMOTE);
			populate(editLoaded, KEY_CONFIG_LOADED);
			populate(editCaCert, KEY_CA_CERT);
			populate(editUserCert, KEY_USER_CERT);
			populate(editUserKey, KEY_USER_KEY);
			populate(editPkcs12, KEY_PKCS12);
			populate(editTlsKey, KEY_TLS_KEY);
			populate(editSecretKey, KEY_SECRET_KEY);
			// A bundle path means a file was picked; its extension, compared case-insensitively,
			// chooses the loader, and a path with neither extension leaves success false and takes
			// the error branch.
			if (state.containsKey(KEY_BUNDLE_PATH)) {
				String path = state.getString(KEY_BUNDLE_PATH);
				feat.debug("Bundle path is ", path);
				boolean success = false;
				String lower = path.toLowerCase();
				if (lower.endsWith(".zip")) {
					feat.debug("Loading config bundle");
					success = config.loadConfigBundle(path);
				} else if (lower.endsWith(".ovpn")) {
					feat.debug("Loading self-contained .ovpn file");
					success = config.loadSelfContained(path);
				}
				if (success) {
					feat.debug("Bundle loaded");
					state.putBoolean(KEY_LOADED, true);
					// The name is filled in from the file name only on phones and only while the
					// field is empty.
					if ((! feat.isTablet())&&(editName.length() == 0)) {
						feat.debug("Populating name text edit field, path is ", path);
						int ix = path.lastIndexOf('/');
						if (ix >= 0) {
							path = path.substring(ix + 1);
						}
						feat.debug("File name is ", path);
						// Strip the ".zip" or ".ovpn" extension.
						int l = lower.endsWith(".zip") ? 4 : 5;
						path = path.substring(0, path.length() - l);
						feat.debug("Setting name to ", path);
						editName.setText(path);
					}
				} else {
					feat.error("Error loading bundle ", path);
					// An errorId of 0 means the config gave no specific message, so the generic
					// load error is shown.
					int errorId = config.errorId != 0 ?
						config.errorId : R.string.editLoadError;
					String error = main.getString(errorId);
					main.showToast(error, true);
					// The config is unloaded and the flag cleared so the views and the unload
					// button show no bundle.
					config.unloadConfigBundle();
					state.putBoolean(KEY_LOADED, false);
				}
				// Runs after either outcome, replacing the bundle labels restored from state
				// above.
				populateBundle();
			} else {
				feat.debug("No bundle path");
				// `config` was just reloaded from storage, so an unload the user made earlier must
				// be repeated here; if a bundle is flagged as loaded, the restored labels stand.
				if (! state.getBoolean(KEY_LOADED)) {
					feat.debug("Unloading bundle");
					config.unloadConfigBundle();
					populateBundle();
				}
			}
		}
		if (state.getBoolean(KEY_LOADED)) {
			feat.debug("Enabling unload button");
			editUnload.setEnabled(true);
		} else {
			feat.debug("Disabling unload button");
			editUnload.setEnabled(false);
		}
		
		// back() checks names against this list as it stood on entry.
		configList = Config.list(context, feat);
		
		// The clear button shows only while the name is non-empty.
		editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable text) {
				feat.debug("Name text changed to \"", text, "\"");
				int l = text.length();
				editNameClear.setVisibility(l > 0 ? View.VISIBLE : View.GONE);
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
		editNameClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feat.debug("User clicked edit name clear button");
				editName.setText("");
			}});
		// The listener was added after the name was set above and so did not fire for it, which is
		// why the starting visibility is set here.
		int l = editName.getText().length();
		editNameClear.setVisibility(l > 0 ? View.VISIBLE : View.GONE);
		// Returns to the configs page without storing the config.
		editCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feat.debug("User clicked edit cancel button");
				main.switchPage(PageConfigs.ID);
			}});
		editLoad.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feat.debug("User clicked edit load button");
				main.switchPage(PageBrowser.ID);
			}});
		// Clears both the bundle path and the loaded flag so the next enter() neither reloads the
		// file nor keeps a bundle.
		editUnload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feat.debug("User clicked edit unload button");
				config.unloadConfigBundle();
				populateBundle();
				state.remove(KEY_BUNDLE_PATH);
				state.putBoolean(KEY_LOADED, false);
				editUnload.setEnabled(false);
			}});
	}
	
	// -------------------------------------------------------------------------
	protected void persist() {
		// Saves every view's current text, including the computed bundle labels, so re-entry can
		// show them without recomputing.
		feat.debug("Persisting edit page");
		persist(editName, KEY_CONFIG_NAME);
		persist(editPersistent, KEY_CONFIG_PERSISTENT);
		persist(editRemote, KEY_CONFIG_REMOTE);
		persist(editLoaded, KEY_CONFIG_LOADED);
		persist(editCaCert, KEY_CA_CERT);
		persist(editUserCert, KEY_USER_CERT);
		persist(editUserKey, KEY_USER_KEY);
		persist(editPkcs12, KEY_PKCS12);
		persist(editTlsKey, KEY_TLS_KEY);
		persist(editSecretKey, KEY_SECRET_KEY);
	}
	
	// -------------------------------------------------------------------------
	protected boolean leave(boolean back) {
		feat.debug("Leaving edit page");
		// Saves the views on every exit and returns false whatever `back` is.
		persist();
		return false;
	}
	
	// -------------------------------------------------------------------------
	protected void back() {
		// Each check runs even after an earlier one fails, so every applicable error label shows
		// at once; the config is stored only if none failed.
		feat.debug("Back button on edit page");
		editMissingName.setVisibility(View.GONE);
		editDuplicateName.setVisibility(View.GONE);
		editMissingConfig.setVisibility(View.GONE);
		editInvalidAddress.setVisibility(View.GONE);
		boolean error = false;
		String name = editName.getText().toString().trim();
		if (name.length() == 0) {
			feat.error("Missing name");
			editMissingName.setVisibility(View.VISIBLE);
			error = true;
		}
		else if (configList.keySet().contains(name)) {
			Config dup = (Config)configList.get(name);
			feat.debug("ID of potential duplicate is ", dup.id);
			if (dup.id != config.id) {
				feat.error("Duplicate name");
				editDuplicateName.setVisibility(View.VISIBLE);
				error = true;
			}
		}
		// The name and credential option are written into `config` before the outcome is known, so
		// they stay on it even when saving is refused.
		config.name = name;
		config.storeCred = editPersistent.isChecked();
		if (config.dotOvpn == null) {
			feat.error("Missing config");
			editMissingConfig.setVisibility(View.VISIBLE);
			error = true;
		}
		// Example: "host-1.lan" passes both checks, "host_1" fails the alphabet at the underscore,
		// and "localhost" fails for lacking a dot; both checks set the same label.
		if (config.remote.length() != 0) {
			for (int i = config.remote.length() - 1; i >= 0; i--) {
				char c = config.remote.charAt(i);
				if (DNS_ALPHABET.indexOf(c) < 0) {
					feat.error("Address contains invalid character ", c);
					editInvalidAddress.setVisibility(View.VISIBLE);
					error = true;
					break;
				}
			}
			int j = config.remote.indexOf('.');
			if (j < 0) {
				feat.error("Address without dot");
				editInvalidAddress.setVisibility(View.VISIBLE);
				error = true;
			}
		} else if (config.dotOvpn == null) {
			// A loaded config without an address is self-contained; only an empty page lacks one.
			feat.error("Missing address");
			editInvalidAddress.setVisibility(View.VISIBLE);
			error = true;
		}
		if (error) {
			feat.debug("Errors detected");
			String message = main.getString(R.string.editError);
			main.showToast(message, true);
		} else {
			// A negative result means the store failed; the page switches away only on success.
			int newId = config.store(false);
			if (newId < 0) {
				feat.error("Error storing config");
				String message = main.getString(R.string.editSaveError);
				main.showToast(message, true);
			} else {
				feat.debug("Config stored with ID ", newId);
				main.switchPage(PageConfigs.ID);
			}
		}
	}
}
