/*
 * Turns project items into WAVE files and registers the WAVE output settings with the
 * configuration. processProjectItems runs in two passes. The first converts each item through its
 * plugin into an int instruction array, collecting every error, and stops before any audio is made
 * if any item failed. The second builds one SignalGenerator per converted item, registers each
 * with a WorkSynchronizer, runs them on a fixed thread pool, then reports per-item and total
 * durations. The cliMode flag picks the plugin source, the synchronizer and where messages are
 * shown.
 */
package zenvavel.output;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.JComponent;

import zenvavel.ParallelGUIUpdater;
import zenvavel.StatusDisplay;
import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;
import zenvavel.WorkSynchronizer;
import zenvavel.config.BooleanConfigEntry;
import zenvavel.config.ConfigClass;
import zenvavel.config.Configuration;
import zenvavel.config.IntegerConfigEntry;
import zenvavel.config.StringConfigEntry;
import zenvavel.gencas.CLIWorkSynchronizer;
import zenvavel.generator.SignalGenerator;
import zenvavel.generator.SignalGeneratorConfig;
import zenvavel.generator.WorkSource;
import zenvavel.plugin.ConversionCrate;
import zenvavel.plugin.Plugin;
import zenvavel.project.ProjectItem;

public class WaveOutput
{
    private static volatile WaveOutput singletonInstance = null;
    private static volatile WaveOutput cliInstance = null;

    private final ConfigClass cfcWaveOutput = new ConfigClass("WaveOutput", "WAVE output");

    private final BooleanConfigEntry cfgWOAutoRenameToWAV
            = new BooleanConfigEntry("autoRenameToWAV", "Change extension to .wav", true);

    private final BooleanConfigEntry cfgNumberOutputFiles
            = new BooleanConfigEntry("numberOutputFiles", "Number output files", false);
    
    /**
     * A value of 0 means automatic: processorCount - 1 threads, raised to at least 1 in
     * processProjectItems.
     */
    private final IntegerConfigEntry cfgMaximumParallelTasks
            = new IntegerConfigEntry("maxTasks", "Maximum parallel tasks", 0, 0, 8, null);

    private final IntegerConfigEntry cfgSampleRate = new IntegerConfigEntry("samplerate", "Sampling rate",
            new int[]{22050, 44100, 48000, 96000}, 1);

    private final IntegerConfigEntry cfgWavePulsesAmplitude
            = new IntegerConfigEntry("pulsesAmplitude2", "Amplitude [%]", 75, 0, 100);

    private final StringConfigEntry cfgWavePostProcessingString
            = new StringConfigEntry("postProcessingCommand", "Postprocessing command", "");

    private final IntegerConfigEntry cfgWaveAudioBits
            = new IntegerConfigEntry("bitsPerSample", "Bits per sample", new int[]{16, 8}, 0);

    private final IntegerConfigEntry cfgWaveAudioChannels
            = new IntegerConfigEntry("channels", "Channels", new int[]{1, 2}, 1);

    private final BooleanConfigEntry cfgWaveSignalInRightChannelOnly
            = new BooleanConfigEntry("signalInTheRightChannelOnly", "Signal in right channel only", true);

    private final StringConfigEntry cfgWaveWaveform
            = new StringConfigEntry("waveform", "Waveform", "Auto",
            new String[]{"Auto", "Square", "7th Harmonic", "5th Harmonic", "3rd Harmonic",
                        "Pure Sine Wave"});

    private final IntegerConfigEntry cfgWaveInitialSilence
            = new IntegerConfigEntry("initialSilence", "Initial silence [0.1s]", 10, 0, 3000);

    private final IntegerConfigEntry cfgWaveTerminalSilence
            = new IntegerConfigEntry("terminalSilence", "Terminal silence [s]", 5, 0, 30);

    /**
     * Fixed at construction, so an instance never changes between GUI and CLI behaviour.
     */
    private final boolean cliMode;

    /**
     * Lazily creates the GUI-mode instance on first call, which also registers its settings
     * through the constructor.
     */
    static public WaveOutput getInstance()
    {
        if ( singletonInstance == null ) {
            singletonInstance = new WaveOutput(false);
        }
        return singletonInstance;
    }
    
    static public WaveOutput getCLIInstance()
    {
        if ( cliInstance == null ) {
            cliInstance = new WaveOutput(true);
        }
        return cliInstance;
    }

    /**
     * Both factory methods reach here, so the GUI and CLI instances each build and register their
     * own ConfigClass named "WaveOutput".
     */
    private WaveOutput(boolean cliMode)
    {
        cfcWaveOutput.addEntry(cfgWavePulsesAmplitude);
        cfcWaveOutput.addEntry(cfgWaveWaveform);
        cfcWaveOutput.addEntry(cfgSampleRate);
        cfcWaveOutput.addEntry(cfgWaveInitialSilence);
        cfcWaveOutput.addEntry(cfgWaveTerminalSilence);
        cfcWaveOutput.addEntry(cfgWaveAudioChannels);
        cfcWaveOutput.addEntry(cfgWaveAudioBits);
        cfcWaveOutput.addEntry(cfgWaveSignalInRightChannelOnly);
        cfcWaveOutput.addEntry(cfgWOAutoRenameToWAV);
        cfcWaveOutput.addEntry(cfgNumberOutputFiles);
        cfcWaveOutput.addEntry(cfgMaximumParallelTasks);
        cfcWaveOutput.addEntry(cfgWavePostProcessingString);

        Configuration.registerClass(cfcWaveOutput);
        
        this.cliMode = cliMode;
    }

    /**
     * Prefixes the file name with a zero-padded three-digit number and keeps its directory. For
     * example, "out/a.wav" with 7 gives "out" + Zenvavel.SP + "007a.wav". A name with no parent gets
     * just "007a.wav", and 1000 prints as "1000" because %03d only pads.
     */
    private String numberFile(String outFile, int fileNumber)
    {
        File f = new File(outFile);
        String sParent = f.getParent();
        String sChild = f.getName();
        if ( sParent == null ) {
            return String.format("%03d", fileNumber) + sChild;
        } else {
            return sParent + Zenvavel.SP + String.format("%03d", fileNumber) + sChild;
        }
    }

    /**
     * Synchronized, so each instance handles one batch at a time, and the caller blocks until
     * generation ends. In GUI mode the components are disabled first and re-enabled on both the
     * early-failure return and the normal end.
     */
    public synchronized void processProjectItems(Iterator<ProjectItem> items,
            JComponent[] cmps, StatusDisplay st, boolean postProEnabled,
            boolean preview, Plugin cliPlugin)
    {
        if (!cliMode) {
            ParallelGUIUpdater.setComponentsEnabled(cmps, false);
        }

        boolean isFailure = false;
        // Holds only the items that converted, in iteration order. These are the ones generated in
        // the second pass.
        ArrayList<InstructionsCrate> irs = new ArrayList<>(2);

        ArrayList<String> exceptonStrings = new ArrayList<>(2);
        // Duplicates are checked on the raw getOutFile name, before the .wav rename and numbering
        // are applied.
        HashSet<String> duplicateFiles = new HashSet<>(1);

        while (items.hasNext()) {
            ProjectItem api = items.next();
            Plugin p;
            if (cliMode) {
                p = cliPlugin;
            } else {
                p = Zenvavel.getInstance().getPluginManager().getPlugin(api.getPluginClass());
            }
            // In CLI mode a null cliPlugin makes every item fail here.
            if ( p == null ) {
                exceptonStrings.add("Plugin \"" + api.getPluginClass() +
                        "\" specified in a project item not found");
                isFailure = true;
                continue;
            }
            String fn = api.getOutFile();
            // The first item with a name claims it, even if its own conversion fails later, and
            // each later item with that name is reported.
            if ( duplicateFiles.contains(fn) ) {
                exceptonStrings.add("Duplicate output file: " + fn);
                isFailure = true;
                continue;
            } else {
                duplicateFiles.add(fn);
            }
            int[] instr;
            try {
                // Converts at the configured sample rate. Any exception is recorded and logged,
                // and the loop continues so all problems are shown together.
                ConversionCrate cc = p.convertItem(api, cfgSampleRate.getAsInt());
                instr = cc.getInstructions();
            } catch (Exception e) {
                exceptonStrings.add(ZenvavelUtils.getTitledExceptionTextMessage("Conversion failed for" +
                        " file: " + api.getInFile(), e));
                isFailure = true;
                Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
                continue;
            }
            irs.add(new InstructionsCrate(instr, api));
        }

        // A single failed item aborts the whole batch, so no file is generated even for items that
        // converted.
        if (isFailure) {
            if(!cliMode) {
                ParallelGUIUpdater.showStackedMessages(exceptonStrings);
                ParallelGUIUpdater.setComponentsEnabled(cmps, true);
            }
            else{
                st.showStackedMessages(exceptonStrings);
            }
            return;
        }

        ArrayList<String> runMessages = new ArrayList<>(1);

        ExecutorService execService;
        long totalSamples = 0L;
        Iterator<SignalGenerator> it;
        ArrayList<SignalGenerator> generatorList = new ArrayList<>(irs.size());

        Iterator<InstructionsCrate> instrCrates = irs.iterator();
        // Counts converted items from 0, so the first numbered file gets the "000" prefix. It
        // advances even when numbering is off.
        int outputFileNumber = 0;
        WorkSynchronizer sync;
        // GUI mode shares the application's synchronizer, while CLI mode gets a fresh one for each
        // call.
        if(!cliMode) {
            sync = Zenvavel.getInstance().getSync();
        }
        else {
            sync = new CLIWorkSynchronizer();
        }
        while (instrCrates.hasNext()) {
            InstructionsCrate c = instrCrates.next();
            ProjectItem api = c.projectItem;
            int[] realInstr = c.instructions;
            String outFile = api.getOutFile();
            if ( cfgWOAutoRenameToWAV.getAsBoolean() ) {
                outFile = ZenvavelUtils.changeFileExtension(outFile, ".wav");
            }
            if ( cfgNumberOutputFiles.getAsBoolean() ) {
                outFile = numberFile(outFile, outputFileNumber);
            }
            outputFileNumber++;
            
            // Built again for each item from the current settings, so every generator gets its own
            // config object.
            SignalGeneratorConfig sgc = getSignalGeneratorConfig();

            SignalGenerator g = new SignalGenerator(api, outFile, realInstr, postProEnabled,
                    0, false, preview, sgc, sync, st);
            generatorList.add(g);
            // Every generator is registered with the synchronizer before any of them starts
            // running.
            sync.initializeWork(g, preview);
            
        }

        // Preview always runs one task at a time. Otherwise, on 4 processors a setting of 0 gives
        // 3 threads, and on 1 processor the result 0 is raised to 1.
        int maxTasks;
        if(preview) {
            maxTasks = 1;
        } else {
            maxTasks = cfgMaximumParallelTasks.getAsInt();
            if (maxTasks == 0) {
                maxTasks = (Runtime.getRuntime().availableProcessors()) - 1;
            }
            if (maxTasks < 1) {
                maxTasks = 1;
            }
        }

        it = generatorList.iterator();
        execService = Executors.newFixedThreadPool(maxTasks);
        while (it.hasNext()) {
            SignalGenerator gen = it.next();
            // A failure to submit one generator is recorded, and the others are still submitted.
            try {
                execService.execute(gen);
            } catch (Exception e) {
                runMessages.add(ZenvavelUtils.getExceptionMessage(e));
            }
        }
        // shutdown lets queued generators finish. The wait is capped at 4 hours, and its result is
        // ignored, so results are read after a timeout or an interrupt as well.
        execService.shutdown();
        try {
            execService.awaitTermination(4, TimeUnit.HOURS);
        } catch (InterruptedException intE) {
            Zenvavel.getLog().log(Level.SEVERE, intE.getMessage(), intE);
        }

        int successCount = 0;
        SignalGenerator lastGenerator = null;
        // An item counts as a success only with no error message and cancelled type CANCEL_NO. Any
        // other cancelled type is neither counted nor reported.
        for (SignalGenerator g : generatorList) {
            if (g.getErrorMessage() == null) {
                // cancelled type CANCEL_NO: the generator ran to completion
                if (g.getCancelledType() == WorkSource.CANCEL_NO) {
                    totalSamples += g.getNumberOfSamples();
                    sync.setItemTime(g, getDurationString(g.getNumberOfSamples()));
                    lastGenerator = g;
                    successCount++;
                }
            }
            else {
                runMessages.add("Failed wave output to file: " + g.getInputFile());
                runMessages.add(g.getErrorMessage());
            }
        }
        // The total is shown only when more than one file succeeded, and it is attached to the
        // last successful generator.
        if ( lastGenerator != null && successCount > 1 ) {
            sync.setTotalTime(lastGenerator, getDurationString(totalSamples));
        }
        // Each generator is dereferenced only after its item and total times have been set.
        for (SignalGenerator g : generatorList) {
            sync.dereferenceWork(g);
        }

        if (!runMessages.isEmpty()) {
            if(!cliMode) {
                ParallelGUIUpdater.showStackedMessages(runMessages);
            }
            else{
                st.showStackedMessages(runMessages);
            }
        }

        if(!cliMode) {
            ParallelGUIUpdater.setComponentsEnabled(cmps, true);
        }
    }

    /**
     * Truncates to whole seconds. For example, 6,615,000 samples at 44100 Hz gives 150 s, shown as
     * "02:30". Durations of 100 minutes or more print extra minute digits.
     */
    private String getDurationString(long totalSamples)
    {
        long totalSeconds = totalSamples / cfgSampleRate.getAsInt();
        long minutes = totalSeconds / 60;
        long seconds = (totalSeconds % 60);
        return String.format("%02d:%02d", minutes, seconds);
    }
    /**
     * Maps a waveform label to the code put in SignalGeneratorConfig.waveForm. "Auto" gives -1,
     * "Pure Sine Wave" gives 1, and an unknown label gives 0, the same as "Square".
     */
    private int getHarmonicFromString(String s)
    {
        if ( s.equals("Square") ) {
            return 0;
        } else if ( s.equals("7th Harmonic") ) {
            return 7;
        } else if ( s.equals("5th Harmonic") ) {
            return 5;
        } else if ( s.equals("3rd Harmonic") ) {
            return 3;
        } else if ( s.equals("Pure Sine Wave") ) {
            return 1;
        } else if ( s.equals("Auto") ) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Reads each setting when called, so later changes in the configuration do not affect configs
     * already built. Here doNotModulateStandard and signedSamples are always false.
     */
    public SignalGeneratorConfig getSignalGeneratorConfig()
    {
        SignalGeneratorConfig sgc = new SignalGeneratorConfig();
        sgc.amplitude = cfgWavePulsesAmplitude.getAsInt();
        sgc.bitsPerSample = cfgWaveAudioBits.getAsInt();
        sgc.doNotModulateStandard = false;
        sgc.numChannels = cfgWaveAudioChannels.getAsInt();
        sgc.postProcessingString = cfgWavePostProcessingString.getAsString();
        sgc.initialSilence = cfgWaveInitialSilence.getAsInt();
        sgc.terminalSilence = cfgWaveTerminalSilence.getAsInt();
        sgc.rightChannelOnly = cfgWaveSignalInRightChannelOnly.getAsBoolean();
        sgc.sampleRate = cfgSampleRate.getAsInt();
        sgc.signedSamples = false;
        sgc.waveForm = getHarmonicFromString(cfgWaveWaveform.getAsString());
        return sgc;
    }

    /**
     * Reads the same setting that is used for conversion and for the duration strings.
     */
    public int getSampleRate()
    {
        return cfgSampleRate.getAsInt();
    }

}
