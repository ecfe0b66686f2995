// Stand-in for Fabric Loader's Mixin bootstrap service: names the service class, nothing to prepare.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandInMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Fabric stand-in";
    }

    @Override
    public String getServiceClassName() {
        return StandInMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
