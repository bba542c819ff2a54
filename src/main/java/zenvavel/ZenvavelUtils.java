/*
 * Small text helpers for messages and file names.
 */
package zenvavel;

import java.io.File;
import java.util.ArrayList;

public class ZenvavelUtils {

    private ZenvavelUtils() {
    }

    /**
     * The exception's message, or its class name when it has none.
     */
    public static String getExceptionMessage(Exception e) {
        String m = e.getMessage();
        return (m == null || m.isEmpty()) ? e.getClass().getName() : m;
    }

    public static String getTitledExceptionTextMessage(String title, Exception e) {
        return title + ": " + getExceptionMessage(e);
    }

    /**
     * An HTML bullet list of the messages, for a JOptionPane.
     */
    public static String getHtmlFormatedMessageList(ArrayList<String> messages) {
        StringBuilder sb = new StringBuilder("<html><ul>");
        for (String m : messages) {
            sb.append("<li>").append(m.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</li>");
        }
        return sb.append("</ul></html>").toString();
    }

    /**
     * Replaces the last extension of the file name with ext (given with its dot), or adds it, e.g.
     * "dir/game.xex" and ".wav" give "dir/game.wav".
     */
    public static String changeFileExtension(String name, String ext) {
        int nameStart = name.length() - new File(name).getName().length();
        int dot = name.lastIndexOf('.');
        return (dot > nameStart ? name.substring(0, dot) : name) + ext;
    }
}
