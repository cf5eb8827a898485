package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

// FEAT: Configurations Page
public class PageConfigs extends Page {

	// Dialog identifiers
	private static final int DIALOG_MENU = 0;
	private static final int DIALOG_CONFIRM = 1;

	// Page identifier
	protected static final int ID = 1;

	// Widgets
	private TextView configsEmpty;
	private ListView configsList;

	// Index of configuration whose delete button is shown
	protected int deletable;

	// Index of configuration to be edited or deleted
	int dialogIndex;

	// Data
	private List names;
	private List infos;
	private Map map;
	
	// Lite customization dummy
	private LiteDummy liteDummy = new LiteDummy();

	// FEAT: Communication customization dummy
    private CommDummy commDummy = new CommDummy();

	// Constructor
	protected PageConfigs(Context context_, LayoutInflater inflater_, Feat feat_, Main main_, Handler handler_) {

		// Initialize superclass
		super(context_, inflater_, feat_, main_, handler_);

	}

	// Entry callback
	@Override
	protected void enter() {

		// Debug
		feat.debug("Entering configs page");

		// Remove dialogs
		main.removeDialog(DIALOG_MENU);
		// Drop dialogs kept from a previous visit so the next showDialog builds them again through
		// createDialog.
		main.removeDialog(DIALOG_CONFIRM);

		// Set content view
		main.setContentView(R.layout.configs);

		// Set title
		TextView configsTitle = (TextView) main.findViewById(R.id.configsIntro);
		String tablet = main.getString(R.string.configsIntro1);
		String phone = main.getString(R.string.configsIntro2);
		configsTitle.setText(feat.isTablet() ? tablet : phone);

		// Access interface elements
		Button configsAdd = (Button) main.findViewById(R.id.configsAdd);
		configsEmpty = (TextView) main.findViewById(R.id.configsEmpty);
		configsList = (ListView) main.findViewById(R.id.configsList);

		// Add listener
		configsAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				feat.debug("User clicked configs add button");
				state.putBoolean(KEY_CONFIG_NEW, true);
				// An id of -1 marks that no stored configuration is being edited.
				state.putInt(KEY_CONFIG_ID, -1);
				main.switchPage(PageEdit.ID);
			}
		});

		// Load configurations
		map = Config.list(context, feat);

		// Create collections
		names = new ArrayList();
		infos = new ArrayList();

		// Collect and sort configuration names
		Set keys = map.keySet();
		names.addAll(keys);
		// Names are sorted once here; every list index used by the callbacks refers to this order,
		// and infos holds the remote of the name at the same index.
		Collections.sort(names);

		// Iterate configurations
		for (Object object : names) {

			// Collect information
			String name = (String) object;
			feat.debug("Adding config ", name);
			Config config = (Config) map.get(name);
			infos.add(config.remote);

		}

		// Update elements
		int count = names.size();
		feat.debug(count, " configured tunnels");
		configsEmpty.setVisibility((count == 0) ? View.VISIBLE : View.GONE);

		// Reset index
		deletable = -1;

		// Set adapter
		ConfigsAdapter adapter = new ConfigsAdapter(names, infos, PageConfigs.this, feat, inflater);
		configsList.setAdapter(adapter);

	}

	// Leave callback
	@Override
	protected boolean leave(boolean terminate) {

		// Debug
		feat.debug("Leaving configs page");

		// Remove dialogs
		main.removeDialog(DIALOG_MENU);
		main.removeDialog(DIALOG_CONFIRM);

		// Success
		return false;

	}

	// Back callback
	@Override
	protected void back() {

		// Debug
		feat.debug("Back button on configs page");

		// Switch page
		main.switchPage(PageHome.ID);

	}

	// Create dialog
	@Override
	protected Dialog createDialog(int id) {

		// Debug
		feat.debug("Creating configs page dialog");

		// Declare dialog
		final Dialog dialog;

		// Choose identifier
		switch (id) {

			// Menu dialog
			case DIALOG_MENU: {

				// Debug
				feat.debug("Creating menu dialog");

				// Create dialog
				dialog = new Dialog(main, R.style.SolriTroDialog);
				// Not cancelable, so only the dialog's own buttons close it.
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.configs_menu);

				// Access interface components
				Button menuEdit = (Button) dialog.findViewById(R.id.configsMenuEdit);
				Button menuDelete = (Button) dialog.findViewById(R.id.configsMenuDelete);
				Button menuCancel = (Button) dialog.findViewById(R.id.configsMenuCancel);

				// Edit button listener
				menuEdit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						feat.debug(
							"User clicked menu dialog edit button - editing, index is ",
							dialogIndex);
						// This dialog is not dismissed here; leaving the page removes it.
						configEdit(dialogIndex);
					}
				});

				// Delete button listener
				menuDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						feat.debug("User clicked menu dialog delete button");
						// Dismiss before showing the confirm dialog; dialogIndex still holds the
						// long-selected row for it.
						dialog.dismiss();
						main.showDialog(DIALOG_CONFIRM);
					}
				});

				// Cancel button listener
				menuCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						feat.debug("User clicked menu dialog cancel button");
						dialog.dismiss();
					}
				});

				// Finish switch
				break;

			}

			// Confirm dialog
			case DIALOG_CONFIRM: {

				// Debug
				feat.debug("Creating confirm dialog");

				// Create dialog
				dialog = new Dialog(main, R.style.SolriTroDialog);
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.configs_confirm);

				// Access interface components
				Button confirmYes = (Button) dialog.findViewById(R.id.configsConfirmYes);
				Button confirmNo = (Button) dialog.findViewById(R.id.configsConfirmNo);

				// Yes button listener
				confirmYes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						feat.debug(
							"User clicked confirm dialog yes button - deleting, index is ",
							dialogIndex);
						configDelete(dialogIndex);
						dialog.dismiss();
					}
				});

				// No button listener
				confirmNo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						feat.debug("User clicked confirm dialog no button");
						dialog.dismiss();
					}
				});

				// Finish switch
				break;

			}

			// Default
			default: {

				// Terminate
				feat.error("Invalid configs page dialog ID ", id);
				// An unknown id yields no dialog.
				dialog = null;

			}

		}

		// Success
		return dialog;

	}

	// Select callback
	protected void configSelect(int index_) {

		// Tablet
		if (feat.isTablet()) {
			// On tablets a tap opens the editor; on phones it connects, unless an active tunnel
			// must be disconnected first.
			feat.debug("User selected config, index is ", index_);
			configEdit(index_);
		}

		// Phone
		else {

			// Debug
			feat.debug("User selected config, index is ", index_);

			// Disconnect first
			if (main.disconnectFirst()) {
				feat.debug("VPN tunnel needs to be disconnected");
				return;
			}

			// Connect
			configConnect(index_);

		}

	}

	// Long-select callback
	protected void configLongSelect(int index_) {

		// Tablet
		if (feat.isTablet()) {
			feat.debug("User long-selected config, index is ", index_);
			// Tablets toggle an inline delete button; phones remember the row and offer edit and
			// delete through a dialog.
			configToggleDelete(index_);
		}

		// Phone
		else {
			feat.debug("User long-selected config, index is ", index_);
			feat.debug("Showing menu dialog");
			dialogIndex = index_;
			main.showDialog(DIALOG_MENU);
		}

	}

	// Toggle delete callback
	private void configToggleDelete(int index_) {

		// Debug
		feat.debug("Toggling config delete button, index is ", index_);

		// Toggle deletable position
		if (deletable == index_) {
			// Long-selecting the row that already shows the button hides it again; any other row
			// moves the button there.
			deletable = -1;
		}
		else {
			deletable = index_;
		}
		feat.debug("Deletable position is ", deletable);

		// Rebuild views
		configUpdate();

	}

	// Update views
	protected void configUpdate() {

		// Rebuild views
		feat.debug("Rebuilding views");
		configsList.invalidateViews();

	}

	// Connect callback
	private void configConnect(int index_) {

		// Debug
		feat.debug("Connecting config, index is ", index_);

		// Start proxy
		main.startProxy();
		
		// FEAT: Set configuration name
		String name = (String) names.get(index_);
		feat.debug("Setting config, name is ", name);
		// The chosen name is handed over before any connect call below.
		VpnClientExample.getInstance(context).setConfigName(name);
		
		// FEAT: Connect
		feat.debug("Connecting");
		boolean connect;

		// FEAT: ICS or newer
		if (feat.isIcs()) {

			// Prepare
			if (!main.prepare(Main.REQUEST_CODE_PREPARE_CONNECT)) {
			    // prepare returning true is not treated as an error, so nothing is torn down in
			    // that case.
			    feat.debug("Prepared to kick off");
				connect = feat.kickOff();
			}

			// Not prepared
			else {
				feat.debug("Not prepared to kick off");
				connect = true;
			}
			
		}

		// FEAT: Older than ICS
        else {

			// Connect
            connect = feat.connectL2tp(Feat.EMPTY_STRING, Feat.EMPTY_STRING);

		}

		// Error
		if (!connect) {
			// Only the pre-ICS L2TP path is explicitly disconnected after a failed connect.
			feat.error("Error connecting config");
			if (!feat.isIcs()) {
			    feat.disconnectL2tp();
			}
		}

	}

	// Edit callback
	final void configEdit(int index_) {

		// Debug
		feat.debug("Editing config, index is ", index_);

		// Set name
		String name = (String) names.get(index_);
		feat.debug("Name is ", name);
		Config config = (Config) map.get(name);

		// Debug
		feat.debug("ID is ", config.id);

		// Put data
		Page.state.putBoolean(KEY_CONFIG_NEW, true);
		Page.state.putInt(KEY_CONFIG_ID, config.id);

		// Switch page
		main.switchPage(PageEdit.ID);

	}

	// Delete callback
	protected void configDelete(int index_) {

		// Debug
		feat.debug("User deletes config, index is ", index_);

		// Delete configuration
		String name = (String) names.get(index_);
		// Read the name before removing index_, then drop the same index from both lists to keep
		// them aligned; the stored configuration is removed by id last.
		feat.debug("Name is ", name);
		names.remove(index_);
		infos.remove(index_);
		Config config = (Config) map.get(name);
		feat.debug("ID is ", config.id);
		map.remove(name);
		Config.remove(context, feat, config.id);

		// Update elements
		int count = names.size();
		feat.debug(count, " configured tunnels");
		configsEmpty.setVisibility((count == 0) ? View.VISIBLE : View.GONE);

		// Clear index
		deletable = -1;

		// Update adapter
		ConfigsAdapter adapter = new ConfigsAdapter(names, infos, PageConfigs.this, feat, inflater);
		// A fresh adapter is built because rows have shifted after the removal.
		configsList.setAdapter(adapter);

	}

}
