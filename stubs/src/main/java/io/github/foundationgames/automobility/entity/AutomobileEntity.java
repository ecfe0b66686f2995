// Stand-in for Automobility's AutomobileEntity: the drivable car built from a frame, wheels and an engine.
package io.github.foundationgames.automobility.entity;

import io.github.foundationgames.automobility.automobile.AutomobileComponents;
import io.github.foundationgames.automobility.automobile.AutomobileData;
import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.automobile.AutomobileWheel;
import io.github.foundationgames.automobility.automobile.attachment.FrontAttachment;
import io.github.foundationgames.automobility.automobile.engine.VehicleIgnition;
import io.github.foundationgames.automobility.item.AutomobilityItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class AutomobileEntity extends Entity {
    private static final EntityDataAccessor<Holder<AutomobileFrame>> FRAME_TYPE =
            SynchedEntityData.defineId(AutomobileEntity.class, new EntityDataSerializer<Holder<AutomobileFrame>>() {});
    private static final EntityDataAccessor<Holder<AutomobileWheel>> WHEEL_TYPE =
            SynchedEntityData.defineId(AutomobileEntity.class, new EntityDataSerializer<Holder<AutomobileWheel>>() {});
    private static final EntityDataAccessor<Holder<AutomobileEngine>> ENGINE_TYPE =
            SynchedEntityData.defineId(AutomobileEntity.class, new EntityDataSerializer<Holder<AutomobileEngine>>() {});
    private static final float BRAKE_RATE = 0.06F;
    private static final float STEERING_DRAG = 0.00042F;
    private static final int IGNITION_START_TICKS = 10;

    public final Input input = new Input();

    private float engineSpeed;
    private float hSpeed;
    private float boostSpeed;
    private float lastBoostSpeed;
    private int boostTimer;
    private float boostPower;
    private int turboCharge;
    private boolean burningOut;
    private boolean touchingWall;
    private int hadVehicleCollision;
    private boolean drifting;
    private boolean offRoad;
    private Vec3 addedVelocity = Vec3.ZERO;

    private boolean automobileOnGround = true;
    private float steering;
    private float lastYaw;
    private int time;
    private int ignition = VehicleIgnition.OFF;
    private int ignitionTimer;
    private boolean reverseWaiting;
    private final Displacement displacement = new Displacement();
    private Vec3 lastStepEnd;

    public AutomobileEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FRAME_TYPE, Holder.direct(AutomobileFrame.EMPTY));
        builder.define(WHEEL_TYPE, Holder.direct(AutomobileWheel.EMPTY));
        builder.define(ENGINE_TYPE, Holder.direct(AutomobileEngine.EMPTY));
    }

    public void setComponents(Holder<AutomobileFrame> frame, Holder<AutomobileWheel> wheel,
            Holder<AutomobileEngine> engine) {
        this.getEntityData().set(FRAME_TYPE, frame);
        this.getEntityData().set(WHEEL_TYPE, wheel);
        this.getEntityData().set(ENGINE_TYPE, engine);
    }

    public AutomobileFrame getFrame() {
        return this.getEntityData().get(FRAME_TYPE).value();
    }

    public AutomobileWheel getWheels() {
        return this.getEntityData().get(WHEEL_TYPE).value();
    }

    public AutomobileEngine getEngine() {
        return this.getEntityData().get(ENGINE_TYPE).value();
    }

    /** The components as holders, as the garage swaps them; null while the car has no frame. */
    public AutomobileComponents garageComponents() {
        if (this.getFrame().isEmpty()) return null;
        return new AutomobileComponents(this.getEntityData().get(FRAME_TYPE), this.getEntityData().get(WHEEL_TYPE),
                this.getEntityData().get(ENGINE_TYPE));
    }

    public int getWheelCount() {
        return this.getWheels().isEmpty() ? 0 : this.getFrame().model().wheelBase().wheels().length;
    }

    @Override
    public void tick() {
        super.tick();
        this.time++;
        this.lastYaw = this.getYRot();
        if (!(this.getControllingPassenger() instanceof Player)) {
            this.input.clear();
        }
        if (!this.level().isClientSide()) {
            this.updateIgnition();
        }
        this.burnoutTick();
        this.movementTick();
        this.postMovementTick();
    }

    private void updateIgnition() {
        if (this.getEngine().isEmpty() || this.getControllingPassenger() == null) {
            this.ignition = VehicleIgnition.OFF;
        } else if (this.ignition == VehicleIgnition.OFF) {
            this.ignition = VehicleIgnition.STARTING;
            this.ignitionTimer = IGNITION_START_TICKS;
        } else if (this.ignition == VehicleIgnition.STARTING && --this.ignitionTimer <= 0) {
            this.ignition = VehicleIgnition.RUNNING;
        }
    }

    public int getIgnitionState() {
        return this.ignition;
    }

    /**
     * Flags 1 = brake pedal (or an extra brake) held, 2 = reverse waits for the pedal to be released
     * after braking a forward-moving car.
     */
    public int prepareReverseDriveIntent(boolean additionalBrakeHeld) {
        boolean brake = this.input.braking || additionalBrakeHeld;
        if (!brake) {
            this.reverseWaiting = false;
        } else if (Math.max(this.engineSpeed, this.hSpeed) > 0.0F) {
            this.reverseWaiting = true;
        }
        return (brake ? 1 : 0) | (brake && this.reverseWaiting ? 2 : 0);
    }

    private void burnoutTick() {
        this.burningOut = this.input.accelerating && this.input.braking && Math.abs(this.hSpeed) < 0.05F
                && !this.getEngine().isEmpty();
    }

    /**
     * One pedal drives: in the forward regime the accelerator speeds up and the brake slows down; at a
     * standstill the brake (and below zero both pedals) work the reverse regime. No pedal coasts toward 0.
     * Steering at forward speed costs a little speed. Then the car moves along its yaw by hSpeed, unless
     * its driving player's client already moved it since the car's last own step (vehicle-move packets,
     * which the server accepts as the client's authority).
     */
    private void movementTick() {
        boolean accelerating = this.input.accelerating;
        boolean braking = this.input.braking;
        float coastDecay = 0.025F;
        float acceleration = 0.02F * this.getEngine().torque();
        float topSpeed = this.getEngine().speed();
        if (this.getEngine().isEmpty() || this.getWheelCount() == 0) {
            accelerating = false;
            braking = false;
        }
        boolean pedal = accelerating != braking;
        if (pedal && (this.engineSpeed < 0.0F || (this.engineSpeed == 0.0F && braking))) {
            this.updateEngineSpeed(braking
                    ? Math.max(-topSpeed * 0.5F, this.engineSpeed - acceleration)
                    : Math.min(0.0F, this.engineSpeed + BRAKE_RATE));
        } else if (pedal) {
            this.updateEngineSpeed(accelerating
                    ? Math.min(topSpeed, this.engineSpeed + acceleration)
                    : Math.max(0.0F, this.engineSpeed - BRAKE_RATE));
        } else {
            this.updateEngineSpeed(this.engineSpeed > 0.0F
                    ? Math.max(0.0F, this.engineSpeed - coastDecay)
                    : Math.min(0.0F, this.engineSpeed + coastDecay));
        }
        this.steering = this.input.left == this.input.right ? 0.0F : (this.input.left ? -1.0F : 1.0F);
        if (this.steering != 0.0F && this.engineSpeed > 0.0F) {
            this.updateEngineSpeed(this.engineSpeed - this.engineSpeed * STEERING_DRAG);
        }
        this.updateBoostSpeed(this.boostTimer > 0 ? this.boostPower : 0.0F);
        if (this.boostTimer > 0) {
            this.boostTimer--;
        }
        this.hSpeed = this.engineSpeed + this.boostSpeed;
        if (this.hSpeed != 0.0F) {
            this.setYRot(this.getYRot() + this.steering * 4.0F);
        }

        boolean clientMoved = this.lastStepEnd != null && !this.position().equals(this.lastStepEnd)
                && this.getControllingPassenger() instanceof ServerPlayer;
        this.horizontalCollision = false;
        if (!clientMoved) {
            Vec3 next = this.nextPosition();
            BlockPos nextPos = BlockPos.containing(next);
            if (!nextPos.equals(this.blockPosition()) && !this.level().getBlockState(nextPos).isAir()) {
                this.horizontalCollision = true;
                this.touchingWall = true;
                this.engineSpeed = 0.0F;
                this.hSpeed = 0.0F;
            } else {
                this.setPos(next);
            }
        }
        this.lastStepEnd = this.position();
        this.automobileOnGround = !this.level().getBlockState(this.blockPosition().below()).isAir();
    }

    /** Where one step at the current speed and yaw takes the car (what a driving client sends). */
    public Vec3 nextPosition() {
        double yaw = Math.toRadians(this.getYRot());
        // The step never changes height, so this stub has no gravity: a car over air does not
        // fall, unlike Automobility's, which falls and follows the ground.
        return this.position().add(-Math.sin(yaw) * this.hSpeed + this.addedVelocity.x, 0.0,
                Math.cos(yaw) * this.hSpeed + this.addedVelocity.z);
    }

    protected void updateEngineSpeed(float speed) {
        this.engineSpeed = speed;
    }

    private void updateBoostSpeed(float speed) {
        this.lastBoostSpeed = this.boostSpeed;
        this.boostSpeed = this.boostSpeed + (speed - this.boostSpeed) * 0.5F;
        if (Math.abs(this.boostSpeed) < 0.001F) {
            this.boostSpeed = 0.0F;
        }
    }

    /** Clears the step's wall and collision state. */
    private void postMovementTick() {
        this.touchingWall = false;
        if (this.hadVehicleCollision > 0) {
            this.hadVehicleCollision--;
        }
        this.addedVelocity = this.addedVelocity.scale(0.5);
        if (this.addedVelocity.lengthSqr() < 1.0E-6) {
            this.addedVelocity = Vec3.ZERO;
        }
    }

    public void boost(float power, int time) {
        this.boostPower = power;
        this.boostTimer = time;
    }

    /**
     * The vertical argument is ignored here, while Automobility's car also keeps and uses a
     * vertical speed.
     */
    public void setSpeed(float horizontal, float vertical) {
        this.engineSpeed = horizontal;
        this.hSpeed = horizontal;
    }

    public float getHSpeed() {
        return this.hSpeed;
    }

    public float getEngineSpeed() {
        return this.engineSpeed;
    }

    public boolean engineRunning() {
        return !this.getEngine().isEmpty() && this.ignition == VehicleIgnition.RUNNING;
    }

    public boolean automobileOnGround() {
        return this.automobileOnGround;
    }

    public boolean isLocalInstanceAuthoritative() {
        return !this.level().isClientSide();
    }

    public boolean isDriving(Entity entity) {
        return entity instanceof Player && entity == this.getFirstPassenger();
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return this.getFirstPassenger() instanceof Player player ? player : null;
    }

    /**
     * Always null in this stub, whereas Automobility's car holds a front attachment object.
     */
    public FrontAttachment getFrontAttachment() {
        return null;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return this.handleInteraction(player, hand);
    }

    /** Empty hand: get in; sneaking with an empty hand: pick the car up as its prefab item. */
    public InteractionResult handleInteraction(Player player, InteractionHand hand) {
        if (!player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            ItemStack prefab = this.asPrefabItem();
            if (!this.level().addFreshEntity(new ItemEntity(this.level(), this.getX(), this.getY(), this.getZ(), prefab))) {
                return InteractionResult.FAIL;
            }
            this.discard();
            return InteractionResult.SUCCESS_SERVER;
        }
        if (this.getFirstPassenger() != null) return InteractionResult.PASS;
        return player.startRiding(this) ? InteractionResult.SUCCESS_SERVER : InteractionResult.PASS;
    }

    public ItemStack asPrefabItem() {
        ItemStack stack = new ItemStack(AutomobilityItems.AUTOMOBILE.require());
        stack.set(AutomobilityItems.COMPONENT_AUTOMOBILE_DATA.require(), new AutomobileData(
                key(this.getEntityData().get(FRAME_TYPE), AutomobileFrame.REGISTRY),
                key(this.getEntityData().get(WHEEL_TYPE), AutomobileWheel.REGISTRY),
                key(this.getEntityData().get(ENGINE_TYPE), AutomobileEngine.REGISTRY)));
        return stack;
    }

    private static <T> ResourceKey<T> key(Holder<T> holder, ResourceKey<net.minecraft.core.Registry<T>> registry) {
        return holder.unwrapKey().orElse(ResourceKey.create(registry, Identifier.fromNamespaceAndPath("automobility", "empty")));
    }

    /** A player's hit breaks the car; its parts drop unless the player builds instantly (creative). */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!(source.getEntity() instanceof Player player)) return false;
        this.destroyAutomobile(!player.getAbilities().instabuild, Entity.RemovalReason.KILLED);
        return true;
    }

    /** Removes the car, first dropping its parts when asked to. */
    public void destroyAutomobile(boolean drop, Entity.RemovalReason reason) {
        if (drop) {
            this.dropParts(this.position().add(0.0, 0.3, 0.0));
        }
        this.remove(reason);
    }

    public void dropParts(Vec3 pos) {
        this.getEntityData().get(FRAME_TYPE).unwrapKey().ifPresent(key ->
                this.dropStack(pos, AutomobilityItems.AUTOMOBILE_FRAME.require().createStack(key)));
        this.getEntityData().get(ENGINE_TYPE).unwrapKey().ifPresent(key ->
                this.dropStack(pos, AutomobilityItems.AUTOMOBILE_ENGINE.require().createStack(key)));
        var wheel = this.getEntityData().get(WHEEL_TYPE).unwrapKey();
        if (wheel.isPresent()) {
            for (int i = 0; i < this.getWheelCount(); i++) {
                this.dropStack(pos, AutomobilityItems.AUTOMOBILE_WHEEL.require().createStack(wheel.get()));
            }
        }
    }

    private void dropStack(Vec3 pos, ItemStack stack) {
        this.level().addFreshEntity(new ItemEntity(this.level(), pos.x, pos.y, pos.z, stack));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.setComponents(
                AutomobileFrame.BOOTSTRAP.holder(Identifier.tryParse(input.getStringOr("frame", ""))),
                AutomobileWheel.BOOTSTRAP.holder(Identifier.tryParse(input.getStringOr("wheels", ""))),
                AutomobileEngine.BOOTSTRAP.holder(Identifier.tryParse(input.getStringOr("engine", ""))));
        this.engineSpeed = input.getFloatOr("engineSpeed", 0.0F);
        this.hSpeed = input.getFloatOr("hSpeed", 0.0F);
        this.boostTimer = input.getIntOr("boostTimer", 0);
        this.boostPower = input.getFloatOr("boostPower", 0.0F);
        this.boostSpeed = input.getFloatOr("boostSpeed", 0.0F);
        this.turboCharge = input.getIntOr("turboCharge", 0);
        this.ignition = input.getIntOr("ignition", VehicleIgnition.OFF);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("frame", id(this.getEntityData().get(FRAME_TYPE)));
        output.putString("wheels", id(this.getEntityData().get(WHEEL_TYPE)));
        output.putString("engine", id(this.getEntityData().get(ENGINE_TYPE)));
        output.putFloat("engineSpeed", this.engineSpeed);
        output.putFloat("hSpeed", this.hSpeed);
        output.putInt("boostTimer", this.boostTimer);
        output.putFloat("boostPower", this.boostPower);
        output.putFloat("boostSpeed", this.boostSpeed);
        output.putInt("turboCharge", this.turboCharge);
        output.putInt("ignition", this.ignition);
    }

    private static String id(Holder<?> holder) {
        return holder.unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    public float getAutomobileYaw(float delta) {
        return this.lastYaw + (this.getYRot() - this.lastYaw) * delta;
    }

    /**
     * The partial-tick delta is ignored and the current steering is returned, while Automobility
     * blends the last and current steering by delta.
     */
    public float getSteering(float delta) {
        return this.steering;
    }

    /**
     * Always zero in this stub, while Automobility's car reports a suspension bounce that changes
     * as it drives.
     */
    public float getSuspensionBounce(float delta) {
        return 0.0F;
    }

    public int getTime() {
        return this.time;
    }

    public Displacement getDisplacement() {
        return this.displacement;
    }

    public static class Input {
        public boolean accelerating;
        public boolean braking;
        public boolean left;
        public boolean right;

        public void clear() {
            this.accelerating = false;
            this.braking = false;
            this.left = false;
            this.right = false;
        }
    }

    /** Body tilt and lift of the car; a level car on flat ground has none. */
    public static class Displacement {
        /**
         * The identity rotation here, and zero lift below, while Automobility tilts and lifts the
         * car's body to follow the ground under its wheels.
         */
        public void getAngular(float delta, Quaternionf out) {
            out.identity();
        }

        public float getVerticalOffset(float delta, AutomobileEntity automobile) {
            return 0.0F;
        }
    }
}
