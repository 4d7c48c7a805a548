package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.interact.LeiInteractEngine;
import com.brirotra.dondong.core.config.LeiClientConfigSpec;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The client config drives the local prefs, at start and when a changed value is saved and reloaded. */
class ClientConfigTest {

    @Test
    void changedClientConfigTakesEffectOnReload() throws Exception {
        TestGame g = new TestGame();
        Path file = g.dir.resolve("config/lazy_enough_items-client.toml");
        Files.createDirectories(file.getParent());
        // Written before start so the first load reads 7.
        Files.writeString(file, "[personal.interact]\ncps = 7\n");
        g.start();
        assertEquals(7, LeiInteractEngine.cps());

        // Changed and saved: the config file is reloaded and the interact engine takes the new rate.
        LeiClientConfigSpec.INTERACT_CPS.set(4);
        // Saving is what triggers the reload; no bake call is needed for the engine to see 4.
        LeiClientConfigSpec.SPEC.save();
        assertEquals(4, LeiInteractEngine.cps());
        assertTrue(Files.readString(file).contains("cps = 4"));
    }
}
