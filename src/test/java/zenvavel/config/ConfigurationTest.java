/*
 * Tests the configuration classes without showing a window: registering a class of three entries,
 * saving them to and loading them from a properties file under a temporary user.home, replacing
 * invalid values with the defaults, and the editor components that verify, flush and reset a
 * value.
 */
package zenvavel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    @TempDir
    Path home;

    @Test
    void optionsAreSavedAndReadBackByClassAndKey() throws Exception {
        // Points the properties file to home/.zenvavel/zenvavel.properties, which the test reads
        // back.
        System.setProperty("user.home", home.toString());
        ConfigClass c = new ConfigClass("Test", "Test page");
        // Index 1 of {22050, 44100} makes 44100 the default that the first load gives.
        IntegerConfigEntry rate = new IntegerConfigEntry("rate", "Rate", new int[]{22050, 44100}, 1);
        StringConfigEntry form = new StringConfigEntry("form", "Form", "Auto", new String[]{"Auto", "Square"});
        BooleanConfigEntry flag = new BooleanConfigEntry("flag", "Flag", true);
        c.addEntry(rate);
        c.addEntry(form);
        c.addEntry(flag);
        Configuration.registerClass(c);
        // No file yet: the load fails and every entry gives its default
        assertTrue(Configuration.loadOptions(null));
        assertEquals(44100, rate.getAsInt());
        rate.setEntryValue("22050");
        form.setEntryValue("Square");
        flag.setEntryValue("false");
        // null from saveOptions means that no error occurred.
        assertNull(Configuration.saveOptions());
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(home.resolve(".zenvavel/zenvavel.properties").toFile())) {
            p.load(in);
        }
        // Keys take the form "class name.entry key", so entry rate of class Test is saved as
        // "Test.rate".
        assertEquals("22050", p.getProperty("Test.rate"));
        // The values are cleared, so the checks below see only what the reload supplies.
        rate.setEntryValue(null);
        form.setEntryValue(null);
        flag.setEntryValue(null);
        // With the file present, loading returns false and restores all three saved values.
        assertFalse(Configuration.loadOptions(null));
        assertEquals(22050, rate.getAsInt());
        assertEquals("Square", form.getAsString());
        assertFalse(flag.getAsBoolean());
    }

    @Test
    void valuesOutsideTheRulesGiveTheDefault() {
        // Range 0..30 with default 5, so 31, just above the top, and the non-number "x" both give
        // 5.
        IntegerConfigEntry range = new IntegerConfigEntry("a", "A", 5, 0, 30);
        range.setEntryValue("31");
        assertEquals(5, range.getAsInt());
        range.setEntryValue("x");
        assertEquals(5, range.getAsInt());
        // 12 is not in the list, so the default, index 0, gives 16.
        IntegerConfigEntry listed = new IntegerConfigEntry("b", "B", new int[]{16, 8}, 0);
        listed.setEntryValue("12");
        assertEquals(16, listed.getAsInt());
        StringConfigEntry s = new StringConfigEntry("c", "C", "Auto", new String[]{"Auto", "Square"});
        s.setEntryValue("Triangle");
        assertEquals("Auto", s.getAsString());
        BooleanConfigEntry b = new BooleanConfigEntry("d", "D", true);
        // "yes" still reads as true, which is also the default.
        b.setEntryValue("yes");
        assertTrue(b.getAsBoolean());
    }

    @Test
    void editorsVerifyFlushAndReset() {
        IntegerConfigEntry range = new IntegerConfigEntry("a", "A", 75, 0, 100);
        JSpinner spin = (JSpinner) range.createEntryEditor();
        spin.setValue(150);
        // Verification reads the editor's value, not the entry's value, and reports the range as
        // |0,100|.
        assertEquals("Number out of interval range: |0,100|", range.verifyEntry(spin));
        spin.setValue(40);
        assertNull(range.verifyEntry(spin));
        // Flushing copies the editor value into the entry; resetting puts the default 75 back into
        // the editor.
        range.flushValueFromEditor(spin);
        assertEquals(40, range.getAsInt());
        range.resetEditorToDefault(spin);
        assertEquals(75, spin.getValue());
        StringConfigEntry s = new StringConfigEntry("c", "C", "Auto", new String[]{"Auto", "Square"});
        JComboBox<?> combo = (JComboBox<?>) s.createEntryEditor();
        combo.setSelectedItem("Square");
        s.flushValueFromEditor(combo);
        assertEquals("Square", s.getAsString());
    }
}
