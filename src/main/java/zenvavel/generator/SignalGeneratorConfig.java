/*
 * Settings of one SignalGenerator run, filled from the WAVE output options.
 */
package zenvavel.generator;

public class SignalGeneratorConfig {

    /**
     * Percentage of full scale
     */
    public int amplitude;
    public int bitsPerSample;
    public boolean doNotModulateStandard;
    public int numChannels;
    public String postProcessingString;
    /**
     * Tenths of a second
     */
    public int initialSilence;
    /**
     * Seconds
     */
    public int terminalSilence;
    public boolean rightChannelOnly;
    public int sampleRate;
    public boolean signedSamples;
    /**
     * 0 square, 1 sine, 3, 5 or 7 square of odd harmonics up to that one, -1 auto
     */
    public int waveForm;
}
