/*
 * Shows the coal backup generator's slots and lets a managing player switch between auto and
 * manual mode and nudge the low and high battery thresholds. Each button sends an id to the
 * server: 0 toggles the mode, and 1 to 4 are low minus, low plus, high minus and high plus.
 * updateControls runs at init and every tick, reading the synced menu to relabel the mode button
 * and enable the threshold buttons. The labels redraw thresholds, battery, status and output text
 * each frame.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.generation.CoalBackupControl;
import com.cynovio.powerworks.generation.CoalGeneratorMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class CoalGeneratorScreen extends AbstractContainerScreen<CoalGeneratorMenu> {
    private Button mode;
    private final List<Button> thresholds = new ArrayList<>();

    public CoalGeneratorScreen(CoalGeneratorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 240);
        this.inventoryLabelY = 39;
    }

    @Override
    protected void init() {
        super.init();
        thresholds.clear();
        mode = addRenderableWidget(Button.builder(modeText(), button -> send(0))
                .bounds(leftPos + 8, topPos + 137, 160, 20).tooltip(Tooltip.create(tr("mode_hint"))).build());
        for (int i = 0; i < 4; i++) {
            // Ids start at 1 because 0 is the mode toggle.
            int id = i + 1;
            // The low pair sits at x 8 and 72 and the high pair at 90 and 154; the last 14-wide
            // button ends at 168, the inner right margin.
            int x = i < 2 ? 8 + i * 64 : 90 + (i - 2) * 64;
            thresholds.add(addRenderableWidget(Button.builder(Component.literal(i % 2 == 0 ? "−" : "+"),
                            button -> send(id)).bounds(leftPos + x, topPos + 163, 14, 18)
                    .tooltip(Tooltip.create(tr(i < 2 ? "low_hint" : "high_hint"))).build()));
        }
        // updateControls reads the threshold buttons by index 0 to 3, so all four must be added
        // first.
        updateControls();
    }

    private void send(int button) {
        if (minecraft.gameMode != null && menu.canManage()) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        }
    }

    private Component modeText() {
        return tr(menu.mode() == CoalBackupControl.Mode.AUTO ? "mode_auto" : "mode_manual");
    }

    private void updateControls() {
        mode.setMessage(modeText());
        mode.active = menu.canManage();
        // Thresholds are editable only in auto mode and only by a player who may manage.
        boolean editable = menu.canManage() && menu.mode() == CoalBackupControl.Mode.AUTO;
        thresholds.get(0).active = editable && menu.lowPercent() >= 5;
        // The middle buttons keep a 5-point gap: with low 40 and high 45, low plus (45 < 45) and
        // high minus (40 > 40) are both disabled.
        thresholds.get(1).active = editable && menu.lowPercent() + 5 < menu.highPercent();
        thresholds.get(2).active = editable && menu.highPercent() - 5 > menu.lowPercent();
        thresholds.get(3).active = editable && menu.highPercent() <= 95;
    }

    @Override
    public void containerTick() {
        super.containerTick();
        updateControls();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xff202326);
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xffeeeeee);
        graphics.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, 0xffc6c6c6);
        // Accent line between the inventory area and the controls, just above the mode button at y
        // 137.
        graphics.fill(x + 8, y + 132, x + 168, y + 133, 0xffa86540);
        // Five machine slots in one row at y 20, spanning x 44 to 133.
        for (int i = 0; i < 5; i++) {
            slot(graphics, x + 44 + i * 18, y + 20);
        }
        // Player inventory rows start at y 51; the hotbar sits at y 109, 4 pixels below the third
        // row's end at 105.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slot(graphics, x + 8 + column * 18, y + 51 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            slot(graphics, x + 8 + column * 18, y + 109);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Each string is cut to 160 pixels so it stays between x 8 and 168.
        graphics.text(font, font.plainSubstrByWidth(title.getString(), 160), 8, 6, 0xff303535, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xff303535, false);
        // x 47 and 129 are the midpoints of each minus/plus pair (8..86 and 90..168), so each
        // value is centred between its buttons.
        graphics.centeredText(font, tr("low", menu.lowPercent()), 47, 168, 0xff303535);
        graphics.centeredText(font, tr("high", menu.highPercent()), 129, 168, 0xff303535);
        Component battery = menu.hasBattery() ? tr("battery", menu.batteryPercent()) : tr("battery_none");
        graphics.text(font, font.plainSubstrByWidth(battery.getString(), 160), 8, 187, 0xff303535, false);
        // The coordinates line is drawn only when a battery is linked.
        if (menu.hasBattery()) {
            BlockPos pos = menu.batteryPos();
            graphics.text(font, font.plainSubstrByWidth(
                    tr("position", pos.getX(), pos.getY(), pos.getZ()).getString(), 160),
                    8, 199, 0xff555c5b, false);
        }
        graphics.text(font, font.plainSubstrByWidth(Component.translatable(
                "status.powerworks.coal_backup." + menu.status().key()).getString(), 160), 8, 211,
                0xff303535, false);
        // Both keys receive the output value; a non-manager sees the owner_only text in place of
        // the output line.
        graphics.text(font, font.plainSubstrByWidth(tr(menu.canManage() ? "output" : "owner_only", menu.output())
                .getString(), 160), 8, 224, 0xff555c5b, false);
    }

    private static void slot(GuiGraphicsExtractor graphics, int x, int y) {
        // Dark outline one pixel outside, a light strip on the right and bottom edges, then a
        // 16x16 grey face.
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xff373b3d);
        graphics.fill(x, y, x + 17, y + 17, 0xfff2f2f2);
        graphics.fill(x, y, x + 16, y + 16, 0xff8b8b8b);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.powerworks.coal_backup." + key, args);
    }
}
