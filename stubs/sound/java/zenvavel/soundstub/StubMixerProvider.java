/*
 * Stand-in for a sound card, which this machine lacks. Java Sound finds this mixer provider through
 * META-INF/services when stubs/sound is on the class path. Its one mixer gives SourceDataLines that
 * take the bytes at the real-time rate of their format (write sleeps accordingly) and, when the
 * system property zenvavel.sound.out names a file, append them to that file. Members nobody calls
 * do nothing.
 */
package zenvavel.soundstub;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound output", "zenvavel",
            "Stand-in for a sound card", "1") { };
    private static final Line.Info LINE_INFO = new Line.Info(SourceDataLine.class);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        return new StubMixer();
    }

    /**
     * The Line members that neither the mixer nor its lines need.
     */
    private abstract static class StubLine implements Line {
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    private static class StubMixer extends StubLine implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return getSourceLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        /**
         * Any SourceDataLine in any PCM format; AudioSystem prefers mixers that mix any number of lines.
         */
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == SourceDataLine.class;
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line getLine(Line.Info info) {
            return new StubSourceDataLine(info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats()[0] : null);
        }
    }

    private static class StubSourceDataLine extends StubLine implements SourceDataLine {
        private AudioFormat format;
        private FileOutputStream out;
        /**
         * System.nanoTime at which the bytes written so far have been played.
         */
        private long playedAt;

        StubSourceDataLine(AudioFormat format) {
            this.format = format;
        }

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            open(format);
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            this.format = format;
            String f = System.getProperty("zenvavel.sound.out");
            try {
                out = f == null ? null : new FileOutputStream(f, true);
            } catch (IOException e) {
                throw new LineUnavailableException(e.toString());
            }
        }

        /**
         * Appends the bytes to the file, if any, and returns when they would have been played; after
         * a pause in writing the time starts again from now.
         */
        public int write(byte[] b, int off, int len) {
            try {
                if (out != null) out.write(b, off, len);
                long now = System.nanoTime();
                playedAt = Math.max(playedAt, now)
                        + (long) (len * 1e9 / (format.getFrameSize() * format.getFrameRate()));
                TimeUnit.NANOSECONDS.sleep(playedAt - now);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        public void close() {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            out = null;
        }

        public AudioFormat getFormat() { return format; }
        public Line.Info getLineInfo() { return LINE_INFO; }
        public void drain() { }
        public void flush() { }
        public void start() { }
        public void stop() { }
        public boolean isRunning() { return true; }
        public boolean isActive() { return true; }
        public int getBufferSize() { return 0; }
        public int available() { return 0; }
        public int getFramePosition() { return 0; }
        public long getLongFramePosition() { return 0; }
        public long getMicrosecondPosition() { return 0; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }
}
