/*
 * One file to convert: its input file, the output file name (extension changed later by the
 * outputs) and the class name of the plugin that converts it.
 */
package zenvavel.project;

public class ProjectItem {

    private final String inFile;
    private final String outFile;
    private final String pluginClass;

    public ProjectItem(String inFile, String outFile, String pluginClass) {
        this.inFile = inFile;
        this.outFile = outFile;
        this.pluginClass = pluginClass;
    }

    public String getInFile() {
        return inFile;
    }

    public String getOutFile() {
        return outFile;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    @Override
    public String toString() {
        return inFile;
    }
}
