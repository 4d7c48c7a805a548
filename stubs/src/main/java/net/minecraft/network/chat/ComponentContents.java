// Stand-in for Minecraft's ComponentContents: what a component says, before style and siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The resolved text of these contents alone. */
    String text();

    record Literal(String text) implements ComponentContents {}
}
