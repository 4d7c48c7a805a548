// Stand-in host part: the other mods that -Dlei.mods names (patchouli, ageratum, create, mekanism, jei), each present through its plain stand-in.
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

public final class OtherMods {
    private OtherMods() {}

    /** Each known mod: its stand-in's entry class (with a static init(IEventBus)). */
    private static final Map<String, String> ENTRY = new LinkedHashMap<>();
    static {
        ENTRY.put("patchouli", "vazkii.patchouli.client.book.ClientBookRegistry");
        ENTRY.put("ageratum", "ageratum.Ageratum");
        ENTRY.put("create", "com.simibubi.create.Create");
        ENTRY.put("mekanism", "mekanism.common.Mekanism");
        ENTRY.put("jei", "mezz.jei.common.input.KeyBindings");
    }
    /** The stand-ins' packages (class-file paths): no mod entry point of ours is there, so the launcher's scan skips them. */
    private static final List<String> PACKAGES = List.of("vazkii/patchouli/", "ageratum/", "com/simibubi/create/", "mekanism/", "mezz/jei/");

    public static boolean isStandIn(String classFile) {
        return PACKAGES.stream().anyMatch(classFile::startsWith);
    }

    /** Adds each mod named by -Dlei.mods to the mod list and runs its stand-in's setup on the mod bus. */
    public static void load(IEventBus modBus) {
        for (String id : System.getProperty("lei.mods", "").split(",")) {
            id = id.trim();
            if (id.isEmpty()) continue;
            String entry = ENTRY.get(id);
            if (entry == null) throw new IllegalArgumentException("-Dlei.mods: no stand-in for mod '" + id + "' (known: " + ENTRY.keySet() + ")");
            ModList.get().add(new ModContainer(id, modBus));
            try {
                Class.forName(entry, true, OtherMods.class.getClassLoader()).getMethod("init", IEventBus.class).invoke(null, modBus);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot set up the stand-in of " + id, e);
            }
        }
    }
}
