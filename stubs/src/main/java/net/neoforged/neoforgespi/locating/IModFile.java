// Stand-in for NeoForge's IModFile: a mod's file, read through its secure jar.
package net.neoforged.neoforgespi.locating;

import cpw.mods.jarhandling.SecureJar;

public interface IModFile {
    SecureJar getSecureJar();
}
