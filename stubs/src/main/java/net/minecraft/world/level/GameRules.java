// Stand-in for Minecraft's GameRules: boolean rules by key.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);

    private final Map<String, Boolean> values = new HashMap<>();

    /**
     * No rule can be set here, so each reads as its default.
     */
    public boolean getBoolean(Key<BooleanValue> key) { return values.getOrDefault(key.id, key.def); }

    public static final class Key<T> {
        final String id;
        final boolean def;

        Key(String id, boolean def) {
            this.id = id;
            this.def = def;
        }
    }

    public static final class BooleanValue {}
}
