/*
 * Builds the workshop extension list for handbook documents gathered through LeiAgeratumCompat.
 * items() yields one page per namespace, or a single explanatory view when the compat reports it
 * is unavailable or has no documents. Opening a namespace page calls namespaceItems, which queries
 * that namespace's documents again, turns their directory strings into a Dir tree with buildDir,
 * and renders the tree with dirItems. Each subdirectory page renders its own Dir through a
 * supplier, and each document is an action that opens it. Only the top-level list is cached, in
 * the static cacheSig and cache fields, keyed on language code and refresh stamp.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.client.compat.LeiAgeratumCompat;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 工坊扩展项「藿香手册」：把藿香收集到的各命名空间手册内容，逐级（命名空间 → 目录 →
 * 目录 → 文档）显示为可点击的条目，点叶子文档即经 {@link LeiAgeratumCompat} 打开。
 * 藿香未安装或没有文档时显示一条说明项。列表构建统一做 {@code langCode|refreshStamp/20} 缓存。
 */
public final class LeiAgeratumModule {

    public static final String MODULE_ID = "workshop.ageratum";

    public static void register(List<LeiWorkshopModules.Module> all) {
        // The last argument is a method reference to items, so the list is supplied on demand
        // rather than built here at registration.
        all.add(LeiDebugUtil.module(MODULE_ID, LeiWorkshopModules.Category.EXTENSION,
                "lazy_enough_items", "gui.lazy_enough_items.workshop.module.ageratum",
                "gui.lazy_enough_items.workshop.module.ageratum.desc",
                new ItemStack(Items.WRITTEN_BOOK), LeiAgeratumModule::items));
    }

    /** 手册树的一个目录节点（"/" 分隔的相对路径；根目录为 ""）。 */
    private record Dir(String path, List<LeiAgeratumCompat.Doc> docs, List<Dir> children) {}

    /**
     * Holds the signature the cache was built for; any real signature contains "|", so the first
     * call never matches and always builds.
     */
    private static String cacheSig = "";
    private static List<LeiWorkshopModules.Item> cache = List.of();

    private static List<LeiWorkshopModules.Item> items() {
        // A new list is built whenever the language code or the quotient refreshStamp() / 20
        // changes; a call with the same pair returns the same list object as before.
        String sig = LeiLang.langCode() + "|" + LeiDebugUtil.refreshStamp() / 20;
        if (sig.equals(cacheSig)) return cache;
        cacheSig = sig;
        List<LeiWorkshopModules.Item> out = new ArrayList<>();

        if (!LeiAgeratumCompat.isAvailable()) {
            out.add(LeiDebugUtil.view("ageratum:absent",
                    Component.translatable("gui.lazy_enough_items.workshop.ageratum.absent"),
                    Component.translatable("gui.lazy_enough_items.workshop.ageratum.absent_desc"),
                    new ItemStack(Items.WRITTEN_BOOK)));
            // The placeholder result is cached under the current signature too, so availability is
            // checked again only after the signature changes.
            cache = out;
            return cache;
        }
        List<LeiAgeratumCompat.Doc> docs = LeiAgeratumCompat.docs();
        if (docs.isEmpty()) {
            out.add(LeiDebugUtil.view("ageratum:empty",
                    Component.translatable("gui.lazy_enough_items.workshop.ageratum.empty"),
                    Component.translatable("gui.lazy_enough_items.workshop.ageratum.empty_desc"),
                    new ItemStack(Items.WRITTEN_BOOK)));
            cache = out;
            return cache;
        }
        // 一级：命名空间（按文档出现顺序）。
        Map<String, List<LeiAgeratumCompat.Doc>> byNamespace = new LinkedHashMap<>();
        for (LeiAgeratumCompat.Doc d : docs) {
            // LinkedHashMap keeps namespaces in first-appearance order; for example, docs in
            // namespaces b, a, b give page b (2 docs) followed by page a (1 doc).
            byNamespace.computeIfAbsent(d.namespace(), k -> new ArrayList<>()).add(d);
        }
        for (Map.Entry<String, List<LeiAgeratumCompat.Doc>> e : byNamespace.entrySet()) {
            String ns = e.getKey();
            // The summary shows this namespace's document count, but the page's children come from
            // namespaceItems, which calls docsOf(ns) again instead of reusing this grouping.
            out.add(LeiDebugUtil.page("ageratum:ns:" + ns,
                    Component.literal(LeiItemSource.modDisplayName(ns)),
                    Component.translatable("gui.lazy_enough_items.workshop.ageratum.ns_summary",
                            e.getValue().size()),
                    LeiDebugUtil.iconOfMod(ns), () -> namespaceItems(ns)));
        }
        cache = out;
        LeiDiag.info("[LEI诊断] 藿香手册（工坊扩展项）：命名空间 {} 个，文档 {} 篇",
                byNamespace.size(), docs.size());
        return cache;
    }

    /** 命名空间下一级：根目录的子目录和本级文档。 */
    private static List<LeiWorkshopModules.Item> namespaceItems(String namespace) {
        // Starting at root path "" means every document's directory passes the prefix test in
        // buildDir.
        return dirItems(buildDir("", LeiAgeratumCompat.docsOf(namespace)));
    }

    /** 目录列表：子目录在前（打开后递归），本级文档在后（打开直达）。 */
    private static List<LeiWorkshopModules.Item> dirItems(Dir dir) {
        List<LeiWorkshopModules.Item> out = new ArrayList<>();
        // Subdirectories come first and documents of this level after them, each kept in
        // tree-building order.
        for (Dir child : dir.children()) out.add(dirItem(child));
        for (LeiAgeratumCompat.Doc d : dir.docs()) out.add(docItem(d));
        return out;
    }

    /** 子目录条目：标题优先取该目录下 index 文档的标题。 */
    private static LeiWorkshopModules.Item dirItem(Dir dir) {
        int slash = dir.path().lastIndexOf('/');
        // The fallback title is the last path segment: "guide/basics" gives "basics", while a
        // top-level "guide" stays "guide".
        String leaf = slash < 0 ? dir.path() : dir.path().substring(slash + 1);
        // The summary count includes documents of all nested subdirectories, and the child page
        // builds its items from this same Dir through the supplier.
        return LeiDebugUtil.page("ageratum:dir:" + dir.path(),
                Component.literal(dirTitle(dir, leaf)),
                Component.translatable("gui.lazy_enough_items.workshop.ageratum.dir_summary",
                        countDocs(dir), dir.path()),
                new ItemStack(Items.BOOK), () -> dirItems(dir));
    }

    /** 文档条目：点击即打开该文档。 */
    private static LeiWorkshopModules.Item docItem(LeiAgeratumCompat.Doc doc) {
        return LeiDebugUtil.action("ageratum:doc:" + doc.key(),
                Component.literal(doc.title()), Component.literal(doc.path()),
                new ItemStack(Items.PAPER), () -> LeiAgeratumCompat.openDoc(doc));
    }

    /** 目录标题：index 文档的标题，无则用目录名。 */
    private static String dirTitle(Dir dir, String leaf) {
        for (LeiAgeratumCompat.Doc d : dir.docs()) {
            // The first document at this level whose leaf is "index" wins; index documents in
            // subdirectories are not consulted.
            if ("index".equals(d.leaf())) return d.title();
        }
        return leaf;
    }

    /** 目录下全部文档数（含子目录）。 */
    private static int countDocs(Dir dir) {
        int n = dir.docs().size();
        // The recursion ends at directories with no children, so its depth equals the number of
        // path segments.
        for (Dir child : dir.children()) n += countDocs(child);
        return n;
    }

    /** 从命名空间的全部文档构建目录树：本级直属文档 + 按变基后首段分组的子目录。 */
    private static Dir buildDir(String path, List<LeiAgeratumCompat.Doc> docs) {
        List<LeiAgeratumCompat.Doc> here = new ArrayList<>();
        Map<String, List<LeiAgeratumCompat.Doc>> sub = new LinkedHashMap<>();
        // The trailing slash keeps siblings that merely start with the same text, such as "ab"
        // under "a", out of this subtree.
        String prefix = path.isEmpty() ? "" : path + "/";
        for (LeiAgeratumCompat.Doc d : docs) {
            String dir = d.dir();
            // Documents whose dir equals path exactly belong to this level; the rest are grouped
            // by the next path segment.
            if (dir.equals(path)) {
                here.add(d);
                continue;
            }
            if (!dir.startsWith(prefix)) continue; // 不在本目录树内
            String rest = dir.substring(prefix.length());
            int slash = rest.indexOf('/');
            // At path "a": dir "a/b/c" gives rest "b/c" and is grouped under "b", dir "a/b" also
            // lands under "b", and dir "ab" fails the "a/" prefix and is skipped.
            sub.computeIfAbsent(slash < 0 ? rest : rest.substring(0, slash),
                    k -> new ArrayList<>()).add(d);
        }
        List<Dir> children = new ArrayList<>();
        for (Map.Entry<String, List<LeiAgeratumCompat.Doc>> e : sub.entrySet()) {
            // Child paths are full relative paths, such as "a" and then "a/b"; each call receives
            // only its own group's documents, so recursion stops once no document lies deeper.
            children.add(buildDir(path.isEmpty() ? e.getKey() : path + "/" + e.getKey(), e.getValue()));
        }
        return new Dir(path, here, children);
    }

    /**
     * No instances are created; all state and methods are static.
     */
    private LeiAgeratumModule() {}
}
