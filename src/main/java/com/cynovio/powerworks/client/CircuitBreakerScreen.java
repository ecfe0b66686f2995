/*
 * Draws the circuit breaker panel sized to the window and lets a player pick one of five rating
 * presets. init sizes and centres the panel, then builds the preset buttons and a close button.
 * updateControls rereads the synced menu values every tick to enable and relabel those buttons. A
 * click sends the preset index to the server, and each frame redraws the overload bar, state,
 * flow, rating and help text from the menu.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.block.CircuitBreakerMenu;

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

public final class CircuitBreakerScreen extends AbstractContainerScreen<CircuitBreakerMenu> {
    private final List<Button> presets = new ArrayList<>();
    private int panelWidth;
    private int panelHeight;
    private boolean compact;
    private Button close;

    public CircuitBreakerScreen(CircuitBreakerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 296, 262);
        this.inventoryLabelY = -100;
    }

    @Override
    protected void init() {
        // Width is the window minus 6 pixels each side, clamped to 180..296; a 250-wide window
        // gives 238, which also forces the compact layout because it is under 260.
        panelWidth = Math.min(296, Math.max(180, width - 12));
        compact = height < 274 || panelWidth < 260;
        panelHeight = compact ? 224 : 262;
        super.init();
        // Recentres on the real panel size after super.init, which centred the fixed 296x262
        // image; placing this before super.init would get overwritten.
        leftPos = (width - panelWidth) / 2;
        topPos = (height - panelHeight) / 2;
        // init runs again on every resize, so old button references are dropped before five new
        // ones are added.
        presets.clear();
        // Five buttons and four 4-pixel gaps fit between 12-pixel margins: at width 296 each is 51
        // wide and the row ends at 283; at 180 each is 28 and it ends exactly at 168.
        int buttonWidth = Math.max(28, (panelWidth - 40) / 5);
        for (int i = 0; i < 5; i++) {
            int preset = i;
            presets.add(addRenderableWidget(Button.builder(Component.empty(), ignored -> select(preset))
                    .bounds(leftPos + 12 + i * (buttonWidth + 4), topPos + (compact ? 101 : 111),
                            buttonWidth, 20)
                    .tooltip(Tooltip.create(tr("rating_help").copy().append("\n\n")
                            .append(tr("protection_help"))))
                    .build()));
        }
        close = addRenderableWidget(Button.builder(Component.translatable("gui.powerworks.meter.close"),
                ignored -> onClose()).bounds(leftPos + panelWidth - 72, topPos + (compact ? 199 : 235), 60, 18).build());
        setFocused(close);
        // Must run after close is built, since it sets the close tooltip; it also gives the preset
        // buttons their first labels, which start empty.
        updateControls();
    }

    private void select(int preset) {
        // The button id is the preset index; nothing is sent without a game mode or manage rights.
        if (minecraft.gameMode != null && menu.canManage()) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, preset);
        }
    }

    private void updateControls() {
        for (int i = 0; i < presets.size(); i++) {
            Button button = presets.get(i);
            // A preset is clickable only for a manager and only when it is not already the active
            // one.
            button.active = menu.canManage() && menu.selectedPreset() != i;
            String number = Integer.toString(menu.ratingPreset(i));
            // The check mark is left off below 240 pixels, where the buttons are narrow.
            button.setMessage(Component.literal(menu.selectedPreset() == i && panelWidth >= 240 ? "✓ " + number : number));
        }
        close.setTooltip(Tooltip.create(tr(menu.tripped() ? "reset_help" : "controls_help")));
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Refreshing every tick keeps buttons in step with values the server syncs into the menu.
        updateControls();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + panelWidth, y + panelHeight, 0xff202326);
        graphics.fill(x + 1, y + 1, x + panelWidth - 1, y + panelHeight - 1, 0xff858b89);
        graphics.fill(x + 3, y + 3, x + panelWidth - 3, y + panelHeight - 3, 0xff344047);
        int separator = compact ? 80 : 88;
        int bar = compact ? 134 : 142;
        graphics.fill(x + 12, y + separator, x + panelWidth - 12, y + separator + 1, 0xffa86540);
        graphics.fill(x + 12, y + bar, x + panelWidth - 12, y + bar + 8, 0xff1c272b);
        // The inner bar is panelWidth-26 wide; at width 296 and 20 overload ticks it fills
        // 270*20/40 = 135 pixels, and ticks past 40 leave it full.
        int progress = (panelWidth - 26) * Math.clamp(menu.overloadTicks(), 0, 40) / 40;
        graphics.fill(x + 13, y + bar + 1, x + 13 + progress, y + bar + 7, 0xffd39853);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 12, 10, 0xffd39853, false);
        // Locale.ROOT keeps the translation key the same whatever the player's locale.
        wrapped(graphics, tr("state." + menu.gateState().name().toLowerCase(Locale.ROOT)), 28, 0xffe5e8e7);
        graphics.text(font, menu.observed() ? tr("flow", menu.actualFlow()) : tr("flow_unknown"), 12,
                compact ? 52 : 57, 0xffb2bebc, false);
        graphics.text(font, tr("rating", menu.rating(), menu.physicalLimit()), 12, compact ? 66 : 74,
                0xffb2bebc, false);
        graphics.text(font, tr("select_rating"), 12, compact ? 88 : 98, 0xffe5e8e7, false);
        graphics.text(font, tr("timer", menu.overloadTicks(), 40), 12,
                compact ? 146 : 156, 0xffb2bebc, false);
        // Compact layouts switch to shorter translations to fit the reduced height.
        wrapped(graphics, tr(compact ? "protection_short" : "protection_help"), compact ? 162 : 172, 0xffb2bebc);
        wrapped(graphics, tr(compact ? (menu.tripped() ? "reset_short" : "controls_short")
                : (menu.tripped() ? "reset_help" : "controls_help")), compact ? 188 : 207, 0xffb2bebc);
    }

    private void wrapped(GuiGraphicsExtractor graphics, Component text, int y, int color) {
        // Lines wrap at the panel width less both 12-pixel margins and advance 10 pixels each from
        // the given y.
        for (FormattedCharSequence line : font.split(text, panelWidth - 24)) {
            graphics.text(font, line, 12, y, color, false);
            y += 10;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static Component tr(String suffix, Object... args) {
        return Component.translatable("gui.powerworks.breaker." + suffix, args);
    }
}
