/*
 * Registers the powerworks_access command tree with Brigadier through Fabric's command
 * registration event. Players can open management, view their home network, grant or revoke member
 * permissions and set public charging on networks they own, and rebind devices and vehicles.
 * Operator-level branches adopt unowned devices, vehicles and assemblers and run a legacy
 * migration as preview, then apply by token. Every executor runs inside guarded or
 * migrationGuarded, which turn argument, state and security exceptions into one generic failure
 * message and result 0. Permission and ownership checks read NetworkSavedData for the caller's
 * level, and changes are written back through it or through the device and vehicle binding
 * setters.
 */
package com.cynovio.powerworks.access;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Static-only command holder; the private constructor below keeps it from being instantiated.
 */
public final class NetworkAccessCommands {
    private NetworkAccessCommands() {}

    /**
     * Only adds a listener. The tree is built each time the event fires, and register() itself
     * should be called once so the command is not registered twice.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> {
            var root = Commands.literal("powerworks_access");
            // With no subcommand the caller's management view opens with a null second argument. A
            // false result is rethrown as IllegalStateException so that guarded reports the usual
            // denial instead of a success.
            root.executes(c -> guarded(c, () -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                if (!NetworkManagement.open(player, null)) {
                    throw new IllegalStateException("Management unavailable");
                }
                return 1;
            }));
            root.then(Commands.literal("info").executes(c -> guarded(c, () -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                // Reports the id of the caller's home network, resolved from the caller's UUID in
                // the caller's own level.
                NetworkPolicy policy = NetworkSavedData.get(player.level()).homeNetwork(player.level(), player.getUUID());
                c.getSource().sendSuccess(() -> Component.translatable("message.powerworks.access_info", policy.id().toString()), false);
                return 1;
            })));
            // This single argument node is shared by every grant permission literal, giving the
            // form grant <network> <player> <permission>.
            var player = Commands.argument("player", UuidArgument.uuid());
            for (NetworkPermission permission : NetworkPermission.values()) {
                // MANAGE gets no literal, so it cannot be granted through this command. Each
                // lambda captures its own loop value, so every literal passes its own permission.
                if (permission != NetworkPermission.MANAGE) {
                    player.then(Commands.literal(permission.name().toLowerCase(Locale.ROOT)).executes(c -> guarded(c, () -> member(c, permission))));
                }
            }
            // The shared player node hangs only under grant. Revoke builds its own player argument
            // with no permission literal.
            root.then(Commands.literal("grant").then(Commands.argument("network", UuidArgument.uuid()).then(player)));
            root.then(Commands.literal("revoke").then(Commands.argument("network", UuidArgument.uuid())
                    .then(Commands.argument("player", UuidArgument.uuid()).executes(c -> guarded(c, () -> member(c, null))))));
            root.then(Commands.literal("bind").then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("network", UuidArgument.uuid()).executes(c -> guarded(c, () -> bind(c))))));
            // Requires owner-level command permission. The caller need not own the device; adopt
            // itself only checks canAdoptLegacy.
            root.then(Commands.literal("adopt").requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                            .then(Commands.argument("owner", UuidArgument.uuid()).executes(c -> guarded(c, () -> adopt(c))))));
            // Migration is gated at the branch, so preview, apply and cancel all need owner-level
            // permission. Their failures use the migration-specific denial message.
            var migrate = Commands.literal("migrate").requires(Commands.hasPermission(Commands.LEVEL_OWNERS));
            migrate.then(Commands.literal("preview").then(Commands.argument("from", BlockPosArgument.blockPos())
                    .then(Commands.argument("to", BlockPosArgument.blockPos()).then(Commands.argument("recipient", EntityArgument.player())
                            .executes(c -> migrationGuarded(c, () -> migrationPreview(c)))))));
            migrate.then(Commands.literal("apply").then(Commands.argument("preview", UuidArgument.uuid())
                    .executes(c -> migrationGuarded(c, () -> migrationApply(c)))));
            migrate.then(Commands.literal("cancel").executes(c -> migrationGuarded(c, () -> {
                CommandSourceStack source = c.getSource();
                NetworkSavedData.get(source.getLevel()).migrations().cancel(source);
                source.sendSuccess(() -> Component.translatable("message.powerworks.migration_cancelled"), false);
                return 1;
            })));
            root.then(migrate);
            var vehicle = Commands.literal("vehicle");
            vehicle.then(Commands.literal("adopt").requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                    .then(Commands.argument("vehicle", EntityArgument.entity())
                            .then(Commands.argument("recipient", EntityArgument.player()).executes(c -> guarded(c, () -> adoptVehicle(c))))));
            vehicle.then(Commands.literal("adopt_assembler").requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                            .then(Commands.argument("recipient", EntityArgument.player()).executes(c -> guarded(c, () -> adoptAssembler(c))))));
            var vehicleBinding = Commands.argument("vehicle", EntityArgument.entity());
            vehicleBinding.then(Commands.argument("network", UuidArgument.uuid()).executes(c -> guarded(c, () -> bindVehicle(c))));
            vehicle.then(Commands.literal("bind").then(vehicleBinding));
            root.then(vehicle);
            // One network node is attached below under both public_charging and public_power, so
            // the two literals are aliases with the same executors. The bare form only reports,
            // "off" disables, and "on" sets all three values.
            var district = Commands.argument("network", UuidArgument.uuid());
            district.executes(c -> guarded(c, () -> publicCharging(c, null)));
            district.then(Commands.literal("off").executes(c -> guarded(c, () -> publicChargingOff(c))));
            // Both input limits must be between 1 and 1000000, and reserve_percent between 0 and
            // 100. Brigadier rejects out-of-range values before the executor runs.
            district.then(Commands.literal("on").then(Commands.argument("total_input",
                            IntegerArgumentType.integer(1, 1000000))
                    .then(Commands.argument("per_owner", IntegerArgumentType.integer(1, 1000000))
                    .then(Commands.argument("reserve_percent", IntegerArgumentType.integer(0, 100))
                    .executes(c -> guarded(c, () -> publicCharging(c, new PublicChargingPolicy(
                            IntegerArgumentType.getInteger(c, "total_input"),
                            IntegerArgumentType.getInteger(c, "per_owner"),
                            IntegerArgumentType.getInteger(c, "reserve_percent")))))))));
            root.then(Commands.literal("public_charging").then(district));
            root.then(Commands.literal("public_power").then(district));
            dispatcher.register(root);
        });
    }

    /**
     * With a null setting and no disable flag, the shared method changes nothing and only reports
     * the current policy.
     */
    private static int publicCharging(CommandContext<CommandSourceStack> context,
            PublicChargingPolicy setting) throws CommandSyntaxException {
        return publicCharging(context, setting, false);
    }

    private static int publicChargingOff(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        return publicCharging(context, null, true);
    }

    /**
     * Only the network's owner may read or change its public charging. The change is applied
     * before the policy is read back, so the message shows the updated values.
     */
    private static int publicCharging(CommandContext<CommandSourceStack> context,
            PublicChargingPolicy setting, boolean disable) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        NetworkSavedData data = NetworkSavedData.get(player.level());
        UUID network = UuidArgument.getUuid(context, "network");
        NetworkPolicy owner = data.registry().policy(network);
        // The null check comes before owner() is called, so an unknown network id gives a denial
        // rather than a NullPointerException. An unavailable data store is also denied.
        if (!data.available() || owner == null || !owner.owner().equals(player.getUUID())) {
            throw new SecurityException("Network owner required");
        }
        if (disable) {
            data.setPublicChargingEnabled(player.level(), player.getUUID(), network, false);
        } else if (setting != null) {
            data.configurePublicCharging(player.level(), player.getUUID(), network, setting);
        }
        PublicChargingPolicy p = data.publicCharging().policy(network);
        context.getSource().sendSuccess(() -> Component.translatable(
                "message.powerworks.public_charging", owner.name(), p.totalInput(),
                p.perOwnerInput(), p.reservePercent()), false);
        return 1;
    }

    /**
     * Rewrites the member's full permission set on a network the caller owns. Granting copies the
     * existing rights and adds one: a member holding {A} granted B ends up with {A, B}. Granting a
     * right already held writes back the same set.
     */
    private static int member(CommandContext<CommandSourceStack> context, NetworkPermission added)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = player.level();
        UUID network = UuidArgument.getUuid(context, "network");
        UUID member = UuidArgument.getUuid(context, "player");
        NetworkSavedData data = NetworkSavedData.get(level);
        NetworkPolicy policy = data.registry().policy(network);
        if (policy == null || !policy.owner().equals(player.getUUID())) {
            throw new SecurityException("Not owner");
        }
        // A null permission revokes all of the member's rights
        Set<NetworkPermission> rights = EnumSet.noneOf(NetworkPermission.class);
        if (added != null) {
            // A member with no entry starts from an empty set. Copying into a fresh EnumSet keeps
            // the add below from touching the policy's own set.
            rights.addAll(policy.members().getOrDefault(member, Set.of()));
            rights.add(added);
        }
        data.setMember(level, player.getUUID(), network, member, rights);
        return success(context);
    }

    /**
     * Resolves the block entity at the "pos" argument. getLoadedBlockPos throws a
     * CommandSyntaxException for an unloaded position, which passes through guarded. A block that
     * is not a PowerNodeBlockEntity becomes a denial.
     */
    private static PowerNodeBlockEntity device(
            CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerLevel level = context.getSource().getLevel();
        var pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        if (level.getBlockEntity(pos) instanceof PowerNodeBlockEntity node) {
            return node;
        }
        throw new IllegalArgumentException("No electrical device");
    }

    /**
     * Moves a device between two networks that the caller owns. The device's current network must
     * resolve in the registry, so a device with no known network cannot be moved here and goes
     * through adopt instead.
     */
    private static int bind(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        var node = device(context);
        NetworkRegistry registry = NetworkSavedData.get(player.level()).registry();
        NetworkPolicy old = registry.policy(NetworkAccessService.network(registry, node));
        NetworkPolicy next = registry.policy(UuidArgument.getUuid(context, "network"));
        if (old == null || next == null || !old.owner().equals(player.getUUID()) || !next.owner().equals(player.getUUID())) {
            throw new SecurityException("Only the owner may rebind their own device");
        }
        // The new binding records the caller as the device's owner.
        node.setNetworkBinding(new NetworkBinding(next.id(), player.getUUID()));
        return success(context);
    }

    /**
     * Binds an ownerless device to the given UUID's home network with that UUID as owner. The UUID
     * does not need to belong to an online player.
     */
    private static int adopt(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var node = device(context);
        if (!node.canAdoptLegacy()) {
            throw new SecurityException("Device has an owner or unresolved ownership data");
        }
        ServerLevel level = context.getSource().getLevel();
        UUID owner = UuidArgument.getUuid(context, "owner");
        NetworkPolicy policy = NetworkSavedData.get(level).homeNetwork(level, owner);
        node.setNetworkBinding(new NetworkBinding(policy.id(), owner));
        return success(context);
    }

    /**
     * Corners are read with getBlockPos rather than the loaded variant, so the region may reach
     * unloaded chunks. The recipient must be an online player. When a token is returned, it is
     * printed for use with migrate apply.
     */
    private static int migrationPreview(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        NetworkSavedData data = NetworkSavedData.get(source.getLevel());
        NetworkLegacyMigration.Summary summary = data.migrations().preview(source,
                BlockPosArgument.getBlockPos(context, "from"),
                BlockPosArgument.getBlockPos(context, "to"),
                EntityArgument.getPlayer(context, "recipient"));
        source.sendSuccess(() -> Component.translatable("message.powerworks.migration_preview",
                summary.devices(), summary.owner(), summary.network(), summary.owned(),
                summary.unresolved(), summary.volume()), false);
        if (summary.token() != null) {
            // SuggestCommand only fills the chat box, so the operator still has to send the apply
            // command to confirm.
            String command = "/powerworks_access migrate apply " + summary.token();
            var suggestion = Component.literal(command).withStyle(style -> style
                    .withUnderlined(true)
                    .withClickEvent(new ClickEvent.SuggestCommand(command)));
            source.sendSuccess(() -> Component.translatable("message.powerworks.migration_confirm", suggestion), false);
        }
        return 1;
    }

    /**
     * Applies a previewed migration by its token. A backup IOException is logged and reported as a
     * failure with result 0. Argument, state and security exceptions from apply fall through to
     * migrationGuarded.
     */
    private static int migrationApply(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        try {
            NetworkLegacyMigration.Applied result = NetworkSavedData.get(source.getLevel()).migrations()
                    .apply(source, UuidArgument.getUuid(context, "preview"));
            source.sendSuccess(() -> Component.translatable("message.powerworks.migration_applied",
                    result.devices(), result.backup().toString(), result.sha256()), false);
            return 1;
        } catch (IOException backupFailure) {
            Powerworks.LOGGER.error("Access migration aborted before assignment: backup failed", backupFailure);
            source.sendFailure(Component.translatable("message.powerworks.migration_backup_failed"));
            return 0;
        }
    }

    /**
     * The entity must be in the command's level, and that level's UUID lookup must return this
     * same instance, so only a live loaded entity passes. It must also need vehicle ownership and
     * report that it can be adopted.
     */
    private static int adoptVehicle(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "vehicle");
        ServerLevel level = context.getSource().getLevel();
        if (entity.level() != level || level.getEntity(entity.getUUID()) != entity
                || !(entity instanceof VehicleNetworkAccess vehicle)
                || !vehicle.powerworks$requiresVehicleOwnership()
                || !vehicle.powerworks$getVehicleAccess().canAdopt()) {
            throw new SecurityException("Not an unassigned loaded vehicle");
        }
        assignLegacyVehicle(context, vehicle);
        return success(context);
    }

    /**
     * The block-based counterpart of adoptVehicle. The position must be loaded, and its block
     * entity must pass the same ownership and canAdopt checks.
     */
    private static int adoptAssembler(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerLevel level = context.getSource().getLevel();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        if (!(level.getBlockEntity(pos) instanceof VehicleNetworkAccess vehicle)
                || !vehicle.powerworks$requiresVehicleOwnership()
                || !vehicle.powerworks$getVehicleAccess().canAdopt()) {
            throw new SecurityException("Not an unassigned electric assembler");
        }
        assignLegacyVehicle(context, vehicle);
        return success(context);
    }

    /**
     * Both adoption paths end here. The target is bound to the online recipient's home network,
     * with the recipient as owner.
     */
    private static void assignLegacyVehicle(CommandContext<CommandSourceStack> context, VehicleNetworkAccess vehicle)
            throws CommandSyntaxException {
        ServerLevel level = context.getSource().getLevel();
        ServerPlayer recipient = EntityArgument.getPlayer(context, "recipient");
        NetworkPolicy policy = NetworkSavedData.get(level).homeNetwork(level, recipient.getUUID());
        vehicle.powerworks$setVehicleAccess(VehicleAccessData.bound(new NetworkBinding(policy.id(), recipient.getUUID())));
    }

    private static int bindVehicle(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        Entity entity = EntityArgument.getEntity(context, "vehicle");
        // 36.0 is a squared distance, so the caller must be within 6 blocks of the vehicle. The
        // caller also needs MANAGE on the vehicle's current access, checked through
        // VehicleAccessService.
        if (entity.level() != player.level() || player.distanceToSqr(entity) > 36.0
                || player.level().getEntity(entity.getUUID()) != entity
                || !(entity instanceof VehicleNetworkAccess vehicle)
                || !VehicleAccessService.permits(player.level(), vehicle, player.getUUID(), NetworkPermission.MANAGE)) {
            throw new SecurityException("Only nearby owner can bind vehicle");
        }
        UUID network = UuidArgument.getUuid(context, "network");
        NetworkSavedData data = NetworkSavedData.get(player.level());
        // The destination only needs MANAGE for the caller in the registry, not ownership. Device
        // rebinding requires ownership of both networks.
        if (!data.registry().permits(network, player.getUUID(), NetworkPermission.MANAGE)) {
            throw new SecurityException("Only own destination network");
        }
        vehicle.powerworks$setVehicleAccess(VehicleAccessData.bound(new NetworkBinding(network, player.getUUID())));
        return success(context);
    }

    /**
     * Shared confirmation for commands that change access. It returns 1 as Brigadier's success
     * count.
     */
    private static int success(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(
                () -> Component.translatable("message.powerworks.access_updated"), false);
        return 1;
    }

    /**
     * Same as guarded apart from the message key. CommandSyntaxException is not caught, so
     * Brigadier shows its own parse or argument error. Other runtime exceptions propagate.
     */
    private static int migrationGuarded(CommandContext<CommandSourceStack> context, Operation operation)
            throws CommandSyntaxException {
        try {
            return operation.run();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException denied) {
            context.getSource().sendFailure(Component.translatable(
                    "message.powerworks.migration_denied"));
            return 0;
        }
    }

    /**
     * Hides which check failed behind one denial message and returns 0 so the command counts as
     * failed.
     */
    private static int guarded(CommandContext<CommandSourceStack> context, Operation operation)
            throws CommandSyntaxException {
        try {
            return operation.run();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException denied) {
            context.getSource().sendFailure(Component.translatable(
                    "message.powerworks.access_change_denied"));
            return 0;
        }
    }

    /**
     * Executor body that may throw CommandSyntaxException, like Brigadier's Command, so argument
     * getters can be called inside the guard wrappers.
     */
    @FunctionalInterface
    private interface Operation {
        int run() throws CommandSyntaxException;
    }
}
