/*
 * Contract between a background job and the code that drives it: cancel requests and cancel state,
 * progress percent, input and output file names, an error message and an unpause hook.
 */
package zenvavel.generator;

/**
 * interface for workers (jobs)
 */
public interface WorkSource {

    /**
     * TapeImageGenerator treats 2 as cancelled and 3 as not cancelled, and also passes 2 to
     * terminateWork for a cancelled end.
     */
    public static final int CANCEL_ALL = 2;
    public static final int CANCEL_NO = 3;

    /**
     * Cancel this job
     *
     * @param cancelType CANCEL_ALL or CANCEL_NO
     */
    public void cancelOperation(int cancelType);

    /**
     * get completion status of this job in percent
     *
     * @return completion status in percent
     */
    public int getStatusPercent();

    /**
     * get cancel type - status of this job
     *
     * @return cancel type of this job
     */
    public int getCancelledType();

    /**
     * get output file name
     *
     * @return output file name
     */
    public String getOutputFile();
    
    /**
     * get input file name
     * @return input file name
     */
    public String getInputFile();

    /**
     * in case of error this function will return the error
     *
     * @return error message
     */
    public String getErrorMessage();
    
    /**
     * unpause this job in case of pause
     */
    public void unPause();

}
