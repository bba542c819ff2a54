/*
 * Converts a project item into the instruction program read by the generators.
 */
package zenvavel.plugin;

import zenvavel.project.ProjectItem;

public interface Plugin {

    public ConversionCrate convertItem(ProjectItem item, int sampleRate) throws Exception;
}
