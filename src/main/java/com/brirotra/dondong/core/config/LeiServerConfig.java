/*
 * Holds the server's runtime settings in one shared instance returned by get(). Each setting
 * starts at a hard-coded default, mostly the def() of a Range constant. Int setters bound their
 * argument before storing it: most through the matching Range's clamp, the admin level through the
 * private clamp, and the capture cooldown through a floor of zero. Boolean setters store their
 * argument as given. setTagInjection replaces the rule set and parses "key=value" override strings
 * into an immutable map, and snapshotValues reads every setting back through its getter into an
 * ordered map of longs.
 */
package com.brirotra.dondong.core.config;

import com.brirotra.dondong.lei.inject.TagInjectionPort;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 服务端运行时配置单例。
 *
 * <p>集中持有各项数值的默认值与范围、分类 getter/setter（setter 按范围钳制），
 * 以及数值快照 {@link #snapshotValues()}。
 */
public final class LeiServerConfig {

    /** 默认管理员权限等级。 */
    public static final int DEFAULT_ADMIN_PERMISSION_LEVEL = 2;
    /** 管理员权限等级上限。 */
    public static final int MAX_ADMIN_PERMISSION_LEVEL = 4;

    // ── 数值范围（默认值、下限、上限）──
    static final Range PICKUP_RADIUS = new Range(8, 1, 64);
    /**
     * Range components are (default, min, max); for example setPickupGraceTicks(500) stores 200,
     * setPickupGraceTicks(-5) stores 0, and the field starts at 100.
     */
    static final Range PICKUP_GRACE_TICKS = new Range(100, 0, 200);
    static final Range PICKUP_RATE = new Range(8, 1, 64);
    static final Range MAGNET_RADIUS = new Range(8, 1, 64);
    static final Range MAGNET_RATE = new Range(8, 1, 64);
    static final Range MAGNET_GRACE_TICKS = new Range(40, 0, 200);
    /**
     * Only the integers 0, 1 and 2 can be stored for magnet speed; setMagnetSpeed(5) stores 2.
     */
    static final Range MAGNET_SPEED = new Range(1, 0, 2);
    static final Range DESTROY_GRACE_TICKS = new Range(40, 0, 200);
    static final Range DESTROY_HISTORY_SIZE = new Range(20, 1, 100);
    static final Range DESTROY_RADIUS = new Range(8, 1, 32);
    static final Range FEED_HUNGER_BELOW = new Range(7, 0, 20);
    static final Range FEED_SAT_BELOW = new Range(6, 0, 20);
    static final Range FEED_COOLDOWN_TICKS = new Range(60, 0, 1200);
    static final Range FEED_LOW_HP = new Range(20, 0, 100);
    static final Range RESTOCK_STACK_BELOW = new Range(8, 1, 64);
    static final Range RESTOCK_COOLDOWN_TICKS = new Range(60, 0, 1200);
    static final Range TANK_RADIUS = new Range(8, 1, 32);
    static final Range TANK_VACUUM_RATE = new Range(8, 1, 64);
    static final Range TANK_XP_KEEP_LEVEL = new Range(30, 0, 100);
    /**
     * The minimum of 1 means the auto rate can never be stored as zero; setTankAutoRate(0) stores
     * 1.
     */
    static final Range TANK_AUTO_RATE = new Range(1000, 1, 32000);
    static final Range SCAN_RADIUS = new Range(8, 1, 32);
    /**
     * Unlike the other cooldowns, this one has a floor of 20 ticks rather than 0, so
     * setScanCooldownTicks(5) stores 20.
     */
    static final Range SCAN_COOLDOWN_TICKS = new Range(200, 20, 6000);
    static final Range CASKET_MAX_PAGES = new Range(50, 0, 500);
    // 捕获与召唤
    static final Range CAPTURE_RANGE = new Range(32, 1, 64);
    /**
     * Zero is an accepted value here, and the upper bound is 10000.
     */
    static final Range CAPTURE_MAX_ENTRIES = new Range(200, 0, 10000);
    static final Range PET_MAX_SUMMONS = new Range(4, 1, 20);
    /**
     * The default equals the minimum, so any request below 8 is raised to the default.
     */
    static final Range PET_FOLLOW_RANGE = new Range(8, 8, 32);
    /**
     * Follow and lost ranges are clamped independently against their own bounds; neither setter
     * reads the other field.
     */
    static final Range PET_LOST_RANGE = new Range(48, 16, 64);
    // 延迟标签注入窗口（tick）
    static final Range DEFER_TAG_INJECTION_TICKS = new Range(40, 0, 600);

    /**
     * Instance field initializers read the Range constants when INSTANCE is built during static
     * initialization, which works only because every Range constant is declared above INSTANCE; a
     * constant moved below it would still be null at that moment.
     */
    private int adminPermissionLevel = DEFAULT_ADMIN_PERMISSION_LEVEL;

    private boolean pickupEnabled = true;
    private int pickupRadius = PICKUP_RADIUS.def();
    private int pickupGraceTicks = PICKUP_GRACE_TICKS.def();
    private int pickupRate = PICKUP_RATE.def();

    private boolean magnetEnabled = true;
    private int magnetRadius = MAGNET_RADIUS.def();
    private boolean magnetPullXp = true;
    private int magnetRate = MAGNET_RATE.def();
    private int magnetGraceTicks = MAGNET_GRACE_TICKS.def();
    private int magnetSpeed = MAGNET_SPEED.def();

    private boolean destroyEnabled = true;
    private int destroyGraceTicks = DESTROY_GRACE_TICKS.def();
    private int destroyHistorySize = DESTROY_HISTORY_SIZE.def();
    private int destroyRadius = DESTROY_RADIUS.def();
    private boolean destroyOwnOnly = true;
    private boolean destroyProtectValuable = true;

    private boolean fillEnabled = true;

    private boolean feedEnabled = true;
    private int feedHungerBelow = FEED_HUNGER_BELOW.def();
    private int feedSatBelow = FEED_SAT_BELOW.def();
    private int feedCooldownTicks = FEED_COOLDOWN_TICKS.def();
    private boolean feedRealistic = false;
    private int feedLowHp = FEED_LOW_HP.def();

    private boolean restockEnabled = true;
    private int restockStackBelow = RESTOCK_STACK_BELOW.def();
    private int restockCooldownTicks = RESTOCK_COOLDOWN_TICKS.def();
    private boolean restockHotbar = false;
    private boolean restockOffhand = true;
    private boolean restockInstant = true;

    private boolean tankEnabled = true;
    private int tankRadius = TANK_RADIUS.def();
    private int tankVacuumRate = TANK_VACUUM_RATE.def();
    private boolean tankFluidVacuum = true;
    private boolean tankXpVacuum = true;
    private int tankXpKeepLevel = TANK_XP_KEEP_LEVEL.def();
    private boolean tankDeathSave = true;
    private boolean tankAutoEnergy = true;
    private int tankAutoRate = TANK_AUTO_RATE.def();

    private boolean captureEnabled = true;                  // 普通捕获开关
    private boolean captureBossEnabled = false;            // Boss 捕获默认关闭
    private int captureMaxEntries = CAPTURE_MAX_ENTRIES.def();
    private int captureRange = CAPTURE_RANGE.def();
    /**
     * Unlike the int settings, the capture cooldown has no Range: it starts at 1000 milliseconds
     * and its setter only floors it at zero.
     */
    private long captureCooldownMs = 1000;
    private boolean captureMobOnly = false;
    private boolean captureBossReleaseDependency = true;
    private int petFollowRange = PET_FOLLOW_RANGE.def();
    private int petLostRange = PET_LOST_RANGE.def();
    private int petMaxSummons = PET_MAX_SUMMONS.def();

    private boolean casketEnabled = true;
    private int casketMaxPages = CASKET_MAX_PAGES.def();

    private boolean cleanEnabled = true;

    private boolean scanEnabled = true;
    private boolean directStoreEnabled = true;
    private int scanRadius = SCAN_RADIUS.def();
    private int scanCooldownTicks = SCAN_COOLDOWN_TICKS.def();

    /** 空规则集：未启用、无规则、不满足任何目标。 */
    private static final TagInjectionPort EMPTY_TAG_INJECTION = new TagInjectionPort() {
        // Each method of this fallback returns false, zero or an immutable empty collection, so
        // callers of tagInjection() can use the result without a null check.
        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public int ruleCount() {
            return 0;
        }

        @Override
        public List<String> problems() {
            return List.of();
        }

        @Override
        public Set<String> vanillaTargets() {
            return Set.of();
        }

        @Override
        public List<String> leiTagsFor(String vanillaTarget) {
            return List.of();
        }

        @Override
        public boolean satisfies(String requiredVanillaTarget, Iterable<String> leiTagsOfStack) {
            return false;
        }
    };

    // 须在 EMPTY_TAG_INJECTION 之后创建，否则实例的默认规则集为 null
    private static final LeiServerConfig INSTANCE = new LeiServerConfig();

    /** 延迟注入扫描窗口（tick）。 */
    private volatile int deferTagInjectionTicks = DEFER_TAG_INJECTION_TICKS.def();

    /**
     * The private constructor leaves INSTANCE as the only object of this class, so all readers and
     * writers share one set of fields.
     */
    private LeiServerConfig() {}

    /**
     * Every caller receives the same object, so a setter call is visible to all code that later
     * reads through get().
     */
    public static LeiServerConfig get() {
        return INSTANCE;
    }

    /** 延迟注入扫描窗口（tick）。 */
    public int deferTagInjectionTicks() {
        return deferTagInjectionTicks;
    }

    public void setDeferTagInjectionTicks(int v) {
        // Bounded to 0..600 ticks; setDeferTagInjectionTicks(1000) stores 600, and the result goes
        // to a volatile field.
        this.deferTagInjectionTicks = DEFER_TAG_INJECTION_TICKS.clamp(v);
    }

    /**
     * 标签注入规则集，通过 {@link #setTagInjection} 设置；默认为空规则集。
     */
    private volatile TagInjectionPort tagInjection = EMPTY_TAG_INJECTION;

    /**
     * Never returns null, because setTagInjection substitutes the empty rule set for a null
     * argument and the field starts with it.
     */
    public TagInjectionPort tagInjection() {
        return tagInjection;
    }

    /**
     * 设置规则集（null 时用空规则集），并把 recipeOverrides 中 "键=值" 形式的条目解析为映射；
     * null 项与无效项被忽略。
     */
    public void setTagInjection(TagInjectionPort rules, List<? extends String> recipeOverrides) {
        // The rule set is replaced before the overrides are parsed, and the two fields are written
        // separately, so a concurrent reader can briefly see the new rules together with the
        // previous overrides map.
        this.tagInjection = rules == null ? EMPTY_TAG_INJECTION : rules;
        // Built locally and published only at the end, so readers never see a half-filled map; a
        // key that appears twice keeps the value of its later entry.
        Map<String, String> overrides = new LinkedHashMap<>();
        if (recipeOverrides != null) {
            for (String s : recipeOverrides) {
                if (s == null) continue;
                // The split is at the first '=', so "a=b=c" yields key "a" and value "b=c".
                int eq = s.indexOf('=');
                // The key must be non-empty and at least one character must follow the '='. For
                // "a=b", eq is 1 and the length is 3, so 1 < 2 passes; "=b" fails at eq > 0, "a="
                // fails because 1 < 1 is false, and a string without '=' gives -1. Trimming
                // happens after this check, so a key or value made only of spaces passes and is
                // stored empty.
                if (eq > 0 && eq < s.length() - 1) {
                    overrides.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
                }
            }
        }
        // Map.copyOf yields an unmodifiable map, so callers of recipeOverrides() cannot change the
        // shared state, and one volatile write swaps the whole map at once.
        this.recipeOverrides = Map.copyOf(overrides);
    }

    /**
     * Declared after the method that assigns it, but as an instance field it is initialized at
     * construction; until setTagInjection runs, recipeOverrides() returns an empty map.
     */
    private volatile Map<String, String> recipeOverrides = Map.of();

    /** 已解析的 recipeOverrides（键 -> 值）。 */
    public Map<String, String> recipeOverrides() {
        return recipeOverrides;
    }

    /** 快照全部数值项（键 -> 数值，布尔项为 1/0）。 */
    public Map<String, Long> snapshotValues() {
        // The initial capacity of 80 holds the 60 entries put below without a resize, and
        // insertion order fixes the order of keys in the returned map.
        Map<String, Long> m = new LinkedHashMap<>(80);
        m.put("core.adminPermissionLevel", (long) adminPermissionLevel());
        // Booleans become 1 or 0 so that every value in the map is a Long; ints are widened with a
        // cast.
        m.put("cloud.pickup.enabled", pickupEnabled() ? 1L : 0L);
        m.put("cloud.pickup.radius", (long) pickupRadius());
        m.put("cloud.pickup.graceTicks", (long) pickupGraceTicks());
        m.put("cloud.pickup.rate", (long) pickupRate());
        m.put("cloud.magnet.enabled", magnetEnabled() ? 1L : 0L);
        m.put("cloud.magnet.radius", (long) magnetRadius());
        m.put("cloud.magnet.pullXp", magnetPullXp() ? 1L : 0L);
        m.put("cloud.magnet.rate", (long) magnetRate());
        m.put("cloud.magnet.graceTicks", (long) magnetGraceTicks());
        m.put("cloud.magnet.speed", (long) magnetSpeed());
        m.put("cloud.destroy.enabled", destroyEnabled() ? 1L : 0L);
        m.put("cloud.destroy.graceTicks", (long) destroyGraceTicks());
        m.put("cloud.destroy.historySize", (long) destroyHistorySize());
        m.put("cloud.destroy.radius", (long) destroyRadius());
        m.put("cloud.destroy.ownOnly", destroyOwnOnly() ? 1L : 0L);
        m.put("cloud.destroy.protectValuable", destroyProtectValuable() ? 1L : 0L);
        m.put("cloud.fill.enabled", fillEnabled() ? 1L : 0L);
        m.put("cloud.restock.enabled", restockEnabled() ? 1L : 0L);
        m.put("cloud.restock.stackBelow", (long) restockStackBelow());
        m.put("cloud.restock.cooldownTicks", (long) restockCooldownTicks());
        m.put("cloud.restock.hotbar", restockHotbar() ? 1L : 0L);
        m.put("cloud.restock.offhand", restockOffhand() ? 1L : 0L);
        m.put("cloud.restock.instant", restockInstant() ? 1L : 0L);
        m.put("cloud.tank.enabled", tankEnabled() ? 1L : 0L);
        m.put("cloud.tank.radius", (long) tankRadius());
        m.put("cloud.tank.vacuumRate", (long) tankVacuumRate());
        m.put("cloud.tank.fluidVacuum", tankFluidVacuum() ? 1L : 0L);
        m.put("cloud.tank.xpVacuum", tankXpVacuum() ? 1L : 0L);
        m.put("cloud.tank.xpKeepLevel", (long) tankXpKeepLevel());
        m.put("cloud.tank.deathSave", tankDeathSave() ? 1L : 0L);
        m.put("cloud.tank.autoEnergy", tankAutoEnergy() ? 1L : 0L);
        m.put("cloud.tank.autoRate", (long) tankAutoRate());
        m.put("cloud.scan.enabled", scanEnabled() ? 1L : 0L);
        m.put("cloud.scan.radius", (long) scanRadius());
        m.put("cloud.scan.cooldownTicks", (long) scanCooldownTicks());
        m.put("cloud.scan.directStore", directStoreEnabled() ? 1L : 0L);
        m.put("cloud.feed.enabled", feedEnabled() ? 1L : 0L);
        m.put("cloud.feed.hungerBelow", (long) feedHungerBelow());
        m.put("cloud.feed.satBelow", (long) feedSatBelow());
        m.put("cloud.feed.cooldownTicks", (long) feedCooldownTicks());
        m.put("cloud.feed.realisticEating", feedRealistic() ? 1L : 0L);
        m.put("cloud.feed.lowHp", (long) feedLowHp());
        m.put("cloud.casket.enabled", casketEnabled() ? 1L : 0L);
        m.put("cloud.casket.maxPages", (long) casketMaxPages());
        m.put("cloud.capture.enabled", captureEnabled() ? 1L : 0L);
        m.put("cloud.capture.captureRange", (long) captureRange());
        // Already a long, so it is stored without a cast.
        m.put("cloud.capture.captureCooldownMs", captureCooldownMs());
        m.put("cloud.capture.captureMaxEntries", (long) captureMaxEntries());
        m.put("cloud.capture.captureMobOnly", captureMobOnly() ? 1L : 0L);
        m.put("cloud.capture.captureBossEnabled", captureBossEnabled() ? 1L : 0L);
        m.put("cloud.capture.captureBossReleaseDependency", captureBossReleaseDependency() ? 1L : 0L);
        m.put("cloud.capture.petMaxSummons", (long) petMaxSummons());
        m.put("cloud.capture.petFollowRange", (long) petFollowRange());
        m.put("cloud.capture.petLostRange", (long) petLostRange());
        m.put("clean.enabled", cleanEnabled() ? 1L : 0L);
        // tagInjection：开关与条目计数
        m.put("tagInjection.enabled", tagInjection().isEnabled() ? 1L : 0L);
        // These two counts are read from LeiServerConfigSpec's config values, not from
        // tagInjection or the parsed recipeOverrides field of this object.
        m.put("tagInjection.mappings", (long) LeiServerConfigSpec.TAG_INJECTION_MAPPINGS.get().size());
        m.put("tagInjection.recipeOverrides", (long) LeiServerConfigSpec.TAG_INJECTION_RECIPES.get().size());
        m.put("authority.deferTagInjectionTicks", (long) deferTagInjectionTicks());
        return m;
    }

    /**
     * Caps v at max, then floors the result at min; with bounds 0 and 4, an input of 7 gives 4 and
     * -1 gives 0.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    // ── core ──

    public int adminPermissionLevel() {
        return this.adminPermissionLevel;
    }

    public void setAdminPermissionLevel(int v) {
        // Uses literal bounds 0 and 4 rather than a Range, so setAdminPermissionLevel(9) stores 4
        // and -2 stores 0; the upper literal matches MAX_ADMIN_PERMISSION_LEVEL.
        this.adminPermissionLevel = clamp(v, 0, 4);
    }

    // ── pickup ──

    public boolean pickupEnabled() {
        return this.pickupEnabled;
    }

    public int pickupRadius() {
        return this.pickupRadius;
    }

    public int pickupGraceTicks() {
        return this.pickupGraceTicks;
    }

    public int pickupRate() {
        return this.pickupRate;
    }

    /**
     * Boolean setters store their argument unchanged; only the int setters bound their input.
     */
    public void setPickupEnabled(boolean v) {
        this.pickupEnabled = v;
    }

    public void setPickupRadius(int v) {
        // Bounded to 1..64, so a radius of 0 is stored as 1 and 100 as 64.
        this.pickupRadius = PICKUP_RADIUS.clamp(v);
    }

    public void setPickupGraceTicks(int v) {
        this.pickupGraceTicks = PICKUP_GRACE_TICKS.clamp(v);
    }

    public void setPickupRate(int v) {
        this.pickupRate = PICKUP_RATE.clamp(v);
    }

    // ── magnet ──

    public boolean magnetEnabled() {
        return this.magnetEnabled;
    }

    public int magnetRadius() {
        return this.magnetRadius;
    }

    public boolean magnetPullXp() {
        return this.magnetPullXp;
    }

    public int magnetRate() {
        return this.magnetRate;
    }

    public int magnetGraceTicks() {
        return this.magnetGraceTicks;
    }

    public int magnetSpeed() {
        return this.magnetSpeed;
    }

    public void setMagnetEnabled(boolean v) {
        this.magnetEnabled = v;
    }

    public void setMagnetRadius(int v) {
        this.magnetRadius = MAGNET_RADIUS.clamp(v);
    }

    public void setMagnetPullXp(boolean v) {
        this.magnetPullXp = v;
    }

    public void setMagnetRate(int v) {
        // Bounded to 1..64, so a magnet rate of 0 is stored as 1.
        this.magnetRate = MAGNET_RATE.clamp(v);
    }

    public void setMagnetGraceTicks(int v) {
        this.magnetGraceTicks = MAGNET_GRACE_TICKS.clamp(v);
    }

    public void setMagnetSpeed(int v) {
        this.magnetSpeed = MAGNET_SPEED.clamp(v);
    }

    // ── destroy ──

    public boolean destroyEnabled() {
        return this.destroyEnabled;
    }

    public int destroyGraceTicks() {
        return this.destroyGraceTicks;
    }

    public int destroyHistorySize() {
        return this.destroyHistorySize;
    }

    public int destroyRadius() {
        return this.destroyRadius;
    }

    public boolean destroyOwnOnly() {
        return this.destroyOwnOnly;
    }

    public boolean destroyProtectValuable() {
        return this.destroyProtectValuable;
    }

    public void setDestroyEnabled(boolean v) {
        this.destroyEnabled = v;
    }

    public void setDestroyGraceTicks(int v) {
        this.destroyGraceTicks = DESTROY_GRACE_TICKS.clamp(v);
    }

    public void setDestroyHistorySize(int v) {
        // The minimum of 1 means the history size is never stored as zero;
        // setDestroyHistorySize(0) stores 1.
        this.destroyHistorySize = DESTROY_HISTORY_SIZE.clamp(v);
    }

    public void setDestroyRadius(int v) {
        // Destroy radius has a lower ceiling than pickup and magnet: 32, so 50 is stored as 32.
        this.destroyRadius = DESTROY_RADIUS.clamp(v);
    }

    public void setDestroyOwnOnly(boolean v) {
        this.destroyOwnOnly = v;
    }

    public void setDestroyProtectValuable(boolean v) {
        this.destroyProtectValuable = v;
    }

    // ── fill ──

    public boolean fillEnabled() {
        return this.fillEnabled;
    }

    public void setFillEnabled(boolean v) {
        this.fillEnabled = v;
    }

    // ── feed ──

    public boolean feedEnabled() {
        return this.feedEnabled;
    }

    public int feedHungerBelow() {
        return this.feedHungerBelow;
    }

    public int feedSatBelow() {
        return this.feedSatBelow;
    }

    public int feedCooldownTicks() {
        return this.feedCooldownTicks;
    }

    public boolean feedRealistic() {
        return this.feedRealistic;
    }

    public int feedLowHp() {
        return this.feedLowHp;
    }

    public void setFeedEnabled(boolean v) {
        this.feedEnabled = v;
    }

    public void setFeedHungerBelow(int v) {
        // Bounded to 0..20; setFeedHungerBelow(25) stores 20.
        this.feedHungerBelow = FEED_HUNGER_BELOW.clamp(v);
    }

    public void setFeedSatBelow(int v) {
        this.feedSatBelow = FEED_SAT_BELOW.clamp(v);
    }

    public void setFeedCooldownTicks(int v) {
        this.feedCooldownTicks = FEED_COOLDOWN_TICKS.clamp(v);
    }

    public void setFeedRealistic(boolean v) {
        this.feedRealistic = v;
    }

    public void setFeedLowHp(int v) {
        // Bounded to 0..100, unlike the hunger and saturation thresholds, which stop at 20.
        this.feedLowHp = FEED_LOW_HP.clamp(v);
    }

    // ── restock ──

    public boolean restockEnabled() {
        return this.restockEnabled;
    }

    public int restockStackBelow() {
        return this.restockStackBelow;
    }

    public int restockCooldownTicks() {
        return this.restockCooldownTicks;
    }

    public boolean restockHotbar() {
        return this.restockHotbar;
    }

    public boolean restockOffhand() {
        return this.restockOffhand;
    }

    public boolean restockInstant() {
        return this.restockInstant;
    }

    public void setRestockEnabled(boolean v) {
        this.restockEnabled = v;
    }

    public void setRestockStackBelow(int v) {
        // Bounded to 1..64, so a threshold of 0 is stored as 1.
        this.restockStackBelow = RESTOCK_STACK_BELOW.clamp(v);
    }

    public void setRestockCooldownTicks(int v) {
        this.restockCooldownTicks = RESTOCK_COOLDOWN_TICKS.clamp(v);
    }

    public void setRestockHotbar(boolean v) {
        this.restockHotbar = v;
    }

    public void setRestockOffhand(boolean v) {
        this.restockOffhand = v;
    }

    public void setRestockInstant(boolean v) {
        this.restockInstant = v;
    }

    // ── capture ──

    public boolean captureEnabled() {
        return this.captureEnabled;
    }

    public boolean captureBossEnabled() {
        return this.captureBossEnabled;
    }

    public int captureMaxEntries() {
        return this.captureMaxEntries;
    }

    public int captureRange() {
        return this.captureRange;
    }

    public long captureCooldownMs() {
        return this.captureCooldownMs;
    }

    public boolean captureMobOnly() {
        return this.captureMobOnly;
    }

    public boolean captureBossReleaseDependency() {
        return this.captureBossReleaseDependency;
    }

    public int petFollowRange() {
        return this.petFollowRange;
    }

    public int petLostRange() {
        return this.petLostRange;
    }

    public int petMaxSummons() {
        return this.petMaxSummons;
    }

    public void setCaptureEnabled(boolean v) {
        this.captureEnabled = v;
    }

    public void setCaptureBossEnabled(boolean v) {
        this.captureBossEnabled = v;
    }

    public void setCaptureMaxEntries(int v) {
        // Bounded to 0..10000; negative counts are stored as 0.
        this.captureMaxEntries = CAPTURE_MAX_ENTRIES.clamp(v);
    }

    public void setCaptureRange(int v) {
        this.captureRange = CAPTURE_RANGE.clamp(v);
    }

    public void setCaptureCooldownMs(long v) {
        // The int literal 0 is widened to long, so negatives become 0 while any positive value,
        // however large, is kept.
        this.captureCooldownMs = Math.max(0, v);
    }

    public void setCaptureMobOnly(boolean v) {
        this.captureMobOnly = v;
    }

    public void setCaptureBossReleaseDependency(boolean v) {
        this.captureBossReleaseDependency = v;
    }

    public void setPetFollowRange(int v) {
        // Requests below 8 are raised to 8, the same value as the default.
        this.petFollowRange = PET_FOLLOW_RANGE.clamp(v);
    }

    public void setPetLostRange(int v) {
        // Bounded to 16..64; setPetLostRange(10) stores 16.
        this.petLostRange = PET_LOST_RANGE.clamp(v);
    }

    public void setPetMaxSummons(int v) {
        // Bounded to 1..20, so a summon limit of 0 is stored as 1.
        this.petMaxSummons = PET_MAX_SUMMONS.clamp(v);
    }

    // ── casket ──

    public boolean casketEnabled() {
        return this.casketEnabled;
    }

    public int casketMaxPages() {
        return this.casketMaxPages;
    }

    public void setCasketEnabled(boolean v) {
        this.casketEnabled = v;
    }

    public void setCasketMaxPages(int v) {
        // Bounded to 0..500, so a page limit of 0 is accepted as is.
        this.casketMaxPages = CASKET_MAX_PAGES.clamp(v);
    }

    // ── clean ──

    public boolean cleanEnabled() {
        return this.cleanEnabled;
    }

    public void setCleanEnabled(boolean v) {
        this.cleanEnabled = v;
    }

    // ── scan ──

    public boolean scanEnabled() {
        return this.scanEnabled;
    }

    public boolean directStoreEnabled() {
        return this.directStoreEnabled;
    }

    /**
     * Plain boolean setter with no bound, placed here among the scan getters.
     */
    public void setDirectStoreEnabled(boolean v) {
        this.directStoreEnabled = v;
    }

    public int scanRadius() {
        return this.scanRadius;
    }

    public int scanCooldownTicks() {
        return this.scanCooldownTicks;
    }

    public void setScanEnabled(boolean v) {
        this.scanEnabled = v;
    }

    public void setScanRadius(int v) {
        this.scanRadius = SCAN_RADIUS.clamp(v);
    }

    public void setScanCooldownTicks(int v) {
        // Bounded to 20..6000, so a cooldown of 5 ticks is stored as 20.
        this.scanCooldownTicks = SCAN_COOLDOWN_TICKS.clamp(v);
    }

    // ── tank ──

    public boolean tankEnabled() {
        return this.tankEnabled;
    }

    public int tankRadius() {
        return this.tankRadius;
    }

    public int tankVacuumRate() {
        return this.tankVacuumRate;
    }

    public boolean tankFluidVacuum() {
        return this.tankFluidVacuum;
    }

    public boolean tankXpVacuum() {
        return this.tankXpVacuum;
    }

    public int tankXpKeepLevel() {
        return this.tankXpKeepLevel;
    }

    public boolean tankDeathSave() {
        return this.tankDeathSave;
    }

    public boolean tankAutoEnergy() {
        return this.tankAutoEnergy;
    }

    public int tankAutoRate() {
        return this.tankAutoRate;
    }

    public void setTankEnabled(boolean v) {
        this.tankEnabled = v;
    }

    public void setTankRadius(int v) {
        this.tankRadius = TANK_RADIUS.clamp(v);
    }

    public void setTankVacuumRate(int v) {
        this.tankVacuumRate = TANK_VACUUM_RATE.clamp(v);
    }

    public void setTankFluidVacuum(boolean v) {
        this.tankFluidVacuum = v;
    }

    public void setTankXpVacuum(boolean v) {
        this.tankXpVacuum = v;
    }

    public void setTankXpKeepLevel(int v) {
        // Bounded to 0..100; setTankXpKeepLevel(150) stores 100.
        this.tankXpKeepLevel = TANK_XP_KEEP_LEVEL.clamp(v);
    }

    public void setTankDeathSave(boolean v) {
        this.tankDeathSave = v;
    }

    public void setTankAutoEnergy(boolean v) {
        this.tankAutoEnergy = v;
    }

    public void setTankAutoRate(int v) {
        // Bounded to 1..32000; setTankAutoRate(0) stores 1 and 50000 stores 32000.
        this.tankAutoRate = TANK_AUTO_RATE.clamp(v);
    }

    /**
     * 数值范围：默认值、下限、上限；clamp 把值限制在 [min, max] 内。
     */
    record Range(int def, int min, int max) {
        /**
         * Caps v at max, then floors it at min, reading the record components directly; for
         * Range(8, 1, 64), clamp(100) is 64 and clamp(-3) is 1. If min exceeded max the result
         * would be min, but each Range declared here has min no greater than max.
         */
        int clamp(int v) {
            return Math.max(min, Math.min(max, v));
        }
    }
}
