/*
 * Shows a scrollable, fourteen-chapter workshop guide whose text comes from translation keys under
 * the gui.powerworks.guide prefix. init sizes the panel and buttons and then calls layoutChapter,
 * which wraps the chapter's heading and body, picks its icon row, builds an optional diagram, and
 * records the content height that bounds scrolling. The per-frame rendering reads only the lists
 * and offsets that layout stored, so changing a chapter or resizing the screen must go through
 * layoutChapter again. Closing returns to the parent screen only while that parent, and any
 * container menu it shows, is still valid for the current level.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class WorkshopGuideScreen extends Screen {
    private static final String KEY = "gui.powerworks.guide.";
    /**
     * Chapters are indexed from 0 to CHAPTERS - 1 here, while translation keys and the page label
     * count from 1.
     */
    private static final int CHAPTERS = 14;
    /**
     * Vertical pixel step for every wrapped text line; layout heights, scroll steps and note sizes
     * are all multiples or sums of it.
     */
    private static final int LINE_HEIGHT = 11;
    private static final int TEXT = 0xFFE5E8E7;
    private static final int MUTED = 0xFFB2BEBC;
    private static final int COPPER = 0xFFD39853;

    private final Screen parent;
    /**
     * Level that was loaded when the guide opened, compared by identity in canReturnToParent to
     * notice a world change or disconnect since then.
     */
    private final ClientLevel parentLevel;
    private int chapter;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Body rectangle in screen pixels; it is the scissor area for scrolled content and the only
     * region where scrolling and tooltips react.
     */
    private int bodyX;
    private int bodyY;
    private int bodyWidth;
    private int bodyHeight;
    /**
     * iconY and textY are offsets from the top of the scrolled content, not screen positions, and
     * contentHeight is the full content height that maxScroll compares with bodyHeight.
     */
    private int iconY;
    private int textY;
    private int contentHeight;
    /**
     * Pixels the content is moved up, kept between 0 and maxScroll() by every writer.
     */
    private int scroll;
    private List<FormattedCharSequence> headingLines = List.of();
    private List<FormattedCharSequence> bodyLines = List.of();
    private List<ItemStack> icons = List.of();
    /**
     * Diagram pieces use coordinates relative to bodyX and to the top of the icon area;
     * layoutDiagram refills them for each chapter and extractDiagram draws them.
     */
    private final List<DiagramCard> diagramCards = new ArrayList<>();
    private final List<DiagramNote> diagramNotes = new ArrayList<>();
    private final List<DiagramLink> diagramLinks = new ArrayList<>();
    private final List<DiagramItem> diagramItems = new ArrayList<>();
    /**
     * Left edge of the battery rack drawn for the bank chapter, relative to bodyX; -1 means no
     * rack is drawn.
     */
    private int rackX = -1;
    private int rackY;
    private Button previous;
    private Button next;

    /**
     * A boxed label with an optional item; horizontal puts the icon at the left with text beside
     * it, otherwise the icon sits centred above centred text.
     */
    private record DiagramCard(int x, int y, int width, int height, ItemStack item,
                               List<FormattedCharSequence> lines, boolean horizontal) {
    }

    private record DiagramNote(int x, int y, List<FormattedCharSequence> lines, int color) {
    }

    /**
     * A two-pixel-thick straight segment; arrow draws a head at (x2, y2) and reverseArrow a second
     * head at (x1, y1).
     */
    private record DiagramLink(int x1, int y1, int x2, int y2, boolean arrow, boolean reverseArrow) {
    }

    private record DiagramItem(int x, int y, ItemStack item) {
    }

    public WorkshopGuideScreen(Screen parent) {
        this(parent, 0);
    }

    public WorkshopGuideScreen(Screen parent, int initialChapter) {
        super(tr("title"));
        this.parent = parent;
        this.parentLevel = Minecraft.getInstance().level;
        // Out-of-range requests are clamped, so 20 opens the last chapter (13) and -3 opens the
        // first.
        this.chapter = Math.clamp(initialChapter, 0, CHAPTERS - 1);
    }

    @Override
    protected void init() {
        // Panel is at most 384 by 278 and leaves a 6-pixel margin on each side when smaller; on a
        // 400 by 300 screen this gives a 384 by 278 panel at (8, 11) and a body of 350 by 187.
        panelWidth = Math.min(384, Math.max(1, width - 12));
        panelHeight = Math.min(278, Math.max(1, height - 12));
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        bodyX = panelX + 14;
        bodyY = panelY + 49;
        // The width keeps 34 pixels for side padding and the scrollbar track, and the height keeps
        // 91 pixels for the header, the scroll hint and the bottom buttons.
        bodyWidth = Math.max(1, panelWidth - 34);
        bodyHeight = Math.max(1, panelHeight - 91);

        // Both widths stay between 24 and their caps; a 384-wide panel gives previous/next buttons
        // of min(82, 157) = 82 and a close button of min(64, 96) = 64.
        int wideButton = Math.min(82, Math.max(24, (panelWidth - 70) / 2));
        int closeWidth = Math.min(64, Math.max(24, panelWidth / 4));
        addRenderableWidget(Button.builder(tr("close"), button -> onClose())
                .bounds(panelX + panelWidth - closeWidth - 10, panelY + 10, closeWidth, 20)
                .build());
        previous = addRenderableWidget(Button.builder(tr("previous"), button -> changeChapter(-1))
                .bounds(panelX + 12, panelY + panelHeight - 30, wideButton, 20)
                .build());
        next = addRenderableWidget(Button.builder(tr("next"), button -> changeChapter(1))
                .bounds(panelX + panelWidth - wideButton - 12, panelY + panelHeight - 30, wideButton, 20)
                .build());
        // Must run after both buttons exist, because layoutChapter sets their active flags; when
        // init runs again after a resize the stored scroll is kept and clamped to the new limit.
        layoutChapter();
        // Focus starts on next unless the guide opened on the last chapter, where next is
        // inactive.
        setFocused(chapter < CHAPTERS - 1 ? next : previous);
    }

    private void layoutChapter() {
        // Both texts are wrapped to the body width here once, so rendering only draws the stored
        // lines.
        headingLines = font.split(chapterText("title"), bodyWidth);
        bodyLines = font.split(chapterText("body"), bodyWidth);
        // Chapters without a listed case share the default generator, cable, motor and crusher
        // row; chapter 7's stack order is also read by layoutAutomationDiagram as its card order.
        icons = switch (chapter) {
            case 1 -> List.of(new ItemStack(Powerworks.ELECTRIC_MOTOR), new ItemStack(Powerworks.CRUSHER));
            case 3 -> List.of(new ItemStack(Powerworks.COAL_GENERATOR), new ItemStack(Items.COAL),
                    new ItemStack(Items.CHARCOAL), new ItemStack(Items.COAL_BLOCK));
            case 4 -> List.of(new ItemStack(Powerworks.CRUSHER), new ItemStack(Items.COBBLESTONE),
                    new ItemStack(Items.GRAVEL), new ItemStack(Items.SAND));
            case 6 -> List.of(new ItemStack(Powerworks.ELECTRIC_FURNACE), new ItemStack(Items.RAW_IRON),
                    new ItemStack(Items.IRON_INGOT), new ItemStack(Items.HOPPER));
            case 7 -> List.of(new ItemStack(Items.CHEST), new ItemStack(Powerworks.CRUSHER),
                    new ItemStack(Powerworks.ELECTRIC_FURNACE), new ItemStack(Items.CHEST));
            case 8 -> List.of(new ItemStack(Powerworks.COAL_GENERATOR),
                    new ItemStack(Powerworks.ELECTRIC_MOTOR), new ItemStack(Powerworks.ELECTRIC_FURNACE),
                    new ItemStack(Powerworks.LV_CABLE));
            case 9 -> List.of(new ItemStack(Powerworks.SOLAR_PANEL), new ItemStack(Powerworks.BATTERY),
                    new ItemStack(Powerworks.WIND_TURBINE_BASE), new ItemStack(Powerworks.STEP_DOWN_TRANSFORMER));
            default -> List.of(new ItemStack(Powerworks.COAL_GENERATOR),
                    new ItemStack(Powerworks.LV_CABLE, 8), new ItemStack(Powerworks.ELECTRIC_MOTOR),
                    new ItemStack(Powerworks.CRUSHER));
        };
        // The icon area starts 10 pixels below the heading; one heading line gives iconY = 11 + 10
        // = 21.
        iconY = headingLines.size() * LINE_HEIGHT + 10;
        int diagramHeight = layoutDiagram();
        // A diagram pushes the body text below its own height plus 12, otherwise the icon row
        // takes 32; with iconY 21 and no diagram, textY is 53, and 20 body lines give
        // contentHeight 53 + 220 = 273.
        textY = iconY + (diagramHeight > 0 ? diagramHeight + 12 : 32);
        contentHeight = textY + bodyLines.size() * LINE_HEIGHT;
        // Re-clamping keeps a stored scroll valid when the new content is shorter.
        scroll = Math.clamp(scroll, 0, maxScroll());
        previous.active = chapter > 0;
        next.active = chapter < CHAPTERS - 1;
    }

    private void changeChapter(int change) {
        // A press that would leave the valid range changes nothing, so the layout and the scroll
        // are kept.
        int requested = Math.clamp(chapter + change, 0, CHAPTERS - 1);
        if (requested == chapter) {
            return;
        }
        chapter = requested;
        // Scroll is reset before layout so the new chapter opens at its top.
        scroll = 0;
        layoutChapter();
        // Focus moves off a button that has just become inactive, such as next on reaching the
        // last chapter, so keyboard navigation keeps a usable target.
        if (getFocused() == next && !next.active) {
            setFocused(previous);
        }
        if (getFocused() == previous && !previous.active) {
            setFocused(next);
        }
        triggerImmediateNarration(false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xB0181D20);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF202326);
        graphics.fill(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, 0xFF858B89);
        graphics.fill(panelX + 3, panelY + 3, panelX + panelWidth - 3, panelY + panelHeight - 3, 0xFF344047);
        graphics.fill(panelX + 10, panelY + 40, panelX + panelWidth - 10, panelY + 41, 0xFFA86540);

        // The title and subtitle are cut to leave room for the close button at the top right; a
        // 384-wide panel gives 290 pixels.
        int titleWidth = Math.max(1, panelWidth - 94);
        graphics.text(font, font.plainSubstrByWidth(title.getString(), titleWidth),
                panelX + 12, panelY + 11, COPPER);
        graphics.text(font, font.plainSubstrByWidth(tr("subtitle").getString(), titleWidth),
                panelX + 12, panelY + 25, MUTED);

        // The scissor clips headings, icons and the diagram to the body while they move with the
        // scroll offset.
        graphics.enableScissor(bodyX, bodyY, bodyX + bodyWidth, bodyY + bodyHeight);
        int drawY = bodyY - scroll;
        for (int index = 0; index < headingLines.size(); index++) {
            graphics.text(font, headingLines.get(index), bodyX, drawY + index * LINE_HEIGHT, COPPER);
        }
        extractIcons(graphics, drawY + iconY, mouseX, mouseY);
        for (int index = 0; index < bodyLines.size(); index++) {
            int lineY = drawY + textY + index * LINE_HEIGHT;
            // Body lines entirely above or below the body are skipped; partly visible ones are
            // drawn and trimmed by the scissor.
            if (lineY + LINE_HEIGHT > bodyY && lineY < bodyY + bodyHeight) {
                graphics.text(font, bodyLines.get(index), bodyX, lineY, TEXT);
            }
        }
        graphics.disableScissor();

        if (maxScroll() > 0) {
            int trackX = bodyX + bodyWidth + 3;
            graphics.fill(trackX, bodyY, trackX + 3, bodyY + bodyHeight, 0xFF202B30);
            // The thumb shrinks as content grows, never below 8 pixels; with bodyHeight 187 and
            // contentHeight 300, the thumb is 187 * 187 / 300 = 116 high and maxScroll is 113.
            int thumbHeight = Math.max(8, bodyHeight * bodyHeight / contentHeight);
            // The thumb travels over the track length minus its own height; scrolling 50 of 113
            // puts it 50 * 71 / 113 = 31 pixels down.
            int thumbY = bodyY + scroll * Math.max(0, bodyHeight - thumbHeight) / maxScroll();
            graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbHeight, 0xFFB88051);
            graphics.text(font, font.plainSubstrByWidth(tr("scroll_hint").getString(), bodyWidth),
                    bodyX, panelY + panelHeight - 41, MUTED);
        }
        graphics.centeredText(font, tr("page", chapter + 1, CHAPTERS), panelX + panelWidth / 2, panelY + panelHeight - 23, MUTED);

        // Called last so the buttons are drawn over the panel.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void extractIcons(GuiGraphicsExtractor graphics, int y, int mouseX, int mouseY) {
        // A chapter with a diagram draws it in place of the plain icon row.
        if (!diagramCards.isEmpty() || !diagramItems.isEmpty()) {
            extractDiagram(graphics, y, mouseX, mouseY);
            return;
        }
        // Each icon is centred in an equal slot; a 350-wide body with four icons gives 87-pixel
        // slots and icon x offsets of 35, 122, 209 and 296.
        int slotWidth = bodyWidth / icons.size();
        for (int index = 0; index < icons.size(); index++) {
            int x = bodyX + index * slotWidth + slotWidth / 2 - 8;
            extractIcon(graphics, icons.get(index), x, y, mouseX, mouseY);
        }
    }

    /**
     * Clears the previous chapter's diagram before building a new one; the returned height, or 0
     * for chapters without a diagram, decides where the body text starts.
     */
    private int layoutDiagram() {
        diagramCards.clear();
        diagramNotes.clear();
        diagramLinks.clear();
        diagramItems.clear();
        rackX = -1;
        return switch (chapter) {
            case 7 -> layoutAutomationDiagram();
            case 10 -> layoutBankDiagram();
            case 11 -> layoutBackupDiagram();
            case 12 -> layoutProtectedBranchDiagram();
            case 13 -> layoutMeterDiagram();
            default -> 0;
        };
    }

    /**
     * Builds a vertical chain from input chest to output chest with a labelled hopper arrow
     * between each pair of cards.
     */
    private int layoutAutomationDiagram() {
        String[] labels = {"input_chest", "crusher", "furnace", "output_chest"};
        int y = 0;
        for (int index = 0; index < icons.size(); index++) {
            // The output chest is indented 32 pixels when the body is wide enough, so the arrow
            // after the furnace bends right into it instead of going straight down.
            int indent = index == 3 && bodyWidth >= 132 ? 32 : 0;
            DiagramCard card = addCard(icons.get(index), labels[index], indent, y, bodyWidth - indent, true, 0);
            y += card.height();
            if (index < 3) {
                // The hopper note starts 5 pixels under the card, and the next card is placed 15
                // pixels below the note.
                int labelHeight = addNote(index == 2 ? "hopper_out" : "hopper_down", 32, y + 5, Math.max(1, bodyWidth - 32), MUTED);
                int nextY = y + labelHeight + 15;
                if (index == 2 && bodyWidth >= 132) {
                    // From the furnace, a plain vertical bar runs 15 pixels past the next card's
                    // top and then an arrow turns right to the indented card's left edge at x 32.
                    addBus(16, y, 16, nextY + 15);
                    addLink(16, nextY + 15, 32, nextY + 15);
                } else {
                    addLink(16, y, 16, nextY);
                }
                y = nextY;
            }
        }
        return y;
    }

    /**
     * Shows a battery rack picture followed by three label cards; the rack only appears when the
     * body is at least 136 wide.
     */
    private int layoutBankDiagram() {
        int y = addNote("bank_rack_view", 0, 0, bodyWidth, MUTED) + 9;
        if (bodyWidth >= 136) {
            // At 300 or more the rack sits at the left and the labels go beside it, otherwise the
            // rack is centred above the labels; a 200-wide body gives rackX (200 - 120) / 2 = 40.
            rackX = bodyWidth >= 300 ? 4 : (bodyWidth - 120) / 2;
            rackY = y;
            // The controller sits left of the rack frame drawn in extractDiagram, and eight
            // batteries fill two rows of four on a 24-pixel grid inside it.
            diagramItems.add(new DiagramItem(rackX + 4, rackY + 28,
                    new ItemStack(Powerworks.BATTERY_BANK_CONTROLLER)));
            for (int row = 0; row < 2; row++) {
                for (int column = 0; column < 4; column++) {
                    diagramItems.add(new DiagramItem(rackX + 28 + column * 24, rackY + 4 + row * 24,
                            new ItemStack(Powerworks.BATTERY)));
                }
            }
            if (bodyWidth >= 300) {
                int labelX = 142;
                y = layoutBankLabels(labelX, y, bodyWidth - labelX);
                // The side-by-side layout is as tall as its taller column, the label cards or the
                // 52-pixel rack area.
                return Math.max(y, rackY + 52);
            }
            // In the stacked case the labels start 59 pixels below the rack top, under the
            // 48-pixel frame.
            y += 59;
        }
        return layoutBankLabels(0, y, bodyWidth);
    }

    /**
     * Stacks three full-width cards with 5-pixel gaps and returns the bottom edge of the last
     * card, which is why the final gap is taken back off.
     */
    private int layoutBankLabels(int x, int y, int cardWidth) {
        ItemStack[] items = {new ItemStack(Powerworks.BATTERY_BANK_CONTROLLER),
                new ItemStack(Powerworks.BATTERY, 8), new ItemStack(Powerworks.LV_CABLE)};
        String[] labels = {"bank_controller", "battery_module", "bank_rear"};
        for (int index = 0; index < items.length; index++) {
            y += addCard(items[index], labels[index], x, y, cardWidth, true, 0).height() + 5;
        }
        return y - 5;
    }

    /**
     * Draws three sources feeding a shared bus and two consumers drawn from it, with the battery
     * bank linked in both directions to show that it stores as well as supplies.
     */
    private int layoutBackupDiagram() {
        ItemStack[] sources = {new ItemStack(Powerworks.SOLAR_PANEL), new ItemStack(Powerworks.COAL_GENERATOR),
                new ItemStack(Powerworks.BATTERY_BANK_CONTROLLER)};
        String[] sourceLabels = {"solar", "coal_backup", "battery_bank"};
        ItemStack[] consumers = {new ItemStack(Powerworks.ELECTRIC_MOTOR),
                new ItemStack(Powerworks.ELECTRIC_FURNACE)};
        String[] consumerLabels = {"motor", "furnace"};
        int y;
        if (bodyWidth >= 240) {
            int gap = 10;
            // A 350-wide body gives three source cards of 110 with centres at 55, 175 and 295, so
            // the horizontal bus runs from 55 to 295 at 14 pixels below the tallest source card.
            int cardWidth = (bodyWidth - gap * 2) / 3;
            int row = rowHeight(sourceLabels, cardWidth);
            int busY = row + 14;
            int sourceCenter = cardWidth / 2;
            int rightCenter = cardWidth + gap + cardWidth + gap + cardWidth / 2;
            addBus(sourceCenter, busY, rightCenter, busY);
            for (int index = 0; index < sources.length; index++) {
                int cardX = index * (cardWidth + gap);
                int cardCenter = cardX + cardWidth / 2;
                addCard(sources[index], sourceLabels[index], cardX, 0, cardWidth, false, row);
                if (index == 2) {
                    // The battery bank's link has heads at both ends.
                    addStorageLink(cardCenter, row, cardCenter, busY);
                } else {
                    addLink(cardCenter, row, cardCenter, busY);
                }
            }
            // Consumer cards split the width in two, 170 each for a 350-wide body, and their
            // arrows drop from the bus 14 pixels down to their tops.
            int consumerWidth = (bodyWidth - gap) / 2;
            int consumerHeight = rowHeight(consumerLabels, consumerWidth);
            int consumerY = busY + 14;
            for (int index = 0; index < consumers.length; index++) {
                int cardX = index * (consumerWidth + gap);
                int cardCenter = cardX + consumerWidth / 2;
                addLink(cardCenter, busY, cardCenter, consumerY);
                addCard(consumers[index], consumerLabels[index], cardX, consumerY, consumerWidth, false, consumerHeight);
            }
            y = consumerY + consumerHeight + 10;
        } else {
            // When narrow, cards fill the width minus 18 and a vertical bus runs at the right edge
            // between the centres of the first and last cards.
            int stackX = bodyWidth - 4;
            int cardWidth = Math.max(1, bodyWidth - 18);
            int y0 = 0;
            int first = 0;
            int last = 0;
            for (int index = 0; index < sources.length + consumers.length; index++) {
                boolean source = index < sources.length;
                int sourceIndex = source ? index : index - sources.length;
                DiagramCard card = addCard(source ? sources[sourceIndex] : consumers[sourceIndex],
                        source ? sourceLabels[sourceIndex] : consumerLabels[sourceIndex], 0, y0, cardWidth, true, 0);
                int center = y0 + card.height() / 2;
                if (index == 0) {
                    first = center;
                }
                last = center;
                if (index == 2) {
                    addStorageLink(cardWidth, center, stackX, center);
                } else if (source) {
                    // Source arrows point right into the bus and consumer arrows point left back
                    // to their cards.
                    addLink(cardWidth, center, stackX, center);
                } else {
                    addLink(stackX, center, cardWidth, center);
                }
                y0 += card.height() + 8;
            }
            addBus(stackX, first, stackX, last);
            y = y0;
        }
        // The two notes follow the diagram with a 5-pixel gap, and the returned height includes
        // both.
        y += addNote("backup_low", 0, y, bodyWidth, COPPER) + 5;
        return y + addNote("backup_high", 0, y, bodyWidth, MUTED);
    }

    /**
     * Shows a six-step supply chain as two rows when wide and as a single column when narrow, with
     * a note under it.
     */
    private int layoutProtectedBranchDiagram() {
        ItemStack[] chain = {new ItemStack(Powerworks.WIND_TURBINE_BASE),
                new ItemStack(Powerworks.HV_CABLE), new ItemStack(Powerworks.HV_BREAKER),
                new ItemStack(Powerworks.STEP_DOWN_TRANSFORMER), new ItemStack(Powerworks.LV_BREAKER),
                new ItemStack(Powerworks.ELECTRIC_MOTOR)};
        String[] labels = {"hv_source", "hv_cable", "hv_breaker", "step_down", "lv_breaker", "workshop"};
        int y;
        if (bodyWidth >= 240) {
            int gap = 12;
            int cardWidth = (bodyWidth - gap * 2) / 3;
            int topHeight = rowHeight(new String[]{labels[0], labels[1], labels[2]}, cardWidth);
            int bottomHeight = rowHeight(new String[]{labels[3], labels[4], labels[5]}, cardWidth);
            int bottomY = topHeight + 18;
            for (int index = 0; index < chain.length; index++) {
                // The bottom row runs right to left, so items 3, 4 and 5 take columns 2, 1 and 0
                // and the chain reads as a U from the source to the workshop.
                int column = index < 3 ? index : 5 - index;
                int cardX = column * (cardWidth + gap);
                int cardY = index < 3 ? 0 : bottomY;
                addCard(chain[index], labels[index], cardX, cardY, cardWidth,
                        false, index < 3 ? topHeight : bottomHeight);
                if (index == 0 || index == 1) {
                    // Top-row arrows cross the 12-pixel gap 15 pixels below the card tops, the
                    // third card drops an arrow to the bottom row, and bottom-row arrows point
                    // left.
                    addLink(cardX + cardWidth, 15, cardX + cardWidth + gap, 15);
                } else if (index == 2) {
                    addLink(cardX + cardWidth / 2, topHeight, cardX + cardWidth / 2, bottomY);
                } else if (index == 3 || index == 4) {
                    addLink(cardX, bottomY + 15, cardX - gap, bottomY + 15);
                }
            }
            y = bottomY + bottomHeight + 10;
        } else {
            y = 0;
            for (int index = 0; index < chain.length; index++) {
                DiagramCard card = addCard(chain[index], labels[index], 0, y, bodyWidth, true, 0);
                y += card.height();
                if (index < chain.length - 1) {
                    // In the narrow column, each card is followed by a 14-pixel downward arrow at
                    // x 16, except after the last.
                    addLink(16, y, 16, y + 14);
                    y += 14;
                }
            }
            y += 10;
        }
        return y + addNote("protected_branch", 0, y, bodyWidth, COPPER);
    }

    /**
     * Places the meter card on top, fans its output to three loads, then adds three reading badges
     * and a note; the wide and narrow branches only change placement.
     */
    private int layoutMeterDiagram() {
        int meterHeight = addCard(new ItemStack(Powerworks.ENERGY_METER), "meter", 0, 0, bodyWidth, true, 0).height();
        int y = meterHeight;
        ItemStack[] items = {new ItemStack(Powerworks.LV_CABLE), new ItemStack(Powerworks.ELECTRIC_MOTOR),
                new ItemStack(Powerworks.ELECTRIC_FURNACE)};
        String[] labels = {"cable", "motor", "furnace"};
        if (bodyWidth >= 240) {
            int gap = 10;
            int cardWidth = (bodyWidth - gap * 2) / 3;
            int rowHeight = rowHeight(labels, cardWidth);
            int busY = y + 11;
            int targetY = busY + 11;
            // The meter's output drops 11 pixels from the centre of the body to a horizontal bus
            // across the three load centres, and each load gets its own 11-pixel arrow down.
            addBus(bodyWidth / 2, y, bodyWidth / 2, busY);
            addBus(cardWidth / 2, busY, cardWidth + gap + cardWidth + gap + cardWidth / 2, busY);
            for (int index = 0; index < items.length; index++) {
                int cardX = index * (cardWidth + gap);
                addLink(cardX + cardWidth / 2, busY, cardX + cardWidth / 2, targetY);
                addCard(items[index], labels[index], cardX, targetY, cardWidth, false, rowHeight);
            }
            y = targetY + rowHeight + 10;
        } else {
            int stackX = bodyWidth - 4;
            int cardWidth = Math.max(1, bodyWidth - 18);
            // In the narrow form the bus starts at the meter's bottom edge and ends at the centre
            // of the last load card, since busEnd is overwritten for each card.
            int busStart = y;
            y += 12;
            int busEnd = y;
            for (int index = 0; index < items.length; index++) {
                DiagramCard card = addCard(items[index], labels[index], 0, y, cardWidth, true, 0);
                busEnd = y + card.height() / 2;
                addLink(stackX, busEnd, cardWidth, busEnd);
                y += card.height() + 8;
            }
            addBus(stackX, busStart, stackX, busEnd);
        }
        String[] readingKeys = {"demand", "delivered", "capacity"};
        if (bodyWidth >= 240) {
            int gap = 8;
            int cardWidth = (bodyWidth - gap * 2) / 3;
            int readingHeight = 0;
            for (String reading : readingKeys) {
                // All three badges get the height of the tallest wrapped reading, so the row lines
                // up; this uses the same 14 plus lines formula as addBadge.
                readingHeight = Math.max(readingHeight,
                        14 + font.split(tr("diagram." + reading), cardWidth - 10).size() * LINE_HEIGHT);
            }
            for (int index = 0; index < readingKeys.length; index++) {
                addBadge(readingKeys[index], index * (cardWidth + gap), y, cardWidth, readingHeight);
            }
            y += readingHeight + 7;
        } else {
            for (String reading : readingKeys) {
                y += addBadge(reading, 0, y, bodyWidth, 0).height() + 5;
            }
        }
        return y + addNote("remedy", 0, y, bodyWidth, COPPER);
    }

    /**
     * Tallest vertical-card height among the labels at this width, used to give a row of cards one
     * height.
     */
    private int rowHeight(String[] labels, int cardWidth) {
        int height = 0;
        for (String label : labels) {
            height = Math.max(height, cardHeight(label, cardWidth, false));
        }
        return height;
    }

    /**
     * Horizontal cards reserve 38 pixels beside the icon for text and need 14 plus the text, while
     * vertical cards reserve 10 and put text under the icon at 30; a vertical card with two label
     * lines is 30 + 22 = 52 high, and any card is at least 32.
     */
    private int cardHeight(String label, int cardWidth, boolean horizontal) {
        int padding = horizontal ? 38 : 10;
        return Math.max(32, (horizontal ? 14 : 30)
                + font.split(tr("diagram." + label), Math.max(1, cardWidth - padding)).size() * LINE_HEIGHT);
    }

    private DiagramCard addCard(ItemStack item, String label, int x, int y, int cardWidth,
                                boolean horizontal, int height) {
        cardWidth = Math.max(1, cardWidth);
        // Cards narrower than 64 fall back to the vertical form so the text is not squeezed beside
        // the icon; the height below uses this adjusted form.
        horizontal &= cardWidth >= 64;
        int padding = horizontal ? 38 : 10;
        java.util.List<FormattedCharSequence> lines =
                font.split(tr("diagram." + label), Math.max(1, cardWidth - padding));
        DiagramCard card = new DiagramCard(x, y, cardWidth,
                Math.max(height, cardHeight(label, cardWidth, horizontal)), item, lines, horizontal);
        diagramCards.add(card);
        return card;
    }

    /**
     * A badge is an item-less card whose label starts 8 pixels from its top and whose lines are
     * centred.
     */
    private DiagramCard addBadge(String label, int x, int y, int cardWidth, int height) {
        java.util.List<FormattedCharSequence> lines =
                font.split(tr("diagram." + label), Math.max(1, cardWidth - 10));
        DiagramCard card = new DiagramCard(x, y, cardWidth,
                Math.max(height, 14 + lines.size() * LINE_HEIGHT), ItemStack.EMPTY, lines, false);
        diagramCards.add(card);
        return card;
    }

    private int addNote(String label, int x, int y, int availableWidth, int color) {
        java.util.List<FormattedCharSequence> lines =
                font.split(tr("diagram." + label), Math.max(1, availableWidth));
        diagramNotes.add(new DiagramNote(x, y, lines, color));
        // Returns the note's height in pixels, which callers add to their running y.
        return lines.size() * LINE_HEIGHT;
    }

    private void addLink(int x1, int y1, int x2, int y2) {
        diagramLinks.add(new DiagramLink(x1, y1, x2, y2, true, false));
    }

    private void addStorageLink(int x1, int y1, int x2, int y2) {
        diagramLinks.add(new DiagramLink(x1, y1, x2, y2, true, true));
    }

    private void addBus(int x1, int y1, int x2, int y2) {
        diagramLinks.add(new DiagramLink(x1, y1, x2, y2, false, false));
    }

    /**
     * Parameter y is the screen position of the icon area after scrolling; links are drawn before
     * cards so that cards cover any overlap, and items and notes go last so they stay on top.
     */
    private void extractDiagram(GuiGraphicsExtractor graphics, int y, int mouseX, int mouseY) {
        if (rackX >= 0) {
            graphics.fill(bodyX + rackX + 24, y + rackY, bodyX + rackX + 120, y + rackY + 48, COPPER);
            graphics.fill(bodyX + rackX + 25, y + rackY + 1, bodyX + rackX + 119, y + rackY + 47, 0xFF202B30);
        }
        for (DiagramLink link : diagramLinks) {
            int x1 = bodyX + link.x1();
            int y1 = y + link.y1();
            int x2 = bodyX + link.x2();
            int y2 = y + link.y2();
            // Every link here is horizontal or vertical, so one two-pixel-thick filled rectangle
            // draws it.
            graphics.fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 2, Math.max(y1, y2) + 2, COPPER);
            if (link.arrow()) {
                // The direction uses only the signs of the deltas, so a downward link passes (0,
                // 1).
                extractArrowHead(graphics, x2, y2, Integer.signum(x2 - x1), Integer.signum(y2 - y1));
            }
            if (link.reverseArrow()) {
                extractArrowHead(graphics, x1, y1, Integer.signum(x1 - x2), Integer.signum(y1 - y2));
            }
        }
        for (DiagramCard card : diagramCards) {
            int x = bodyX + card.x();
            int cardY = y + card.y();
            graphics.fill(x, cardY, x + card.width(), cardY + card.height(), 0xFF263239);
            graphics.fill(x, cardY + card.height() - 1, x + card.width(), cardY + card.height(), 0xFF68787A);
            if (!card.item().isEmpty()) {
                int itemX = x + (card.horizontal() ? 8 : card.width() / 2 - 8);
                extractIcon(graphics, card.item(), itemX, cardY + 7, mouseX, mouseY);
            }
            // Labels start under the icon at 28 when a vertical card has an item, otherwise 8
            // pixels from the top.
            int labelY = cardY + (card.item().isEmpty() || card.horizontal() ? 8 : 28);
            for (int index = 0; index < card.lines().size(); index++) {
                FormattedCharSequence line = card.lines().get(index);
                int lineX = card.horizontal() ? x + 32 : x + (card.width() - font.width(line)) / 2;
                graphics.text(font, line, lineX, labelY + index * LINE_HEIGHT, TEXT);
            }
        }
        for (DiagramItem diagramItem : diagramItems) {
            extractIcon(graphics, diagramItem.item(), bodyX + diagramItem.x(),
                    y + diagramItem.y(), mouseX, mouseY);
        }
        for (DiagramNote note : diagramNotes) {
            for (int index = 0; index < note.lines().size(); index++) {
                graphics.text(font, note.lines().get(index), bodyX + note.x(),
                        y + note.y() + index * LINE_HEIGHT, note.color());
            }
        }
    }

    /**
     * Draws four rows that step back from the tip and widen by one pixel on each side per step,
     * giving a small triangle that points along the direction; for (0, 1) the rows sit at y, y -
     * 1, y - 2 and y - 3.
     */
    private void extractArrowHead(GuiGraphicsExtractor graphics, int x, int y, int directionX, int directionY) {
        for (int step = 0; step < 4; step++) {
            int headX = x - directionX * step;
            int headY = y - directionY * step;
            graphics.fill(headX - Math.abs(directionY) * step, headY - Math.abs(directionX) * step,
                    headX + Math.abs(directionY) * step + 2, headY + Math.abs(directionX) * step + 2, COPPER);
        }
    }

    private boolean insideBody(int mouseX, int mouseY) {
        return mouseX >= bodyX && mouseX < bodyX + bodyWidth && mouseY >= bodyY && mouseY < bodyY + bodyHeight;
    }

    /**
     * Frames a 16-pixel item slot in a 20-pixel border and prints the stack count only above 1, as
     * for the stack of 8 cables.
     */
    private void extractIcon(GuiGraphicsExtractor graphics, ItemStack icon, int x, int y, int mouseX, int mouseY) {
        graphics.fill(x - 2, y - 2, x + 18, y + 18, 0xFF202B30);
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF6D7879);
        graphics.fill(x, y, x + 16, y + 16, 0xFF48565B);
        graphics.item(icon, x, y);
        if (icon.getCount() > 1) {
            graphics.text(font, Integer.toString(icon.getCount()), x + 12, y + 11, TEXT);
        }
        // Tooltips need the mouse inside the body as well, so an icon scrolled behind the scissor
        // edge shows none.
        if (insideBody(mouseX, mouseY) && mouseX >= x - 2 && mouseX < x + 18 && mouseY >= y - 2 && mouseY < y + 18) {
            graphics.setTooltipForNextFrame(font, icon.getHoverName(), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel input only scrolls while the pointer is over the body and the content overflows;
        // otherwise it goes to the default handling.
        if (maxScroll() > 0 && scrollY != 0 && mouseX >= bodyX && mouseX < bodyX + bodyWidth
                && mouseY >= bodyY && mouseY < bodyY + bodyHeight) {
            // One wheel notch is three lines, so scrollY 1.0 moves up by 33 pixels.
            scrollBy(-(int) Math.round(scrollY * LINE_HEIGHT * 3.0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the content overflows, two key codes scroll three lines, two scroll a body height
        // minus one line (at least one line), and two jump to the top or the bottom; other keys go
        // to the default handling.
        if (maxScroll() > 0) {
            int key = event.key();
            switch (key) {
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
            }
        }
        return super.keyPressed(event);
    }

    private void scrollBy(int amount) {
        scroll = Math.clamp(scroll + amount, 0, maxScroll());
    }

    private int maxScroll() {
        // Zero when all content fits, which disables scroll input, the scrollbar and the scroll
        // hint.
        return Math.max(0, contentHeight - bodyHeight);
    }

    @Override
    protected void updateNarrationState(NarrationElementOutput narration) {
        super.updateNarrationState(narration);
        // Narration joins the guide title with the chapter heading, gives the page position, and
        // reads the body as a hint.
        narration.add(NarratedElementType.TITLE, title.copy().append(": ").append(chapterText("title")));
        narration.add(NarratedElementType.POSITION, tr("page", chapter + 1, CHAPTERS));
        narration.add(NarratedElementType.HINT, chapterText("body"));
        if (maxScroll() > 0) {
            narration.add(NarratedElementType.USAGE, tr("scroll_hint"));
        }
    }

    private boolean canReturnToParent() {
        // A missing parent or a changed level means the old parent screen is no longer shown
        // again.
        if (parent == null || minecraft.level != parentLevel) {
            return false;
        }
        if (parent instanceof AbstractContainerScreen<?> containerScreen) {
            // For a container screen the player must still be alive and present, with that same
            // menu open and still valid.
            return minecraft.player != null && minecraft.player.isAlive()
                    && !minecraft.player.isRemoved()
                    && minecraft.player.containerMenu == containerScreen.getMenu()
                    && containerScreen.getMenu().stillValid(minecraft.player);
        }
        return true;
    }

    @Override
    public void tick() {
        // Checked every tick so the guide leaves as soon as a container it was opened from stops
        // being usable.
        if (parent instanceof AbstractContainerScreen<?> && !canReturnToParent()) {
            onClose();
        }
    }

    @Override
    public void onClose() {
        boolean returning = canReturnToParent();
        // When not returning, a container menu that is still the player's open menu in the same
        // level is closed through the player before leaving.
        if (!returning && parent instanceof AbstractContainerScreen<?> containerScreen
                && minecraft.player != null && minecraft.level == parentLevel
                && minecraft.player.containerMenu == containerScreen.getMenu()) {
            minecraft.player.closeContainer();
        }
        // Passes null as the target when the parent cannot be reused.
        WorkshopGuideNavigation.show(minecraft, returning ? parent : null);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false leaves the game running while the guide is open.
        return false;
    }

    /**
     * Turns the zero-based chapter into the one-based key; chapter 0's title key is
     * gui.powerworks.guide.chapter.1.title.
     */
    private Component chapterText(String suffix) {
        return tr("chapter." + (chapter + 1) + "." + suffix);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }
}
