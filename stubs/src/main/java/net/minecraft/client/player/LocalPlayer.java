// Stand-in for Minecraft's LocalPlayer: the client's own player; messages it is shown are kept for the launcher.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    private int permissionLevel;
    public final List<Component> shown = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override public boolean isCreative() { return false; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }
    @Override public void displayClientMessage(Component message, boolean actionBar) { shown.add(message); }
}
