/*
 * Keeps an ordered list of channel id/name pairs and finds either value from the other by linear
 * scan, returning the first match.
 */
package com.jalvilix.androidsdk.player.caption;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelList {
    private ArrayList entries = new ArrayList();

    public int findChannelId(String name) {
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ChannelEntry entry = (ChannelEntry) i.next();
            if (name == null ? entry.name == null : name.equals(entry.name))
                return entry.id;
        }

        // 0 signals that no entry matched. A null name matches only an entry whose name is null.
        return 0;
    }

    public String findChannelName(int id) {
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ChannelEntry entry = (ChannelEntry) i.next();
            if (entry.id == id)
                return entry.name;
        }

        // null means no entry carries this id.
        return null;
    }

    protected void addEntry(int id, String name) {
        entries.add(new ChannelEntry(id, name));
    }

    protected ArrayList getEntries() {
        return entries;
    }

    protected class ChannelEntry {
        public int id;
        public String name;

        public ChannelEntry(int ch, String n) {
            id = ch;
            name = n;
        }
    }
}
