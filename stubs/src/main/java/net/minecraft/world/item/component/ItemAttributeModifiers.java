// Stand-in for net.minecraft.world.item.component.ItemAttributeModifiers.
package net.minecraft.world.item.component;

public class ItemAttributeModifiers {
}
