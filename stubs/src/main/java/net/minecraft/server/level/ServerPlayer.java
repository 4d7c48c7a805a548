// Stand-in for Minecraft's ServerPlayer: the server's view of a logged-in player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private int containerCounter;
    /** Messages sent to this player (chat and action bar), newest last, as the host shows them. */
    public final List<String> messages = new ArrayList<>();
    private final net.minecraft.server.PlayerAdvancements advancements;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.advancements = new net.minecraft.server.PlayerAdvancements(server.getAdvancements(),
                server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(getUUID() + ".json"));
    }

    public net.minecraft.server.PlayerAdvancements getAdvancements() { return advancements; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    /** A command source for this player at the player's permission level. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(server, this, server.getProfilePermissions(getGameProfile()));
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) {
        // Kept in a list and handed to the host, where Minecraft sends a system chat packet to the
        // client.
        messages.add((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
        server.host().onPlayerMessage(this, message, actionBar);
    }

    /** Opens the provider's menu as this player's container menu and shows it on the client. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
        // The host is told instead of Minecraft's open-screen packet and menu initialisation.
        server.host().onMenuOpened(this, menu, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }

    public void setExperienceLevels(int level) {
        experienceLevel = Math.max(0, level);
    }

    public void setExperiencePoints(int points) {
        float needed = getXpNeededForNextLevel();
        experienceProgress = Math.max(0f, Math.min(points / needed, (needed - 1f) / needed));
    }
}
