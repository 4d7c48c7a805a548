// Stand-in for Minecraft's Options: the vanilla key mappings, the options the code reads, and options.txt in the game directory.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import org.lwjgl.glfw.GLFW;

/**
 * Unlike Minecraft's Options, only twenty named mappings and nine hotbar keys exist, with no
 * social-interaction, smooth-camera, spectator-outline or hotbar save/load keys. Its options.txt
 * carries no data-version line and only eight settings beside the packs and key bindings.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "key.categories.gameplay");
    public final KeyMapping keyChat = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, "key.categories.multiplayer");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, "key.categories.multiplayer");
    public final KeyMapping keyCommand = new KeyMapping("key.command", GLFW.GLFW_KEY_SLASH, "key.categories.multiplayer");
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", GLFW.GLFW_KEY_F2, "key.categories.misc");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, "key.categories.misc");
    public final KeyMapping keyFullscreen = new KeyMapping("key.fullscreen", GLFW.GLFW_KEY_F11, "key.categories.misc");
    public final KeyMapping keyAdvancements = new KeyMapping("key.advancements", GLFW.GLFW_KEY_L, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /** Every key mapping, vanilla first; NeoForge appends the mods' registered mappings. */
    public KeyMapping[] keyMappings;

    public boolean hideGui;
    public boolean advancedItemTooltips;
    public String languageCode = "en_us";
    public List<String> resourcePacks = new ArrayList<>();

    private final OptionInstance<Double> chatOpacity = new OptionInstance<>("options.chat.opacity", 1.0);
    private final OptionInstance<Boolean> toggleCrouch = new OptionInstance<>("key.sneak", false);
    private final OptionInstance<Boolean> toggleSprint = new OptionInstance<>("key.sprint", false);
    private final OptionInstance<Boolean> autoJump = new OptionInstance<>("options.autoJump", false);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>("options.entityShadows", true);

    private final Path optionsFile;

    public Options(Path gameDirectory) {
        for (int i = 0; i < 9; i++) keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, "key.categories.inventory");
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift,
                keySprint, keyDrop, keyInventory, keyChat, keyPlayerList, keyPickItem, keyCommand, keyScreenshot,
                keyTogglePerspective, keyFullscreen, keySwapOffhand, keyAdvancements));
        all.addAll(Arrays.asList(keyHotbarSlots));
        keyMappings = all.toArray(new KeyMapping[0]);
        optionsFile = gameDirectory.resolve("options.txt");
        load();
    }

    public OptionInstance<Double> chatOpacity() { return chatOpacity; }
    public OptionInstance<Boolean> toggleCrouch() { return toggleCrouch; }
    public OptionInstance<Boolean> toggleSprint() { return toggleSprint; }
    public OptionInstance<Boolean> autoJump() { return autoJump; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }

    /** Reads options.txt when it exists: the language, the flags and each key binding. */
    public void load() {
        if (!Files.isRegularFile(optionsFile)) return;
        Map<String, String> values = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
                int i = line.indexOf(':');
                if (i > 0) values.put(line.substring(0, i), line.substring(i + 1));
            }
        } catch (IOException e) {
            // A read failure throws here, while Minecraft's Options logs it and keeps the
            // defaults.
            throw new UncheckedIOException(e);
        }
        languageCode = values.getOrDefault("lang", languageCode);
        advancedItemTooltips = Boolean.parseBoolean(values.getOrDefault("advancedItemTooltips", String.valueOf(advancedItemTooltips)));
        if (values.containsKey("chatOpacity")) chatOpacity.set(Double.parseDouble(values.get("chatOpacity")));
        if (values.containsKey("toggleCrouch")) toggleCrouch.set(Boolean.parseBoolean(values.get("toggleCrouch")));
        if (values.containsKey("toggleSprint")) toggleSprint.set(Boolean.parseBoolean(values.get("toggleSprint")));
        if (values.containsKey("autoJump")) autoJump.set(Boolean.parseBoolean(values.get("autoJump")));
        if (values.containsKey("bobView")) bobView.set(Boolean.parseBoolean(values.get("bobView")));
        if (values.containsKey("entityShadows")) entityShadows.set(Boolean.parseBoolean(values.get("entityShadows")));
        if (values.containsKey("resourcePacks")) {
            String v = values.get("resourcePacks").replaceAll("[\\[\\]\"]", "");
            resourcePacks = v.isBlank() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(v.split(",")));
        }
        for (KeyMapping k : keyMappings) {
            String saved = values.get("key_" + k.getName());
            if (saved != null) k.setKey(InputConstants.getKey(saved));
        }
        KeyMapping.resetMapping();
    }

    /** Keeps the repository's selected packs (except fixed ones) as the resource packs, saves, and reloads if they changed. */
    public void updateResourcePacks(PackRepository repository) {
        List<String> before = List.copyOf(resourcePacks);
        resourcePacks.clear();
        // Minecraft also records the selected packs that are incompatible in a list of their own;
        // this stub keeps no such list.
        for (Pack pack : repository.getSelectedPacks()) if (!pack.isFixedPosition()) resourcePacks.add(pack.getId());
        save();
        if (!before.equals(resourcePacks)) Minecraft.getInstance().reloadResourcePacks();
    }

    /** Writes options.txt. */
    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("lang:" + languageCode);
        lines.add("advancedItemTooltips:" + advancedItemTooltips);
        lines.add("chatOpacity:" + chatOpacity.get());
        lines.add("toggleCrouch:" + toggleCrouch.get());
        lines.add("toggleSprint:" + toggleSprint.get());
        lines.add("autoJump:" + autoJump.get());
        lines.add("bobView:" + bobView.get());
        lines.add("entityShadows:" + entityShadows.get());
        lines.add("resourcePacks:[" + String.join(",", resourcePacks.stream().map(p -> "\"" + p + "\"").toList()) + "]");
        for (KeyMapping k : keyMappings) lines.add("key_" + k.getName() + ":" + k.saveString());
        try {
            Files.createDirectories(optionsFile.getParent());
            Files.write(optionsFile, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure throws here, while Minecraft's Options logs it and carries on.
            throw new UncheckedIOException(e);
        }
    }
}
