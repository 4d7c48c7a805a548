package com.brirotra.dondong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import standin.Launcher;

/**
 * Starts the launcher in this JVM on a temporary game folder and captures what it prints. As in the game, the
 * mods load once a process: every TestGame shares one launcher, and each start is a new world in its own folder.
 */
final class TestGame {
    final Path dir;
    final Launcher launcher;
    /**
     * Static like the launcher, which prints into it for as long as the JVM runs.
     */
    private static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private static Launcher shared;

    TestGame() {
        try {
            dir = Files.createTempDirectory("lei-game");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Set on every construction so the next start uses this folder, even though the launcher
        // is built only once.
        System.setProperty("lei.gamedir", dir.toString());
        if (shared == null) shared = new Launcher(new PrintStream(buf, true, StandardCharsets.UTF_8));
        launcher = shared;
    }

    Path world() { return dir.resolve("saves/world"); }

    /** Runs the commands and returns what the launcher printed for them. */
    String run(String... commands) {
        // Output printed earlier is dropped, so the result holds only these commands' output.
        buf.reset();
        for (String c : commands) launcher.run(c);
        return buf.toString(StandardCharsets.UTF_8);
    }

    String start() {
        buf.reset();
        // The running server is stopped first, so each start opens a fresh world in the current
        // folder.
        launcher.stopServer();
        launcher.start();
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Runs "summon args" and returns the entity it made (found in the level by the id printed). */
    net.minecraft.world.entity.Entity summon(String args) {
        String out = run("summon " + args);
        // The entity id is read from "summoned <type> #<id>". Without a match, the whole output
        // becomes the failure message.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("summoned \\S+ #(\\d+)").matcher(out);
        if (!m.find()) throw new AssertionError(out);
        return launcher.serverPlayer().level().getEntity(Integer.parseInt(m.group(1)));
    }

    /** One call the client side was handed through CloudSyncClientBridge. */
    record SinkCall(String method, List<Object> args) {}

    /** Sets a client sink on CloudSyncClientBridge that records every call into the returned list. */
    List<SinkCall> recordClientSink() {
        List<SinkCall> calls = new ArrayList<>();
        com.brirotra.dondong.common.cloud.CloudSyncClientBridge.set((com.brirotra.dondong.common.cloud.CloudSyncClientBridge.ICloudSyncClientSink)
                java.lang.reflect.Proxy.newProxyInstance(TestGame.class.getClassLoader(),
                        new Class<?>[] {com.brirotra.dondong.common.cloud.CloudSyncClientBridge.ICloudSyncClientSink.class},
                        (proxy, m, args) -> {
                            // Object's own methods are answered here and never recorded: equals by
                            // identity, hashCode 0, anything else "sink".
                            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : "sink";
                            // Calls without arguments arrive with args null and are stored as an
                            // empty list.
                            calls.add(new SinkCall(m.getName(), args == null ? List.of() : java.util.Arrays.asList(args)));
                            return null;
                        }));
        return calls;
    }

    /** The arguments of the last recorded call of that sink method (fails when there was none). */
    static List<Object> last(List<SinkCall> calls, String method) {
        for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i).method().equals(method)) return calls.get(i).args();
        throw new AssertionError("the client sink got no " + method);
    }

    /** The index in the player's open menu of the slot showing that slot of the player's inventory (-1 if none). */
    int menuSlot(int inventorySlot) {
        var sp = launcher.serverPlayer();
        // Matches by container identity and that container's slot index, not by the item shown.
        for (var s : sp.containerMenu.slots) if (s.container == sp.getInventory() && s.getContainerSlot() == inventorySlot) return s.index;
        return -1;
    }

    /** How many of the item the container holds, read slot by slot. */
    static int count(net.minecraft.world.Container c, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }

    /** Empties every slot of the container. */
    static void clear(net.minecraft.world.Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) c.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
    }

    /** The first slot of the container holding the item (-1 if none). */
    static int slotOf(net.minecraft.world.Container c, net.minecraft.world.item.Item item) {
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) return i;
        return -1;
    }

    /** The client sends its cloud rules: the modes listed switched on, each with a whitelist of exact item ids (may be empty). */
    static void sendModes(java.util.Map<com.brirotra.dondong.common.cloud.CloudMode, List<String>> on) {
        List<com.brirotra.dondong.common.cloud.AutoStoreRules.ModeRules> modes = new ArrayList<>();
        for (var m : com.brirotra.dondong.common.cloud.CloudMode.values()) {
            List<String> white = on.get(m);
            // Every mode is always sent. A mode missing from the map goes out switched off with an
            // empty whitelist.
            modes.add(new com.brirotra.dondong.common.cloud.AutoStoreRules.ModeRules(m.key, white != null,
                    white == null ? List.of() : white.stream().map(id -> new com.brirotra.dondong.common.cloud.AutoStoreRules.Rule(3, id, "")).toList(),
                    List.of()));
        }
        com.brirotra.dondong.common.cloud.RulesPackets.sendRules(new com.brirotra.dondong.common.cloud.AutoStoreRules.RuleSet(modes));
    }

    /** Runs the action (e.g. a payload sent from the client side) and returns what the launcher printed meanwhile. */
    String capture(Runnable action) {
        buf.reset();
        action.run();
        return buf.toString(StandardCharsets.UTF_8);
    }
}
