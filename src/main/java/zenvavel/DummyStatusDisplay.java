/*
 * StatusDisplay that shows nothing.
 */
package zenvavel;

import java.util.ArrayList;

/**
 * Usable wherever a StatusDisplay is required but no dialog should appear; every message batch is
 * dropped.
 */
public class DummyStatusDisplay implements StatusDisplay {

    @Override
    public void showStackedMessages(ArrayList<String> messages) {
    }
}
