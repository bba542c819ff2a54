/*
 * Turns a binary file (.xex, .com, .obj) into standard cassette records at 600 baud: a data chunk
 * per 132-byte record (two sync bytes, control byte, 128 data bytes, checksum), a long leader
 * before the first record and short gaps after it, closed by an end-of-file record.
 */
package zenvavel.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import zenvavel.project.ProjectItem;

public class BinaryFilePlugin implements Plugin {

    static final int LEADER_MILIS = 20000;
    static final int GAP_MILIS = 250;

    @Override
    public ConversionCrate convertItem(ProjectItem item, int sampleRate) throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(item.getInFile()));
        if (data.length == 0) {
            throw new IOException("The file is empty: " + item.getInFile());
        }
        ArrayList<Integer> out = new ArrayList<Integer>();
        out.add(18);
        out.add(600);
        // One record per 128 bytes, then the end-of-file record
        for (int pos = 0; pos <= data.length; pos += 128) {
            int n = Math.min(128, data.length - pos);
            int[] rec = new int[132];
            rec[0] = 0x55;
            rec[1] = 0x55;
            rec[2] = n == 128 ? 0xFC : (pos == data.length ? 0xFE : 0xFA);
            for (int i = 0; i < n; i++) {
                rec[3 + i] = data[pos + i] & 0xFF;
            }
            if (rec[2] == 0xFA) {
                rec[130] = n;
            }
            int sum = 0;
            for (int i = 0; i < 131; i++) {
                sum += rec[i];
                if (sum > 255) {
                    sum = (sum & 255) + 1;
                }
            }
            rec[131] = sum;
            out.add(19);
            out.add(pos == 0 ? LEADER_MILIS : GAP_MILIS);
            out.add(132);
            for (int b : rec) {
                out.add(b);
            }
            if (n < 128 && rec[2] == 0xFA) {
                pos = data.length - 128; // the next record is the end-of-file record
            }
        }
        out.add(7);
        return new ConversionCrate(out.stream().mapToInt(Integer::intValue).toArray());
    }
}
