// Stand-in for Fabric Loader's Knot launch: a Java agent that starts Mixin and applies the mods' mixin configs.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/google/", "org/slf4j/", "org/junit/", "org/opentest4j/", "org/apiguardian/",
            "org/apache/maven/", "org/codehaus/", "net/fabricmc/loader/"};
    private static volatile boolean active;

    private MixinAgent() {
    }

    /** True once the agent has started Mixin in this JVM. */
    public static boolean active() {
        return active;
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException, IOException {
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        System.setProperty("mixin.bootstrapService", StandInMixinBootstrap.class.getName());
        Method instance = MixinService.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Field properties = MixinService.class.getDeclaredField("propertyService");
        properties.setAccessible(true);
        properties.set(instance.invoke(null), new StandInGlobalProperties());
        MixinBootstrap.init();
        for (String config : FabricLoaderImpl.INSTANCE.mixinConfigs()) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        // The first transformation selects and prepares the configs: run one now so a broken config stops the start.
        String self = MixinAgent.class.getName();
        try (InputStream in = MixinAgent.class.getResourceAsStream("MixinAgent.class")) {
            transformer.transformClassBytes(self, self, in.readAllBytes());
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (loader == null || redefined != null || className == null) return null;
                for (String prefix : SKIPPED) {
                    if (className.startsWith(prefix)) return null;
                }
                String name = className.replace('/', '.');
                try {
                    byte[] result;
                    synchronized (transformer) {
                        result = transformer.transformClassBytes(name, name, bytes);
                    }
                    return result == bytes ? null : result;
                } catch (Throwable t) {
                    // The JVM drops exceptions thrown here, so print the failure and hand back an empty class
                    // file: loading the class then fails (as the game would crash) instead of running unmixed.
                    System.err.println("Mixin transformation of " + name + " failed: " + t);
                    t.printStackTrace();
                    return new byte[0];
                }
            }
        });
        active = true;
    }
}
