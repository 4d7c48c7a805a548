// Stand-in for Minecraft's Feature: a registered kind of world-generation feature (nothing is placed here).
package net.minecraft.world.level.levelgen.feature;

public abstract class Feature<FC> {
}
