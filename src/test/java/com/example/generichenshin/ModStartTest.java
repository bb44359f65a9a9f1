/*
 * Starts a game in a temporary directory while capturing standard error, then checks the start
 * message in the log and that status reports the logged-in player Dev.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class ModStartTest {
    @Test
    void modStartsAndPlayerLogsIn(@TempDir Path dir) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped only around Game.start and restored in finally, so the stream is
        // put back even when the start throws.
        System.setErr(new PrintStream(log, true));
        Game g;
        try {
            g = Game.start(dir);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Generic Henshin starting"), log.toString());
        assertTrue(g.run("status").get(0).startsWith("player Dev id="));
    }
}
