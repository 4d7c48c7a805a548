// Stand-in for Ageratum's client command: /ageratum <namespace> [<page>] opens its guide screen at assets/<namespace>/ageratum/<lang>/<page>.md (index.md when no page is named).
package ageratum;

import com.mojang.brigadier.arguments.StringArgumentType;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Ageratum {
    private Ageratum() {}

    /** Registers the client command when the client posts its command registration. */
    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, e -> e.getDispatcher().register(Commands.literal("ageratum")
                .then(Commands.argument("namespace", StringArgumentType.string())
                        .executes(c -> open(StringArgumentType.getString(c, "namespace"), "index"))
                        .then(Commands.argument("page", StringArgumentType.string())
                                .executes(c -> open(StringArgumentType.getString(c, "namespace"), StringArgumentType.getString(c, "page")))))));
    }

    /** Opens the page, in the client's language else in English; an unknown page opens nothing and the player is told so. */
    private static int open(String namespace, String page) {
        Minecraft mc = Minecraft.getInstance();
        for (String lang : List.of(mc.getLanguageManager().getSelected(), "en_us")) {
            ResourceLocation id = ResourceLocation.tryParse(namespace + ":ageratum/" + lang + "/" + page + ".md");
            Optional<Resource> file = id == null ? Optional.empty() : mc.getResourceManager().getResource(id);
            if (file.isPresent()) {
                mc.setScreen(read(file.get(), page));
                return 1;
            }
        }
        mc.player.displayClientMessage(Component.literal("Ageratum has no page " + page + " in " + namespace), false);
        return 0;
    }

    /** The page's screen: its first "# " heading as the title (else the file name), its other lines with text below; the front matter left out. */
    private static GuideScreen read(Resource file, String page) {
        List<String> lines;
        try (BufferedReader in = file.openAsReader()) {
            lines = in.lines().toList();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the Ageratum page " + page, e);
        }
        if (!lines.isEmpty() && lines.get(0).equals("---")) lines = lines.subList(lines.subList(1, lines.size()).indexOf("---") + 2, lines.size());
        String title = null;
        List<String> text = new ArrayList<>();
        for (String line : lines) {
            if (title == null && line.startsWith("# ")) title = line.substring(2).trim();
            else if (!line.isBlank()) text.add(line);
        }
        return new GuideScreen(title != null ? title : page.substring(page.lastIndexOf('/') + 1), text);
    }
}
