/*
 * Server-side entry point that registers the server config, builds a baked snapshot of it, and
 * ties cloud storage and permissions to the running server. The config is baked at construction,
 * again when the server starts, and again on each reload of this mod's server spec. A failed early
 * bake is only logged, because the start-up bake tries again. Server start attaches cloud storage
 * and installs a permission service built from the config. Server stop detaches storage, and a
 * reload also broadcasts the new config through the current server.
 */
package com.brirotra.dondong;

import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.common.cloud.RulesPackets;
import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;
import com.brirotra.dondong.core.permission.LeiPermissions;
import com.brirotra.dondong.core.permission.VanillaPermissionService;
import com.brirotra.dondong.lei.inject.TagInjection;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * 主类（服务端侧：服务器配置 / 云存储 / 权限）。
 */
@Mod("lazy_enough_items")
public class LazyEnoughItems {
    public static final String MODID = "lazy_enough_items";
    public static final Logger LOGGER = LogUtils.getLogger();

    public LazyEnoughItems(IEventBus modEventBus, ModContainer modContainer) {
        // 注册服务器配置，挂上标签注入装配器，并立即预烘一次快照。
        modContainer.registerConfig(ModConfig.Type.SERVER, LeiServerConfigSpec.SPEC);
        // This is registered before the bake() call below, so the tag-injection parser is already
        // in place for the very first bake.
        LeiServerConfigSpec.registerTagInjectionAssembler(
                (enabled, lines) -> com.brirotra.dondong.lei.inject.TagInjection.parse(enabled, lines));
        try {
            LeiServerConfigSpec.bake();
        } catch (RuntimeException e) {
            // 预烘失败只记日志；服务器启动时会再烘一次
            LOGGER.warn("[LEI] 服务器配置预烘焙失败（将由 ServerStarting 再试）", e);
        }
    }

    @EventBusSubscriber(modid = MODID)
    public static final class ServerEvents {
        private ServerEvents() {}

        /**
         * Baking comes before the permission service is built, so the service is built from config
         * read after this bake.
         */
        @SubscribeEvent
        public static void onServerStarting(ServerStartingEvent event) {
            // 用当前生效的服务器配置烘焙缓存
            LeiServerConfigSpec.bake();
            // 绑定云存储到当前服务器
            CloudStorage.attach(event.getServer());
            // 权限接口（默认实现 {@link VanillaPermissionService}）
            LeiPermissions.set(new VanillaPermissionService(LeiServerConfig.get()));
        }

        @SubscribeEvent
        public static void onServerStopping(ServerStoppingEvent event) {
            // This is the only teardown on stop; the permission service installed at start is left
            // as it is.
            CloudStorage.detach(); // 解绑云存储
        }
    }

    @EventBusSubscriber(modid = MODID)
    public static final class ConfigEvents {
        private ConfigEvents() {}

        @SubscribeEvent
        public static void onConfigReload(net.neoforged.fml.event.config.ModConfigEvent.Reloading event) {
            // Reloading fires for any config of the mod, so only the server spec is handled here;
            // the client spec has its own handler in the client entry class.
            if (event.getConfig().getSpec() == LeiServerConfigSpec.SPEC) {
                // 与 ServerEvents.onServerStarting 同样烘焙
                LeiServerConfigSpec.bake();
                // 配置热重载 → 向当前服务器广播新配置
                RulesPackets.broadcastConfig(
                        net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer());
            }
        }
    }
}
