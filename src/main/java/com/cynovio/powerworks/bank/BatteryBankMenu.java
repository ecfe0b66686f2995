/*
 * Shows one player a battery bank's state and turns its two buttons into rebuild and detach. On
 * the server it wraps the controller's thirteen data values and adds a fourteenth that says
 * whether the owner may manage the network. The client builds the same fourteen slots empty and
 * fills them through data slot sync. The accessors rejoin the 16-bit halves into longs and clamp
 * the other values to their expected ranges.
 */
package com.cynovio.powerworks.bank;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkPermission;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class BatteryBankMenu extends AbstractContainerMenu {
  private final BatteryBankBlockEntity bank;
  /**
   * The server player the menu was opened for; null in the client-side menu.
   */
  private final ServerPlayer owner;
  private final ContainerData data;
  /**
   * Game tick of the last accepted button press, limiting actions to one per tick.
   */
  private long lastAction = Long.MIN_VALUE;

  public BatteryBankMenu(int id, Inventory inventory) {
    // Client-side constructor: no bank or owner, and plain data filled by sync.
    this(id, inventory, null, new SimpleContainerData(14), null);
  }

  public BatteryBankMenu(int id, Inventory inventory, BatteryBankBlockEntity bank,
      ContainerData bankData, ServerPlayer owner) {
    super(Powerworks.BATTERY_BANK_MENU, id);
    this.bank = bank;
    this.owner = owner;
    this.data = bank == null ? bankData : new ContainerData() {
      @Override
      public int get(int index) {
        // The permission is checked on each read, so the manage flag follows access changes while
        // the menu is open.
        return index == 13
            ? owner != null && NetworkAccessService.permits(owner.level(), bank, owner.getUUID(),
              NetworkPermission.MANAGE) ? 1 : 0
            : bankData.get(index);
      }

      @Override
      public void set(int index, int value) {
      }

      @Override
      public int getCount() {
        return 14;
      }
    };
    checkContainerDataCount(data, 14);
    addDataSlots(data);
  }

  public long stored() {
    // Joins two 16-bit halves, e.g. low 0 and high 3 give 196608.
    return data.get(0) & 0xffffL | (long) (data.get(1) & 0xffff) << 16;
  }

  public long capacity() {
    return data.get(2) & 0xffffL | (long) (data.get(3) & 0xffff) << 16;
  }

  public int modules() {
    // Clamped because synced values arrive as plain ints.
    return Math.clamp(data.get(4), 0, 8);
  }

  public BatteryBankBlockEntity.Status status() {
    int index = data.get(5);
    BatteryBankBlockEntity.Status[] values = BatteryBankBlockEntity.Status.values();
    // Shows an out-of-range ordinal as MALFORMED.
    return index >= 0 && index < values.length
        ? values[index] : BatteryBankBlockEntity.Status.MALFORMED;
  }

  public int input() {
    return Math.clamp(data.get(6), 0, 64);
  }

  public int output() {
    return Math.clamp(data.get(7), 0, 64);
  }

  public boolean enabled() {
    return data.get(8) != 0;
  }

  public boolean knownCharge() {
    return data.get(9) != 0;
  }

  public int slotMask() {
    // Low eight bits, one per slot.
    return data.get(10) & 0xff;
  }

  public long reserve() {
    return data.get(11) & 0xffffL | (long) (data.get(12) & 0xffff) << 16;
  }

  public boolean canManage() {
    return data.get(13) != 0;
  }

  @Override
  public boolean stillValid(Player player) {
    // The server menu stays valid only for its non-spectator owner within 8 blocks (squared
    // distance 64) of the controller's centre, while the controller is current and the owner has
    // VIEW access; the client menu has no bank and is always valid.
    return bank == null || player == owner && !player.isSpectator()
        && bank.getLevel() == player.level() && bank.current()
        && player.distanceToSqr(Vec3.atCenterOf(bank.getBlockPos())) <= 64
        && NetworkAccessService.permits(owner.level(), bank, owner.getUUID(),
          NetworkPermission.VIEW);
  }

  @Override
  public boolean clickMenuButton(Player player, int button) {
    // Button 0 rebuilds and 1 detaches; only the owner's open, still-valid menu with MANAGE access
    // may press them.
    if (!(player instanceof ServerPlayer actor) || actor != owner
        || actor.containerMenu != this || !stillValid(actor) || button < 0 || button > 1
        || !NetworkAccessService.permits(actor.level(), bank, actor.getUUID(),
          NetworkPermission.MANAGE)) {
      return false;
    }
    long tick = actor.level().getGameTime();
    // A second press in the same game tick is ignored.
    if (tick == lastAction) {
      return false;
    }
    lastAction = tick;
    return button == 0 ? bank.rebuild(actor) : bank.detach(actor);
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    // The menu has no slots, so shift-click moves nothing.
    return ItemStack.EMPTY;
  }
}
