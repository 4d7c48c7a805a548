package com.brirotra.dondong.client.compat;

import com.brirotra.dondong.client.panel.LeiLang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.fml.ModList;

/**
 * 模组的异语别名，供模组按钮检索：界面只显示一种语言的模组名，这里补上另一语言（尤其中文）的叫法。
 * <ul>
 *   <li>模组显示名当作语言键，在另一语言表里的译名（{@link LeiLang#otherName}）；</li>
 *   <li>非中文界面下被隐藏的中文显示名本身；</li>
 *   <li>该模组创造栏标签页标题：另一语言的译名，中文界面下还有当前（中文）标题。</li>
 * </ul>
 * 别名按模组惰性收集，换语言或世界重载（{@link #invalidate()}）后重建。
 */
public final class ModSearchAliases {

    /** modId → 归一化后的别名。 */
    private static final Map<String, List<String>> ALIASES = new HashMap<>();
    /** ALIASES 建表时的界面语言。 */
    private static String aliasLang = "";

    /**
     * Static helpers only.
     */
    private ModSearchAliases() {}

    /**
     * Synchronized together with aliasesOf, so a clear cannot interleave with computeIfAbsent.
     */
    public static synchronized void invalidate() {
        ALIASES.clear();
        aliasLang = "";
    }

    /** 检索词是否命中该模组的某个异语别名（忽略大小写，子串匹配）。 */
    public static boolean hits(String query, String modId) {
        // The query goes through the same normalization as the aliases. For example, "Iron_Chest"
        // hits the alias "iron chest".
        if (query == null || modId == null || modId.isEmpty()) return false;
        String q = norm(query);
        if (q.isEmpty()) return false;
        for (String alias : aliasesOf(modId)) {
            if (alias.contains(q)) return true;
        }
        return false;
    }

    private static synchronized List<String> aliasesOf(String modId) {
        String lang = LeiLang.langCode();
        // The aliases depend on the UI language (what counts as "the other language"), so a
        // language change drops the whole table.
        if (!lang.equals(aliasLang)) {
            ALIASES.clear();
            aliasLang = lang;
        }
        // collect runs at most once per mod and language. Its result is cached even when it is
        // empty or was cut short by a failure.
        return ALIASES.computeIfAbsent(modId, ModSearchAliases::collect);
    }

    private static List<String> collect(String modId) {
        List<String> out = new ArrayList<>();
        boolean chinese = LeiLang.isChinese();
        try {
            ModList mods = ModList.get();
            String displayName = mods == null ? null
                    : mods.getModContainerById(modId).map(c -> c.getModInfo().getDisplayName()).orElse(null);
            if (displayName != null && !displayName.isEmpty()) {
                add(out, LeiLang.otherName(displayName));
                // LeiItemSource.modDisplayName hides CJK names outside a Chinese UI; they still
                // count as an alias here.
                if (!chinese && LeiLang.hasCjk(displayName)) add(out, displayName);
            }
            for (CreativeModeTab tab : CreativeModeTabs.allTabs()) {
                ResourceLocation key = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
                // Tabs without a registry key count as vanilla, as in LeiItemSource.modIdOf.
                String ns = key == null ? "minecraft" : key.getNamespace();
                if (!ns.equals(modId)) continue;
                Component title = tab.getDisplayName();
                if (title == null) continue;
                if (title.getContents() instanceof TranslatableContents tc) add(out, LeiLang.otherName(tc.getKey()));
                // The current title is added only in a Chinese UI, because otherwise it is already
                // the visible language.
                if (chinese) add(out, title.getString());
            }
        } catch (Throwable t) {
            // A failure while reading mod info or tabs leaves whatever was collected so far.
            org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI降级] 模组别名收集失败 {}: {}", modId, t.toString());
        }
        return out;
    }

    private static void add(List<String> out, String alias) {
        String n = norm(alias);
        // Duplicates are detected after normalization, and empty aliases are dropped.
        if (!n.isEmpty() && !out.contains(n)) out.add(n);
    }

    /** 同检索归一化：小写、'_' 转空格、合并空白。 */
    private static String norm(String s) {
        if (s == null) return "";
        // Example: "  Applied_Energistics  2 " becomes "applied energistics 2".
        return s.toLowerCase(Locale.ROOT).replace('_', ' ').replaceAll("\\s+", " ").trim();
    }
}
