/*
 * Draws a read-only 224 by 144 panel for a tank holding up to 64,000 ml, with a water gauge, fixed
 * explanatory texts and one hover tooltip giving the exact amount. The background pass paints the
 * bevelled frame, the gauge and a divider line. The label pass writes the title and four
 * translated texts itself, without calling the parent label pass.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.water.WaterTankMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/** Shows one water tank. */
public final class WaterTankScreen extends AbstractContainerScreen<WaterTankMenu> {
    private static final int NEUTRAL = 0xFF202326;
    private static final int SHADOW = 0xFF55585A;
    private static final int FACE = 0xFFC6C6C6;
    private static final int HIGHLIGHT = 0xFFEEEEEE;
    private static final int TICK = 0xFFADBCC7;
    private static final int DIVIDER = 0xFFA0ABAD;
    private static final int CYAN = 0xFF347DC0;
    private static final int COLOR = 0xFF303535;

    public WaterTankScreen(WaterTankMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 224, 144);
        // Moves the inventory label's position far outside the 144-pixel panel; the overridden
        // label pass below never draws it anyway.
        inventoryLabelY = -100;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, NEUTRAL);
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, HIGHLIGHT);
        graphics.fill(x + 3, y + 3, x + imageWidth - 1, y + imageHeight - 1, SHADOW);
        graphics.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, FACE);

        graphics.fill(x + 16, y + 26, x + 40, y + 83, COLOR);
        // Maps stored water onto the gauge's 53-pixel inner height (y 28 to 81), and the max keeps
        // any nonzero amount visible. For example, 500 ml gives 500*53/64000 = 0, which is raised
        // to 1 pixel; empty stays at 0, and 64,000 ml fills 53.
        int water = menu.waterMl() == 0 ? 0 : Math.max(1, menu.waterMl() * 53 / 64_000);
        graphics.fill(x + 18, y + 81 - water, x + 38, y + 81, CYAN);
        // Five ticks 13 pixels apart, at y 28, 41, 54, 67 and 80.
        for (int tick = 0; tick < 5; tick++) {
            graphics.fill(x + 18, y + 28 + tick * 13, x + 24, y + 29 + tick * 13, TICK);
        }

        graphics.fill(x + 8, y + 91, x + 216, y + 92, DIVIDER);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, COLOR, false);
        graphics.text(font, Component.translatable(
                "gui.powerworks.water_tank.volume", menu.waterMl() / 1_000, 64), 48, 32, COLOR, false);
        wrapped(graphics, Component.translatable("gui.powerworks.water_tank.storage"), 48, 49, 166, 3, COLOR);

        wrapped(graphics, Component.translatable("gui.powerworks.water_tank.hoses"), 8, 98, 208, 2, COLOR);
        wrapped(graphics, Component.translatable("gui.powerworks.water_tank.controls"), 8, 120, 208, 2, COLOR);
    }

    private void wrapped(GuiGraphicsExtractor graphics, Component text, int x, int y,
            int width, int maximumLines, int color) {
        List<FormattedCharSequence> lines = font.split(text, width);
        for (int index = 0; index < Math.min(lines.size(), maximumLines); index++) {
            graphics.text(font, lines.get(index), x, y + index * 10, color, false);
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractTooltip(graphics, mouseX, mouseY);
        // The hover rectangle spans both the gauge and the text beside it, from x 16 to 214 and
        // from y 26 to 83.
        if (isHovering(16, 26, 198, 57, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.powerworks.water_tank.precise", menu.waterMl(), 64_000), mouseX, mouseY);
        }
    }
}
