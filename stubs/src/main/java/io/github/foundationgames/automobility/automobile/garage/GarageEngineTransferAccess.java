// Stand-in for Automobility's GarageEngineTransferAccess: which engine a running engine swap may put into a car.
package io.github.foundationgames.automobility.automobile.garage;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public final class GarageEngineTransferAccess {
    private GarageEngineTransferAccess() {
    }

    /** True only inside a running engine swap of this car, for its old or its new engine. */
    public static boolean permitsComponentChange(AutomobileEntity car, Identifier target) {
        if (target == null || !(car.level() instanceof ServerLevel level)) return false;
        GarageTransaction transaction = GarageTransferAccess.active(level.getServer(), car.getUUID());
        return transaction != null && transaction.engineSwap && transaction.car == car
                && (transaction.request.beforeEngine().equals(target.toString())
                        || transaction.request.afterEngine().equals(target.toString()));
    }
}
