/*
 * Saves the game's key bindings to a text file of key_<mapping>:<key> lines and puts them back
 * later. save writes one line for every mapping in the client options, using each key's save
 * string. load parses the lines into a map by mapping name, then walks the current mappings and
 * sets each one whose saved key differs. The key lookup is rebuilt once at the end, and only when
 * at least one mapping changed.
 */
package com.brirotra.dondong.client.state;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

/**
 * 按键页（LeiKeysView）改过的键位，持久化到 {@code config/lazy_enough_items/keybinds.txt}。
 * 每行 {@code key_<映射名>:<键名>}（同原版 options.txt 的键位行），登录时按映射名重新套用。
 */
public final class LeiKeybindsStore {

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("lazy_enough_items").resolve("keybinds.txt");
    private static final String PREFIX = "key_";

    private LeiKeybindsStore() {}

    /** 读文件并把记下的键套回同名映射；有改动才重建键表。 */
    public static void load() {
        String text = LeiJsonIo.read(FILE);
        // No file means nothing was ever rebound here, so the current bindings stay.
        if (text == null) return;
        Map<String, String> saved = new LinkedHashMap<>();
        for (String line : text.split("\\R")) {
            line = line.trim();
            if (!line.startsWith(PREFIX)) continue;
            // Mapping names and key names contain no ':', so the first one splits the line.
            int colon = line.indexOf(':');
            // Skips lines with an empty mapping name or key: in "key_:x" the colon is at index 4,
            // equal to the prefix length, and in "key_jump:" it is the last character.
            if (colon <= PREFIX.length() || colon == line.length() - 1) continue;
            saved.put(line.substring(PREFIX.length(), colon), line.substring(colon + 1));
        }
        Minecraft mc = Minecraft.getInstance();
        if (saved.isEmpty() || mc == null || mc.options == null || mc.options.keyMappings == null) return;
        int changed = 0;
        for (KeyMapping km : mc.options.keyMappings) {
            String name = saved.get(km.getName());
            // Mappings missing from the file, or already on the saved key, are left alone and not
            // counted.
            if (name == null || name.equals(km.saveString())) continue;
            InputConstants.Key key;
            try {
                key = InputConstants.getKey(name);
            } catch (IllegalArgumentException e) {
                // An unknown key name (e.g. a line edited by hand) leaves that mapping as it is.
                LazyEnoughItems.LOGGER.warn("[LEI] 键位 {} 的键名无法识别: {}", km.getName(), name);
                continue;
            }
            km.setKey(key);
            changed++;
        }
        if (changed > 0) {
            // Rebuilds the key-to-mapping lookup once after the loop, so the new keys take effect
            // without a rebuild per mapping.
            KeyMapping.resetMapping();
            LazyEnoughItems.LOGGER.info("[LEI] 已恢复 {} 个键位: {}", changed, FILE);
        }
    }

    /** 把全部映射当前的键按映射名写盘（改键后调用）。 */
    public static void save() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null || mc.options.keyMappings == null) return;
        StringBuilder sb = new StringBuilder();
        for (KeyMapping km : mc.options.keyMappings) {
            sb.append(PREFIX).append(km.getName()).append(':').append(km.saveString()).append('\n');
        }
        if (!LeiJsonIo.write(FILE, sb.toString())) {
            LazyEnoughItems.LOGGER.warn("[LEI] 键位保存失败: {}", FILE);
        }
    }
}
