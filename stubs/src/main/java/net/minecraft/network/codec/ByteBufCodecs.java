// Stand-in for Minecraft's ByteBufCodecs: the basic codecs over any netty ByteBuf (BOOL, VAR_INT, VAR_LONG, STRING_UTF8, stringUtf8) and list().
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);

    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);

    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);

    /** A string of at most maxLength characters. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, value) -> Utf8String.write(buf, value, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    /** A VarInt count, then each element with the given codec. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of(
                (buf, values) -> {
                    VarInt.write(buf, values.size());
                    for (V value : values) codec.encode(buf, value);
                },
                buf -> {
                    int n = VarInt.read(buf);
                    List<V> values = new ArrayList<>(Math.min(n, 65536));
                    for (int i = 0; i < n; i++) values.add(codec.decode(buf));
                    return values;
                });
    }
}
