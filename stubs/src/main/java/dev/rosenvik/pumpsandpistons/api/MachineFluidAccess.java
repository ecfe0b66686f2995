// Stand-in for Pumps and Pistons' MachineFluidAccess: the broker that moves fluid between machine endpoints.
package dev.rosenvik.pumpsandpistons.api;

import dev.rosenvik.pumpsandpistons.transfer.FluidEndpointHolder;
import dev.rosenvik.pumpsandpistons.transfer.IndustrialFluid;
import dev.rosenvik.pumpsandpistons.transfer.TransferHoseLogic;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MachineFluidAccess {
    private static final Map<Class<?>, EndpointProvider> PROVIDERS = new LinkedHashMap<>();
    private static final Set<BlockEntity> IN_TRANSACTION = Collections.newSetFromMap(new IdentityHashMap<>());

    private MachineFluidAccess() {
    }

    /** Answers the endpoint of a machine of another mod on one face, or null. */
    public interface EndpointProvider {
        Endpoint resolve(BlockEntity owner, Direction face);
    }

    /** Either side may be null: a machine that only gives or only takes. */
    public record Endpoint(TransferHoseLogic.Source source, TransferHoseLogic.Target target, int capacityMl) {
    }

    public record Result(int movedMl) {
    }

    public interface Registration {
        void close();
    }

    public static synchronized Registration registerEndpoint(Class<? extends BlockEntity> type,
            EndpointProvider provider) {
        PROVIDERS.put(type, provider);
        return () -> {
            synchronized (MachineFluidAccess.class) {
                PROVIDERS.remove(type, provider);
            }
        };
    }

    public static Endpoint resolve(BlockEntity owner, Direction face) {
        if (owner == null || owner.isRemoved()) return null;
        if (owner instanceof FluidEndpointHolder holder) return holder.fluidEndpoint(face);
        for (var entry : PROVIDERS.entrySet()) {
            if (entry.getKey().isInstance(owner)) return entry.getValue().resolve(owner, face);
        }
        return null;
    }

    /**
     * Moves up to maxMl from the source machine's face into the target machine's face. Both machines are
     * held by the transaction while it runs; whatever the target does not take goes back to the source.
     */
    public static Result transferBetween(BlockEntity source, Direction sourceFace, BlockEntity target,
            Direction targetFace, int maxMl) {
        if (maxMl <= 0 || source == target || isTransactionBusy(source) || isTransactionBusy(target)) {
            return new Result(0);
        }
        Endpoint from = resolve(source, sourceFace);
        Endpoint to = resolve(target, targetFace);
        if (from == null || from.source() == null || to == null || to.target() == null) return new Result(0);
        IndustrialFluid fluid = from.source().fluid();
        if (fluid == null || !to.target().accepts(fluid)) return new Result(0);
        int amount = Math.min(maxMl, Math.min(from.source().availableMl(), to.target().capacityMl(fluid)));
        if (amount <= 0) return new Result(0);
        IN_TRANSACTION.add(source);
        IN_TRANSACTION.add(target);
        MachineTransferReservations.hold(source);
        MachineTransferReservations.hold(target);
        try {
            int extracted = from.source().extractMl(amount);
            if (extracted <= 0) return new Result(0);
            int inserted = Math.max(0, Math.min(extracted, to.target().insertMl(fluid, extracted)));
            if (inserted < extracted) from.source().restoreMl(extracted - inserted);
            return new Result(inserted);
        } finally {
            IN_TRANSACTION.remove(source);
            IN_TRANSACTION.remove(target);
            MachineTransferReservations.release(source);
            MachineTransferReservations.release(target);
        }
    }

    public static boolean isTransactionBusy(BlockEntity machine) {
        return IN_TRANSACTION.contains(machine);
    }
}
