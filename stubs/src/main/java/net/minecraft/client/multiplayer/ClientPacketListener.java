// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener, written from the mod's calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FrameLink;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;

import java.io.IOException;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client's end of its link to the server: logs in, hands every frame to the client thread
 * (player, mod messages, chat, inventory, opened menus) and sends commands, mod messages, slot
 * clicks and closed menus.
 */
public class ClientPacketListener implements Connection {
    private final Minecraft minecraft;
    private final FrameLink link;
    private final AtomicInteger pings = new AtomicInteger();
    private final AtomicInteger sent = new AtomicInteger();
    private volatile int lastPong;
    private volatile boolean loggedIn;
    private volatile String disconnectReason;

    private ClientPacketListener(Minecraft minecraft, FrameLink link) {
        this.minecraft = minecraft;
        this.link = link;
    }

    /** Connects to host:port and asks to log in as name; the answer arrives on the client thread. */
    public static ClientPacketListener connect(Minecraft minecraft, String host, int port, String name) throws IOException {
        // In the game, the connect screen opens the connection and a separate handshake listener
        // handles login, creating this listener only afterwards; here this class connects and logs
        // in itself.
        ClientPacketListener listener = new ClientPacketListener(minecraft, new FrameLink(new Socket(host, port)));
        listener.link.startReading("Client connection",
            (type, body) -> minecraft.execute(() -> listener.handle(type, body)),
            () -> minecraft.execute(listener::onClosed));
        listener.link.send(FrameLink.Type.LOGIN, out -> {
            out.m_130070_(name);
            NetworkRegistry.writeVersions(out);
        });
        return listener;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** Why the link ended (null while it is open). */
    public String getDisconnectReason() {
        return disconnectReason;
    }

    public boolean isOpen() {
        return disconnectReason == null;
    }

    private void handle(FrameLink.Type type, FriendlyByteBuf in) {
        switch (type) {
            case LOGIN_OK -> {
                UUID id = in.m_130259_();
                String name = in.m_130277_();
                String refusal = NetworkRegistry.checkVersions(NetworkRegistry.readVersions(in), false);
                if (refusal != null) {
                    disconnectReason = refusal;
                    link.close();
                    return;
                }
                minecraft.f_91073_ = new ClientLevel();
                minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, new GameProfile(id, name));
                minecraft.setConnection(this);
                NetworkRegistry.clientConnection = this;
                loggedIn = true;
            }
            // The game also closes the link and shows a disconnected screen with the reason; here
            // the reason is only stored, which makes isOpen turn false.
            case DISCONNECT -> disconnectReason = in.m_130277_();
            case MOD -> FrameLink.dispatchMod(in, new NetworkEvent.Context(null, minecraft));
            // The game passes system chat to its chat listener, which adds it to the chat window
            // or action bar; here it goes to the player's message method, which prints it.
            case SYSTEM_MESSAGE -> minecraft.f_91074_.m_5661_(Component.m_237113_(in.m_130277_()), in.readBoolean());
            case INVENTORY -> applyInventory(in);
            case OPEN_MENU -> {
                int containerId = in.m_130242_();
                MenuType<?> menuType = ForgeRegistries.MENU_TYPES.getValue(new ResourceLocation(in.m_130277_()));
                Component title = Component.m_237113_(in.m_130277_());
                if (menuType != null) {
                    MenuScreens.create(menuType, minecraft, containerId, title);
                }
            }
            case RESPAWN -> {
                minecraft.m_91152_(null);
                minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, minecraft.f_91074_.m_36316_());
            }
            case PONG -> lastPong = in.m_130242_();
            default -> { }
        }
    }

    private void applyInventory(FriendlyByteBuf in) {
        LocalPlayer player = minecraft.f_91074_;
        int containerId = in.m_130242_();
        ItemStack carried = in.m_130267_();
        Inventory inventory = player.m_150109_();
        for (int i = 0, n = in.m_130242_(); i < n; i++) {
            inventory.m_6836_(i, in.m_130267_());
        }
        AbstractContainerMenu menu = player.f_36096_;
        for (int i = 0, n = in.m_130242_(); i < n; i++) {
            ItemStack stack = in.m_130267_();
            if (menu.containerId == containerId && i < menu.f_38839_.size()) {
                menu.f_38839_.get(i).m_5852_(stack);
            }
        }
        menu.m_142503_(carried);
    }

    private void onClosed() {
        if (disconnectReason == null) {
            disconnectReason = "Connection lost";
        }
        loggedIn = false;
        if (NetworkRegistry.clientConnection == this) {
            NetworkRegistry.clientConnection = null;
        }
    }

    /** Sends a command line typed by the player (without the slash). */
    public void sendCommand(String line) {
        send(FrameLink.Type.COMMAND, out -> out.m_130070_(line));
    }

    public void sendClick(int containerId, int slotId, int button, ClickType clickType) {
        send(FrameLink.Type.CLICK, out -> {
            out.m_130130_(containerId);
            out.writeInt(slotId);
            out.m_130130_(button);
            out.m_130068_(clickType);
        });
    }

    public void sendCloseMenu(int containerId) {
        send(FrameLink.Type.CLOSE_MENU, out -> out.m_130130_(containerId));
    }

    /** Asks the server to answer once everything sent before is handled; returns the number to wait for. */
    public int ping() {
        int n = pings.incrementAndGet();
        link.send(FrameLink.Type.PING, out -> out.m_130130_(n));
        return n;
    }

    /** The number of the last answered ping. */
    public int lastPong() {
        return lastPong;
    }

    /** How many frames this client has sent besides pings. */
    public int sentCount() {
        return sent.get();
    }

    public void disconnect() {
        link.close();
    }

    @Override
    public void sendModMessage(ResourceLocation channel, int id, byte[] payload) {
        sent.incrementAndGet();
        link.sendMod(channel, id, payload);
    }

    private void send(FrameLink.Type type, java.util.function.Consumer<FriendlyByteBuf> body) {
        sent.incrementAndGet();
        link.send(type, body);
    }
}
