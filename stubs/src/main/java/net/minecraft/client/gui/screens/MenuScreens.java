// Stand-in for Minecraft's MenuScreens: maps menu types to screen factories and opens them.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);

        default void fromPacket(Component title, MenuType<T> type, Minecraft client, int containerId) {
            T menu = type.create(containerId, client.player.getInventory());
            U screen = create(menu, client.player.getInventory(), title);
            client.player.containerMenu = screen.getMenu();
            client.setScreen(screen);
        }
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.put(type, constructor) != null) {
            throw new IllegalStateException("Duplicate registration for " + type);
        }
    }

    /** Opens the screen registered for the type; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean create(MenuType<T> type, Minecraft client, int containerId,
                                                                   Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // With no screen registered this returns false, while Minecraft's create returns nothing
        // and logs a warning.
        if (constructor == null) return false;
        constructor.fromPacket(title, type, client, containerId);
        return true;
    }
}
