/*
 * WorkSynchronizer for the command line: reports each source's start, end, output file and times
 * on standard output, and failures on standard error. Nobody can press Resume here, so a pause is
 * ended at once.
 */
package zenvavel.gencas;

import zenvavel.WorkSynchronizer;
import zenvavel.generator.WorkSource;

/**
 * Each callback prints at once and keeps no state of its own, so the calls may arrive in any
 * order; updateDisplay and dereferenceWork do nothing.
 */
public class CLIWorkSynchronizer implements WorkSynchronizer {

    @Override
    public void initializeWork(WorkSource source, boolean preview) {
        // The preview flag only picks the prefix printed before the input file.
        System.out.println((preview ? "Preview: " : "Queued: ") + source.getInputFile());
    }

    @Override
    public void signalMainLoop(WorkSource source) {
        System.out.println("Processing: " + source.getInputFile());
    }

    @Override
    public void terminateWork(WorkSource source, int endType) {
        // Code 0 is done, and 1 is an error whose text comes from the source's getErrorMessage.
        // Any other value, such as SignalGenerator's 2, is reported as cancelled on standard
        // output.
        switch (endType) {
            case 0:
                System.out.println("Completed: " + source.getInputFile());
                break;
            case 1:
                System.err.println("Failed: " + source.getInputFile() + ": " + source.getErrorMessage());
                break;
            default:
                System.out.println("Cancelled: " + source.getInputFile());
                break;
        }
    }

    @Override
    public void pauseWork(WorkSource source) {
        // SignalGenerator sets paused before it calls pauseWork, so clearing it here means its
        // wait loop ends without blocking.
        source.unPause();
    }

    @Override
    public void updateDisplay() {
    }

    @Override
    public void SetWorkOutputFile(WorkSource source, String fname) {
        System.out.println("Output file: " + fname);
    }

    @Override
    public void setItemTime(WorkSource source, String time) {
        System.out.println("Duration: " + time + " (" + source.getInputFile() + ")");
    }

    @Override
    public void setTotalTime(WorkSource source, String time) {
        System.out.println("Total duration: " + time);
    }

    @Override
    public void dereferenceWork(WorkSource source) {
    }
}
