/*
 * SKELETON - to be written (issue 9).
 */
package zenvavel.dualtrack;

import javax.swing.JDialog;
import javax.swing.JFrame;

import zenvavel.project.ProjectItem;

public class DualTrackDialog extends JDialog {

    public DualTrackDialog(JFrame owner, ProjectItem item) {
        super(owner);
    }

    public void setForegroundControlsEnabled(boolean enabled) {
    }
}
