// Stand-in for Automobility's garage fence: the garage's hold on one car for one running transaction.
package io.github.foundationgames.automobility.automobile.garage;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

final class GarageTransaction implements GarageEngineTransferParticipant.EngineFence {
    final MinecraftServer server;
    final GarageTransferParticipant.Request request;
    AutomobileEntity car;
    GarageTransferParticipant.Decision decision = GarageTransferParticipant.Decision.UNDECIDED;
    boolean quietLoading;
    boolean engineSwap;
    String planDigest;

    GarageTransaction(MinecraftServer server, GarageTransferParticipant.Request request, AutomobileEntity car) {
        this.server = server;
        this.request = request;
        this.car = car;
    }

    @Override
    public UUID transactionId() {
        return request.transaction();
    }

    @Override
    public long generation() {
        return request.generation();
    }

    @Override
    public boolean heldFor(AutomobileEntity car, UUID transaction, long generation) {
        return car != null && car == this.car && car.getUUID().equals(request.vehicle())
                && request.transaction().equals(transaction) && request.generation() == generation
                && GarageTransferAccess.active(server, request.vehicle()) == this;
    }

    @Override
    public GarageTransferParticipant.Decision decisionFor(AutomobileEntity car, UUID transaction, long generation) {
        return heldFor(car, transaction, generation) ? decision : null;
    }

    @Override
    public boolean intentDurableFor(AutomobileEntity car, UUID transaction, long generation) {
        return heldFor(car, transaction, generation);
    }

    @Override
    public boolean matchesPlan(AutomobileEntity car, UUID transaction, long generation, String planDigest) {
        return heldFor(car, transaction, generation) && this.planDigest != null && this.planDigest.equals(planDigest);
    }
}
