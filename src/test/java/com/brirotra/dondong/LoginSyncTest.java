/*
 * Starts a test game, then checks that a channel exists for each of eight payload paths and that
 * the clientbound payloads sent to the client at login come in one exact order, with the login
 * line in the game's output.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Net;

/** Login sync, the server half: every payload type registered, and the login push reaching the client. */
class LoginSyncTest {

    @Test
    void everyChannelRegisteredAndLoginPushesStateBeforeConfig() {
        TestGame g = new TestGame();
        String out = g.start();

        // One channel of each payload class.
        for (String id : List.of("cloud_store", "cloud_rules", "casket_pages", "capture_request", "debug_toggle",
                "structure_list_request", "tank_request", "meta_edit")) {
            // Channels are matched on their path alone, so the namespace is ignored; the id
            // doubles as the failure message.
            assertTrue(Net.channels().stream().anyMatch(c -> c.getPath().equals(id)), id);
        }
        // Only CLIENTBOUND records are kept, each cut after its first colon, so a record ending in
        // ns:cloud_rules becomes cloud_rules.
        List<String> pushed = g.launcher.payloads().stream().filter(p -> p.startsWith("CLIENTBOUND"))
                .map(p -> p.substring(p.indexOf(':') + 1)).toList();
        // List equality checks order and count, so a missing, repeated or reordered push fails.
        assertEquals(List.of("cloud_rules", "casket_pages", "prefs_sync", "destroy_history", "cloud_sync", "debug_state",
                "cloud_config", "server_config_snapshot", "authority"), pushed);
        assertTrue(out.contains("Player logged in"));
    }
}
