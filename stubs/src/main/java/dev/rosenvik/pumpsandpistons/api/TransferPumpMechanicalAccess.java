// Stand-in for Pumps and Pistons' TransferPumpMechanicalAccess: paid mechanical work from another mod runs transfer pump strokes.
package dev.rosenvik.pumpsandpistons.api;

import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpConfiguration;
import dev.rosenvik.pumpsandpistons.transfer.IndustrialFluid;

import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A stroke moves up to 500 ml, in 10 ml steps, priced at 8 energy per litre rounded up. */
public final class TransferPumpMechanicalAccess {
    public static final int API_VERSION = 1;
    public static final Identifier WORK_TYPE = Identifier.fromNamespaceAndPath("pumps_and_pistons", "transfer_pump_stroke");
    public static final int STROKE_ML = 500;
    private static final MechanicalProviders PROVIDERS = new MechanicalProviders();

    private TransferPumpMechanicalAccess() {
    }

    public interface Registration {
        void close();
    }

    public record WorkBill(long gameTime, int requestedMl, Identifier workType, long energyRequired,
            TransferPumpBlockEntity pump, BlockEntity provider, BlockEntity source, BlockEntity target) {
    }

    public static <T extends BlockEntity> Registration registerProvider(Identifier id, Class<T> type,
            Function<? super T, Direction> facing) {
        return PROVIDERS.register(id, type, facing)::run;
    }

    public static boolean hasConnectedSource(TransferPumpBlockEntity pump) {
        return PROVIDERS.connected(pump, pump.facing()) != null;
    }

    public static WorkBill prepare(TransferPumpBlockEntity pump, BlockEntity provider) {
        if (!(pump.getLevel() instanceof ServerLevel level) || pump.reserved || !driven(pump)
                || PROVIDERS.connected(pump, pump.facing()) != provider) {
            return null;
        }
        BlockEntity source = pump.resolveMechanicalEndpoint(true);
        BlockEntity target = pump.resolveMechanicalEndpoint(false);
        if (pump.lastStrokeTick == level.getGameTime()
                || !TransferPumpAutomationAccess.permits(pump.motorConsent(), level, pump, source, target)) {
            return null;
        }
        int ml = movable(pump, source, target);
        ml -= ml % 10;
        if (ml <= 0) return null;
        return new WorkBill(level.getGameTime(), ml, WORK_TYPE, (ml * 8L + 999L) / 1000L, pump, provider, source, target);
    }

    private static boolean driven(TransferPumpBlockEntity pump) {
        return pump.isConfigured() && pump.isEnabled() && pump.manualOperator() == null && pump.motorConsent() != null
                && pump.driveMode() == TransferPumpConfiguration.DriveMode.MOTOR;
    }

    private static int movable(TransferPumpBlockEntity pump, BlockEntity source, BlockEntity target) {
        var from = MachineFluidAccess.resolve(source, pump.endpointSide(true).getOpposite());
        var to = MachineFluidAccess.resolve(target, pump.endpointSide(false).getOpposite());
        if (from == null || from.source() == null || to == null || to.target() == null) return 0;
        IndustrialFluid fluid = from.source().fluid();
        if (fluid == null || !to.target().accepts(fluid)) return 0;
        return Math.min(STROKE_ML, Math.min(from.source().availableMl(), to.target().capacityMl(fluid)));
    }

    public static Reservation tryReserve(WorkBill bill) {
        if (!current(bill) || bill.pump().reserved || movable(bill.pump(), bill.source(), bill.target()) < bill.requestedMl()) {
            return null;
        }
        bill.pump().reserved = true;
        MachineTransferReservations.hold(bill.source());
        MachineTransferReservations.hold(bill.target());
        return new Reservation(bill);
    }

    private static boolean current(WorkBill bill) {
        TransferPumpBlockEntity pump = bill.pump();
        return !pump.isRemoved() && pump.getLevel() instanceof ServerLevel level
                && level.getGameTime() == bill.gameTime() && pump.lastStrokeTick != bill.gameTime() && driven(pump)
                && PROVIDERS.connected(pump, pump.facing()) == bill.provider()
                && pump.resolveMechanicalEndpoint(true) == bill.source()
                && pump.resolveMechanicalEndpoint(false) == bill.target()
                && TransferPumpAutomationAccess.permits(pump.motorConsent(), level, pump, bill.source(), bill.target());
    }

    public static final class Reservation implements AutoCloseable {
        private final WorkBill bill;
        private boolean committed;
        private boolean published;
        private boolean closed;
        private int movedMl;

        private Reservation(WorkBill bill) {
            this.bill = bill;
        }

        public int amountMl() {
            return this.bill.requestedMl();
        }

        public long energyRequired() {
            return this.bill.energyRequired();
        }

        /** What the committed stroke actually moved. */
        public int movedMl() {
            return this.movedMl;
        }

        public boolean valid() {
            return !this.closed && !this.committed && current(this.bill)
                    && movable(this.bill.pump(), this.bill.source(), this.bill.target()) >= this.bill.requestedMl();
        }

        public boolean validPure() {
            return this.valid();
        }

        public void commit() {
            if (!this.valid()) throw new IllegalStateException("Transfer pump reservation is no longer valid");
            this.committed = true;
            TransferPumpBlockEntity pump = this.bill.pump();
            pump.lastStrokeTick = this.bill.gameTime();
            this.movedMl = MachineFluidAccess.transferBetween(this.bill.source(), pump.endpointSide(true).getOpposite(),
                    this.bill.target(), pump.endpointSide(false).getOpposite(), this.bill.requestedMl()).movedMl();
        }

        public void publish() {
            if (this.committed && !this.published) {
                this.published = true;
                this.bill.pump().setChanged();
            }
        }

        @Override
        public void close() {
            if (!this.closed) {
                this.closed = true;
                this.bill.pump().reserved = false;
                MachineTransferReservations.release(this.bill.source());
                MachineTransferReservations.release(this.bill.target());
            }
        }
    }
}
