// Stand-in for Minecraft's ClientLevel: the client's copy of the level (it reads the server's registries, recipes and entities in this one-process host, as the game's sync would show them).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final MinecraftServer server;
    private final List<Player> players = new ArrayList<>();

    public ClientLevel(MinecraftServer server) {
        super(Level.OVERWORLD, true);
        this.server = server;
    }

    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    @Override public MinecraftServer getServer() { return null; }
    @Override public List<Player> players() { return players; }
    /** The server's entities, as the game's entity sync shows them to the client. */
    @Override public Entity getEntity(int id) { return server.overworld().getEntity(id); }
    @Override public List<Entity> getAllEntities() { return server.overworld().getAllEntities(); }
    /** The server's scoreboard, as the game's sync shows it to the client. */
    @Override public Scoreboard getScoreboard() { return server.overworld().getScoreboard(); }
}
