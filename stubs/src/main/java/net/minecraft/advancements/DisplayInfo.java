// Stand-in for Minecraft's DisplayInfo: an advancement's icon, title, description and frame.
package net.minecraft.advancements;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final ItemStack icon;
    private final Component title;
    private final Component description;
    private final AdvancementType type;
    private final boolean hidden;

    /**
     * The background, showToast and announceChat arguments are taken but not kept, so unlike
     * Minecraft's DisplayInfo there are no getters for them.
     */
    public DisplayInfo(ItemStack icon, Component title, Component description, Optional<ResourceLocation> background,
                       AdvancementType type, boolean showToast, boolean announceChat, boolean hidden) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.type = type;
        this.hidden = hidden;
    }

    public ItemStack getIcon() { return icon; }
    public Component getTitle() { return title; }
    public Component getDescription() { return description; }
    public AdvancementType getType() { return type; }
    public boolean isHidden() { return hidden; }
}
