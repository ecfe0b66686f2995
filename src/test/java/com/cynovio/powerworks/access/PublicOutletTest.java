/*
 * Builds a small public charging setup, one provider battery feeding two public outlets over a
 * cable row, and checks what customers and the owner get from using the outlet's faces. The policy
 * string passed to the command holds the network total, the per-owner limit and the reserve
 * percent. Energy movement is read through the provider battery's stored value and through the
 * outlet's chat meter arguments. Front uses connect or disconnect a customer, side uses toggle the
 * outlet or open management, and the outlet's block state flags record the result.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PublicOutletTest {
    private static final BlockPos OUTLET = new BlockPos(0, 65, 0);
    private static final BlockPos SECOND = new BlockPos(2, 65, 0);
    private static final BlockPos PROVIDER = new BlockPos(1, 65, -2);

    /** Alex's charged battery feeds two outlets facing south through a cable row; Bob's battery waits at the first front. */
    private static UUID provider(Scene scene, ServerPlayer customer, String policy) {
        // The provider battery at (1,65,-2) sits north of the cable at (1,65,-1); cables at x 0 to
        // 2 run behind both outlets at (0,65,0) and (2,65,0), and the customer's battery goes at
        // (0,65,1), in front of the first outlet.
        scene.battery(PROVIDER, 20_000);
        for (int x = 0; x <= 2; x++) scene.place(Powerworks.LV_CABLE, new BlockPos(x, 65, -1));
        scene.place(Powerworks.PUBLIC_OUTLET, OUTLET);
        scene.place(Powerworks.PUBLIC_OUTLET, SECOND);
        scene.place(customer, Powerworks.BATTERY, OUTLET.south(), Direction.NORTH);
        UUID network = NetworkAccessTest.home(scene, scene.player);
        // The command must return 1 so the policy is in force before any outlet is used.
        assertEquals(1, scene.command(scene.player, "/powerworks_access public_charging " + network + " on " + policy));
        return network;
    }

    private static String front(Scene scene, ServerPlayer player, BlockPos outlet, boolean sneaking) {
        // Messages are cleared first, so the result is null when the use sends nothing rather than
        // a key left over from an earlier action.
        player.clearMessages();
        scene.use(player, outlet, Direction.SOUTH, ItemStack.EMPTY, sneaking);
        return Scene.keys(player).isEmpty() ? null : Scene.lastKey(player);
    }

    /** The outlet's chat meter, read with any item that is not a meter: stored, capacity, last in, last out. */
    private static Object[] meter(Scene scene, BlockPos outlet) {
        scene.use(scene.player, outlet, Direction.UP, new ItemStack(Items.COAL), false);
        assertEquals("message.powerworks.outlet.meter", Scene.lastKey(scene.player));
        return Scene.lastArgs(scene.player);
    }

    /** What the provider's battery gave over the ticks. */
    private static long drain(Scene scene, int ticks) {
        long before = stored(scene, PROVIDER);
        scene.tick(ticks);
        return before - stored(scene, PROVIDER);
    }

    private static long stored(Scene scene, BlockPos battery) {
        return scene.<PowerNodeBlockEntity>entity(battery).energy().stored();
    }

    @Test
    void customerConnectsAtTheFrontAndIsChargedWithinThePerOwnerQuota() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            // Policy "100 5 0" means a total of 100, 5 per owner and no reserve.
            provider(scene, bob, "100 5 0");
            assertEquals(Direction.SOUTH, scene.state(OUTLET).getValue(PublicOutletBlock.FACING), "the front faces the placer");

            assertEquals("message.powerworks.outlet.connected", front(scene, bob, OUTLET, false));
            scene.tick(10);
            assertTrue(scene.state(OUTLET).getValue(PublicOutletBlock.CONNECTED));
            assertTrue(scene.state(OUTLET).getValue(PublicOutletBlock.PUBLIC));
            // The drain over ten ticks is 50, the per-owner 5 a tick, well under the total of 100.
            assertEquals(50, drain(scene, 10), "the provider pays 5 a tick for its one customer");
            Object[] meter = meter(scene, OUTLET);
            // Last in and last out are equal and positive, so the outlet passes on all it receives
            // and the customer battery gains charge.
            assertTrue((Long) meter[2] > 0 && meter[3].equals(meter[2]), "what arrives passes on: " + java.util.Arrays.toString(meter));
            assertTrue(stored(scene, OUTLET.south()) > 0);

            // A second front use by the same customer disconnects; after 20 ticks the outlet shows
            // no connection and holds no stored energy.
            assertEquals("message.powerworks.outlet.disconnected", front(scene, bob, OUTLET, false));
            scene.tick(20);
            assertFalse(scene.state(OUTLET).getValue(PublicOutletBlock.CONNECTED));
            assertEquals(0L, meter(scene, OUTLET)[0]);
        }
    }

    @Test
    void theManagerReleasesTheCustomerTogglesTheOutletAndOpensManagementFromASide() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            provider(scene, bob, "100 30 0");
            front(scene, bob, OUTLET, false);
            // The owner's sneaking front use releases Bob's connection instead of connecting the
            // owner.
            assertEquals("message.powerworks.outlet.disconnected", front(scene, scene.player, OUTLET, true));
            scene.tick(1);
            assertFalse(scene.state(OUTLET).getValue(PublicOutletBlock.CONNECTED));

            // A plain use on the east side turns the outlet off; while it is off Bob's front use
            // is denied, and his own side use leaves it off because he lacks OPERATE.
            scene.use(scene.player, OUTLET, Direction.EAST, ItemStack.EMPTY, false);
            assertEquals("message.powerworks.outlet.disabled", Scene.lastKey(scene.player));
            assertFalse(scene.state(OUTLET).getValue(PublicOutletBlock.ENABLED));
            assertEquals("message.powerworks.access_denied", front(scene, bob, OUTLET, false), "a disabled outlet serves no one");
            scene.use(bob, OUTLET, Direction.EAST, ItemStack.EMPTY, false);
            assertFalse(scene.state(OUTLET).getValue(PublicOutletBlock.ENABLED), "toggling needs OPERATE");

            // With the screen attached, a sneaking side use returns SUCCESS and switches the
            // screen to device mode for this outlet.
            ManagementScreen screen = ManagementScreen.attach(scene, scene.player);
            assertEquals(InteractionResult.SUCCESS, scene.use(scene.player, OUTLET, Direction.EAST, ItemStack.EMPTY, true));
            assertTrue(screen.snapshot().device());
        }
    }

    @Test
    void publicChargingStopsAtTheNetworkTotalAndKeepsTheProvidersReserve() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob"), carol = scene.player("Carol");
            // Policy "8 5 0" allows 5 per owner but only 8 in total; Carol's battery goes in front
            // of the second outlet.
            UUID network = provider(scene, bob, "8 5 0");
            scene.place(carol, Powerworks.BATTERY, SECOND.south(), Direction.NORTH);
            front(scene, bob, OUTLET, false);
            front(scene, carol, SECOND, false);
            scene.tick(10);
            // Two customers could take 5 each, 10 a tick, but the total caps the drain at 8 a
            // tick, 80 over ten ticks.
            assertEquals(80, drain(scene, 10), "two customers at 5 each share the total of 8");
            assertTrue((Long) meter(scene, SECOND)[2] > 0);

            // A reserve of 100% keeps every stored unit from public customers.
            scene.command(scene.player, "/powerworks_access public_charging " + network + " on 8 5 100");
            // With the reserve at 100 the provider battery loses nothing, and the first outlet's
            // last-in reading is 0.
            assertEquals(0, drain(scene, 10));
            assertEquals(0L, meter(scene, OUTLET)[2]);
        }
    }
}
