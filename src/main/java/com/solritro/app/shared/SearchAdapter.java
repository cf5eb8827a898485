package com.solritro.app.shared;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.comm.R;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.io.File;
import java.util.List;

/* An adapter that fills search lists */

public class SearchAdapter extends BaseAdapter {

	/* Page that uses this adapter and its fields */

	PageSearch page;
	/**
	 * dirs and names are parallel lists: the same index pairs a directory with a file name.
	 * getCount uses dirs, so names must be at least as long.
	 */
	private List dirs, names;
	private LayoutInflater inflater;

	/* Feat object */

	Feat feat;

	/* Dummy classes used to determine whether the app is LITE */

	private LiteDummy liteDummy = new LiteDummy();
	private CommDummy commDummy = new CommDummy();

	/* Constructor */

	protected SearchAdapter(List dirs, List names, PageSearch page, Feat feat, LayoutInflater inflater) {

		feat.debug("Initializing search adapter");

		this.dirs = dirs;
		this.names = names;
		this.page = page;
		this.feat = feat;
		this.inflater = inflater;

	}

	/* Method to update directory and name lists */

	protected void update(List dirs, List names) {

		feat.debug("Updating search adapter");

		// The list view refreshes only after notifyDataSetChanged is called, and this method does
		// not call it.
		this.dirs = dirs;
		this.names = names;

	}

	/* Method to get number of items */

	@Override
	public int getCount() {

		return dirs.size();

	}

	/* Method to get item */

	@Override
	public Object getItem(int position) {

		String dir = (String) dirs.get(position);
		String name = (String) names.get(position);
		// For example, "/data" and "x.conf" give "/data/x.conf".
		return dir + File.separatorChar + name;

	}

	@Override
	public long getItemId(int position) {

		// The id is the position, so ids do not stay tied to an entry after update().
		return position;

	}

	/* Method to get view */

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		feat.debug("Obtaining view at position ", position);

		View view;

		if (convertView == null) {

			feat.debug("Creating new view");
			view = inflater.inflate(R.layout.search_entry, parent, false);

		} else {

			feat.debug("Recycling view");
			view = convertView;

		}

		/* Read directory and name from the two lists and get
		 * text view elements */

		TextView dirView = (TextView) view.findViewById(R.id.searchEntryDir);
		TextView nameView = (TextView) view.findViewById(R.id.searchEntryName);
		// These are final so the click listener can capture them. Text and listener are set on
		// every call, so a recycled view never keeps an older entry.
		final String dir = (String) dirs.get(position);
		final String name = (String) names.get(position);
		feat.debug("Directory is ", dir, ", name is ", name);

		/* Set text */

		dirView.setText(dir);
		nameView.setText(name);

		/* Activate on-click listener */

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				feat.debug("User clicked list entry");
				page.searchSelect(dir, name);

			}

		});

		/* Return view */

		return view;

	}

}
