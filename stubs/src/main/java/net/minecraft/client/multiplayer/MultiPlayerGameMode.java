// Stand-in for Minecraft's MultiPlayerGameMode: the client's game mode; container clicks run on the server player's open menu; world interactions are not modelled (they pass).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import standin.Net;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    private ServerPlayer serverPlayer() {
        return Net.serverPlayer == null || minecraft.player == null ? null : Net.serverPlayer.apply(minecraft.player.getUUID());
    }

    public GameType getPlayerMode() {
        ServerPlayer sp = serverPlayer();
        return sp == null ? GameType.SURVIVAL : sp.gameMode.getGameModeForPlayer();
    }

    private boolean isSurvival() { return getPlayerMode() == GameType.SURVIVAL || getPlayerMode() == GameType.ADVENTURE; }

    public boolean canHurtPlayer() { return isSurvival(); }
    public boolean hasExperience() { return isSurvival(); }

    /** The click on the server's copy of the menu (the same object here), when it is still the open one. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        ServerPlayer sp = serverPlayer();
        if (sp == null) return;
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu.containerId != containerId) return;
        menu.clicked(slotId, button, type, sp);
        menu.broadcastChanges();
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    public InteractionResult useItem(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) { return InteractionResult.PASS; }
    public void attack(Player player, Entity target) {}
}
