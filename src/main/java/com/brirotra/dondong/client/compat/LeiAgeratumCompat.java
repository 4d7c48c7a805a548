/*
 * Reads the markdown guide documents that the mod with id ageratum ships under
 * ageratum/<language>, maps item and entity ids to them, and opens one by sending the ageratum
 * command. docs() builds the sorted document list once and caches it. findDocFor builds an item-id
 * index from that list on first use. findDocForEntity reaches the same index through the entity's
 * spawn egg and keeps its own cache, misses included. invalidate() clears all three caches, and
 * nothing else refreshes them. openDoc saves the current screen before sending the command, and
 * tick() must then run each client tick so the saved screen comes back after the guide closes.
 */
package com.brirotra.dondong.client.compat;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.event.LeiGuiEvents;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.common.util.LeiReflect;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.fml.ModList;

public final class LeiAgeratumCompat
{
    /** Resource root of the guide documents. */
    private static final String GUIDE_ROOT = "ageratum";
    /** Language used when a document is missing in the current language. */
    private static final String DEFAULT_LANG = "en_us";

    /**
     * One guide document. path is relative to ageratum/<language> with no .md suffix, e.g.
     * "machines/press", and key() gives namespace/path, the identity used when merging languages.
     */
    public static record Doc(
        String namespace,
        String path,
        String title,
        String navTitle,
        List<String> items)
    {
        public String dir()
        {
            int i = this.path.lastIndexOf('/');
            // For "machines/press" this gives "machines"; a top-level path gives the empty string.
            return i < 0 ? "" : this.path.substring(0, i);
        }

        public String leaf()
        {
            int i = this.path.lastIndexOf('/');
            return i < 0 ? this.path : this.path.substring(i + 1);
        }

        public String fileArgument()
        {
            // The root "index" document is opened with no file argument, which matches openDoc's
            // own mapping of "index".
            return "index".equals(this.path) ? "" : this.path;
        }

        public String key()
        {
            return this.namespace + "/" + this.path;
        }
    }

    /**
     * Null until the first isAvailable call, then holds the answer for the rest of the session;
     * invalidate does not reset it.
     */
    private static Boolean available = null;

    public static boolean isAvailable()
    {
        if (LeiAgeratumCompat.available == null)
        {
            try
            {
                ModList list = ModList.get();
                LeiAgeratumCompat.available = list != null && list.isLoaded("ageratum");
            }
            catch (Throwable t)
            {
                // Any failure while asking the mod list, including linkage errors, counts as
                // unavailable and is reported once.
                LeiReflect.degradeOnce("AgeratumCompat#isAvailable", t.toString());
                LeiAgeratumCompat.available = false;
            }
        }

        return LeiAgeratumCompat.available;
    }

    /**
     * Null means not built yet. An empty list is a valid cached result, so docs() does not rebuild
     * it until invalidate runs.
     */
    private static List<Doc> cachedDocs = null;

    public static void invalidate()
    {
        LeiAgeratumCompat.cachedDocs = null;
        LeiAgeratumCompat.cachedItemIndex = null;
        // entityIndex is final and cleared in place, since its null values mean cached misses and
        // the map itself is never replaced.
        LeiAgeratumCompat.entityIndex.clear();
    }

    /**
     * Item id to the first document, in docs() order, that binds it; built lazily by findDocFor.
     */
    private static Map<net.minecraft.resources.ResourceLocation, Doc> cachedItemIndex = null;

    /**
     * Entity id to document, with null for a known miss; containsKey tells a cached miss from an
     * id not yet seen.
     */
    private static final Map<String, Doc> entityIndex = new java.util.HashMap<>();

    public static List<Doc> docs()
    {
        if (LeiAgeratumCompat.cachedDocs != null) return LeiAgeratumCompat.cachedDocs;

        Minecraft mc = Minecraft.getInstance();

        if (!LeiAgeratumCompat.isAvailable() || mc == null)
        {
            // The empty result is cached too, so later calls return it without touching the
            // resource manager.
            LeiAgeratumCompat.cachedDocs = List.of();
            return LeiAgeratumCompat.cachedDocs;
        }

        // Keyed by namespace/path. collect skips keys already present, so collecting the current
        // language first lets its copy win and English only fills gaps: with zh_cn active, a page
        // in both languages keeps its zh_cn title, and a page only in en_us is still listed.
        Map<String, Doc> merged = new LinkedHashMap<>();

        try
        {
            ResourceManager rm = mc.getResourceManager();
            String lang = LeiLang.langCode();
            LeiAgeratumCompat.collect(rm, lang, merged);

            if (!LeiAgeratumCompat.DEFAULT_LANG.equals(lang))
            {
                LeiAgeratumCompat.collect(rm, LeiAgeratumCompat.DEFAULT_LANG, merged);
            }
        }
        catch (Exception e)
        {
            // A failure midway keeps whatever was merged so far, and that partial list is still
            // cached below.
            LazyEnoughItems.LOGGER.warn("[LEI] 藿香文档清单读取失败: {}", e);
        }

        List<Doc> out = new ArrayList<>(merged.values());
        // Sorting by namespace then path makes the order independent of pack listing order and of
        // which language a document came from.
        out.sort(java.util.Comparator.comparing(Doc::namespace).thenComparing(Doc::path));
        java.util.Set<String> namespaces = new java.util.HashSet<>();

        for (Doc d : out)
        {
            namespaces.add(d.namespace());
        }

        LeiDiag.info("[LEI诊断] 藿香文档：命名空间 {} 个，文档 {} 篇（语言 {}）", namespaces.size(), out.size(), LeiLang.langCode());
        LeiAgeratumCompat.cachedDocs = out;
        return out;
    }

    public static List<Doc> docsOf(String namespace)
    {
        List<Doc> out = new ArrayList<>();

        // Filters the cached list, so the result keeps docs() order; each call returns a fresh
        // list.
        for (Doc d : LeiAgeratumCompat.docs())
        {
            if (d.namespace().equals(namespace)) out.add(d);
        }

        return out;
    }

    /** Adds every markdown document of the given language; documents already present are kept. */
    private static void collect(ResourceManager rm, String lang, Map<String, Doc> out)
    {
        String root = "ageratum/" + lang;
        Map<net.minecraft.resources.ResourceLocation, Resource> found = rm.listResources(root, candidate -> candidate.getPath().endsWith(".md"));
        List<net.minecraft.resources.ResourceLocation> keys = new ArrayList<>(found.keySet());
        // Sorting the ids keeps insertion order into the map deterministic.
        keys.sort(java.util.Comparator.comparing(net.minecraft.resources.ResourceLocation::toString));
        String prefix = root + "/";

        for (net.minecraft.resources.ResourceLocation rl : keys)
        {
            String p = rl.getPath();
            if (!p.startsWith(prefix)) continue;

            // Strips the root prefix and the three-character ".md" suffix:
            // "ageratum/en_us/machines/press.md" becomes "machines/press".
            String rel = p.substring(prefix.length(), p.length() - 3);
            // A file named just ".md" directly under the root leaves nothing and is skipped.
            if (rel.isEmpty()) continue;

            String key = rl.getNamespace() + "/" + rel;
            if (out.containsKey(key)) continue;

            String text = LeiAgeratumCompat.read(found.get(rl));
            Map<String, Object> fm = LeiGuideDocParser.parse(text);
            String title = docDisplayName(LeiGuideDocParser.title(text, fm, rel), rel);
            String nav = LeiGuideDocParser.stringValue(fm.get("navigation.title"));
            // navTitle uses a non-empty navigation.title from the front matter and otherwise falls
            // back to the title.
            out.put(key, new Doc(rl.getNamespace(), rel, title, nav != null && !nav.isEmpty() ? docDisplayName(nav, rel) : title, LeiGuideDocParser.itemValues(fm)));
        }
    }

    /** Falls back to the prettified path when the name is empty or CJK text under a non-Chinese language. */
    private static String docDisplayName(String name, String rel)
    {
        if (name == null || name.isEmpty()) return LeiLang.prettifyToken(rel, true);

        if (!LeiLang.isChinese() && LeiLang.hasCjk(name)) return LeiLang.prettifyToken(rel, true);

        return name;
    }

    private static String read(Resource resource)
    {
        if (resource == null) return "";

        try (InputStream in = resource.open())
        {
            // Reads the whole file as UTF-8; a failure yields "", so the document is still listed
            // with a title taken from its path.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            LeiReflect.degradeOnce("AgeratumCompat#read", e.toString());
            return "";
        }
    }

    public static Doc findDocFor(ItemStack stack)
    {
        // Returns null for a null or empty stack, when the mod is absent, or when no document
        // binds the item.
        if (stack == null || stack.isEmpty() || !LeiAgeratumCompat.isAvailable()) return null;

        if (LeiAgeratumCompat.cachedItemIndex == null)
        {
            Map<net.minecraft.resources.ResourceLocation, Doc> index = new java.util.HashMap<>();

            for (Doc d : LeiAgeratumCompat.docs())
            {
                for (String raw : d.items())
                {
                    // Any {...} or [...] suffix is cut off, so "minecraft:stone{x:1}" indexes as
                    // minecraft:stone; ids that fail to parse are dropped.
                    String rawId = LeiGuideDocParser.bindingItemId(raw);
                    net.minecraft.resources.ResourceLocation id = rawId == null ? null : net.minecraft.resources.ResourceLocation.tryParse(rawId);
                    // putIfAbsent lets the earliest document in sorted order keep an item that
                    // several documents bind.
                    if (id != null) index.putIfAbsent(id, d);
                }
            }

            LeiAgeratumCompat.cachedItemIndex = index;
        }

        return LeiAgeratumCompat.cachedItemIndex.get(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /** Resolves an entity to a document through its spawn egg; results, including misses, are cached. */
    public static Doc findDocForEntity(String entityId)
    {
        if (entityId == null || !LeiAgeratumCompat.isAvailable()) return null;

        // containsKey rather than a null check, so cached misses return at once.
        if (LeiAgeratumCompat.entityIndex.containsKey(entityId)) return LeiAgeratumCompat.entityIndex.get(entityId);

        Doc found = null;

        try
        {
            net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(entityId);
            net.minecraft.world.entity.EntityType<?> type = rl == null ? null : (net.minecraft.world.entity.EntityType)net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(rl);
            net.minecraft.world.item.SpawnEggItem egg = type == null ? null : net.minecraft.world.item.SpawnEggItem.byId(type);

            // Only entities with a spawn egg can match; the egg is then looked up like any other
            // item.
            if (egg != null) found = LeiAgeratumCompat.findDocFor(new ItemStack(egg));
        }
        catch (Exception ignored)
        {
            LeiReflect.degradeOnce("AgeratumCompat#findDocForEntity", ignored.toString());
        }

        // Stored even when null or after an exception, so a failing id is not retried until
        // invalidate.
        LeiAgeratumCompat.entityIndex.put(entityId, found);
        return found;
    }

    public static boolean openDoc(Doc doc)
    {
        return doc != null && LeiAgeratumCompat.openDoc(doc.namespace(), doc.fileArgument());
    }

    public static boolean openDoc(String namespace, String fileArgument)
    {
        Minecraft mc = Minecraft.getInstance();

        // A connected player is required because the guide opens through a command sent over the
        // player's connection.
        if (!LeiAgeratumCompat.isAvailable() || namespace == null || namespace.isEmpty() || mc == null || mc.player == null || mc.player.connection == null) return false;

        String arg = fileArgument == null ? "" : fileArgument.trim();
        if ("index".equals(arg)) arg = "";

        String command = LeiGuideDocParser.command(namespace, arg);

        try
        {
            // Saves the current screen before the command replaces it; resetting guideSeen and the
            // 40-tick budget restarts tick()'s wait for the guide screen.
            LeiGuiEvents.ScreenRestore.begin(mc);
            LeiAgeratumCompat.guideSeen = false;
            LeiAgeratumCompat.giveUpTicks = 40;
            mc.player.connection.sendCommand(command);
            LeiGuiEvents.ScreenRestore.restoreMouse(mc);
            LeiDiag.info("[LEI诊断] 藿香跳转：{}", command);
            return true;
        }
        catch (Exception e)
        {
            // Disarms the restore so tick() does not wait on a screen change that will not come.
            LeiGuiEvents.ScreenRestore.setRestoreOnClose(false);
            LazyEnoughItems.LOGGER.warn("[LEI] 打开藿香文档失败 {}: {}", command, e);
            return false;
        }
    }

    /**
     * Set by tick() once any screen other than the saved one shows, which is taken as the guide
     * having opened.
     */
    private static boolean guideSeen = false;

    /**
     * Ticks left to wait for the guide screen; counted down only while guideSeen is false.
     */
    private static int giveUpTicks = 0;

    private static final int GIVE_UP_TICKS = 40;

    /**
     * Reopens the saved screen once the guide screen opened by openDoc has been closed;
     * gives up when no guide screen appears in time.
     */
    public static void tick()
    {
        // Does nothing unless openDoc armed a restore.
        if (!LeiGuiEvents.ScreenRestore.isRestoreOnClose()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        if (mc.screen != null && mc.screen != LeiGuiEvents.ScreenRestore.savedScreen())
        {
            LeiAgeratumCompat.guideSeen = true;
            return;
        }

        // The saved screen is already showing, so there is nothing left to restore.
        if (mc.screen == LeiGuiEvents.ScreenRestore.savedScreen())
        {
            LeiGuiEvents.ScreenRestore.setRestoreOnClose(false);
            return;
        }

        if (!LeiAgeratumCompat.guideSeen)
        {
            // Starting from 40, the 40th tick with no screen disarms, about two seconds at 20
            // ticks per second.
            if (--LeiAgeratumCompat.giveUpTicks > 0) return;

            LeiGuiEvents.ScreenRestore.setRestoreOnClose(false);
            return;
        }

        // Reached only with no screen open after the guide was seen, meaning the guide was closed,
        // so the saved screen is reopened.
        LeiGuiEvents.ScreenRestore.setRestoreOnClose(false);

        if (LeiGuiEvents.ScreenRestore.savedScreen() != null && mc.player != null)
        {
            mc.setScreen(LeiGuiEvents.ScreenRestore.savedScreen());
            LeiGuiEvents.ScreenRestore.restoreMouse(mc);
        }
    }

    private LeiAgeratumCompat()
    {
    }
}
