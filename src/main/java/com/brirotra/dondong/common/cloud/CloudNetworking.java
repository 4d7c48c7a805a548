/*
 * Registers every cloud payload channel through one shared registrar and sends each logging-in
 * server player their stored state in a fixed order. The data packets go first: rules, casket
 * pages, preferences, destroy history, sync and debug state. The config packet goes last, so the
 * client's copies are filled before the features that save them are switched on.
 */
package com.brirotra.dondong.common.cloud;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 云系统网络总入口：注册全部云通道，并在玩家登录时把客户端需要的状态一次推齐。
 *
 * <p>通道标记为 optional：对端没有 LEI 时连接照常建立，客户端进入降级模式
 * （{@code LeiServerState} 以 {@link CloudPackets#SYNC_ID} 探测）。
 */
@EventBusSubscriber(modid = "lazy_enough_items")
public final class CloudNetworking {

    private CloudNetworking() {}

    /** 处理器上下文里的服务端玩家；客户端一侧或非服务端玩家返回 null。 */
    public static ServerPlayer player(IPayloadContext ctx) {
        // Returns null when the sender is not a server player; every server-bound handler in
        // TankPackets checks for that null and drops the packet.
        return ctx.player() instanceof ServerPlayer sp ? sp : null;
    }

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // 可选通道：对端未注册时不阻断连接（降级模式）
        PayloadRegistrar registrar = event.registrar("1").optional();
        CloudPackets.register(registrar);
        RulesPackets.register(registrar);
        CasketPackets.register(registrar);
        CapturePackets.register(registrar);
        DebugPackets.register(registrar);
        StructurePackets.register(registrar);
        TankPackets.register(registrar);
    }

    /**
     * 登录即推送：规则与匣藏分页先到，客户端的本地副本先被服务端数据填上；
     * 之后才下发配置（casketEnabled / 模式掩码），存储与模式卡片此时才可用，
     * 所以任何一次 save 都不会把空白规则或空白分页传上去覆盖服务端存档。
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        RulesPackets.sendRulesToPlayer(sp);
        CasketPackets.sendCasketPagesToPlayer(sp);
        RulesPackets.sendPrefsToPlayer(sp);
        RulesPackets.sendDestroyHistoryToPlayer(sp);
        CloudPackets.sendSync(sp);
        DebugPackets.sendStateTo(sp);
        // Last: the config switches the client's storage and mode cards on, after their data is
        // already in place.
        RulesPackets.sendConfigToPlayer(sp);
    }
}
