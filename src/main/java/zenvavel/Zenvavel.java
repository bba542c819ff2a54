/*
 * The application: a singleton holding the plugin manager and, once the GUI has started, the
 * dialog manager with the main window, the work synchronizer shown in its table and the progress
 * updater. main is the GUI start.
 */
package zenvavel;

import java.awt.EventQueue;
import java.io.File;
import java.util.logging.Logger;

import zenvavel.config.Configuration;
import zenvavel.output.WaveOutput;
import zenvavel.plugin.PluginManager;

public class Zenvavel {

    /**
     * File separator used to build paths
     */
    public static final String SP = File.separator;
    private static final Logger LOG = Logger.getLogger("zenvavel");
    private static Zenvavel instance = null;
    private final PluginManager pluginManager = new PluginManager();
    private DialogManager dlm;
    private GUIWorkSynchronizer sync;
    private ProgressUpdater progressUpdater;

    private Zenvavel() {
    }

    public static synchronized Zenvavel getInstance() {
        if (instance == null) {
            instance = new Zenvavel();
        }
        return instance;
    }

    public static Logger getLog() {
        return LOG;
    }

    /**
     * @return the folder of the options and window states, ending with the separator; created when
     * missing
     */
    public String getConfigDir() {
        File dir = new File(System.getProperty("user.home"), ".zenvavel");
        dir.mkdirs();
        return dir.getAbsolutePath() + SP;
    }

    public GUIWorkSynchronizer getSync() {
        return sync;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ProgressUpdater getProgressUpdater() {
        return progressUpdater;
    }

    public DialogManager getDlm() {
        return dlm;
    }

    public static void main(String[] args) {
        // The WAVE output registers its options before they are loaded
        WaveOutput.getInstance();
        Configuration.loadOptions(null);
        final Zenvavel z = getInstance();
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                z.sync = new GUIWorkSynchronizer();
                z.progressUpdater = new ProgressUpdater();
                z.dlm = new DialogManager();
                z.dlm.frmZenvavel.setVisible(true);
            }
        });
    }
}
