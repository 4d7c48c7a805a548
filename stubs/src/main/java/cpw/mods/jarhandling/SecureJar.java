// Stand-in for SecureJarHandler's SecureJar: the contents of a mod file, under one root path.
package cpw.mods.jarhandling;

import java.nio.file.Path;

public interface SecureJar {
    Path getRootPath();
}
