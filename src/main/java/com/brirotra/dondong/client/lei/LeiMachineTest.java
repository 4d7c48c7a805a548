/*
 * Checks whether a real crusher machine accepts a given stack. It places the crusher block at a
 * fixed position, inserts the stack through the NeoForge item-handler capability, runs 120 ticks
 * through reflection, and counts matching items left in its slots. run tests three fixed stacks:
 * an apple as the subject, with cobblestone and bread as controls. Each test places and removes
 * its own block. Skips and failures all produce accepted=false with a note, so a "rejected" line
 * can also mean the test did not run.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * LEI"模组机器端到端探针"：把候选原料放进真实机器（Mekanism 粉碎机）的输入槽，
 * tick 固定次数后看输入是否被消耗。
 *
 * <p>会在 {@link #POS} 处放置机器方块，结束后移除该方块。结果写入日志。</p>
 */
public final class LeiMachineTest {
    /** 测试机器放置位置。*/
    private static final BlockPos POS = new BlockPos(0, 100, 0);

    /** 单项测试结果。*/
    public record Result(String machine, String input, boolean accepted, String note) {
        @Override
        public String toString() {
            // Pads the machine name to 22 characters and the input label to 20. The note is shown
            // in brackets only when it is non-null and non-empty.
            return String.format("%-22s 输入=%-20s %s%s", machine, input, accepted ? "✅ 机器接受" : "❌ 机器拒绝", note == null || note.isEmpty() ? "" : "  [" + note + "]");
        }
    }

    private LeiMachineTest() {
    }

    /**
     * 跑端到端接受测试并返回结果。会在 {@link #POS} 处放置并移除机器方块。
     */
    public static List<Result> run(MinecraftServer server) {
        List<Result> out = new ArrayList<>();
        // With no overworld, run returns an empty list and runAndLog logs nothing.
        ServerLevel level = server.overworld();
        if (level == null) {
            return out;
        }
        // 苹果为测试对象，圆石与面包作对照
        out.add(testMekanismCrusher(level, "minecraft:apple（带圆石标签）", new ItemStack(Items.APPLE)));
        out.add(testMekanismCrusher(level, "minecraft:cobblestone（对照）", new ItemStack(Items.COBBLESTONE)));
        out.add(testMekanismCrusher(level, "minecraft:bread（对照，无标签）", new ItemStack(Items.BREAD)));
        return out;
    }

    /** 跑并写日志。 */
    public static void runAndLog(MinecraftServer server) {
        List<Result> results = run(server);
        if (results.isEmpty()) {
            return;
        }
        LazyEnoughItems.LOGGER.info("[LEI] === 模组机器端到端测试 ===");
        for (Result r : results) {
            LazyEnoughItems.LOGGER.info("[LEI]   {}", r);
        }
    }

    /** Mekanism 粉碎机（crusher）：放原料 → tick → 看是否消耗。 */
    private static Result testMekanismCrusher(ServerLevel level, String label, ItemStack input) {
        // An occupied test position is left untouched and the test is skipped.
        if (!level.getBlockState(POS).isAir()) {
            return new Result("Mekanism 粉碎机", label, false, "测试位置已有方块（跳过）");
        }
        // Every later path, including the early returns and exceptions, passes through finally,
        // which removes the block at POS.
        Object crusher = null;
        try {
            // 按方块 ID 从注册表取
            net.minecraft.world.level.block.Block crusherBlock = null;
            try {
                // parse throws on a malformed ID and that is caught. An unknown ID resolves to
                // air, and both cases lead to the "not installed" skip result.
                net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.parse("mekanism:crusher");
                crusherBlock = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(rl);
            } catch (Throwable ignored) {
            }
            if (crusherBlock == null || crusherBlock == net.minecraft.world.level.block.Blocks.AIR) {
                return new Result("Mekanism 粉碎机", label, false, "未安装 Mekanism（跳过）");
            }
            // 放置机器方块 → 触发方块实体创建
            level.setBlock(POS, crusherBlock.defaultBlockState(), 3);
            // The block entity is fetched right after placement. A null result ends the test with
            // a note.
            net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(POS);
            if (be == null) {
                return new Result("Mekanism 粉碎机", label, false, "方块实体未创建");
            }
            // 经 IItemHandler capability 放入原料
            boolean inserted = insertViaCapability(be, input.copy());
            if (!inserted) {
                return new Result("Mekanism 粉碎机", label, false, "无法放入输入槽（结构探测失败）");
            }
            // tick 机器固定次数
            tickBlockEntity(level, POS, be, 120);
            // 统计各槽中剩余的同种物品；为 0 视为已被机器消耗
            int remaining = countInputRemaining(be, input);
            // Counts as accepted only when no slot reachable from any side still holds the input
            // item after ticking.
            return new Result("Mekanism 粉碎机", label, remaining == 0, "输入剩余 " + remaining + " 个");
        } catch (Throwable t) {
            return new Result("Mekanism 粉碎机", label, false, "异常: " + t);
        } finally {
            // 清理：移除机器方块
            try {
                // Runs for every outcome, including skips and exceptions, so the test position is
                // cleared again. Errors from the removal are ignored.
                level.removeBlock(POS, false);
            } catch (Throwable ignored) {
            }
        }
    }

    /** 经各面的 IItemHandler capability 尝试放入物品，任一槽接收即成功。探针容忍失败。 */
    private static boolean insertViaCapability(net.minecraft.world.level.block.entity.BlockEntity be, ItemStack stack) {
        try {
            // Tries the six directions in enum order. The first slot that takes at least one item
            // ends the search. If the block entity has no server level, level(be) is null and the
            // resulting exception gives false.
            for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
                @SuppressWarnings("unchecked")
                net.neoforged.neoforge.items.IItemHandler handler = level(be).getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, be.getBlockPos(), side);
                if (handler != null) {
                    for (int i = 0; i < handler.getSlots(); i++) {
                        // simulate is false, so the item is really inserted. Each attempt uses a
                        // fresh copy. Success means the returned remainder is smaller, for example
                        // 1 apple in and an empty stack back.
                        ItemStack rest = handler.insertItem(i, stack.copy(), false);
                        if (rest.getCount() < stack.getCount()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    private static ServerLevel level(net.minecraft.world.level.block.entity.BlockEntity be) {
        return be.getLevel() instanceof ServerLevel sl ? sl : null;
    }

    /** 用反射调用方块实体的静态 serverTick（四参数）；找不到时退回无参实例方法 tick()。出错即停止。 */
    private static void tickBlockEntity(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity be, int times) {
        // The block state is read once and reused for every tick.
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        for (int i = 0; i < times; i++) {
            try {
                // 沿继承链找名为 serverTick、四个参数的方法
                java.lang.reflect.Method m = findServerTick(be.getClass());
                if (m != null) {
                    // Invoked with a null receiver, in the order level, pos, state, block entity.
                    // A non-static or mismatched method makes invoke throw, which ends the loop.
                    m.invoke(null, level, pos, state, be);
                } else {
                    // 退路：调公开的无参 tick()
                    java.lang.reflect.Method t = be.getClass().getMethod("tick");
                    t.invoke(be);
                }
            } catch (Throwable ignored) {
                // The first failure stops ticking silently, so fewer than the requested ticks may
                // run.
                break;
            }
        }
    }

    private static java.lang.reflect.Method findServerTick(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                // Matches on name and parameter count only, not parameter types. setAccessible
                // lets private or protected methods be invoked.
                if (m.getName().equals("serverTick") && m.getParameterCount() == 4) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static int countInputRemaining(net.minecraft.world.level.block.entity.BlockEntity be, ItemStack target) {
        int n = 0;
        // An exception partway through returns the count gathered so far.
        try {
            for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
                @SuppressWarnings("unchecked")
                net.neoforged.neoforge.items.IItemHandler handler = level(be).getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, be.getBlockPos(), side);
                if (handler != null) {
                    for (int i = 0; i < handler.getSlots(); i++) {
                        ItemStack s = handler.getStackInSlot(i);
                        // Matches by item type only, so differing components or stack sizes on the
                        // target do not matter.
                        if (!s.isEmpty() && s.is(target.getItem())) {
                            n += s.getCount();
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return n;
    }
}
