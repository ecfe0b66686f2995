// Stand-in for Automobility's GarageTransferParticipant: another mod's share of a garage store, deploy or tune.
package io.github.foundationgames.automobility.automobile.garage;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public interface GarageTransferParticipant {
    String id();

    int capsuleVersion();

    /** Looks at the car's saved data before anything is fenced; READY carries the participant's capsule. */
    Inspection inspectRaw(ServerLevel level, Request request, CompoundTag before);

    /** Prepares a session on the fenced car; before is the capsule the participant expects (null on a fresh store). */
    Preparation prepare(Request request, AutomobileEntity car, Fence fence, CompoundTag before);

    /** Resumes a session after a decision was already recorded. */
    Preparation recover(Request request, AutomobileEntity car, Fence fence, CompoundTag before, Decision decision);

    enum Operation { STORE, DEPLOY, STORED_TUNE, ENGINE_SWAP }

    enum Verdict { READY, STALE, BUSY, UNSUPPORTED, INVALID_DATA }

    enum Decision { UNDECIDED, COMMIT, ROLLBACK }

    record Request(UUID transaction, long generation, UUID actor, UUID vehicle, String dimension,
            Operation operation, String beforeEngine, String afterEngine) {
    }

    record Inspection(Verdict verdict, CompoundTag capsule) {
    }

    record Preparation(Verdict verdict, Prepared prepared) {
    }

    interface Prepared {
        CompoundTag capsule();

        Verdict validateBeforeApply();

        Verdict applyQuiet();

        Verdict validateApplied();

        Verdict restoreQuiet();

        Verdict publish(Decision decision);

        Verdict closeLocal();
    }

    /** The garage's hold on one car for one transaction. */
    interface Fence {
        UUID transactionId();

        long generation();

        boolean heldFor(AutomobileEntity car, UUID transaction, long generation);

        Decision decisionFor(AutomobileEntity car, UUID transaction, long generation);

        boolean intentDurableFor(AutomobileEntity car, UUID transaction, long generation);
    }
}
