package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiGrid;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

/** The panel state LeiStateStore saves on quit is read back by the next start of the game. */
class ClientStateTest {

    @Test
    void panelStateSavedOnQuitIsBackOnNextStart() throws Exception {
        TestGame g = new TestGame();
        g.start();
        // Item ids in the hub's default order, to compare what each frame shows.
        List<String> list = LeiGrid.hubDefaultItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList();
        Map<String, int[]> shown = PanelTest.items(g.run("screen inventory", "move 420 230", "frame"));
        int[] first = shown.get(list.get(0));
        // The grid scrolled on, then the panel hidden with O; quitting saves that.
        Map<String, int[]> paged = PanelTest.items(g.run("scroll " + (first[0] + 8) + " " + (first[1] + 8) + " -2", "move 420 230", "frame"));
        assertFalse(paged.containsKey(list.get(0)));
        assertEquals(java.util.Set.of(), PanelTest.items(g.run("key O", "frame")).keySet());
        g.run("quit");

        // The next start is a new game process on the same game folder.
        String next = startAgain(g.dir, "screen inventory", "move 420 230", "frame", "key O", "move 420 230", "frame", "quit");
        // Splitting on the echoed "key O" separates the frame drawn before pressing O from the one
        // after.
        String[] frames = next.split("key O");
        // The panel stays hidden when the inventory opens, as it was left.
        assertTrue(frames[0].contains("frame: InventoryScreen"), next);
        assertEquals(java.util.Set.of(), PanelTest.items(frames[0]).keySet(), next);
        // Shown with O, its grid is where it was scrolled to.
        Map<String, int[]> restored = PanelTest.items(frames[1]);
        assertFalse(restored.containsKey(list.get(0)), next);
        // The same default items are visible, in the same order, as before quitting.
        assertEquals(list.stream().filter(paged::containsKey).toList(), list.stream().filter(restored::containsKey).toList());
    }

    /** Runs the launcher, as TestGame does, in a new JVM on that game folder with those commands; returns what it printed. */
    private static String startAgain(Path gameDir, String... commands) throws IOException, InterruptedException {
        // Same java binary and classpath, so the new process runs the same classes.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        List<String> cmd = new java.util.ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"),
                "-Dlei.gamedir=" + gameDir, NextStart.class.getName()));
        cmd.addAll(List.of(commands));
        // Stdout is read to the end before waitFor, so a full pipe cannot block the child.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test and shows everything the child printed.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** The game started again: one launcher, the commands given as arguments. */
    static final class NextStart {
        public static void main(String[] commands) {
            standin.Launcher l = new standin.Launcher(System.out);
            l.start();
            for (String c : commands) l.run(c);
        }
    }
}
