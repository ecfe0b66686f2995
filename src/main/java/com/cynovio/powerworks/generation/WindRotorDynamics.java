package com.cynovio.powerworks.generation;

/** Bounded rotor kinematics; output never exceeds the potential at the available speed. */
public final class WindRotorDynamics {
    /** Upper bound for rotor speed. */
    public static final double MAX_SPEED = 1.25D;
    /** Share of the available speed kept when none of the offered energy is used. */
    public static final double IDLE_FRACTION = 0.35D;
    public static final double ACCELERATION_PER_TICK = 0.0125D;
    /**
     * Spinning down is faster than spinning up: 75 ticks from MAX_SPEED to zero, against 100 ticks
     * up at 0.0125 per tick.
     */
    public static final double DECELERATION_PER_TICK = MAX_SPEED / 75.0D;
    /** Largest phase correction applied per tick, in degrees. */
    public static final double MAX_PHASE_CORRECTION_PER_TICK = 0.75D;

    private WindRotorDynamics() {}

    /** Moves the current speed toward the target by at most one bounded step. */
    public static double advanceSpeed(double current, double target) {
        current = safeSpeed(current); target = safeSpeed(target);
        if (target > current) return Math.min(target, current + ACCELERATION_PER_TICK);
        return Math.max(target, current - DECELERATION_PER_TICK);
    }

    /** Rated rotor rpm for the tier; zero without a tier. */
    public static double ratedRpm(WindTurbineSize size) {
        if (size == null) return 0D;
        return switch (size) {
            case SMALL -> 18D;
            case MEDIUM -> 12D;
            case LARGE -> 8D;
        };
    }

    /** Converts rpm into degrees per tick at twenty ticks per second. */
    public static double degreesPerTick(WindTurbineSize size, double speed) {
        // rpm * 360 degrees / 60 seconds / 20 ticks = rpm * 0.3. For example, SMALL at speed 1
        // turns 5.4 degrees per tick.
        return ratedRpm(size) * 0.3D * safeSpeed(speed);
    }

    public static double advanceAngle(double angleDegrees, WindTurbineSize size, double speed) {
        return normalizeAngle(normalizeAngle(angleDegrees) + degreesPerTick(size, speed));
    }

    public static double normalizeAngle(double angleDegrees) {
        if (!Double.isFinite(angleDegrees)) return 0D;
        // Java % keeps the dividend's sign, so -30 becomes -30 here and 330 after the shift.
        double angle = angleDegrees % 360D;
        return angle < 0D ? angle + 360D : angle;
    }

    /** Shortest signed phase delta; exactly 180 degrees stays positive. */
    public static double shortestPhaseDelta(double fromDegrees, double toDegrees) {
        if (!Double.isFinite(fromDegrees) || !Double.isFinite(toDegrees)) return 0D;
        double delta = normalizeAngle(toDegrees) - normalizeAngle(fromDegrees);
        if (delta > 180D) delta -= 360D;
        if (delta <= -180D) delta += 360D;
        return delta;
    }

    /** Proportional correction of the remaining phase error, clamped per tick. */
    public static double phaseCorrection(double remainingErrorDegrees) {
        if (!Double.isFinite(remainingErrorDegrees)) return 0D;
        // Errors already within ±180 are used as given. Only larger ones are wrapped.
        double error = remainingErrorDegrees >= -180D && remainingErrorDegrees <= 180D
                ? remainingErrorDegrees : shortestPhaseDelta(0D, remainingErrorDegrees);
        // A tiny error is returned whole so the phase closes, instead of shrinking by a fifth each
        // tick without end.
        if (Math.abs(error) < 0.0001D) return error;
        // Twenty percent of the error, capped at 0.75: an error of 2 gives 0.4, and an error of 10
        // gives 0.75.
        return Math.clamp(error * 0.20D, -MAX_PHASE_CORRECTION_PER_TICK, MAX_PHASE_CORRECTION_PER_TICK);
    }

    /** Scales the speed between the idle fraction and full speed by the used share of the offered energy. */
    public static double regulatedTarget(double availableSpeed, long offered, long used) {
        double speed = safeSpeed(availableSpeed);
        // With nothing offered, the rotor targets the full available speed.
        if (offered <= 0L) return speed;
        // Used is clamped into [0, offered]. At available speed 1.0 and half used, the target is
        // 0.35 + 0.65 * 0.5 = 0.675.
        double load = (double) Math.clamp(used, 0L, offered) / offered;
        return speed * (IDLE_FRACTION + (1D - IDLE_FRACTION) * load);
    }

    public static long outputAtSpeed(long potential, double currentSpeed, double availableSpeed, boolean enabled) {
        if (!enabled || potential <= 0L || !Double.isFinite(currentSpeed) || !Double.isFinite(availableSpeed)
                || currentSpeed <= 0D || availableSpeed <= 0D) return 0L;
        // Capping the ratio at 1 keeps a rotor running faster than the available speed from
        // exceeding the potential.
        double ratio = Math.min(1D, safeSpeed(currentSpeed) / availableSpeed);
        return GenerationMath.scaledOutput(potential, ratio);
    }

    public static double safeSpeed(double value) {
        // NaN and infinities become zero. Finite values are held within [0, MAX_SPEED].
        return Double.isFinite(value) ? Math.clamp(value, 0D, MAX_SPEED) : 0D;
    }
}
