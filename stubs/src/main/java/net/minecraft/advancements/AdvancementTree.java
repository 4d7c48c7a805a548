// Stand-in for Minecraft's AdvancementTree: the advancements linked into parent/child nodes, roots first.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's AdvancementTree, this one has no listener to tell when roots or tasks are
 * added, and no way to remove nodes or clear the tree.
 */
public class AdvancementTree {
    private final Map<ResourceLocation, AdvancementNode> nodes = new LinkedHashMap<>();
    private final Set<AdvancementNode> roots = new LinkedHashSet<>();

    /** Adds the advancements whose parent is already in the tree (or that have none), repeating until nothing more fits. */
    public void addAll(Collection<AdvancementHolder> holders) {
        List<AdvancementHolder> pending = new ArrayList<>(holders);
        boolean added = true;
        while (!pending.isEmpty() && added) {
            added = false;
            for (var it = pending.iterator(); it.hasNext();) {
                AdvancementHolder h = it.next();
                ResourceLocation parentId = h.value().parent().orElse(null);
                AdvancementNode parent = parentId == null ? null : nodes.get(parentId);
                if (parentId != null && parent == null) continue;
                AdvancementNode node = new AdvancementNode(h, parent);
                if (parent == null) roots.add(node);
                else parent.addChild(node);
                nodes.put(h.id(), node);
                it.remove();
                added = true;
            }
        }
        if (!pending.isEmpty()) {
            org.slf4j.LoggerFactory.getLogger(AdvancementTree.class).error("Couldn't load advancements: {}", pending);
        }
    }

    public AdvancementNode get(ResourceLocation id) { return nodes.get(id); }
    public AdvancementNode get(AdvancementHolder holder) { return nodes.get(holder.id()); }
    public Iterable<AdvancementNode> roots() { return Collections.unmodifiableSet(roots); }
    public Collection<AdvancementNode> nodes() { return Collections.unmodifiableCollection(nodes.values()); }
}
