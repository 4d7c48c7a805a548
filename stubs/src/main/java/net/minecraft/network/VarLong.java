// Stand-in for Minecraft's VarLong: a long written 7 bits a byte, low bits first, high bit set while more bytes follow (at most 10 bytes).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class VarLong {
    private static final int MAX_BYTES = 10;

    public static long read(ByteBuf buf) {
        long value = 0L;
        int count = 0;
        byte b;
        do {
            if (count >= MAX_BYTES) throw new IllegalStateException("VarLong too big");
            b = buf.readByte();
            value |= (long) (b & 0x7F) << (7 * count);
            count++;
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0L) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }
}
