/*
 * Swing updates requested from worker threads, done on the event thread.
 */
package zenvavel;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ParallelGUIUpdater {

    /**
     * Only static helpers are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private ParallelGUIUpdater() {
    }

    /**
     * Enables or disables the components and returns when that is done.
     */
    public static void setComponentsEnabled(JComponent[] cmps, boolean enabled) {
        Runnable r = enabler(cmps, enabled);
        // invokeAndWait throws when called on the event thread itself, so there the change runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            // The worker blocks until the event thread has applied the change; an interruption or
            // an exception thrown inside the runnable is logged, not rethrown.
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public static void setComponentsEnabledLater(JComponent[] cmps, boolean enabled) {
        // Queues the change and returns at once, so the components may still have their old state
        // right after the call.
        SwingUtilities.invokeLater(enabler(cmps, enabled));
    }

    /**
     * Shows the messages together in one dialog over the main window.
     */
    public static void showStackedMessages(final ArrayList<String> messages) {
        // The HTML text is built on the calling thread; only the dialog itself waits for the event
        // thread.
        final String text = ZenvavelUtils.getHtmlFormatedMessageList(messages);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(Zenvavel.getInstance().getDlm().frmZenvavel, text,
                        "Zenvavel", JOptionPane.WARNING_MESSAGE);
            }
        });
    }

    private static Runnable enabler(final JComponent[] cmps, final boolean enabled) {
        return new Runnable() {
            @Override
            public void run() {
                // A null array makes the runnable do nothing.
                if (cmps == null) {
                    return;
                }
                for (JComponent c : cmps) {
                    c.setEnabled(enabled);
                }
            }
        };
    }
}
