// Stand-in for Minecraft's ListPoolElement: several elements placed together.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

public class ListPoolElement extends StructurePoolElement {
    private final List<StructurePoolElement> elements;

    public ListPoolElement(List<StructurePoolElement> elements) { this.elements = elements; }
}
