// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl, written from the mod's calls.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.FrameLink;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;

import java.util.Arrays;
import java.util.Map;

/**
 * The server's end of one client's link: logs the player in (refusing mismatched mod channel
 * versions), runs what the client sends on the server thread, and sends the player's messages,
 * opened menus and inventory changes.
 */
public class ServerGamePacketListenerImpl implements Connection {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final FrameLink link;
    private ServerPlayer player;
    private byte[] lastInventory = new byte[0];

    public ServerGamePacketListenerImpl(MinecraftServer server, FrameLink link) {
        this.server = server;
        this.link = link;
        link.startReading("Server connection", (type, body) -> server.execute(() -> handle(type, body)),
            () -> server.execute(this::onClosed));
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    private void handle(FrameLink.Type type, FriendlyByteBuf in) {
        if (player == null && type != FrameLink.Type.LOGIN) {
            return;
        }
        switch (type) {
            case LOGIN -> login(in.m_130277_(), NetworkRegistry.readVersions(in));
            case COMMAND -> Commands.performCommand(player.createCommandSourceStack(), in.m_130277_());
            case MOD -> FrameLink.dispatchMod(in, new NetworkEvent.Context(player, server));
            case CLICK -> {
                int containerId = in.m_130242_();
                int slotId = in.readInt();
                int button = in.m_130242_();
                ClickType clickType = in.m_130066_(ClickType.class);
                if (player.f_36096_.containerId == containerId) {
                    player.f_36096_.clicked(slotId, button, clickType, player);
                }
            }
            case CLOSE_MENU -> {
                if (player.f_36096_.containerId == in.m_130242_()) {
                    player.closeContainer();
                }
            }
            case PING -> {
                int n = in.m_130242_();
                syncInventory();
                link.send(FrameLink.Type.PONG, out -> out.m_130130_(n));
            }
            default -> LOGGER.warn("Unexpected {} frame from a client", type);
        }
    }

    private void login(String name, Map<String, String> clientVersions) {
        if (player != null) {
            return;
        }
        String refusal = NetworkRegistry.checkVersions(clientVersions, true);
        if (refusal == null && !name.matches("[A-Za-z0-9_]{1,16}")) {
            refusal = "Invalid player name";
        }
        if (refusal != null) {
            String reason = refusal;
            LOGGER.info("Refused {}: {}", name, reason);
            link.send(FrameLink.Type.DISCONNECT, out -> out.m_130070_(reason));
            link.close();
            return;
        }
        // Every player gets the offline-mode UUID from the name; the real server in online mode
        // takes the id from session authentication.
        GameProfile profile = new GameProfile(PlayerList.offlineUUID(name), name);
        link.send(FrameLink.Type.LOGIN_OK, out -> {
            out.m_130077_(profile.getId());
            out.m_130070_(name);
            NetworkRegistry.writeVersions(out);
        });
        player = server.m_6846_().login(profile, this);
        LOGGER.info("{} joined the game", name);
    }

    public boolean isOpen() {
        return link.isOpen();
    }

    private void onClosed() {
        if (player != null && server.m_6846_().m_11314_().contains(player)) {
            LOGGER.info("{} left the game", player.m_36316_().getName());
            server.m_6846_().logout(player);
            player = null;
        }
    }

    /** Sends the player's inventory, carried stack and open menu when they changed since last sent. */
    public void syncInventory() {
        if (player == null) {
            return;
        }
        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf out = new FriendlyByteBuf(raw);
        AbstractContainerMenu menu = player.f_36096_;
        out.m_130130_(menu.containerId);
        out.m_130055_(menu.m_142621_());
        Inventory inventory = player.m_150109_();
        out.m_130130_(inventory.m_6643_());
        for (int i = 0; i < inventory.m_6643_(); i++) {
            out.m_130055_(inventory.m_8020_(i));
        }
        out.m_130130_(menu.f_38839_.size());
        for (Slot slot : menu.f_38839_) {
            out.m_130055_(slot.m_7993_());
        }
        byte[] snapshot = new byte[raw.readableBytes()];
        raw.readBytes(snapshot);
        // The whole snapshot goes out again when any byte differs, where the real game sends
        // per-slot updates from the menu's synchronizer.
        if (!Arrays.equals(snapshot, lastInventory)) {
            lastInventory = snapshot;
            link.send(FrameLink.Type.INVENTORY, body -> body.writeBytes(snapshot));
        }
    }

    /** Ends the link with a reason shown to the client. */
    public void disconnect(String reason) {
        link.send(FrameLink.Type.DISCONNECT, out -> out.m_130070_(reason));
        link.close();
    }

    @Override
    public void sendModMessage(ResourceLocation channel, int id, byte[] payload) {
        link.sendMod(channel, id, payload);
    }

    @Override
    public void sendSystemMessage(Component message, boolean actionBar) {
        link.send(FrameLink.Type.SYSTEM_MESSAGE, out -> {
            // Only the plain text is sent, so styling is lost; the real game sends the whole
            // Component.
            out.m_130070_(message.getString());
            out.writeBoolean(actionBar);
        });
    }

    @Override
    public void openMenu(int containerId, MenuType<?> type, Component title) {
        ResourceLocation typeId = ForgeRegistries.MENU_TYPES.getKey(type);
        if (typeId == null) {
            LOGGER.warn("Menu type {} is not registered; the client cannot open it", type);
            return;
        }
        link.send(FrameLink.Type.OPEN_MENU, out -> {
            out.m_130130_(containerId);
            out.m_130070_(typeId.toString());
            out.m_130070_(title.getString());
        });
    }

    @Override
    public void respawned(Player newPlayer) {
        player = (ServerPlayer) newPlayer;
        lastInventory = new byte[0];
        // The frame has an empty body, unlike the real respawn packet, which carries the dimension
        // to load.
        link.send(FrameLink.Type.RESPAWN, out -> { });
    }
}
