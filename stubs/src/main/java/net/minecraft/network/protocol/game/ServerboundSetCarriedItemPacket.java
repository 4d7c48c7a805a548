// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: the client tells the server which hotbar slot is selected.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundSetCarriedItemPacket implements Packet<ServerGamePacketListener> {
    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return this.slot;
    }
}
