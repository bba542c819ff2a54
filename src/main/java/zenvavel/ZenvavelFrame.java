/*
 * The main window: the project items, added through the Atari file chooser, the commands that
 * process them, and the work table whose model and renderer are the GUIWorkSynchronizer. Work runs
 * on worker threads, so the table and the Stop and Resume buttons stay live meanwhile. Messages of
 * the work are shown in a dialog.
 */
package zenvavel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;

import zenvavel.dualtrack.DualTrackDialog;
import zenvavel.generator.TapeImageGenerator;
import zenvavel.output.WaveOutput;
import zenvavel.plugin.Plugin;
import zenvavel.plugin.PluginManager;
import zenvavel.project.ProjectItem;
import zenvavel.wizard.AtariWizardFileFilter;

/**
 * Worker threads may call showStackedMessages, because it only hands the messages to
 * ParallelGUIUpdater, which shows them on the event thread.
 */
public class ZenvavelFrame extends JFrame implements StatusDisplay {

    /**
     * The model behind the item list; each generate command copies its elements, so edits made
     * while a batch runs do not reach that batch.
     */
    private final DefaultListModel<ProjectItem> items = new DefaultListModel<ProjectItem>();
    private final JList<ProjectItem> jlsItems = new JList<ProjectItem>(items);
    private final JButton btnAdd = new JButton("Add files...");
    private final JButton btnRemove = new JButton("Remove");
    private final JButton btnWave = new JButton("Generate WAVE");
    private final JButton btnPreview = new JButton("Preview");
    private final JButton btnTape = new JButton("Generate tape image");
    private final JButton btnDualTrack = new JButton("Dual track...");
    private final JButton btnPreferences = new JButton("Preferences...");
    private final JCheckBox chkPostProcessing = new JCheckBox("Post-processing");
    private final JButton btnStop = new JButton("Stop");
    private final JButton btnResume = new JButton("Resume");
    private final JButton btnClear = new JButton("Clear completed");
    /**
     * Disabled while a batch runs
     */
    private final JComponent[] workComponents = {btnAdd, btnRemove, btnWave, btnPreview, btnTape,
        btnDualTrack, btnPreferences};

    ZenvavelFrame() {
        super("Zenvavel");
        JPanel pCommands = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Only the first five work components, Add through Generate tape image, go in the top row;
        // Dual track and Preferences are placed in the bottom row below.
        for (int i = 0; i < 5; i++) {
            pCommands.add(workComponents[i]);
        }
        pCommands.add(chkPostProcessing);
        JPanel pWork = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pWork.add(btnStop);
        pWork.add(btnResume);
        pWork.add(btnClear);
        // A Swing component has a single parent, so this bottom row is where Dual track and
        // Preferences appear.
        pWork.add(btnDualTrack);
        pWork.add(btnPreferences);
        // Stop and Resume are not in workComponents, so the batch enable and disable calls leave
        // them alone; they are handed out through getStopWorkButton and getResumeWorkButton.
        btnStop.setEnabled(false);
        btnResume.setEnabled(false);

        // main creates the synchronizer before the DialogManager, which builds this frame, so it
        // exists here.
        GUIWorkSynchronizer sync = Zenvavel.getInstance().getSync();
        JTable table = new JTable(sync);
        // The synchronizer also renders every column whose class has no more specific renderer in
        // the table.
        table.setDefaultRenderer(Object.class, sync);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(jlsItems),
                new JScrollPane(table));
        // Extra height is split 40 percent to the item list and 60 percent to the work table.
        split.setResizeWeight(0.4);
        getContentPane().add(pCommands, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(pWork, BorderLayout.SOUTH);

        btnAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addFiles();
            }
        });
        btnRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getSelectedValuesList returns a separate list, so removing from the model inside
                // the loop does not disturb the iteration.
                for (ProjectItem it : jlsItems.getSelectedValuesList()) {
                    items.removeElement(it);
                }
            }
        });
        btnWave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                generateWave(false);
            }
        });
        btnPreview.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                generateWave(true);
            }
        });
        btnTape.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                generateTapeImages();
            }
        });
        btnDualTrack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With several rows selected, getSelectedValue gives the one with the lowest
                // index.
                ProjectItem it = jlsItems.getSelectedValue();
                if (it == null) {
                    JOptionPane.showMessageDialog(ZenvavelFrame.this, "Select a project item first");
                } else {
                    // The dialog is modal, so this call returns only after it closes.
                    new DualTrackDialog(ZenvavelFrame.this, it).setVisible(true);
                }
            }
        });
        btnPreferences.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Zenvavel.getInstance().getDlm().showPreferences();
            }
        });
        btnClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Zenvavel.getInstance().getSync().clearCompleted();
            }
        });
        // Disposing the frame fires windowClosed, so every path that disposes it, not only the
        // close box, stores the window states.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                Zenvavel.getInstance().getDlm().storePersistence();
            }
        });
        // centerContainer uses the current size, so the size must be set before centering.
        setSize(1000, 600);
        DialogManager.centerContainer(this);
    }

    public JButton getStopWorkButton() {
        return btnStop;
    }

    public JButton getResumeWorkButton() {
        return btnResume;
    }

    @Override
    public void showStackedMessages(ArrayList<String> messages) {
        ParallelGUIUpdater.showStackedMessages(messages);
    }

    /**
     * Adds one project item per chosen file; the output is named after the input.
     */
    private void addFiles() {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new AtariWizardFileFilter());
        fc.setMultiSelectionEnabled(true);
        // Cancelling or closing the chooser adds nothing.
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        for (File f : fc.getSelectedFiles()) {
            String name = f.getAbsolutePath();
            // An empty extension strips the last one, so "dir/game.xex" becomes the output name
            // "dir/game"; the plugin class is chosen from the input file name.
            items.addElement(new ProjectItem(name, ZenvavelUtils.changeFileExtension(name, ""), PluginManager.getPluginClassForFile(name)));
        }
    }

    private void generateWave(final boolean preview) {
        // Both the item snapshot and the check box state are taken on the event thread before the
        // worker starts.
        final ArrayList<ProjectItem> batch = Collections.list(items.elements());
        final boolean postPro = chkPostProcessing.isSelected();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The frame itself is passed as the StatusDisplay, so messages from the batch end
                // in a dialog over the main window.
                WaveOutput.getInstance().processProjectItems(batch.iterator(), workComponents,
                        ZenvavelFrame.this, postPro, preview, null);
            }
        }).start();
    }

    /**
     * Converts each item at WaveOutput's sample rate and writes its tape image, one after another.
     */
    private void generateTapeImages() {
        final ArrayList<ProjectItem> batch = Collections.list(items.elements());
        final boolean postPro = chkPostProcessing.isSelected();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait guarantees that the commands are disabled before the first conversion
                // starts.
                ParallelGUIUpdater.setComponentsEnabled(workComponents, false);
                GUIWorkSynchronizer sync = Zenvavel.getInstance().getSync();
                // Sample rate and post-processing command are read once and hold for the whole
                // batch.
                int rate = WaveOutput.getInstance().getSampleRate();
                String cmd = WaveOutput.getInstance().getSignalGeneratorConfig().postProcessingString;
                ArrayList<String> messages = new ArrayList<String>();
                ArrayList<TapeImageGenerator> generators = new ArrayList<TapeImageGenerator>();
                for (ProjectItem it : batch) {
                    Plugin p = Zenvavel.getInstance().getPluginManager().getPlugin(it.getPluginClass());
                    try {
                        // A missing plugin becomes an exception here, so it is reported like a
                        // failed conversion and only that item is skipped.
                        if (p == null) {
                            throw new Exception("Plugin \"" + it.getPluginClass() + "\" not found");
                        }
                        TapeImageGenerator g = new TapeImageGenerator(p.convertItem(it, rate).getInstructions(),
                                it, true, postPro, false, rate, false, cmd, false, false);
                        // Every item is converted and registered before the first run, so a failed
                        // conversion drops only its own item; the runs then follow in list order.
                        sync.initializeWork(g, false);
                        generators.add(g);
                    } catch (Exception e) {
                        messages.add(ZenvavelUtils.getTitledExceptionTextMessage("Conversion failed for file: "
                                + it.getInFile(), e));
                    }
                }
                for (TapeImageGenerator g : generators) {
                    // run is called directly, so the images are written one at a time on this
                    // worker thread.
                    g.run();
                    if (g.getErrorMessage() != null) {
                        messages.add(g.getInputFile() + ": " + g.getErrorMessage());
                    }
                    // Each generator is released after its own run, in keeping with the life cycle
                    // of WorkSynchronizer.
                    sync.dereferenceWork(g);
                }
                // An error-free batch ends without any dialog.
                if (!messages.isEmpty()) {
                    ParallelGUIUpdater.showStackedMessages(messages);
                }
                // Re-enabling happens after the error dialog has been queued, with a wait like the
                // disabling.
                ParallelGUIUpdater.setComponentsEnabled(workComponents, true);
            }
        }).start();
    }
}
