// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement are done.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;
    private final Set<String> completed = new LinkedHashSet<>();

    public boolean isDone() { return requirements.test(completed::contains); }

    public Iterable<String> getCompletedCriteria() { return Set.copyOf(completed); }
}
