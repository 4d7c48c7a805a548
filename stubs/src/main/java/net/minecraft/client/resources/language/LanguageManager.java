// Stand-in for net.minecraft.client.resources.language.LanguageManager.
package net.minecraft.client.resources.language;

public class LanguageManager {
}
