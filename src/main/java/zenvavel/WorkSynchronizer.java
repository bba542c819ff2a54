/*
 * Receives the life cycle of background work sources: initializeWork first, then the main loop
 * signal, output file and times, one terminateWork (0 completed, 1 failed, 2 cancelled), and
 * finally dereferenceWork. pauseWork asks for a later unPause of the source.
 */
package zenvavel;

import zenvavel.generator.WorkSource;

public interface WorkSynchronizer {

    public void initializeWork(WorkSource source, boolean preview);

    public void signalMainLoop(WorkSource source);

    public void terminateWork(WorkSource source, int endType);

    public void pauseWork(WorkSource source);

    public void updateDisplay();

    public void SetWorkOutputFile(WorkSource source, String fname);

    public void setItemTime(WorkSource source, String time);

    public void setTotalTime(WorkSource source, String time);

    public void dereferenceWork(WorkSource source);
}
