// Stand-in for Automobility's AutomobileItem: a prefab car that is placed where it is used.
package io.github.foundationgames.automobility.item;

import io.github.foundationgames.automobility.automobile.AutomobileData;
import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.automobile.AutomobileWheel;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.entity.AutomobilityEntities;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public class AutomobileItem extends Item {
    public AutomobileItem(Properties properties) {
        super(properties);
    }

    public ItemStack createStack(AutomobileData data) {
        ItemStack stack = new ItemStack(this);
        stack.set(AutomobilityItems.COMPONENT_AUTOMOBILE_DATA.require(), data);
        return stack;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        AutomobileData data = stack.get(AutomobilityItems.COMPONENT_AUTOMOBILE_DATA.require());
        if (data == null) data = AutomobileData.DEFAULT;
        AutomobileEntity automobile = new AutomobileEntity(AutomobilityEntities.AUTOMOBILE.require(), context.getLevel());
        automobile.setPos(context.getClickLocation());
        automobile.setYRot(context.getHorizontalDirection().toYRot());
        automobile.setComponents(AutomobileFrame.BOOTSTRAP.holder(data.frame().identifier()),
                AutomobileWheel.BOOTSTRAP.holder(data.wheel().identifier()),
                AutomobileEngine.BOOTSTRAP.holder(data.engine().identifier()));
        if (!context.getLevel().addFreshEntity(automobile)) return InteractionResult.FAIL;
        stack.shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }
}
