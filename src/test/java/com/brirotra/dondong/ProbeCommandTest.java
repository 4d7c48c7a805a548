package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.DebugPackets;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** The /lei-probe command writes the recipe report; sword and meta report to the log, workstations to its file. */
class ProbeCommandTest {

    @Test
    void probeAndItsSubcommandsWriteTheirReports() throws Exception {
        TestGame g = new TestGame();
        // The datapack is written under the world before start(), so it is loaded with the world.
        Path recipes = g.world().resolve("datapacks/probe/data/minecraft/recipe");
        // The sword probe reads the recipe with the id minecraft:stone_sword (its result a sword the stand-in registers: a recipe of an unknown item is skipped).
        MetaEngineTest.write(recipes.resolve("stone_sword.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#\",\"#\",\"/\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:cobblestone\"},\"/\":{\"item\":\"minecraft:stick\"}},\"result\":{\"id\":\"minecraft:iron_sword\"}}");
        // Two recipes in all, which is the total the probe reports below.
        MetaEngineTest.write(recipes.resolve("iron.json"), "{\"type\":\"minecraft:smelting\",\"ingredient\":{\"item\":\"minecraft:raw_iron\"},"
                + "\"result\":{\"id\":\"minecraft:iron_ingot\"}}");
        g.start();
        g.run("op on");
        // The toggle is sent after "op on", and a tick lets the server handle it before any
        // command runs.
        DebugPackets.sendToggle(true);
        g.run("tick 1");

        // The report goes to the game directory, and that path is an argument of the done message.
        Path probe = g.dir.resolve("lei-recipe-probe.json");
        String out = g.run("chat /lei-probe");
        // The message is compared as the translated string, with 2 and the path as its arguments.
        assertTrue(out.contains(Component.translatable("gui.lazy_enough_items.lei.cmd.probe_recipes_done", 2, probe.toString()).getString()), out);
        assertTrue(Files.readString(probe).contains("\"totalRecipes\": 2"));

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The subcommands report to System.err, so it is swapped for a buffer. The finally block
        // restores it even when a command throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // All three run inside the swap, so whatever they log lands in one buffer.
            out = g.run("chat /lei-probe sword", "chat /lei-probe meta", "chat /lei-probe workstations");
        } finally {
            System.setErr(err);
        }
        String logged = log.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains(Component.translatable("gui.lazy_enough_items.lei.cmd.probe_sword_done").getString())
                && out.contains(Component.translatable("gui.lazy_enough_items.lei.cmd.probe_meta_logged").getString()), out);
        // The sword lookup reads the stone sword recipe's ingredients; the self-check and the workstation map are logged in full.
        assertTrue(logged.contains("原料列表=[minecraft:cobblestone]"), logged);
        assertTrue(logged.contains("=== LEI 元数据引擎自检") && logged.contains("=== 自检结束 ==="), logged);
        assertTrue(logged.contains("minecraft:crafting") && logged.contains("minecraft:smelting"), logged);
        assertTrue(Files.readString(g.dir.resolve("lei-workstations.json")).contains("\"unmappedTypes\""));
    }
}
