// Stand-in for Momentum's ExternalEngineDriveApi: the drive state Momentum keeps for engines of other mods.
package io.github.milkucha.momentum.api;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;

public final class ExternalEngineDriveApi {
    public static final int API_VERSION = 1;
    public static final float COAST_DECAY = 0.012F;
    public static final float BRAKE_DECAY = 0.045F;

    private static final Set<Identifier> ENGINES = new HashSet<>();
    private static final Set<UUID> HANDBRAKES = Collections.synchronizedSet(new HashSet<>());

    private ExternalEngineDriveApi() {
    }

    public record DriveState(boolean enabled, float coastDecay, float brakeDecay, boolean brakeHeld,
            boolean handbrakeHeld, boolean unsafeForRecovery) {
    }

    public static void registerEngine(Identifier engine) {
        ENGINES.add(engine);
    }

    /** Momentum's handbrake input for a car. */
    public static void holdHandbrake(AutomobileEntity automobile, boolean held) {
        if (held) HANDBRAKES.add(automobile.getUUID());
        else HANDBRAKES.remove(automobile.getUUID());
    }

    /** Enabled for cars whose engine was registered; brake follows the brake pedal; airborne motion is unsafe. */
    public static DriveState state(AutomobileEntity automobile) {
        var components = automobile.garageComponents();
        boolean enabled = components != null && components.engine().unwrapKey()
                .map(key -> ENGINES.contains(key.identifier())).orElse(false);
        return new DriveState(enabled, COAST_DECAY, BRAKE_DECAY, automobile.input.braking,
                HANDBRAKES.contains(automobile.getUUID()), !automobile.automobileOnGround());
    }
}
