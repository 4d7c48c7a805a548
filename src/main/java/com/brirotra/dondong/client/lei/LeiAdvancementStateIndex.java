/*
 * Lists advancement refs for each of the five lei:advancement state and type tags from the
 * client's live AdvancementTree, and merges them with static candidates. Completion comes from
 * MIRROR, which refsByTag refills on every call by re-registering LISTENER through setListener and
 * recording the progress callbacks received during that call. An order-independent XOR signature
 * of those callbacks, together with a tree generation bumped by structural listener events and the
 * tree's node count, decides whether the cached enumeration is reused or rebuilt. refsByTag holds
 * the MIRROR lock while it syncs, enumerates and reads the cache.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.lei.data.ItemRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.resources.ResourceLocation;

/**
 * 运行时进度标签索引：以客户端官方进度树为准，按 {@code lei:advancement/*} 状态/类型标签枚举进度引用。
 * 完成态来自经 {@link ClientAdvancements.Listener} 回放得到的进度镜像。
 * 镜像签名或树世代/大小变化时重新枚举，否则复用缓存；{@link ClientAdvancements} 实例替换时清空镜像。
 * 结果为已排序的不可变列表，并与静态候选合并。
 */
final class LeiAdvancementStateIndex {

    /** 进度镜像：进度 id → 最近一次回放得到的进度对象。 */
    private static final Map<ResourceLocation, AdvancementProgress> MIRROR = new HashMap<>();
    /**
     * The ClientAdvancements instance LISTENER was last attached to. When sync sees a different
     * instance, MIRROR and cached are reset.
     */
    private static ClientAdvancements bound;
    /** 正在通过 {@code setListener} 回放——期间不标记树变化。 */
    private static boolean replaying;
    /** 上次回放的条目数与累积签名。 */
    private static int replayed;
    /**
     * Both values are reset at the start of each replay and accumulated by
     * onUpdateAdvancementProgress.
     */
    private static long replayedSignature;
    /** 树世代：进度增删/清空时递增，枚举见此变化则强制重建。 */
    private static int treeGeneration;

    /**
     * Result of the last enumeration; null forces the next refsByTag to rebuild.
     */
    private static Cached cached;

    /** 某一镜像状态下各标签对应的进度引用（不可变）。 */
    private record Cached(long signature, int generation, int treeSize,
                          List<ItemRef> completed, List<ItemRef> incomplete, List<ItemRef> task,
                          List<ItemRef> goal, List<ItemRef> challenge) {
        /**
         * Returns null for any other tag. withRuntimeRefs lets only these five tags through to
         * refsByTag.
         */
        List<ItemRef> of(String tag) {
            if (LeiAdvancementMeta.TAG_COMPLETED.equals(tag)) {
                return completed;
            }
            if (LeiAdvancementMeta.TAG_INCOMPLETE.equals(tag)) {
                return incomplete;
            }
            if (LeiAdvancementMeta.TAG_TASK.equals(tag)) {
                return task;
            }
            if (LeiAdvancementMeta.TAG_GOAL.equals(tag)) {
                return goal;
            }
            if (LeiAdvancementMeta.TAG_CHALLENGE.equals(tag)) {
                return challenge;
            }
            return null;
        }
    }

    private LeiAdvancementStateIndex() {
    }

    /**
     * 返回带某状态/类型标签的进度引用与静态候选的合并结果；
     * 无连接或出错时退回静态候选。
     */
    static Collection<ItemRef> refsByTag(String tag, Collection<ItemRef> staticRefs) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getConnection() == null || mc.getConnection().getAdvancements() == null) {
                return staticRefs;
            }
            ClientAdvancements ca = mc.getConnection().getAdvancements();
            synchronized (MIRROR) {
                // Sync runs before the tree is read, so the signature compared below reflects the
                // progress replayed on this call.
                long signature = sync(ca);
                AdvancementTree tree = ca.getTree();
                int treeSize = tree == null ? 0 : tree.nodes().size();
                Cached hit = cached;
                // A change in any one of signature, generation or node count causes a full
                // re-enumeration; otherwise the immutable lists are shared across calls.
                if (hit == null || hit.signature() != signature || hit.generation() != treeGeneration
                        || hit.treeSize() != treeSize) {
                    hit = enumerate(tree, signature, treeGeneration, treeSize);
                    cached = hit;
                }
                return merge(staticRefs, hit.of(tag));
            }
        } catch (Throwable t) {
            // Errors are logged once per signature through the same deduplicated logger as
            // LeiAdvancementMeta, and the static candidates are returned.
            LeiAdvancementMeta.degrade("运行时进度标签反查失败", t);
            return staticRefs;
        }
    }

    /** 绑定监听器并回放进度以刷新镜像，返回镜像签名。 */
    private static long sync(ClientAdvancements ca) {
        // Identity comparison: a new ClientAdvancements instance means the mirror's entries came
        // from the old one, so they are dropped before replaying.
        if (bound != ca) {
            MIRROR.clear();
            bound = ca;
            cached = null;
        }
        replay(ca);
        // replayed counts callbacks from this replay only. If MIRROR holds, say, 10 ids but only 8
        // were replayed, the extra 2 are leftovers: the mirror is cleared and replayed again,
        // giving 8 and 8.
        if (replayed != MIRROR.size()) {
            // 回放条数与镜像大小不符：镜像含残留条目，清空后重新回放
            MIRROR.clear();
            cached = null;
            replay(ca);
        }
        return replayedSignature;
    }

    private static void replay(ClientAdvancements ca) {
        // The counters must be reset before each replay because the listener only ever adds to
        // them.
        replayed = 0;
        replayedSignature = 0L;
        // While this flag is set, structural callbacks triggered by setListener neither bump
        // treeGeneration nor clear MIRROR. The finally block resets the flag even when setListener
        // throws.
        replaying = true;
        try {
            ca.setListener(LISTENER);
        } finally {
            replaying = false;
        }
    }

    private static Cached enumerate(AdvancementTree tree, long signature, int generation, int treeSize) {
        List<ItemRef> completed = new ArrayList<>();
        List<ItemRef> incomplete = new ArrayList<>();
        List<ItemRef> task = new ArrayList<>();
        List<ItemRef> goal = new ArrayList<>();
        List<ItemRef> challenge = new ArrayList<>();
        if (tree != null) {
            for (AdvancementNode node : tree.nodes()) {
                // Display-less nodes appear in none of the five lists, which matches typeTagOf
                // giving them no type tag.
                if (node == null || node.advancement() == null || node.advancement().display().isEmpty()) {
                    continue;
                }
                ResourceLocation id = node.holder().id();
                // Same anchor form that isAdvancement accepts, e.g.
                // "advancement:minecraft:story/root".
                ItemRef ref = ItemRef.of("advancement:" + id);
                // 完成态取自回放镜像
                AdvancementProgress progress = MIRROR.get(id);
                // An id with no mirrored progress is listed as incomplete.
                if (progress != null && progress.isDone()) {
                    completed.add(ref);
                } else {
                    incomplete.add(ref);
                }
                // Any type other than GOAL or CHALLENGE is listed under task.
                switch (node.advancement().display().get().getType()) {
                    case GOAL -> goal.add(ref);
                    case CHALLENGE -> challenge.add(ref);
                    default -> task.add(ref);
                }
            }
        }
        // sort(null) uses ItemRef's natural ordering, so each list has a stable order across
        // rebuilds.
        completed.sort(null);
        incomplete.sort(null);
        task.sort(null);
        goal.sort(null);
        challenge.sort(null);
        return new Cached(signature, generation, treeSize, List.copyOf(completed), List.copyOf(incomplete),
                List.copyOf(task), List.copyOf(goal), List.copyOf(challenge));
    }

    private static Collection<ItemRef> merge(Collection<ItemRef> staticRefs, List<ItemRef> stateRefs) {
        // With no static candidates, the cached immutable list is returned as is, without copying.
        if (staticRefs == null || staticRefs.isEmpty()) {
            return stateRefs;
        }
        if (stateRefs.isEmpty()) {
            return staticRefs;
        }
        // The TreeSet removes duplicates by natural ordering and keeps the merged result sorted;
        // the copy makes it immutable.
        TreeSet<ItemRef> out = new TreeSet<>(staticRefs);
        out.addAll(stateRefs);
        return List.copyOf(out);
    }

    /** 树结构变化（增删根/任务）时递增世代（回放期间除外），{@link #refsByTag} 下次必重枚举。 */
    private static void changed() {
        // The check skips callbacks fired during a replay; structural events at other times force
        // refsByTag to rebuild on its next call.
        if (!replaying) {
            treeGeneration++;
        }
    }

    /** 从镜像移除被删除的节点。 */
    private static void forget(AdvancementNode node) {
        // Only the mirror entry is dropped. The generation bump from the caller makes the next
        // lookup re-enumerate.
        if (node != null && node.holder() != null) {
            MIRROR.remove(node.holder().id());
        }
    }

    /** 挂到 {@link ClientAdvancements#setListener} 上的监听器：设置时回放的进度写入镜像，树变化时递增世代。 */
    private static final ClientAdvancements.Listener LISTENER = new ClientAdvancements.Listener() {
        @Override
        public void onUpdateAdvancementProgress(AdvancementNode node, AdvancementProgress progress) {
            // Ignored callbacks do not count toward replayed, so a skipped entry never inflates
            // the count compared in sync.
            if (node == null || node.holder() == null || progress == null) {
                return;
            }
            ResourceLocation id = node.holder().id();
            MIRROR.put(id, progress);
            replayed++;
            // Each entry contributes (id hash × constant) XOR (identity hash of the progress ×
            // constant). Because identity hash is used, a new progress object for the same id
            // changes the signature even when its content is equal, and because XOR is used, the
            // order of callbacks does not matter.
            replayedSignature ^= id.hashCode() * 0x9E3779B97F4A7C15L
                    ^ System.identityHashCode(progress) * 0xC2B2AE3D27D4EB4FL;
        }

        // Tab selection affects neither the mirror nor the cache.
        @Override
        public void onSelectedTabChanged(AdvancementHolder tab) {
        }

        @Override
        public void onAddAdvancementRoot(AdvancementNode node) {
            changed();
        }

        @Override
        public void onRemoveAdvancementRoot(AdvancementNode node) {
            changed();
            // The generation is bumped before the node is forgotten; both steps stay tied to the
            // same removal.
            forget(node);
        }

        @Override
        public void onAddAdvancementTask(AdvancementNode node) {
            changed();
        }

        @Override
        public void onRemoveAdvancementTask(AdvancementNode node) {
            changed();
            forget(node);
        }

        @Override
        public void onAdvancementsCleared() {
            // Clears during a replay are ignored so the mirror being filled is not wiped; other
            // clears empty it and force a rebuild.
            if (!replaying) {
                treeGeneration++;
                MIRROR.clear();
            }
        }
    };
}
