// Stand-in for Minecraft's AdvancementRequirements: groups of criteria names; every group needs one done criterion.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    /** Every criterion its own group (all of them needed): the default when the JSON has no "requirements". */
    public static AdvancementRequirements allOf(Collection<String> criteria) {
        return new AdvancementRequirements(criteria.stream().map(List::of).toList());
    }

    /** Every criterion name the groups hold. */
    public java.util.Set<String> names() {
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        requirements.forEach(out::addAll);
        return out;
    }

    public boolean test(java.util.function.Predicate<String> done) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(done)) return false;
        }
        return true;
    }
}
