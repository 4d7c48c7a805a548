/*
 * Builds two workshop debug modules for the client: one lists switches for game and render
 * settings, and the other lists registered sound events that pass the mod filter. Each module gets
 * its item list from a supplier. The supplier rebuilds the list only when a signature string of
 * the relevant state changes, and otherwise returns the cached list. A sound's name comes from a
 * fallback chain: the sound manager's subtitle, subtitle keys read from sounds.json resources
 * (cached per namespace), conventional subtitles keys, and finally a name derived from path
 * segments. Clicking an item flips a setting or plays the sound, and the result is reported
 * through a toast or the diagnostic log.
 */
package com.brirotra.dondong.client.workshop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiLang;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;

/**
 * 加工坊调试组件：客户端侧（游戏开关 / 声音）。
 */
public final class LeiDebugClientModules {

    private LeiDebugClientModules() {}

    /**
     * Adds the toggles module and then the config modules, so in the list the toggles entry comes
     * before whatever LeiConfigModules appends.
     */
    public static void register(List<LeiWorkshopModules.Module> all) {
        all.add(LeiDebugUtil.module("workshop.debug.toggles", LeiWorkshopModules.Category.CLIENT, null,
                "gui.lazy_enough_items.workshop.debug.toggles",
                "gui.lazy_enough_items.workshop.debug.toggles.desc",
                new ItemStack(Items.LEVER),
                LeiDebugClientModules::toggleItems));
        LeiConfigModules.register(all);   // 配置类模块一并注册
    }

    /**
     * Kept apart from register, so the sounds module is added only where a caller asks for it; it
     * is filed under METADATA rather than CLIENT.
     */
    public static void registerSounds(List<LeiWorkshopModules.Module> all) {
        all.add(LeiDebugUtil.module("workshop.debug.sounds", LeiWorkshopModules.Category.METADATA, null,
                "gui.lazy_enough_items.workshop.debug.sounds",
                "gui.lazy_enough_items.workshop.debug.sounds.desc",
                new ItemStack(Items.NOTE_BLOCK),
                LeiDebugClientModules::soundItems));
    }

    // ==================== 游戏开关 ====================
    //
    // 开关组件：当前值写进说明（开/关），点一下翻转并用 toast 回显。

    // 所有开关共用一份状态指纹：任一状态变了就整体重算，指纹没变就直接返回缓存列表。
    private static String toggleSig = "";
    /**
     * Every real signature contains '|' characters, so it can never equal the initial empty
     * toggleSig, and the first call always builds the list.
     */
    private static List<LeiWorkshopModules.Item> toggleCache = List.of();

    /**
     * Rebuilds only when the fingerprint of seven boolean states differs from the previous call. A
     * click changes one of those states, so the next call sees a new signature and rebuilds with
     * fresh on/off text. Example: hitboxes off, F3 shown, and every option off except autoJump
     * gives 'false|true|false|false|true|false|false'.
     */
    private static List<LeiWorkshopModules.Item> toggleItems() {
        Minecraft mc = Minecraft.getInstance();
        String sig = mc.getEntityRenderDispatcher().shouldRenderHitBoxes() + "|"
                + mc.getDebugOverlay().showDebugScreen() + "|"
                + mc.options.entityShadows().get() + "|"
                + mc.options.bobView().get() + "|"
                + mc.options.autoJump().get() + "|"
                + mc.options.toggleSprint().get() + "|"
                + mc.options.toggleCrouch().get();
        if (sig.equals(toggleSig)) return toggleCache;
        List<LeiWorkshopModules.Item> out = new ArrayList<>();
        // vanilla F3+B：直接改渲染器状态。
        out.add(LeiDebugUtil.toggle("dbg.tg.hitbox", label("hitbox"),
                onOff(mc.getEntityRenderDispatcher().shouldRenderHitBoxes()),
                mc.getEntityRenderDispatcher().shouldRenderHitBoxes(), new ItemStack(Items.STRUCTURE_VOID),
                () -> {
                    // The dispatcher is read again inside the click, so the flip uses the current
                    // state and not the value seen when the list was built.
                    EntityRenderDispatcher d = Minecraft.getInstance().getEntityRenderDispatcher();
                    d.setRenderHitBoxes(!d.shouldRenderHitBoxes());
                    // The toast reads the state back after setting it, so it shows what the
                    // renderer now holds.
                    LeiDebugUtil.toast(Component.translatable("gui.lazy_enough_items.workshop.debug.toggle.hitbox")
                            .copy().append(": ").append(onOff(d.shouldRenderHitBoxes())));
                }));
        out.add(LeiDebugUtil.toggle("dbg.tg.f3", label("f3"),
                onOff(mc.getDebugOverlay().showDebugScreen()), mc.getDebugOverlay().showDebugScreen(),
                new ItemStack(Items.KNOWLEDGE_BOOK),
                () -> {
                    Minecraft m = Minecraft.getInstance();
                    // toggleOverlay flips the F3 screen itself; the toast then reports the
                    // resulting showDebugScreen value.
                    m.getDebugOverlay().toggleOverlay();
                    LeiDebugUtil.toast(label("f3").copy().append(": ")
                            .append(onOff(m.getDebugOverlay().showDebugScreen())));
                }));
        // Clearing toasts has no on/off state, so it is an action item rather than a toggle, and
        // it is not part of the signature.
        out.add(LeiDebugUtil.action("dbg.tg.toasts", label("toasts"),
                Component.translatable("gui.lazy_enough_items.workshop.debug.toggles.action"),
                new ItemStack(Items.BARRIER),
                () -> {
                    // The confirmation toast is shown after the clear, so it is not removed by it.
                    Minecraft.getInstance().getToasts().clear();
                    LeiDebugUtil.toast(Component.translatable("gui.lazy_enough_items.workshop.debug.toggles.cleared"));
                }));
        // The id doubles as the label key suffix: 'autoJump' yields item id 'dbg.tg.autoJump' and
        // label key 'gui.lazy_enough_items.workshop.debug.toggle.autoJump'.
        out.add(optionToggle("entityShadows", mc.options.entityShadows(), Items.ARMOR_STAND));
        out.add(optionToggle("bobView", mc.options.bobView(), Items.LEATHER_BOOTS));
        out.add(optionToggle("autoJump", mc.options.autoJump(), Items.SLIME_BLOCK));
        out.add(optionToggle("toggleSprint", mc.options.toggleSprint(), Items.FEATHER));
        out.add(optionToggle("toggleCrouch", mc.options.toggleCrouch(), Items.IRON_BOOTS));
        // The signature and the list are stored together, and only after the list is fully built.
        toggleSig = sig;
        toggleCache = out;
        return out;
    }

    private static Component label(String key) {
        return Component.translatable("gui.lazy_enough_items.workshop.debug.toggle." + key);
    }

    private static Component onOff(boolean on) {
        return Component.translatable(on ? "gui.lazy_enough_items.workshop.debug.toggle.on" : "gui.lazy_enough_items.workshop.debug.toggle.off");
    }

    /**
     * Binds a toggle to one boolean OptionInstance; Boolean.TRUE.equals treats a null option value
     * as off.
     */
    private static LeiWorkshopModules.Item optionToggle(String id, OptionInstance<Boolean> option, Item icon) {
        return LeiDebugUtil.toggle("dbg.tg." + id, label(id),
                onOff(Boolean.TRUE.equals(option.get())), Boolean.TRUE.equals(option.get()),
                new ItemStack(icon),
                () -> {
                    Minecraft mc = Minecraft.getInstance();
                    // The value is read at click time, not when the item was built, so repeated
                    // clicks alternate correctly even while a cached list shows older text.
                    boolean next = !Boolean.TRUE.equals(option.get());
                    option.set(next);
                    // Saves the options file right away so the change persists past this session.
                    mc.options.save();
                    LeiDebugUtil.toast(label(id).copy().append(": ").append(onOff(next)));
                });
    }

    // ==================== 声音 ====================

    private static String soundSig = "";
    /**
     * The sound signature is the mod filter plus the language code; changing either rebuilds the
     * list, while the same filter and language reuse the cache.
     */
    private static List<LeiWorkshopModules.Item> soundCache = List.of();
    /** 声音列表的条目上限。 */
    private static final int SOUND_MAX = 3000;

    // 名称来源分类。
    private static final int SRC_GAME = 0;        // 游戏运行期注册表
    /**
     * SRC_CONVENTION is also the source returned when no name is found at all; that case is told
     * apart by name and key both being null.
     */
    private static final int SRC_JSON = 1;        // 解析 sounds.json subtitle
    private static final int SRC_CONVENTION = 2;  // 约定键 subtitles.<ns>.<path> / subtitles.<path>
    // —— 词典 miss 后：用注册名 + 命名空间的实体词典反推名字。
    private static final int SRC_DERIVED = 3;

    /**
     * Walks the sound event registry and skips ids whose namespace fails the mod filter. Each
     * label is classified for the diagnostic counters, and the walk stops once SOUND_MAX items are
     * collected. When the cap is reached, the counts cover only the sounds scanned up to that
     * point.
     */
    private static List<LeiWorkshopModules.Item> soundItems() {
        String sig = LeiDebugUtil.modFilter() + "|" + LeiLang.langCode();
        if (sig.equals(soundSig)) return soundCache;
        List<LeiWorkshopModules.Item> out = new ArrayList<>();
        int translated = 0, keyedUntranslated = 0, derived = 0, rawOnly = 0, viaGame = 0, total = 0;
        for (SoundEvent sound : BuiltInRegistries.SOUND_EVENT) {
            ResourceLocation id = BuiltInRegistries.SOUND_EVENT.getKey(sound);
            if (id == null || !LeiDebugUtil.modPasses(id.getNamespace())) continue;
            total++;
            SoundLabel label = labelOf(id);
            // SRC_DERIVED is checked first because a derived label also has a non-null name and
            // would otherwise be counted as translated.
            if (label.source() == SRC_DERIVED) derived++;
            else if (label.name() != null) {
                translated++;
                if (label.source() == SRC_GAME) viaGame++;
            } else if (label.key() != null) keyedUntranslated++;
            else rawOnly++;
            out.add(soundItem(sound, id, label));
            // The break follows the add, so the list holds exactly SOUND_MAX items when the cap is
            // hit.
            if (out.size() >= SOUND_MAX) break;
        }
        soundSig = sig;
        soundCache = out;
        LeiDiag.info("[LEI诊断] 声音：命中筛选 {} 个，列表 {} 项；有官方字幕译文 {}（其中来自游戏注册表 {}），有字幕键但当前语言没译文 {}，**无字幕但按注册名推断出名字** {}，只剩注册名 {}",
                total, out.size(), translated, viaGame, keyedUntranslated, derived, rawOnly);
        return out;
    }

    /**
     * name is the text to show, key is the subtitle translation key if one was found, and source
     * is one of the SRC_* constants.
     */
    private record SoundLabel(String name, String key, int source) {}

    /** 拿声音的显示名：运行期注册表 → 解析 sounds.json subtitle → 命名空间约定键 → 注册名逐段反推（都没有 name=null）。 */
    private static SoundLabel labelOf(ResourceLocation id) {
        WeighedSoundEvents wse = Minecraft.getInstance().getSoundManager().getSoundEvent(id);
        if (wse != null) {
            Component sub = wse.getSubtitle();
            if (sub != null) {
                // A subtitle backed by a translation key is looked up through LeiLang, so name can
                // be null when the current language lacks it; a subtitle with other contents is
                // used as its plain string with no key.
                String key = sub.getContents() instanceof TranslatableContents tc ? tc.getKey() : null;
                if (key == null) return new SoundLabel(sub.getString(), null, SRC_GAME);
                return new SoundLabel(LeiLang.getOrNull(key), key, SRC_GAME);
            }
        }
        // The namespace's subtitle map is loaded once and then reused; the lookup key is the
        // sound's path, the same form loadSubtitles stores.
        String fromJson = subtitleCache.computeIfAbsent(id.getNamespace(), LeiDebugClientModules::loadSubtitles).get(id.getPath());
        if (fromJson != null) {
            // A key from JSON may still have no translation, which leaves name null but key set.
            return new SoundLabel(LeiLang.getOrNull(fromJson), fromJson, SRC_JSON);
        }
        // 约定键补齐：词典里确有 subtitles.<ns>.<path> 或 subtitles.<path> 时才采用。
        String namespaced = "subtitles." + id.getNamespace() + "." + id.getPath();
        String namespacedName = LeiLang.getOrNull(namespaced);
        if (namespacedName != null) return new SoundLabel(namespacedName, namespaced, SRC_CONVENTION);
        String plain = "subtitles." + id.getPath();
        String plainName = LeiLang.getOrNull(plain);
        if (plainName != null) return new SoundLabel(plainName, plain, SRC_CONVENTION);
        // 词典 miss：用注册名 + 命名空间的实体词典反推名字，标为 derived 来源。
        String derived = deriveName(id);
        if (derived != null) return new SoundLabel(derived, null, SRC_DERIVED);
        // Neither name nor key: soundItems counts this as raw-only and soundItem shows the path.
        return new SoundLabel(null, null, SRC_CONVENTION);
    }

    /** 注册名逐段反推名字：按命名空间查实体名（<段0>.<ns>.<实体> 或 <前缀>.<ns>.<实体>），再拼上 part.* 译出的尾段。
     *  没词典可对就返回 null。 */
    private static String deriveName(ResourceLocation id) {
        // Example: 'entity.zombie.ambient' splits to [entity, zombie, ambient], and take starts at
        // 2 with head 'zombie'. If 'entity.minecraft.zombie' exists, the result is its text, ' ·
        // ', then the translated 'ambient'.
        String[] seg = id.getPath().split("\\.");
        if (seg.length < 2) return null;   // 单段路径无从反推
        // 实体名取 seg[1..take)，从最长开始逐步缩短；其余段作尾段翻译。
        for (int take = seg.length - 1; take >= 2; take--) {
            String head = String.join(".", Arrays.copyOfRange(seg, 1, take));
            // A path with an empty segment, such as 'a..b', can yield an empty head, which is
            // skipped.
            if (head.isEmpty()) continue;
            // 优先 <段0>.<ns>.<实体>，没有再按 ENTITY_PREFIXES 顺序找
            String key = null;
            String own = seg[0] + "." + id.getNamespace() + "." + head;
            if (!I18n.exists(own)) {
                for (String prefix : ENTITY_PREFIXES) {
                    String candidate = prefix + "." + id.getNamespace() + "." + head;
                    if (I18n.exists(candidate)) { key = candidate; break; }
                }
            } else key = own;
            if (key == null) continue;
            // The first head with a matching key wins, so a longer entity name is preferred over a
            // shorter one.
            return I18n.get(key) + " · " + translateTail(seg, take);
        }
        // 没有实体词典可对：退到按段0 查类目名，再拼上其余段
        String cat = "gui.lazy_enough_items.workshop.debug.sounds.cat." + seg[0];
        // Without a category key for the first segment no name can be derived, and labelOf falls
        // through to its last case.
        if (!I18n.exists(cat)) return null;
        return I18n.get(cat) + " · " + translateTail(seg, 1);
    }

    /** 按顺序尝试的实体类翻译键前缀。 */
    private static final String[] ENTITY_PREFIXES = {"block", "entity", "item", "biome", "fluid", "effect", "enchantment", "painting_variant"};

    /** 尾段逐段查 part.<词> 译文，查不到保留原词，以空格连接。 */
    private static String translateTail(String[] seg, int from) {
        // Example: seg [entity, zombie, ambient] from 2 gives the text of part.ambient, or
        // 'ambient' itself if that key has no translation.
        StringBuilder tail = new StringBuilder();
        for (int i = from; i < seg.length; i++) {
            if (tail.length() > 0) tail.append(' ');
            String word = seg[i];
            String wk = "gui.lazy_enough_items.workshop.debug.sounds.part." + word;
            tail.append(LeiLang.getOr(wk, word));
        }
        return tail.toString();
    }

    private static LeiWorkshopModules.Item soundItem(SoundEvent sound, ResourceLocation id, SoundLabel label) {
        // A sound with no name falls back to its bare path, without the namespace, as its display
        // name.
        Component name = label.name() != null ? Component.literal(label.name()) : Component.literal(id.getPath());
        Component subtitlePart;
        // The branch order mirrors the counters in soundItems: derived first, then a known name,
        // then a key without a translation, then nothing.
        if (label.source() == SRC_DERIVED) {
            subtitlePart = Component.translatable("gui.lazy_enough_items.workshop.debug.sounds.derived");
        } else if (label.name() != null) {
            subtitlePart = Component.literal(label.name());
        } else if (label.key() != null) {
            subtitlePart = Component.translatable("gui.lazy_enough_items.workshop.debug.sounds.subtitle_untranslated", Component.literal(label.key()));
        } else {
            subtitlePart = Component.translatable("gui.lazy_enough_items.workshop.debug.sounds.no_subtitle");
        }
        Component desc = Component.translatable("gui.lazy_enough_items.workshop.debug.sounds.item_desc", Component.literal(id.toString()), subtitlePart);
        // The id includes the full namespaced sound id, so each sound gets a distinct item id.
        return LeiDebugUtil.action("dbg.snd:" + id, name, desc, new ItemStack(Items.NOTE_BLOCK),
                () -> playSound(sound, id, name));
    }

    // 按命名空间缓存字幕键，每个命名空间只读一次资源。
    private static final Map<String, Map<String, String>> subtitleCache = new HashMap<>();

    /** 旧版单体 assets/<ns>/sounds.json（legacy manifest）+ 每声音 sounds/<path>.json。 */
    private static Map<String, String> loadSubtitles(String namespace) {
        // Merges two sources into one path-to-key map: sounds.json entries first, then per-sound
        // files under sounds/, which overwrite a same-named manifest entry. An empty map is still
        // returned and cached by computeIfAbsent, so a namespace with no subtitles is not read
        // again.
        Minecraft mc = Minecraft.getInstance();
        Map<String, String> out = new HashMap<>();
        // --- legacy manifest ---
        ResourceLocation legacy = ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json");
        Optional<Resource> res = mc.getResourceManager().getResource(legacy);
        if (res.isPresent()) {
            try (BufferedReader reader = res.get().openAsReader()) {
                // Each top-level entry maps an event path to an object; entries that are not
                // objects, or whose subtitle is not a primitive, are skipped.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    if (!e.getValue().isJsonObject()) continue;
                    JsonElement sub = e.getValue().getAsJsonObject().get("subtitle");
                    if (sub != null && sub.isJsonPrimitive()) out.put(e.getKey(), sub.getAsString());
                }
            } catch (Exception ignored) {
                // A read or parse failure is logged, and the per-sound files are still tried.
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
        }
        // --- 每声音 json ---
        try {
            Map<ResourceLocation, Resource> all = mc.getResourceManager().listResources("sounds",
                    p -> namespace.equals(p.getNamespace()) && p.getPath().endsWith(".json"));
            for (Map.Entry<ResourceLocation, Resource> entry : all.entrySet()) {
                String rel = entry.getKey().getPath();   // sounds/foo/bar.json
                // Example: 'sounds/foo/bar.json' becomes 'foo.bar', the dotted form used as the
                // lookup key.
                String name = rel.substring("sounds/".length(), rel.length() - ".json".length()).replace('/', '.');
                try (BufferedReader reader = entry.getValue().openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    JsonElement sub = json.get("subtitle");
                    if (sub != null && sub.isJsonPrimitive()) out.put(name, sub.getAsString());
                } catch (Exception ignored) {
                    // A bad file is logged and skipped without losing entries already read.
                    LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
                }
            }
        } catch (Exception ignored) {
            // If listing itself fails, whatever the manifest gave is still returned.
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        LeiDiag.info("[LEI诊断] 声音字幕：命名空间 {} 读到 {} 条字幕键", namespace, out.size());
        return out;
    }

    private static void playSound(SoundEvent sound, ResourceLocation id, Component name) {
        Minecraft mc = Minecraft.getInstance();
        // Plays the event as a UI sound instance with 1.0 as its second argument, then logs the id
        // with its display name.
        SimpleSoundInstance instance = SimpleSoundInstance.forUI(sound, 1.0f);
        mc.getSoundManager().play(instance);
        LeiDiag.info("[LEI诊断] 声音：{}（{}）", id, name.getString());
    }
}
