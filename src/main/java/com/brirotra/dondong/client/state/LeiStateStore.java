package com.brirotra.dondong.client.state;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.panel.LeiPanelService;
import com.brirotra.dondong.common.io.LeiJsonIo;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 面板状态（{@link LeiState}）的读写，持久化到 {@code config/lazy_enough_items/state.json}。
 * 读取在客户端构造时一次；写入由面板每次改动与关游戏时触发。
 */
public final class LeiStateStore {

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("lazy_enough_items").resolve("state.json");

    /** 上次写盘的内容：内容未变时跳过写盘（save 在每次面板改动时都会被调用）。 */
    private static String lastWritten;

    private LeiStateStore() {}

    public static void load() {
        LeiState s = LeiJsonIo.read(FILE, json -> LeiJsonIo.GSON.fromJson(json, LeiState.class));
        // 无文件 / 坏文件 → 什么都不应用：新 LeiState 的 bindPanel / suggestEnabled 缺省为 false，
        // 而 LeiUiPrefs 的缺省是 true，套一份空白快照会把它们关掉。
        if (s == null) {
            return;
        }
        // The result of the format check is ignored, as in the sibling stores: known fields are
        // still read.
        LeiJsonIo.versionSupported(s.formatVersion, FILE);
        // A file from a newer UI may give the collections and preferences meanings this build
        // does not know, so only the panel geometry is taken from it. Older files (including 0,
        // written before uiVersion existed) are handled by the legacy branches of applySnapshot.
        if (!LeiJsonIo.versionSupported(s.uiVersion, LeiState.UI_VERSION, FILE)) {
            // Returning here skips applySnapshot entirely, so collections and preferences keep
            // their current values.
            LeiPanelService.applyGeometry(s);
            return;
        }
        LeiPanelService.applySnapshot(s);
    }

    public static void save() {
        LeiState s = LeiPanelService.takeSnapshot();
        // Stamped on every save so the next load can tell which UI version wrote the file.
        s.uiVersion = LeiState.UI_VERSION;
        String json = LeiJsonIo.GSON.toJson(s);
        if (json.equals(lastWritten)) {
            return;
        }
        // lastWritten starts null, so the first save always writes. It is set only after a
        // successful write, so a failed save is retried on the next call even if the content is
        // unchanged.
        if (LeiJsonIo.write(FILE, json)) {
            lastWritten = json;
        } else {
            LazyEnoughItems.LOGGER.warn("[LEI] 面板状态保存失败: {}", FILE);
        }
    }
}
