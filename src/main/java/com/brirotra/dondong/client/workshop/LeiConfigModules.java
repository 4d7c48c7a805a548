/*
 * Assembles the workshop "config" list: ten fixed entries that open vanilla options screens, then
 * one entry per loaded mod that either registers a config screen factory or appears to own a .toml
 * file under the config directory. configItems first calls addVanilla, then scans files with
 * modsWithConfigFiles, which maps each file to a mod id with modIdOfConfigFile. Each entry is an
 * action that opens its screen, using the screen shown at that moment as the parent. The built
 * list sits in static fields and is reused until the language code or the refresh stamp quotient
 * changes.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLang;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.ChatOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.MouseSettingsScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.SkinCustomizationScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforgespi.language.IModInfo;

import org.slf4j.LoggerFactory;

/**
 * 工坊项「配置」：原版设置页集合 + 各模组配置总入口。
 * 列表按 {@code langCode|refreshStamp/20} 缓存。
 */
public final class LeiConfigModules {

    private LeiConfigModules() {}

    public static void register(List<LeiWorkshopModules.Module> all) {
        // Registered with null in the mod id slot under the client category; configItems is passed
        // as the list supplier.
        all.add(LeiDebugUtil.module("workshop.config", LeiWorkshopModules.Category.CLIENT, null,
                "gui.lazy_enough_items.workshop.config", "gui.lazy_enough_items.workshop.config.desc",
                new ItemStack(Items.COMPARATOR), LeiConfigModules::configItems));
    }

    /**
     * Uses the same signature scheme as the other workshop lists; because any real signature
     * contains "|", the first call always builds.
     */
    private static String cacheSig = "";
    private static List<LeiWorkshopModules.Item> cache = List.of();

    private static List<LeiWorkshopModules.Item> configItems() {
        String sig = LeiLang.langCode() + "|" + LeiDebugUtil.refreshStamp() / 20;
        if (sig.equals(cacheSig)) return cache;
        cacheSig = sig;
        List<LeiWorkshopModules.Item> out = new ArrayList<>();
        // Vanilla entries always come first, in the order addVanilla adds them.
        addVanilla(out);
        // 模组配置：配置菜单扩展点 / config 目录文件认领，二者取一即列。
        Set<String> withFiles = modsWithConfigFiles();
        int mods = 0;
        for (IModInfo mi : ModList.get().getMods()) {
            // Mods without a container are skipped, because both the factory screen and
            // ConfigurationScreen need one.
            ModContainer container = ModList.get().getModContainerById(mi.getModId()).orElse(null);
            if (container == null) continue;
            boolean custom = IConfigScreenFactory.getForMod(mi).isPresent();
            // The scanned set holds lowercased ids, so the mod id is lowercased before the lookup.
            boolean hasFiles = withFiles.contains(mi.getModId().toLowerCase(Locale.ROOT));
            if (!custom && !hasFiles) continue;
            // Only listed mods are counted, so the log can split the total: out.size() - mods is
            // the 10 vanilla entries.
            mods++;
            String name = LeiItemSource.modDisplayName(mi.getModId());
            out.add(LeiDebugUtil.action("cfg:mod:" + mi.getModId(),
                    Component.literal(name),
                    Component.translatable("gui.lazy_enough_items.workshop.config.mod_desc",
                            Component.literal(name)),
                    LeiDebugUtil.iconOfMod(mi.getModId()), () -> openModConfig(mi, container)));
        }
        cache = out;
        LeiDiag.info("[LEI诊断] 配置：入口 {} 个（原版 {} + 模组 {}）",
                out.size(), out.size() - mods, mods);
        return out;
    }

    /** 原版设置页 + 全部选项兜底。 */
    private static void addVanilla(List<LeiWorkshopModules.Item> out) {
        // Each lambda receives the parent screen at click time, and the screens are given the
        // shared Minecraft options object.
        out.add(entry("video", Items.GRASS_BLOCK, parent -> {
            Minecraft mc = Minecraft.getInstance();
            return new VideoSettingsScreen(parent, mc, mc.options);
        }));
        out.add(entry("sound", Items.NOTE_BLOCK,
                parent -> new SoundOptionsScreen(parent, Minecraft.getInstance().options)));
        out.add(entry("controls", Items.LEVER,
                parent -> new ControlsScreen(parent, Minecraft.getInstance().options)));
        out.add(entry("language", Items.WRITABLE_BOOK, parent -> {
            Minecraft mc = Minecraft.getInstance();
            return new LanguageSelectScreen(parent, mc.options, mc.getLanguageManager());
        }));
        out.add(entry("chat", Items.PAPER,
                parent -> new ChatOptionsScreen(parent, Minecraft.getInstance().options)));
        out.add(entry("accessibility", Items.NAME_TAG,
                parent -> new AccessibilityOptionsScreen(parent, Minecraft.getInstance().options)));
        out.add(entry("mouse", Items.LEAD,
                parent -> new MouseSettingsScreen(parent, Minecraft.getInstance().options)));
        out.add(entry("skin", Items.ARMOR_STAND,
                parent -> new SkinCustomizationScreen(parent, Minecraft.getInstance().options)));
        // 资源包选择页关闭时应用所选资源包并返回上级页。
        out.add(entry("packs", Items.BUNDLE, parent -> {
            Minecraft mc = Minecraft.getInstance();
            return new PackSelectionScreen(mc.getResourcePackRepository(),
                    repo -> {
                        mc.options.updateResourcePacks(repo);
                        mc.setScreen(parent);
                    },
                    mc.getResourcePackDirectory(),
                    Component.translatable("gui.lazy_enough_items.workshop.config.entry.packs"));
        }));
        out.add(entry("all", Items.COMPARATOR,
                parent -> new OptionsScreen(parent, Minecraft.getInstance().options)));
    }

    private static LeiWorkshopModules.Item entry(String key, Item icon,
            Function<Screen, Screen> factory) {
        // The name key comes from key, so "video" gives the key ending in entry.video and the item
        // id cfg:vanilla:video; all vanilla entries share one description key.
        Component name = Component.translatable("gui.lazy_enough_items.workshop.config.entry." + key);
        return LeiDebugUtil.action("cfg:vanilla:" + key, name,
                Component.translatable("gui.lazy_enough_items.workshop.config.entry_desc"),
                new ItemStack(icon), () -> {
                    Minecraft mc = Minecraft.getInstance();
                    Screen s = factory.apply(mc.screen);
                    // If the factory returns null, the current screen stays as it is.
                    if (s != null) mc.setScreen(s);
                });
    }

    /** 模组配置页：自定义工厂优先；无工厂的 config 文件模组走 NeoForge 原版配置编辑屏。 */
    private static void openModConfig(IModInfo mi, ModContainer container) {
        Minecraft mc = Minecraft.getInstance();
        // The parent is read when the action runs, so leaving the config screen returns to
        // whichever screen was showing then.
        Screen parent = mc.screen;
        // getForMod is queried again here rather than reusing the listing result; when it is
        // empty, ConfigurationScreen is used, which covers mods listed only because of their
        // files.
        Screen s = IConfigScreenFactory.getForMod(mi)
                .map(factory -> factory.createScreen(container, parent))
                .orElseGet(() -> new ConfigurationScreen(container, parent));
        // A null result from a custom factory means no screen change happens.
        if (s != null) mc.setScreen(s);
    }

    /** config/ 目录下（递归两层）所有 .toml 配置归属的模组 id（-server.toml 不算客户端配置）。 */
    private static Set<String> modsWithConfigFiles() {
        Set<String> out = new HashSet<>();
        Path dir = FMLPaths.CONFIGDIR.get();
        // A missing or non-directory config path gives an empty set, so only mods with a
        // registered factory get listed.
        if (dir == null || !Files.isDirectory(dir)) return out;
        // Depth 2 reaches config/x.toml and config/sub/x.toml but no deeper, and
        // try-with-resources closes the directory stream.
        try (Stream<Path> walk = Files.walk(dir, 2)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".toml"))
                    .filter(p -> !p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("-server.toml"))
                    .forEach(p -> out.add(modIdOfConfigFile(dir, p)));
        } catch (Exception e) {
            // A failure during the walk is logged, and the ids gathered before it are still
            // returned.
            LoggerFactory.getLogger("LEI").warn("[LEI诊断] 配置：读 config 目录失败", e);
        }
        // A root file named just ".toml" maps to an empty id; removing it means it can never match
        // a mod.
        out.remove("");
        return out;
    }

    /** 配置文件归属：子目录取首级目录名，根目录文件取第一个 '-' 前的前缀（config/mod/xxx.toml 同样取首级目录）。 */
    private static String modIdOfConfigFile(Path root, Path file) {
        Path rel = root.relativize(file);
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        // More than one name in the relative path means the file sits in a subdirectory, for
        // example config/abc/client.toml gives "abc".
        if (rel.getNameCount() > 1) {
            return rel.getName(0).toString().toLowerCase(Locale.ROOT);
        }
        int dash = name.indexOf('-');
        // Root files: "abc-client.toml" gives "abc" (dash at 3), and "abc.toml" has no dash so the
        // ".toml" suffix is cut, giving "abc". For "-x.toml" the dash is at 0, so the suffix is
        // cut instead, giving "-x".
        return (dash > 0 ? name.substring(0, dash) : name.substring(0, name.length() - ".toml".length()));
    }
}
