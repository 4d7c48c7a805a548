/*
 * Keeps a client-side list of panel entries, registered directly or picked from the API's panel
 * entries, and merges both sources again on every read.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.api.LeiApi;
import com.brirotra.dondong.api.panel.IPanelEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LeiPanelEntries {
    private LeiPanelEntries() {
    }

    private static final List<IClientPanelEntry> ENTRIES = new ArrayList<>();

    /**
     * Ignores null and any entry already present by equals, so calling init repeatedly adds
     * nothing twice.
     */
    public static void register(IClientPanelEntry entry) {
        if (entry != null && !ENTRIES.contains(entry)) {
            ENTRIES.add(entry);
        }
    }

    public static void init() {
        for (IPanelEntry pe : LeiApi.panelEntries()) {
            if (pe instanceof IClientPanelEntry c) register(c);
        }
    }

    /**
     * Builds a fresh snapshot on each call, with registered entries first, then any client entries
     * the API reports that were never registered, and returns it read-only.
     */
    public static List<IClientPanelEntry> entries() {
        List<IClientPanelEntry> all = new ArrayList<>(ENTRIES);
        for (IPanelEntry pe : LeiApi.panelEntries()) {
            if (pe instanceof IClientPanelEntry c && !all.contains(c)) all.add(c);
        }
        return Collections.unmodifiableList(all);
    }
}
