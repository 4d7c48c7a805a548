// Stand-in for Minecraft's Component: literal or translatable text with a style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    ComponentContents getContents();
    Style getStyle();
    List<Component> getSiblings();

    /** The plain text of this component and its siblings, translated through the loaded language. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(getContents()).setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    /**
     * Unlike Minecraft, which goes through the language's visual order and keeps each sibling's
     * own style, this stub gives the whole string the outer style alone.
     */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle());
    }

    static MutableComponent literal(String text) { return new MutableComponent(new ComponentContents.Literal(text)); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return new MutableComponent(new TranslatableContents(key, fallback, args)); }
}
