/*
 * Hands each server push that arrives through the common client bridge to one client-side view or
 * store for that kind of message. Every handler is a direct static call, and the sink itself keeps
 * no state. Four handlers do more after applying the data. The inventory sync then processes craft
 * refills that were waiting for it. The rule set, cloud-mode config and debug-state handlers then
 * invalidate the config cards so those cards redraw from the new values. Keeping these view calls
 * here leaves the common bridge free of client-only classes.
 */
package com.brirotra.dondong;

import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.state.LeiServerConfigMirror;
import com.brirotra.dondong.client.storage.DataBackpack;
import com.brirotra.dondong.client.storage.LeiCaptureView;
import com.brirotra.dondong.client.storage.LeiCasket;
import com.brirotra.dondong.client.storage.LeiCloudConfigView;
import com.brirotra.dondong.client.storage.LeiCloudModesView;
import com.brirotra.dondong.client.storage.LeiCraftView;
import com.brirotra.dondong.client.storage.LeiDestroyView;
import com.brirotra.dondong.client.storage.LeiPrefsStore;
import com.brirotra.dondong.client.storage.LeiRules;
import com.brirotra.dondong.client.storage.LeiScanView;
import com.brirotra.dondong.client.storage.LeiTankView;
import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CasketPages;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudSyncClientBridge;
import com.brirotra.dondong.common.cloud.RulesPackets;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 云系统 UI 的 sink —— 把服务器推送分发给各 {@code LeiXxxView}（存储面板、分区开关、挖掘史、
 * 扫描、捕获等）。
 *
 * 装在 common {@link CloudSyncClientBridge} 上，这些 gui 渲染类因此只在客户端加载
 * （对齐结构 {@link LeiStructureClientSink}）。
 */
public final class CloudSyncClientSink implements CloudSyncClientBridge.ICloudSyncClientSink {

    @Override
    public void onCaptureSync(List<CloudData.CaptureEntry> entries, int maxEntries, int range,
                              List<Integer> summoned) {
        // A full capture sync carries no version, unlike the delta below; the entry cap, range and
        // summoned ids come with both kinds of update.
        LeiCaptureView.applySync(entries, maxEntries, range, summoned);
    }

    @Override
    public void onCaptureDelta(long version, List<CloudData.CaptureEntry> upserts,
                               List<String> removedKeys, int maxEntries, int range, List<Integer> summoned) {
        // The delta carries a version, the entries to add or replace, and the keys to remove,
        // along with the same cap, range and summoned list as a full sync.
        LeiCaptureView.applyDelta(version, upserts, removedKeys, maxEntries, range, summoned);
    }

    @Override
    public void onCasketPages(com.brirotra.dondong.common.cloud.CasketPages.Snapshot data) {
        LeiCasket.apply(data);
    }

    @Override
    public void onCloudSync(List<CloudData.Entry> entries) {
        // Order matters here: pending craft refills are consumed only after this sync has been
        // applied, so they read the new counts rather than stale ones.
        DataBackpack.applySync(entries);
        // 库存已刷新 → 处理等待中的制作补料
        com.brirotra.dondong.client.storage.LeiCraftView.consumeAwaitingRefill();
    }

    @Override
    public void onRuleSet(AutoStoreRules.RuleSet rules) {
        LeiRules.applyRuleSet(rules);
        // 规则刚下发 → 让配置卡片按新规则刷新
        LeiCloudConfigView.invalidateCards();
    }

    @Override
    public void onDestroyHistory(List<CloudData.Entry> entries, int capacity) {
        // The server sends its destroy history together with its capacity, so the view gets both
        // the entries and the size limit in one call.
        LeiDestroyView.applyServerHistory(entries, capacity);
    }

    @Override
    public void onPrefs(List<RulesPackets.PrefsSyncPayload.Entry> entries) {
        LeiPrefsStore.applySync(entries);
    }

    @Override
    public void onCloudModesConfig(int mask, boolean casketEnabled, int casketMaxPages, int magnetRadius) {
        LeiCloudModesView.applyConfig(mask, casketEnabled, casketMaxPages, magnetRadius);
        LeiCloudConfigView.invalidateCards();  // 分区配置下发后配置卡片按新配置刷新
    }

    @Override
    public void onServerConfigSnapshot(Map<String, Long> values) {
        // Server config arrives as a flat map of names to long values and is mirrored for reading
        // on the client.
        LeiServerConfigMirror.apply(values);
    }

    @Override
    public void onScanSnapshot(CloudData.ScanSnapshot snapshot) {
        LeiScanView.applySnapshot(snapshot);
    }

    @Override
    public void onTankSnapshot(CloudData.TankSnapshot snapshot) {
        LeiTankView.applySnapshot(snapshot);
    }

    @Override
    public void onTankCarried(ItemStack stack) {
        // The carried tank stack comes in its own message, apart from the full tank snapshot
        // above.
        LeiTankView.applyCarried(stack);
    }

    @Override
    public void onToast(String langKey, int count) {
        // The server sends only a language key and a count, and the count is the single format
        // argument, so the text resolves in the client's own language.
        LeiHints.show(Component.translatable(langKey, count));
    }

    @Override
    public void onDebugState(boolean enabled, boolean canDebug) {
        // Both flags are passed on: whether debugging is on, and whether this player may debug.
        com.brirotra.dondong.client.debug.LeiDebugMode.onState(enabled, canDebug);
        LeiCloudConfigView.invalidateCards();  // 调试态刚变 → 配置卡片实时刷新
    }
}
