/*
 * Exercises per-network ownership end to end: who may use or break blocks, granting and revoking
 * member rights, binding and adopting blocks and vehicles, migration preview, apply and cancel
 * with a backup, the public charging commands, persistence across a reload, lock-down on
 * unreadable saved data, and energy passing between two owners' networks. Each test builds a Scene
 * with a default player and a second player, and acts only through commands, sneak-use, destroy
 * and ticks. A command result of 1 means it succeeded and 0 means it was refused, and the reply is
 * read back as a translation key with its arguments.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.compat.automobility.AutomobilityBridge;
import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;
import com.cynovio.powerworks.testing.Scene;
import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.automobile.AutomobileWheel;
import io.github.foundationgames.automobility.block.AutomobilityBlocks;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.entity.AutomobilityEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class NetworkAccessTest {
    /**
     * The default player's battery spot, shared by most tests.
     */
    private static final BlockPos BATTERY = new BlockPos(0, 65, 0);
    /**
     * A spot filled with setBlock, so the block there has no placer and, as the tests show, starts
     * unowned.
     */
    private static final BlockPos LEGACY = new BlockPos(1, 65, 1);
    /**
     * The reply that a permitted sneak-use produces, used as the sign that access was granted.
     */
    private static final List<String> METER = List.of("message.powerworks.meter");
    private static final List<String> DENIED = List.of("message.powerworks.access_denied");
    private static final String CHANGE_DENIED = "message.powerworks.access_change_denied";

    /** The player's home network, from the reply to /powerworks_access info. */
    static UUID home(Scene scene, ServerPlayer player) {
        assertEquals(1, scene.command(player, "/powerworks_access info"));
        assertEquals("message.powerworks.access_info", Scene.lastKey(player));
        // The first reply argument must be the network id as a string; anything else fails the
        // test here.
        return UUID.fromString((String) Scene.lastArgs(player)[0]);
    }

    private static NetworkBinding binding(Scene scene, BlockPos pos) {
        // The binding is null for a block no one has placed or adopted, as the migration test
        // checks.
        return scene.<PowerNodeBlockEntity>entity(pos).networkBinding();
    }

    @Test
    void strangersAreRefusedUseAndBreakOfNodesChargerPartsAndSteamStations() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            BlockPos charger = new BlockPos(3, 65, 3), steam = new BlockPos(-3, 65, 3);
            scene.place(Powerworks.BATTERY, BATTERY);
            scene.place(Powerworks.URBAN_EV_CHARGER, charger);
            scene.place(Powerworks.STEAM_GENERATOR, steam);
            // Placing the urban charger also puts a charger part above it, and that part is
            // guarded like the node.
            assertEquals(Powerworks.VEHICLE_CHARGER_PART, scene.state(charger.above()).getBlock());
            // For the battery, the charger part and the steam station alike, the stranger gets
            // DENIED on sneak-use, destroy returns false, and the block stays.
            for (BlockPos pos : List.of(BATTERY, charger.above(), steam)) {
                assertEquals(DENIED, scene.sneakUse(bob, pos), pos.toString());
                assertFalse(scene.destroy(bob, pos));
                assertFalse(scene.state(pos).isAir());
            }
            // The player who placed the battery passes both checks.
            assertEquals(METER, scene.sneakUse(scene.player, BATTERY));
            assertTrue(scene.destroy(scene.player, BATTERY));
        }
    }

    @Test
    void grantAndRevokeChangeWhatAMemberMayDoButManageIsNeverGranted() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            scene.place(Powerworks.BATTERY, BATTERY);
            UUID network = home(scene, scene.player);
            String member = network + " " + bob.getUUID();

            assertEquals(1, scene.command(scene.player, "/powerworks_access grant " + member + " operate"));
            assertEquals("message.powerworks.access_updated", Scene.lastKey(scene.player));
            assertEquals(METER, scene.sneakUse(bob, BATTERY));
            assertFalse(scene.destroy(bob, BATTERY), "breaking needs MANAGE");

            // Granting manage returns 0 even for the owner, so a member's power can never go past
            // operate.
            assertEquals(0, scene.command(scene.player, "/powerworks_access grant " + member + " manage"));
            assertFalse(scene.destroy(bob, BATTERY));
            // Without manage, a member cannot grant anything, not even to themselves; the refusal
            // is reported as a change denial.
            assertEquals(0, scene.command(bob, "/powerworks_access grant " + network + " " + bob.getUUID() + " view"));
            assertEquals(CHANGE_DENIED, Scene.lastKey(bob));

            // Revoking removes the whole membership, so the second player falls back to DENIED.
            assertEquals(1, scene.command(scene.player, "/powerworks_access revoke " + member));
            assertEquals(DENIED, scene.sneakUse(bob, BATTERY));
        }
    }

    @Test
    void bindAndAdoptMoveDevicesOnlyBetweenNetworksTheCallerMayHold() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            scene.place(Powerworks.BATTERY, BATTERY);
            UUID workshop = ManagementScreen.open(scene, scene.player).create("Workshop");
            // A trailing space lets a network id be appended directly to form the command.
            String battery = "0 65 0 ";

            assertEquals(1, scene.command(scene.player, "/powerworks_access bind " + battery + workshop));
            assertEquals(workshop, binding(scene, BATTERY).network());
            // The second player may hold their home network but has no rights on the battery, so
            // the bind is refused and the battery keeps the workshop network.
            assertEquals(0, scene.command(bob, "/powerworks_access bind " + battery + home(scene, bob)));
            assertEquals(CHANGE_DENIED, Scene.lastKey(bob));
            assertEquals(workshop, binding(scene, BATTERY).network());

            // A device that came into the world without a placer (an older world) has no owner until adopted.
            scene.level.setBlock(LEGACY, Powerworks.LV_CABLE.defaultBlockState(), 3);
            String adopt = "/powerworks_access adopt 1 65 1 " + bob.getUUID();
            // Adoption needs permission level 4, which the default player lacks until the next
            // line.
            assertEquals(0, scene.command(scene.player, adopt), "operators only");
            scene.player.setPermissionLevel(4);
            assertEquals(1, scene.command(scene.player, adopt));
            // An adopted block joins the target player's home network with that player as owner.
            assertEquals(new NetworkBinding(home(scene, bob), bob.getUUID()), binding(scene, LEGACY));
            // A second adopt of the same cable fails once it has an owner, and the battery, owned
            // from placement, cannot be adopted either.
            assertEquals(0, scene.command(scene.player, adopt));
            assertEquals(0, scene.command(scene.player, "/powerworks_access adopt " + battery + bob.getUUID()));
            assertEquals(workshop, binding(scene, BATTERY).network());
        }
    }

    @Test
    void migrationPreviewApplyAndCancelRebindLegacyDevicesWithABackup() throws Exception {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            // Migration commands also need permission level 4.
            scene.player.setPermissionLevel(4);
            scene.place(Powerworks.BATTERY, BATTERY);
            BlockPos second = LEGACY.east();
            scene.level.setBlock(LEGACY, Powerworks.LV_CABLE.defaultBlockState(), 3);
            scene.level.setBlock(second, Powerworks.LV_CABLE.defaultBlockState(), 3);
            // The box runs from -2 65 -2 to 2 66 2, which covers the battery and both cables.
            String preview = "/powerworks_access migrate preview -2 65 -2 2 66 2 Bob";

            assertEquals(1, scene.command(scene.player, preview));
            List<ServerPlayer.Message> replies = scene.player.getMessages();
            // The summary is the second-to-last reply; the last one carries the apply command.
            Component summary = replies.get(replies.size() - 2).text();
            assertEquals("message.powerworks.migration_preview", Scene.key(summary));
            UUID bobHome = home(scene, bob);
            // The leading 2 matches the two cables set without a placer, while the battery, which
            // the player placed, is left out. The other numbers are checked exactly as given.
            assertArrayEquals(new Object[] {2, "Bob", bobHome.toString(), 1, 0, 50}, Scene.args(summary));
            // The apply command is passed as a component argument, and its text is run exactly as
            // shown.
            Component confirm = (Component) Scene.args(replies.getLast().text())[0];
            String apply = confirm.getString();
            assertTrue(apply.startsWith("/powerworks_access migrate apply "));

            assertEquals(1, scene.command(scene.player, apply));
            assertEquals("message.powerworks.migration_applied", Scene.lastKey(scene.player));
            Object[] applied = Scene.lastArgs(scene.player);
            assertEquals(2, applied[0]);
            byte[] backup = Files.readAllBytes(Path.of((String) applied[1]));
            // The reply gives the backup path and a lowercase hex SHA-256, and the digest must
            // match the file's bytes exactly.
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(backup)), applied[2]);
            for (BlockPos pos : List.of(LEGACY, second)) assertEquals(new NetworkBinding(bobHome, bob.getUUID()), binding(scene, pos));
            // An apply works once; running it again is denied.
            assertEquals(0, scene.command(scene.player, apply), "a preview is spent by its apply");
            assertEquals("message.powerworks.migration_denied", Scene.lastKey(scene.player));

            // A cancelled preview cannot be applied.
            BlockPos third = LEGACY.south();
            scene.level.setBlock(third, Powerworks.LV_CABLE.defaultBlockState(), 3);
            assertEquals(1, scene.command(scene.player, preview));
            // This new preview's apply command is taken from the last reply before cancelling.
            String again = ((Component) Scene.lastArgs(scene.player)[0]).getString();
            assertEquals(1, scene.command(scene.player, "/powerworks_access migrate cancel"));
            assertEquals("message.powerworks.migration_cancelled", Scene.lastKey(scene.player));
            // After the cancel, that command fails and the third cable stays unbound.
            assertEquals(0, scene.command(scene.player, again));
            assertNull(binding(scene, third));
        }
    }

    @Test
    void publicChargingCommandShowsSetsAndSwitchesOffTheOwnersPolicy() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            UUID network = home(scene, scene.player);
            // This is the live policy object in the level's saved data, so it shows the command's
            // effect without a reply.
            PublicChargingState state = NetworkSavedData.get(scene.level).publicCharging();

            // The reply repeats the network label and the three values, with the first two widened
            // to long.
            assertEquals(1, scene.command(scene.player, "/powerworks_access public_charging " + network + " on 100 40 10"));
            assertArrayEquals(new Object[] {"Private network", 100L, 40L, 10}, Scene.lastArgs(scene.player));
            assertTrue(state.policy(network).enabled());
            // public_power with no value only shows the current policy.
            assertEquals(1, scene.command(scene.player, "/powerworks_access public_power " + network));
            assertArrayEquals(new Object[] {"Private network", 100L, 40L, 10}, Scene.lastArgs(scene.player));

            // Changing only the last value from 10 to 101 makes the command fail.
            assertEquals(0, scene.command(scene.player, "/powerworks_access public_charging " + network + " on 100 40 101"));
            // Someone who is not the owner cannot switch the policy off, and it stays on.
            assertEquals(0, scene.command(bob, "/powerworks_access public_charging " + network + " off"));
            assertEquals(CHANGE_DENIED, Scene.lastKey(bob));
            assertTrue(state.policy(network).enabled());

            // Passing off to public_power turns the policy off.
            assertEquals(1, scene.command(scene.player, "/powerworks_access public_power " + network + " off"));
            assertFalse(state.policy(network).enabled());
        }
    }

    @Test
    void vehicleCommandsAdoptLegacyCarsAndAssemblersAndBindOwnCars() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            // An electric car that entered the world without a placer, as an older world holds it.
            AutomobileEntity car = new AutomobileEntity(AutomobilityEntities.AUTOMOBILE.require(), scene.level);
            car.setComponents(Holder.direct(AutomobileFrame.EMPTY), Holder.direct(AutomobileWheel.EMPTY),
                    scene.level.registryAccess().lookupOrThrow(AutomobileEngine.REGISTRY).getOrThrow(AutomobilityBridge.ELECTRIC_ENGINE));
            car.setPos(1.5, 65, 1.5);
            scene.level.addFreshEntity(car);
            // The car entity also carries the network access interface, which holds its binding.
            VehicleNetworkAccess access = (VehicleNetworkAccess) car;
            String adopt = "/powerworks_access vehicle adopt " + car.getUUID() + " Bob";

            assertEquals(0, scene.command(scene.player, adopt), "operators only");
            scene.player.setPermissionLevel(4);
            assertEquals(1, scene.command(scene.player, adopt));
            UUID bobHome = home(scene, bob);
            assertEquals(new NetworkBinding(bobHome, bob.getUUID()), access.powerworks$getVehicleAccess().binding());
            // A car that already has an owner cannot be adopted again, even by an operator.
            assertEquals(0, scene.command(scene.player, adopt));
            assertEquals(CHANGE_DENIED, Scene.lastKey(scene.player));

            // Binding needs MANAGE on the car and on the destination.
            String bind = "/powerworks_access vehicle bind " + car.getUUID() + " ";
            // Being an operator is not enough: the default player has no manage right on the
            // second player's car. In the next line the owner is refused because they cannot
            // manage the destination network.
            assertEquals(0, scene.command(scene.player, bind + home(scene, scene.player)));
            assertEquals(0, scene.command(bob, bind + home(scene, scene.player)));
            UUID garage = ManagementScreen.open(scene, bob).create("Garage");
            // The bind works once the owner manages both the car and the new Garage network.
            assertEquals(1, scene.command(bob, bind + garage));
            assertEquals(new NetworkBinding(garage, bob.getUUID()), access.powerworks$getVehicleAccess().binding());

            // An assembler holding an electric engine, loaded from a world saved before ownership existed.
            BlockPos pos = new BlockPos(-3, 65, 0);
            scene.level.setBlock(pos, AutomobilityBlocks.AUTOMOBILE_ASSEMBLER.require().defaultBlockState(), 3);
            // The assembler is saved to a tag, given an electric engine id, and loaded back, so it
            // looks like old saved data with no owner.
            CompoundTag saved = scene.level.getBlockEntity(pos).saveWithFullMetadata(scene.level.registryAccess());
            saved.putString("engine", AutomobilityBridge.ELECTRIC_ENGINE.identifier().toString());
            scene.level.setBlockEntity(BlockEntity.loadStatic(pos, scene.state(pos), saved, scene.level.registryAccess()));
            assertEquals(1, scene.command(scene.player, "/powerworks_access vehicle adopt_assembler -3 65 0 Bob"));
            VehicleNetworkAccess assembler = (VehicleNetworkAccess) scene.level.getBlockEntity(pos);
            assertEquals(new NetworkBinding(bobHome, bob.getUUID()), assembler.powerworks$getVehicleAccess().binding());
        }
    }

    @Test
    void accessDataSurvivesAReloadAndUnreadableDataLocksEveryChange() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            scene.place(Powerworks.BATTERY, BATTERY);
            UUID network = home(scene, scene.player);
            // The grant's result is ignored here; the reload checks below show whether it took
            // effect.
            scene.command(scene.player, "/powerworks_access grant " + network + " " + bob.getUUID() + " operate");
            DimensionDataStorage storage = scene.level.getDataStorage();
            // reload drops the in-memory saved data and reads it back, and both the home network
            // and the grant survive.
            storage.reload();
            assertEquals(network, home(scene, scene.player));
            assertEquals(METER, scene.sneakUse(bob, BATTERY));

            CompoundTag broken = new CompoundTag();
            // A payload the saved data cannot read; a copy is stored so that broken stays as the
            // reference for the final check.
            broken.putByteArray("Payload", new byte[] {1, 2, 3});
            storage.putSavedTag(NetworkSavedData.TYPE.id(), broken.copy());
            // With unreadable data, placing a block, running info, and even the owner's own
            // sneak-use are all refused.
            assertEquals(InteractionResult.FAIL, scene.place(Powerworks.LV_CABLE, LEGACY));
            assertEquals("message.powerworks.access_placement_denied", Scene.lastKey(scene.player));
            assertEquals(0, scene.command(scene.player, "/powerworks_access info"));
            assertEquals(CHANGE_DENIED, Scene.lastKey(scene.player));
            assertEquals(DENIED, scene.sneakUse(scene.player, BATTERY));
            storage.reload();
            Tag kept = storage.getSavedTag(NetworkSavedData.TYPE.id());
            // The broken tag is still stored after a reload, so the refusal did not overwrite the
            // unreadable data.
            assertEquals(broken, kept);
        }
    }

    @Test
    void energyCrossesBetweenNetworksOnlyWhenBothOwnersAgree() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            BlockPos bobsBattery = new BlockPos(2, 65, 0);
            // The default player's solar panel at x=0 feeds a cable at x=1, which touches the
            // second player's battery at x=2.
            scene.place(Powerworks.SOLAR_PANEL, BATTERY);
            scene.place(Powerworks.LV_CABLE, BATTERY.east());
            scene.place(bob, Powerworks.BATTERY, bobsBattery, Direction.NORTH);
            PowerNodeBlockEntity battery = scene.entity(bobsBattery);
            UUID alexHome = home(scene, scene.player), bobHome = home(scene, bob);

            scene.command(scene.player, "/powerworks_access grant " + alexHome + " " + bob.getUUID() + " consume");
            scene.tick(20);
            // The consume grant on the default player's side alone moves nothing.
            assertEquals(0, battery.energy().stored(), "Bob's network has not accepted supply");
            scene.command(bob, "/powerworks_access grant " + bobHome + " " + scene.player.getUUID() + " supply");
            scene.tick(20);
            long shared = battery.energy().stored();
            // Energy flows only once the second player also grants supply back.
            assertTrue(shared > 0);
            scene.command(scene.player, "/powerworks_access revoke " + alexHome + " " + bob.getUUID());
            scene.tick(20);
            // After the revoke, the stored amount stays at what it held, so no more energy
            // crossed.
            assertEquals(shared, battery.energy().stored());
        }
    }
}
