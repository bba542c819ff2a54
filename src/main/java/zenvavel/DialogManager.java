/*
 * Holds the main window and the Preferences dialog, and keeps the states of the UIPersistor
 * windows in the config folder: restored when a window is opened, stored when the program exits.
 */
package zenvavel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.logging.Level;

import zenvavel.config.ConfigDialog;
import zenvavel.config.Configuration;

public class DialogManager {

    /**
     * The main window
     */
    public final ZenvavelFrame frmZenvavel;
    private ConfigDialog configDialog = null;
    private HashMap<String, Object> persistence = new HashMap<String, Object>();

    DialogManager() {
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(getPersistenceFile()))) {
            persistence = (HashMap<String, Object>) ois.readObject();
        } catch (Exception e) {
            // No stored states yet: each window takes its defaults
        }
        frmZenvavel = new ZenvavelFrame();
    }

    private static String getPersistenceFile() {
        return Zenvavel.getInstance().getConfigDir() + "zenvavel.ui";
    }

    /**
     * Places the container in the middle of the screen.
     */
    public static void centerContainer(Container c) {
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        c.setLocation((s.width - c.getWidth()) / 2, (s.height - c.getHeight()) / 2);
    }

    /**
     * Builds the Preferences dialog on its first use, then shows it.
     */
    void showPreferences() {
        if (configDialog == null) {
            configDialog = new ConfigDialog(frmZenvavel);
            Configuration.createUI(configDialog);
            restore(configDialog);
        }
        configDialog.setVisible(true);
    }

    private void restore(UIPersistor p) {
        Object data = persistence.get(p.getPersistenceId());
        try {
            if (data == null) {
                p.setPersistenceDefaults();
            } else {
                p.setPersistenceData(data);
            }
        } catch (Exception e) {
            p.setPersistenceDefaults();
        }
    }

    /**
     * Stores the states of the windows opened in this run, with those kept from earlier runs.
     */
    void storePersistence() {
        if (configDialog != null) {
            persistence.put(configDialog.getPersistenceId(), configDialog.getPersistenceData());
        }
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getPersistenceFile()))) {
            oos.writeObject(persistence);
        } catch (Exception e) {
            Zenvavel.getLog().log(Level.WARNING, e.getMessage(), e);
        }
    }
}
