// Stand-in for Pumps and Pistons' RefineryHeatAccess: paid heat from another mod runs a compact refinery one step per tick.
package dev.rosenvik.pumpsandpistons.api;

import dev.rosenvik.pumpsandpistons.block.entity.CompactRefineryBlockEntity;

import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class RefineryHeatAccess {
    public static final int API_VERSION = 1;
    public static final Identifier WORK_TYPE = Identifier.fromNamespaceAndPath("pumps_and_pistons", "refinery_process_tick");
    private static final MechanicalProviders PROVIDERS = new MechanicalProviders();

    private RefineryHeatAccess() {
    }

    public interface Registration {
        void close();
    }

    public record WorkBill(long gameTime, Identifier workType, int processSteps, boolean startsBatch,
            CompactRefineryBlockEntity machine, BlockEntity provider) {
    }

    public static <T extends BlockEntity> Registration registerProvider(Identifier id, Class<T> type,
            Function<? super T, Direction> facing) {
        return PROVIDERS.register(id, type, facing)::run;
    }

    public static boolean hasConnectedSource(CompactRefineryBlockEntity machine) {
        return PROVIDERS.connected(machine, machine.facing()) != null;
    }

    /** A one-step bill when this provider heats the refinery and it has a batch to run; else null. */
    public static WorkBill prepare(CompactRefineryBlockEntity machine, BlockEntity provider) {
        if (machine.getLevel() == null || machine.reserved || !machine.canProcess()
                || PROVIDERS.connected(machine, machine.facing()) != provider) {
            return null;
        }
        long now = machine.getLevel().getGameTime();
        return machine.lastHeatTick == now ? null
                : new WorkBill(now, WORK_TYPE, 1, machine.startsBatch(), machine, provider);
    }

    public static Reservation tryReserve(WorkBill bill) {
        if (!current(bill) || bill.machine().reserved) return null;
        bill.machine().reserved = true;
        return new Reservation(bill);
    }

    private static boolean current(WorkBill bill) {
        CompactRefineryBlockEntity machine = bill.machine();
        return !machine.isRemoved() && machine.getLevel() != null && machine.canProcess()
                && machine.getLevel().getGameTime() == bill.gameTime() && machine.lastHeatTick != bill.gameTime()
                && machine.startsBatch() == bill.startsBatch()
                && PROVIDERS.connected(machine, machine.facing()) == bill.provider();
    }

    public static final class Reservation implements AutoCloseable {
        private final WorkBill bill;
        private boolean committed;
        private boolean published;
        private boolean closed;

        private Reservation(WorkBill bill) {
            this.bill = bill;
        }

        public int processSteps() {
            return this.bill.processSteps();
        }

        public boolean valid() {
            return !this.closed && !this.committed && current(this.bill);
        }

        public boolean validPure() {
            return this.valid();
        }

        public void commit() {
            if (!this.valid()) throw new IllegalStateException("Refinery heat reservation is no longer valid");
            this.committed = true;
            this.bill.machine().lastHeatTick = this.bill.gameTime();
            this.bill.machine().heatStep();
        }

        public void publish() {
            if (this.committed && !this.published) {
                this.published = true;
                this.bill.machine().setChanged();
            }
        }

        @Override
        public void close() {
            if (!this.closed) {
                this.closed = true;
                this.bill.machine().reserved = false;
            }
        }
    }
}
