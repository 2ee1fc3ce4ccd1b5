/*
 * Unit tests drive a TradeSession directly, with no server, through its states: a buyer joins,
 * each side locks or unlocks its offer, and then the lister declines or accepts, or a coinflip is
 * asked and accepted. Each test builds a fresh session and checks both the boolean each call
 * returns and the SessionState it leaves.
 */
package com.example.examplemod.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.trade.TradeSession.SessionState;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class TradeSessionTest {

    @Test
    void locksLeadToBothLockedAndThreeDeclinesEndTheSession() {
        UUID lister = UUID.randomUUID();
        UUID buyer = UUID.randomUUID();
        TradeSession session = new TradeSession(UUID.randomUUID(), lister, "Lister");
        assertFalse(session.joinBuyer(lister, "Lister"), "no one joins their own listing");
        assertTrue(session.joinBuyer(buyer, "Buyer"));
        assertEquals(SessionState.NEGOTIATING, session.getState());

        // Locking is refused while the lister's offer is empty, so both offers get items before
        // the loop locks.
        assertFalse(session.lockOffer(lister), "an empty offer cannot be locked");
        session.getListerOffer().addItem(new ItemStack(Items.DIAMOND, 3));
        session.getJoinerOffer().addItem(new ItemStack(Items.f_42416_, 9));
        // Each pass locks both sides and checks that the buyer can neither unlock nor decline in
        // BOTH_LOCKED, then the lister declines. The next pass must be able to lock again, so the
        // first two declines reopen negotiation, and the third ends the session with DECLINED_MAX.
        for (int decline = 1; decline <= 3; decline++) {
            assertTrue(session.lockOffer(lister));
            assertEquals(SessionState.LISTER_LOCKED, session.getState());
            assertTrue(session.lockOffer(buyer));
            assertEquals(SessionState.BOTH_LOCKED, session.getState());
            assertFalse(session.unlockOffer(buyer), "nobody unlocks once both are locked");
            assertFalse(session.decline(buyer), "only the lister declines");
            session.decline(lister);
        }
        assertEquals(SessionState.TERMINATED, session.getState());
        assertEquals(TradeSession.CloseReason.DECLINED_MAX, session.getCloseReason());
    }

    @Test
    void unlockReopensNegotiationAndAcceptCompletes() {
        UUID lister = UUID.randomUUID();
        UUID buyer = UUID.randomUUID();
        TradeSession session = new TradeSession(UUID.randomUUID(), lister, "Lister");
        session.joinBuyer(buyer, "Buyer");
        session.getListerOffer().addItem(new ItemStack(Items.DIAMOND, 1));
        session.getJoinerOffer().addItem(new ItemStack(Items.DIAMOND, 1));
        // Only the buyer locks here, so the state is JOINER_LOCKED rather than BOTH_LOCKED.
        session.lockOffer(buyer);
        assertEquals(SessionState.JOINER_LOCKED, session.getState());
        assertTrue(session.unlockOffer(buyer));
        assertEquals(SessionState.NEGOTIATING, session.getState());
        assertFalse(session.acceptTrade(lister), "accept needs both offers locked");
        session.lockOffer(buyer);
        session.lockOffer(lister);
        // Once both offers are locked again, only the lister's accept succeeds, and it completes
        // the trade.
        assertFalse(session.acceptTrade(buyer));
        assertTrue(session.acceptTrade(lister));
        assertEquals(SessionState.COMPLETED, session.getState());
    }

    @Test
    void noOneUnlocksOnceACoinflipIsAsked() {
        UUID lister = UUID.randomUUID();
        UUID buyer = UUID.randomUUID();
        TradeSession session = new TradeSession(UUID.randomUUID(), lister, "Lister");
        session.joinBuyer(buyer, "Buyer");
        session.getListerOffer().addItem(new ItemStack(Items.DIAMOND, 1));
        session.getJoinerOffer().addItem(new ItemStack(Items.DIAMOND, 1));
        session.lockOffer(lister);
        session.lockOffer(buyer);
        // After the lister asks for a flip, the lister can no longer unlock; after the buyer
        // accepts, the buyer cannot either, and the joiner's offer stays locked in
        // COINFLIP_CONFIRMED.
        session.requestCoinflip(lister);
        assertFalse(session.unlockOffer(lister));
        session.acceptCoinflip(buyer);
        assertFalse(session.unlockOffer(buyer));
        assertEquals(SessionState.COINFLIP_CONFIRMED, session.getState());
        assertTrue(session.getJoinerOffer().isLocked());
    }
}
