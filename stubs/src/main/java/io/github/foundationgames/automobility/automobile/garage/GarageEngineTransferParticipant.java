// Stand-in for Automobility's GarageEngineTransferParticipant: another mod's share of a garage engine swap.
package io.github.foundationgames.automobility.automobile.garage;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface GarageEngineTransferParticipant {
    String id();

    int enginePlanVersion();

    Preview previewRaw(ServerLevel level, Request request, Input input);

    Planning planRaw(ServerLevel level, Request request, Input input);

    Preparation prepare(Request request, AutomobileEntity car, EngineFence fence, OwnerPlan plan, Exchange exchange);

    Preparation recover(Request request, AutomobileEntity car, EngineFence fence, OwnerPlan plan, Exchange exchange,
            GarageTransferParticipant.Decision decision);

    /** Whether the car is in the level (ACTIVE) or held by the garage (STORED). */
    enum Origin { ACTIVE, STORED }

    enum Reason { NONE, INVALID_INPUT, UNSUPPORTED_ENGINE, UNSUPPORTED_DATA, DUPLICATE_BATTERY }

    record Request(GarageTransferParticipant.Request transaction, Origin origin) {
    }

    /**
     * beforeCarRoot: the car's saved data; actualIncomingSource: the engine stack in the player's slot;
     * canonicalReturnedBase: a plain single item of the engine coming out.
     */
    record Input(CompoundTag beforeCarRoot, ItemStack actualIncomingSource, ItemStack canonicalReturnedBase,
            int sourceSlot) {
    }

    record Preview(GarageTransferParticipant.Verdict verdict, Reason reason) {
    }

    record Planning(GarageTransferParticipant.Verdict verdict, Reason reason, OwnerPlan plan) {
    }

    /** The participant's data on car and items before and after the swap, plus its own private state. */
    record OwnerPlan(CompoundTag beforeCarOwner, CompoundTag afterCarOwner, CompoundTag incomingItemOwner,
            CompoundTag returnedItemOwner, boolean returnedSingleton, CompoundTag privateState) {
    }

    /** The items as the garage will move them, and the digest of the frozen plans. */
    record Exchange(ItemStack actualIncomingSource, ItemStack finalReturnedEngine, String frozenPlanDigest) {
    }

    record Preparation(GarageTransferParticipant.Verdict verdict, Prepared prepared) {
    }

    interface Prepared {
        OwnerPlan plan();

        GarageTransferParticipant.Verdict validateBeforeApply();

        GarageTransferParticipant.Verdict applyQuiet();

        GarageTransferParticipant.Verdict validateApplied();

        GarageTransferParticipant.Verdict restoreQuiet();

        GarageTransferParticipant.Verdict publish(GarageTransferParticipant.Decision decision);

        GarageTransferParticipant.Verdict closeLocal();
    }

    interface EngineFence extends GarageTransferParticipant.Fence {
        boolean matchesPlan(AutomobileEntity car, UUID transaction, long generation, String planDigest);
    }
}
