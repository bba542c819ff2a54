/*
 * The result of a plugin's conversion: the instruction program.
 */
package zenvavel.plugin;

public class ConversionCrate {

    private final int[] instructions;

    public ConversionCrate(int[] instructions) {
        this.instructions = instructions;
    }

    public int[] getInstructions() {
        return instructions;
    }
}
