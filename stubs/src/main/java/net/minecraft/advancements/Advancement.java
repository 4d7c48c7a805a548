// Stand-in for Minecraft's Advancement: parent, display and requirements as read from the data JSON; no criteria triggers or rewards.
package net.minecraft.advancements;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRequirements requirements) {
}
