/*
 * Modal dialog of the main window's Dual track command for one project item. It asks for the
 * output file, the audio track file (any file sox reads, or a .sap chiptune), the offset of the
 * audio in seconds and the fade in, fade out and repeat options. Create disables the foreground
 * controls and starts a DualTrackCreation job, whose done re-enables them; the message area is the
 * job's logger. Cancel asks a running job to stop and closes the dialog when no job runs.
 */
package zenvavel.dualtrack;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import zenvavel.DialogManager;
import zenvavel.ZenvavelLogger;
import zenvavel.ZenvavelUtils;
import zenvavel.project.ProjectItem;

public class DualTrackDialog extends JDialog {

    private final ProjectItem item;
    final JTextField txtOutput = new JTextField(40);
    final JTextField txtAudioTrack = new JTextField(40);
    private final JButton btnAudioTrack = new JButton("...");
    /**
     * Whole seconds, up to 5940 (99:00, the longest chiptune DualTrackCreation renders)
     */
    final JSpinner spnOffset = new JSpinner(new SpinnerNumberModel(0, 0, 5940, 1));
    final JCheckBox chkFadeIn = new JCheckBox("Fade in");
    final JCheckBox chkFadeOut = new JCheckBox("Fade out");
    final JCheckBox chkRepeatShort = new JCheckBox("Repeat short track");
    final MessageArea txaMessages = new MessageArea();
    final JButton btnCreate = new JButton("Create");
    final JButton btnCancel = new JButton("Cancel");
    /**
     * The last job started, or null before the first Create
     */
    DualTrackCreation job = null;

    /**
     * @param owner frame for the dialog
     * @param item project item that makes the data track
     */
    public DualTrackDialog(JFrame owner, ProjectItem item) {
        super(owner, "Dual track - " + item.getInFile(), true);
        this.item = item;
        txtOutput.setText(ZenvavelUtils.changeFileExtension(item.getOutFile(), ".wav"));

        JPanel pMain = new JPanel(new GridBagLayout());
        addRow(pMain, 0, "Output file:", txtOutput, null);
        addRow(pMain, 1, "Audio track file:", txtAudioTrack, btnAudioTrack);
        addRow(pMain, 2, "Offset [s]:", spnOffset, null);
        JPanel pOptions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pOptions.add(chkFadeIn);
        pOptions.add(chkFadeOut);
        pOptions.add(chkRepeatShort);
        addRow(pMain, 3, "", pOptions, null);

        txaMessages.setEditable(false);
        txaMessages.setRows(12);
        JPanel pControls = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pControls.add(btnCreate);
        pControls.add(btnCancel);

        getContentPane().add(pMain, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(txaMessages), BorderLayout.CENTER);
        getContentPane().add(pControls, BorderLayout.SOUTH);

        btnAudioTrack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                if (fc.showOpenDialog(DualTrackDialog.this) == JFileChooser.APPROVE_OPTION) {
                    txtAudioTrack.setText(fc.getSelectedFile().getAbsolutePath());
                }
            }
        });
        btnCreate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                create();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        DialogManager.centerContainer(this);
    }

    /**
     * Puts a label, the component and an optional button on one row of the form.
     */
    private static void addRow(JPanel p, int row, String label, Component c, JButton b) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.insets = new Insets(5, 5, 0, 5);
        gbc.anchor = GridBagConstraints.WEST;
        p.add(new JLabel(label), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        p.add(c, gbc);
        if (b != null) {
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            p.add(b, gbc);
        }
    }

    private void create() {
        setForegroundControlsEnabled(false);
        job = new DualTrackCreation(item, txtOutput.getText(), txtAudioTrack.getText(),
                (Integer) spnOffset.getValue(), chkFadeIn.isSelected(), chkFadeOut.isSelected(),
                chkRepeatShort.isSelected(), this, txaMessages);
        job.execute();
    }

    /**
     * A running job is only asked to stop: it ends at its next isCancelled check and deletes its
     * temporary files itself.
     */
    private void cancel() {
        if (job != null && !job.isDone()) {
            job.cancel(false);
        } else {
            dispose();
        }
    }

    /**
     * Enables or disables everything but Cancel and the message area.
     *
     * @param enabled true to enable
     */
    public void setForegroundControlsEnabled(boolean enabled) {
        txtOutput.setEnabled(enabled);
        txtAudioTrack.setEnabled(enabled);
        btnAudioTrack.setEnabled(enabled);
        spnOffset.setEnabled(enabled);
        chkFadeIn.setEnabled(enabled);
        chkFadeOut.setEnabled(enabled);
        chkRepeatShort.setEnabled(enabled);
        btnCreate.setEnabled(enabled);
    }

    /**
     * The message area: each message is a line and an impulse adds a dot.
     */
    static class MessageArea extends JTextArea implements ZenvavelLogger {

        @Override
        public void addMessage(final String s, boolean fromExtThread) {
            if (fromExtThread) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        addMessage(s, false);
                    }
                });
                return;
            }
            append(s + "\n");
            setCaretPosition(getDocument().getLength());
        }

        @Override
        public void clear() {
            setText("");
        }

        @Override
        public void impulse(boolean fromExtThread) {
            if (fromExtThread) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        impulse(false);
                    }
                });
                return;
            }
            append(".");
        }
    }
}
