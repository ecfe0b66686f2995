/*
 * Shows a redstone-mode picker for the energy switch: one button per RedstoneSwitchMode, plus text
 * for the gate state, master switch and redstone signal. A click sends the mode's wire id to the
 * server as a container button click. Each tick the buttons are resynced from the menu's selected
 * mode and permission. The panel width adapts to narrow windows.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.block.EnergySwitchMenu;
import com.cynovio.powerworks.energy.RedstoneSwitchMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/** Selector for the energy switch's redstone modes. */
public final class EnergySwitchScreen extends AbstractContainerScreen<EnergySwitchMenu> {
    /**
     * updateControls looks buttons up by wireId while init adds them in values() order, so the two
     * orders must agree.
     */
    private final List<Button> modes = new ArrayList<>();
    private int panelWidth;

    public EnergySwitchScreen(EnergySwitchMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 296, 240);
    }

    @Override
    protected void init() {
        // Clamps the panel width to 160..296 px with a 6 px margin on each side, so a width of 200
        // gives 188 and a width of 400 gives 296.
        panelWidth = Math.min(296, Math.max(160, width - 12));
        super.init();
        // super.init centres on the fixed 296 px image width, so the panel is recentred on
        // panelWidth; for width 200 this gives leftPos 6.
        leftPos = (width - panelWidth) / 2;
        // init runs again on resize, and clearing the list stops stale buttons from being indexed.
        modes.clear();
        for (RedstoneSwitchMode mode : RedstoneSwitchMode.values()) {
            String key = mode.name().toLowerCase(Locale.ROOT);
            // Buttons stack 24 px apart from y 90, ordered by wire id.
            Button button = addRenderableWidget(Button.builder(tr("mode." + key), ignored -> select(mode))
                    .bounds(leftPos + 12, topPos + 90 + mode.wireId() * 24, panelWidth - 24, 20)
                    .tooltip(Tooltip.create(tr("hint." + key))).build());
            modes.add(button);
        }
        Button close = addRenderableWidget(Button.builder(Component.translatable(
                "gui.powerworks.meter.close"), ignored -> onClose())
                .bounds(leftPos + panelWidth - 72, topPos + 212, 60, 20).build());
        setFocused(close);
        // Syncs labels and enabled state at once, before the first containerTick.
        updateControls();
    }

    private void select(RedstoneSwitchMode mode) {
        // Only sends the request when a game mode exists and the menu reports management rights.
        if (minecraft.gameMode != null && menu.canManage()) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, mode.wireId());
        }
    }

    private void updateControls() {
        for (RedstoneSwitchMode mode : RedstoneSwitchMode.values()) {
            Button button = modes.get(mode.wireId());
            // The selected mode's button is disabled and gets a check mark, and every button is
            // disabled without management rights.
            button.active = menu.canManage() && menu.selectedMode() != mode.wireId();
            Component text = tr("mode." + mode.name().toLowerCase(Locale.ROOT));
            button.setMessage(menu.selectedMode() == mode.wireId() ? Component.literal("✓ ").append(text) : text);
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        updateControls();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        int x = leftPos;
        int y = topPos;
        // Uses panelWidth in place of imageWidth, so the frame follows the adapted width.
        graphics.fill(x, y, x + panelWidth, y + imageHeight, 0xFF202326);
        graphics.fill(x + 1, y + 1, x + panelWidth - 1, y + imageHeight - 1, 0xFF858B89);
        graphics.fill(x + 3, y + 3, x + panelWidth - 3, y + imageHeight - 3, 0xFF344047);
        graphics.fill(x + 12, y + 82, x + panelWidth - 12, y + 83, 0xFFA86540);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 12, 10, 0xFFD39853, false);
        int y = 28;
        // Wraps the gate-state text to the inner panel width, 10 px per line from y 28.
        for (FormattedCharSequence line : font.split(tr("state." + menu.gateState().name().toLowerCase(Locale.ROOT)), panelWidth - 24)) {
            graphics.text(font, line, 12, y, 0xFFE5E8E7, false);
            y += 10;
        }
        graphics.text(font, tr(menu.masterOpen() ? "master_off" : "master_on"), 12, 54, 0xFFB2BEBC, false);
        // MANUAL ignores redstone, and a negative signal counts as unknown; otherwise the level is
        // passed as the translation argument.
        Component signal = menu.selectedMode() == RedstoneSwitchMode.MANUAL.wireId() ? tr("signal_ignored")
                : menu.signal() < 0 ? tr("signal_unknown")
                : tr("signal", menu.signal());
        graphics.text(font, signal, 12, 67, 0xFFB2BEBC, false);
        y = 168;
        // The master hint wraps below the mode buttons starting at y 168.
        for (FormattedCharSequence line : font.split(tr("master_hint"), panelWidth - 24)) {
            graphics.text(font, line, 12, y, 0xFFB2BEBC, false);
            y += 10;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while this screen is open.
        return false;
    }

    /**
     * Every key gets the "gui.powerworks.switch." prefix.
     */
    private static Component tr(String suffix, Object... args) {
        return Component.translatable("gui.powerworks.switch." + suffix, args);
    }
}
