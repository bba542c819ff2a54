/*
 * Tests the file plugins by turning binary files into instruction programs, writing those programs
 * as .cas tape images through TapeImageGenerator, and turning the images back into instructions.
 * The helpers form one pipeline: convert picks a plugin by file name and returns its instructions,
 * tapeImage renders them and reads back the .cas file, and records splits an instruction program
 * into its data chunks. Each test works inside its own temporary directory, and the generated
 * image lands beside the input file.
 */
package zenvavel.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.generator.TapeImageGenerator;
import zenvavel.project.ProjectItem;

class PluginsTest {

    @TempDir
    Path dir;

    private final PluginManager pm = new PluginManager();

    private int[] convert(Path f) throws Exception {
        String n = f.toString();
        return pm.getPlugin(PluginManager.getPluginClassForFile(n)).convertItem(new ProjectItem(n, n, null), 44100)
                .getInstructions();
    }

    /** Writes the tape image of the file through TapeImageGenerator, as the program does. */
    private byte[] tapeImage(Path in, int[] instr) throws Exception {
        String n = in.toString();
        // The output name is the input's file name with its last extension replaced by .cas, so a
        // .xex input and its own .cas image share one file in the directory.
        new TapeImageGenerator(instr, new ProjectItem(n, n, null), true, false, false, 44100, false, "", true, false).run();
        return Files.readAllBytes(dir.resolve(in.getFileName().toString().replaceAll("\\.[^.]*$", "") + ".cas"));
    }

    /** The data chunks of an instruction program: each record's control byte and checksum. */
    private static ArrayList<int[]> records(int[] instr) {
        ArrayList<int[]> r = new ArrayList<int[]>();
        assertEquals(18, instr[0]);
        assertEquals(600, instr[1]);
        int pc = 2;
        while (instr[pc] == 19) {
            // Each chunk is opcode 19, one word the loop skips, a length, then that many record
            // bytes; the program must end with opcode 7.
            int len = instr[pc + 2];
            int[] rec = new int[len];
            System.arraycopy(instr, pc + 3, rec, 0, len);
            r.add(rec);
            pc += 3 + len;
        }
        assertEquals(7, instr[pc]);
        return r;
    }

    @Test
    void binaryFileBecomesTapeImageAndTheTapeImageConvertsBackToTheSameChunks() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        Path xex = Files.write(dir.resolve("game.xex"), data);
        // 300 bytes fill two 128-byte records and part of a third, and the end-of-file record
        // makes four.
        byte[] cas = tapeImage(xex, convert(xex));
        // FUJI, baud 600, four 132-byte data records
        assertEquals(8 + 8 + 4 * (8 + 132), cas.length);
        assertEquals("FUJI", new String(cas, 0, 4, "ISO-8859-1"));
        assertEquals("baud", new String(cas, 8, 4, "ISO-8859-1"));
        assertEquals(600, (cas[14] & 0xFF) | (cas[15] & 0xFF) << 8);

        Path image = dir.resolve("game.cas");
        // Converting game.cas and rendering it again overwrites the same file, so it must come out
        // byte for byte equal.
        assertArrayEquals(cas, tapeImage(image, convert(image)));
    }

    @Test
    void recordsFollowTheStandardCassetteLayout() throws Exception {
        byte[] data = new byte[200];
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0x02;
        ArrayList<int[]> r = records(convert(Files.write(dir.resolve("a.com"), data)));
        assertEquals(3, r.size());
        // Record layout: two 0x55 bytes, a control byte at index 2, 128 data bytes at 3 to 130,
        // and a checksum at 131.
        assertEquals(0xFC, r.get(0)[2]);
        assertEquals(0xFA, r.get(1)[2]);
        // 200 bytes leave 72 for the partial record, whose count sits in the last data byte.
        assertEquals(72, r.get(1)[130]);
        assertEquals(0xFE, r.get(2)[2]);
        // 0x55 + 0x55 + 0xFC + 0xFF + 0x02, each carry out of the byte added back: 0xA9
        assertEquals(0xA9, r.get(0)[131]);
        // A file of whole records ends with the end-of-file record and no partial one
        r = records(convert(Files.write(dir.resolve("b.obj"), new byte[256])));
        // 256 bytes make exactly two full records plus the end-of-file record.
        assertEquals(3, r.size());
        assertEquals(0xFC, r.get(1)[2]);
        assertEquals(0xFE, r.get(2)[2]);
    }

    @Test
    void pulseAndFskChunksConvertBackToTheirInstructions() throws Exception {
        int[] instr = {21, 2, 65, 66, 14, 1, 1, 0, 22050, 15, 300, 2, 20, 1000, 30, 4000, 16, 3, 10, 20, 1, 2, 3,
            17, 500, 2, 33, 44, 20, 250, 3, 1200, 800, 1200, 17, 700, 0, 7};
        // The .xex path only names the output; the instructions are rendered directly and must
        // survive the trip back unchanged.
        tapeImage(dir.resolve("pulses.xex"), instr);
        assertArrayEquals(instr, convert(dir.resolve("pulses.cas")));
    }

    @Test
    void damagedOrEmptyFilesAreReported() throws Exception {
        Exception e = assertThrows(Exception.class, () -> convert(Files.write(dir.resolve("x.cas"), "data1234".getBytes())));
        assertTrue(e.getMessage().contains("no FUJI"));
        // The data chunk claims 10 bytes, but only 2 follow.
        byte[] cut = {'F', 'U', 'J', 'I', 0, 0, 0, 0, 'd', 'a', 't', 'a', 10, 0, 0, 0, 1, 2};
        e = assertThrows(Exception.class, () -> convert(Files.write(dir.resolve("y.cas"), cut)));
        assertTrue(e.getMessage().contains("runs past the end"));
        e = assertThrows(Exception.class, () -> convert(Files.write(dir.resolve("z.xex"), new byte[0])));
        assertTrue(e.getMessage().contains("empty"));
        assertNull(PluginManager.getPluginClassForFile("notes.txt"));
    }
}
