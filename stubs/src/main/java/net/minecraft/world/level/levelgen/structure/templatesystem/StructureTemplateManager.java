// Stand-in for Minecraft's StructureTemplateManager: structure templates by id, read from data/<ns>/structure/<path>.nbt (gzipped NBT; palette and blocks only).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplateManager {
    private final MinecraftServer server;
    private final Map<ResourceLocation, StructureTemplate> templates = new ConcurrentHashMap<>();

    public StructureTemplateManager(MinecraftServer server) { this.server = server; }

    /** The template with that id, read from the data packs on first use; empty when there is no such file or it cannot be read. */
    public Optional<StructureTemplate> get(ResourceLocation id) {
        // Only successful loads are cached, so a missing or unreadable file is searched for again
        // on each call, unlike Minecraft, which also remembers that nothing was found.
        StructureTemplate t = templates.get(id);
        if (t == null && server.getResourceManager() != null) {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt");
            Optional<Resource> res = server.getResourceManager().getResource(file);
            if (res.isPresent()) {
                try (InputStream in = res.get().open()) {
                    t = load(readCompressed(in));
                    templates.put(id, t);
                } catch (IOException | RuntimeException e) {
                    org.slf4j.LoggerFactory.getLogger(StructureTemplateManager.class).error("Couldn't load structure {}", id, e);
                }
            }
        }
        return Optional.ofNullable(t);
    }

    /** Palette (or the first of "palettes") and blocks: pos, state index into the palette, optional block entity nbt. */
    @SuppressWarnings("unchecked")
    private static StructureTemplate load(Map<String, Object> root) {
        // No DataVersion upgrade is run and the size and entities are not read, unlike Minecraft,
        // which updates old files and loads both.
        List<List<Object>> paletteLists = new ArrayList<>();
        if (root.get("palettes") instanceof List<?> ps) for (Object p : ps) paletteLists.add((List<Object>) p);
        else if (root.get("palette") instanceof List<?> p) paletteLists.add((List<Object>) p);
        List<StructureTemplate.Palette> palettes = new ArrayList<>();
        for (List<Object> states : paletteLists) {
            List<BlockState> palette = new ArrayList<>();
            for (Object s : states) {
                Object name = ((Map<String, Object>) s).get("Name");
                ResourceLocation bid = name instanceof String n ? ResourceLocation.tryParse(n) : null;
                // Only the block name is read, so each entry becomes its block's default state,
                // while Minecraft also applies the entry's Properties.
                palette.add(bid != null && BuiltInRegistries.BLOCK.containsKey(bid)
                        ? BuiltInRegistries.BLOCK.get(bid).defaultBlockState() : Blocks.AIR.defaultBlockState());
            }
            List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
            // Blocks stay in file order, while Minecraft sorts them by kind and position.
            if (root.get("blocks") instanceof List<?> bl) {
                for (Object o : bl) {
                    Map<String, Object> b = (Map<String, Object>) o;
                    List<Object> pos = (List<Object>) b.get("pos");
                    int state = ((Number) b.get("state")).intValue();
                    CompoundTag nbt = b.get("nbt") instanceof Map<?, ?> m ? toTag((Map<String, Object>) m) : null;
                    blocks.add(new StructureTemplate.StructureBlockInfo(
                            new BlockPos(((Number) pos.get(0)).intValue(), ((Number) pos.get(1)).intValue(), ((Number) pos.get(2)).intValue()),
                            palette.get(state), nbt));
                }
            }
            palettes.add(new StructureTemplate.Palette(blocks));
        }
        return new StructureTemplate(palettes);
    }

    /** The compound as a CompoundTag: strings, numbers and nested compounds (lists and arrays are left out). */
    @SuppressWarnings("unchecked")
    private static CompoundTag toTag(Map<String, Object> m) {
        CompoundTag t = new CompoundTag();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String s) t.putString(e.getKey(), s);
            else if (v instanceof Byte b) t.putBoolean(e.getKey(), b != 0);
            else if (v instanceof Short || v instanceof Integer) t.putInt(e.getKey(), ((Number) v).intValue());
            else if (v instanceof Long l) t.putLong(e.getKey(), l);
            else if (v instanceof Float f) t.putFloat(e.getKey(), f);
            else if (v instanceof Double d) t.putDouble(e.getKey(), d);
            else if (v instanceof Map<?, ?> c) t.put(e.getKey(), toTag((Map<String, Object>) c));
        }
        return t;
    }

    // ---- the binary NBT format: a named root compound, gzipped ----

    private static Map<String, Object> readCompressed(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        if (data.readByte() != 10) throw new IOException("Root tag must be a compound");
        readString(data);
        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) readPayload(data, 10);
        return root;
    }

    private static String readString(DataInputStream in) throws IOException {
        // Decodes standard UTF-8, while Minecraft reads NBT strings with readUTF's modified UTF-8,
        // so null characters and characters beyond the BMP can decode differently.
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static Object readPayload(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
            case 8: return readString(in);
            case 9: {
                int elem = in.readByte();
                int n = in.readInt();
                List<Object> l = new ArrayList<>(Math.max(0, n));
                for (int i = 0; i < n; i++) l.add(readPayload(in, elem));
                return l;
            }
            case 10: {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int t; (t = in.readByte()) != 0;) {
                    String name = readString(in);
                    m.put(name, readPayload(in, t));
                }
                return m;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
