/*
 * Holds an immutable, expiring preview of migrating a set of devices within a bounded block area
 * to a network. The preview is pinned to the ACL and management revisions seen when it was built.
 * The constructor checks the identities, rejects negative revisions or expiry, and requires 1 to
 * 256 devices that are distinct by reference. requireCurrent is meant to be called before applying
 * the plan. It fails if the plan has expired, either revision has changed, or any device is no
 * longer eligible.
 */
package com.cynovio.powerworks.access;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

public record LegacyMigrationPlan<T>(UUID token,UUID owner,UUID network,long aclRevision,
    long managementRevision,long expires,Area area,List<T> devices){
  public record Area(int minX,int minY,int minZ,int maxX,int maxY,int maxZ){
    /**
     * Extents are computed in long so a span such as Integer.MIN_VALUE to Integer.MAX_VALUE cannot
     * overflow. Comparing y to MAX_BLOCKS/x and z to MAX_BLOCKS/(x*y) bounds the product without
     * multiplying past the limit. For example, 16x16x16 passes, while 16x16x17 fails because 17 >
     * 4096/256 = 16. A maximum below its minimum gives an extent of 0 or less and is rejected.
     */
    public Area{long x=(long)maxX-minX+1,y=(long)maxY-minY+1,z=(long)maxZ-minZ+1;
      if(x<=0||y<=0||z<=0||x>MAX_BLOCKS||y>MAX_BLOCKS/x||z>MAX_BLOCKS/(x*y))throw new IllegalArgumentException("Migration area exceeds 4096 blocks");}
    /**
     * Narrowing to int is lossless because the constructor already bounded the volume to 4096.
     */
    public int volume(){return (int)(((long)maxX-minX+1)*((long)maxY-minY+1)*((long)maxZ-minZ+1));}
    /**
     * Sorting each axis lets callers pass two opposite corners in any order.
     */
    public static Area between(int ax,int ay,int az,int bx,int by,int bz){return new Area(
        Math.min(ax,bx),Math.min(ay,by),Math.min(az,bz),Math.max(ax,bx),Math.max(ay,by),Math.max(az,bz));}
  }
  public static final int MAX_BLOCKS=4096,MAX_DEVICES=256; public static final long LIFETIME=6000;
  public LegacyMigrationPlan{ NetworkPolicy.validIdentity(token);NetworkPolicy.validIdentity(owner);NetworkPolicy.validIdentity(network);
    if(aclRevision<0||managementRevision<0||expires<0)throw new IllegalArgumentException("Invalid migration revision/time");
    Objects.requireNonNull(area);devices=List.copyOf(devices);if(devices.isEmpty()||devices.size()>MAX_DEVICES)throw new IllegalArgumentException("Migration device limit");
    // Duplicates are detected by reference, so distinct but equal device objects are both
    // accepted.
    IdentityHashMap<T,Boolean>seen=new IdentityHashMap<>();for(T device:devices)if(seen.put(device,Boolean.TRUE)!=null)throw new IllegalArgumentException("Duplicate migration device");}
  public void requireCurrent(long now,long acl,long management,Predicate<T>eligible){
    // Expiry is exclusive, so now equal to expires already fails.
    if(now<0||now>=expires||acl!=aclRevision||management!=managementRevision)throw new IllegalStateException("Migration preview expired or authority changed");
    for(T device:devices)if(!eligible.test(device))throw new IllegalStateException("Migration device changed or unloaded");}}
