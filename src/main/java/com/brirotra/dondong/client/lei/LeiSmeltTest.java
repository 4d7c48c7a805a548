/*
 * Runs a one-shot smelting diagnostic on the server thread and writes everything it finds to the
 * log. runAndLog first logs the tag injection rules, the membership of #minecraft:iron_ores, and
 * the recipe lookups before and after a forced resource reload. It then resets the resolver
 * counters and hands the default cases to run. run feeds each case to smeltOne, which builds a
 * furnace at the shared POS, ticks it directly, reads the output slot and removes the block again.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.lei.inject.TagInjectionPort;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 冶炼端到端测试（单次触发的测试/诊断逻辑，**运行在服务端线程**）。
 *
 * <p>在服务端世界里手动搭一座熔炉，往输入槽放物品、填煤炭，然后推进足够多的 tick，
 * 把冶炼机制跑完整一个配方，读出产物格里的结果。这样在没有客户端、没有界面的
 * 情况下，就能验证"标签注入到底对不对"。
 *
 * <p>{@link #runAndLog(MinecraftServer)} 把报告写进日志。
 *
 * <p>零反射：这里只有普通 API 调用。用完就把方块拆掉。
 */
public final class LeiSmeltTest {

    /**
     * Only static entry points are used, so instances are never needed.
     */
    private LeiSmeltTest() {}

    /** 输出标签注入与配方诊断，再跑一遍默认用例，结果全部写进日志。 */
    public static void runAndLog(MinecraftServer server) {
        // 0) 标签注入诊断：告诉我们注入开没开、加载了多少条、目标是什么。
        try {
            // The whole diagnostic section sits in one outer try, so a failure anywhere in it is
            // logged as a warning and the smelting cases below still run.
            TagInjectionPort rules = LeiServerConfig.get().tagInjection();
            LazyEnoughItems.LOGGER.info("[LEI] 标签注入状态: enabled={} 映射数={} 问题={}",
                    rules.isEnabled(), rules.ruleCount(), rules.problems());
            // Each vanilla target tag is logged with the LEI tags that rules maps onto it.
            for (String t : rules.vanillaTargets()) {
                LazyEnoughItems.LOGGER.info("[LEI]   {} ← {}", t, rules.leiTagsFor(t));
            }
            ItemStack apple = new ItemStack(Items.APPLE);
            LazyEnoughItems.LOGGER.info("[LEI] 苹果的 LEI 标签: {}", LeiMetaEngine.tagsOf(apple));
            // Compares the config-level rule check against the registry-level check below; a
            // mismatch between the two shows whether the rules or the tag registration is at
            // fault.
            LazyEnoughItems.LOGGER.info("[LEI] 苹果 satisfies(iron_ores)={}",
                    rules.satisfies("minecraft:iron_ores", LeiMetaEngine.tagsOf(apple)));
            // 直接验证标签注册：苹果是否进了 #minecraft:iron_ores，以及该标签的成员表。
            try {
                // ItemStack.is asks the item registry's bound tag directly, so this reflects what
                // the game itself sees rather than the LEI rules.
                TagKey<Item> ironOres = ItemTags.create(ResourceLocation.parse("minecraft:iron_ores"));
                boolean inTag = new ItemStack(Items.APPLE).is(ironOres);
                LazyEnoughItems.LOGGER.info("[LEI] 苹果 ∈ #minecraft:iron_ores = {}", inTag);
                java.util.List<String> members = new java.util.ArrayList<>();
                // getTag yields an empty Optional when the tag is unknown, in which case members
                // stays empty and the logged count is 0.
                BuiltInRegistries.ITEM.getTag(ironOres).ifPresent(set -> set.forEach(h ->
                        members.add(BuiltInRegistries.ITEM.getKey(h.value()).toString())));
                LazyEnoughItems.LOGGER.info("[LEI] #minecraft:iron_ores 成员（{}）: {}", members.size(), members);
            } catch (Throwable t) {
                LazyEnoughItems.LOGGER.warn("[LEI] 标签检查失败: {}", t.toString());
            }
            // 验证冶炼配方本身的 Ingredient 成员集（不只标签）。
            try {
                net.minecraft.server.level.ServerLevel level = server.overworld();
                // getRecipeFor returns the first smelting recipe that accepts a single iron ore
                // stack; if none matches, nothing is logged for this step.
                net.minecraft.world.item.crafting.RecipeManager rm = level.getRecipeManager();
                net.minecraft.world.item.crafting.SingleRecipeInput ironInput =
                        new net.minecraft.world.item.crafting.SingleRecipeInput(new ItemStack(Items.IRON_ORE));
                java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.SmeltingRecipe>> ironRecipe =
                        rm.getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMELTING, ironInput, level);
                if (ironRecipe.isPresent()) {
                    net.minecraft.core.NonNullList<net.minecraft.world.item.crafting.Ingredient> ings =
                            ironRecipe.get().value().getIngredients();
                    if (!ings.isEmpty()) {
                        java.util.List<String> items = new java.util.ArrayList<>();
                        // A smelting recipe has one ingredient, so index 0 holds it, and getItems
                        // lists every item stack that ingredient accepts.
                        for (ItemStack s : ings.get(0).getItems()) {
                            items.add(BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
                        }
                        LazyEnoughItems.LOGGER.info("[LEI] 铁矿石配方的 Ingredient 物品列表（{}）: {}", items.size(), items);
                    }
                }
            } catch (Throwable t) {
                LazyEnoughItems.LOGGER.warn("[LEI] 配方 Ingredient 检查失败: {}", t.toString());
            }
            // 诊断：苹果的熔炼配方是否存在；再触发一次资源重载后复查。
            try {
                // Each inner try is independent, so a failed tag or ingredient check does not stop
                // this recipe lookup.
                net.minecraft.server.level.ServerLevel level = server.overworld();
                net.minecraft.world.item.crafting.RecipeManager rm = level.getRecipeManager();
                net.minecraft.world.item.crafting.SingleRecipeInput appleInput =
                        new net.minecraft.world.item.crafting.SingleRecipeInput(new ItemStack(Items.APPLE));
                java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.SmeltingRecipe>> opt =
                        rm.getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMELTING, appleInput, level);
                LazyEnoughItems.LOGGER.info("[LEI] 苹果的熔炼配方查找: {}",
                        opt.map(h -> h.id().toString()).orElse("(无)"));
                try {
                    LazyEnoughItems.LOGGER.info("[LEI] 触发资源重载以重建配方索引…");
                    // This waits on the server thread, running its queued tasks, until the reload
                    // future completes; a failure only skips the rechecks below.
                    java.util.concurrent.CompletableFuture<Void> reload =
                            server.reloadResources(server.getPackRepository().getSelectedIds());
                    // managedBlock keeps the server processing its queued work while waiting;
                    // reload.get() then rethrows any reload failure into the catch below.
                    server.managedBlock(reload::isDone);
                    reload.get();
                    // The recipe manager is fetched again from level instead of reusing rm, so the
                    // lookup reads the server's resources as they stand after the reload.
                    java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.SmeltingRecipe>> opt2 =
                            level.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMELTING,
                                    new net.minecraft.world.item.crafting.SingleRecipeInput(new ItemStack(Items.APPLE)), level);
                    LazyEnoughItems.LOGGER.info("[LEI] 重载后苹果的熔炼配方: {}",
                            opt2.map(h -> h.id().toString()).orElse("(无)"));
                    java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.SmeltingRecipe>> iron2 =
                            level.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMELTING,
                                    new net.minecraft.world.item.crafting.SingleRecipeInput(new ItemStack(Items.IRON_ORE)), level);
                    if (iron2.isPresent() && !iron2.get().value().getIngredients().isEmpty()) {
                        java.util.List<String> items2 = new java.util.ArrayList<>();
                        for (ItemStack s : iron2.get().value().getIngredients().get(0).getItems()) {
                            items2.add(BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
                        }
                        LazyEnoughItems.LOGGER.info("[LEI] 重载后铁矿石配方的 Ingredient（{}）: {}", items2.size(), items2);
                    }
                } catch (Throwable t2) {
                    LazyEnoughItems.LOGGER.warn("[LEI] 重载失败: {}", t2.toString());
                }
            } catch (Throwable t) {
                LazyEnoughItems.LOGGER.warn("[LEI] 配方查找失败: {}", t.toString());
            }
            // 重置补判计数，下面只看这一次测试触发的补判。
            LeiTagInjectionResolver.resetDiagnostics();
            // 这里只输出快照。
            long before = LeiTagInjectionResolver.matchCalls();
            LazyEnoughItems.LOGGER.info("[LEI] 补判调用计数（测试前）={}", before);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 注入诊断失败: {}", t.toString());
        }
        // run is reached even when the diagnostics above failed, because their outer catch only
        // logs.
        List<Result> results = run(server, defaultCases());
        // 测试只读计数/命中列表，不主动触发补判。
        LazyEnoughItems.LOGGER.info("[LEI] 补判调用计数（测试后）={}",
                LeiTagInjectionResolver.matchCalls());
        // The resolver's map of tested items is logged with its size as the count of distinct
        // items.
        java.util.Map<String, Long> tested =
                LeiTagInjectionResolver.testedItems();
        LazyEnoughItems.LOGGER.info("[LEI] 被补判过的物品（{} 种）: {}", tested.size(), tested);
        LazyEnoughItems.LOGGER.info("[LEI] 补判命中: {}",
                LeiTagInjectionResolver.hits());
        LazyEnoughItems.LOGGER.info("[LEI] 冶炼端到端测试（{} 例）:", results.size());
        for (Result r : results) {
            LazyEnoughItems.LOGGER.info("[LEI]   {}", r);
        }
    }

    /** 冶炼方块放置的固定位置。 */
    private static final BlockPos POS = new BlockPos(0, 100, 0);

    /** 单个测试用例。 */
    public record Case(String label, ItemStack input) {}

    /** 一个预设用例集：基线 + 走 LEI 标签的 + 对照组。 */
    public static List<Case> defaultCases() {
        // The four cases run in list order: two baselines that plain recipes should smelt, the
        // apple that only an injected tag can make smeltable, and cobblestone as a control.
        List<Case> cases = new ArrayList<>();
        // 基线：普通熔炼应该成功。
        cases.add(new Case("基线：铁矿石", new ItemStack(Items.IRON_ORE)));
        cases.add(new Case("基线：粗铁", new ItemStack(Items.RAW_IRON)));
        // 标签路径：如果注入开关开着、注入写对了，带铁矿石标签的苹果也能被冶炼。
        cases.add(new Case("LEI：苹果（带铁矿石标签）", new ItemStack(Items.APPLE)));
        // 对照组：确认注入没被误用到普通圆石上。圆石会冶炼成石头，但那是普通配方。
        cases.add(new Case("对照：圆石", new ItemStack(Items.COBBLESTONE)));
        return cases;
    }

    /** 单个用例的测试结果。 */
    public record Result(String label, ItemStack input, boolean smelted, ItemStack output, String note) {
        @Override
        public String toString() {
            // The fixed widths keep report lines aligned; an empty output prints "(无)", and a null
            // or empty note adds no bracketed suffix, so a successful case ends right after its
            // status mark.
            return String.format("%-28s 输入=%-28s 产出=%-24s %s%s",
                    label,
                    input.getItem().toString(),
                    output.isEmpty() ? "(无)" : output.getItem().toString(),
                    smelted ? "✅ 冶炼成功" : "❌ 未冶炼",
                    note == null || note.isEmpty() ? "" : "  [" + note + "]");
        }
    }

    /**
     * 对给定用例集逐个跑迷你冶炼。**必须在服务端线程调用**。
     * 每个用例独立：放一座熔炉、放物品、推足够多的 tick、读产物、再拆。
     */
    public static List<Result> run(MinecraftServer server, List<Case> cases) {
        // Results keep the order of cases, one per case; if the overworld is unavailable the list
        // stays empty.
        List<Result> out = new ArrayList<>();
        ServerLevel level = server.overworld();
        if (level == null) return out;
        for (Case c : cases) {
            out.add(smeltOne(level, c));
        }
        return out;
    }

    /**
     * Every path returns a Result instead of throwing, so one broken case never stops the
     * remaining ones.
     */
    private static Result smeltOne(ServerLevel level, Case c) {
        // Copying first leaves the caller's Case stack untouched; the count is forced to 1 so
        // exactly one cook cycle decides the outcome.
        ItemStack input = c.input().copy();
        input.setCount(1);
        // An occupied test position is left untouched and the case is skipped.
        if (!level.getBlockState(POS).isAir()) {
            // This return comes before the try, so the finally removal does not run and the
            // existing block stays in place.
            return new Result(c.label(), input, false, ItemStack.EMPTY, "测试位置已有方块（跳过）");
        }
        try {
            BlockState state = Blocks.FURNACE.defaultBlockState();
            // Every case reuses this one fixed position, which is air before each case.
            level.setBlock(POS, state, Block.UPDATE_ALL);
            BlockEntity be = level.getBlockEntity(POS);
            // If the placed block has no furnace block entity, the case fails with a note, and the
            // finally block still clears the position.
            if (!(be instanceof AbstractFurnaceBlockEntity furnace)) {
                return new Result(c.label(), input, false, ItemStack.EMPTY, "熔炉方块实体未创建");
            }
            // Slot 0 is the input, slot 1 the fuel and slot 2 the output, matching the indices
            // read back after ticking.
            furnace.setItem(0, input);                              // 输入
            furnace.setItem(1, new ItemStack(Items.COAL, 8));       // 燃料：够烧完
            // 推进：1 物品要 cookingTotalTime=200tick；放 260 个 tick，留点余量。
            for (int i = 0; i < 260; i++) {
                // Calling the static tick by hand advances the furnace without waiting for the
                // world to tick; 260 iterations against a 200-tick cook time leave 60 ticks of
                // slack.
                FurnaceBlockEntity.serverTick(level, POS, state, furnace);
            }
            // The output is copied so the Result holds its own stack, independent of the furnace
            // that is removed in the finally block.
            ItemStack output = furnace.getItem(2).copy();
            boolean smelted = !output.isEmpty();
            // 诊断苹果（带铁矿石标签、应命中）为何不冶炼：看输入槽/燃料槽的真实状态。
            if (!smelted && c.input().is(net.minecraft.world.item.Items.APPLE)) {
                LazyEnoughItems.LOGGER.info("[LEI] 苹果用例：输入槽={} 燃料槽={}({}) 产物槽={} 方块状态={}",
                        furnace.getItem(0).getItem(),
                        furnace.getItem(1).getItem(), furnace.getItem(1).getCount(),
                        furnace.getItem(2).getItem(),
                        furnace.getBlockState());
                LazyEnoughItems.LOGGER.info("[LEI]   兜底缓存状态: {}",
                        LeiRecipeFallback.summary());
                // 单独前向检查一次：苹果在熔炉配方列表里能不能匹配到？
                java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.SmeltingRecipe>> again =
                        level.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMELTING,
                                new net.minecraft.world.item.crafting.SingleRecipeInput(furnace.getItem(0)), level);
                LazyEnoughItems.LOGGER.info("[LEI]   熔炉输入槽的配方查找: {}",
                        again.map(h -> h.id().toString()).orElse("(无)"));
                LazyEnoughItems.LOGGER.info("[LEI]   燃料槽数量={}", furnace.getItem(1).getCount());
            }
            return new Result(c.label(), input, smelted, output, "");
        } catch (Throwable t) {
            // Any throwable becomes a failed Result whose note carries the exception text, and the
            // loop in run moves on.
            return new Result(c.label(), input, false, ItemStack.EMPTY, "异常: " + t);
        } finally {
            // Removal always runs once the furnace is placed, and its own errors are swallowed, so
            // the next case normally finds air at POS.
            try { level.removeBlock(POS, false); } catch (Throwable ignored) {}
        }
    }
}
