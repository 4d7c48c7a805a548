// Stand-in for NeoForge's IConfigScreenFactory: the extension point by which a mod offers its config screen.
package net.neoforged.neoforge.client.gui;

import java.util.Optional;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.IExtensionPoint;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

@FunctionalInterface
public interface IConfigScreenFactory extends IExtensionPoint {
    /** The factory the mod registered on its container, if any. */
    static Optional<IConfigScreenFactory> getForMod(IModInfo selectedMod) {
        return ModList.get().getModContainerById(selectedMod.getModId())
                .flatMap(c -> c.getCustomExtension(IConfigScreenFactory.class));
    }

    Screen createScreen(ModContainer container, Screen modListScreen);
}
