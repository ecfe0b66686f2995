// Stand-in for Minecraft's ParticleType (particles are inert).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
