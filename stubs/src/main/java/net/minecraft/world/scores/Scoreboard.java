// Stand-in for Minecraft's Scoreboard: the objectives and which one each display slot shows; no scores.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective addObjective(String name, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(name, displayName);
        objectives.put(name, o);
        return o;
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayObjectives.remove(slot);
        else displayObjectives.put(slot, objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) { return displayObjectives.get(slot); }
}
