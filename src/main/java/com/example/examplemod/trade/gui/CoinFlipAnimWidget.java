package com.example.examplemod.trade.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * CoinFlipAnimWidget - Spinning coin animation
 * 
 * Features:
 * - Spinning coin animation that slows down towards the end
 * - Hold final face before completing
 */
public class CoinFlipAnimWidget {
    
    // Textures for coin faces
    private static final ResourceLocation HEADS_TEXTURE = new ResourceLocation("swells_marketplace", "textures/gui/heads_coin.png");
    private static final ResourceLocation TAILS_TEXTURE = new ResourceLocation("swells_marketplace", "textures/gui/tails_coin.png");
    
    /**
     * The face the spin lands on and the face currently drawn; they differ while spinning and
     * match from the hold phase on.
     */
    public enum Face {
        HEADS, TAILS
    }
    
    /**
     * Moves IDLE, SPINNING, HOLDING, DONE in that order, and only reset() returns to IDLE;
     * isRunning() is true in SPINNING and HOLDING.
     */
    enum Phase {
        IDLE,
        SPINNING,
        HOLDING,
        DONE
    }
    
    private int spinDurationMs = 1800;
    private int holdDurationMs = 2000;
    private int coinSize = 64;
    
    private Phase phase = Phase.IDLE;
    private Face finalFace = Face.HEADS;
    private Face displayFace = Face.HEADS;
    
    private long startTime = 0;
    private long holdStartTime = 0;
    private long lastToggleTime = 0;
    
    private Runnable onFinished = null;
    
    private int centerX = 0;
    private int centerY = 0;
    
    /**
     * Start the coin flip animation
     * @param finalFace The face to land on (HEADS or TAILS)
     */
    public void start(Face finalFace) {
        this.finalFace = finalFace;
        // start() works from any phase and restarts the timer; the spin always begins on HEADS
        // whatever finalFace is, so the first flip comes one interval (about 40 ms) later.
        this.phase = Phase.SPINNING;
        this.startTime = System.currentTimeMillis();
        this.lastToggleTime = this.startTime;
        this.displayFace = Face.HEADS;
    }
    
    /**
     * Check if animation is running
     */
    public boolean isRunning() {
        return phase != Phase.IDLE && phase != Phase.DONE;
    }
    
    /**
     * Check if animation is done
     */
    public boolean isDone() {
        return phase == Phase.DONE;
    }
    
    /**
     * Set callback to run when animation finishes
     */
    public void setOnFinished(Runnable callback) {
        this.onFinished = callback;
    }
    
    /**
     * Set spin duration in milliseconds
     */
    public void setSpinDuration(int ms) {
        this.spinDurationMs = ms;
    }
    
    /**
     * Set hold duration in milliseconds
     */
    public void setHoldDuration(int ms) {
        this.holdDurationMs = ms;
    }
    
    /**
     * Set coin display size
     */
    public void setCoinSize(int size) {
        this.coinSize = size;
    }
    
    /**
     * Set position of the widget
     */
    public void setPosition(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }
    
    /**
     * Tick the animation state
     */
    public void tick() {
        // Timing is wall-clock based, so spin speed does not depend on frame rate, but nothing
        // advances unless tick() or render() is called.
        if (phase == Phase.IDLE || phase == Phase.DONE) {
            return;
        }
        
        long now = System.currentTimeMillis();
        
        if (phase == Phase.SPINNING) {
            long elapsed = now - startTime;
            
            // A spin duration of zero or less goes straight to HOLDING here, before progress is
            // divided by it.
            if (elapsed >= spinDurationMs) {
                // Transition to hold phase
                phase = Phase.HOLDING;
                displayFace = finalFace;
                holdStartTime = now;
                return;
            }
            
            // Calculate spin speed (slow down towards end)
            float progress = (float) elapsed / (float) spinDurationMs;
            // Quadratic ease-out; at half way 1 - 0.5 * 0.5 = 0.75, giving an interval of 40 + 180
            // * 0.75 = 175 ms.
            float easeOut = 1f - (1f - progress) * (1f - progress);
            
            // Toggle interval gets longer as we progress (slower flipping at the end)
            int minInterval = 40;  // Faster at start (ms)
            int maxInterval = 220; // Slower at end (ms)
            int toggleInterval = (int) (minInterval + (maxInterval - minInterval) * easeOut);
            
            // At most one flip per tick, so when frames arrive slower than the interval the coin
            // flips once per frame.
            if (now - lastToggleTime >= toggleInterval) {
                displayFace = (displayFace == Face.HEADS) ? Face.TAILS : Face.HEADS;
                lastToggleTime = now;
            }
            
        } else if (phase == Phase.HOLDING) {
            long holdElapsed = now - holdStartTime;
            
            if (holdElapsed >= holdDurationMs) {
                // Phase is set to DONE before the callback, so it fires once and a callback that
                // calls start() or reset() keeps its changes.
                phase = Phase.DONE;
                
                // Fire callback
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        }
    }
    
    /**
     * Render the widget centered on its set position
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (phase == Phase.IDLE) {
            return;
        }
        
        // Keep animation ticking every frame
        tick();
        
        // The frame on which the hold ends draws nothing, so the coin disappears as onFinished
        // runs.
        if (phase == Phase.DONE) {
            return;
        }
        
        // Pulse scale effect
        float scale = 1.0f;
        if (phase == Phase.SPINNING) {
            long elapsed = System.currentTimeMillis() - startTime;
            // Pulses between 0.95 and 1.05 of the size with a period of 2π / 0.015, about 419 ms.
            scale = 1.0f + 0.05f * (float) Math.sin(elapsed * 0.015);
        } else if (phase == Phase.HOLDING) {
            long holdElapsed = System.currentTimeMillis() - holdStartTime;
            float holdProgress = Math.min(1.0f, holdElapsed / 200f);
            // Settles from 1.05 to 1.0 over the first 200 ms of the hold; at 100 ms the scale is
            // 1.025.
            scale = 1.0f + 0.05f * (1f - holdProgress);
        }
        
        ResourceLocation texture = (displayFace == Face.HEADS) ? HEADS_TEXTURE : TAILS_TEXTURE;
        // With size 64 the largest pulse gives round(67.2) = 67, and integer halving puts x at
        // centerX - 33.
        int scaledSize = Math.round(coinSize * scale);
        
        int x = centerX - scaledSize / 2;
        int y = centerY - scaledSize / 2;
        
        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        
        gfx.m_280163_(texture, x, y, 0.0F, 0.0F, scaledSize, scaledSize, scaledSize, scaledSize);
        
        pose.m_85849_();
    }
    
    /**
     * Render the widget with a full-screen overlay (dims background)
     */
    public void renderWithOverlay(GuiGraphics gfx, int screenWidth, int screenHeight, int mouseX, int mouseY, float partialTick) {
        // The overlay is still drawn while DONE, so the screen stays dimmed until reset() or
        // stop().
        if (phase == Phase.IDLE) {
            return;
        }
        
        // Dark overlay
        gfx.m_280509_(0, 0, screenWidth, screenHeight, 0xE0000000);
        
        // Center position if not set
        if (centerX == 0 && centerY == 0) {
            // (0, 0) counts as unset, so a coin placed there on purpose is moved to the centre;
            // the position then survives resets.
            setPosition(screenWidth / 2, screenHeight / 2);
        }
        
        render(gfx, mouseX, mouseY, partialTick);
    }
    
    /**
     * Fully reset the animation state - use this to reuse the widget for a new flip
     */
    public void reset() {
        this.phase = Phase.IDLE;
        this.displayFace = Face.HEADS;
        this.startTime = 0;
        this.holdStartTime = 0;
        this.lastToggleTime = 0;
        // onFinished callback and centerX/centerY are kept
    }
    
    /**
     * Stop/reset the animation
     * @param fireCallback If true, fires the onFinished callback when the animation was still running.
     *                     If false, just resets without callback.
     */
    public void stop(boolean fireCallback) {
        // Fires only from SPINNING or HOLDING, so a finished flip does not fire twice; anything
        // the callback starts is undone by the reset that follows.
        if (phase != Phase.IDLE && phase != Phase.DONE) {
            if (fireCallback && onFinished != null) {
                onFinished.run();
            }
        }
        reset();
    }
    
    /**
     * Get current phase
     */
    public Phase getPhase() {
        return phase;
    }
    
    /**
     * Get final face
     */
    public Face getFinalFace() {
        return finalFace;
    }
    
    /**
     * Get currently displayed face
     */
    public Face getDisplayFace() {
        return displayFace;
    }
}
