/*
 * SavedData kept in the overworld that holds the network registry, plus a workspace and
 * public-charging state built over that same registry instance. The update and configure methods
 * require the server thread and a valid load, and they mark the data dirty only if one of the
 * revisions changed. It is stored as a CompoundTag holding three byte arrays. If decoding fails,
 * the raw tag is kept, those methods refuse to run, and write() returns the kept tag. Saving then
 * writes the bad data back unchanged instead of replacing it with empty state.
 */
package com.cynovio.powerworks.access;

import com.mojang.serialization.Codec;
import com.cynovio.powerworks.Powerworks;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Overworld savedata for all persistent logical-network policy. */
public final class NetworkSavedData extends SavedData {
    public static final Codec<NetworkSavedData> CODEC=CompoundTag.CODEC.xmap(NetworkSavedData::read,NetworkSavedData::write);
    public static final SavedDataType<NetworkSavedData> TYPE=new SavedDataType<>(Powerworks.id("network_access"),NetworkSavedData::new,CODEC,null);
    /**
     * The three fields share one registry; read() replaces all three together so they keep
     * pointing at the same instance.
     */
    private NetworkRegistry registry=new NetworkRegistry();
    private NetworkWorkspace workspace=new NetworkWorkspace(registry);
    private PublicChargingState publicCharging=new PublicChargingState(registry);
    /**
     * Non-null only after a failed decode; it makes available() false.
     */
    private CompoundTag rejectedData;
    private final NetworkLegacyMigration migrations=new NetworkLegacyMigration(this);

    /**
     * Always uses the overworld's storage, whichever level is passed, and creates empty data
     * through the no-argument constructor when none exists.
     */
    public static NetworkSavedData get(ServerLevel level){requireThread(level);return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);}
    public static void requireThread(ServerLevel level){if(!level.getServer().isSameThread())throw new IllegalStateException("Network access requires the server thread");}
    public NetworkRegistry registry(){return registry;}
    public NetworkWorkspace workspace(){return workspace;}
    public PublicChargingState publicCharging(){return publicCharging;}
    /**
     * An exception from configure propagates before the revision check, so the data is not marked
     * dirty.
     */
    public void configurePublicCharging(ServerLevel level,UUID actor,UUID network,PublicChargingPolicy policy){requireThread(level);requireAvailable();long before=publicCharging.revision();publicCharging.configure(actor,network,policy);if(before!=publicCharging.revision())setDirty();}

    public void configurePublicChargingSettings(ServerLevel level,UUID actor,UUID network,PublicChargingSettings settings){requireThread(level);requireAvailable();long before=publicCharging.revision();publicCharging.configureSettings(actor,network,settings);if(before!=publicCharging.revision())setDirty();}
    public void setPublicChargingEnabled(ServerLevel level,UUID actor,UUID network,boolean enabled){requireThread(level);requireAvailable();long before=publicCharging.revision();publicCharging.setEnabled(actor,network,enabled);if(before!=publicCharging.revision())setDirty();}
    public NetworkLegacyMigration migrations(){return migrations;}
    public boolean available(){return rejectedData==null;}
    public NetworkPolicy homeNetwork(ServerLevel level,UUID player){
        // A one-slot array carries the result out of the lambda, and a fresh random UUID is
        // offered to home() as a candidate id.
        NetworkPolicy[] result=new NetworkPolicy[1];
        update(level,state->result[0]=state.home(player,UUID.randomUUID()));
        return result[0];
    }

    public void setMember(ServerLevel level,UUID actor,UUID network,UUID member,Set<NetworkPermission> permissions){update(level,state->state.setMember(actor,network,member,permissions));}
    /**
     * Revisions are read before the operation, and the check is in finally, so a partial change
     * followed by an exception still gets saved.
     */
    public void update(ServerLevel level,Consumer<NetworkWorkspace> operation){requireThread(level);requireAvailable();long acl=registry.revision(),management=workspace.revision();try{operation.accept(workspace);}finally{if(acl!=registry.revision()||management!=workspace.revision())setDirty();}}

    private void requireAvailable(){if(!available())throw new IllegalStateException("Network access data is invalid; restore a verified backup before modifying access");}

    private static NetworkSavedData read(CompoundTag tag){
        NetworkSavedData data=new NetworkSavedData();
        try{
            // A missing Payload throws here and locks the data. Missing Management or
            // PublicCharging entries instead fall back to empty state over the decoded registry.
            byte[] payload=tag.getByteArray("Payload").orElseThrow(()->new IllegalArgumentException("Missing ACL payload"));
            data.registry=NetworkAccessCodec.decode(payload);
            data.workspace=tag.contains("Management")?NetworkWorkspaceCodec.decode(data.registry,tag.getByteArray("Management").orElseThrow()):new NetworkWorkspace(data.registry);
            data.publicCharging=tag.contains("PublicCharging")?PublicChargingCodec.decode(data.registry,tag.getByteArray("PublicCharging").orElseThrow()):new PublicChargingState(data.registry);
        }catch(IOException|IllegalArgumentException|SecurityException|NoSuchElementException invalid){
            // The copy keeps the rejected tag independent of the one passed in.
            data.rejectedData=tag.copy();
            Powerworks.LOGGER.error("Powerworks network access is locked: invalid saved data",invalid);
        }
        return data;
    }

    private CompoundTag write(){
        // A copy of the rejected tag is returned, so a locked load saves its original bytes again.
        if(rejectedData!=null)return rejectedData.copy();
        CompoundTag tag=new CompoundTag();
        try{tag.putByteArray("Payload",NetworkAccessCodec.encode(registry));tag.putByteArray("Management",NetworkWorkspaceCodec.encode(workspace));tag.putByteArray("PublicCharging",PublicChargingCodec.encode(publicCharging));}
        catch(IOException invalid){throw new IllegalStateException("Cannot encode network access",invalid);}
        return tag;
    }
}
