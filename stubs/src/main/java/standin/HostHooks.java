// Stand-in host part: what the server tells the launcher (menus opened, messages to the player, particles sent to the player).
package standin;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface HostHooks {
    HostHooks NONE = new HostHooks() {};

    default void onMenuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title) {}
    default void onPlayerMessage(ServerPlayer player, Component message, boolean actionBar) {}
    default void onParticles(int count) {}
}
