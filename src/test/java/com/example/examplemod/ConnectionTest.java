/*
 * Checks that a login with another version of the mod channel is refused: a bare frame link sends
 * a hand-built login, the test thread runs server work until the first reply, and the reason and
 * the player count are checked.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.FrameLink;

import org.junit.jupiter.api.Test;

class ConnectionTest {

    @Test
    void aClientWithAnotherModChannelVersionIsRefused() throws Exception {
        try (TestWorld world = new TestWorld()) {
            CompletableFuture<String> answer = new CompletableFuture<>();
            FrameLink link = new FrameLink(new Socket("127.0.0.1", world.port()));
            // The future gets the disconnect frame's text, or the type name of any other frame
            // that comes first, so an unexpected reply fails the contents check instead of passing
            // it.
            link.startReading("old client", (type, in) ->
                answer.complete(type == FrameLink.Type.DISCONNECT ? in.m_130277_() : type.name()), () -> { });
            link.send(FrameLink.Type.LOGIN, out -> {
                out.m_130070_("Oldie");
                out.m_130130_(1);
                out.m_130070_("examplemod_marketplace:main");
                out.m_130070_("1.2.0");
            });
            // The server advances only when this thread runs its pending work.
            while (!answer.isDone()) {
                world.server.processPendingWork();
                Thread.onSpinWait();
            }
            String reason = answer.get(1, TimeUnit.SECONDS);
            assertTrue(reason.contains("examplemod_marketplace:main") && reason.contains("1.2.0"), reason);
            assertEquals(0, world.server.m_6846_().m_11309_());
        }
    }
}
