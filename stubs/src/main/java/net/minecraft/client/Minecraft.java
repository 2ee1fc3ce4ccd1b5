// Stand-in for net.minecraft.client.Minecraft, written from the mod's calls.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

/**
 * The one client: its player, level and current screen. Input arrives through the plain-named
 * methods below as a person gives it and goes to the current screen; work from other threads is
 * queued until the client thread runs it.
 */
public class Minecraft implements Executor {
    private static volatile Minecraft instance;
    private static volatile boolean shiftDown;

    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** gameMode */
    public MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode();
    private final Window window;
    private ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread = Thread.currentThread();

    public Minecraft(int guiWidth, int guiHeight) {
        this.window = new Window(guiWidth, guiHeight);
        instance = this;
    }

    /** The link to the server; null before login. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** setScreen: the old screen is removed, the new one (null = none) is initialised with the GUI size. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        f_91080_ = screen;
        if (old != null && old != screen) {
            old.m_7861_();
        }
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    public static void setShiftDown(boolean down) {
        shiftDown = down;
    }

    public static boolean isShiftDown() {
        return shiftDown;
    }

    public boolean mouseClicked(double x, double y, int button) {
        return f_91080_ != null && f_91080_.m_6375_(x, y, button);
    }

    public boolean mouseReleased(double x, double y, int button) {
        return f_91080_ != null && f_91080_.m_6348_(x, y, button);
    }

    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        return f_91080_ != null && f_91080_.m_7979_(x, y, button, dragX, dragY);
    }

    public boolean mouseScrolled(double x, double y, double delta) {
        return f_91080_ != null && f_91080_.m_6050_(x, y, delta);
    }

    /** A key press with its GLFW code; the shift flag becomes the shift modifier (1). */
    public boolean keyPressed(int keyCode) {
        return f_91080_ != null && f_91080_.m_7933_(keyCode, 0, shiftDown ? 1 : 0);
    }

    public boolean charTyped(char c) {
        return f_91080_ != null && f_91080_.m_5534_(c, 0);
    }

    /** Renders the current screen once into a recording GuiGraphics. */
    public GuiGraphics renderFrame(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, mouseX, mouseY, 0.0F);
        }
        return graphics;
    }

    /** Runs the task now on the client thread, else queues it for runTasks. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks (on the client thread). */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void setClientThread(Thread thread) {
        this.clientThread = thread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }
}
