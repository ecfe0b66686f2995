/*
 * Draws the client screen for a battery bank menu. It shows eight module slots lit from a bitmask,
 * a charge bar, and text lines for module count, charge, flow, reserve and status, all read from
 * the menu each frame. Two buttons send inventory button ids 0 and 1 to the server. Both the
 * sending and the buttons' enabled state depend on menu.canManage(), which is checked again every
 * tick.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.bank.BatteryBankMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public final class BatteryBankScreen extends AbstractContainerScreen<BatteryBankMenu> {
    private Button rebuild, detach;
    private static final int TEXT = 0xFF283638;

    public BatteryBankScreen(BatteryBankMenu menu, Inventory inventory, Component title) {
        // The panel is 248 by 196 pixels. All fills and label positions below are laid out inside
        // that area.
        super(menu, inventory, title, 248, 196);
        // Moves the inherited player-inventory label 100 pixels above the panel's top, out of the
        // custom layout.
        inventoryLabelY = -100;
    }

    @Override
    protected void init() {
        super.init();
        // Rebuild sends button id 0 and detach sends id 1 to the open menu.
        rebuild = addRenderableWidget(Button.builder(Component.translatable("gui.powerworks.bank.rebuild"),
                        button -> send(0)).bounds(leftPos + 12, topPos + 169, 108, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.powerworks.bank.rebuild_help"))).build());
        detach = addRenderableWidget(Button.builder(Component.translatable("gui.powerworks.bank.detach"),
                        button -> send(1)).bounds(leftPos + 128, topPos + 169, 108, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.powerworks.bank.detach_help"))).build());
    }

    /**
     * The permission is checked again at click time, so a click is sent only if the player can
     * still manage the bank.
     */
    private void send(int action) {
        if (minecraft.gameMode != null && menu.canManage()) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        }
    }

    /**
     * Re-reads the permission each tick, so the buttons disable as soon as the synced menu reports
     * the player can no longer manage the bank.
     */
    @Override
    public void containerTick() {
        super.containerTick();
        rebuild.active = menu.canManage();
        detach.active = menu.canManage();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos, y = topPos;
        // The fills are layered from back to front: a dark border, a light bevel, the grey body,
        // then a copper divider under the title.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xFF20272A);
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFFEDF1EA);
        graphics.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, 0xFFC7CEC6);
        graphics.fill(x + 12, y + 22, x + 236, y + 23, 0xFFB98251);
        for (int slot = 0; slot < 8; slot++) {
            // Slots 0 to 3 form the lower row and 4 to 7 the upper row, with columns 27 pixels
            // apart. Slot 5, for example, is in column 1 and row 0, at x+41, y+35.
            int sx = x + 14 + slot % 4 * 27, sy = y + 35 + (1 - slot / 4) * 20;
            // Bit n of the mask marks slot n as a member, so slot 5 tests the value 32.
            boolean member = (menu.slotMask() & 1 << slot) != 0;
            graphics.fill(sx, sy, sx + 23, sy + 17, 0xFF334245);
            graphics.fill(sx + 2, sy + 2, sx + 21, sy + 15, member ? 0xFF849E85 : 0xFFA4ADAA);
            graphics.fill(sx + 7, sy + 1, sx + 10, sy + 3, member ? 0xFFE0A35C : 0xFF647472);
            graphics.fill(sx + 14, sy + 1, sx + 17, sy + 3, member ? 0xFFE0A35C : 0xFF647472);
        }
        graphics.fill(x + 135, y + 35, x + 235, y + 72, 0xFF334245);
        graphics.fill(x + 138, y + 38, x + 232, y + 69, 0xFF1D3034);
        // The bar is drawn only when the charge is known and the capacity is positive, which also
        // prevents a division by zero.
        if (menu.knownCharge() && menu.capacity() > 0) {
            // Long arithmetic and a clamp keep the fill between 0 and 90 pixels. For example, 250
            // of 1000 gives 22 pixels, and an overfull bank stops at 90.
            int width = (int) Math.clamp(menu.stored() * 90L / menu.capacity(), 0L, 90L);
            graphics.fill(x + 140, y + 40, x + 140 + width, y + 67, 0xFF62B4A4);
        }
        graphics.fill(x + 12, y + 78, x + 236, y + 79, 0xFF9AA7A1);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 12, 9, TEXT, false);
        for (int slot = 0; slot < 8; slot++) {
            // Labels use panel-relative coordinates. Centring at 25 + column × 27 puts each number
            // over its 23-pixel slot square, which starts at 14.
            graphics.centeredText(font, Component.literal(Integer.toString(slot + 1)),
                    25 + slot % 4 * 27, 39 + (1 - slot / 4) * 20, TEXT);
        }
        graphics.text(font, Component.translatable("gui.powerworks.bank.modules", menu.modules()), 12, 84, TEXT, false);
        Component charge = menu.knownCharge()
                ? Component.translatable("gui.powerworks.bank.charge", menu.stored(), menu.capacity())
                : Component.translatable("gui.powerworks.bank.unknown");
        graphics.text(font, charge, 12, 99, TEXT, false);
        graphics.text(font, Component.translatable("gui.powerworks.bank.flow", menu.input(), menu.output()), 12, 113, TEXT, false);
        graphics.text(font, Component.translatable("gui.powerworks.bank.reserve", menu.reserve()), 12, 128, TEXT, false);
        // The translation key comes from the status enum name in lower case, using the root locale
        // so the key does not change with the system language. The text wraps at 224 pixels.
        List<FormattedCharSequence> lines = font.split(Component.translatable(
                "status.powerworks.bank." + menu.status().name().toLowerCase(Locale.ROOT)), 224);
        // At most two wrapped lines are drawn, so longer text never reaches the buttons at y 169.
        for (int index = 0; index < Math.min(2, lines.size()); index++) {
            graphics.text(font, lines.get(index), 12, 143 + index * 10, TEXT, false);
        }
    }
}
