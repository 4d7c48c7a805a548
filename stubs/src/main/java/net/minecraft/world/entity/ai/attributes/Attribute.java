// Stand-in for Minecraft's Attribute: a registered entity attribute with its default value and bounds.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getDescriptionId() { return descriptionId; }
    public double getDefaultValue() { return defaultValue; }
    public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value)); }
}
