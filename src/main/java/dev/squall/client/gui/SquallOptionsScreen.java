package dev.squall.client.gui;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Base for a two-column options screen with a Done button. Rows fill top to bottom, and the
 * mouse wheel scrolls them when they do not all fit above Done; a {@code null} right widget
 * leaves that side empty.
 */
public abstract class SquallOptionsScreen extends OptionsSubScreen {

    private int rows;
    /** Rows scrolled past the top; the mouse wheel moves it a row a notch. */
    private int scroll;

    protected SquallOptionsScreen(Screen lastScreen, Options options, Component title) {
        super(lastScreen, options, title);
    }

    /** Lays out every control through {@link #addHeader} and {@link #addRow}. */
    protected abstract void addOptions();

    @Override
    protected void m_7856_() {
        // Reset before layout so a repeated call places rows from the top again, not below the
        // earlier ones.
        this.rows = 0;
        addOptions();
        this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> this.m_7379_())
            .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 27, 200, 20)
            .m_253136_());
    }

    /** Marks the start of a group of rows; draws nothing here. */
    protected void addHeader(Component text) {}

    protected void addRow(AbstractWidget left, AbstractWidget right) {
        // Rows are 24 pixels apart from height / 6 - 12, counted from the first row not scrolled
        // past; a 240-high screen puts rows at 28, 52, 76 and has room for seven above Done.
        int shown = this.rows - this.scroll;
        int y = this.f_96544_ / 6 - 12 + 24 * shown;
        // Rows scrolled past or without room above the Done button are hidden.
        boolean visible = shown >= 0 && shown < fitting();
        // The left widget spans center - 155 to center - 5 at 150 wide, leaving a 10-pixel gap
        // before the right column.
        left.m_264152_(this.f_96543_ / 2 - 155, y);
        left.f_93624_ = visible;
        this.m_142416_(left);
        if (right != null) {
            right.m_264152_(this.f_96543_ / 2 + 5, y);
            right.f_93624_ = visible;
            this.m_142416_(right);
        }
        this.rows++;
    }

    /** Scrolls a row a notch, down to where the last row sits just above the Done button. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        this.scroll = Math.max(0, Math.min(this.rows - fitting(), this.scroll - (int) Math.signum(delta)));
        this.m_232761_();
        return true;
    }

    /** How many rows fit from the first row's place to 4 pixels above the Done button. */
    private int fitting() {
        return (this.f_96544_ - 27 - (this.f_96544_ / 6 - 12)) / 24;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The title is drawn last, centered at y 15 in white.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 16777215);
    }
}
