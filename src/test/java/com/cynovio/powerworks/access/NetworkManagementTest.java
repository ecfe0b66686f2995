/*
 * Drives the network management screen and its raw request payloads through a simulated server and
 * client. After each press it checks the server-side registry, the saved public charging state and
 * device bindings. Each test opens its own Scene in try-with-resources, so each starts from its
 * own world and players. ManagementScreen presses buttons by label and reads the latest
 * NetworkSnapshotPayload, and NetworkSavedData.get(scene.level) gives the state the assertions
 * compare against. The last test skips the buttons and sends NetworkActionPayload directly, to
 * show how the server refuses out-of-date, repeated or foreign requests.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.diagnostics.MeterDiagnosticsMenu;
import com.cynovio.powerworks.testing.Scene;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class NetworkManagementTest {
    private static final BlockPos BATTERY = new BlockPos(0, 65, 0);

    @Test
    void screenCreatesRenamesSelectsAndSetsTheDefaultNetwork() {
        try (Scene scene = new Scene()) {
            // Run before the screen is opened, the command returns 0 and leaves
            // access_change_denied as the player's last message key.
            assertEquals(0, scene.command(scene.player, "/powerworks_access"), "no client to show it");
            assertEquals("message.powerworks.access_change_denied", Scene.lastKey(scene.player));
            // The home network the screen reports must match the one NetworkAccessTest resolves on
            // the server side.
            ManagementScreen screen = ManagementScreen.open(scene, scene.player);
            UUID home = screen.snapshot().home();
            assertEquals(home, NetworkAccessTest.home(scene, scene.player));

            // create returns the new network's id, and the screen then has that network selected,
            // which is why Rename and Make default below act on Workshop.
            UUID workshop = screen.create("Workshop");
            assertNotEquals(home, workshop);
            // Field 0 holds the name text that Rename sends.
            screen.field(0).setValue("Shop");
            screen.press("Rename");
            screen.press("Make default");
            assertEquals(workshop, screen.snapshot().home());
            assertEquals(workshop, NetworkAccessTest.home(scene, scene.player));
            assertEquals("Shop", NetworkSavedData.get(scene.level).registry().policy(workshop).name());

            // Pressing the Private entry selects the original home network again, and since it is
            // no longer the default its Make default button is active.
            screen.press("Private");
            assertEquals(home, screen.snapshot().selected());
            assertTrue(screen.button("Make default").active);
        }
    }

    @Test
    void anAcceptedInvitationSharesEnergyAndTheOwnerTogglesRightsUntilRevoked() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            ManagementScreen alex = ManagementScreen.open(scene, scene.player);
            UUID network = alex.snapshot().selected();
            // Bob's row is selected first so Invite and Cancel invitation act on him; he is the
            // first entry in people(), with a pending invitation only between Invite and Cancel.
            alex.press("Bob");
            alex.press("Invite");
            assertNotNull(alex.snapshot().people().getFirst().pending());
            alex.press("Cancel invitation");
            assertNull(alex.snapshot().people().getFirst().pending());
            alex.press("Invite");

            // Bob's own screen lists exactly one invitation, and it is pressed before Accept so
            // Accept has an invitation to act on.
            ManagementScreen invited = ManagementScreen.open(scene, bob);
            assertEquals(1, invited.snapshot().invitations().size());
            invited.press("Invitati");
            invited.press("Accept");
            assertEquals("updated", invited.snapshot().status());
            assertTrue(invited.snapshot().invitations().isEmpty());
            // Once the invitation is accepted, the registry allows transfer between Alex's network
            // and Bob's home network.
            UUID bobs = invited.snapshot().home();
            NetworkRegistry registry = NetworkSavedData.get(scene.level).registry();
            assertTrue(registry.allowsTransfer(network, bobs));

            // Alex reopens the screen to get a snapshot that includes the accepted link, listed as
            // "Bob · sharing".
            alex = ManagementScreen.open(scene, scene.player);
            assertTrue(alex.labels().contains("Bob · sharing"), alex.labels().toString());
            alex.press("Bob");
            // Each right's button is labelled with its current state and a press flips it: "View:
            // no" and "Operate: no" grant both rights, then "View: yes" takes VIEW back while
            // OPERATE stays.
            alex.press("View: no");
            alex.press("Operate: no");
            assertTrue(registry.permits(network, bob.getUUID(), NetworkPermission.VIEW));
            assertTrue(registry.permits(network, bob.getUUID(), NetworkPermission.OPERATE));
            alex.press("View: yes");
            assertFalse(registry.permits(network, bob.getUUID(), NetworkPermission.VIEW));
            assertTrue(registry.permits(network, bob.getUUID(), NetworkPermission.OPERATE));
            // Revoke clears every right, so rights() reads 0, and ends the transfer link between
            // the two networks.
            alex.press("Revoke");
            assertEquals(0, alex.snapshot().people().getFirst().rights());
            assertFalse(registry.allowsTransfer(network, bobs));
        }
    }

    @Test
    void meterSneakUseOpensManagementOfTheDeviceAndAssignMovesItToTheSelectedNetwork() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            scene.place(Powerworks.BATTERY, BATTERY);
            UUID home = NetworkAccessTest.home(scene, scene.player);
            ManagementScreen screen = ManagementScreen.open(scene, scene.player);
            UUID workshop = screen.create("Workshop");

            // A sneaking meter use on the battery by its manager turns the open screen to device
            // mode, starting on the battery's current network, which is still home.
            scene.use(scene.player, BATTERY, Direction.UP, new ItemStack(Powerworks.ENERGY_METER), true);
            assertTrue(screen.snapshot().device());
            assertEquals(home, screen.snapshot().selected(), "the menu starts on the device's network");
            screen.press("Workshop");
            // Assign device rebinds the battery to whichever network is selected, here Workshop.
            screen.press("Assign device");
            assertEquals(workshop, scene.<PowerNodeBlockEntity>entity(BATTERY).networkBinding().network());

            // Without MANAGE the same sneak-use opens the diagnostics.
            scene.command(scene.player, "/powerworks_access grant " + workshop + " " + bob.getUUID() + " view");
            // Bob gets a client and only VIEW on Workshop, so the same sneak-use opens the
            // diagnostics menu for him instead of management.
            scene.client(bob);
            scene.use(bob, BATTERY, Direction.UP, new ItemStack(Powerworks.ENERGY_METER), true);
            assertInstanceOf(MeterDiagnosticsMenu.class, bob.containerMenu);
        }
    }

    @Test
    void publicChargingFormEnablesValidatesAndDisablesTheSelectedNetwork() {
        try (Scene scene = new Scene()) {
            ManagementScreen screen = ManagementScreen.open(scene, scene.player);
            UUID network = screen.snapshot().selected();
            PublicChargingState state = NetworkSavedData.get(scene.level).publicCharging();
            screen.press("Charging");
            // Fields 1 to 3 hold the total input, the per-owner limit and the reserve, in the
            // order of PublicChargingPolicy's arguments; Enable stays inactive while a field fails
            // to parse, and the error line shows in the rendered frame.
            screen.field(1).setValue("12x");
            screen.field(2).setValue("140");
            screen.field(3).setValue("10");
            assertFalse(screen.button("Enable").active);
            assertTrue(screen.client.renderFrame().gui().strings().contains("Total input (E/t) must be a whole number."));
            // With a total of 100, a per-owner value of 140 is still refused because it exceeds
            // the total, while 40 is accepted.
            screen.field(1).setValue("100");
            assertFalse(screen.button("Enable").active, "per owner above the total");
            screen.field(2).setValue("40");
            screen.press("Enable");
            assertEquals(new PublicChargingPolicy(100, 40, 10), state.policy(network));
            assertTrue(state.policy(network).enabled());
            // Disable clears the enabled flag of the same network's policy.
            screen.press("Disable");
            assertFalse(state.policy(network).enabled());
        }
    }

    @Test
    void requestsAreRefusedWhenStaleRepeatedInOneTickOrAboutAForeignNetwork() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            UUID foreign = NetworkAccessTest.home(scene, bob);
            ManagementScreen screen = ManagementScreen.open(scene, scene.player);
            NetworkSnapshotPayload seen = screen.snapshot();
            // Both renames are sent in one tick: the first is applied, and the second, though
            // built from the fresh snapshot, is refused as busy.
            ClientPlayNetworking.send(action(seen, NetworkActionPayload.Action.RENAME, null, "First"));
            ClientPlayNetworking.send(action(screen.snapshot(), NetworkActionPayload.Action.RENAME, null, "Second"));
            assertEquals("busy", screen.snapshot().status());
            scene.tick(1);
            // After a tick, a request that carries the revisions from before the first rename is
            // refused as stale.
            ClientPlayNetworking.send(action(seen, NetworkActionPayload.Action.RENAME, null, "Third"));
            assertEquals("stale", screen.snapshot().status());
            scene.tick(1);
            // Selecting Bob's home network from Alex's session is denied, and the name check after
            // it confirms that only the first rename took effect.
            ClientPlayNetworking.send(action(screen.snapshot(), NetworkActionPayload.Action.SELECT, foreign, ""));
            assertEquals("denied", screen.snapshot().status());
            assertEquals("First", NetworkSavedData.get(scene.level).registry().policy(seen.selected()).name());
        }
    }

    /**
     * Copies the menu id, session and both revision counters from a snapshot into the request,
     * which lets the server tell a request made against an older snapshot.
     */
    private static NetworkActionPayload action(NetworkSnapshotPayload seen, NetworkActionPayload.Action action, UUID target, String text) {
        return new NetworkActionPayload(seen.menu(), seen.session(), seen.aclRevision(), seen.managementRevision(), action, target, text, false);
    }
}
