/*
 * Runs the screen where a player manages their access networks, and works differently on each
 * side. On the server, where an owner is set, it builds snapshots from NetworkSavedData, checks
 * each action request against the menu id, session and data revisions, applies the change, and
 * pushes a fresh snapshot. On the client, where the owner is null, it only stores incoming
 * snapshots. Every server entry point requires the level's thread. broadcastChanges re-sends the
 * snapshot every 20 ticks, but only when its contents changed.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.vehicle.VehicleChargerAssembly;
import com.cynovio.powerworks.vehicle.VehicleChargerBlockEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class NetworkAccessMenu extends AbstractContainerMenu {
	/**
	 * Random for each menu instance, and both requests and snapshots must carry it. This means
	 * packets meant for an earlier menu that reused the same container id are rejected.
	 */
	private final UUID session = UUID.randomUUID();
	private final ServerPlayer owner;
	private final PowerNodeBlockEntity anchor;
	private UUID selected;
	private String status = "private";
	private NetworkSnapshotPayload last;
	private NetworkSnapshotPayload clientSnapshot;
	/**
	 * Starting at Long.MIN_VALUE lets the first action pass at any game time. After that, only one
	 * action is accepted per tick.
	 */
	private long lastAction = Long.MIN_VALUE;
	private long lastRefresh = Long.MIN_VALUE;

	/**
	 * Client-side constructor. With a null owner, stillValid is always true and snapshot() throws.
	 */
	public NetworkAccessMenu(int menu, Inventory inventory) { this(menu, inventory, null, null); }
	public NetworkAccessMenu(int menu, Inventory inventory, ServerPlayer owner, PowerNodeBlockEntity anchor) { super(Powerworks.NETWORK_ACCESS_MENU, menu); this.owner = owner; this.anchor = anchor;
		// Selection starts at the owner's home network, and the anchor's bound network takes
		// precedence. If the chosen network is not owned by the player, snapshot() later resets it
		// to home.
		if (owner!=null) { NetworkSavedData data=NetworkSavedData.get(owner.level()); selected=data.homeNetwork(owner.level(),owner.getUUID()).id(); if (anchor!=null&&anchor.networkBinding()!=null) selected=anchor.networkBinding().network(); }
	}
	@Override public ItemStack quickMoveStack(Player player,int slot) { return ItemStack.EMPTY; }
	public NetworkSnapshotPayload clientSnapshot() { return clientSnapshot; }
	/**
	 * The first accepted snapshot fixes the session. After that, only snapshots with the same
	 * container id and session replace the stored one.
	 */
	public void receive(NetworkSnapshotPayload snapshot) { if (owner==null&&snapshot.menu()==containerId&&(clientSnapshot==null||clientSnapshot.session().equals(snapshot.session()))) clientSnapshot=snapshot; }

	@Override public boolean stillValid(Player player) {
		if (owner==null) return true;
		// Closes the menu for any player other than the owner, for spectators, and when the access
		// data is unavailable.
		if (player!=owner||player.isSpectator()||!NetworkSavedData.get(owner.level()).available()) return false;
		if (anchor == null) return true;
		if (anchor instanceof VehicleChargerBlockEntity charger&&!VehicleChargerAssembly.complete(charger)) return false;
		// The anchor must still be the live block entity at its position, and the player must be
		// within 8 blocks of its centre (a squared distance of 64 or less). The player also needs
		// MANAGE rights on it.
		return anchor.getLevel()==owner.level()&&!anchor.isRemoved()&&owner.level().getBlockEntity(anchor.getBlockPos())==anchor&&owner.distanceToSqr(Vec3.atCenterOf(anchor.getBlockPos()))<=64&&NetworkAccessService.permits(owner.level(),anchor,owner.getUUID(),NetworkPermission.MANAGE);
	}

	public NetworkSnapshotPayload snapshot() { if (owner==null) throw new IllegalStateException("Server menu required");
		var level=owner.level(); NetworkSavedData.requireThread(level); var data=NetworkSavedData.get(level); if (!data.available()) throw new IllegalStateException("Invalid access data");
		// Expires old offers at the current game time and records the names of the owner and of
		// every online player. This happens before the workspace is read, so the labels below are
		// current.
		data.update(level,s->{s.expire(level.getGameTime());s.remember(owner.getUUID(),owner.getGameProfile().name());for(ServerPlayer p:level.getServer().getPlayerList().getPlayers())s.remember(p.getUUID(),p.getGameProfile().name());});
		// The list is ordered as policy members, then recipients of outgoing offers, then online
		// players. The 256 cap applies only to online players. For example, with 250 members and
		// 10 online strangers, only 6 strangers are added. The owner is removed afterwards, so the
		// final size can be 255.
		var state=data.workspace(); var policies=state.owned(owner.getUUID()); if (policies.stream().noneMatch(p->p.id().equals(selected))) selected=state.peekHome(owner.getUUID()); var policy=data.registry().policy(selected); var outgoing=state.outgoing(owner.getUUID()).stream().filter(o->o.source().equals(selected)).toList(); LinkedHashSet<UUID> ids=new LinkedHashSet<>(); if(policy!=null)ids.addAll(policy.members().keySet());for(var o:outgoing)ids.add(o.recipient());for(var p:level.getServer().getPlayerList().getPlayers()) if(ids.size()<256)ids.add(p.getUUID()); ids.remove(owner.getUUID());
		// A person's rights are the sum of the bits of their permissions. The transfer flag is
		// true if the registry allows a transfer from the selected network to any network that
		// person owns. The offer is the first outgoing one to them, or null. Sorting by name and
		// then by UUID string keeps the order stable.
		var people=ids.stream().map(id->new NetworkSnapshotPayload.Person(id,label(state,id),level.getServer().getPlayerList().getPlayers().stream().anyMatch(p->p.getUUID().equals(id)),policy==null?0:policy.members().getOrDefault(id,Set.of()).stream().mapToInt(NetworkPermission::bit).sum(),policy!=null&&state.owned(id).stream().anyMatch(n->data.registry().allowsTransfer(selected,n.id())),outgoing.stream().filter(o->o.recipient().equals(id)).map(NetworkWorkspace.Offer::id).findFirst().orElse(null))).sorted(Comparator.comparing(NetworkSnapshotPayload.Person::name).thenComparing(p->p.id().toString())).toList();
		var incoming=state.incoming(owner.getUUID()).stream().map(o->new NetworkSnapshotPayload.Invitation(o.id(),label(state,o.sender()),data.registry().policy(o.source()).name())).toList();
		return new NetworkSnapshotPayload(containerId,session,data.registry().revision(),state.revision(),selected,state.peekHome(owner.getUUID()),policies.stream().map(p->new NetworkSnapshotPayload.Network(p.id(),p.name())).toList(),people,incoming,anchor!=null,status,data.publicCharging().revision(),data.publicCharging().settings(selected)); }
	/**
	 * An unknown player with an empty name shows as "? " followed by the first 8 characters of
	 * their UUID.
	 */
	private String label(NetworkWorkspace state, UUID id) { String n=state.name(id); return n.isEmpty()?"? "+id.toString().substring(0,8):n; }

	/**
	 * Rejects a request unless it comes from the owner, this menu is open and valid, and the
	 * container id and session match.
	 */
	public boolean handlePublicCharging(ServerPlayer actor,NetworkPublicChargingPayload request) {
		NetworkSavedData.requireThread(actor.level());
		if(actor!=owner||actor.containerMenu!=this||!stillValid(actor)||request.menu()!=containerId||!session.equals(request.session()))return false;
		// All three revisions and the network must match what the client last saw. If any differ,
		// "stale" forces a refresh so the client gets current values.
		var data=NetworkSavedData.get(actor.level()); if(request.aclRevision()!=data.registry().revision()||request.managementRevision()!=data.workspace().revision()||request.publicRevision()!=data.publicCharging().revision()||!Objects.equals(selected,request.network())){status="stale";refresh(true);return false;}
		// The tick is recorded only after the staleness check, so a stale request does not use up
		// this tick's action.
		long tick=actor.level().getGameTime(); if(lastAction==tick){status="busy";refresh(true);return false;} lastAction=tick;
		// Enabling writes the full policy. Disabling only turns the flag off, so the stored limits
		// are kept. Rejections from the data layer become "denied".
		try{if(request.enabled()){data.configurePublicChargingSettings(actor.level(),actor.getUUID(),selected,new PublicChargingSettings(true,new PublicChargingPolicy(request.totalInput(),request.perOwnerInput(),request.reservePercent())));}else data.setPublicChargingEnabled(actor.level(),actor.getUUID(),selected,false);status="updated";refresh(true);return true;}catch(IllegalArgumentException|IllegalStateException|SecurityException denied){status="denied";refresh(true);return false;}
	}

	/**
	 * Applies one menu action after the same identity, session and revision checks. Here the
	 * public-charging revision and the network are not compared.
	 */
	public boolean handle(ServerPlayer actor,NetworkActionPayload request) { NetworkSavedData.requireThread(actor.level());
		if (actor!=owner||actor.containerMenu!=this||!stillValid(actor)||request.menu()!=containerId||!session.equals(request.session())) return false;
		var data=NetworkSavedData.get(actor.level()); var state=data.workspace(); if (request.aclRevision()!=data.registry().revision()||request.managementRevision()!=state.revision()) { status="stale"; refresh(true); return false; }
		long tick=actor.level().getGameTime(); if(lastAction==tick){status="busy";refresh(true);return false;} lastAction=tick;
		// Every action, including SELECT and CREATE, requires the actor to own the currently
		// selected network.
		try { var policy=data.registry().policy(selected); if (policy==null||!policy.owner().equals(actor.getUUID())) throw new SecurityException("Owner required"); switch(request.action()){
			case SELECT -> { var p=data.registry().policy(request.target()); if(p==null||!p.owner().equals(actor.getUUID()))throw new SecurityException("Foreign selection"); selected=p.id(); }
			case CREATE -> data.update(actor.level(),s->selected=s.create(actor.getUUID(),UUID.randomUUID(),request.text()).id());
			case RENAME -> data.update(actor.level(),s->s.rename(actor.getUUID(),selected,request.text()));
			case DEFAULT -> data.update(actor.level(),s->s.setHome(actor.getUUID(),selected));
			// The target must appear in a freshly built snapshot's people list. Building it also
			// runs the offer expiry and name updates.
			case INVITE -> { if(snapshot().people().stream().noneMatch(p->p.id().equals(request.target())))throw new SecurityException("Unknown recipient"); data.update(actor.level(),s->s.invite(actor.getUUID(),selected,request.target(),UUID.randomUUID(),tick)); }
			// An accepted offer is tied to the currently selected network.
			case ACCEPT -> data.update(actor.level(),s->s.accept(actor.getUUID(),request.target(),selected,tick));
			case DECLINE -> data.update(actor.level(),s->s.decline(actor.getUUID(),request.target()));
			case CANCEL -> data.update(actor.level(),s->s.cancel(actor.getUUID(),request.target()));
			case REVOKE -> data.setMember(actor.level(),actor.getUUID(),selected,request.target(),Set.of());
			// Copies the member's current rights and toggles only the one permission, so the
			// member's other rights are kept.
			case VIEW,OPERATE -> { if(snapshot().people().stream().noneMatch(p->p.id().equals(request.target())))throw new SecurityException("Unknown member"); EnumSet<NetworkPermission> rights=EnumSet.noneOf(NetworkPermission.class); rights.addAll(policy.members().getOrDefault(request.target(),Set.of())); NetworkPermission p=request.action()==NetworkActionPayload.Action.VIEW?NetworkPermission.VIEW:NetworkPermission.OPERATE; if(request.enabled())rights.add(p); else rights.remove(p); data.setMember(actor.level(),actor.getUUID(),selected,request.target(),rights); }
			// Re-checks validity and then binds the anchor to the selected network, with the actor
			// recorded as the binding owner.
			case ASSIGN -> { if(anchor==null||!stillValid(actor))throw new SecurityException("Nearby owned device required"); anchor.setNetworkBinding(new NetworkBinding(selected,actor.getUUID())); }
		} status="updated"; refresh(true); return true; }
		catch (IllegalArgumentException|IllegalStateException|SecurityException denied){status="denied";refresh(true);return false;} }

	/**
	 * Does nothing unless the owner still has this menu open and valid. An unforced refresh sends
	 * only on change. last is updated even when the client cannot receive.
	 */
	private void refresh(boolean force){ if(owner==null||owner.containerMenu!=this||!stillValid(owner))return;var next=snapshot(); if(force||!next.equals(last))if(ServerPlayNetworking.canSend(owner,NetworkSnapshotPayload.TYPE))ServerPlayNetworking.send(owner,next);last=next; }
	/**
	 * Fires when game time is a multiple of 20. lastRefresh stops repeated calls within the same
	 * tick from sending twice.
	 */
	@Override public void broadcastChanges(){super.broadcastChanges();if(owner!=null){long now=owner.level().getGameTime();if(now!=lastRefresh&&now%20==0){lastRefresh=now;refresh(false);}}}
}
