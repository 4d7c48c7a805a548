// Stand-in for Minecraft's SinglePoolElement: one template, by id.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SinglePoolElement extends StructurePoolElement {
    protected final Either<ResourceLocation, StructureTemplate> template;

    /**
     * Holds only the template id; Minecraft's element also carries processors and a projection.
     */
    public SinglePoolElement(ResourceLocation id) { this.template = Either.left(id); }
}
