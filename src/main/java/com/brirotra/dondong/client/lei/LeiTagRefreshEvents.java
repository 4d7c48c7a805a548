/*
 * Listens for tag reloads and drops the client recipe index, so recipe lookups are rebuilt against
 * the new tags, then writes a diagnostic line.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * 标签更新后清理客户端配方缓存，使标签变更立即生效。
 *
 * <p>监听 {@link TagsUpdatedEvent}，统一委托 {@link LeiClientCaches#invalidateRecipeIndex()}。</p>
 *
 * <p>清理异常记日志后返回，不向外抛出。</p>
 */
@EventBusSubscriber(
        modid = "lazy_enough_items")
public final class LeiTagRefreshEvents {

    private LeiTagRefreshEvents() {
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // 标签更新监听绝不抛出，不影响其它监听器。
        try {
            LeiClientCaches.invalidateRecipeIndex();
            // Logged only after invalidation succeeds, since a failure jumps straight to the
            // warning.
            logCacheReset();
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 标签更新后清理客户端缓存失败：{}", t.toString());
        }
    }

    /** 记录缓存失效（诊断日志）。 */
    private static void logCacheReset() {
        LeiDiag.info("[LEI] 标签已更新，客户端配方缓存（扩展/兜底/倒排索引）已失效重建");
    }
}
