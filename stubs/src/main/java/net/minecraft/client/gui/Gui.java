// Stand-in for Minecraft's Gui (the HUD): its tick counter and the named HUD layers drawn in order (NeoForge's layer manager); of the vanilla layers only the hotbar (its items) and the experience level (its number) draw.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import standin.ClientHost;

public class Gui {
    /** The HUD layers by name, in drawing order; the host fills it from the layer registration. */
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();
    private int tickCount;

    /** The vanilla layers, in the game's order; the host adds the mods' layers after them. */
    public Gui(Minecraft minecraft) {
        // These draw nothing, unlike the game's layers; they only hold their place in the order.
        for (ResourceLocation id : List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR, VanillaGuiLayers.JUMP_METER,
                VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL,
                VanillaGuiLayers.VEHICLE_HEALTH, VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.EXPERIENCE_LEVEL,
                VanillaGuiLayers.EFFECTS, VanillaGuiLayers.BOSS_OVERLAY, VanillaGuiLayers.SCOREBOARD_SIDEBAR, VanillaGuiLayers.OVERLAY_MESSAGE,
                VanillaGuiLayers.CHAT, VanillaGuiLayers.TAB_LIST, VanillaGuiLayers.SUBTITLE_OVERLAY)) layers.put(id, (g, d) -> {});
        // The hotbar: the nine slots' items and counts, centred at the bottom as the game places them.
        layers.put(VanillaGuiLayers.HOTBAR, (g, d) -> {
            if (minecraft.player == null) return;
            for (int i = 0; i < 9; i++) {
                int x = g.guiWidth() / 2 - 90 + i * 20 + 2;
                int y = g.guiHeight() - 16 - 3;
                ItemStack stack = minecraft.player.getInventory().getItem(i);
                g.renderItem(stack, x, y);
                g.renderItemDecorations(minecraft.font, stack, x, y);
            }
        });
        // The experience level above the bar, in green, when above zero.
        layers.put(VanillaGuiLayers.EXPERIENCE_LEVEL, (g, d) -> {
            if (minecraft.player == null || minecraft.player.experienceLevel <= 0) return;
            String s = String.valueOf(minecraft.player.experienceLevel);
            // The game also outlines the number with four black offset copies; only the green
            // string is drawn here.
            g.drawString(minecraft.font, s, (g.guiWidth() - minecraft.font.width(s)) / 2, g.guiHeight() - 31 - 4, 0x80FF20, false);
        });
    }

    public int getGuiTicks() { return tickCount; }

    public void tick() { tickCount++; }

    public Map<ResourceLocation, LayeredDraw.Layer> layers() { return layers; }

    /** Draws every layer, each between its pre and post events; a cancelled layer is skipped. */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (ClientHost.events().guiPre(graphics, deltaTracker)) return;
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> e : layers.entrySet()) {
            if (ClientHost.events().guiLayerPre(e.getKey(), graphics, deltaTracker)) continue;
            e.getValue().render(graphics, deltaTracker);
            ClientHost.events().guiLayerPost(e.getKey(), graphics, deltaTracker);
        }
        ClientHost.events().guiPost(graphics, deltaTracker);
    }
}
