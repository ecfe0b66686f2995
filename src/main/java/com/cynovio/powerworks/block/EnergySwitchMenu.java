/*
 * Shows a switch's state to one player and lets them pick a mode. On the server, five data slots
 * read the block entity live, and the vanilla data-slot sync copies them into the client's
 * SimpleContainerData. A button click carries a mode's wire id, which the server checks and passes
 * to configure. broadcastChanges resamples the signal before each sync and closes the menu once
 * the player loses access.
 */
package com.cynovio.powerworks.block;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.energy.RedstoneSwitchMode;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class EnergySwitchMenu extends AbstractContainerMenu {
	/**
	 * Slots: 0 is the mode wire id or -1 when invalid, 1 the gate state ordinal, 2 the signal, 3
	 * master open, and 4 whether the viewer may manage.
	 */
	private static final int DATA_COUNT = 5;
	private final Player owner;
	private final EnergySwitchBlockEntity node;
	private final ContainerData data;
	/**
	 * Long.MIN_VALUE never equals a game tick, so the first click is never throttled.
	 */
	private long lastAction = Long.MIN_VALUE;

	public EnergySwitchMenu(int id, Inventory inventory) {
		// The client-side menu has no block entity; its data is filled only by sync.
		this(id, inventory, null, new SimpleContainerData(DATA_COUNT));
	}

	public EnergySwitchMenu(int id, Inventory inventory, EnergySwitchBlockEntity node) {
		this(id, inventory, node, observedData(node, inventory.player));
	}

	private EnergySwitchMenu(int id, Inventory inventory, EnergySwitchBlockEntity node,
			ContainerData data) {
		super(Powerworks.ENERGY_SWITCH_MENU, id);
		this.owner = inventory.player;
		this.node = node;
		this.data = data;
		checkContainerDataCount(data, DATA_COUNT);
		addDataSlots(data);
	}

	private static ContainerData observedData(EnergySwitchBlockEntity node, Player owner) {
		// Each get reads the block entity at sync time, and set does nothing, so synced values
		// can't write back.
		return new ContainerData() {
			@Override public int get(int index) {
				return switch (index) {
					case 0 -> node.invalidConfiguration() ? -1 : node.controlMode().wireId();
					case 1 -> node.gateState().ordinal();
					case 2 -> node.observedSignal();
					case 3 -> node.masterOpen() ? 1 : 0;
					case 4 -> owner instanceof ServerPlayer actor && node.canManage(actor) ? 1 : 0;
					default -> 0;
				};
			}

			@Override public void set(int index, int value) {}
			@Override public int getCount() { return DATA_COUNT; }
		};
	}

	public int selectedMode() { return data.get(0); }
	public int signal() { return data.get(2); }
	public boolean masterOpen() { return data.get(3) == 1; }
	public boolean canManage() { return data.get(4) == 1; }
	public RedstoneSwitchMode.State gateState() {
		int id = data.get(1);
		// An out-of-range ordinal shows as INVALID_CONFIGURATION rather than throwing.
		return id >= 0 && id < RedstoneSwitchMode.State.values().length
				? RedstoneSwitchMode.State.values()[id] : RedstoneSwitchMode.State.INVALID_CONFIGURATION;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

	@Override
	public boolean stillValid(Player player) {
		// The client-side menu only checks that it is the same player.
		if (!(owner instanceof ServerPlayer)) return player == owner;
		return player == owner && node != null && node.canManage((ServerPlayer) owner);
	}

	@Override
	public boolean clickMenuButton(Player player, int button) {
		Optional<RedstoneSwitchMode> requested = RedstoneSwitchMode.fromWireId(button);
		if (!(player instanceof ServerPlayer actor) || actor.containerMenu != this || !stillValid(actor)
				|| requested.isEmpty() || node == null || !node.canManage(actor)) return false;
		long tick = actor.level().getGameTime();
		// At most one action per game tick.
		if (lastAction == tick) return false;
		// The tick is recorded before configure, so a refused change still uses up the tick.
		lastAction = tick;
		boolean accepted = node.configure(actor, requested.orElseThrow());
		// Push the new state to the client right away.
		if (accepted) broadcastChanges();
		return accepted;
	}

	@Override
	public void broadcastChanges() {
		if (owner instanceof ServerPlayer actor) {
			// Nothing is sent if this is no longer the player's open menu.
			if (actor.containerMenu != this) return;
			if (!stillValid(actor)) {
				actor.closeContainer();
				return;
			}
			// Resampling first makes slot 2 carry this tick's signal instead of -1.
			node.refreshSignal();
		}
		super.broadcastChanges();
	}
}
