/*
 * Checks the server lifecycle on a test game whose world holds a server config file written before
 * start. Start bakes adminPermissionLevel 3 from that file, attaches CloudStorage and installs the
 * vanilla permission service. Saving a changed spec is reloaded on the next tick and pushed to the
 * client as a config snapshot. Quitting detaches cloud storage and leaves the player's cloud
 * folder in the world.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;
import com.brirotra.dondong.core.permission.LeiPermissions;
import com.brirotra.dondong.core.permission.VanillaPermissionService;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Construction, server start and stop, config reload. */
class ServerLifecycleTest {

    @Test
    void startBakesConfigAttachesCloudAndStopDetaches() throws Exception {
        TestGame g = new TestGame();
        Files.createDirectories(g.world().resolve("serverconfig"));
        // The file must exist before start, so the baked level comes from it and not from the
        // default.
        Files.writeString(g.world().resolve("serverconfig/lazy_enough_items-server.toml"), "[core]\nadminPermissionLevel = 3\n");
        g.start();

        assertEquals(3, LeiServerConfig.get().adminPermissionLevel());
        assertNotNull(CloudStorage.get());
        assertInstanceOf(VanillaPermissionService.class, LeiPermissions.get());

        // A saved config is reloaded: baked again and sent to the player.
        LeiServerConfigSpec.CORE_ADMIN_PERMISSION_LEVEL.set(1);
        // The payload count is taken before the save, so only payloads sent after it are searched.
        int before = g.launcher.payloads().size();
        LeiServerConfigSpec.SPEC.save();
        // The reload is only seen after a tick.
        g.run("tick 1");
        assertEquals(1, LeiServerConfig.get().adminPermissionLevel());
        assertTrue(g.launcher.payloads().subList(before, g.launcher.payloads().size())
                .contains("CLIENTBOUND lazy_enough_items:server_config_snapshot"));

        assertTrue(g.run("quit").contains("world stopped"));
        assertNull(CloudStorage.get());
        // The player's directory under the world shows that the cloud data outlives the stop.
        assertTrue(Files.isDirectory(g.world().resolve("lazy_enough_items/cloud/" + standin.Launcher.PLAYER_ID)));
    }
}
