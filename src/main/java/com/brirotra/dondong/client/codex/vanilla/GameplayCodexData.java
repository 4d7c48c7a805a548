/*
 * Builds the read-only "gameplay" codex pages: loot-table mechanics such as fishing, bartering and
 * chests, villager trades, and overviews of enchantments, potions, food, mining, damage types,
 * collectibles, fuel, compost and status effects. all() assembles every page once per client level
 * and language and caches the list, and entries() turns that list into CodexEntry rows under the
 * same cache key. byId() looks pages up in that list, except ids under BREW_PREFIX, which are
 * rebuilt on each call as step-by-step brewing chains from a cached PotionBrewing table. Reward,
 * Group and Gameplay are the data model: a page holds groups, and a group holds cells.
 * invalidate() clears every cache, including the brewing table, so the next read rebuilds
 * everything.
 */
package com.brirotra.dondong.client.codex.vanilla;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.client.codex.CodexCategory;
import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiLootOwners;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiTagLabels;
import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.lei.data.ItemRef;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Instrument;
import net.minecraft.world.item.InstrumentItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Has only static members. The page cache fields are plain statics checked on each read;
 * brewingCache is the only volatile field.
 */
public final class GameplayCodexData {

    /** 点击动作前缀：其后为要跳转的图鉴 id。 */
    public static final String CODEX_ACTION_PREFIX = "codex:";

    /**
     * 一条产出。{@code chance} 为占比文字，{@code null} 表示不显示；
     * {@code clickAction} 为点击动作，以 {@link #CODEX_ACTION_PREFIX} 开头时跳转对应图鉴，可为空。
     */
    public record Reward(ItemStack icon, String name, String amount, String chance, String clickAction) {
        /** 无点击动作的产出（绝大多数战利品格）。 */
        public Reward(ItemStack icon, String name, String amount, String chance) {
            // A null clickAction makes the cell non-clickable, which is how most loot, trade and
            // overview cells are built.
            this(icon, name, amount, chance, null);
        }
    }

    /** 图鉴跳转动作="codex:"+图鉴 id。 */
    private static String jump(String gameplayId) {
        // For example, jump("gameplay:brew/minecraft:water") gives
        // "codex:gameplay:brew/minecraft:water", which the prefix marks as a jump to that page.
        return CODEX_ACTION_PREFIX + gameplayId;
    }

    /** 分组内排版：GRID=常规物品网格；PAIRS=成对排列（原料/父药 → 产物）。 */
    public enum GroupLayout { GRID, PAIRS }

    /**
     * 一组。{@code headerIcon} 为分组标签左图标（可为空）；{@code layout} 控制网格或成对排版。
     */
    public record Group(String name, String note, List<Reward> rewards, String structureId,
                        ItemStack headerIcon, GroupLayout layout) {
        /** 常规构造：空图标 + 网格排版（绝大多数分组）。 */
        public Group(String name, String note, List<Reward> rewards, String structureId) {
            // ItemStack.EMPTY means the group tab shows no icon. GRID is the layout used by every
            // group except the potion recipe and container groups.
            this(name, note, rewards, structureId, ItemStack.EMPTY, GroupLayout.GRID);
        }
    }

    /**
     * 一条获取机制。{@code id} 稳定如 {@code gameplay:fishing}；{@code nameKey}=标题语言键；
     * {@code icon} 为代表物品；{@code groups} 为各分组；
     * {@code literalName} 非空时作为现成标题文字（如酿造配方页）。
     */
    public record Gameplay(String id, String nameKey, String triggerKey, ItemStack icon, List<Group> groups,
                           String literalName) {
        /** 无自定义标题的通用构造（绝大多数机制页）。 */
        public Gameplay(String id, String nameKey, String triggerKey, ItemStack icon, List<Group> groups) {
            // A null literalName makes the title come from nameKey; only the brewing chain pages
            // pass a ready-made title.
            this(id, nameKey, triggerKey, icon, groups, null);
        }
    }

    /**
     * Used only when the whole page build throws.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Common prefix for every language key this class reads; page ids and trigger keys are derived
     * from it too.
     */
    private static final String KEY = "gui.lazy_enough_items.codex.gameplay.";
    /**
     * Category label key, resolved once per entries() rebuild.
     */
    private static final String CAT_KEY = CodexCategory.GAMEPLAY.labelKey();
    /**
     * Caps how many item cells a loot-derived list shows, and is also the limit passed to
     * VanillaCodexData.lootSummary for each table.
     */
    private static final int REWARD_LIMIT = 9;
    private static final String MC = "minecraft";

    /**
     * Page list for the level and language held in cachedLevel and cachedLang; null forces a
     * rebuild.
     */
    private static List<Gameplay> cachedGames = null;
    /**
     * Entry list derived from cachedGames; it is reset whenever cachedGames is rebuilt so the two
     * never describe different builds.
     */
    private static List<CodexEntry> cachedEntries = null;
    /**
     * Compared by identity against mc.level, so loading a different world rebuilds even when the
     * language is the same.
     */
    private static Object cachedLevel = null;
    private static String cachedLang = null;

    /**
     * Stable page id for the enchanting overview.
     */
    public static final String ENCHANT_OVERVIEW_ID = "gameplay:enchanting";

    private GameplayCodexData() {
    }

    /** 全部获取机制；无存档返回空表。 */
    public static List<Gameplay> all() {
        // Returns the cached list when the level object and language match. Otherwise it rebuilds,
        // caches the result and resets the entry cache.
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there is nothing to read registries or loot from; the empty list
        // is returned without being cached.
        if (mc == null || mc.level == null) return List.of();
        String lang = selectedLang(mc);
        // 缓存键=存档+语言：切换游戏语言后必须重建，否则名称/诱因停在旧语言。
        if (cachedGames != null && cachedLevel == mc.level && lang.equals(cachedLang)) return cachedGames;
        List<Gameplay> built;
        try {
            // A failed build is logged and cached as an empty list, so it is not retried until the
            // level or language changes or invalidate() runs.
            built = build(mc);
        } catch (Exception e) {
            LOGGER.warn("[LEI codex] gameplay build failed", e);
            built = List.of();
        }
        cachedGames = built;
        // entries() will rebuild from the new page list on its next call.
        cachedEntries = null;
        cachedLevel = mc.level;
        cachedLang = lang;
        return built;
    }

    /** 按稳定 id 查找机制详情；{@code gameplay:brew/<potion>} 动态生成酿造配方页。 */
    public static Gameplay byId(String id) {
        // Brew ids are answered by generating a page on the spot; they are not stored in
        // cachedGames, so each call re-derives the chain.
        if (id == null) return null;
        if (id.startsWith(BREW_PREFIX)) {
            String rest = id.substring(BREW_PREFIX.length());
            String form = "";
            // Strips at most one form segment, for example
            // "gameplay:brew/splash/minecraft:strength" becomes form "splash/" and rest
            // "minecraft:strength".
            for (String f : List.of("splash/", "lingering/")) {
                if (rest.startsWith(f)) { form = f; rest = rest.substring(f.length()); break; }
            }
            // tryParse yields null for malformed text, and the method then returns null instead of
            // throwing.
            ResourceLocation potionId = ResourceLocation.tryParse(rest);
            Gameplay page = potionId == null ? null : brewingGameplay(potionId, form);
            LeiDiag.info("[LEI诊断] 酿造配方页：id={} 生成={}", id, page != null);
            return page;
        }
        // Linear scan; this may trigger a full build through all() when the cache is stale.
        for (Gameplay g : all()) if (id.equals(g.id())) return g;
        return null;
    }

    /** 酿造配方页的稳定 id 前缀：{@code gameplay:brew/<药水 id>}（普通）/splash/或lingering/前缀（飞溅/滞留）。 */
    public static final String BREW_PREFIX = "gameplay:brew/";

    /** 药水槽位物品的配方页 id（{@link #BREW_PREFIX} 形式）；无药水内容返回 null。 */
    public static String brewEntryId(ItemStack stack) {
        // Produces the same shape byId() parses, so a potion in a slot round-trips to its brewing
        // page.
        if (stack == null || stack.isEmpty()) return null;
        try {
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            Optional<Holder<Potion>> holder = contents == null ? Optional.empty() : contents.potion();
            // The potion holder must carry a registry key; a direct holder has none and ends in
            // null.
            String potionId = holder.flatMap(h -> h.unwrapKey().map(k -> k.location().toString())).orElse(null);
            if (potionId == null) return null;
            // For example, a splash potion whose contents are minecraft:healing gives
            // "gameplay:brew/splash/minecraft:healing", and a plain potion gives no form segment.
            String form = stack.is(Items.SPLASH_POTION) ? "splash/"
                    : stack.is(Items.LINGERING_POTION) ? "lingering/" : "";
            return BREW_PREFIX + form + potionId;
        } catch (Throwable t) {
            // Any failure while reading components, including linkage errors, means no brewing
            // page for this stack.
            return null;
        }
    }

    /**
     * 动态生成单个药水的酿造配方链：从根基药起，逐步 基础药 + 原料 → 新药 直到 {@code target}；
     * {@code form} 非空则再加一步"+ 火药/龙息 → 飞溅/滞留版"。每步都取自 PotionBrewing.mix 的真实结果，
     * 回溯最多 16 步。无访问或无酿造表返回 null。
     */
    private static Gameplay brewingGameplay(ResourceLocation target, String form) {
        // Both the client registries and a brewing table are needed; without either there is no
        // page.
        RegistryAccess access = registryAccess();
        PotionBrewing brewing = potionBrewing();
        if (access == null || brewing == null) return null;
        // Every registered potion is tried as a base below.
        Registry<Potion> registry = access.registryOrThrow(Registries.POTION);
        // 反推每种产物的 (父药, 原料)：遍历 (基础, 原料)，取首个产出该药的组合。
        LinkedHashMap<ResourceLocation, ResourceLocation> parentBase = new LinkedHashMap<>();
        // Reagent used in the recorded (base, reagent) pair for each product; kept in step with
        // parentBase.
        LinkedHashMap<ResourceLocation, Item> parentReagent = new LinkedHashMap<>();
        // Ingredients are computed once here and reused for every base.
        List<Item> ingredients = potionIngredients(brewing);
        // Tries every (base potion, ingredient) combination. putIfAbsent keeps the first
        // combination in registry order, then ingredient order, as the single recorded parent of
        // each product.
        for (ResourceLocation baseId : registry.keySet()) {
            Potion base = registry.get(baseId);
            // A potion whose stack cannot be built is skipped as a base.
            ItemStack baseStack = base == null ? ItemStack.EMPTY : potionStack(access, base);
            if (baseStack.isEmpty()) continue;
            for (Item ingredient : ingredients) {
                ResourceLocation outId = mixResultId(brewing, ingredient, baseStack, baseId);
                if (outId == null) continue;
                parentBase.putIfAbsent(outId, baseId);
                parentReagent.putIfAbsent(outId, ingredient);
            }
        }
        List<Group> groups = new ArrayList<>();
        // 回溯：从 target 沿反推链往上走，链首即第一步的产物。
        LinkedList<ResourceLocation> chain = new LinkedList<>();
        ResourceLocation cur = target;
        int guard = 0;
        // Walks up from the target while a parent is recorded, prepending each product so the
        // chain reads root-first. The guard stops after 16 steps, which also ends any loop in the
        // parent map.
        while (cur != null && parentBase.containsKey(cur) && guard++ < 16) {
            chain.addFirst(cur);
            cur = parentBase.get(cur);
        }
        if (chain.isEmpty()) {
            // target 本身无反推（如水）→ 单步"装水"。
            groups.add(new Group(LeiLang.getOr(KEY + "brew_start", "Start") + " · " + potionName(target), null,
                    List.of(potionStepReward(access, registry, target, null,
                            LeiLang.getOr(KEY + "brew_water", "Fill a glass bottle with water"))), null));
        } else {
            // 起点 = 回溯停下处的根基药。
            ResourceLocation base = cur;
            // Each chain element becomes one group of three cells: the previous potion, the
            // reagent, and the product. The product is then the base for the next step.
            int step = 1;
            for (ResourceLocation resultId : chain) {
                ResourceLocation from = base;
                Item reagent = parentReagent.get(resultId);
                // Label example: "Step 1 · Water + Nether Wart → Awkward Potion", using translated
                // names where available.
                String label = String.format(LeiLang.getOr(KEY + "brew_step", "Step %s"), step++) + " · "
                        + potionName(from) + " + " + itemName(reagent) + " → " + potionName(resultId);
                List<Reward> cells = new ArrayList<>(3);
                cells.add(potionStepReward(access, registry, from, null, null));      // 基础药（上一步产物）
                cells.add(new Reward(new ItemStack(reagent), itemName(reagent), null, null)); // 原料
                // The product cell links to its own brewing page, so a player can step along
                // related chains.
                cells.add(potionStepReward(access, registry, resultId, jump(BREW_PREFIX + resultId), null)); // → 本步药（可跳转其配方）
                groups.add(new Group(label, null, cells, null));
                // Advances the base so the next step starts from this step's product.
                base = resultId;
            }
        }
        // 末步：目标药 + 火药/龙息 → 飞溅/滞留版（form 非空时）。
        String title = LeiLang.getOr(KEY + "brewing", "Brewing recipe") + " · " + potionName(target);
        // Form is only ever "", "splash/" or "lingering/" as parsed by byId().
        if (!form.isEmpty()) {
            // Splash uses gunpowder, and lingering uses dragon's breath.
            Item reagent = form.startsWith("splash") ? Items.GUNPOWDER : Items.DRAGON_BREATH;
            Item out = form.startsWith("splash") ? Items.SPLASH_POTION : Items.LINGERING_POTION;
            // The step number for this extra group is derived from guard, the count left by the
            // walk above.
            String label = String.format(LeiLang.getOr(KEY + "brew_step", "Step %s"), guard + 1) + " · "
                    + potionName(target) + " + " + itemName(reagent) + " → "
                    + new ItemStack(out).getHoverName().getString();
            List<Reward> cells = new ArrayList<>(3);
            cells.add(potionStepReward(access, registry, target, null, null));
            cells.add(new Reward(new ItemStack(reagent), itemName(reagent), null, null));
            // The target potion stack is re-created so the converted item keeps the potion
            // contents.
            ItemStack outStack = potionStack(access, registry.get(target));
            // transmuteCopy moves the components onto the splash or lingering item; if the target
            // potion has no stack, a plain form item is shown instead.
            outStack = outStack.isEmpty() ? new ItemStack(out) : outStack.transmuteCopy(out);
            cells.add(new Reward(outStack, outStack.getHoverName().getString(), null, null));
            groups.add(new Group(label, null, cells, null));
        }
        // The page is keyed without the form segment and carries the literal title, so its heading
        // does not come from the shared "brewing" key.
        return new Gameplay(BREW_PREFIX + target, KEY + "brewing",
                KEY + "brewing.trigger", potionStack(access, registry.get(target)), groups, title);
    }

    /** 带药水图标 + 名字（+可选说明）的产出格；{@code action} 非空时整格可点击跳转该药水的配方页。 */
    private static Reward potionStepReward(RegistryAccess access, Registry<Potion> registry,
                                           ResourceLocation potionId, String action, String note) {
        // The note fills the amount slot, for example the water-filling hint on a one-step page;
        // the chance slot stays empty.
        Potion potion = registry.get(potionId);
        ItemStack icon = potion == null ? ItemStack.EMPTY : potionStack(access, potion);
        return new Reward(icon, potionName(potionId), note, null, action);
    }

    /** 物品的人读名（悬停名；缺译时美化描述键末段）。 */
    private static String itemName(Item item) {
        // Uses the hover name unless it equals the description id, which means no translation
        // exists.
        if (item == null) return "?";
        ItemStack stack = new ItemStack(item);
        String name = stack.getHoverName().getString();
        String key = stack.getDescriptionId();
        if (name != null && !name.equals(key)) return name;
        int dot = key.lastIndexOf('.');
        // For example "item.minecraft.nether_wart" passes "nether_wart" to LeiLang.prettifyToken.
        return LeiLang.prettifyToken(dot >= 0 ? key.substring(dot + 1) : key);
    }

    /** (base, ingredient) 混合的产出 id；无效/未变/异常返回 null。 */
    private static ResourceLocation mixResultId(PotionBrewing brewing, Item ingredient,
                                                ItemStack baseStack, ResourceLocation baseId) {
        // The result id of one brewing-stand mix, or null when the mix does nothing.
        try {
            // Both inputs are fresh stacks or copies, so the shared base stack is never changed by
            // mix.
            ItemStack out = brewing.mix(new ItemStack(ingredient), baseStack.copy());
            if (out == null || out.isEmpty()) return null;
            PotionContents contents = out.get(DataComponents.POTION_CONTENTS);
            Optional<Holder<Potion>> holder = contents == null ? Optional.empty() : contents.potion();
            ResourceLocation outId = holder.flatMap(h -> h.unwrapKey().map(k -> k.location())).orElse(null);
            // A mix that returns the same potion counts as no recipe, which keeps the parent map
            // and overview free of self-loops.
            return (outId == null || outId.equals(baseId)) ? null : outId;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 各机制对应的图鉴条目（图标为代表物品）；无存档返回空。 */
    public static List<CodexEntry> entries() {
        // Builds one codex entry per gameplay page, cached under the same level and language key
        // as all().
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return List.of();
        String lang = selectedLang(mc);
        if (cachedEntries != null && cachedLevel == mc.level && lang.equals(cachedLang)) return cachedEntries;
        // all() must run before this list is stored. When it rebuilds, it resets cachedEntries and
        // updates cachedLevel and cachedLang, which this list then matches.
        List<Gameplay> games = all();
        List<CodexEntry> out = new ArrayList<>(games.size());
        try {
            String cat = I18n.get(CAT_KEY);
            for (Gameplay g : games) {
                ItemStack icon = g.icon() == null ? ItemStack.EMPTY : g.icon().copy();
                // The display name falls back to a prettified key tail when the title key has no
                // translation; the trigger text may be null.
                out.add(new CodexEntry(g.id(), displayName(g.nameKey(), keyFallback(g.nameKey())),
                        CodexCategory.GAMEPLAY.key(), icon, null, null, true, false,
                        false, cat, null, null,
                        LeiLang.getOrNull(g.triggerKey())));
            }
        } catch (Exception ignored) {
            // 出错时保留已生成的条目。
        }
        // A list cut short by an exception is still cached, so later calls return the same partial
        // list.
        cachedEntries = out;
        return out;
    }

    /** 丢弃缓存；下次读取重建。 */
    public static void invalidate() {
        // Called when the data behind the pages changes; everything is rebuilt lazily on the next
        // read.
        cachedGames = null;
        cachedEntries = null;
        cachedLevel = null;
        cachedLang = null;
        brewingCache = null; // 数据包 reload 可能改配方路径，同步清酿造表缓存
    }

    /**
     * Builds pages in a fixed order, which is the order shown in the codex. Loot mechanics come
     * first, then villager trades and chests, then auto-discovered tables, then the overviews.
     */
    private static List<Gameplay> build(Minecraft mc) {
        List<Gameplay> out = new ArrayList<>();
        out.add(singleTable(mc, "fishing", "gameplay/fishing"));
        out.add(singleTable(mc, "cat_gift", "gameplay/cat_morning_gift"));
        out.add(singleTable(mc, "bartering", "gameplay/piglin_bartering"));
        out.add(singleTable(mc, "sniffer", "gameplay/sniffer_digging"));
        // 村庄英雄赠礼分散在多张表里，合并为同一条获取机制。
        out.add(mergedTables(mc, "hero_gift", heroGiftTables(mc)));
        // Every loot table under the archaeology/ prefix feeds one merged page.
        out.add(mergedTables(mc, "archaeology", VanillaCodexData.lootTableIds(mc, "archaeology/")));
        List<Group> villager = villagerGroups(mc);
        out.add(play("villager_trade", villager));
        List<Group> chests = chestGroups(mc);
        out.add(play("chest", chests));
        // Auto pages cover gameplay/ tables not claimed by the pages above.
        List<Gameplay> auto = autoEntries(mc);
        out.addAll(auto);
        out.add(effectOverview());
        // Overviews that need registries can return null and are then left out.
        Gameplay enchants = enchantOverview();
        if (enchants != null) out.add(enchants);
        Gameplay potions = potionOverview();
        if (potions != null) out.add(potions);
        out.add(foodOverview());
        out.add(miningOverview());
        Gameplay damage = damageOverview();
        if (damage != null) out.add(damage);
        Gameplay collect = collectOverview();
        if (collect != null) out.add(collect);
        Gameplay fuel = fuelOverview();
        if (fuel != null) out.add(fuel);
        Gameplay compost = compostOverview();
        if (compost != null) out.add(compost);
        // 无任何分组的机制页不提供入口。
        out.removeIf(g -> g.groups().isEmpty());
        // 诊断：各机制的分组与产出数，便于发现被误吞的表。
        LeiDiag.info("[LEI诊断] 机制：{} 条（{}）；村民交易 {} 组、宝箱 {} 组、自动 {} 条、状态效果 1 条、附魔台 1 条",
                out.size(), summary(out), villager.size(), chests.size(), auto.size());
        return out;
    }

    /** 附魔台总览：按权重、获取途径、适用归属三轴分组；无注册表返回 null。 */
    private static Gameplay enchantOverview() {
        // Each enchantment can land in several groups: one weight group, one group per way to
        // obtain it, and one per item category it applies to.
        Registry<Enchantment> registry = enchantRegistry();
        if (registry == null) return null;
        List<Group> groups = new ArrayList<>();
        // 同一附魔可进多组（权重组+每个途径/归属组），故按 (轴,值) 键累积。
        Map<String, List<Reward>> byKey = new LinkedHashMap<>();
        for (Enchantment ench : registry) {
            ResourceLocation id = registry.getKey(ench);
            if (id == null) continue;
            Reward reward = enchantReward(ench, id);
            // The weight key holds the raw number, for example "w:10"; only weights listed in
            // ENCHANT_WEIGHTS become groups below.
            byKey.computeIfAbsent("w:" + ench.getWeight(), k -> new ArrayList<>()).add(reward);
            // wrapAsHolder gives the tag-aware holder needed for the enchantment tag checks.
            for (String obtain : enchantObtainValues(registry.wrapAsHolder(ench)))
                byKey.computeIfAbsent("o:" + obtain, k -> new ArrayList<>()).add(reward);
            // 适用归属：武器/护甲/工具/弓/弩/三叉戟/钓竿/重锤。
            for (String carrier : enchantCarrierValues(id))
                byKey.computeIfAbsent("c:" + carrier, k -> new ArrayList<>()).add(reward);
        }
        // Groups are emitted weight groups first, then obtain groups, then category groups, each
        // in its list's order.
        groups.addAll(enchantGroups(byKey, "w:", ENCHANT_WEIGHTS, "gui.lazy_enough_items.codex.gameplay.enchant_weight"));
        groups.addAll(enchantGroups(byKey, "o:", ENCHANT_OBTAINS, "lei.axis.enchantment.obtain"));
        groups.addAll(enchantGroups(byKey, "c:", ENCHANT_CARRIERS, "lei.axis.enchantment.carrier"));
        return new Gameplay(ENCHANT_OVERVIEW_ID, KEY + "enchanting",
                KEY + "enchanting.trigger", new ItemStack(Items.ENCHANTING_TABLE), groups);
    }

    private static Registry<Enchantment> enchantRegistry() {
        // Enchantments are a data-driven registry here, so they are read from the level's registry
        // access, not the built-in registries.
        RegistryAccess access = registryAccess();
        if (access == null) return null;
        try {
            return access.registryOrThrow(Registries.ENCHANTMENT);
        } catch (Throwable t) {
            return null; // 注册表不可用
        }
    }

    /** 权重组的顺序。 */
    private static final List<String> ENCHANT_WEIGHTS = List.of("10", "5", "2", "1");
    /**
     * Order of the obtain groups. enchantObtainValues produces only these three values.
     */
    private static final List<String> ENCHANT_OBTAINS = List.of("table", "treasure", "loot");
    /** 附魔适用归属：lei:enchantment/ 下的 8 个值（Tab 顺序稳定）。 */
    private static final List<String> ENCHANT_CARRIERS =
            List.of("weapon", "armor", "tool", "bow", "crossbow", "trident", "fishing_rod", "mace");
    /** 权重轴的语言键。 */
    private static final String ENCHANT_WEIGHT_AXIS = KEY + "enchant_weight";

    /** 按给定值顺序把 (轴,值) 键下的附魔排成组。 */
    private static List<Group> enchantGroups(Map<String, List<Reward>> byKey, String prefix,
                                             List<String> order, String axisKey) {
        // Emits groups in the order of the given value list; map keys whose value is not listed
        // are never shown.
        List<Group> out = new ArrayList<>();
        // A missing axis translation shows the raw key.
        String axis = LeiLang.getOr(axisKey, axisKey);
        for (String value : order) {
            List<Reward> rewards = byKey.get(prefix + value);
            if (rewards == null || rewards.isEmpty()) continue;
            // Sorts the shared list in place, which is fine because each key is read once.
            rewards.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
            // 归属/途径组的值经语言字典出本地化名，缺则原值。
            String label = prefix.equals("c:") ? LeiTagLabels.labelOf("lei:enchantment/" + value)
                    : prefix.equals("o:") ? LeiLang.getOr(KEY + "enchant_obtain_" + value, value) : value;
            if (label == null || label.isEmpty()) label = value;
            // For example "Weight · 10", or "<category axis> · <category label>".
            out.add(new Group(axis + " · " + label, null, rewards, null));
        }
        return out;
    }

    /**
     * Builds the enchantment cell: weight, highest level and the cost range go in the amount slot,
     * and up to three supported items go in the chance slot.
     */
    private static Reward enchantReward(Enchantment ench, ResourceLocation id) {
        String name = enchName(id, id.getPath());
        int level = ench.getMaxLevel();
        // Cost range from the lowest cost at level 1 to the highest cost at max level, for example
        // "1–41".
        String levels = ench.getMinCost(1) + "–" + ench.getMaxCost(level);
        String meta = LeiLang.getOr(KEY + "enchant_weight", ENCHANT_WEIGHT_AXIS) + " " + ench.getWeight()
                + " · " + LeiLang.getOr(KEY + "enchant_max_level", "Max") + " " + roman(level)
                + " · " + LeiLang.getOr(KEY + "enchant_levels", "Levels") + " " + levels;
        String applies = LeiLang.getOr(KEY + "enchant_applies", "Items") + " " + supportedSummary(ench);
        return new Reward(new ItemStack(enchantIcon(id)), name, meta, applies);
    }

    /**
     * Language key "enchantment.<namespace>.<path>", with slashes in the path turned into dots.
     */
    private static String enchName(ResourceLocation id, String fallback) {
        return effectName("enchantment." + id.getNamespace() + "." + id.getPath().replace('/', '.'), fallback);
    }

    /**
     * Lists at most three supported items joined by "、" and appends "…" when a fourth exists; an
     * empty set shows "-".
     */
    private static String supportedSummary(Enchantment ench) {
        StringBuilder b = new StringBuilder();
        int shown = 0;
        for (Holder<Item> holder : ench.getSupportedItems()) {
            if (shown >= 3) { b.append("…"); break; }
            if (b.length() > 0) b.append('、');
            b.append(holder.value().getDefaultInstance().getHoverName().getString());
            shown++;
        }
        return b.length() == 0 ? "-" : b.toString();
    }

    /**
     * Levels 1 to 5 become numerals, and anything else is printed in decimal, for example 6 gives
     * "6".
     */
    private static String roman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> Integer.toString(level);
        };
    }

    /** 附魔获取途径：附魔台/宝藏/战利品或交易（多值全进）。 */
    private static List<String> enchantObtainValues(Holder<Enchantment> holder) {
        // One enchantment can collect several values. Random-loot and tradeable both map to
        // "loot", and a throw keeps any values added before it.
        List<String> out = new ArrayList<>(3);
        try {
            if (holder.is(EnchantmentTags.IN_ENCHANTING_TABLE)) out.add("table");
            if (holder.is(EnchantmentTags.TREASURE)) out.add("treasure");
            if (holder.is(EnchantmentTags.ON_RANDOM_LOOT)
                    || holder.is(EnchantmentTags.TRADEABLE)) out.add("loot");
        } catch (Throwable ignored) {
            // 标签不可用：不归入途径组。
        }
        return out;
    }

    /** 附魔适用归属：查其 ItemRef（kind=enchantment）标签里的 lei:enchantment/ 值。 */
    private static List<String> enchantCarrierValues(ResourceLocation id) {
        // Reads the LEI tag set for the enchantment and keeps the category values in
        // ENCHANT_CARRIERS order.
        List<String> out = new ArrayList<>(2);
        try {
            Set<String> tags = LeiTags.tagsOf(ItemRef.of("enchantment", id.toString(), ""));
            for (String carrier : ENCHANT_CARRIERS)
                if (tags.contains("lei:enchantment/" + carrier)) out.add(carrier);
        } catch (Throwable ignored) {
            // 标签不可用：该附魔不进归属组。
        }
        return out;
    }

    /** 按首个适用归属取代表图标，无归属用附魔书。 */
    private static Item enchantIcon(ResourceLocation id) {
        // The icon follows the first category in ENCHANT_CARRIERS order, so an enchantment that
        // fits weapons and tools shows a sword.
        List<String> carriers = enchantCarrierValues(id);
        String carrier = carriers.isEmpty() ? "" : carriers.get(0);
        return switch (carrier) {
            case "weapon" -> Items.IRON_SWORD;
            case "armor" -> Items.IRON_CHESTPLATE;
            case "tool" -> Items.IRON_PICKAXE;
            case "bow" -> Items.BOW;
            case "crossbow" -> Items.CROSSBOW;
            case "trident" -> Items.TRIDENT;
            case "fishing_rod" -> Items.FISHING_ROD;
            case "mace" -> Items.MACE;
            default -> Items.ENCHANTED_BOOK;
        };
    }

    /**
     * Display order of the fallback nature groups.
     */
    private static final List<String> POTION_NATURE_ORDER = List.of("buff", "debuff", "neutral", "none");

    /** 药水与酿造总览：按父药与修饰物分组列出配方，附容器组；无注册表访问返回 null。 */
    private static Gameplay potionOverview() {
        // Without a brewing table, only the nature groups are shown. With one, the page lists
        // groups per base potion, then one group per modifier reagent, then the container group.
        RegistryAccess access = registryAccess();
        if (access == null) return null;
        // Unlike enchantRegistry(), this lookup is not wrapped, so a missing potion registry
        // throws up to build() and on to all().
        Registry<Potion> registry = access.registryOrThrow(Registries.POTION);
        PotionBrewing brewing = potionBrewing();
        List<Group> groups = new ArrayList<>();
        int mixes = 0;
        if (brewing != null) {
            List<Item> ingredients = potionIngredients(brewing);
            // Bases sort by rank, then by id text, so water and awkward come first and the rest
            // follow alphabetically.
            List<ResourceLocation> bases = new ArrayList<>(registry.keySet());
            // 水、粗制的药水先出组，其余按 id。
            bases.sort(Comparator.comparingInt(GameplayCodexData::potionBaseRank)
                    .thenComparing(ResourceLocation::toString));
            // 修饰物配方按原料单独成组。
            Map<Item, List<List<Reward>>> modifiers = new LinkedHashMap<>();
            for (ResourceLocation baseId : bases) {
                Potion base = registry.get(baseId);
                ItemStack baseStack = base == null ? ItemStack.EMPTY : potionStack(access, base);
                if (baseStack.isEmpty()) continue;
                // Each entry is [reagent, product] for this base.
                List<List<Reward>> pairs = new ArrayList<>();   // 每条配方=[原料, 产物]
                for (Item ingredient : ingredients) {
                    ResourceLocation outId = mixResultId(brewing, ingredient, baseStack, baseId);
                    if (outId == null) continue;
                    Potion outPotion = registry.get(outId);
                    if (outPotion == null) continue;
                    Reward result = potionReward(outId, outPotion);
                    // Modifier recipes are collected across all bases under their reagent and
                    // stored as [base potion, product], because the reagent is already the group
                    // header.
                    if (isModifier(ingredient, baseId, outId)) {
                        modifiers.computeIfAbsent(ingredient, k -> new ArrayList<>())
                                .add(List.of(potionReward(baseId, base), result));
                    } else {
                        pairs.add(List.of(reagentReward(ingredient), result));
                    }
                    // Counts both normal and modifier recipes for the diagnostic line.
                    mixes++;
                }
                // A base whose only recipes are modifiers gets no group of its own.
                if (pairs.isEmpty()) continue;
                // The title reads like "Requires Water", the base potion stack is the header icon,
                // and cells are laid out as pairs.
                groups.add(new Group(potionNeedsTitle(potionName(baseId)), null,
                        flattenPairs(pairs), null, baseStack, GroupLayout.PAIRS));
            }
            // Modifier groups follow in first-seen reagent order; the title adds the known effect
            // text, if any.
            for (Map.Entry<Item, List<List<Reward>>> e : modifiers.entrySet())
                groups.add(new Group(potionNeedsTitle(itemName(e.getKey()) + modifierEffect(e.getKey())), null,
                        flattenPairs(e.getValue()), null, new ItemStack(e.getKey()), GroupLayout.PAIRS));
            // The container group is added whenever a brewing table exists, so groups is never
            // empty on this path.
            groups.add(potionContainerGroup());
        }
        // 无酿造表时退化为按状态效果性质分组。
        if (groups.isEmpty()) groups.addAll(potionNatureGroups(registry));
        // Logs group, recipe and potion counts plus a report of untranslated names; the ingredient
        // list is computed again for the report.
        LeiDiag.info("[LEI诊断] 药水与酿造：{} 组 / 反推配方 {} 条 / 药水 {} 瓶（酿造表={}）{}",
                groups.size(), mixes, registry.keySet().size(), brewing == null ? "无" : "有",
                untranslatedReport(registry, brewing == null ? List.of() : potionIngredients(brewing)));
        return new Gameplay(POTION_OVERVIEW_ID, KEY + "potions",
                KEY + "potions.trigger", new ItemStack(Items.BREWING_STAND), groups);
    }

    /** 译名缺失审计：悬停名与描述键相同即视为未译；各取前 3 个样例入诊断行。 */
    private static String untranslatedReport(Registry<Potion> registry, List<Item> ingredients) {
        // A potion counts as untranslated when its stack cannot be built or its hover name equals
        // its description id.
        List<String> potions = new ArrayList<>();
        RegistryAccess access = registryAccess();
        for (ResourceLocation id : registry.keySet()) {
            Potion potion = registry.get(id);
            ItemStack stack = potion == null || access == null ? ItemStack.EMPTY : potionStack(access, potion);
            if (!stack.isEmpty() && !stack.getHoverName().getString().equals(stack.getDescriptionId())) continue;
            potions.add(id.toString());
        }
        List<String> items = new ArrayList<>();
        for (Item item : ingredients) {
            ItemStack stack = new ItemStack(item);
            if (stack.getHoverName().getString().equals(stack.getDescriptionId()))
                items.add(String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
        }
        if (potions.isEmpty() && items.isEmpty()) return "｜未译名：无";
        return "｜未译名：药水 " + potions.size() + " 瓶" + sample(potions)
                + " / 原料 " + items.size() + " 味" + sample(items);
    }

    /**
     * Shows at most the first three ids, for example five ids give "（a, b, c）".
     */
    private static String sample(List<String> ids) {
        if (ids.isEmpty()) return "";
        return "（" + String.join(", ", ids.subList(0, Math.min(3, ids.size()))) + "）";
    }

    /** 无酿造表时按效果性质分组。 */
    private static List<Group> potionNatureGroups(Registry<Potion> registry) {
        // Groups every potion by its effect nature, in POTION_NATURE_ORDER, with names sorted
        // case-insensitively inside each group.
        Map<String, List<Reward>> byNature = new LinkedHashMap<>();
        for (ResourceLocation id : registry.keySet()) {
            Potion potion = registry.get(id);
            if (potion == null) continue;
            byNature.computeIfAbsent(potionNature(potion), k -> new ArrayList<>())
                    .add(potionReward(id, potion));
        }
        List<Group> groups = new ArrayList<>(4);
        for (String nature : POTION_NATURE_ORDER) {
            List<Reward> rewards = byNature.get(nature);
            if (rewards == null || rewards.isEmpty()) continue;
            rewards.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
            // "none" uses a codex key; the other natures use the tag label dictionary and fall
            // back to the raw value.
            String label = "none".equals(nature) ? LeiLang.getOr(KEY + "potion_none", nature)
                    : LeiTagLabels.labelOf("lei:effect/" + nature);
            if (label == null || label.isEmpty()) label = nature;
            groups.add(new Group(groupName("lei.axis.effect.nature", label), null, rewards, null));
        }
        return groups;
    }

    /** 容器组：火药 → 飞溅、龙息 → 滞留；产物格点击为对应"水+原料"配方页。 */
    private static Group potionContainerGroup() {
        // Cells come out as [gunpowder, splash water, dragon's breath, lingering water], so pairs
        // line up as reagent and product.
        RegistryAccess access = registryAccess();
        ItemStack water = access == null ? ItemStack.EMPTY : potionStack(access,
                access.registryOrThrow(Registries.POTION).get(ResourceLocation.withDefaultNamespace("water")));
        List<Reward> cells = new ArrayList<>(4);
        cells.addAll(containerPair(Items.GUNPOWDER, Items.SPLASH_POTION, "splash/", water,
                KEY + "potion_container_splash"));
        cells.addAll(containerPair(Items.DRAGON_BREATH, Items.LINGERING_POTION, "lingering/", water,
                KEY + "potion_container_lingering"));
        // The header shows the splash water bottle when it was built, and a plain splash potion
        // otherwise.
        ItemStack icon = cells.size() > 1 && !cells.get(1).icon().isEmpty()
                ? cells.get(1).icon() : new ItemStack(Items.SPLASH_POTION);
        return new Group(LeiLang.getOr(KEY + "potion_container", "Container"), null,
                cells, null, icon, GroupLayout.PAIRS);
    }

    private static List<Reward> containerPair(Item reagent, Item form, String formPrefix,
                                              ItemStack water, String noteKey) {
        // Without a water potion stack, the product cell falls back to an empty-contents form item
        // and gets no jump link.
        ItemStack material = new ItemStack(reagent);
        ItemStack result = water.isEmpty() ? ItemStack.EMPTY : water.transmuteCopy(form);
        if (result.isEmpty()) result = new ItemStack(form);
        // Links to the brewing page of the water potion in this form, for example
        // "gameplay:brew/splash/minecraft:water".
        String action = water.isEmpty() ? null : jump(BREW_PREFIX + formPrefix + "minecraft:water");
        return List.of(
                new Reward(material, material.getHoverName().getString(),
                        LeiLang.getOr(KEY + "potion_reagent", "Reagent"), null),
                new Reward(result, result.getHoverName().getString(), LeiLang.getOr(noteKey, noteKey), null, action));
    }

    /** 单格"原料"（无点击动作）。 */
    private static Reward reagentReward(Item ingredient) {
        // Reagent cell whose amount slot holds the "Reagent" label.
        ItemStack stack = new ItemStack(ingredient);
        return new Reward(stack, stack.getHoverName().getString(),
                LeiLang.getOr(KEY + "potion_reagent", "Reagent"), null);
    }

    /**
     * The translated pattern must contain one %s, which receives the base or reagent name.
     */
    private static String potionNeedsTitle(String label) {
        return String.format(LeiLang.getOr(KEY + "potion_needs", "Requires %s"), label);
    }

    /** 已知修饰物 → 其效果描述的语言键。 */
    private static final Map<Item, String> MODIFIERS = Map.of(
            Items.REDSTONE, KEY + "mod_redstone",
            Items.GLOWSTONE_DUST, KEY + "mod_glowstone",
            Items.FERMENTED_SPIDER_EYE, KEY + "mod_spider_eye");

    /** 原料是修饰物：已登记的三样，或配方只在同名 long_/strong_ 变体间转换。 */
    private static boolean isModifier(Item ingredient, ResourceLocation baseId, ResourceLocation outId) {
        // Any of the three listed items always counts as a modifier. Otherwise, for example
        // minecraft:swiftness to minecraft:long_swiftness, both strip to "swiftness" in one
        // namespace and also count.
        if (MODIFIERS.containsKey(ingredient)) return true;
        return baseId.getNamespace().equals(outId.getNamespace())
                && stripVariant(baseId.getPath()).equals(stripVariant(outId.getPath()));
    }

    /** 修饰物组标题的效果后缀；无登记描述时为空。 */
    private static String modifierEffect(Item ingredient) {
        // Returns "" when the reagent is not listed or its text is missing, so the group title is
        // just the reagent name.
        String key = MODIFIERS.get(ingredient);
        String effect = key == null ? null : LeiLang.getOrNull(key);
        return effect == null || effect.isEmpty() ? "" : " · " + effect;
    }

    /**
     * Removes at most one leading "long_" or "strong_".
     */
    private static String stripVariant(String path) {
        for (String prefix : List.of("long_", "strong_"))
            if (path.startsWith(prefix)) return path.substring(prefix.length());
        return path;
    }

    /** 配方对按产物名排序后展平为网格项（每对两格）。 */
    private static List<Reward> flattenPairs(List<List<Reward>> pairs) {
        // Sorts pairs by product name, then flattens them to [in0, out0, in1, out1, …]; the even
        // length is what the pair layout expects.
        pairs.sort(Comparator.comparing(p -> p.get(1).name(), String.CASE_INSENSITIVE_ORDER));
        List<Reward> rewards = new ArrayList<>(pairs.size() * 2);
        for (List<Reward> pair : pairs) rewards.addAll(pair);
        return rewards;
    }

    /** 物品注册表里能当酿造原料的全部物品（经酿造表判定）。 */
    private static List<Item> potionIngredients(PotionBrewing brewing) {
        // Scans the whole item registry once per call; air is excluded before asking the brewing
        // table.
        List<Item> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM)
            if (item != Items.AIR && brewing.isPotionIngredient(new ItemStack(item))) out.add(item);
        return out;
    }

    /** 父药排序权：水最先，粗制的药水其次，其余在后。 */
    private static int potionBaseRank(ResourceLocation id) {
        // Rank 0 for any namespace's "water", 1 for "awkward", and 2 for the rest.
        String path = id.getPath();
        if (path.equals("water")) return 0;
        if (path.equals("awkward")) return 1;
        return 2;
    }

    /** 药水物品（Items.POTION + 该药水的内容组件）；异常返回空。 */
    private static ItemStack potionStack(RegistryAccess access, Potion potion) {
        // A plain potion item carrying only the potion holder, with no custom colour and no extra
        // effects. A throw returns EMPTY, which callers treat as "skip" or "use a fallback icon".
        try {
            ItemStack stack = new ItemStack(Items.POTION);
            stack.set(DataComponents.POTION_CONTENTS, new PotionContents(
                    Optional.of(access.registryOrThrow(Registries.POTION).wrapAsHolder(potion)),
                    Optional.empty(), List.of()));
            return stack;
        } catch (Throwable t) {
            return ItemStack.EMPTY;
        }
    }

    /** 酿造表缓存。 */
    private static volatile PotionBrewing brewingCache = null;
    /**
     * Page id for the damage-type overview.
     */
    public static final String DAMAGE_OVERVIEW_ID = "gameplay:damage";
    /**
     * Same text as the id effectOverview() writes.
     */
    public static final String EFFECT_OVERVIEW_ID = "gameplay:effects";

    /** 酿造表：优先取单机集成服务器或当前服务器的表，否则客户端自建纯原版表；结果缓存。 */
    private static PotionBrewing potionBrewing() {
        // Reads the volatile field once. A null result, from failure or from a client-built table
        // that could not be made, is not kept, so the next call tries again.
        PotionBrewing cached = brewingCache;
        if (cached != null) return cached;
        try {
            // Prefers the integrated server's table, then any running server's, so data-pack and
            // mod recipes are included when a server is reachable.
            MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
            if (server == null) server = ServerLifecycleHooks.getCurrentServer();
            PotionBrewing brewing = server != null ? server.potionBrewing() : clientBrewing();
            brewingCache = brewing;
            return brewing;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 客户端自建酿造表（仅原版配方）；无世界或失败返回 null。 */
    private static PotionBrewing clientBrewing() {
        // Builds vanilla mixes only, limited to the vanilla feature set; on a remote server,
        // recipes added there are absent.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        try {
            PotionBrewing.Builder builder = new PotionBrewing.Builder(FeatureFlags.VANILLA_SET);
            PotionBrewing.addVanillaMixes(builder);
            PotionBrewing brewing = builder.build();
            LeiDiag.info("[LEI诊断] 酿造表：来源=客机自建（纯原版）");
            return brewing;
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 客机自建酿造表失败（酿造路径页将不可用）：{}", t.toString());
            return null;
        }
    }

    /** 药水人读名（药水物品的悬停名；未译时美化 id），长效/强效追加本地化后缀。 */
    private static String potionName(ResourceLocation id) {
        // Uses the potion item's hover name when it is translated and otherwise prettifies the id
        // path. The extended or strong suffix is added from the path prefix in both cases.
        String base = null;
        try {
            RegistryAccess access = registryAccess();
            Registry<Potion> registry = access == null ? null : access.registryOrThrow(Registries.POTION);
            Potion potion = registry == null ? null : registry.get(id);
            ItemStack stack = potion == null ? ItemStack.EMPTY : potionStack(access, potion);
            if (!stack.isEmpty()) {
                String name = stack.getHoverName().getString();
                if (name != null && !name.equals(stack.getDescriptionId())) base = name;
            }
        } catch (Throwable ignored) {
            // 回退美化 id。
        }
        if (base == null || base.isBlank()) base = LeiLang.prettifyToken(id.getPath());
        String path = id.getPath();
        if (path.startsWith("long_")) return base + LeiLang.getOr(KEY + "potion_long", "(Extended)");
        if (path.startsWith("strong_")) return base + LeiLang.getOr(KEY + "potion_strong", "(Strong)");
        return base;
    }

    /** 药水性质：同时有 buff 与 debuff → neutral；仅 buff → buff；仅 debuff → debuff；都无 → none。 */
    private static String potionNature(Potion potion) {
        // Both tags give "neutral", one tag gives "buff" or "debuff", and no tagged effect, or no
        // effect at all, gives "none".
        boolean buff = false;
        boolean debuff = false;
        for (MobEffectInstance inst : potion.getEffects()) {
            Set<String> tags = effectTagsOf(inst.getEffect());
            buff |= tags.contains("lei:effect/buff");
            debuff |= tags.contains("lei:effect/debuff");
        }
        if (buff && debuff) return "neutral";
        if (buff) return "buff";
        return debuff ? "debuff" : "none";
    }

    /**
     * Effects without a registry key have no tags.
     */
    private static Set<String> effectTagsOf(Holder<MobEffect> effect) {
        try {
            return effect.unwrapKey()
                    .map(k -> LeiTags.tagsOf(ItemRef.of("effect", k.location().toString(), "")))
                    .orElse(Set.of());
        } catch (Throwable t) {
            return Set.of();   // 标签不可用：无标签
        }
    }

    /** 药水产出格 + 效果词条文字；点击跳转该药水的酿造配方页。 */
    private static Reward potionReward(ResourceLocation id, Potion potion) {
        // The cell links to the plain-form brewing page of this potion, and its chance slot lists
        // each effect joined by " · ".
        String name = potionName(id);
        ItemStack icon = potionStack(registryAccess(), potion);
        if (icon.isEmpty()) icon = new ItemStack(Items.POTION);
        StringBuilder fx = new StringBuilder();
        for (MobEffectInstance inst : potion.getEffects()) {
            if (fx.length() > 0) fx.append(" · ");
            fx.append(effectLabel(inst));
        }
        return new Reward(icon, name, null, fx.length() == 0 ? null : fx.toString(),
                jump(GameplayCodexData.BREW_PREFIX + id));
    }

    /** "速度 II 3:00" 形式词条（II 起才标等级；时长≤0 显示∞）。 */
    private static String effectLabel(MobEffectInstance inst) {
        // The level numeral is shown only above amplifier 0, so amplifier 1 gives "II"; a duration
        // of zero or less shows "∞".
        String name = inst.getEffect().unwrapKey()
                .map(k -> effectName("effect." + k.location().getNamespace() + "." + k.location().getPath(),
                        k.location().getPath()))
                .orElse("?");
        String level = inst.getAmplifier() > 0 ? " " + roman(inst.getAmplifier() + 1) : "";
        String time = inst.getDuration() <= 0 ? "∞" : duration(inst.getDuration());
        return name + level + " " + time;
    }

    /** ticks→m:ss。 */
    private static String duration(int ticks) {
        // For example 3600 ticks gives 180 s and "3:00", and 900 ticks gives "0:45"; leftover
        // ticks below a full second are dropped.
        int seconds = ticks / 20;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }

    /** 伤害类型总览：按伤害类型标签分组，未被任何标签覆盖的归"其他"；无注册表或无分组返回 null。 */
    private static Gameplay damageOverview() {
        // One cell per damage type, placed into a group for every tag that contains it; types in
        // no tag go to a final "Other" group.
        RegistryAccess access = registryAccess();
        if (access == null) return null;
        Registry<DamageType> registry = access.registryOrThrow(Registries.DAMAGE_TYPE);
        // Collected once so the tag loop below can walk the same holders many times.
        List<Holder.Reference<DamageType>> holders = registry.holders().toList();
        Map<ResourceLocation, Reward> rewardOf = new LinkedHashMap<>();
        for (Holder.Reference<DamageType> holder : holders) {
            ResourceLocation id = holder.key().location();
            // The name comes from the "damage_type.<ns>.<path>" key, or a prettified path.
            String name = LeiLang.getOrNull("damage_type." + id.getNamespace() + "." + id.getPath());
            rewardOf.put(id, new Reward(new ItemStack(Items.IRON_SWORD),
                    name == null ? LeiLang.prettifyToken(id.getPath()) : name, null, null));
        }
        // Tags sort by path, then namespace, so equal paths from different namespaces sit
        // together.
        List<TagKey<DamageType>> tags = registry.getTagNames()
                .sorted(Comparator.comparing((TagKey<DamageType> t) -> t.location().getPath())
                        .thenComparing(t -> t.location().getNamespace()))
                .toList();
        Set<ResourceLocation> matched = new LinkedHashSet<>();
        List<Group> groups = new ArrayList<>();
        // One type can appear in several tag groups; matched records any type placed at least
        // once.
        for (TagKey<DamageType> tag : tags) {
            List<Reward> rewards = new ArrayList<>();
            for (Holder.Reference<DamageType> holder : holders) {
                if (!holder.is(tag)) continue;
                Reward reward = rewardOf.get(holder.key().location());
                if (reward == null) continue;
                rewards.add(reward);
                matched.add(holder.key().location());
            }
            if (rewards.isEmpty()) continue;
            rewards.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
            groups.add(new Group(damageTagName(tag.location()), null, rewards, null));
        }
        // Keeps registry order before the name sort, and holds only types no tag claimed.
        List<Reward> other = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Reward> en : rewardOf.entrySet())
            if (!matched.contains(en.getKey())) other.add(en.getValue());
        if (!other.isEmpty()) {
            other.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
            groups.add(new Group(LeiLang.getOr(KEY + "damage_group.other", "Other damage"), null, other, null));
        }
        // An empty damage registry yields no page.
        if (groups.isEmpty()) return null;
        LeiDiag.info("[LEI诊断] 伤害类型：{} 个 / {} 组", rewardOf.size(), groups.size());
        LeiDiag.info("[LEI诊断] 伤害类型分组明细：{}", groupSummary(groups));
        return new Gameplay(DAMAGE_OVERVIEW_ID, KEY + "damage",
                KEY + "damage.trigger", new ItemStack(Items.IRON_SWORD), groups);
    }

    /** 伤害类型标签的人读名；缺译时美化路径。 */
    private static String damageTagName(ResourceLocation tag) {
        // Name from the "tag.damage_type.<ns>.<path>" key, or a prettified tag path.
        String name = LeiLang.getOrNull("tag.damage_type." + tag.getNamespace() + "." + tag.getPath());
        return name == null ? LeiLang.prettifyToken(tag.getPath()) : name;
    }

    /** 诊断用："组名=条数 · …"。 */
    private static String groupSummary(List<Group> groups) {
        // For example "Fire=5 · Other damage=3".
        StringBuilder sb = new StringBuilder();
        for (Group g : groups) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(g.name()).append('=').append(g.rewards().size());
        }
        return sb.toString();
    }

    /**
     * Display order of the nutrition groups.
     */
    private static final List<String> NUTRITION_BUCKETS = List.of("low", "mid", "high");

    /**
     * 食物总览：按营养档（低/中/高）分组，另有"带效果"组。
     * 每格=名称 + 营养/饱和（+效果词条），组内按本地化名排序。
     */
    private static Gameplay foodOverview() {
        // Every item whose default stack has a food component gets one cell in its nutrition
        // group. A food with any possible effect is also added to the effects group.
        Map<String, List<Reward>> byKey = new LinkedHashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            ItemStack stack = new ItemStack(item);
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food == null) continue;
            // Amount slot, for example "Nutrition 8 · Saturation 12.8".
            String meta = LeiLang.getOr(KEY + "food_nutrition", "Nutrition") + " " + food.nutrition()
                    + " · " + LeiLang.getOr(KEY + "food_saturation", "Saturation") + " " + trimFloat(food.saturation());
            StringBuilder fx = new StringBuilder();
            // All possible effects are listed, whatever their chance.
            for (FoodProperties.PossibleEffect possible : food.effects()) {
                MobEffectInstance inst = possible.effect();
                if (inst == null) continue;
                if (fx.length() > 0) fx.append(" · ");
                fx.append(effectLabel(inst));
            }
            Reward reward = new Reward(stack, stack.getHoverName().getString(), meta,
                    fx.length() == 0 ? null : fx.toString());
            byKey.computeIfAbsent("n:" + nutritionBucket(food.nutrition()), k -> new ArrayList<>()).add(reward);
            // The same Reward object is shared by the nutrition group and the effects group.
            if (fx.length() > 0) byKey.computeIfAbsent("e:yes", k -> new ArrayList<>()).add(reward);
        }
        List<Group> groups = new ArrayList<>(4);
        for (String bucket : NUTRITION_BUCKETS)
            addSortedGroup(groups, byKey, "n:" + bucket,
                    groupName("gui.lazy_enough_items.codex.gameplay.food_nutrition", nutritionLabel(bucket)));
        addSortedGroup(groups, byKey, "e:yes", LeiLang.getOr(KEY + "food_effects", "Effects"));
        return new Gameplay(FOOD_OVERVIEW_ID, KEY + "food",
                KEY + "food.trigger", new ItemStack(Items.COOKED_BEEF), groups);
    }

    /**
     * 0 to 2 is low, 3 to 5 is mid, and 6 or more is high; for example nutrition 4 is mid.
     */
    private static String nutritionBucket(int nutrition) {
        return nutrition <= 2 ? "low" : nutrition <= 5 ? "mid" : "high";
    }

    /**
     * Text ranges matching nutritionBucket; a nutrition of 0 still falls in "1–2".
     */
    private static String nutritionLabel(String bucket) {
        return switch (bucket) {
            case "low" -> "1–2";
            case "mid" -> "3–5";
            default -> "6+";
        };
    }

    /**
     * Page id for the food overview.
     */
    public static final String FOOD_OVERVIEW_ID = "gameplay:food";
    /**
     * Page id for the potion overview.
     */
    public static final String POTION_OVERVIEW_ID = "gameplay:potions";

    /**
     * 挖掘工具总览：按工具类型（pickaxe/axe/shovel/hoe）× 所需等级分组可挖方块，组内按方块人读名。
     */
    private static final List<String> MINING_TOOLS = List.of("pickaxe", "axe", "shovel", "hoe");
    /**
     * Tier order within each tool, from the lowest requirement up.
     */
    private static final List<String> MINING_TIERS = List.of("wood", "stone", "iron", "diamond");

    /**
     * Up to 16 groups, one per tool and tier pair, in tool order then tier order. A block in two
     * mineable tags appears under both tools.
     */
    private static Gameplay miningOverview() {
        Map<String, List<Reward>> byKey = new LinkedHashMap<>();
        collectMining(byKey, BlockTags.MINEABLE_WITH_PICKAXE, "pickaxe");
        collectMining(byKey, BlockTags.MINEABLE_WITH_AXE, "axe");
        collectMining(byKey, BlockTags.MINEABLE_WITH_SHOVEL, "shovel");
        collectMining(byKey, BlockTags.MINEABLE_WITH_HOE, "hoe");
        List<Group> groups = new ArrayList<>();
        for (String tool : MINING_TOOLS)
            for (String tier : MINING_TIERS)
                addSortedGroup(groups, byKey, "m:" + tool + ":" + tier,
                        groupName("gui.lazy_enough_items.codex.gameplay.mining_tool", toolLabel(tool))
                                + " · " + tierLabel(tier));
        return new Gameplay(MINING_OVERVIEW_ID, KEY + "mining",
                KEY + "mining.trigger", new ItemStack(Items.IRON_PICKAXE), groups);
    }

    /**
     * Adds one cell per block item in the tag, keyed "m:<tool>:<tier>".
     */
    private static void collectMining(Map<String, List<Reward>> byKey, TagKey<Block> tag, String tool) {
        DefaultedRegistry<Block> registry = BuiltInRegistries.BLOCK;
        for (Holder<Block> holder : registry.getTagOrEmpty(tag)) {
            Item item = holder.value().asItem();
            if (item == null || item == Items.AIR) continue; // 无物品形的方块不进格。
            // The strictest needs-tag wins; a block with no needs tag counts as wood tier.
            String tier = holder.is(BlockTags.NEEDS_DIAMOND_TOOL) ? "diamond"
                    : holder.is(BlockTags.NEEDS_IRON_TOOL) ? "iron"
                    : holder.is(BlockTags.NEEDS_STONE_TOOL) ? "stone" : "wood";
            ItemStack stack = new ItemStack(item);
            String need = LeiLang.getOr(KEY + "mining_need", "Need") + " " + tierLabel(tier) + " " + toolLabel(tool);
            String hardness = String.format(LeiLang.getOr(KEY + "mining_hardness", "hardness %s"),
                    String.format(Locale.ROOT, "%.1f", holder.value().defaultDestroyTime()));
            byKey.computeIfAbsent("m:" + tool + ":" + tier, k -> new ArrayList<>())
                    .add(new Reward(stack, stack.getHoverName().getString(), need + " · " + hardness, null));
        }
    }

    /**
     * A missing translation shows the raw tool word.
     */
    private static String toolLabel(String tool) {
        return LeiLang.getOr(KEY + "mining_tool_" + tool, tool);
    }

    /**
     * A missing translation shows the raw tier word.
     */
    private static String tierLabel(String tier) {
        return LeiLang.getOr(KEY + "mining_tier_" + tier, tier);
    }

    /** 构造"轴人读名 · 值人读名"组名；任一段空则退化为另一段。 */
    private static String groupName(String axisKey, String valueLabel) {
        // An empty value label gives just the axis, and an empty axis gives just the value label.
        String axis = LeiLang.getOr(axisKey, axisKey);
        if (valueLabel == null || valueLabel.isEmpty()) return axis;
        return axis == null || axis.isEmpty() ? valueLabel : axis + " · " + valueLabel;
    }

    /** 挖掘总览的稳定 id。 */
    public static final String MINING_OVERVIEW_ID = "gameplay:mining";

    /** 按组键取出产出，排组内名称；空组不入列。 */
    private static void addSortedGroup(List<Group> out, Map<String, List<Reward>> byKey, String key, String label) {
        // Sorts the map's list in place and skips absent or empty keys.
        List<Reward> rewards = byKey.get(key);
        if (rewards == null || rewards.isEmpty()) return;
        rewards.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
        out.add(new Group(label, null, rewards, null));
    }

    /** 去掉无谓小数（1.0→"1"，0.6→"0.6"）。 */
    private static String trimFloat(float value) {
        // 1.0 gives "1", 0.6 gives "0.6", and 12.0 gives "12"; other values round to one decimal.
        return value == Math.round(value) ? Integer.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Data-driven registries come from the client level, so every caller handles a null return.
     */
    private static RegistryAccess registryAccess() {
        try {
            ClientLevel level = Minecraft.getInstance().level;
            return level == null ? null : level.registryAccess();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Page id for the collectibles overview.
     */
    public static final String COLLECT_OVERVIEW_ID = "gameplay:collect";

    /**
     * 收集品总览：音乐唱片/画/山羊角/旗帜图案/锻造模板/陶片各一组；无注册表或全空返回 null。
     */
    private static Gameplay collectOverview() {
        // Group order is music discs, paintings, goat horns, banner patterns, trim templates, then
        // pottery sherds; each null group is left out.
        RegistryAccess access = registryAccess();
        if (access == null) return null;
        List<Group> groups = new ArrayList<>();
        Group discs = jukeboxGroup(access);
        if (discs != null) groups.add(discs);
        Group paintings = paintingGroup(access);
        if (paintings != null) groups.add(paintings);
        Group horns = goatHornGroup(access);
        if (horns != null) groups.add(horns);
        // A banner pattern id maps to an item by adding "_banner_pattern" to its path.
        Group banners = itemBackedGroup(access.registryOrThrow(Registries.BANNER_PATTERN),
                holder -> suffixedItem(holder.key().location(), "_banner_pattern"),
                KEY + "collect_banner");
        if (banners != null) groups.add(banners);
        // Trim patterns name their template item directly.
        Group trims = itemBackedGroup(access.registryOrThrow(Registries.TRIM_PATTERN),
                holder -> holderItem(holder.value().templateItem()), KEY + "collect_trim");
        if (trims != null) groups.add(trims);
        Group sherds = itemBackedGroup(access.registryOrThrow(Registries.DECORATED_POT_PATTERN),
                holder -> suffixedItem(holder.key().location(), "_pottery_sherd"), KEY + "collect_sherd");
        if (sherds != null) groups.add(sherds);
        if (groups.isEmpty()) return null;
        LeiDiag.info("[LEI诊断] 收藏品：{} 组", groups.size());
        LeiDiag.info("[LEI诊断] 收藏品分组明细：{}", groupSummary(groups));
        return new Gameplay(COLLECT_OVERVIEW_ID, KEY + "collect",
                KEY + "collect.trigger", new ItemStack(Items.JUKEBOX), groups);
    }

    /** 唱片：按可播放组件枚举唱片物品（含模组唱片），note=时长+比较器信号。 */
    private static Group jukeboxGroup(RegistryAccess access) {
        // Finds discs by their jukebox-playable component, so any item carrying one counts.
        Registry<JukeboxSong> songs = access.registryOrThrow(Registries.JUKEBOX_SONG);
        List<Item> discs = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            if (new ItemStack(item).get(DataComponents.JUKEBOX_PLAYABLE) != null) discs.add(item);
        }
        // Sorting by item id makes the kept disc for each song the one with the lowest item id.
        discs.sort(Comparator.comparing(item -> String.valueOf(BuiltInRegistries.ITEM.getKey(item))));
        // 按歌曲去重，首件代表该曲。
        Map<String, Reward> bySong = new TreeMap<>();
        for (Item disc : discs) {
            ItemStack icon = new ItemStack(disc);
            JukeboxPlayable playable = icon.get(DataComponents.JUKEBOX_PLAYABLE);
            if (playable == null) continue;
            JukeboxSong song = songs.get(playable.song().key());
            if (song == null) continue;
            // For example 185 seconds gives minutes 3 and "05".
            int seconds = Math.round(song.lengthInSeconds());
            String meta = String.format(LeiLang.getOr(KEY + "collect_disc_meta", "%s:%s · comparator %s"),
                    seconds / 60, String.format(Locale.ROOT, "%02d", seconds % 60),
                    song.comparatorOutput());
            // The TreeMap keyed by song id fixes the final cell order, and putIfAbsent keeps one
            // disc per song.
            bySong.putIfAbsent(playable.song().key().location().toString(),
                    new Reward(icon, icon.getHoverName().getString(), meta, null));
        }
        if (bySong.isEmpty()) return null;
        return new Group(LeiLang.getOr(KEY + "collect_disc", "Music discs"), null, new ArrayList<>(bySong.values()), null);
    }

    /** 画：名称=painting.ns.path.title，note=尺寸；图标为画物品。 */
    private static Group paintingGroup(RegistryAccess access) {
        // Every cell uses the plain painting item as its icon, and the amount slot shows the width
        // and height.
        Registry<PaintingVariant> variants = access.registryOrThrow(Registries.PAINTING_VARIANT);
        List<Reward> rewards = new ArrayList<>();
        for (Holder.Reference<PaintingVariant> holder : variants.holders().toList()) {
            ResourceLocation id = holder.key().location();
            PaintingVariant variant = holder.value();
            String name = LeiLang.getOrNull("painting." + id.getNamespace() + "." + id.getPath() + ".title");
            if (name == null || name.isBlank()) name = LeiLang.prettifyToken(id.getPath());
            String size = String.format(LeiLang.getOr(KEY + "collect_painting_size", "%s×%s"), variant.width(), variant.height());
            rewards.add(new Reward(new ItemStack(Items.PAINTING), name, size, null));
        }
        if (rewards.isEmpty()) return null;
        rewards.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
        return new Group(LeiLang.getOr(KEY + "collect_painting", "Paintings"), null, rewards, null);
    }

    /** 山羊角：乐器注册表每种一把，note=时长与范围。 */
    private static Group goatHornGroup(RegistryAccess access) {
        // Each cell is a goat horn stack bound to that instrument.
        List<Holder.Reference<Instrument>> holders = instrumentHolders(access);
        List<Reward> rewards = new ArrayList<>();
        for (Holder.Reference<Instrument> holder : holders) {
            ResourceLocation id = holder.key().location();
            ItemStack stack = InstrumentItem.create(Items.GOAT_HORN, holder);
            String name = LeiLang.getOrNull("instrument." + id.getNamespace() + "." + id.getPath());
            if (name == null || name.isBlank()) name = LeiLang.prettifyToken(id.getPath());
            Instrument value = holder.value();
            // useDuration is in ticks, so 140 gives "7.0"; the range is printed without decimals.
            String meta = String.format(LeiLang.getOr(KEY + "collect_horn_meta", "Sound %s s · range %s blocks"),
                    String.format(Locale.ROOT, "%.1f", value.useDuration() / 20.0f),
                    String.format(Locale.ROOT, "%.0f", value.range()));
            rewards.add(new Reward(stack, name, meta, null));
        }
        if (rewards.isEmpty()) return null;
        return new Group(LeiLang.getOr(KEY + "collect_horn", "Goat horns"), null, rewards, null);
    }

    private static List<Holder.Reference<Instrument>> instrumentHolders(RegistryAccess access) {
        // 先取存档注册表，取不到再退回内置注册表；结果按 id 排序。
        List<Holder.Reference<Instrument>> holders = instrumentHolders(access, true);
        // Falls back to the built-in registry only when the level's registry yields nothing.
        if (holders.isEmpty()) holders = instrumentHolders(access, false);
        List<Holder.Reference<Instrument>> sorted = new ArrayList<>(holders);
        sorted.sort(Comparator.comparing(h -> h.key().location().toString()));
        return sorted;
    }

    /**
     * Any throw here becomes an empty list, so a goat horn group may simply be absent.
     */
    private static List<Holder.Reference<Instrument>> instrumentHolders(RegistryAccess access, boolean viaAccess) {
        try {
            Registry<Instrument> registry = viaAccess ? access.registryOrThrow(Registries.INSTRUMENT) : BuiltInRegistries.INSTRUMENT;
            return registry == null ? List.of() : registry.holders().toList();
        } catch (Throwable t) {
            return List.of(); // 注册表不可用：本组为空
        }
    }

    /** 以"注册项 → 物品"映射构建同类组（旗帜图案/锻造模板等）；名称=物品悬停名。 */
    private static <T> Group itemBackedGroup(Registry<T> registry, Function<Holder.Reference<T>, Item> itemOf, String groupKey) {
        // Registry entries that map to null or air are skipped; names come from item hover names.
        List<Reward> rewards = new ArrayList<>();
        for (Holder.Reference<T> holder : registry.holders().toList()) {
            Item item = itemOf.apply(holder);
            if (item == null || item == Items.AIR) continue;
            ItemStack icon = new ItemStack(item);
            rewards.add(new Reward(icon, icon.getHoverName().getString(), null, null));
        }
        if (rewards.isEmpty()) return null;
        rewards.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
        return new Group(LeiLang.getOr(groupKey, "Collectibles"), null, rewards, null);
    }

    /** 图案 id 路径加后缀即物品 id（如 ns:x → ns:x_pottery_sherd）。 */
    private static Item suffixedItem(ResourceLocation id, String suffix) {
        // A path with no matching item resolves to AIR here, and callers skip it.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath() + suffix));
        return item == null ? Items.AIR : item; // 无对应物品：返回 AIR，调用方跳过
    }

    /** Holder→Item 的安全解引用：缺失或异常返回 AIR。 */
    private static Item holderItem(Holder<Item> holder) {
        // Resolving the holder can throw; any failure counts as no item.
        try {
            Item item = holder == null ? null : holder.value();
            return item == null ? Items.AIR : item;
        } catch (Throwable t) {
            return Items.AIR;
        }
    }

    /**
     * 熔炉燃料总览：取原版燃料表 getFuel()；分组=燃烧 tick 换算"能烧几件物品"。
     */
    private static Gameplay fuelOverview() {
        // Groups fuels by how many items they smelt, using 200 ticks per item; for example 1600
        // ticks gives 8.0 and 300 ticks gives 1.5.
        Map<Item, Integer> fuelMap = AbstractFurnaceBlockEntity.getFuel();
        Map<String, List<Reward>> byKey = new LinkedHashMap<>();
        Map<String, Double> keyValue = new LinkedHashMap<>();
        int total = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            Integer ticks = fuelMap.get(item);
            if (ticks == null || ticks <= 0) continue;
            total++;
            double smelt = ticks / 200.0;   // 冶炼一件耗 200 tick
            // The group key is the one-decimal text, so fuels that round to the same value share a
            // group.
            String key = String.format(Locale.ROOT, "%.1f", smelt);
            // Holds the numeric value so groups sort by number; text order would put "10.0" before
            // "8.0".
            keyValue.put(key, smelt);
            ItemStack icon = new ItemStack(item);
            byKey.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(new Reward(icon, icon.getHoverName().getString(), null, null));
        }
        List<String> keys = new ArrayList<>(byKey.keySet());
        keys.sort(Comparator.comparingDouble(k -> keyValue.getOrDefault(k, 0d)));
        List<Group> groups = new ArrayList<>();
        for (String key : keys) {
            List<Reward> rewards = byKey.get(key);
            rewards.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
            // The group icon is the first item after the name sort.
            groups.add(new Group(String.format(LeiLang.getOr(KEY + "fuel_smelt", "Smelts %s items"), key),
                    null, rewards, null, rewards.get(0).icon(), GroupLayout.GRID));
        }
        if (groups.isEmpty()) return null;
        LeiDiag.info("[LEI诊断] 燃料：{} 种 / {} 档", total, groups.size());
        return new Gameplay(FUEL_OVERVIEW_ID, KEY + "fuel",
                KEY + "fuel.trigger", new ItemStack(Items.FURNACE), groups);
    }

    public static final String FUEL_OVERVIEW_ID = "gameplay:fuel";

    /**
     * 堆肥总览：原版可堆肥表，按成功率每 10% 一档分组。
     */
    private static Gameplay compostOverview() {
        // Each compostable goes into one of ten chance bands; only non-empty bands become groups,
        // in ascending order.
        Map<Integer, List<Reward>> byKey = new LinkedHashMap<>();
        int total = 0;
        for (var en : ComposterBlock.COMPOSTABLES.entrySet()) {
            ItemStack icon = new ItemStack(en.getKey().asItem());
            int pct = Math.round(en.getValue() * 100f);
            // Rounds up to the next 10 and clamps to 1..10. For example 0.3 gives 30 and band 3
            // ("21%–30%"), 0.65 gives 65 and band 7, and 0 is clamped to band 1.
            int bucket = Math.min(10, Math.max(1, (pct + 9) / 10));   // 1~10 档
            total++;
            byKey.computeIfAbsent(bucket, k -> new ArrayList<>())
                    .add(new Reward(icon, icon.getHoverName().getString(), null, null));
        }
        List<Group> groups = new ArrayList<>();
        for (int b = 1; b <= 10; b++) {
            List<Reward> rewards = byKey.get(b);
            if (rewards == null || rewards.isEmpty()) continue;
            rewards.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
            // "%%" prints a literal percent, so band 3 shows "21%–30%".
            String label = String.format(LeiLang.getOr(KEY + "compost_bucket", "%s%%–%s%%"), (b - 1) * 10 + 1, b * 10);
            groups.add(new Group(label, null, rewards, null, rewards.get(0).icon(), GroupLayout.GRID));
        }
        if (groups.isEmpty()) return null;
        LeiDiag.info("[LEI诊断] 堆肥：{} 种 / {} 档", total, groups.size());
        return new Gameplay(COMPOST_OVERVIEW_ID, KEY + "compost",
                KEY + "compost.trigger", new ItemStack(Items.COMPOSTER), groups);
    }

    public static final String COMPOST_OVERVIEW_ID = "gameplay:compost";

    /**
     * 状态效果总览：按效果标签的性质/用途/来源值分组（一个效果可进多组），未命中任何值的归"其他"。
     */
    private static Gameplay effectOverview() {
        // Groups every built-in effect by each of its LEI tag values, so one Reward can sit in
        // several groups; effects with no listed value go to "Other".
        List<Group> groups = new ArrayList<>();
        Map<String, List<Reward>> byValue = new TreeMap<>();
        List<Reward> other = new ArrayList<>();
        for (MobEffect effect : BuiltInRegistries.MOB_EFFECT) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
            if (id == null) continue;
            Set<String> tags = effectTags(id);
            Reward reward = new Reward(new ItemStack(effectIcon(id.getPath())),
                    effectName("effect." + id.getNamespace() + "." + id.getPath(), id.getPath()), null, null);
            boolean matched = false;
            // effectValues() is re-read for every effect; groups are later emitted in that list's
            // order, not the TreeMap's order.
            for (String value : effectValues()) {
                if (tags.contains("lei:effect/" + value)) {
                    matched = true;
                    byValue.computeIfAbsent(value, k -> new ArrayList<>()).add(reward);
                }
            }
            if (!matched) other.add(reward);
        }
        for (String value : effectValues()) {
            List<Reward> rewards = byValue.get(value);
            if (rewards == null || rewards.isEmpty()) continue;
            rewards.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
            groups.add(new Group(effectGroupName(value), null, rewards, null));
        }
        if (!other.isEmpty()) {
            other.sort(Comparator.comparing(Reward::name, String.CASE_INSENSITIVE_ORDER));
            groups.add(new Group(LeiLang.getOr(KEY + "effect_other", "Other"), null, other, null));
        }
        return new Gameplay("gameplay:effects", KEY + "effects",
                KEY + "effects.trigger", new ItemStack(Items.POTION), groups);
    }

    /** 标签轴值未加载时的兜底：性质 + 用途 + 来源。 */
    private static final List<String> EFFECT_VALUES_FALLBACK = List.of(
            "buff", "debuff", "neutral",
            "combat", "movement", "vision", "survival", "mining", "water",
            "luck", "village", "potion", "beacon", "mob", "food", "environment");

    /**
     * Uses live tag-axis values only when all three axes are loaded, concatenated as nature, use,
     * then source; otherwise it returns the fixed list.
     */
    private static List<String> effectValues() {
        List<String> nature = VanillaCodexData.tagAxisValues("effect", "nature", List.of());
        List<String> use = VanillaCodexData.tagAxisValues("effect", "use", List.of());
        List<String> source = VanillaCodexData.tagAxisValues("effect", "source", List.of());
        if (nature.isEmpty() || use.isEmpty() || source.isEmpty()) return EFFECT_VALUES_FALLBACK;   // 轴值未加载兜底
        List<String> out = new ArrayList<>(nature.size() + use.size() + source.size());
        out.addAll(nature);
        out.addAll(use);
        out.addAll(source);
        return out;
    }

    /** 组名="轴人读名 · 值人读名"，轴由值推定（性质/来源/其余为用途）。 */
    private static String effectGroupName(String value) {
        // The axis is inferred from fixed value names; any value not listed, including unknown mod
        // values, is treated as a use.
        String axisKey = switch (value) {
            case "buff", "debuff", "neutral" -> "nature";
            case "potion", "beacon", "mob", "food", "environment" -> "source";
            default -> "use";
        };
        String label = LeiTagLabels.labelOf("lei:effect/" + value);
        return groupName("lei.axis.effect." + axisKey, label == null || label.isEmpty() ? value : label);
    }

    /**
     * A throw gives an empty set, and the effect then falls into "Other".
     */
    private static Set<String> effectTags(ResourceLocation id) {
        try {
            return LeiTags.tagsOf(ItemRef.of("effect", id.toString(), ""));
        } catch (Throwable t) {
            return Set.of();   // 标签不可用：无标签
        }
    }

    /** 状态效果的代表图标。 */
    private static Item effectIcon(String path) {
        // Maps vanilla effect paths to a representative item; any other path, including mod
        // effects, shows a plain potion.
        return switch (path) {
            case "speed" -> Items.SUGAR;
            case "slowness" -> Items.SLIME_BALL;
            case "haste" -> Items.GOLDEN_PICKAXE;
            case "mining_fatigue" -> Items.PRISMARINE_SHARD;
            case "strength" -> Items.BLAZE_POWDER;
            case "instant_health" -> Items.GLISTERING_MELON_SLICE;
            case "instant_damage" -> Items.FERMENTED_SPIDER_EYE;
            case "jump_boost" -> Items.RABBIT_FOOT;
            case "nausea" -> Items.PUFFERFISH;
            case "regeneration" -> Items.GHAST_TEAR;
            case "resistance" -> Items.SHIELD;
            case "fire_resistance" -> Items.MAGMA_CREAM;
            case "water_breathing" -> Items.POTION;
            case "invisibility" -> Items.PHANTOM_MEMBRANE;
            case "blindness" -> Items.INK_SAC;
            case "night_vision" -> Items.GOLDEN_CARROT;
            case "hunger" -> Items.ROTTEN_FLESH;
            case "weakness" -> Items.FERMENTED_SPIDER_EYE;
            case "poison" -> Items.SPIDER_EYE;
            case "wither" -> Items.WITHER_ROSE;
            case "health_boost" -> Items.GOLDEN_APPLE;
            case "absorption" -> Items.ENCHANTED_GOLDEN_APPLE;
            case "saturation" -> Items.COOKED_BEEF;
            case "glowing" -> Items.GLOW_INK_SAC;
            case "levitation" -> Items.SHULKER_SHELL;
            case "luck" -> Items.NAUTILUS_SHELL;
            case "unluck" -> Items.POISONOUS_POTATO;
            case "slow_falling" -> Items.PHANTOM_MEMBRANE;
            case "conduit_power" -> Items.CONDUIT;
            case "dolphins_grace" -> Items.HEART_OF_THE_SEA;
            case "bad_omen" -> Items.OMINOUS_BOTTLE;
            case "raid_omen" -> Items.OMINOUS_BOTTLE;          // 与 bad_omen 同图标
            case "trial_omen" -> Items.TRIAL_KEY;
            case "hero_of_the_village" -> Items.EMERALD;
            case "darkness" -> Items.SCULK_SENSOR;
            case "oozing" -> Items.SLIME_BALL;              // 与 slowness 同图标
            case "weaving" -> Items.COBWEB;
            case "wind_charged" -> Items.WIND_CHARGE;
            case "infested" -> Items.INFESTED_STONE;
            default -> Items.POTION;   // 未知效果用通用药水图标
        };
    }

    /** 单表页：名称=机制词条，1 组承载全部产出。 */
    private static Gameplay singleTable(Minecraft mc, String key, String tablePath) {
        // The table is always in the minecraft namespace. No rewards gives no groups, and build()
        // then drops the page.
        List<Reward> rewards = rewardsOf(mc, List.of(ResourceLocation.fromNamespaceAndPath(MC, tablePath)));
        List<Group> groups = rewards.isEmpty()
                ? List.of()
                : List.of(new Group(entryName(key), null, rewards, null));
        return play(key, groups);
    }

    /** 多表机制：各表产出合并为单组，名称=机制词条。 */
    private static Gameplay mergedTables(Minecraft mc, String key, List<ResourceLocation> tables) {
        // All listed tables are merged into one group through rewardsOf.
        List<Reward> rewards = rewardsOf(mc, tables);
        List<Group> groups = rewards.isEmpty() ? List.of() : List.of(new Group(entryName(key), null, rewards, null));
        return play(key, groups);
    }

    private static Gameplay play(String key, List<Group> groups) {
        // For key "fishing" this gives id "gameplay:fishing", title key KEY + "fishing", and
        // trigger key KEY + "fishing.trigger".
        return new Gameplay("gameplay:" + key, KEY + key,
                KEY + key + ".trigger", iconOf(key), groups);
    }

    /**
     * Unknown keys, such as "chest", show a chest.
     */
    private static ItemStack iconOf(String key) {
        Item item = switch (key) {
            case "fishing" -> Items.FISHING_ROD;
            case "cat_gift" -> Items.CAT_SPAWN_EGG;
            case "bartering" -> Items.GOLD_INGOT;
            case "sniffer" -> Items.SNIFFER_EGG;
            case "hero_gift" -> Items.BELL;
            case "archaeology" -> Items.BRUSH;
            case "villager_trade" -> Items.EMERALD;
            default -> Items.CHEST; // 宝箱及其余用宝箱图标
        };
        return new ItemStack(item);
    }

    private static List<ResourceLocation> heroGiftTables(Minecraft mc) {
        // Collects every loot table under each prefix LeiLootOwners assigns to the hero-gift page.
        List<ResourceLocation> out = new ArrayList<>();
        for (String prefix : LeiLootOwners.prefixesOf("gameplay:hero_gift"))
            out.addAll(VanillaCodexData.lootTableIds(mc, prefix));
        return out;
    }

    /** 自动展示：未被其他机制认领的 gameplay/ 战利品表各一条。 */
    private static List<Gameplay> autoEntries(Minecraft mc) {
        // Each unclaimed gameplay/ table becomes its own page. For example "gameplay/a/b" gets id
        // "gameplay:auto.a.b" and title key KEY + "auto.a.b".
        List<Gameplay> out = new ArrayList<>();
        for (ResourceLocation table : VanillaCodexData.lootTableIds(mc, "gameplay/")) {
            String path = table.getPath();
            // Tables already shown by a named page are skipped so they do not appear twice.
            if (LeiLootOwners.isOwned(path)) continue;
            String rel = path.substring("gameplay/".length());
            String flat = rel.replace('/', '.');
            String nameKey = KEY + "auto." + flat;
            List<Reward> rewards = rewardsOf(mc, List.of(table));
            // The page icon is the highest-weighted reward's item, or a chest when the table
            // yields nothing.
            ItemStack icon = rewards.isEmpty() ? new ItemStack(Items.CHEST) : rewards.get(0).icon().copy();
            List<Group> groups = rewards.isEmpty() ? List.of()
                    : List.of(new Group(displayName(nameKey, rel), null, rewards, null));
            out.add(new Gameplay("gameplay:auto." + flat, nameKey, nameKey + ".trigger", icon, groups));
        }
        return out;
    }

    private static List<Group> chestGroups(Minecraft mc) {
        // One group per chests/ table, even when it has no rewards; the title is the table's
        // display name.
        List<Group> out = new ArrayList<>();
        for (ResourceLocation table : VanillaCodexData.lootTableIds(mc, "chests/")) {
            String path = table.getPath();
            String rel = path.startsWith("chests/") ? path.substring("chests/".length()) : path;
            // 分组标题=战利品表人读名；structureId 由表路径推得。
            out.add(new Group(VanillaCodexData.lootTableDisplayName(table.toString()), null,
                    rewardsOf(mc, List.of(table)), structureIdFor(rel)));
        }
        return out;
    }

    /** chests/ 表路径 → minecraft 结构 id：先试路径尾段，再试整段；仅已知原版结构才带。 */
    private static String structureIdFor(String rel) {
        // For example "village/village_weaponsmith" tries "village_weaponsmith" first, then the
        // full relative path, and returns null when neither is a known vanilla structure.
        if (rel == null || rel.isEmpty()) return null;
        String last = rel.substring(rel.lastIndexOf('/') + 1);
        if (VanillaCodexData.vanillaStructureIds().contains(last)) return "minecraft:" + last;
        if (VanillaCodexData.vanillaStructureIds().contains(rel)) return "minecraft:" + rel;
        return null;
    }

    /**
     * 从若干战利品表聚合产出：按物品累积权重 → 占比 → 降序截断，最多 9 格，余下以"…还有 N 种"收尾。
     */
    private static List<Reward> rewardsOf(Minecraft mc, List<ResourceLocation> tables) {
        // Merges drops from all tables by item: weights add up, the amount range widens to the
        // lowest min and highest max, and condition notes are combined.
        Map<Item, int[]> agg = new LinkedHashMap<>(); // 物品->{权重和, min, max}
        Map<Item, String> cond = new LinkedHashMap<>(); // 物品->触发条件摘要
        for (ResourceLocation table : tables) {
            List<VanillaCodexData.DropInfo> summary;
            try {
                // A table that fails to read is skipped, and the others still count.
                summary = VanillaCodexData.lootSummary(mc, table, REWARD_LIMIT);
            } catch (Exception e) {
                continue; // 某表读失败静默跳过。
            }
            if (summary == null) continue;
            for (VanillaCodexData.DropInfo d : summary) {
                if (d == null || d.stack() == null || d.stack().isEmpty()) continue;
                Item item = d.stack().getItem();
                int[] cur = agg.get(item);
                // Negative weights count as 0 and so do not lower the total.
                if (cur == null) agg.put(item, new int[]{Math.max(0, d.weight()), d.min(), d.max()});
                else {
                    cur[0] += Math.max(0, d.weight());
                    cur[1] = Math.min(cur[1], d.min());
                    cur[2] = Math.max(cur[2], d.max());
                }
                // 同物品多条目的条件并集（不同条件拼接展示）。
                String note = dropCondition(d);
                // A note already contained in the merged text is not added again.
                if (!note.isEmpty()) cond.merge(item, note, (a, b) -> a.contains(b) ? a : a + " · " + b);
            }
        }
        if (agg.isEmpty()) return List.of();
        // A long keeps the sum of many int weights from overflowing.
        long total = 0L;
        for (int[] v : agg.values()) total += v[0];
        List<Map.Entry<Item, int[]>> sorted = new ArrayList<>(agg.entrySet());
        // Sorts by weight, highest first. The sort is stable, so equal weights keep first-seen
        // order.
        sorted.sort((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]));
        List<Reward> out = new ArrayList<>();
        for (Map.Entry<Item, int[]> en : sorted) {
            if (out.size() >= REWARD_LIMIT) break;
            int[] v = en.getValue();
            ItemStack icon = new ItemStack(en.getKey());
            // Shows "2" when min equals max, and "1-3" otherwise.
            String amount = v[1] == v[2] ? String.valueOf(v[1]) : v[1] + "-" + v[2];
            String note = cond.get(en.getKey());
            if (note != null && !note.isEmpty()) amount = amount + " · " + note;
            // The chance is this item's share of the weight across every merged item, including
            // those cut off below the limit.
            out.add(new Reward(icon, icon.getHoverName().getString(), amount, chanceText(v[0], total)));
        }
        // Beyond the limit, one chest cell counts the rest; 12 items give 9 cells plus "…and 3
        // more", ten cells in all.
        if (sorted.size() > out.size()) {
            ItemStack icon = new ItemStack(Items.CHEST);
            out.add(new Reward(icon,
                    String.format(LeiLang.getOr(KEY + "loot_more", "…and %s more"),
                            sorted.size() - out.size()), null, null));
        }
        return out;
    }

    /** 掉落条件摘要（玩家击杀/条件键 → 本地化；空串=无特殊条件）。条件键无译名时跳过，不显示生键。 */
    private static String dropCondition(VanillaCodexData.DropInfo d) {
        // Condition notes without a translation are left out, so raw keys never show.
        StringBuilder sb = new StringBuilder();
        if (d.playerOnly()) {
            String s = LeiLang.getOrNull(KEY + "loot_cond.player_kill");
            if (s != null) sb.append(s);
        }
        String note = d.note() == null ? "" : d.note().trim();
        if (!note.isEmpty()) {
            String key = LeiLang.getOrNull(KEY + "loot_cond." + note);
            if (key != null) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(key);
            }
        }
        return sb.toString();
    }

    /**
     * Rounds to whole percent with a floor of 1, for example weight 3 of 40 gives 7.5, shown as
     * "~8%". A total of 0 or less gives "".
     */
    private static String chanceText(long weight, long total) {
        if (total <= 0L) return "";
        int pct = (int) Math.round(weight * 100.0 / total);
        if (pct < 1) pct = 1;
        String key = KEY + "chance";
        try {
            // Minecraft's I18n returns the key itself when it is missing, which counts as no
            // translation here.
            String v = I18n.get(key, pct);
            if (v != null && !v.equals(key)) return v;
        } catch (Exception ignored) {
            // 回退硬写。
        }
        return "~" + pct + "%";
    }

    /**
     * 村民交易：按职业分组。交易表经反射读 VillagerTrades.TRADES，职业集合再并上职业注册表；
     * 无交易数据且无产出的职业跳过。末尾附流浪商人组。
     */
    private static List<Group> villagerGroups(Minecraft mc) {
        // Reads the static trade map by reflection, so a missing or differently typed field just
        // yields no trade data.
        List<Group> out = new ArrayList<>();
        Object rawTrades = LeiReflect.fieldValue(VillagerTrades.class, null, "TRADES");
        Map<VillagerProfession, Object> trades = new LinkedHashMap<>();
        if (rawTrades instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> en : map.entrySet()) {
                if (en.getKey() instanceof VillagerProfession p && en.getValue() != null)
                    trades.put(p, en.getValue());
            }
        }
        // Professions with no trade entry are added from the registry; they still appear when
        // their trade data exists.
        Set<VillagerProfession> professions = new LinkedHashSet<>(trades.keySet());
        try {
            for (VillagerProfession p : BuiltInRegistries.VILLAGER_PROFESSION)
                if (p != null) professions.add(p);
        } catch (Exception ignored) {
            // 注册表不可用：仅用交易表里的职业。
        }
        List<VillagerProfession> sorted = new ArrayList<>();
        for (VillagerProfession p : professions)
            if (p != null && p != VillagerProfession.NONE) sorted.add(p);
        // Sorted by registry id text, so the order stays the same across runs.
        sorted.sort(Comparator.comparing(GameplayCodexData::professionId));
        for (VillagerProfession p : sorted) {
            boolean hasData = trades.containsKey(p);
            List<Reward> rewards = listingsToRewards(mc, trades.get(p));
            // A profession with trade data but no generated offers still gets a group with the
            // no-trades note.
            if (rewards.isEmpty() && !hasData) continue;
            out.add(new Group(professionName(p), rewards.isEmpty() ? noTradesText() : null, rewards, null));
        }
        // Wandering trader offers become one last group.
        Object wandering = LeiReflect.fieldValue(VillagerTrades.class, null, "WANDERING_TRADER_TRADES");
        if (wandering != null) {
            List<Reward> rewards = listingsToRewards(mc, wandering);
            out.add(new Group(displayName("entity.minecraft.wandering_trader", "wandering_trader"),
                    rewards.isEmpty() ? noTradesText() : null, rewards, null));
        }
        return out;
    }

    /**
     * 把 等级→ItemListing[] 表逐级实例化为交易（固定种子），按交易文字去重；需要玩家实体，无则返回空。
     */
    private static List<Reward> listingsToRewards(Minecraft mc, Object raw) {
        // Needs a player entity, because each listing builds its offer against an entity; without
        // one the list is empty.
        List<Reward> out = new ArrayList<>();
        if (mc == null || mc.player == null || !(raw instanceof Int2ObjectMap<?> map)) return out;
        try {
            // Levels are visited in ascending order, so cells run from novice upward.
            int[] levels = map.keySet().toIntArray();
            Arrays.sort(levels);
            Set<String> seen = new LinkedHashSet<>();
            // A single seed-0 random is shared across all listings, so the same table gives the
            // same offers each time.
            RandomSource random = RandomSource.create(0L);
            for (int level : levels) {
                Object arr = map.get(level);
                if (!(arr instanceof VillagerTrades.ItemListing[] listings)) continue;
                for (VillagerTrades.ItemListing listing : listings) {
                    if (listing == null) continue;
                    try {
                        MerchantOffer offer = listing.getOffer(mc.player, random);
                        if (offer == null) continue;
                        String text = tradeText(offer);
                        // Identical trade texts are kept once; the first level that produced them
                        // wins.
                        if (text.isEmpty() || !seen.add(text)) continue;
                        ItemStack result = offer.getResult();
                        // The level name comes from the "merchant.level.<n>" key.
                        String levelName = I18n.get("merchant.level." + level);
                        String uses = String.format(LeiLang.getOr(KEY + "trade_uses", "Max %s uses · %s XP"),
                                offer.getMaxUses(), offer.getXp());
                        // Trade text fills the name slot, the level the amount slot, and the uses
                        // and XP the chance slot.
                        out.add(new Reward(result == null ? ItemStack.EMPTY : result.copy(), text, levelName, uses));
                    } catch (Exception | LinkageError ignored) {
                        // 单条交易生成失败：跳过。
                    }
                }
            }
        } catch (Exception | LinkageError ignored) {
            // 交易表结构异常：保留已生成的条目。
        }
        return out;
    }

    /** "数量×名称 + 数量×名称 → 数量×名称"。 */
    private static String tradeText(MerchantOffer offer) {
        // Output looks like "2×Wheat + 1×Book → 1×Emerald"; the second cost appears only when
        // present.
        StringBuilder sb = new StringBuilder();
        appendStack(sb, offer.getBaseCostA());
        ItemStack b = offer.getCostB();
        if (b != null && !b.isEmpty()) {
            sb.append(" + ");
            appendStack(sb, b);
        }
        sb.append(" → ");
        appendStack(sb, offer.getResult());
        return sb.toString();
    }

    /**
     * Empty or null stacks add nothing.
     */
    private static void appendStack(StringBuilder sb, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        sb.append(stack.getCount()).append('×').append(stack.getHoverName().getString());
    }

    /**
     * Used only as a sort key; the registry id is preferred, with "minecraft:" plus the name as
     * fallback.
     */
    private static String professionId(VillagerProfession p) {
        try {
            ResourceLocation rl = BuiltInRegistries.VILLAGER_PROFESSION.getKey(p);
            if (rl != null) return rl.toString();
        } catch (Exception ignored) { }
        try { return "minecraft:" + p.name(); } catch (Exception e) { return "?"; }
    }

    /**
     * Builds "entity.minecraft.villager.<path>" for the minecraft namespace and
     * "entity.minecraft.villager.<ns>.<path>" for others, then prettifies the path when the key is
     * untranslated.
     */
    private static String professionName(VillagerProfession p) {
        String path = null;
        String ns = MC;
        try {
            ResourceLocation rl = BuiltInRegistries.VILLAGER_PROFESSION.getKey(p);
            if (rl != null) { path = rl.getPath(); ns = rl.getNamespace(); }
        } catch (Exception ignored) { }
        if (path == null || path.isEmpty()) {
            try { path = p.name(); } catch (Exception e) { path = "?"; }
        }
        // minecraft 用原生键，其他命名空间在键里带上命名空间段。
        return displayName("entity.minecraft.villager."
                + (MC.equals(ns) ? "" : ns + ".") + path, path);
    }

    /**
     * Gameplay titles come from KEY + key, falling back to a prettified key.
     */
    private static String entryName(String key) {
        return displayName(KEY + key, key);
    }

    /** 语言键有译名则用，否则美化回退串。 */
    private static String displayName(String key, String fallback) {
        // A null fallback is prettified as "".
        String v = LeiLang.getOrNull(key);
        return v != null ? v : LeiLang.prettifyToken(fallback == null ? "" : fallback);
    }

    /** I18n 取名；缺键或空白时美化回退串。 */
    private static String effectName(String key, String fallback) {
        // Blank results or the key echoed back count as missing.
        String v = I18n.get(key);
        return v != null && !v.isBlank() && !v.equals(key) ? v : LeiLang.prettifyToken(fallback);
    }

    /** 标题键去掉公共前缀与 "auto." 段，作名称回退。 */
    private static String keyFallback(String nameKey) {
        // For example KEY + "auto.a.b" gives "a.b" before prettifying.
        if (nameKey == null) return "";
        String s = nameKey.startsWith(KEY) ? nameKey.substring(KEY.length()) : nameKey;
        return s.startsWith("auto.") ? s.substring("auto.".length()) : s;
    }

    private static String noTradesText() {
        // A missing translation shows the raw key.
        String key = KEY + "note_no_trades";
        return LeiLang.getOr(key, key);
    }

    /** 当前游戏语言；取不到时为 "?"。 */
    private static String selectedLang(Minecraft mc) {
        // "?" keeps the cache comparison working when the language cannot be read.
        try {
            String lang = mc.getLanguageManager().getSelected();
            return lang == null ? "?" : lang;
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Diagnostic text per page, for example "gameplay:fishing 1组/9产出", joined by "、".
     */
    private static String summary(List<Gameplay> games) {
        StringBuilder sb = new StringBuilder();
        for (Gameplay g : games) {
            if (sb.length() > 0) sb.append('、');
            int rewards = 0;
            for (Group gr : g.groups()) rewards += gr.rewards().size();
            sb.append(g.id()).append(' ').append(g.groups().size()).append("组/")
                    .append(rewards).append("产出");
        }
        return sb.toString();
    }
}
