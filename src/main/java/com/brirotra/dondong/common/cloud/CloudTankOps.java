/*
 * Moves experience, fluids and energy between a player and that player's cloud tank in
 * CloudStorage, keyed by the player's UUID. applyTank is the recurring pass, run in this order: it
 * vacuums nearby experience orbs, pulls fluid source blocks around the player into the tank at
 * most once per 20 server ticks, and then exchanges energy with hotbar and offhand items. The
 * public handlers serve client requests: sending the tank contents, moving fluid or energy between
 * the cursor-held stack and the tank, and moving experience between player and tank. Each handler
 * returns early when the tank feature is off or storage is absent. Three static UUID-keyed maps
 * hold the tick of each player's last action and throttle these paths.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.util.LeiSlots;
import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;
import com.brirotra.dondong.core.environment.LeiEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

final class CloudTankOps {

    private CloudTankOps() {}

    /**
     * Server config supplies radius and rate, which bound both the orb pass and the fluid scan;
     * the energy pass reads its own per-player preferences instead.
     */
    static void applyTank(ServerPlayer sp, CloudStorage cs, LeiServerConfig cfg) {
        int radius = cfg.tankRadius();
        int rate = cfg.tankVacuumRate();
        java.util.UUID uuid = sp.getUUID();

        if (CloudModeTicker.optBool(sp, LeiServerConfigSpec.PrefKey.TANK_XP_VACUUM)) {
            int keep = CloudModeTicker.optInt(sp, LeiServerConfigSpec.PrefKey.TANK_XP_KEEP_LEVEL);
            // Keep-level guard: the orb vacuum pauses while the player's points are below the
            // total needed to reach the kept level. For example, with keep 5 and fewer points than
            // level 5 requires, no orbs are taken. A keep of 0 or less disables the guard.
            boolean keepActive = keep > 0 && TankXp.playerPoints(sp) < TankXp.xpToReachLevel(keep);
            if (!keepActive) {
                List<ExperienceOrb> orbs = sp.level().getEntitiesOfClass(ExperienceOrb.class,
                        sp.getBoundingBox().inflate(radius), e -> !e.isRemoved());
                int n = 0;
                long sum = 0;
                List<ExperienceOrb> hit = new ArrayList<>();
                for (ExperienceOrb orb : orbs) {
                    // Each call collects at most rate orbs with a positive value; zero-value orbs
                    // are skipped and do not count toward the limit.
                    if (n >= rate) break;
                    int v = orb.getValue();
                    if (v > 0) {
                        sum += v;
                        hit.add(orb);
                        n++;
                    }
                }
                // Orbs are discarded only when tankAddXp returns a non-negative result, so
                // otherwise they stay in the world.
                if (sum > 0 && cs.tankAddXp(uuid, sum) >= 0) {
                    for (ExperienceOrb orb : hit) orb.discard();
                }
            }
        }

        if (cfg.tankFluidVacuum()) {
            Integer last = lastTankFluid.get(uuid);
            int tick = sp.server.getTickCount();
            // With no recorded tick the scan runs at once; after that it runs at most once per 20
            // server ticks per player.
            if (last == null || tick - last >= 20) {
                lastTankFluid.put(uuid, tick);
                suckFluidSources(sp, cs, cfg, radius, rate);
            }
        }

        applyTankEnergy(sp, cs);
    }

    /**
     * Tick of each player's last fluid scan and last energy pass, used for the 20-tick throttles.
     */
    static final Map<java.util.UUID, Integer> lastTankFluid = new java.util.HashMap<>();
    static final Map<java.util.UUID, Integer> lastTankEnergy = new java.util.HashMap<>();

    private static void applyTankEnergy(ServerPlayer sp, CloudStorage cs) {
        // The pass needs the auto-energy preference on and a positive rate, and then follows the
        // same 20-tick throttle, recorded in lastTankEnergy.
        if (!CloudModeTicker.optBool(sp, LeiServerConfigSpec.PrefKey.TANK_AUTO_ENERGY)
                || CloudModeTicker.optInt(sp, LeiServerConfigSpec.PrefKey.TANK_AUTO_RATE) <= 0) return;
        java.util.UUID uuid = sp.getUUID();
        Integer last = lastTankEnergy.get(uuid);
        int tick = sp.server.getTickCount();
        if (last != null && tick - last < 20) return;
        lastTankEnergy.put(uuid, tick);

        Inventory inv = sp.getInventory();
        int rate = CloudModeTicker.optInt(sp, LeiServerConfigSpec.PrefKey.TANK_AUTO_RATE);
        int budget = rate;
        // Local copy of the stored energy, reduced on each take and raised on each refund, so
        // later slots are not offered more than remains.
        long tank = cs.getTank(uuid).energy();
        // 两轮：快捷栏 0-8，然后副手 40
        for (int pass = 0; pass < 2 && budget > 0; pass++) {
            // Pass 0 covers inventory indices 0 to 8 and pass 1 covers index 40; the end bound is
            // exclusive.
            int from = pass == 0 ? 0 : 40;
            int to = pass == 0 ? 9 : 41;
            for (int i = from; i < to && budget > 0; i++) {
                ItemStack st = inv.getItem(i);
                if (st.isEmpty()) continue;
                IEnergyStorage e = st.getCapability(Capabilities.EnergyStorage.ITEM);
                if (e == null || !e.canReceive() || e.getEnergyStored() >= e.getMaxEnergyStored()) continue;
                // Simulating a receive of Integer.MAX_VALUE gives how much the item can accept
                // right now.
                int space = e.receiveEnergy(Integer.MAX_VALUE, true);
                if (space <= 0) continue;
                // want is the smallest of the remaining budget, the item's space and the tank
                // energy capped to int range. For example, budget 1000, space 400 and tank 250
                // give 250.
                int want = Math.min(Math.min(budget, space), (int) Math.min(tank, Integer.MAX_VALUE));
                if (want <= 0) continue;
                long got = cs.tankTakeEnergy(uuid, want);
                if (got <= 0) continue;
                tank -= got;
                int put = e.receiveEnergy((int) Math.min(got, Integer.MAX_VALUE), false);
                // When the item accepted less than was taken, the difference goes back into the
                // tank and into the local copy.
                if (put < got) {
                    cs.tankAddEnergy(uuid, got - put);
                    tank += got - put;
                }
                // The budget is charged only for energy actually delivered.
                budget -= Math.max(0, put);
            }
        }

        if (rate <= 0) return;
        // The drain pass has its own budget of the same rate. It pulls energy into the tank only
        // from items that can extract but cannot receive, so no item is both filled and drained in
        // one pass.
        int drainBudget = rate;
        for (int pass = 0; pass < 2 && drainBudget > 0; pass++) {
            int from = pass == 0 ? 0 : 40;
            int to = pass == 0 ? 9 : 41;
            for (int i = from; i < to && drainBudget > 0; i++) {
                ItemStack st = inv.getItem(i);
                if (st.isEmpty()) continue;
                IEnergyStorage e = st.getCapability(Capabilities.EnergyStorage.ITEM);
                if (e == null || !e.canExtract() || e.canReceive() || e.getEnergyStored() <= 0) continue;
                // The simulated extract limits the request to what the item will really give
                // before the executed extract.
                int want = e.extractEnergy(Math.min(drainBudget, e.getEnergyStored()), true);
                if (want <= 0) continue;
                int pulled = e.extractEnergy(want, false);
                if (pulled > 0) {
                    cs.tankAddEnergy(uuid, pulled);
                    drainBudget -= pulled;
                }
            }
        }
    }

    /**
     * Scans the cube of side 2*radius+1 centred on the player's block, x then y then z, and stops
     * after rate source blocks. Each source counts as 1000 mB of its fluid registry id. Totals are
     * deposited per fluid first, and only then is each collected position set to air with flags 3.
     */
    private static void suckFluidSources(ServerPlayer sp, CloudStorage cs, LeiServerConfig cfg, int radius, int rate) {
        java.util.UUID uuid = sp.getUUID();
        Level level = sp.level();
        BlockPos c = sp.blockPosition();
        int n = 0;
        Map<String, Long> gained = new java.util.LinkedHashMap<>();
        List<BlockPos> taken = new ArrayList<>();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int x = c.getX() - radius; x <= c.getX() + radius && n < rate; x++)
            for (int y = c.getY() - radius; y <= c.getY() + radius && n < rate; y++)
                for (int z = c.getZ() - radius; z <= c.getZ() + radius && n < rate; z++) {
                    mpos.set(x, y, z);
                    // Positions the player may not modify are skipped.
                    if (!level.mayInteract(sp, mpos)) continue;
                    BlockState state = level.getBlockState(mpos);
                    // Only LiquidBlock sources count, so blocks that merely hold a fluid state,
                    // such as waterlogged blocks, are left alone.
                    if (!(state.getBlock() instanceof LiquidBlock)) continue;
                    FluidState fs = state.getFluidState();
                    if (!fs.isSource()) continue;
                    net.minecraft.world.level.material.Fluid fluid = fs.getType();
                    if (fluid == Fluids.EMPTY) continue;
                    net.minecraft.resources.ResourceLocation fid = BuiltInRegistries.FLUID.getKey(fluid);
                    if (fid == null) continue;
                    // Sums amounts per fluid id; for example, three water sources give
                    // minecraft:water mapped to 3000.
                    gained.merge(fid.toString(), 1000L, Long::sum);
                    // An immutable copy is required because mpos is overwritten on every
                    // iteration.
                    taken.add(mpos.immutable());
                    n++;
                }
        for (Map.Entry<String, Long> ge : gained.entrySet()) {
            cs.tankDepositFluid(uuid, ge.getKey(), ge.getValue());
        }
        for (BlockPos gp : taken) {
            level.setBlock(gp, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    // ---- 服务器动作 ----

    public static void handleTankRequest(ServerPlayer sp) {
        // Sends the player's current tank snapshot back to the client.
        LeiServerConfig cfg = LeiServerConfig.get();
        if (!cfg.tankEnabled()) return;
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        TankPackets.sendTankToPlayer(sp, cs.getTank(sp.getUUID()));
    }

    /**
     * Cursor actions are accepted at most once per 4 ticks per player, and a request arriving
     * sooner is dropped. The tick is recorded before the cursor stack is checked, so an
     * empty-cursor request still starts the cooldown.
     */
    static final Map<java.util.UUID, Integer> lastTankCarried = new java.util.HashMap<>();
    static final int TANK_CARRIED_COOLDOWN_TICKS = 4;

    /** bar: 0 流体 / 1 能量；dir: 0 光标→罐，1 罐→光标，2 批量装满（仅流体）。 */
    public static void handleTankCarried(ServerPlayer sp, int bar, int dir, String fluidId) {
        LeiServerConfig cfg = LeiServerConfig.get();
        if (!cfg.tankEnabled()) return;
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        int now = sp.server.getTickCount();
        Integer last = lastTankCarried.get(sp.getUUID());
        if (last != null && now - last < TANK_CARRIED_COOLDOWN_TICKS) return;
        lastTankCarried.put(sp.getUUID(), now);
        AbstractContainerMenu menu = sp.containerMenu;
        // carried is the live cursor stack, and the helpers shrink it in place.
        ItemStack carried = menu.getCarried();
        if (carried == null || carried.isEmpty()) return;
        boolean changed = false;
        if (bar == 0) {
            if (dir == 2) {
                changed = tankBulkFillBuckets(sp, cs, menu, carried, fluidId);
            } else if (dir == 0 || dir == 1) {
                changed = tankCarriedFluid(sp, cs, menu, carried, dir, fluidId);
            }
        } else if (bar == 1 && (dir == 0 || dir == 1)) {
            changed = tankCarriedEnergy(sp, cs, carried, dir);
        }
        // Only after a change are the menu broadcast, the cursor synced and the tank resent.
        if (changed) {
            menu.broadcastChanges();
            TankPackets.sendCarriedSync(sp, menu.getCarried());
            TankPackets.sendTankToPlayer(sp, cs.getTank(sp.getUUID()));
        }
    }

    /**
     * Fills the cursor stack first, then every in-scope slot that holds an item, one container at
     * a time, with the chosen fluid. Returns true once at least one container was filled.
     */
    private static boolean tankBulkFillBuckets(ServerPlayer sp, CloudStorage cs, AbstractContainerMenu menu,
                                                ItemStack carried, String fluidId) {
        if (fluidId == null) return false;
        int filled = tankFillStack(sp, cs, menu, carried, fluidId);
        for (Slot slot : menu.slots) {
            if (!LeiSlots.inScope(0, slot, sp)) continue;
            if (!slot.hasItem()) continue;
            filled += tankFillStack(sp, cs, menu, slot.getItem(), fluidId);
            // A slot emptied by shrinking is set to EMPTY through set, which marks the slot as
            // changed.
            if (!slot.hasItem()) slot.set(ItemStack.EMPTY);
        }
        return filled > 0;
    }

    /**
     * Fills one copy of the source at a time and places the result in the inventory. A positive
     * putToInventory result is treated as a leftover that did not fit: that container's fluid is
     * poured back into the tank and the loop stops without shrinking the source. Returns the
     * number of containers filled.
     */
    private static int tankFillStack(ServerPlayer sp, CloudStorage cs, AbstractContainerMenu menu, ItemStack source, String fluidId) {
        int filled = 0;
        int before = source.getCount();
        while (!source.isEmpty()) {
            ItemStack out = tankFillOne(cs, sp.getUUID(), fluidId, source);
            if (out.isEmpty()) break;
            if (CloudOps.putToInventory(menu, sp, out) > 0) {
                tankPourBack(cs, sp.getUUID(), out);
                break;
            }
            source.shrink(1);
            filled++;
        }
        if (LeiEnvironment.isDev())
            LazyEnoughItems.LOGGER.info("[LEI物品表] 逐个装：{}（原叠 {} 个 / 流体 {}）→ 实际装满 {} 个，罐内剩余 {}mb",
                    source.getItem(), before, fluidId, filled, tankFluidOf(cs, sp.getUUID(), fluidId));
        return filled;
    }

    /**
     * Tries the item's fluid handler capability first. If that takes nothing, a plain bucket falls
     * back to the hardcoded vanilla filled bucket, provided at least 1000 mB remain. Returns a
     * single filled container, with its fluid already removed from the tank, or EMPTY.
     */
    private static ItemStack tankFillOne(CloudStorage cs, java.util.UUID uuid, String fluidId, ItemStack source) {
        long left = tankFluidOf(cs, uuid, fluidId);
        if (left <= 0) return ItemStack.EMPTY;

        ItemStack one = source.copyWithCount(1);
        var h = one.getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.ITEM);
        Fluid fluid = fluidOf(fluidId);
        if (h != null && fluid != null && fluid != Fluids.EMPTY) {
            // Simulates filling with the whole tank amount, capped to int, to learn what the
            // container takes, and then withdraws exactly that amount.
            int sim = h.fill(new net.neoforged.neoforge.fluids.FluidStack(fluid, (int) Math.min(left, Integer.MAX_VALUE)),
                    net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.SIMULATE);
            long taken = sim <= 0 ? 0 : cs.tankTakeFluid(uuid, fluidId, sim);
            if (taken > 0) {
                int moved = h.fill(new net.neoforged.neoforge.fluids.FluidStack(fluid, (int) taken),
                        net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
                // Any shortfall between the amount taken and the amount actually filled is
                // refunded.
                if (moved < taken) cs.tankDepositFluid(uuid, fluidId, taken - moved);
                ItemStack out = h.getContainer();
                if (!out.isEmpty()) return out.copyWithCount(1);
                // If the handler leaves no container, the filled amount is deposited back and
                // EMPTY is returned, so the tank is not charged for a vanished item.
                if (moved > 0) cs.tankDepositFluid(uuid, fluidId, moved);
                return ItemStack.EMPTY;
            }
        }

        Item bucketItem = bucketForFluid(fluidId);
        if (bucketItem != null && left >= 1000 && one.is(Items.BUCKET)) {
            return cs.tankTakeFluid(uuid, fluidId, 1000) > 0 ? new ItemStack(bucketItem) : ItemStack.EMPTY;
        }
        if (LeiEnvironment.isDev())
            LazyEnoughItems.LOGGER.info("[LEI物品表] 装不上：容器={} 能力={} 流体={} 罐内={}mb 硬编码桶={}",
                    one.getItem(), h != null, fluid, left, bucketItem);
        return ItemStack.EMPTY;
    }

    /**
     * Empties a filled container back into the tank. It drains repeatedly, up to 2000 rounds, and
     * deposits each drained fluid under its registry id; the guard bounds handlers that keep
     * reporting contents.
     */
    private static void tankPourBack(CloudStorage cs, java.util.UUID uuid, ItemStack filled) {
        var h = filled.getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.ITEM);
        if (h == null) return;
        int guard = 0;
        while (guard++ < 2000) {
            var dr = h.drain(Integer.MAX_VALUE,
                    net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.SIMULATE);
            if (dr == null || dr.isEmpty() || dr.getAmount() <= 0) return;
            net.minecraft.world.level.material.Fluid f = dr.getFluid();
            if (f == null || f == Fluids.EMPTY) return;
            h.drain(Integer.MAX_VALUE,
                    net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
            cs.tankDepositFluid(uuid, BuiltInRegistries.FLUID.getKey(f).toString(),
                    dr.getAmount());
        }
    }

    /**
     * Linear scan by fluid id; gives 0 when the fluid is absent.
     */
    private static long tankFluidOf(CloudStorage cs, java.util.UUID uuid, String fluidId) {
        for (CloudData.TankFluid f : cs.getTank(uuid).fluids())
            if (f.fluidId().equals(fluidId)) return f.mb();
        return 0;
    }

    /**
     * dir 0 pours cursor containers into the tank; dir 1 fills them with fluidId, and a null
     * fluidId means nothing is filled. A fully consumed cursor is replaced with EMPTY.
     */
    private static boolean tankCarriedFluid(ServerPlayer sp, CloudStorage cs, AbstractContainerMenu menu,
                                             ItemStack carried, int dir, String fluidId) {
        boolean done;
        if (dir == 0) {
            done = tankDrainStack(sp, cs, menu, carried) > 0;
        } else {
            done = fluidId != null && tankFillStack(sp, cs, menu, carried, fluidId) > 0;
        }
        if (carried.isEmpty()) menu.setCarried(ItemStack.EMPTY);
        return done;
    }

    /**
     * Drains cursor containers one at a time. If the emptied container does not fit in the
     * inventory, the loop stops before depositing, so the fluid stays in that item.
     */
    private static int tankDrainStack(ServerPlayer sp, CloudStorage cs, AbstractContainerMenu menu, ItemStack source) {
        int drained = 0;
        while (!source.isEmpty()) {
            TankDrained d = tankDrainOne(source);
            if (d == null) break;
            if (!d.empty().isEmpty() && CloudOps.putToInventory(menu, sp, d.empty()) > 0) break;
            cs.tankDepositFluid(sp.getUUID(), d.fluidId(), d.mb());
            source.shrink(1);
            drained++;
        }
        return drained;
    }

    /**
     * Result of draining one container: the container left behind (EMPTY if consumed), the fluid
     * id and the amount in mB.
     */
    private record TankDrained(ItemStack empty, String fluidId, long mb) {}

    /**
     * Works on a single copy, so the source itself is not changed. Water, lava and milk buckets
     * are answered directly as 1000 mB. Other items are drained through their capability until
     * empty or until a different fluid shows up. Returns null when nothing drained.
     */
    private static TankDrained tankDrainOne(ItemStack source) {
        ItemStack one = source.copyWithCount(1);
        if (one.is(Items.WATER_BUCKET)) return new TankDrained(new ItemStack(Items.BUCKET), "minecraft:water", 1000);
        if (one.is(Items.LAVA_BUCKET)) return new TankDrained(new ItemStack(Items.BUCKET), "minecraft:lava", 1000);
        if (one.is(Items.MILK_BUCKET)) return new TankDrained(new ItemStack(Items.BUCKET), "minecraft:milk", 1000);

        var h = one.getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.ITEM);
        if (h == null) return null;
        String key = null;
        long total = 0;
        ItemStack out = one;
        boolean consumed = false;
        int guard = 0;
        while (guard++ < 2000) {
            var dr = h.drain(Integer.MAX_VALUE,
                    net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.SIMULATE);
            if (dr == null || dr.isEmpty() || dr.getAmount() <= 0) break;
            net.minecraft.world.level.material.Fluid f = dr.getFluid();
            if (f == null || f == Fluids.EMPTY) break;
            String k = BuiltInRegistries.FLUID.getKey(f).toString();
            // A second fluid is detected before the executed drain, so it stays in the container
            // and only one fluid id is reported.
            if (key != null && !key.equals(k)) break;
            key = k;
            h.drain(Integer.MAX_VALUE,
                    net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
            total += dr.getAmount();

            // The container is re-read after each drain because the handler may swap the item.
            ItemStack c = h.getContainer();
            if (c.isEmpty()) consumed = true;
            else out = c;
        }
        if (key == null || total <= 0) {
            if (LeiEnvironment.isDev())
                LazyEnoughItems.LOGGER.info("[LEI物品表] 倒不出：容器={} 能力={} 流体键={} 量={}",
                        one.getItem(), h != null, key, total);
            return null;
        }
        return new TankDrained(consumed ? ItemStack.EMPTY : out.copyWithCount(1), key, total);
    }

    /**
     * dir 0 extracts everything from the cursor item in repeated calls, up to 2000. dir 1
     * repeatedly asks how much room the item has, takes that much from the tank and delivers it.
     * Returns whether any energy moved.
     */
    private static boolean tankCarriedEnergy(ServerPlayer sp, CloudStorage cs, ItemStack carried, int dir) {
        IEnergyStorage e = carried.getCapability(Capabilities.EnergyStorage.ITEM);
        if (e == null) return false;
        java.util.UUID uuid = sp.getUUID();
        if (dir == 0) {
            long total = 0;
            int guard = 0;
            while (guard++ < 2000) {
                int got = e.extractEnergy(Integer.MAX_VALUE, false);
                if (got <= 0) break;
                total += got;
            }
            if (total <= 0) return false;
            cs.tankAddEnergy(uuid, total);
            return true;
        }
        long total = 0;
        int guard = 0;
        while (guard++ < 2000) {
            int room = e.receiveEnergy(Integer.MAX_VALUE, true);
            if (room <= 0) break;
            long taken = cs.tankTakeEnergy(uuid, room);
            if (taken <= 0) break;
            int acc = e.receiveEnergy((int) taken, false);
            if (acc <= 0) break;
            total += acc;
            // Filling stops as soon as the tank reports no energy left.
            if (cs.getTank(uuid).energy() <= 0) break;
        }
        return total > 0;
    }

    /**
     * dir 0 stores the player's points in the tank; any other dir withdraws them. With all,
     * everything available moves; otherwise the amount is xpCostAtLevel at the player's current
     * level, capped by what is available.
     */
    public static void handleTankXp(ServerPlayer sp, int dir, boolean all) {
        LeiServerConfig cfg = LeiServerConfig.get();
        if (!cfg.tankEnabled()) return;
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        java.util.UUID uuid = sp.getUUID();
        if (dir == 0) {
            long pts = TankXp.playerPoints(sp);
            if (pts <= 0) return;
            long take = all ? pts : Math.min(pts, TankXp.xpCostAtLevel(sp.experienceLevel));
            if (take <= 0) return;
            cs.tankAddXp(uuid, take);
            TankXp.setPlayerPoints(sp, pts - take);
        } else {
            long tank = cs.getTank(uuid).xp();
            if (tank <= 0) return;
            long want = all ? tank : Math.min(tank, TankXp.xpCostAtLevel(sp.experienceLevel));
            if (want <= 0) return;
            long taken = cs.tankTakeXp(uuid, want);
            // The player is credited only with the amount the tank actually released.
            if (taken > 0) TankXp.setPlayerPoints(sp, TankXp.playerPoints(sp) + taken);
        }
        TankPackets.sendTankToPlayer(sp, cs.getTank(uuid));
    }

    /**
     * Maps the three vanilla fluid ids to their filled bucket items. Any other id gives null,
     * which turns off the bucket fallback.
     */
    private static Item bucketForFluid(String fluidId) {
        return switch (fluidId) {
            case "minecraft:water" -> Items.WATER_BUCKET;
            case "minecraft:lava" -> Items.LAVA_BUCKET;
            case "minecraft:milk" -> Items.MILK_BUCKET;
            default -> null;
        };
    }

    /**
     * A malformed id gives null; callers also reject Fluids.EMPTY.
     */
    private static Fluid fluidOf(String fluidId) {
        ResourceLocation rl = ResourceLocation.tryParse(fluidId);
        return rl == null ? null : BuiltInRegistries.FLUID.get(rl);
    }
}
