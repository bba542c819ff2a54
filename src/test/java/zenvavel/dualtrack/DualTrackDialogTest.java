/*
 * Runs dual track jobs through the dialog, as a user would, with a small .xex as the data track:
 * a stereo .wav audio track, a .sap track rendered by stubs/asapconv, and an offset with no room
 * left for the audio, and a cancelled run. Needs a display (xvfb-run -a) and sox.
 */
package zenvavel.dualtrack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvavel.DummyStatusDisplay;
import zenvavel.gencas.CLIWorkSynchronizer;
import zenvavel.generator.SignalGenerator;
import zenvavel.generator.SignalGeneratorConfig;
import zenvavel.output.WaveOutput;
import zenvavel.plugin.BinaryFilePlugin;
import zenvavel.project.ProjectItem;

class DualTrackDialogTest {

    /**
     * Static, so every test shares one directory and the game.xex made once in makeItem.
     */
    @TempDir
    static Path dir;
    static ProjectItem item;

    @BeforeAll
    static void makeItem() throws Exception {
        System.setProperty("user.home", dir.toString());
        byte[] xex = new byte[300];
        for (int i = 0; i < xex.length; i++) {
            // i * 7 wraps when cast to byte, giving a fixed, repeating pattern of 300 bytes.
            xex[i] = (byte) (i * 7);
        }
        String in = dir.resolve("game.xex").toString();
        Files.write(Path.of(in), xex);
        // The output takes the input's name, so the dual track is written to game.wav.
        item = new ProjectItem(in, in, BinaryFilePlugin.class.getName());
    }

    /**
     * Creates the dual track through the dialog and returns the messages once the job has ended.
     */
    static String run(String audio, int offset) throws Exception {
        // One-element arrays let the lambdas that run on the event thread hand the dialog and its
        // state back to the test thread.
        DualTrackDialog[] d = new DualTrackDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new DualTrackDialog(null, item);
            d[0].txtAudioTrack.setText(audio);
            d[0].spnOffset.setValue(offset);
            d[0].btnCreate.doClick();
        });
        String[] text = new String[1];
        boolean[] enabled = new boolean[1];
        // Polls every 200 ms on the event thread and stops only when Create is enabled again and
        // the log contains "Temporary files deleted".
        do {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                text[0] = d[0].txaMessages.getText();
                enabled[0] = d[0].btnCreate.isEnabled();
            });
        } while (!enabled[0] || !text[0].contains("Temporary files deleted"));
        SwingUtilities.invokeAndWait(() -> d[0].btnCancel.doClick());
        return text[0];
    }

    static String sox(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "sox";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // stderr is merged into stdout, so a failing sox call shows its error in the assertion
        // message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read in full before waitFor, so a full pipe cannot stall the process.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    static byte[] samples(String wav) throws Exception {
        // readAllBytes on the AudioInputStream gives only the sample frames, without the file
        // header.
        try (AudioInputStream ais = AudioSystem.getAudioInputStream(new File(wav))) {
            return ais.readAllBytes();
        }
    }

    @Test
    void wavTrackIsPaddedIntoChannelOneBesideTheDataTrack() throws Exception {
        String audio = dir.resolve("music.wav").toString();
        // Four seconds of stereo at 22050 Hz, a different sine in each channel.
        sox("-n", "-r", "22050", "-c", "2", audio, "synth", "4", "sine", "440", "sine", "660");
        String out = dir.resolve("game.wav").toString();
        String log = run(audio, 2);
        assertTrue(log.contains("SUCCESS"), log);
        assertEquals("2", sox("--i", "-c", out));

        // The data track, made the way DualTrackCreation makes it
        String data = dir.resolve("data.wav").toString();
        SignalGeneratorConfig sgc = WaveOutput.getInstance().getSignalGeneratorConfig();
        sgc.numChannels = 1;
        sgc.rightChannelOnly = false;
        sgc.bitsPerSample = 16;
        sgc.signedSamples = true;
        int[] instr = new BinaryFilePlugin().convertItem(item, sgc.sampleRate).getInstructions();
        new SignalGenerator(item, data, instr, false, 0, false, false, sgc,
                new CLIWorkSynchronizer(), new DummyStatusDisplay()).run();

        byte[] both = samples(out);
        byte[] dataTrack = samples(data);
        // n is the number of 16-bit mono samples. Each stereo frame takes 4 bytes, so the result
        // must have exactly n frames.
        int n = dataTrack.length / 2;
        assertEquals(n * 4, both.length);
        byte[] ch1 = new byte[n * 2];
        byte[] ch2 = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // The first 2 bytes of each frame are channel 1 and the next 2 are channel 2; channel
            // 2 must equal the data track byte for byte.
            System.arraycopy(both, i * 4, ch1, i * 2, 2);
            System.arraycopy(both, i * 4 + 2, ch2, i * 2, 2);
        }
        assertArrayEquals(dataTrack, ch2);
        // Silence for the offset and the initial silence, the 4 s of audio, then silence again
        int left = 2 * sgc.sampleRate + sgc.initialSilence * sgc.sampleRate / 10;
        int right = left + 4 * sgc.sampleRate;
        boolean sound = false;
        for (int i = 0; i < n; i++) {
            // A sample is silent only when both of its bytes are zero.
            boolean silent = ch1[i * 2] == 0 && ch1[i * 2 + 1] == 0;
            if (i < left || i >= right) {
                assertTrue(silent, "sample " + i);
            }
            sound |= !silent;
        }
        // At least one sample of sound must fall inside the window, so a channel 1 that is all
        // zero fails.
        assertTrue(sound);
    }

    @Test
    void sapTrackIsRenderedAndTooLongOffsetIsRefused() throws Exception {
        String sap = dir.resolve("tune.sap").toString();
        // Only five bytes; the log must show that asapconv was run to render it.
        Files.write(Path.of(sap), new byte[]{'S', 'A', 'P', 13, 10});
        // Deleting the earlier result makes the channel check read the file this run wrote.
        Files.deleteIfExists(dir.resolve("game.wav"));
        String log = run(sap, 0);
        assertTrue(log.contains("asapconv --output="), log);
        assertTrue(log.contains("SUCCESS"), log);
        assertEquals("2", sox("--i", "-c", dir.resolve("game.wav").toString()));

        // With offset 3000 the job is refused before rendering, so asapconv never appears in the
        // log.
        log = run(sap, 3000);
        assertTrue(log.contains("ERROR: There is no room for the audio track"), log);
        assertFalse(log.contains("asapconv --output="), log);
    }

    @Test
    void cancelStopsTheRunAndDeletesTheTemporaryFiles() throws Exception {
        String in = dir.resolve("long.xex").toString();
        // 20000 bytes make the job long enough to cancel while it is still running.
        Files.write(Path.of(in), new byte[20000]);
        String audio = dir.resolve("music.wav").toString();
        sox("-n", "-r", "22050", "-c", "2", audio, "synth", "4", "sine", "440");
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Temporary files with this prefix are counted before the job starts. The test waits until
        // 7 new ones appear and then cancels; all of them must be gone afterwards.
        java.io.FileFilter temps = f -> f.getName().startsWith("zenvavel_dualtrack_");
        File[] before = tmp.listFiles(temps);
        DualTrackDialog[] d = new DualTrackDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new DualTrackDialog(null, new ProjectItem(in, in, BinaryFilePlugin.class.getName()));
            d[0].txtAudioTrack.setText(audio);
            d[0].btnCreate.doClick();
        });
        while (tmp.listFiles(temps).length < before.length + 7) {
            Thread.sleep(10);
        }
        SwingUtilities.invokeAndWait(() -> d[0].btnCancel.doClick());
        String[] text = new String[1];
        do {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> text[0] = d[0].txaMessages.getText());
        } while (!text[0].contains("Temporary files deleted"));
        assertTrue(text[0].contains("CANCEL: Processing cancelled"), text[0]);
        assertFalse(text[0].contains("SUCCESS"), text[0]);
        assertEquals(before.length, tmp.listFiles(temps).length);
        // A cancelled job leaves no output file.
        assertFalse(new File(dir.resolve("long.wav").toString()).exists());
    }
}
