/*
 * Turns a cached meter view into the plain values the handheld LCD draws: a metric kind, a number
 * string, a unit symbol, a tier label, a coarse status and the cache state. presentation drives
 * the path. A view that is not a fresh reading becomes a blank dash display. Otherwise primary
 * picks one reading by a fixed label priority, status maps the server status key onto a small
 * enum, and unitSymbol and tier fill in the rest. percent and compact produce the digits using
 * only integer arithmetic, and every lookup is a closed switch, so unlisted keys fall to UNKNOWN
 * or an empty string.
 */
package com.cynovio.powerworks.diagnostics;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;

/** Translation-free, intentionally plain digits for the portable meter LCD. */
public final class MeterHandPresentation {
    private static final String PREFIX = "gui.powerworks.meter.";
    /**
     * The order of this list decides which reading is shown. Charge is tried first and motor
     * demand last, so a snapshot holding both flow and output shows flow, whatever order the
     * readings arrive in.
     */
    private static final List<String> PRIORITY = List.of(
            "charge", "flow", "consumed", "motor_consumed",
            "output", "transformer_output", "available", "input", "transformer_input",
            "demand", "motor_demand");

    private MeterHandPresentation() {}

    /**
     * Several label keys share one kind; for example, both consumed and motor_consumed map to
     * CONSUMPTION.
     */
    public enum Metric { CHARGE, FLOW, CONSUMPTION, OUTPUT, AVAILABLE, INPUT, DEMAND, UNKNOWN }
    public enum Status {
        DISABLED, WORKING, READY, IDLE, WAITING, NO_POWER, FULL, NO_MATERIAL, NO_LOAD,
        EMPTY, REDUCED, ERROR, TRIPPED, OVERLOAD, UNKNOWN
    }
    public record Primary(String labelKey, String number, String unitKey, Metric kind) {
        public Primary {
            Objects.requireNonNull(labelKey);
            Objects.requireNonNull(number);
            Objects.requireNonNull(unitKey);
            Objects.requireNonNull(kind);
        }

        /**
         * Derives the kind from the label through metric, so each Primary built by primary carries
         * a kind consistent with its label.
         */
        public Primary(String labelKey, String number, String unitKey) {
            this(labelKey, number, unitKey, metric(labelKey));
        }
    }
    public record Presentation(
            Metric metric, String number, String unit, String tier, Status status, MeterHandCache.State state) {}

    /** Converts the cached server reading into a bounded, rendering-only handheld display. */
    public static Presentation presentation(MeterHandCache.View view) {
        // A null view is shown the same way as a BLANK one.
        if (view == null) return blank(MeterHandCache.State.BLANK);
        if (view.state() != MeterHandCache.State.READING) return blank(view.state());
        MeterDiagnosticsSnapshot snapshot = view.snapshot();
        // presentation accepts any View, so it checks freshness itself instead of relying on the
        // cache having done so.
        if (!MeterDiagnosticsSnapshot.isFresh(snapshot.serverTick(), snapshot.sampleTick())) {
            return blank(MeterHandCache.State.STALE);
        }
        Primary primary = primary(snapshot);
        Status status = status(snapshot.statusKey());
        // When no whitelisted label is present, the status is still shown but the number is a dash
        // with no unit or tier.
        if (primary == null) return new Presentation(
                Metric.UNKNOWN, "—", "", "", status, MeterHandCache.State.READING);
        String unit = unitSymbol(primary);
        String displayedNumber = primary.number();
        // A charge percentage arrives as text such as "42%". It is split into "42" and the unit
        // "%". The "%" unit only occurs when the number ends in "%", so the cut never removes a
        // digit.
        if (unit.equals("%")) {
            displayedNumber = displayedNumber.substring(0, displayedNumber.length() - 1);
        }
        return new Presentation(primary.kind(),
                displayedNumber, unit, tier(snapshot.tier(), primary.kind()), status, MeterHandCache.State.READING);
    }

    private static Presentation blank(MeterHandCache.State state) {
        return new Presentation(Metric.UNKNOWN, "—", "", "", Status.UNKNOWN, state);
    }

    /**
     * Single-voltage tiers pass through unchanged. For the two transformer strings, OUTPUT and
     * INPUT map to the matching side and other metrics show no tier. For example, "LV → HV" gives
     * "HV" for OUTPUT and "" for CHARGE, and any other tier string gives "".
     */
    private static String tier(String blockTier, Metric metric) {
        return switch (blockTier) {
            case "LV", "HV" -> blockTier;
            case "LV → HV" -> metric == Metric.OUTPUT ? "HV" : metric == Metric.INPUT ? "LV" : "";
            case "HV → LV" -> metric == Metric.OUTPUT ? "LV" : metric == Metric.INPUT ? "HV" : "";
            default -> "";
        };
    }

    /**
     * Matches whole keys including the prefix; a label missing the prefix, or with any extra text,
     * is UNKNOWN.
     */
    public static Metric metric(String labelKey) {
        if (labelKey == null) return Metric.UNKNOWN;
        return switch (labelKey) {
            case PREFIX + "charge" -> Metric.CHARGE;
            case PREFIX + "flow" -> Metric.FLOW;
            case PREFIX + "consumed", PREFIX + "motor_consumed" -> Metric.CONSUMPTION;
            case PREFIX + "output", PREFIX + "transformer_output" -> Metric.OUTPUT;
            case PREFIX + "available" -> Metric.AVAILABLE;
            case PREFIX + "input", PREFIX + "transformer_input" -> Metric.INPUT;
            case PREFIX + "demand", PREFIX + "motor_demand" -> Metric.DEMAND;
            default -> Metric.UNKNOWN;
        };
    }

    /**
     * "%" is produced only for a CHARGE primary with an empty unit key whose number ends in "%".
     * Any unrecognised unit key gives an empty symbol.
     */
    public static String unitSymbol(Primary primary) {
        if (primary == null) return "";
        return switch (primary.unitKey()) {
            case PREFIX + "unit.rate" -> "E/t";
            case PREFIX + "unit.energy" -> "E";
            case "" -> primary.kind() == Metric.CHARGE && primary.number().endsWith("%") ? "%" : "";
            default -> "";
        };
    }

    /** Closed-key digest; any key outside the known set maps to UNKNOWN. */
    public static Status status(String statusKey) {
        // Each key appears in exactly one case, since Java rejects duplicate labels. Keys under
        // the meter prefix come from the meter itself, and the "status.powerworks." keys come from
        // individual machines. Note that breaker_unknown maps to WAITING, not UNKNOWN.
        if (statusKey == null) return Status.UNKNOWN;
        return switch (statusKey) {
            case PREFIX + "status.breaker_tripped" -> Status.TRIPPED;
            case PREFIX + "status.breaker_overload" -> Status.OVERLOAD;
            case PREFIX + "status.breaker_invalid" -> Status.ERROR;
            case PREFIX + "status.breaker_unknown" -> Status.WAITING;
            case PREFIX + "status.switch_open", "status.powerworks.motor.disabled",
                    "status.powerworks.crusher.disabled", "status.powerworks.heater.disabled",
                    "status.powerworks.water_pump.disabled",
                    "status.powerworks.wind.braked", "status.powerworks.furnace.disabled",
                    "status.powerworks.bank.disabled", "status.powerworks.charger.disabled",
                    "status.powerworks.generator.disabled",
                    "status.powerworks.generator.backup_disabled" ->
                    Status.DISABLED;
            case PREFIX + "status.active", PREFIX + "status.charging",
                    PREFIX + "status.discharging", "status.powerworks.motor.running",
                    "status.powerworks.crusher.running", "status.powerworks.heater.running",
                    "status.powerworks.water_pump.running",
                    "status.powerworks.water_pump.outputting",
                    "status.powerworks.wind.generating",
                    "status.powerworks.motor.pumpjack_running",
                    "status.powerworks.motor.transfer_running", "status.powerworks.furnace.running",
                    "status.powerworks.charger.charging", "status.powerworks.charger.exporting",
                    "status.powerworks.generator.running" -> Status.WORKING;
            case PREFIX + "status.available", PREFIX + "status.reserve",
                    "status.powerworks.bank.active",
                    "status.powerworks.water_pump.area_done",
                    "status.powerworks.generator.no_demand" -> Status.READY;
            case PREFIX + "status.idle", "status.powerworks.water_pump.idle",
                    "status.powerworks.charger.no_demand", "status.powerworks.charger.reserve",
                    "status.powerworks.heater.idle" -> Status.IDLE;
            // WAITING is reached from several separate case groups. They differ only in grouping,
            // not in result.
            case PREFIX + "status.switch_waiting_on", PREFIX + "status.switch_waiting_off",
                    PREFIX + "status.switch_signal_unavailable", PREFIX + "status.waiting_sample",
                    PREFIX + "status.stale", PREFIX + "status.night" -> Status.WAITING;
            case "status.powerworks.generator.steam_unloaded" -> Status.WAITING;
            case "status.powerworks.motor.pumpjack_idle",
                    "status.powerworks.motor.transfer_idle",
                    "status.powerworks.wind.not_sampled",
                    "status.powerworks.wind.unloaded", "status.powerworks.wind.starting",
                    "status.powerworks.wind.calm" ->
                    Status.WAITING;
            case "status.powerworks.bank.unloaded", "status.powerworks.charger.reserved",
                    "status.powerworks.heater.refinery_idle",
                    "status.powerworks.water_pump.unloaded",
                    "status.powerworks.water_pump.source_busy",
                    "status.powerworks.water_pump.tank_busy",
                    "status.powerworks.water_pump.area_scanning",
                    "status.powerworks.water_pump.area_verifying",
                    "status.powerworks.water_pump.area_waiting_flow",
                    "status.powerworks.water_pump.area_replenishing",
                    "status.powerworks.charger.vehicle_busy",
                    "status.powerworks.generator.backup_standby" -> Status.WAITING;
            case "status.powerworks.wind.curtailed" -> Status.REDUCED;
            case PREFIX + "status.no_power", "status.powerworks.motor.no_power",
                    "status.powerworks.charger.no_power",
                    "status.powerworks.crusher.no_power", "status.powerworks.heater.no_power",
                    "status.powerworks.motor.transfer_no_power",
                    "status.powerworks.water_pump.no_power",
                    "status.powerworks.furnace.no_power" -> Status.NO_POWER;
            case "status.powerworks.furnace.idle", "status.powerworks.crusher.idle",
                    "status.powerworks.motor.idle",
                    "status.powerworks.water_pump.no_source",
                    "status.powerworks.water_pump.source_tank_empty",
                    "status.powerworks.generator.no_fuel",
                    "status.powerworks.generator.steam_no_water" -> Status.NO_MATERIAL;
            case "status.powerworks.water_pump.tank_full", "status.powerworks.charger.full",
                    "status.powerworks.water_pump.output_tank_full",
                    "status.powerworks.crusher.output_blocked",
                    "status.powerworks.motor.output_blocked",
                    "status.powerworks.furnace.output_blocked" -> Status.FULL;
            case "status.powerworks.bank.empty", "status.powerworks.charger.no_vehicle",
                    "status.powerworks.charger.held",
                    "status.powerworks.crusher.no_motor", "status.powerworks.heater.no_refinery",
                    "status.powerworks.water_pump.tank_missing",
                    "status.powerworks.wind.no_base",
                    "status.powerworks.motor.no_machine",
                    "status.powerworks.motor.transfer_missing",
                    "status.powerworks.generator.backup_missing",
                    "status.powerworks.generator.steam_unassembled" -> Status.NO_LOAD;
            case PREFIX + "status.switch_invalid_mode", PREFIX + "status.network_limit",
                    PREFIX + "status.shaded", "status.powerworks.motor.network_limit",
                    "status.powerworks.crusher.network_limit",
                    "status.powerworks.heater.network_limit",
                    "status.powerworks.water_pump.network_limit",
                    "status.powerworks.water_pump.output_blocked",
                    "status.powerworks.water_pump.hose_blocked",
                    "status.powerworks.water_pump.same_endpoint",
                    "status.powerworks.water_pump.water_evaporates",
                    "status.powerworks.water_pump.area_waterlogged",
                    "status.powerworks.water_pump.area_disconnected",
                    "status.powerworks.water_pump.area_too_complex",
                    "status.powerworks.water_pump.area_invalid",
                    "status.powerworks.water_pump.area_outlet_inside",
                    "status.powerworks.wind.tower_gap",
                    "status.powerworks.wind.too_short", "status.powerworks.wind.too_tall",
                    "status.powerworks.wind.obstructed",
                    "status.powerworks.wind.storm_cut_out",
                    "status.powerworks.wind.wind_cut_out",
                    "status.powerworks.wind.overload",
                    "status.powerworks.wind.budget_limit",
                    "status.powerworks.motor.mechanical_unavailable",
                    "status.powerworks.heater.pumps_absent", "status.powerworks.heater.unqualified_candidate", "status.powerworks.heater.work_unavailable", "status.powerworks.bank.changed", "status.powerworks.bank.unauthorized", "status.powerworks.bank.malformed", "status.powerworks.charger.unavailable", "status.powerworks.charger.access_denied", "status.powerworks.charger.network_limit", "status.powerworks.furnace.network_limit", "status.powerworks.furnace.invalid_recipe", "status.powerworks.generator.network_limit",
                    "status.powerworks.generator.backup_ambiguous",
                    "status.powerworks.generator.backup_unauthorized",
                    "status.powerworks.generator.backup_unreachable",
                    "status.powerworks.generator.backup_invalid_settings",
                    "status.powerworks.generator.integration_unavailable",
                    "status.powerworks.generator.steam_shared_part",
                    "status.powerworks.generator.steam_budget_limit" -> Status.ERROR;
            // Only the meter's own empty key maps to EMPTY; a machine-specific key such as
            // bank.empty maps to NO_LOAD above.
            case PREFIX + "status.empty" -> Status.EMPTY;
            case PREFIX + "status.reduced_solar" -> Status.REDUCED;
            default -> Status.UNKNOWN;
        };
    }

    /** Whitelisted selection only; an unknown reader-protocol key must never hide others. */
    public static Primary primary(MeterDiagnosticsSnapshot snapshot) {
        // The outer loop runs over the priority list and the inner loop over the readings, so
        // priority always beats reading order. Among duplicate labels, the first in the list wins,
        // and readings with unlisted labels are skipped without blocking later matches.
        if (snapshot == null
                || !MeterDiagnosticsSnapshot.isFresh(snapshot.serverTick(), snapshot.sampleTick())) return null;
        for (String metric : PRIORITY) {
            for (MeterDiagnosticsSnapshot.Reading reading : snapshot.readings()) {
                if (reading.labelKey().equals(PREFIX + metric)) {
                    // A charge reading with capacity 0 skips this branch and shows its raw value
                    // as energy. For example, value 750 with capacity 1000 gives "75%".
                    if (metric.equals("charge") && reading.capacity() > 0) {
                        long percent = percent(reading.value(), reading.capacity());
                        return new Primary(reading.labelKey(), percent + "%", "");
                    }
                    // The reading's rate flag alone picks between the per-tick and the plain
                    // energy unit key.
                    return new Primary(reading.labelKey(), compact(reading.value()),
                                    PREFIX + (reading.rate() ? "unit.rate" : "unit.energy"));
                }
            }
        }
        return null;
    }

    /** Saturating integer percentage with no precision-losing double path. */
    public static long percent(long value, long capacity) {
        // The value is clamped to the capacity, so the result is 0 to 100 and longValueExact
        // cannot fail. BigInteger keeps value × 100 from overflowing a long, and the division
        // truncates: value 3 with capacity 7 gives 300 / 7 = 42.
        if (value < 0 || capacity <= 0) throw new IllegalArgumentException("Invalid charge");
        return BigInteger.valueOf(Math.min(value, capacity))
                .multiply(BigInteger.valueOf(100L))
                .divide(BigInteger.valueOf(capacity)).longValueExact();
    }

    /** Shortens a nonnegative value to a magnitude suffix with at most one decimal below 100. */
    public static String compact(long value) {
        // The suffix is taken from the largest power of 1000 not above the value. Q covers 10^18,
        // which is the highest power that fits in a long.
        if (value < 0) throw new IllegalArgumentException("Negative LCD value");
        if (value < 1_000L) return Long.toString(value);
        long divisor;
        String suffix;
        if (value >= 1_000_000_000_000_000_000L) { divisor = 1_000_000_000_000_000_000L; suffix = "Q"; }
        else if (value >= 1_000_000_000_000_000L) { divisor = 1_000_000_000_000_000L; suffix = "P"; }
        else if (value >= 1_000_000_000_000L) { divisor = 1_000_000_000_000L; suffix = "T"; }
        else if (value >= 1_000_000_000L) { divisor = 1_000_000_000L; suffix = "G"; }
        else if (value >= 1_000_000L) { divisor = 1_000_000L; suffix = "M"; }
        else { divisor = 1_000L; suffix = "k"; }
        // tenth is the first digit after the decimal point, truncated rather than rounded: for
        // 1_250_000 the remainder 250_000 divided by 100_000 gives 2, so the result is "1.2M".
        long whole = value / divisor;
        long tenth = value % divisor / (divisor / 10L);
        // A decimal appears only when the whole part is below 100 and the tenth is nonzero: 2_000
        // gives "2k", 150_500 gives "150k" and 999_999 gives "999k".
        return whole + ((whole < 100L && tenth > 0L) ? "." + tenth : "") + suffix;
    }
}
