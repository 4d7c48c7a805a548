// Stand-in host part: the game's class loader (what ModLauncher's TransformingClassLoader does): the game's and the mods' classes load through the Mixin transformer.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first for every class that comes from a class folder of the class path (the build output: the
 * stand-in, the mod and the tests), each defined here after the transformer has seen its bytes. Classes
 * from jars (Mixin, the libraries, JUnit) and this package come from the parent, so both sides share them.
 * Not parallel capable: one class at a time goes through the transformer.
 */
public final class GameClassLoader extends ClassLoader {
    private final IMixinTransformer transformer;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("standin.mixin.")) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                String file = name.replace('.', '/') + ".class";
                URL url = getParent().getResource(file);
                // A class that comes from a jar is handed to the parent untransformed, so no mixin
                // ever applies to it. ModLauncher, by contrast, also transforms the game's and the
                // mods' classes inside jars.
                if (url == null || !url.getProtocol().equals("file")) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                String root = url.toString().substring(0, url.toString().length() - file.length());
                c = defineClass(name, bytes, 0, bytes.length, domains.computeIfAbsent(root, this::domain));
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Classes Mixin makes itself (found nowhere on the class path). */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The class folder as the code source, so getProtectionDomain().getCodeSource() names it as before. */
    private ProtectionDomain domain(String root) {
        try {
            return new ProtectionDomain(new CodeSource(new URL(root), (Certificate[]) null), null, this, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
