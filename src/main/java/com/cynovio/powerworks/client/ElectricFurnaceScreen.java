/*
 * Draws the electric furnace screen from plain filled rectangles, then adds labels and hover
 * tooltips on top, reading all of them from the menu on every frame. The background pass paints a
 * bevelled panel, a bolt icon tinted by the menu's last consumption, the slot frames and a 26 px
 * progress arrow. The label pass turns the menu's numeric status code into a translation key. init
 * adds a help button that opens the workshop guide.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.industry.ElectricFurnaceMenu;
import com.cynovio.powerworks.industry.ElectricFurnaceWork;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The 176x166 machine panel with one input, one output and an energy indicator. */
public final class ElectricFurnaceScreen extends AbstractContainerScreen<ElectricFurnaceMenu> {
    /**
     * Index equals the menu's status code; extractLabels falls back to "idle" for any code outside
     * this array.
     */
    private static final String[] STATUS_KEYS = {
            "idle", "running", "no_power", "output_blocked", "disabled", "network_limit", "invalid_recipe"
    };

    public ElectricFurnaceScreen(ElectricFurnaceMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 176, 166);
        // Places the player inventory caption just above the first inventory row, which starts at
        // y 84.
        this.inventoryLabelY = 72;
    }

    @Override
    protected void init() {
        super.init();
        // The bounds use leftPos and topPos, so this must run after super.init() has computed
        // them.
        Button help = Button.builder(Component.literal("?"), ignored -> WorkshopGuide.open(this, 6))
                .bounds(leftPos + 153, topPos + 5, 15, 12)
                .tooltip(Tooltip.create(Component.translatable("gui.powerworks.guide.open")))
                .createNarration(ignored -> Component.translatable("gui.powerworks.guide.open"))
                .build();
        addRenderableWidget(help);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        int x = leftPos;
        int y = topPos;

        // Later fills overwrite earlier ones, giving a dark outline, a light band on the top and
        // left (inset 1 to 3), a dark band on the right and bottom, then the grey face from inset
        // 3.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xFF202326);
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFFEEEEEE);
        graphics.fill(x + 3, y + 3, x + imageWidth - 1, y + imageHeight - 1, 0xFF55585A);
        graphics.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, 0xFFC6C6C6);

        // Title rule and machine area.
        graphics.fill(x + 8, y + 19, x + 168, y + 20, 0xFFA86540);
        graphics.fill(x + 8, y + 25, x + 168, y + 69, 0xFFAFB3B1);
        // Any positive last consumption lights the bolt amber; zero or negative leaves it grey.
        int glow = menu.lastConsumed() > 0 ? 0xFFF0BA56 : 0xFF737A7C;
        // Stylized lightning bolt, lit while energy is being consumed.
        graphics.fill(x + 28, y + 35, x + 33, y + 39, glow);
        graphics.fill(x + 26, y + 39, x + 32, y + 43, glow);
        graphics.fill(x + 29, y + 43, x + 33, y + 47, glow);

        // Input and output slot frames; these positions must match the isHovering checks in
        // extractTooltip.
        slot(graphics, x + 56, y + 35);
        slot(graphics, x + 116, y + 35);
        // Three rows of nine at an 18 px pitch from y 84, then the hotbar row at y 142.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) slot(graphics, x + 8 + column * 18, y + 84 + row * 18);
        }
        for (int column = 0; column < 9; column++) slot(graphics, x + 8 + column * 18, y + 142);
        // The full-length dark arrow is drawn first as the track, and the progress fill is painted
        // over it.
        arrow(graphics, x + 78, y + 35, 26, 0xFF646968);
        // Clamping keeps the fill inside the track, so a scaled value of 30 draws 26 columns and
        // -2 draws none.
        int amount = Math.clamp(menu.getProgressScaled(26), 0, 26);
        arrow(graphics, x + 78, y + 35, amount, menu.isWorking() ? 0xFFD39853 : 0xFF9B8870);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Truncate long translated titles.
        graphics.text(font, font.plainSubstrByWidth(title.getString(), 139), titleLabelX, titleLabelY, 0xFF303535, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF303535, false);
        int code = menu.getStatusCode();
        String key = code >= 0 && code < STATUS_KEYS.length ? STATUS_KEYS[code] : "idle";
        // 88 is half of the 176 px panel width, in panel-relative label coordinates.
        graphics.centeredText(font, Component.translatable("status.powerworks.furnace." + key), 88, 57, 0xFF303535);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Only the first matching branch below sets a tooltip, so at most one custom tooltip shows
        // per frame.
        super.extractTooltip(graphics, mouseX, mouseY);
        // Covers the lightning bolt. The energy figure is always the fixed smelting cost, not a
        // menu value.
        if (isHovering(23, 32, 15, 20, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.powerworks.electric_furnace.energy", ElectricFurnaceWork.ENERGY_PER_TICK), mouseX, mouseY);
        } else if (isHovering(78, 35, 26, 16, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.powerworks.electric_furnace.progress",
                    menu.getWorkProgress(), menu.getWorkDuration()), mouseX, mouseY);
        } else if (menu.getSlot(0).getItem().isEmpty()
                && isHovering(56, 35, 16, 16, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.powerworks.electric_furnace.input"), mouseX, mouseY);
        } else if (menu.getSlot(1).getItem().isEmpty()
                && isHovering(116, 35, 16, 16, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.powerworks.electric_furnace.output"), mouseX, mouseY);
        }
    }

    /**
     * Dark frame on the top and left edges, a light edge on the right and bottom, then a 16x16
     * grey interior.
     */
    private static void slot(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373B3D);
        graphics.fill(x, y, x + 17, y + 17, 0xFFF2F2F2);
        graphics.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
    }

    private static void arrow(GuiGraphicsExtractor graphics, int x, int y, int length, int color) {
        for (int i = 0; i < length; i++) {
            // Columns 0 to 17 form the shaft, rows 5 to 10; from column 18 the head tapers, so i
            // 18 spans rows 0 to 15 and i 25 spans rows 7 to 8. A partial fill therefore shows the
            // head only once its length passes 18.
            int inset = i < 18 ? 5 : i - 18;
            int height = i < 18 ? 11 : 16 - inset;
            graphics.fill(x + i, y + inset, x + i + 1, y + height, color);
        }
    }
}
