// Stand-in for Automobility's blocks and block entity types.
package io.github.foundationgames.automobility.block;

import io.github.foundationgames.automobility.block.entity.AutomobileAssemblerBlockEntity;
import io.github.foundationgames.automobility.util.Eventual;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AutomobilityBlocks {
    /**
     * Nothing in this stub fills these, unlike Automobility's own registration.
     */
    public static final Eventual<AutomobileAssemblerBlock> AUTOMOBILE_ASSEMBLER = new Eventual<>();
    public static final Eventual<BlockEntityType<AutomobileAssemblerBlockEntity>> AUTOMOBILE_ASSEMBLER_ENTITY =
            new Eventual<>();

    private AutomobilityBlocks() {
    }
}
