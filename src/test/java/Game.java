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

    /** Polls until the condition holds, for at most 20 seconds or the time given. */
    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + GameScreen.state + ", menu " + GameFlow.menuStep + ")");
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
                && GameScreen.currentHeading == GameScreen.targetHeading && !WorldState.turnRunning
                && !WorldState.updatesPending && WorldState.eventTime == 0 && !WorldState.animsPlaying);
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

    /** Closes the text box the game shows, pressing select until play resumes. */
    static void closeText() {
        waitFor("a text box", () -> GameScreen.state == 5);
        for (int i = 0; i < 20 && GameScreen.state == 5; i++) {
            key('5');
            sleep(100);
        }
        idle();
    }

    /** Whether a HUD message holding the text is queued. */
    static boolean hud(String text) {
        for (int i = 0; i < HudRenderer.messageCount; i++) {
            if (HudRenderer.messageQueue[i].toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Moves the cursor of the open menu to a row and selects it. */
    static void choose(int row) {
        while (GameFlow.cursor > row) {
            key('2');
        }
        while (GameFlow.cursor < row) {
            key('8');
        }
        key('5');
    }

    /** The row of the open menu whose text starts with the given text. */
    static int row(String text) {
        for (int i = 0; i < GameFlow.menuItems.length; i++) {
            if (GameFlow.menuItems[i] != null && GameFlow.menuItems[i].text != null
                    && GameFlow.menuItems[i].text.startsWith(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Turns to a heading: 0 east, 64 north, 128 west, 192 south. */
    static void face(int heading) {
        idle();
        int turn = (heading - GameScreen.targetHeading) & 0xFF;
        play(turn == 64 ? "4" : turn == 192 ? "6" : turn == 128 ? "44" : "");
    }

    /** Walks the shortest way over walkable cells (tile bit 0 clear) to a cell. */
    static void walkTo(int x, int y) {
        idle();
        int[] from = new int[32 * 32];
        java.util.Arrays.fill(from, -1);
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        int start = cellY() * 32 + cellX();
        from[start] = start;
        queue.add(start);
        int[] dx = {1, 0, -1, 0}, dy = {0, -1, 0, 1};
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            for (int d = 0; d < 4; d++) {
                int next = cell + dy[d] * 32 + dx[d];
                if (next >= 0 && next < 1024 && from[next] < 0 && (MapRenderer.tileFlags[next] & 1) == 0) {
                    from[next] = cell;
                    queue.add(next);
                }
            }
        }
        java.util.ArrayList<Integer> path = new java.util.ArrayList<>();
        for (int cell = y * 32 + x; cell != start; cell = from[cell]) {
            if (from[cell] < 0) {
                fail("no way to " + x + "," + y);
            }
            path.add(0, cell);
        }
        for (int cell : path) {
            int d = cell - (cellY() * 32 + cellX());
            face(d == 1 ? 0 : d == -32 ? 64 : d == -1 ? 128 : 192);
            play("2");
            idle();
            if (cellY() * 32 + cellX() != cell) {
                fail("blocked on the way to " + x + "," + y + " at " + cellX() + "," + cellY());
            }
        }
    }
}
