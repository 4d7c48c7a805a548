// Stand-in for Minecraft's VarInt: an int written 7 bits a byte, low bits first, high bit set while more bytes follow (at most 5 bytes).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class VarInt {
    private static final int MAX_BYTES = 5;

    public static int read(ByteBuf buf) {
        int value = 0;
        int count = 0;
        byte b;
        do {
            if (count >= MAX_BYTES) throw new IllegalStateException("VarInt too big");
            b = buf.readByte();
            value |= (b & 0x7F) << (7 * count);
            count++;
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }
}
