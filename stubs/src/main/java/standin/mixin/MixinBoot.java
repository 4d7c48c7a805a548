// Stand-in host part: starting Mixin as NeoForge's loader does: the mixin configs the mods declare, MixinExtras, the transformer and the game's class loader.
package standin.mixin;

import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/** Once a process: Mixin is started, then every game and mod class loads through {@link GameClassLoader}. */
public final class MixinBoot {
    private static GameClassLoader loader;
    private static final List<String> MIXIN_PACKAGES = new ArrayList<>();

    private MixinBoot() {}

    /** The game's class loader, or null before {@link #start()}. */
    public static ClassLoader gameLoader() { return loader; }

    /** Starts Mixin with each `[[mixins]] config` of the mods' META-INF/neoforge.mods.toml and makes the game's class loader. */
    public static synchronized ClassLoader start() {
        if (loader != null) return loader;
        ClassLoader classPath = MixinBoot.class.getClassLoader();
        MixinBootstrap.init();
        // MixinExtras hooks into the transformer, so that comes first.
        IMixinTransformer transformer = MixinHost.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        for (String config : declaredConfigs(classPath)) Mixins.addConfiguration(config);
        // Mixin drops the configs from its queue once it applies them, so their packages are kept here.
        for (Config config : Mixins.getConfigs()) MIXIN_PACKAGES.add(config.getConfig().getMixinPackage());
        // The loader moves Mixin on to the game's phase before the game's classes load.
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        loader = new GameClassLoader(classPath, transformer);
        return loader;
    }

    /** True for a class of a mixin package: Mixin reads those, they are never loaded as classes. */
    public static boolean isMixinClass(String name) {
        for (String p : MIXIN_PACKAGES) if (name.startsWith(p)) return true;
        return false;
    }

    /** The mixin configs every mod declares in its neoforge.mods.toml, in class path order. */
    static List<String> declaredConfigs(ClassLoader classPath) {
        List<String> configs = new ArrayList<>();
        try {
            for (URL url : Collections.list(classPath.getResources("META-INF/neoforge.mods.toml"))) {
                com.electronwill.nightconfig.core.Config toml;
                try (InputStream in = url.openStream()) {
                    toml = new TomlParser().parse(in);
                }
                List<com.electronwill.nightconfig.core.Config> mixins = toml.getOrElse("mixins", List.of());
                for (com.electronwill.nightconfig.core.Config m : mixins) {
                    String config = m.get("config");
                    if (config != null) configs.add(config);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read META-INF/neoforge.mods.toml", e);
        }
        return configs;
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method m = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            m.setAccessible(true);
            m.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move Mixin to phase " + phase, e);
        }
    }

    /**
     * Runs the main class's main inside the game's class loader, unless it already runs there: true when it
     * ran (the caller then returns), false when the caller is the copy inside.
     */
    public static boolean relaunch(Class<?> main, String[] args) throws IOException {
        ClassLoader game = start();
        if (main.getClassLoader() == game) return false;
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(game);
        try {
            Class.forName(main.getName(), true, game).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof IOException io) throw io;
            if (t instanceof RuntimeException re) throw re;
            if (t instanceof Error err) throw err;
            throw new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start " + main.getName() + " in the game's class loader", e);
        } finally {
            thread.setContextClassLoader(before);
        }
        return true;
    }
}
