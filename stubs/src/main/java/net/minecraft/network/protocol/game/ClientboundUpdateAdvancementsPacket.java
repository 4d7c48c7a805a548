// Stand-in for Minecraft's ClientboundUpdateAdvancementsPacket: advancements added to the client's tree and the progress sent, each progress a copy as the network delivers it.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * Lacks Minecraft's reset flag and removed-id set.
 */
public record ClientboundUpdateAdvancementsPacket(Collection<AdvancementHolder> added, Map<ResourceLocation, AdvancementProgress> progress)
        implements Packet<PacketListener> {
    public ClientboundUpdateAdvancementsPacket {
        added = List.copyOf(added);
        Map<ResourceLocation, AdvancementProgress> copies = new LinkedHashMap<>();
        progress.forEach((id, p) -> copies.put(id, AdvancementProgress.fromJson(p.toJson())));
        progress = copies;
    }
}
