// Stand-in for Minecraft's Scoreboard: the objectives and which one each display slot shows; no scores.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.Map;

public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);

    /**
     * Nothing fills the map, so this is always null here; Minecraft returns the slot's objective.
     */
    public Objective getDisplayObjective(DisplaySlot slot) { return displayObjectives.get(slot); }
}
