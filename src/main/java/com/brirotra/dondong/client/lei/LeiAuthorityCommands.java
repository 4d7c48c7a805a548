/*
 * Registers the /lei command tree when commands are registered and routes each branch either to a
 * read-only view of tags and descriptions or to a write that builds the next authority
 * declaration. Read paths (tag listing, desc display) query LeiTags and the engine store with no
 * permission check. Write paths pass allowed(), validate the anchor or lei id, derive the next
 * LeiAuthority from LeiAuthorityStore.current(), then hand it to apply(), which persists it,
 * rebuilds LeiMetaEngine, refreshes tag injection now or after a delay, and broadcasts to clients.
 * applyEdit lets a panel reuse the same write paths through a player's command source, and
 * anchorKeys caches tab-completion keys per engine revision in two volatile fields.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.api.LeiTagKinds;
import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.common.cloud.LeiDebugOps;
import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.lei.authority.LeiAuthority;
import com.brirotra.dondong.lei.data.ItemRef;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.LoggerFactory;

/**
 * /lei 命令入口：只读查询与标签字典编辑/查询，写权威声明走管理权限。
 * 权限判定走 LeiDebugOps.mayUseServerFeatures。
 */
@EventBusSubscriber(modid = "lazy_enough_items")
public final class LeiAuthorityCommands {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private LeiAuthorityCommands() {
    }

    /**
     * Tag and desc take their whole tail as one greedy string, so the verb and its arguments are
     * split by hand in tagEntry and descEntry. The dict subcommands use typed ResourceLocation
     * arguments, so Brigadier rejects malformed ids before any handler runs.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("lei")
                // /lei tag <anchor> [add|remove <lei:标签>] —— 一条尾串参手解析。
                // 不带动词=只读列出；带 add|remove=写。
                .then(Commands.literal("tag")
                        .then(Commands.argument("rest", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> {
                                    // Suggestions come from the memoized anchorKeys list, so
                                    // repeated completion requests reuse one list until the engine
                                    // revision changes.
                                    for (String k : anchorKeys()) b.suggest(k);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> tagEntry(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "rest")))))
                // /lei desc <anchor> [set <文本>|clear] —— 不带 set|clear=只读显示，带 set|clear=编辑。
                .then(Commands.literal("desc")
                        .then(Commands.argument("rest", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> {
                                    // Same candidate list as the tag branch, since both branches
                                    // take an anchor as their first token.
                                    for (String k : anchorKeys()) b.suggest(k);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> descEntry(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "rest")))))
                // /lei dict create <lei:id> [名字] | member <lei:id> add/remove <物品> | note | reset | target
                .then(Commands.literal("dict")
                        .then(Commands.literal("create")
                                .then(Commands.argument("lei", ResourceLocationArgument.id())
                                        .executes(ctx -> createDict(ctx.getSource(),
                                                ResourceLocationArgument.getId(ctx, "lei"), null))
                                        // 名字收剩余整段（greedyString），可含空格。
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .executes(ctx -> createDict(ctx.getSource(),
                                                        ResourceLocationArgument.getId(ctx, "lei"),
                                                        StringArgumentType.getString(ctx, "name"))))))
                        .then(Commands.literal("member")
                                .then(Commands.argument("lei", ResourceLocationArgument.id())
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("item", ResourceLocationArgument.id())
                                                        .executes(ctx -> editMember(ctx.getSource(),
                                                                ResourceLocationArgument.getId(ctx, "lei"),
                                                                ResourceLocationArgument.getId(ctx, "item"), true))))
                                        .then(Commands.literal("remove")
                                                .then(Commands.argument("item", ResourceLocationArgument.id())
                                                        .executes(ctx -> editMember(ctx.getSource(),
                                                                ResourceLocationArgument.getId(ctx, "lei"),
                                                                ResourceLocationArgument.getId(ctx, "item"), false))))))
                        .then(Commands.literal("note")
                                .then(Commands.argument("lei", ResourceLocationArgument.id())
                                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                                .executes(ctx -> editNote(ctx.getSource(),
                                                        ResourceLocationArgument.getId(ctx, "lei"),
                                                        StringArgumentType.getString(ctx, "text"))))))
                        .then(Commands.literal("reset")
                                .then(Commands.argument("lei", ResourceLocationArgument.id())
                                        .executes(ctx -> resetDict(ctx.getSource(),
                                                ResourceLocationArgument.getId(ctx, "lei")))))
                        .then(Commands.literal("target")
                                .then(Commands.argument("lei", ResourceLocationArgument.id())
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("tag", ResourceLocationArgument.id())
                                                        .executes(ctx -> editTarget(ctx.getSource(),
                                                                ResourceLocationArgument.getId(ctx, "lei"),
                                                                ResourceLocationArgument.getId(ctx, "tag"), true))))
                                        .then(Commands.literal("remove")
                                                .then(Commands.argument("tag", ResourceLocationArgument.id())
                                                        .executes(ctx -> editTarget(ctx.getSource(),
                                                                ResourceLocationArgument.getId(ctx, "lei"),
                                                                ResourceLocationArgument.getId(ctx, "tag"), false)))))))
                .then(Commands.literal("reload")
                        .executes(ctx -> reload(ctx.getSource())))
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx.getSource())))
                // /lei doctor — 体检，回报统计与结果文档/JSON 路径。
                .then(Commands.literal("doctor")
                        .executes(ctx -> doctor(ctx.getSource())));
        // The tree is registered before the self-check runs, so the check reads back the
        // dispatcher's real nodes rather than the builder.
        event.getDispatcher().register(root);
        logCommandsRegistered();
        // 健康检查：注册完立刻自检命令树里 lei/tag/desc 及其参数节点是否挂上，
        // 结果落日志。
        try {
            // Walks lei→tag→rest and lei→desc→rest. Each lookup yields null once a parent is
            // missing, so an absent node is logged as false instead of throwing.
            var dispatcher = event.getDispatcher();
            var rootNode = dispatcher.getRoot();
            var lei = rootNode.getChild("lei");
            var tag = lei == null ? null : lei.getChild("tag");
            var restArg = tag == null ? null : tag.getChild("rest");
            var descNode = lei == null ? null : lei.getChild("desc");
            var descRest = descNode == null ? null : descNode.getChild("rest");
            logCommandTree(lei != null, tag != null, restArg != null, descNode != null, descRest != null);
        } catch (Exception ex) {
            // A failure here is only logged as a warning; the commands are already registered by
            // this point.
            LazyEnoughItems.LOGGER.warn("[LEI诊断] 命令树自检异常：{}", ex.toString());
        }
    }

    /** 注册期一次性标记：确认有哪些 /lei 子命令被注册上了。 */
    private static void logCommandsRegistered() {
        // Logged once per registration event, so the log shows which subcommands this build
        // exposes.
        LeiDiag.info("[LEI诊断] 已注册 /lei 命令：tag（不带 add|remove = 只读列出标签） / desc（不带 set|clear = 只读列出描述） / dict / reload / status / doctor（列表走对外 API LeiTags）");
    }

    /** 注册完自检：核对关键子命令是否挂上了命令树。 */
    private static void logCommandTree(boolean lei, boolean tag, boolean rest, boolean desc, boolean descRest) {
        LeiDiag.info("[LEI诊断] 命令树自检：/lei={} · tag={} · rest={} · desc={} · descRest={}",
                lei, tag, rest, desc, descRest);
    }

    // ===== /lei tag <anchor> [add|remove <lei:标签>] 入口 =====

    /**
     * /lei tag 合并入口：一条尾串参手解析。
     * "<anchor> add|remove <lei:标签>" 走写，其余一律当只读列出。
     */
    private static int tagEntry(CommandSourceStack src, String rest) {
        // Example: "stone add lei:foo" splits into ["stone","add","lei:foo"] and becomes an add of
        // lei:foo on item:minecraft:stone. Tokens after the third are ignored. If the second token
        // is not add or remove, the whole normalized string is handed to tags() as the anchor.
        String norm = normalizeInput(rest);
        String[] parts = norm.split("\\s+");
        // ResourceLocation.tryParse yields null for an invalid id; editTag turns that null into
        // the err_bad_lei failure.
        if (parts.length >= 3 && ("add".equals(parts[1]) || "remove".equals(parts[1]))) {
            return editTag(src, parseAnchor(parts[0]),
                    ResourceLocation.tryParse(parts[2]), "add".equals(parts[1]));
        }
        return tags(src, norm);
    }

    /**
     * 只读列出 anchor 的标签：输入先归一化，与原文不同时回显归一结果；
     * 每次收到都落一行诊断日志。
     */
    private static int tags(CommandSourceStack src, String raw) {
        // The input is echoed back only when normalization changed more than surrounding
        // whitespace, for example a full-width colon turned into ':'.
        String norm = normalizeInput(raw);
        if (!norm.equals(raw == null ? "" : raw.trim())) {
            src.sendSuccess(() -> Component.translatable(
                    "gui.lazy_enough_items.cmd.tags.normalized", norm), false);
        }
        LeiDiag.info("[LEI诊断] /lei tag 收到：raw=「{}」→ 归一=「{}」", raw, norm);
        // parseAnchor returns null for a blank body or a leading colon, and both cases are
        // reported as a bad anchor with result 0.
        ItemRef anchor = parseAnchor(norm);
        if (anchor == null) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.cmd.tags.bad"));
            return 0;
        }
        // Tags are printed sorted through a TreeSet copy, each followed by the kind name
        // LeiTagKinds assigns to it; the header carries the unsorted set's size.
        Set<String> tags = LeiTags.tagsOf(anchor);
        src.sendSuccess(() -> Component.translatable(
                "gui.lazy_enough_items.cmd.tags.header", anchor.key(), tags.size()), false);
        for (String t : new TreeSet<>(tags)) {
            src.sendSuccess(() -> Component.literal(
                    "  " + t + "  [" + LeiTagKinds.kindOf(t).name() + "]"), false);
        }
        // 有描述时只提示条数。
        int descs = LeiTags.descriptionsOf(anchor).size();
        // Descriptions are shown only as a count here; /lei desc prints their text.
        if (descs > 0) {
            src.sendSuccess(() -> Component.translatable(
                    "gui.lazy_enough_items.cmd.tags.desc", descs), false);
        }
        // 非 item 类 anchor 另列同名物品多出的标签，计入返回值。
        return tags.size() + sameNamedItem(src, anchor, tags);
    }

    /**
     * 解析 anchor：# 之后为组件后缀；无冒号按 item:minecraft: 补全；首段不是类型则按 item 补；
     * 类型后缺命名空间则补 minecraft。
     */
    private static ItemRef parseAnchor(String norm) {
        // Examples: "stone" becomes item:minecraft:stone, and "mymod:gear" (where "mymod" is not a
        // type isValidType accepts) becomes item:mymod:gear. If "block" is an accepted type,
        // "block:stone" becomes block:minecraft:stone and "block:mymod:x" stays as typed. Any
        // "#..." suffix is re-attached unchanged after this rewriting.
        String body = norm;
        String comps = "";
        // The component suffix is cut off first so that colons inside it cannot affect type and
        // namespace detection.
        int hash = body.indexOf('#');
        if (hash >= 0) {
            comps = body.substring(hash);
            body = body.substring(0, hash);
        }
        if (body.isBlank()) return null;
        int colon = body.indexOf(':');
        if (colon == 0) return null;
        if (colon < 0) return ItemRef.parse("item:minecraft:" + body + comps);
        String ns = body.substring(0, colon);
        String path = body.substring(colon + 1);
        if (!ItemRef.isValidType(ns)) return ItemRef.parse("item:" + body + comps);
        // A path that itself contains a colon already carries a namespace; otherwise minecraft is
        // inserted between the type and the path.
        return ItemRef.parse((path.indexOf(':') > 0 ? body : ns + ":minecraft:" + path) + comps);
    }

    /**
     * For a non-item anchor, lists the tags of the same-path plain item that the anchor lacks and
     * returns how many there are; descriptions are only counted and do not add to the result.
     * Example: block:minecraft:stone with {a,b} and item:minecraft:stone with {b,c} prints c and
     * returns 1, so tags() returns 3.
     */
    private static int sameNamedItem(CommandSourceStack src, ItemRef anchor, Set<String> anchorTags) {
        // Item anchors have no separate same-named item, so they contribute nothing.
        if ("item".equals(anchor.type())) return 0;
        ItemRef plain = ItemRef.of("item", anchor.path(), "");
        // The plain item is built with no components and considered only if the engine store has
        // an entry for it.
        if (LeiMetaEngine.store().get(plain) == null) return 0;
        Set<String> inherited = new TreeSet<>(LeiTags.tagsOf(plain));
        inherited.removeAll(anchorTags);
        // 同名物品的描述也一并提示。
        int descs = LeiTags.descriptionsOf(plain).size();
        // The header is printed when there is at least one extra tag or at least one description
        // on the plain item.
        if (inherited.isEmpty() && descs == 0) return 0;
        src.sendSuccess(() -> Component.translatable(
                "gui.lazy_enough_items.cmd.tags.same_item_header", plain.key(), inherited.size()), false);
        for (String t : inherited) {
            src.sendSuccess(() -> Component.literal(
                    "  " + t + "  [" + LeiTagKinds.kindOf(t).name() + "]"), false);
        }
        if (descs > 0) {
            src.sendSuccess(() -> Component.translatable(
                    "gui.lazy_enough_items.cmd.tags.same_item_desc", descs), false);
        }
        return inherited.size();
    }

    /** /lei doctor —— 体检入口（权限同 status）。 */
    private static int doctor(CommandSourceStack src) {
        // Uses the same permission test and message as allowed(), written out inline.
        if (!LeiDebugOps.mayUseServerFeatures(src)) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_permission",
                    LeiServerConfig.get().adminPermissionLevel()));
            return 0;
        }
        var server = src.getServer();
        if (server == null) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_no_server"));
            return 0;
        }
        src.sendSuccess(() -> Component.translatable("gui.lazy_enough_items.lei.cmd.doctor_start"), false);
        // A negative extraAccepted from the doctor run is reported with the same failure as a
        // missing server, and no result paths are printed.
        LeiDoctor.Result r = LeiDoctor.run(server);
        if (r.extraAccepted() < 0) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_no_server"));
            return 0;
        }
        // The three follow-up lines report the counts, then the document path and the JSON path
        // from the same Result.
        src.sendSuccess(() -> Component.translatable("gui.lazy_enough_items.lei.cmd.doctor_done",
                r.extraAccepted(), r.dictionaries(), r.suspicious()), false);
        src.sendSuccess(() -> Component.translatable("gui.lazy_enough_items.lei.cmd.doctor_doc", r.docPath()), false);
        src.sendSuccess(() -> Component.translatable("gui.lazy_enough_items.lei.cmd.doctor_json", r.jsonPath()), false);
        return 1;
    }

    /**
     * Order matters: the store is loaded from disk before the engine rebuild so the rebuild sees
     * the reloaded declaration. Injection is refreshed after the rebuild, and clients are sent the
     * result last.
     */
    private static int reload(CommandSourceStack src) {
        if (!allowed(src)) return 0;
        var server = src.getServer();
        if (server == null) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_no_server"));
            return 0;
        }
        LeiAuthorityStore.loadServerSide(server);
        LeiAuthorityStore.saveServerSide(server);
        LeiMetaEngine.rebuild();
        // 元数据重建后刷新标签注入
        boolean rebuilt = LeiTagInjectionPack.refreshServerSide(server);
        // 重载后广播给在线客户端
        LeiAuthoritySync.broadcast(server);
        var summary = LeiAuthorityStore.current();
        LazyEnoughItems.LOGGER.info("[LEI] 权威声明热重载：{}（重载注入={}）", summary.summary(), rebuilt);
        // Passes true so the reload feedback also goes to other operators; read-only output in
        // this class passes false.
        src.sendSuccess(() -> Component.translatable("gui.lazy_enough_items.lei.cmd.reload_done",
                summaryLine(summary)).copy().append(Component.translatable(
                (rebuilt ? "gui.lazy_enough_items.lei.cmd.tag_rebuilt" : "gui.lazy_enough_items.lei.cmd.tag_unchanged"))),
                true);
        return 1;
    }

    // ============ /lei desc 与聊天命令共用的分发 ============

    /** 输入归一化：去首尾空白，全角冒号/斜杠/空格换成半角。 */
    private static String normalizeInput(String raw) {
        // Null becomes "", so callers never see null. Example: "minecraft：stone" becomes
        // "minecraft:stone".
        if (raw == null) return "";
        return raw.trim()
                .replace('：', ':')
                .replace('／', '/')
                .replace('　', ' ');
    }

    /** anchorKeys 按引擎 revision 记忆化：库不动则键集不动，补全不必每次重建+排序。 */
    private static volatile long anchorKeysRev = -1;
    /**
     * Always holds an immutable list, so callers of anchorKeys cannot change the shared cache.
     */
    private static volatile List<String> anchorKeysCache = List.of();

    /**
     * 补全候选：引擎库里全部 anchor 键，item 类在前、其余在后，各自排序，最多 200 条。
     * 按 revision 记忆化。
     */
    private static List<String> anchorKeys() {
        // Example: refs item:b, block:x and item:a give [item:a, item:b, block:x]. Item keys are
        // sorted and come first, and the 200 cap is applied after joining, so more than 200 item
        // keys leave no room for other types.
        long rev = LeiMetaEngine.revision();
        if (rev == anchorKeysRev) return anchorKeysCache;
        List<String> out = new ArrayList<>();
        TreeSet<String> others = new TreeSet<>();
        for (ItemRef r : LeiMetaEngine.store().allRefs()) {
            ("item".equals(r.type()) ? out : others).add(r.key());
        }
        Collections.sort(out);
        out.addAll(others);
        // List.copyOf detaches the result from the subList view and from out before it is shared.
        List<String> capped = List.copyOf(out.size() > 200 ? out.subList(0, 200) : out);
        // The list is written before the revision, so a reader that sees the new revision also
        // reads the list built for it.
        anchorKeysCache = capped;
        anchorKeysRev = rev;
        return capped;
    }

    /** 给 anchor 加/减一个 lei: 标签。 */
    private static int editTag(CommandSourceStack src, ItemRef anchor, ResourceLocation lei, boolean add) {
        // Checks run in this order: parse result, permission, registry existence, lei namespace,
        // tag form, then kind against the anchor type. The first failing check sends its message
        // and returns 0.
        if (anchor == null) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.cmd.tags.bad"));
            return 0;
        }
        if (!allowed(src) || !requireAnchor(src, anchor)) return 0;
        if (lei == null || !lei.getNamespace().equals("lei")) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_bad_lei"));
            return 0;
        }
        // 形式校验：lei 命名空间内的 id 必须是合法的标签形式。
        if (!LeiTagKinds.isWellFormed(lei.toString())) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_tag_keyword",
                    lei.toString(), String.join(" / ", LeiTagKinds.kindSegments())));
            return 0;
        }
        // 类别校验：标签种类须适用于 anchor 的类型。
        if (!LeiTagKinds.fitsAnchor(lei.toString(), anchor.type())) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_tag_kind",
                    lei.toString(), anchor.key(),
                    String.join(" / ", LeiTagKinds.allowedSegmentsFor(anchor.type()))));
            return 0;
        }
        // tagEdit derives the next declaration; apply decides whether it is a change and commits
        // it.
        return apply(src, tagEdit(anchor.key(), lei.toString(), add),
                Component.translatable(add ? "gui.lazy_enough_items.lei.cmd.tag_added"
                        : "gui.lazy_enough_items.lei.cmd.tag_removed",
                        anchor.key(), lei.toString()));
    }

    /** /lei desc <anchor> [set <文本>] 入口（一条尾串）：无写动词=只读列出，set|clear=编辑。 */
    private static int descEntry(CommandSourceStack src, String rest) {
        // The split limit of 3 keeps spaces inside the text. Example: "stone set Hello world"
        // gives ["stone","set","Hello world"], and "stone clear" clears the description.
        String norm = normalizeInput(rest);
        String[] parts = norm.split("\\s+", 3);
        ItemRef anchor = parts.length == 0 ? null : parseAnchor(parts[0]);
        if (anchor == null) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.cmd.tags.bad"));
            return 0;
        }
        // A bare anchor is a read-only view and needs no permission.
        if (parts.length < 2) return showDesc(src, anchor);
        if (!"set".equals(parts[1]) && !"clear".equals(parts[1])) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.desc_usage"));
            return 0;
        }
        // clear passes null. set without text passes "", which clipDesc keeps as an empty non-null
        // string, so it is reported as desc_set rather than desc_cleared.
        String text = "clear".equals(parts[1]) ? null : (parts.length >= 3 ? parts[2] : "");
        return editDesc(src, anchor, text);
    }

    /** 显示权威描述与合并后的全部描述行。 */
    private static int showDesc(CommandSourceStack src, ItemRef anchor) {
        final ItemRef a = anchor;
        // The authority description may be null and is shown separately from the merged lines. The
        // return value counts only the merged lines.
        String auth = LeiAuthorityStore.current().descOf(a.key());
        List<String> merged = LeiTags.descriptionsOf(a);
        src.sendSuccess(() -> Component.translatable(
                "gui.lazy_enough_items.lei.cmd.desc_header", a.key(), merged.size()), false);
        if (auth != null) {
            src.sendSuccess(() -> Component.translatable(
                    "gui.lazy_enough_items.lei.cmd.desc_authority", auth), false);
        }
        for (String line : merged) {
            src.sendSuccess(() -> Component.literal("  " + line), false);
        }
        return merged.size();
    }

    private static int editDesc(CommandSourceStack src, ItemRef anchor, String text) {
        if (!allowed(src) || !requireAnchor(src, anchor)) return 0;
        // null means clear and is passed through to withDesc; any other text is trimmed and capped
        // at 300 code points.
        String cleaned = text == null ? null : clipDesc(text);
        var next = LeiAuthorityStore.current().withDesc(anchor.key(), cleaned);
        String key = anchor.key();
        return apply(src, next, Component.translatable(cleaned == null
                ? "gui.lazy_enough_items.lei.cmd.desc_cleared"
                : "gui.lazy_enough_items.lei.cmd.desc_set", key));
    }

    /**
     * Only reachable through applyEdit's "reset" op; it goes through the same checks and commit
     * path as the command edits.
     */
    private static int resetAnchor(CommandSourceStack src, ItemRef anchor) {
        if (anchor == null) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.cmd.tags.bad"));
            return 0;
        }
        if (!allowed(src) || !requireAnchor(src, anchor)) return 0;
        var next = LeiAuthorityStore.current().withAnchorReset(anchor.key());
        String key = anchor.key();
        return apply(src, next,
                Component.translatable("gui.lazy_enough_items.lei.cmd.anchor_reset", key));
    }

    /**
     * 面板编辑入口：按 op 分发到与命令相同的编辑路径，权限、落盘与广播同命令。
     */
    public static void applyEdit(ServerPlayer player, String anchorRaw, String op, String value) {
        // Null player or op returns without feedback. The player's own command source carries
        // permission checks and feedback, and return values are discarded because the panel has no
        // command result.
        if (player == null || op == null) return;
        CommandSourceStack src = player.createCommandSourceStack();
        // For import, value is JSON and no anchor is parsed.
        if ("import".equals(op)) {
            applyImport(src, value);
            return;
        }
        ItemRef anchor = parseAnchor(normalizeInput(anchorRaw));
        if (anchor == null) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.cmd.tags.bad"));
            return;
        }
        switch (op) {
            // The value is parsed as a lei id, so an unparsable value is reported as err_bad_lei
            // by editTag.
            case "tag_add" -> editTag(src, anchor, ResourceLocation.tryParse(value), true);
            case "tag_remove" -> editTag(src, anchor, ResourceLocation.tryParse(value), false);
            case "desc_set" -> editDesc(src, anchor, value);
            case "desc_clear" -> editDesc(src, anchor, null);
            case "reset" -> resetAnchor(src, anchor);
            // Unknown ops get the desc usage message as their failure.
            default -> src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.desc_usage"));
        }
    }

    /**
     * 导入 JSON 形式的 metaPatches：解析为空即报失败；每条 patch 先校验 anchor 与标签类别，
     * 超长描述截断后整体交给 withMetaImported 应用。
     */
    private static int applyImport(CommandSourceStack src, String json) {
        // Validation is all or nothing: the first bad patch returns 0 before withMetaImported
        // runs, so nothing from the import is applied.
        if (!allowed(src)) return 0;
        LeiAuthority imported = LeiAuthority.parse(json);
        // Both an unparsable payload and one without metaPatches end here with import_fail.
        if (imported.metaPatches().isEmpty()) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.workshop.tags.import_fail"));
            return 0;
        }
        // 每条 patch 的 anchor 与标签先过校验再落盘。
        for (LeiAuthority.MetaPatch p : imported.metaPatches()) {
            ItemRef ref = parseAnchor(p.anchor());
            if (ref == null || !requireAnchor(src, ref)) return 0;
            // Added tags are checked only against the anchor type here.
            for (String tag : p.add()) {
                if (!LeiTagKinds.fitsAnchor(tag, ref.type())) {
                    src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_tag_kind",
                            tag, ref.key(), String.join(" / ", LeiTagKinds.allowedSegmentsFor(ref.type()))));
                    return 0;
                }
            }
            // 移除的标签同样校验形式与类别。
            for (String tag : p.remove()) {
                // Removed tags are also checked for null and for form, and String.valueOf keeps a
                // null tag printable in the message.
                if (tag == null || !LeiTagKinds.isWellFormed(tag) || !LeiTagKinds.fitsAnchor(tag, ref.type())) {
                    src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_tag_kind",
                            String.valueOf(tag), ref.key(),
                            String.join(" / ", LeiTagKinds.allowedSegmentsFor(ref.type()))));
                    return 0;
                }
            }
            // 超长描述按码位上限截断。
            if (p.desc() != null && p.desc().trim().length() > 300) {
                imported = imported.withDesc(p.anchor(), clipDesc(p.desc()));
            }
        }
        // The success message reports the number of patches in the import, not how many of them
        // changed anything.
        var next = LeiAuthorityStore.current().withMetaImported(imported);
        return apply(src, next,
                Component.translatable("gui.lazy_enough_items.workshop.tags.imported", imported.metaPatches().size()));
    }

    /** 码位计数截断：≤上限原样返回，超则截到恰好上限个码位（offsetByCodePoints 落在完整码位边界）。 */
    private static String clipDesc(String text) {
        // Null becomes "". Example: 305 code points are cut at the char index offsetByCodePoints
        // gives for 300, so a surrogate pair is never split.
        String t = text == null ? "" : text.trim();
        if (t.codePointCount(0, t.length()) <= 300) return t;
        int end = t.offsetByCodePoints(0, 300);
        return t.substring(0, end);
    }

    // ===== /lei dict 子命令 =====

    private static int createDict(CommandSourceStack src, ResourceLocation lei, String name) {
        // A null or blank name falls back to the id string. The name is stored only under the
        // zh_cn key, with empty member and target lists.
        if (!allowed(src) || !requireLei(src, lei)) return 0;
        String display = (name == null || name.isBlank()) ? lei.toString() : name;
        var next = LeiAuthorityStore.current().withDictionary(
                new LeiAuthority.DictDef(lei.toString(), Map.of("zh_cn", display), List.of(), List.of()));
        return apply(src, next, Component.translatable("gui.lazy_enough_items.lei.cmd.dict_saved", lei.toString(), display));
    }

    private static int editMember(CommandSourceStack src, ResourceLocation lei, ResourceLocation item, boolean add) {
        // The item must exist in the item registry, a stricter check than requireAnchor's per-type
        // lookup. The item id string serves as the anchor key for tagEdit.
        if (!allowed(src) || !requireItem(src, item) || !requireLei(src, lei)) return 0;
        return apply(src, tagEdit(item.toString(), lei.toString(), add),
                Component.translatable(add ? "gui.lazy_enough_items.lei.cmd.member_added"
                                : "gui.lazy_enough_items.lei.cmd.member_removed",
                        item.toString(), lei.toString()));
    }

    private static int editNote(CommandSourceStack src, ResourceLocation lei, String note) {
        if (!allowed(src) || !requireLei(src, lei)) return 0;
        // A null or blank note becomes "", which is stored and reported as note_cleared.
        String text = note == null ? "" : note.trim();
        var next = LeiAuthorityStore.current().withDictNote(lei.toString(), text);
        return apply(src, next, text.isEmpty()
                ? Component.translatable("gui.lazy_enough_items.lei.cmd.note_cleared", lei.toString())
                : Component.translatable("gui.lazy_enough_items.lei.cmd.note_set", lei.toString(), text));
    }

    private static int resetDict(CommandSourceStack src, ResourceLocation lei) {
        if (!allowed(src) || !requireLei(src, lei)) return 0;
        // Only the permission and lei id form are checked before withDictReset builds the next
        // declaration.
        var next = LeiAuthorityStore.current().withDictReset(lei.toString());
        return apply(src, next, Component.translatable("gui.lazy_enough_items.lei.cmd.dict_reset", lei.toString()));
    }

    private static int editTarget(CommandSourceStack src, ResourceLocation lei, ResourceLocation tag, boolean add) {
        // Remove is refused after the permission and id checks. The added target tag is checked
        // only for ResourceLocation form.
        if (!allowed(src) || !requireLei(src, lei)) return 0;
        // 只支持添加靶点：以仅含该靶点的 DictDef 交给 withDictionary。
        if (!add) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.target_remove_unsupported"));
            return 0;
        }
        var next = LeiAuthorityStore.current().withDictionary(
                new LeiAuthority.DictDef(lei.toString(), Map.of(), List.of(), List.of(tag.toString())));
        return apply(src, next, Component.translatable("gui.lazy_enough_items.lei.cmd.target_added", lei.toString(), tag.toString()));
    }

    // ===== 通用 =====

    private static boolean allowed(CommandSourceStack src) {
        // On refusal, the message includes the configured admin permission level.
        if (LeiDebugOps.mayUseServerFeatures(src)) return true;
        src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_permission",
                LeiServerConfig.get().adminPermissionLevel()));
        return false;
    }

    /** 按增减生成新的权威声明；移除时带上基线是否已含该成员。 */
    private static LeiAuthority tagEdit(String item, String target, boolean on) {
        // The baseline flag is read for both branches but only passed to withTagRemoved.
        boolean baseHas = LeiAuthorityStore.baseHasMember(LeiAuthority.itemIdOf(item), target);
        LeiAuthority cur = LeiAuthorityStore.current();
        return on ? cur.withTagAdded(item, target) : cur.withTagRemoved(item, target, baseHas);
    }

    /** 权威声明的一句话摘要（translatable 组装）。 */
    private static Component summaryLine(LeiAuthority s) {
        // Builds the summary from summaryArgs, so reload, status and apply all word it the same
        // way.
        return Component.translatable("gui.lazy_enough_items.lei.cmd.authority_summary", s.summaryArgs());
    }

    private static int status(CommandSourceStack src) {
        if (!allowed(src)) return 0;
        var s = LeiAuthorityStore.current();
        // The source label shows whether the store is server-authoritative (world) or a mirror.
        boolean worldLive = LeiAuthorityStore.isServerAuthoritative();
        src.sendSuccess(() -> Component.translatable("gui.lazy_enough_items.lei.cmd.status_line",
                summaryLine(s),
                Component.translatable(worldLive ? "gui.lazy_enough_items.lei.cmd.src_world"
                        : "gui.lazy_enough_items.lei.cmd.src_mirror"),
                LeiServerConfig.get().adminPermissionLevel()), false);
        // The file path is shown only for a non-empty declaration, and as "-" when there is no
        // server.
        if (!s.isEmpty()) {
            src.sendSuccess(() -> Component.translatable(
                    "gui.lazy_enough_items.lei.cmd.status_file",
                    src.getServer() == null ? "-" : LeiAuthorityStore.file(src.getServer()).toString()), false);
        }
        // 有效目录数与成员数；读取失败只记日志。
        try {
            // Dictionary counts are read inside the try, so a failure there costs only this line
            // and status still returns 1.
            src.sendSuccess(() -> Component.translatable("gui.lazy_enough_items.lei.cmd.status_dicts",
                    LeiDictionaryLoader.effective().size(), LeiDictionaryLoader.effective().memberCount()), false);
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        return 1;
    }

    private static boolean requireItem(CommandSourceStack src, ResourceLocation id) {
        // Checks only the item registry.
        if (BuiltInRegistries.ITEM.containsKey(id)) return true;
        src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_no_item", id.toString()));
        return false;
    }

    /** 锚点 id 校验：委托原生元数据源查对应类别注册表的存在性。 */
    private static boolean requireAnchor(CommandSourceStack src, ItemRef anchor) {
        // The type picks which registry to check. The path goes through tryParse, so an unparsable
        // path reaches registryHas as null.
        boolean ok = LeiNativeMetaSource.registryHas(anchor.type(),
                ResourceLocation.tryParse(anchor.path()));
        if (!ok) {
            src.sendFailure(Component.translatable(
                    "gui.lazy_enough_items.lei.cmd.err_no_item", anchor.key()));
        }
        return ok;
    }

    /** 字典 id 须在 lei 命名空间且形式合法。 */
    private static boolean requireLei(CommandSourceStack src, ResourceLocation id) {
        // Both conditions must hold: the lei namespace and a form LeiTagKinds accepts.
        if (id.getNamespace().equals("lei") && LeiTagKinds.isWellFormed(id.toString())) {
            return true;
        }
        src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_bad_lei"));
        return false;
    }

    /** 应用 + 落盘 + 广播给在线客户端 + 反馈。无变化不写盘不广播。 */
    private static int apply(CommandSourceStack src, LeiAuthority next, Component okMessage) {
        var server = src.getServer();
        if (server == null) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_no_server"));
            return 0;
        }
        var cur = LeiAuthorityStore.current();
        // Compared by reference, so "no change" is detected only when the derived declaration is
        // the same object current() returns.
        if (next == cur) {
            src.sendFailure(Component.translatable("gui.lazy_enough_items.lei.cmd.err_no_change"));
            return 0;
        }
        // The persisted flag is only logged; the in-memory change and the later steps go ahead
        // either way.
        boolean persisted = LeiAuthorityStore.applyServerSide(server, next);
        // The engine is rebuilt before injection work so the fast path and the refresh read the
        // new metadata.
        LeiMetaEngine.rebuild();
        // 先走快速路径就地更新标签；deferTicks<=0 立即重烘注入，>0 延后 N tick 重烘。
        LeiTagInjectionPack.applyFastPath(server);
        // Example: 0 refreshes now, and 40 schedules a refresh through LeiServerMetaEvents after
        // 40 ticks.
        int ticks = deferTicks();
        boolean refreshed = false;
        if (ticks <= 0) {
            refreshed = LeiTagInjectionPack.refreshServerSide(server);
        } else {
            LeiServerMetaEvents.scheduleInjectionRefresh(ticks);
        }
        // Clients are sent the result even when the injection refresh is deferred.
        LeiAuthoritySync.broadcast(server);
        LazyEnoughItems.LOGGER.info("[LEI] 权威声明已修改：{}（落盘={}，快速路径=是，立即重载={}，延迟tick={}）",
                next.summary(), persisted, refreshed, ticks);
        // The deferred message shows ticks/20 with integer division, so 40 shows 2 and 30 shows 1.
        // An immediate refresh that returns false shows no suffix.
        Component suffix = refreshed ? Component.translatable("gui.lazy_enough_items.lei.cmd.apply_tag_rebuilt")
                : ticks > 0 ? Component.translatable("gui.lazy_enough_items.lei.cmd.apply_tag_deferred", ticks / 20)
                : Component.empty();
        src.sendSuccess(() -> Component.translatable("gui.lazy_enough_items.lei.cmd.apply_done",
                okMessage, summaryLine(next), suffix), true);
        return 1;
    }

    /** 安全读延迟（读取失败 → 默认 40 tick）。 */
    private static int deferTicks() {
        // Any Throwable from reading the config falls back to 40 ticks, so apply always gets a
        // value.
        try {
            return LeiServerConfig.get().deferTagInjectionTicks();
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] deferTicks read failed, using 40: {}", t.toString());
            return 40;
        }
    }

}
