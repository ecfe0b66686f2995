// Stand-in for Minecraft's ContainerEventHandler: passes input to child listeners.
package net.minecraft.client.gui.components.events;

import java.util.List;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Unlike Minecraft, which also starts dragging when a child takes a left click, this stub
        // keeps no dragging state.
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean keyPressed(KeyEvent event) {
        return getFocused() != null && getFocused().keyPressed(event);
    }

    @Override
    default boolean charTyped(CharacterEvent event) {
        return getFocused() != null && getFocused().charTyped(event);
    }
}
