/*
 * Shows directory names followed by file names as one list, mapping each position first into the
 * dirs list and then, offset by its size, into the files list. Each row shows the name with either
 * the directory icon or the file icon. A click hands the name back to the page through
 * browserSelectDir or browserSelectFile. Both lists are kept as passed, read on every call, and
 * must hold Strings.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.util.List;

/** List adapter for browser page. */
public class BrowserAdapter extends BaseAdapter {

    private LiteDummy liteDummy = new LiteDummy();

    private CommDummy commDummy = new CommDummy();

    private List dirs;
    private List files;
    PageBrowser page;
    Feat feat;
    private LayoutInflater inflater;

    protected BrowserAdapter(List dirs, List files,
            PageBrowser page, Feat feat, LayoutInflater inflater) {
        feat.debug("Initializing browser adapter");
        this.dirs = dirs;
        this.files = files;
        this.page = page;
        this.feat = feat;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // Directories and files share one position range, so the count is their sum; with 3 dirs
        // and 2 files, positions run from 0 to 4.
        return dirs.size() + files.size();
    }

    @Override
    public Object getItem(int position) {
        final int diri = position;
        // Positions past the directories index into files; with 3 dirs, position 4 gives filei 1,
        // the second file.
        final int filei = position - dirs.size();
        if (diri < dirs.size()) {
            return dirs.get(diri);
        }
        return files.get(filei);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        feat.debug("Obtaining view at position ", position);

        if (view == null) {
            feat.debug("Creating new view");
            view = inflater.inflate(R.layout.browser_entry, parent, false);
        } else {
            feat.debug("Recycling view");
        }

        TextView textName = (TextView)view.findViewById(R.id.browserEntryName);
        ImageView imageDir = (ImageView)view.findViewById(R.id.browserEntryDir);
        ImageView imageFile = (ImageView)view.findViewById(R.id.browserEntryFile);

        // Uses the same split as getItem, so the icon matches the list the name came from.
        final boolean isDir = position < dirs.size();
        final String item = (String)getItem(position);
        feat.debug("Name is ", item, ", type is ", isDir ? "directory" : "file");
        textName.setText(item);

        if (isDir) {
            imageDir.setVisibility(View.VISIBLE);
            imageFile.setVisibility(View.GONE);
        } else {
            imageDir.setVisibility(View.GONE);
            imageFile.setVisibility(View.VISIBLE);
        }

        // The listener is set again on every bind because a recycled view would otherwise keep the
        // name and type of an earlier row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feat.debug("User clicked list entry");
                if (isDir) {
                    page.browserSelectDir(item);
                } else {
                    page.browserSelectFile(item);
                }
            }
        });

        return view;
    }
}
