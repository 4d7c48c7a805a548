// Stand-in for Create's AllKeys: the key-state check Create's client code calls (the target of our CreateAllKeysCompatMixin).
package com.simibubi.create;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;

public final class AllKeys {
    private AllKeys() {}

    public static boolean isKeyDown(int key) {
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), key);
    }
}
