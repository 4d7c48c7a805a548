// Stand-in for net.minecraft.client.gui.screens.packs.PackSelectionScreen.
package net.minecraft.client.gui.screens.packs;

public class PackSelectionScreen {
}
