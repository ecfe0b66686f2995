// Stand-in for Pumps and Pistons' PumpjackMechanicalAccess: paid mechanical work from another mod lifts crude in a pumpjack.
package dev.rosenvik.pumpsandpistons.api;

import dev.rosenvik.pumpsandpistons.block.entity.PumpjackBlockEntity;

import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Per tick: prepare a bill, reserve it, check valid/validPure, commit (the crude is lifted), close, publish. */
public final class PumpjackMechanicalAccess {
    public static final int API_VERSION = 1;
    public static final Identifier WORK_TYPE = Identifier.fromNamespaceAndPath("pumps_and_pistons", "pumpjack_extraction_tick");
    private static final MechanicalProviders PROVIDERS = new MechanicalProviders();

    private PumpjackMechanicalAccess() {
    }

    public interface Registration {
        void close();
    }

    public record WorkBill(long gameTime, int requestedMl, Identifier workType, PumpjackBlockEntity machine,
            BlockEntity provider) {
    }

    public static <T extends BlockEntity> Registration registerProvider(Identifier id, Class<T> type,
            Function<? super T, Direction> facing) {
        return PROVIDERS.register(id, type, facing)::run;
    }

    public static boolean hasConnectedSource(PumpjackBlockEntity machine) {
        return PROVIDERS.connected(machine, machine.facing()) != null;
    }

    /** A bill for one stroke when this provider drives the pumpjack and its tank has room; else null. */
    public static WorkBill prepare(PumpjackBlockEntity machine, BlockEntity provider) {
        if (machine.getLevel() == null || machine.reserved || PROVIDERS.connected(machine, machine.facing()) != provider) {
            return null;
        }
        long now = machine.getLevel().getGameTime();
        int ml = Math.min(PumpjackBlockEntity.STROKE_ML, machine.roomMl());
        return machine.lastWorkTick == now || ml <= 0 ? null : new WorkBill(now, ml, WORK_TYPE, machine, provider);
    }

    public static Reservation tryReserve(WorkBill bill) {
        if (!current(bill) || bill.machine().reserved) return null;
        int ml = Math.min(bill.requestedMl(), bill.machine().roomMl());
        if (ml <= 0) return null;
        bill.machine().reserved = true;
        return new Reservation(bill, ml);
    }

    private static boolean current(WorkBill bill) {
        PumpjackBlockEntity machine = bill.machine();
        return !machine.isRemoved() && machine.getLevel() != null
                && machine.getLevel().getGameTime() == bill.gameTime() && machine.lastWorkTick != bill.gameTime()
                && PROVIDERS.connected(machine, machine.facing()) == bill.provider();
    }

    public static final class Reservation implements AutoCloseable {
        private final WorkBill bill;
        private final int amountMl;
        private boolean committed;
        private boolean published;
        private boolean closed;

        private Reservation(WorkBill bill, int amountMl) {
            this.bill = bill;
            this.amountMl = amountMl;
        }

        public int amountMl() {
            return this.amountMl;
        }

        public boolean valid() {
            return !this.closed && !this.committed && current(this.bill) && this.bill.machine().roomMl() >= this.amountMl;
        }

        public boolean validPure() {
            return this.valid();
        }

        public void commit() {
            if (!this.valid()) throw new IllegalStateException("Pumpjack reservation is no longer valid");
            this.committed = true;
            this.bill.machine().lastWorkTick = this.bill.gameTime();
            this.bill.machine().produce(this.amountMl);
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
