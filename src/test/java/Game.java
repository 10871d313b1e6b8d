import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet in MicroEmulator without a window (system class loader, records in
 * memory), once per test JVM, and presses keys through the game canvas.
 */
final class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the game with the shipped JAD; each "Key: value" given replaces or adds a property. */
    static void start(String... properties) throws Exception {
        Map<String, String> jad = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get("game.jad"), StandardCharsets.ISO_8859_1)) {
            put(jad, line);
        }
        for (String line : properties) {
            put(jad, line);
        }
        StringBuilder text = new StringBuilder();
        jad.forEach((k, v) -> text.append(k).append(": ").append(v).append('\n'));
        Path file = Files.createTempFile("game", ".jad");
        Files.write(file, text.toString().getBytes(StandardCharsets.ISO_8859_1));
        org.microemu.app.Headless.main(new String[] {
            "--appclassloader", "system", "--propertiesjad", file.toString(), "DoomRPG"});
        waitFor("the game canvas", () -> GameScreen.instance != null);
    }

    private static void put(Map<String, String> jad, String line) {
        int colon = line.indexOf(':');
        if (colon > 0) {
            jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    /** Polls until the condition holds, for at most 20 seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a key (a digit character, '*', '#', or a negative device key code) and waits until the game took it. */
    static void key(int code) {
        GameScreen.instance.keyPressed(code);
        waitFor("key " + code + " to be taken", () -> GameScreen.keyQueueSize == 0);
        sleep(30);
    }

    /** Presses each character of the string as a key. */
    static void keys(String codes) {
        for (char c : codes.toCharArray()) {
            key(c);
        }
    }

    /** Waits until play is idle: no step, turn, monster turn, timed event or effect under way. */
    static void idle() {
        waitFor("play to be idle", () -> GameScreen.state == 1 && GameScreen.keyQueueSize == 0
                && GameScreen.currentX == GameScreen.targetX && GameScreen.currentY == GameScreen.targetY
                && GameScreen.currentHeading == GameScreen.targetHeading && !WorldState.gameRunning
                && !WorldState.updatesPending && WorldState.eventTime == 0 && !WorldState.soundsPlaying);
    }

    /** Presses each key in play, each once play is idle. */
    static void play(String codes) {
        for (char c : codes.toCharArray()) {
            idle();
            key(c);
        }
    }

    /** The player's cell. */
    static int cellX() {
        return GameScreen.currentX >> 6;
    }

    static int cellY() {
        return GameScreen.currentY >> 6;
    }
}
