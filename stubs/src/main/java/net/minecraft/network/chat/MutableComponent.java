// Stand-in for Minecraft's MutableComponent: a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style s) { style = s; return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... f) { return setStyle(style.applyFormats(f)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    /**
     * The hash leaves out the style, unlike Minecraft, which hashes it too, so components
     * differing only in style collide here.
     */
    @Override public int hashCode() { return contents.hashCode() * 31 + siblings.hashCode(); }
    @Override public String toString() { return getString(); }
}
