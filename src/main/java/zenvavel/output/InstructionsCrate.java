/*
 * Pairs the instruction program converted from a project item with that item.
 */
package zenvavel.output;

import zenvavel.project.ProjectItem;

public class InstructionsCrate {

    public final int[] instructions;
    public final ProjectItem projectItem;

    public InstructionsCrate(int[] instructions, ProjectItem projectItem) {
        this.instructions = instructions;
        this.projectItem = projectItem;
    }
}
