// Stand-in for Automobility's AutomobileAssemblerBlockEntity: builds a car once frame, engine and all wheels are in.
package io.github.foundationgames.automobility.block.entity;

import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.automobile.AutomobileWheel;
import io.github.foundationgames.automobility.block.AutomobilityBlocks;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.entity.AutomobilityEntities;
import io.github.foundationgames.automobility.item.AutomobileEngineItem;
import io.github.foundationgames.automobility.item.AutomobilityItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class AutomobileAssemblerBlockEntity extends BlockEntity {
    protected Holder<AutomobileFrame> frame = Holder.direct(AutomobileFrame.EMPTY);
    protected Holder<AutomobileEngine> engine = Holder.direct(AutomobileEngine.EMPTY);
    protected Holder<AutomobileWheel> wheel = Holder.direct(AutomobileWheel.EMPTY);
    protected int wheelCount;

    public AutomobileAssemblerBlockEntity(BlockPos pos, BlockState state) {
        super(AutomobilityBlocks.AUTOMOBILE_ASSEMBLER_ENTITY.require(), pos, state);
    }

    public Holder<AutomobileFrame> getFrame() {
        return this.frame;
    }

    private int wheelsNeeded() {
        return this.frame.value().model().wheelBase().wheels().length;
    }

    /** A frame goes in first; then the engine and the wheels. An empty hand takes all parts out. */
    public InteractionResult handleItemInteract(Player player, ItemStack stack) {
        if (this.level == null) return InteractionResult.PASS;
        if (stack.isEmpty()) {
            if (this.frame.value().isEmpty()) return InteractionResult.PASS;
            if (!this.level.isClientSide()) this.dropParts();
            return InteractionResult.SUCCESS;
        }
        if (this.level.isClientSide()) return InteractionResult.SUCCESS;
        if (this.frame.value().isEmpty()) {
            if (stack.getItem() != AutomobilityItems.AUTOMOBILE_FRAME.require()) return InteractionResult.PASS;
            var incoming = AutomobilityItems.AUTOMOBILE_FRAME.require().lookupComponent(stack, this.level.registryAccess());
            if (incoming.value().isEmpty()) return InteractionResult.FAIL;
            this.frame = incoming;
        } else if (stack.getItem() instanceof AutomobileEngineItem item) {
            var incoming = item.lookupComponent(stack, this.level.registryAccess());
            if (!this.engine.value().isEmpty() || incoming.value().isEmpty()) return InteractionResult.FAIL;
            this.engine = incoming;
        } else if (stack.getItem() == AutomobilityItems.AUTOMOBILE_WHEEL.require()) {
            var incoming = AutomobilityItems.AUTOMOBILE_WHEEL.require().lookupComponent(stack, this.level.registryAccess());
            if (incoming.value().isEmpty() || this.wheelCount >= this.wheelsNeeded()
                    || (this.wheelCount > 0 && !incoming.equals(this.wheel))) {
                return InteractionResult.FAIL;
            }
            this.wheel = incoming;
            this.wheelCount++;
        } else {
            return InteractionResult.PASS;
        }
        stack.shrink(1);
        this.partChanged();
        return InteractionResult.SUCCESS;
    }

    private void partChanged() {
        this.setChanged();
        if (this.level != null && !this.level.isClientSide()) {
            this.tryConstructAutomobile();
        }
    }

    protected Vec3 centerPos() {
        return Vec3.atBottomCenterOf(this.getBlockPos().above());
    }

    public boolean complete() {
        return !this.frame.value().isEmpty() && !this.engine.value().isEmpty()
                && !this.wheel.value().isEmpty() && this.wheelCount == this.wheelsNeeded();
    }

    /** Spawns the car above the assembler and empties the assembler once the car is in the level. */
    public void tryConstructAutomobile() {
        if (this.level == null || !this.complete()) return;
        AutomobileEntity automobile = new AutomobileEntity(AutomobilityEntities.AUTOMOBILE.require(), this.level);
        automobile.setPos(this.centerPos());
        automobile.setComponents(this.frame, this.wheel, this.engine);
        if (!this.level.addFreshEntity(automobile)) return;
        this.clear();
    }

    public void dropParts() {
        if (this.level == null) return;
        Vec3 pos = this.centerPos();
        this.frame.unwrapKey().ifPresent(key ->
                this.dropStack(pos, AutomobilityItems.AUTOMOBILE_FRAME.require().createStack(key)));
        this.engine.unwrapKey().ifPresent(key ->
                this.dropStack(pos, AutomobilityItems.AUTOMOBILE_ENGINE.require().createStack(key)));
        var wheelKey = this.wheel.unwrapKey();
        if (wheelKey.isPresent()) {
            for (int i = 0; i < this.wheelCount; i++) {
                this.dropStack(pos, AutomobilityItems.AUTOMOBILE_WHEEL.require().createStack(wheelKey.get()));
            }
        }
        this.clear();
    }

    private void dropStack(Vec3 pos, ItemStack stack) {
        this.level.addFreshEntity(new ItemEntity(this.level, pos.x, pos.y, pos.z, stack));
    }

    public void clear() {
        this.frame = Holder.direct(AutomobileFrame.EMPTY);
        this.engine = Holder.direct(AutomobileEngine.EMPTY);
        this.wheel = Holder.direct(AutomobileWheel.EMPTY);
        this.wheelCount = 0;
        this.setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.frame = AutomobileFrame.BOOTSTRAP.holder(Identifier.tryParse(input.getStringOr("frame", "")));
        this.engine = AutomobileEngine.BOOTSTRAP.holder(Identifier.tryParse(input.getStringOr("engine", "")));
        this.wheel = AutomobileWheel.BOOTSTRAP.holder(Identifier.tryParse(input.getStringOr("wheels", "")));
        this.wheelCount = input.getIntOr("wheelCount", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("frame", id(this.frame));
        output.putString("engine", id(this.engine));
        output.putString("wheels", id(this.wheel));
        output.putInt("wheelCount", this.wheelCount);
    }

    private static String id(Holder<?> holder) {
        return holder.unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }
}
