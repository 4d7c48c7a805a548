/*
 * Server-side lifecycle hooks subscribed through the event bus annotation. On server start, tag
 * lookup registration, authority loading, metadata rebuild and injection refresh run in that
 * order, each in its own try so one failure does not block the rest. A data pack reload rebuilds
 * metadata and requests an injection refresh, which is deferred through injectionCountdown;
 * onServerTick counts it down and, at zero, refreshes and, if tags were rebuilt, broadcasts
 * authority data and applies the fast path. Stopping clears the cached stores and the countdown.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "lazy_enough_items")
public final class LeiServerMetaEvents {

    /**
     * -1 means nothing is scheduled, a positive value is ticks left, and 0 means the last
     * scheduled refresh has already run.
     */
    private static volatile int injectionCountdown = -1;

    private LeiServerMetaEvents() {
    }

    // 多次请求合并为一次，倒计时取较大的 tick 数
    public static void scheduleInjectionRefresh(int ticks) {
        // Requests are clamped to at least one tick and only raise the countdown: with 5 pending,
        // a request for 3 keeps 5 and a request for 10 makes it 10.
        int t = Math.max(1, ticks);
        if (injectionCountdown < 0 || t > injectionCountdown) {
            injectionCountdown = t;
        }
    }

    /**
     * Both 0 and -1 read as idle.
     */
    public static boolean hasPendingInjectionRefresh() {
        return injectionCountdown > 0;
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            LeiTagLookup.register();
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 标签查询 API 注册失败（已跳过）: {}", t.toString());
        }
        try {
            LeiAuthorityStore.loadServerSide(event.getServer());
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 权威声明加载失败（已跳过）: {}", t.toString());
        }
        try {
            LeiMetaEngine.rebuild();
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 服务端元数据重建失败（已跳过）: {}", t.toString());
        }
        try {
            LeiTagInjectionPack.refreshServerSide(event.getServer());
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 服务端注入刷新失败（已跳过）: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {

        event.addListener((ResourceManagerReloadListener) rm -> {
            try {
                LeiMetaEngine.rebuild();

                // The tag refresh is not run inside the listener; it waits for the next server
                // tick.
                scheduleInjectionRefresh(1);
            } catch (Throwable t) {
                LazyEnoughItems.LOGGER.warn("[LEI] 数据包重载后重建失败（已跳过）: {}",
                        t.toString());
            }
        });
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // A countdown of 1 fires on the next tick; 3 fires on the third tick after scheduling.
        int left = injectionCountdown;
        if (left <= 0) {
            return;
        }
        left--;
        injectionCountdown = left;
        if (left > 0) {
            return;
        }
        try {

            boolean reloaded = LeiTagInjectionPack.refreshServerSide(event.getServer());
            LazyEnoughItems.LOGGER.info("[LEI] 注入刷新（合并后执行）：{}",
                    reloaded ? "已按新内容重建游戏 Tag" : "内容无变化");
            // Authority broadcast and the fast path run only when refreshServerSide reports the
            // tags were rebuilt.
            if (reloaded) {
                LeiAuthoritySync.broadcast(event.getServer());

                LeiTagInjectionPack.applyFastPath(event.getServer());
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 注入刷新失败（已跳过）: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        try {
            LeiMetaEngine.invalidate();
            LeiAuthorityStore.invalidate();
            // Resetting to -1 stops a pending refresh from firing after the server stops; it runs
            // after both invalidations.
            injectionCountdown = -1;
        } catch (Throwable ignored) {

            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
    }
}
