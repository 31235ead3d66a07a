/*
 * Flattens a set of named sections into one list adapter, each visible section shown as a header
 * row followed by the rows of its own adapter. Sections are registered with addSection and kept in
 * two sorted maps, one holding every section and one holding those that pass the current filter. A
 * separate ArrayAdapter holds the header titles in the same order. Position lookups walk the
 * visible sections in key order, subtracting each section's size (items plus header) until the
 * position falls inside one.
 */
package com.jalvilix.androidsdk.data.adobepass;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.jalvilix.androidsdkcore.R;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * MVPD list adapter
 *
 */
class GroupedListAdapter extends BaseAdapter {

    /**
     * Header rows always report this type; section item types are offset from 1 so they never
     * collide with it.
     */
    public final static int TYPE_HEADER = 0;

    /**
     * Maps section name to SectionAdapter for the sections currently shown; being a TreeMap, it
     * iterates in name order, which matches the header indices.
     */
    private Map visibleSections = new TreeMap<>();

    private Map allSections = new TreeMap<>();

    private ArrayAdapter headerAdapter;

    public GroupedListAdapter(Context context) {
        headerAdapter = new ArrayAdapter(context, R.layout.mvpd_item_header);
    }

    protected void filter(String text) {

        visibleSections.clear();

        headerAdapter.clear();

        for (Object sectionName : allSections.keySet()) {

            SectionAdapter adapter = (SectionAdapter) allSections.get(sectionName);

            // Only sections whose filter returns a positive count stay visible, and their headers
            // are re-added in the same key order.
            if (adapter.filter(text) > 0) {
                visibleSections.put(sectionName, adapter);
                headerAdapter.add(sectionName);
            }

            adapter.notifyDataSetChanged();
        }

        headerAdapter.notifyDataSetChanged();

        notifyDataSetChanged();
    }

    protected void addSection(String sectionName, SectionAdapter adapter) {

        headerAdapter.add(sectionName);
        // Keeps the headers in the sorted order in which the sections are walked.
        headerAdapter.sort(null);

        visibleSections.put(sectionName, adapter);

        allSections.put(sectionName, adapter);
    }

    @Override
    public int getCount() {

        int total = 0;

        // each section counts its items plus one header row
        for (Adapter adapter : (Collection<Adapter>) visibleSections.values())
            total += adapter.getCount() + 1;

        return total;
    }

    @Override
    public Object getItem(int position) {

        for (Object section : visibleSections.keySet()) {

            Adapter adapter = (Adapter) visibleSections.get(section);

            // Example: with sections of 2 and 3 items, position 4 skips the first section (size
            // 3), becomes 1, and returns item 0 of the second.
            int size = adapter.getCount() + 1;

            if (position == 0)
                return section;

            if (position < size)
                return adapter.getItem(position - 1);

            position -= size;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Type numbers are allotted in blocks: a first section with 2 view types maps to 1 and 2,
        // and the next section starts at 3.
        int type = 1;

        for (Object section : visibleSections.keySet()) {

            Adapter adapter = (Adapter) visibleSections.get(section);

            int size = adapter.getCount() + 1;

            if (position == 0)
                return TYPE_HEADER;

            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            position -= size;

            type += adapter.getViewTypeCount();
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = 0;

        for (Object section : visibleSections.keySet()) {

            Adapter adapter = (Adapter) visibleSections.get(section);

            int size = adapter.getCount() + 1;

            // type counts the visible sections already passed, which is this header's index in
            // headerAdapter.
            if (position == 0)
                return headerAdapter.getView(type, convertView, parent);

            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            position -= size;

            type++;
        }

        return null;
    }

    @Override
    public int getViewTypeCount() {

        int total = 1;

        for (Adapter adapter : (Collection<Adapter>) visibleSections.values())
            total += adapter.getViewTypeCount();

        return total;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled so they cannot be selected.
        return (getItemViewType(position) != TYPE_HEADER);
    }
}
