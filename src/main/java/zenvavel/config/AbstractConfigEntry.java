/*
 * Base of the configuration entries: a key, a human name and the raw text value read from the
 * properties file (null when unset). Subclasses interpret the text and build its editor.
 */
package zenvavel.config;

import javax.swing.JComponent;

public abstract class AbstractConfigEntry {

    /**
     * Human presentation name of the entry
     */
    protected String name;
    private String entryKey;
    private String entryValue;

    public void setEntryKey(String key) {
	entryKey = key;
    }

    public String getEntryKey() {
	return entryKey;
    }

    public void setEntryValue(String value) {
	entryValue = value;
    }

    public String getEntryValue() {
	return entryValue;
    }

    public String getName() {
	return name;
    }

    public String getEntryDescription() {
	return name;
    }

    /**
     * True when the editor goes below the caption instead of beside it.
     */
    public boolean isComponentUnderCaption() {
	return false;
    }

    public abstract int getAsInt();

    public abstract boolean getAsBoolean();

    public abstract String getAsString();

    public abstract double getAsDouble();

    public abstract JComponent createEntryEditor();

    /**
     * @return null when the editor's value is acceptable, or an error message
     */
    public abstract String verifyEntry(JComponent c);

    public abstract void flushValueFromEditor(JComponent c);

    public abstract void fillEntryEditor(JComponent c);

    public abstract void resetEditorToDefault(JComponent c);
}
