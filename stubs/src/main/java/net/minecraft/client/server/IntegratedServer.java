// Stand-in for Minecraft's IntegratedServer: the server of a single-player world, run in the client's process; never opened to LAN.
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import standin.HostHooks;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir, HostHooks host, Function<MinecraftServer, List<MultiPackResourceManager.PackRoot>> packs) {
        super(worldDir, host, packs);
    }

    public boolean isPublished() { return false; }
}
