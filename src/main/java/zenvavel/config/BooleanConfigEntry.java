/*
 * Boolean configuration entry stored as "true" or "false" and edited with a check box; any other
 * text gives the default.
 */
package zenvavel.config;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class BooleanConfigEntry extends AbstractConfigEntry {

    private final boolean defaultBooleanValue;

    public BooleanConfigEntry(String key, String name, boolean dflt) {
	setEntryKey(key);
	this.name = name;
	defaultBooleanValue = dflt;
    }

    @Override
    public boolean getAsBoolean() {
	String v = getEntryValue();
	// Only the exact lower-case texts count, so "TRUE", " true" or an unset value give the
	// default.
	if ("true".equals(v)) {
	    return true;
	}
	if ("false".equals(v)) {
	    return false;
	}
	return defaultBooleanValue;
    }

    @Override
    public int getAsInt() {
	// Maps true to 1 and false to 0; getAsDouble then gives 1.0 or 0.0.
	return getAsBoolean() ? 1 : 0;
    }

    @Override
    public String getAsString() {
	return Boolean.toString(getAsBoolean());
    }

    @Override
    public double getAsDouble() {
	return getAsInt();
    }

    @Override
    public JComponent createEntryEditor() {
	JCheckBox cb = new JCheckBox();
	// A new editor starts at the current value, or at the default when the stored text is not
	// recognized.
	fillEntryEditor(cb);
	return cb;
    }

    @Override
    public String verifyEntry(JComponent c) {
	// A check box can only hold valid states, so there is never anything to reject.
	return null;
    }

    @Override
    public void flushValueFromEditor(JComponent c) {
	// Stores exactly "true" or "false", the two texts getAsBoolean reads back.
	setEntryValue(Boolean.toString(((JCheckBox) c).isSelected()));
    }

    @Override
    public void fillEntryEditor(JComponent c) {
	((JCheckBox) c).setSelected(getAsBoolean());
    }

    @Override
    public void resetEditorToDefault(JComponent c) {
	((JCheckBox) c).setSelected(defaultBooleanValue);
    }
}
