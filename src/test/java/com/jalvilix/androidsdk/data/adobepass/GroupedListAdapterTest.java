/*
 * Tests GroupedListAdapter with two NameSection adapters, reading every row back through getView
 * and getItem. rows wraps disabled rows, which the assertions show to be the section headers, in
 * brackets, so a single list checks both order and enablement. Filtering is checked with a
 * case-insensitive match, a match in only one section and an empty text. A section with no matches
 * disappears together with its header.
 */
package com.jalvilix.androidsdk.data.adobepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GroupedListAdapterTest {

    /** A section of names; filter keeps those containing the text, ignoring case. */
    static class NameSection extends SectionAdapter {
        private final List<String> all;
        /**
         * shown is the filtered subset of all. getCount, getItem and getView read only shown, so
         * they reflect new text only after filter has run.
         */
        private final List<String> shown = new ArrayList<>();

        NameSection(String... names) {
            all = Arrays.asList(names);
            shown.addAll(all);
        }

        @Override
        public int filter(String text) {
            shown.clear();
            for (String name : all) {
                // Both sides are lower-cased, so "star" matches "StarLink TV" and "Cox Star"; an
                // empty text keeps every name.
                if (name.toLowerCase().contains(text.toLowerCase())) shown.add(name);
            }
            return shown.size();
        }

        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int position) { return shown.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setText(shown.get(position));
            return view;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ViewGroup parent = new FrameLayout(context);

    private List<String> rows(GroupedListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, parent);
            String text = ((TextView) view).getText().toString();
            rows.add(adapter.isEnabled(i) ? text : "[" + text + "]");
            // getItem must return the same text that the view shows, for headers as well as items.
            assertEquals(text, adapter.getItem(i));
        }
        return rows;
    }

    /** Each section sits under its header row; filter keeps the matching items and their headers. */
    @Test
    public void sectionsUnderHeadersAndFilter() {
        GroupedListAdapter adapter = new GroupedListAdapter(context);
        adapter.addSection("Satellite", new NameSection("SkyDish", "StarLink TV"));
        adapter.addSection("Cable", new NameSection("CableOne", "MetroCable", "Cox Star"));

        // Cable comes before Satellite even though it was added second.
        assertEquals(Arrays.asList("[Cable]", "CableOne", "MetroCable", "Cox Star", "[Satellite]", "SkyDish", "StarLink TV"),
                rows(adapter));
        assertEquals(com.jalvilix.androidsdkcore.R.id.mvpdHeader, adapter.getView(0, null, parent).getId());

        adapter.filter("star");
        assertEquals(Arrays.asList("[Cable]", "Cox Star", "[Satellite]", "StarLink TV"), rows(adapter));

        adapter.filter("metro");
        // No Satellite name contains "metro", so that section and its header are gone.
        assertEquals(Arrays.asList("[Cable]", "MetroCable"), rows(adapter));
        assertFalse(adapter.isEnabled(0));

        adapter.filter("");
        // Empty text restores all five names plus both headers: 5 + 2 = 7.
        assertEquals(7, adapter.getCount());
    }
}
