// Stand-in for com.mojang.blaze3d.vertex.PoseStack, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of 2D poses (offset and scale); GuiGraphics records positions through the top pose. */
public class PoseStack {
    private record Pose(float offsetX, float offsetY, float scaleX, float scaleY) {
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(0, 0, 1, 1));
    }

    /** pushPose */
    public void m_85836_() {
        stack.push(stack.peek());
    }

    /** popPose */
    public void m_85849_() {
        if (stack.size() == 1) {
            throw new IllegalStateException("popPose without pushPose");
        }
        stack.pop();
    }

    /** translate; z is ignored. */
    public void m_252880_(float x, float y, float z) {
        Pose p = stack.pop();
        stack.push(new Pose(p.offsetX + p.scaleX * x, p.offsetY + p.scaleY * y, p.scaleX, p.scaleY));
    }

    /** scale; z is ignored. */
    public void m_85841_(float x, float y, float z) {
        Pose p = stack.pop();
        stack.push(new Pose(p.offsetX, p.offsetY, p.scaleX * x, p.scaleY * y));
    }

    public int applyX(double x) {
        Pose p = stack.peek();
        return Math.round((float) (p.offsetX + p.scaleX * x));
    }

    public int applyY(double y) {
        Pose p = stack.peek();
        return Math.round((float) (p.offsetY + p.scaleY * y));
    }
}
