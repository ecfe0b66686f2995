/*
 * Draws a 224 by 240 pixel container screen for a pump, reading all of its state from the menu's
 * getters: stored water, status, intake and outlet links, and an optional bounded drainage area.
 * The background pass paints a bevelled frame, a 16,000 ml water gauge, a status panel with a
 * colored edge and the player inventory slot frames. The label pass writes short texts into fixed
 * rows, and the tooltip pass maps hover rectangles over those same rows to longer explanations.
 * Each text comes from a small helper that picks a translation key from menu state, so a label and
 * its tooltip share the same key.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.water.BoundedDrainageJob;
import com.cynovio.powerworks.water.WaterPumpBlockEntity;
import com.cynovio.powerworks.water.WaterPumpMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/** Controls and explains one water pump. */
public final class WaterPumpScreen extends AbstractContainerScreen<WaterPumpMenu> {
    private static final int NEUTRAL = 0xFF202326;
    private static final int SHADOW = 0xFF55585A;
    private static final int FACE = 0xFFC6C6C6;
    private static final int HIGHLIGHT = 0xFFEEEEEE;
    private static final int DARK = 0xFF344751;
    private static final int MID = 0xFF8B8B8B;
    private static final int TICK = 0xFFADBCC7;
    private static final int PANEL = 0xFFDCE2E3;
    private static final int LIGHT_TEXT = 0xFFEAF1F4;
    private static final int SLOT_BORDER = 0xFF373B3D;
    private static final int SLOT_LIGHT = 0xFFF2F2F2;
    private static final int GREEN = 0xFF286047;
    private static final int CYAN = 0xFF347DC0;
    private static final int RED = 0xFF8B492F;
    private static final int TEXT_COLOR = 0xFF303535;
    /**
     * Wrap width in pixels for tooltips and the area rows; it matches the 208-pixel panels drawn
     * from x 8 to 216.
     */
    private static final int TEXT_WIDTH = 208;

    public WaterPumpScreen(WaterPumpMenu menu, Inventory inventory, Component title) {
        // The inventory label sits at x 32, the first slot column, and 12 pixels above the first
        // inventory row at y 158.
        super(menu, inventory, title, 224, 240);
        inventoryLabelX = 32;
        inventoryLabelY = 146;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        // The highlight is inset 1 on every side, then the shadow overdraws from inset 3 to the
        // right and bottom edges, and the face covers inset 3 all round. This leaves a 2-pixel
        // light band on the top and left and a 2-pixel shadow band on the right and bottom.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, NEUTRAL);
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, HIGHLIGHT);
        graphics.fill(x + 3, y + 3, x + imageWidth - 1, y + imageHeight - 1, SHADOW);
        graphics.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, FACE);

        graphics.fill(x + 8, y + 21, x + 216, y + 33, DARK);
        graphics.fill(x + 16, y + 36, x + 38, y + 75, TEXT_COLOR);
        // Scales stored millilitres onto the gauge's 35-pixel inner height (y 38 to 73) with
        // integer math. For example, 8,000 ml gives 8000*35/16000 = 17 pixels, anything under 458
        // ml draws nothing, and 16,000 ml fills exactly 35.
        int water = menu.waterMl() * 35 / 16000;
        graphics.fill(x + 18, y + 73 - water, x + 36, y + 73, CYAN);
        // Four tick marks 9 pixels apart, at y 38, 47, 56 and 65.
        for (int tick = 0; tick < 4; tick++) {
            graphics.fill(x + 18, y + 38 + tick * 9, x + 23, y + 39 + tick * 9, TICK);
        }
        graphics.fill(x + 8, y + 98, x + 216, y + 119, PANEL);
        // A two-pixel strip on the panel's left edge, in the same status color used for the status
        // label.
        graphics.fill(x + 8, y + 98, x + 10, y + 119, statusColor());

        // Three rows of nine slots at an 18-pixel pitch from y 158; the hotbar row follows at y
        // 216, 4 pixels below where a fourth row would start at 212.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slot(graphics, x + 32 + column * 18, y + 158 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            slot(graphics, x + 32 + column * 18, y + 216);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        graphics.text(font, modeText(), 12, 23, LIGHT_TEXT, false);
        graphics.text(font, Component.translatable(
                "gui.powerworks.water_pump.volume", menu.waterMl() / 1_000, 16), 46, 39, TEXT_COLOR, false);
        // The status is capped at two lines in its own color; anything longer is cut off here but
        // shown in full by the tooltip over the same area.
        wrapped(graphics, Component.translatable("gui.powerworks.water_pump.state_label", statusText()),
                46, 51, 170, 2, statusColor());
        graphics.text(font, intakeText(), 8, 80, TEXT_COLOR, false);
        graphics.text(font, outletText(), 8, 91, TEXT_COLOR, false);
        wrapped(graphics, actionText(), 14, 100, 200, 2, TEXT_COLOR);
        // In area mode the two rows show size and progress, and the progress string is cut by
        // width to one line. Because it is drawn from getString, it loses any styling. In single
        // mode those rows hold up to two lines of hint instead.
        if (menu.hasArea()) {
            graphics.text(font, dimensionsText(), 8, 122, TEXT_COLOR, false);
            graphics.text(font, font.plainSubstrByWidth(progressText().getString(), TEXT_WIDTH),
                    8, 133, TEXT_COLOR, false);
        } else {
            wrapped(graphics, singleHint(), 8, 122, TEXT_WIDTH, 2, TEXT_COLOR);
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractTooltip(graphics, mouseX, mouseY);
        // Branches are tested in order, and only the first matching rectangle shows a tooltip; the
        // rectangles mirror the drawn gauge, mode bar, status texts, intake row, outlet row and
        // area rows.
        if (isHovering(16, 36, 22, 39, mouseX, mouseY)) {
            tooltip(graphics, mouseX, mouseY, Component.translatable(
                    "gui.powerworks.water_pump.precise", menu.waterMl(), 16_000));
        } else if (isHovering(8, 21, 208, 12, mouseX, mouseY)) {
            tooltip(graphics, mouseX, mouseY, modeText(), menu.hasArea()
                    ? Component.translatable("gui.powerworks.water_pump.area_hint") : singleHint());
        } else if (isHovering(46, 51, 170, 22, mouseX, mouseY)
                || isHovering(8, 98, 208, 21, mouseX, mouseY)) {
            tooltip(graphics, mouseX, mouseY, statusText(), actionText());
        } else if (isHovering(8, 80, 208, 9, mouseX, mouseY)) {
            tooltip(graphics, mouseX, mouseY, intakeText(), Component.translatable(
                    "gui.powerworks.water_pump." + (menu.hasInletTank() ? "intake_tank_hint"
                    : menu.hasInletHose() ? "intake_hose_hint" : "intake_direct_hint")));
        } else if (isHovering(8, 91, 208, 9, mouseX, mouseY)) {
            tooltip(graphics, mouseX, mouseY, outletText(), Component.translatable(
                    "gui.powerworks.water_pump." + (menu.hasOutletTank() ? "outlet_connected_tank_hint"
                    : menu.hasOutletHose() ? "outlet_hose_hint" : "outlet_tank_hint")));
        } else if (menu.hasArea() && isHovering(8, 122, 208, 22, mouseX, mouseY)) {
            tooltip(graphics, mouseX, mouseY, dimensionsText(), progressText(),
                    areaText(), boundsText(false), boundsText(true));
        } else if (!menu.hasArea() && isHovering(8, 122, 208, 22, mouseX, mouseY)) {
            tooltip(graphics, mouseX, mouseY, singleHint(),
                    Component.translatable("gui.powerworks.water_pump.area_hint"));
        }
    }

    private void wrapped(GuiGraphicsExtractor graphics, Component text, int x, int y,
            int width, int maximumLines, int color) {
        List<FormattedCharSequence> lines = font.split(text, width);
        for (int index = 0; index < Math.min(lines.size(), maximumLines); index++) {
            graphics.text(font, lines.get(index), x, y + index * 10, color, false);
        }
    }

    private void tooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Component... lines) {
        // Each component is wrapped to TEXT_WIDTH on its own and the lines are joined, so every
        // argument starts on a new tooltip line.
        ArrayList<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            wrapped.addAll(font.split(line, TEXT_WIDTH));
        }
        graphics.setTooltipForNextFrame(font, wrapped, mouseX, mouseY);
    }

    private Component modeText() {
        return Component.translatable("gui.powerworks.water_pump.mode_"
                + (menu.hasArea() ? "area" : "single"));
    }

    private Component singleHint() {
        return Component.translatable("gui.powerworks.water_pump."
                + (menu.hasInletTank() ? "single_tank_hint" : "single_hint"));
    }

    private Component dimensionsText() {
        return Component.translatable("gui.powerworks.water_pump.area_dimensions",
                menu.areaWidth(), menu.areaHeight(), menu.areaDepth());
    }

    private Component progressText() {
        return Component.translatable("gui.powerworks.water_pump.area_progress",
                menu.areaVisited(), menu.areaVolume(), menu.areaRemoved());
    }

    private Component boundsText(boolean maximum) {
        // The coordinates are read as six consecutive indices: 0 to 2 for the minimum corner and 3
        // to 5 for the maximum.
        int offset = maximum ? 3 : 0;
        return Component.translatable("gui.powerworks.water_pump.area_"
                + (maximum ? "max" : "min"), menu.areaCoordinate(offset),
                menu.areaCoordinate(offset + 1), menu.areaCoordinate(offset + 2));
    }

    private Component areaText() {
        // The key suffix is the drainage job state's enum name lowercased with Locale.ROOT, so the
        // key doesn't change with the user's locale.
        return Component.translatable("status.powerworks.drainage."
                + menu.areaState().name().toLowerCase(Locale.ROOT));
    }

    private Component statusText() {
        // A disabled pump with an area reads as paused rather than the generic disabled status
        // text.
        if (menu.status() == WaterPumpBlockEntity.Status.DISABLED && menu.hasArea()) {
            return Component.translatable("gui.powerworks.water_pump.paused");
        }
        return Component.translatable("status.powerworks.water_pump."
                + menu.status().name().toLowerCase(Locale.ROOT));
    }

    private Component intakeText() {
        return Component.translatable("gui.powerworks.water_pump.intake_"
                + (menu.hasInletTank() ? "tank" : menu.hasInletHose() ? "hose" : "direct"));
    }

    private Component outletText() {
        return Component.translatable("gui.powerworks.water_pump.outlet_"
                + (menu.hasOutletTank() ? "connected_tank" : menu.hasOutletHose() ? "hose" : "tank"));
    }

    private Component actionText() {
        // A finished drainage job is reported as done while the pump is AREA_DONE, IDLE or
        // DISABLED, overriding the per-status message below; any other status still shows its own
        // action.
        if (menu.hasArea()
                && menu.areaState() == BoundedDrainageJob.State.DONE
                && (menu.status() == WaterPumpBlockEntity.Status.AREA_DONE
                || menu.status() == WaterPumpBlockEntity.Status.IDLE
                || menu.status() == WaterPumpBlockEntity.Status.DISABLED)) {
            return Component.translatable("gui.powerworks.water_pump.action.area_done");
        }
        String action = switch (menu.status()) {
                case DISABLED -> "disabled";
                case NO_POWER -> "no_power";
                case NO_SOURCE -> "no_source";
                case SOURCE_BUSY -> "source_busy";
                case SOURCE_TANK_EMPTY -> "source_tank_empty";
                case TANK_FULL -> "tank_full";
                case TANK_MISSING -> "tank_missing";
                case TANK_BUSY -> "tank_busy";
                case NETWORK_LIMIT -> "network_limit";
                case HOSE_BLOCKED -> "hose_blocked";
                // A blocked output with the buffer at exactly 16,000 ml gets its own message; any
                // lower amount uses the general one.
                case OUTPUT_BLOCKED -> menu.waterMl() == 16_000 ? "output_blocked_full" : "output_blocked";
                case SAME_ENDPOINT -> "same_endpoint";
                case OUTPUT_TANK_FULL -> "output_tank_full";
                case WATER_EVAPORATES -> "water_evaporates";
                case UNLOADED -> "unloaded";
                case OUTPUTTING -> "outputting";
                case AREA_SCANNING, AREA_VERIFYING -> "area_checking";
                case AREA_WAITING_FLOW -> "area_waiting_flow";
                case AREA_WATERLOGGED -> "area_waterlogged";
                case AREA_DISCONNECTED -> "area_disconnected";
                case AREA_REPLENISHING -> "area_replenishing";
                case AREA_TOO_COMPLEX -> "area_too_complex";
                case AREA_INVALID -> "area_invalid";
                case AREA_OUTLET_INSIDE -> "area_outlet_inside";
                case AREA_DONE -> "area_done";
                // Any status not listed above, such as RUNNING, or IDLE when the job isn't done,
                // falls back to a running message chosen by mode.
                default -> menu.hasArea() ? "area_running" : "single_running";
            };
        return Component.translatable("gui.powerworks.water_pump.action." + action);
    }

    /**
     * Green for the two pumping states, dark for the idle, disabled and checking states, and red
     * for every other status.
     */
    private int statusColor() {
        return switch (menu.status()) {
            case RUNNING, OUTPUTTING -> GREEN;
            case DISABLED, IDLE, AREA_SCANNING, AREA_VERIFYING, AREA_DONE -> DARK;
            default -> RED;
        };
    }

    private static void slot(GuiGraphicsExtractor graphics, int x, int y) {
        // Draws an 18-pixel border, then a 17-pixel light square, then a 16-pixel mid square. This
        // leaves a one-pixel light edge on the right and bottom of each slot's 16 by 16 face.
        graphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT_BORDER);
        graphics.fill(x, y, x + 17, y + 17, SLOT_LIGHT);
        graphics.fill(x, y, x + 16, y + 16, MID);
    }
}
