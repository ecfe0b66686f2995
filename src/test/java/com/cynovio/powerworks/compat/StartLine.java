package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.testing.GameBoot;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Boots the mod (main and client entrypoints) and returns the start line it logs with each integration's status. */
final class StartLine {
    private StartLine() {
    }

    static String boot() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, UTF_8));
        try {
            GameBoot.client();
        } finally {
            System.setErr(err);
            err.print(log.toString(UTF_8));
        }
        return log.toString(UTF_8).lines().filter(line -> line.contains("Powerworks 1.0.0 initialized")).findFirst()
                .orElseThrow();
    }
}
