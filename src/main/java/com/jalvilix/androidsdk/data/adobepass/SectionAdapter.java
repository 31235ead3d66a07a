package com.jalvilix.androidsdk.data.adobepass;

import android.widget.BaseAdapter;

/**
 * The adapter of one section of the MVPD list, shown by GroupedListAdapter under its header.
 *
 */
public abstract class SectionAdapter extends BaseAdapter {

    /**
     * Keeps only the items that match text.
     *
     * @return The number of items still visible; 0 hides the section and its header.
     */
    public abstract int filter(String text);
}
