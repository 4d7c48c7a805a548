/*
 * Maps each LeiView to an ILeiView handler that LeiViewStack looks up for rendering, clicks,
 * scrolling and Esc. Handlers can be built from four separate lambdas through ILeiView.of. A view
 * with no entry makes get return null, which LeiViewStack treats as the cue for its own fallback.
 */
package com.brirotra.dondong.client.panel;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * LEI 视图派发：按 {@link LeiView} 注册 render/click/scroll/escape 四方法，
 * {@link LeiViewStack} 委派，未注册的视图回落 if/else。
 */
public final class LeiViewRegistry {
    public interface RenderFn {
        void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY);
    }

    public interface ClickFn {
        boolean click(double mx, double my, int button, int bx, int by);
    }

    /**
     * Returns a boxed Boolean so a view can hand back null, which LeiViewStack.mouseScrolled also
     * uses when no view takes the wheel.
     */
    public interface ScrollFn {
        /** ctrl：滚动时是否按住 Ctrl。 */
        Boolean scroll(double deltaY, boolean ctrl);
    }

    public interface EscapeFn {
        boolean escape();
    }

    public interface ILeiView {
        void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY);

        boolean mouseClicked(double mx, double my, int button, int bx, int by);

        Boolean mouseScrolled(double deltaY, boolean ctrl);

        boolean escape();

        static ILeiView of(RenderFn r, ClickFn c, ScrollFn s, EscapeFn e) {
            return new ILeiView() {
                @Override
                public void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
                    r.render(graphics, mc, bx, by, mouseX, mouseY);
                }

                @Override
                public boolean mouseClicked(double mx, double my, int button, int bx, int by) {
                    return c.click(mx, my, button, bx, by);
                }

                @Override
                public Boolean mouseScrolled(double deltaY, boolean ctrl) {
                    return s.scroll(deltaY, ctrl);
                }

                @Override
                public boolean escape() {
                    return e.escape();
                }
            };
        }
    }

    /**
     * One static table filled by register; registering a view again replaces its earlier handler.
     */
    private static final Map<LeiView, ILeiView> VIEWS = new EnumMap<>(LeiView.class);

    private LeiViewRegistry() {}

    public static void register(LeiView view, ILeiView adapter) {
        VIEWS.put(view, adapter);
    }

    public static ILeiView get(LeiView view) {
        return VIEWS.get(view);
    }

    /**
     * Matches EscapeFn's shape so a view can use it as its Esc handler: it pops one stack level
     * and always reports Esc as consumed.
     */
    public static boolean popEscape() {
        LeiViewStack.pop();
        return true;
    }
}
