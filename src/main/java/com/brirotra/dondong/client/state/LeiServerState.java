package com.brirotra.dondong.client.state;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.cloud.CloudPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.ConnectionProtocol;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * 客户端侧「对端是否安装 LEI」状态。
 *
 * <p>进服时探测对端是否在 PLAY 阶段注册了 LEI 同步通道
 * （{@link com.brirotra.dondong.common.cloud.CloudPackets#SYNC_ID}）：
 * 命中 → {@link #serverHasLei()} = true；
 * 未命中 → {@link #isDegraded()} = true（降级模式）。
 *
 * <h3>契约</h3>
 * <ul>
 *   <li>{@link #detectOnLogin()} 进服时调用，通过 {@code NetworkRegistry#hasChannel} 探测对端通道。</li>
 *   <li>{@link #reset()} 登出时调用，清空避免脏值。</li>
 *   <li>单机模式（{@code mc.hasSingleplayerServer()}）内嵌服务器等于本端 mod 已加载，恒视为 true。</li>
 * </ul>
 */
public final class LeiServerState {

    private LeiServerState() {}

    /** null=未知（未探测/未进服），true=对端有 LEI，false=对端无 LEI（降级模式）。 */
    private static Boolean serverHasLei = null;

    /** 进服时调用：探测对端能力。 */
    public static void detectOnLogin() {
        Minecraft mc = Minecraft.getInstance();
        // An integrated server counts as having the mod even on LAN, so no channel check is made.
        if (mc.hasSingleplayerServer()) {
            // 单机内嵌服务器等于本端 mod 已加载
            serverHasLei = Boolean.TRUE;
            return;
        }
        ClientPacketListener conn = mc.getConnection();
        if (conn == null) {
            // No connection is recorded as false (degraded), not as unknown.
            serverHasLei = Boolean.FALSE;
            return;
        }
        boolean ok = false;
        try {
            ok = NetworkRegistry.hasChannel(conn.getConnection(),
                    ConnectionProtocol.PLAY, CloudPackets.SYNC_ID);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 服务器能力检测失败，按未装降级: {}", t);
            ok = false;
        }
        serverHasLei = ok;
        if (ok) {
            LazyEnoughItems.LOGGER.info("[LEI] 服务器已安装 LEI：云匣等服务器权威功能可用");
        } else {
            LazyEnoughItems.LOGGER.info("[LEI] 服务器未安装 LEI：进入降级模式（云匣/工具禁用，纯客户端功能保留）");
        }
    }

    /** 登出后清空避免脏值。 */
    public static void reset() {
        serverHasLei = null;
    }

    /** 对端是否安装 LEI。 */
    public static boolean serverHasLei() {
        // Unknown (null) reads as false, so features stay disabled until detection runs.
        return serverHasLei != null && serverHasLei;
    }

    /** 当前是否处于降级模式。 */
    public static boolean isDegraded() {
        // Before detection or after reset, the client counts as degraded.
        return !serverHasLei();
    }
}
