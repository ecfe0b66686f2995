// Stand-in for Pumps and Pistons' provider table: blocks of other mods that drive or heat its machines from behind.
package dev.rosenvik.pumpsandpistons.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;

final class MechanicalProviders {
    private record Entry<T extends BlockEntity>(Identifier id, Class<T> type, Function<? super T, Direction> facing) {
        Direction facingOf(BlockEntity provider) {
            return this.facing.apply(this.type.cast(provider));
        }
    }

    private final List<Entry<?>> entries = new ArrayList<>();

    synchronized <T extends BlockEntity> Runnable register(Identifier id, Class<T> type,
            Function<? super T, Direction> facing) {
        Entry<T> entry = new Entry<>(id, type, facing);
        this.entries.add(entry);
        return () -> {
            synchronized (this) {
                this.entries.remove(entry);
            }
        };
    }

    /** The registered provider right behind the machine (opposite its facing) that faces the machine, or null. */
    synchronized BlockEntity connected(BlockEntity machine, Direction machineFacing) {
        if (machine.getLevel() == null || machine.isRemoved()) return null;
        BlockEntity provider = machine.getLevel().getBlockEntity(machine.getBlockPos().relative(machineFacing.getOpposite()));
        if (provider == null || provider.isRemoved()) return null;
        for (Entry<?> entry : this.entries) {
            if (entry.type().isInstance(provider) && entry.facingOf(provider) == machineFacing) return provider;
        }
        return null;
    }
}
