// Stand-in for FML's ModLoadingContext: the mod being constructed on this thread (set by the loader), for registrations made without a container.
package net.neoforged.fml;

import java.util.function.Supplier;

public class ModLoadingContext {
    private static final ThreadLocal<ModLoadingContext> CONTEXT = ThreadLocal.withInitial(ModLoadingContext::new);

    private ModContainer activeContainer;

    public static ModLoadingContext get() { return CONTEXT.get(); }

    /** Set by the loader around a mod's construction; null afterwards. */
    public void setActiveContainer(ModContainer container) { this.activeContainer = container; }

    /** The mod being constructed; outside a mod's construction, minecraft. */
    public ModContainer getActiveContainer() {
        return activeContainer == null ? ModList.get().getModContainerById("minecraft").orElseThrow() : activeContainer;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) {
        getActiveContainer().registerExtensionPoint(point, extension);
    }
}
