/*
 * Client-only entry point that wires up all client UI at load time. It registers each screen and
 * installs one navigation coordinator behind three panel capability slots. It also plugs the
 * structure and cloud sinks into the two common bridges so that server pushes reach client views.
 * After that it loads locally persisted state and player metadata, and registers the tag lookup,
 * the client config spec and a config-screen factory. A nested subscriber reapplies local
 * preferences whenever the client spec reloads.
 */
package com.brirotra.dondong;

import com.brirotra.dondong.client.codex.LeiCodexView;
import com.brirotra.dondong.client.lei.LeiPlayerMetaStore;
import com.brirotra.dondong.client.lei.LeiTagLookup;
import com.brirotra.dondong.client.panel.LeiCloud;
import com.brirotra.dondong.client.panel.LeiCodex;
import com.brirotra.dondong.client.panel.LeiNav;
import com.brirotra.dondong.client.panel.LeiPanelEntries;
import com.brirotra.dondong.client.recipe.LeiRecipeView;
import com.brirotra.dondong.client.state.LeiStateStore;
import com.brirotra.dondong.client.storage.LeiCaptureView;
import com.brirotra.dondong.client.storage.LeiCasketView;
import com.brirotra.dondong.client.storage.LeiClientSettingsView;
import com.brirotra.dondong.client.storage.LeiCloudConfigView;
import com.brirotra.dondong.client.storage.LeiDestroyView;
import com.brirotra.dondong.client.storage.LeiPrefsStore;
import com.brirotra.dondong.client.storage.LeiRulesView;
import com.brirotra.dondong.client.storage.LeiScanView;
import com.brirotra.dondong.client.storage.LeiServerConfigView;
import com.brirotra.dondong.client.storage.LeiStorageView;
import com.brirotra.dondong.client.storage.LeiTankView;
import com.brirotra.dondong.client.workshop.LeiTagEditView;
import com.brirotra.dondong.client.workshop.LeiWorkshopView;
import com.brirotra.dondong.common.cloud.CloudSyncClientBridge;
import com.brirotra.dondong.common.cloud.StructureClientBridge;
import com.brirotra.dondong.core.config.LeiClientConfigSpec;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * 客户端入口（只在 Dist.CLIENT 加载，安全引用客户端代码）。
 *
 * 模块化分层（客户端）：
 *   1. 图鉴 {@code client.codex.*} → 入口 {@code LeiCodexView}
 *   2. 工坊 {@code client.workshop.*} → 入口 {@code LeiWorkshopView}
 *   3. 配方 {@code client.recipe.*} → 入口 {@code LeiRecipeView}
 *   4. 仓储 {@code client.storage.*} → 入口 {@code LeiStorageView}
 *   5. {@code client.panel.*}   → 面板能力入口 {@code LeiNav} / {@code LeiCodex} / {@code LeiCloud}
 */
@Mod(value = "lazy_enough_items", dist = Dist.CLIENT)
public class LazyEnoughItemsClient {
    public LazyEnoughItemsClient(ModContainer container) {
        // 注册各客户端界面
        LeiWorkshopView.register();  // 工坊
        LeiTagEditView.register();   // 物品标签编辑面板
        LeiRecipeView.register();    // 配方查询
        LeiStorageView.register();   // 仓储中心
        LeiRulesView.register();     // 自动存取规则
        LeiCloudConfigView.register(); // 云功能配置
        LeiCasketView.register();    // 分页仓储
        LeiScanView.register();      // 扫描
        LeiTankView.register();      // 流体罐
        LeiCaptureView.register();   // 实体捕获
        LeiDestroyView.register();   // 销毁
        LeiClientSettingsView.register(); // 客户端设置
        LeiServerConfigView.register(); // 服务器环境
        LeiCodexView.register();     // 图鉴
        // NavCoordinator 实现三个能力接口（导航 / 图鉴状态 / 数据背包），同一实例装到三个入口。
        NavCoordinator nav = new NavCoordinator();
        com.brirotra.dondong.client.panel.LeiNav.set(nav);     // 导航能力
        com.brirotra.dondong.client.panel.LeiCodex.set(nav);   // 图鉴状态能力
        com.brirotra.dondong.client.panel.LeiCloud.set(nav);   // 数据背包能力
        // This runs after the three set calls, so all three capabilities are installed by the time
        // the panel entries are initialised.
        com.brirotra.dondong.client.panel.LeiPanelEntries.init();
        // 结构收包 sink 装到 bridge
        StructureClientBridge.set(new LeiStructureClientSink());
        // 云系统收包 sink 装到 CloudSyncClientBridge
        CloudSyncClientBridge.set(new CloudSyncClientSink());
        // 本地持久化状态读取
        com.brirotra.dondong.client.state.LeiStateStore.load();
        // Player metadata is read right after persisted state; both are loaded once, when the mod
        // is constructed.
        com.brirotra.dondong.client.lei.LeiPlayerMetaStore.load();
        com.brirotra.dondong.client.lei.LeiTagLookup.register();
        // 客户端自用配置（可在配置界面编辑）
        container.registerConfig(ModConfig.Type.CLIENT, com.brirotra.dondong.core.config.LeiClientConfigSpec.SPEC);
        // The factory returns the generic configuration screen for this mod's configs, which
        // includes the client spec registered just above.
        net.neoforged.fml.ModLoadingContext.get().registerExtensionPoint(
                IConfigScreenFactory.class,
                () -> (mc, parent) -> new ConfigurationScreen(mc, parent));
    }

    /** 客户端配置重载 → 应用客户端本地偏好。 */
    @net.neoforged.fml.common.EventBusSubscriber(modid = "lazy_enough_items")
    public static final class ClientConfigEvents {
        private ClientConfigEvents() {}

        @net.neoforged.bus.api.SubscribeEvent
        public static void onConfigReload(net.neoforged.fml.event.config.ModConfigEvent.Reloading event) {
            // Only reloads of the client spec apply local preferences; reloads of the server spec
            // are handled in the server entry class.
            if (event.getConfig().getSpec() == com.brirotra.dondong.core.config.LeiClientConfigSpec.SPEC) {
                com.brirotra.dondong.client.storage.LeiPrefsStore.applyClientLocal();
            }
        }
    }
}
