package com.brirotra.dondong;

import static com.brirotra.dondong.PanelDriver.has;
import static com.brirotra.dondong.PanelDriver.text;
import static com.brirotra.dondong.PanelDriver.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.storage.LeiCloudModesView;
import com.brirotra.dondong.client.storage.LeiPrefsStore;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.core.config.LeiClientConfigSpec;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The client settings view (a local row, a cloud preference through the server) and the server settings view (editable only in debug mode, not its list rows). */
class SettingsViewTest {

    /** Scrolls the open settings list down until a row with that text is drawn. */
    static PanelDriver.Drawn scrollTo(TestGame g, PanelDriver d, String row) {
        // The loop gives up after 80 scroll steps instead of scrolling forever.
        for (int i = 0; i < 80; i++) {
            var t = text(d.frame(), row);
            if (t != null) return t;
            // A wheel step of -1 over the list moves it down.
            d.scroll(70, 100, -1);
        }
        throw new AssertionError("no row " + row);
    }

    @Test
    void clientAndServerSettings() {
        TestGame g = new TestGame();
        g.start();
        PanelDriver d = new PanelDriver(g);
        d.openInventory();
        d.tool(d.frame(), "minecraft:writable_book");
        d.click(60, 45);
        d.click(46, 65);
        assertTrue(LeiViewStack.is(LeiView.CLIENT_SETTINGS));

        // A local row steps the client config; a cloud preference row goes to the server and back.
        var cps = text(d.frame(), tr("lazy_enough_items.configuration.personal.interact.cps"));
        int before = LeiClientConfigSpec.INTERACT_CPS.get();
        // A right click steps the value up by one.
        d.click(cps, 1);
        assertEquals(before + 1, LeiClientConfigSpec.INTERACT_CPS.get());
        assertTrue(has(d.frame(), String.valueOf(before + 1)));
        var pref = LeiServerConfigSpec.PrefKey.FEED_HUNGER_BELOW;
        int was = LeiPrefsStore.valueInt(pref.token());
        String said = d.click(scrollTo(g, d, tr("lazy_enough_items.configuration.cloud." + pref.token())), 1);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:pref_set") && said.contains("payload CLIENTBOUND lazy_enough_items:prefs_sync"), said);
        // The expected value is clamped because was + 1 may pass the preference's range. The store
        // is set from the server's prefs_sync.
        assertEquals(pref.clampInt(was + 1), LeiPrefsStore.valueInt(pref.token()));

        // The server settings card does nothing without debug mode.
        g.run("click 400 20 1");
        assertTrue(LeiViewStack.is(LeiView.CONFIG));
        d.click(19, 65);
        // Without debug mode the click leaves the view at CONFIG.
        assertTrue(LeiViewStack.is(LeiView.CONFIG));
        // Its Debug tool is refused without the permission; an operator's toggle (sent by that tool once the
        // login told the client it may debug; the launcher can only op after login) turns debug mode on.
        d.tool(d.frame(), "minecraft:command_block");
        assertTrue(has(d.frame(), tr("gui.lazy_enough_items.need_admin")));
        g.run("op on");
        com.brirotra.dondong.common.cloud.DebugPackets.sendToggle(true);
        g.run("tick 1");
        assertTrue(com.brirotra.dondong.client.debug.LeiDebugMode.on());
        d.click(19, 65);
        assertTrue(LeiViewStack.is(LeiView.SERVER_SETTINGS));

        // In debug mode on this host a switch row is written to the server config, which goes out to the client.
        said = d.click(text(d.frame(), tr("lazy_enough_items.configuration.cloud.pickup.enabled")), 0);
        // The server config change is pushed as cloud_config, which updates the client's mode
        // availability.
        assertTrue(said.contains("payload CLIENTBOUND lazy_enough_items:cloud_config"), said);
        assertFalse(LeiServerConfigSpec.PICKUP_ENABLED.get());
        assertFalse(LeiCloudModesView.isAvailable(CloudMode.PICKUP));
        // List rows are not edited here.
        List<? extends String> mappings = List.copyOf(LeiServerConfigSpec.TAG_INJECTION_MAPPINGS.get());
        d.click(scrollTo(g, d, tr("lazy_enough_items.configuration.tagInjection.mappings")), 0);
        assertEquals(mappings, LeiServerConfigSpec.TAG_INJECTION_MAPPINGS.get());
        assertNotNull(text(d.frame(), tr("gui.lazy_enough_items.server_settings.list_note")));
    }
}
