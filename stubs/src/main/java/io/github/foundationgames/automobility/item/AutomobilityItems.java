// Stand-in for Automobility's items and item data components.
package io.github.foundationgames.automobility.item;

import io.github.foundationgames.automobility.automobile.AutomobileData;
import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.automobile.AutomobileWheel;
import io.github.foundationgames.automobility.util.Eventual;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;

public final class AutomobilityItems {
    /**
     * Nothing in this stub registers or fills these Eventuals; Automobility fills them when it
     * registers its items and components.
     */
    public static final Eventual<DataComponentType<ResourceKey<AutomobileEngine>>> COMPONENT_ENGINE = new Eventual<>();
    public static final Eventual<DataComponentType<ResourceKey<AutomobileFrame>>> COMPONENT_FRAME = new Eventual<>();
    public static final Eventual<DataComponentType<ResourceKey<AutomobileWheel>>> COMPONENT_WHEEL = new Eventual<>();
    public static final Eventual<DataComponentType<AutomobileData>> COMPONENT_AUTOMOBILE_DATA = new Eventual<>();
    public static final Eventual<AutomobileEngineItem> AUTOMOBILE_ENGINE = new Eventual<>();
    public static final Eventual<AutomobileComponentItem<AutomobileFrame>> AUTOMOBILE_FRAME = new Eventual<>();
    public static final Eventual<AutomobileComponentItem<AutomobileWheel>> AUTOMOBILE_WHEEL = new Eventual<>();
    public static final Eventual<AutomobileItem> AUTOMOBILE = new Eventual<>();
    public static final Eventual<BlockItem> AUTOMOBILE_ASSEMBLER = new Eventual<>();

    private AutomobilityItems() {
    }
}
