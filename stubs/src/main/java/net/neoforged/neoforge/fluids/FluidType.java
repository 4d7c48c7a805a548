// Stand-in for NeoForge's FluidType: a fluid's kind, here only its name (a translation key).
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

public class FluidType {
    private final String descriptionId;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
    }

    public Component getDescription() { return Component.translatable(descriptionId); }

    /** The name of a stack of this type (the same for every stack here). */
    public Component getDescription(FluidStack stack) { return getDescription(); }

    public static final class Properties {
        private String descriptionId;

        private Properties() {
        }

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }
    }
}
