/*
 * Mirrors each registry's tags into the sink as "tag:"-prefixed names attached to their member
 * entries, and offers helpers that classify tag strings and check registry membership. load takes
 * the running server's registries and calls mirror for eight registry types in a fixed order.
 * mirror turns each tag-to-members listing into member-to-tags sets before calling sink.addTags.
 * Shared maps collect counts for a dev-only summary. Without a server nothing is mirrored, and
 * registryHas answers true whenever it cannot check.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.core.environment.LeiEnvironment;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.source.MetaSink;
import com.brirotra.dondong.lei.source.MetaSource;
import com.mojang.datafixers.util.Pair;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

/**
 * <b>原生 Tag 镜像元数据源</b>：把各注册表的标签快照为 {@code tag:<namespace>:<path>}，
 * 按成员条目登记到 sink。
 *
 * <p>本类仅用公开 API 枚举注册表 Tag，不反射。</p>
 *
 * <p>服务器经 {@link ServerLifecycleHooks#getCurrentServer()} 获取；无服务器时不镜像。</p>
 */
public final class LeiNativeMetaSource implements MetaSource {

    /** 镜像 tag 前缀。 */
    public static final String TAG_PREFIX = "tag:";

    @Override public String id() { return "native"; }

    @Override public MetaEntry.SourceKind kind() { return MetaEntry.SourceKind.NATIVE; }

    @Override public int priority() { return MetaSource.defaultPriority(MetaEntry.SourceKind.NATIVE); }

    @Override
    public void load(MetaSink sink) {
        // serverRegistryAccess returns null both when no server is running and when fetching it
        // throws.
        RegistryAccess access = serverRegistryAccess();
        if (access == null) return; // 无服务器（纯客户端未连接）→ 不镜像
        // 各主体注册表皆「可选」：手动解析而非 registryOrThrow——不存在的注册表
        // 在此处定点降级跳过，不让整个原生镜像失败。
        // 逐类统计，一行呈现覆盖全貌。
        Map<String, Integer> anchors = new LinkedHashMap<>();
        // anchors maps each type to the number of distinct member ids that received tags. tagNames
        // gathers mirrored names across all types, so a tag id present in both the item and block
        // registries counts once.
        Set<String> tagNames = new LinkedHashSet<>();
        mirror(sink, "item", registryOr(access, Registries.ITEM), anchors, tagNames);
        mirror(sink, "block", registryOr(access, Registries.BLOCK), anchors, tagNames);
        mirror(sink, "entity", registryOr(access, Registries.ENTITY_TYPE), anchors, tagNames);
        mirror(sink, "fluid", registryOr(access, Registries.FLUID), anchors, tagNames);
        mirror(sink, "enchantment", registryOr(access, Registries.ENCHANTMENT), anchors, tagNames);
        mirror(sink, "biome", registryOr(access, Registries.BIOME), anchors, tagNames);
        mirror(sink, "structure", registryOr(access, Registries.STRUCTURE), anchors, tagNames);
        mirror(sink, "effect", registryOr(access, Registries.MOB_EFFECT), anchors, tagNames);
        logMirrorSummary(anchors, tagNames);
    }

    /** 原生 Tag 镜像的摘要：一行总览覆盖全类。仅 dev。 */
    private static void logMirrorSummary(Map<String, Integer> anchors, Set<String> tagNames) {
        if (!LeiEnvironment.isDev()) return;
        // The middle count sums the per-type values: item=3 and block=2 give 5, listed as "item=3
        // block=2"; with no types the fallback text is shown.
        LoggerFactory.getLogger("LEI").info(
                "[LEI索引] 原生 Tag 镜像：{} 个标签名 / {} 个主体（{}）",
                tagNames.size(),
                anchors.values().stream().mapToInt(Integer::intValue).sum(),
                anchors.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                        .reduce((a, b) -> a + " " + b).orElse("无"));
    }

    /** 安全解析某注册表；缺失/不可用返回 null（不抛）。 */
    private static <T> Registry<T> registryOr(RegistryAccess access, ResourceKey<Registry<T>> key) {
        // An absent Optional becomes null, which mirror treats as "skip this type".
        return access.registry(key).orElse(null);
    }

    /** 安全取服务器注册表；无服务器返回 null。 */
    public static RegistryAccess serverRegistryAccess() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            return server == null ? null : server.registryAccess();
        } catch (Throwable t) {
            // 取服务器失败按无服务器处理，并记录降级
            LeiReflect.degradeOnce("LeiNativeMetaSource.serverRegistryAccess", t.toString());
            return null;
        }
    }

    /** 把某注册表的 Tag 快照登记进 sink，并把计数/标签名累入调用方供摘要。 */
    @SuppressWarnings("unchecked")
    private static <T> void mirror(MetaSink sink, String type, Registry<T> registry,
                                   Map<String, Integer> anchors, Set<String> tagNames) {
        // 注册表不可用：定点跳过这一类，不影响其余锚点。
        if (registry == null) {
            LeiReflect.degradeOnce("LeiNativeMetaSource.mirror " + type, "注册表不可用，已跳过该锚点（其余锚点照常）");
            return;
        }
        try {
            // Registry.getTags() 返回 Stream<Pair<TagKey, HolderSet.Named>>。
            Map<String, Set<String>> byRef = new LinkedHashMap<>();
            for (Iterator<Pair<TagKey<T>, HolderSet.Named<T>>> it = registry.getTags().iterator(); it.hasNext();) {
                Pair<TagKey<T>, HolderSet.Named<T>> pair = it.next();
                String tagId;
                try {
                    // The tag location in namespace:path form, so the mirrored name looks like
                    // "tag:minecraft:logs".
                    tagId = pair.getFirst().location().toString();
                } catch (RuntimeException e) {
                    // 单个 tag 键解析失败不丢整个锚点；诊断降级让问题可见
                    LeiReflect.degradeOnce("[LEI] 原生 Tag 镜像 tagId 解析失败（跳过）", e.getClass().getSimpleName());
                    continue;
                }
                String mirror = TAG_PREFIX + tagId;
                HolderSet.Named<T> holders = pair.getSecond();
                if (holders == null) continue;
                // The name is recorded before its members are checked, so a tag whose members are
                // all skipped still counts in tagNames.
                tagNames.add(mirror);
                for (Holder<T> holder : holders) {
                    try {
                        T value = holder.value();
                        // 跳过空值与空气
                        if (value == null || value.equals(Items.AIR)) continue;
                        ResourceLocation rl = registry.getKey(value);
                        if (rl == null) continue;
                        // Inverts tag to members: each member id collects every tag that lists it,
                        // in encounter order, and a repeated tag collapses in the set.
                        byRef.computeIfAbsent(rl.toString(), k -> new LinkedHashSet<>()).add(mirror);
                    } catch (RuntimeException ignored) {
                        LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
                        // 单个 holder 异常不丢整个 tag
                    }
                }
            }
            for (Map.Entry<String, Set<String>> e : byRef.entrySet()) {
                // One addTags call per member id, carrying all of that member's mirrored tags for
                // this registry type.
                sink.addTags(ItemRef.of(type, e.getKey(), ""), e.getValue());
            }
            // A type gets an anchor count only when at least one member was found.
            if (!byRef.isEmpty()) anchors.put(type, byRef.size());
        } catch (RuntimeException e) {
            LeiReflect.degradeOnce("原生 Tag 镜像扫描（" + type + "）", e.toString());
        }
    }

    /** 判定某指针是否为原生镜像 tag。 */
    public static boolean isMirroredTag(String tag) {
        // Prefix check only; a null string is never a mirrored tag.
        return tag != null && tag.startsWith(TAG_PREFIX);
    }

    /** 判定某指针/标签是否为用户定义的 {@code lei:} 逻辑标签（原生镜像用 {@code tag:}）。 */
    public static boolean isLeiTag(String tag) {
        return tag != null && tag.startsWith("lei:");
    }

    /**
     * 注册表确认存在：把 type 映射到对应原版注册表并 containsKey(id)。
     * 未映射类型、无服务器或查询失败一律放行。
     */
    @SuppressWarnings("unchecked")
    public static boolean registryHas(String type, ResourceLocation id) {
        // Null arguments return false. An unmapped type, a missing server or a failing lookup
        // return true. For a mapped type, only a successful containsKey can return false: ("item",
        // unregistered id) with a server gives false, while ("recipe", any id) gives true.
        if (type == null || id == null) return false;
        ResourceKey<? extends Registry<?>> key = switch (type) {
            case "item" -> Registries.ITEM;
            case "block" -> Registries.BLOCK;
            case "entity" -> Registries.ENTITY_TYPE;
            case "fluid" -> Registries.FLUID;
            case "enchantment" -> Registries.ENCHANTMENT;
            case "biome" -> Registries.BIOME;
            case "structure" -> Registries.STRUCTURE;
            case "effect" -> Registries.MOB_EFFECT;
            default -> null;
        };
        // 类型未映射：跳过校验，按存在放行；诊断降级让未映射类型可见。
        if (key == null) { LeiReflect.degradeOnce("LeiNativeMetaSource.registryHas unmapped anchor type (no vanilla registry)", type); return true; }
        RegistryAccess access = serverRegistryAccess();
        if (access == null) {
            // 无服务器 → 注册表不可用 → 放行；降级可见
            LeiReflect.degradeOnce("LeiNativeMetaSource.registryHas no server registry",
                    "registry unavailable; existence check passes through, type=" + type);
            return true;
        }
        try {
            // The double cast allows containsKey on a wildcard registry. registryOrThrow throws
            // when the registry is absent, and the catch below turns that into true.
            return ((Registry<Object>) (Registry<?>) access.registryOrThrow(key)).containsKey(id);
        } catch (Throwable t) {
            // 注册表未就绪/查询异常 → 放行并诊断降级
            LeiReflect.degradeOnce("LeiNativeMetaSource.registryHas lookup failed",
                    "existence check passes through: " + t);
            return true;
        }
    }
}
