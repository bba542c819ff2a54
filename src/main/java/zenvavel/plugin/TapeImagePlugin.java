/*
 * Reads a tape image (.cas) and turns each chunk back into the instruction that writes it:
 * FUJI 21, baud 18, data 19, fsk 20, pwms 14, pwmc 15, pwmd 16 and pwml 17; the program ends with
 * 7. Each chunk has an 8-byte header: four letters, length and aux as 16-bit values, low byte
 * first.
 */
package zenvavel.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import zenvavel.project.ProjectItem;

/**
 * Turns the tape image into one flat list of ints and returns it as an int[] in a ConversionCrate;
 * the helpers below only append to that list.
 */
public class TapeImagePlugin implements Plugin {

    @Override
    public ConversionCrate convertItem(ProjectItem item, int sampleRate) throws Exception {
        // The whole file is read into memory at once, so the walk below works on one array with
        // absolute offsets.
        byte[] d = Files.readAllBytes(Paths.get(item.getInFile()));
        // ISO-8859-1 maps each byte to exactly one char, so four bytes always compare against the
        // four letters.
        if (d.length < 8 || !new String(d, 0, 4, "ISO-8859-1").equals("FUJI")) {
            throw new IOException("Not a tape image (no FUJI chunk at the start): " + item.getInFile());
        }
        ArrayList<Integer> out = new ArrayList<Integer>();
        int pos = 0;
        while (pos < d.length) {
            // Both the header and the declared data must fit before anything is read; the length
            // is read only when the header fits. Example: a 20-byte file with a chunk at offset 8
            // whose length word is 10 needs 8 + 8 + 10 = 26 bytes, so it throws.
            if (pos + 8 > d.length || pos + 8 + word(d, pos + 4) > d.length) {
                throw new IOException("Damaged tape image: the chunk at offset " + pos + " runs past the end");
            }
            String id = new String(d, pos, 4, "ISO-8859-1");
            int len = word(d, pos + 4);
            int aux = word(d, pos + 6);
            int p = pos + 8;
            // Unknown chunk ids reach the default case, add nothing and are skipped by their
            // length.
            switch (id) {
                case "FUJI":
                    add(out, 21, len);
                    addBytes(out, d, p, len);
                    break;
                case "baud":
                    add(out, 18, aux);
                    break;
                case "data":
                    add(out, 19, aux, len);
                    addBytes(out, d, p, len);
                    break;
                case "fsk ":
                    // Data is read as 16-bit values, len / 2 of them; an odd last byte is not read
                    // but is still skipped when pos advances.
                    add(out, 20, aux, len / 2);
                    for (int i = 0; i < len / 2; i++) {
                        out.add(word(d, p + 2 * i));
                    }
                    break;
                case "pwms":
                    // The first value is 1 only when the low two bits of aux equal 2, and the
                    // second is bit 2 of aux. Example: aux 6 gives 1 and 1. With fewer than 2 data
                    // bytes, the last value is 0.
                    add(out, 14, (aux & 3) == 2 ? 1 : 0, (aux >> 2) & 1, 0, len >= 2 ? word(d, p) : 0);
                    break;
                case "pwmc":
                    add(out, 15, aux, len / 3);
                    // Each entry is 3 bytes, one byte and then a word, so len / 3 entries are
                    // read.
                    for (int i = 0; i < len / 3; i++) {
                        add(out, d[p + 3 * i] & 0xFF, word(d, p + 3 * i + 1));
                    }
                    break;
                case "pwmd":
                    // aux is split into its low and high byte. Example: aux 0x0203 gives 3 and
                    // then 2.
                    add(out, 16, len, aux & 0xFF, aux >> 8);
                    addBytes(out, d, p, len);
                    break;
                case "pwml":
                    add(out, 17, aux, len / 2);
                    for (int i = 0; i < len / 2; i++) {
                        out.add(word(d, p + 2 * i));
                    }
                    break;
                default:
                    break;
            }
            // Moves past the header and all len data bytes, whatever the case above read.
            pos = p + len;
        }
        out.add(7);
        return new ConversionCrate(out.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Reads an unsigned 16-bit value, low byte first. Example: bytes 0x34 and 0x12 give 0x1234
     * (4660). The 0xFF masks keep bytes of 0x80 and up from turning negative.
     */
    private static int word(byte[] d, int p) {
        return (d[p] & 0xFF) | ((d[p + 1] & 0xFF) << 8);
    }

    private static void add(ArrayList<Integer> out, int... values) {
        for (int v : values) {
            out.add(v);
        }
    }

    /**
     * Each byte is masked to 0..255 before it is added.
     */
    private static void addBytes(ArrayList<Integer> out, byte[] d, int p, int len) {
        for (int i = 0; i < len; i++) {
            out.add(d[p + i] & 0xFF);
        }
    }
}
