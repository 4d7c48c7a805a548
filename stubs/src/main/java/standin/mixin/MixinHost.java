// Stand-in host part: the Mixin service of this host (what NeoForge's ModLauncher service is): classes by name, class bytes, side CLIENT.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/** Found by Mixin through META-INF/services; the class bytes come from the class path the host runs on. */
public final class MixinHost implements IMixinService, IClassProvider, IClassBytecodeProvider {
    private final ReEntranceLock lock = new ReEntranceLock(1);
    private final ClassLoader classPath = MixinHost.class.getClassLoader();
    /** Handed over by Mixin while it starts; MixinBoot makes the transformer with it. */
    static IMixinTransformerFactory transformerFactory;

    @Override public String getName() { return "standin"; }
    @Override public boolean isValid() { return true; }
    @Override public void prepare() {}
    @Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory f) transformerFactory = f;
    }

    @Override public void init() {}
    @Override public void beginPhase() {}
    @Override public void checkEnv(Object bootSource) {}
    @Override public ReEntranceLock getReEntranceLock() { return lock; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public InputStream getResourceAsStream(String name) { return classPath.getResourceAsStream(name); }
    /** The launcher runs the client (with its integrated server), so the configs' "client" mixins apply too. */
    @Override public String getSideName() { return "CLIENT"; }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return null; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return null; }
    @Override public ILogger getLogger(String name) { return new Slf4jLogger(name); }

    // ---- classes ----

    @Override public URL[] getClassPath() { return new URL[0]; }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        ClassLoader game = MixinBoot.gameLoader();
        return Class.forName(name, initialize, game != null ? game : classPath);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, classPath);
    }

    // ---- class bytes (as on the class path, before any transformer) ----

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /**
     * runTransformers is ignored, so the bytes are always those on the class path. Mixin's
     * contract for this method runs the other transformers first when it is true.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        String file = name.replace('.', '/') + ".class";
        try (InputStream in = classPath.getResourceAsStream(file)) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    /** Mixin's log lines go to slf4j under "mixin". */
    private static final class Slf4jLogger extends LoggerAdapterAbstract {
        private final org.slf4j.Logger log;

        Slf4jLogger(String name) {
            super(name);
            log = org.slf4j.LoggerFactory.getLogger(name);
        }

        @Override public String getType() { return "slf4j"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }
        @Override public <T extends Throwable> T throwing(T t) { log.warn("Throwing {}", t.toString(), t); return t; }

        @Override
        public void log(Level level, String message, Object... params) {
            switch (level) {
                case FATAL, ERROR -> log.error(message, params);
                case WARN -> log.warn(message, params);
                case INFO -> log.info(message, params);
                case DEBUG -> log.debug(message, params);
                default -> log.trace(message, params);
            }
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            log(level, message, new Object[] {t});
        }
    }
}
