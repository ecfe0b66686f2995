// Stand-in for Minecraft's Entity: position, rotation, riding, synced data, save/load and removal of every entity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public boolean horizontalCollision;
    // True for entities that keep blocks from being placed where they stand.
    public boolean blocksBuilding;
    private boolean shiftKeyDown;
    public int tickCount;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        // Always the type's translated name here; Minecraft uses a custom name first when the
        // entity has one.
        return Component.translatable(type.getDescriptionId());
    }

    public void sendSystemMessage(Component message) {
    }

    // Ticking: the level ticks entities (players are ticked by the server's player list).
    public void tick() {
        baseTick();
    }

    /**
     * Only stores the old position and rotation, counts the tick and drops or follows a vehicle;
     * Minecraft's baseTick also updates fire, fluid and air state.
     */
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (vehicle != null && vehicle.isRemoved()) stopRiding();
        if (vehicle != null) vehicle.positionRider(this);
    }

    // Position and rotation.
    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
                zo + (getZ() - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setOldPosAndRot() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        snapTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        if (level instanceof ServerLevel) {
            snapTo(x, y, z, yRot, xRot);
            for (Entity passenger : passengers) positionRider(passenger);
        }
    }

    public Entity teleport(TeleportTransition transition) {
        if (transition.newLevel() != level) {
            // Moving between levels is not modelled: the entity leaves its level.
            setRemoved(RemovalReason.CHANGED_DIMENSION);
            // Returns null here, unlike Minecraft, which returns the entity recreated in the new
            // level.
            return null;
        }
        snapTo(transition.position().x, transition.position().y, transition.position().z,
                transition.yRot(), transition.xRot());
        setDeltaMovement(transition.deltaMovement());
        return this;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        // Works in double precision here, while Minecraft uses its float sine helpers, so the last
        // digits can differ.
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public float getEyeHeight() {
        return type.getDimensions().eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getY() + getEyeHeight(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 pos = getPosition(partialTick);
        return new Vec3(pos.x, pos.y + getEyeHeight(), pos.z);
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean isInWater() {
        // Looks up the fluid at the block position on every call, unlike Minecraft, which returns
        // a touching-water flag set during the tick.
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    // Player-like state on every entity.
    public boolean isShiftKeyDown() {
        // Kept in a plain field here, unlike Minecraft, which keeps it as a flag in the synced
        // entity data.
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isLocalInstanceAuthoritative() {
        Entity controller = getControllingPassenger();
        return controller != null ? controller.isLocalInstanceAuthoritative() : !level.isClientSide();
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack getPickResult() {
        return null;
    }

    // Riding.
    public boolean startRiding(Entity vehicle) {
        // Does not refuse a vehicle that already rides this entity, or one that cannot take
        // passengers, unlike Minecraft.
        if (vehicle == this || this.vehicle == vehicle) return false;
        if (this.vehicle != null) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    public void positionRider(Entity passenger) {
        // Seats the rider at three quarters of the vehicle's box height, unlike Minecraft, which
        // uses the entities' passenger attachment points.
        passenger.setPos(getX(), getY() + getBbHeight() * 0.75, getZ());
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    // Removal.
    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    // Damage on the server; entities that take none answer false.
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public void setRemoved(RemovalReason reason) {
        // The level is not told here, so the entity stays in its lists, unlike Minecraft, which
        // notifies the level's callback.
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        ejectPassengers();
    }

    // Saving: position, rotation, motion, UUID, then the subclass data.
    public void saveWithoutId(ValueOutput output) {
        // Separate keys and a string UUID here, unlike Minecraft, which saves Pos, Motion and
        // Rotation lists and the UUID as an int array.
        output.putDouble("X", getX());
        output.putDouble("Y", getY());
        output.putDouble("Z", getZ());
        output.putDouble("MotionX", deltaMovement.x);
        output.putDouble("MotionY", deltaMovement.y);
        output.putDouble("MotionZ", deltaMovement.z);
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putString("UUID", uuid.toString());
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        snapTo(input.getDoubleOr("X", 0), input.getDoubleOr("Y", 0), input.getDoubleOr("Z", 0),
                input.getFloatOr("Yaw", 0), input.getFloatOr("Pitch", 0));
        setDeltaMovement(input.getDoubleOr("MotionX", 0), input.getDoubleOr("MotionY", 0),
                input.getDoubleOr("MotionZ", 0));
        String id = input.getStringOr("UUID", "");
        if (!id.isEmpty()) uuid = UUID.fromString(id);
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + " at " + position + "]";
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
