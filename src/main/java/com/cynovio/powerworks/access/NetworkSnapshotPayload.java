/*
 * Carries a snapshot of the network menu to the client: a session id, three revisions, optional
 * selected and home ids, lists of networks, people and invitations, a device flag, a status line
 * and public charging settings. The encoder and decoder must handle fields in the same order.
 * Reading bounds each list count (32, 256, 256) before any elements are read, and each string is
 * capped at 64.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.Powerworks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NetworkSnapshotPayload(int menu,UUID session,long aclRevision,long managementRevision,UUID selected,UUID home,List<Network> networks,List<Person> people,List<Invitation> invitations,boolean device,String status,long publicRevision,PublicChargingSettings publicChargingSettings) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NetworkSnapshotPayload> TYPE=new CustomPacketPayload.Type<>(Powerworks.id("network_snapshot_v3"));
    public static final StreamCodec<FriendlyByteBuf,NetworkSnapshotPayload> STREAM_CODEC=StreamCodec.of((b,p)->{
        // Field order here defines the wire format; the decoder below must follow it exactly.
        b.writeVarInt(p.menu);b.writeUUID(p.session);b.writeVarLong(p.aclRevision);b.writeVarLong(p.managementRevision);NetworkActionPayload.optional(b,p.selected);NetworkActionPayload.optional(b,p.home);b.writeVarInt(p.networks.size());
        for(Network n:p.networks){b.writeUUID(n.id);b.writeUtf(n.name,64);}b.writeVarInt(p.people.size());
        for(Person n:p.people){b.writeUUID(n.id);b.writeUtf(n.name,64);b.writeBoolean(n.online);b.writeVarInt(n.rights);b.writeBoolean(n.energy);NetworkActionPayload.optional(b,n.pending);}b.writeVarInt(p.invitations.size());
        // The enabled flag is written as a boolean byte, and the decoder reads it through
        // enabled(), which accepts only 0 or 1.
        for(Invitation n:p.invitations){b.writeUUID(n.id);b.writeUtf(n.sender,64);b.writeUtf(n.network,64);}b.writeBoolean(p.device);b.writeUtf(p.status,64);b.writeVarLong(p.publicRevision);b.writeBoolean(p.publicChargingSettings.enabled());PublicChargingPolicy remembered=p.publicChargingSettings.remembered();b.writeVarLong(remembered.totalInput());b.writeVarLong(remembered.perOwnerInput());b.writeVarInt(remembered.reservePercent());
    },b->{
        int menu=b.readVarInt();UUID session=b.readUUID();long acl=b.readVarLong(),management=b.readVarLong();UUID selected=NetworkActionPayload.optional(b),home=NetworkActionPayload.optional(b);
        // count() checks each length before the loop, so a huge count fails before any element is
        // read.
        ArrayList<Network> networks=new ArrayList<>();int count=count(b,32);for(int i=0;i<count;i++)networks.add(new Network(b.readUUID(),b.readUtf(64)));
        ArrayList<Person> people=new ArrayList<>();count=count(b,256);for(int i=0;i<count;i++)people.add(new Person(b.readUUID(),b.readUtf(64),b.readBoolean(),b.readVarInt(),b.readBoolean(),NetworkActionPayload.optional(b)));
        ArrayList<Invitation> invitations=new ArrayList<>();count=count(b,256);for(int i=0;i<count;i++)invitations.add(new Invitation(b.readUUID(),b.readUtf(64),b.readUtf(64)));
        // Java evaluates arguments left to right, so the trailing reads happen in the order they
        // were written: device, status, publicRevision, enabled, then the three policy numbers.
        return new NetworkSnapshotPayload(menu,session,acl,management,selected,home,networks,people,invitations,b.readBoolean(),b.readUtf(64),b.readVarLong(),new PublicChargingSettings(enabled(b),new PublicChargingPolicy(b.readVarLong(),b.readVarLong(),b.readVarInt())));
    });
    /**
     * Takes a bare policy and wraps it with PublicChargingSettings.legacy.
     */
    public NetworkSnapshotPayload(int menu,UUID session,long aclRevision,long managementRevision,UUID selected,UUID home,List<Network> networks,List<Person> people,List<Invitation> invitations,boolean device,String status,long publicRevision,PublicChargingPolicy publicCharging){this(menu,session,aclRevision,managementRevision,selected,home,networks,people,invitations,device,status,publicRevision,PublicChargingSettings.legacy(publicCharging));}
    /**
     * The lists are copied, which rejects null entries. The limits match the decoder's, so a
     * record that is built can also be read back.
     */
    public NetworkSnapshotPayload{networks=List.copyOf(networks);people=List.copyOf(people);invitations=List.copyOf(invitations);if(menu<0||session==null||aclRevision<0||managementRevision<0||publicRevision<0||publicChargingSettings==null||status==null||status.length()>64)throw new IllegalArgumentException("Invalid network snapshot");if(networks.size()>32||people.size()>256||invitations.size()>256)throw new IllegalArgumentException("Network snapshot limit");}
    /**
     * Returns the settings' effectivePolicy rather than the remembered policy that is written to
     * the wire.
     */
    public PublicChargingPolicy publicCharging(){return publicChargingSettings.effectivePolicy();}
    private static boolean enabled(FriendlyByteBuf bytes){int value=bytes.readUnsignedByte();if(value>1)throw new IllegalArgumentException("Invalid charging enabled flag");return value==1;}
    /**
     * Negative counts are rejected as well as oversized ones.
     */
    private static int count(FriendlyByteBuf b,int max){int n=b.readVarInt();if(n<0||n>max)throw new IllegalArgumentException("Network snapshot limit");return n;}
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type(){return TYPE;}
    public record Network(UUID id,String name){}
    public record Person(UUID id,String name,boolean online,int rights,boolean energy,UUID pending){}
    public record Invitation(UUID id,String sender,String network){}
}
