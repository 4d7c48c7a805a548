// Stand-in for Minecraft's ItemCooldowns: items a player cannot use again until a tick count has passed.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private record Cooldown(int start, int end) {}

    /**
     * Never filled here, unlike in the game.
     */
    private final Map<Item, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0f) > 0.0f; }

    public float getCooldownPercent(Item item, float partialTicks) {
        Cooldown c = cooldowns.get(item);
        if (c == null) return 0.0f;
        float total = c.end - c.start;
        float left = c.end - (tickCount + partialTicks);
        return Math.max(0.0f, Math.min(1.0f, left / total));
    }
}
