// Stand-in for Minecraft's LanguageManager: the selected language code; a resource reload loads it from the client's resources.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class LanguageManager {
    private String currentCode;

    public LanguageManager(String currentCode) { this.currentCode = currentCode; }

    public String getSelected() { return currentCode; }

    /** Selects a language; it takes effect at the next resource reload. */
    public void setSelected(String code) { currentCode = code; }

    /** The reload: loads the selected language (over en_us) from the client's resources. */
    public void onResourceManagerReload(net.minecraft.server.packs.resources.ResourceManager resources) { Language.load(resources, currentCode); }
}
