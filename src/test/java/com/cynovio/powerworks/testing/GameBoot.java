package com.cynovio.powerworks.testing;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.StandInLaunch;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Starts the mod once per JVM on the host stand-in, the way the game does: the mixins are already applied by the
 * agent (surefire's argLine), then Fabric's "main" entrypoints run, then the "client" ones. Use it with
 * {@code @ExtendWith(GameBoot.class)} or call {@link #client()} from {@code @BeforeAll}.
 *
 * <p>A test class tagged {@code @Tag("isolated")} runs in a JVM of its own and may choose the other mods that are
 * present before it boots, e.g. {@code GameBoot.mods("+momentum")} or
 * {@code GameBoot.versions("automobility=0.4.0")}.
 */
public final class GameBoot implements BeforeAllCallback {
    /** Main and client entrypoints (the usual start, a client playing on its own server). */
    public static void client() {
        StandInLaunch.bootClient();
    }

    /** Boots as {@link #client()} does and returns the line the mod logs at its start. */
    public static String startLine() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, UTF_8));
        try {
            client();
        } finally {
            System.setErr(err);
            err.print(log.toString(UTF_8));
        }
        return log.toString(UTF_8).lines().filter(line -> line.contains("powerworks - Powerworks ")).findFirst().orElseThrow();
    }

    /** Adds ("+id") or leaves out ("-id") stand-in mods, comma separated; call before booting. */
    public static void mods(String mods) {
        System.setProperty(FabricLoaderImpl.MODS_PROPERTY, mods);
        FabricLoaderImpl.INSTANCE.reload();
    }

    /** Overrides the versions mods claim ("id=version", comma separated); call before booting. */
    public static void versions(String versions) {
        System.setProperty(FabricLoaderImpl.VERSIONS_PROPERTY, versions);
        FabricLoaderImpl.INSTANCE.reload();
    }

    @Override
    public void beforeAll(ExtensionContext context) {
        client();
    }
}
