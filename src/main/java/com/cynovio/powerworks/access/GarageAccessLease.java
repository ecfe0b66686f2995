/*
 * Captures an authorization for an actor to act on a network binding and lets callers re-verify it
 * later. capture throws SecurityException unless a world authority is supplied and the actor
 * passes the authorization check. current compares each captured value against freshly supplied
 * ones and then reruns the same check, so a permission change in the registry also invalidates the
 * lease.
 */
package com.cynovio.powerworks.access;

import java.util.Objects;
import java.util.UUID;

public final class GarageAccessLease {
  private final Object worldAuthority; private final NetworkRegistry registry; private final UUID actor;
  private final boolean present; private final NetworkBinding binding;
  private GarageAccessLease(Object worldAuthority,NetworkRegistry registry,UUID actor,boolean present,NetworkBinding binding){
    this.worldAuthority=worldAuthority; this.registry=registry; this.actor=actor; this.present=present; this.binding=binding;
  }
  public static GarageAccessLease capture(Object worldAuthority,NetworkRegistry registry,boolean available,
      UUID actor,boolean actionPresent,NetworkBinding target){
    if(worldAuthority==null||!authorized(registry,available,actor,actionPresent,target)) throw new SecurityException(
        "Powerworks Garage authority unavailable or actor lacks MANAGE");
    return new GarageAccessLease(worldAuthority,registry,actor,actionPresent,target);
  }
  public boolean current(Object actualAuthority,NetworkRegistry actualRegistry,boolean actualAvailable,
      UUID actualActor,boolean actualPresent,NetworkBinding actualTarget){
    // Authority and registry are compared by reference, so an equal but distinct registry instance
    // fails; actor.equals cannot throw here because capture rejected a null actor.
    return worldAuthority==actualAuthority && registry==actualRegistry && actor.equals(actualActor)
        && present==actualPresent && Objects.equals(binding,actualTarget) &&
        authorized(actualRegistry,actualAvailable,actualActor,actualPresent,actualTarget);
  }
  // The nil UUID is never a valid actor; without an action target there must be no binding.
  private static boolean authorized(NetworkRegistry registry,boolean available,UUID actor,boolean present,NetworkBinding binding){
    // With a target present, binding.authorizedNetwork(registry) must be non-null before MANAGE is
    // checked on binding.network() for this actor.
    return registry!=null&&available&&actor!=null&&!actor.equals(new UUID(0L,0L))&&
        (!present?binding==null:binding!=null&&binding.authorizedNetwork(registry)!=null&&
        registry.permits(binding.network(),actor,NetworkPermission.MANAGE));
  }
}
