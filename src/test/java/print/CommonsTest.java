/*
 * JUnit 4 checks of the Commons helpers: command-line flag lookup, file creation and lookup inside
 * a temporary folder, printing a collection to standard output, and concurrent running on the
 * shared pool. The stdout helper swaps System.out for an in-memory buffer while an action runs,
 * and TicketPrintingTest reuses it.
 */
package print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void isArgPresentIgnoresCaseButIsExact() {
        // The match ignores case, so "-A4" counts for "-a4", but "-a4x" shows that a longer flag
        // never counts as a prefix match.
        assertTrue(Commons.isArgPresent("-a4", new String[]{"-p", "dat", "-A4"}));
        assertFalse(Commons.isArgPresent("-a4", new String[]{"-a4x"}));
    }

    @Test
    public void getArgValueRules() {
        // When a flag repeats, the value after the last occurrence wins, even if that occurrence
        // differs in case; a trailing flag with no value gives the default, and a following flag
        // is not taken as a value.
        assertEquals("b", Commons.getArgValue("-p", null, new String[]{"-p", "a", "-P", "b"}));
        assertEquals("def", Commons.getArgValue("-p", "def", new String[]{"-f", "x", "-p"}));
        assertNull(Commons.getArgValue("-p", null, new String[]{"-p", "-a4"}));
    }

    @Test
    public void fileHelpersRefuseExistingAndMissingFiles() throws Exception {
        String path = folder.getRoot() + "/new.txt";
        assertTrue(Commons.createFile(path).exists());
        try {
            Commons.createFile(path);
            fail();
        } catch (IOException expected) {
        }
        try {
            Commons.getFile(folder.getRoot() + "/missing.txt");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /** What the action prints to System.out. */
    static String stdout(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes every println land in the buffer at once, and the finally block restores
        // System.out even when the action throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void printListsCollectionElements() {
        // %n expands to the platform line separator, so the expected text matches on any OS.
        assertEquals(String.format("collection: %na%nb%n"), stdout(() -> Commons.print(Arrays.asList("a", "b"))));
    }

    @Test
    public void poolRunsTasksAtOnce() throws Exception {
        // The two parties meet only if both tasks run at the same time; if the pool ran them one
        // after another, the first would time out after 10 seconds and get() would throw.
        CyclicBarrier barrier = new CyclicBarrier(2);
        Runnable task = () -> {
            try {
                barrier.await(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        Future<?> first = Commons.pool.submit(task);
        Future<?> second = Commons.pool.submit(task);
        first.get();
        second.get();
    }
}
