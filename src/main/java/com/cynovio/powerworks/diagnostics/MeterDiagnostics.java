/*
 * Builds a meter readout for a clicked block. It first resolves the block entity whose metrics
 * stand for the target (the anchor). Before opening a menu it checks reach and VIEW permission. It
 * then turns the anchor's latest metrics into labelled readings plus translation keys for a status
 * and a remedy. The menu reuses anchor and live to re-validate the target on every broadcast.
 * capture refuses to run unless the target and anchor are still loaded and anchor still resolves
 * to the same node, so a replaced or unloaded block never produces a snapshot. register adds the
 * clientbound payload type that open and the menu test with canSend before sending.
 */
package com.cynovio.powerworks.diagnostics;

import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.bank.BatteryBankBlockEntity;
import com.cynovio.powerworks.bank.BatteryBankService;
import com.cynovio.powerworks.block.CircuitBreakerBlock;
import com.cynovio.powerworks.block.CircuitBreakerBlockEntity;
import com.cynovio.powerworks.block.EnergySwitchBlock;
import com.cynovio.powerworks.block.EnergySwitchBlockEntity;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.block.PowerNodeBlock.Kind;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.block.PowerNodeBlockEntity.Metrics;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;
import com.cynovio.powerworks.industry.CrusherBlockEntity;
import com.cynovio.powerworks.industry.ElectricFurnaceBlockEntity;
import com.cynovio.powerworks.industry.ElectricHeaterBlockEntity;
import com.cynovio.powerworks.industry.ElectricMotorBlockEntity;
import com.cynovio.powerworks.vehicle.VehicleChargerAssembly;
import com.cynovio.powerworks.vehicle.VehicleChargerBlockEntity;
import com.cynovio.powerworks.water.WaterPumpBlockEntity;
import com.cynovio.powerworks.wind.WindTurbineBlockEntity;
import com.cynovio.powerworks.wind.WindValidation;

import java.util.ArrayList;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class MeterDiagnostics {
    private static final String PREFIX = "gui.powerworks.meter.";

    private MeterDiagnostics() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(
                MeterDiagnosticsSnapshotPayload.TYPE,
                MeterDiagnosticsSnapshotPayload.STREAM_CODEC);
    }

    /**
     * Looks only in a chunk that is already loaded, because getChunkNow returns null instead of
     * loading one; shifting by 4 turns block coordinates into chunk coordinates, for example x =
     * -1 becomes chunk -1 and x = 33 becomes chunk 2.
     */
    private static BlockEntity loaded(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
    }

    /**
     * Holds only for the exact instance stored at its position in this level; if a block is
     * replaced at the same position, a different instance is stored there and the identity
     * comparison fails.
     */
    public static boolean live(ServerLevel level, BlockEntity entity) {
        return entity != null && entity.getLevel() == level && !entity.isRemoved()
                && loaded(level, entity.getBlockPos()) == entity;
    }

    /**
     * Returns the node whose metrics describe the target, or null when nothing can be metered. A
     * complete charger or other power node meters itself, a battery in a bank meters through its
     * controller, a crusher meters through its motor and a wind rotor meters through its base.
     */
    public static PowerNodeBlockEntity anchor(ServerLevel level, BlockEntity target) {
        // Tested before live, so an incomplete charger assembly yields null even when it is
        // loaded.
        if (target instanceof VehicleChargerBlockEntity charger && !VehicleChargerAssembly.complete(charger)) {
            return null;
        }
        if (!live(level, target)) {
            return null;
        }
        if (target instanceof PowerNodeBlockEntity node) {
            // A battery that has a bank controller id, or whose bank membership is still
            // unresolved, is never reported on its own; unresolved membership yields null.
            if (node.kind() == Kind.BATTERY
                    && (node.bankControllerId() != null || node.bankUnresolved())) {
                if (node.bankUnresolved()) return null;
                // The controller is accepted only if it is current, carries the same bank id the
                // cell recorded and has the same network binding; any mismatch yields null.
                BlockEntity owner = BatteryBankService.loaded(level, node.bankControllerPos());
                return owner instanceof BatteryBankBlockEntity bank
                        && bank.current() && bank.bankId().equals(node.bankControllerId())
                        && java.util.Objects.equals(node.networkBinding(), bank.networkBinding())
                        ? bank : null;
            }
            return node;
        }
        // The motor must sit on the side opposite the crusher's facing, so a crusher facing north
        // looks one block south, and the crusher must accept that motor.
        if (target instanceof CrusherBlockEntity crusher) {
            BlockEntity candidate = loaded(level, crusher.getBlockPos()
                    .relative(crusher.facing().getOpposite()));
            return candidate instanceof ElectricMotorBlockEntity motor
                    && live(level, motor)
                    && crusher.acceptsMotor(motor)
                    ? motor : null;
        }
        // The base is expected exactly lastTowerHeight blocks below the rotor (height 5 looks at
        // pos.below(5)); a height outside 1..MAX_TOWER_HEIGHT returns before any lookup, and the
        // base must point back at this very rotor.
        if (target instanceof WindTurbineBlockEntity rotor) {
            int height = rotor.lastTowerHeight();
            if (height < 1 || height > WindValidation.MAX_TOWER_HEIGHT) return null;
            BlockEntity candidate = loaded(level, rotor.getBlockPos().below(height));
            return candidate instanceof PowerNodeBlockEntity base
                    && live(level, base)
                    && base.kind() == Kind.WIND_BASE
                    && base.windTurbine() == rotor
                    ? base : null;
        }
        return null;
    }

    /**
     * Resolving the anchor first lets a null anchor, which also covers a null target,
     * short-circuit before target is dereferenced. Every refusal sends the same access message. A
     * squared distance of 64 allows 8 blocks from the block centre. When the target is itself a
     * node, it needs VIEW as well as the anchor, which matters when a battery cell is anchored to
     * its bank controller.
     */
    public static boolean open(ServerPlayer player, BlockEntity target) {
        ServerLevel level = player.level();
        PowerNodeBlockEntity anchor = anchor(level, target);
        if (player.isSpectator()
                || anchor == null
                || player.distanceToSqr(
                        Vec3.atCenterOf(target.getBlockPos())) > 64.0
                || !NetworkAccessService.permits(
                        level, anchor, player.getUUID(), NetworkPermission.VIEW)
                || target instanceof PowerNodeBlockEntity source
                        && !NetworkAccessService.permits(
                                level, source, player.getUUID(), NetworkPermission.VIEW)) {
            player.sendOverlayMessage(Component.translatable(
                    "message.powerworks.access_denied"));
            return false;
        }
        // A client without the snapshot channel gets its own message, because the menu would have
        // no way to receive readings.
        if (!ServerPlayNetworking.canSend(player, MeterDiagnosticsSnapshotPayload.TYPE)) {
            player.sendOverlayMessage(Component.translatable(PREFIX + "client_required"));
            return false;
        }
        // The server keeps direct references to target and anchor in the menu; calling
        // broadcastChanges right away sends the first snapshot, and the result is true only when
        // the opened menu became the player's current container.
        player.openMenu(new SimpleMenuProvider((id, inv, p) ->
                new MeterDiagnosticsMenu(id, inv, player, target, anchor),
                Component.translatable(PREFIX + "title")));
        if (player.containerMenu instanceof MeterDiagnosticsMenu menu) {
            menu.broadcastChanges();
            return true;
        }
        return false;
    }

    /**
     * Throws if the target or node is no longer live or if anchor now resolves elsewhere, so
     * callers must validate first; the menu runs stillValid before calling it.
     */
    public static MeterDiagnosticsSnapshot capture(ServerLevel level, BlockEntity target,
            PowerNodeBlockEntity node) {
        if (!live(level, target) || !live(level, node)
                || anchor(level, target) != node) {
            throw new IllegalStateException("Retired meter target");
        }
        // sample holds the tick of the node's live metrics, and -1 means no usable sample; a tick
        // that is negative or later than the game time is rejected as well.
        long now = level.getGameTime(), sample = node.liveMetricsTick();
        Metrics m = node.metrics();
        // Only trust metrics recorded on the node's current live tick
        if (sample != m.tick() || m.tick() < 0L || m.tick() > now) sample = -1L;
        // Switches and breakers also need their gate observation to match the metrics tick, or the
        // sample is discarded.
        if (node instanceof EnergySwitchBlockEntity energySwitch
                && !energySwitch.observationMatchesMetrics()) sample = -1L;
        if (node instanceof CircuitBreakerBlockEntity breaker
                && !breaker.observationMatchesMetrics()) sample = -1L;
        boolean fresh = MeterDiagnosticsSnapshot.isFresh(now, sample);
        ArrayList<MeterDiagnosticsSnapshot.Reading> rows = new ArrayList<>();
        Kind kind = node.kind();
        String state = status(target, node);
        // The remedy is first derived from the status key; a switch or breaker then replaces it
        // with a gate-specific remedy unless the network limit applies, in which case the
        // network_limit remedy stays.
        String remedy = remedy(state);
        if (node instanceof EnergySwitchBlockEntity energySwitch && !node.networkLimited()) {
            remedy = switchRemedy(energySwitch);
        }
        if (node instanceof CircuitBreakerBlockEntity breaker && !node.networkLimited()) {
            remedy = breakerRemedy(breaker);
        }
        boolean crusher = target instanceof CrusherBlockEntity;
        // The set of rows depends on the node category. Storage shows charge only when its storage
        // is available, plus charging and discharging against 64. Transformers compare input
        // against 256. Line parts show flow against a tier capacity. Everything else gets
        // generator and/or consumer rows. The charge row is the only one built with rate false.
        if (node.stationaryStorage()) {
            if (node.storage().available()) {
                rows.add(reading("charge", node.storage().stored(), node.storage().capacity(), false));
            }
            rows.add(reading("charging", m.charged(), 64L, true));
            rows.add(reading("discharging", m.discharged(), 64L, true));
        } else if (kind == Kind.STEP_UP || kind == Kind.STEP_DOWN) {
            rows.add(reading("transformer_input", m.transformerInput(), 256L, true));
            rows.add(reading("transformer_output", m.transformerOutput(), 0L, true));
        } else if (kind == Kind.CABLE || kind == Kind.HV_CABLE
                || kind == Kind.HV_POLE || kind == Kind.HV_MAST
                || kind == Kind.LV_SWITCH || kind == Kind.HV_SWITCH
                || kind == Kind.LV_BREAKER || kind == Kind.HV_BREAKER) {
            // Only the LV tier gets 32; every other tier gets 512.
            long capacity = ((PowerNodeBlock) node.getBlockState().getBlock()).tier() == VoltageTier.LV ? 32 : 512;
            rows.add(reading("flow", m.transferred(), capacity, true));
            if (node instanceof CircuitBreakerBlockEntity breaker) {
                rows.add(reading("breaker_limit", breaker.rating(), 0L, true));
            }
        } else {
            // Generator rows appear when anything was generated or the node is solar, combustion
            // or a wind base, and consumer rows appear for every node except those three kinds, so
            // a machine with positive generation shows both sets.
            if (m.generated() > 0L || ((PowerNodeBlock) node.getBlockState().getBlock()).solar()
                    || node instanceof CombustionGeneratorBlockEntity || kind == Kind.WIND_BASE) {
                rows.add(reading("available", m.generated(), 0L, true));
                rows.add(reading("output", m.output(), 0L, true));
                rows.add(reading("input", m.input(), 0L, true));
            }
            if (!(node instanceof CombustionGeneratorBlockEntity)
                    && kind != Kind.WIND_BASE
                    && !((PowerNodeBlock) node.getBlockState().getBlock()).solar()) {
                // A crusher target is metered through its motor, so its rows are relabelled as
                // motor figures.
                rows.add(reading(crusher ? "motor_demand" : "demand", m.demand(), 0L, true));
                rows.add(reading(crusher ? "motor_consumed" : "consumed", m.consumed(), 0L, true));
            }
        }
        rows.add(reading("local_loss", m.loss(), 0L, true));
        // When the sample is not fresh, the status and remedy are replaced, even a network limit;
        // breakers are excluded, and a bank whose storage is unavailable keeps its own status.
        // sample -1 reads as waiting, and any other tick reads as stale.
        if (!fresh && !(node instanceof CircuitBreakerBlockEntity)
                && (!(node instanceof BatteryBankBlockEntity) || node.storage().available())) {
            state = PREFIX + (sample < 0L ? "status.waiting_sample" : "status.stale");
            remedy = PREFIX + "remedy.waiting_sample";
        }
        PowerNodeBlock block = (PowerNodeBlock) node.getBlockState().getBlock();
        // Transformers show their direction (step-up LV → HV, otherwise HV → LV); other blocks
        // show the tier enum name.
        String tier = block.transformer()
                ? (kind == Kind.STEP_UP ? "LV → HV" : "HV → LV")
                : block.tier().name();
        // The name and coordinates come from the target rather than the node, so a crusher
        // snapshot shows the crusher's position while its figures come from the motor.
        BlockPos pos = target.getBlockPos();
        return new MeterDiagnosticsSnapshot(
                target.getBlockState().getBlock().getDescriptionId(), tier,
                pos.getX(), pos.getY(), pos.getZ(), now, sample, rows, state, remedy);
    }

    private static MeterDiagnosticsSnapshot.Reading reading(String key, long value, long capacity,
            boolean rate) {
        return new MeterDiagnosticsSnapshot.Reading(PREFIX + key, value, capacity, rate);
    }

    /**
     * The first matching branch wins, so the network limit overrides every device status. Device
     * keys use the status.powerworks.* families and generic ones use PREFIX; remedy later reads
     * only the segment after the last dot. The block-class checks after the breaker and switch
     * entity checks catch a breaker or switch block whose entity is not of the matching type.
     */
    private static String status(BlockEntity target, PowerNodeBlockEntity node) {
        if (node.networkLimited()) return PREFIX + "status.network_limit";
        if (node instanceof BatteryBankBlockEntity bank) {
            return "status.powerworks.bank." + bank.status().name().toLowerCase(java.util.Locale.ROOT);
        }
        if (target instanceof CrusherBlockEntity crusher) {
            return "status.powerworks.crusher." + crusher.status().key();
        }
        if (node instanceof CombustionGeneratorBlockEntity g) {
            return "status.powerworks.generator." + (g.enabled() ? g.statusKey() : "disabled");
        }
        if (node instanceof ElectricMotorBlockEntity m) {
            return "status.powerworks.motor." + (m.enabled() ? m.statusKey() : "disabled");
        }
        if (node instanceof ElectricFurnaceBlockEntity f) {
            return "status.powerworks.furnace."
                    + (f.enabled() ? f.status().key() : "disabled");
        }
        if (node instanceof ElectricHeaterBlockEntity h) {
            return "status.powerworks.heater." + (h.enabled() ? h.statusKey() : "disabled");
        }
        if (node instanceof WaterPumpBlockEntity p) {
            return "status.powerworks.water_pump."
                    + (p.enabled() ? p.status().name().toLowerCase(java.util.Locale.ROOT) : "disabled");
        }
        if (node instanceof VehicleChargerBlockEntity c) {
            return "status.powerworks.charger." + (c.enabled() ? c.status() : "disabled");
        }
        if (node.kind() == Kind.WIND_BASE) {
            return "status.powerworks.wind." + node.windStatus().toLowerCase(java.util.Locale.ROOT);
        }
        if (node instanceof CircuitBreakerBlockEntity breaker) {
            return switch (breaker.gateState()) {
                case OPEN -> PREFIX + "status.switch_open";
                case TRIPPED -> PREFIX + "status.breaker_tripped";
                case INVALID_CONFIGURATION -> PREFIX + "status.breaker_invalid";
                case OBSERVATION_UNAVAILABLE -> PREFIX + "status.breaker_unknown";
                // A closed breaker with any overload ticks reports overload before looking at
                // flow.
                case CLOSED -> PREFIX + (breaker.overloadTicks() > 0 ? "status.breaker_overload"
                        : node.metrics().transferred() > 0L ? "status.active" : "status.idle");
            };
        }
        if (node.getBlockState().getBlock() instanceof CircuitBreakerBlock) {
            return PREFIX + "status.breaker_invalid";
        }
        if (node instanceof EnergySwitchBlockEntity energySwitch) {
            return switch (energySwitch.sampledGateState()) {
                case MASTER_OFF -> PREFIX + "status.switch_open";
                case INVALID_CONFIGURATION -> PREFIX + "status.switch_invalid_mode";
                case SIGNAL_UNAVAILABLE -> PREFIX + "status.switch_signal_unavailable";
                case WAITING_FOR_SIGNAL -> PREFIX + "status.switch_waiting_on";
                case WAITING_FOR_NO_SIGNAL -> PREFIX + "status.switch_waiting_off";
                case CONDUCTING -> PREFIX + (node.metrics().transferred() > 0L
                        ? "status.active" : "status.idle");
            };
        }
        if (node.getBlockState().getBlock() instanceof EnergySwitchBlock) {
            return PREFIX + "status.switch_invalid_mode";
        }
        // The checks run in order: no sample yet, then night, then shade, then any thunder, rain
        // or season factor below 1, which all count as reduced output.
        if (((PowerNodeBlock) node.getBlockState().getBlock()).solar()) {
            PowerNodeBlockEntity.SolarConditions s = node.solarConditions();
            if (!s.sampled()) return PREFIX + "status.waiting_sample";
            if (s.daylight() <= 0.0) return PREFIX + "status.night";
            if (s.skyExposure() <= 0.0) return PREFIX + "status.shaded";
            if (s.thunder() > 0.0 || s.rain() > 0.0 || s.seasonFactor() < 1.0) {
                return PREFIX + "status.reduced_solar";
            }
            return PREFIX + "status.available";
        }
        // Empty wins over flow, and discharging wins over charging when both happened on the same
        // tick.
        if (node.kind() == Kind.BATTERY) {
            if (node.energy().stored() == 0L) return PREFIX + "status.empty";
            if (node.metrics().discharged() > 0L) return PREFIX + "status.discharging";
            if (node.metrics().charged() > 0L) return PREFIX + "status.charging";
            return PREFIX + "status.reserve";
        }
        // Any unmet demand counts as no power, for example demand 20 with 12 consumed.
        if (node.metrics().demand() > node.metrics().consumed()) return PREFIX + "status.no_power";
        return PREFIX + (node.metrics().transferred() > 0L || node.metrics().consumed() > 0L
                ? "status.active" : "status.idle");
    }

    /**
     * Every bank status except active and disabled maps to one shared bank remedy key outside
     * PREFIX. Otherwise the last dot segment picks the remedy, so
     * status.powerworks.generator.no_fuel becomes gui.powerworks.meter.remedy.fuel. An idle
     * furnace, motor or crusher points to material, and unknown suffixes fall back to normal.
     */
    private static String remedy(String status) {
        if (status.startsWith("status.powerworks.bank.")
                && !status.endsWith("active") && !status.endsWith("disabled")) {
            return "gui.powerworks.bank.remedy";
        }
        String suffix = status.substring(status.lastIndexOf('.') + 1);
        return PREFIX + "remedy." + switch (suffix) {
            case "no_power", "transfer_no_power", "empty" -> "power";
            case "disabled", "braked", "switch_open" -> "enable";
            case "output_tank_full", "output_blocked", "tank_full" -> "clear_output";
            case "pumps_absent", "unqualified_candidate", "unavailable", "integration_unavailable" -> "integration";
            case "source_tank_empty", "no_source" -> "water_source";
            case "tank_missing", "hose_blocked" -> "hose";
            case "network_limit", "steam_budget_limit", "budget_limit" -> "network_limit";
            case "no_fuel" -> "fuel";
            case "reduced_solar", "night" -> "solar";
            case "shaded", "obstructed" -> "clearance";
            case "invalid_recipe" -> "material";
            case "too_tall", "too_short", "tower_gap", "steam_shared_part",
                    "no_base", "steam_unassembled" -> "structure";
            case "transfer_missing", "no_motor", "no_refinery", "no_machine" -> "machine";
            case "held", "no_vehicle" -> "connect_vehicle";
            case "backup_missing", "backup_ambiguous", "backup_unauthorized",
                    "backup_unreachable", "backup_invalid_settings" -> "backup";
            case "idle" -> status.startsWith("status.powerworks.furnace.")
                    || status.startsWith("status.powerworks.motor.")
                    || status.startsWith("status.powerworks.crusher.") ? "material" : "normal";
            default -> "normal";
        };
    }

    /**
     * Gate states map straight to hints; a conducting switch is further keyed by its control mode.
     */
    private static String switchRemedy(EnergySwitchBlockEntity node) {
        return PREFIX + "remedy.switch_" + switch (node.sampledGateState()) {
            case MASTER_OFF -> "master_on";
            case INVALID_CONFIGURATION -> "settings";
            case SIGNAL_UNAVAILABLE -> "loaded";
            case WAITING_FOR_SIGNAL -> "signal_on";
            case WAITING_FOR_NO_SIGNAL -> "signal_off";
            case CONDUCTING -> switch (node.controlMode()) {
                case MANUAL -> "manual";
                case ON_SIGNAL -> "on_signal";
                case OFF_SIGNAL -> "off_signal";
            };
        };
    }
    /**
     * Mirrors the breaker branch of status, with an unavailable observation sharing the
     * waiting_sample remedy.
     */
    private static String breakerRemedy(CircuitBreakerBlockEntity node) {
        return PREFIX + "remedy." + switch (node.gateState()) {
            case OPEN -> "enable";
            case TRIPPED -> "breaker_tripped";
            case INVALID_CONFIGURATION -> "breaker_invalid";
            case OBSERVATION_UNAVAILABLE -> "waiting_sample";
            case CLOSED -> node.overloadTicks() > 0 ? "breaker_overload" : "normal";
        };
    }
}
