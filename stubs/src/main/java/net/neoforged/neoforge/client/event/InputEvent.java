// Stand-in for NeoForge's InputEvent: game-bus events for raw mouse input in the world (no screen).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {
    }

    /** A mouse button pressed or released: GLFW button, action (GLFW_PRESS / GLFW_RELEASE) and modifier bits. */
    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;
        private final int modifiers;

        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getButton() { return button; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }

        /** Before the game handles the button; cancelling keeps it from the game. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action, int modifiers) { super(button, action, modifiers); }
        }
    }

    /** The mouse wheel turned while no screen is open; cancelling keeps it from the game (hotbar). */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        /**
         * Vertical delta only; NeoForge's event also has horizontal delta, mouse position and
         * button states.
         */
        public MouseScrollingEvent(double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }
}
