package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.core.config.LeiServerConfigSpec;
import com.brirotra.dondong.core.permission.LeiPermissions;
import org.junit.jupiter.api.Test;

/** The installed permission service follows the player's op level and the configured admin level. */
class PermissionsTest {

    @Test
    void adminLevelGatesFeaturesAndFollowsConfig() {
        TestGame g = new TestGame();
        g.start();
        var sp = g.launcher.serverPlayer();

        // A fresh player is not op, so the default admin level keeps the debug feature closed
        // until "op on".
        assertFalse(LeiPermissions.mayUse(sp, "lei.debug"));
        g.run("op on");
        assertTrue(LeiPermissions.mayUse(sp, "lei.debug"));

        // The threshold is read on each call: level 0 lets a non-op through without a new service.
        g.run("op off");
        // Level 0 is met by any op level, including a non-op's, so the same player passes once the
        // config is saved.
        LeiServerConfigSpec.CORE_ADMIN_PERMISSION_LEVEL.set(0);
        LeiServerConfigSpec.SPEC.save();
        assertTrue(LeiPermissions.mayUse(sp, "lei.debug"));
    }
}
