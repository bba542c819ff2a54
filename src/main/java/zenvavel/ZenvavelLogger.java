/*
 * Line-oriented message sink; fromExtThread tells that the call comes from a thread other than the
 * event thread.
 */
package zenvavel;

public interface ZenvavelLogger {

    public void addMessage(String s, boolean fromExtThread);

    public void clear();

    public void impulse(boolean fromExtThread);
}
