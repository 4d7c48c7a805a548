// Stand-in for Minecraft's GuiGraphics: strings and items drawn are recorded (text, x, y, colour; item id, count, x, y) in the frame log, placed through the pose; fills, blits, colours and scissors draw nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;
import standin.ClientHost;

public class GuiGraphics {
    /** What one frame drew: a string (text, colour) or an item (id, count), at its place on screen. */
    public record Drawn(String text, int color, String item, int count, int x, int y) {
        public static Drawn text(String text, int x, int y, int color) { return new Drawn(text, color, null, 0, x, y); }
        public static Drawn item(String id, int count, int x, int y) { return new Drawn(null, 0, id, count, x, y); }

        public boolean isItem() { return item != null; }

        @Override public String toString() {
            return isItem() ? "item " + item + " x" + count + " @" + x + "," + y
                    : "text \"" + text + "\" @" + x + "," + y + " #" + String.format("%08X", color);
        }
    }

    /** The strings and items drawn since the host began the current frame, in drawing order. */
    public static final List<Drawn> frameLog = new ArrayList<>();

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() { return pose; }
    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    /**
     * Does nothing, whereas the game's flush draws out everything batched so far.
     */
    public void flush() {}

    // ---- shapes and textures: nothing is drawn ----

    public void setColor(float r, float g, float b, float a) {}
    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void fill(RenderType type, int x1, int y1, int x2, int y2, int color) {}
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}
    public void blitSprite(ResourceLocation sprite, int textureWidth, int textureHeight, int u, int v, int x, int y, int width, int height) {}

    // ---- text: recorded through the font ----

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return drawString(font, text, (float) x, (float) y, color, shadow); }
    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        if (text == null) return 0;
        return font.drawInBatch(text, x, y, color, shadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text, (float) x, (float) y, color, shadow); }
    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        return font.drawInBatch(text, x, y, color, shadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        FormattedCharSequence seq = text.getVisualOrderText();
        drawString(font, seq, x - font.width(seq) / 2, y, color);
    }

    // ---- items: recorded ----

    public void renderItem(ItemStack stack, int x, int y) { recordItem(stack, x, y); }
    /**
     * The seed is ignored; the game uses it to pick a random variant of the item's model, which
     * the frame log doesn't record.
     */
    public void renderItem(ItemStack stack, int x, int y, int seed) { recordItem(stack, x, y); }

    private void recordItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        Vector3f at = pose.last().pose().transformPosition(new Vector3f(x, y, 0));
        frameLog.add(Drawn.item(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount(), Math.round(at.x), Math.round(at.y)));
    }

    /** The count (or the given text) at the slot's lower right, as the game draws it; bars draw nothing. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { renderItemDecorations(font, stack, x, y, null); }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (stack.isEmpty() || stack.getCount() == 1 && text == null) return;
        String s = text == null ? String.valueOf(stack.getCount()) : text;
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 200.0F);
        drawString(font, s, x + 19 - 2 - font.width(s), y + 6 + 3, 0xFFFFFF, true);
        pose.popPose();
    }

    // ---- tooltips: the lines are recorded where the game places them ----

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack, int mouseX, int mouseY) {
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        for (Component c : lines) elements.add(Either.left(c));
        image.ifPresent(i -> elements.add(elements.isEmpty() ? 0 : 1, Either.right(i)));
        renderTooltipInternal(font, gather(font, stack, elements), mouseX, mouseY, stack);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        List<ClientTooltipComponent> comps = new ArrayList<>();
        for (FormattedCharSequence l : lines) comps.add(ClientTooltipComponent.create(l));
        renderTooltipInternal(font, comps, mouseX, mouseY, ItemStack.EMPTY);
    }

    /** The game lets mods add to the lines (NeoForge's gather event), then makes each one a client component. */
    private List<ClientTooltipComponent> gather(Font font, ItemStack stack, List<Either<FormattedText, TooltipComponent>> elements) {
        ClientHost.events().tooltipGather(stack, guiWidth(), guiHeight(), elements, -1);
        List<ClientTooltipComponent> out = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> e : elements) {
            out.add(e.map(t -> ClientTooltipComponent.create(t instanceof Component c ? c.getVisualOrderText()
                    : FormattedCharSequence.forward(t.getString(), net.minecraft.network.chat.Style.EMPTY)), ClientTooltipComponent::create));
        }
        return out;
    }

    /** Placed right of and above the mouse, kept on screen, the first line 2 px apart from the rest. */
    private void renderTooltipInternal(Font font, List<ClientTooltipComponent> comps, int mouseX, int mouseY, ItemStack stack) {
        if (comps.isEmpty()) return;
        if (ClientHost.events().tooltipPre(stack, this, mouseX, mouseY, guiWidth(), guiHeight(), comps, font)) return;
        int w = 0;
        int h = comps.size() == 1 ? -2 : 0;
        for (ClientTooltipComponent c : comps) {
            w = Math.max(w, c.getWidth(font));
            h += c.getHeight();
        }
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + w > guiWidth()) x = Math.max(mouseX - 24 - w, 4);
        if (y + h + 3 > guiHeight()) y = guiHeight() - h - 3;
        // Only each component's text and image are drawn, with no background or border; the game
        // draws the tooltip's framed background under them first.
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 400.0F);
        int ty = y;
        for (int i = 0; i < comps.size(); i++) {
            comps.get(i).renderText(font, x, ty, pose.last().pose(), bufferSource);
            ty += comps.get(i).getHeight() + (i == 0 ? 2 : 0);
        }
        ty = y;
        for (int i = 0; i < comps.size(); i++) {
            comps.get(i).renderImage(font, x, ty, this);
            ty += comps.get(i).getHeight() + (i == 0 ? 2 : 0);
        }
        pose.popPose();
    }
}
