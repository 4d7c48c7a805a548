// Stand-in for Minecraft's ServerLevel: the server's overworld.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final StructureManager structureManager = new StructureManager();

    public ServerLevel(MinecraftServer server) {
        super(Level.OVERWORLD, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    @Override public List<ServerPlayer> players() { return server.getPlayerList().getPlayers(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureManager structureManager() { return structureManager; }
    /**
     * Fixed at 0, unlike Minecraft, which gives the world's seed.
     */
    public long getSeed() { return 0L; }
    public void setDayTime(long time) { dayTime = time; }

    /** The game sends the particles to the players near them; here the host hears how many. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sends nothing and returns the count, where Minecraft returns how many players got the
        // particles.
        server.host().onParticles(count);
        return count;
    }
}
