// Stand-in for Fabric Loader's game launch: checks that mixins are active, then calls the mods' entrypoints once.
package net.fabricmc.loader.impl.launch;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class StandInLaunch {
    private static boolean booted;

    private StandInLaunch() {
    }

    /** Boots as a client: "main" entrypoints, then "client" ones. Later calls do nothing. */
    public static synchronized void bootClient() {
        if (booted) return;
        if (!MixinAgent.active()) {
            throw new IllegalStateException("Mixins are not active: start the JVM with -javaagent:<the agent jar> "
                    + "(target/powerworks-<version>-agent.jar, built by mvn process-classes)");
        }
        booted = true;
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        for (ModInitializer initializer : loader.getEntrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }
        for (ClientModInitializer initializer : loader.getEntrypoints("client", ClientModInitializer.class)) {
            initializer.onInitializeClient();
        }
    }
}
