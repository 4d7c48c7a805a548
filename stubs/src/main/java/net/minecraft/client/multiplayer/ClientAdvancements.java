// Stand-in for Minecraft's ClientAdvancements: the advancement tree and the player's progress as the server sends them; the listener is told of both when set and at each update.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;

public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private Listener listener;

    public AdvancementTree getTree() { return tree; }

    /** The player's progress on that advancement as the server sent it, or null (not the game's name: the game keeps it private; Patchouli's stand-in reads it). */
    public AdvancementProgress getProgress(ResourceLocation id) {
        AdvancementNode node = tree.get(id);
        return node == null ? null : progress.get(node.holder());
    }

    /** The server's update: the advancements it adds to the tree (at login all of them) and the progress it sends, each told to the listener. */
    public void update(ClientboundUpdateAdvancementsPacket packet) {
        // Reset and removals are ignored, unlike Minecraft, which clears the tree on reset and
        // removes listed advancements.
        tree.addAll(packet.added());
        for (AdvancementHolder holder : packet.added()) {
            AdvancementNode node = tree.get(holder);
            if (listener != null && node != null) {
                if (node.parent() == null) listener.onAddAdvancementRoot(node);
                else listener.onAddAdvancementTask(node);
            }
        }
        packet.progress().forEach((id, p) -> {
            AdvancementNode node = tree.get(id);
            if (node == null) return;
            p.update(node.advancement().requirements());
            progress.put(node.holder(), p);
            if (listener != null) listener.onUpdateAdvancementProgress(node, p);
        });
    }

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
        // Always null, unlike Minecraft, which passes the tab last selected.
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
