// Stand-in for net.minecraft.world.item.component.SuspiciousStewEffects.
package net.minecraft.world.item.component;

public class SuspiciousStewEffects {
}
