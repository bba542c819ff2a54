/*
 * Runs the command-line tool through GenCas.run on a 300-byte .xex in a shared temporary directory
 * and checks the exit codes and the files written. The tests cover making a tape image, appending
 * to it, making a wave, a post-processing command, a dry run, keeping the input's extension, and
 * exit code 1 for a missing or unsupported input and 2 for bad options.
 */
package zenvavel.gencas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenCasTest {

    @TempDir
    static Path dir;

    static Path xex;

    @BeforeAll
    static void setUp() throws Exception {
        // Keeps any preferences the tool reads or writes inside the temporary directory.
        System.setProperty("user.home", dir.toString());
        xex = dir.resolve("prog.xex");
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(xex, data);
    }

    /**
     * Compares every 4-byte window, at every offset, with the tag and counts the matches.
     */
    private static int count(byte[] b, String tag) {
        int n = 0;
        for (int i = 0; i + 4 <= b.length; i++) {
            if (new String(b, i, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals(tag)) {
                n++;
            }
        }
        return n;
    }

    @Test
    void makesTapeImageAppendsWithoutSecondFujiAndMakesWave() throws Exception {
        Path cas = dir.resolve("prog.cas");
        // Without -o the output is prog.cas, next to the input.
        assertEquals(0, GenCas.run(new String[] {xex.toString()}));
        byte[] first = Files.readAllBytes(cas);
        assertEquals(1, count(first, "FUJI"));
        int records = count(first, "data");
        assertEquals(4, records);

        // Appending with -a onto the same file adds the data records again but no second FUJI
        // chunk.
        assertEquals(0, GenCas.run(new String[] {"-a", "-o", cas.toString(), xex.toString()}));
        byte[] both = Files.readAllBytes(cas);
        assertEquals(1, count(both, "FUJI"));
        assertEquals(2 * records, count(both, "data"));

        assertEquals(0, GenCas.run(new String[] {"-w", xex.toString()}));
        byte[] wav = Files.readAllBytes(dir.resolve("prog.wav"));
        assertEquals("RIFF", new String(wav, 0, 4, "ISO-8859-1"));
        assertTrue(wav.length > 44100);
    }

    @Test
    void postProcessingCommandRunsOnTheOutputAndDryRunWritesNothing() throws Exception {
        Path out = dir.resolve("pp.cas");
        // cp copies the output to copy.cas, and equal bytes show that %OD%/%OFNE% named the
        // finished output file.
        assertEquals(0, GenCas.run(new String[] {"-o", out.toString(), "-p", "cp %OD%/%OFNE% %OD%/copy.cas", xex.toString()}));
        assertArrayEquals(Files.readAllBytes(out), Files.readAllBytes(dir.resolve("copy.cas")));

        Path dry = dir.resolve("dry.cas");
        assertEquals(0, GenCas.run(new String[] {"-d", "-o", dry.toString(), xex.toString()}));
        // With -d nothing is written.
        assertFalse(Files.exists(dry));
    }

    @Test
    void keepingTheExtensionLeavesTheInputUnchanged() throws Exception {
        byte[] before = Files.readAllBytes(xex);
        assertEquals(0, GenCas.run(new String[] {"-k", xex.toString()}));
        assertArrayEquals(before, Files.readAllBytes(xex));
        // With -k the output keeps the input's name minus its extension, "prog", and the input
        // stays unchanged.
        assertTrue(Files.exists(dir.resolve("prog")));
    }

    @Test
    void wrongCallsExitNonZero() {
        // Exit code 1 is given for a missing input and for .txt, which has no plugin; 2 is given
        // for an unknown option and for -o with no value.
        assertEquals(1, GenCas.run(new String[] {dir.resolve("missing.xex").toString()}));
        assertEquals(2, GenCas.run(new String[] {"-x", xex.toString()}));
        assertEquals(2, GenCas.run(new String[] {"-o"}));
        assertEquals(1, GenCas.run(new String[] {dir.resolve("notes.txt").toString()}));
    }
}
