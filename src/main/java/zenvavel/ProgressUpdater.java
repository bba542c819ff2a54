/*
 * Refreshes the work table while work runs, so in-progress rows show live percentages.
 */
package zenvavel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class ProgressUpdater {

    private final Timer timer = new Timer(250, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            Zenvavel.getInstance().getSync().updateDisplay();
        }
    });

    public void setUpdateTick(boolean on) {
        if (on) {
            timer.start();
        } else {
            timer.stop();
        }
    }
}
