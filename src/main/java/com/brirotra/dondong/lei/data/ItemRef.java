/*
 * Identifies a registry entry by a "type:rest" registry string plus an optional components key,
 * rendered as type:ns:path#components. The factory of(type, path, components) and parse accept
 * only the ten type prefixes in TYPES and reject a blank path; the canonical constructor only
 * requires a non-null registry. key() is the canonical text behind toString, compareTo and the
 * target field written by MetaJson. type, path and namespace split registry at its first and
 * second colons.
 */
package com.brirotra.dondong.lei.data;

import java.util.Objects;

/**
 * 条目身份 {@code (registry, componentsKey)}。
 *
 * <ul>
 *   <li>{@code registry} 标准化 {@code "type:namespace:path"}，type ∈
 *       {item, block, entity, fluid, enchantment, biome, structure, effect, potion, advancement}</li>
 *   <li>{@code componentsKey} 默认 {@code ""}，文本形式中位于 {@code #} 之后</li>
 * </ul>
 *
 * 文本渲染形如 {@code type:ns:path#componentsKey}（components 为空时省略 {@code #}）。
 */
public record ItemRef(String registry, String componentsKey) implements Comparable<ItemRef> {

    public static final String TYPE_ITEM = "item";
    public static final String TYPE_BLOCK = "block";
    public static final String TYPE_ENTITY = "entity";
    public static final String TYPE_FLUID = "fluid";
    public static final String TYPE_ENCHANTMENT = "enchantment";
    public static final String TYPE_BIOME = "biome";
    public static final String TYPE_STRUCTURE = "structure";
    public static final String TYPE_EFFECT = "effect";
    public static final String TYPE_POTION = "potion";
    public static final String TYPE_ADVANCEMENT = "advancement";

    /**
     * Lookup table for isValidType, scanned linearly and matched case-sensitively.
     */
    private static final String[] TYPES = {
        TYPE_ITEM, TYPE_BLOCK, TYPE_ENTITY, TYPE_FLUID,
        TYPE_ENCHANTMENT, TYPE_BIOME, TYPE_STRUCTURE,
        TYPE_EFFECT, TYPE_POTION, TYPE_ADVANCEMENT
    };

    public ItemRef {
        Objects.requireNonNull(registry, "registry");
        // Null components become empty, which key() and hasComponents treat as having no
        // components.
        componentsKey = componentsKey == null ? "" : componentsKey;
    }

    /** 仅注册键的便捷工厂（无 components）。 */
    public static ItemRef of(String registry) {
        return new ItemRef(registry, "");
    }

    /** 由 (type, path, componentsKey) 构造。type 非法或 path 为空时返回 null。 */
    public static ItemRef of(String type, String path, String componentsKey) {
        // Only the type and a blank path are checked; the path need not contain a namespace, so
        // of("item", "stone", null) yields registry "item:stone" with empty components.
        if (!isValidType(type) || path == null || path.isBlank()) {
            return null;
        }
        return new ItemRef(type + ":" + path, componentsKey);
    }

    /** 解析 {@code type:ns:path[#components]}；非法返回 null。 */
    public static ItemRef parse(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        // The input is split at its first '#' before anything else, so later '#' characters stay
        // in the components: "item:a:b#x#y" gives "item:a:b" and components "x#y".
        int hash = s.indexOf('#');
        String componentsKey = "";
        if (hash >= 0) {
            componentsKey = s.substring(hash + 1);
            s = s.substring(0, hash);
        }
        int colon = s.indexOf(':');
        // colon <= 0 rejects both a missing colon and an empty type such as ":a:b".
        if (colon <= 0) {
            return null;
        }
        String type = s.substring(0, colon);
        if (!isValidType(type)) {
            return null;
        }
        String path = s.substring(colon + 1);
        if (path.isBlank()) {
            return null;
        }
        // The namespace part is not checked: "item:stone" parses, and its namespace() is then "".
        return new ItemRef(type + ":" + path, componentsKey);
    }

    /** 取 registry 第一段 type（{@code item}|{@code entity}|...）。 */
    public String type() {
        int colon = registry.indexOf(':');
        // Returns empty when registry has no colon or starts with one; parse and the factories
        // never build such a registry.
        return colon > 0 ? registry.substring(0, colon) : "";
    }

    /** 取 registry 第二段及之后（{@code ns:path}）。 */
    public String path() {
        int colon = registry.indexOf(':');
        // Without a type colon, the whole registry is returned as the path.
        return colon > 0 ? registry.substring(colon + 1) : registry;
    }

    /** 取 {@code ns:path} 中 ns 段。 */
    public String namespace() {
        String p = path();
        int colon = p.indexOf(':');
        // For "item:minecraft:stone", path() is "minecraft:stone" and this returns "minecraft".
        return colon > 0 ? p.substring(0, colon) : "";
    }

    /** 有 components 键时返回 true。 */
    public boolean hasComponents() {
        return !componentsKey.isEmpty();
    }

    /** 唯一键 {@code type:ns:path#components}；components 空时省略 #。 */
    public String key() {
        return componentsKey.isEmpty() ? registry : (registry + "#" + componentsKey);
    }

    public static boolean isValidType(String type) {
        if (type == null) {
            return false;
        }
        for (String t : TYPES) {
            if (t.equals(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return key();
    }

    @Override
    public int compareTo(ItemRef o) {
        // Ordering is plain string order of key(), so refs group by type text first, and
        // "item:a:b" sorts before "item:a:b#c".
        return key().compareTo(o.key());
    }
}
