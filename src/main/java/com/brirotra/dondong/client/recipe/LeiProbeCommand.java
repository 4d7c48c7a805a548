/*
 * Registers the lei-probe server command and, in a dev environment with the auto system property
 * set, runs a batch of recipe, tag, dictionary and datapack diagnostics after the server starts,
 * then stops the server. The bare command analyzes every loaded recipe and writes a JSON report
 * into the server directory. Its subcommands log a sword lookup, a metadata self-check, or a table
 * mapping recipe types to machines. onServerStarted wraps each diagnostic step in its own try
 * block, so a runtime failure in one step is logged and the next step still runs. The only state
 * the methods share is the static autoStopCountdown: onServerStarted sets it last, and
 * onServerTick counts it down and halts the server when it reaches zero.
 */
package com.brirotra.dondong.client.recipe;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.lei.LeiMachineTest;
import com.brirotra.dondong.client.lei.LeiMetaSelfCheck;
import com.brirotra.dondong.client.lei.LeiModRecipeProbe;
import com.brirotra.dondong.client.lei.LeiSmeltTest;
import com.brirotra.dondong.common.cloud.LeiDebugOps;
import com.brirotra.dondong.core.environment.LeiEnvironment;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 配方摸底命令与自动触发器。
 * <ul>
 *   <li>{@code /lei-probe} —— 分析服务器全部配方，写出 {@code lei-recipe-probe.json}</li>
 *   <li>开发环境下若系统属性 {@code -Dlei.probe.auto=true}，服务器启动后自动导出一份
 *       {@code lei-recipe-probe.json} 到服务器目录，并跑一组诊断后自动停服</li>
 * </ul>
 * 命令返回文案走语言文件，长报告只写日志。
 */
@EventBusSubscriber(modid = "lazy_enough_items")
public final class LeiProbeCommand {

    /**
     * Both the command and the automatic run resolve this name against the server directory, so
     * each run overwrites the same report file.
     */
    private static final String FILE_NAME = "lei-recipe-probe.json";
    /**
     * The property is read with a default of "false" and parsed with Boolean.parseBoolean, so only
     * "true" (in any letter case) enables the automatic run.
     */
    private static final String AUTO_PROP = "lei.probe.auto";

    private LeiProbeCommand() {}

    /**
     * The requires check sits on the root literal, and Brigadier only reaches child nodes through
     * their parent, so it also gates the sword, meta and workstations subcommands.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> cmd = Commands.literal("lei-probe")
                .requires(LeiDebugOps::mayUseServerFeatures)
                .executes(ctx -> run(ctx.getSource()))
                // 石剑配方查询诊断
                .then(Commands.literal("sword").executes(ctx -> {
                    // The success message is sent even when the server is null and the lookup was
                    // skipped; returning 1 tells Brigadier the command succeeded.
                    MinecraftServer s = ctx.getSource().getServer();
                    if (s != null) LeiModRecipeProbe.logSwordLookup(s);
                    ctx.getSource().sendSuccess(
                            () -> Component.translatable("gui.lazy_enough_items.lei.cmd.probe_sword_done"), false);
                    return 1;
                }))
                // 元数据自检，报告写日志
                .then(Commands.literal("meta").executes(ctx -> {
                    // The full self-check report can be long, so it goes only to the log and the
                    // player gets a short translated line.
                    String report = LeiMetaSelfCheck.run();
                    LazyEnoughItems.LOGGER.info("[LEI] 元数据自检报告\n{}", report);
                    ctx.getSource().sendSuccess(
                            () -> Component.translatable("gui.lazy_enough_items.lei.cmd.probe_meta_logged"), false);
                    return 1;
                }))
                // 机器映射自查（配方类型 → 机器物品）
                .then(Commands.literal("workstations").executes(ctx -> dumpWorkstations(ctx.getSource())));
        event.getDispatcher().register(cmd);
    }

    /** 统计全部配方的类型分布并解析对应机器物品；未映射的类型给出候选建议。 */
    private static int dumpWorkstations(CommandSourceStack src) {
        // The recipe manager is taken from the overworld, so a missing server or overworld ends
        // the command with a failure message and result 0.
        MinecraftServer server = src.getServer();
        if (server == null || server.overworld() == null) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_no_server"));
            return 0;
        }
        var rm = server.overworld().getRecipeManager();
        // A TreeMap keeps recipe types sorted by their id string, so the log rows come out
        // alphabetically and the JSON objects below get their keys in the same order.
        Map<String, Integer> counts = new TreeMap<>();
        for (RecipeHolder<?> holder : rm.getRecipes()) {
            if (holder == null || holder.value() == null) continue;
            // If a recipe's type has no registry key, String.valueOf turns the null into "null",
            // so those recipes are counted under one "null" row instead of throwing. For example,
            // five smelting recipes give the entry minecraft:smelting=5.
            ResourceLocation key = BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
            counts.merge(String.valueOf(key), 1, Integer::sum);
        }
        int missing = 0, mapped = 0;
        StringBuilder b = new StringBuilder("[LEI] === 机器映射（配方类型 → 机器物品）===\n");
        // 未映射的类型同时写成 JSON 报告（空值待填、首选建议、候选列表）
        com.google.gson.JsonObject unmapped = new com.google.gson.JsonObject();
        com.google.gson.JsonObject suggested = new com.google.gson.JsonObject();
        com.google.gson.JsonObject candidates = new com.google.gson.JsonObject();
        // Each distinct type is resolved once; a null Hit means no machine item is known for that
        // type, and the type is counted as missing.
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            LeiWorkstationMap.Hit hit = LeiWorkstationMap.resolve(e.getKey());
            if (hit == null) {
                missing++;
                // The empty string is a placeholder in unmappedTypes that is left for someone to
                // fill in.
                unmapped.addProperty(e.getKey(), "");
                // suggested only receives the first of up to three candidates, and only when there
                // is one. candidates always receives an array for the type, which may be empty.
                List<String> cand = LeiWorkstationMap.suggest(e.getKey(), 3);
                if (!cand.isEmpty()) suggested.addProperty(e.getKey(), cand.get(0));
                com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
                cand.forEach(arr::add);
                candidates.add(e.getKey(), arr);
                // Fixed-width columns keep the rows aligned: type padded to 42, count to 5, then
                // the machine item or the unmapped marker padded to 34, then either the candidates
                // joined by " / " or "-".
                b.append(String.format("  %-42s %5d 条  %-34s %s%n", e.getKey(), e.getValue(),
                        "未映射", cand.isEmpty() ? "-" : String.join(" / ", cand)));
            } else {
                mapped++;
                b.append(String.format("  %-42s %5d 条  %-34s %s%n", e.getKey(), e.getValue(),
                        hit.itemId(), hit.rule()));
            }
        }
        b.append(String.format("小结：%d 个类型已映射 / %d 个未映射（未映射的补进 workstations.json 即可让「加工总览」可用）",
                mapped, missing));
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.add("unmappedTypes", unmapped);
        root.add("suggested", suggested);
        root.add("candidates", candidates);
        // The report goes next to the server files and replaces any earlier lei-workstations.json.
        Path out = server.getServerDirectory().resolve("lei-workstations.json");
        String tail;
        // A failed write does not abort the command; the error text is appended to the logged
        // report instead.
        try {
            java.nio.file.Files.writeString(out,
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(root),
                    java.nio.charset.StandardCharsets.UTF_8);
            tail = "报告文件：" + out;
        } catch (Exception ex) {
            tail = "报告写入失败：" + ex;
        }
        b.append('\n').append(tail);
        LazyEnoughItems.LOGGER.info("{}", b);
        // Only the file name is passed to the player message, and the message is sent even if the
        // write failed; the log tail tells the two cases apart.
        src.sendSuccess(() -> Component.translatable("gui.lazy_enough_items.lei.cmd.probe_workstations_done",
                out.getFileName()), false);
        return 1;
    }

    // 仅开发环境且设置系统属性 lei.probe.auto=true 时触发的完整自动摸底。
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Both gates must pass: the code must be running in a dev environment and the auto
        // property must be "true". Otherwise nothing below runs and autoStopCountdown stays at -1.
        if (!LeiEnvironment.isDev()) return;
        if (!Boolean.parseBoolean(System.getProperty(AUTO_PROP, "false"))) return;
        MinecraftServer server = event.getServer();
        try {
            // This reads the same recipe collection as the bare command and writes to the same
            // FILE_NAME. A write failure is reported as text in the log line, not as an exception.
            Collection<RecipeHolder<?>> recipes = server.getRecipeManager().getRecipes();
            String json = LeiRecipeProbe.analyze(recipes);
            Path out = server.getServerDirectory().resolve(FILE_NAME);
            boolean ok = LeiRecipeProbe.writeTo(out, json);
            LazyEnoughItems.LOGGER.info("[LEI] 配方摸底完成：{} 条配方 → {}（{}）",
                    recipes.size(), out, ok ? "已写入" : "写入失败");
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 配方摸底失败：{}", e.toString());
        }
        // 元数据自检
        try {
            String meta = LeiMetaSelfCheck.run();
            LazyEnoughItems.LOGGER.info("[LEI] 阶段 A 自检:\n{}", meta);
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 阶段 A 自检失败：{}", e.toString());
        }
        // 导出词典候选
        try {
            com.brirotra.dondong.client.lei.LeiDictGen.runAndLog(server);
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 词典候选导出失败：{}", e.toString());
        }
        // 运行 /lei doctor 体检，结果进日志
        try {
            LazyEnoughItems.LOGGER.info("[LEI] === 体检命令 /lei doctor ===");
            // The doctor command is run through the server's own command source, the same way an
            // operator would type it.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "lei doctor");
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 体检失败：{}", e.toString());
        }
        // 机器映射自查
        try {
            // This reuses the workstations subcommand with a server source, so its report and
            // lei-workstations.json are produced exactly as they are for a player.
            dumpWorkstations(server.createCommandSourceStack());
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 机器映射自查失败：{}", e.toString());
        }
        // 权威声明与数据包声明端到端测试（用 `-Dlei.probe.authority=true` 开启）：
        // 模拟管理员 /lei 命令 → 落盘 → /lei reload，以及数据包声明 → /reload。
        if (Boolean.parseBoolean(System.getProperty("lei.probe.authority", "false"))) {
            try {
                // One source is reused for every command in this block, so each later command sees
                // the effects of the earlier ones.
                CommandSourceStack src = server.createCommandSourceStack();
                LazyEnoughItems.LOGGER.info("[LEI] === 权威声明端到端测试（模拟管理员 /lei 命令）===");

                // 苹果加入 lei:stone/cobblestone
                server.getCommands().performPrefixedCommand(src, "lei tag minecraft:apple add lei:stone/cobblestone");
                // Tag membership is logged before and after the later commands so that the log
                // shows whether each command changed the live tag for the apple.
                logLiveTag("minecraft:cobblestone", Items.APPLE);

                // 配方查询 + lei 状态 + 落盘文件
                logRecipeLookup(server, Items.APPLE);
                server.getCommands().performPrefixedCommand(src, "lei status");
                // This logs whether the file that LeiAuthorityStore resolves for this server
                // exists as a regular file after the tag commands.
                LazyEnoughItems.LOGGER.info("[LEI] 落盘文件存在={}", java.nio.file.Files.isRegularFile(
                        com.brirotra.dondong.client.lei.LeiAuthorityStore.file(server)));

                // 面包追加声明
                server.getCommands().performPrefixedCommand(src, "lei tag minecraft:bread add lei:food/bread");
                LazyEnoughItems.LOGGER.info("[LEI] 声明内容:\n{}", com.brirotra.dondong.client.lei.LeiAuthorityStore.current().toJson());

                // 检查苹果所在的实时标签
                logLiveTag("minecraft:cobblestone", Items.APPLE);
                logLiveTag("c:cobblestones", Items.APPLE);

                // 直接改写权威 JSON（绕过命令）→ /lei reload 重读
                com.brirotra.dondong.common.io.LeiJsonIo.write(com.brirotra.dondong.client.lei.LeiAuthorityStore.file(server),
                        "{\n  \"formatVersion\": 1,\n  \"version\": 9,\n"
                        + "  \"items\": [\n"
                        + "    { \"target\": \"minecraft:apple\", \"add\": [\"lei:stone/cobblestone\"] },\n"
                        + "    { \"target\": \"minecraft:honeycomb\", \"add\": [\"lei:misc/dye\"] }\n"
                        + "  ]\n}\n");
                // The file is written directly rather than through a command, so only the
                // following reload can make the honeycomb entry visible; the c:dyes check right
                // after it shows whether that happened.
                LazyEnoughItems.LOGGER.info("[LEI] 已用统一落盘管线改写权威文件，执行 /lei reload");
                server.getCommands().performPrefixedCommand(src, "lei reload");
                logLiveTag("c:dyes", Items.HONEYCOMB);
                logLiveTag("minecraft:cobblestone", Items.APPLE);
                logLiveTag("c:cobblestones/normal", Items.APPLE);
                // 用原版配方查询验证金属换材，而非只看 Tag
                logRecipeLookup(server, Items.COPPER_INGOT);
                logRecipeLookup(server, Items.IRON_INGOT);
                // 逐槽诊断指定配方
                logRecipeDetail(server, "create:crafting/materials/copper_nugget", Items.IRON_INGOT);
                logLiveTag("c:ingots/copper", Items.IRON_INGOT);
                logRecipeDetail(server, "mekanism:nuggets/steel", "immersiveengineering:ingot_steel");
                logRecipeDetail(server, "mekanism:processing/lead/nugget/from_ingot", "mekanism:ingot_tin");
            } catch (Exception e) {
                LazyEnoughItems.LOGGER.warn("[LEI] 权威声明端到端测试失败：{}", e.toString());
            }
            // 数据包声明端到端：在世界 datapacks 写入测试包 → /reload → 检查热重载结果
            try {
                // The test pack lives under the world's datapacks folder; the cleanup step near
                // the end deletes this same path.
                Path pack = server.getWorldPath(LevelResource.ROOT).resolve("datapacks").resolve("lei-dp-test");
                var decl = pack.resolve("data").resolve("leiprobe").resolve("lei_metadata").resolve("dictionary.json");
                // createDirectories builds the whole data/leiprobe/lei_metadata chain before the
                // declaration file is written into it.
                java.nio.file.Files.createDirectories(decl.getParent());
                java.nio.file.Files.writeString(pack.resolve("pack.mcmeta"),
                        "{ \"pack\": { \"pack_format\": 48, \"description\": \"LEI datapack test\" } }",
                        java.nio.charset.StandardCharsets.UTF_8);

                LazyEnoughItems.LOGGER.info("[LEI] === 数据包声明 + /reload 端到端测试 ===");
                LazyEnoughItems.LOGGER.info("[LEI] 启动时数据包层：{}", com.brirotra.dondong.client.lei.LeiAuthorityStore.datapackLayer().summary());
                // entry may return null, so each value is logged only when the entry exists and
                // "-" is logged otherwise.
                var before = com.brirotra.dondong.client.lei.LeiDictionaryLoader.effective().entry("lei:misc/dp_test");
                LazyEnoughItems.LOGGER.info("[LEI] 启动时词典 lei:misc/dp_test：存在={} 成员={}",
                        before != null, before == null ? "-" : before.members());
                // The honeycomb lookup in c:dyes is logged once here so it can be compared with
                // the results after the reload.
                logLiveTag("c:dyes", Items.HONEYCOMB); // 重载前的基线，供热重载后对比
                // 改写声明（名字与成员）后 /reload 热重载
                java.nio.file.Files.writeString(decl,
                    "{\n  \"formatVersion\": 1,\n  \"dictionaries\": [\n"
                    + "    { \"lei\": \"lei:misc/dp_test\", \"name\": {\"zh_cn\": \"数据包词典(改)\"},\n"
                    + "      \"members\": [\"minecraft:honeycomb\", \"minecraft:apple\"],\n"
                    + "      \"targets\": [\"c:dyes\"] }\n  ]\n}\n",
                    java.nio.charset.StandardCharsets.UTF_8);
                LazyEnoughItems.LOGGER.info("[LEI] 已改写数据包声明，执行 /reload");
                CommandSourceStack src = server.createCommandSourceStack();
                server.getCommands().performPrefixedCommand(src, "reload");
                // The entry is read again straight after the reload command returns. The log line
                // that follows notes that the injection refresh runs on a later tick, so this
                // check may come before that refresh.
                var after = com.brirotra.dondong.client.lei.LeiDictionaryLoader.effective().entry("lei:misc/dp_test");
                LazyEnoughItems.LOGGER.info("[LEI] /reload 后词典 lei:misc/dp_test：存在={} 名字={} 成员={}",
                        after != null, after == null ? "-" : after.displayNameZh(), after == null ? "-" : after.members());
                LazyEnoughItems.LOGGER.info("[LEI] /reload 后数据包层：{}", com.brirotra.dondong.client.lei.LeiAuthorityStore.datapackLayer().summary());
                LazyEnoughItems.LOGGER.info("[LEI] 注入刷新在下一 tick 执行，稍后看「数据包重载后刷新注入」日志");
            } catch (Exception e) {
                LazyEnoughItems.LOGGER.warn("[LEI] 数据包声明端到端测试失败：{}", e.toString());
            }
        }
        // 性能基准
        try {
            com.brirotra.dondong.client.lei.LeiBench.runAndLog(server);
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 性能基准失败：{}", e.toString());
        }
        // 应用配方改写
        try {
            com.brirotra.dondong.client.lei.LeiTagInjectionPack.applyRecipeOverrides(server);
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 配方改写调用失败：{}", e.toString());
        }
        if (Boolean.parseBoolean(System.getProperty("lei.probe.auto", "false"))) {
            try {
                LeiModRecipeProbe.logSwordLookup(server);
            } catch (RuntimeException e) {
                LazyEnoughItems.LOGGER.warn("[LEI] 石剑诊断失败：{}", e.toString());
            }
        }
        // 冶炼测试
        try {
            LeiSmeltTest.runAndLog(server);
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 冶炼测试失败：{}", e.toString());
        }
        // 模组配方探测
        try {
            LeiModRecipeProbe.runAndLog(server);
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 模组配方探测失败：{}", e.toString());
        }
        // 模组机器测试
        try {
            LeiMachineTest.runAndLog(server);
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 模组机器测试失败：{}", e.toString());
        }
        // 清理测试用数据包夹具 lei-dp-test
        try {
            // Cleanup runs whether or not the authority test ran, so the isDirectory check skips
            // the step when no test pack was ever written.
            Path pack = server.getWorldPath(LevelResource.ROOT).resolve("datapacks").resolve("lei-dp-test");
            if (java.nio.file.Files.isDirectory(pack)) {
                try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(pack)) {
                    // Paths are sorted in reverse, so files and subfolders are deleted before the
                    // folders that contain them. A failed delete is ignored for that path and the
                    // walk goes on. The try-with-resources closes the directory stream.
                    walk.sorted(java.util.Comparator.reverseOrder())
                            .forEach(p -> { try { java.nio.file.Files.deleteIfExists(p); } catch (java.io.IOException ignored) {} });
                }
                LazyEnoughItems.LOGGER.info("[LEI] 已清理摸底数据包夹具：{}", pack);
            }
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 清理数据包夹具失败：{}", e.toString());
        }
        // 留几 tick 余量，由下方 onServerTick 倒计时结束后自动停服。
        autoStopCountdown = 60;
        LazyEnoughItems.LOGGER.info("[LEI] 摸底完成，{} tick 后自动停止服务器", autoStopCountdown);
    }

    /** 自动停服倒计时（tick）；<0 表示未启用。 */
    private static int autoStopCountdown = -1;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The counter is decremented before the comparison. Starting from 60, the first tick
        // leaves 59, and on the 60th tick it reaches 0, which falls through to the halt.
        if (autoStopCountdown < 0) return;
        if (--autoStopCountdown > 0) return;
        // The counter is reset to -1 before halting, so the halt is requested only once even if
        // more tick events arrive.
        autoStopCountdown = -1;
        LazyEnoughItems.LOGGER.info("[LEI] 自动停止服务器（runProbe 结束）");
        // Passing false to halt means the call does not wait for the server thread to finish.
        event.getServer().halt(false);
    }

    /** 按物品 ID 查物品后调用 {@link #logRecipeDetail(MinecraftServer, String, Item)}；物品不存在时只记日志。 */
    private static void logRecipeDetail(MinecraftServer server, String recipeId, String itemId) {
        try {
            // ResourceLocation.parse throws on a malformed id, and that error is caught below. An
            // unknown but well-formed id returns the registry's default item, air, which is why
            // air counts as not found.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
            if (item == null || item == Items.AIR) {
                LazyEnoughItems.LOGGER.info("[LEI] 诊断 {}：物品 {} 不存在", recipeId, itemId);
                return;
            }
            logRecipeDetail(server, recipeId, item);
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 诊断失败 {}: {}", recipeId, e.toString());
        }
    }

    /**
     * 按配方 ID 找到合成配方，逐槽报告 Ingredient 对目标物品的 test 结果、
     * getItems() 扩展列表与原始列表的大小，以及扩展列表是否含目标物品。
     */
    private static void logRecipeDetail(MinecraftServer server, String recipeId, Item item) {
        try {
            // Without an overworld there is no recipe manager, so the method returns without
            // logging anything.
            ServerLevel level = server.overworld();
            if (level == null) return;
            var rm = level.getRecipeManager();
            ItemStack stack = new ItemStack(item);
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            // Only crafting recipes are scanned, by comparing each recipe id as a string, so
            // recipes of other types cannot be diagnosed with this method.
            for (var holder : rm.getAllRecipesFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING)) {
                if (!holder.id().toString().equals(recipeId)) continue;
                NonNullList<Ingredient> ings = holder.value().getIngredients();
                for (int i = 0; i < ings.size(); i++) {
                    Ingredient ing = ings.get(i);
                    // The slot's expanded getItems() list is compared with the list from
                    // LeiIngredientExpander.originalItems, so a difference in length shows that
                    // the slot's item list changed.
                    ItemStack[] expanded = ing.getItems();
                    ItemStack[] original = com.brirotra.dondong.client.lei.LeiIngredientExpander.originalItems(ing);
                    boolean inExpanded = false;
                    // Items are compared by identity, so the check looks only at the item type and
                    // ignores stack size and components.
                    for (ItemStack s : expanded) if (s.getItem() == item) { inExpanded = true; break; }
                    LazyEnoughItems.LOGGER.info(
                            "[LEI] 诊断 {} 原料#{}：test({})={} 扩展列表={} 原始列表={} 含目标(扩展)={}",
                            recipeId, i, id, ing.test(stack), expanded.length, original.length, inExpanded);
                }
                // The method returns after the first matching id, so the not-found line is logged
                // only when no crafting recipe had that id.
                return;
            }
            LazyEnoughItems.LOGGER.info("[LEI] 诊断 {}：配方未找到", recipeId);
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 诊断失败: {}", e.toString());
        }
    }

    /** 把物品放在 3×3 网格中央，查找匹配的合成配方。 */
    private static void logRecipeLookup(MinecraftServer server, Item item) {
        try {
            ServerLevel level = server.overworld();
            if (level == null) return;
            var rm = level.getRecipeManager();
            // The 3×3 grid is stored row by row, so slot 4 (row 1 × 3 + column 1) is the centre;
            // the other eight slots stay empty.
            NonNullList<ItemStack> grid = NonNullList.withSize(9, ItemStack.EMPTY);
            grid.set(4, new ItemStack(item));
            CraftingInput in = CraftingInput.of(3, 3, grid);
            Optional<RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe>> hit =
                    rm.getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, in, level);
            LazyEnoughItems.LOGGER.info("[LEI] 快速路径配方查找（中央={}）：{}",
                    BuiltInRegistries.ITEM.getKey(item),
                    hit.map(h -> h.id().toString()).orElse("(无)"));
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 快速路径配方查找失败：{}", e.toString());
        }
    }

    /** 以原版 Tag API 实时查询某 Tag 的大小及是否含指定物品。 */
    private static void logLiveTag(String tagId, Item item) {
        try {
            ResourceLocation rl = ResourceLocation.parse(tagId);
            // ItemTags.create only builds a key. If no tag is bound to that id, getTag returns an
            // empty Optional, and the check logs a size of 0 and false.
            TagKey<Item> key = ItemTags.create(rl);
            boolean present = BuiltInRegistries.ITEM.getTag(key)
                    .map(holders -> holders.stream().anyMatch(h -> h.value() == item))
                    .orElse(false);
            // The tag is looked up a second time to count its entries; both lookups use the same
            // key.
            int size = BuiltInRegistries.ITEM.getTag(key).map(holders -> (int) holders.stream().count()).orElse(0);
            LazyEnoughItems.LOGGER.info("[LEI] 实时 Tag 检查：#{} 共 {} 项，含 {} = {}", tagId, size, item, present);
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 实时 Tag 检查失败 {}: {}", tagId, e.toString());
        }
    }

    /**
     * The bare command analyzes every recipe the server holds and writes a JSON report. A null
     * server gives a failure message and result 0.
     */
    private static int run(CommandSourceStack src) {
        MinecraftServer server = src.getServer();
        if (server == null) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_no_server"));
            return 0;
        }
        Collection<RecipeHolder<?>> recipes = server.getRecipeManager().getRecipes();
        String json = LeiRecipeProbe.analyze(recipes);
        Path out = server.getServerDirectory().resolve(FILE_NAME);
        boolean ok = LeiRecipeProbe.writeTo(out, json);
        // On a failed write, the path in the message is replaced by translated failure text,
        // resolved to a string on the server. The recipe count is still reported and the command
        // still returns 1.
        String dest = ok ? out.toString() : Component.translatable("gui.lazy_enough_items.lei.cmd.probe_write_failed").getString();
        src.sendSuccess(() -> Component.translatable(
                "gui.lazy_enough_items.lei.cmd.probe_recipes_done", recipes.size(), dest), false);
        return 1;
    }
}
