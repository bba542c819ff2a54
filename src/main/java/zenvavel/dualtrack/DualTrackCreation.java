/*
 * Builds a dual-track WAVE file. A project item becomes a mono 16-bit data track, made by the
 * in-process signal generator. A separate audio file is shaped by external asapconv and sox
 * processes, and sox merges the two tracks into one file. createDualTrack works through fixed
 * steps: create temporary files, convert the item to instructions, generate the data track, render
 * a chiptune if needed, resample, probe length and channels, downmix, repeat, trim with fades, pad
 * and merge. Each step reads the previous step's file and writes its own temporary file. On any
 * failure or cancellation the method logs, deletes every temporary file and returns. done
 * re-enables the dialog's controls afterwards.
 */
package zenvavel.dualtrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import zenvavel.DummyStatusDisplay;
import zenvavel.Zenvavel;
import zenvavel.ZenvavelLogger;
import zenvavel.ZenvavelUtils;
import zenvavel.gencas.CLIWorkSynchronizer;
import zenvavel.generator.SignalGenerator;
import zenvavel.generator.SignalGeneratorConfig;
import zenvavel.output.WaveOutput;
import zenvavel.plugin.ConversionCrate;
import zenvavel.plugin.Plugin;
import zenvavel.project.ProjectItem;

/**
 * Runs as a SwingWorker so the whole pipeline stays off the event thread; no intermediate values
 * are published and the integer result is always 0, so every outcome, success or failure, reaches
 * the user only through tLogger messages.
 */
public class DualTrackCreation extends SwingWorker<Integer, Integer>
{
    private final ProjectItem plItem;
    private final String outputFileName;
    private final String audioTrackFileName;
    private final ZenvavelLogger tLogger;
    /**
     * Seconds of silence placed before the audio track in addition to the generator's initial
     * silence; it also shrinks the room left for the audio.
     */
    private final int offsetSeconds;
    private final DualTrackDialog parentDialog;
    /**
     * Each fade, when enabled, lasts 3 seconds and is applied by sox during the repeat and trim
     * steps.
     */
    private final boolean fadeIn;
    private final boolean fadeOut;
    /**
     * When set, an audio track shorter than the available room is looped by sox to fill it before
     * trimming.
     */
    private final boolean repeatShort;
    
    public DualTrackCreation(ProjectItem item, String outFile, String audioTrack, int offset,
                             boolean fadeIn, boolean fadeOut, boolean repeatShort,
                             DualTrackDialog p,
                             ZenvavelLogger tlog)
    {
        this.plItem = item;
        this.outputFileName = outFile;
        this.audioTrackFileName = audioTrack;
        this.tLogger = tlog;
        this.offsetSeconds = offset;
        this.parentDialog = p;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.repeatShort = repeatShort;
    }
    
    /**
     * Blocks until every external process has finished, so it must run on the worker thread
     * (doInBackground) and never on the event thread.
     */
    public void createDualTrack()
    {
        tLogger.addMessage("", true);
        String introMsg = "Creating dual track for " + plItem.getInFile() + " ...";
        tLogger.addMessage(introMsg, true);
        StringBuilder sb = new StringBuilder(introMsg.length());
        // The underline matches the intro message length but stops at 128 characters for very long
        // input paths.
        for (int i = 0; i < introMsg.length() && i < 128; i++)
            sb.append("=");
        tLogger.addMessage(sb.toString(), true);        
                
        // Create temporary files
        File fDataTrack;        
        File fAudioTrack00Chip;
        File fAudioTrack01Wav;
        File fAudioTrack02ADownmix;
        File fAudioTrack02BRepeat;
        File fAudioTrack03Trim;        
        File fAudioTrack04Pad;
        // Each file is added as soon as it is created, so cleanup after an early failure deletes
        // exactly the files made so far; the user's output file is never in this list and
        // survives.
        ArrayList<File> tempFiles = new ArrayList<>(4); 
        
        try // Just temporary files
        {
            fDataTrack = File.createTempFile("zenvavel_dualtrack_datatrack", ".wav");
            tempFiles.add(fDataTrack);
            fAudioTrack00Chip = File.createTempFile("zenvavel_dualtrack_audio_0", ".wav");
            tempFiles.add(fAudioTrack00Chip);            
            fAudioTrack01Wav = File.createTempFile("zenvavel_dualtrack_audio_1", ".wav");
            tempFiles.add(fAudioTrack01Wav);
            fAudioTrack02ADownmix = File.createTempFile("zenvavel_dualtrack_audio_2a", ".wav");
            tempFiles.add(fAudioTrack02ADownmix);
            fAudioTrack02BRepeat = File.createTempFile("zenvavel_dualtrack_audio_2b", ".wav");
            tempFiles.add(fAudioTrack02BRepeat);
            fAudioTrack03Trim = File.createTempFile("zenvavel_dualtrack_audio_3", ".wav");
            tempFiles.add(fAudioTrack03Trim);            
            fAudioTrack04Pad = File.createTempFile("zenvavel_dualtrack_audio_4", ".wav");
            tempFiles.add(fAudioTrack04Pad);            
            
        }
        catch (Exception e)
        {
            tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to create temporary file", e), true);
            cleanTempFiles(tempFiles);
            return;
        }
        
        // Cancellation is checked between steps so a cancelled job stops before starting the next
        // expensive stage.
        if (isCancelled())
        {
            cleanTempFiles(tempFiles);
            return;
        }
                
        // Get the instructions        
        Plugin p = Zenvavel.getInstance().getPluginManager().getPlugin(plItem.getPluginClass());
        int []instructions;
        try
        {
            // The plugin converts the item at the output sample rate, yielding the instruction
            // array that drives the signal generator below.
            ConversionCrate cc = p.convertItem(plItem, 
                                               WaveOutput.getInstance().getSampleRate());            
            instructions = cc.getInstructions();
        }
        catch (Exception e)
        {
            tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to process project item", e), true);
            cleanTempFiles(tempFiles);
            return;
        }
        
        if (isCancelled())
        {
            cleanTempFiles(tempFiles);
            return;
        }
        
        // Create the data track        
        // Prepare the SignalGeneratorConfig
        SignalGeneratorConfig sgc = WaveOutput.getInstance().getSignalGeneratorConfig();        
        // Override some of its values
        sgc.numChannels = 1; // Mono
        // These overrides force a mono, signed 16-bit data track so it can later become a single
        // channel of the merged file.
        sgc.rightChannelOnly = false;
        sgc.bitsPerSample = 16;
        sgc.signedSamples = true;  
                
        SignalGenerator wsg;
        try
        {
            wsg = new SignalGenerator(plItem,
                                      fDataTrack.getAbsolutePath(),
                                      instructions,
                                      false,
                                      0,
                                      false,
                                      false,
                                      sgc,
                                      new CLIWorkSynchronizer(),
                                      new DummyStatusDisplay());
            // The generator reports failure through getErrorMessage instead of throwing, so the
            // error is turned into an exception to share the common error path; running
            // synchronously guarantees the sample count below is final.
            wsg.run(); // Directly, not in a new thread
            if (wsg.getErrorMessage() != null)
            {
                throw new Exception(wsg.getErrorMessage());
            }
        }
        catch (Exception e)
        {            
            tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to generate data tack", e), true);
            cleanTempFiles(tempFiles);
            return;
        }
        
        if (isCancelled())
        {
            cleanTempFiles(tempFiles);
            return;
        }
        
        long dataTrackSamples = wsg.getNumberOfSamples();
        // Seconds are truncated: 1,000,000 samples at 44100 Hz gives 22 seconds (22.67 rounded
        // down), logged as 00:22.
        int dtSeconds = (int) (dataTrackSamples / sgc.sampleRate);        
        tLogger.addMessage(String.format("Data track successfully created. Duration: %d samples (%02d:%02d)",                
                                         dataTrackSamples,
                                         (dtSeconds / 60),
                                         (dtSeconds % 60)),
                                         true);
        
        // Calculate the maximum duration of the audio track
        long audioTrackMaxSamples = dataTrackSamples 
                                    - offsetSeconds * sgc.sampleRate
                                    - (sgc.initialSilence * sgc.sampleRate / 10)
                                    - (sgc.terminalSilence * sgc.sampleRate);
        // initialSilence is divided by 10 (tenths of a second) while terminalSilence is in whole
        // seconds. Example at 44100 Hz: 10,000,000 data samples, offset 5 s (220,500),
        // initialSilence 20 (88,200), terminalSilence 2 (88,200) leaves 9,603,100 samples for
        // audio.
        if (audioTrackMaxSamples <= 0)
        {
            tLogger.addMessage("ERROR: There is no room for the audio track. The data track is too short.", true);
            cleanTempFiles(tempFiles);
            return;
        }
        // Left padding plus maximum audio plus right padding equals the data track length, so a
        // track trimmed to the maximum lines up exactly: 308,700 + 9,603,100 + 88,200 = 10,000,000
        // in the example above.
        long audioTrackLeftPaddingSamples = offsetSeconds * sgc.sampleRate
                                            + (sgc.initialSilence * sgc.sampleRate / 10);  
        long audioTrackRightPaddingSamples = sgc.terminalSilence * sgc.sampleRate;
                        
        ArrayList<String> cmds = new ArrayList<>(4);
        
        // The extension test is case-insensitive; any other file is handed to sox as given.
        String afnLow = audioTrackFileName.toLowerCase();
        File effectiveAudioTrackFile = new File(audioTrackFileName);
        if (afnLow.endsWith(".sap"))
        {
            try
            {                    
                // Chiptune rendering length follows the data track duration but is capped at 5940
                // seconds, which formats as 99:00.
                int chipTuneSeconds = Math.min(dtSeconds, 5940);
                
                if (afnLow.endsWith(".sap"))
                {            
                    String timeString = String.format("%02d:%02d", 
                                                      chipTuneSeconds / 60,
                                                      chipTuneSeconds % 60);
                    cmds.clear();
                    cmds.add("asapconv");
                    // asapconv renders the chiptune to a WAVE temp file for the duration given by
                    // --time.
                    cmds.add(String.format("--output=%s", fAudioTrack00Chip.getAbsolutePath()));
                    cmds.add(String.format("--time=%s", timeString));
                    cmds.add(audioTrackFileName);
                }

                tLogger.addMessage(cmdToString(cmds), true);
                runCommand(cmds);
                // Later steps read the rendered WAVE instead of the original chiptune file.
                effectiveAudioTrackFile = fAudioTrack00Chip;
            }
            catch (Exception e)
            {
                tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to convert the chiptune audio track to WAVE", e), true);
                cleanTempFiles(tempFiles);
                return;
            }
        
        }
        
        try // Convert to WAVE with the right sample rate
        {            
            cmds.clear();            
            // Resampling to the generator's rate at 16 bits makes audio sample counts directly
            // comparable with the data track's counts.
            cmds.add("sox");
            cmds.add(effectiveAudioTrackFile.getAbsolutePath());
            cmds.add("-r");
            cmds.add(String.format("%d", sgc.sampleRate));
            cmds.add("-b");        
            cmds.add("16");
            cmds.add(fAudioTrack01Wav.getAbsolutePath());
                        
            tLogger.addMessage(cmdToString(cmds), true);
            runCommand(cmds);
        }
        catch (Exception e)
        {
            tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to convert the audio track to WAVE", e), true);
            cleanTempFiles(tempFiles);
            return;
        }
        
        if (isCancelled())
        {
            cleanTempFiles(tempFiles);
            return;
        }
        
        // Get the real duration and number of channels of the audio track
        long audioTrackRealSamples = -1;
        int audioTrackRealChannels = 0;
        
        try
        {
            cmds.clear();        
            cmds.add("sox");
            // sox --i -s prints the sample count; getInfoItem returns the first non-empty output
            // line, and Long.parseLong throws on empty or non-numeric text, which the outer catch
            // reports.
            cmds.add("--i");        
            cmds.add("-s");
            cmds.add(fAudioTrack01Wav.getAbsolutePath());
            String lenInSamples = getInfoItem(cmds);
            
            try
            {
                audioTrackRealSamples = Long.parseLong(lenInSamples);
            }
            catch (NumberFormatException nfe)
            {
                throw nfe;
            }
            
            // A zero or negative count is treated as a failed probe.
            if (audioTrackRealSamples <= 0)
                throw new Exception("SOX command |" + cmdToString(cmds) + "| didn't return audio track duration");
            
            cmds.clear();        
            cmds.add("sox");
            cmds.add("--i");        
            // sox --i -c prints the channel count of the resampled file.
            cmds.add("-c");
            cmds.add(fAudioTrack01Wav.getAbsolutePath());
            String numChannels = getInfoItem(cmds);
            
            try
            {
                audioTrackRealChannels = (int)Long.parseLong(numChannels);
            }
            catch (NumberFormatException nfe)
            {
                throw nfe;
            }
            
            if (audioTrackRealChannels <= 0)
                throw new Exception("SOX command |" + cmdToString(cmds) + "| didn't return audio track number of channels");
            
        }
        catch (Exception e)
        {
            // This message covers both the sample-count probe and the channel probe.
            tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to determine audio track number of channels", e), true);
            cleanTempFiles(tempFiles);
            return;                        
        }        
        
        // Logged minutes and seconds are truncated the same way as for the data track.
        long atSec = audioTrackRealSamples / sgc.sampleRate;
        String durationMessage = String.format("Audio track Duration: %d samples (%02d:%02d), channels: %02d",
                                               audioTrackRealSamples,                                                   
                                               atSec / 60, atSec % 60,
                                               audioTrackRealChannels);
        tLogger.addMessage(durationMessage, true);
        
        if (isCancelled())
        {
            cleanTempFiles(tempFiles);
            return;
        }
        
        // Maybe we need to downmix...
        File effectiveDownMixedFile = fAudioTrack01Wav;
        if (audioTrackRealChannels > 1) // Stereo -> Downmix
        {  
            // Any track with more than one channel is mixed to mono, since it must fill a single
            // channel of the result; mono input skips this and keeps the resampled file.
            effectiveDownMixedFile = fAudioTrack02ADownmix;
            try
            {
                cmds.clear();            
                cmds.add("sox");
                cmds.add(fAudioTrack01Wav.getAbsolutePath());
                cmds.add(fAudioTrack02ADownmix.getAbsolutePath());
                // --norm=-3 normalises the output to -3 dB, and remix -a 1,2 mixes the first two
                // input channels into one output channel.
                cmds.add("--norm=-3"); // Prevent clipping                
                cmds.add("remix");
                cmds.add("-a");
                cmds.add("1,2");
                tLogger.addMessage(cmdToString(cmds), true);
                runCommand(cmds);
            }
            catch (Exception e)
            {
                tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to downmix the audio track to MONO", e), true);
                cleanTempFiles(tempFiles);
                return;
            }
        }   
        
        if (isCancelled())
        {
            cleanTempFiles(tempFiles);
            return;
        }
        
        // Records whether the looped file exists; it selects both the trim input and the fade
        // arguments below.
        boolean wasRepeated = false;
        
        // Repeat a short audio track so that it fills the available room
        if (repeatShort && audioTrackRealSamples < audioTrackMaxSamples)
        {
            try
            {
                // sox repeat counts extra copies, hence the decrement. Example: 9,603,100 room and
                // 2,000,000 real samples gives ceil(4.80) = 5, so 4 repeats play 5 copies
                // (10,000,000 samples), and trim then cuts the excess.
                int numRepeats = (int)Math.ceil((double)audioTrackMaxSamples / audioTrackRealSamples);
                numRepeats--;
                        
                cmds.clear();            
                cmds.add("sox");
                cmds.add(effectiveDownMixedFile.getAbsolutePath());
                cmds.add(fAudioTrack02BRepeat.getAbsolutePath());                
                // Because fade precedes repeat, each copy gets its own fades; -0 marks the end of
                // the audio as the fade-out stop position.
                cmds.add("fade");
                cmds.add("t");
                cmds.add(fadeIn ? "3" : "0");
                cmds.add("-0");
                cmds.add(fadeOut ? "3" : "0");
                cmds.add("repeat");
                cmds.add(String.format("%d", numRepeats));
                tLogger.addMessage(cmdToString(cmds), true);
                runCommand(cmds);
                wasRepeated = true;
            }
            catch (Exception e)
            {
                tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to repeat the audio track", e), true);
                cleanTempFiles(tempFiles);
                return;
            }                        
        }        
        
        // Maybe we need to trim the audio track
        long trimDurationSamples = Math.min(audioTrackMaxSamples,
                                            wasRepeated ? audioTrackMaxSamples :
                                                          audioTrackRealSamples);
        try
        {
            File trimInFile = wasRepeated ? fAudioTrack02BRepeat
                                          : effectiveDownMixedFile;
            cmds.clear();
            cmds.add("sox");
            cmds.add(trimInFile.getAbsolutePath());
            cmds.add(fAudioTrack03Trim.getAbsolutePath());
            cmds.add("trim");
            // The trailing s makes sox read trim positions as sample counts rather than time.
            cmds.add("0s");
            cmds.add(String.format("%ds", trimDurationSamples));
            cmds.add("fade");
            cmds.add("t");
            if (!wasRepeated)
            {
                cmds.add(fadeIn ? "3" : "0");
                cmds.add("-0");
                cmds.add(fadeOut ? "3" : "0");
            }
            else // We repeated the audio track
            {
                // After looping, the first copy already carries any fade-in, so only a fade-out is
                // applied at the new cut end.
                cmds.add("0");
                cmds.add("-0");
                cmds.add(fadeOut ? "3" : "0");
            }
            tLogger.addMessage(cmdToString(cmds), true);
            runCommand(cmds);
        }
        catch (Exception e)
        {
            tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to trim the audio track", e), true);
            cleanTempFiles(tempFiles);
            return;                        
        }
                
        if (isCancelled())
        {
            cleanTempFiles(tempFiles);
            return;
        }
        
        // Pad
        try
        {
            cmds.clear();                            
            // sox in.wav out.wav  pad $audioTrackLeftPadding $audioTrackRightPadding
            cmds.add("sox");
            cmds.add(fAudioTrack03Trim.getAbsolutePath()); // Input
            cmds.add(fAudioTrack04Pad.getAbsolutePath()); // Output
            cmds.add("pad");
            // Padding in samples places the audio after the offset and initial silence and leaves
            // room for the terminal silence.
            cmds.add(String.format("%ds", audioTrackLeftPaddingSamples));
            cmds.add(String.format("%ds", audioTrackRightPaddingSamples));
                  
            tLogger.addMessage(cmdToString(cmds), true);
            runCommand(cmds);
        }
        catch (Exception e)
        {
            tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to pad the audio track", e), true);
            cleanTempFiles(tempFiles);
            return;                        
        }
        
        if (isCancelled())
        {
            cleanTempFiles(tempFiles);
            return;
        }
        
        // Merge 
        try
        {
            cmds.clear();                            
            // sox -M [AT.wav] [DT.wav] [out.wav]
            cmds.add("sox");
            // -M merges the inputs as separate channels in order: the padded audio becomes channel
            // 1 and the data track channel 2.
            cmds.add("-M");
            cmds.add(fAudioTrack04Pad.getAbsolutePath());
            cmds.add(fDataTrack.getAbsolutePath());
            // The result goes straight to the user's path, which is not a temporary file and is
            // not deleted.
            cmds.add(outputFileName);
            tLogger.addMessage(cmdToString(cmds), true);
            runCommand(cmds);
        }
        catch (Exception e)
        {
            tLogger.addMessage(ZenvavelUtils.getTitledExceptionTextMessage("ERROR: Unable to merge the audio and data tracks", e), true);
            cleanTempFiles(tempFiles);
            return;                        
        }
        
        if (isCancelled())
        {
            cleanTempFiles(tempFiles);
            return;
        }
        
        tLogger.addMessage("SUCCESS: The dual track succesfully created", true);
        
        cleanTempFiles(tempFiles);
    }
    
    /**
     * Sends both output streams of the process to the job's logger.
     */
    private void runCommand(ArrayList<String> commandLine)
            throws Exception
    {
        runCommand(commandLine, tLogger, tLogger);
    }
    
    /**
     * Arguments are passed as an array, with no shell, and exec throws if the program cannot be
     * started. Output is drained on two threads so the process cannot stall on a full pipe. Every
     * 500 ms the method polls for cancellation; a cancelled process is destroyed and the method
     * returns normally, leaving the caller's next isCancelled check to stop the pipeline.
     * Otherwise a non-zero exit code raises an IOException.
     */
    private void runCommand(ArrayList<String> commandLine, ZenvavelLogger outLogger, ZenvavelLogger errLogger)
            throws Exception
    {
        Process proc = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
        // The error stream is routed to outLogger and standard output to errLogger; getInfoItem
        // depends on this routing.
        StreamReaderThread t1 = new StreamReaderThread(proc.getErrorStream(), outLogger);
        StreamReaderThread t2 = new StreamReaderThread(proc.getInputStream(), errLogger);
        t1.start();
        t2.start(); 

        while (proc.isAlive())
        {
            Thread.sleep(500);
            if (isCancelled())
            {
                proc.destroy();
                t1.join(10000);
                t2.join(10000);
                return;                
            }
        }
        int rc = proc.exitValue();
        // Readers get up to 10 seconds to finish forwarding remaining output after the process
        // exits.
        t1.join(10000);
        t2.join(10000);
        if (rc != 0)
        {
            throw new IOException("Command terminated with unexpected return code :" + rc);
        }
    }
    
    /**
     * Deletes each listed file that still exists and logs once, even when the list is empty.
     */
    private void cleanTempFiles(ArrayList<File> tempFiles)
    {
        for (File f : tempFiles)
        {
            if (f.exists())
                f.delete();
        }
        tLogger.addMessage("Temporary files deleted", true);
    }

    @Override
    protected Integer doInBackground() throws Exception
    {
        // The pipeline reports success or failure only through the logger, so the return value
        // carries no status.
        createDualTrack();
        return 0;
    }

    @Override
    protected void done()
    {
        // done runs on the event thread after normal completion or cancellation, hence
        // fromExtThread is false here; controls are re-enabled in every case.
        if (this.isCancelled())
        {
            tLogger.addMessage("CANCEL: Processing cancelled", false);
        }    
        parentDialog.setForegroundControlsEnabled(true);
    }
    
    /**
     * Builds a space-joined command line for display only; arguments are not quoted.
     */
    private String cmdToString(ArrayList<String> cmds)
    {
        StringBuilder sb = new StringBuilder(64);
        for (String s : cmds)
        {
            sb.append(s);
            sb.append(' ');
        }
        return sb.toString().trim();
    }
    
    /**
     * m1 receives standard output and m2 the error stream, so standard-output lines are scanned
     * first. Returns the first non-empty trimmed line, or an empty string if there is none, which
     * then fails number parsing in the caller.
     */
    private String getInfoItem(ArrayList<String> cmds)
            throws Exception
    {
        MemoryLogger m1 = new MemoryLogger();
        MemoryLogger m2 = new MemoryLogger();
        runCommand(cmds, m2, m1);
        ArrayList<String> allMsgs = new ArrayList<>(4);
        allMsgs.addAll(m1.getMessages());
        allMsgs.addAll(m2.getMessages());
        Iterator<String> it = allMsgs.iterator();
        while (it.hasNext())
        {
            String ln = it.next();
            ln = ln.trim();
            if (!ln.isEmpty())
                return ln;
        }
        return "";
    }
    
    /**
     * Forwards each line from one process stream to a logger, or just drains the stream when the
     * logger is null; read errors go to the application log instead of the job log.
     */
    private static class StreamReaderThread extends Thread
    {
        private final InputStream is;
        private final ZenvavelLogger log;
        
        StreamReaderThread(InputStream is, ZenvavelLogger log)
        {
            this.is = is;
            this.log = log;
        }

        @Override
        public void run()
        {   
            try
            {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader bfr = new BufferedReader(isr);
                String line = null;
                while ((line = bfr.readLine()) != null)
                {
                    if (log != null)
                        log.addMessage(line, true);
                }                

                // Closing happens only after end of stream, which the process produces when it
                // exits or is destroyed.
                bfr.close();
                isr.close();                
            }
            catch (IOException ioe)
            {
                Zenvavel.getLog().log( Level.SEVERE, ioe.getMessage(), ioe);
            }
        }
    }    
    
    /**
     * Buffers trimmed lines in memory; each instance is written by a single reader thread and read
     * by getInfoItem only after that thread is joined. impulse does nothing.
     */
    private static class MemoryLogger implements ZenvavelLogger
    {
        private final ArrayList<String> messages = new ArrayList<>(4);
        
        protected MemoryLogger()
        {
        }       
        
        @Override
        public void addMessage(String s, boolean fromExtThread)
        {
            // Trimming here means whitespace-only lines become empty and are skipped by
            // getInfoItem.
            messages.add(s.trim());
        }

        @Override
        public void clear()
        {
            messages.clear();
        }

        @Override
        public void impulse(boolean fromExtThread)
        {
        }
        
        protected ArrayList<String> getMessages()
        {
            return messages;
        }
    }    
}
