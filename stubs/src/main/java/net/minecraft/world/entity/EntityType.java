// Stand-in for Minecraft's EntityType: an entity kind with its size and name.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));

    private final EntityDimensions dimensions;
    private final String descriptionId;

    public EntityType(EntityDimensions dimensions, String descriptionId) {
        this.dimensions = dimensions;
        this.descriptionId = descriptionId;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id,
                builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            // The factory and category are dropped, so the built type keeps only size and name,
            // unlike Minecraft's builder, which keeps both.
            return new Builder<>();
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>();
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            Identifier id = key.identifier();
            return new EntityType<>(dimensions, "entity." + id.getNamespace() + "." + id.getPath());
        }
    }
}
