// Stand-in for Minecraft's Tooltip: the message a widget shows while hovered, split to the tooltip width.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    private static final int MAX_WIDTH = 170;

    private final Component message;

    private Tooltip(Component message) { this.message = message; }

    public static Tooltip create(Component message) { return new Tooltip(message); }

    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) { return minecraft.font.split(message, MAX_WIDTH); }
}
