/*
 * Shows a scrollable, read-only diagnostics panel for the meter menu. It polls the menu's snapshot
 * on every client tick. accept compares each new snapshot with the current one, resets the
 * staleness timer and calls layoutContent. layoutContent wraps every text block into cached lines
 * and sums their pixel height into contentHeight. extractBackground then draws those cached lines
 * inside a clipped body, offset by scroll, and wheel and key scrolling are clamped to the amount
 * contentHeight exceeds the body. Narration text is rebuilt when the subject, status, remedy,
 * sampled flag or staleness changes, or on one key press.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.diagnostics.MeterDiagnosticsMenu;
import com.cynovio.powerworks.diagnostics.MeterDiagnosticsSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Compact, scrollable diagnostics screen for the Energy Meter. */
public final class MeterDiagnosticsScreen extends AbstractContainerScreen<MeterDiagnosticsMenu> {
    private static final String KEY = "gui.powerworks.meter.";
    /**
     * Vertical step for every wrapped line, and the unit for the wheel and key scroll distances.
     */
    private static final int LINE_HEIGHT = 11;
    private static final int TEXT = 0xFFE5E8E7;
    private static final int MUTED = 0xFFB2BEBC;
    private static final int COPPER = 0xFFD39853;
    private static final int STALE = 0xFFE0B575;
    /** Client ticks without a new snapshot after which the readings count as stale. */
    private static final int MISSING_REFRESH_TICKS = 60;

    private final ItemStack icon = new ItemStack(Powerworks.ENERGY_METER);
    /**
     * Stays null until the menu supplies a first snapshot, and the screen shows the loading text
     * while it is null.
     */
    private MeterDiagnosticsSnapshot state;
    private int panelWidth;
    private int panelHeight;
    private int bodyX;
    private int bodyY;
    private int bodyWidth;
    private int bodyHeight;
    private int contentHeight;
    /**
     * Pixel offset of the body content, kept between 0 and maxScroll() by every path that changes
     * it.
     */
    private int scroll;
    /**
     * Set to 0 on each new snapshot and stops at Integer.MAX_VALUE instead of wrapping.
     */
    private int ticksSinceSnapshot;
    /**
     * Last known staleness, kept so that a change in either direction can be detected and
     * announced once.
     */
    private boolean wasStale;
    private Component narrationDetails = Component.empty();

    private List<FormattedCharSequence> subjectLines = List.of();
    private List<FormattedCharSequence> locationLines = List.of();
    private List<FormattedCharSequence> statusLines = List.of();
    private List<FormattedCharSequence> remedyLines = List.of();
    private List<ReadingRow> readingRows = List.of();

    public MeterDiagnosticsScreen(MeterDiagnosticsMenu menu, Inventory inventory, Component title) {
        // Passes the full panel size to the base screen; init replaces the position and size with
        // values that fit the window.
        super(menu, inventory, title, 328, 278);
    }

    @Override
    protected void init() {
        // The panel shrinks to fit narrow windows before the widgets are laid out.
        panelWidth = Math.min(328, Math.max(1, width - 12));
        panelHeight = Math.min(278, Math.max(1, height - 12));
        // The base init centres the screen by its own image size, so leftPos and topPos are
        // recomputed next from the shrunk panel.
        super.init();
        leftPos = (width - panelWidth) / 2;
        topPos = (height - panelHeight) / 2;
        bodyX = leftPos + 14;
        bodyY = topPos + 47;
        // The 34 pixels taken off the width leave room for the left margin and for the scroll bar,
        // which sits 3 pixels to the right of the body. The 86 taken off the height leave room for
        // the header and the two footer lines. A 328×278 panel gives a 294×192 body.
        bodyWidth = Math.max(1, panelWidth - 34);
        bodyHeight = Math.max(1, panelHeight - 86);

        // The close button is 60 pixels wide but shrinks on panels narrower than 80.
        int closeWidth = Math.min(60, Math.max(1, panelWidth - 20));
        Button close = Button.builder(tr("close"), button -> onClose())
                .bounds(leftPos + panelWidth - closeWidth - 10, topPos + 10, closeWidth, 20)
                .build();
        addRenderableWidget(close);

        setFocused(close);
        // accept returns early when the snapshot object is unchanged, for example when init runs
        // again after a resize, so layoutContent is still called to rewrap the text to the new
        // bodyWidth.
        accept(menu.snapshot());
        layoutContent();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Stops at the maximum so the counter cannot overflow into a negative value.
        if (ticksSinceSnapshot < Integer.MAX_VALUE) ticksSinceSnapshot++;
        accept(menu.snapshot());
        // Readings can become stale from elapsed ticks alone, with no new snapshot, so the layout
        // and narration are refreshed here when the flag flips.
        boolean stale = stale();
        if (stale != wasStale) {
            wasStale = stale;
            layoutContent();
            narrationDetails = describeCurrentReadings();
            triggerImmediateNarration(false);
        }
    }

    private void accept(MeterDiagnosticsSnapshot next) {
        // Identity check: a reference equal to the current snapshot means there is nothing to
        // update.
        if (next == state) return;
        // Read before state is replaced, so it reflects the old snapshot and the old tick count.
        boolean previouslyStale = stale();
        // A null on either side counts as a new subject, and this short-circuits the comparisons
        // below so they never dereference a null.
        boolean changedSubject = state == null
                || next == null
                || !Objects.equals(state.blockKey(), next.blockKey())
                || state.x() != next.x()
                || state.y() != next.y()
                || state.z() != next.z();
        // Also counts as a change when sampleTick moves across zero, i.e. between unsampled
        // (negative) and sampled.
        boolean changedMeaning = changedSubject
                || !Objects.equals(state.statusKey(), next.statusKey())
                || !Objects.equals(state.remedyKey(), next.remedyKey())
                || state.sampleTick() < 0L != next.sampleTick() < 0L;
        state = next;
        ticksSinceSnapshot = 0;
        wasStale = stale();
        // Scroll is reset only for a new block or position, so periodic refreshes of the same
        // block keep the reader's place.
        if (changedSubject) scroll = 0;
        layoutContent();
        if (changedMeaning || previouslyStale != wasStale) {
            narrationDetails = describeCurrentReadings();
            triggerImmediateNarration(false);
        }
    }

    private void layoutContent() {
        // Nothing can be wrapped until the screen has a font and a positive body width.
        if (font == null || bodyWidth <= 0) return;
        if (state == null) {
            subjectLines = font.split(tr("loading"), bodyWidth);
            remedyLines = statusLines = locationLines = List.of();
            readingRows = List.of();
            contentHeight = subjectLines.size() * LINE_HEIGHT;
            scroll = Math.clamp(scroll, 0, maxScroll());
            return;
        }

        subjectLines = font.split(Component.translatable(state.blockKey()), bodyWidth);
        locationLines = font.split(tr("location", tier(), state.x(), state.y(), state.z()), bodyWidth);
        // Status and remedy are wrapped 16 pixels narrower because they are drawn 8 pixels inside
        // a tinted box.
        statusLines = font.split(tr("status", Component.translatable(state.statusKey())), Math.max(1, bodyWidth - 16));
        remedyLines = font.split(tr("remedy", Component.translatable(state.remedyKey())), Math.max(1, bodyWidth - 16));

        var rows = new ArrayList<ReadingRow>();
        int tableWidth = Math.max(1, bodyWidth - 16);
        // Below 240 pixels each label and its value are stacked, each using the full table width.
        // Otherwise they sit side by side: a 294 body gives tableWidth 278, labelWidth 134 and
        // valueWidth 134 with a 10-pixel gap.
        boolean compact = bodyWidth < 240;
        int labelWidth = compact ? tableWidth : Math.max(1, tableWidth / 2 - 5);
        int valueWidth = compact ? tableWidth : Math.max(1, tableWidth - labelWidth - 10);
        int rowsHeight = 0;
        for (MeterDiagnosticsSnapshot.Reading reading : state.readings()) {
            var labels = font.split(Component.translatable(reading.labelKey()), labelWidth);
            var values = font.split(value(reading), valueWidth);
            int lines = compact ? labels.size() + values.size() : Math.max(labels.size(), values.size());
            // Adds 12 pixels of padding: 5 above the text and room below for the 2-pixel bar. For
            // example, 2 wrapped lines give 2×11+12 = 34.
            int height = Math.max(LINE_HEIGHT, lines * LINE_HEIGHT) + 12;
            rows.add(new ReadingRow(reading, labels, values, height, compact, labelWidth));
            // The extra 4 is the gap between rows, the same gap the draw loop advances by after
            // each row.
            rowsHeight += height + 4;
        }
        readingRows = List.copyOf(rows);
        // Must equal the distance the draw pass advances. That is the subject and location lines
        // plus 10, the status box (its lines ×11 + 10) plus a 4 gap (hence 14), and the rows. A
        // mismatch would misplace the scroll limit.
        contentHeight = (subjectLines.size() + locationLines.size()) * LINE_HEIGHT + 10
                + (statusLines.size() + remedyLines.size()) * LINE_HEIGHT + 14
                + rowsHeight;
        scroll = Math.clamp(scroll, 0, maxScroll());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + panelWidth, y + panelHeight, 0xFF202326);
        graphics.fill(x + 1, y + 1, x + panelWidth - 1, y + panelHeight - 1, 0xFF858B89);
        graphics.fill(x + 3, y + 3, x + panelWidth - 3, y + panelHeight - 3, 0xFF344047);
        graphics.fill(x + 10, y + 39, x + panelWidth - 10, y + 40, 0xFFA86540);

        // The icon is dropped on panels narrower than 180. The title is cut short so that it
        // leaves room for the close button, 114 pixels with the icon or 90 without.
        boolean showIcon = panelWidth >= 180;
        int titleX = x + (showIcon ? 36 : 12);
        if (showIcon) graphics.item(icon, x + 12, y + 11);
        graphics.text(font, font.plainSubstrByWidth(title.getString(), Math.max(1, panelWidth - (showIcon ? 114 : 90))), titleX, y + 10, COPPER);
        graphics.text(font, font.plainSubstrByWidth(tr("scope").getString(), Math.max(1, panelWidth - (showIcon ? 114 : 90))), titleX, y + 23, MUTED);

        // Clips all body drawing to the body box, while lines() separately skips lines that fall
        // wholly outside it.
        graphics.enableScissor(bodyX, bodyY, bodyX + bodyWidth, bodyY + bodyHeight);
        int contentY = bodyY - scroll;
        contentY = lines(graphics, subjectLines, bodyX, contentY, COPPER);
        contentY = lines(graphics, locationLines, bodyX, contentY, MUTED) + 10;

        if (state != null) {
            // Matches the 10 extra pixels counted for the status box in layoutContent: 4 above the
            // text and 6 below.
            int statusHeight = (statusLines.size() + remedyLines.size()) * LINE_HEIGHT + 10;
            graphics.fill(bodyX, contentY, bodyX + bodyWidth, contentY + statusHeight, 0xFF28353B);
            graphics.fill(bodyX, contentY, bodyX + 2, contentY + statusHeight, COPPER);
            int textY = lines(graphics, statusLines, bodyX + 8, contentY + 4, TEXT);
            lines(graphics, remedyLines, bodyX + 8, textY, MUTED);
            contentY += statusHeight + 4;
            for (ReadingRow row : readingRows) {
                graphics.fill(bodyX, contentY, bodyX + bodyWidth, contentY + row.height(), 0xFF29353A);
                // In compact rows the values start below the last label line; otherwise they start
                // on the same line as the first label.
                int valueY = row.compact() ? contentY + 5 + row.labels().size() * LINE_HEIGHT : contentY + 5;
                lines(graphics, row.labels(), bodyX + 8, contentY + 5, MUTED);
                lines(graphics, row.values(), bodyX + (row.compact() ? 8 : row.labelWidth() + 18), valueY, TEXT);
                // A fill bar is drawn only for sampled, non-stale readings that have a positive
                // capacity and are not rates.
                if (state.sampleTick() >= 0L && !stale() && row.reading().capacity() > 0L && !row.reading().rate()) {
                    int barWidth = Math.max(1, bodyWidth - 16);
                    // Clamped so that overfull or negative values stay inside the track; e.g. 250
                    // of 1000 gives 0.25, which on a 278-pixel track fills 69 pixels.
                    double fraction = Math.clamp((double) row.reading().value() / row.reading().capacity(), 0.0D, 1.0D);
                    graphics.fill(bodyX + 8, contentY + row.height() - 4, bodyX + 8 + barWidth, contentY + row.height() - 2, 0xFF18252A);
                    graphics.fill(bodyX + 8, contentY + row.height() - 4, bodyX + 8 + (int) (fraction * barWidth),
                            contentY + row.height() - 2, COPPER);
                }
                contentY += row.height() + 4;
            }
        }
        graphics.disableScissor();
        drawScrollBar(graphics);

        // The two footer lines sit below the clipped body, so they are never scrolled.
        int footerY = y + panelHeight - 30;
        graphics.text(font, font.plainSubstrByWidth(sampleText().getString(), bodyWidth), bodyX, footerY,
                stale() ? STALE : MUTED);
        // The scroll hint replaces the narration hint only while there is content to scroll.
        graphics.text(font, font.plainSubstrByWidth(tr(maxScroll() > 0 ? "scroll_hint" : "narration_hint").getString(),
                bodyWidth), bodyX, footerY + LINE_HEIGHT, MUTED);
    }

    /**
     * Left empty so that the base class draws no labels of its own; the title is drawn in
     * extractBackground.
     */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

    private int lines(GuiGraphicsExtractor graphics, List<FormattedCharSequence> lines, int x, int y, int color) {
        for (FormattedCharSequence line : lines) {
            // Skips drawing lines that do not overlap the body, but still advances y so the lines
            // that follow keep their positions.
            if (y + LINE_HEIGHT > bodyY && y < bodyY + bodyHeight) {
                graphics.text(font, line, x, y, color, false);
            }
            y += LINE_HEIGHT;
        }
        return y;
    }

    private void drawScrollBar(GuiGraphicsExtractor graphics) {
        if (maxScroll() <= 0) return;
        int x = bodyX + bodyWidth + 3;
        // Thumb height is the visible share of the content, at least 8 pixels; a 192 body over 384
        // of content gives 96. The long cast keeps the product from overflowing.
        int thumbHeight = Math.min(bodyHeight, Math.max(8, (int) ((long) bodyHeight * bodyHeight / contentHeight)));
        // Places the thumb in proportion to scroll; e.g. scroll 96 of maxScroll 192 with a
        // 96-pixel thumb moves it 48 pixels down.
        int thumbY = bodyY + (int) ((long) scroll * (bodyHeight - thumbHeight) / maxScroll());
        graphics.fill(x, bodyY, x + 3, bodyY + bodyHeight, 0xFF202B30);
        graphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, 0xFFB88051);
    }

    private Component value(MeterDiagnosticsSnapshot.Reading reading) {
        // A dash replaces the number whenever the reading is unsampled or stale, so old values are
        // never shown as current.
        if (state == null || state.sampleTick() < 0L || stale()) return Component.literal("—");
        Component unit = tr(reading.rate() ? "unit.rate" : "unit.energy");
        return reading.capacity() > 0L
                ? tr("value_capacity", reading.value(), reading.capacity(), unit)
                : tr("value", reading.value(), unit);
    }

    /**
     * Known tier strings map to translated names, and any other string is shown as it is.
     */
    private Component tier() {
        return switch (state.tier()) {
            case "LV" -> tr("tier.lv");
            case "HV" -> tr("tier.hv");
            case "LV → HV" -> tr("tier.lv").copy().append(" → ").append(tr("tier.hv"));
            case "HV → LV" -> tr("tier.hv").copy().append(" → ").append(tr("tier.lv"));
            default -> Component.literal(state.tier());
        };
    }

    /**
     * Only a sampled snapshot can be stale. It is stale when no new snapshot has arrived for more
     * than 60 ticks or when isFresh rejects its server and sample ticks.
     */
    private boolean stale() {
        return state != null && state.sampleTick() >= 0L
                && (ticksSinceSnapshot > MISSING_REFRESH_TICKS
                || !MeterDiagnosticsSnapshot.isFresh(state.serverTick(), state.sampleTick()));
    }

    private Component sampleText() {
        if (state == null) return tr("loading");
        if (state.sampleTick() < 0L) return tr("not_sampled");
        return tr(stale() ? "stale" : "sample", state.sampleTick());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The wheel scrolls the body only when the pointer is inside it and there is overflow;
        // otherwise the event goes to the base screen.
        if (maxScroll() <= 0 || vertical == 0.0D
                || mouseX < bodyX || mouseX >= bodyX + bodyWidth
                || mouseY < bodyY || mouseY >= bodyY + bodyHeight) {
            return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        // Each wheel notch moves 33 pixels, and the sign is inverted so that positive wheel input
        // lowers scroll towards the top.
        scrollBy(-(int) Math.round(vertical * LINE_HEIGHT * 3.0D));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        int code = key.key();
        // Handled whether or not the content can scroll: it rebuilds the full readings text and
        // narrates it at once.
        if (code == 82) {
            narrationDetails = describeCurrentReadings();
            triggerImmediateNarration(false);
            return true;
        }
        // These keys are consumed only while the content overflows: three-line steps, page steps
        // of the body height less one line (at least one line), and jumps to either end.
        if (maxScroll() > 0) {
            switch (code) {
                case 265 -> {
                    scrollBy(-LINE_HEIGHT * 3);
                    return true;
                }
                case 264 -> {
                    scrollBy(LINE_HEIGHT * 3);
                    return true;
                }
                case 266 -> {
                    scrollBy(-Math.max(LINE_HEIGHT, bodyHeight - LINE_HEIGHT));
                    return true;
                }
                case 267 -> {
                    scrollBy(Math.max(LINE_HEIGHT, bodyHeight - LINE_HEIGHT));
                    return true;
                }
                case 268 -> {
                    scroll = 0;
                    return true;
                }
                case 269 -> {
                    scroll = maxScroll();
                    return true;
                }
                default -> {
                }
            }
        }
        return super.keyPressed(key);
    }

    private void scrollBy(int amount) {
        scroll = Math.clamp(scroll + amount, 0, maxScroll());
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - bodyHeight);
    }

    /**
     * Builds the same information shown on screen as one sentence chain joined with ". ", with
     * each reading's value masked in the same way as on screen.
     */
    private Component describeCurrentReadings() {
        if (state == null) return tr("loading");
        MutableComponent text = Component.translatable(state.blockKey()).append(". ")
                .append(tr("location", tier(), state.x(), state.y(), state.z())).append(". ")
                .append(tr("status", Component.translatable(state.statusKey()))).append(". ")
                .append(tr("remedy", Component.translatable(state.remedyKey()))).append(". ")
                .append(sampleText());
        for (MeterDiagnosticsSnapshot.Reading reading : state.readings()) {
            text.append(". ").append(Component.translatable(reading.labelKey())).append(": ").append(value(reading));
        }
        return text;
    }

    @Override
    protected void updateNarrationState(NarrationElementOutput narration) {
        super.updateNarrationState(narration);
        narration.add(NarratedElementType.TITLE, title);
        narration.add(NarratedElementType.HINT, narrationDetails);
        narration.add(NarratedElementType.USAGE, tr("narration_hint"));
        if (maxScroll() > 0) {
            narration.add(NarratedElementType.USAGE, tr("scroll_hint"));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }

    /**
     * Caches each reading's wrapped lines, row height and layout mode, so drawing never has to
     * rewrap text.
     */
    private record ReadingRow(MeterDiagnosticsSnapshot.Reading reading, List<FormattedCharSequence> labels,
                              List<FormattedCharSequence> values, int height, boolean compact, int labelWidth) {
    }
}
