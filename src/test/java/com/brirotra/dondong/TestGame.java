package com.brirotra.dondong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import standin.Launcher;

/** Starts the launcher in this JVM on a temporary game folder and captures what it prints. */
final class TestGame {
    final Path dir;
    final Launcher launcher;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    TestGame() {
        try {
            dir = Files.createTempDirectory("lei-game");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("lei.gamedir", dir.toString());
        launcher = new Launcher(new PrintStream(buf, true, StandardCharsets.UTF_8));
    }

    Path world() { return dir.resolve("saves/world"); }

    /** Runs the commands and returns what the launcher printed for them. */
    String run(String... commands) {
        buf.reset();
        for (String c : commands) launcher.run(c);
        return buf.toString(StandardCharsets.UTF_8);
    }

    String start() {
        buf.reset();
        launcher.start();
        return buf.toString(StandardCharsets.UTF_8);
    }
}
