/*
 * Draws a small LCD face on the held energy meter. extractArgument runs first: it reads the shared
 * meter view through MeterHandPresentation rather than the stack. It packs that view into an Lcd
 * holding a centred value line, optional tier and status lines, a metric icon, a state indicator
 * and, for percent charge readings, a charge level. submit then moves the pose onto the meter face
 * and emits coloured quads for separators, icons and a four-cell gauge, plus text. Everything is
 * laid out on a grid 96 units wide.
 */
package com.cynovio.powerworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.diagnostics.MeterHandCache;
import com.cynovio.powerworks.diagnostics.MeterHandPresentation;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class MeterHandRenderer implements SpecialModelRenderer<MeterHandRenderer.Lcd> {
    private static final boolean TRACE = Boolean.getBoolean("powerworks.meterNativeTrace");
    /**
     * Flipped once, so only the first submit call is logged.
     */
    private static final AtomicBoolean TRACE_SUBMIT = new AtomicBoolean();
    /**
     * The lowercase indicator name is appended, so Indicator.NO_POWER looks up
     * gui.powerworks.meter.hand.state.no_power.
     */
    private static final String STATE_KEY = "gui.powerworks.meter.hand.state.";
    /**
     * Layout width in grid units; the value line is centred within it.
     */
    private static final int WIDTH = 96;
    /**
     * Converts grid units to model units in submit; 96 units span about 0.331.
     */
    private static final float SCALE = 0.003450521F;

    private static final int INK = 0xFFB0D7A8;
    private static final int DIGITS = 0xFFE0EDD5;
    private static final int MUTED = 0xFF78937D;
    private static final int TRACK = 0xFF344C40;
    private static final int WARNING = 0xFFF2BD7A;
    private static final int ERROR = 0xFFF39F8F;
    /**
     * Packed light passed for text instead of the incoming light argument, so text is always drawn
     * at full brightness.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * x and y place the top-left corner in grid units; scale applies after that translation, so it
     * does not move the origin.
     */
    private record Line(FormattedCharSequence text, float x, float y, float scale, int color) {
    }

    /**
     * A null tier or status is skipped when drawing; charge is -1 when no gauge is drawn,
     * otherwise 0 to 100.
     */
    record Lcd(Line tier, Line value, Line status, Glyph metric, Indicator indicator, int charge) {
    }

    // 9x9 pixel icons: rows separated by '/', '#' marks a lit pixel.
    private enum Glyph {
        BATTERY("........./.######../.#....##./.#....##./.#....##./.#....##./.######../........./........."),
        FLOW(".......#./#########/.......#./........./.#......./#########/.#......./........./........."),
        CONSUMER("........./...###.../...#...../..####.../....#..../...#...../..#####../........./........."),
        OUTPUT("........./#####..#./#...#####/#...#..#./#####..../........./........./........./........."),
        INPUT("........./.#..#####/#####...#/.#..#...#/....#####/........./........./........./........."),
        SOURCE("#########/#....##.#/#...##..#/#..##...#/#.#####.#/#...##..#/#..##...#/#..#....#/#########"),
        DEMAND("...###.../..#...#../..#...#../...#.#.../...#.#.../...###.../....#..../....#..../........."),
        METER("......##./.....##../....##.../...##..../..##...../.##....../##......./........./........."),
        TARGET("##.....##/#.......#/....#..../...###.../....#..../........./#.......#/##.....##/........."),
        REFRESH("..#####../.#....#../#.....###/#......#./........./.#......#/###.....#/..#....#./..#####.."),
        LOCK("...###.../..#...#../..#...#../.#######./.#.....#./.#..#..#./.#..#..#./.#######./........."),
        UNPLUGGED(".#.#...../.###...../...#...../...#...../........./.....#.../.....#.../....###../....#.#.."),
        OLD_CLOCK("..#####../.#..#..#./#...#...#/#...#...#/#....##.#/#.......#/.#.....#./..#####../#########"),
        POWER("....#..../..#.#.#../.#..#..#./#...#...#/#.......#/#.......#/.#.....#./..#####../........."),
        PLAY("........./..#....../..##...../..###..../..####.../..###..../..##...../..#....../........."),
        CHECK("........./.......#./......##./.#...##../.##.##.../..###..../...#...../........./........."),
        PAUSE("........./..##.##../..##.##../..##.##../..##.##../..##.##../..##.##../........./........."),
        CLOCK("..#####../.#..#..#./#...#...#/#...#...#/#...###.#/#.......#/.#.....#./..#####../........."),
        NO_POWER("....###../#..###.../.####..../..###..../.#####.../...####../....####./.....#.#./........."),
        FULL("........./.######../.########/.########/.########/.########/.######../........./........."),
        NO_MATERIAL("..#####../.#.....#./#########/#.......#/#.......#/#.......#/#########/........./...###..."),
        EMPTY("........./.######../.#....##./.#....##./.#....##./.#....##./.######../........./...###..."),
        REDUCED("....#..../....#..../....#..../.##.#.##./..#####../...###.../....#..../........./........."),
        ALERT("....#..../...#.#.../..#.#.#../..#.#.#../.#..#..#./.#.....#./#...#...#/#########/........."),
        QUESTION("..#####../.#.....#./.......#./.....##../....#..../....#..../........./....#..../........."
        );

        /**
         * One string per pixel row; each character is one grid unit wide.
         */
        final String[] rows;

        Glyph(String pixels) {
            this.rows = pixels.split("/");
        }
    }

    /**
     * Pairs an icon with a colour. NO_LOAD, TRIPPED and UNAVAILABLE share one icon, so they differ
     * only in colour and status text.
     */
    private enum Indicator {
        BLANK(Glyph.TARGET, MUTED),
        LOADING(Glyph.REFRESH, INK),
        DENIED(Glyph.LOCK, WARNING),
        UNAVAILABLE(Glyph.UNPLUGGED, WARNING),
        STALE(Glyph.OLD_CLOCK, WARNING),
        DISABLED(Glyph.POWER, MUTED),
        WORKING(Glyph.PLAY, INK),
        READY(Glyph.CHECK, INK),
        IDLE(Glyph.PAUSE, MUTED),
        WAITING(Glyph.CLOCK, MUTED),
        NO_POWER(Glyph.NO_POWER, WARNING),
        FULL(Glyph.FULL, INK),
        NO_MATERIAL(Glyph.NO_MATERIAL, WARNING),
        NO_LOAD(Glyph.UNPLUGGED, WARNING),
        EMPTY(Glyph.EMPTY, WARNING),
        REDUCED(Glyph.REDUCED, WARNING),
        ERROR(Glyph.ALERT, MeterHandRenderer.ERROR),
        TRIPPED(Glyph.UNPLUGGED, MeterHandRenderer.ERROR),
        OVERLOAD(Glyph.ALERT, WARNING),
        UNKNOWN(Glyph.QUESTION, WARNING);

        final Glyph glyph;
        final int color;

        Indicator(Glyph glyph, int color) {
            this.glyph = glyph;
            this.color = color;
        }
    }

    /**
     * The stack argument is not consulted; every held meter shows the same shared view.
     */
    @Override
    public Lcd extractArgument(ItemStack stack) {
        var presentation = MeterHandPresentation.presentation(MeterHandDisplay.view());
        var font = Minecraft.getInstance().font;
        var indicator = indicator(presentation);
        // A percent unit is appended directly, giving "42%"; any other non-empty unit gets a
        // separating space, and an empty unit adds nothing.
        var numberText = FormattedCharSequence.forward(
                presentation.number()
                        + (presentation.unit().isEmpty() ? ""
                                : (presentation.unit().equals("%") ? "" : " ") + presentation.unit()),
                Style.EMPTY);
        var numberWidth = font.width(numberText);
        // The value is shrunk to fit 86 units but never grown past 1.65. For example, width 100
        // gives scale 0.86 and x (96 - 86) / 2 = 5, while width 40 stays at 1.65 with x 15. An
        // empty string keeps 1.65 and avoids dividing by zero.
        float numberScale = numberWidth == 0 ? 1.65F : Math.min(1.65F, 86F / numberWidth);
        var value = new Line(
                numberText, (WIDTH - numberWidth * numberScale) / 2F, 14F, numberScale, DIGITS);
        var tier = presentation.tier().isEmpty() ? null : new Line(
                FormattedCharSequence.forward(presentation.tier(), Style.EMPTY), 20F, 3F, 0.85F, INK);
        var statusText = Component.translatable(STATE_KEY + indicator.name().toLowerCase(Locale.ROOT))
                .getVisualOrderText();
        int statusWidth = font.width(statusText);
        // Status text shrinks to fit 68 units and is dropped below scale 0.75. Width 90 gives
        // about 0.756 and is drawn; width 100 gives 0.68 and has no status line, leaving only the
        // icon.
        float status_scale = statusWidth == 0 ? 0.85F : Math.min(0.85F, 68F / statusWidth);
        var status = status_scale < 0.75F ? null
                : new Line(statusText, 22F, 35F, status_scale, indicator.color);
        return new Lcd(tier, value, status, metric(presentation.metric()), indicator, charge(presentation));
    }

    private static Glyph metric(MeterHandPresentation.Metric metric) {
        return switch (metric) {
            case CHARGE -> Glyph.BATTERY;
            case FLOW -> Glyph.FLOW;
            case CONSUMPTION -> Glyph.CONSUMER;
            case OUTPUT -> Glyph.OUTPUT;
            case AVAILABLE -> Glyph.SOURCE;
            case INPUT -> Glyph.INPUT;
            case DEMAND -> Glyph.DEMAND;
            case UNKNOWN -> Glyph.METER;
        };
    }

    private static Indicator indicator(MeterHandPresentation.Presentation presentation) {
        // Any state other than READING maps straight to its indicator; only a live reading looks
        // at the machine status.
        if (presentation.state() != MeterHandCache.State.READING) {
            return switch (presentation.state()) {
                case BLANK -> Indicator.BLANK;
                case LOADING -> Indicator.LOADING;
                case DENIED -> Indicator.DENIED;
                case UNAVAILABLE -> Indicator.UNAVAILABLE;
                case STALE -> Indicator.STALE;
                // Present only to make the switch exhaustive; the enclosing if means this arm is
                // never reached.
                case READING -> throw new IllegalStateException("Reading handled below");
            };
        }
        return switch (presentation.status()) {
            case DISABLED -> Indicator.DISABLED;
            case WORKING -> Indicator.WORKING;
            case READY -> Indicator.READY;
            case IDLE -> Indicator.IDLE;
            case WAITING -> Indicator.WAITING;
            case NO_POWER -> Indicator.NO_POWER;
            case FULL -> Indicator.FULL;
            case NO_MATERIAL -> Indicator.NO_MATERIAL;
            case NO_LOAD -> Indicator.NO_LOAD;
            case EMPTY -> Indicator.EMPTY;
            case REDUCED -> Indicator.REDUCED;
            case ERROR -> Indicator.ERROR;
            case TRIPPED -> Indicator.TRIPPED;
            case OVERLOAD -> Indicator.OVERLOAD;
            case UNKNOWN -> Indicator.UNKNOWN;
        };
    }

    private static int charge(MeterHandPresentation.Presentation presentation) {
        // A gauge is drawn only for a live charge reading in percent; every other case returns -1.
        if (presentation.state() != MeterHandCache.State.READING
                || presentation.metric() != MeterHandPresentation.Metric.CHARGE
                || !presentation.unit().equals("%")) {
            return -1;
        }
        try {
            // Only whole numbers from 0 to 100 count. "42.5" fails to parse and 150 is out of
            // range, and both give -1.
            var value = Integer.parseInt(presentation.number());
            return value >= 0 && value <= 100 ? value : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    @Override
    public void submit(
            Lcd lcd,
            PoseStack pose,
            SubmitNodeCollector collector,
            int light,
            int overlay,
            boolean foil,
            int outlineColor) {
        if (TRACE && TRACE_SUBMIT.compareAndSet(false, true)) {
            Powerworks.LOGGER.info("POWERWORKS_METER_NATIVE_TRACE phase=submit lcdPresent={}", lcd != null);
        }
        if (lcd == null) {
            return;
        }
        // Pushed here and popped at the end, so the face transform does not leak to later
        // rendering.
        pose.pushPose();
        pose.translate(0.665625, 0.745, 0.398125);
        // The 180-degree turn about Y makes grid x run in the opposite direction in model space
        // from the translated origin.
        pose.rotateAround(Axis.YP.rotationDegrees(180F), 0F, 0F, 0F);
        // The negative Y scale makes grid y grow downward, so rows at y 3, 14 and 35 stack from
        // top to bottom.
        pose.scale(SCALE, -SCALE, SCALE);
        // All flat shapes go into one custom geometry batch, each carrying its own vertex colour.
        collector.submitCustomGeometry(pose, RenderTypes.debugQuads(), (matrix, vertices) -> {
            // Thin track-coloured separators sit below the tier row and above the status row.
            quad(matrix, vertices, 4F, 12.5F, 92F, 13F, TRACK);
            quad(matrix, vertices, 4F, 32F, 92F, 32.5F, TRACK);
            glyph(matrix, vertices, lcd.metric(), 5F, 2F, INK);
            glyph(matrix, vertices, lcd.indicator().glyph, 5F, 34F, lcd.indicator().color);
            if (lcd.charge() >= 0) {
                gauge(matrix, vertices, lcd.charge());
            }
        });
        // Each text call pushes its own offset and scale on top of the face transform set above.
        text(lcd.tier(), pose, collector);
        text(lcd.value(), pose, collector);
        text(lcd.status(), pose, collector);
        pose.popPose();
    }

    private static void text(Line line, PoseStack pose, SubmitNodeCollector collector) {
        if (line == null) {
            return;
        }
        pose.pushPose();
        pose.translate(line.x(), line.y(), 0F);
        pose.scale(line.scale(), line.scale(), 1F);
        collector.submitText(
                pose, 0F, 0F, line.text(), false, Font.DisplayMode.NORMAL, FULL_BRIGHT,
                line.color(), 0, 0);
        pose.popPose();
    }

    /**
     * Consecutive '#' pixels in a row are merged into one quad. Row ".###....." with x = 5 gives a
     * single quad spanning x 6 to 9, and a full row of nine gives one quad nine units wide.
     */
    private static void glyph(PoseStack.Pose pose, VertexConsumer vertices, Glyph glyph, float x, float y, int color) {
        for (int row = 0; row < glyph.rows.length; row++) {
            var pixels = glyph.rows[row];
            for (int column = 0; column < pixels.length();) {
                if (pixels.charAt(column) != '#') {
                    column++;
                    continue;
                }
                int start = column++;
                while (column < pixels.length() && pixels.charAt(column) == '#') {
                    column++;
                }
                quad(pose, vertices, x + start, y + row, x + column, y + row + 1F, color);
            }
        }
    }

    /**
     * Four cells, each 5 units wide with 7-unit pitch, start at x 63. Each cell fills from charge
     * / 25 minus its index, clamped to 0..1. For charge 60, cells 0 and 1 are full, cell 2 is
     * filled 0.4 × 5 = 2 units, and cell 3 shows only track.
     */
    private static void gauge(PoseStack.Pose pose, VertexConsumer vertices, int charge) {
        for (int cell = 0; cell < 4; cell++) {
            float x = 63 + cell * 7;
            float fill = Math.clamp(charge / 25F - cell, 0F, 1F) * 5F;
            if (fill > 0F) {
                quad(pose, vertices, x, 4F, x + fill, 9F, INK);
            }
            // The unfilled part of each cell is drawn in the track colour, so empty cells stay
            // visible.
            if (fill < 5F) {
                quad(pose, vertices, x + fill, 4F, x + 5F, 9F, TRACK);
            }
        }
    }

    /**
     * The corners go around the rectangle in order. Every quad sits on the plane z = 0.01, while
     * text is placed at z 0.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer vertices, float x0, float y0, float x1, float y1, int color) {
        vertices.addVertex(pose.pose(), x0, y0, 0.01F).setColor(color);
        vertices.addVertex(pose.pose(), x1, y0, 0.01F).setColor(color);
        vertices.addVertex(pose.pose(), x1, y1, 0.01F).setColor(color);
        vertices.addVertex(pose.pose(), x0, y1, 0.01F).setColor(color);
    }

    /**
     * Reports two opposite corners, in model space, of the box that the screen occupies.
     */
    public void getExtents(Consumer<Vector3fc> output) {
        output.accept(new Vector3f(0.328125F, 0.584375F, 0.398125F));
        output.accept(new Vector3f(0.671875F, 0.753125F, 0.40625F));
    }
}
