// Stand-in for NeoForge's ScreenEvent: game-bus events around a screen's init, render, input and closing.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() { return screen; }

    /** Around a screen's init (when it is opened or resized). */
    public abstract static class Init extends ScreenEvent {
        /**
         * No widget list, unlike NeoForge, where Init events can add and remove widgets.
         */
        protected Init(Screen screen) { super(screen); }

        /** After the screen's init. */
        public static class Post extends Init {
            public Post(Screen screen) { super(screen); }
        }
    }

    /** Around a screen's render in a frame; the mouse position in GUI pixels. */
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        private final int mouseX;
        private final int mouseY;

        /**
         * No partial tick, unlike NeoForge's event.
         */
        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public GuiGraphics getGuiGraphics() { return guiGraphics; }
        public int getMouseX() { return mouseX; }
        public int getMouseY() { return mouseY; }

        /** Before the screen renders; cancelling skips the screen's render. */
        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
                super(screen, guiGraphics, mouseX, mouseY);
            }
        }

        /** After the screen rendered. */
        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
                super(screen, guiGraphics, mouseX, mouseY);
            }
        }
    }

    /** When the screen is closed (replaced or removed). */
    public static class Closing extends ScreenEvent {
        public Closing(Screen screen) { super(screen); }
    }

    /** Mouse input on a screen, at a position in GUI pixels. */
    public abstract static class MouseInput extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;

        protected MouseInput(Screen screen, double mouseX, double mouseY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }

    public abstract static class MouseButtonPressed extends MouseInput {
        private final int button;

        protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
            super(screen, mouseX, mouseY);
            this.button = button;
        }

        public int getButton() { return button; }

        /** Before the screen handles the press; cancelling keeps it from the screen. */
        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }
    }

    public abstract static class MouseButtonReleased extends MouseInput {

        /**
         * The button is ignored, unlike NeoForge, whose event keeps it for getButton.
         */
        protected MouseButtonReleased(Screen screen, double mouseX, double mouseY, int button) {
            super(screen, mouseX, mouseY);
        }

        /** Before the screen handles the release; cancelling keeps it from the screen. */
        public static class Pre extends MouseButtonReleased implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }
    }

    public abstract static class MouseDragged extends MouseInput {
        /**
         * No button or drag deltas, unlike NeoForge's event.
         */
        protected MouseDragged(Screen screen, double mouseX, double mouseY) {
            super(screen, mouseX, mouseY);
        }

        /** Before the screen handles the drag; cancelling keeps it from the screen. */
        public static class Pre extends MouseDragged implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY) { super(screen, mouseX, mouseY); }
        }
    }

    public abstract static class MouseScrolled extends MouseInput {
        private final double scrollDeltaY;

        /**
         * Only the vertical delta; NeoForge also carries the horizontal one.
         */
        protected MouseScrolled(Screen screen, double mouseX, double mouseY, double scrollDeltaY) {
            super(screen, mouseX, mouseY);
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() { return scrollDeltaY; }

        /** Before the screen handles the scroll; cancelling keeps it from the screen. */
        public static class Pre extends MouseScrolled implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, double scrollDeltaY) {
                super(screen, mouseX, mouseY, scrollDeltaY);
            }
        }
    }

    /** A key pressed while the screen is open (a GLFW key code). */
    public abstract static class KeyPressed extends ScreenEvent {
        private final int keyCode;

        /**
         * No scan code or modifiers, unlike NeoForge's event.
         */
        protected KeyPressed(Screen screen, int keyCode) {
            super(screen);
            this.keyCode = keyCode;
        }

        public int getKeyCode() { return keyCode; }

        /** Before the screen handles the key; cancelling keeps it from the screen. */
        public static class Pre extends KeyPressed implements ICancellableEvent {
            public Pre(Screen screen, int keyCode) { super(screen, keyCode); }
        }
    }

    /** A character typed while the screen is open. */
    public abstract static class CharacterTyped extends ScreenEvent {
        private final char codePoint;

        protected CharacterTyped(Screen screen, char codePoint) {
            super(screen);
            this.codePoint = codePoint;
        }

        public char getCodePoint() { return codePoint; }

        /** Before the screen handles the character; cancelling keeps it from the screen. */
        public static class Pre extends CharacterTyped implements ICancellableEvent {
            public Pre(Screen screen, char codePoint) { super(screen, codePoint); }
        }
    }
}
