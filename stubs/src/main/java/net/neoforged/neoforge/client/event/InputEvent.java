// Stand-in for NeoForge's raw input events (mouse buttons, scrolling, keys).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /**
     * Only the vertical delta is kept here. NeoForge's event also carries the horizontal delta,
     * the cursor position and the button states.
     */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double deltaY;

        public MouseScrollingEvent(double deltaY) {
            this.deltaY = deltaY;
        }

        public double getScrollDeltaY() { return deltaY; }
    }

    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() { return button; }

        public int getAction() { return action; }

        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action) { super(button, action); }
        }

        public static class Post extends MouseButton {
            public Post(int button, int action) { super(button, action); }
        }
    }

    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() { return key; }

        public int getAction() { return action; }
    }
}
