// Stand-in for Minecraft's Attribute: a registered entity attribute with its default value and bounds.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;

    /**
     * The min and max are ignored here; Minecraft's RangedAttribute clamps values to them.
     */
    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }
}
