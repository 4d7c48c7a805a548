// Stand-in for Minecraft's MultiPlayerGameMode: the client's game mode; container clicks, uses, attacks and block breaking act on the server player at once (the in-process connection), with NeoForge's interact events on both sides.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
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

    // Each use below posts NeoForge's event on the client, then the server handles the packet the game sends
    // whatever the client's listeners did: its own event, then the use, unless that one is cancelled.

    /** Use on a block: RightClickBlock on both sides; the server uses the block (opens its menu), unless sneaking with an item in that hand. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock c = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hit.getBlockPos()));
        InteractionResult r = InteractionResult.PASS;
        ServerPlayer sp = serverPlayer();
        if (sp != null) {
            PlayerInteractEvent.RightClickBlock s = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(sp, hit.getBlockPos()));
            if (s.isCanceled()) r = s.getCancellationResult();
            else if (!sp.isShiftKeyDown() || sp.getItemInHand(hand).isEmpty()) r = sp.level().getBlockState(hit.getBlockPos()).useWithoutItem(sp.level(), sp, hit);
        }
        return c.isCanceled() ? c.getCancellationResult() : r;
    }

    /** Use of the held item in the air: RightClickItem on both sides; items have no use of their own here. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem c = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        ServerPlayer sp = serverPlayer();
        PlayerInteractEvent.RightClickItem s = sp == null ? null : NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(sp, hand));
        return c.isCanceled() ? c.getCancellationResult() : s != null && s.isCanceled() ? s.getCancellationResult() : InteractionResult.PASS;
    }

    /** Use on an entity: EntityInteract on both sides; entities have no use of their own here. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract c = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, target));
        ServerPlayer sp = serverPlayer();
        PlayerInteractEvent.EntityInteract s = sp == null ? null : NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(sp, target));
        return c.isCanceled() ? c.getCancellationResult() : s != null && s.isCanceled() ? s.getCancellationResult() : InteractionResult.PASS;
    }

    /**
     * Always PASS, unlike Minecraft with NeoForge, which posts EntityInteractSpecific and calls
     * the target's interactAt.
     */
    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) { return InteractionResult.PASS; }

    /** The server player hits the entity with a bare hand (1 damage); a living target at no health dies and leaves. */
    public void attack(Player player, Entity target) {
        ServerPlayer sp = serverPlayer();
        // No AttackEntityEvent is posted, unlike Minecraft with NeoForge.
        if (sp == null || !(target instanceof LivingEntity le) || !le.isAlive()) return;
        le.setLastHurtByMob(sp);
        sp.setLastHurtMob(le);
        le.setHealth(le.getHealth() - 1);
        if (le.isDeadOrDying()) {
            le.kill();
            if (le.isDeadOrDying()) le.discard();
        }
    }

    private BlockPos destroyPos;
    private float destroyProgress;

    /** Starts breaking the block: at once in creative or for a block of no hardness, else over the ticks that continueDestroyBlock runs. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        destroyPos = pos.immutable();
        destroyProgress = 0;
        // No LeftClickBlock event is posted and adventure-mode limits go unchecked, unlike
        // Minecraft with NeoForge.
        return getPlayerMode() == GameType.CREATIVE ? destroyBlock(pos) : continueDestroyBlock(pos, face);
    }

    /** One tick of breaking the block aimed at (the game's hand-and-tool speed over the block's hardness). */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        ServerPlayer sp = serverPlayer();
        if (sp == null) return false;
        if (!pos.equals(destroyPos)) return startDestroyBlock(pos, face);
        BlockState state = sp.level().getBlockState(pos);
        float hardness = state.getDestroySpeed(sp.level(), pos);
        if (state.isAir() || hardness < 0) return false;
        ItemStack tool = sp.getMainHandItem();
        boolean fit = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
        destroyProgress += hardness == 0 ? 1 : Math.max(1f, tool.getDestroySpeed(state)) / hardness / (fit ? 30 : 100);
        return destroyProgress < 1 || destroyBlock(pos);
    }

    /** The block is gone on both sides. */
    public boolean destroyBlock(BlockPos pos) {
        ServerPlayer sp = serverPlayer();
        // No loot drops and no tool wear, unlike Minecraft, where the server's break does both.
        if (sp != null) sp.level().removeBlock(pos, false);
        if (minecraft.level != null) minecraft.level.removeBlock(pos, false);
        destroyPos = null;
        return true;
    }
}
