/*
 * Declares the server config tree with NeoForge's ModConfigSpec builder and copies the loaded
 * values into the LeiServerConfig object. The static initializer defines every value in nested
 * groups: core; cloud with one subgroup per mode; clean; tagInjection; authority. It builds SPEC
 * last, so all public handles exist once the class is loaded. bake() then reads each handle and
 * calls the matching setter, building the tag-injection port through an assembler that other code
 * may swap in beforehand via registerTagInjectionAssembler. The nested PrefKey enum maps dotted
 * mode.field tokens to a subset of these settings, with a range and a snapshot reader, so
 * per-player overrides can be clamped and dropped when they match the server value.
 */
package com.brirotra.dondong.core.config;

import com.brirotra.dondong.lei.inject.TagInjectionPort;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.LoggerFactory;

/**
 * Builds the server-side {@link ModConfigSpec} (pickup / magnet / destroy / feature toggles and
 * related settings) and copies the parsed values into {@link LeiServerConfig} via {@link #bake()}.
 */
public final class LeiServerConfigSpec {

    /**
     * Assigned last in the static initializer, after every define call and after each push has
     * been matched by a pop; it carries the paths, defaults and validators of all the handles
     * declared in this class.
     */
    public static final ModConfigSpec SPEC;

    // ---- pickup ----
    public static final ModConfigSpec.BooleanValue PICKUP_ENABLED;
    /**
     * Integer handles in this group take their default, minimum and maximum from the same-named
     * LeiServerConfig range, so the bounds written to the file and the values later passed to the
     * setters share one source.
     */
    public static final ModConfigSpec.IntValue PICKUP_RADIUS;
    public static final ModConfigSpec.IntValue PICKUP_GRACE_TICKS;
    public static final ModConfigSpec.IntValue PICKUP_RATE;

    // ---- magnet ----
    public static final ModConfigSpec.BooleanValue MAGNET_ENABLED;
    /**
     * Stored at cloud.magnet.radius in the file; the radius and rate are server-only, while the
     * pull-XP toggle, grace ticks and speed are also exposed per player as PrefKey constants.
     */
    public static final ModConfigSpec.IntValue MAGNET_RADIUS;
    public static final ModConfigSpec.BooleanValue MAGNET_PULL_XP;
    public static final ModConfigSpec.IntValue MAGNET_RATE;
    public static final ModConfigSpec.IntValue MAGNET_GRACE_TICKS;
    public static final ModConfigSpec.IntValue MAGNET_SPEED;

    // ---- destroy ----
    public static final ModConfigSpec.BooleanValue DESTROY_ENABLED;
    /**
     * Grace ticks, ownOnly and protectValuable are mirrored in PrefKey; the history size and
     * radius exist only as server settings.
     */
    public static final ModConfigSpec.IntValue DESTROY_GRACE_TICKS;
    public static final ModConfigSpec.IntValue DESTROY_HISTORY_SIZE;
    public static final ModConfigSpec.IntValue DESTROY_RADIUS;
    public static final ModConfigSpec.BooleanValue DESTROY_OWN_ONLY;
    public static final ModConfigSpec.BooleanValue DESTROY_PROTECT_VALUABLE;

    // ---- fill ----
    public static final ModConfigSpec.BooleanValue FILL_ENABLED;

    // ---- restock ----
    public static final ModConfigSpec.BooleanValue RESTOCK_ENABLED;
    /**
     * The stack threshold and the hotbar, offhand and instant toggles are per-player adjustable
     * through PrefKey; the cooldown is server-only.
     */
    public static final ModConfigSpec.IntValue RESTOCK_STACK_BELOW;
    public static final ModConfigSpec.IntValue RESTOCK_COOLDOWN_TICKS;
    public static final ModConfigSpec.BooleanValue RESTOCK_HOTBAR;
    public static final ModConfigSpec.BooleanValue RESTOCK_OFFHAND;
    public static final ModConfigSpec.BooleanValue RESTOCK_INSTANT;

    // ---- core ----
    public static final ModConfigSpec.IntValue CORE_ADMIN_PERMISSION_LEVEL;

    // ---- tagInjection ----
    // Each mappings element must contain "=".
    public static final ModConfigSpec.BooleanValue TAG_INJECTION_ENABLED;
    /**
     * Read in bake(), stripped of null elements and passed together with TAG_INJECTION_ENABLED to
     * the tag-injection assembler; the list defaults to empty.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TAG_INJECTION_MAPPINGS;
    // Each recipeOverrides element must contain "=".
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TAG_INJECTION_RECIPES;

    // ---- authority ----
    public static final ModConfigSpec.IntValue AUTHORITY_DEFER_TAG_TICKS;

    // ---- tank ----
    public static final ModConfigSpec.BooleanValue TANK_ENABLED;
    /**
     * The radius, vacuum rate and fluid toggle are server-only; xpVacuum, xpKeepLevel, deathSave,
     * autoEnergy and autoRate also have PrefKey entries.
     */
    public static final ModConfigSpec.IntValue TANK_RADIUS;
    public static final ModConfigSpec.IntValue TANK_VACUUM_RATE;
    public static final ModConfigSpec.BooleanValue TANK_FLUID_VACUUM;
    public static final ModConfigSpec.BooleanValue TANK_XP_VACUUM;
    /**
     * PrefKey.TANK_XP_KEEP_LEVEL is built from the same LeiServerConfig.TANK_XP_KEEP_LEVEL range
     * used in defineInRange below, so per-player clamping uses exactly the file's bounds.
     */
    public static final ModConfigSpec.IntValue TANK_XP_KEEP_LEVEL;
    public static final ModConfigSpec.BooleanValue TANK_DEATH_SAVE;
    public static final ModConfigSpec.BooleanValue TANK_AUTO_ENERGY;
    public static final ModConfigSpec.IntValue TANK_AUTO_RATE;
    // ---- scan ----
    public static final ModConfigSpec.BooleanValue SCAN_ENABLED;
    /**
     * Defined in the cloud.scan subgroup alongside DIRECT_STORE_ENABLED, which bake() copies with
     * the other scan values.
     */
    public static final ModConfigSpec.IntValue SCAN_RADIUS;
    public static final ModConfigSpec.IntValue SCAN_COOLDOWN_TICKS;
    /** Scan-mode "direct store" toggle. */
    public static final ModConfigSpec.BooleanValue DIRECT_STORE_ENABLED;
    // ---- feed ----
    public static final ModConfigSpec.BooleanValue FEED_ENABLED;
    /**
     * The hunger, saturation and low-HP thresholds, plus realistic eating, are exposed through
     * PrefKey; the feed cooldown is not.
     */
    public static final ModConfigSpec.IntValue FEED_HUNGER_BELOW;
    public static final ModConfigSpec.IntValue FEED_SAT_BELOW;
    public static final ModConfigSpec.IntValue FEED_COOLDOWN_TICKS;
    // Realistic eating mode for feed (default off)
    public static final ModConfigSpec.BooleanValue FEED_REALISTIC;
    /** Low-HP threshold for feed. */
    public static final ModConfigSpec.IntValue FEED_LOW_HP;
    // ---- casket ----
    /** Casket main switch. */
    public static final ModConfigSpec.BooleanValue CASKET_ENABLED;
    /** Casket page cap. */
    public static final ModConfigSpec.IntValue CASKET_MAX_PAGES;
    // ---- clean ----
    /** Cleaning brush main switch. */
    public static final ModConfigSpec.BooleanValue CLEAN_ENABLED;

    // ---- capture ----
    /** Capture main switch. */
    public static final ModConfigSpec.BooleanValue CAPTURE_ENABLED;
    /**
     * Capture and pet handles share the cloud.capture subgroup in the file, although bake()
     * applies the pet values last, after tag injection.
     */
    public static final ModConfigSpec.IntValue CAPTURE_RANGE;
    /**
     * The only long-valued setting. Its default of 1000 and its range of 0 to 3600000 milliseconds
     * (one hour) are written inline rather than taken from a LeiServerConfig range.
     */
    public static final ModConfigSpec.LongValue CAPTURE_COOLDOWN_MS;
    public static final ModConfigSpec.IntValue CAPTURE_MAX_ENTRIES;
    public static final ModConfigSpec.BooleanValue CAPTURE_MOB_ONLY;
    /** Whether boss mobs may be captured, default off. */
    public static final ModConfigSpec.BooleanValue CAPTURE_BOSS_ENABLED;
    /** When capturing a boss, whether to release its dependency. */
    public static final ModConfigSpec.BooleanValue CAPTURE_BOSS_RELEASE_DEPENDENCY;

    // ---- pet ----
    /** Maximum number of summoned pets. */
    public static final ModConfigSpec.IntValue PET_MAX_SUMMONS;
    /** Follow range (blocks). */
    public static final ModConfigSpec.IntValue PET_FOLLOW_RANGE;
    /** Lost-recovery range (blocks). */
    public static final ModConfigSpec.IntValue PET_LOST_RANGE;

    /**
     * Used only while the static initializer runs. Its push and pop calls must pair up before
     * build(), or later groups would be nested under the wrong path.
     */
    private static final ModConfigSpec.Builder builder;

    // Assembles the tag-injection port from (enabled, mappings); defaults to one that yields null.
    private static volatile BiFunction<Boolean, List<String>, TagInjectionPort> tagInjectionAssembler
            = (e, m) -> null;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private LeiServerConfigSpec() {}

    /** Registers the tag-injection assembler; {@code null} restores the default that yields no port. */
    public static void registerTagInjectionAssembler(BiFunction<Boolean, List<String>, TagInjectionPort> a) {
        // Takes effect on the next bake(), because bake reads this field when it runs. The field
        // is volatile, so a registration made on another thread is seen by that read. Passing null
        // reinstalls the lambda that returns null, which bake() then hands to setTagInjection as a
        // null port.
        tagInjectionAssembler = (a != null) ? a : (e, m) -> null;
    }

    /**
     * Copy the values parsed into {@link #SPEC} to the plain fields of
     * {@link LeiServerConfig}.
     */
    public static void bake() {
        // Every value is pushed through a setter on the object returned by LeiServerConfig.get().
        // Only the core and authority steps near the end catch RuntimeException, log it and carry
        // on. An exception from any earlier setter, or from the assembler, stops the remaining
        // copies.
        LeiServerConfig cfg = LeiServerConfig.get();
        // pickup
        cfg.setPickupEnabled(PICKUP_ENABLED.get());
        cfg.setPickupRadius(PICKUP_RADIUS.get());
        cfg.setPickupGraceTicks(PICKUP_GRACE_TICKS.get());
        cfg.setPickupRate(PICKUP_RATE.get());
        // magnet
        cfg.setMagnetEnabled(MAGNET_ENABLED.get());
        cfg.setMagnetRadius(MAGNET_RADIUS.get());
        cfg.setMagnetPullXp(MAGNET_PULL_XP.get());
        cfg.setMagnetRate(MAGNET_RATE.get());
        cfg.setMagnetGraceTicks(MAGNET_GRACE_TICKS.get());
        cfg.setMagnetSpeed(MAGNET_SPEED.get());
        // destroy
        cfg.setDestroyEnabled(DESTROY_ENABLED.get());
        cfg.setDestroyGraceTicks(DESTROY_GRACE_TICKS.get());
        cfg.setDestroyHistorySize(DESTROY_HISTORY_SIZE.get());
        cfg.setDestroyRadius(DESTROY_RADIUS.get());
        cfg.setDestroyOwnOnly(DESTROY_OWN_ONLY.get());
        cfg.setDestroyProtectValuable(DESTROY_PROTECT_VALUABLE.get());
        // fill
        cfg.setFillEnabled(FILL_ENABLED.get());
        // restock
        cfg.setRestockEnabled(RESTOCK_ENABLED.get());
        cfg.setRestockStackBelow(RESTOCK_STACK_BELOW.get());
        cfg.setRestockCooldownTicks(RESTOCK_COOLDOWN_TICKS.get());
        cfg.setRestockHotbar(RESTOCK_HOTBAR.get());
        cfg.setRestockOffhand(RESTOCK_OFFHAND.get());
        cfg.setRestockInstant(RESTOCK_INSTANT.get());
        // tank
        cfg.setTankEnabled(TANK_ENABLED.get());
        cfg.setTankRadius(TANK_RADIUS.get());
        cfg.setTankVacuumRate(TANK_VACUUM_RATE.get());
        cfg.setTankFluidVacuum(TANK_FLUID_VACUUM.get());
        cfg.setTankXpVacuum(TANK_XP_VACUUM.get());
        cfg.setTankXpKeepLevel(TANK_XP_KEEP_LEVEL.get());
        cfg.setTankDeathSave(TANK_DEATH_SAVE.get());
        cfg.setTankAutoEnergy(TANK_AUTO_ENERGY.get());
        cfg.setTankAutoRate(TANK_AUTO_RATE.get());
        // scan
        cfg.setScanEnabled(SCAN_ENABLED.get());
        cfg.setScanRadius(SCAN_RADIUS.get());
        cfg.setScanCooldownTicks(SCAN_COOLDOWN_TICKS.get());
        cfg.setDirectStoreEnabled(DIRECT_STORE_ENABLED.get());
        // feed
        cfg.setFeedEnabled(FEED_ENABLED.get());
        cfg.setFeedHungerBelow(FEED_HUNGER_BELOW.get());
        cfg.setFeedSatBelow(FEED_SAT_BELOW.get());
        cfg.setFeedCooldownTicks(FEED_COOLDOWN_TICKS.get());
        cfg.setFeedRealistic(FEED_REALISTIC.get());
        cfg.setFeedLowHp(FEED_LOW_HP.get());
        // casket
        cfg.setCasketEnabled(CASKET_ENABLED.get());
        cfg.setCasketMaxPages(CASKET_MAX_PAGES.get());
        // clean
        cfg.setCleanEnabled(CLEAN_ENABLED.get());
        // capture
        cfg.setCaptureEnabled(CAPTURE_ENABLED.get());
        cfg.setCaptureRange(CAPTURE_RANGE.get());
        cfg.setCaptureCooldownMs(CAPTURE_COOLDOWN_MS.get());
        cfg.setCaptureMaxEntries(CAPTURE_MAX_ENTRIES.get());
        cfg.setCaptureMobOnly(CAPTURE_MOB_ONLY.get());
        cfg.setCaptureBossEnabled(CAPTURE_BOSS_ENABLED.get());
        cfg.setCaptureBossReleaseDependency(CAPTURE_BOSS_RELEASE_DEPENDENCY.get());
        // tagInjection: drop null entries before handing the mappings to the assembler
        java.util.List<? extends String> rawTag = TAG_INJECTION_MAPPINGS.get();
        // A fresh mutable copy, so the assembler receives neither the config's own list nor null
        // elements; a null result from get() yields an empty copy. Example: ["a=b", null, "c=d"]
        // becomes ["a=b", "c=d"].
        java.util.List<String> filtered = new ArrayList<>();
        if (rawTag != null) {
            for (String s : rawTag) if (s != null) filtered.add(s);
        }
        // The enabled flag is passed through unchanged, so the assembler decides what a disabled
        // state produces; with the default assembler the port is null whatever the inputs.
        TagInjectionPort injector = tagInjectionAssembler.apply(TAG_INJECTION_ENABLED.get(), filtered);
        // Unlike the mappings, the recipe overrides go to the setter as the very list returned by
        // TAG_INJECTION_RECIPES.get(), neither copied nor null-filtered.
        cfg.setTagInjection(injector, TAG_INJECTION_RECIPES.get());
        // core
        try { cfg.setAdminPermissionLevel(CORE_ADMIN_PERMISSION_LEVEL.get()); } catch (RuntimeException ignored) { LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
        // authority
        try { cfg.setDeferTagInjectionTicks(AUTHORITY_DEFER_TAG_TICKS.get()); } catch (RuntimeException ignored) { LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
        // pet
        cfg.setPetMaxSummons(PET_MAX_SUMMONS.get());
        // The pet values come from handles defined under cloud.capture. They are applied after tag
        // injection, so an exception thrown by the assembler leaves them at whatever values they
        // held before.
        cfg.setPetFollowRange(PET_FOLLOW_RANGE.get());
        cfg.setPetLostRange(PET_LOST_RANGE.get());
    }

    static {
        // Created first because every handle below is defined through it; the final static fields
        // are assigned in this block, in the same order as the groups appear in the file.
        builder = new ModConfigSpec.Builder();
        // core
        builder.translation("lazy_enough_items.configuration.core").push("core");
        // Accepts 0 to 4 inclusive, with a default of 2; like the capture cooldown, its bounds are
        // written here rather than read from a LeiServerConfig range.
        CORE_ADMIN_PERMISSION_LEVEL = builder.translation("lazy_enough_items.configuration.core.adminPermissionLevel")
                .defineInRange("adminPermissionLevel", 2, 0, 4);
        // Closes core before cloud is pushed, so cloud becomes a sibling top-level group rather
        // than a child of core.
        builder.pop();

        // cloud
        builder.translation("lazy_enough_items.configuration.cloud").push("cloud");

        // The subgroup title uses a gui.* translation key, while the entries inside use
        // configuration.* keys.
        builder.translation("gui.lazy_enough_items.cloud.mode.pickup").push("pickup");
        PICKUP_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.pickup.enabled").define("enabled", true);
        PICKUP_RADIUS = builder.translation("lazy_enough_items.configuration.cloud.pickup.radius")
                .defineInRange("radius", LeiServerConfig.PICKUP_RADIUS.def(),
                        LeiServerConfig.PICKUP_RADIUS.min(), LeiServerConfig.PICKUP_RADIUS.max());
        PICKUP_GRACE_TICKS = builder.translation("lazy_enough_items.configuration.cloud.pickup.graceTicks")
                .defineInRange("graceTicks", LeiServerConfig.PICKUP_GRACE_TICKS.def(),
                        LeiServerConfig.PICKUP_GRACE_TICKS.min(), LeiServerConfig.PICKUP_GRACE_TICKS.max());
        PICKUP_RATE = builder.translation("lazy_enough_items.configuration.cloud.pickup.rate")
                .defineInRange("rate", LeiServerConfig.PICKUP_RATE.def(),
                        LeiServerConfig.PICKUP_RATE.min(), LeiServerConfig.PICKUP_RATE.max());
        // Returns from cloud.pickup to cloud; without it, magnet would be nested inside pickup.
        builder.pop();

        builder.translation("gui.lazy_enough_items.cloud.mode.magnet").push("magnet");
        MAGNET_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.magnet.enabled").define("enabled", true);
        MAGNET_RADIUS = builder.translation("lazy_enough_items.configuration.cloud.magnet.radius")
                .defineInRange("radius", LeiServerConfig.MAGNET_RADIUS.def(),
                        LeiServerConfig.MAGNET_RADIUS.min(), LeiServerConfig.MAGNET_RADIUS.max());
        MAGNET_PULL_XP = builder.translation("lazy_enough_items.configuration.cloud.magnet.pullXp").define("pullXp", true);
        MAGNET_RATE = builder.translation("lazy_enough_items.configuration.cloud.magnet.rate")
                .defineInRange("rate", LeiServerConfig.MAGNET_RATE.def(),
                        LeiServerConfig.MAGNET_RATE.min(), LeiServerConfig.MAGNET_RATE.max());
        MAGNET_GRACE_TICKS = builder.translation("lazy_enough_items.configuration.cloud.magnet.graceTicks")
                .defineInRange("graceTicks", LeiServerConfig.MAGNET_GRACE_TICKS.def(),
                        LeiServerConfig.MAGNET_GRACE_TICKS.min(), LeiServerConfig.MAGNET_GRACE_TICKS.max());
        MAGNET_SPEED = builder.translation("lazy_enough_items.configuration.cloud.magnet.speed")
                .defineInRange("speed", LeiServerConfig.MAGNET_SPEED.def(),
                        LeiServerConfig.MAGNET_SPEED.min(), LeiServerConfig.MAGNET_SPEED.max());
        builder.pop();

        builder.translation("gui.lazy_enough_items.cloud.mode.destroy").push("destroy");
        DESTROY_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.destroy.enabled").define("enabled", true);
        DESTROY_GRACE_TICKS = builder.translation("lazy_enough_items.configuration.cloud.destroy.graceTicks")
                .defineInRange("graceTicks", LeiServerConfig.DESTROY_GRACE_TICKS.def(),
                        LeiServerConfig.DESTROY_GRACE_TICKS.min(), LeiServerConfig.DESTROY_GRACE_TICKS.max());
        DESTROY_HISTORY_SIZE = builder.translation("lazy_enough_items.configuration.cloud.destroy.historySize")
                .defineInRange("historySize", LeiServerConfig.DESTROY_HISTORY_SIZE.def(),
                        LeiServerConfig.DESTROY_HISTORY_SIZE.min(), LeiServerConfig.DESTROY_HISTORY_SIZE.max());
        DESTROY_RADIUS = builder.translation("lazy_enough_items.configuration.cloud.destroy.radius")
                .defineInRange("radius", LeiServerConfig.DESTROY_RADIUS.def(),
                        LeiServerConfig.DESTROY_RADIUS.min(), LeiServerConfig.DESTROY_RADIUS.max());
        DESTROY_OWN_ONLY = builder.translation("lazy_enough_items.configuration.cloud.destroy.ownOnly").define("ownOnly", true);
        DESTROY_PROTECT_VALUABLE = builder.translation("lazy_enough_items.configuration.cloud.destroy.protectValuable").define("protectValuable", true);
        builder.pop();

        // Fill has a single switch and no tuning values.
        builder.translation("gui.lazy_enough_items.cloud.mode.fill").push("fill");
        FILL_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.fill.enabled").define("enabled", true);
        builder.pop();

        builder.translation("gui.lazy_enough_items.cloud.mode.restock").push("restock");
        RESTOCK_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.restock.enabled").define("enabled", true);
        RESTOCK_STACK_BELOW = builder.translation("lazy_enough_items.configuration.cloud.restock.stackBelow")
                .defineInRange("stackBelow", LeiServerConfig.RESTOCK_STACK_BELOW.def(),
                        LeiServerConfig.RESTOCK_STACK_BELOW.min(), LeiServerConfig.RESTOCK_STACK_BELOW.max());
        RESTOCK_COOLDOWN_TICKS = builder.translation("lazy_enough_items.configuration.cloud.restock.cooldownTicks")
                .defineInRange("cooldownTicks", LeiServerConfig.RESTOCK_COOLDOWN_TICKS.def(),
                        LeiServerConfig.RESTOCK_COOLDOWN_TICKS.min(), LeiServerConfig.RESTOCK_COOLDOWN_TICKS.max());
        RESTOCK_HOTBAR = builder.translation("lazy_enough_items.configuration.cloud.restock.hotbar").define("hotbar", false);
        RESTOCK_OFFHAND = builder.translation("lazy_enough_items.configuration.cloud.restock.offhand").define("offhand", true);
        RESTOCK_INSTANT = builder.translation("lazy_enough_items.configuration.cloud.restock.instant").define("instant", true);
        builder.pop();

        builder.translation("gui.lazy_enough_items.cloud.mode.tank").push("tank");
        TANK_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.tank.enabled").define("enabled", true);
        TANK_RADIUS = builder.translation("lazy_enough_items.configuration.cloud.tank.radius")
                .defineInRange("radius", LeiServerConfig.TANK_RADIUS.def(),
                        LeiServerConfig.TANK_RADIUS.min(), LeiServerConfig.TANK_RADIUS.max());
        TANK_VACUUM_RATE = builder.translation("lazy_enough_items.configuration.cloud.tank.vacuumRate")
                .defineInRange("vacuumRate", LeiServerConfig.TANK_VACUUM_RATE.def(),
                        LeiServerConfig.TANK_VACUUM_RATE.min(), LeiServerConfig.TANK_VACUUM_RATE.max());
        TANK_FLUID_VACUUM = builder.translation("lazy_enough_items.configuration.cloud.tank.fluidVacuum").define("fluidVacuum", true);
        TANK_XP_VACUUM = builder.translation("lazy_enough_items.configuration.cloud.tank.xpVacuum").define("xpVacuum", true);
        TANK_XP_KEEP_LEVEL = builder.translation("lazy_enough_items.configuration.cloud.tank.xpKeepLevel")
                .defineInRange("xpKeepLevel", LeiServerConfig.TANK_XP_KEEP_LEVEL.def(),
                        LeiServerConfig.TANK_XP_KEEP_LEVEL.min(), LeiServerConfig.TANK_XP_KEEP_LEVEL.max());
        TANK_DEATH_SAVE = builder.translation("lazy_enough_items.configuration.cloud.tank.deathSave").define("deathSave", true);
        TANK_AUTO_ENERGY = builder.translation("lazy_enough_items.configuration.cloud.tank.autoEnergy").define("autoEnergy", true);
        TANK_AUTO_RATE = builder.translation("lazy_enough_items.configuration.cloud.tank.autoRate")
                .defineInRange("autoRate", LeiServerConfig.TANK_AUTO_RATE.def(),
                        LeiServerConfig.TANK_AUTO_RATE.min(), LeiServerConfig.TANK_AUTO_RATE.max());
        builder.pop();

        // scan (directStore lives in this subgroup)
        builder.translation("gui.lazy_enough_items.cloud.mode.scan").push("scan");
        SCAN_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.scan.enabled").define("enabled", true);
        SCAN_RADIUS = builder.translation("lazy_enough_items.configuration.cloud.scan.radius")
                .defineInRange("radius", LeiServerConfig.SCAN_RADIUS.def(),
                        LeiServerConfig.SCAN_RADIUS.min(), LeiServerConfig.SCAN_RADIUS.max());
        SCAN_COOLDOWN_TICKS = builder.translation("lazy_enough_items.configuration.cloud.scan.cooldownTicks")
                .defineInRange("cooldownTicks", LeiServerConfig.SCAN_COOLDOWN_TICKS.def(),
                        LeiServerConfig.SCAN_COOLDOWN_TICKS.min(), LeiServerConfig.SCAN_COOLDOWN_TICKS.max());
        DIRECT_STORE_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.scan.directStore").define("directStore", true);
        builder.pop();

        builder.translation("gui.lazy_enough_items.cloud.mode.feed").push("feed");
        FEED_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.feed.enabled").define("enabled", true);
        FEED_HUNGER_BELOW = builder.translation("lazy_enough_items.configuration.cloud.feed.hungerBelow")
                .defineInRange("hungerBelow", LeiServerConfig.FEED_HUNGER_BELOW.def(),
                        LeiServerConfig.FEED_HUNGER_BELOW.min(), LeiServerConfig.FEED_HUNGER_BELOW.max());
        FEED_SAT_BELOW = builder.translation("lazy_enough_items.configuration.cloud.feed.satBelow")
                .defineInRange("satBelow", LeiServerConfig.FEED_SAT_BELOW.def(),
                        LeiServerConfig.FEED_SAT_BELOW.min(), LeiServerConfig.FEED_SAT_BELOW.max());
        FEED_COOLDOWN_TICKS = builder.translation("lazy_enough_items.configuration.cloud.feed.cooldownTicks")
                .defineInRange("cooldownTicks", LeiServerConfig.FEED_COOLDOWN_TICKS.def(),
                        LeiServerConfig.FEED_COOLDOWN_TICKS.min(), LeiServerConfig.FEED_COOLDOWN_TICKS.max());
        // realistic eating mode (default false)
        FEED_REALISTIC = builder.translation("lazy_enough_items.configuration.cloud.feed.realisticEating").define("realisticEating", false);
        FEED_LOW_HP = builder.translation("lazy_enough_items.configuration.cloud.feed.lowHp")
                .defineInRange("lowHp", LeiServerConfig.FEED_LOW_HP.def(),
                        LeiServerConfig.FEED_LOW_HP.min(), LeiServerConfig.FEED_LOW_HP.max());
        builder.pop();

        // Casket holds its switch and the page cap; bake() copies both through setCasketEnabled
        // and setCasketMaxPages.
        builder.translation("lazy_enough_items.configuration.cloud.casket").push("casket");
        CASKET_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.casket.enabled").define("enabled", true);
        CASKET_MAX_PAGES = builder.translation("lazy_enough_items.configuration.cloud.casket.maxPages")
                .defineInRange("maxPages", LeiServerConfig.CASKET_MAX_PAGES.def(),
                        LeiServerConfig.CASKET_MAX_PAGES.min(), LeiServerConfig.CASKET_MAX_PAGES.max());
        builder.pop();

        // capture (pet settings share this subgroup)
        builder.translation("gui.lazy_enough_items.cloud.mode.capture").push("capture");
        CAPTURE_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.capture.enabled").define("enabled", true);
        CAPTURE_RANGE = builder.translation("lazy_enough_items.configuration.cloud.capture.captureRange")
                .defineInRange("captureRange", LeiServerConfig.CAPTURE_RANGE.def(),
                        LeiServerConfig.CAPTURE_RANGE.min(), LeiServerConfig.CAPTURE_RANGE.max());
        CAPTURE_COOLDOWN_MS = builder.translation("lazy_enough_items.configuration.cloud.capture.captureCooldownMs")
                .defineInRange("captureCooldownMs", 1000L, 0L, 3600000L);
        CAPTURE_MAX_ENTRIES = builder.translation("lazy_enough_items.configuration.cloud.capture.captureMaxEntries")
                .defineInRange("captureMaxEntries", LeiServerConfig.CAPTURE_MAX_ENTRIES.def(),
                        LeiServerConfig.CAPTURE_MAX_ENTRIES.min(), LeiServerConfig.CAPTURE_MAX_ENTRIES.max());
        CAPTURE_MOB_ONLY = builder.translation("lazy_enough_items.configuration.cloud.capture.captureMobOnly")
                .define("captureMobOnly", false);
        CAPTURE_BOSS_ENABLED = builder.translation("lazy_enough_items.configuration.cloud.capture.captureBossEnabled")
                .define("captureBossEnabled", false);
        CAPTURE_BOSS_RELEASE_DEPENDENCY = builder.translation("lazy_enough_items.configuration.cloud.capture.captureBossReleaseDependency")
                .define("captureBossReleaseDependency", true);
        // Pet handles are defined inside cloud.capture, so their file keys are
        // cloud.capture.petMaxSummons, cloud.capture.petFollowRange and
        // cloud.capture.petLostRange, not a separate pet group.
        PET_MAX_SUMMONS = builder.translation("lazy_enough_items.configuration.cloud.capture.petMaxSummons")
                .defineInRange("petMaxSummons", LeiServerConfig.PET_MAX_SUMMONS.def(),
                        LeiServerConfig.PET_MAX_SUMMONS.min(), LeiServerConfig.PET_MAX_SUMMONS.max());
        PET_FOLLOW_RANGE = builder.translation("lazy_enough_items.configuration.cloud.capture.petFollowRange")
                .defineInRange("petFollowRange", LeiServerConfig.PET_FOLLOW_RANGE.def(),
                        LeiServerConfig.PET_FOLLOW_RANGE.min(), LeiServerConfig.PET_FOLLOW_RANGE.max());
        PET_LOST_RANGE = builder.translation("lazy_enough_items.configuration.cloud.capture.petLostRange")
                .defineInRange("petLostRange", LeiServerConfig.PET_LOST_RANGE.def(),
                        LeiServerConfig.PET_LOST_RANGE.min(), LeiServerConfig.PET_LOST_RANGE.max());
        // Closes capture; the pop that follows closes cloud, so clean, tagInjection and authority
        // become top-level groups.
        builder.pop();

        // end of the cloud subtree
        builder.pop();

        // clean
        builder.translation("lazy_enough_items.configuration.clean").push("clean");
        // Clean sits in its own top-level group, outside cloud, unlike the other feature switches.
        CLEAN_ENABLED = builder.translation("lazy_enough_items.configuration.clean.enabled").define("enabled", true);
        builder.pop();

        // tagInjection: list elements are validated to be strings containing "="
        builder.translation("lazy_enough_items.configuration.tagInjection").push("tagInjection");
        // Defaults to false, whereas every other enabled switch defined here defaults to true.
        TAG_INJECTION_ENABLED = builder.translation("lazy_enough_items.configuration.tagInjection.enabled").define("enabled", false);
        // The default is an empty list. For example, "a=b" passes the element check, while "ab" or
        // a number fails it.
        TAG_INJECTION_MAPPINGS = builder.translation("lazy_enough_items.configuration.tagInjection.mappings")
                .defineList("mappings", java.util.List.of(), o -> o instanceof String s && s.contains("="));
        // Uses the same element check as mappings, but bake() passes this list on without null
        // filtering.
        TAG_INJECTION_RECIPES = builder.translation("lazy_enough_items.configuration.tagInjection.recipeOverrides")
                .defineList("recipeOverrides", java.util.List.of(), o -> o instanceof String s && s.contains("="));
        builder.pop();

        // authority
        builder.translation("lazy_enough_items.configuration.authority").push("authority");
        // The range comes from LeiServerConfig.DEFER_TAG_INJECTION_TICKS; bake() applies it inside
        // a try block that logs any RuntimeException and continues.
        AUTHORITY_DEFER_TAG_TICKS = builder.translation("lazy_enough_items.configuration.authority.deferTagInjectionTicks")
                .defineInRange("deferTagInjectionTicks",
                        LeiServerConfig.DEFER_TAG_INJECTION_TICKS.def(),
                        LeiServerConfig.DEFER_TAG_INJECTION_TICKS.min(),
                        LeiServerConfig.DEFER_TAG_INJECTION_TICKS.max());
        builder.pop();

        // Runs after the final pop, once every handle above has been defined; SPEC is final, so no
        // further values can be attached to it later.
        SPEC = builder.build();

    }

    /**
     * Per-player adjustable server settings, addressed by a dotted token ({@code mode.field}).
     * Integer keys carry a min/max range; boolean keys carry none. Current values are read
     * from the {@link LeiServerConfig} snapshot.
     */
    public enum PrefKey {
        /**
         * Integer constants pass a LeiServerConfig range and an int getter; boolean constants pass
         * only a getter. Each token repeats the subgroup and key used under cloud in the static
         * block, e.g. feed.hungerBelow for cloud.feed.hungerBelow.
         */
        FEED_HUNGER_BELOW("feed.hungerBelow",
                LeiServerConfig.FEED_HUNGER_BELOW,
                LeiServerConfig::feedHungerBelow),
        FEED_SAT_BELOW("feed.satBelow",
                LeiServerConfig.FEED_SAT_BELOW,
                LeiServerConfig::feedSatBelow),
        FEED_LOW_HP("feed.lowHp",
                LeiServerConfig.FEED_LOW_HP,
                LeiServerConfig::feedLowHp),
        /**
         * A boolean constant: its min and max become 0 and it has no int reader.
         */
        FEED_REALISTIC("feed.realisticEating",
                LeiServerConfig::feedRealistic),
        RESTOCK_STACK_BELOW("restock.stackBelow",
                LeiServerConfig.RESTOCK_STACK_BELOW,
                LeiServerConfig::restockStackBelow),
        RESTOCK_HOTBAR("restock.hotbar",
                LeiServerConfig::restockHotbar),
        RESTOCK_OFFHAND("restock.offhand",
                LeiServerConfig::restockOffhand),
        RESTOCK_INSTANT("restock.instant",
                LeiServerConfig::restockInstant),
        TANK_XP_VACUUM("tank.xpVacuum",
                LeiServerConfig::tankXpVacuum),
        TANK_XP_KEEP_LEVEL("tank.xpKeepLevel",
                LeiServerConfig.TANK_XP_KEEP_LEVEL,
                LeiServerConfig::tankXpKeepLevel),
        TANK_DEATH_SAVE("tank.deathSave",
                LeiServerConfig::tankDeathSave),
        TANK_AUTO_ENERGY("tank.autoEnergy",
                LeiServerConfig::tankAutoEnergy),
        TANK_AUTO_RATE("tank.autoRate",
                LeiServerConfig.TANK_AUTO_RATE,
                LeiServerConfig::tankAutoRate),
        DESTROY_OWN_ONLY("destroy.ownOnly",
                LeiServerConfig::destroyOwnOnly),
        DESTROY_PROTECT_VALUABLE("destroy.protectValuable",
                LeiServerConfig::destroyProtectValuable),
        DESTROY_GRACE_TICKS("destroy.graceTicks",
                LeiServerConfig.DESTROY_GRACE_TICKS,
                LeiServerConfig::destroyGraceTicks),
        MAGNET_PULL_XP("magnet.pullXp",
                LeiServerConfig::magnetPullXp),
        MAGNET_GRACE_TICKS("magnet.graceTicks",
                LeiServerConfig.MAGNET_GRACE_TICKS,
                LeiServerConfig::magnetGraceTicks),
        MAGNET_SPEED("magnet.speed",
                LeiServerConfig.MAGNET_SPEED,
                LeiServerConfig::magnetSpeed);

        /** Dotted token ({@code mode.field}), the key used by {@link #byToken}. */
        private final String token;
        /**
         * Copied from the Range when the constant is built; both are 0 for boolean keys.
         */
        private final int min;
        private final int max;
        /** {@code null} for boolean keys; {@link #isBool()} returns {@code true} when a bool reader is set. */
        private final IntReader intReader;
        /**
         * Exactly one of intReader and boolReader is non-null, fixed by which constructor the
         * constant uses.
         */
        private final BoolReader boolReader;

        /**
         * Keeps only min and max from the range; the current value is always taken from the reader
         * against the live snapshot, not from the range default.
         */
        PrefKey(String token, LeiServerConfig.Range range, IntReader reader) {
            this.token = token;
            this.min = range.min();
            this.max = range.max();
            this.intReader = reader;
            this.boolReader = null;
        }

        PrefKey(String token, BoolReader reader) {
            this.token = token;
            this.min = 0;
            this.max = 0;
            this.intReader = null;
            this.boolReader = reader;
        }

        public String token() { return token; }
        public int min() { return min; }
        public int max() { return max; }
        /**
         * The key's type is decided by boolReader alone; int keys return false because their
         * constructor leaves it null.
         */
        public boolean isBool() { return boolReader != null; }

        /** Clamps {@code v} into {@code [min, max]}. */
        public int clampInt(int v) {
            // Example with a range of 0..20: 25 gives min(20, 25) = 20, then max(0, 20) = 20; -3
            // gives min(20, -3) = -3, then max(0, -3) = 0. On a boolean key, min and max are 0, so
            // every input becomes 0.
            return Math.max(min, Math.min(max, v));
        }

        /** Returns the clamped value, or {@code null} if it equals the current snapshot (no override needed). */
        public Integer overrideIntOrNull(int v) {
            // Clamps before comparing, so an out-of-range request can still collapse to "no
            // override". Example: with max 20 and snapshot 20, a request of 40 clamps to 20 and
            // yields null; with snapshot 6, it yields 20.
            int clamped = clampInt(v);
            return (clamped == snapshotInt()) ? null : clamped;
        }

        /** Returns {@code v}, or {@code null} if it equals the current snapshot (no override needed). */
        public Boolean overrideBoolOrNull(boolean v) {
            // Boxes v only when it differs from the snapshot; null means the caller should keep
            // the server value.
            return (v == snapshotBool()) ? null : v;
        }

        /** Reads the corresponding field from {@link LeiServerConfig#get()}. */
        public int snapshotInt() { return intReader.read(LeiServerConfig.get()); }
        /**
         * Calling this on an int key, or snapshotInt on a boolean key, dereferences a null reader
         * and throws NullPointerException, so callers should check isBool() first.
         */
        public boolean snapshotBool() { return boolReader.read(LeiServerConfig.get()); }

        /** Reverse lookup {@code token -> enum}; returns null for unknown / null. */
        private static final PrefKey[] VALUES = values();

        /**
         * A linear, case-sensitive search over the cached array. The tokens are distinct among the
         * constants, so at most one can match. Example: "magnet.speed" returns MAGNET_SPEED, while
         * "Magnet.speed" returns null.
         */
        public static PrefKey byToken(String token) {
            if (token == null) return null;
            for (PrefKey k : VALUES) {
                if (k.token.equals(token)) return k;
            }
            return null;
        }

        /** Reads an int field from {@link LeiServerConfig}. */
        public interface IntReader { int read(LeiServerConfig cfg); }

        /** Reads a boolean field from {@link LeiServerConfig}. */
        public interface BoolReader { boolean read(LeiServerConfig cfg); }
    }
}
