// Stand-in for NeoForge's ConfigurationScreen: a mod's config page with its title; the value editors are not rebuilt.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends OptionsSubScreen {
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(parent, Minecraft.getInstance().options, title(mod));
    }

    /** "<modid>.configuration.title" when the mod's language has it, else NeoForge's "%s Configuration". */
    private static Component title(ModContainer mod) {
        String key = mod.getModId() + ".configuration.title";
        String name = mod.getModInfo().getDisplayName();
        return I18n.exists(key) ? Component.translatable(key, name)
                : Component.translatableWithFallback("neoforge.configuration.uitext.title", "%s Configuration", name);
    }
}
