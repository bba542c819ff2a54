/*
 * Integer-valued configuration entry whose stored text is parsed and checked against a range and
 * an optional list of allowed values, falling back to the default when any check fails. It builds
 * a combo box when allowed values exist and a spinner bounded by the range otherwise. The verify,
 * flush, fill and reset methods branch on which of the two editor types they receive, and the
 * other typed getters derive from getAsInt.
 */
package zenvavel.config;

import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Integer entry in the Config
 */
public class IntegerConfigEntry extends AbstractConfigEntry {

//----------------------
//------ Members -------
//----------------------
    /**
     * Default value
     */
    private int defaultIntValue;
    /**
     * Lowest allowed value
     */
    private int lowest;
    /**
     * Highest allowed value
     */
    private int highest;
    /**
     * Possible values
     */
    private int[] possibleValues;

//------------------------
//------ Constructors -----------
//------------------------
    /**
     * Base Constructor
     *
     * @param key entry key
     * @param name human presentation name of the entry
     * @param dflt deafult value
     * @param lo lowest allowed value
     * @param hi highest allowed value
     * @param possible array with possible values or null
     */
    public IntegerConfigEntry(String key, String name, int dflt,
	    int lo, int hi, int[] possible) {
	setEntryKey(key);
	defaultIntValue = dflt;
	lowest = lo;
	highest = hi;
	if (possible != null) {
	    // The array is cloned so later changes to the caller's array do not affect the entry.
	    possibleValues = possible.clone();
	} else {
	    possibleValues = null;
	}
	this.name = name;
    }

    /**
     * Constructor
     *
     * @param key entry key
     * @param name human presentation name of the entry
     * @param dflt deafult value
     */
    public IntegerConfigEntry(String key, String name, int dflt) {
	// Full int range with no list, so any parsable value is accepted.
	this(key, name, dflt, Integer.MIN_VALUE, Integer.MAX_VALUE, null);
    }

    /**
     * Constructor with possible values. The allowed range is the whole
     * integer range.
     *
     * @param key entry key
     * @param name human presentation name of the entry
     * @param possible array with possible values
     * @param defaultIndex index of default
     */
    public IntegerConfigEntry(String key, String name, int[] possible, int defaultIndex) {
	// possible[defaultIndex] is read before the delegated constructor runs, so a null array or an
	// index outside it throws here.
	this(key, name, possible[defaultIndex], Integer.MIN_VALUE, Integer.MAX_VALUE, possible);
    }

    /**
     * Constructor with lowest and highest parameters
     *
     * @param key entry key
     * @param name human presentation name of the entry
     * @param dflt deafult value
     * @param lo lowest allowed value
     * @param hi highest allowed value
     */
    public IntegerConfigEntry(String key, String name, int dflt, int lo, int hi) {
	this(key, name, dflt, lo, hi, null);
    }

    @Override
    public int getAsInt() {
	int v;
	try {
	    // parseInt also throws NumberFormatException for null text, so an unset entry yields the
	    // default too.
	    v = Integer.parseInt(this.getEntryValue());
	} catch (NumberFormatException e) {
	    return defaultIntValue;
	}
	// Example with range 0..5 and default 2: "7" gives 2, while "3" gives 3.
	if (v < lowest || v > highest) {
	    return defaultIntValue;
	}
	if (possibleValues == null) {
	    return v;
	}
	// Directly search in possible values table
	for (int k = 0; k < possibleValues.length; k++) {
	    // Example with allowed values {1, 2, 4}: "3" may be in range but is not listed, so the
	    // default is returned.
	    if (possibleValues[k] == v) {
		return v;
	    }
	}
	return defaultIntValue;
    }

    @Override
    public boolean getAsBoolean() {
	// Any non-zero value, including a non-zero default, reads as true.
	if (getAsInt() == 0) {
	    return false;
	}
	return true;
    }

    @Override
    public String getAsString() {
	// Returns the raw stored text unchecked, so it can differ from getAsInt, for example "abc"
	// here against the default there.
	return getEntryValue();
    }

    @Override
    public double getAsDouble() {
	return getAsInt();
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("ICE: ");
	sb.append(this.getEntryKey());
	sb.append('%');
	sb.append(this.defaultIntValue);
	sb.append(',');
	sb.append(lowest);
	sb.append(',');
	sb.append(highest);
	sb.append(',');
	sb.append(Arrays.toString(possibleValues));
	sb.append(',');
	sb.append("CurrentValue: ");
	// The current value shown is the checked one from getAsInt, not the raw text.
	sb.append(this.getAsInt());
	return sb.toString();
    }

    @Override
    public JComponent createEntryEditor() {
	JComponent retVal = null;
	// An empty array falls through to the spinner, and values outside lowest..highest are left out
	// of the combo.
	if (possibleValues != null && possibleValues.length > 0) {
	    JComboBox<String> jc = new JComboBox<String>();
	    for (int i = 0; i < possibleValues.length; i++) {
		int v = possibleValues[i];
		if (v < lowest || v > highest) {
		    continue;
		}
		jc.addItem(Integer.toString(possibleValues[i]));
	    }
	    fillEntryEditor(jc);
	    retVal = jc;
	}
	if (retVal == null) {
	    JSpinner spin = new JSpinner();
	    // SpinnerNumberModel starts at 0 with Integer values, and fillEntryEditor then sets the
	    // current value; the "#" format shows plain digits without grouping.
	    SpinnerNumberModel model = new SpinnerNumberModel();
	    model.setMaximum(highest);
	    model.setMinimum(lowest);
	    model.setStepSize(1);
	    spin.setModel(model);
	    spin.setEditor(new JSpinner.NumberEditor(spin, "#"));
	    fillEntryEditor(spin);
	    retVal = spin;
	}
	return retVal;
    }

    @Override
    public String verifyEntry(JComponent c) {
	// when possibleValues exist no values can be illegal
	if (c instanceof JComboBox) {
	    // Combo items are all in range because createEntryEditor skips the others.
	    return null;
	}
	int val = 0;
	try {
	    val = (Integer) ((JSpinner) c).getValue();
	} catch (Exception e) {
	    // Any failure to read an Integer, including a failed cast, gives this message.
	    return "Not integer decimal";
	}
	// Example with range 0..10 and value 12: "Number out of interval range: |0,10|".
	if (val < this.lowest || val > this.highest) {
	    return "Number out of interval range: |" + Integer.toString(lowest) + ","
		    + Integer.toString(highest) + "|";
	}
	return null;
    }

    @Override
    public void flushValueFromEditor(JComponent c) {
	if (c instanceof JComboBox) {
	    JComboBox cb = (JComboBox) c;
	    // With no selection, the entry keeps its previous value.
	    if (cb.getSelectedItem() != null) {
		setEntryValue((String) cb.getSelectedItem());
	    }
	} else {
	    JSpinner spin = (JSpinner) c;
	    Integer ci = (Integer) spin.getValue();
	    setEntryValue(ci.toString());
	}
    }

    @Override
    public void fillEntryEditor(JComponent c) {
	if (c instanceof JComboBox) {
	    JComboBox jcb = (JComboBox) c;
	    jcb.setSelectedItem(Integer.toString(this.getAsInt()));
	} else {
	    JSpinner s = (JSpinner) c;
	    // The spinner receives the checked value from getAsInt rather than the raw text.
	    s.setValue(getAsInt());
	}
    }

    @Override
    public void resetEditorToDefault(JComponent c) {
	if (c instanceof JComboBox) {
	    JComboBox jcb = (JComboBox) c;
	    // Only the editor changes; the entry keeps its value until flushValueFromEditor runs.
	    jcb.setSelectedItem(Integer.toString(defaultIntValue));
	} else {
	    JSpinner s = (JSpinner) c;
	    s.setValue(defaultIntValue);
	}
    }
}
