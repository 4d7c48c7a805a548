/*
 * Forwards each structure packet from the common bridge to the client search index, the structure
 * detail view, or the vanilla codex data, and keeps no state of its own.
 */
package com.brirotra.dondong;

import com.brirotra.dondong.client.codex.LeiStructureDetailView;
import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.common.cloud.StructureClientBridge;

import java.util.List;
import java.util.Map;

/**
 * 结构注册的 sink —— 把收包分发给 {@code LeiSearchIndex} / {@code LeiStructureDetailView}。
 * 放这里是为了让 gui 包只在客户端加载（服务端专用时不加载它）。
 */
public final class LeiStructureClientSink implements StructureClientBridge.IStructureClientSink {
    @Override public void onStructureItems(Map<String, List<String>> itemToStructures) {
        LeiSearchIndex.fillStructureCache(itemToStructures);
    }

    @Override public void onVoxels(String structureKey, List<int[]> voxels) {
        // Voxels arrive as int arrays keyed by structure; voxels keyed by template id come through
        // the separate template handler below.
        LeiStructureDetailView.applyVoxels(structureKey, voxels);
    }

    @Override public void onTemplates(String structureKey, List<String> templateIds) {
        LeiStructureDetailView.applyTemplates(structureKey, templateIds);
    }

    @Override public void onStructureList(List<String> structureIds) {
        // The number of structure ids is logged before they are added to the codex data, which
        // shows on the client how many arrived.
        com.brirotra.dondong.LazyEnoughItems.LOGGER.info("[LEI索引] 客户端收到结构清单 {} 个结构", structureIds.size());
        VanillaCodexData.addModStructures(structureIds);
    }

    @Override public void onTemplateVoxels(String templateId, List<int[]> voxels) {
        LeiStructureDetailView.applyTemplateVoxels(templateId, voxels);
    }
}
