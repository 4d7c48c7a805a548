// Stand-in for Minecraft's AttributeModifier: an id, an amount and how it applies.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE("add_value"),
        ADD_MULTIPLIED_BASE("add_multiplied_base"),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total");

        private final String name;

        Operation(String name) { this.name = name; }

        public String getSerializedName() { return name; }

        public static Operation byName(String name) {
            for (Operation o : values()) if (o.name.equals(name)) return o;
            return ADD_VALUE;
        }
    }
}
