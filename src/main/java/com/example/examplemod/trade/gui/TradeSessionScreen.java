/*
 * Each frame re-reads the cached session, starts the coin animation or the closing timers when the
 * state calls for it, then redraws every panel while rebuilding the lists of button and slot hit
 * boxes. Clicks, scrolls and typed keys act on those lists and on chatInput, and every trade
 * action leaves as a packet to the server. The screen tells TradeSessionClientCache when it opens
 * and when it goes away, and on going away clears the cache for a session it finished itself.
 */
package com.example.examplemod.trade.gui;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.client.TradeSessionClientCache;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestMarketInventoryC2S;
import com.example.examplemod.trade.CoinFlipOverlayState;
import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.network.AcceptCoinflipC2S;
import com.example.examplemod.trade.network.AcceptTradeC2S;
import com.example.examplemod.trade.network.ChooseCoinflipSideC2S;
import com.example.examplemod.trade.network.DeclineCoinflipC2S;
import com.example.examplemod.trade.network.DeclineTradeC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.KickBuyerFromTradeC2S;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.RequestCoinflipC2S;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeChatSendC2S;
import com.example.examplemod.trade.network.WithdrawFromOfferC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Trade session screen. Shows the session held by TradeSessionClientCache (re-read every frame,
 * since the cache replaces it on every sync) and sends every trade action as its packet. The
 * server decides; this screen only offers what the current state allows.
 *
 * Buttons are drawn by hand (filled rectangles with the label centred inside) and their hit boxes
 * are collected while drawing, so a click tests exactly what the last frame showed.
 */
public class TradeSessionScreen extends Screen {

    /**
     * The panel has a fixed size; it is centred with its corner clamped at 0, so on a smaller
     * screen it runs past the right or bottom edge instead of shrinking.
     */
    private static final int PANEL_W = 400;
    private static final int PANEL_H = 226;
    private static final int SLOT = 18;
    /**
     * COLS sets the width of both offer grids and of the source grid, and is used in the scroll
     * arithmetic.
     */
    private static final int COLS = 9;
    /**
     * Two visible rows give 18 cells per offer grid; longer offers are reached by scrolling whole
     * rows.
     */
    private static final int OFFER_ROWS = 2;
    private static final int BTN_H = 14;
    private static final int CHAT_LINES = 5;
    /**
     * Typed characters past this length are swallowed without being added.
     */
    private static final int CHAT_MAX = 200;
    /**
     * How long the trade-complete and coin-flip result views stay before the screen closes itself.
     * The server closes these sessions without a CLOSED update (3 s after the flip result).
     */
    private static final long FINISH_MS = 3000;

    /**
     * Kinds tell clickSlot which packet a slot click sends; -1 marks a slot that is drawn but
     * never recorded as clickable.
     */
    private static final int KIND_OWN_OFFER = 0;
    private static final int KIND_PLAYER_INV = 1;
    private static final int KIND_MARKET_INV = 2;

    /**
     * Picks the grid renderSource draws; slots on the THEIRS tab are drawn with kind -1 and are
     * view only.
     */
    private enum SourceTab { INVENTORY, MARKET, THEIRS }

    /** A button as drawn in the last frame; a null action means disabled. */
    private record Btn(String label, int x, int y, int w, int h, Runnable action) {
        boolean hit(double mx, double my) {
            // A disabled button never hits, so a click on it falls through to the slots and then
            // to the superclass.
            return action != null && mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** A clickable item slot as drawn in the last frame. */
    private record SlotHit(int x, int y, int kind, int index, int count) {}

    private final Player player;
    private final CoinFlipAnimWidget coinAnim = new CoinFlipAnimWidget();
    /**
     * Both lists are rebuilt in draw order every frame and searched front to back on a click, so
     * the first matching entry wins.
     */
    private final List<Btn> buttons = new ArrayList<>();
    private final List<SlotHit> slots = new ArrayList<>();

    private SourceTab sourceTab = SourceTab.INVENTORY;
    private String chatInput = "";
    /**
     * Scroll offsets count rows, not items, and are clamped again on every frame and every wheel
     * step.
     */
    private int ownScroll = 0;
    private int oppScroll = 0;
    /**
     * Set by drawSlot for the stack under the mouse and drawn after every panel so its tooltip
     * lies on top; it is reset at the start of each frame.
     */
    private ItemStack hoveredStack = ItemStack.f_41583_;

    // Panel geometry, set in m_7856_
    private int px;
    private int py;

    /** Session whose flip animation was already started (once per session). */
    private UUID animSessionId = null;
    /** Start of the trade-complete countdown, 0 if none. */
    private long completeAt = 0;
    /** Start of the coin-flip result display, 0 if none. */
    private long resultAt = 0;
    /**
     * Session this screen is ending on its own (completed, flip resolved, buyer left). The cache is
     * cleared for it when the screen is removed, because no CLOSED update will come.
     */
    private UUID finishingId = null;

    public TradeSessionScreen(Player player) {
        super(Component.m_237113_("Trade Session"));
        this.player = player;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Example: a 380 px wide screen gives (380-400)/2 = -10, clamped to 0.
        this.px = Math.max(0, (f_96543_ - PANEL_W) / 2);
        this.py = Math.max(0, (f_96544_ - PANEL_H) / 2);

        // Without this every NEGOTIATING update would open a fresh screen over this one.
        TradeSessionClientCache.setSessionScreenOpen(true);
        // A RequestMarketInventoryC2S is sent every time this method runs.
        NetworkHandler.sendToServer(new RequestMarketInventoryC2S());

        // The cache skips the countdown when the screen was not showing at the transition.
        SyncTradeSessionS2C.SessionData s = TradeSessionClientCache.getCurrentSession();
        if (s != null && s.state == SessionState.COMPLETED) {
            startTradeCompleteCountdown();
        }
    }

    @Override
    public void m_7861_() {
        // The open flag is dropped first so later session updates are handled as if no screen were
        // showing.
        TradeSessionClientCache.setSessionScreenOpen(false);
        if (finishingId != null) {
            SyncTradeSessionS2C.SessionData s = TradeSessionClientCache.getCurrentSession();
            // The cache is cleared only when it still holds the session this screen finished, so a
            // newer session that has already arrived is kept.
            if (s != null && s.sessionId.equals(finishingId)) {
                TradeSessionClientCache.clear();
            }
        }
        super.m_7861_();
    }

    /**
     * Called by the cache when the session turns COMPLETED: show the result briefly, then close.
     */
    public void startTradeCompleteCountdown() {
        // Repeated calls keep the first start time, so further syncs in the COMPLETED state do not
        // restart the countdown.
        if (completeAt != 0) return;
        completeAt = System.currentTimeMillis();
        SyncTradeSessionS2C.SessionData s = TradeSessionClientCache.getCurrentSession();
        // Recording the id lets the cache be cleared for this session when the screen goes away.
        if (s != null) finishingId = s.sessionId;
    }

    @Override
    public boolean m_7043_() {
        // The coin flip resolves after a delay in server ticks; a pause screen would stop it in single player.
        return false;
    }

    // ==================== RENDER ====================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        SyncTradeSessionS2C.SessionData s = TradeSessionClientCache.getCurrentSession();
        long now = System.currentTimeMillis();

        if (s != null) {
            SyncTradeSessionS2C.CoinFlipOverlayData ov = s.coinFlipOverlay;
            // The animation starts once per session id and only when the overlay is ACTIVE with a
            // known side; Face.valueOf maps by constant name, so a side name without a matching
            // Face would throw.
            if (ov != null && ov.status == CoinFlipOverlayState.Status.ACTIVE && ov.resultSide != null
                    && !s.sessionId.equals(animSessionId)) {
                animSessionId = s.sessionId;
                coinAnim.start(CoinFlipAnimWidget.Face.valueOf(ov.resultSide.name()));
            }
            // resultAt is set only after the coin has stopped, so the three-second result view
            // begins when the animation ends, not when the result arrives.
            if (resultAt == 0 && isFlipResolved(s) && !coinAnim.isRunning()) {
                resultAt = now;
                finishingId = s.sessionId;
            }
        }
        // A trade-complete start takes precedence over a flip result. Example: completeAt 10000
        // and now 13000 gives 3000, which reaches FINISH_MS, so the screen closes before anything
        // is drawn.
        long finishStart = completeAt != 0 ? completeAt : resultAt;
        if (finishStart != 0 && now - finishStart >= FINISH_MS) {
            this.m_7379_();
            return;
        }

        this.m_280273_(g);
        // Clearing before drawing means a click can only hit something shown in the latest frame.
        buttons.clear();
        slots.clear();
        hoveredStack = ItemStack.f_41583_;
        renderPanelBg(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // With no session only the message and the Close button are drawn, so Close is the only
        // clickable control.
        if (s == null) {
            g.m_280137_(f_96547_, "No active trade session", px + PANEL_W / 2, py + PANEL_H / 2 - 10, 0xFFAAAAAA);
            addCloseButton(g, mouseX, mouseY);
            return;
        }

        // The finish box replaces the whole trade view, so only its own Close button can be
        // clicked while it shows.
        if (finishStart != 0) {
            renderFinishBox(g, s, now - finishStart, mouseX, mouseY);
            return;
        }

        renderHeader(g, s, mouseX, mouseY);
        renderOffers(g, s, mouseX, mouseY);
        renderChat(g, s, mouseX, mouseY);
        renderSource(g, s, mouseX, mouseY);
        renderActions(g, s, mouseX, mouseY);
        if (!hoveredStack.m_41619_()) {
            g.m_280153_(f_96547_, hoveredStack, mouseX, mouseY);
        }

        // The coin covers everything while it spins; nothing underneath can be clicked meanwhile.
        if (coinAnim.isRunning()) {
            buttons.clear();
            slots.clear();
            coinAnim.renderWithOverlay(g, f_96543_, f_96544_, mouseX, mouseY, partialTick);
        }
    }

    private void renderPanelBg(GuiGraphics g) {
        g.m_280509_(px + 2, py + 2, px + PANEL_W + 2, py + PANEL_H + 2, 0x60000000);
        g.m_280509_(px, py, px + PANEL_W, py + PANEL_H, 0xFF2A2F38);
        drawBorder(g, px, py, PANEL_W, PANEL_H, 0xFF404552);
        g.m_280509_(px + 1, py + 1, px + PANEL_W - 1, py + 2, 0x30FFFFFF);
    }

    private void renderHeader(GuiGraphics g, SyncTradeSessionS2C.SessionData s, int mouseX, int mouseY) {
        String opponent = TradeSessionClientCache.getOpponentName();
        // A null joinerId means nobody has joined the listing yet, and the decline counter is
        // hidden until someone does.
        String title = s.joinerId == null ? "Your listing - waiting for a buyer" : "Trading with " + opponent;
        g.m_280056_(f_96547_, title, px + 8, py + 6, 0xFFFFFFFF, false);
        if (s.joinerId != null) {
            String declines = "Declines " + s.listerDeclineCount + "/" + s.maxDeclines;
            g.m_280056_(f_96547_, declines, px + PANEL_W - 8 - f_96547_.m_92895_(declines), py + 6, 0xFFAAAAAA, false);
        }

        // Status line, with the coin-flip prompts at its right end
        int y = py + 19;
        // Prompt buttons are placed from the right edge leftwards: each is drawn ending at right,
        // then right moves left by its width plus 4, so Decline or Tails ends up rightmost.
        int right = px + PANEL_W - 8;
        UUID me = player.m_20148_();
        SyncTradeSessionS2C.CoinFlipOverlayData ov = s.coinFlipOverlay;
        String status = statusText(s, opponent);
        // Only the player who did not ask for the flip gets the Accept and Decline buttons; the
        // requester just sees the waiting text.
        if (s.state == SessionState.COINFLIP_REQUESTED && !me.equals(s.coinflipRequesterId)) {
            right -= button(g, "Decline Flip", right - buttonW("Decline Flip"), y, 0xFFB71C1C,
                    () -> NetworkHandler.sendToServer(new DeclineCoinflipC2S()), mouseX, mouseY) + 4;
            button(g, "Accept Flip", right - buttonW("Accept Flip"), y, 0xFF1B5E20,
                    () -> NetworkHandler.sendToServer(new AcceptCoinflipC2S()), mouseX, mouseY);
        } else if (ov != null && ov.status == CoinFlipOverlayState.Status.CHOOSING && me.equals(ov.requestedTo)) {
            right -= button(g, "Tails", right - buttonW("Tails"), y, 0xFF3C82FF,
                    () -> NetworkHandler.sendToServer(new ChooseCoinflipSideC2S(CoinFlipOverlayState.CoinSide.TAILS)),
                    mouseX, mouseY) + 4;
            button(g, "Heads", right - buttonW("Heads"), y, 0xFF3C82FF,
                    () -> NetworkHandler.sendToServer(new ChooseCoinflipSideC2S(CoinFlipOverlayState.CoinSide.HEADS)),
                    mouseX, mouseY);
        }
        g.m_280056_(f_96547_, status, px + 8, y + 3, 0xFFFFD54F, false);
    }

    private String statusText(SyncTradeSessionS2C.SessionData s, String opponent) {
        boolean lister = TradeSessionClientCache.isLister();
        UUID me = player.m_20148_();
        SyncTradeSessionS2C.CoinFlipOverlayData ov = s.coinFlipOverlay;
        return switch (s.state) {
            case PREPARING -> "Add items to your offer while you wait.";
            case NEGOTIATING -> "Add items, then lock your offer.";
            // Both one-sided lock states share one text, chosen by whether this player's own offer
            // is the locked one.
            case LISTER_LOCKED, JOINER_LOCKED -> ownLocked(s)
                    ? "Offer locked - waiting for " + opponent + "."
                    : opponent + " locked their offer.";
            // Only the lister is prompted to accept, decline or flip, matching renderActions,
            // where only the lister gets Accept and Decline.
            case BOTH_LOCKED -> lister
                    ? "Both locked - accept, decline or flip."
                    : "Both locked - waiting for " + opponent + ".";
            case COINFLIP_REQUESTED -> me.equals(s.coinflipRequesterId)
                    ? "Coin flip asked - waiting for " + opponent + "..."
                    : "Coin flip requested:";
            case COINFLIP_CONFIRMED -> {
                // COINFLIP_CONFIRMED covers both choosing a side and the spin itself; the overlay
                // status tells the two apart.
                if (ov != null && ov.status == CoinFlipOverlayState.Status.CHOOSING) {
                    yield me.equals(ov.requestedTo) ? "Pick a side - match wins all:"
                            : "Waiting for " + opponent + " to pick a side...";
                }
                yield "Flipping the coin...";
            }
            case RESOLVING -> "Coin flip resolved.";
            case COMPLETED -> "Trade complete.";
            case TERMINATED, CLOSED -> "Trade ended.";
        };
    }

    private void renderOffers(GuiGraphics g, SyncTradeSessionS2C.SessionData s, int mouseX, int mouseY) {
        int x = px + 8;
        List<SyncTradeSessionS2C.OfferItem> own = TradeSessionClientCache.getOwnOffer();
        List<SyncTradeSessionS2C.OfferItem> opp = TradeSessionClientCache.getOpponentOffer();
        // Clamping every frame pulls the view back when a sync shrinks an offer. Example: scrolled
        // to row 2 and the offer drops to 10 items (2 rows), so the scroll becomes 0.
        ownScroll = clampScroll(ownScroll, own.size());
        oppScroll = clampScroll(oppScroll, opp.size());

        g.m_280056_(f_96547_, "Your offer", x, py + 36, 0xFFE6E6E6, false);
        // Only this player's own offer is drawn with a clickable kind; the opponent's grid is
        // passed false and drawn with -1.
        renderOfferGrid(g, own, ownScroll, x, py + 46, ownLocked(s), true, mouseX, mouseY);

        String oppTitle = s.joinerId == null ? "Buyer's offer" : TradeSessionClientCache.getOpponentName() + "'s offer";
        g.m_280056_(f_96547_, oppTitle, x, py + 86, 0xFFE6E6E6, false);
        // Each side's lock flag is chosen by role, so the lister sees the joiner's flag here and
        // the joiner sees the lister's.
        boolean oppLocked = TradeSessionClientCache.isLister() ? s.joinerOfferLocked : s.listerOfferLocked;
        renderOfferGrid(g, opp, oppScroll, x, py + 96, oppLocked, false, mouseX, mouseY);
    }

    private void renderOfferGrid(GuiGraphics g, List<SyncTradeSessionS2C.OfferItem> items, int scroll,
                                 int x, int y, boolean locked, boolean own, int mouseX, int mouseY) {
        int w = COLS * SLOT;
        int h = OFFER_ROWS * SLOT;
        drawBorder(g, x - 1, y - 1, w + 2, h + 2, locked ? 0xFF4CAF50 : 0xFF404552);
        for (int i = 0; i < COLS * OFFER_ROWS; i++) {
            // The index counts from the start of the whole offer list. Example: scroll 1 and cell
            // 0 give item 9, which is the index a withdraw click sends.
            int index = scroll * COLS + i;
            int sx = x + (i % COLS) * SLOT;
            int sy = y + (i / COLS) * SLOT;
            if (index < items.size()) {
                SyncTradeSessionS2C.OfferItem item = items.get(index);
                drawSlot(g, sx, sy, item.stack, item.count, own ? KIND_OWN_OFFER : -1, index, mouseX, mouseY);
            } else {
                // Empty cells are drawn for the background only; drawSlot returns before recording
                // them.
                drawSlot(g, sx, sy, ItemStack.f_41583_, 0, -1, index, mouseX, mouseY);
            }
        }
        g.m_280056_(f_96547_, locked ? "Locked" : "Open", x + w + 5, y + 2, locked ? 0xFF4CAF50 : 0xFF888888, false);
        // The hint appears only when the offer has more items than the 18 visible cells.
        if (items.size() > COLS * OFFER_ROWS) {
            g.m_280056_(f_96547_, "Scroll", x + w + 5, y + 22, 0xFF888888, false);
        }
    }

    private void renderChat(GuiGraphics g, SyncTradeSessionS2C.SessionData s, int mouseX, int mouseY) {
        int x = px + 8;
        int y = py + 138;
        int w = 214;
        // Five 10 px lines plus 2 px of padding give a 52 px high box.
        int h = CHAT_LINES * 10 + 2;
        g.m_280509_(x, y, x + w, y + h, 0xFF1E2229);
        drawBorder(g, x, y, w, h, 0xFF404552);

        List<TradeSessionClientCache.ChatMessage> history = TradeSessionClientCache.getChatHistory();
        // Only the last five messages are shown. Example: with 12 messages first is 7, so messages
        // 7 to 11 are drawn.
        int first = Math.max(0, history.size() - CHAT_LINES);
        for (int i = first; i < history.size(); i++) {
            TradeSessionClientCache.ChatMessage msg = history.get(i);
            String line = f_96547_.m_92834_(msg.senderName() + ": " + msg.message(), w - 6);
            g.m_280056_(f_96547_, line, x + 3, y + 2 + (i - first) * 10, 0xFFE6E6E6, false);
        }

        // Hand-made input field: every typed character goes here (the screen has no other field)
        int fy = y + h + 2;
        // The field is shortened by the Send button's width and a 4 px gap so both fit in the 214
        // px chat width.
        int fw = w - buttonW("Send") - 4;
        g.m_280509_(x, fy, x + fw, fy + BTN_H, 0xFF3E4552);
        drawBorder(g, x, fy, fw, BTN_H, 0xFF3C82FF);
        if (chatInput.isEmpty()) {
            g.m_280056_(f_96547_, "Type to chat...", x + 3, fy + 3, 0xFF888888, false);
        } else {
            String shown = chatInput + "_";
            // Leading characters are dropped until the text fits, so the end with the "_" cursor
            // stays in view; the length check stops before the cursor itself would be removed.
            while (shown.length() > 1 && f_96547_.m_92895_(shown) > fw - 6) {
                shown = shown.substring(1);
            }
            g.m_280056_(f_96547_, shown, x + 3, fy + 3, 0xFFFFFFFF, false);
        }
        // Send is drawn disabled for blank input or a CLOSED session, which matches the check in
        // the Enter key handler.
        boolean canSend = s.state != SessionState.CLOSED && !chatInput.isBlank();
        button(g, "Send", x + fw + 4, fy, 0xFF3C82FF, canSend ? this::sendChat : null, mouseX, mouseY);
    }

    private void renderSource(GuiGraphics g, SyncTradeSessionS2C.SessionData s, int mouseX, int mouseY) {
        // The source grid is right-aligned: px + 400 - 8 - 162 puts it at px + 230.
        int x = px + PANEL_W - 8 - COLS * SLOT;
        int tx = x;
        // Tab buttons sit left to right, each advancing by its returned width plus 3 px.
        tx += sourceTabButton(g, "Inventory", SourceTab.INVENTORY, tx, py + 34, mouseX, mouseY) + 3;
        tx += sourceTabButton(g, "Market", SourceTab.MARKET, tx, py + 34, mouseX, mouseY) + 3;
        sourceTabButton(g, "Theirs", SourceTab.THEIRS, tx, py + 34, mouseX, mouseY);

        int gy = py + 52;
        int hintY = py + 164;
        // Here canEdit only picks the hint text; clickSlot checks it again against the session
        // present at click time.
        boolean canEdit = canEditOffer(s);
        switch (sourceTab) {
            case INVENTORY -> {
                // Main rows (9..35) first, hotbar (0..8) last, as in the vanilla inventory
                for (int i = 0; i < 36; i++) {
                    // Example: display cells 0 to 26 show inventory slots 9 to 35, and cell 30
                    // shows hotbar slot 3, matching the vanilla layout.
                    int slot = i < 27 ? i + 9 : i - 27;
                    ItemStack stack = player.m_150109_().m_8020_(slot);
                    drawSlot(g, x + (i % COLS) * SLOT, gy + (i / COLS) * SLOT, stack, stack.m_41613_(),
                            KIND_PLAYER_INV, slot, mouseX, mouseY);
                }
                hint(g, x, hintY, canEdit ? "Click: offer the stack" : "Your offer can't change now");
                hint(g, x, hintY + 10, "Right-click: to Market Inv");
            }
            case MARKET -> {
                MarketInventoryCapability market = MarketInventoryCapability.getMarketInventory(player);
                if (market == null) {
                    hint(g, x, gy + 4, "Market inventory not loaded");
                } else {
                    // At most 54 slots, six rows of nine, are shown even if the market inventory
                    // has more.
                    for (int i = 0; i < Math.min(market.getSlots(), 54); i++) {
                        ItemStack stack = market.getStackInSlot(i);
                        drawSlot(g, x + (i % COLS) * SLOT, gy + (i / COLS) * SLOT, stack, stack.m_41613_(),
                                KIND_MARKET_INV, i, mouseX, mouseY);
                    }
                }
                hint(g, x, hintY, canEdit ? "Click: offer the stack" : "Your offer can't change now");
                hint(g, x, hintY + 10, "Right-click: offer one");
            }
            case THEIRS -> {
                List<ItemStack> theirs = TradeSessionClientCache.getOpponentMarketInventory();
                if (theirs.isEmpty()) {
                    hint(g, x, gy + 4, "Nothing to show");
                }
                for (int i = 0; i < Math.min(theirs.size(), 54); i++) {
                    ItemStack stack = theirs.get(i);
                    drawSlot(g, x + (i % COLS) * SLOT, gy + (i / COLS) * SLOT, stack, stack.m_41613_(),
                            -1, i, mouseX, mouseY);
                }
                hint(g, x, hintY, "Their Market Inv items");
                hint(g, x, hintY + 10, "(view only)");
            }
        }
        hint(g, x, hintY + 22, "Click own offer: take back");
        hint(g, x, hintY + 32, "(back to your Market Inv)");
    }

    private int sourceTabButton(GuiGraphics g, String label, SourceTab tab, int x, int y, int mouseX, int mouseY) {
        // Tab buttons are always enabled; the new tab is drawn from the next frame.
        return button(g, label, x, y, sourceTab == tab ? 0xFF3C82FF : 0xFF3A404C, () -> sourceTab = tab, mouseX, mouseY);
    }

    private void renderActions(GuiGraphics g, SyncTradeSessionS2C.SessionData s, int mouseX, int mouseY) {
        int x = px + 8;
        int y = py + PANEL_H - 18;
        boolean lister = TradeSessionClientCache.isLister();
        SessionState st = s.state;
        // These are the states in which an offer can still be locked or unlocked.
        boolean open = st == SessionState.NEGOTIATING || st == SessionState.LISTER_LOCKED
                || st == SessionState.JOINER_LOCKED;

        if (ownLocked(s)) {
            // Unlock is clickable only in the open states, so once BOTH_LOCKED is reached it is
            // shown disabled.
            x += button(g, "Unlock", x, y, 0xFF3C82FF, open ? () -> sendLock(false) : null, mouseX, mouseY) + 4;
        } else {
            // An empty offer cannot be locked.
            boolean canLock = open && !TradeSessionClientCache.getOwnOffer().isEmpty();
            x += button(g, "Lock", x, y, 0xFF3C82FF, canLock ? () -> sendLock(true) : null, mouseX, mouseY) + 4;
        }
        boolean bothLocked = st == SessionState.BOTH_LOCKED;
        // Only the lister gets Accept and Decline, and they work only when both offers are locked.
        if (lister) {
            x += button(g, "Accept", x, y, 0xFF1B5E20,
                    bothLocked ? () -> NetworkHandler.sendToServer(new AcceptTradeC2S()) : null, mouseX, mouseY) + 4;
            x += button(g, "Decline", x, y, 0xFFB71C1C,
                    bothLocked ? () -> NetworkHandler.sendToServer(new DeclineTradeC2S()) : null, mouseX, mouseY) + 4;
        }
        // A flip needs both offers locked and both holding at least one item.
        boolean canFlip = bothLocked && !s.listerOfferItems.isEmpty() && !s.joinerOfferItems.isEmpty();
        x += button(g, "Coin Flip", x, y, 0xFFCC8800,
                canFlip ? () -> NetworkHandler.sendToServer(new RequestCoinflipC2S()) : null, mouseX, mouseY) + 4;
        if (lister) {
            // Kicking needs a joiner and a state before the flip is confirmed.
            boolean canKick = s.joinerId != null && (open || bothLocked || st == SessionState.COINFLIP_REQUESTED);
            // Copied to a local so the packet carries the id of the session that was on screen
            // when the button was drawn.
            UUID sessionId = s.sessionId;
            x += button(g, "Kick Buyer", x, y, 0xFFB71C1C,
                    canKick ? () -> NetworkHandler.sendToServer(new KickBuyerFromTradeC2S(sessionId)) : null,
                    mouseX, mouseY) + 4;
        }
        button(g, "Leave", x, y, 0xFFB71C1C, canLeave(s) ? () -> leave(s, lister) : null, mouseX, mouseY);
        // Close is always enabled and sits at the bottom right, apart from the action row.
        addCloseButton(g, mouseX, mouseY);
    }

    private void addCloseButton(GuiGraphics g, int mouseX, int mouseY) {
        button(g, "Close", px + PANEL_W - 8 - buttonW("Close"), py + PANEL_H - 18, 0xFF3A404C,
                this::m_7379_, mouseX, mouseY);
    }

    /**
     * The trade-complete countdown or the coin-flip result, in place of the trade view.
     */
    private void renderFinishBox(GuiGraphics g, SyncTradeSessionS2C.SessionData s, long elapsed, int mouseX, int mouseY) {
        int w = 260;
        int h = 84;
        // The 260x84 box is centred inside the panel, not on the screen.
        int x = px + (PANEL_W - w) / 2;
        int y = py + (PANEL_H - h) / 2;
        int cx = x + w / 2;
        g.m_280509_(x, y, x + w, y + h, 0xFF1E2229);
        drawBorder(g, x, y, w, h, 0xFF404552);

        if (completeAt != 0) {
            g.m_280137_(f_96547_, "Trade complete!", cx, y + 10, 0xFF4CAF50);
            g.m_280137_(f_96547_, "Items delivered to your Market Inventory", cx, y + 24, 0xFFE6E6E6);
        } else {
            UUID me = player.m_20148_();
            SyncTradeSessionS2C.CoinFlipOverlayData ov = s.coinFlipOverlay;
            // The overlay's winner is used when present; otherwise a true coinflipResult counts as
            // a win for the lister and false as a win for the joiner.
            boolean iWon = ov != null && ov.resultWinner != null
                    ? ov.resultWinner.equals(me)
                    : s.coinflipResult != null && s.coinflipResult == TradeSessionClientCache.isLister();
            String opponent = TradeSessionClientCache.getOpponentName();
            g.m_280137_(f_96547_, iWon ? "You won the coin flip!" : opponent + " won the coin flip.", cx, y + 10,
                    iWon ? 0xFF4CAF50 : 0xFFF44336);
            if (ov != null && ov.resultSide != null) {
                g.m_280137_(f_96547_, "The coin landed on " + ov.resultSide.name(), cx, y + 24, 0xFFE6E6E6);
            }
            g.m_280137_(f_96547_, iWon ? "All items go to your Market Inventory" : "All items go to " + opponent,
                    cx, y + 36, 0xFFE6E6E6);
        }
        // Whole seconds rounded up, never below 1. Example: 1200 ms elapsed gives (1800+999)/1000
        // = 2, and 2950 ms gives 1.
        long left = Math.max(1, (FINISH_MS - elapsed + 999) / 1000);
        g.m_280137_(f_96547_, "Closing in " + left + "s", cx, y + 50, 0xFFAAAAAA);
        button(g, "Close", cx - buttonW("Close") / 2, y + h - BTN_H - 6, 0xFF3A404C, this::m_7379_, mouseX, mouseY);
    }

    // ==================== DRAW HELPERS ====================

    private int buttonW(String label) {
        // Text width plus 5 px of padding on each side.
        return f_96547_.m_92895_(label) + 10;
    }

    /**
     * Draws a button and records its hit box for the next click; returns its width.
     */
    private int button(GuiGraphics g, String label, int x, int y, int color, Runnable action, int mouseX, int mouseY) {
        int w = buttonW(label);
        // Only enabled buttons brighten under the mouse; disabled ones always use the grey fill.
        boolean hovered = action != null && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + BTN_H;
        int bg = action == null ? 0xFF616161 : (hovered ? brighten(color) : color);
        g.m_280509_(x, y, x + w, y + BTN_H, bg);
        drawBorder(g, x, y, w, BTN_H, 0xFF404552);
        g.m_280137_(f_96547_, label, x + w / 2, y + (BTN_H - 8) / 2, action == null ? 0xFFBDBDBD : 0xFFFFFFFF);
        // Disabled buttons are recorded too so the list mirrors the frame, but Btn.hit rejects
        // them.
        buttons.add(new Btn(label, x, y, w, BTN_H, action));
        return w;
    }

    private static int brighten(int color) {
        // Each channel gains 30, capped at 255, and alpha is forced opaque. Example: 0xFF3C82FF
        // becomes 0xFF5AA0FF, since 0x3C+30 = 0x5A, 0x82+30 = 0xA0 and 0xFF stays capped.
        int r = Math.min(255, ((color >> 16) & 0xFF) + 30);
        int gr = Math.min(255, ((color >> 8) & 0xFF) + 30);
        int b = Math.min(255, (color & 0xFF) + 30);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /**
     * Draws one slot (item plus its count) and records it as clickable when kind >= 0 and not empty.
     */
    private void drawSlot(GuiGraphics g, int x, int y, ItemStack stack, int count, int kind, int index,
                          int mouseX, int mouseY) {
        // Half-open bounds, so neighbouring slots never both count as hovered.
        boolean hovered = mouseX >= x && mouseX < x + SLOT && mouseY >= y && mouseY < y + SLOT;
        g.m_280509_(x, y, x + SLOT - 1, y + SLOT - 1, hovered ? 0xFF4A5060 : 0xFF1E2229);
        if (stack.m_41619_()) return;
        g.m_280480_(stack, x + 1, y + 1);
        if (count > 1) {
            // Counts of 1000 or more are shown in whole thousands: 1500 shows as "1k"; a count of
            // 1 shows no number.
            String text = count >= 1000 ? (count / 1000) + "k" : String.valueOf(count);
            // Lifted above the item so the number is not hidden under it
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
            g.m_280056_(f_96547_, text, x + SLOT - 1 - f_96547_.m_92895_(text), y + 9, 0xFFFFFFFF, true);
            g.m_280168_().m_85849_();
        }
        // Only non-empty slots set the tooltip stack or become clickable, because empty ones
        // returned earlier.
        if (hovered) hoveredStack = stack;
        if (kind >= 0) slots.add(new SlotHit(x, y, kind, index, count));
    }

    private void hint(GuiGraphics g, int x, int y, String text) {
        g.m_280056_(f_96547_, text, x, y, 0xFF888888, false);
    }

    /**
     * Four 1 px strips drawn just inside the given rectangle, so the border takes no room outside
     * it.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    // ==================== STATE HELPERS ====================

    private boolean ownLocked(SyncTradeSessionS2C.SessionData s) {
        // Role decides which lock flag is this player's own.
        return TradeSessionClientCache.isLister() ? s.listerOfferLocked : s.joinerOfferLocked;
    }

    /** Deposit and withdraw gate of the server: own offer unlocked, no lock/flip/end state. */
    private boolean canEditOffer(SyncTradeSessionS2C.SessionData s) {
        if (s == null || ownLocked(s)) return false;
        // A null session or this player's own locked offer means no editing; otherwise only the
        // preparing, negotiating and one-sided lock states allow it.
        return s.state == SessionState.PREPARING || s.state == SessionState.NEGOTIATING
                || s.state == SessionState.LISTER_LOCKED || s.state == SessionState.JOINER_LOCKED;
    }

    private boolean canLeave(SyncTradeSessionS2C.SessionData s) {
        // Leaving is refused once the flip resolves or the session has completed, ended or closed.
        if (s.state == SessionState.RESOLVING || s.state == SessionState.COMPLETED
                || s.state == SessionState.TERMINATED || s.state == SessionState.CLOSED) {
            return false;
        }
        // Once the side is picked the flip is already scheduled on the server
        SyncTradeSessionS2C.CoinFlipOverlayData ov = s.coinFlipOverlay;
        // An ACTIVE or RESULT overlay also blocks leaving, while a CHOOSING one still allows it.
        return ov == null || (ov.status != CoinFlipOverlayState.Status.ACTIVE
                && ov.status != CoinFlipOverlayState.Status.RESULT);
    }

    private static boolean isFlipResolved(SyncTradeSessionS2C.SessionData s) {
        // Any one of the three signals counts, so the result view starts even if an update carries
        // only some of them.
        return s.state == SessionState.RESOLVING || s.coinflipResult != null
                || (s.coinFlipOverlay != null && s.coinFlipOverlay.status == CoinFlipOverlayState.Status.RESULT);
    }

    private static int clampScroll(int scroll, int itemCount) {
        // Rows are rounded up and the top row is capped so the last full page stays visible.
        // Example: 20 items make 3 rows, so scroll is capped at 1; 5 items make 1 row, and 1-2 =
        // -1 is lifted to 0.
        int rows = (itemCount + COLS - 1) / COLS;
        return Math.max(0, Math.min(scroll, rows - OFFER_ROWS));
    }

    // ==================== ACTIONS ====================

    private void sendLock(boolean lock) {
        NetworkHandler.sendToServer(new LockOfferC2S(lock));
    }

    private void leave(SyncTradeSessionS2C.SessionData s, boolean lister) {
        NetworkHandler.sendToServer(new LeaveTradeC2S());
        if (!lister) {
            // A leaving buyer gets no CLOSED update: forget the session and close here.
            finishingId = s.sessionId;
            this.m_7379_();
        }
        // The lister's leave closes the session; the CLOSED update closes this screen.
    }

    private void sendChat() {
        // Input that is only whitespace is never sent and stays in the field.
        String message = chatInput.trim();
        if (message.isEmpty()) return;
        // The server echoes the line to both players, so nothing is appended locally.
        NetworkHandler.sendToServer(new TradeChatSendC2S(message));
        // Cleared only after a message has been sent.
        chatInput = "";
    }

    private void clickSlot(SlotHit hit, int button) {
        // The session is read again at click time, so a lock or state change after the last frame
        // is respected.
        SyncTradeSessionS2C.SessionData s = TradeSessionClientCache.getCurrentSession();
        boolean canEdit = canEditOffer(s);
        switch (hit.kind()) {
            case KIND_OWN_OFFER -> {
                if (canEdit) NetworkHandler.sendToServer(new WithdrawFromOfferC2S(hit.index()));
            }
            case KIND_PLAYER_INV -> {
                // Right-clicking an inventory slot sends it to the market inventory whether or not
                // the offer can be edited.
                if (button == 1) {
                    NetworkHandler.sendToServer(new DepositPlayerSlotToMarketC2S(hit.index()));
                } else if (canEdit) {
                    // A left click offers the whole count that was drawn in the last frame.
                    NetworkHandler.sendToServer(new DepositToOfferC2S(hit.index(), hit.count(), false));
                }
            }
            case KIND_MARKET_INV -> {
                if (canEdit) {
                    // Right-click offers one item, left-click the whole stack; the final true
                    // marks the market inventory as the source, where inventory clicks pass false.
                    NetworkHandler.sendToServer(new DepositToOfferC2S(hit.index(), button == 1 ? 1 : hit.count(), true));
                }
            }
            default -> { }
        }
    }

    // ==================== INPUT ====================

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons are tested before slots, so where the two overlap the button takes the click.
        for (Btn b : buttons) {
            if (b.hit(mouseX, mouseY)) {
                b.action().run();
                return true;
            }
        }
        for (SlotHit hit : slots) {
            if (mouseX >= hit.x() && mouseX < hit.x() + SLOT && mouseY >= hit.y() && mouseY < hit.y() + SLOT) {
                clickSlot(hit, button);
                return true;
            }
        }
        // A click that hits neither list goes to the superclass.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int x = px + 8;
        if (mouseX >= x && mouseX < x + COLS * SLOT) {
            // A positive delta moves up one row and anything else moves down one row.
            int step = delta > 0 ? -1 : 1;
            // These bounds match the grid positions in renderOffers, py + 46 for this player's own
            // offer and py + 96 for the opponent's.
            if (mouseY >= py + 46 && mouseY < py + 46 + OFFER_ROWS * SLOT) {
                ownScroll = clampScroll(ownScroll + step, TradeSessionClientCache.getOwnOffer().size());
                return true;
            }
            if (mouseY >= py + 96 && mouseY < py + 96 + OFFER_ROWS * SLOT) {
                oppScroll = clampScroll(oppScroll + step, TradeSessionClientCache.getOpponentOffer().size());
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // ESC only closes the screen; it does not leave the trade.
        if (keyCode == 256) {
            this.m_7379_();
            return true;
        }
        // Backspace
        if (keyCode == 259) {
            if (!chatInput.isEmpty()) {
                // Backspace is consumed even when there is nothing to delete.
                chatInput = chatInput.substring(0, chatInput.length() - 1);
            }
            return true;
        }
        // Enter - send
        if (keyCode == 257) {
            SyncTradeSessionS2C.SessionData s = TradeSessionClientCache.getCurrentSession();
            // Enter is consumed in every case but only sends when a session exists and is not
            // CLOSED.
            if (s != null && s.state != SessionState.CLOSED) {
                sendChat();
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Printable characters only; the section sign would let players send formatting codes.
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00A7'
                && TradeSessionClientCache.getCurrentSession() != null) {
            // Past CHAT_MAX the character is still consumed, just not added.
            if (chatInput.length() < CHAT_MAX) {
                chatInput += codePoint;
            }
            return true;
        }
        // Anything rejected here, including every character typed while no session exists, goes to
        // the superclass.
        return super.m_5534_(codePoint, modifiers);
    }
}
