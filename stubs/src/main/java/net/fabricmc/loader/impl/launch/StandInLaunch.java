// Stand-in for Fabric Loader's game launch: checks that mixins are active, then calls the mods' entrypoints once.
package net.fabricmc.loader.impl.launch;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class StandInLaunch {
    private static EnvType booted;

    private StandInLaunch() {
    }

    /** Boots as a client: "main" entrypoints, then "client" ones. Later calls do nothing. */
    public static synchronized void bootClient() {
        boot(EnvType.CLIENT);
    }

    /** Boots as a dedicated server: "main" entrypoints, then "server" ones. Later calls do nothing. */
    public static synchronized void bootServer() {
        boot(EnvType.SERVER);
    }

    /** The side booted so far, or null. */
    public static synchronized EnvType booted() {
        return booted;
    }

    private static void boot(EnvType side) {
        if (booted != null) {
            if (booted != side) throw new IllegalStateException("Already booted as " + booted + ", cannot boot as " + side);
            return;
        }
        if (!MixinAgent.active()) {
            throw new IllegalStateException("Mixins are not active: start the JVM with -javaagent:<the agent jar> "
                    + "(target/powerworks-<version>-agent.jar, built by mvn process-classes)");
        }
        booted = side;
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setEnvironmentType(side);
        for (ModInitializer initializer : loader.getEntrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }
        if (side == EnvType.CLIENT) {
            for (ClientModInitializer initializer : loader.getEntrypoints("client", ClientModInitializer.class)) {
                initializer.onInitializeClient();
            }
        } else {
            for (DedicatedServerModInitializer initializer : loader.getEntrypoints("server", DedicatedServerModInitializer.class)) {
                initializer.onInitializeServer();
            }
        }
    }
}
