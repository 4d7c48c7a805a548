// Stand-in for net.minecraft.advancements.DisplayInfo.
package net.minecraft.advancements;

public class DisplayInfo {
}
