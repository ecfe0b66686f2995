/*
 * Builds the mod's blocks and standalone items as static constants, then, when Fabric calls
 * onInitialize, registers them with the game's built-in registries along with their block entity
 * types, menu types and a creative tab. Blocks get their settings from properties(), which also
 * stamps each one with a registry key, and register() later adds the block under that same path
 * and picks a matching item class for it. Block entity and menu type fields stay null until
 * onInitialize assigns them, so code that reads them must run after initialization. The method
 * ends by attaching end-of-tick, interaction and server-stop handlers from other classes and
 * logging the status of the compatibility integrations.
 */
package com.cynovio.powerworks;

import com.cynovio.powerworks.access.NetworkAccessCommands;
import com.cynovio.powerworks.access.NetworkAccessMenu;
import com.cynovio.powerworks.access.NetworkInteractionGuard;
import com.cynovio.powerworks.access.NetworkManagement;
import com.cynovio.powerworks.access.PublicOutletBlock;
import com.cynovio.powerworks.access.PublicOutletBlockEntity;
import com.cynovio.powerworks.bank.BatteryBankBlock;
import com.cynovio.powerworks.bank.BatteryBankBlockEntity;
import com.cynovio.powerworks.bank.BatteryBankMenu;
import com.cynovio.powerworks.bank.BatteryBankService;
import com.cynovio.powerworks.block.BatteryBlock;
import com.cynovio.powerworks.block.CircuitBreakerBlock;
import com.cynovio.powerworks.block.CircuitBreakerBlockEntity;
import com.cynovio.powerworks.block.CircuitBreakerMenu;
import com.cynovio.powerworks.block.ConnectedCableBlock;
import com.cynovio.powerworks.block.ConnectedSolarPanelBlock;
import com.cynovio.powerworks.block.DirectionalTransformerBlock;
import com.cynovio.powerworks.block.ElectricLampBlock;
import com.cynovio.powerworks.block.EnergySwitchBlock;
import com.cynovio.powerworks.block.EnergySwitchBlockEntity;
import com.cynovio.powerworks.block.EnergySwitchMenu;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.block.SolarPanelRackBlock;
import com.cynovio.powerworks.compat.AutomobilityIntegration;
import com.cynovio.powerworks.compat.PumpsElectricIntegration;
import com.cynovio.powerworks.compat.PumpsFuelBridge;
import com.cynovio.powerworks.compat.PumpsHeatIntegration;
import com.cynovio.powerworks.compat.PumpsMechanicalIntegration;
import com.cynovio.powerworks.diagnostics.MeterDiagnostics;
import com.cynovio.powerworks.diagnostics.MeterDiagnosticsMenu;
import com.cynovio.powerworks.diagnostics.MeterHandService;
import com.cynovio.powerworks.generation.CoalGeneratorMenu;
import com.cynovio.powerworks.generation.CombustionGeneratorBlock;
import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;
import com.cynovio.powerworks.generation.SteamPlantTopology;
import com.cynovio.powerworks.generation.WindTurbineSize;
import com.cynovio.powerworks.industry.CrusherBlock;
import com.cynovio.powerworks.industry.CrusherBlockEntity;
import com.cynovio.powerworks.industry.CrusherMenu;
import com.cynovio.powerworks.industry.ElectricFurnaceBlock;
import com.cynovio.powerworks.industry.ElectricFurnaceBlockEntity;
import com.cynovio.powerworks.industry.ElectricFurnaceMenu;
import com.cynovio.powerworks.industry.ElectricHeaterBlock;
import com.cynovio.powerworks.industry.ElectricHeaterBlockEntity;
import com.cynovio.powerworks.industry.ElectricMotorBlock;
import com.cynovio.powerworks.industry.ElectricMotorBlockEntity;
import com.cynovio.powerworks.item.BatteryBlockItem;
import com.cynovio.powerworks.item.EnergyMeterItem;
import com.cynovio.powerworks.item.IndustryBlockItem;
import com.cynovio.powerworks.item.NetworkBlockItem;
import com.cynovio.powerworks.item.VehicleChargerBlockItem;
import com.cynovio.powerworks.network.PowerNetworkController;
import com.cynovio.powerworks.overhead.HvMastBlock;
import com.cynovio.powerworks.overhead.HvPoleBlock;
import com.cynovio.powerworks.overhead.HvPoleBlockEntity;
import com.cynovio.powerworks.overhead.HvWireCoilItem;
import com.cynovio.powerworks.overhead.OverheadWires;
import com.cynovio.powerworks.sound.PowerworksSounds;
import com.cynovio.powerworks.steam.SteamGeneratorBlock;
import com.cynovio.powerworks.steam.SteamPartBlock;
import com.cynovio.powerworks.steam.SteamStationBlockEntity;
import com.cynovio.powerworks.steam.SteamStationService;
import com.cynovio.powerworks.vehicle.ChargerGeometryProfile;
import com.cynovio.powerworks.vehicle.ChargingCables;
import com.cynovio.powerworks.vehicle.VehicleChargerAssembly;
import com.cynovio.powerworks.vehicle.VehicleChargerBlock;
import com.cynovio.powerworks.vehicle.VehicleChargerBlockEntity;
import com.cynovio.powerworks.vehicle.VehicleChargerPartBlock;
import com.cynovio.powerworks.vehicle.VehicleChargerPartBlockEntity;
import com.cynovio.powerworks.water.DrainagePlannerItem;
import com.cynovio.powerworks.water.WaterHoseItem;
import com.cynovio.powerworks.water.WaterHoses;
import com.cynovio.powerworks.water.WaterPumpBlock;
import com.cynovio.powerworks.water.WaterPumpBlockEntity;
import com.cynovio.powerworks.water.WaterPumpBlockItem;
import com.cynovio.powerworks.water.WaterPumpMenu;
import com.cynovio.powerworks.water.WaterTankBlock;
import com.cynovio.powerworks.water.WaterTankBlockEntity;
import com.cynovio.powerworks.water.WaterTankBlockItem;
import com.cynovio.powerworks.water.WaterTankMenu;
import com.cynovio.powerworks.wind.WindTowerBlock;
import com.cynovio.powerworks.wind.WindTurbineBlock;
import com.cynovio.powerworks.wind.WindTurbineBlockEntity;
import com.cynovio.powerworks.wind.WindTurbineService;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the mod's registered objects as public statics so other classes can refer to them
 * directly; Fabric creates this class through the ModInitializer entrypoint and then calls
 * onInitialize.
 */
public final class Powerworks implements ModInitializer {
    /**
     * Namespace for every identifier built by id(). The log line at the end of onInitialize also
     * looks up the mod container by this value, so it must match the mod id declared in the mod's
     * metadata.
     */
    public static final String MOD_ID = "powerworks";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Blocks are constructed during class initialization, before onInitialize runs, so the
     * registry key inside their properties is already fixed. Each path given to properties() here
     * is the same one later passed to register(), which keeps the block's key and its registry
     * entry aligned.
     */
    public static final ConnectedSolarPanelBlock SOLAR_PANEL = new ConnectedSolarPanelBlock(properties("solar_panel"));
    public static final SolarPanelRackBlock SOLAR_PANEL_RACK = new SolarPanelRackBlock(properties("solar_panel_rack"));
    /**
     * Both cables share the ConnectedCableBlock class and differ only by the Kind passed in.
     * register() still tells them apart: it matches LV_CABLE by identity for its tooltip item,
     * while HV_CABLE falls through to the later type checks.
     */
    public static final ConnectedCableBlock LV_CABLE = new ConnectedCableBlock(properties("lv_cable"), PowerNodeBlock.Kind.CABLE);
    public static final ConnectedCableBlock HV_CABLE = new ConnectedCableBlock(properties("hv_cable"), PowerNodeBlock.Kind.HV_CABLE);
    /**
     * The pole and its segment are handled differently for block entities: HV_POLE has its own
     * HV_POLE_ENTITY, while HV_POLE_SEGMENT is one of the blocks served by ENERGY_NODE.
     */
    public static final HvPoleBlock HV_POLE = new HvPoleBlock(properties("hv_pole"));
    public static final HvMastBlock HV_POLE_SEGMENT = new HvMastBlock(properties("hv_pole_segment"));
    /**
     * Items without a block set their own item registry key here and are registered directly in
     * onInitialize rather than through register().
     */
    public static final HvWireCoilItem HV_WIRE_COIL = new HvWireCoilItem(new Item.Properties()
            .setId(ResourceKey.create(Registries.ITEM, id("hv_wire_coil"))));
    /**
     * Assigned in onInitialize and null before then; the same holds for every non-final
     * BlockEntityType and MenuType field in this class.
     */
    public static BlockEntityType<HvPoleBlockEntity> HV_POLE_ENTITY;
    public static final DirectionalTransformerBlock STEP_UP_TRANSFORMER = new DirectionalTransformerBlock(properties("step_up_transformer"), PowerNodeBlock.Kind.STEP_UP);
    public static final DirectionalTransformerBlock STEP_DOWN_TRANSFORMER = new DirectionalTransformerBlock(properties("step_down_transformer"), PowerNodeBlock.Kind.STEP_DOWN);
    public static final EnergySwitchBlock LV_SWITCH = new EnergySwitchBlock(properties("lv_switch"), PowerNodeBlock.Kind.LV_SWITCH);
    public static final EnergySwitchBlock HV_SWITCH = new EnergySwitchBlock(properties("hv_switch"), PowerNodeBlock.Kind.HV_SWITCH);
    public static final CircuitBreakerBlock LV_BREAKER = new CircuitBreakerBlock(properties("lv_breaker"), PowerNodeBlock.Kind.LV_BREAKER);
    public static final CircuitBreakerBlock HV_BREAKER = new CircuitBreakerBlock(properties("hv_breaker"), PowerNodeBlock.Kind.HV_BREAKER);
    /**
     * Declared as PowerNodeBlock but built as BatteryBlock. That is why register() gives it a
     * BatteryBlockItem: the BatteryBlock check comes before the general PowerNodeBlock check.
     */
    public static final PowerNodeBlock BATTERY = new BatteryBlock(properties("battery"));
    /**
     * Has its own entity and menu types, and register() gives it a tooltip item with four keys.
     */
    public static final BatteryBankBlock BATTERY_BANK_CONTROLLER = new BatteryBankBlock(properties("battery_bank_controller"));
    public static BlockEntityType<BatteryBankBlockEntity> BATTERY_BANK_ENTITY;
    public static MenuType<BatteryBankMenu> BATTERY_BANK_MENU;
    /**
     * Light level is read from the block state: 15 when LIT is true and 0 otherwise, so the lamp
     * lights its surroundings only while that property is set.
     */
    public static final ElectricLampBlock ELECTRIC_LAMP = new ElectricLampBlock(properties("electric_lamp").lightLevel(state -> state.getValue(ElectricLampBlock.LIT) ? 15 : 0));
    /**
     * Limited to one per stack, as is the drainage planner below.
     */
    public static final EnergyMeterItem ENERGY_METER = new EnergyMeterItem(new Item.Properties().stacksTo(1)
            .setId(ResourceKey.create(Registries.ITEM, id("energy_meter"))));
    /**
     * Shared by the seventeen blocks listed in onInitialize. Because this field's type parameter
     * is PowerNodeBlockEntity, every entity the factory there returns (steam station, combustion
     * generator, switch, breaker) has to be a PowerNodeBlockEntity.
     */
    public static BlockEntityType<PowerNodeBlockEntity> ENERGY_NODE;
    /**
     * A plain PowerNodeBlock created through node(). register() therefore gives it a
     * NetworkBlockItem, and ENERGY_NODE lists it, so it gets a PowerNodeBlockEntity.
     */
    public static final PowerNodeBlock WIND_TURBINE_BASE = node("wind_turbine_base", PowerNodeBlock.Kind.WIND_BASE);
    public static final WindTowerBlock WIND_TURBINE_TOWER = new WindTowerBlock(properties("wind_turbine_tower"));
    public static final WindTurbineBlock WIND_TURBINE_SMALL = new WindTurbineBlock(properties("wind_turbine_small"), WindTurbineSize.SMALL);
    public static final WindTurbineBlock WIND_TURBINE_MEDIUM = new WindTurbineBlock(properties("wind_turbine_medium"), WindTurbineSize.MEDIUM);
    public static final WindTurbineBlock WIND_TURBINE_LARGE = new WindTurbineBlock(properties("wind_turbine_large"), WindTurbineSize.LARGE);
    public static BlockEntityType<WindTurbineBlockEntity> WIND_TURBINE_ENTITY;
    /**
     * Both combustion generators share one class; while LIT is set, the coal variant gives light 8
     * and the fuel variant 4. register() picks out COAL_GENERATOR by identity, so only it gets the
     * five-key tooltip item, and FUEL_GENERATOR falls through to the remaining checks.
     */
    public static final CombustionGeneratorBlock COAL_GENERATOR = new CombustionGeneratorBlock(
            properties("coal_generator").lightLevel(state -> state.getValue(CombustionGeneratorBlock.LIT) ? 8 : 0), PowerNodeBlock.Kind.COAL_GENERATOR);
    public static final CombustionGeneratorBlock FUEL_GENERATOR = new CombustionGeneratorBlock(
            properties("fuel_generator").lightLevel(state -> state.getValue(CombustionGeneratorBlock.LIT) ? 4 : 0), PowerNodeBlock.Kind.FUEL_GENERATOR);
    /**
     * The light function reads CombustionGeneratorBlock.LIT from the steam generator's own state,
     * so SteamGeneratorBlock's states must carry that property. Minecraft's getValue throws
     * IllegalArgumentException for a property a state lacks.
     */
    public static final SteamGeneratorBlock STEAM_GENERATOR = new SteamGeneratorBlock(properties("steam_generator").lightLevel(state -> state.getValue(CombustionGeneratorBlock.LIT) ? 4 : 0));
    /**
     * The four steam parts share one class and differ only by Role. register() builds each part's
     * tooltip keys from its path, so the registered path decides which translation keys are
     * needed.
     */
    public static final SteamPartBlock STEAM_BOILER = new SteamPartBlock(properties("steam_boiler"), SteamPlantTopology.Role.BOILER);
    public static final SteamPartBlock STEAM_TURBINE = new SteamPartBlock(properties("steam_turbine"), SteamPlantTopology.Role.TURBINE);
    public static final SteamPartBlock STEAM_CONDENSER = new SteamPartBlock(properties("steam_condenser"), SteamPlantTopology.Role.CONDENSER);
    public static final SteamPartBlock STEAM_CASING = new SteamPartBlock(properties("steam_casing"), SteamPlantTopology.Role.CASING);
    public static final ElectricMotorBlock ELECTRIC_MOTOR = new ElectricMotorBlock(properties("electric_motor"));
    public static final CrusherBlock CRUSHER = new CrusherBlock(properties("crusher"));
    /**
     * Light 6 follows the furnace's RUNNING property, not a LIT property.
     */
    public static final ElectricFurnaceBlock ELECTRIC_FURNACE = new ElectricFurnaceBlock(properties("electric_furnace").lightLevel(state -> state.getValue(ElectricFurnaceBlock.RUNNING) ? 6 : 0));
    public static final ElectricHeaterBlock ELECTRIC_HEATER = new ElectricHeaterBlock(properties("electric_heater"));
    public static final WaterPumpBlock WATER_PUMP = new WaterPumpBlock(properties("water_pump"));
    public static final WaterTankBlock WATER_TANK = new WaterTankBlock(properties("water_tank"));
    /**
     * Standalone item; it is registered in onInitialize and listed in the creative tab, but it
     * never passes through register().
     */
    public static final WaterHoseItem WATER_HOSE = new WaterHoseItem(new Item.Properties()
            .setId(ResourceKey.create(Registries.ITEM, id("water_hose"))));
    public static final DrainagePlannerItem DRAINAGE_PLANNER = new DrainagePlannerItem(new Item.Properties().stacksTo(1)
            .setId(ResourceKey.create(Registries.ITEM, id("drainage_planner"))));
    /**
     * Uses the single-argument constructor, unlike the urban charger and the wallbox, which pass a
     * ChargerGeometryProfile. All three chargers share CHARGER_ENTITY.
     */
    public static final VehicleChargerBlock LV_CHARGER = new VehicleChargerBlock(properties("lv_charger"));
    public static final VehicleChargerBlock URBAN_EV_CHARGER = new VehicleChargerBlock(
            properties("urban_ev_charger"), ChargerGeometryProfile.URBAN);
    public static final VehicleChargerBlock GARAGE_WALLBOX = new VehicleChargerBlock(
            properties("garage_wallbox"), ChargerGeometryProfile.WALLBOX);
    /**
     * Has no loot table, so breaking it drops nothing. onInitialize registers it as a block only,
     * without an item, and it is left out of the creative tab.
     */
    public static final VehicleChargerPartBlock VEHICLE_CHARGER_PART =
            new VehicleChargerPartBlock(properties("vehicle_charger_part").noLootTable());
    /**
     * Has its own block entity type, but no dedicated branch in register(), so its item comes from
     * the generic branches at the end of the chain.
     */
    public static final PublicOutletBlock PUBLIC_OUTLET = new PublicOutletBlock(properties("public_outlet"));
    public static BlockEntityType<PublicOutletBlockEntity> PUBLIC_OUTLET_ENTITY;
    public static BlockEntityType<VehicleChargerBlockEntity> CHARGER_ENTITY;
    public static BlockEntityType<VehicleChargerPartBlockEntity> CHARGER_PART_ENTITY;
    public static BlockEntityType<ElectricMotorBlockEntity> MOTOR_ENTITY;
    public static BlockEntityType<CrusherBlockEntity> CRUSHER_ENTITY;
    public static BlockEntityType<ElectricFurnaceBlockEntity> ELECTRIC_FURNACE_ENTITY;
    public static BlockEntityType<ElectricHeaterBlockEntity> HEATER_ENTITY;
    public static MenuType<CrusherMenu> CRUSHER_MENU;
    public static MenuType<ElectricFurnaceMenu> ELECTRIC_FURNACE_MENU;
    public static MenuType<CoalGeneratorMenu> COAL_GENERATOR_MENU;
    public static MenuType<EnergySwitchMenu> ENERGY_SWITCH_MENU;
    public static MenuType<CircuitBreakerMenu> CIRCUIT_BREAKER_MENU;
    public static BlockEntityType<WaterPumpBlockEntity> WATER_PUMP_ENTITY;
    public static MenuType<WaterPumpMenu> WATER_PUMP_MENU;
    public static BlockEntityType<WaterTankBlockEntity> WATER_TANK_ENTITY;
    public static MenuType<WaterTankMenu> WATER_TANK_MENU;
    public static MenuType<NetworkAccessMenu> NETWORK_ACCESS_MENU;
    public static MenuType<MeterDiagnosticsMenu> METER_DIAGNOSTICS_MENU;

    /**
     * Prefixes a path with MOD_ID; for example, id("crusher") yields the identifier
     * powerworks:crusher.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Shared block settings: destroy time 2.0, explosion resistance 6.0, metal sounds, and
     * noOcclusion so neighbouring faces keep rendering around non-full models. The returned
     * builder already carries the block's registry key, and callers may add settings such as
     * lightLevel or noLootTable before passing it to a constructor.
     */
    private static BlockBehaviour.Properties properties(String path) {
        return BlockBehaviour.Properties.of()
                .strength(2.0f, 6.0f)
                .sound(SoundType.METAL)
                .noOcclusion()
                .setId(ResourceKey.create(Registries.BLOCK, id(path)));
    }

    /**
     * Shortcut for a plain PowerNodeBlock with the shared properties; it is used here only for the
     * wind turbine base.
     */
    private static PowerNodeBlock node(String path, PowerNodeBlock.Kind kind) {
        return new PowerNodeBlock(properties(path), kind);
    }

    /**
     * Registers the block under id(path), then an item under the same identifier, so each block
     * registered here has an item that places it. The block goes in first, and the item is built
     * afterwards around that block instance.
     */
    private static void register(String path, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, id(path), block);
        // useBlockDescriptionPrefix makes the item take its translation key from the block, so the
        // item shows the block's name without a separate item entry in the language file.
        var properties = new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, id(path)))
                .useBlockDescriptionPrefix();
        // The chain takes the first matching branch, so order matters: specific classes and
        // identity checks come before the catch-all PowerNodeBlock branch, and anything else gets
        // a plain BlockItem. Steam parts and poles derive tooltip keys from path, so
        // "steam_boiler" yields tooltip.powerworks.steam_boiler and
        // tooltip.powerworks.steam_boiler.facing. Chargers pick a key array by identity: the
        // wallbox gets 9 keys, the urban charger 8 and the LV charger 7, and all three end in the
        // same six shared charger keys.
        var item = block instanceof BatteryBlock
                ? new BatteryBlockItem(block, properties)
                : block instanceof BatteryBankBlock
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks.battery_bank_controller",
                        "tooltip.powerworks.battery_bank_controller.power",
                        "tooltip.powerworks.battery_bank_controller.controls",
                        "tooltip.powerworks.battery_bank_controller.comparator")
                : block instanceof EnergySwitchBlock
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks.energy_switch",
                        "tooltip.powerworks.energy_switch.controls", "tooltip.powerworks.energy_switch.network")
                : block instanceof CircuitBreakerBlock
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks.circuit_breaker",
                        "tooltip.powerworks.circuit_breaker.controls", "tooltip.powerworks.circuit_breaker.network")
                : block instanceof SteamGeneratorBlock
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks.steam_generator",
                        "tooltip.powerworks.steam_generator.water", "tooltip.powerworks.steam_generator.controls",
                        "tooltip.powerworks.steam_generator.inventory")
                : block instanceof SteamPartBlock
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks." + path, "tooltip.powerworks." + path + ".facing")
                : block instanceof WaterPumpBlock
                ? new WaterPumpBlockItem(block, properties)
                : block instanceof WaterTankBlock
                ? new WaterTankBlockItem(block, properties)
                : (block == HV_POLE || block == HV_POLE_SEGMENT)
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks." + path)
                : block == COAL_GENERATOR
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks.coal_generator",
                        "tooltip.powerworks.coal_generator.fuel", "tooltip.powerworks.coal_generator.controls",
                        "tooltip.powerworks.coal_generator.inventory", "tooltip.powerworks.coal_generator.build")
                : block == LV_CABLE
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks.lv_cable",
                        "tooltip.powerworks.lv_cable.battery_branch", "tooltip.powerworks.lv_cable.battery_no_through")
                : block instanceof ElectricMotorBlock
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks.electric_motor",
                        "tooltip.powerworks.electric_motor.shaft", "tooltip.powerworks.electric_motor.power")
                : block instanceof ElectricHeaterBlock
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks.electric_heater",
                        "tooltip.powerworks.electric_heater.output", "tooltip.powerworks.electric_heater.power",
                        "tooltip.powerworks.electric_heater.controls")
                : block instanceof ElectricFurnaceBlock
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks.electric_furnace",
                        "tooltip.powerworks.electric_furnace.energy", "tooltip.powerworks.electric_furnace.controls",
                        "tooltip.powerworks.electric_furnace.inventory")
                : block instanceof CrusherBlock
                ? new IndustryBlockItem(block, properties, "tooltip.powerworks.crusher",
                        "tooltip.powerworks.crusher.facing", "tooltip.powerworks.crusher.work",
                        "tooltip.powerworks.crusher.energy", "tooltip.powerworks.crusher.time")
                : block instanceof VehicleChargerBlock
                ? new VehicleChargerBlockItem(block, properties, block == GARAGE_WALLBOX
                        ? new String[]{
                        "tooltip.powerworks.garage_wallbox",
                        "tooltip.powerworks.garage_wallbox.clearance",
                        "tooltip.powerworks.garage_wallbox.input",
                        "tooltip.powerworks.charger.cable",
                        "tooltip.powerworks.charger.car",
                        "tooltip.powerworks.charger.shift",
                        "tooltip.powerworks.charger.mode",
                        "tooltip.powerworks.charger.meter",
                        "tooltip.powerworks.charger.reserve"}
                        : block == URBAN_EV_CHARGER
                        ? new String[]{
                        "tooltip.powerworks.urban_ev_charger",
                        "tooltip.powerworks.urban_ev_charger.input",
                        "tooltip.powerworks.charger.cable",
                        "tooltip.powerworks.charger.car",
                        "tooltip.powerworks.charger.shift",
                        "tooltip.powerworks.charger.mode",
                        "tooltip.powerworks.charger.meter",
                        "tooltip.powerworks.charger.reserve"}
                        : new String[]{
                        "tooltip.powerworks.lv_charger",
                        "tooltip.powerworks.charger.cable",
                        "tooltip.powerworks.charger.car",
                        "tooltip.powerworks.charger.shift",
                        "tooltip.powerworks.charger.mode",
                        "tooltip.powerworks.charger.meter",
                        "tooltip.powerworks.charger.reserve"})
                : block instanceof PowerNodeBlock
                ? new NetworkBlockItem(block, properties)
                : new BlockItem(block, properties);
        // The item takes the block's identifier. Registry identifiers are stored in saved worlds,
        // so renaming a path later leaves existing stacks and placed blocks pointing at an unknown
        // id.
        Registry.register(BuiltInRegistries.ITEM, id(path), item);
    }

    /**
     * Fabric calls this during mod loading, while the built-in registries still accept new
     * entries. The block entity types below can list their blocks only because those blocks
     * already exist as static fields.
     */
    @Override
    public void onInitialize() {
        // Each call registers a block plus its item. The vehicle charger part and the four
        // standalone items are registered directly further down instead.
        register("solar_panel", SOLAR_PANEL);
        register("solar_panel_rack", SOLAR_PANEL_RACK);
        register("lv_cable", LV_CABLE);
        register("hv_cable", HV_CABLE);
        register("hv_pole", HV_POLE);
        register("hv_pole_segment", HV_POLE_SEGMENT);
        register("step_up_transformer", STEP_UP_TRANSFORMER);
        register("step_down_transformer", STEP_DOWN_TRANSFORMER);
        register("lv_switch", LV_SWITCH);
        register("hv_switch", HV_SWITCH);
        register("lv_breaker", LV_BREAKER);
        register("hv_breaker", HV_BREAKER);
        register("battery", BATTERY);
        register("battery_bank_controller", BATTERY_BANK_CONTROLLER);
        register("electric_lamp", ELECTRIC_LAMP);
        register("wind_turbine_base", WIND_TURBINE_BASE);
        register("wind_turbine_tower", WIND_TURBINE_TOWER);
        register("wind_turbine_small", WIND_TURBINE_SMALL);
        register("wind_turbine_medium", WIND_TURBINE_MEDIUM);
        register("wind_turbine_large", WIND_TURBINE_LARGE);
        register("coal_generator", COAL_GENERATOR);
        register("fuel_generator", FUEL_GENERATOR);
        register("steam_generator", STEAM_GENERATOR);
        register("steam_boiler", STEAM_BOILER);
        register("steam_turbine", STEAM_TURBINE);
        register("steam_condenser", STEAM_CONDENSER);
        register("steam_casing", STEAM_CASING);
        register("electric_motor", ELECTRIC_MOTOR);
        register("crusher", CRUSHER);
        register("electric_furnace", ELECTRIC_FURNACE);
        register("electric_heater", ELECTRIC_HEATER);
        register("water_pump", WATER_PUMP);
        register("water_tank", WATER_TANK);
        register("lv_charger", LV_CHARGER);
        register("urban_ev_charger", URBAN_EV_CHARGER);
        register("garage_wallbox", GARAGE_WALLBOX);
        // Registered as a block only, so it has no item form, which matches its empty loot table.
        Registry.register(BuiltInRegistries.BLOCK, id("vehicle_charger_part"), VEHICLE_CHARGER_PART);
        register("public_outlet", PUBLIC_OUTLET);
        // These four items have no block and received their item keys in their field initializers,
        // so they go straight into the item registry.
        Registry.register(BuiltInRegistries.ITEM, id("energy_meter"), ENERGY_METER);
        Registry.register(BuiltInRegistries.ITEM, id("hv_wire_coil"), HV_WIRE_COIL);
        Registry.register(BuiltInRegistries.ITEM, id("water_hose"), WATER_HOSE);
        Registry.register(BuiltInRegistries.ITEM, id("drainage_planner"), DRAINAGE_PLANNER);
        // One block entity type serves all seventeen blocks listed below, and the factory picks
        // the entity class from the block's class. The steam check runs before the combustion
        // check, so a block matching both becomes a SteamStationBlockEntity; switches and breakers
        // get their own entities, and every other listed block gets a plain PowerNodeBlockEntity.
        // A block missing from this list is not valid for this type, so any new network block
        // needs adding here too.
        ENERGY_NODE = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                id("energy_node"),
                FabricBlockEntityTypeBuilder.create(
                        (position, state) -> state.getBlock() instanceof SteamGeneratorBlock
                                ? new SteamStationBlockEntity(position, state)
                                : state.getBlock() instanceof CombustionGeneratorBlock
                                ? new CombustionGeneratorBlockEntity(position, state)
                                : state.getBlock() instanceof EnergySwitchBlock
                                ? new EnergySwitchBlockEntity(position, state)
                                : state.getBlock() instanceof CircuitBreakerBlock
                                ? new CircuitBreakerBlockEntity(position, state)
                                : new PowerNodeBlockEntity(position, state),
                        SOLAR_PANEL, SOLAR_PANEL_RACK, LV_CABLE, HV_CABLE, STEP_UP_TRANSFORMER,
                        STEP_DOWN_TRANSFORMER, LV_SWITCH, HV_SWITCH, LV_BREAKER, HV_BREAKER, BATTERY,
                        ELECTRIC_LAMP, WIND_TURBINE_BASE, COAL_GENERATOR, FUEL_GENERATOR, STEAM_GENERATOR,
                        HV_POLE_SEGMENT
                ).build()
        );
        // Poles get their own entity type, while pole segments use ENERGY_NODE above.
        HV_POLE_ENTITY = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                id("hv_pole"),
                FabricBlockEntityTypeBuilder.create(HvPoleBlockEntity::new, HV_POLE).build()
        );
        BATTERY_BANK_ENTITY = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                id("battery_bank"),
                FabricBlockEntityTypeBuilder.create(BatteryBankBlockEntity::new, BATTERY_BANK_CONTROLLER).build()
        );
        BATTERY_BANK_MENU = Registry.register(
                BuiltInRegistries.MENU,
                id("battery_bank"),
                new MenuType<>(BatteryBankMenu::new, FeatureFlags.DEFAULT_FLAGS)
        );
        // One type covers all three turbine sizes; the size is held by each block through its
        // WindTurbineSize, not by the entity type.
        WIND_TURBINE_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("wind_turbine"),
                FabricBlockEntityTypeBuilder.create(WindTurbineBlockEntity::new,
                        WIND_TURBINE_SMALL, WIND_TURBINE_MEDIUM, WIND_TURBINE_LARGE).build());
        MOTOR_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("electric_motor"),
                FabricBlockEntityTypeBuilder.create(ElectricMotorBlockEntity::new, ELECTRIC_MOTOR).build());
        CRUSHER_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("crusher"),
                FabricBlockEntityTypeBuilder.create(CrusherBlockEntity::new, CRUSHER).build());
        ELECTRIC_FURNACE_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("electric_furnace"),
                FabricBlockEntityTypeBuilder.create(ElectricFurnaceBlockEntity::new, ELECTRIC_FURNACE).build());
        HEATER_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("electric_heater"),
                FabricBlockEntityTypeBuilder.create(ElectricHeaterBlockEntity::new, ELECTRIC_HEATER).build());
        // The identifier stays lv_charger even though the type also covers the urban charger and
        // the wallbox. It is saved with each charger's entity data, so renaming it would leave
        // existing chargers with an unknown entity type.
        CHARGER_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("lv_charger"),
                FabricBlockEntityTypeBuilder.create(VehicleChargerBlockEntity::new, LV_CHARGER, URBAN_EV_CHARGER,
                        GARAGE_WALLBOX).build());
        CHARGER_PART_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                id("vehicle_charger_part"),
                FabricBlockEntityTypeBuilder.create(VehicleChargerPartBlockEntity::new,
                        VEHICLE_CHARGER_PART).build());
        PUBLIC_OUTLET_ENTITY = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                id("public_outlet"),
                FabricBlockEntityTypeBuilder.create(PublicOutletBlockEntity::new, PUBLIC_OUTLET).build()
        );
        // Menu types use DEFAULT_FLAGS, so they are available in every world without an extra
        // feature flag. The constructor passed in is what the game uses to build the menu on the
        // client when a screen opens.
        CRUSHER_MENU = Registry.register(BuiltInRegistries.MENU, id("crusher"),
                new MenuType<>(CrusherMenu::new, FeatureFlags.DEFAULT_FLAGS));
        ELECTRIC_FURNACE_MENU = Registry.register(BuiltInRegistries.MENU, id("electric_furnace"),
                new MenuType<>(ElectricFurnaceMenu::new, FeatureFlags.DEFAULT_FLAGS));
        COAL_GENERATOR_MENU = Registry.register(BuiltInRegistries.MENU, id("coal_generator"),
                new MenuType<>(CoalGeneratorMenu::new, FeatureFlags.DEFAULT_FLAGS));
        ENERGY_SWITCH_MENU = Registry.register(BuiltInRegistries.MENU, id("energy_switch"),
                new MenuType<>(EnergySwitchMenu::new, FeatureFlags.DEFAULT_FLAGS));
        CIRCUIT_BREAKER_MENU = Registry.register(BuiltInRegistries.MENU, id("circuit_breaker"),
                new MenuType<>(CircuitBreakerMenu::new, FeatureFlags.DEFAULT_FLAGS));
        WATER_PUMP_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("water_pump"),
                FabricBlockEntityTypeBuilder.create(WaterPumpBlockEntity::new, WATER_PUMP).build());
        WATER_PUMP_MENU = Registry.register(BuiltInRegistries.MENU, id("water_pump"),
                new MenuType<>(WaterPumpMenu::new, FeatureFlags.DEFAULT_FLAGS));
        WATER_TANK_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("water_tank"),
                FabricBlockEntityTypeBuilder.create(WaterTankBlockEntity::new, WATER_TANK).build());
        WATER_TANK_MENU = Registry.register(BuiltInRegistries.MENU, id("water_tank"),
                new MenuType<>(WaterTankMenu::new, FeatureFlags.DEFAULT_FLAGS));
        NETWORK_ACCESS_MENU = Registry.register(BuiltInRegistries.MENU, id("network_access"),
                new MenuType<>(NetworkAccessMenu::new, FeatureFlags.DEFAULT_FLAGS));
        METER_DIAGNOSTICS_MENU = Registry.register(BuiltInRegistries.MENU, id("meter_diagnostics"),
                new MenuType<>(MeterDiagnosticsMenu::new, FeatureFlags.DEFAULT_FLAGS));
        // The tab shows items in the order of the accept calls below, independent of registration
        // order. Its icon is built lazily from the solar panel, and the vehicle charger part is
        // left out because it has no item.
        Registry.register(
                BuiltInRegistries.CREATIVE_MODE_TAB,
                id(MOD_ID),
                FabricCreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.powerworks"))
                        .icon(() -> new ItemStack(SOLAR_PANEL))
                        .displayItems((parameters, output) -> {
                            // Blocks are accepted directly because each has an item under the same
                            // id; standalone items such as the energy meter, wire coil, hose and
                            // planner are placed between the blocks.
                            output.accept(SOLAR_PANEL);
                            output.accept(SOLAR_PANEL_RACK);
                            output.accept(LV_CABLE);
                            output.accept(HV_CABLE);
                            output.accept(HV_POLE);
                            output.accept(HV_POLE_SEGMENT);
                            output.accept(HV_WIRE_COIL);
                            output.accept(STEP_UP_TRANSFORMER);
                            output.accept(STEP_DOWN_TRANSFORMER);
                            output.accept(LV_SWITCH);
                            output.accept(HV_SWITCH);
                            output.accept(LV_BREAKER);
                            output.accept(HV_BREAKER);
                            output.accept(BATTERY);
                            output.accept(BATTERY_BANK_CONTROLLER);
                            output.accept(ELECTRIC_LAMP);
                            output.accept(ENERGY_METER);
                            output.accept(WIND_TURBINE_BASE);
                            output.accept(WIND_TURBINE_TOWER);
                            output.accept(WIND_TURBINE_SMALL);
                            output.accept(WIND_TURBINE_MEDIUM);
                            output.accept(WIND_TURBINE_LARGE);
                            output.accept(COAL_GENERATOR);
                            output.accept(FUEL_GENERATOR);
                            output.accept(STEAM_GENERATOR);
                            output.accept(STEAM_BOILER);
                            output.accept(STEAM_TURBINE);
                            output.accept(STEAM_CONDENSER);
                            output.accept(STEAM_CASING);
                            output.accept(ELECTRIC_MOTOR);
                            output.accept(CRUSHER);
                            output.accept(ELECTRIC_FURNACE);
                            output.accept(ELECTRIC_HEATER);
                            output.accept(WATER_PUMP);
                            output.accept(WATER_TANK);
                            output.accept(WATER_HOSE);
                            output.accept(DRAINAGE_PLANNER);
                            output.accept(LV_CHARGER);
                            output.accept(URBAN_EV_CHARGER);
                            output.accept(GARAGE_WALLBOX);
                            output.accept(PUBLIC_OUTLET);
                        })
                        .build()
        );
        // Both handlers run at the end of every server level's tick. Fabric calls listeners of one
        // event in registration order, so in each level the charging-cable pass runs before the
        // power-network pass.
        ServerTickEvents.END_LEVEL_TICK.register(ChargingCables::endWorldTick);
        ServerTickEvents.END_LEVEL_TICK.register(PowerNetworkController::endWorldTick);
        // Each of these calls attaches its own listeners, commands or interactions to Fabric
        // events. Their relative order matters only where two of them react to the same event,
        // since listeners of one event run in registration order.
        NetworkInteractionGuard.register();
        VehicleChargerAssembly.registerBreakEvents();
        NetworkAccessCommands.register();
        NetworkManagement.register();
        MeterDiagnostics.register();
        MeterHandService.register();
        CombustionGeneratorBlock.registerInteractions();
        SteamGeneratorBlock.registerInteractions();
        ElectricMotorBlock.registerInteractions();
        ElectricFurnaceBlock.registerInteractions();
        BatteryBankBlock.registerInteractions();
        BatteryBankService.register();
        ElectricHeaterBlock.registerInteractions();
        DrainagePlannerItem.registerInteractions();
        WaterHoses.registerInteractions();
        WaterPumpBlock.registerInteractions();
        WaterTankBlock.registerInteractions();
        VehicleChargerBlock.registerInteractions();
        // The integration inits run after all registrations above, so the mod's own registry
        // objects already exist when they start. Four of them report a status() that the log line
        // below prints.
        PumpsFuelBridge.init();
        PumpsMechanicalIntegration.init();
        PumpsHeatIntegration.init();
        PowerworksSounds.init();
        AutomobilityIntegration.init();
        PumpsElectricIntegration.init();

        // Discard world-bound caches and runtime selections once the server has stopped.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // These calls reset data held at class level in other classes. In single player, the
            // same game process can host another world after this one stops, and without this
            // reset the stopped world's entries would carry over into it.
            ChargingCables.clear();
            PowerNetworkController.clear();
            OverheadWires.clear();
            WindTurbineService.clear();
            SteamStationService.clear();
            WaterPumpBlockEntity.clearReservations();
            WaterHoses.clearSelections();
            DrainagePlannerItem.clearSelections();
        });
        // The version comes from the mod container found under MOD_ID, and orElseThrow aborts
        // initialization if no loaded mod has that id. The environment type shows whether this is
        // a client or a dedicated server, and the four status() values come from the integration
        // classes initialized above.
        LOGGER.info(
                "Powerworks {} initialized ({}); Automobility integration: {}; P&P electric policy: {}; P&P mechanical: {}; P&P refinery heat: {}",
                FabricLoader.getInstance().getModContainer(MOD_ID).orElseThrow()
                        .getMetadata().getVersion().getFriendlyString(),
                FabricLoader.getInstance().getEnvironmentType(),
                AutomobilityIntegration.status(),
                PumpsElectricIntegration.status(),
                PumpsMechanicalIntegration.status(),
                PumpsHeatIntegration.status()
        );
    }
}
