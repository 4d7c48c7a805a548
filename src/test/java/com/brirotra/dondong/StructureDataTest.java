/*
 * Builds a data pack on disk with a two-template jigsaw structure, a loot table and a biome,
 * starts a world on it, and checks the server's answers to list, loot item, template and voxel
 * requests sent through StructurePackets. A sink set on StructureClientBridge records each
 * callback as an Object array whose first element names its kind, and reply and awaitReply pick
 * answers out of that shared list by kind. Templates are written as gzipped NBT by template, block
 * and writePayload, which encode maps, lists, strings and ints recursively.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.StructureClientBridge;
import com.brirotra.dondong.common.cloud.StructurePackets;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Structure list, loot items, voxels and templates from a data pack's jigsaw structure. */
class StructureDataTest {
    /**
     * A CopyOnWriteArrayList, so awaitReply can iterate and remove from it while a callback adds
     * to it without throwing.
     */
    final List<Object[]> got = new CopyOnWriteArrayList<>();

    @Test
    void listItemsVoxelsAndTemplatesOfADataPackStructure() throws Exception {
        TestGame g = new TestGame();
        // Every file goes under the new world's datapacks folder and has to exist before g.start
        // loads the world.
        Path data = g.world().resolve("datapacks/tower/data/testmod");
        // The start_pool names the base pool; the base template's jigsaw block then names the top
        // pool, which is how the second template is reached.
        write(data.resolve("worldgen/structure/tower.json"), "{\"type\":\"minecraft:jigsaw\",\"start_pool\":\"testmod:tower/base\",\"size\":2}");
        write(data.resolve("worldgen/template_pool/tower/base.json"), pool("testmod:tower/base"));
        write(data.resolve("worldgen/template_pool/tower/top.json"), pool("testmod:tower/top"));
        write(data.resolve("loot_table/chests/tower.json"), "{\"pools\":[{\"rolls\":1,\"entries\":["
                + "{\"type\":\"minecraft:item\",\"name\":\"minecraft:diamond\"},{\"type\":\"minecraft:item\",\"name\":\"minecraft:bread\"}]}]}");
        // base: a 2x1x1 stone floor, a chest with loot and a jigsaw block pointing at the top pool; top: one stone.
        template(data.resolve("structure/tower/base.nbt"), List.of("minecraft:stone", "minecraft:chest", "minecraft:jigsaw"), List.of(
                block(0, 0, 0, 0, null), block(1, 0, 0, 0, null),
                block(0, 1, 0, 1, Map.of("LootTable", "testmod:chests/tower")),
                block(1, 1, 0, 2, Map.of("pool", "testmod:tower/top"))));
        template(data.resolve("structure/tower/top.nbt"), List.of("minecraft:stone"), List.of(block(0, 0, 0, 0, null)));
        // The voxel search also tries a deep-ocean biome, which every real world has.
        write(g.world().resolve("datapacks/tower/data/minecraft/worldgen/biome/deep_ocean.json"), "{\"temperature\":0.5,\"downfall\":0.5,\"has_precipitation\":true}");
        g.start();
        StructureClientBridge.set(new StructureClientBridge.IStructureClientSink() {
            public void onStructureItems(Map<String, List<String>> items) { got.add(new Object[] {"items", items}); }
            public void onVoxels(String name, List<int[]> voxels) { got.add(new Object[] {"voxels", name, voxels}); }
            public void onTemplates(String name, List<String> templates) { got.add(new Object[] {"templates", name, templates}); }
            public void onStructureList(List<String> names) { got.add(new Object[] {"list", names}); }
            public void onTemplateVoxels(String template, List<int[]> voxels) { got.add(new Object[] {"templateVoxels", template, voxels}); }
        });

        StructurePackets.sendStructureListRequest();
        // One tick lets the server handle the request and answer; reply only reads what has
        // already arrived.
        g.run("tick 1");
        assertTrue(((List<?>) reply("list")[1]).contains("testmod:tower"));

        // Loot items: from the chest in the start template's loot table.
        StructurePackets.sendStructureItemsRequest("testmod:tower");
        g.run("tick 1");
        @SuppressWarnings("unchecked")
        Map<String, List<String>> items = (Map<String, List<String>>) reply("items")[1];
        assertEquals(Set.of("minecraft:diamond", "minecraft:bread"), Set.copyOf(items.get("testmod:tower")));
        // An empty key is dropped without an answer.
        got.clear();
        StructurePackets.sendStructureItemsRequest("");
        g.run("tick 1");
        assertTrue(got.isEmpty());

        // Templates: the start one and the one its jigsaw block pulls in.
        StructurePackets.sendStructureTemplatesRequest("testmod:tower");
        g.run("tick 1");
        assertEquals(List.of("testmod:tower/base", "testmod:tower/top"), reply("templates")[2]);

        // Voxels come back on a later tick (worked out off the server thread); jigsaw blocks are left out.
        StructurePackets.sendStructureVoxelsRequest("testmod:tower");
        // Three cells: the two floor stones and the chest above the first one, with the jigsaw at
        // 1,1,0 absent.
        assertEquals(Set.of(List.of(0, 0, 0, "stone"), List.of(1, 0, 0, "stone"), List.of(0, 1, 0, "chest")), voxels(awaitReply(g, "voxels")));
        StructurePackets.sendStructureTemplateVoxelsRequest("testmod:tower/top");
        Object[] tv = awaitReply(g, "templateVoxels");
        assertEquals("testmod:tower/top", tv[1]);
        assertEquals(Set.of(List.of(0, 0, 0, "stone")), voxels(tv));
    }

    Object[] reply(String kind) {
        // Searches from the end so the newest answer of that kind wins; fails the test when none
        // arrived.
        for (int i = got.size() - 1; i >= 0; i--) if (got.get(i)[0].equals(kind)) return got.get(i);
        throw new AssertionError("no " + kind + " reply reached the client");
    }

    Object[] awaitReply(TestGame g, String kind) throws InterruptedException {
        // Up to 200 rounds of one tick plus a 20 ms sleep, at least four seconds, before failing.
        for (int i = 0; i < 200; i++) {
            g.run("tick 1");
            // The found answer is removed so a later awaitReply for the same kind cannot return it
            // again.
            for (Object[] o : got) if (o[0].equals(kind)) { got.remove(o); return o; }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + kind + " reply reached the client");
    }

    @SuppressWarnings("unchecked")
    static Set<List<Object>> voxels(Object[] reply) {
        Set<List<Object>> out = new java.util.HashSet<>();
        // Each voxel is x, y, z and a block registry id, which becomes stone, chest or other so
        // the set compares without order; {1,0,0, stone's id} becomes [1,0,0,"stone"].
        for (int[] v : (List<int[]>) reply[2]) out.add(List.of(v[0], v[1], v[2], BuiltInRegistries.BLOCK.byId(v[3]) == Blocks.STONE ? "stone" : BuiltInRegistries.BLOCK.byId(v[3]) == Blocks.CHEST ? "chest" : "other"));
        return out;
    }

    static String pool(String template) {
        // A pool with an empty fallback and one rigid element of weight 1 that places the given
        // template.
        return "{\"fallback\":\"minecraft:empty\",\"elements\":[{\"weight\":1,\"element\":{\"element_type\":\"minecraft:single_pool_element\","
                + "\"location\":\"" + template + "\",\"processors\":\"minecraft:empty\",\"projection\":\"rigid\"}}]}";
    }

    static void write(Path p, String s) throws IOException {
        Files.createDirectories(p.getParent());
        Files.writeString(p, s);
    }

    // ---- a structure template as Minecraft saves it: gzipped NBT with palette and blocks ----

    static Map<String, Object> block(int x, int y, int z, int state, Map<String, Object> nbt) {
        // Insertion-ordered block entry: pos, state as an index into the palette passed to
        // template, and block entity data only when given; state 2 in the base template is the
        // jigsaw.
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("pos", List.of(x, y, z));
        b.put("state", state);
        if (nbt != null) b.put("nbt", nbt);
        return b;
    }

    static void template(Path p, List<String> palette, List<Map<String, Object>> blocks) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("DataVersion", 3955);
        root.put("size", List.of(2, 2, 1));
        List<Object> pal = new ArrayList<>();
        for (String n : palette) pal.add(Map.of("Name", n));
        root.put("palette", pal);
        root.put("blocks", blocks);
        root.put("entities", List.of());
        Files.createDirectories(p.getParent());
        // Closing the DataOutputStream finishes the gzip stream before the file stream closes.
        try (OutputStream f = Files.newOutputStream(p); DataOutputStream out = new DataOutputStream(new GZIPOutputStream(f))) {
            // A named root tag: type byte 10 for a compound, then the empty name written as a zero
            // two-byte length, then the entries.
            out.writeByte(10);
            out.writeUTF("");
            writePayload(out, root);
        }
    }

    static int type(Object v) {
        // NBT tag ids: 3 int, 8 string, 9 list, and 10 compound for anything else, which
        // writePayload treats as a Map.
        return v instanceof Integer ? 3 : v instanceof String ? 8 : v instanceof List ? 9 : 10;
    }

    @SuppressWarnings("unchecked")
    static void writePayload(DataOutputStream out, Object v) throws IOException {
        if (v instanceof Integer i) out.writeInt(i);
        else if (v instanceof String s) { byte[] b = s.getBytes(StandardCharsets.UTF_8); out.writeShort(b.length); out.write(b); }
        else if (v instanceof List<?> l) {
            // The element type comes from the first element, so all elements must share it, or 0
            // for an empty list; elements follow without their own type byte.
            out.writeByte(l.isEmpty() ? 0 : type(l.get(0)));
            out.writeInt(l.size());
            for (Object o : l) writePayload(out, o);
        } else {
            // Keys go through a TreeSet so the output does not depend on map iteration order; each
            // entry is type byte, name, then value.
            for (Map.Entry<String, Object> e : new TreeSet<>(((Map<String, Object>) v).keySet()).stream()
                    .map(k -> Map.entry(k, ((Map<String, Object>) v).get(k))).toList()) {
                out.writeByte(type(e.getValue()));
                writePayload(out, e.getKey());
                writePayload(out, e.getValue());
            }
            out.writeByte(0);
        }
    }
}
