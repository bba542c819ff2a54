/*
 * Shows a batch of messages to the user at once.
 */
package zenvavel;

import java.util.ArrayList;

public interface StatusDisplay {

    public void showStackedMessages(ArrayList<String> messages);
}
