/*
 * Holds one client-side receiver that packet handlers look up to hand over synced cloud data; the
 * client installs it with set, and handlers fetch it with get. The field is volatile, so a sink
 * set on one thread is visible to handlers running on another, and get returns null until set is
 * called.
 */
package com.brirotra.dondong.common.cloud;

import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/** 客户端接收同步数据的注册口：客户端注册实现，S2C 接收器经本类把数据交给它。 */
public final class CloudSyncClientBridge {
    private CloudSyncClientBridge() {}
    private static volatile ICloudSyncClientSink sink;
    /**
     * Replaces any earlier sink; passing null clears it.
     */
    public static void set(ICloudSyncClientSink s) { sink = s; }
    public static ICloudSyncClientSink get() { return sink; }

    /**
     * Each method receives one kind of server-to-client payload, already decoded into these cloud
     * types.
     */
    public interface ICloudSyncClientSink {
        /** S2C 捕获列表全量分片入站。 */
        void onCaptureSync(List<CloudData.CaptureEntry> captures, int total, int page, List<Integer> shardIndices);
        /** S2C 捕获列表增量入站：新增/变更项、删去项的档案键及各项下标。 */
        void onCaptureDelta(long baseVersion, List<CloudData.CaptureEntry> added, List<String> removedKeys, int total, int shard, List<Integer> shardIndices);
        /** S2C 梦之匣分页快照入站。 */
        void onCasketPages(CasketPages.Snapshot snap);
        /** S2C 云匣库存入站。 */
        void onCloudSync(List<CloudData.Entry> entries);
        /** S2C 规则集入站。 */
        void onRuleSet(AutoStoreRules.RuleSet ruleSet);
        /** S2C 失货列表入站。 */
        void onDestroyHistory(List<CloudData.Entry> entries, int protectedEnd);
        /** S2C 偏好入站。 */
        void onPrefs(List<RulesPackets.PrefsSyncPayload.Entry> entries);
        /** S2C 模式配置入站。 */
        void onCloudModesConfig(int softLeashRange, boolean fishingChest, int meteorChestRange, int killFishMax);
        /** S2C 服务端配置快照入站（{key→值}）。 */
        void onServerConfigSnapshot(Map<String, Long> authoritative);
        /** S2C 扫描快照入站。 */
        void onScanSnapshot(CloudData.ScanSnapshot snap);
        /** S2C 灵魂罐快照入站。 */
        void onTankSnapshot(CloudData.TankSnapshot snap);
        /** S2C 灵魂罐操作后的手持（carried）物品入站。 */
        void onTankCarried(ItemStack stack);
        /** 调试开关入站。 */
        void onDebugState(boolean debug, boolean trace);
        /** S2C 提示消息入站。 */
        void onToast(String text, int kind);
    }
}
