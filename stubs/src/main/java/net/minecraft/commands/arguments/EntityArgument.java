// Stand-in for Minecraft's EntityArgument (players): a player's name or a selector (@s, @p, @r, @a), read up to the next space.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument players() { return new EntityArgument(); }

    /** The players it names (@s: the source's player; @p, @r: one player; @a: all); "No player was found" when none. */
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String s = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = switch (s) {
            case "@s" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            // Both take the first listed player, where Minecraft picks the nearest and a random
            // one.
            case "@p", "@r" -> all.subList(0, Math.min(1, all.size()));
            case "@a" -> all;
            default -> all.stream().filter(p -> p.getGameProfile().getName().equals(s)).toList();
        };
        if (out.isEmpty()) throw new CommandSyntaxException(Component.translatable("argument.entity.notfound.player").getString(), null, -1);
        return List.copyOf(out);
    }

    @Override
    public String parse(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }
}
