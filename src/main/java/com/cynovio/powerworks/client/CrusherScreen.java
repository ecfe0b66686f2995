/*
 * Draws the crusher's input and output slots, the player inventory and an arrow that fills with
 * the menu's progress, plus a help button that opens WorkshopGuide. The status line comes from a
 * numeric code looked up in STATUS_KEYS. Hovering the arrow or an empty slot shows a progress or
 * hint tooltip.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.industry.CrusherMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class CrusherScreen extends AbstractContainerScreen<CrusherMenu> {
    /**
     * A code's position in this array is the status it shows; codes outside it are displayed as
     * idle.
     */
    private static final String[] STATUS_KEYS = {"idle", "running", "no_power", "output_blocked", "no_motor", "disabled", "network_limit"};

    public CrusherScreen(CrusherMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 166);
        this.inventoryLabelY = 72;
    }

    @Override
    protected void init() {
        super.init();
        // Narration speaks the guide text instead of the bare question mark.
        addRenderableWidget(Button.builder(Component.literal("?"), button -> WorkshopGuide.open(this))
                .bounds(leftPos + 153, topPos + 5, 15, 12)
                .tooltip(Tooltip.create(Component.translatable("gui.powerworks.guide.open")))
                .createNarration(message -> Component.translatable("gui.powerworks.guide.open")).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xff202326);
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xffeeeeee);
        // This darker fill is mostly covered by the next one, leaving a 2-pixel shadow along the
        // right and bottom edges.
        graphics.fill(x + 3, y + 3, x + imageWidth - 1, y + imageHeight - 1, 0xff55585a);
        graphics.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, 0xffc6c6c6);
        graphics.fill(x + 8, y + 19, x + 168, y + 20, 0xffa86540);
        graphics.fill(x + 8, y + 25, x + 168, y + 69, 0xffafb3b1);
        slot(graphics, x + 56, y + 35);
        slot(graphics, x + 116, y + 35);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slot(graphics, x + 8 + column * 18, y + 84 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            slot(graphics, x + 8 + column * 18, y + 142);
        }
        // The whole arrow is drawn grey first as a track, then overdrawn up to the clamped
        // progress width in a colour that shows whether work is running.
        arrow(graphics, x + 78, y + 35, 26, 0xff646968);
        int progress = Math.clamp(menu.getProgressScaled(26), 0, 26);
        arrow(graphics, x + 78, y + 35, progress, menu.isWorking() ? 0xffd39853 : 0xff9b8870);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Cut to 139 pixels so the title stops before the help button at x 153.
        graphics.text(font, font.plainSubstrByWidth(title.getString(), 139), titleLabelX, titleLabelY, 0xff303535, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xff303535, false);
        int code = menu.getStatusCode();
        // Negative or too-large codes fall back to idle instead of indexing out of bounds.
        String status = code >= 0 && code < STATUS_KEYS.length ? STATUS_KEYS[code] : "idle";
        graphics.centeredText(font, Component.translatable("status.powerworks.crusher." + status), 88, 57, 0xff303535);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractTooltip(graphics, mouseX, mouseY);
        // The arrow is checked first, so its progress tooltip wins over the slot hints.
        if (isHovering(78, 35, 26, 16, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.powerworks.crusher.progress", menu.getWorkProgress(), 100), mouseX, mouseY);
        } else if (menu.getSlot(0).getItem().isEmpty() && isHovering(56, 35, 16, 16, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.powerworks.crusher.input"), mouseX, mouseY);
        } else if (menu.getSlot(1).getItem().isEmpty() && isHovering(116, 35, 16, 16, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.powerworks.crusher.output"), mouseX, mouseY);
        }
    }

    private static void slot(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xff373b3d);
        graphics.fill(x, y, x + 17, y + 17, 0xfff2f2f2);
        graphics.fill(x, y, x + 16, y + 16, 0xff8b8b8b);
    }

    private static void arrow(GuiGraphicsExtractor graphics, int x, int y, int filledWidth, int color) {
        for (int column = 0; column < filledWidth; column++) {
            // Columns 0 to 17 form a shaft from y+5 to y+11; from column 18 the head tapers, so
            // column 18 spans 0 to 16 and column 25 spans 7 to 9.
            int inset = column < 18 ? 5 : column - 18;
            int bottom = column < 18 ? 11 : 16 - inset;
            graphics.fill(x + column, y + inset, x + column + 1, y + bottom, color);
        }
    }
}
