// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or the server console when none), with their permission level and output.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    public ServerPlayer getPlayer() { return player; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /** To the player's chat; from the console, to the server log. */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        // The broadcast flag is ignored here; in Minecraft it also reports the message to
        // operators.
        if (player != null) player.sendSystemMessage(message.get());
        else LOGGER.info(message.get().getString());
    }

    public void sendFailure(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else LOGGER.info(message.getString());
    }
}
