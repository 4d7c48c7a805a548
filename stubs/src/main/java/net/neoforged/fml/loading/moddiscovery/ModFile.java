// Stand-in for FML's ModFile: a mod's file (its folder on the classpath), read through its root path.
package net.neoforged.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;
import java.nio.file.Path;
import net.neoforged.neoforgespi.locating.IModFile;

public class ModFile implements IModFile {
    private final Jar jar;

    ModFile(Path root) {
        this.jar = new Jar(root);
    }

    @Override
    public SecureJar getSecureJar() { return jar; }

    /** The file's contents under its root folder. */
    public static final class Jar implements SecureJar {
        private final Path root;

        Jar(Path root) {
            this.root = root;
        }

        @Override
        public Path getRootPath() { return root; }
    }
}
