/*
 * Keeps a list of background work items and shows it as a four-column Swing table, acting as the
 * table model, the cell renderer and the listener for the resume and stop buttons. Worker threads
 * report each source's start, progress, times and end through the synchronized callbacks. Each
 * callback changes the item under this object's monitor, then queues an invokeLater runnable that
 * takes the monitor again and fires the matching table event on the event thread. initializeWork
 * must be called for a source before any other per-source callback, because they all find the item
 * through the source map. activeCounter counts running items so that the stop button and the
 * progress tick are on only while work is active.
 */
package zenvavel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import zenvavel.generator.WorkSource;

/**
 * WorkSynchronizer for GUI version.
 * It uses Swing's invokeLater calls so GUI components are NOT
 * directly updated, but rather a deferred execution
 * runnable is fired for the operation. Methods are called from
 * worker threads.
 */
public class GUIWorkSynchronizer extends AbstractTableModel implements WorkSynchronizer, TableCellRenderer, ActionListener {

    /**
     * Column indices follow the order of colNames, so COL_INDEX_STATUS (2) is the "Status" column.
     */
    public static final int COL_INDEX_INPUT_FILE = 0;
    public static final int COL_INDEX_OUTPUT_FILE = 1;
    public static final int COL_INDEX_STATUS = 2;
    public static final int COL_INDEX_DURATION = 3;
    public static final int COL_COUNT = 4;
    /**
     * Row order of the table: a row index is the item's position in this list.
     */
    private final ArrayList<WorkItem> workItems;
    /**
     * Finds the item for a reporting source; dereferenceWork removes the entry, but the item stays
     * in workItems as a row.
     */
    private final HashMap<WorkSource, WorkItem> source2ItemMap;
    private final String[] colNames = {"Input file", "Output file", "Status", "Duration"};
    /**
     * Holds the single source waiting for resume; a second pauseWork before a resume replaces the
     * first.
     */
    private WorkSource pausedSource;
    /**
     * Items initialized but not yet terminated, e.g. two started and one finished leaves 1.
     */
    private int activeCounter;
    private JProgressBar jpbProgress;
    private DefaultTableCellRenderer dtcR;
    private boolean firstTime;

    public GUIWorkSynchronizer() {
        workItems = new ArrayList<WorkItem>(8);
        source2ItemMap = new HashMap<WorkSource, WorkItem>(8);
        activeCounter = 0;
        pausedSource = null;
        firstTime = true;

        initCellRenderers();
    }

    @Override
    public synchronized void initializeWork(final WorkSource source, boolean preview) {

        // Adds the button listeners only on the first call, so repeated runs do not add the same
        // listener twice.
        if (firstTime) {
            firstTime = false;
            Zenvavel.getInstance().getDlm().frmZenvavel.getResumeWorkButton().addActionListener(this);
            Zenvavel.getInstance().getDlm().frmZenvavel.getStopWorkButton().addActionListener(this);
        }

        // The first active item turns the progress tick on and enables stop; terminateWork
        // reverses this when the count returns to zero.
        if (activeCounter == 0) {
            Zenvavel.getInstance().getProgressUpdater().setUpdateTick(true);
            //enable stop button
            JComponent c[] = new JComponent[1];
            c[0] = Zenvavel.getInstance().getDlm().frmZenvavel.getStopWorkButton();
            ParallelGUIUpdater.setComponentsEnabledLater(c, true);
        }

        // inputFile and outputFile hold only file names for display, while outputFullFile keeps
        // the full path that getOutputFileAt returns.
        final WorkItem it = new WorkItem();
        it.outputFullFile = source.getOutputFile();
        it.inputFile = (new File(source.getInputFile())).getName();
        it.source = source;
        it.state = ItemState.initialized;
        it.preview = preview;
        File f = new File(it.outputFullFile);
        it.outputFile = f.getName();

        // The item is added to both collections before the row event is queued, so getRowCount
        // already counts it when the event runs.
        source2ItemMap.put(source, it);
        workItems.add(it);
        ++activeCounter;

        try {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // The row index is looked up at run time under the monitor, because
                    // clearCompleted may have removed or shifted rows since the runnable was
                    // queued; -1 means the item is gone and no event is fired.
                    synchronized (GUIWorkSynchronizer.this) {
                        int insertedIndex = workItems.indexOf(it);
                        if (insertedIndex == -1) {
                            return;
                        }
                        fireTableRowsInserted(insertedIndex, insertedIndex);
                    }
                }
            });
        } catch (Exception ire) {
            Zenvavel.getLog().log(Level.SEVERE, ire.getMessage(), ire);
        }
    }

    @Override
    public synchronized void signalMainLoop(final WorkSource source) {
        final WorkItem it = source2ItemMap.get(source);
        // From here on the status column shows the source's live percentage instead of a state
        // label.
        it.state = ItemState.inProgress;

        try {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    synchronized (GUIWorkSynchronizer.this) {
                        int index = workItems.indexOf(it);
                        if (index == -1) {
                            return;
                        }
                        fireTableRowsUpdated(index, index);
                    }
                }
            });
        } catch (Exception ire) {
            Zenvavel.getLog().log(Level.SEVERE, ire.getMessage(), ire);
        }
    }

    @Override
    public synchronized void terminateWork(final WorkSource source, int endType) {

        final WorkItem it = source2ItemMap.get(source);

        // 0 = completed, 1 = failed, 2 = cancelled
        switch (endType) {
            case 0:
                it.state = ItemState.completed;
                break;

            case 1:
                it.state = ItemState.failed;
                break;

            case 2:
                it.state = ItemState.cancelled;
                break;
        }

        try {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    synchronized (GUIWorkSynchronizer.this) {
                        int index = workItems.indexOf(it);
                        if (index == -1) {
                            return;
                        }
                        fireTableRowsUpdated(index, index);
                    }
                }
            });
        } catch (Exception ire) {
            Zenvavel.getLog().log(Level.SEVERE, ire.getMessage(), ire);
        }

        // The count drops for every end type, so each initializeWork needs exactly one
        // terminateWork for the count to reach zero again.
        --activeCounter;
        if (activeCounter == 0) {
            Zenvavel.getInstance().getProgressUpdater().setUpdateTick(false);
            //disable stop button
            JComponent c[] = new JComponent[1];
            c[0] = Zenvavel.getInstance().getDlm().frmZenvavel.getStopWorkButton();
            ParallelGUIUpdater.setComponentsEnabledLater(c, false);
        }
    }

    @Override
    public synchronized void pauseWork(WorkSource source) {
        // Only records the source; the worker stays paused until actionPerformed or stopAll calls
        // unPause.
        pausedSource = source;
        //enable resume button
        JComponent c[] = new JComponent[1];
        c[0] = Zenvavel.getInstance().getDlm().frmZenvavel.getResumeWorkButton();
        ParallelGUIUpdater.setComponentsEnabledLater(c, true);

    }

    @Override
    public synchronized void updateDisplay() {
        // In-progress percentages change without any callback, so this repaints every row, e.g.
        // rows 0 to 2 for three items.
        try {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    synchronized (GUIWorkSynchronizer.this) {
                        int lastIndex = workItems.size() - 1;
                        if (lastIndex >= 0) {
                            fireTableRowsUpdated(0, lastIndex);
                        }
                    }
                }
            });
        } catch (Exception ire) {
            Zenvavel.getLog().log(Level.SEVERE, ire.getMessage(), ire);
        }
    }

    @Override
    public synchronized int getRowCount() {
        return workItems.size();
    }

    @Override
    public synchronized int getColumnCount() {
        return COL_COUNT;
    }

    @Override
    public synchronized String getColumnName(int index) {
        return colNames[index];
    }

    @Override
    public synchronized Object getValueAt(int row, int column) {
        //in some rare cases table model gets
        //probed even when no work has yet started
        //so need to double check
        if (workItems.isEmpty()) {
            return "";
        }
        //WorkItem@workItems may be a live one, so should be accessed via monitor
        WorkItem item = workItems.get(row);

        switch (column) {
            case COL_INDEX_INPUT_FILE:
                return item.inputFile != null ? item.inputFile : "-";
            case COL_INDEX_OUTPUT_FILE:
                return item.outputFile != null ? item.outputFile : "-";
            case COL_INDEX_STATUS:
                if (item.state == ItemState.inProgress) {
                    // An Integer value here makes the renderer draw a progress bar instead of
                    // text.
                    return item.source.getStatusPercent();
                } else {
                    if (!(item.preview)) {
                        switch (item.state) {
                            case initialized:
                                return "Initialized";
                            case completed:
                                return "Completed";
                            case cancelled:
                                return "Cancelled";
                            case failed:
                                return "Failed";
                        }
                    } else {
                        switch (item.state) {
                            case initialized:
                                return "Preview initialized";
                            case completed:
                                return "Preview completed";
                            case cancelled:
                                return "Preview cancelled";
                            case failed:
                                return "Preview failed";
                        }
                    }

                }
            // Each of the five states returns above, so this case is reached only through its own
            // label.
            case COL_INDEX_DURATION:
                // Builds "itemTime (totalTime)", e.g. "0:05" and "0:20" give "0:05 (0:20)"; with
                // both null the cell is empty.
                StringBuilder sb = new StringBuilder(16);
                if (item.itemTime != null) {
                    sb.append(item.itemTime);
                }
                if (item.totalTime != null) {
                    sb.append(" (");
                    sb.append(item.totalTime);
                    sb.append(')');
                }
                return sb.toString();
            default:
                return "?";
        }
    }

    /**
     * Only the status column with an Integer value is rendered
     * as a progress bar; everything else uses the default renderer.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

        // One progress bar is shared by every status cell; it is reconfigured before each return,
        // and the text shows the bare number, e.g. 42 shows "42".
        if (column == COL_INDEX_STATUS && (value instanceof Integer)) {
            jpbProgress.setValue((Integer) value);
            jpbProgress.setString(value.toString());
            return jpbProgress;
        }

        return dtcR.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    private void initCellRenderers() {
        // Horizontal bar with range 0 to 100, matching percentage values.
        jpbProgress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        jpbProgress.setStringPainted(true);
        jpbProgress.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        dtcR = new DefaultTableCellRenderer();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the resume and stop buttons register this listener, so any other source is treated
        // as stop.
        if (e.getSource() == Zenvavel.getInstance().getDlm().frmZenvavel.getResumeWorkButton()) {
            JButton b = (JButton) e.getSource();
            // The resume button disables itself before releasing the paused worker, so a second
            // click cannot unpause it twice.
            b.setEnabled(false);
            synchronized (this) {
                pausedSource.unPause();
                pausedSource = null;
            }
        } else //stop work button
        {
            stopAll();
        }
    }

    /**
     * Called from GUI, but checks operation status
     * before proceeding. If a worker is currently "CANCELLABLE"
     * its cancelling hook in WorkSource gets called. It's not called
     * in a deferred fashion.
     */
    public synchronized void stopAll() {
        // A paused worker is released and the resume button disabled before the cancel loop, so no
        // pause is left pending after a stop.
        if (pausedSource != null) {
            pausedSource.unPause();
            Zenvavel.getInstance().getDlm().frmZenvavel.getResumeWorkButton().setEnabled(false);
            pausedSource = null;
        }

        // Only items still initialized or in progress that keep their source get
        // cancelOperation(CANCEL_ALL).
        for (WorkItem it : workItems) {
            if (it.isCancellable()) {
                if (it.source != null) {
                    it.source.cancelOperation(WorkSource.CANCEL_ALL);

                }
            }
        }
    }

    /**
     * @param index if index is beyond range, the null will be returned
     */
    public synchronized String getOutputFileAt(int index) {
        // Returns a path only for a completed, non-preview item with a non-empty output path; any
        // other case gives null.
        try {
            WorkItem wi = workItems.get(index);

            if ((wi.state != ItemState.completed) || (wi.preview) || (wi.outputFullFile.isEmpty())) {
                return null;
            }

            return wi.outputFullFile;
        } /**
         * Catch any exception, including a NullPointer or an out-of-range index.
         */
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes completed,cancelled and failed items
     */
    synchronized void clearCompleted() {
        // Clearable items are collected first and removed afterwards, so the list is not changed
        // while it is being iterated.
        ArrayList<WorkItem> tempList = new ArrayList<WorkItem>();

        for (WorkItem it : workItems) {
            if (it.isClearable()) {
                tempList.add(it);
            }
        }
        workItems.removeAll(tempList);

        // Fired directly rather than through invokeLater; map entries for the removed items are
        // left for dereferenceWork.
        fireTableDataChanged();
    }

    @Override
    public synchronized void SetWorkOutputFile(WorkSource source, String fname) {
        WorkItem wi = source2ItemMap.get(source);
        wi.outputFullFile = fname;
        File f = new File(fname);
        wi.outputFile = f.getName();
    }

    @Override
    public synchronized void setItemTime(final WorkSource source, String time) {
        final WorkItem wi = source2ItemMap.get(source);
        wi.itemTime = time;

        try {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    synchronized (GUIWorkSynchronizer.this) {
                        int index = workItems.indexOf(wi);
                        if (index == -1) {
                            return;
                        }
                        fireTableRowsUpdated(index, index);
                    }
                }
            });
        } catch (Exception ire) {
            Zenvavel.getLog().log(Level.SEVERE, ire.getMessage(), ire);
        }
    }

    @Override
    public synchronized void setTotalTime(final WorkSource source, String time) {
        final WorkItem wi = source2ItemMap.get(source);
        wi.totalTime = time;

        try {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    synchronized (GUIWorkSynchronizer.this) {
                        int index = workItems.indexOf(wi);
                        if (index == -1) {
                            return;
                        }
                        fireTableRowsUpdated(index, index);
                    }
                }
            });
        } catch (Exception ire) {
            Zenvavel.getLog().log(Level.SEVERE, ire.getMessage(), ire);
        }
    }

    @Override
    public synchronized void dereferenceWork(WorkSource source) {
        WorkItem wi = source2ItemMap.get(source);
        wi.source = null;
        source2ItemMap.remove(source);
    }

    /**
     * One table row: display names, full output path, owning source, state, preview flag and time
     * strings.
     */
    private static class WorkItem {

        String outputFullFile;
        String outputFile;
        String inputFile;
        WorkSource source;
        ItemState state;
        boolean preview;
        String itemTime;
        String totalTime;

        /**
         * Items still initialized or in progress may be cancelled by stopAll.
         */
        boolean isCancellable() {
            //can be cancelled only if it's "INITIALIZED" or "INPROGRESS"
            return (state == ItemState.initialized) || (state == ItemState.inProgress);
        }

        /**
         * Completed, failed and cancelled items are the ones clearCompleted removes.
         */
        boolean isClearable() {
            //these three should be cleared
            return (state == ItemState.completed) || (state == ItemState.failed)
                    || (state == ItemState.cancelled);
        }
    }

    /**
     * Lifecycle of a row: initialized, then inProgress, then one of completed, failed or cancelled
     * set by terminateWork.
     */
    private enum ItemState {

        initialized, inProgress, completed, failed, cancelled
    }
}
