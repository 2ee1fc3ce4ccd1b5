// Stand-in for net.minecraft.client.gui.GuiGraphics, written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Records what a frame would draw instead of drawing it: text, fills, items, textures, tooltips and
 * widget bounds, each at its position after the pose, and whether the scissor clip hid it.
 */
public class GuiGraphics {
    /** One recorded drawing; x1,y1-x2,y2 is its box on screen, text its string, item id or texture. */
    public record Entry(String kind, int x1, int y1, int x2, int y2, int colour, String text, int count, boolean clipped) {
    }

    private record Rect(int x1, int y1, int x2, int y2) {
        Rect intersect(Rect o) {
            return new Rect(Math.max(x1, o.x1), Math.max(y1, o.y1), Math.min(x2, o.x2), Math.min(y2, o.y2));
        }

        boolean overlaps(int ax1, int ay1, int ax2, int ay2) {
            return ax1 < x2 && ax2 > x1 && ay1 < y2 && ay2 > y1;
        }
    }

    private static final int TEXT_HEIGHT = 9;
    private static final int ITEM_SIZE = 16;

    private final PoseStack pose = new PoseStack();
    private final Deque<Rect> scissors = new ArrayDeque<>();
    private final List<Entry> entries = new ArrayList<>();

    public List<Entry> entries() {
        return entries;
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill(x1, y1, x2, y2, argb) */
    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {
        record("fill", x1, y1, x2, y2, colour, "", 0);
    }

    /** drawString(font, text, x, y, colour, dropShadow); returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int colour, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        int width = font.m_92895_(text);
        record("text", x, y, x + width, y + TEXT_HEIGHT, colour, text, 0);
        return x + width + (dropShadow ? 1 : 0);
    }

    /** drawString with shadow */
    public int m_280488_(Font font, String text, int x, int y, int colour) {
        return m_280056_(font, text, x, y, colour, true);
    }

    /** drawString(Component) */
    public int m_280614_(Font font, Component text, int x, int y, int colour, boolean dropShadow) {
        return m_280056_(font, text.getString(), x, y, colour, dropShadow);
    }

    /** drawCenteredString(String): centred on x, with shadow. */
    public void m_280137_(Font font, String text, int x, int y, int colour) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, colour, true);
    }

    /** drawCenteredString(Component) */
    public void m_280653_(Font font, Component text, int x, int y, int colour) {
        m_280137_(font, text.getString(), x, y, colour);
    }

    /** renderItem: records the item id and count; empty stacks draw nothing. */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack.m_41619_()) {
            return;
        }
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        record("item", x, y, x + ITEM_SIZE, y + ITEM_SIZE, 0, id, stack.m_41613_());
    }

    /** renderTooltip(font, stack, x, y): the stack's name. */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        tooltip(font, List.of(stack.m_41786_().getString()), x, y);
    }

    /** renderTooltip(font, text, x, y) */
    public void m_280557_(Font font, Component text, int x, int y) {
        tooltip(font, List.of(text.getString()), x, y);
    }

    /** renderTooltip(font, lines, x, y) */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        tooltip(font, lines.stream().map(FormattedCharSequence::getString).toList(), x, y);
    }

    private void tooltip(Font font, List<String> lines, int x, int y) {
        if (lines.isEmpty()) {
            return;
        }
        int width = lines.stream().mapToInt(font::m_92895_).max().orElse(0);
        // Drawn as the game does: 12 px right of and 12 px above the mouse.
        int left = x + 12;
        int top = y - 12;
        record("tooltip", left, top, left + width, top + lines.size() * (TEXT_HEIGHT + 1), 0, String.join(" | ", lines), 0);
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        record("texture", x, y, x + width, y + height, 0, texture.toString(), 0);
    }

    /** blit(texture, x, y, u, v, width, height) from a 256x256 texture */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        m_280163_(texture, x, y, u, v, width, height, 256, 256);
    }

    /** enableScissor: later drawing outside this box (and outside any enclosing box) is hidden. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        Rect rect = new Rect(x1, y1, x2, y2);
        scissors.push(scissors.isEmpty() ? rect : scissors.peek().intersect(rect));
    }

    /** disableScissor */
    public void m_280618_() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("disableScissor without enableScissor");
        }
        scissors.pop();
    }

    /** A widget's bounds and label (its class name in angle brackets when it has none), recorded by AbstractWidget.render. */
    public void recordWidget(int x, int y, int width, int height, String label) {
        record("widget", x, y, x + width, y + height, 0, label, 0);
    }

    private void record(String kind, int x1, int y1, int x2, int y2, int colour, String text, int count) {
        int sx1 = pose.applyX(x1);
        int sy1 = pose.applyY(y1);
        int sx2 = pose.applyX(x2);
        int sy2 = pose.applyY(y2);
        boolean clipped = !scissors.isEmpty() && !scissors.peek().overlaps(sx1, sy1, sx2, sy2);
        entries.add(new Entry(kind, sx1, sy1, sx2, sy2, colour, text, count, clipped));
    }

    /** The recorded text, items, tooltips and widgets the clip left visible, top to bottom, one a line. */
    public String describe() {
        return entries.stream()
            .filter(e -> !e.clipped() && !e.kind().equals("fill") && !e.kind().equals("texture"))
            .sorted(Comparator.comparingInt(Entry::y1).thenComparingInt(Entry::x1))
            .map(GuiGraphics::line)
            .collect(Collectors.joining("\n"));
    }

    private static String line(Entry e) {
        return switch (e.kind()) {
            case "text" -> String.format("text    (%d,%d) #%06X \"%s\"", e.x1(), e.y1(), e.colour() & 0xFFFFFF, e.text());
            case "item" -> String.format("item    (%d,%d) %s x%d", e.x1(), e.y1(), e.text(), e.count());
            case "tooltip" -> String.format("tooltip (%d,%d) \"%s\"", e.x1(), e.y1(), e.text());
            default -> String.format("widget  [%d,%d %dx%d] \"%s\"", e.x1(), e.y1(), e.x2() - e.x1(), e.y2() - e.y1(), e.text());
        };
    }
}
