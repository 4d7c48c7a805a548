/*
 * Looks up a preview scale factor per entity type id from two maps. The first is a built-in map,
 * parsed once from a bundled JSON resource on first use. The second is a datapack map that callers
 * replace as a whole. scaleOf checks the datapack map first, then the built-in map, and falls back
 * to 1.0. Both maps are published through volatile fields, so readers get a complete map without
 * locking.
 */
package com.brirotra.dondong.client.lei;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 实体预览缩放表 —— 按实体类型 id（{@code ns:path}）给出预览缩放系数。
 *
 * <p>**分层**：
 * <ul>
 *   <li>内置层 —— {@code assets/lazy_enough_items/lei/entity_render.json}，首次查询时解析；</li>
 *   <li>数据包层 —— 由 {@link #setDatapackLayer} 注入，同键时覆盖内置层。</li>
 * </ul>
 * 表中没有的实体缩放系数为 1.0。
 */
public final class LeiEntityRender {

    /** 内置层资源路径。 */
    private static final String RESOURCE = "/assets/lazy_enough_items/lei/entity_render.json";

    /** 数据包层（整体替换引用）。 */
    private static volatile Map<String, Float> datapackOverride = Map.of();

    /** 内置层缓存（首次查询时从资源解析一次）。 */
    private static volatile Map<String, Float> builtin = null;

    private LeiEntityRender() {
    }

    /** 按实体类型 id（空/null 安全）取预览缩放系数——数据包层覆盖内置层，缺省 1.0。 */
    public static float scaleOf(final String entityId) {
        // Null or empty ids skip both lookups and get the neutral scale 1.0.
        if (entityId == null || entityId.isEmpty()) return 1.0F;
        final Float dp = datapackOverride.get(entityId);
        // A datapack entry wins even when the built-in map holds the same id. For example,
        // datapack 2.0 over built-in 0.5 yields 2.0.
        if (dp != null) return dp;
        final Float in = builtin().get(entityId);
        return in == null ? 1.0F : in;
    }

    /** 替换数据包层覆盖表（null 视为空表）。 */
    public static void setDatapackLayer(final Map<String, Float> layer) {
        // Map.copyOf throws on null keys or values, so the layer must not contain them. The
        // reference is swapped in one step, so a concurrent scaleOf sees either the old map or the
        // new one.
        datapackOverride = layer == null ? Map.of() : Map.copyOf(layer);
        if (!datapackOverride.isEmpty()) {
            LazyEnoughItems.LOGGER.info("[LEI诊断] 数据包实体预览缩放：{} 个实体",
                    datapackOverride.size());
        }
    }

    /** 返回内置层表（只读）。 */
    public static Map<String, Float> builtinTable() {
        return builtin();
    }

    /** 解析一份实体预览缩放 JSON：
     *  {@code {"entityScale": {"<ns:path>": <正有限数>, ...}}}。空白键、非数值、非有限或非正数的条目丢弃；
     *  顶层缺少 {@code entityScale} 对象时返回空表；解析异常记 WARN 并返回已解析部分。 */
    public static Map<String, Float> parseAll(final String json) {
        final Map<String, Float> out = new LinkedHashMap<>();
        try {
            final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            final JsonElement c = root.get("entityScale");
            // A missing or non-object entityScale yields an empty map. A root that is not an
            // object throws inside the try and also ends up empty.
            if (c == null || !c.isJsonObject()) return Map.of();
            for (final var e : c.getAsJsonObject().entrySet()) {
                final Float v = jsonScale(e.getValue());
                // Example: {"entityScale":{"a:b":2,"c:d":0,"e:f":"x"}} keeps only a:b=2.0.
                if (e.getKey() != null && !e.getKey().isBlank() && v != null) {
                    out.put(e.getKey(), v);
                }
            }
        } catch (final Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 实体预览缩放解析失败：{}", t.toString());
        }
        // Entries read before an exception are kept, because the catch falls through to this copy.
        return Map.copyOf(out);
    }

    /** 取缩放系数——必须是有限正数，否则返回 null。 */
    private static Float jsonScale(final JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        final float v = e.getAsFloat();
        // Rejects zero, negatives and values too large for a float. For example, 1e40 becomes
        // Infinity in getAsFloat and fails the isFinite test.
        return (v > 0 && Float.isFinite(v)) ? v : null;
    }

    /** 读取内置层（双重检查锁惰性加载；读不到则记 WARN 并使用空表）。 */
    private static Map<String, Float> builtin() {
        Map<String, Float> b = builtin;
        if (b != null) return b;
        synchronized (LeiEntityRender.class) {
            if (builtin == null) {
                Map<String, Float> parsed = Map.of();
                try (final InputStream in = LeiEntityRender.class.getResourceAsStream(RESOURCE)) {
                    if (in != null) {
                        parsed = parseAll(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } else {
                        LazyEnoughItems.LOGGER.warn("[LEI降级] 内置实体预览缩放缺失：{}", RESOURCE);
                    }
                } catch (final Throwable t) {
                    LazyEnoughItems.LOGGER.warn("[LEI降级] 内置实体预览缩放读取失败：{}", t.toString());
                }
                // Assigned even when the resource is missing or unreadable, so the resource is
                // read at most once.
                builtin = parsed;
            }
            return builtin;
        }
    }
}
