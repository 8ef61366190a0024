// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractSliderButton: only what Squall and its example call.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A slider over a value from 0 to 1. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    /**
     * Sets the value as dragging the handle does: clamped to 0..1, then applied and the label
     * updated when it changed. Private in the game; public here so the host can drag.
     */
    public void m_93611_(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (old != f_93577_) {
            m_5697_();
            m_5695_();
        }
    }

    public double value() {
        return f_93577_;
    }
}
