// Stand-in for Minecraft's JigsawStructure: a structure grown from a start template pool.
package net.minecraft.world.level.levelgen.structure.structures;

import com.google.gson.JsonObject;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public class JigsawStructure extends Structure {
    private final Holder<StructureTemplatePool> startPool;

    public JigsawStructure(JsonObject json, Holder<StructureTemplatePool> startPool) {
        super(json);
        this.startPool = startPool;
    }
}
