package com.brirotra.dondong.common.cloud;

import net.minecraft.server.level.ServerPlayer;

/**
 * 原版经验换算（两端通用）：等级 L 升到 L+1 需要 {@link #xpCostAtLevel}，
 * 从 0 级到 L 级累计 {@link #xpToReachLevel}；玩家身上总点数 = 到达当前等级的点数 + 本级进度点数。
 */
public final class TankXp {

    private TankXp() {}

    /** 从 L 级升到 L+1 级所需点数（原版：L≤15 为 2L+7，L≤30 为 5L−38，其余 9L−158）。 */
    public static long xpCostAtLevel(int level) {
        // Worked costs: level 0 costs 7, 15 costs 37, 16 costs 42, 30 costs 112, and 31 costs 121.
        if (level <= 15) return 2L * level + 7;
        if (level <= 30) return 5L * level - 38;
        return 9L * level - 158;
    }

    /** 从 0 级到达 {@code level} 级所需的累计点数（各级 {@link #xpCostAtLevel} 之和）；≤0 级为 0。 */
    public static long xpToReachLevel(int level) {
        if (level <= 0) return 0;
        long l = level;
        // Sum of 2L+7 for levels 0 to L-1, e.g. level 16 gives 256 + 96 = 352.
        if (level <= 16) return l * l + 6 * l;
        // The sums below are the closed forms of the 5L-38 and 9L-158 costs; both numerators are
        // always even.
        if (level <= 31) return (5 * l * l - 81 * l + 720) / 2;
        // For example, level 32 gives (9216 - 10400 + 4440) / 2 = 1628, which is 1507 + 121.
        return (9 * l * l - 325 * l + 4440) / 2;
    }

    /** 总点数对应的等级：满足 xpToReachLevel(L) ≤ totalPoints 的最大 L；≤0 点为 0 级。 */
    public static int levelFromXp(long totalPoints) {
        if (totalPoints <= 0) return 0;
        // Invert the matching segment's closed form, then step by whole levels so floating-point
        // error cannot give an off-by-one result.
        double t = totalPoints;
        double est;
        // xpToReachLevel(16) is 352, and xpToReachLevel(31) is 1507. These mark the segment
        // boundaries.
        if (totalPoints < xpToReachLevel(16)) est = -3 + Math.sqrt(9 + t);
        else if (totalPoints < xpToReachLevel(31)) est = (81 + Math.sqrt(40 * t - 7839)) / 10;
        else est = (325 + Math.sqrt(72 * t - 54215)) / 18;
        int level = (int) Math.max(0, Math.floor(est));
        while (xpToReachLevel(level + 1) <= totalPoints) level++;
        while (level > 0 && xpToReachLevel(level) > totalPoints) level--;
        return level;
    }

    /** 玩家身上的总经验点数（含本级进度）。 */
    public static long playerPoints(ServerPlayer sp) {
        int level = sp.experienceLevel;
        // Progress is a fraction of the current level's cost and is rounded, e.g. level 10 at 0.5
        // gives 160 + 14 = 174.
        return xpToReachLevel(level) + Math.round(sp.experienceProgress * xpCostAtLevel(level));
    }

    /** 把玩家身上的经验设为 {@code points} 点：换算成等级 + 本级进度后写回（负数按 0）。 */
    public static void setPlayerPoints(ServerPlayer sp, long points) {
        // Negative input is treated as 0 points.
        long p = Math.max(0, points);
        int level = levelFromXp(p);
        sp.setExperienceLevels(level);
        // Set after the level, because the progress is measured against the new level's cost.
        sp.setExperiencePoints((int) (p - xpToReachLevel(level)));
    }
}
