/*
 * Audits how the LEI dictionaries widen recipe ingredients on a running server, and writes the
 * findings as a Markdown report and a JSON file in the server directory. run drives a fixed
 * sequence of steps. It scans every recipe of every registered recipe type and compares each
 * ingredient's original items with the items it yields now, recording each added item into one
 * shared Acc accumulator. Added items matched to an identity dictionary become detail rows, which
 * classifyPairs later sorts by mod and material token; unmatched ones are grouped as shared-target
 * or unknown. appendSuspicious then counts the doubtful groups, buildReport assembles the Markdown
 * and writeJson dumps the raw data, all reading the same Acc.
 */
package com.brirotra.dondong.client.lei;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;
import com.brirotra.dondong.lei.authority.LeiAuthority;
import com.brirotra.dondong.lei.inject.LeiDictionary;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

/** LEI 体检：扫描全部配方，统计因 LEI 多接受的原料，按词典归类（跨模组同材质/同模组变体），其余标为可疑。 */
public final class LeiDoctor {

    /**
     * Caps the rows held in both pairs and pairDetails. The counts and extraByDict keep growing
     * past it, but classifyPairs only sees the first 20000 pairs, so the cross-mod and variant
     * sections can undercount once truncated is set.
     */
    private static final int MAX_PAIR_ROWS = 20000;
    /** 报告/落盘体积上限（字符）。 */
    private static final int MAX_REPORT_CHARS = 512 * 1024;
    /**
     * Both outputs land in the server directory under fixed names, so each run overwrites the
     * previous files.
     */
    private static final String FILE_NAME = "lei-doctor.json";
    private static final String DOC_NAME = "lei-doctor.md";

    private LeiDoctor() {}

    /**
     * extraAccepted is -1 with empty paths when the overworld is unavailable, and a path is empty
     * whenever its file could not be written.
     */
    public record Result(int extraAccepted, int dictionaries, int suspicious, String docPath, String jsonPath) {}

    /** 体检汇总：JSON/Markdown 共用。 */
    private static final class Acc {
        final Map<String, Set<String>> extraByDict = new TreeMap<>();     // 词典 → 多接受的物品
        final Map<String, Integer> recipesByDict = new TreeMap<>();       // 词典 → 影响配方数
        final List<String> pairs = new ArrayList<>();                     // 逐对明细行：type | recipe | extra | 词典 | 原文
        final List<String[]> pairDetails = new ArrayList<>();             // 同上，结构化，供 Markdown 报告分析
        /**
         * Keyed by "S|dictionary|target|extra": added items that no identity dictionary links to
         * the origin, but that route to the same landing target as it.
         */
        final Map<String, Group> crossTag = new LinkedHashMap<>();
        /**
         * Keyed by "U|extra|origin ids", plus a single entry when the whole scan throws; these
         * could not be attributed to any dictionary.
         */
        final Map<String, Group> unknown = new LinkedHashMap<>();
        final Map<String, Set<String>> crossMod = new TreeMap<>();        // 词典 → 跨模组但材质一致的多接受物品
        final Map<String, Set<String>> sameModVariant = new TreeMap<>();  // 词典 → 同模组变体
        final Map<String, Group> mismatch = new LinkedHashMap<>();        // 疑似：跨模组且材质不同
        /**
         * recipeTypes counts only types that returned at least one recipe; extraCount counts every
         * added item, including those never attributed or beyond the row cap.
         */
        int recipeTypes;
        int totalRecipes;
        int totalIngredients;
        int extraCount;
        boolean truncated;
    }

    /**
     * Order matters here. classifyPairs must run after the scan fills pairDetails, and
     * appendSuspicious after classifyPairs fills mismatch, because the suspicious count feeds the
     * report header. A failure while writing either file is logged and leaves that path empty
     * instead of aborting the run.
     */
    public static Result run(MinecraftServer server) {
        StringBuilder env = envSection();

        // ① 配方：经词典多接受了什么
        LeiDictionary dict = LeiDictionaryLoader.effective();
        Acc acc = new Acc();
        // The effective dictionary drives attribution. The builtin one is only consulted to flag
        // whether an added item is listed in it (fromBuiltin), which picks the source hints shown
        // in the suspicious section.
        LeiDictionary builtin = LeiDictionaryLoader.dictionary();
        try {
            ServerLevel level = server.overworld();
            // Without an overworld there is no recipe manager to read, so nothing is written and
            // -1 marks the run as not performed.
            if (level == null) {
                return new Result(-1, 0, 0, "", "");
            }
            RecipeManager rm = level.getRecipeManager();
            scanRecipes(rm, dict, builtin, acc);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 体检扫描配方失败（该组按未知处理）", t);
            // A scan-level failure still yields a report: whatever was counted before the throw is
            // kept, and one unknown group carrying the exception text is added so it surfaces as a
            // suspicious item.
            group(acc.unknown, "U|扫描", new Group(null, "-", "扫描失败：" + t, null, true)).add("-");
        }

        // Ranks dictionaries straight from the scan counts; it does not depend on the
        // classification below.
        StringBuilder s1 = dictTable(acc.extraByDict, acc.recipesByDict);

        // ② 按模组/材质给逐对明细分类
        classifyPairs(acc, builtin);

        // ③ 可疑项
        StringBuilder susp = new StringBuilder();
        int suspicious = appendSuspicious(susp, dict, acc);

        StringBuilder md = new StringBuilder();
        buildReport(md, env, s1, susp, acc, suspicious);

        // The JSON and Markdown writes are independent; a failure in one leaves the other's path
        // intact.
        String jsonPath = writeJson(server, acc);

        // 报告全文落盘，同时推一份到日志
        String mdPath = "";
        try {
            Path out = server.getServerDirectory().resolve(DOC_NAME);
            LeiJsonIo.write(out, md.toString());
            mdPath = out.toString();
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 体检报告落盘失败：{}", t.toString());
        }
        // The full Markdown also goes to the diagnostic log, so the report is visible even if the
        // file write failed.
        LeiDiag.info("[LEI] 体检报告（Markdown 全文）\n{}", md);

        LazyEnoughItems.LOGGER.info("[LEI] 体检完成：LEI 多接受 {} 处 / {} 个词典 / 可疑 {} 条；报告 {} / {}",
                acc.extraCount, acc.extraByDict.size(), suspicious, mdPath, jsonPath);
        // dictionaries counts only dictionaries that attributed at least one added item, not the
        // size of the dictionary set.
        return new Result(acc.extraCount, acc.extraByDict.size(), suspicious, mdPath, jsonPath);
    }

    /** 环境概要：词典规模 + 当前权威声明。 */
    private static StringBuilder envSection() {
        StringBuilder env = new StringBuilder();
        // Reads the effective dictionary itself rather than receiving run's copy; the member and
        // target totals come from it.
        LeiDictionary dict = LeiDictionaryLoader.effective();
        env.append("- 词典：").append(dict.size()).append(" 个 / 成员 ").append(dict.memberCount())
                .append(" 条 / 落地目标 ").append(dict.allTargets().size()).append(" 个\n");
        LeiAuthority auth = LeiAuthorityStore.current();
        // Authority details appear only when a declaration is present, with one line per non-empty
        // add list, remove list or description of each meta patch.
        if (!auth.isEmpty()) {
            env.append("- 权威声明：").append(auth.summary()).append('\n');
            auth.metaPatches().forEach(p -> {
                if (!p.add().isEmpty()) env.append("  - `+` ").append(p.anchor()).append(" → ").append(String.join(", ", p.add())).append('\n');
                if (!p.remove().isEmpty()) env.append("  - `-` ").append(p.anchor()).append(" ⇸ ").append(String.join(", ", p.remove())).append('\n');
                if (p.desc() != null) env.append("  - `desc` ").append(p.anchor()).append(" → ").append(p.desc()).append('\n');
            });
        }
        return env;
    }

    /**
     * Failures are contained at three levels. A recipe type whose list cannot be read, a recipe
     * whose ingredients cannot be read and an ingredient that cannot be expanded are each logged
     * and skipped, while the rest of the scan continues.
     */
    private static void scanRecipes(RecipeManager rm, LeiDictionary dict, LeiDictionary builtin, Acc acc) {
            for (RecipeType<?> type : BuiltInRegistries.RECIPE_TYPE) {
                List<RecipeHolder<?>> holders;
                try {
                    holders = rawRecipesFor(rm, type);
                } catch (Throwable t) {
                    LazyEnoughItems.LOGGER.warn("[LEI降级] 配方类型列表读取失败（跳过该类型）: {}", t.toString());
                    continue;
                }
                if (holders == null || holders.isEmpty()) {
                    continue;
                }
                acc.recipeTypes++;
                acc.totalRecipes += holders.size();
                // typeId is only used as text in detail rows; a null key would print as "null".
                ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(type);
                for (RecipeHolder<?> holder : holders) {
                    final RecipeHolder<?> h = holder;
                    // 单条配方级容错：坏配方跳过，不影响其余配方的统计。
                    if (h == null || h.value() == null) {
                        continue;
                    }
                    Recipe<?> recipe = h.value();
                    List<Ingredient> ings;
                    try {
                        ings = recipe.getIngredients();
                    } catch (Throwable t) {
                        LazyEnoughItems.LOGGER.warn("[LEI降级] 配方原料读取失败（跳过该配方）: {}", t.toString());
                        continue;
                    }
                    // Collects each dictionary hit at most once per recipe, so recipesByDict
                    // counts recipes, not ingredients or items.
                    Set<String> hitDicts = new LinkedHashSet<>();
                    for (Ingredient ing : ings) {
                        // Empty ingredients are neither counted nor compared.
                        if (ing == null || ing.isEmpty()) continue;
                        acc.totalIngredients++;
                        ItemStack[] original;
                        ItemStack[] expanded;
                        try {
                            // originalItems gives the ingredient's items before LEI widening,
                            // while getItems returns what it accepts now; comparing the two is how
                            // extras are found.
                            original = LeiIngredientExpander.originalItems(ing);
                            expanded = ing.getItems();          // mixin 可能已展开
                        } catch (Throwable t) {
                            LazyEnoughItems.LOGGER.warn("[LEI降级] 原料展开失败（跳过该原料）: {}", t.toString());
                            continue;
                        }
                        // Only ingredients that grew are examined. For example, 1 original and 3
                        // expanded items pass, while 2 and 2 are skipped even if the items differ.
                        if (original == null || expanded == null || expanded.length <= original.length) continue;
                        Set<String> originIds = new LinkedHashSet<>();
                        for (ItemStack s : original) if (s != null && !s.isEmpty()) originIds.add(idOf(s));
                        for (ItemStack s : expanded) {
                            if (s == null || s.isEmpty()) continue;
                            String extra = idOf(s);
                            // An added item is any expanded id absent from the originals; ids that
                            // cannot be resolved are ignored.
                            if (extra == null || originIds.contains(extra)) continue;
                            acc.extraCount++;
                            String recipeId = h.id().toString();
                            // A null result sends the item to the shared-target or unknown groups
                            // and skips the detail row and the per-dictionary counts.
                            String dictOf = attribute(dict, originIds, extra);
                            if (dictOf == null) {
                                // Shared-target groups show only the first original id as the
                                // origin. Unknown groups join all originals, and their key
                                // includes the whole set, so the same extra under different
                                // originals stays in separate groups.
                                String originOne = originIds.isEmpty() ? "?" : originIds.iterator().next();
                                Shared shared = sharedTarget(dict, originIds, extra);
                                if (shared != null) {
                                    group(acc.crossTag, "S|" + shared.lei() + "|" + shared.target() + "|" + extra,
                                            new Group(shared.lei(), originOne, extra, shared.target(), knownInBuiltin(builtin, extra)))
                                            .add(recipeId);
                                } else {
                                    group(acc.unknown, "U|" + extra + "|" + originIds,
                                            new Group(null, String.join("/", originIds), extra, null, knownInBuiltin(builtin, extra)))
                                            .add(recipeId);
                                }
                                continue;
                            }
                            acc.extraByDict.computeIfAbsent(dictOf, k -> new LinkedHashSet<>()).add(extra);
                            hitDicts.add(dictOf);
                            // The first original id stands in for the whole set in the detail row.
                            String origin = originIds.isEmpty() ? extra : originIds.iterator().next();
                            // Past the cap, extraByDict, hitDicts and extraCount still update;
                            // only the row lists stop, and truncated flags this in the report.
                            if (acc.pairs.size() < MAX_PAIR_ROWS) {
                                // pairs holds the pipe-separated text that goes into the JSON
                                // details array. pairDetails holds the same five fields as an
                                // array in the order type, recipe, extra, dictionary, origin,
                                // which classifyPairs reads by index.
                                acc.pairs.add(String.format("%s | %s | %s | %s | 原文 %s", typeId, h.id(), extra, dictOf, origin));
                                acc.pairDetails.add(new String[]{String.valueOf(typeId), h.id().toString(), extra, dictOf, origin});
                            } else {
                                acc.truncated = true;
                            }
                        }
                    }
                    for (String d : hitDicts) acc.recipesByDict.merge(d, 1, Integer::sum);
                }
            }
    }

    /**
     * Ranks dictionaries by how many distinct items they added, largest first; List.sort is
     * stable, so ties keep the TreeMap's alphabetical order. Only the top TOP_DICTS rows are
     * shown, each with up to three sample items in insertion order and an ellipsis when there are
     * more. For example, 14 dictionaries give 10 rows and a note about 4 more.
     */
    private static StringBuilder dictTable(Map<String, Set<String>> extraByDict, Map<String, Integer> recipesByDict) {
        StringBuilder s1 = new StringBuilder();
        s1.append("| 词典 | 影响配方 | 多接受 | 样例 |\n|---|---|---|---|\n");
        if (extraByDict.isEmpty()) {
            s1.append("| （无） | 0 | 0 | 没有任何配方因 LEI 而多接受物品 |\n");
        } else {
            List<Map.Entry<String, Set<String>>> ranked = new ArrayList<>(extraByDict.entrySet());
            ranked.sort((a, c) -> Integer.compare(c.getValue().size(), a.getValue().size()));
            for (int i = 0; i < Math.min(TOP_DICTS, ranked.size()); i++) {
                Map.Entry<String, Set<String>> e = ranked.get(i);
                List<String> sample = new ArrayList<>(e.getValue());
                s1.append(String.format("| `%s` | %d | %d | %s%s |%n",
                        e.getKey(), recipesByDict.getOrDefault(e.getKey(), 0), e.getValue().size(),
                        String.join(", ", sample.subList(0, Math.min(3, sample.size()))),
                        e.getValue().size() > 3 ? " …" : ""));
            }
            if (ranked.size() > TOP_DICTS) {
                s1.append(String.format("%n（另有 %d 个词典，完整清单见同目录 JSON）%n", ranked.size() - TOP_DICTS));
            }
        }
        return s1;
    }

    /**
     * Row limit shared by dictTable and tableOf.
     */
    private static final int TOP_DICTS = 10;

    /**
     * Sorts each attributed detail row by comparing the mod namespace and material token of its
     * origin and extra ids. Different mods with the same token, e.g. alpha:iron_ingot and
     * beta:iron_plate (both "iron"), go to crossMod. Different mods with different tokens become a
     * mismatch group keyed by dictionary, origin and extra, with the recipe id as an example. The
     * same mod goes to sameModVariant whatever the tokens are.
     */
    private static void classifyPairs(Acc acc, LeiDictionary builtin) {
        for (String[] p : acc.pairDetails) {
            String dictId = p[3], original = p[4], extra = p[2];
            String om = modOf(original), em = modOf(extra);
            boolean sameMaterial = materialToken(original).equals(materialToken(extra));
            if (!om.equals(em)) {
                if (sameMaterial) {
                    acc.crossMod.computeIfAbsent(dictId, k -> new LinkedHashSet<>()).add(extra);
                } else {
                    group(acc.mismatch, "M|" + dictId + "|" + original + "|" + extra,
                            new Group(dictId, original, extra, null, knownInBuiltin(builtin, extra)))
                            .add(p[1]);
                }
            } else {
                acc.sameModVariant.computeIfAbsent(dictId, k -> new LinkedHashSet<>()).add(extra);
            }
        }
    }

    /**
     * Counts one suspicious item per oversized identity dictionary and per group in mismatch,
     * crossTag and unknown, writing a Markdown bullet for each. A group is counted once however
     * many recipes it covers.
     */
    private static int appendSuspicious(StringBuilder susp, LeiDictionary dict, Acc acc) {
        int suspicious = 0;
        // 参与统一的词典成员过多
        for (LeiDictionary.Entry e : dict.entries()) {
            // Checked against the effective dictionary, not the scan results: 9 members are
            // flagged, 8 are not.
            if (e.identity() && e.members().size() > 8) {
                suspicious++;
                susp.append(String.format("- ⚠ 词典「%s」参与统一但有 **%d** 个成员 —— 确认它们确实是同一种物品，否则给它加 `\"identity\": false`%n",
                        e.displayNameZh(), e.members().size()));
            }
        }
        // 跨模组且材质不同
        for (Group g : acc.mismatch.values()) {
            suspicious++;
            // The member and note lines are written only when an entry with that name is found.
            LeiDictionary.Entry entry = entryOf(dict, g.lei);
            susp.append(String.format("- ⚠ 词典 `%s`：原文 `%s` 的原料多接受了 `%s`（跨模组、材质词不同）—— **%d 处**%s%n",
                    g.lei, g.origin, g.extra, g.count, layerHint(g)));
            if (entry != null) {
                susp.append(String.format("  - 该词典成员 %d 个：%s%n", entry.members().size(), String.join(", ", entry.members())));
                if (entry.note() != null && !entry.note().isBlank()) susp.append("  - 词典备注：").append(entry.note()).append('\n');
            }
            susp.append(String.format("  - 例：%s%n", g.examplesText()));
            susp.append("  - **建议**：若这些成员不是「同一个物品」，给该词典加 `\"identity\": false` 即可（它们仍会共享落地目标）\n");
        }
        // 原文与多接受物品经词典落到同一目标
        for (Group g : acc.crossTag.values()) {
            suspicious++;
            susp.append(String.format("- ⚠ 词典 `%s` 把 `%s` 归到了与原文 `%s` 相同的落地目标 `%s` —— **%d 处**%s（例：%s）%n",
                    g.lei, g.extra, g.origin, g.via, g.count, layerHint(g), g.examplesText()));
        }
        // 归因不到具体词典
        for (Group g : acc.unknown.values()) {
            suspicious++;
            // Unknown groups get an inline source note instead of layerHint: builtin-listed extras
            // point at the builtin mechanism, others at admin or datapack declarations.
            susp.append(String.format("- ⚠ `%s` 被 `%s` 的原料多接受，但归因不到具体词典 —— **%d 处**%s（例：%s）%n",
                    g.extra, g.origin, g.count,
                    g.fromBuiltin ? "（内置词典里的机制异常，建议反馈）" : "（该归类来自管理员/数据包声明）",
                    g.examplesText()));
        }
        // Keeps the section non-empty when nothing was flagged.
        if (suspicious == 0) susp.append("- （无：没有需要人工确认的项）\n");
        return suspicious;
    }

    /**
     * Assembles the sections in fixed order: conclusion, how-to-read, environment, top
     * dictionaries, cross-mod, same-mod variants, suspicious items and next step. The timestamp
     * uses the local clock.
     */
    private static void buildReport(StringBuilder md, StringBuilder env, StringBuilder s1, StringBuilder susp, Acc acc, int suspicious) {
        md.append("# LEI 体检报告\n\n");
        md.append("生成时间：").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("\n\n");
        md.append("## 结论\n\n");
        md.append("- 因 LEI 多接受：**").append(acc.extraCount)
                .append(" 处**，涉及 **").append(acc.extraByDict.size())
                .append(" 个**词典\n");
        md.append("- 需要人工确认的**可疑项：").append(suspicious).append(" 条**\n");
        md.append("- 规模：").append(acc.recipeTypes).append(" 种配方类型 / ")
                .append(acc.totalRecipes).append(" 条配方 / ").append(acc.totalIngredients)
                .append(" 个原料格\n");
        if (acc.truncated) {
            md.append("- details truncated at ").append(MAX_PAIR_ROWS).append(" rows (cap)\n");
        }
        md.append('\n');
        md.append("## 怎么看\n\n");
        md.append("1. 「影响最大的词典」= 谁影响最大（**数量大不等于错**：矿词本来就该让同一材料跨模组互通）\n");
        md.append("2. 「可疑项」才是要处理的，每条都给了建议\n");
        md.append("3. 逐对完整明细见同目录 `").append(FILE_NAME).append("`（给工具/脚本读）\n\n");
        md.append("## 环境\n\n").append(env).append('\n');
        md.append("## ① 影响最大的词典\n\n").append(s1).append('\n');
        md.append("## ② 跨模组统一（材质一致）：")
                .append(totalOf(acc.crossMod)).append(" 项 / ").append(acc.crossMod.size())
                .append(" 个词典 ✅\n\n").append(tableOf(acc.crossMod));
        md.append("\n## ③ 同模组变体统一（mossy / stripped / deepslate 这类）：")
                .append(totalOf(acc.sameModVariant)).append(" 项 / ").append(acc.sameModVariant.size())
                .append(" 个词典\n\n").append(tableOf(acc.sameModVariant));
        md.append("\n## ④ 可疑项（要处理的）\n\n").append(susp);
        md.append("\n## 下一步\n\n先处理 ④ 里的可疑项，再重跑 `/lei doctor` 复核；报告与 JSON 都会覆盖更新。\n");
        // Keeps the first MAX_REPORT_CHARS characters and then appends a notice, so the final text
        // is slightly longer than the cap.
        if (md.length() > MAX_REPORT_CHARS) {
            md.setLength(MAX_REPORT_CHARS);
            md.append("\n\n（报告正文超过 ").append(MAX_REPORT_CHARS).append(" 字符上限，已截断；完整明细见同目录 JSON）\n");
        }
    }

    // ---- 产物（JSON = 完整原始数据，给工具/脚本）----

    private static String writeJson(MinecraftServer server, Acc acc) {
        // Stays empty if building or writing the JSON throws.
        String jsonPath = "";
        try {
            JsonObject root = new JsonObject();
            root.addProperty("recipes", acc.totalRecipes);
            root.addProperty("ingredients", acc.totalIngredients);
            root.addProperty("extraAccepted", acc.extraCount);
            JsonObject byDict = new JsonObject();
            // extraByDictionary holds every attributed item and is not affected by the row cap.
            acc.extraByDict.forEach((k, v) -> {
                JsonArray a = new JsonArray();
                v.forEach(a::add);
                byDict.add(k, a);
            });
            root.add("extraByDictionary", byDict);
            root.add("crossModuleUnified", toJson(acc.crossMod));
            root.add("sameModuleVariant", toJson(acc.sameModVariant));
            root.add("suspiciousMismatch", groupsToJson(acc.mismatch));
            root.add("suspiciousSharedTarget", groupsToJson(acc.crossTag));
            root.add("suspiciousUnknown", groupsToJson(acc.unknown));
            JsonArray pairArr = new JsonArray();
            acc.pairs.forEach(pairArr::add);
            root.add("details", pairArr);
            Path out = server.getServerDirectory().resolve(FILE_NAME);
            // 体积守卫：超限就去掉明细数组、保留全部汇总。
            String json = LeiJsonIo.GSON.toJson(root);
            // Only the details array is dropped. The summary without it is written whatever its
            // size, with detailsOmitted marking the removal.
            if (json.length() > MAX_REPORT_CHARS) {
                root.remove("details");
                root.addProperty("detailsOmitted", true);
                json = LeiJsonIo.GSON.toJson(root);
            }
            LeiJsonIo.write(out, json);
            jsonPath = out.toString();
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 体检 JSON 落盘失败：{}", t.toString());
        }
        return jsonPath;
    }

    // ---- 分类启发式 ----

    /** 多接受物品与任一原文同在某 identity 词典 → 按最小(最特化)词典归因。 */
    private static String attribute(LeiDictionary dict, Set<String> originIds, String extra) {
        // Uses strict less-than, so among equally small dictionaries the first in entries() order
        // wins. For example, with qualifying dictionaries of 12, 3 and 3 members, the first
        // 3-member one is returned. The inner break only stops checking origins for an entry once
        // that entry has been taken.
        String best = null;
        int bestSize = Integer.MAX_VALUE;
        for (LeiDictionary.Entry e : dict.entries()) {
            if (!e.identity() || !e.members().contains(extra)) continue;
            for (String o : originIds)
                if (e.members().contains(o) && e.members().size() < bestSize) {
                    best = e.lei();
                    bestSize = e.members().size();
                    break;
                }
        }
        return best;
    }

    /**
     * Linear search by dictionary name; the first match wins, and the result is null when there is
     * none.
     */
    private static LeiDictionary.Entry entryOf(LeiDictionary dict, String lei) {
        for (LeiDictionary.Entry e : dict.entries()) if (e.lei().equals(lei)) return e;
        return null;
    }

    /** 原文与多接受物品经词典路由到【同一落地目标】→ 返回原文所在词典与该目标；否则 null。 */
    private static Shared sharedTarget(LeiDictionary dict, Set<String> originIds, String extra) {
        // Unlike attribute, both loops ignore the identity flag. It first gathers the targets of
        // every entry containing the extra, then returns the first entry in entries() order that
        // contains any original and lists one of those targets. If the extra has no targets, the
        // result is null at once.
        Set<String> extraTargets = new LinkedHashSet<>();
        for (LeiDictionary.Entry e : dict.entries()) if (e.members().contains(extra)) extraTargets.addAll(e.targets());
        if (extraTargets.isEmpty()) return null;
        for (LeiDictionary.Entry e : dict.entries()) {
            boolean originMember = false;
            for (String o : originIds) if (e.members().contains(o)) { originMember = true; break; }
            if (!originMember) continue;
            for (String t : e.targets())
                if (extraTargets.contains(t)) return new Shared(e.lei(), t);
        }
        return null;
    }

    /**
     * Pairs the dictionary holding the originals with the target that both sides reach.
     */
    private record Shared(String lei, String target) {}

    /** 该物品是否被内置词典收录。 */
    private static boolean knownInBuiltin(LeiDictionary builtin, String itemId) {
        // Checks membership only; targets and the identity flag are not considered.
        for (LeiDictionary.Entry e : builtin.entries()) if (e.members().contains(itemId)) return true;
        return false;
    }

    /**
     * Sums set sizes, so an item recorded under two dictionaries is counted twice.
     */
    private static int totalOf(Map<String, Set<String>> byDict) {
        int n = 0;
        for (Set<String> v : byDict.values()) n += v.size();
        return n;
    }

    /**
     * Same ranking and TOP_DICTS limit as dictTable, but with item counts only and no samples; an
     * empty map yields a single placeholder row.
     */
    private static String tableOf(Map<String, Set<String>> byDict) {
        if (byDict.isEmpty()) {
            return "| 词典 | 项数 |\n|---|---|\n| （无） | 0 |\n";
        }
        List<Map.Entry<String, Set<String>>> ranked = new ArrayList<>(byDict.entrySet());
        ranked.sort((a, c) -> Integer.compare(c.getValue().size(), a.getValue().size()));
        StringBuilder sb = new StringBuilder("| 词典 | 项数 |\n|---|---|\n");
        for (int i = 0; i < Math.min(TOP_DICTS, ranked.size()); i++) {
            sb.append(String.format("| `%s` | %d |%n", ranked.get(i).getKey(), ranked.get(i).getValue().size()));
        }
        if (ranked.size() > TOP_DICTS) {
            sb.append(String.format("%n（另有 %d 个词典）%n", ranked.size() - TOP_DICTS));
        }
        return sb.toString();
    }

    // ---- 小工具 ----

    private static JsonObject toJson(Map<String, Set<String>> src) {
        // Each dictionary becomes a JSON array of its items in set order; TreeMap input keeps the
        // keys sorted.
        JsonObject o = new JsonObject();
        src.forEach((k, v) -> {
            JsonArray a = new JsonArray();
            v.forEach(a::add);
            o.add(k, a);
        });
        return o;
    }

    private static JsonArray groupsToJson(Map<String, Group> src) {
        JsonArray arr = new JsonArray();
        for (Group g : src.values()) {
            JsonObject o = new JsonObject();
            // dictionary and sharedTarget are omitted when null, as in unknown groups. examples
            // hold at most three recipe ids, while count holds the full total.
            if (g.lei != null) o.addProperty("dictionary", g.lei);
            if (g.via != null) o.addProperty("sharedTarget", g.via);
            o.addProperty("origin", g.origin);
            o.addProperty("extra", g.extra);
            o.addProperty("fromBuiltinDictionary", g.fromBuiltin);
            o.addProperty("count", g.count);
            JsonArray ex = new JsonArray();
            g.examples.forEach(ex::add);
            o.add("examples", ex);
            arr.add(o);
        }
        return arr;
    }

    /** 同组归并：计数 + 前几条样例。 */
    private static final class Group {
        /**
         * These fields describe the group and never change; count and examples are the only state
         * that add updates.
         */
        final String lei, origin, extra, via;
        final boolean fromBuiltin;
        int count;
        final List<String> examples = new ArrayList<>();

        Group(String lei, String origin, String extra, String via, boolean fromBuiltin) {
            this.lei = lei;
            this.origin = origin;
            this.extra = extra;
            this.via = via;
            this.fromBuiltin = fromBuiltin;
        }

        /**
         * count grows on every call, but examples keep at most three distinct values, so repeats
         * of one recipe only raise the count.
         */
        Group add(String example) {
            count++;
            if (examples.size() < 3 && !examples.contains(example)) examples.add(example);
            return this;
        }

        String examplesText() {
            String s = String.join(", ", examples);
            // Adds the total only when it exceeds the shown examples. For example, count 5 with
            // three examples gives "a, b, c, …（共 5 处）", while count 2 with two examples lists just
            // those two.
            return count > examples.size() ? s + ", …（共 " + count + " 处）" : s;
        }
    }

    /**
     * Get-or-insert: fresh is kept only for a new key. Callers build it, including its
     * knownInBuiltin lookup, on every call, and the returned group then receives add.
     */
    private static Group group(Map<String, Group> map, String key, Group fresh) {
        Group g = map.get(key);
        if (g == null) {
            g = fresh;
            map.put(key, g);
        }
        return g;
    }

    /** 归类不在内置词典里时的来源提示。 */
    private static String layerHint(Group g) {
        // Empty for builtin-listed groups, so their lines stay short.
        return g.fromBuiltin ? "" : "（该组归类不在内置词典里，来自管理员/数据包声明，可用 /lei dict 或删文件验证）";
    }

    /**
     * Returns the registry id as text, or null when the item has no key or the lookup throws.
     */
    private static String idOf(ItemStack s) {
        try {
            ResourceLocation rl = BuiltInRegistries.ITEM.getKey(s.getItem());
            return rl == null ? null : rl.toString();
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 物品注册名解析失败: {}", t.toString());
            return null;
        }
    }

    /**
     * Namespace before the first colon. A missing or leading colon gives an empty string, so two
     * such ids count as the same mod.
     */
    private static String modOf(String itemId) {
        int colon = itemId.indexOf(':');
        return colon > 0 ? itemId.substring(0, colon) : "";
    }

    /** 材质词：物品路径中第一个下划线之前的部分。 */
    private static String materialToken(String itemId) {
        // For example, "alpha:iron_ingot" gives "iron" and "alpha:stick" gives "stick". An
        // underscore at index 0 is not treated as a split, so the whole path is returned.
        int colon = itemId.indexOf(':');
        String path = colon >= 0 ? itemId.substring(colon + 1) : itemId;
        int underscore = path.indexOf('_');
        return underscore > 0 ? path.substring(0, underscore) : path;
    }

    /** 按配方类型取配方列表。 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<net.minecraft.world.item.crafting.RecipeHolder<?>> rawRecipesFor(RecipeManager rm, RecipeType<?> type) {
        // The raw cast lets a wildcard RecipeType be passed to getAllRecipesFor, whose generic
        // bound the wildcard cannot meet directly.
        return rm.getAllRecipesFor((RecipeType) type);
    }
}
