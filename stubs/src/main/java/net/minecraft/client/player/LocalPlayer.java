// Stand-in for Minecraft's LocalPlayer: the client's own player. In this one-process host it sees the server player's inventory and open menu (what the game's sync packets would show); the launcher's player prints the messages it is shown.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PlayerRideable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import standin.Net;

public class LocalPlayer extends AbstractClientPlayer {
    /** The client's connection; the host sets it when the client joins. */
    public ClientPacketListener connection;
    private int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public void setPermissionLevel(int level) { permissionLevel = level; }
    /**
     * Always false, even in creative, unlike Minecraft, which asks the client's game mode.
     */
    @Override public boolean isCreative() { return false; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }
    /**
     * Shows nothing, unlike Minecraft, which puts the message in chat or the action bar.
     */
    @Override public void displayClientMessage(Component message, boolean actionBar) {}

    /** This player on the server, or null while not connected. */
    private ServerPlayer serverSide() { return Net.serverPlayer == null ? null : Net.serverPlayer.apply(getUUID()); }

    /** The server player's inventory while connected (the synced copy the client would hold). */
    @Override
    public Inventory getInventory() {
        ServerPlayer sp = serverSide();
        return sp != null ? sp.getInventory() : super.getInventory();
    }

    @Override public ItemStack getMainHandItem() { return getInventory().getSelected(); }

    /** Closes the open menu on the server, then on the client. */
    @Override
    public void closeContainer() {
        ServerPlayer sp = serverSide();
        if (sp != null && sp.containerMenu.containerId == containerMenu.containerId) sp.closeContainer();
        clientSideCloseContainer();
    }

    /** The client leaves the menu (back to the inventory menu) and its screen. */
    public void clientSideCloseContainer() {
        ServerPlayer sp = serverSide();
        containerMenu = sp != null ? sp.containerMenu : inventoryMenu;
        Minecraft.getInstance().setScreen(null);
    }

    /** Whether the hands are busy (riding a boat's paddles); never here. */
    public boolean isHandsBusy() { return false; }

    /** The vehicle whose jump this player controls; riding is not modelled, so none. */
    public PlayerRideable jumpableVehicle() { return null; }
}
