/*
 * SKELETON - to be written (issue 6).
 */
package zenvavel.generator;

import zenvavel.StatusDisplay;
import zenvavel.WorkSynchronizer;
import zenvavel.project.ProjectItem;

public class SignalGenerator implements Runnable, WorkSource {

    public SignalGenerator(ProjectItem item, String outFile, int[] instr, boolean postProEnabled,
            int startInstruction, boolean dryRun, boolean preview, SignalGeneratorConfig cfg,
            WorkSynchronizer sync, StatusDisplay st) {
    }

    @Override
    public void run() {
    }

    @Override
    public void cancelOperation(int cancelType) {
    }

    @Override
    public int getStatusPercent() {
        return 0;
    }

    @Override
    public int getCancelledType() {
        return CANCEL_NO;
    }

    @Override
    public String getOutputFile() {
        return null;
    }

    @Override
    public String getInputFile() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "not written yet";
    }

    @Override
    public void unPause() {
    }

    public long getNumberOfSamples() {
        return 0;
    }
}
