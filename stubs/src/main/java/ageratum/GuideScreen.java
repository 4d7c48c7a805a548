// Stand-in for Ageratum's guide screen: one page, its title and its text lines, plain.
package ageratum;

import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GuideScreen extends Screen {
    private static final int LEFT = 100;
    private final List<String> text;

    GuideScreen(String title, List<String> text) {
        super(Component.literal(title));
        this.text = text;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title.getString(), LEFT, 40, 0x000000, false);
        for (int i = 0; i < text.size(); i++) graphics.drawString(font, text.get(i), LEFT, 60 + 10 * i, 0x000000, false);
    }
}
