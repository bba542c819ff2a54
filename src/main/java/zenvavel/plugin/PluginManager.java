/*
 * Holds one instance of each plugin, found by its class name or by a file's extension.
 */
package zenvavel.plugin;

import java.util.HashMap;

public class PluginManager {

    private final HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();

    public PluginManager() {
        plugins.put(BinaryFilePlugin.class.getName(), new BinaryFilePlugin());
        plugins.put(TapeImagePlugin.class.getName(), new TapeImagePlugin());
    }

    /**
     * @return the plugin of that class name, or null for an unknown one
     */
    public Plugin getPlugin(String className) {
        return plugins.get(className);
    }

    /**
     * @return the class name of the plugin for the file's extension, or null for an unknown one
     */
    public static String getPluginClassForFile(String fileName) {
        String n = fileName.toLowerCase();
        if (n.endsWith(".cas")) {
            return TapeImagePlugin.class.getName();
        }
        if (n.endsWith(".xex") || n.endsWith(".com") || n.endsWith(".obj")) {
            return BinaryFilePlugin.class.getName();
        }
        return null;
    }
}
