/*
 * Runs as a background job that plays the instruction program of TapeImagePWMGenerator as sound
 * at cfg.sampleRate: initial silence, the program, terminal silence. The samples go to a PCM WAVE
 * file at outFile, which can afterwards be handed to the post-processing command, or in preview to
 * a SourceDataLine, where opcode 22 pauses until unPause. Every sound is a run of samples of one
 * waveform whose phase grows by a fixed step per sample: standard data is FSK with a continuous
 * phase, and a PWM level is the half period from 0 to pi (high) or from pi to 2 pi (low). The job
 * ends with exactly one WorkSynchronizer.terminateWork call, with code 0 for done, 1 for an error
 * recorded in errorMessage, or 2 for cancelled. A cancel is noticed each time a buffer of samples
 * is handed on.
 */
package zenvavel.generator;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import zenvavel.StatusDisplay;
import zenvavel.WorkSynchronizer;
import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;
import zenvavel.project.ProjectItem;

public class SignalGenerator implements Runnable, WorkSource {

    /**
     * Standard FSK tones in Hz: mark sends 1, space sends 0.
     */
    private static final int MARK = 5327;
    private static final int SPACE = 3995;
    private static final int HEADER_LENGTH = 44;
    /**
     * Highest value of each odd-harmonic sum, at pi / (harmonic + 1), so that 3, 5 and 7 reach
     * full scale like the square and the sine.
     */
    private static final double[] PEAK = {1, 1, 1, harmonics(Math.PI / 4, 3), 1,
        harmonics(Math.PI / 6, 5), 1, harmonics(Math.PI / 8, 7)};

    private final ProjectItem projectItem;
    private final String outFile;
    private final int[] instr;
    private final boolean postProEnabled;
    /**
     * When true, the samples are made and counted, but nothing is written or played and no
     * post-processing command runs.
     */
    private final boolean dryRun;
    private final boolean preview;
    private final SignalGeneratorConfig cfg;
    private final WorkSynchronizer sync;

    private volatile int cancelType = CANCEL_NO;
    private String errorMessage = null;
    /**
     * Index of the next instruction word; read by getStatusPercent from another thread.
     */
    private volatile int pc;
    private boolean paused = false;
    /**
     * Runs the post-processing command; kept so that a cancel reaches the running command.
     */
    private volatile TapeImageGenerator postProcessor;

    // Where the samples go: file in a WAVE, line in preview, neither in a dry run.
    private RandomAccessFile file;
    private SourceDataLine line;
    private final byte[] buf = new byte[8192];
    private int bufLen = 0;

    /**
     * Sample frames made so far, and clock, the exact time in frames that the rendered sounds
     * reach; frames are made up to the rounded clock, so fractions do not add up to a drift.
     */
    private long samples = 0;
    private double clock = 0;
    private double phase = 0;
    private final double amp;
    private final int toneForm;
    private final int pulseForm;

    // State of the program, as TapeImagePWMGenerator keeps it: the last opcode 11, the pending
    // silence, whether a pulse setup was given, the baud rate, and from the last setup the
    // polarity, the bit order and the output frames per sample of its rate.
    private final int[] lastSetup = new int[10];
    private int silenceMiliseconds = 0;
    private boolean hasPWMs = false;
    private int baudRate = 600;
    private boolean highFirst = false;
    private boolean msbFirst = false;
    private double scale = 1;

    /**
     * The StatusDisplay is not used: errors are kept for getErrorMessage and shown by the caller.
     */
    public SignalGenerator(ProjectItem item, String outFile, int[] instr, boolean postProEnabled,
            int startInstruction, boolean dryRun, boolean preview, SignalGeneratorConfig cfg,
            WorkSynchronizer sync, StatusDisplay st) {
        this.projectItem = item;
        this.outFile = outFile;
        this.instr = instr;
        this.postProEnabled = postProEnabled;
        this.pc = startInstruction;
        this.dryRun = dryRun;
        this.preview = preview;
        this.cfg = cfg;
        this.sync = sync;
        this.amp = cfg.amplitude / 100.0 * (cfg.bitsPerSample == 16 ? 32767 : 127);
        // Auto (-1) is a sine for the FSK tones and a square for the pulses.
        this.toneForm = cfg.waveForm == -1 ? 1 : cfg.waveForm;
        this.pulseForm = cfg.waveForm == -1 ? 0 : cfg.waveForm;
    }

    @Override
    public void run() {
        // A job cancelled before it starts ends at once with code 2 and makes nothing.
        if (cancelType != CANCEL_NO) {
            sync.terminateWork(this, 2);
            return;
        }

        sync.signalMainLoop(this);

        // 8-bit samples are unsigned unless signedSamples; 16-bit ones are always signed.
        AudioFormat format = new AudioFormat(cfg.sampleRate, cfg.bitsPerSample, cfg.numChannels,
                cfg.bitsPerSample == 16 || cfg.signedSamples, false);
        try (RandomAccessFile raf = preview || dryRun ? null : new RandomAccessFile(outFile, "rw");
                SourceDataLine ln = preview && !dryRun ? AudioSystem.getSourceDataLine(format) : null) {
            file = raf;
            line = ln;
            // The samples are written after room for the header, which is written last, when the
            // data length is known.
            if (raf != null) {
                raf.setLength(0);
                raf.seek(HEADER_LENGTH);
            }
            if (ln != null) {
                ln.open(format);
                ln.start();
            }
            render();
            flush();
            if (ln != null) ln.drain();
            if (raf != null) {
                raf.seek(0);
                raf.write(waveHeader(format));
            }
        } catch (CancellationException e) {
            // Ends below with code 2; a partly written file keeps an empty header.
        } catch (Exception e) {
            // Any failure, such as reading past the end of instr or no sound output, ends with 1.
            Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
            errorMessage = "Unable to generate the signal: " + ZenvavelUtils.getExceptionMessage(e);
            sync.terminateWork(this, 1);
            return;
        }

        // The command handling of TapeImageGenerator, which checks postProEnabled and the command
        // itself.
        if (!preview && !dryRun && cancelType == CANCEL_NO) {
            postProcessor = new TapeImageGenerator(instr, projectItem, false, postProEnabled, false,
                    cfg.sampleRate, false, cfg.postProcessingString, true, false);
            postProcessor.postProcess(outFile, false);
        }

        sync.terminateWork(this, cancelType == CANCEL_NO ? 0 : 2);
    }

    /**
     * Follows the switch of TapeImagePWMGenerator.getData word for word, making the sound of each
     * chunk instead of the chunk.
     */
    private void render() throws Exception {
        // Initial silence in tenths of a second, terminal silence in seconds, counted as
        // DualTrackCreation counts them.
        silenceFrames(cfg.initialSilence * cfg.sampleRate / 10);
        boolean quit = false;
        while (pc < instr.length && !quit) {
            switch (instr[pc]) {
                // Two levels of half the setup width each, after the pending silence.
                case 0:
                    pulseAfterSilence(lastSetup[3]);
                    break;
                case 1:
                    pulseAfterSilence(lastSetup[2]);
                    break;
                case 9:
                    pulseAfterSilence(lastSetup[4]);
                    break;
                case 13:
                    pulseAfterSilence(lastSetup[5]);
                    break;

                case 3: {
                    // Data bits with the short width lastSetup[3] and the long one lastSetup[2].
                    int n = instr[pc + 1];
                    pendingSilence();
                    dataPulses(lastSetup[3], lastSetup[2], pc + 2, n);
                    pc += 2 + n;
                }
                break;

                // A count of pulses of width lastSetup[1] (4) or lastSetup[5] (24).
                case 4:
                case 24:
                    pendingSilence();
                    pulses(lastSetup[instr[pc] == 4 ? 1 : 5], instr[pc + 1]);
                    pc += 2;
                    break;

                case 7:
                    quit = true;
                    break;

                case 10:
                    // Replaces the pending silence: 3 or -3 gives 300 ms.
                    silenceMiliseconds = Math.abs(instr[pc + 1]) * 100;
                    pc += 2;
                    break;

                case 11:
                    // Silence pending before the first setup carries over to a later pulse.
                    if (hasPWMs) pendingSilence();
                    System.arraycopy(instr, pc, lastSetup, 0, 10);
                    setup(lastSetup[6], lastSetup[7], cfg.sampleRate);
                    pc += 10;
                    break;

                case 12:
                    silenceMiliseconds += 50;
                    pc++;
                    break;

                case 14:
                    // Polarity, byte order, one unused word, and the rate of the widths.
                    setup(instr[pc + 1], instr[pc + 2], instr[pc + 4]);
                    pc += 5;
                    break;

                case 15: {
                    // Its own silence, then pairs of width and pulse count; the pending silence is
                    // neither used nor cleared.
                    silence(instr[pc + 1]);
                    int triplets = instr[pc + 2];
                    pc += 3;
                    for (int i = 0; i < triplets; i++, pc += 2) {
                        pulses(instr[pc], instr[pc + 1]);
                    }
                }
                break;

                case 16: {
                    // Data bits with the widths of the instruction, and no silence.
                    int n = instr[pc + 1];
                    dataPulses(instr[pc + 2], instr[pc + 3], pc + 4, n);
                    pc += 4 + n;
                }
                break;

                case 17: {
                    // Its own silence, then n levels alternating from the polarity's first one.
                    silence(instr[pc + 1]);
                    int n = instr[pc + 2];
                    pc += 3;
                    for (int i = 0; i < n; i++, pc++) {
                        level(instr[pc], highFirst == (i % 2 == 0));
                    }
                }
                break;

                case 18:
                    baudRate = instr[pc + 1];
                    pc += 2;
                    break;

                case 19: {
                    // The gap as mark tone, then each byte as a start bit 0, eight bits least
                    // significant first and a stop bit 1.
                    tone(instr[pc + 1] * (double) cfg.sampleRate / 1000, MARK);
                    int n = instr[pc + 2];
                    pc += 3;
                    double bit = (double) cfg.sampleRate / baudRate;
                    for (int i = 0; i < n; i++, pc++) {
                        int bits = instr[pc] << 1 | 0x200;
                        for (int j = 0; j < 10; j++) {
                            tone(bit, (bits >> j & 1) == 1 ? MARK : SPACE);
                        }
                    }
                }
                break;

                case 20: {
                    // The gap as mark tone, then signal lengths in tenths of a millisecond,
                    // alternating from space.
                    tone(instr[pc + 1] * (double) cfg.sampleRate / 1000, MARK);
                    int n = instr[pc + 2];
                    pc += 3;
                    for (int i = 0; i < n; i++, pc++) {
                        tone(instr[pc] * (double) cfg.sampleRate / 10000, i % 2 == 0 ? SPACE : MARK);
                    }
                }
                break;

                case 21:
                    // The FUJI text makes no sound.
                    pc += 2 + instr[pc + 1];
                    break;

                case 22:
                    // Pauses only when the sound is played; a file gets nothing.
                    pc++;
                    if (line != null) pause();
                    break;

                default:
                    pc++;
                    break;
            }
        }
        silenceFrames((long) cfg.terminalSilence * cfg.sampleRate);
    }

    private void setup(int polarity, int byteOrder, int rate) {
        highFirst = polarity == 1;
        msbFirst = byteOrder == 1;
        scale = (double) cfg.sampleRate / rate;
        hasPWMs = true;
    }

    private void pendingSilence() throws IOException {
        silence(silenceMiliseconds);
        silenceMiliseconds = 0;
    }

    /**
     * Opcodes 0, 1, 9 and 13: the tape image keeps them as two levels of width >> 1.
     */
    private void pulseAfterSilence(int width) throws IOException {
        pendingSilence();
        level(width >> 1, highFirst);
        level(width >> 1, !highFirst);
        pc++;
    }

    /**
     * count pulses of width samples, each a level of half the width and the opposite one.
     */
    private void pulses(int width, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            level(width / 2.0, highFirst);
            level(width / 2.0, !highFirst);
        }
    }

    /**
     * n bytes from instr[from] on, each bit a pulse: the long width for 1, the short one for 0.
     */
    private void dataPulses(int shortWidth, int longWidth, int from, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 8; j++) {
                int bit = instr[from + i] >> (msbFirst ? 7 - j : j) & 1;
                pulses(bit == 1 ? longWidth : shortWidth, 1);
            }
        }
    }

    /**
     * A level of width samples at the setup's rate: half a period of the pulse waveform, the step
     * taken from the frames it really gets, so that no frame passes into the other half.
     */
    private void level(double width, boolean high) throws IOException {
        double frames = width * scale;
        phase = high ? 0 : Math.PI;
        wave(frames, Math.PI / (Math.round(clock + frames) - samples), pulseForm);
    }

    private void tone(double frames, int frequency) throws IOException {
        wave(frames, 2 * Math.PI * frequency / cfg.sampleRate, toneForm);
    }

    private void silence(int miliseconds) throws IOException {
        silenceFrames(miliseconds * (double) cfg.sampleRate / 1000);
    }

    private void silenceFrames(double frames) throws IOException {
        clock += frames;
        while (samples < Math.round(clock)) frame(0);
    }

    /**
     * Makes the frames up to clock + frames, each the waveform in the middle of its step.
     */
    private void wave(double frames, double step, int form) throws IOException {
        clock += frames;
        while (samples < Math.round(clock)) {
            double p = phase + step / 2;
            frame(form == 0 ? (Math.sin(p) < 0 ? -1 : 1) : harmonics(p, form) / PEAK[form]);
            phase += step;
        }
    }

    /**
     * The sum of sin(n p) / n over the odd n up to form: 1 is a sine, 3, 5 and 7 approach a square.
     */
    private static double harmonics(double p, int form) {
        double s = 0;
        for (int n = 1; n <= form; n += 2) s += Math.sin(n * p) / n;
        return s;
    }

    /**
     * Adds one frame of value v (-1 to 1); with two channels and rightChannelOnly the left one
     * stays silent.
     */
    private void frame(double v) throws IOException {
        int s = (int) Math.round(v * amp);
        for (int c = 0; c < cfg.numChannels; c++) {
            int x = c == 0 && cfg.numChannels == 2 && cfg.rightChannelOnly ? 0 : s;
            if (cfg.bitsPerSample == 16) {
                buf[bufLen++] = (byte) x;
                buf[bufLen++] = (byte) (x >> 8);
            } else {
                buf[bufLen++] = (byte) (cfg.signedSamples ? x : x + 128);
            }
        }
        samples++;
        if (bufLen + 4 > buf.length) flush();
    }

    private void flush() throws IOException {
        if (cancelType != CANCEL_NO) throw new CancellationException();
        if (line != null) line.write(buf, 0, bufLen);
        if (file != null) file.write(buf, 0, bufLen);
        bufLen = 0;
    }

    /**
     * Plays what is made so far, then waits for unPause or a cancel. paused is set before
     * pauseWork, which may call unPause at once, and no lock is held while calling it.
     */
    private void pause() throws IOException, InterruptedException {
        flush();
        synchronized (this) {
            paused = true;
        }
        sync.pauseWork(this);
        synchronized (this) {
            while (paused && cancelType == CANCEL_NO) wait();
        }
    }

    private byte[] waveHeader(AudioFormat f) {
        int frameSize = f.getFrameSize();
        int dataLength = (int) (samples * frameSize);
        ByteBuffer h = ByteBuffer.allocate(HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        h.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1);
        h.putShort((short) cfg.numChannels).putInt(cfg.sampleRate).putInt(cfg.sampleRate * frameSize);
        h.putShort((short) frameSize).putShort((short) cfg.bitsPerSample);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return h.array();
    }

    @Override
    public void cancelOperation(int cancelType) {
        synchronized (this) {
            this.cancelType = cancelType;
            notifyAll();
        }
        TapeImageGenerator p = postProcessor;
        if (p != null) p.cancelOperation(cancelType);
    }

    @Override
    public int getStatusPercent() {
        // pc as a share of the program length, capped at 100.
        return Math.min(100, (int) (100.0 * pc / instr.length));
    }

    @Override
    public int getCancelledType() {
        return cancelType;
    }

    @Override
    public String getOutputFile() {
        return outFile;
    }

    @Override
    public String getInputFile() {
        if (projectItem != null && projectItem.getInFile() != null) return projectItem.getInFile();
        return "";
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public synchronized void unPause() {
        paused = false;
        notifyAll();
    }

    /**
     * Sample frames made, silences included; in a dry run too.
     */
    public long getNumberOfSamples() {
        return samples;
    }
}
