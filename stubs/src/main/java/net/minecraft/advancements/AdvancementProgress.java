// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement are done.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;
    private final Set<String> completed = new LinkedHashSet<>();

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        Set<String> known = new LinkedHashSet<>();
        requirements.requirements().forEach(known::addAll);
        completed.retainAll(known);
    }

    public boolean grantProgress(String criterion) { return completed.add(criterion); }
    public boolean revokeProgress(String criterion) { return completed.remove(criterion); }

    public boolean isDone() { return requirements.test(completed::contains); }

    public boolean hasProgress() { return !completed.isEmpty(); }

    public Iterable<String> getCompletedCriteria() { return Set.copyOf(completed); }

    public Iterable<String> getRemainingCriteria() {
        Set<String> out = new LinkedHashSet<>();
        requirements.requirements().forEach(out::addAll);
        out.removeAll(completed);
        return out;
    }
}
