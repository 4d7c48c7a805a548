/*
 * Adds completion-state and type tags to the static tag set of advancement anchors on the client,
 * and answers reverse lookups by those tags. withState returns the static set for anything that is
 * not a component-free "advancement:" ref or not on the client dist; otherwise clientWithState
 * reads the current progress object and, only when no type tag is present yet, looks one up in the
 * advancement tree. The merged set is cached per ref key, reused while the progress object is
 * identical, and the whole cache is cleared when LeiMetaEngine.revision() changes. withRuntimeRefs
 * hands the five lei:advancement tags to LeiAdvancementStateIndex. Any failure goes through
 * degrade and yields the static set.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.codex.LeiAdvancementTreeView;
import com.brirotra.dondong.lei.data.ItemRef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * 进度状态标签合并：按客户端当前进度，把完成态（完成/未完成）与类型标签合并进静态标签集。
 *
 * <p>只处理无组件的进度锚点；其余引用原样返回静态集。
 *
 * <p><b>稳健性</b>：任何读取/解析进度失败都直接返回原清单（{@code staticTags}），不抛出；
 * 异常按签名去重后单次告警。
 */
final class LeiAdvancementMeta {

    /**
     * These five strings are also read by LeiAdvancementStateIndex.Cached.of, so a change here
     * alters both the tags put on entries and the reverse lookup by tag.
     */
    static final String TAG_COMPLETED = "lei:advancement/completed";
    static final String TAG_INCOMPLETE = "lei:advancement/incomplete";
    static final String TAG_TASK = "lei:advancement/task";
    static final String TAG_GOAL = "lei:advancement/goal";
    static final String TAG_CHALLENGE = "lei:advancement/challenge";
    /**
     * Shared singleton sets let merge return the state tag alone, with no allocation, when there
     * is nothing else to add.
     */
    private static final Set<String> COMPLETED = Set.of(TAG_COMPLETED);
    private static final Set<String> INCOMPLETE = Set.of(TAG_INCOMPLETE);

    /** 进度锚点前缀。 */
    private static final String ANCHOR_PREFIX = "advancement:";

    /** 合并缓存条目：进度对象（按身份比较）→ 合并后的标签集。 */
    private record Cached(AdvancementProgress progress, Set<String> tags) {
    }

    /**
     * Keyed by ItemRef.key(). All reads and writes happen inside synchronized(CACHE), and that
     * lock also guards cachedRevision.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();
    /**
     * There is no per-entry eviction: once the map holds this many entries it is emptied
     * completely before the next insert.
     */
    private static final int MAX_CACHE_ENTRIES = 8192;
    /** 上次缓存所绑定的标签版本——版本变则缓存清空。 */
    private static long cachedRevision = -1L;

    private LeiAdvancementMeta() {
    }

    /**
     * 对进度条目（无组件）把完成态与类型标签合并进 {@code staticTags}，返回新的不可变集合。
     *
     * @param ref        物品引用（非进度则原样返回）
     * @param staticTags 静态索引给出的标签
     * @return 合并后的集合，或原集合（非进度/非客户端/无连接/异常）
     */
    static Set<String> withState(ItemRef ref, Set<String> staticTags) {
        // A null ref also takes this branch, so staticTags is returned as given, even when it is
        // null.
        if (!isAdvancement(ref)) {
            return staticTags;
        }
        // On any non-client dist the static tags come back unchanged, so clientWithState and its
        // Minecraft calls run only on the client.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return staticTags;
        }
        return clientWithState(ref, staticTags);
    }

    private static boolean isAdvancement(ItemRef ref) {
        return ref != null && !ref.hasComponents() && ref.registry().startsWith(ANCHOR_PREFIX);
    }

    /**
     * 无客户端连接或进度数据时直接返回静态集。
     * 缓存按 {@link ItemRef#key} 记录进度对象；进度对象未变则复用，变化才重建。
     */
    private static Set<String> clientWithState(ItemRef ref, Set<String> staticTags) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getConnection() == null || mc.getConnection().getAdvancements() == null) {
                return staticTags;
            }
            // A null progress is not rejected here; merge treats it as incomplete.
            AdvancementProgress progress = LeiAdvancementTreeView.progress(ref.path());
            // The tree lookup is skipped when the static tags already carry task, goal or
            // challenge; typeTagOf may still return null, in which case no type tag is added.
            String type = hasType(staticTags) ? null : typeTagOf(mc, ref.path());
            long revision = LeiMetaEngine.revision();
            synchronized (CACHE) {
                if (cachedRevision != revision) {
                    CACHE.clear();
                    cachedRevision = revision;
                }
                Cached hit = CACHE.get(ref.key());
                // The hit test compares only the progress reference. staticTags and type are not
                // part of the key, so within one revision the set built on the first call is
                // returned until a different progress instance appears.
                if (hit != null && hit.progress() == progress) {
                    return hit.tags();
                }
                Set<String> tags = merge(staticTags, progress, type);
                // Checked before put, so the map never grows past MAX_CACHE_ENTRIES entries.
                if (CACHE.size() >= MAX_CACHE_ENTRIES) {
                    CACHE.clear();
                }
                CACHE.put(ref.key(), new Cached(progress, tags));
                return tags;
            }
        } catch (Throwable t) {
            // Throwable is caught so that even errors fall back to the static tags; degrade logs
            // each distinct failure only once.
            degrade("完成状态标签查询失败", t);
            return staticTags;
        }
    }

    /**
     * 按状态/类型标签反查运行时进度引用，并与静态候选合并。
     * 非进度状态/类型标签或非客户端时原样返回静态集。
     */
    static Collection<ItemRef> withRuntimeRefs(String tag, Collection<ItemRef> staticRefs) {
        // Every other tag, including a null one, skips the runtime lookup entirely.
        if (!TAG_COMPLETED.equals(tag) && !TAG_INCOMPLETE.equals(tag)
                && !TAG_TASK.equals(tag) && !TAG_GOAL.equals(tag) && !TAG_CHALLENGE.equals(tag)) {
            return staticRefs;
        }
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return staticRefs;
        }
        return LeiAdvancementStateIndex.refsByTag(tag, staticRefs);
    }

    private static boolean hasType(Set<String> tags) {
        return tags != null && (tags.contains(TAG_TASK) || tags.contains(TAG_GOAL) || tags.contains(TAG_CHALLENGE));
    }

    private static String typeTagOf(Minecraft mc, String id) {
        try {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            AdvancementTree tree = mc.getConnection().getAdvancements().getTree();
            AdvancementNode node = tree != null && rl != null ? tree.get(rl) : null;
            // An advancement with no display gets no type tag, and the caller keeps its static
            // tags without one.
            if (node == null || node.advancement() == null || node.advancement().display().isEmpty()) {
                return null;
            }
            // The tag is built from the display type's serialized name, e.g. a GOAL display gives
            // "lei:advancement/goal", which matches TAG_GOAL.
            return "lei:advancement/" + node.advancement().display().get().getType().getSerializedName();
        } catch (Throwable t) {
            degrade("类型轴补位查询失败", t);
            return null;
        }
    }

    private static Set<String> merge(Set<String> staticTags, AdvancementProgress progress, String typeTag) {
        // Exactly one of the two state tags is always added. Missing progress counts as
        // incomplete.
        Set<String> state = progress != null && progress.isDone() ? COMPLETED : INCOMPLETE;
        boolean addType = typeTag != null && !hasType(staticTags);
        // Example: with empty staticTags and a null typeTag, a finished advancement gets the
        // shared COMPLETED set back.
        if (!addType && (staticTags == null || staticTags.isEmpty())) {
            return state;
        }
        // Room for the static tags plus the type and state tags. Insertion order is static, then
        // type, then state: {"a"} with type goal and done gives [a, lei:advancement/goal,
        // lei:advancement/completed].
        Set<String> out = new LinkedHashSet<>((staticTags == null ? 0 : staticTags.size()) + 2);
        if (staticTags != null) {
            out.addAll(staticTags);
        }
        if (addType) {
            out.add(typeTag);
        }
        out.addAll(state);
        return Collections.unmodifiableSet(out);
    }

    /** 去重降级日志（不记堆栈）；按签名去重，最多记录 16 条。 */
    private static final Set<String> DEGRADED = new LinkedHashSet<>();

    static void degrade(String where, Throwable cause) {
        // The key includes the message, so the same exception class with different messages counts
        // as different signatures.
        String key = where + " | " + cause.getClass().getName() + ":" + cause.getMessage();
        synchronized (DEGRADED) {
            // After 16 distinct keys nothing more is logged; a repeated key is never logged again.
            // The warn call runs outside the lock.
            if (DEGRADED.size() >= 16 || !DEGRADED.add(key)) {
                return;
            }
        }
        LazyEnoughItems.LOGGER.warn("[LEI降级] 进度{}，已跳过：{}", where, key);
    }
}
