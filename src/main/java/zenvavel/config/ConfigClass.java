/*
 * A named group of configuration entries, shown as one page of the preferences dialog. Its id
 * prefixes the keys of its entries in the properties file.
 */
package zenvavel.config;

import java.util.ArrayList;

public class ConfigClass {

    private final String id;
    private final String name;
    private final ArrayList<AbstractConfigEntry> entries = new ArrayList<AbstractConfigEntry>();

    public ConfigClass(String id, String name) {
	this.id = id;
	this.name = name;
    }

    public void addEntry(AbstractConfigEntry e) {
	entries.add(e);
    }

    public String getId() {
	return id;
    }

    public String getName() {
	return name;
    }

    public ArrayList<AbstractConfigEntry> getEntries() {
	return entries;
    }

    @Override
    public String toString() {
	return name;
    }
}
