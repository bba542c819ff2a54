/*
 * Text configuration entry edited with a text field, or with a combo box when the possible values
 * are given; an unset value, or one not among the possible values, gives the default.
 */
package zenvavel.config;

import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class StringConfigEntry extends AbstractConfigEntry {

    private final String defaultStringValue;
    private final String[] possibleValues;

    public StringConfigEntry(String key, String name, String dflt, String[] possible) {
	setEntryKey(key);
	this.name = name;
	defaultStringValue = dflt;
	// The copy keeps later changes to the caller's array from altering the allowed values.
	possibleValues = possible != null ? possible.clone() : null;
    }

    public StringConfigEntry(String key, String name, String dflt) {
	this(key, name, dflt, null);
    }

    @Override
    public String getAsString() {
	String v = getEntryValue();
	// With possible values {"a", "b"}, a stored "c" gives the default; the default itself is not
	// checked against the list.
	if (v == null || (possibleValues != null && !Arrays.asList(possibleValues).contains(v))) {
	    return defaultStringValue;
	}
	return v;
    }

    @Override
    public int getAsInt() {
	try {
	    // Text that is not an integer gives 0, so "44100" yields 44100 but "44.1k" yields 0.
	    return Integer.parseInt(getAsString());
	} catch (NumberFormatException e) {
	    return 0;
	}
    }

    @Override
    public boolean getAsBoolean() {
	// parseBoolean is true only for "true" in any letter case; every other text gives false.
	return Boolean.parseBoolean(getAsString());
    }

    @Override
    public double getAsDouble() {
	// Goes through getAsInt, so "0.5" fails to parse and gives 0.0.
	return getAsInt();
    }

    @Override
    public JComponent createEntryEditor() {
	// A fixed list of values gets a combo box; otherwise a 24-column text field allows any text.
	JComponent c = possibleValues != null ? new JComboBox<String>(possibleValues) : new JTextField(24);
	fillEntryEditor(c);
	return c;
    }

    @Override
    public String verifyEntry(JComponent c) {
	return null;
    }

    @Override
    public void flushValueFromEditor(JComponent c) {
	if (c instanceof JComboBox) {
	    // A combo box with nothing selected stores null, which getAsString turns into the default.
	    setEntryValue((String) ((JComboBox) c).getSelectedItem());
	} else {
	    setEntryValue(((JTextField) c).getText());
	}
    }

    @Override
    public void fillEntryEditor(JComponent c) {
	setEditorText(c, getAsString());
    }

    @Override
    public void resetEditorToDefault(JComponent c) {
	setEditorText(c, defaultStringValue);
    }

    private void setEditorText(JComponent c, String s) {
	if (c instanceof JComboBox) {
	    ((JComboBox) c).setSelectedItem(s);
	} else {
	    ((JTextField) c).setText(s);
	}
    }
}
