// Stand-in for net.minecraft.server.packs.PackSelectionConfig.
package net.minecraft.server.packs;

public class PackSelectionConfig {
}
