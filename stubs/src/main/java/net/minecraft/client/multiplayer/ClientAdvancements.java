// Stand-in for Minecraft's ClientAdvancements: the advancement tree and the player's progress as the server sent them; a listener is told of both when set.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;

public class ClientAdvancements {
    private final AdvancementTree tree;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private Listener listener;

    public ClientAdvancements(AdvancementTree tree) { this.tree = tree; }

    public AdvancementTree getTree() { return tree; }

    /** Sets the listener and replays the tree (roots, then tasks) and the progress known so far to it. */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener == null) return;
        for (AdvancementNode root : tree.roots()) listener.onAddAdvancementRoot(root);
        for (AdvancementNode node : tree.nodes()) if (node.parent() != null) listener.onAddAdvancementTask(node);
        progress.forEach((holder, p) -> {
            AdvancementNode node = tree.get(holder);
            if (node != null) listener.onUpdateAdvancementProgress(node, p);
        });
        listener.onSelectedTabChanged(null);
    }

    public interface Listener {
        void onUpdateAdvancementProgress(AdvancementNode node, AdvancementProgress progress);
        void onSelectedTabChanged(AdvancementHolder tab);
        void onAddAdvancementRoot(AdvancementNode node);
        void onRemoveAdvancementRoot(AdvancementNode node);
        void onAddAdvancementTask(AdvancementNode node);
        void onRemoveAdvancementTask(AdvancementNode node);
        void onAdvancementsCleared();
    }
}
