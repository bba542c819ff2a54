/*
 * Static store that ties the entries of registered configuration classes to a properties file and
 * builds their editors. Classes register once by id. Each entry's value is read from the key
 * "classId.entryKey" of the loaded Properties, or set to null when no Properties are loaded.
 * createUI builds one scrollable panel per class with one editor per entry, kept in
 * entry2EditorMap. applyChanges verifies every editor and then copies their values into the
 * entries, and saveOptions rebuilds the Properties from the entries and writes them to
 * zenvavel.properties in the config directory.
 */
package zenvavel.config;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;

/**
 * Configuration keeper
 */
public class Configuration {

//----------------------
//------ Members ---------
//----------------------
    /**
     * Preferences holder
     */
    private static Properties prop = null;
    /**
     * Configuration classes: key : class ID; value : class
     */
    private static final HashMap<String, ConfigClass> CLASS_MAP =
	    new HashMap<String, ConfigClass>();
    /**
     * Registered configuration classes
     */
    private static final ArrayList<ConfigClass> CLASS_LIST =
	    new ArrayList<ConfigClass>();
	/**
	 * Map from entries to editing components : key - AbstractConfigEntry,
	 * value - JComponent editor
	 */
	private static HashMap<AbstractConfigEntry, JComponent> entry2EditorMap;
	/**
	 * True if UI for Configuration was created
	 */
	private static boolean UICreated = false;

//------------------------
//------ Constructors -----------
//------------------------
    /**
     * Private constructor due to the single class nature
     */
    private Configuration() {
    }

//------------------------
//------- Methods ---------
//------------------------
    /**
     * UI creation for Configuration
     *
     * @param cfgD configuration dialog
     */
    public static void createUI(ConfigDialog cfgD) {
	// The UI is built only once. Classes registered after the first call get no editors, and
	// applyChanges skips their entries because entry2EditorMap holds nothing for them.
	if (!UICreated) {
	    setupUI(cfgD);
	    UICreated = true;
	}
    }

    /**
     * Register a new class
     *
     * @param c class
     */
    public static void registerClass(ConfigClass c) {
	// Registration is keyed by getId, so a second class with an id already present is ignored and
	// the first one stays.
	Object o = CLASS_MAP.get(c.getId());

	if (o == null) {
	    CLASS_MAP.put(c.getId(), c);
	    CLASS_LIST.add(c);
	    // Set the values from current configuration (in case we are registering late)
	    Iterator<AbstractConfigEntry> it = c.getEntries().iterator();
	    while (it.hasNext()) {
		AbstractConfigEntry ace = it.next();
		// A class registered after loadOptions gets the loaded values at once; before any load, or
		// after a failed one, its values are set to null.
		if (prop == null) {
		    ace.setEntryValue(null);
		} else {
		    // Key example: class id "view" with entry key "width" reads the property "view.width";
		    // a missing key yields null.
		    ace.setEntryValue(prop.getProperty(c.getId() + "." + ace.getEntryKey()));
		}
	    }
	}
    }

    /**
     * Load configuration
     *
     * @param fileSpec options file name. If it is null, default name is used.
     * @return true if the options could not be loaded
     */
    public static boolean loadOptions(String fileSpec) {
	// A new Properties replaces the old one, so keys absent from the file are dropped. Any
	// IOException, including a missing file, leaves prop null.
	prop = new Properties();
	try (FileInputStream fis = new FileInputStream(fileSpec != null ? fileSpec : Zenvavel.getInstance().getConfigDir() + "zenvavel.properties")) {
	    prop.load(fis);
	} catch (IOException e) {
	    prop = null;
	}
	// Refreshes every registered entry, so a failed load sets them all to null.
	updateRegistredEntries();
	// The result is inverted: true means the load failed.
	return prop == null;
    }

    /**
     * Save configuration
     *
     * @return null on success or error message on failure
     */
    public static String saveOptions() {
	String fspec = Zenvavel.getInstance().getConfigDir() + "zenvavel.properties";
	// The Properties are rebuilt from the entries alone, so only keys of registered classes are
	// written. A null value is left out, and on the next load it reads back as null.
	prop = new Properties();
	// Save the current configuration onto prop member
	Iterator<ConfigClass> cit = CLASS_LIST.iterator();
	while (cit.hasNext()) {
	    ConfigClass c = cit.next();
	    Iterator<AbstractConfigEntry> eit = c.getEntries().iterator();
	    while (eit.hasNext()) {
		AbstractConfigEntry ace = eit.next();
		String ev = ace.getEntryValue();

		if (ev != null) {
		    prop.setProperty(c.getId() + "." + ace.getEntryKey(), ev);
		}
	    }
	}
	try {
	    try (FileOutputStream fos = new FileOutputStream(fspec)) {
		// The string is written as the header comment of the properties file.
		prop.store(fos, "zenvavel-9.0.0");
	    }
	} catch (IOException e) {
	    // The in-memory prop keeps the new values even when writing the file fails.
	    return ZenvavelUtils.getExceptionMessage(e);
	}
	return null;
    }

    /**
     * Update value for all entries from current properties
     */
    public static void updateRegistredEntries() {
	Iterator<ConfigClass> cit = CLASS_LIST.iterator();
	while (cit.hasNext()) {
	    ConfigClass c = cit.next();
	    Iterator<AbstractConfigEntry> eit = c.getEntries().iterator();
	    while (eit.hasNext()) {
		AbstractConfigEntry ace = eit.next();
		if (prop == null) {
		    ace.setEntryValue(null);
		} else {
		    // This is the same lookup registerClass does, applied to all registered classes at
		    // once.
		    ace.setEntryValue(prop.getProperty(c.getId() + "." + ace.getEntryKey()));
		}
	    }
	}
    }

    /**
     * Create UI controls for the configuration. The method
     * go through all registered classes and store the view in the local map.
     *
     * @param cfgD configuration dialog to contain the components
     */
    private static void setupUI(ConfigDialog cfgD) {
	Iterator<ConfigClass> cit;

	// A fresh map is created on each build, and createUI ensures this runs only once.
	entry2EditorMap = new HashMap<AbstractConfigEntry, JComponent>();
	cit = CLASS_LIST.iterator();
	while (cit.hasNext()) {
	    ConfigClass c = cit.next();
	    JPanel curClassPanel = new JPanel(new BorderLayout());

	    curClassPanel.add("Center", createClassConfigPanel(c));
	    // The card id is the class id, matching the lookup ConfigDialog performs on selection.
	    cfgD.addConfigClass(c, c.getName(), c.getId(), curClassPanel);
	}
	// The selection is set only after all cards are added, so the first class's card replaces the
	// last one added.
	cfgD.resetClassSelection();
    }

    /**
     * Create configuration panel for a class
     *
     * @param c configuration class
     * @return scroller panel with the content
     */
    public static JScrollPane createClassConfigPanel(ConfigClass c) {

	JPanel pClassConfig = new JPanel();

	pClassConfig.setLayout(new BorderLayout(0, 4));
	// Title label drawn in the list selection colours with a font 4 points larger, and made opaque
	// so the background shows; the throwaway JList only supplies the look-and-feel colours.
	JLabel lClass = new JLabel(c.getName());
	JList jlsDummy = new JList();
	lClass.setBackground(jlsDummy.getSelectionBackground());
	lClass.setForeground(jlsDummy.getSelectionForeground());
	lClass.setOpaque(true);
	lClass.setFont(lClass.getFont().deriveFont(lClass.getFont().getSize() + 4.0f));
	pClassConfig.add(BorderLayout.NORTH, lClass);
	JPanel p = new JPanel();
	pClassConfig.add(BorderLayout.CENTER, p);
	GridBagLayout gbl = new GridBagLayout();
	p.setLayout(gbl);
	// gbc1 places the label in column 0 and also serves as the row cursor, gbc2 places the editor
	// beside it, gbc4 places an editor spanning both columns below the label, and gbc5 places the
	// separator. GridBagLayout copies constraints on add, so later changes do not affect
	// components already added.
	GridBagConstraints gbc1 = new GridBagConstraints();
	gbc1.gridy = 0;
	gbc1.gridx = 0;
	gbc1.anchor = GridBagConstraints.NORTHWEST;
	gbc1.weightx = 0;
	gbc1.insets = new Insets(2, 2, 2, 2);
	GridBagConstraints gbc2 = new GridBagConstraints();
	gbc2.gridy = 0;
	gbc2.gridx = 1;
	gbc2.anchor = GridBagConstraints.NORTHWEST;
	gbc2.fill = GridBagConstraints.HORIZONTAL;
	gbc2.weightx = 1;
	gbc2.insets = new Insets(2, 2, 2, 2);
	GridBagConstraints gbc4 = new GridBagConstraints();
	gbc4.gridy = 0;
	gbc4.gridx = 0;
	gbc4.anchor = GridBagConstraints.NORTHEAST;
	gbc4.fill = GridBagConstraints.HORIZONTAL;
	gbc4.weightx = 1;
	gbc4.insets = new Insets(2, 2, 2, 2);
	gbc4.gridheight = 1;
	gbc4.gridwidth = 2;
	GridBagConstraints gbc5 = new GridBagConstraints();
	gbc5.gridx = 0;
	gbc5.gridy = 0;
	gbc5.anchor = GridBagConstraints.CENTER;
	gbc5.fill = GridBagConstraints.HORIZONTAL;
	gbc5.weightx = 1;
	gbc5.insets = new Insets(0, 0, 0, 0);
	gbc5.gridheight = 1;
	gbc5.gridwidth = 2;
	Iterator<AbstractConfigEntry> eit = c.getEntries().iterator();

	while (eit.hasNext()) {
	    AbstractConfigEntry cfe = eit.next();
	    JLabel lbl = new JLabel(cfe.getName() + ":");
	    p.add(lbl, gbc1);
	    JComponent comp = cfe.createEntryEditor();
	    entry2EditorMap.put(cfe, comp);
	    // Row trace starting at row 0. Side by side: label and editor in row 0, separator in row
	    // 1, next entry at row 2. Under the caption: label in row 0, editor in row 1, separator in
	    // row 2, and the cursor goes 0 to 1 to 3.
	    if (cfe.isComponentUnderCaption() == false) {
		gbc2.gridy = gbc1.gridy;
		// Combo boxes and spinners keep their preferred width instead of stretching across column
		// 1.
		if (comp instanceof JComboBox || comp instanceof JSpinner) {
		    gbc2.fill = GridBagConstraints.NONE;
		} else {
		    gbc2.fill = GridBagConstraints.HORIZONTAL;
		}
		p.add(comp, gbc2);
		gbc5.gridy = gbc1.gridy + 1;
	    } else {
		gbc4.gridy = gbc1.gridy + 1;
		p.add(comp, gbc4);
		gbc5.gridy = gbc4.gridy + 1;
		gbc1.gridy++;
	    }
	    JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
	    p.add(sep, gbc5);
	    gbc1.gridy += 2; // Two lines: entry and space below
	}
	// An empty panel in the row after the last separator takes all extra vertical space through
	// weighty 1, keeping the entries packed at the top.
	GridBagConstraints gbc3 = new GridBagConstraints();
	gbc3.gridy = gbc1.gridy;
	gbc3.gridx = gbc1.gridx;
	gbc3.gridwidth = 2;
	gbc3.anchor = GridBagConstraints.NORTHWEST;
	gbc3.fill = GridBagConstraints.BOTH;
	gbc3.weightx = 1;
	gbc3.weighty = 1;
	JPanel trashPanel = new JPanel();
	p.add(trashPanel, gbc3);
	return new JScrollPane(pClassConfig);
    }

    /**
     * Apply changes from the configuration input components
     *
     * @return null on success or error messge on failure
     */
    public static String applyChanges() {
	Iterator<ConfigClass> cit;
	Iterator<AbstractConfigEntry> eit;
	// Pass one verifies every editor and collects each error as "description: message"; if any
	// entry fails, nothing is changed.
	ArrayList<String> msgVect = new ArrayList(2);

	cit = CLASS_LIST.iterator();
	while (cit.hasNext()) {
	    ConfigClass c = cit.next();
	    eit = c.getEntries().iterator();
	    while (eit.hasNext()) {
		AbstractConfigEntry ace = eit.next();
		JComponent comp = entry2EditorMap.get(ace);
		// Entries without an editor, such as those of classes registered after the UI was built,
		// are skipped.
		if (comp == null) {
		    continue;
		}
		String emsg = ace.verifyEntry(comp);
		if (emsg != null) {
		    msgVect.add(ace.getEntryDescription() + ": " + emsg);
		}
	    }
	}
	if (msgVect.isEmpty() == false) {
	    return ZenvavelUtils.getHtmlFormatedMessageList(msgVect);
	}
	// Pass two runs only when every entry passed, so a rejected OK never leaves the entries half
	// applied.
	cit = CLASS_LIST.iterator();
	while (cit.hasNext()) {
	    ConfigClass c = cit.next();
	    eit = c.getEntries().iterator();
	    while (eit.hasNext()) {
		AbstractConfigEntry ace = eit.next();
		JComponent comp = entry2EditorMap.get(ace);
		if (comp == null) {
		    continue;
		}
		ace.flushValueFromEditor(comp);
	    }
	}
	return null;
    }

    /**
     * Reset the entries of a class to its default values
     *
     * @param selectedClass class to reset
     */
    static void resetCurrentClassToDefaults(ConfigClass selectedClass) {
	if (selectedClass == null) {
	    return;
	}
	Iterator<AbstractConfigEntry> eit = selectedClass.getEntries().iterator();
	while (eit.hasNext()) {
	    AbstractConfigEntry ace = eit.next();
	    // Editors come from the map, so createUI must already have built them for this class.
	    ace.resetEditorToDefault(entry2EditorMap.get(ace));
	}
    }
}
