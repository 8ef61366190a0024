// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen: only what Squall and its example call.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A screen: its title, size and the widgets its init adds. */
public abstract class Screen {
    public int f_96543_;
    public int f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    protected final Component f_96539_;
    private final List<AbstractWidget> children = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Lays the screen out for a window of this size, as Minecraft.setScreen does. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** Drops the widgets and lays the screen out again. */
    protected void m_232761_() {
        children.clear();
        m_7856_();
    }

    /** The mouse wheel turned by delta notches, up when positive; unused here. */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    protected void m_7856_() {
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    /** The widgets in the order they were added. */
    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(children);
    }

    public Component getTitle() {
        return f_96539_;
    }

    /** Called when another screen replaces this one. */
    public void m_7861_() {
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** The dimmed background; GuiGraphics draws nothing, so there is nothing to fill. */
    public void m_280273_(GuiGraphics graphics) {
    }
}
