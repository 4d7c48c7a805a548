// Stand-in for net.neoforged.neoforgespi.language.IModFileInfo.
package net.neoforged.neoforgespi.language;

public class IModFileInfo {
}
