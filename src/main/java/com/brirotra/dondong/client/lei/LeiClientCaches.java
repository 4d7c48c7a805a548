/*
 * Groups the client-side resets into named bundles so each reload path can clear the caches and
 * session state it affects with one call. Every method simply forwards to static invalidate,
 * clearSession or close methods on other classes, and the class keeps no state of its own. The
 * world, recipe-index, authority and session groups only clear state. rebuildMeta is separate, so
 * a caller wanting fresh metadata calls it after the clearing it needs.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.client.codex.CodexTopicWords;
import com.brirotra.dondong.client.codex.vanilla.GameplayCodexData;
import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.compat.LeiAgeratumCompat;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.compat.ModSearchAliases;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.brirotra.dondong.client.storage.DataBackpack;
import com.brirotra.dondong.client.storage.LeiCaptureView;
import com.brirotra.dondong.client.storage.LeiCasket;
import com.brirotra.dondong.client.storage.LeiCloudConfigView;
import com.brirotra.dondong.client.storage.LeiCloudModesView;
import com.brirotra.dondong.client.storage.LeiDestroyView;
import com.brirotra.dondong.client.storage.LeiPrefsStore;
import com.brirotra.dondong.client.storage.LeiRules;
import com.brirotra.dondong.client.storage.LeiScanView;
import com.brirotra.dondong.client.storage.LeiTankView;

/**
 * 客户端子系统的缓存/状态"重置清单"：各 reload 入口统一调用本类的静态方法，
 * 新增缓存只需在这里加一行。
 */
public final class LeiClientCaches {
    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private LeiClientCaches() {}

    /** 世界相关缓存。 */
    public static void invalidateWorld() {
        LeiPatchouliCompat.invalidateBooks();
        LeiAgeratumCompat.invalidate();
        LeiSearchIndex.invalidateWorldCaches();
        GameplayCodexData.invalidate();
        ModSearchAliases.invalidate();
        CodexTopicWords.invalidate();
        LeiDictionaryLoader.invalidate();
        LeiModJsonSource.invalidate();
        LeiItemFamilies.invalidate();
        LeiOreDict.invalidate();
        LeiScanView.invalidateTextCaches();
        // Config cards are cleared here and again in invalidateSession, so either trigger drops
        // them.
        LeiCloudConfigView.invalidateCards();
    }

    /** 配方索引缓存。 */
    public static void invalidateRecipeIndex() {
        // Recipe-derived caches only; callers changing recipes but not worlds can use this alone.
        LeiIngredientExpander.invalidate();
        LeiRecipeFallback.invalidate();
        LeiRecipeCache.invalidate();
    }

    /** 权威/元数据缓存。 */
    public static void invalidateAuthority() {
        // Engine state is cleared before the authority store, in this order.
        LeiMetaEngine.invalidate();
        LeiAuthorityStore.invalidate();
    }

    /** 会话缓存（登入/登出时清理）。 */
    public static void invalidateSession() {
        // Called on login and logout so data from one session does not carry into the next.
        DataBackpack.clearSession();
        LeiCasket.clearSession();
        LeiDestroyView.clearSession();
        LeiScanView.clearSession();
        LeiTankView.clearSession();
        LeiCaptureView.clearSession();
        LeiCloudModesView.clearSession();
        LeiPrefsStore.clearSession();
        LeiRules.clearSession();
        LeiCloudConfigView.invalidateCards();
        VanillaCodexData.clearSession();
        // The meta edit view is closed here rather than cleared, unlike the other session entries.
        LeiMetaEditView.close();
        LeiObservation.clearSession();
    }

    /** 重建元数据。 */
    public static void rebuildMeta() {
        // Rebuild is kept apart from invalidateAuthority, which only clears the engine.
        LeiMetaEngine.rebuild();
    }
}
