/*
 * Runs SignalGenerator on small instruction programs and checks the WAVE it writes sample by
 * sample: FSK from a binary file, format settings, pulse widths, post-processing, a failing
 * program, cancelling, and a paused preview. All output goes to o.wav in a fresh temporary
 * directory. A recording Sync collects the end codes, and the wave helper expects exactly one end
 * code 0 and clears the list. channel decodes one channel of a 16-bit file after its 44-byte
 * header.
 */
package zenvavel.generator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.WorkSynchronizer;
import zenvavel.plugin.BinaryFilePlugin;
import zenvavel.project.ProjectItem;

class SignalGeneratorTest {

    @TempDir
    Path dir;

    /** Records the end codes and pauses; cancels the work when it starts if asked to. */
    static class Sync implements WorkSynchronizer {
        /**
         * End codes from terminateWork, in order; it is synchronized because the preview test runs
         * the generator on another thread.
         */
        final List<Integer> ends = new ArrayList<>();
        /**
         * Released on the first pause, so the preview test can wait for it.
         */
        final CountDownLatch paused = new CountDownLatch(1);
        boolean cancelAtStart;
        public void initializeWork(WorkSource s, boolean preview) { }
        /**
         * Cancels with code 2 when the main loop is signalled, which is the end code the cancel
         * test expects.
         */
        public void signalMainLoop(WorkSource s) { if (cancelAtStart) s.cancelOperation(2); }
        public synchronized void terminateWork(WorkSource s, int endType) { ends.add(endType); }
        public void pauseWork(WorkSource s) { paused.countDown(); }
        public void updateDisplay() { }
        public void SetWorkOutputFile(WorkSource s, String f) { }
        public void setItemTime(WorkSource s, String t) { }
        public void setTotalTime(WorkSource s, String t) { }
        public void dereferenceWork(WorkSource s) { }
    }

    /** 44100 Hz, 16-bit mono, full amplitude, square, no silences, no command. */
    private static SignalGeneratorConfig cfg() {
        SignalGeneratorConfig c = new SignalGeneratorConfig();
        c.amplitude = 100;
        c.bitsPerSample = 16;
        c.numChannels = 1;
        c.sampleRate = 44100;
        c.postProcessingString = "";
        return c;
    }

    private final Sync sync = new Sync();

    /**
     * Each run writes dir/o.wav, with no status display.
     */
    private SignalGenerator generator(int[] instr, SignalGeneratorConfig c, boolean post, boolean preview) {
        return new SignalGenerator(new ProjectItem("in.xex", "x", null), dir.resolve("o.wav").toString(), instr,
                post, 0, false, preview, c, sync, null);
    }

    private byte[] wave(int[] instr, SignalGeneratorConfig c) throws Exception {
        generator(instr, c, false, false).run();
        // Exactly one end code, 0, is expected; clearing the list lets the next call in the same
        // test start empty.
        assertEquals(List.of(0), sync.ends);
        sync.ends.clear();
        return Files.readAllBytes(dir.resolve("o.wav"));
    }

    /** One channel of a 16-bit WAVE. */
    private static int[] channel(byte[] w, int channels, int ch) {
        // Skips the 44-byte header; frames hold one little-endian short per channel, and only
        // channel ch is kept. Example: in stereo each frame takes 4 bytes and ch 1 is the second
        // short.
        ByteBuffer b = ByteBuffer.wrap(w, 44, w.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        int[] s = new int[(w.length - 44) / 2 / channels];
        for (int i = 0; i < s.length; i++) {
            for (int c = 0; c < channels; c++) {
                short v = b.getShort();
                if (c == ch) s[i] = v;
            }
        }
        return s;
    }

    /**
     * Counts sign changes between neighbouring samples from (int) from + 1 up to (int) to.
     */
    private static int crossings(int[] s, double from, double to) {
        int n = 0;
        for (int i = (int) from + 1; i < (int) to; i++) if ((s[i - 1] < 0) != (s[i] < 0)) n++;
        return n;
    }

    @Test
    void binaryFileBecomesFskAtTheRightLengthWithSilencesAroundIt() throws Exception {
        byte[] data = new byte[200];
        // Bytes i + 0x0F, so the file is not all zero.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i + 0x0F);
        Files.write(dir.resolve("in.xex"), data);
        int[] instr = new BinaryFilePlugin().convertItem(new ProjectItem(dir.resolve("in.xex").toString(), "", null),
                44100).getInstructions();
        SignalGeneratorConfig c = cfg();
        c.waveForm = -1;
        c.initialSilence = 10;
        c.terminalSilence = 1;
        SignalGenerator g = generator(instr, c, false, false);
        g.run();
        // 1 s, a 20 s leader and two 250 ms gaps, three records of 132 bytes at 600 baud, 1 s
        long frames = 44100 + 904050 + 3 * 132 * 735 + 44100;
        assertEquals(frames, g.getNumberOfSamples());
        int[] s = channel(Files.readAllBytes(dir.resolve("o.wav")), 1, 0);
        assertEquals(frames, s.length);
        for (int i = 0; i < 44100; i++) assertTrue(s[i] == 0 && s[s.length - 1 - i] == 0);
        // Counts over the 882000 samples (20 s) after the first second of silence.
        assertEquals(5327, crossings(s, 44100, 926100) / 40.0, 2);
        // Each bit of the first four bytes, read from its tone: start 0, eight bits LSB first, stop 1
        int[] expected = {0x55, 0x55, 0xFC, 0x0F};
        for (int k = 0; k < 4; k++) {
            int bits = 0;
            for (int j = 0; j < 10; j++) {
                // Bit j of byte k starts at 926100 + k × 735 + j × 73.5, where 926100 = 44100 +
                // 882000.
                double at = 926100 + k * 735 + j * 73.5;
                // More than 15 sign changes in one bit window count as a 1, stored at bit j.
                if (crossings(s, at, at + 73.5) > 15) bits |= 1 << j;
            }
            // The start bit 0 is at bit 0, the data is shifted left by one and the stop bit is
            // 0x200. Example: 0x55 gives 0xAA | 0x200 = 0x2AA.
            assertEquals(expected[k] << 1 | 0x200, bits);
        }
    }

    @Test
    void settingsOfTheWaveOutputChangeTheFile() throws Exception {
        // In the layout TapeImagePlugin builds: a data instruction with 10 and length 1, one zero
        // byte, then the end code 7.
        int[] instr = {19, 10, 1, 0, 7};
        SignalGeneratorConfig c = cfg();
        c.bitsPerSample = 8;
        c.amplitude = 50;
        // 1 tenth of a second is 4410 samples at 44100 Hz, so w[44 + 4410] is the first sample
        // after the silence.
        c.initialSilence = 1;
        byte[] w = wave(instr, c);
        ByteBuffer h = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        // Standard WAVE header offsets: 22 is the channel count, 24 the sample rate, 34 the bits
        // per sample and 40 the data size.
        assertEquals(1, h.getShort(22));
        assertEquals(44100, h.getInt(24));
        assertEquals(8, h.getShort(34));
        assertEquals(w.length - 44, h.getInt(40));
        // Unsigned: silence is 128 and the square is 128 +- 64
        assertEquals(128, w[44] & 0xFF);
        // Amplitude 50% of the 8-bit half range 128 gives ±64, so the high level is 128 + 64 =
        // 192.
        assertEquals(192, w[44 + 4410] & 0xFF);
        c.signedSamples = true;
        w = wave(instr, c);
        assertEquals(0, w[44]);
        assertEquals(64, w[44 + 4410]);
        c.bitsPerSample = 16;
        c.numChannels = 2;
        c.rightChannelOnly = true;
        w = wave(instr, c);
        assertEquals(2, ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN).getShort(22));
        // With rightChannelOnly set, the left channel is all zero and the right channel carries
        // the signal at 50% of 32768, which is 16384.
        assertArrayEquals(new int[(w.length - 44) / 4], channel(w, 2, 0));
        int[] right = channel(w, 2, 1);
        assertEquals(16384, right[4410]);
        c.rightChannelOnly = false;
        // Without rightChannelOnly, the left channel carries the same signal the right one had.
        assertArrayEquals(right, channel(wave(instr, c), 2, 0));
        // A sine and the harmonic squares reach the same peak as the square, by other values
        for (int form : new int[] {1, 3, 5, 7}) {
            c.waveForm = form;
            int[] s = channel(wave(instr, c), 2, 1);
            assertEquals(16384, java.util.Arrays.stream(s).max().getAsInt(), 200);
            // At least one of three samples after the start stays below the flat top of 16384,
            // which tells these forms apart from the square.
            assertTrue(s[4410] < 16000 || s[4411] < 16000 || s[4412] < 16000);
        }
    }

    @Test
    void pulsesHaveTheSetupWidthsPolarityBitOrderRateAndPendingSilence() throws Exception {
        int[] instr = {11, 20, 10, 6, 8, 4, 1, 0, 0, 0, // pilot 20, long 10, short 6, sync 8, high first
            10, 5, 10, 2, 12, // 200 ms replaces 500 ms, plus 50 ms
            4, 3, 9, 3, 1, 0x01, // three pilot pulses, a sync pulse, a byte LSB first
            14, 0, 1, 0, 22050, 16, 1, 2, 4, 0x80, // low first, MSB first, widths at half the rate
            17, 0, 3, 5, 6, 7, 7};
        int[] s = channel(wave(instr, cfg()), 1, 0);
        // 11025 samples are 250 ms at 44100 Hz, the 200 ms plus 50 ms of silence before the
        // pulses.
        for (int i = 0; i < 11025; i++) assertEquals(0, s[i]);
        List<Integer> runs = new ArrayList<>();
        // n counts the length of the current run and restarts after each change of value, so
        // adjacent pulse halves at the same level form one run.
        for (int i = 11025, n = 1; i < s.length; i++, n++) {
            // Every sample after the silence must sit at full amplitude, high or low.
            assertEquals(32767, Math.abs(s[i]));
            if (i + 1 == s.length || s[i + 1] != s[i]) {
                // A high run is stored as a positive length and a low run as a negative one.
                runs.add(s[i] > 0 ? n : -n);
                n = 0;
            }
        }
        List<Integer> expected = new ArrayList<>(List.of(10, -10, 10, -10, 10, -10, 4, -4, 5, -5));
        for (int i = 0; i < 7; i++) expected.addAll(List.of(3, -3));
        expected.set(expected.size() - 1, -7);
        expected.add(4);
        for (int i = 0; i < 7; i++) expected.addAll(List.of(-2, 2));
        expected.addAll(List.of(-10, 12, -14));
        assertEquals(expected, runs);
    }

    @Test
    void postProcessingCommandRunsOnTheFile() throws Exception {
        SignalGeneratorConfig c = cfg();
        c.postProcessingString = "cp %OD%/%OFNE% %OD%/%OFN%.copy";
        // With post set to true, the command copies o.wav to o.copy, since %OFN% is the name
        // without its extension.
        generator(new int[] {19, 0, 1, 0}, c, true, false).run();
        assertArrayEquals(Files.readAllBytes(dir.resolve("o.wav")), Files.readAllBytes(dir.resolve("o.copy")));
    }

    @Test
    void programRunningPastItsEndFails() {
        // In the data layout this declares 5 bytes but only 1 follows, so the run must end with
        // code 1 and an error message.
        SignalGenerator g = generator(new int[] {19, 0, 5, 1}, cfg(), false, false);
        g.run();
        assertEquals(List.of(1), sync.ends);
        assertNotNull(g.getErrorMessage());
    }

    @Test
    void cancelStopsTheRendering() {
        sync.cancelAtStart = true;
        // Cancelling at the start ends the run with code 2 and no error message, before one second
        // of samples is written.
        SignalGenerator g = generator(new int[] {19, 60000, 0, 7}, cfg(), false, false);
        g.run();
        assertEquals(List.of(2), sync.ends);
        assertNull(g.getErrorMessage());
        assertTrue(g.getNumberOfSamples() < 44100);
    }

    @Test
    void previewPlaysThroughTheSoundOutputAndPausesAt22UntilUnPause() throws Exception {
        Path out = dir.resolve("played.raw");
        // The preview's sound output goes to this file, whose size is checked below.
        System.setProperty("zenvavel.sound.out", out.toString());
        // Two data instructions with a 22 between them make the preview pause halfway.
        SignalGenerator g = generator(new int[] {19, 0, 1, 0x55, 22, 19, 0, 1, 0xAA, 7}, cfg(), false, true);
        Thread t = new Thread(g);
        t.start();
        assertTrue(sync.paused.await(10, TimeUnit.SECONDS));
        // Still alive 300 ms after pausing, with no end code, so it waits for unPause.
        Thread.sleep(300);
        assertTrue(t.isAlive());
        assertEquals(List.of(), sync.ends);
        assertEquals(1470, Files.size(out));
        g.unPause();
        t.join(10000);
        assertEquals(List.of(0), sync.ends);
        // The second part writes as many bytes as the first, 1470 each.
        assertEquals(2940, Files.size(out));
        // A preview writes no wave file.
        assertFalse(Files.exists(dir.resolve("o.wav")));
    }
}
