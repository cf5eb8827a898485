/*
 * Shows a list of configs built from two parallel lists, where names and infos at the same index
 * describe one entry. The names list alone sets the count, so infos must be at least as long. Each
 * row shows the name and info, and shows its delete button only when its position equals the
 * page's deletable index. A click, a long click and a delete-button press each pass the row
 * position back to the page through configSelect, configLongSelect and configDelete.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.util.List;

/** List adapter for configs page. */
public class ConfigsAdapter extends BaseAdapter {

    private LiteDummy liteDummy = new LiteDummy();

    private CommDummy commDummy = new CommDummy();

    private List names;
    private List infos;
    PageConfigs page;
    Feat feat;
    private LayoutInflater inflater;

    protected ConfigsAdapter(List names, List infos,
            PageConfigs page, Feat feat, LayoutInflater inflater) {
        feat.debug("Initializing configs adapter");
        this.names = names;
        this.infos = infos;
        this.page = page;
        this.feat = feat;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        String name = (String)names.get(position);
        String info = (String)infos.get(position);

        // Joins the pair as the name followed by the info in parentheses, so name a with info b
        // yields a (b).
        return name + " (" + info + ")";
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
            view = inflater.inflate(R.layout.configs_entry, parent, false);
        } else {
            feat.debug("Recycling view");
        }

        TextView textName = (TextView)view.findViewById(R.id.configsEntryName);
        TextView textInfo = (TextView)view.findViewById(R.id.configsEntryInfo);
        Button buttonDelete = (Button)view.findViewById(R.id.configsEntryDelete);
        String name = (String)names.get(position);
        String info = (String)infos.get(position);
        feat.debug("Name is ", name, ", info is ", info);
        textName.setText(name);
        textInfo.setText(info);

        // Since deletable is a single index, at most one row shows the delete button; a value
        // matching no position hides it on every row.
        buttonDelete.setVisibility(page.deletable == position ?
                View.VISIBLE : View.GONE);

        // All three listeners are set on each bind so that a recycled view reports the position it
        // now shows, not the one it was created for.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feat.debug("User clicked list entry, position is ", position);
                page.configSelect(position);
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                feat.debug("User long-clicked list entry, position is ", position);
                page.configLongSelect(position);
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire.
                return true;
            }
        });

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feat.debug("User clicked configs entry delete button, position is ",
                        position);
                page.configDelete(position);
            }
        });

        return view;
    }
}
