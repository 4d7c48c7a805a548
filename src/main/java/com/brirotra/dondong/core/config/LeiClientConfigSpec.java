/*
 * Defines the client-side personal settings as a NeoForge config spec. These are a "personal"
 * section with interact, metadata, hint and badge subsections, plus a magnet-circle toggle
 * directly under it. The static initializer creates every value from one builder, giving each a
 * translation key, and finishes by building SPEC, which holds all the returned value handles.
 */
package com.brirotra.dondong.core.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class LeiClientConfigSpec {

    public static final ModConfigSpec.IntValue INTERACT_CPS;
    public static final ModConfigSpec.BooleanValue METADATA_ENABLED;
    public static final ModConfigSpec.BooleanValue METADATA_TOOLTIP;
    public static final ModConfigSpec.BooleanValue METADATA_TOOLTIP_EXPAND;
    public static final ModConfigSpec.BooleanValue METADATA_MORE_DESC;
    public static final ModConfigSpec.DoubleValue HINT_SCALE;
    public static final ModConfigSpec.IntValue HINT_SECONDS;
    public static final ModConfigSpec.BooleanValue STORAGE_BADGE;
    /**
     * 磁铁范围圆环总开关
     */
    public static final ModConfigSpec.BooleanValue MAGNET_CIRCLE;

    public static final ModConfigSpec SPEC;

    private LeiClientConfigSpec() {
    }

    static {
        final ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Each push nests the following keys under that section name. Every push needs a matching
        // pop, or later values land under the wrong path.
        b.translation("lazy_enough_items.configuration.personal").push("personal");

        b.translation("lazy_enough_items.configuration.personal.interact").push("interact");
        // Allowed values run from 1 to 20 inclusive, with 10 as the default.
        INTERACT_CPS = b.translation("lazy_enough_items.configuration.personal.interact.cps")
                .defineInRange("cps", 10, 1, 20);
        b.pop();

        b.translation("lazy_enough_items.configuration.personal.metadata").push("metadata");
        METADATA_ENABLED = b.translation("lazy_enough_items.configuration.personal.metadata.enabled")
                .define("enabled", true);
        METADATA_TOOLTIP = b.translation("lazy_enough_items.configuration.personal.metadata.tooltip")
                .define("tooltip", true);
        METADATA_TOOLTIP_EXPAND = b.translation("lazy_enough_items.configuration.personal.metadata.tooltip_expand")
                .define("tooltip_expand", false);
        METADATA_MORE_DESC = b.translation("lazy_enough_items.configuration.personal.metadata.more_desc")
                .define("more_desc", true);
        b.pop();

        b.translation("lazy_enough_items.configuration.personal.hint").push("hint");
        // Scale is a double limited to 0.6 through 2.0, defaulting to 1.0.
        HINT_SCALE = b.translation("lazy_enough_items.configuration.personal.hint.scale")
                .defineInRange("scale", 1.0D, 0.6D, 2.0D);
        HINT_SECONDS = b.translation("lazy_enough_items.configuration.personal.hint.seconds")
                .defineInRange("seconds", 2, 1, 10);
        b.pop();

        b.translation("lazy_enough_items.configuration.personal.badge").push("badge");
        STORAGE_BADGE = b.translation("lazy_enough_items.configuration.personal.badge.storage")
                .define("storage", true);
        b.pop();

        // This is defined after the badge pop, so its path is personal.magnet_circle rather than
        // sitting inside badge.
        MAGNET_CIRCLE = b.translation("lazy_enough_items.configuration.personal.magnet_circle")
                .define("magnet_circle", false);

        // Closes the personal section opened first, leaving the builder at the root before build.
        b.pop();

        // Build runs last, so SPEC includes every value defined above.
        SPEC = b.build();
    }
}
