// Stand-in for net.minecraftforge.client.event.ScreenEvent, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

/** Events about a screen, posted on MinecraftForge.EVENT_BUS. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** A screen was initialised; listeners may add widgets to it. */
    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) {
            super(screen);
        }

        public void addListener(GuiEventListener listener) {
            getScreen().addEventWidget(listener);
        }

        /** Posted after the screen's own init. */
        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }
}
