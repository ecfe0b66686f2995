/*
 * Tests the workshop guide screen. The guide opens from the guide command once chat has closed,
 * and pages through its chapters with Previous and Next. It also opens over a machine screen from
 * that screen's "?" button and returns to it. In a small window a long page scrolls with keys. A
 * guide request that arrives while another screen is open is dropped.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.industry.CrusherMenu;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.cynovio.powerworks.client.ClientPlay.*;
import static org.junit.jupiter.api.Assertions.*;

class WorkshopGuideTest {
    /**
     * The key event that makes the chat screen send its line.
     */
    private static final KeyEvent ENTER = new KeyEvent(257, 0, 0);

    @Test
    void guideCommandOpensTheGuideAfterChatClosesAndPagesThroughChapters() {
        try (Scene scene = new Scene()) {
            Minecraft client = scene.client(scene.player);
            client.setScreen(new ChatScreen("/powerworks_guide"));
            // Sending closes chat at once; the guide appears only after the next tick.
            client.gui.screen().keyPressed(ENTER);
            assertNull(client.gui.screen());
            run(scene, client, 1);
            assertInstanceOf(WorkshopGuideScreen.class, client.gui.screen());
            assertTrue(drawn(client).containsAll(List.of("Workshop Guide", "Your first workshop", "Page 1 of 14")));

            // On the first page Previous is off, so the click returns false.
            assertFalse(click(client, "Previous"));
            assertTrue(click(client, "Next"));
            assertTrue(drawn(client).containsAll(List.of("Motor and crusher", "Page 2 of 14")));
            // Twelve more clicks from page 2 reach page 14; their results are not checked.
            for (int page = 2; page < 14; page++) click(client, "Next");
            assertTrue(drawn(client).contains("Page 14 of 14"));
            // On the last page Next is off.
            assertFalse(widget(client, "Next").active);
            assertTrue(click(client, "Previous"));
            assertTrue(drawn(client).contains("Page 13 of 14"));

            assertTrue(click(client, "Close"));
            assertNull(client.gui.screen());
        }
    }

    @Test
    void helpButtonsOpenTheGuideOverMachineScreensAndReturnOnlyWhileTheMenuLives() {
        try (Scene scene = new Scene()) {
            Minecraft client = scene.client(scene.player);
            BlockPos crusher = new BlockPos(0, 65, 0);
            BlockPos furnace = new BlockPos(2, 65, 0);
            scene.place(Powerworks.CRUSHER, crusher);
            scene.place(Powerworks.ELECTRIC_FURNACE, furnace);

            scene.use(crusher, false);
            run(scene, client, 1);
            Screen crusherScreen = client.gui.screen();
            assertInstanceOf(CrusherScreen.class, crusherScreen);
            // "?" opens the guide at page 1 over the crusher; Close brings back that same screen
            // instance, and the crusher menu is still open on the server.
            assertTrue(click(client, "?"));
            assertTrue(drawn(client).contains("Page 1 of 14"));
            click(client, "Close");
            assertSame(crusherScreen, client.gui.screen());
            assertInstanceOf(CrusherMenu.class, scene.player.containerMenu);
            crusherScreen.onClose();

            scene.use(furnace, true);
            run(scene, client, 1);
            assertInstanceOf(ElectricFurnaceScreen.class, client.gui.screen());
            click(client, "?");
            // The furnace's help button opens its own chapter on page 7, not page 1.
            assertTrue(drawn(client).containsAll(List.of("Electric furnace", "Page 7 of 14")));
            // The furnace goes while the guide is over its screen: the guide closes, and so does the menu.
            scene.destroy(scene.player, furnace);
            // Two ticks let the removal close the menu and, with it, the guide.
            run(scene, client, 2);
            assertNull(client.gui.screen());
            assertSame(scene.player.inventoryMenu, scene.player.containerMenu);
        }
    }

    @Test
    void guideRequestIsDroppedWhenAnotherScreenIsOpenAndKeysScrollALongPage() {
        try (Scene scene = new Scene()) {
            Minecraft client = scene.client(scene.player);
            BlockPos crusher = new BlockPos(0, 65, 0);
            scene.place(Powerworks.CRUSHER, crusher);
            scene.use(crusher, false);
            run(scene, client, 1);
            // A guide request that comes while the crusher screen is open does not replace that
            // screen.
            client.getConnection().sendCommand("powerworks_guide");
            run(scene, client, 1);
            assertInstanceOf(CrusherScreen.class, client.gui.screen());
            // After the crusher screen closes, no guide appears, so the earlier request was
            // dropped, not queued.
            client.gui.screen().onClose();
            run(scene, client, 2);
            assertNull(client.gui.screen());

            // A small window makes the first page scroll.
            client.resize(240, 160);
            try {
                client.getConnection().sendCommand("powerworks_guide");
                run(scene, client, 1);
                Screen guide = client.gui.screen();
                assertTrue(drawn(client).contains("Scroll for more"));
                // The heading's y shows the scroll position.
                int top = headingY(client);
                // This key moves the page 33 pixels up, the next one brings it back to the top,
                // and the last one closes the guide.
                guide.keyPressed(new KeyEvent(264, 0, 0));
                assertEquals(top - 33, headingY(client));
                guide.keyPressed(new KeyEvent(268, 0, 0));
                assertEquals(top, headingY(client));
                guide.keyPressed(new KeyEvent(256, 0, 0));
                assertNull(client.gui.screen());
            } finally {
                client.resize(480, 320);
            }
        }
    }

    /**
     * Renders a fresh frame and returns the y of the first page's heading; orElseThrow fails the
     * test if that text is not drawn.
     */
    private static int headingY(Minecraft client) {
        return client.renderFrame().gui().texts().stream().filter(text -> text.text().equals("Your first workshop"))
                .findFirst().orElseThrow().y();
    }
}
